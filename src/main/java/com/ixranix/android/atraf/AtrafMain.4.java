package com.ixranix.android.atraf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentCallbacks;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AtrafMain extends Activity implements ComponentCallbacks,AtrafAbsListView.Methods {

	public boolean allowAds = false;

	public Hashtable<String,String> atst;

	AlertDialog exitAlert;
	
	public static ImageButton loginButton;

	public boolean locationServicesEnabled = false;

	public double latValue = 0.0;
	public double lonValue = 0.0;
	public String latValueStr;
	public String lonValueStr;

	public boolean checkMissingPhoto = true;
	public boolean needsTagsUpdate = false;
	private DrawerLayout mDrawerLayout;
	
	public String mcStr;
	public String mswStr;
	public String gphoneTalken;
	public String geoLocCountry;
	public String geoLocCity;
	public String geoLocRegion;
	public String geoLocCountryHeb;
	public String geoLocCityHeb;
	public String geoLocRegionHeb;
	public String geoLocLatitude;
	public String geoLocLongitude;
	public String geoLocCountryShortName;
	
	private boolean locationPermissionGranted = false;

	private int ATRAF_LOCATION_PERMISSION;
	private int ATRAF_CAMERA_PERMISSIONS_MP;
	private int ATRAF_CAMERA_PERMISSIONS_CV;
	private int ATRAF_CAMERA_PERMISSIONS_AR;
	
	protected boolean ATRAF_GIRLS = false;
	public RotateAnimation loaderAnimation;
	public PageLoader personalData;
	public String currentLanguage;
	public int firstLogin;
	Object currentView;

	private int locationCounter;

	public HashMap<Integer,PageLoader> dataCache;

	public static String atrafDataFile = "atrafdt";

	public static boolean soundAlertFlag = false;

	protected String checkLogin;
	
	public int show360Flag = 0;

	Handler thisHandler;

	NewMessageReceiver msgReceiver;

	class LoginTimer{
		public Timer loginTimer;

		public LoginTimer(){
			if( checkNetworkConnection( true ) ){
				thisHandler.sendEmptyMessage(5);
			}else{
				loginTimer = new Timer();
				loginTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						if(!checkNetworkConnection( false )){
							thisHandler.sendEmptyMessage(7);
						}else{
							loginTimer.cancel();
							thisHandler.sendEmptyMessageDelayed(5, 2000 );
						}
					}
				}, 0, 1000);
			}
		}
	}
	
	public void login(final int loginOption){
		if(gphoneTalken==null || gphoneTalken.length()==0){
			try {
				getPushToken(loginOption);
			} catch (Exception e) {
			}
			return;
		}
		
		atrafDataFile = !ATRAF_GIRLS ? "atrafdt" : "gatrafdt";

		SharedPreferences settings;
		try{
			settings = this.getPreferences(Activity.MODE_PRIVATE);
			
			SharedPreferences sp1 = this.getSharedPreferences(atrafDataFile, Activity.MODE_PRIVATE);
			SharedPreferences.Editor ed1 = sp1.edit();
			
			//values of the old activity preferences
			Map<String, ?> vals = settings.getAll();
			
			//copy values to the new settings object
			Iterator<String> settingsKeysKIter = vals.keySet().iterator();
			while(settingsKeysKIter.hasNext()){
				String nextKey_str = settingsKeysKIter.next();
				Object nextVal_obj = vals.get(nextKey_str);
				if(nextVal_obj.getClass()==String.class){ 
					ed1.putString(nextKey_str, (String)nextVal_obj);

				}else if(nextVal_obj.getClass()==Boolean.class){
					ed1.putBoolean(nextKey_str, (Boolean)nextVal_obj);

				}else if(nextVal_obj.getClass()==Float.class){
					ed1.putFloat(nextKey_str, (Float)nextVal_obj);

				}else if(nextVal_obj.getClass()==Integer.class)	{
					ed1.putInt(nextKey_str, (Integer)nextVal_obj);

				}else if(nextVal_obj.getClass()==Long.class)	{
					ed1.putLong(nextKey_str, (Long)nextVal_obj);

				}
			}

			ed1.commit();
			
			//remove the old settings object
			SharedPreferences.Editor ed = settings.edit();
			ed.clear();
			ed.commit(); 

			settings = sp1;
		}catch(NullPointerException e){
			settings = this.getSharedPreferences(atrafDataFile, Activity.MODE_PRIVATE);
		}

		//check soundAlert
		String soundAlert = settings.getString("soundAlert", "");
		if(soundAlert!=null && soundAlert!=""){
			
			if(soundAlert.equals("0"))
				soundAlertFlag = false;
			else
				soundAlertFlag = true;
		}
		else
			//default
			soundAlertFlag = true;
		
		GCMIntentService.soundAlert = soundAlertFlag;


		if(findViewById(R.id.splashText)!=null)
			((TextView)findViewById(R.id.splashText)).setText("CONNECTING TO SERVER");

		if(loginOption==1)
		{
			//load the saved credentials
			if(settings.contains("mcStr") && (mswStr==null || mswStr=="")){
				mcStr = settings.getString("mcStr","");
				mswStr = settings.getString("mswStr","");
			}

			//check if we allready been introduced to this user before - if yes, skip the login screen
			if(mswStr==null && mcStr==null || mswStr=="" && mcStr=="")
			{
				//show login screen
				setContentView(R.layout.login);

				loginButton = (ImageButton)findViewById(R.id.loginButton);
				loginButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(((TextView)findViewById(R.id.passwordEditText)).getWindowToken(), 0);
						try{
							login(2);
						}catch(Exception e){}
					}
				}); 
				
				return;

			}

		}

		String username = "";
		String password = "";
		//access data fields
		if(loginOption==2) //username and password were typed in
		{
			username = ((TextView)findViewById(R.id.userNameEdit)).getText().toString();
			password = ((TextView)findViewById(R.id.passwordEditText)).getText().toString();
		}

		//build dictionary for POST request
		HashMap<String,Object> postDict = new HashMap<String,Object>();
		String addStr = "";

		switch(loginOption)
		{
		case 1:

			postDict.put("a", mswStr.trim() );
			postDict.put("b", mcStr.trim() );

			addStr = String.format("&a=%s&b=%s", postDict.get("a") , postDict.get("b") );

			break;

		case 2:

			showLoadingIndicator(true);

			postDict.put("username", URLEncoder.encode(username.trim()) );
			postDict.put("password", URLEncoder.encode(password.trim()));

			addStr = String.format("&username=%s&password=%s", postDict.get("username") , postDict.get("password") );

			break;
		}

		//add target url
		HashMap<String,Object> getDict = new HashMap<String,Object>();
		
		latValueStr = String.format(Locale.US,"%f",latValue);
		lonValueStr = String.format(Locale.US,"%f",lonValue);

		if(!ATRAF_GIRLS)
			postDict.put("target_url",String.format(checkLogin + "&phoneTalken="+gphoneTalken,
					getResources().getString(R.string.version_name),
					latValueStr,
					lonValueStr,
					firstLogin,
					geoLocCountry,
					geoLocCity,
					geoLocRegion,
					geoLocCountryHeb,
					geoLocCityHeb,
					geoLocRegionHeb,
					geoLocLatitude,
					geoLocLongitude,
					geoLocCountryShortName ));
		else
			//girls post format different (version name parameter not exists)
			postDict.put("target_url",String.format(checkLogin + "&phoneTalken="+gphoneTalken,
					latValueStr,
					lonValueStr,
					firstLogin,
					geoLocCountry,
					geoLocCity,
					geoLocRegion,
					geoLocCountryHeb,
					geoLocCityHeb,
					geoLocRegionHeb,
					geoLocLatitude,
					geoLocLongitude,
					geoLocCountryShortName ));
		getDict.put("target_url", postDict.get("target_url") + addStr);

		final PageLoader pgLoader = new PageLoader("iphoneLogin");
		final Activity main = this;
		
		pgLoader.new asyncLoader(){
			
		    @Override
	        protected void onPostExecute(String output) {
				int responseCode = this.getResponseCode();
				if((output!=null && output.contains("ERROR") || output==null || (output!=null && output.trim().length()==0)) && responseCode==200){
					
					//error in the returned data (not in http response)
                    ((AtrafMain)main).showLoadingIndicator(false);

					if(output!=null && output.contains("ERROR")){
						Toast.makeText(main,"Error: incorrect user name or password",Toast.LENGTH_LONG).show();
					}else{
						//allready parsed data
						if(findViewById(R.id.mainLayout)!=null){ //user was allready logged on to atraf service and allready got here
							return;
						}
					}
					
					locationCounter = 1;
					setContentView(R.layout.login);

					loginButton = (ImageButton)findViewById(R.id.loginButton);
					loginButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(((TextView)findViewById(R.id.passwordEditText)).getWindowToken(), 0);
							try{
								login(2);
							}catch(Error er){
							}catch(Exception e){}
						}
						});
				}
				else if(responseCode==200){
				
					try{
					//parse output
					pgLoader.ParseXml(output);
										
					//check audience
					String audience = (String)pgLoader.getData(0,"siteAudience");
					
					if((!ATRAF_GIRLS && audience.compareTo("girls")==0) || (ATRAF_GIRLS && audience.compareTo("atraf")==0)) //if it's atraf and we're connected to girls service OR if it's girls and we're connected to atraf's service
					{
						//show alert
						showDialog(4);
						
						return;
					}
					
					mcStr="";
					mswStr="";
					currentLanguage = "";
					
					//get the memberCode and MSW
					mcStr = (String)pgLoader.getData(0, "membercode");
					mswStr = (String)pgLoader.getData(0, "MSW");
					currentLanguage = (String)pgLoader.getData(0,"language");
					
					//get allow ads
					allowAds = (pgLoader.getData(0, "showAdvertisements")==null ? false : (((String)pgLoader.getData(0, "showAdvertisements")).compareTo("1")==0));
					
					//get 360 allow
					if(pgLoader.getData(0, "show360Flag")!=null && !((String)pgLoader.getData(0, "show360Flag")).contains("null")){
						try{
							show360Flag = Integer.valueOf((String)pgLoader.getData(0, "show360Flag"));
						}catch(Exception ce){
							show360Flag = 0;
						}
					}			
					//save parameters in the settings object:
					SharedPreferences sp = getSharedPreferences(atrafDataFile, Activity.MODE_PRIVATE);
				    SharedPreferences.Editor editor = sp.edit();
				    editor.putString("mcStr", mcStr);
				    editor.putString("mswStr", mswStr);
				    editor.putString("gphoneTalken", gphoneTalken); 
				    
					//check soundAlert - 1st startup
				    if(soundAlert == null || soundAlert == "")
				   	{
							editor.putString("soundAlert", "1"); //default
				    }	    
				    
				    editor.commit();		
				    
				    needsTagsUpdate = (Integer.valueOf((String)pgLoader.getData(0, "updateMembersProfileInfoTags")) == 1);

				    //get ad
				    String adpic 		= (String)pgLoader.getData(0,"loginAdvertisementPic");
				    String adlink 		= (String)pgLoader.getData(0,"loginAdvertisementUrl");

					if(((String)pgLoader.getData(0,"activateGoogleGeoLocApi")).compareTo("1")==0)
					{
						//find the geocoded name of the position
						getGeocode();

						if(geoLocCity.length()>0){
							new LoginTimer();
							return;
						}
					}

					String alertGeoLoc 	= (String)pgLoader.getData(0,"alertGeoLoc");
					
				    Message msg = new Message();
				    msg.what = 0;
				    HashMap<String,String> postLoginActionsDict = new HashMap<String,String>();
				    postLoginActionsDict.put("displayTravelAlert", String.format("%s", alertGeoLoc));
				    if(adpic!=null || adlink!=null){
				    	postLoginActionsDict.put("displaySplashAd",String.format("%s,%s", adpic, adlink));
				    }
				    
			    	msg.obj = postLoginActionsDict;
				    
				    thisHandler.sendMessage(msg);
				    
					firstLogin = 0;
					
					geoLocCountryHeb = "";
					geoLocCityHeb = "";
					geoLocRegionHeb = "";
					geoLocCountry = "";
					geoLocCity = "";
					geoLocRegion = "";
					geoLocLatitude = "0.0";
					geoLocLongitude = "0.0";
					geoLocCountryShortName = "";

				}catch(Error e){
					
				} catch(Exception e){}
				}else{ //responseCode != 200
					//No response from server
					if(findViewById(R.id.splashText)!=null){
						//this is the splash screen and the connection failed

						findViewById(R.id.MyProgressBar).clearAnimation();
						findViewById(R.id.MyProgressBar).setVisibility(View.INVISIBLE);
						((TextView)findViewById(R.id.splashText)).setText("Server not responding\r\nplease try connecting again soon...");
						((TextView)findViewById(R.id.tryagainbtn)).setVisibility(View.VISIBLE);
						((TextView)findViewById(R.id.tryagainbtn)).setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								((TextView)findViewById(R.id.tryagainbtn)).setVisibility(View.GONE);
								findViewById(R.id.MyProgressBar).setVisibility(View.INVISIBLE); //hide before animating
								findViewById(R.id.MyProgressBar).setAnimation(loaderAnimation);
								loaderAnimation.start();
								
								login(1);
							}
						});
					}
				}
		    }
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getDict);
	}
	
	public void displayTravelAlert(){
		try{
			WebView travelWV = new WebView(this);
			travelWV.setClickable(true);
			travelWV.setTag("travelWV");
			
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
			
			travelWV.getSettings().setJavaScriptEnabled(true);
			
			travelWV.setWebViewClient(new WebViewClient(){
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if(url.toLowerCase().contains("closeuiwebview")){
						((ViewGroup)view.getParent()).removeView(view);
						return true;
					}
					return false;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					if(!url.toLowerCase().contains("closeuiwebview")){
					}
				}
			});
			
			String latStr = String.format("%f",latValue).replace(',', '.');
			String lonStr = String.format("%f",lonValue).replace(',', '.');
			
			travelWV.setLayoutParams(lp);
			travelWV.loadUrl(String.format("http://mobile.example%s/travels/locationPopup.aspx?a=%s&b=%s&latitude=%s&longitude=%s&siteAudience=%s",
					currentLanguage.compareTo("EN")==0 ? "/english" : "",mswStr,mcStr,latStr,lonStr,!ATRAF_GIRLS ? "atraf" : "girls"));
			AtrafMain.this.addContentView(travelWV, lp);
		}catch(Exception e){
			
		}
	}
	public void logout(int type){
		switch(type){
		case 1:
			exitAlert.setMessage(atst.get("general:exitmsg"));
			exitAlert.setButton(atst.get("general:yes"), new DialogInterface.OnClickListener() {  
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	try{
		            	logout(2);
	            	}catch(Exception e){
	            		String t = "";
	            		for (StackTraceElement se : e.getStackTrace()) {
	            			t+= se.getClassName()+ " "+ se.getMethodName()+" "+se.getLineNumber();
						}
	            		Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
	            	}
	            }  
	        }); 
			
			exitAlert.setButton2(atst.get("general:no"),new DialogInterface.OnClickListener() {  
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	//do nothing  
	            }  
	        });

			showDialog(1);
			
			break;
		default:
			
			//send logout message to server
			String logoutURL = String.format("http://mobile.example/login/exitSignMember.aspx?a=%s&b=%s&uid=UIDREQUEST&phoneTalken=%s",mswStr,mcStr,gphoneTalken);
			HashMap<String,Object> params = new HashMap<String,Object>();
			params.put("target_url", logoutURL);
			PageLoader logoutLoader = new PageLoader();
			logoutLoader.new asyncLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			
			mswStr = null;
			mcStr = null;
			mDrawerLayout = null;
			
			//remove saved user parameters
			SharedPreferences sp = getSharedPreferences(atrafDataFile, Activity.MODE_PRIVATE);
		    SharedPreferences.Editor editor = sp.edit();
		    editor.putString("mcStr", "");
		    editor.putString("mswStr", "");
		    editor.putString("gphoneTalken", "");
		    editor.commit();
		    
		    locationCounter = 1;
		    personalData = null;
			
			//ensure alert is removed upon logout
			checkMissingPhoto = true;
			needsTagsUpdate = false;
			
			//clean view flags
			show360Flag = -1;
			
			//clean data cache
			dataCache.clear();
			
			//hide alertview
			findViewById(R.id.missingPhotoAlertView).setVisibility(View.GONE);
			
			//clean ref
			currentView = null;
			
			//unregister gcm broadcast receiver
			GCMRegistrar.unregister(getApplicationContext());
			
		    setContentView(R.layout.login); 
			
				loginButton = (ImageButton)findViewById(R.id.loginButton);
				loginButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(((TextView)findViewById(R.id.passwordEditText)).getWindowToken(), 0);
						try{
							login(2);
						}catch(Exception e){}
						 //reset the push token
						gphoneTalken = null;
					}
				});
			
			break;
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == ATRAF_LOCATION_PERMISSION) {
			if(!locationPermissionGranted){
				locationPermissionGranted = true;
			if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
				GetLatLon();
			else{
	            latValue = 0.0;
	            lonValue = 0.0;
	            
	            locationServicesEnabled = false;
				locationCounter++;
				
				new LoginTimer();
			}
			}
		}
		else if (requestCode == ATRAF_CAMERA_PERMISSIONS_MP || requestCode == ATRAF_CAMERA_PERMISSIONS_CV || requestCode == ATRAF_CAMERA_PERMISSIONS_AR) {
			if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
				if(requestCode == ATRAF_CAMERA_PERMISSIONS_MP)
					manageUserPhotos("selectionDialog");
				else if(requestCode == ATRAF_CAMERA_PERMISSIONS_CV)
					msgReceiver.getTopActiveChatView().takePicAction(-1);
				else if(requestCode == ATRAF_CAMERA_PERMISSIONS_AR)
					openAtrafAR360(null);
			}
		}
	}
}
