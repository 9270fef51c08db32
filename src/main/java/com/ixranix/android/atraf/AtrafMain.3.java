package com.ixranix.android.atraf;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.SAXException;

public class AtrafMain extends Activity implements ComponentCallbacks, AtrafAbsListView.Methods {
	protected boolean ATRAF_GIRLS=false;
	protected GirlsListener gListener=null; 

    public static Typeface tfAlmoniRegular;
	AlertDialog alertDialog;
	AlertDialog exitAlert;
	AlertDialog newMsgAlert;
	public String mswStr;
	public String mcStr;

	public String currentLanguage;
	public Hashtable<String,String> atst;
	public ViewGroup optionsMenu;
	public ViewGroup mainView;
    AtrafListView membersSearch;
    public WebView atrafAdBannerView;
    public boolean allowAds;
    
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
	    switch(id) {
	    case 0:
	    	dialog = alertDialog;
	    	break;
	    case 1:
	    	dialog = exitAlert;
	    	break;
	    case 2:
	    	dialog = newMsgAlert;
	    	break;
	    case 3:
	    	dialog = new AlertDialog.Builder(this).create();
	    	((AlertDialog) dialog).setButton("OK", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int whichButton) {
	    			startActivity(new Intent(Intent.ACTION_VIEW, 
	    					Uri.parse("http://www.dating-site.example")));
	    		}
	    	});

	    	((AlertDialog) dialog).setButton2("Cancel", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int whichButton) {
	    		}
	    	});

	    	String msg;
	    	if (currentLanguage.compareTo("EN") == 0)
	    		msg="Please enter Meetly Dating website in order to purchase the subscription"; 
	    	else
	    		msg="לרכישת המנוי עליך להכנס לאתר האינטרנט"; 
	    	((AlertDialog) dialog).setMessage(msg );
	    	break;
	    case 4:
	    	dialog = new AlertDialog.Builder(this).create();
	    	((AlertDialog) dialog).setButton("OK", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int whichButton) {
	                if (!ATRAF_GIRLS)
	                {
	                    startActivity(new Intent(Intent.ACTION_VIEW, 
	                    Uri.parse("https://play.google.com/store/apps/details?id=YOUR_GIRLS_APP_ID&hl=en")));
	                }
	                else
	                {
	                    startActivity(new Intent(Intent.ACTION_VIEW, 
	                    Uri.parse("https://play.google.com/store/apps/details?id=YOUR_APP_ID&hl=en")));
	                }
	    		}
	    	});
	    	((AlertDialog) dialog).setMessage((!ATRAF_GIRLS)?"Please download Meetly Girls Android app in order to login to your account":"Please download Meetly Android app in order to login to your account" 
	    			 );
	    	break;
	    default:
	        dialog = null;
	    }
	    return dialog;
	}
	
	/** Downloads the languages XML and fills atst with "screen:string" keys for the current language.
	 * 
	 */
	private void SetLanguage(){
		atst = new Hashtable<String, String>();

		atst.clear();
		try {
			URL url = new URL("http://iphone.dating-site.example/languages.xml");
	    	HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
	    	urlConnection.setDoInput(true);
	    	InputStream input = new BufferedInputStream(urlConnection.getInputStream());

	    	SAXParserFactory parserFactory = SAXParserFactory.newInstance();
	    	SAXParser languageParser = parserFactory.newSAXParser();
	    	languageParser.parse(input, new HandlerBase() {
	    		private int elementType;
	    		private String screenName;
	    		private String stringName;

	    		@Override 
	    		public void characters(char[] ch, int start, int length) throws SAXException {
	    			String val = new String(ch);
	    			val=val.substring(0, length).replace('@', 's');
	    			switch (elementType) {
	    			case 0:
	    				screenName += val;
	    				break;
	    			case 1:
	    				stringName += val;
	    				break;
	    			case 2:
	    				String valNew=atst.get(screenName + ":" + stringName);
	    				if (valNew==null)
	    					valNew=val;
	    				else
	    					valNew=valNew + val;
	    				if (ATRAF_GIRLS)
	    					valNew=gListener.adjustLangGender(valNew);
	    				atst.put(screenName + ":" + stringName, valNew);
	    				break;
	    			}
	    		}

	    		@Override
	    		public void startDocument() throws SAXException {
	    			elementType = -1;
	    			screenName = "";
	    			stringName = "";
	    		}

	    		@Override
	    		public void endDocument() throws SAXException {
	    			String nearmeURL = atst.get("nearme:urlxml").replace("%f", "%s");
	    			atst.put("nearme:urlxml", nearmeURL);
	    		}

	    		@Override
	    		public void endElement(String name) throws SAXException {
	    			if (name.compareTo("stringValue" + currentLanguage) == 0)
	    				stringName = "";
	    			else if (name.compareTo("screen") == 0)
	    				screenName = "";
	    			elementType = -1;	    			
	    		}

	    		@Override
	    		public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
	    		}

	    		@Override
	    		public void startElement(String name, AttributeList atts) throws SAXException {
	    			if (name.compareTo("screenName") == 0)
	    				elementType = 0;
	    			else if (name.compareTo("stringName") == 0)
	    				elementType = 1;
	    			else if (name.compareTo("stringValue" + currentLanguage) == 0)
	    				elementType = 2;
	    			else
	    				elementType = -1;	    			
	    		}
	    	});
		} catch (Exception e1) {
		}
	}

	
	public void CreateAtrafViews(){

    	String txt=null;
		TextView msgL = (TextView)mainView.findViewById(R.id.messageLabel);
		msgL.setTypeface(tfAlmoniRegular);

    	int[] tabids=new int[]{R.drawable.nearme,R.drawable.online,R.drawable.tracks,R.drawable.updates,R.drawable.messages};
    	for (int tabid:tabids){
        	((ImageView)findViewById(tabid).findViewWithTag("tabimg")).setImageResource(tabid);
    		Drawable d = ((ImageView)(ImageView)findViewById(tabid).findViewWithTag("tabimg")).getDrawable();
    		d.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
	 	   
    	}
    	
    	//main members list - search
    	membersSearch = new AtrafListView(this);
    	membersSearch.setName("members_search");
    	atst.put("messages:notfound",(currentLanguage.compareTo("HE") == 0)? "אין הודעות":"No Messages");
    	membersSearch.setTitleString(atst.get("tabs:search"));
		membersSearch.setXMLUrl(atst.get("search:urlxml"));
		membersSearch.winType="search";
		membersSearch.dispFlags=Gravity.BOTTOM;

	try{

    	//options menu
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		optionsMenu = (ViewGroup)inflater.inflate(R.layout.optionsmenu, null);
		for (int i = 0; i < optionsMenu.getChildCount(); i++) {
			View v = (View) optionsMenu.getChildAt(i);
			((ImageView)v.findViewWithTag("img")).setImageResource(v.getId());
			txt="";
			if (v.getId()==R.drawable.favorites)
				txt="tabs:favorites";
			if (v.getId()==R.drawable.friends)
				txt="tabs:favorites";
			else if (v.getId()==R.drawable.chat)
				txt="general:chat";
			else if (v.getId()==R.drawable.search)
				txt="tabs:search";
			else if (v.getId()==R.drawable.info)
				txt="general:about";
			else if (v.getId()==R.drawable.settings)
				txt="general:settings";
			else if (v.getId()==R.drawable.photos)
				txt="general:photos";
			else if (v.getId()==R.drawable.profile)
				txt="tabs:profile";
			else if (v.getId()==R.drawable.exit)
				txt="general:exit";
			((TextView)v.findViewWithTag("txt")).setText(atst.get(txt));
			FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams)((TextView)v.findViewWithTag("txt")).getLayoutParams();
			if (currentLanguage.compareTo("EN") == 0){
				lp.gravity=Gravity.CENTER_VERTICAL + Gravity.LEFT;
			}
			
	        optionsMenu.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
	        optionsMenu.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {

	            public boolean onTouch(View v, MotionEvent event) {

	                if (event.getAction() == MotionEvent.ACTION_DOWN)
	                {
	                	v.setBackgroundColor(Color.parseColor("#dd006699"));
	                }
	                else if (event.getAction() == MotionEvent.ACTION_UP)
	                {
	                	v.setBackgroundColor(Color.parseColor("#dd000000"));
	                }
	                return false;     
	            }
	        });
			
		}
		
		
		//tabmenubar
		ViewGroup tabmenubar = (ViewGroup)findViewById(R.id.tabmenubar);
		DisplayMetrics mDisplayMetrics=getResources().getDisplayMetrics();
		int tabWidth=(int) ((float)(mDisplayMetrics.widthPixels * 1) / tabmenubar.getChildCount());
		for (int i = 0; i < tabmenubar.getChildCount(); i++) {
			ViewGroup v = (ViewGroup) tabmenubar.getChildAt(i);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
			lp.width=tabWidth;
			if (i==tabmenubar.getChildCount()-1)
				v.findViewWithTag("divider").setVisibility(View.GONE);
		}
		TextView numMsgAlertNew = (TextView)findViewById(R.id.numMsgAlert);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) numMsgAlertNew.getLayoutParams();
		lp.rightMargin=tabWidth/2 - 50;
		
	} catch (Exception e){};


	}

	@SuppressWarnings("deprecation")
	public View actionAtrafAdBanner(Object[] params) {
		atrafAdBannerView=(WebView)findViewById(R.id.atrafAdBannerView);
		int position;
		if (params!=null && allowAds) {
		   final FrameLayout layout;
		   AtrafCarpetView.CarpetView carpetView=null;
		   int paddingBottom=0;
		   PageLoader pgLoader = (PageLoader)params[0];
		   View pageView= (View)params[1];
		   position=(Integer)params[2];
		   if (params.length > 3)
		   {
			   if (position==pgLoader.getCount() - 1 && pageView.getPaddingBottom()==0)
			   {
		    	   ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)atrafAdBannerView.getLayoutParams();
		    	   int bottomMargin=mlp.bottomMargin - ((ViewGroup)findViewById(R.id.tabmenubar)).getChildAt(0).getLayoutParams().height;;
		    	   paddingBottom=mlp.height + bottomMargin*2;
		    	   ((FrameLayout)pageView).setPadding(0, 0, 0, paddingBottom);
		    	   View child=((ViewGroup)pageView).getChildAt(0);
	   	        	try{
	        	    Drawable ld2[];
	        	    ld2=new Drawable[] {pageView.getBackground(), child.getBackground()};
	        	    child.setBackgroundDrawable(new LayerDrawable(ld2));

	        	        pageView.setBackgroundColor(Color.BLACK);
	        	   } catch (Exception e) {};
			   }
			   else if (pageView.getPaddingBottom()>0)
			   {
		    	   ((FrameLayout)pageView).setPadding(0, 0, 0, 0);
		    	   View child=((ViewGroup)pageView).getChildAt(0);
		    	   if (child.getBackground().getClass()==LayerDrawable.class)
		    	   {
		    		   LayerDrawable bgLayers=(LayerDrawable)child.getBackground();
		    		   pageView.setBackgroundDrawable(bgLayers.getDrawable(0));
		    		   child.setBackgroundDrawable(bgLayers.getDrawable(1));
		    	   }
		    	   else
		    		   pageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.bglist));
		    	   pageView.requestLayout();
			   }
			   return null;
		   }
		   if (position==pgLoader.getCount() - 1)
		   {
			   
			   if (pageView.getClass() == FrameLayout.class)
			   {
				   layout=(FrameLayout)pageView;
				   carpetView=(AtrafCarpetView.CarpetView) layout.getChildAt(0);
			   }
			   else
			   {
				   layout=new FrameLayout(this);
				   layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
				   carpetView.setLayoutParams(new AbsListView.LayoutParams(pageView.getLayoutParams()));
				   layout.addView(carpetView);
			   }

	    	   ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)atrafAdBannerView.getLayoutParams();
	    	   int bottomMargin=mlp.bottomMargin - ((ViewGroup)findViewById(R.id.tabmenubar)).getChildAt(0).getLayoutParams().height;;
	    	   paddingBottom=mlp.height + bottomMargin*2;
	    	   layout.setPadding(0, 0, 0, paddingBottom);
	    	   carpetView.setBackgroundDrawable(pageView.getBackground(), position);
	    	   layout.setBackgroundDrawable(null);

	           return layout;
		   }
		}

		if (allowAds) {
			atrafAdBannerView.setVisibility(View.VISIBLE);
		}
		else {
			atrafAdBannerView.setVisibility(View.GONE);
			return null;
		}
		if (atrafAdBannerView.getSettings().getJavaScriptEnabled() == false) {
			atrafAdBannerView.getSettings().setJavaScriptEnabled(true);
			atrafAdBannerView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url){
					if (url.toLowerCase().contains("opensafari"))
					{
						startActivity(new Intent(Intent.ACTION_VIEW, 
								Uri.parse(url)));
						return true;
					}
					if (url.toLowerCase().contains("buyextra=true"))
					{
						AtrafMain.this.displayScreen(R.drawable.extra3);
						return true;
					}

					return false;
				}
			});
		}
		
		if (params==null)
			atrafAdBannerView.loadUrl(String.format(atst.get("general:atrafadsurl"),mswStr, mcStr));
		return null;
	}

}
