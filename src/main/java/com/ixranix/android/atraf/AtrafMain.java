package com.ixranix.android.atraf;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class AtrafMain extends Activity implements ComponentCallbacks, AtrafAbsListView.Methods{

	// Logs in right away when the network is up, otherwise polls every second until it is
	class LoginTimer{
		public Timer loginTimer;

		public LoginTimer(){
			if(checkNetworkConnection(true)){
				thisHandler.sendEmptyMessage(5);
			}
			else{
				loginTimer = new Timer();
				loginTimer.schedule(new TimerTask(){
					@Override
					public void run(){
						if(!checkNetworkConnection(false)){
							thisHandler.sendEmptyMessage(7);
						}
						else{
							loginTimer.cancel();
							thisHandler.sendEmptyMessageDelayed(5, 2000);
						}
					}
				}, 0, 1000);
			}
		}
	}

	public class NewJoinedMemberReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent){
			AtrafTopBarAlert topBarAlert = (AtrafTopBarAlert)findViewById(R.id.topbaralert);
			String msg = intent.getStringExtra("msg");
			final String url = intent.getStringExtra("pushMessageUrl");
			topBarAlert.addItem("high", atst.get("general:show"), msg, getResources().getColor(R.color.appcolor), new Runnable(){
				@Override
				public void run() {
					if(url != null && url.length() > 0){
						actionRequest = "viewProfile";
						AtrafModalView.createMemberProfileView(AtrafMain.this,null,url,"member_profile").showModal();
					}
				}
			});
			topBarAlert.displayNextAlert();
			playSound(AtrafMain.this, "doubleMatch");
		}
	}

	private FirebaseAnalytics mFirebaseAnalytics;

	public static boolean isForeground = false;
	public ViewGroup mainView;
	public boolean allowAds;
	public WebView atrafAdBannerView;
	public Hashtable<String,String> atst;
	public boolean uploadingProfilePhoto = false;
	public boolean checkMissingPhoto = true;
	public boolean needsTagsUpdate = false;
	public boolean searchMemberMode = false;
	private boolean locationPermissionGranted = false;

	protected boolean ATRAF_GIRLS = false;
	protected GirlsListener gListener = null;

	// members online screen display settings variables
	public final int MEMBERSHOW_ONLINE = 1; // 1
	public final int MEMBERSHOW_NICK = 2; // 2
	public final int MEMBERSHOW_DISTANCE = 4; // 4
	public final int MEMBERSHOW_TOP1 = 8; // 8
	public final int MEMBERSHOW_TOP2 = 16; // 16
	public final int MEMBERSHOW_DESCG = 32; // 32
	public final int MEMBERSHOW_DESCW = 64; // 64
	
	public final boolean messagesScreenPagingEnabled = true;
	
	private int runMode = 1;
	private int ATRAF_LOCATION_PERMISSION = 1000;
	private int ATRAF_CAMERA_PERMISSIONS_MP = 1001;
	private int ATRAF_CAMERA_PERMISSIONS_CV = 1002;
	private int ATRAF_CAMERA_PERMISSIONS_AR = 1003;
	private final String languageXML = "http://app.service.example/languages.xml";
	public GoogleApiClient mGoogleApiClient;
	public HashMap<Integer, PageLoader> dataCache;
	public PageLoader personalData;
	protected String checkLogin = "http://app.service.example/login/checkLogin.aspx?pushSiteAudience=app&appVersion=%s&phoneVersion=Android&latitude=%s&longitude=%s&firstLogin=%d&geoLocCountry=%s&geoLocCity=%s&geoLocRegion=%s&geoLocCountryHeb=%s&geoLocCityHeb=%s&geoLocRegionHeb=%s&geoLocLatitude=%s&geoLocLongitude=%s&geoLocCountryShortName=%s";
	public String forgotPswdURL = "http://www.service.example/main/forgot.aspx?siteAudience=app";
	private final String checkNewMessageURL = "http://app.service.example/messages/getNewMessagesNumber.aspx?a=%s&b=%s&uid=UIDREQUEST";
	public int firstLogin;
	int numNewMsg;
	public LocationManager locationManager;
	public boolean locationServicesEnabled;
	public String gphoneTalken, geoLocCountryHeb, geoLocCityHeb, geoLocRegionHeb, geoLocCountry, geoLocCity, geoLocRegion, geoLocLatitude, geoLocLongitude, geoLocCountryShortName;
	public String atrafRegistrationURL = "http://app.service.example/main/registration-languages.aspx?siteReg=iphone&siteAudience=app";
	private final String exitSignMemberURL = "http://app.service.example/login/exitSignMember.aspx?a=%s&b=%s&uid=UIDREQUEST&phoneTalken=%s";
	private int locationCounter;
	private Timer checkMsgTimer;
	private Timer locationTimeoutTimer;
	public Typeface tfAlef,tfAlefBold,tfOpenSansHebrewBold,tfOpenSansHebrewExtraBold, tfOpenSansHebrewRegular;
	public static Typeface tfAlmoniRegular,tfAlmoniBold, tfAlmoniBlack, tfAlmoniLight;
	public LruCache<String,BitmapDrawable> imageCache;
	public String appStoreURL = "https://play.google.com/store/apps/details?id=com.ixranix.android.atraf&hl=en";
	public String aboutMailtoString = "mailto:?Subject=Atraf Android app&body=Hello, I'm using the new Atraf Android app and I think it's cool.<br />Download it now from<br />"+appStoreURL;
	public static boolean soundAlertFlag;
	public static HashMap<String,Integer> soundsMap;
	public static SoundPool soundPool;
	static final int AUTOLOGIN = 1, USERLOGIN = 2;
	public RotateAnimation loaderAnimation;
	public static ImageButton loginButton;
	public static Button logoutButton;
	public double latValue;
	public double lonValue;
	public String latValueStr,lonValueStr,currentLanguage,mcStr,mswStr;
	AtrafAnimationHandler animHandler;
	private boolean clearingMemory = false;
	public static BitmapDrawable backImgDrawable = null;
	public static boolean noLayoutTransitionClass;
	Object currentView;
	NewMessageReceiver msgReceiver;
	NewJoinedMemberReceiver newJoinedMemberReceiver;
	public static String actionRequest, atrafDataFile = "atrafdt";
	Handler thisHandler;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	public int show360Flag = -1;
	AlertDialog alertDialog;
	AlertDialog exitAlert;
	AlertDialog newMsgAlert;
	AtrafListView membersSearch;
	public ViewGroup optionsMenu;
	int selectedScreenId;
	Thread testCC;
	
	/**
	 * Function:		onCreate()
	 * Description:		Start-up handler for the main app: shows the splash screen
	 * 					with its loader animation and initializes the components a second later
	 *
	 * @param Bundle savedInstanceState 
	 * 
	 * @uses     		initAtrafComponents()
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mainView = (ViewGroup) inflater.inflate(R.layout.main, null);
		setContentView(R.layout.splash);
		
		if(ATRAF_GIRLS)
			gListener.adjustSplashScreen();
		
		loaderAnimation = new RotateAnimation(0,359, 
	            RotateAnimation.RELATIVE_TO_SELF, (float) 0.5, 
	            RotateAnimation.RELATIVE_TO_SELF, (float) 0.5); 
		loaderAnimation.setInterpolator(new LinearInterpolator());
		loaderAnimation.setDuration(1000);
		loaderAnimation.setRepeatCount(RotateAnimation.INFINITE);
		
		(findViewById(R.id.MyProgressBar)).setLayerType(View.LAYER_TYPE_HARDWARE, null);
		
		(findViewById(R.id.MyProgressBar)).setVisibility(View.VISIBLE);
		(findViewById(R.id.MyProgressBar)).startAnimation(loaderAnimation);
		
		((View) findViewById(R.id.splashscreen)).postDelayed(new Runnable(){
			@Override
			public void run() {
				initAtrafComponents();
			}
		}, 1000);
    }
	
	/**
	 * Function:		initAtrafComponents()
	 * Description:		Initializes beginning Atraf components
	 *
	 * @return void
	 */
	public void initAtrafComponents(){
		tfAlmoniRegular = Typeface.createFromAsset(getAssets(), "almoni-dl-aaa-regular.otf");
		tfAlmoniBlack = Typeface.createFromAsset(getAssets(), "almoni-dl-aaa-black.otf");
		tfAlmoniBold = Typeface.createFromAsset(getAssets(), "almoni-dl-aaa-bold.otf");
		tfAlmoniLight = Typeface.createFromAsset(getAssets(), "almoni-dl-aaa-light.otf");
		
		noLayoutTransitionClass = false;
	
		try{
		    ClassLoader.getSystemClassLoader().loadClass("android.animation.LayoutTransition");
		}catch(ClassNotFoundException e1){
		    // LayoutTransition is not available on this platform
			noLayoutTransitionClass = true;
		}
	      

        newJoinedMemberReceiver = new NewJoinedMemberReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(newJoinedMemberReceiver, new IntentFilter("newJoinedMember"));
        
		animHandler = new AtrafAnimationHandler();

		isForeground = true;
		
		
		soundsMap = new HashMap<String,Integer>();
		soundsMap.put("sendMsg", R.raw.newoutgoing2);
		soundsMap.put("newMsg", R.raw.classicmessagealert);
		soundsMap.put("doubleMatch", R.raw.double_match);

		playSound(this,"loadSounds");
		
        msgReceiver = new NewMessageReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(msgReceiver, new IntentFilter("newMessage"));
        
        
		dataCache = new HashMap<Integer, PageLoader>();
		allowAds = false;
		show360Flag = -1;
		
		// Get max available VM memory (in KB) and use half of it for this memory cache.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		final int cacheSize = maxMemory / 2;

		imageCache = new LruCache<String, BitmapDrawable>(cacheSize){
			@Override
			protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue){
				try{
					if (evicted == true && newValue == null){
					  if(currentView.getClass() == AtrafCarpetView.class || currentView.getClass() == AtrafListView.class){
							PageLoader pgLoader;
							if(currentView.getClass() == AtrafCarpetView.class)
								pgLoader = ((AtrafCarpetView)currentView).pgLoader;
							else
								pgLoader = ((AtrafListView)currentView).pgLoader;
							int count = pgLoader.getCount();
							for (int i=0; i < count; i++){	
								if(((String)pgLoader.getData(i, "image")).compareTo(key) == 0){
									pgLoader.setData(i, "memberView", null);
									break;
								}
							}
						}
					}
				}catch(Exception e){
					
				}
			}

			@Override
			protected int sizeOf(String key, BitmapDrawable value){
				Bitmap bmap = value.getBitmap();
				final int bpp = 3;
				int sz = bmap.getHeight()*bpp*bmap.getWidth()*4;
				return sz/1024;
			}
		};
		
		mDrawerLayout = null;
		
		PageLoader.currentActivity = this;
		
		// reset login and location state
		firstLogin = 1;
		gphoneTalken = null;
		geoLocCountryHeb = "";
		geoLocCityHeb = "";
		geoLocRegionHeb = "";
		geoLocCountry = "";
		geoLocCity = "";
		geoLocRegion = "";
		geoLocLatitude = "0.0";
		geoLocLongitude = "0.0";
		geoLocCountryShortName = "";
		locationCounter = 0;
		
		
		currentView = null;
		mcStr = null;
		mswStr = null;
		latValue = 0.0;
		lonValue = 0.0;
		numNewMsg = 0;

		((TextView)findViewById(R.id.splashText)).setTypeface(tfAlmoniRegular);
		findViewById(R.id.splashText).setVisibility(View.VISIBLE);

		// ########### Prepare the alert dialogs
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setButton( "OK",
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick( DialogInterface dialog, int whichButton ){
					}
				}
				);

		exitAlert = new AlertDialog.Builder(this).create();

		newMsgAlert = new AlertDialog.Builder(this).create();
		
		
		thisHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				switch(msg.what){
				case 123:	//simple toast
					Toast.makeText(getApplicationContext(), (String)msg.obj, Toast.LENGTH_SHORT).show();
					
					break;

				case 0: // and this is for the splash screen
					try{
						if(locationCounter == 1 || runMode == 0){
							setMainContentView();
							
							// Load the language strings on a background thread and wait for it to finish
							Thread setLanguageThread = new Thread(){
								public void run(){
									synchronized(this){
										SetLanguage();
										this.notify();
										return;
									}
								}
							};
							setLanguageThread.start();
							
							synchronized(setLanguageThread){
								try {
	                            	setLanguageThread.wait();
	                            } catch (InterruptedException e) {
		                            e.printStackTrace();
	                            }
							}
							CreateAtrafViews();
							setLeftSliderMenu(true);
							actionAtrafAdBanner(null);
						}

						if(show360Flag == -1)
							findViewById(R.id.ar_button).setAlpha(0.5f);
						else
							(findViewById(R.id.ar_button)).setAlpha(1.f);
						
						// see if we have any alert messages to display
						missingPhotoAlert(null);
							
						if(needsTagsUpdate){
							AtrafTopBarAlert topBarAlert = (AtrafTopBarAlert)findViewById(R.id.topbaralert);
							topBarAlert.addItem(null,atst.get("general:edittagssent2"), atst.get("general:edittagssent"), Color.rgb(117, 174, 33), new Runnable(){
								@Override
								public void run() {
									openTagsScreen(null);
								}
							});
						}
						
						Intent intent = getIntent();
						Bundle extras = null;
						if(getIntent() != null)
							extras = getIntent().getExtras();
						if(extras != null && extras.containsKey("pushMessage") && extras.getBoolean("pushMessage")){
							displayScreen(R.drawable.messages);
							setIntent(null);
						}
						else if(locationCounter == 1){
							displayScreen(R.drawable.nearme);
							
							if(msg.obj != null && msg.obj.getClass() == HashMap.class){
								HashMap<String, String> postLoginActionsDict = (HashMap<String, String>)msg.obj;
								
								if(postLoginActionsDict.containsKey("displaySplashAd")){
									// The login was successful, watch for ad
									String [] data = postLoginActionsDict.get("displaySplashAd").split(",");
									displaySplashAd(data[0],data[1],msg);
								}
								else if(postLoginActionsDict.get("displayTravelAlert").compareTo("1") == 0)
									displayTravelAlert();
							}
						}
						else{
							ViewGroup vp = (ViewGroup)mainView.getParent();
							try{
								if(((String)vp.getChildAt(vp.getChildCount()-1).getTag()) != null){
									if(((String)vp.getChildAt(vp.getChildCount()-1).getTag()).compareTo("splashAd") == 0){
										// delete last view to disappear splash
										vp.removeViewAt(vp.getChildCount()-1);
										// reveal main view which is now on top
										vp.getChildAt(vp.getChildCount()-1).setVisibility(View.VISIBLE);
									}
								}
							}
							catch(NullPointerException e){
								
							}
						}
						if(intent != null && "newJoinedMember".equals(intent.getAction())){
							String url = intent.getExtras().getString("pushMessageUrl");
							if(url != null && url.length() > 0){
								actionRequest = "viewProfile";
								AtrafModalView.createMemberProfileView(AtrafMain.this,null,url,"member_profile").showModal();
							}
							NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						    nm.cancel(1);
						    setIntent(null);
						}
						
						if(locationCounter == 1)
							CheckMessages(0);
					}
					catch(Error er){

					}
					catch(Exception e){

					}

					break;

				case 1: // start location lookup or login, depending on the run mode
					if(runMode == 1){
						GetLatLon();
					}
					else
						if(runMode == 0){
							latValue = 32.08;
							lonValue = 34.77;
							try {
								login(1);
							} catch (Exception e) {
							}
						}
						else
							if(runMode == 2){
								setMainContentView();
								openProfileWindow(null);
							}
					break;

				case 2:
					CheckMessages(0);	
					Bundle extras;
					extras = getIntent().getExtras();
					if(extras != null && extras.getBoolean("pushMessage")){
						displayScreen(R.drawable.messages);
					}
					break;

				case 453:
					try{
						Intent pictureActionIntent = new Intent(Intent.ACTION_PICK);
						pictureActionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						pictureActionIntent.setType("image/*");
						startActivityForResult(pictureActionIntent, ATRAF_LOCATION_PERMISSION);
					}
					catch(Exception e){
						
					}
					break;
					
				case 5: 
					if(msg.arg1 == 1)
						new LoginTimer();
					else
						try {
							login(1);
						} catch (Exception e) {						}
					break;
				case 6:
					GetLatLon();
					break;
				case 7:
					TextView tv = ((TextView)findViewById(R.id.splashText));
					if(tv != null)
						tv.setText("Network connection unavailable\r\nCheck your Wifi/3G connections");
					break;
				case 8:
					try {
						login(msg.arg1);
					} catch (Exception e) {
						
					}
					break;
				case 20:
					try{
						// clear cache
						if(clearingMemory == false){
							clearingMemory = true;
							imageCache.evictAll();
							
							PageLoader pgLoader;
							if(currentView.getClass() == AtrafCarpetView.class)
								pgLoader = ((AtrafCarpetView)currentView).pgLoader;
							else
								pgLoader = ((AtrafListView)currentView).pgLoader;
							
							int count = pgLoader.getCount();
							for (int i=0; i < count; i++)
								pgLoader.setData(i, "memberView", null);
	
							System.gc();
							if(currentView != null){
								if(currentView.getClass() == AtrafCarpetView.class)
									((AtrafCarpetView)currentView).thisHandler.sendEmptyMessage(0);
								else
									if(currentView.getClass() == AtrafListView.class)
										((AtrafListView)currentView).thisHandler.sendEmptyMessage(0);
							}
							clearingMemory = false;
						}
					}
					catch(Exception e){
						Log.d("MSG","mem error: "+e.toString());
						clearingMemory = false;
					}
					break;
					
				default:
					break;
				}
			}
		};



		Thread backGroundLocationTask = new Thread() {
			public void run() {
				GetLatLon();
			}
		};
		backGroundLocationTask.start();
	}



	public interface GirlsListener{
		public void adjustSplashScreen();
		public void adjustLogoTop();
		public String adjustLangGender(String str);
	}
    
}
