/*
 * Wraps an inflated layout so it can be laid over an Activity's content as a modal and removed
 * again, with helpers to fill labelled views and attach clicks. The factory builds a web-view
 * modal: it inflates the layout, starts a loader animation, registers a JavaScript bridge that
 * receives picture urls and titles, and first loads a blank marker page. When that blank page
 * finishes, the real url is loaded. A WebViewClient then sends links to nested modals, a chat view
 * or a photo gallery, and hides the loader once a real page finishes. The activity passed in must
 * be an AtrafMain.
 */
package com.ixranix.android.atraf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class AtrafModalView {
	Activity activity;
	View view;
	/**
	 * Logs when a modal is reclaimed by the garbage collector, then runs Object's finalizer; a
	 * Throwable from that finalizer is only printed.
	 */
	@Override
	protected void finalize() {
		Log.d("MSG","AtrafModalView finalized");
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	/**
	 * Styles the title and sets the back-button image for whichever of the two known layouts is
	 * present. Web-view ids are checked first, so a layout that has both ids uses them. Any
	 * exception, such as a title view that is not a TextView, is swallowed and leaves the view
	 * unstyled.
	 */
	public AtrafModalView(Activity context,
			View inView){
		this.activity = context;
		this.view = inView;
		try{
			int titleViewId = View.NO_ID;
			if(inView.findViewById(R.id.webViewTitleView) != null){
				titleViewId = R.id.webViewTitleView;
			} else if(inView.findViewById(R.id.profileTitleView)!= null){
				titleViewId = R.id.profileTitleView;
			}
			if(titleViewId != View.NO_ID)((TextView)inView.findViewById(titleViewId)).setTypeface(AtrafMain.tfAlmoniBlack);
			int backButtonId = View.NO_ID;
			if(inView.findViewById(R.id.webViewBackButton)!= null){
				backButtonId = R.id.webViewBackButton;
			} else if(inView.findViewById(R.id.profileBackButton)!= null){
				backButtonId = R.id.profileBackButton;
			}
			if(backButtonId != View.NO_ID)AtrafMain.setBackButtonImage(context, inView.findViewById(backButtonId));
		} catch(Exception e){}
	}
	public AtrafModalView showModal(){
		// A view can have only one parent, so dismissModal must run before showModal can add the
		// same view again.
		this.activity.addContentView(this.view, new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
		return this;
	}
	public void dismissModal(){
		// Precondition: showModal has run, so the view has a parent to be removed from.
		ViewGroup vp = (ViewGroup)this.view.getParent();
		vp.removeView(view);
	}
	/**
	 * The label is set only when the id names a TextView, and failures are ignored, so a non-text
	 * view still gets the listener. A null action leaves any existing listener in place. Returns
	 * this for chaining.
	 */
	public AtrafModalView setData(int id, String label, View.OnClickListener action){
		try{
			TextView el = (TextView)view.findViewById(id);
			el.setText(label);
		} catch(Exception e){}
		if(action!=null)this.view.findViewById(id).setOnClickListener(action);
		return this;
	}
	private String screenName;
	public void setName(String inScreenName){
		this.screenName = inScreenName;
	}
	public String getName(){
		return this.screenName;
	}
	public static AtrafModalView createMemberProfileView(final Activity activity, String title, String url, String screenName){
		LayoutInflater inflater=LayoutInflater.from(activity);
		final LinearLayout memberProfileView=(LinearLayout)inflater.inflate(R.layout.modalwebview,null);
		// Only member_profile modals hide the underline and pin their height. The listener records
		// the first laid-out height and restores it whenever a later layout is shorter: for
		// example, first 1200 px, then 700 px, so the height is set back to 1200.
		if(screenName.compareTo("member_profile") == 0){
			memberProfileView.findViewById(R.id.titleUnderline).setVisibility(View.GONE);
			memberProfileView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				int memHeight = -1;
				@Override
				public void onLayoutChange(View v, int left, int top,
						int right, int bottom, int oldLeft, int oldTop,
						int oldRight, int oldBottom) {
					if(memHeight == -1){
						memHeight = bottom-top;
					} else{
						if(memHeight > bottom-top){
							v.getLayoutParams().height = memHeight;
						}
					}
				}
			});
		}

		final AtrafModalView memberProfile = new AtrafModalView(activity,memberProfileView);
		memberProfile.setName(screenName);
		((WebView)(memberProfile.view.findViewById(R.id.modalWebViewContent))).getSettings().setJavaScriptEnabled(true);
		final View loaderView = memberProfile.view.findViewById(R.id.loader);
		loaderView.setVisibility(View.VISIBLE);
		loaderView.findViewById(R.id.progressBar1).startAnimation(((AtrafMain)activity).loaderAnimation);
		WebView webView = (WebView)memberProfile.view.findViewById(R.id.modalWebViewContent);
		
		// Page JavaScript calls setPicData with a comma list of picture urls and a <br> list of
		// titles. The first character of picData and the first four of titleData are dropped
		// before splitting, so ",a,b" becomes [a, b]. imgArr stays null until the call, which
		// gates the gallery and the script load below.
		class profilePicDataJS{
			String[] imgArr=null;
			String[] titleArr=null;
			@JavascriptInterface
			public void setPicData(String picData, String titleData) {
				this.imgArr = picData.substring(1).split(",");
				this.titleArr = titleData.substring(4).split("<br>");
			}
		}

		final profilePicDataJS ppdjs = new profilePicDataJS();
		webView.addJavascriptInterface(ppdjs,"profilePicDataJS");

		// The real target url; it is loaded after the blank page finishes and reloaded after
		// errors on other pages.
		final String furl = url;

		webView.setWebViewClient(new WebViewClient() {
			// Sticky: once any finished page meets the title-clearing condition, every later
			// finished page meets it too.
			boolean chatButtonOff = false;
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The blank marker page, whose data url carries id='clearWV', skips every check
				// here. Without network the view goes back. Urls containing opensafari are stopped
				// and handed to ACTION_VIEW, and buyExtra=True shows dialog 3 while the page keeps
				// loading.
				if(url.contains("id='clearWV'") == false){
					if(((AtrafMain)activity).checkNetworkConnection(true) == false){
						view.goBack();
					} else{
						if(url.toLowerCase().contains("opensafari")){
							webView.stopLoading();
							activity.startActivity(new Intent(Intent.ACTION_VIEW, 
									Uri.parse(url))); 
						} else{
							if(url.contains("buyExtra=True")){
								activity.showDialog(3);
							}
						}
					}
				}
		    }	

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean retStatus = false;
				if(url.contains("id='clearWV'") == false){
					if(screenName.compareTo("chat_room")==0 && url.contains("memberDetails")){
						AtrafModalView memView = AtrafModalView.createMemberProfileView(activity, null, url, "member_profile");
						memView.showModal();
						retStatus = true;
					} else if(url.contains("memberDetailsMessages")){
						// When isProfChatLoop reports true, the chat is reached by clicking this
						// modal's back button rather than by opening another chat view.
						if(AtrafMain.isProfChatLoop(activity)){
							ViewGroup pView = (ViewGroup)view.getParent();
							View clickView = null;
							if(pView.findViewById(R.id.webViewBackButton) != null){
								clickView = pView.findViewById(R.id.webViewBackButton);
							} else if(pView.findViewById(R.id.profileBackButton) != null){
								clickView = pView.findViewById(R.id.profileBackButton);
							}
							if(clickView!=null)clickView.performClick();
						} else{
							String messageListURL = "";
							// The chat view needs the XML form of the url, so
							// ".../memberDetailsMessages?id=5" becomes
							// ".../memberDetailsMessagesXML?id=5".
							if(url.contains("memberDetailsMessagesXML")){
								messageListURL = url;
							} else{
								messageListURL = url.replace("memberDetailsMessages", "memberDetailsMessagesXML");
							}
							AtrafChatView messageView = new AtrafChatView(activity, messageListURL);
							messageView.show();
						}
						retStatus = true;
					} else if(url.contains("PhotoSwipe") || url.contains("myfakeappatraf")){
						webView.stopLoading();

						int index = 0;
						try {
							// Before the bridge has delivered picture data, the tap is consumed
							// without opening anything.
							if(ppdjs.imgArr == null)return true;
							// The index is the first picture url that the tapped url contains;
							// with no match it ends at imgArr.length and is passed on as is.
							for(; index < ppdjs.imgArr.length; ++index){
								if(url.contains(ppdjs.imgArr[index]))break;
							}
							AtrafGallery gallery = new AtrafGallery(activity, ppdjs.imgArr, ppdjs.titleArr, index);
							activity.addContentView(gallery, gallery.getLayoutParams());
						} catch (Exception e) {
							Toast.makeText(activity, e.toString(), Toast.LENGTH_LONG).show();
						}
						
						retStatus = true;
					}
				}
				return retStatus;
			} 
			
			@Override
			public void onReceivedError(WebView view,int errorCode, String description, String failingUrl){
				// A failing photo url goes back and opens the swipe viewer. An error of any other
				// page reloads the original url; an error of the original url itself does not.
				if(failingUrl.contains("myfakeappatraf")){
					view.goBack();
					int index = 0;
					try {
						for(; index < ppdjs.imgArr.length; ++index){
							if(failingUrl.contains(ppdjs.imgArr[index]))break;
						}
						// Errors on photo urls open AtrafPhotoSwipe instead of AtrafGallery; a
						// null imgArr ends in the swallowed exception, so only the goBack takes
						// effect.
						AtrafPhotoSwipe aps = new AtrafPhotoSwipe(activity,ppdjs.imgArr,ppdjs.titleArr,index); 
						aps.show();
					} catch (Exception e) {}
				} else if(!failingUrl.equals(furl)){
					webView.loadUrl(furl);
				}
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				
				// The blank marker page finishing is the signal to load the real url, but only
				// while the network is up; otherwise the view stays blank.
				if(url.contains("id='clearWV'")){
					if(((AtrafMain)activity).checkNetworkConnection(true) == true){
						webView.loadUrl(furl);
					}
				} else{
					String newTitle = view.getTitle();

					// A missing title, an upgrade page, or one of the three named screens sets
					// chatButtonOff. Only screens other than saved_messages, chat_room and
					// atraf_extra have their title cleared, so those three keep their title.
					if( newTitle==null
							|| newTitle.length()<=0
							|| newTitle.contains("upgradeVipMembers")
							|| screenName.compareTo("saved_messages")==0
							|| screenName.compareTo("atraf_extra")==0
							|| screenName.compareTo("chat_room")==0
							|| chatButtonOff
					  ){
						if((screenName.compareTo("saved_messages")!=0) && (screenName.compareTo("chat_room")!=0) && (screenName.compareTo("atraf_extra")!=0))memberProfile.setData(R.id.webViewTitleView, "", null);
						chatButtonOff= true;
					}

					if(screenName.compareTo("member_profile")==0
							|| screenName.compareTo("personal_profile")==0
							|| screenName.compareTo("chat_room")==0
					  ){
						// Probes by reflection for evaluateJavascript; where it is absent, the
						// same script runs through a javascript: url load.
						boolean canEval = true;
						try {
							WebView.class.getDeclaredMethod ("evaluateJavascript", String.class, ValueCallback.class);
						} catch (NoSuchMethodException e){
							canEval = false;
						}
						if(canEval==false){
							webView.loadUrl("javascript:document.getElementById(\"open-pics-app-swap\").value=\"1\";");
						} else{
							webView.evaluateJavascript("javascript:document.getElementById(\"open-pics-app-swap\").value=\"1\";",null);
						}
						// The picture-data script is loaded only while the bridge has not yet
						// delivered data, so finishes after setPicData skip it.
						if(ppdjs.imgArr==null){
							String profilePicDataJSURL = activity.getResources().getString(R.string.profilePicDataJS);
							webView.loadUrl(profilePicDataJSURL);
						}
					}

					// Stops, resets and hides the loader; only a real page finishing reaches this,
					// never the blank one.
					loaderView.setVisibility(View.GONE);
					((AtrafMain)activity).loaderAnimation.cancel();
					((AtrafMain)activity).loaderAnimation.reset();
					loaderView.findViewById(R.id.progressBar1).setAnimation(null);
					loaderView.findViewById(R.id.progressBar1).setVisibility(View.GONE);
				}
			}
		});

		final String ftitle = title;
		webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String newTitle) {
            	// A title given by the caller takes precedence: page titles fill the title view
            	// only when the factory got null, as nested member_profile modals do.
            	if(ftitle==null)memberProfile.setData(R.id.webViewTitleView, newTitle, null);
            }
        });

		if(title != null)memberProfile.setData(R.id.webViewTitleView, title, null); 

		// Loads the blank marker page 150 ms later instead of the real url; its onPageFinished
		// then loads furl. Without network nothing loads and the loader keeps running.
		if(((AtrafMain)activity).checkNetworkConnection(true) == true){
			((WebView)(memberProfile.view.findViewById(R.id.modalWebViewContent))).postDelayed(new Runnable(){
				public void run(){
					((WebView)(memberProfile.view.findViewById(R.id.modalWebViewContent)))
					.loadData("<html><head><title></title></head><body id='clearWV' style='background-color:black;'></body></html>","text/html",null);
				}
			}, 150);
		}
		return memberProfile;
	}
}
