/*
 * Runs the whole app session inside one activity: a splash screen, a location fix, a push token
 * and a server login, then the main screen with its tab screens, left drawer, ad banner and modal
 * views. Control passes through thisHandler message codes. initAtrafComponents starts a background
 * GetLatLon, the location finder ends in a LoginTimer, and that timer posts code 5. login then
 * calls the server, after getPushToken if no token is known yet, and a good reply posts code 0,
 * which builds the main views and shows the first screen. Most state is shared in fields: mswStr
 * and mcStr are the session credentials formatted into the URL templates from the atst string
 * table, latValue and lonValue hold the fix, and dataCache keeps each screen's parsed PageLoader.
 * Modal views are stacked as extra children of mainView's parent, so the last child is the one on
 * top and back handling pops it. atst must be filled by SetLanguage, which needs currentLanguage
 * from login, before any screen or menu is built.
 */
package com.ixranix.android.atraf;
import android.Manifest;
import android.Manifest.permission;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.ByteArrayBuffer;
import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.SAXException;

/**
 * Implements AtrafAbsListView.Methods so displayScreen can pass this activity to each list screen
 * with setListener(this); of those methods only doneParsing does any work, storing each finished
 * PageLoader in dataCache.
 */
@SuppressWarnings("deprecation")
public class AtrafMain extends Activity implements ComponentCallbacks, AtrafAbsListView.Methods{

	// Logs in right away when the network is up, otherwise polls every second until it is
	class LoginTimer{
		/**
		 * Created only when the network is down at construction; in the online case it stays null
		 * and no timer thread is started.
		 */
		public Timer loginTimer;

		/**
		 * All the work happens in the constructor, and callers keep no reference to the instance,
		 * so each new LoginTimer() is an independent attempt that ends in one code 5 message to
		 * thisHandler.
		 */
		public LoginTimer(){
			if(checkNetworkConnection(true)){
				// sendEmptyMessage leaves arg1 at 0, so handler case 5 goes straight to
				// login(AUTOLOGIN) on the main thread instead of starting another LoginTimer.
				thisHandler.sendEmptyMessage(5);
			}
			else{
				loginTimer = new Timer();
				loginTimer.schedule(new TimerTask(){
					@Override
					public void run(){
						// Runs on the Timer's own thread once a second; while offline it posts
						// code 7, which writes the "no network" text on the splash screen if that
						// view is still shown.
						if(!checkNetworkConnection(false)){
							thisHandler.sendEmptyMessage(7);
						}
						else{
							// Cancelling from inside its own task stops further ticks, so exactly
							// one delayed login message is sent when the network comes back.
							loginTimer.cancel();
							// The 2000 ms delay gives the new connection time to settle before
							// login sends its request.
							thisHandler.sendEmptyMessageDelayed(5, 2000);
						}
					}
				}, 0, 1000);
			}
		}
	}

	/**
	 * Registered for the local "newJoinedMember" broadcast in initAtrafComponents and unregistered
	 * in onDestroy; each broadcast queues a top-bar alert, shows the next alert and plays the
	 * "doubleMatch" sound.
	 */
	public class NewJoinedMemberReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent){
			AtrafTopBarAlert topBarAlert = (AtrafTopBarAlert)findViewById(R.id.topbaralert);
			String msg = intent.getStringExtra("msg");
			final String url = intent.getStringExtra("pushMessageUrl");
			// The alert's action opens the profile page named by pushMessageUrl; the label comes
			// from atst, so the language table must already be loaded when a broadcast arrives.
			topBarAlert.addItem("high", atst.get("general:show"), msg, getResources().getColor(R.color.appcolor), new Runnable(){
				@Override
				public void run() {
					// A missing or empty URL makes the alert's action do nothing, while the alert
					// itself is still shown.
					if(url != null && url.length() > 0){
						// actionRequest is a shared static that onResume reads and then resets to
						// an empty string, so this value only lives until the next resume.
						actionRequest = "viewProfile";
						AtrafModalView.createMemberProfileView(AtrafMain.this,null,url,"member_profile").showModal();
					}
				}
			});
			topBarAlert.displayNextAlert();
			// playSound plays the clip only when soundAlertFlag is set and "loadSounds" has
			// already filled the sound pool.
			playSound(AtrafMain.this, "doubleMatch");
		}
	}

	/**
	 * Obtained once in onCreate; no other code here reads it.
	 */
	private FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * Static so other classes can read it without the activity instance; set true in
	 * initAtrafComponents and onResume and false at the end of onPause.
	 */
	public static boolean isForeground = false;
	/**
	 * Inflated in onCreate but only shown once setMainContentView runs. After that its parent is
	 * the content root whose later children are modal views, and many methods call
	 * mainView.getParent() without a null check, so they must not run before then.
	 */
	public ViewGroup mainView;
	/**
	 * Set from the login reply's "showAdvertisements" field ("1" means true); it gates the banner
	 * in actionAtrafAdBanner and the footer spacer added by displayScreen.
	 */
	public boolean allowAds = false;
	public WebView atrafAdBannerView;
	/**
	 * Language table keyed "screenName:stringName", rebuilt by SetLanguage. Many values are
	 * String.format templates whose first two %s slots take mswStr and mcStr.
	 */
	public Hashtable<String,String> atst;
	/**
	 * Set when the album picker is opened for a profile photo, so onActivityResult sends the
	 * picked image to manageUserPhotos instead of the active chat; cleared when the upload ends or
	 * fails, or when the picker returns nothing.
	 */
	public boolean uploadingProfilePhoto = false;
	/**
	 * One-shot guard for missingPhotoAlert: cleared once the alert is queued and set again by
	 * logout, so each login shows the reminder at most once unless a view calls the method
	 * directly.
	 */
	public boolean checkMissingPhoto = true;
	/**
	 * Taken from the login reply field "updateMembersProfileInfoTags" ("1" means true); code 0
	 * then queues an alert that opens the tags screen.
	 */
	public boolean needsTagsUpdate = false;
	/**
	 * True while the drawer search box is being used; the focus listener reads it to decide
	 * whether a focus loss should clear the box or take the focus back.
	 */
	public boolean searchMemberMode = false;
	/**
	 * Set on the first location permission result whatever the outcome, so later results for the
	 * same request code are ignored.
	 */
	private boolean locationPermissionGranted = false;

	/**
	 * Variant switch. Whenever it is true, gListener is dereferenced without a null check in
	 * onCreate and SetLanguage, so the two must be set together.
	 */
	protected boolean ATRAF_GIRLS = false;
	protected GirlsListener gListener = null;

	// members online screen display settings variables
	public final int MEMBERSHOW_ONLINE = 1; // 1
	/**
	 * Each value is a distinct power of two, so settings combine into one bit mask: online state
	 * plus distance is 1 | 4 = 5, and (mask & MEMBERSHOW_DISTANCE) != 0 tests a single setting.
	 */
	public final int MEMBERSHOW_NICK = 2; // 2
	public final int MEMBERSHOW_DISTANCE = 4; // 4
	public final int MEMBERSHOW_TOP1 = 8; // 8
	public final int MEMBERSHOW_TOP2 = 16; // 16
	public final int MEMBERSHOW_DESCG = 32; // 32
	public final int MEMBERSHOW_DESCW = 64; // 64
	
	public final boolean messagesScreenPagingEnabled = true;
	
	/**
	 * 1 is the normal flow (handler case 1 starts a location lookup); 0 logs in with fixed
	 * coordinates and a fixed push token and always lets code 0 build the main screen; 2 skips
	 * login and opens the profile window.
	 */
	private int runMode = 1;
	/**
	 * Request codes for requestPermissions; each camera code names the kind of caller so
	 * onRequestPermissionsResult can resume the right action once permission is granted.
	 */
	private int ATRAF_LOCATION_PERMISSION = 1000;
	private int ATRAF_CAMERA_PERMISSIONS_MP = 1001;
	private int ATRAF_CAMERA_PERMISSIONS_CV = 1002;
	private int ATRAF_CAMERA_PERMISSIONS_AR = 1003;
	private final String languageXML = "http://app.service.example/languages.xml";
	public GoogleApiClient mGoogleApiClient;
	/**
	 * Screen id to the PageLoader last parsed for it. doneParsing fills it, displayScreen hands a
	 * cached loader to the new list so it can reuse the data, and logout clears it.
	 */
	public HashMap<Integer, PageLoader> dataCache;
	/**
	 * The signed-in member's profile row 0, with fields such as picName, personalImage,
	 * membername, regionName, counterPics and maxUploadPics. It is null until
	 * setLeftSliderMenu(true) finishes and again after logout, and missingPhotoAlert waits for it.
	 */
	public PageLoader personalData;
	/**
	 * Thirteen placeholders, in order: app version, latitude, longitude, firstLogin (%d), then the
	 * nine geo fields from geoLocCountry to geoLocCountryShortName; login appends phoneTalken and
	 * the credential pair.
	 */
	protected String checkLogin = "https://app.service.example/login/checkLogin.aspx?pushSiteAudience=app&appVersion=%s&phoneVersion=Android&latitude=%s&longitude=%s&firstLogin=%d&geoLocCountry=%s&geoLocCity=%s&geoLocRegion=%s&geoLocCountryHeb=%s&geoLocCityHeb=%s&geoLocRegionHeb=%s&geoLocLatitude=%s&geoLocLongitude=%s&geoLocCountryShortName=%s";
	public String forgotPswdURL = "http://www.service.example/main/forgot.aspx?siteAudience=app";
	private final String checkNewMessageURL = "http://app.service.example/messages/getNewMessagesNumber.aspx?a=%s&b=%s&uid=UIDREQUEST";
	/**
	 * 1 until the first successful login; it is sent in the login URL and, while still 1, makes
	 * onLocationChanged geocode the fix before logging in.
	 */
	public int firstLogin;
	int numNewMsg;
	public LocationManager locationManager;
	public boolean locationServicesEnabled = false;
	/**
	 * URL-encoded place names filled by getGeocode and sent with the next login. A successful
	 * login resets them to empty text and "0.0", so they travel with one request only.
	 */
	public String gphoneTalken, geoLocCountryHeb, geoLocCityHeb, geoLocRegionHeb, geoLocCountry, geoLocCity, geoLocRegion, geoLocLatitude, geoLocLongitude, geoLocCountryShortName;
	public String atrafRegistrationURL = "https://app.service.example/main/registration-languages.aspx?siteReg=iphone&siteAudience=app";
	private final String exitSignMemberURL = "http://app.service.example/login/exitSignMember.aspx?a=%s&b=%s&uid=UIDREQUEST&phoneTalken=%s";
	/**
	 * Counts finished location attempts. Handler code 0 builds the main screen only when it is
	 * exactly 1, a failed login and logout set it back to 1, and onResume refreshes the location
	 * only when it is above 0.
	 */
	private int locationCounter = 0;
	private Timer checkMsgTimer;
	private Timer locationTimeoutTimer;
	public Typeface tfAlef,tfAlefBold,tfOpenSansHebrewBold,tfOpenSansHebrewExtraBold, tfOpenSansHebrewRegular;
	/**
	 * Static and reloaded from assets on every initAtrafComponents call, so all activity instances
	 * share the last loaded fonts.
	 */
	public static Typeface tfAlmoniRegular,tfAlmoniBold, tfAlmoniBlack, tfAlmoniLight;
	/**
	 * Image drawables keyed by the same string a row stores under "image"; size and eviction rules
	 * are in the anonymous subclass built in initAtrafComponents.
	 */
	public LruCache<String,BitmapDrawable> imageCache;
	public String appStoreURL = "https://play.google.com/store/apps/details?id=com.ixranix.android.atraf&hl=en";
	public String aboutMailtoString = "mailto:?Subject=Atraf Android app&body=Hello, I'm using the new Atraf Android app and I think it's cool.<br />Download it now from<br />"+appStoreURL;
	/**
	 * Read from the "soundAlert" preference in login: "0" turns alerts off, any other non-empty
	 * value turns them on, and a missing value defaults to on.
	 */
	public static boolean soundAlertFlag = false;
	/**
	 * Maps a sound name to a raw resource id until playSound("loadSounds") replaces each value
	 * with the SoundPool sample id used for playback.
	 */
	public static HashMap<String,Integer> soundsMap;
	public static SoundPool soundPool;
	/**
	 * Login modes: AUTOLOGIN uses saved or in-memory credentials, USERLOGIN reads the typed user
	 * name and password.
	 */
	static final int AUTOLOGIN = 1, USERLOGIN = 2;
	/**
	 * One endless 1000 ms rotation shared by the splash spinner, the retry button and
	 * showLoadingIndicator, so starting or cancelling it affects every view using it.
	 */
	public RotateAnimation loaderAnimation;
	public static ImageButton loginButton;
	public static Button logoutButton;
	/**
	 * 0.0 for both coordinates is treated as "no fix": displayScreen then hides the AR button and
	 * the timeout handler marks location services as off.
	 */
	public double latValue = 0.0;
	public double lonValue = 0.0;
	/**
	 * mcStr and mswStr are the session credential pair; null or empty means nobody is logged in
	 * and login shows the form.
	 */
	public String latValueStr,lonValueStr,currentLanguage,mcStr,mswStr;
	AtrafAnimationHandler animHandler;
	/**
	 * Re-entry guard for handler code 20, so a second memory-flush request during a flush is
	 * ignored.
	 */
	private boolean clearingMemory = false;
	/**
	 * Shared back-arrow image, drawn once by setBackButtonImage and reused by every caller.
	 */
	public static BitmapDrawable backImgDrawable = null;
	public static boolean noLayoutTransitionClass = false;
	/**
	 * The AtrafCarpetView or AtrafListView being shown, or null; cache eviction, handler code 20
	 * and onCloseAtraf reach its pgLoader or winType through it.
	 */
	Object currentView;
	NewMessageReceiver msgReceiver;
	NewJoinedMemberReceiver newJoinedMemberReceiver;
	/**
	 * actionRequest carries a pending action name across activity switches and is cleared at the
	 * end of onResume; atrafDataFile names the preferences file, chosen per variant in login and
	 * set to null in onDestroy.
	 */
	public static String actionRequest, atrafDataFile = "atrafdt";
	/**
	 * Main-thread dispatcher for codes 0 (post-login setup), 1 (start), 2, 5 (login or wait for
	 * network), 6 (location), 7 (offline text), 8 (login once a push token exists), 20 (memory
	 * flush), 123 (toast) and 453 (image picker). It is created in initAtrafComponents before the
	 * location thread starts, because every path that thread takes posts to it.
	 */
	Handler thisHandler;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	/**
	 * -1 makes the AR button dimmed and shows a "soon" image, 0 shows an info image with a confirm
	 * button, and any other value opens the AR view; login sets it from the reply's "show360Flag"
	 * field.
	 */
	public int show360Flag = -1;
	/**
	 * Returned by onCreateDialog for ids 0, 1 and 2 respectively, so alert, logout and showDialog
	 * can change their text before showing them.
	 */
	AlertDialog alertDialog;
	AlertDialog exitAlert;
	AlertDialog newMsgAlert;
	/**
	 * Holds the search query in memPostData under "q", which displayScreen reads for the virtual
	 * search screen.
	 */
	AtrafListView membersSearch;
	public ViewGroup optionsMenu;
	/**
	 * Last id passed to displayScreen; doneParsing stores each finished loader under it.
	 */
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
		// Inflated without a parent now and shown later by setMainContentView, so the splash
		// layout can appear at once.
		mainView = (ViewGroup) inflater.inflate(R.layout.main, null);
		setContentView(R.layout.splash);
		
		if(ATRAF_GIRLS)
			gListener.adjustSplashScreen();
		
		// Rotates 0 to 359 degrees around the view centre rather than to 360, so the first and
		// last frames of each repeat are not the same angle.
		loaderAnimation = new RotateAnimation(0,359, 
	            RotateAnimation.RELATIVE_TO_SELF, 0.5f, 
	            RotateAnimation.RELATIVE_TO_SELF, 0.5f); 
		loaderAnimation.setInterpolator(new LinearInterpolator());
		loaderAnimation.setDuration(1000);
		loaderAnimation.setRepeatCount(RotateAnimation.INFINITE);
		
		(findViewById(R.id.MyProgressBar)).setLayerType(View.LAYER_TYPE_HARDWARE, null);
		
		(findViewById(R.id.MyProgressBar)).setVisibility(View.VISIBLE);
		(findViewById(R.id.MyProgressBar)).startAnimation(loaderAnimation);
		
		// Posting on the splash view runs the heavy setup on the main thread 1000 ms later, after
		// the splash and spinner have been drawn.
		findViewById(R.id.splashscreen).postDelayed(new Runnable(){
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
		// Fonts must be loaded before any text view below sets them; they are static, so every
		// later screen and dialog reuses these objects.
		tfAlmoniRegular = Typeface.createFromAsset(getAssets(), "almoni-dl-aaa-regular.otf");
		tfAlmoniBlack = Typeface.createFromAsset(getAssets(), "almoni-dl-aaa-black.otf");
		tfAlmoniBold = Typeface.createFromAsset(getAssets(), "almoni-dl-aaa-bold.otf");
		tfAlmoniLight = Typeface.createFromAsset(getAssets(), "almoni-dl-aaa-light.otf");
		
		noLayoutTransitionClass = false;
	
		// Probes for the class so that setMainContentView and addContentView can skip layout
		// transitions and the alpha-0 start where it does not exist.
		try{
		    ClassLoader.getSystemClassLoader().loadClass("android.animation.LayoutTransition");
		}catch(ClassNotFoundException e1){
		    // LayoutTransition is not available on this platform
			noLayoutTransitionClass = true;
		}
	      

        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
        // app reach them; onDestroy unregisters both.
        newJoinedMemberReceiver = new NewJoinedMemberReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(newJoinedMemberReceiver, new IntentFilter("newJoinedMember"));
        
		// Built here because its constructor reads the window size to place the animation pivots.
		animHandler = new AtrafAnimationHandler();

		isForeground = true;
		
		
		// Names map to raw resource ids first; the playSound("loadSounds") call right after swaps
		// each id for a SoundPool sample id, and later plays need that swap done.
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
		// Worked example: with a 256 MB heap, maxMemory is 262144 KB and the cache limit becomes
		// 131072 units as counted by sizeOf.
		final int cacheSize = maxMemory / 2;

		// On eviction the matching row's cached "memberView" is dropped so the list rebuilds that
		// cell with a fresh image load; any exception here, such as a null currentView, is
		// swallowed.
		imageCache = new LruCache<String, BitmapDrawable>(cacheSize){
			@Override
			protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue){
				try{
					// LruCache passes evicted=true for entries pushed out to make room, evictAll
					// included; replacing a key with put passes evicted=false with a non-null new
					// value, so that case is left alone.
					if (evicted == true && newValue == null){
					  if(currentView.getClass() == AtrafCarpetView.class || currentView.getClass() == AtrafListView.class){
							PageLoader pgLoader;
							if(currentView.getClass() == AtrafCarpetView.class)
								pgLoader = ((AtrafCarpetView)currentView).pgLoader;
							else
								pgLoader = ((AtrafListView)currentView).pgLoader;
							int count = pgLoader.getCount();
							// Stops at the first row whose "image" equals the key, so if several
							// rows share an image only the first loses its view.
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
				return bmap.getHeight()*bpp*bmap.getWidth()*4/1024;
			}
		};
		
		// Null makes the next setLeftSliderMenu(false) build the drawer, its header and its
		// adapter from scratch.
		mDrawerLayout = null;
		
		// Static back-reference PageLoader uses to reach this activity; onDestroy clears it.
		PageLoader.currentActivity = this;
		
		// reset login and location state
		firstLogin = 1;
		// Null forces the next login call to go through getPushToken first.
		gphoneTalken = null;
		geoLocCountryHeb = "";
		geoLocCityHeb = "";
		geoLocRegionHeb = "";
		geoLocCountry = "";
		geoLocCity = "";
		geoLocRegion = "";
		// Text, not numbers, because these go straight into the login URL.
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
		// Shared by alert() and dialog id 0; the OK button only closes the dialog.
		alertDialog.setButton( "OK",
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick( DialogInterface dialog, int whichButton ){
					}
				}
				);

		// Message and buttons are set in logout(1) each time before showDialog(1).
		exitAlert = new AlertDialog.Builder(this).create();

		newMsgAlert = new AlertDialog.Builder(this).create();
		
		
		thisHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				switch(msg.what){
				// msg.obj must be a String; posting here lets background threads show a toast on
				// the main thread.
				case 123:	//simple toast
					Toast.makeText(getApplicationContext(), (String)msg.obj, Toast.LENGTH_SHORT).show();
					
					break;

				// Sent by login after a good reply, with msg.obj holding the post-login action
				// map; the catches below swallow any failure, leaving the rest of this pass
				// undone.
				case 0: // and this is for the splash screen
					try{
						// The main screen is rebuilt only while locationCounter is exactly 1
						// (right after the first location attempt, or after logout or a failed
						// login reset it) or in run mode 0. Later location refreshes raise the
						// counter, so their logins skip the rebuild.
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
	                            	setLanguageThread.join();
	                            } catch (InterruptedException e) {
		                            e.printStackTrace();
	                            }
							}
							// Needs atst and the main layout; tab icons, options menu and the
							// search list are built here.
							CreateAtrafViews();
							// true starts the asynchronous profile load; the drawer itself is
							// drawn when that load calls back with false.
							setLeftSliderMenu(true);
							// Null params means banner mode: show or hide the banner from allowAds
							// and load the ad page.
							actionAtrafAdBanner(null);
						}

						// Dims the AR button while the feature is marked unavailable (-1); any
						// other value shows it fully opaque.
						if(show360Flag == -1)
							findViewById(R.id.ar_button).setAlpha(0.5f);
						else
							(findViewById(R.id.ar_button)).setAlpha(1.f);
						
						// see if we have any alert messages to display
						missingPhotoAlert(null);
							
						// Queues a green alert whose action opens the tags editor;
						// displayNextAlert in displayScreen is what shows queued alerts.
						if(needsTagsUpdate){
							AtrafTopBarAlert topBarAlert = (AtrafTopBarAlert)findViewById(R.id.topbaralert);
							topBarAlert.addItem(null,atst.get("general:edittagssent2"), atst.get("general:edittagssent"), Color.rgb(117, 174, 33), new Runnable(){
								@Override
								public void run() {
									openTagsScreen(null);
								}
							});
						}
						
						// A launch from a push notification carries the extras read below.
						Intent intent = getIntent();
						Bundle extras = null;
						if(getIntent() != null)
							extras = getIntent().getExtras();
						// A push launch opens the messages screen; setIntent(null) stops the same
						// extras from being handled again on a later pass.
						if(extras != null && extras.containsKey("pushMessage") && extras.getBoolean("pushMessage")){
							displayScreen(R.drawable.messages);
							setIntent(null);
						}
						else if(locationCounter == 1){
							displayScreen(R.drawable.nearme);
							
							// Only login posts a HashMap here; other senders leave msg.obj null,
							// so no action runs for them.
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
							// Later passes only remove a splash ad left on top of the stack and
							// make the view below it visible again; a null tag or root falls into
							// the empty NullPointerException catch.
							ViewGroup vp = (ViewGroup)mainView.getParent();
							try{
								if(vp.getChildAt(vp.getChildCount()-1).getTag() != null){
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
						// onNewIntent keeps a "newJoinedMember" intent with setIntent, so it is
						// handled here on the next pass; notification id 1 is cancelled and the
						// intent cleared afterwards.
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
						
						// Refreshes the unread badge only on the pass that built the main screen.
						if(locationCounter == 1)
							CheckMessages(0);
					}
					catch(Error er){

					}
					catch(Exception e){

					}

					break;

				case 1: // start location lookup or login, depending on the run mode
					// In run mode 1 the fix comes first and the location finder starts the login
					// itself.
					if(runMode == 1){
						GetLatLon();
					}
					else
						if(runMode == 0){
							// Fixed coordinates so the login request can be made without any
							// location lookup.
							latValue = 32.08;
							lonValue = 34.77;
							try {
								login(AUTOLOGIN);
							} catch (Exception e) {
							}
						}
						else
							if(runMode == 2){
								// Run mode 2 shows the main layout and opens the profile settings
								// without logging in.
								setMainContentView();
								openProfileWindow(null);
							}
					break;

				case 2:
					// Refreshes the unread badge and, if the activity was started from a push
					// message, opens the messages screen.
					CheckMessages(0);	
					Bundle extras;
					extras = getIntent().getExtras();
					if(extras != null && extras.getBoolean("pushMessage")){
						displayScreen(R.drawable.messages);
					}
					break;

				case 453:
					try{
						// Result code 1 matches the branch in onActivityResult that shows the
						// photo preview for the picked image.
						Intent pictureActionIntent = new Intent(Intent.ACTION_PICK);
						pictureActionIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						pictureActionIntent.setType("image/*");
						startActivityForResult(pictureActionIntent, 1);
					}
					catch(Exception e){
						
					}
					break;
					
				case 5: 
					// arg1 == 1 asks to wait for the network first; LoginTimer itself posts code 5
					// with arg1 0, so this cannot loop.
					if(msg.arg1 == 1)
						new LoginTimer();
					else
						try {
							login(AUTOLOGIN);
						} catch (Exception e) {						}
					break;
				case 6:
					// Location lookup started on the main thread, unlike the background start in
					// initAtrafComponents.
					GetLatLon();
					break;
				case 7:
					// The splash text view is gone once another layout is set, so the null check
					// keeps this harmless after login.
					TextView tv = ((TextView)findViewById(R.id.splashText));
					if(tv != null)
						tv.setText("Network connection unavailable\r\nCheck your Wifi/3G connections");
					break;
				case 8:
					try {
						// Sent by getPushToken's polling timer once a registration id exists; arg1
						// carries the original login mode.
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



		// Started last so thisHandler and the cache already exist when location callbacks create
		// LoginTimer objects that post to it.
		Thread backGroundLocationTask = new Thread() {
			public void run() {
				GetLatLon();
			}
		};
		backGroundLocationTask.start();
	}



	/**
	 * Variant hooks: the splash layout tweak called in onCreate, a logo tweak, and a text rewrite
	 * applied to every language value in SetLanguage.
	 */
	public interface GirlsListener{
		public void adjustSplashScreen();
		public void adjustLogoTop();
		public String adjustLangGender(String str);
	}

	@Override
	public void onStart() {
		super.onStart();
		
	}

	@Override
	public void onStop() {
		// Forwards the stop to the AR view only when it is the top modal, since that view is
		// handled outside the normal view lifecycle here.
		if (mainView!=null && mainView.getParent()!=null) {
			Object mo = getTopViewObject();
			if (mo!=null && mo.getClass()==AtrafAR360View.class) {
				((AtrafAR360View)mo).onStop();
			}
		}
		super.onStop();
	}
	
	@SuppressLint("InlinedApi")
	public void setMainContentView() {

		setContentView(mainView);
		
		try {
			
			if (!noLayoutTransitionClass) {
				
				LayoutTransition transition = new LayoutTransition();
				// Taken right after setContentView, when mainView is the root's only and therefore
				// last child; LayoutTransition applies copies of these animators to each view that
				// appears or disappears.
				View newtop = ((ViewGroup)mainView.getParent()).getChildAt(((ViewGroup)mainView.getParent()).getChildCount()-1);
				
				AnimatorSet appearAnimSet = new AnimatorSet();  
				appearAnimSet.play(ObjectAnimator.ofFloat(newtop, "alpha", 0f, 1f)).with(ObjectAnimator.ofFloat(newtop, "scaleX", 0.7f, 1f)).with(ObjectAnimator.ofFloat(newtop, "scaleY", 0.7f, 1f));
				AnimatorSet disAppearAnimSet = new AnimatorSet();  
				disAppearAnimSet.play(ObjectAnimator.ofFloat(newtop, "alpha", 1f, 0f)).with(ObjectAnimator.ofFloat(newtop, "scaleX", 1f, 0.7f)).with(ObjectAnimator.ofFloat(newtop, "scaleY", 1f, 0.7f));
	
				appearAnimSet.setDuration(100);
				disAppearAnimSet.setDuration(100);
				// Only the APPEARING and DISAPPEARING kinds are replaced; the change animations
				// keep their defaults.
				transition.setAnimator(LayoutTransition.APPEARING,appearAnimSet);
				transition.setDuration(LayoutTransition.APPEARING,100);
				transition.setStartDelay(LayoutTransition.APPEARING,0);
				transition.setAnimator(LayoutTransition.DISAPPEARING,disAppearAnimSet);
				transition.setDuration(LayoutTransition.DISAPPEARING,100);
	
				((ViewGroup)mainView.getParent()).setLayoutTransition(transition);
				
			}
			
		} 
		catch (Error err) {
			
		}
		catch (Exception err) {
			
		}
	}

	/**
	 * reloadProfile true loads the profile XML and, if the picture changed, its image, then calls
	 * back with false; false builds the drawer once (when mDrawerLayout is null) and then fills
	 * its header from personalData.
	 */
	public void setLeftSliderMenu(boolean reloadProfile) {
		
		if (reloadProfile) {
			
			HashMap<String, String> params = null;
			try {
				params = new HashMap<String, String>();
				// The template takes mswStr and mcStr; a missing atst or template ends the reload
				// without drawing the drawer.
				params.put("target_url", String.format(atst.get("profile:urlxml"), mswStr, mcStr));
				params.put("method", "get");
				params.put("start_element", "entry");	
			} catch (Exception e) {
				return;
			}
				
			new PageLoader.asyncParse() {
				@Override
				protected void onPostExecute(PageLoader result) {
					boolean reloadProfileImage = false;
					if (personalData!=null) {
						// Same picture name as the data already held means the old drawable is
						// copied across and no image download is needed.
						if (((String)personalData.getData(0, "picName")).compareTo((String)result.getData(0, "picName"))==0) {
							result.setData(0, "personalImage", personalData.getData(0,"personalImage"));
						}
						else {
							reloadProfileImage = true;
						}
					}
					else {
						reloadProfileImage = true;
					}
					personalData = result;
					
					if (reloadProfileImage) {
						// Runs on the thread pool; the drawable is stored before the redraw so the
						// header shows the new picture.
						new PageLoader.asyncImgLoad() {
							@Override
							protected void onPostExecute(Drawable dr) {
								personalData.setData(0,"personalImage",dr);
								setLeftSliderMenu(false);
							}
						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String)personalData.getData(0, "picName"));
					}
					else {
						setLeftSliderMenu(false);
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			
		}
		else {
		
			// This method draws the left slider menu
			if (mDrawerLayout==null) {
				try {
					mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
					mDrawerList = (ListView)findViewById(R.id.drawercontainer).findViewById(R.id.left_drawer);
					
					// Only onDrawerClosed does work: it leaves search mode, drops focus from the
					// search box and hides the keyboard.
					mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
						public void onDrawerStateChanged(int newState) {
							
						}
						public void onDrawerSlide(View drawerView, float slideOffset) {
							
						}
						public void onDrawerOpened(View drawerView) {
							
						}
						public void onDrawerClosed(View drawerView) {
							
							searchMemberMode = false;
							findViewById(R.id.searchEditBox).clearFocus();
							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(drawerView.getWindowToken(), 0);
							
						}
					});
					
					
				} 
				catch (Exception e) {
					
				}
				
				final DrawerLayout dl = mDrawerLayout;
				
				// Pairs a label with a drawable id; the same id is the screen id that
				// performAction passes to displayScreen.
				class LSMenuItem {
					
					String text;
					int imageResId;
					public void performAction() {
						
						// The boost row is blocked while performBoost's grey overlay, tagged
						// "disabledItem", sits on its cell.
						if (imageResId==R.drawable.boost2) {
							ViewGroup cell = (ViewGroup)mDrawerList.findViewById(R.drawable.boost2);
							if (cell!=null && cell.findViewWithTag("disabledItem")!=null) {
								return;
							}
						}
						displayScreen(this.imageResId);
						dl.closeDrawer(Gravity.LEFT);
							
					}
					public LSMenuItem(String in_Text, int in_imageResId) {
						text = in_Text;
						imageResId = in_imageResId;
					};
					
				};
			    
				// set up the drawer's list view with items and click listener
				LSMenuItem[] items = { 
						new LSMenuItem((ATRAF_GIRLS ? "AG extra" : "atraf extra"), R.drawable.extra3), 
						new LSMenuItem( atst.get("tabs:favorites"), R.drawable.favorites), 
						new LSMenuItem( atst.get("tabs:friends"), R.drawable.friends), 
						new LSMenuItem( atst.get("general:chat"), R.drawable.chat), 
						new LSMenuItem( "Boost", R.drawable.boost2), 
						new LSMenuItem( atst.get("profile:updateprofsent"), R.drawable.speaker), 
						new LSMenuItem( atst.get("general:about"), R.drawable.info), 
						new LSMenuItem( atst.get("general:settings"), R.drawable.settings), 
						new LSMenuItem( atst.get("general:photos"), R.drawable.photos), 
						new LSMenuItem( atst.get("tabs:profile"), R.drawable.profile), 
						new LSMenuItem( atst.get("general:exit"), R.drawable.exit)
				};
				
				// The variant drops the chat entry; the new array is one shorter, which needs
				// exactly one chat entry in the list above.
				if (ATRAF_GIRLS) {
					LSMenuItem[] AG_items = new LSMenuItem[items.length-1];
					for (int ii=0,jj=0;ii<items.length;ii++){
						if (items[ii].imageResId!=R.drawable.chat) {
							AG_items[jj++] = items[ii];
						}
					}
					items = AG_items;
				}
				
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final ViewGroup leftMenuHeader = (ViewGroup) vi.inflate(R.layout.leftmenuheader, null);
				((TextView)leftMenuHeader.findViewById(R.id.editb)).setText(atst.get("general:edit"));
				((TextView)leftMenuHeader.findViewById(R.id.editb)).setTypeface(tfAlmoniRegular);
				
				final View editb = leftMenuHeader.findViewById(R.id.editb);
				// Posted so the button has its laid-out size; rcButton sizes its bitmap from
				// getWidth and getHeight, which are 0 before layout.
				editb.post(new Runnable() {
					public void run() {
						editb.setBackground(rcButton(editb, Color.WHITE, 0, 0));
					}
				});
				
				((EditText)leftMenuHeader.findViewById(R.id.searchEditBox)).setHint(atst.get("general:profsearch"));
				// The box starts unfocusable so the drawer list does not grab it; the first tap
				// makes it focusable, focuses it and opens the keyboard.
				leftMenuHeader.findViewById(R.id.searchEditBox).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (!v.isFocusable()) {
							v.setFocusable(true);
							v.setFocusableInTouchMode(true);
							v.requestFocus();
							InputMethodManager inputMgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
							inputMgr.showSoftInput(v, 0, null);
						}
					}
				});
				((EditText)leftMenuHeader.findViewById(R.id.searchEditBox)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
					// Only the keyboard's search action runs the search; any other action returns
					// false so the default handling still applies.
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						boolean retValue = false;
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							retValue = true;
							openSearchMember(v);
							searchMemberMode = false;
							v.clearFocus();
						}
						return retValue;
					}
				});
				
				// Runs after the focus change has finished; while still in search mode it gives
				// the focus back to the box that just lost it.
				@SuppressLint("HandlerLeak") final Handler searchMemberModeHandler = new Handler() {
					@Override  
					public void dispatchMessage(Message msg)  
					{  
						if (searchMemberMode) {
							((View)msg.obj).requestFocus();
						}
					}
				};
				
				// For one second after the box gains focus, guardOn is set; a focus loss during
				// search mode then asks the handler to refocus, and a loss outside search mode
				// empties the box and makes it unfocusable again.
				leftMenuHeader.findViewById(R.id.searchEditBox).setOnFocusChangeListener(new View.OnFocusChangeListener() {
					boolean guardOn = false;
					public void onFocusChange(View v, boolean hasFocus) {
						if ((!hasFocus) && (!searchMemberMode)) {
							((EditText)v).setText("");
							v.setFocusable(false);
							v.setFocusableInTouchMode(false);
						}
						if (!guardOn) {
							if (hasFocus) {
								guardOn = true;
								searchMemberMode = true;
								(new Timer()).schedule(new TimerTask() {
									@Override
									public void run() {
										guardOn=false;
									}
								}, 1000);
							}
							else if (!hasFocus) {
								if (!searchMemberMode) {
									((EditText)v).setText("");
									v.setFocusable(false);
									v.setFocusableInTouchMode(false);
								}
								else {
									Message msg = new Message(); msg.obj = v;
									searchMemberModeHandler.sendMessage(msg);
								}
							}
						}
					}
				});

				
				// Removes a header left by an earlier build, so the list never carries two
				// headers.
				try {
					if (mDrawerList.findViewById(R.id.leftmenuheader)!=null) {
						mDrawerList.removeHeaderView(mDrawerList.findViewById(R.id.leftmenuheader));
					}
					
					mDrawerList.addHeaderView(leftMenuHeader);
				}
				catch (Exception err) {
					
				}
				
				// Opens the account settings web page as a modal view; only when the network is up
				// is the page loaded and the modal shown.
				mDrawerList.findViewById(R.id.editb).setOnClickListener(new View.OnClickListener() {
		
					@Override
					public void onClick(View v) {
						
						LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						final AtrafModalView newWebView = new AtrafModalView(AtrafMain.this, vi.inflate(R.layout.modalwebview, null));
						
						((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).getSettings().setJavaScriptEnabled(true);
						
						((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).setWebViewClient(new WebViewClient() {
							
							int pageLoadCount = 0;
							@Override
							public void onPageStarted(WebView view, String url, Bitmap favicon) {
								if (!checkNetworkConnection(true)) {
									view.goBack();
								}
							}
							@Override
							public void onPageFinished(WebView view, String url) {
								// The first finished page is the form itself; any later finish
								// follows a submit, so the drawer reloads the profile.
								if (pageLoadCount>0) {
									setLeftSliderMenu(true);
								}
								pageLoadCount ++;
							}
							
						});
						
						newWebView.setData(R.id.webViewTitleView, (currentLanguage.compareTo("EN")==0 ? ("Account Settings") : ("עדכון פרטי חשבון")), null);
						
						((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).clearView();
						if (checkNetworkConnection(true)) {
							((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).loadUrl(String.format(atst.get("profile:urleditacct"), mswStr, mcStr));
							newWebView.showModal();
						}
						
					}
				});
		
				// The adapter binds rows to items by position; the header is outside its
				// positions, so position 0 here is the first item.
				ArrayAdapter<LSMenuItem> menuAdapter = new ArrayAdapter<LSMenuItem>(this, R.layout.leftmenucell, R.id.lsmitemtxtid, items) {
		
					public View getView(int position, View convertView, ViewGroup parent) {
						
						View cview = super.getView(position,convertView,parent);
						LSMenuItem item = getItem(position);
						
						try {
							
							if (cview!=null) {
							
								if (convertView==null) {
									((TextView)cview.findViewById(R.id.lsmitemtxtid)).setTypeface(tfAlmoniRegular);
								}
								
								cview.findViewById(R.id.lsmitemimgid).setVisibility(position<5 ? View.VISIBLE : View.GONE);
								
								int imageVisibility = View.GONE;
								int textleftMargin =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
								int bgColor = Color.TRANSPARENT;
								int dividerVisibility = View.VISIBLE;
								// The first five rows (four in the variant, which has no chat row)
								// get an icon, the app colour, a 40 dp text margin and no divider;
								// at density 2 that margin is 80 px against 20 px for the plain
								// rows.
								if (position<(5-(ATRAF_GIRLS ? 1 : 0))) {
									imageVisibility = View.VISIBLE;
									textleftMargin =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
									bgColor = getResources().getColor(R.color.appcolor);
									dividerVisibility = View.GONE;
								}
								cview.setBackgroundColor(bgColor);
								cview.findViewById(R.id.divider).setVisibility(dividerVisibility);
								
								cview.findViewById(R.id.lsmitemimgid).setVisibility(imageVisibility);
								
								ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams)cview.findViewById(R.id.lsmitemtxtid).getLayoutParams();
								margins.leftMargin = textleftMargin;
								
								if (item.imageResId==R.drawable.extra3) {
									((TextView)cview.findViewById(R.id.lsmitemtxtid)).setTextColor(Color.BLACK);
								}
								else {
									((TextView)cview.findViewById(R.id.lsmitemtxtid)).setTextColor(Color.parseColor("#ffffff"));
								}
								
								
								
								// Rows are recycled, so the boost row can land in a different cell
								// view. The id R.drawable.boost2 and any disabled overlay move
								// from the old cell to this one, which keeps performBoost and
								// performAction finding the right cell.
								if (item.imageResId==R.drawable.boost2) {
									ViewGroup cell = (ViewGroup)mDrawerList.findViewById(R.drawable.boost2);
									if ((cell!=null) && (cell!=cview)) {
										cell.setId(0);
										View disabledItem = cell.findViewWithTag("disabledItem");
										if (disabledItem!=null) {
											cview.setBackgroundColor(0xff222222);
											cell.setBackgroundColor(Color.TRANSPARENT);
											cell.removeView(disabledItem);
											((ViewGroup)cview).addView(disabledItem);
										}
									}
									cview.setId(R.drawable.boost2);
								}
								
								((TextView)cview.findViewById(R.id.lsmitemtxtid)).setText(item.text);
								((ImageView)cview.findViewById(R.id.lsmitemimgid)).setImageResource(item.imageResId);
								
							}
						}
						catch (Exception e) {}
						
						return cview;
						
					}
		
				};
				mDrawerList.setAdapter(menuAdapter);
		
				// With a header attached, the ListView's adapter counts the header as position 0
				// and shifts item positions by one, so getItem(position) here returns the matching
				// LSMenuItem.
				mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						
						try {
							
							// Tapping the header opens the member's own profile; it needs
							// personalData, and a null value lands in the empty catch.
							if (position==0) {
								
								AtrafModalView.createMemberProfileView(AtrafMain.this,
										(String)personalData.getData(0, "membername"),
										(String)personalData.getData(0, "profileUrl"),
										"personal_profile"
								).showModal();
								
							}
							else {
								
								((LSMenuItem)mDrawerList.getAdapter().getItem(position)).performAction();
								
							}
							
						}
						catch (Exception err) {
							
						}
						
					}
				});
				
				
			}
		
			// Runs on every call with false, so a refreshed personalData updates the name, region
			// and picture of an existing drawer.
			if (personalData!=null) {
				
				((TextView)mDrawerList.findViewById(R.id.profileNick)).setText((String)personalData.getData(0, "membername"));
				((TextView)mDrawerList.findViewById(R.id.profileNick)).setTypeface(tfAlmoniBlack);
				
				((TextView)mDrawerList.findViewById(R.id.profileLocation)).setText((String)personalData.getData(0, "regionName"));
				((TextView)mDrawerList.findViewById(R.id.profileLocation)).setTypeface(tfAlmoniRegular);
				
				((ImageView)mDrawerList.findViewById(R.id.profilePic)).setImageDrawable((Drawable)personalData.getData(0, "personalImage"));
				
			}
		
		}
		
	}

	/**
	 * style is a View visibility constant, such as View.GONE to hide the label.
	 */
	public void setMessageLabel(int style, String txt) {
		try {
			((TextView)findViewById(R.id.messageLabel)).setText(txt);
			findViewById(R.id.messageLabel).setVisibility(style);
		}
		catch (Exception err) {
		}
	}

	/**
	 * The root's first child is mainView, so removing children until one remains closes every
	 * modal view and overlay.
	 */
	public void closeAllModalViews() {
		try {
			ViewGroup vp = (ViewGroup) mainView.getParent();
			while (vp.getChildCount()>1) {
				vp.removeViewAt(vp.getChildCount()-1);
			}
			System.gc();
		}
		catch (Exception err) {
		}
	}
	
	/**
	 * Returns the top modal view, or null when only mainView is in the root.
	 */
	public Object getTopViewObject() {
		Object retValue = null;
		ViewGroup vp = (ViewGroup) mainView.getParent();
		if (vp.getChildCount()>1) {
			retValue = vp.getChildAt(vp.getChildCount()-1);
		}
		return(retValue);
	}
	
	/**
	 * Returns true when it handled the back step (closed the chat options panel or removed the top
	 * modal) and false when no modal was open; the argument is not read.
	 */
	public boolean closeModalView(View who) {
		boolean retv = false;
		ViewGroup vp = (ViewGroup) mainView.getParent();
		if (vp.getChildCount()>1) {
			
			if (vp.getChildAt(vp.getChildCount()-1).getId()==R.id.chatmsgview) {
				ViewGroup optionsView = (ViewGroup) vp.getChildAt(vp.getChildCount()-1).findViewById(R.id.optionsView); 
				// An open options panel in a chat view is collapsed to zero height first, and the
				// chat itself stays open.
				if (optionsView.getVisibility()==View.VISIBLE) {
					optionsView.setVisibility(View.INVISIBLE);
					optionsView.getLayoutParams().height = 0;
					optionsView.requestLayout();
					return true;
				}
				else {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(vp.getChildAt(vp.getChildCount()-1).getWindowToken(), 0);
				}
			}
			
			// The top child is removed; if the child now on top is the AR view, it is resumed.
			vp.removeViewAt(vp.getChildCount()-1);
			if (mainView!=null && mainView.getParent()!=null) {
				Object mo = getTopViewObject();
				if (mo!=null && mo.getClass()==AtrafAR360View.class) {
					((AtrafAR360View)mo).onResume();
				}
			}
			// Once back on the main screen alone, a messages list is removed and re-added on the
			// next loop pass so it is attached again and shows fresh data.
			if (vp.getChildCount()==1) {
				View msgScreen = ((ViewGroup)findViewById(R.id.contentViews)).getChildAt(0);
				if (msgScreen.getClass()==AtrafListView2.class && ((AtrafListView2)msgScreen).getParams_2()!=null && ((AtrafListView2)msgScreen).getParams_2().get("screenName")!=null && ((String)((AtrafListView2)msgScreen).getParams_2().get("screenName")).compareTo("messages")==0) {
					final AtrafListView2 fmsgScreen = (AtrafListView2)msgScreen;
					msgScreen.postDelayed(new Runnable() {
						@Override
						public void run() {
							((ViewGroup)findViewById(R.id.contentViews)).removeViewAt(0);
							((ViewGroup)findViewById(R.id.contentViews)).addView(fmsgScreen,0);
						}
					}, 0);
				}
			}
			retv = true;
		}
		return retv;
	}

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
	    // Explains that the subscription is bought on the website; OK opens the site in a browser.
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
	    // Shown when the account's audience does not match this build; OK opens the store page of
	    // the other variant.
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
		// A fresh table is built on every call, and readers only see it once the join in handler
		// code 0 returns.
		atst = new Hashtable<String, String>();

		atst.clear();
		try {
			URL url = new URL("https://iphone.dating-site.example/languages.xml");
	    	HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
	    	urlConnection.setDoInput(true);
	    	InputStream input = new BufferedInputStream(urlConnection.getInputStream());

	    	SAXParserFactory parserFactory = SAXParserFactory.newInstance();
	    	SAXParser languageParser = parserFactory.newSAXParser();
	    	// The handler tracks which element is open: 0 for screenName, 1 for stringName, 2 for
	    	// the value in currentLanguage, -1 otherwise, and characters() appends to the matching
	    	// slot, since text can arrive in several chunks.
	    	languageParser.parse(input, new HandlerBase() {
	    		private int elementType;
	    		private String screenName;
	    		private String stringName;

	    		@Override 
	    		public void characters(char[] ch, int start, int length) throws SAXException {
	    			String val = new String(ch, start, length);
	    			// Every '@' in the element text is replaced with 's' before it is stored.
	    			val=val.replace('@', 's');
	    			switch (elementType) {
	    			case 0:
	    				screenName += val;
	    				break;
	    			case 1:
	    				stringName += val;
	    				break;
	    			case 2:
	    				// Values are appended to what is already stored, so a value split over
	    				// several characters() calls ends up whole; the variant rewrites the
	    				// growing text on each chunk.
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
	    			// The near-me template gets lat and lon as preformatted strings in
	    			// displayScreen, so its %f slots are turned into %s; the key must be present
	    			// in the file.
	    			atst.put("nearme:urlxml", atst.get("nearme:urlxml").replace("%f", "%s"));
	    		}

	    		@Override
	    		public void endElement(String name) throws SAXException {
	    			// Closing the current language's value clears stringName for the next string,
	    			// and closing a screen clears screenName; other values leave both as they are.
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
	    			// Example: screenName "tabs", stringName "online" and stringValueEN "Online"
	    			// give atst entry "tabs:online" = "Online" when currentLanguage is "EN".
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
	    	input.close();
	    	urlConnection.disconnect();
		} catch (Exception e1) {
		}
	}

	
	public void CreateAtrafViews(){

    	String txt=null;
		((TextView)mainView.findViewById(R.id.messageLabel)).setTypeface(tfAlmoniRegular);

    	// Tab view ids equal their drawable ids, so one number finds the tab and sets its image;
    	// the multiply filter turns the icon black.
    	int[] tabids=new int[]{R.drawable.nearme,R.drawable.online,R.drawable.tracks,R.drawable.updates,R.drawable.messages};
    	for (int tabid:tabids){
        	((ImageView)findViewById(tabid).findViewWithTag("tabimg")).setImageResource(tabid);
    		Drawable d = ((ImageView)findViewById(tabid).findViewWithTag("tabimg")).getDrawable();
    		d.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
	 	   
    	}
    	
    	//main members list - search
    	membersSearch = new AtrafListView(this);
    	membersSearch.setName("members_search");
    	// Local override of the "messages:notfound" text, set after SetLanguage so it wins over
    	// the downloaded value.
    	atst.put("messages:notfound",(currentLanguage.compareTo("HE") == 0)? "אין הודעות":"No Messages");
    	membersSearch.setTitleString(atst.get("tabs:search"));
		membersSearch.setXMLUrl(atst.get("search:urlxml"));
		membersSearch.winType="search";
		membersSearch.dispFlags=Gravity.BOTTOM;

	try{

    	//options menu
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		optionsMenu = (ViewGroup)inflater.inflate(R.layout.optionsmenu, null);
		// Options menu children carry drawable ids as view ids; each id picks both its icon and
		// its atst label key.
		for (int i = 0; i < optionsMenu.getChildCount(); i++) {
			View v = optionsMenu.getChildAt(i);
			((ImageView)v.findViewWithTag("img")).setImageResource(v.getId());
			txt="";
			if (v.getId()==R.drawable.favorites)
				txt="tabs:favorites";
			if (v.getId()==R.drawable.friends)
				txt="tabs:friends";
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
			FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams)v.findViewWithTag("txt").getLayoutParams();
			if (currentLanguage.compareTo("EN") == 0){
				// The two gravity flags use different bits, so adding them gives the same value as
				// OR-ing them.
				lp.gravity=Gravity.CENTER_VERTICAL + Gravity.LEFT;
			}
			
	        optionsMenu.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
	        // Highlights the item while pressed; returning false lets the click still be
	        // delivered.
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
		DisplayMetrics displayMetrics=getResources().getDisplayMetrics();
		// Splits the screen width evenly, e.g. 1080 px over 5 tabs gives 216 px each; the last tab
		// hides its divider.
		int tabWidth=(int) ((float)(displayMetrics.widthPixels * 1) / tabmenubar.getChildCount());
		for (int i = 0; i < tabmenubar.getChildCount(); i++) {
			ViewGroup v = (ViewGroup) tabmenubar.getChildAt(i);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
			lp.width=tabWidth;
			if (i==tabmenubar.getChildCount()-1)
				v.findViewWithTag("divider").setVisibility(View.GONE);
		}
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) findViewById(R.id.numMsgAlert).getLayoutParams();
		// Puts the unread badge 50 px left of the tab centre: 216 / 2 - 50 = 58 px right margin
		// for a 216 px tab.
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
		    	   // Banner bottom margin minus tab bar height; e.g. a 150 px banner with a 170 px
		    	   // margin over a 120 px tab bar gives 50, so the padding is 150 + 2*50 = 250 px.
		    	   int bottomMargin=mlp.bottomMargin - ((ViewGroup)findViewById(R.id.tabmenubar)).getChildAt(0).getLayoutParams().height;;
		    	   paddingBottom=mlp.height + bottomMargin*2;
		    	   ((FrameLayout)pageView).setPadding(0, 0, 0, paddingBottom);
		    	   View child=((ViewGroup)pageView).getChildAt(0);
	   	        	try{
	        	    // Layers the frame's background under the child's, so the child keeps the
	        	    // combined look while the frame, whose padding strip is now visible, turns
	        	    // black.
	        	    child.setBackgroundDrawable(new LayerDrawable(new Drawable[] {pageView.getBackground(), child.getBackground()}));

	        	        pageView.setBackgroundColor(Color.BLACK);
	        	   } catch (Exception e) {};
			   }
			   else if (pageView.getPaddingBottom()>0)
			   {
		    	   ((FrameLayout)pageView).setPadding(0, 0, 0, 0);
		    	   View child=((ViewGroup)pageView).getChildAt(0);
		    	   if (child.getBackground().getClass()==LayerDrawable.class)
		    	   {
		    		   // Undoes the layering above: the frame gets back layer 0 and the child
		    		   // layer 1.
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
		   // Without the fourth element, only the last position is wrapped or padded; other
		   // positions fall through to the banner code below.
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
				   carpetView=(AtrafCarpetView.CarpetView) pageView;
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

		// With ads off the banner is hidden and nothing is loaded.
		if (allowAds) {
			atrafAdBannerView.setVisibility(View.VISIBLE);
		}
		else {
			atrafAdBannerView.setVisibility(View.GONE);
			return null;
		}
		// JavaScript being off marks a banner not yet set up, so the client is installed only
		// once.
		if (atrafAdBannerView.getSettings().getJavaScriptEnabled() == false) {
			atrafAdBannerView.getSettings().setJavaScriptEnabled(true);
			atrafAdBannerView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url){
					// Ad links containing "opensafari" open in an outside browser and
					// "buyextra=true" opens the upgrade screen; any other link loads in the
					// banner.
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
		
		// Only banner mode loads the ad page; page padding calls leave the current banner content
		// alone.
		if (params==null)
			atrafAdBannerView.loadUrl(String.format(atst.get("general:atrafadsurl"),mswStr, mcStr));
		return null;
	}

	/**
	 * Each path ends in one of: the login form, a push-token fetch that calls back here, or an
	 * asynchronous request whose reply either posts code 0 or shows a failure UI.
	 */
	public void login(final int loginOption){
		// Without a push token the call stops here; getPushToken calls login again with the same
		// mode once a token is known.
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
			// Copies every entry of the activity-private preferences into the named file and then
			// empties the old set, so after the first run the copy finds nothing to move.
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
				// Each stored type needs its own typed put; types not listed here are not copied.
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
		// An empty default means no stored choice, which falls to the default of sound on.
		if(soundAlert!=null && soundAlert!=""){
			
			if(soundAlert.equals("0"))
				soundAlertFlag = false;
			else
				soundAlertFlag = true;
		}
		else
			//default
			soundAlertFlag = true;
		
		// Mirrors the choice into the push service class so incoming notifications follow the same
		// setting.
		GCMIntentService.soundAlert = soundAlertFlag;


		if(findViewById(R.id.splashText)!=null)
			((TextView)findViewById(R.id.splashText)).setText("CONNECTING TO SERVER");

		if(loginOption==AUTOLOGIN)
		{
			//load the saved credentials
			if(settings.contains("mcStr") && (mswStr==null || "".equals(mswStr))){
				mcStr = settings.getString("mcStr","");
				mswStr = settings.getString("mswStr","");
			}

			//check if we allready been introduced to this user before - if yes, skip the login screen
			if(mswStr==null && mcStr==null || "".equals(mswStr) && "".equals(mcStr))
			{
				//show login screen
				setContentView(R.layout.login);

				loginButton = (ImageButton)findViewById(R.id.loginButton);
				loginButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(findViewById(R.id.passwordEditText).getWindowToken(), 0);
						try{
							login(USERLOGIN);
						}catch(Exception e){}
					}
				}); 
				
				return;

			}

		}

		String username = "";
		String password = "";
		//access data fields
		if(loginOption==USERLOGIN) //username and password were typed in
		{
			username = ((TextView)findViewById(R.id.userNameEdit)).getText().toString();
			password = ((TextView)findViewById(R.id.passwordEditText)).getText().toString();
		}

		//build dictionary for POST request
		HashMap<String,Object> postDict = new HashMap<String,Object>();
		String addStr = "";

		switch(loginOption)
		{
		// AUTOLOGIN sends the stored pair as a and b.
		case AUTOLOGIN:

			postDict.put("a", mswStr.trim() );
			postDict.put("b", mcStr.trim() );

			addStr = String.format("&a=%s&b=%s", postDict.get("a") , postDict.get("b") );

			break;

		case USERLOGIN:

			showLoadingIndicator(true);

			// Typed values are trimmed and URL-encoded before they go into the query string.
			postDict.put("username", URLEncoder.encode(username.trim()) );
			postDict.put("password", URLEncoder.encode(password.trim()));

			addStr = String.format("&username=%s&password=%s", postDict.get("username") , postDict.get("password") );

			break;
		}

		//add target url
		HashMap<String,Object> getDict = new HashMap<String,Object>();
		
		// Locale.US keeps a dot as the decimal mark: 32.08 becomes "32.080000" whatever the device
		// language.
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
		// The request URL is the formatted template followed by the credential part, e.g.
		// "&a=...&b=...".
		getDict.put("target_url", postDict.get("target_url") + addStr);

		final PageLoader pgLoader = new PageLoader("iphoneLogin");
		final AtrafMain main = this;
		
		// onPostExecute runs on the main thread, so it may change layouts directly.
		pgLoader.new asyncLoader(){
			
		    @Override
	        protected void onPostExecute(String output) {
				int responseCode = this.getResponseCode();
				// HTTP 200 with text containing "ERROR", empty text or null is a failed login;
				// HTTP 200 with other text is parsed; any other status shows the retry UI.
				if((output!=null && output.contains("ERROR") || output==null || (output!=null && output.trim().length()==0)) && responseCode==HttpURLConnection.HTTP_OK){
					
					//error in the returned data (not in http response)
                    main.showLoadingIndicator(false);

					if(output!=null && output.contains("ERROR")){
						Toast.makeText(main,"Error: incorrect user name or password",Toast.LENGTH_LONG).show();
					}else{
						//allready parsed data
						if(findViewById(R.id.mainLayout)!=null){ //user was allready logged on to atraf service and allready got here
							return;
						}
					}
					
					// Set to 1 so the next successful login rebuilds the main screen through
					// handler code 0.
					locationCounter = 1;
					setContentView(R.layout.login);

					loginButton = (ImageButton)findViewById(R.id.loginButton);
					loginButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(findViewById(R.id.passwordEditText).getWindowToken(), 0);
							try{
								login(USERLOGIN);
							}catch(Error er){
							}catch(Exception e){}
						}
						});
				}
				else if(responseCode==HttpURLConnection.HTTP_OK){
				
					try{
					//parse output
					pgLoader.ParseXml(output);
										
					//check audience
					String audience = (String)pgLoader.getData(0,"siteAudience");
					
					// A reply for the other audience means the account belongs to the other
					// variant; dialog 4 says so and the login stops.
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
				    
				    needsTagsUpdate = "1".equals(pgLoader.getData(0, "updateMembersProfileInfoTags"));

				    //get ad
				    String adpic 		= (String)pgLoader.getData(0,"loginAdvertisementPic");
				    String adlink 		= (String)pgLoader.getData(0,"loginAdvertisementUrl");

					// When the server asks for geocoding, place names are looked up and, if a city
					// is found, a new login is started so the next request carries them.
					if("1".equals(pgLoader.getData(0,"activateGoogleGeoLocApi")))
					{
						//find the geocoded name of the position
						getGeocode();

						if(geoLocCity.length()>0){
							new LoginTimer();
							// This return skips the resets further down, so firstLogin and the geo
							// fields stay as they are for the repeated request.
							return;
						}
					}

					String alertGeoLoc 	= (String)pgLoader.getData(0,"alertGeoLoc");
					
				    // "displayTravelAlert" is always present (the text "null" if the field is
				    // missing); "displaySplashAd" is added only when a picture or link exists.
				    Message msg = new Message();
				    msg.what = 0;
				    HashMap<String,String> postLoginActionsDict = new HashMap<String,String>();
				    postLoginActionsDict.put("displayTravelAlert", String.format("%s", alertGeoLoc));
				    if(adpic!=null || adlink!=null){
				    	postLoginActionsDict.put("displaySplashAd",String.format("%s,%s", adpic, adlink));
				    }
				    
			    	msg.obj = postLoginActionsDict;
				    
				    thisHandler.sendMessage(msg);
				    
					// After a successful login the flag and the geo fields are reset, so the next
					// login sends no place names unless a new lookup fills them.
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
						// On the splash screen a failed request stops the spinner and shows a
						// retry button that reruns the spinner and login(AUTOLOGIN).
						findViewById(R.id.MyProgressBar).setVisibility(View.INVISIBLE);
						((TextView)findViewById(R.id.splashText)).setText("Server not responding\r\nplease try connecting again soon...");
						findViewById(R.id.tryagainbtn).setVisibility(View.VISIBLE);
						findViewById(R.id.tryagainbtn).setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								findViewById(R.id.tryagainbtn).setVisibility(View.GONE);
								findViewById(R.id.MyProgressBar).setVisibility(View.INVISIBLE); //hide before animating
								findViewById(R.id.MyProgressBar).setAnimation(loaderAnimation);
								loaderAnimation.start();
								
								login(AUTOLOGIN);
							}
						});
					}
				}
		    }
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getDict);
	}
	
	/**
	 * Adds a full-screen web view above the current content; the page closes itself by navigating
	 * to any URL containing "closeuiwebview".
	 */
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
			
			// Some locales format decimals with a comma, so "32,080000" is turned into "32.080000"
			// for the URL.
			String latStr = String.format("%f",latValue).replace(',', '.');
			String lonStr = String.format("%f",lonValue).replace(',', '.');
			
			travelWV.setLayoutParams(lp);
			travelWV.loadUrl(String.format("https://mobile.example%s/travels/locationPopup.aspx?a=%s&b=%s&latitude=%s&longitude=%s&siteAudience=%s",
					currentLanguage.compareTo("EN")==0 ? "/english" : "",mswStr,mcStr,latStr,lonStr,!ATRAF_GIRLS ? "atraf" : "girls"));
			AtrafMain.this.addContentView(travelWV, lp);
		}catch(Exception e){
			
		}
	}
	/**
	 * Type 1 asks for confirmation and its Yes button calls logout(2); any other type logs out at
	 * once.
	 */
	public void logout(int type){
		switch(type){
		case 1:
			exitAlert.setMessage(atst.get("general:exitmsg"));
			exitAlert.setButton(atst.get("general:yes"), new DialogInterface.OnClickListener() {  
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	try{
		            	// A failure during logout shows the exception text in a toast.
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
			// The server is told about the logout without waiting for the reply.
			HashMap<String,Object> params = new HashMap<String,Object>();
			params.put("target_url", logoutURL);
			PageLoader logoutLoader = new PageLoader();
			logoutLoader.new asyncLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			
			mswStr = null;
			mcStr = null;
			// Null makes the drawer rebuild from scratch on the next login.
			mDrawerLayout = null;
			
			//remove saved user parameters
			SharedPreferences sp = getSharedPreferences(atrafDataFile, Activity.MODE_PRIVATE);
		    SharedPreferences.Editor editor = sp.edit();
		    // Empty saved credentials make the next AUTOLOGIN show the form instead of reusing the
		    // old pair.
		    editor.putString("mcStr", "");
		    editor.putString("mswStr", "");
		    editor.putString("gphoneTalken", "");
		    editor.commit();
		    
		    // 1 lets the next successful login rebuild the main screen through handler code 0.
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
			
		    // The login form replaces the main layout; mainView stays in memory and is set again
		    // after the next login.
		    setContentView(R.layout.login); 
			
				loginButton = (ImageButton)findViewById(R.id.loginButton);
				loginButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(findViewById(R.id.passwordEditText).getWindowToken(), 0);
						try{
							login(USERLOGIN);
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
		// Only the first location result is handled: granted starts the lookup again, denied logs
		// in with a zero position and location services marked off.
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
			// Camera results need the first permission granted; the request code picks which
			// action resumes.
			if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
				if(requestCode == ATRAF_CAMERA_PERMISSIONS_MP)
					manageUserPhotos("selectionDialog");
				else if(requestCode == ATRAF_CAMERA_PERMISSIONS_CV)
					msgReceiver.getTopActiveChatView().takePicAction(View.NO_ID);
				else if(requestCode == ATRAF_CAMERA_PERMISSIONS_AR)
					openAtrafAR360(null);
			}
		}
	}

	public void GetLatLon_GoogleServices() {
		// On Android 6 and up a missing coarse permission triggers the request and ends this call;
		// onRequestPermissionsResult continues from there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions (new String[]{permission.ACCESS_COARSE_LOCATION,permission.ACCESS_FINE_LOCATION}, ATRAF_LOCATION_PERMISSION);
		} else {
			// Drops a client left connected by an earlier lookup before a new one is built.
			if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) mGoogleApiClient.disconnect();
			
			// Each finder ends a lookup in one of three ways (a fix, a timeout or a connection
			// failure), and each one leads to a new LoginTimer.
			final class MyLocationFinder implements LocationListener,GpsStatus.Listener, GpsStatus.NmeaListener, GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener {
				/**
				 * Fixed when the finder is built: 10000 ms for the first lookup, 15000 ms for
				 * later ones.
				 */
				long timeoutDuration=locationCounter==0? 10000 : 15000;
				
				/**
				 * On timeout the last known location is used if there is one, every listener and
				 * the client are removed, and login starts from the finally block whatever
				 * happened before.
				 */
				TimerTask timeoutTask = new TimerTask() {
				    @Override
				    public void run() {
				    	try {
							Location lastLocation;	
							lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient); 
							if (lastLocation!=null) {
								latValue=lastLocation.getLatitude();
								lonValue=lastLocation.getLongitude();
							}
							LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, MyLocationFinder.this);
							mGoogleApiClient.unregisterConnectionCallbacks(MyLocationFinder.this);
							mGoogleApiClient.unregisterConnectionFailedListener(MyLocationFinder.this);
							mGoogleApiClient.disconnect();
							LocationManager locman=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
							locman.removeGpsStatusListener(MyLocationFinder.this);
							locman.removeNmeaListener(MyLocationFinder.this);
							locationCounter++;
				    	} catch (SecurityException e) {
				    	} catch(Exception e) {
						} finally {
							// Both coordinates still at zero means no fix, so location services
							// are marked off for the screens that check it.
							if (latValue==0 && lonValue==0) {
								locationServicesEnabled=false;
							}
							new LoginTimer();
						}
				    }
				};
				
				 /**
				  * The finder's own timer, separate from the activity field of the same name;
				  * onGpsStatusChanged only schedules when it is still null, so the task is never
				  * scheduled twice.
				  */
				 Timer locationTimeoutTimer;
				@Override
				public void onConnectionFailed(ConnectionResult connectionResult) {
					Toast.makeText(AtrafMain.this, "Failed to access location services", Toast.LENGTH_LONG).show();
					// A failed connection counts as the first location attempt, so the following
					// login builds the main screen without a position.
					locationCounter=1;
					latValue=0;
					lonValue=0;
					locationServicesEnabled=false;
					new LoginTimer();
				}

				@Override
				public void onConnected(Bundle connectionHint) {
					latValue=0;
					lonValue=0;
					
					// Balanced power is the default; before Android 6 both permissions count as
					// granted.
					int locationMethod=LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
					boolean fine = true;
					boolean coarse = true;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if(checkSelfPermission(permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) { coarse = true; } else { coarse = false; }
						if(checkSelfPermission(permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) { fine = true; } else { fine = false; }
					}
					
					LocationManager locman=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
					
					if (fine) {
						locman.addGpsStatusListener(this);
						locman.addNmeaListener(this);
					}

						// With no permission and no provider on, the splash screen gives up and
						// logs in without a position; off the splash screen the lookup continues
						// with high accuracy.
						if (!(fine || coarse || locman.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locman.isProviderEnabled(LocationManager.GPS_PROVIDER))) {
							locationMethod=LocationRequest.PRIORITY_HIGH_ACCURACY;
							if (findViewById(R.id.splashText)!=null) {
								latValue=0;
								lonValue=0;
								locationServicesEnabled=false;
								locationCounter++;
								new LoginTimer();
								return;
							}
						} else {
							locationServicesEnabled=true;
							// Network location off but fine permission granted means GPS only, so
							// high accuracy is requested.
							if (!locman.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && fine) {
								locationMethod=LocationRequest.PRIORITY_HIGH_ACCURACY;
							}
							if (findViewById(R.id.splashText)!=null) ((TextView)findViewById(R.id.splashText)).setText("FINDING LOCATION");
						}
					
					// Updates every 2 s, or every 5 s when GPS is on.
					LocationRequest locationRequest = LocationRequest.create().setPriority(locationMethod).setInterval(2000);
					if (locman.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						locationRequest.setInterval(5000);
					}
					// The timeout is armed only when some provider is on; otherwise the GPS start
					// event arms it.
					if (locman.isProviderEnabled(LocationManager.GPS_PROVIDER) || locman.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
						try {locationTimeoutTimer = new Timer();locationTimeoutTimer.schedule(timeoutTask, timeoutDuration);}catch(Exception e){}
					}
					try {
						LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
					} catch (SecurityException e1) {
					} catch(Exception e1){}
				}
	
				@Override
				public void onLocationChanged(Location location) {
					// The first fix cancels the timeout before it can run, removes the GPS
					// listeners and disconnects the client.
					if (locationTimeoutTimer != null) locationTimeoutTimer.cancel();
					LocationManager locman=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
					locman.removeGpsStatusListener(this);
					locman.removeNmeaListener(this);
					latValue=location.getLatitude();
					lonValue=location.getLongitude();
					try {
						if (mGoogleApiClient.isConnected()) {
							LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
							mGoogleApiClient.unregisterConnectionCallbacks(this);
							mGoogleApiClient.unregisterConnectionFailedListener(this);
							mGoogleApiClient.disconnect();
						}
					} catch(Exception e){}
					locationCounter++;
					// On the first login the fix is geocoded on a worker thread, because
					// getGeocode blocks, and login starts after that.
					if (firstLogin==1) {
						Thread t=new Thread() {
							public void run() {
								getGeocode();
								new LoginTimer();
							}
						};
						t.start();
					} else {
						new LoginTimer();
					}
				}
				@Override
				public void onConnectionSuspended(int cause) {
				}
				@Override
				public void onNmeaReceived(long timestamp, String nmea) {
				}
				@Override
				public void onGpsStatusChanged(int event) {
					if (findViewById(R.id.splashText) != null) {
						// When no provider was enabled at connect time, the GPS start event
						// is what starts the timeout.
						if (event == GpsStatus.GPS_EVENT_STARTED) { 
							((TextView)findViewById(R.id.splashText)).setText("FINDING LOCATION");
							if (locationTimeoutTimer == null) {
								locationTimeoutTimer = new Timer();
								locationTimeoutTimer.schedule(timeoutTask, timeoutDuration);
							}
						}
					}
				}
			};
			MyLocationFinder locationFinder = new MyLocationFinder();
			try {
				// Connection is asynchronous; onConnected or onConnectionFailed continues the
				// lookup.
				mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(locationFinder)
				.addOnConnectionFailedListener(locationFinder)
				.addApi(LocationServices.API)
				.build();
				mGoogleApiClient.connect();
			} catch (Exception e) {}
		}
	}
		
		
	/**
	 * Blocking reverse geocode of latValue and lonValue with up to 10 results. The first address
	 * gives country, city, country code and coordinates, and the first address with an admin area
	 * gives the region; an empty list throws at get(0) and the catch leaves the fields in their
	 * reset state.
	 */
	public void getGeocode() {
		Geocoder geocoder = new Geocoder(AtrafMain.this,Locale.US);
		
		try {
			List<Address> addresses = geocoder.getFromLocation(latValue, lonValue,10);
			geoLocCountryHeb="";
			geoLocCityHeb="";
			geoLocRegionHeb="";
			geoLocCountry="";
			geoLocCity="";
			geoLocRegion="";	
			geoLocLatitude="0.0";
			geoLocLongitude="0.0";	
			geoLocCountryShortName="";
			if (addresses!=null) {
			   Address address=addresses.get(0);
			   // Values are URL-encoded as UTF-8 for the login URL; the Heb fields get the same
			   // Locale.US names.
			   if (address.getCountryName()!=null) geoLocCountryHeb=geoLocCountry=URLEncoder.encode(address.getCountryName(),"UTF-8");
			   if (address.getLocality()!=null) geoLocCityHeb=geoLocCity=URLEncoder.encode(address.getLocality(),"UTF-8");
			   for (int i=0;i<addresses.size();i++) {
				   if (addresses.get(i).getAdminArea()!=null) {
					   geoLocRegionHeb=geoLocRegion=URLEncoder.encode(addresses.get(i).getAdminArea(),"UTF-8");
					   break;
				   }
			   }
			   if (address.getCountryCode()!=null) geoLocCountryShortName=URLEncoder.encode(address.getCountryCode(),"UTF-8");
			   geoLocLatitude=String.valueOf(address.getLatitude());
			   geoLocLongitude=String.valueOf(address.getLongitude());
			}
		} catch (Exception ex) {}
    }
	
	public void GetLatLon() {			
		GetLatLon_GoogleServices();
	}
		
		/**
		 * AtrafWebView reads its title, URL and type from static fields, so they are set before
		 * the activity starts.
		 */
		public void openSignUpWindow(View v) {
			  try {
				  Intent launchWebView=new Intent(this,AtrafWebView.class);
	    		  AtrafWebView.screenTitle="Meetly Registration";
	    		  AtrafWebView.url=atrafRegistrationURL;
	    		  AtrafWebView.type="reg";
				  startActivity(launchWebView);
  		      } catch (Exception ee) {
  			      alert(ee.toString());
  		      }
		}
	
	 public void openProfileWindow(View v) {
		  // With no view the profile settings modal is built; when the sound toggle is the view,
		  // its state is saved.
		  if (v==null) {
				  LayoutInflater inflater=(LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
				  final AtrafModalView newModalView=new AtrafModalView(this,inflater.inflate(R.layout.editprofile,null));
				  newModalView.setName("personal_settings");
				  newModalView.showModal();	  				 
				  newModalView.setData(R.id.profileTitleView,atst.get("profile:title"),null);		
				  AtrafMain main=this;
				  // Opens the profile editing page in a modal web view; without a network the page
				  // is not loaded and the modal is not shown.
				  newModalView.setData(R.id.profileButton1,atst.get("profile:persprofile"),new View.OnClickListener() {
					public void onClick(View v) {
						AtrafModalView newWebView=new AtrafModalView(main,inflater.inflate(R.layout.modalwebview,null));
						((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).getSettings().setJavaScriptEnabled(true);			
						((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).setWebViewClient(new WebViewClient() {
							@Override
						    public void onPageStarted(WebView view, String url, Bitmap bmp){ 
								if (!checkNetworkConnection(true)) view.goBack();				            	
				            }				            
				        });	
						newWebView.setData(R.id.webViewTitleView,currentLanguage.compareTo("EN")==0? "Profile Details" : "עדכון פרופיל אישי",null);
						((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).clearView();
						if (checkNetworkConnection(true)) {
			        		((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).loadUrl(String.format(atst.get("profile:urleditprof"),mswStr,mcStr));				        		
			        		newWebView.showModal();
			        	}
					}	
				  });			  			  
				  newModalView.setData(R.id.profileButton2,atst.get("profile:acctdetails"),new View.OnClickListener() {				
					public void onClick(View v) {
						AtrafModalView newWebView=new AtrafModalView(main,inflater.inflate(R.layout.modalwebview,null));
						((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).setWebChromeClient(new WebChromeClient() {}); 
						((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).getSettings().setJavaScriptEnabled(true);			
						((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).setWebViewClient(new WebViewClient() {
							int pageLoadCount=0;
							@Override
						    public void onPageStarted(WebView view, String url, Bitmap bmp){ 
								if (!checkNetworkConnection(true)) view.goBack();				            	
				            }				            
				            @Override
				            public void onPageFinished(WebView view, String url) {
				                // The first finished page is the form; later finishes follow a
				                // submit, so the drawer reloads the profile.
				                if (pageLoadCount>0) setLeftSliderMenu(true);
				                pageLoadCount++;
				            }
				        });	
						newWebView.setData(R.id.webViewTitleView,currentLanguage.compareTo("EN")==0? "Account Settings" : "עדכון פרטי חשבון",null);
						((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).clearView();
						if (checkNetworkConnection(true)) {
			        		((WebView)newWebView.view.findViewById(R.id.modalWebViewContent)).loadUrl(String.format(atst.get("profile:urleditacct"),mswStr,mcStr));				        		
			        		newWebView.showModal();
			        	}	
					}
				  });
				  newModalView.setData(R.id.profileButton3,atst.get("general:edittagssent2"),new View.OnClickListener() {
					public void onClick(View v) {
						openTagsScreen(null);
					}
				  }); 
				  // The toggle starts from soundAlertFlag; its own clicks come back here with the
				  // toggle as the view.
				  final ToggleButton soundToggle=(ToggleButton)newModalView.view.findViewById(R.id.soundAlertToggleButton);
				  if (currentLanguage.compareTo("EN")==0) {
					  soundToggle.setTextOff("New Message Sound - Off");
					  soundToggle.setTextOn("New Message Sound - On");
				  } else {
					  soundToggle.setTextOff(getString(R.string.sound_alert_off));
					  soundToggle.setTextOn(getString(R.string.sound_alert_on));
				  }    
				  if (soundAlertFlag) {
					  soundToggle.setChecked(true);
				  } else {
					  soundToggle.setChecked(false);
				  }				  
		  } else if (v==findViewById(R.id.soundAlertToggleButton)) {
			    // Saves "1" or "0" under "soundAlert" and mirrors the value into the push service
			    // class, matching what login reads.
			    ToggleButton soundToggle=(ToggleButton)findViewById(R.id.soundAlertToggleButton);
	    	    if (soundToggle.isChecked()) {     	    	
			       soundAlertFlag=true;
	    	    } else {
 		           soundAlertFlag=false;
	    	    }
			     
	    	    SharedPreferences sp=getSharedPreferences(atrafDataFile,MODE_PRIVATE);	
	   		    SharedPreferences.Editor editor=sp.edit();
	   		    if (soundAlertFlag) {
	   		    	editor.putString("soundAlert","1");
	   		    } else {
	   		    	editor.putString("soundAlert","0");
	   		    }
	   		    editor.commit();	    		
		        GCMIntentService.soundAlert=soundAlertFlag;
		  }  
	 }  
	 
	  public void deleteMessage(View v) {}
	  
	/**
	 * The saved messages page opens in a member-profile style modal using the "message:saved"
	 * template.
	 */
	public void openSavedMessages(View v) {	    
		  String title=currentLanguage.compareTo("HE")==0? "הודעות שמורות" : "Saved Messages";
		  String url=String.format(atst.get("message:saved"),mswStr,mcStr);		  
		  AtrafModalView.createMemberProfileView(this,title,url,"saved_messages").showModal(); 
	  }
	  
	  /**
	   * Opens the online search settings page. The second chrome client replaces the first, and
	   * when the page sets its title to "goToOnlineIphoneApp" the modal closes and the online
	   * screen opens.
	   */
	  public void openFilterSearchOnline(View v) {
		  LayoutInflater inflater=(LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
		  LinearLayout filterSearchScreen= (LinearLayout)inflater.inflate(R.layout.modalwebview,null);
		  AtrafModalView newModalView=new AtrafModalView(this,filterSearchScreen);
		  newModalView.setName("search_settings");
		  ((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).setWebChromeClient(new WebChromeClient() {});
		  
		  ((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).getSettings().setJavaScriptEnabled(true);			
		  ((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).setWebViewClient(new WebViewClient() {
				@Override
			    public void onPageStarted(WebView view, String url, Bitmap bmp){ 
					if (!checkNetworkConnection(true)) view.goBack();				            	
	            }				            
	     });	
		 ((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).setWebChromeClient(new WebChromeClient() {
				 public void onReceivedTitle(WebView view, String title) {
					 if (title.compareTo("goToOnlineIphoneApp")==0) {
						 closeModalView(null);
						 displayScreen(R.drawable.online);
					 }
				 }
	     });
		 
    	newModalView.setData(R.id.webViewTitleView,atst.get("online:srchupdtbtn"),null);
		((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).clearView();
		if (checkNetworkConnection(true)) {
        		((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).loadUrl(String.format(atst.get("profile:urleditsrch"),mswStr,mcStr));				        		
        		newModalView.showModal();
        }
	  }
	  
	/**
	 * The trimmed query needs at least 3 characters; it is stored raw in membersSearch and
	 * URL-encoded later in displayScreen.
	 */
	public void openSearchMember(View v) {    	
    	String memberNickSearch=((EditText)v).getText().toString();
    	memberNickSearch=memberNickSearch.trim();
    	if (memberNickSearch.length()<3) {
    		alert("At least 3 characters");
    	} else {
    		try {
	    		membersSearch.memPostData=new HashMap<String,String>();
	    		URLEncoder.encode(memberNickSearch,"UTF-8");
	    		membersSearch.memPostData.put("q", memberNickSearch);
	    	    v=new View(getApplicationContext());
	    	    v.setTag("15");
	    	    mDrawerLayout.closeDrawer(Gravity.LEFT);
     		    // The search result screen uses the search drawable id plus 1000, so it cannot
     		    // collide with the plain search id, which only opens the keyboard.
     		    displayScreen(R.drawable.search+1000);
    		} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
    	}
    }
	 
			/**
			 * View ids in the main layout are screen ids; only the menu button is handled
			 * differently, by opening the drawer.
			 */
			public void displayScreen(View v) {
				try {
					if (v.getId()==R.id.menuButton) {
						(mDrawerLayout).openDrawer(Gravity.LEFT);
						return;
					} 
					displayScreen(v.getId());
				} catch(Exception ex) {}		
			}
				
			
			/**
			 * With no view the about modal is built; otherwise the view's tag picks the share or
			 * terms action.
			 */
			public void openAboutScreen(View v) {   	
			    if (v==null) {	    	
			    	LayoutInflater inflater=(LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
			    	final LinearLayout aboutScreen= (LinearLayout)inflater.inflate(R.layout.about,null);		    
				    final AtrafModalView newModalView=new AtrafModalView(this,aboutScreen);
				    newModalView.setName("about_screen");
				    setBackButtonImage(this,newModalView.view.findViewById(R.id.webViewBackButton));
				    newModalView.showModal();		    
				    return;
			    } else {		    	
			    	try  {
			    		if (((String)v.getTag()).compareTo("tellFriend")==0) { 			    		 
			    			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(aboutMailtoString))); // mailto
			    		} else if (((String)v.getTag()).compareTo("termsUse")==0) {
			    			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.meetly.example/members/takanon.asp"))); // terms and conditions of use
			    		}
			    	} catch(Exception ex) {}
			    }
			} 

	/**
	 * The modal's title follows the page title received from the web view.
	 */
	public void openTagsScreen(View v) {
		
		LinearLayout tagsScreen = (LinearLayout)LinearLayout.inflate(this, R.layout.modalwebview, null);
		final AtrafModalView newModalView = new AtrafModalView(this, tagsScreen);
		((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {				
				return super.onJsAlert(view, url, message, result);
			}
			@Override
			public void onReceivedTitle(WebView view, String title) {
				newModalView.setData(R.id.webViewTitleView, title, null);
			}
		});
		((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).getSettings().setJavaScriptEnabled(true);
		((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).setWebViewClient(new WebViewClient() {
		});
		newModalView.showModal();
		String url = String.format(atst.get("general:edittagsurl"), mswStr,mcStr);
		((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).loadUrl(url);
		
	}
	
	/**
	 * Opens the surfing settings page; the title bar is hidden when the page has no title or its
	 * title contains "upgradeVipMembers".
	 */
	public void openSurfSettings(View v) {
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout settingsScreen = (LinearLayout)inflater.inflate(R.layout.modalwebview, null);
		final AtrafModalView newModalView = new AtrafModalView(this, settingsScreen);
		newModalView.setName("surf_settings");
		((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).setWebChromeClient(new WebChromeClient() {
		});
		((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).getSettings().setJavaScriptEnabled(true);
		((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (checkNetworkConnection(true) == false)
					view.goBack();
			}
			@Override
			public void onPageFinished(WebView view, String url) {
	            String newTitle = view.getTitle();
	            // Hide the title bar when the page has no usable title
	            if (newTitle == null || newTitle.length() <= 0 || newTitle.contains("upgradeVipMembers"))
	            	newModalView.view.findViewById(R.id.webViewTitleView).setVisibility(View.INVISIBLE);
			}
		});
		String title = "Online settings";
		if (currentLanguage.compareTo("EN") != 0){
			// Non-English languages get a title built from character codes.
			title = ""+((char)0x05D4)+(char)0x05D2+(char)0x05D3+(char)0x05E8+(char)0x05D5+(char)0x05EA+' '+(char)0x05D2+(char)0x05DC+(char)0x05D9+(char)0x05E9+(char)0x05D4;
		}
		newModalView.setData(R.id.webViewTitleView, title, null);
		if (checkNetworkConnection(true)) {
			((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).loadUrl(String.format(atst.get("profile:urlsettings"), mswStr, mcStr));
			newModalView.showModal();
		}
	}
	
	/**
	 * Opens an editor for the one-line profile text. The update button is hidden while the editor
	 * is attached and shown again when it detaches, but only if it was visible before.
	 */
	public void updateProfileSentence(View v) {
		boolean updateButtonShown = false;
		if (mainView.findViewById(R.id.updateButton).getVisibility() == View.VISIBLE)
			updateButtonShown = true;
		try {
			final boolean showUpdateButton = updateButtonShown;
			AtrafEditDataView newDataView = new AtrafEditDataView(this) {
    			@Override
     			protected void onDetachedFromWindow() {
     				super.onDetachedFromWindow();
     				
     				if (showUpdateButton == true)
     					mainView.findViewById(R.id.updateButton).setVisibility(View.VISIBLE);
     			}
     			@Override
    			protected void onAttachedToWindow() {
    				super.onAttachedToWindow();
    				
    				if (showUpdateButton == true)
    					mainView.findViewById(R.id.updateButton).setVisibility(View.GONE);
    			}
        		public void onShow() {
        			// Fetches the profile XML on a worker thread and puts the current sentence in
        			// the edit box on the UI thread.
        			Thread sentenceThread = new Thread() {
        				public void run() {
        					try {
                                URL url = new URL(String.format(atst.get("profile:urlxml"), mswStr, mcStr));
                                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                conn.setRequestProperty("Content-Type", "text/html;charset=utf-8");
                                InputStream inputStream = conn.getInputStream();
                                ByteArrayBuffer barr = new ByteArrayBuffer(300);
                                while (true) {
                                    int byteValue = inputStream.read();
                                    if (byteValue == -1)
                                        break;
                                    barr.append(byteValue);
                                }
                                inputStream.close();
                                conn.disconnect();
                                String respString = new String(barr.buffer());
                                // Extract the CDATA content of the profile text line element
                                String[] tmpLines = respString.split("<im:profileTextLine>");
                                // Example:
                                // "<im:profileTextLine><![CDATA[Hello]]></im:profileTextLine>"
                                // splits to "<![CDATA[Hello]]></im:…", then to "<![CDATA[Hello",
                                // and the prefix is removed to leave "Hello"; with no marker,
                                // index 1 throws and the box stays unchanged.
                                final String profSentence = tmpLines[1].split("]]><")[0].replace("<![CDATA[","");
                                editText.post(new Runnable() {
                                	public void run() {
                                		editText.setText(profSentence);
                                		editText.setSelection(editText.getText().length(),editText.getText().length());
                                	}
                                });                                
        				
        					} catch (Exception e) { }
        				}
        			};
        			sentenceThread.start();
        		};
        		public void onSubmit() {
        			Thread sentenceSubmitThread = new Thread() {
        				public void run() {
        					try {
        						String newSentence = editText.getText().toString().trim();
        						// The sentence is cut to at most 50 characters before it is
        						// posted.
        						if (newSentence.length() > 50)
        							newSentence = newSentence.substring(0, 50);
        						HttpPost postMsg = new HttpPost(String.format(atst.get("profile:urlxml"), mswStr, mcStr));
        						ArrayList<NameValuePair> postParameters;
        						postParameters = new ArrayList<org.apache.http.NameValuePair>();
        						postParameters.add(new BasicNameValuePair("submitForm","True"));
        						postParameters.add(new BasicNameValuePair("profileTextLine",newSentence));
        						DefaultHttpClient httpClient = new DefaultHttpClient();
        						postMsg.setEntity(new UrlEncodedFormEntity(postParameters,"UTF-8"));
        						BasicHttpResponse httpResp = (BasicHttpResponse) httpClient.execute(postMsg);
        						httpResp.getEntity().getContent().close();
        					} catch (ClientProtocolException e) {
        						e.printStackTrace();
        					} catch(Exception e) {
        						
        						e.printStackTrace();
        					}
        					// The editor closes on the UI thread whether the post worked or not.
        					post(new Runnable() {
        						public void run() {        				
        							closeAtrafDataEditor();
        						}
        					});
        				}
        			};
        			sentenceSubmitThread.start();
        		};
        	};
		} catch (Exception e) {}
	}
	
	/**
	 * The add-photo page opens in an outside app, chosen by the system for the URI.
	 */
	public void addNewPhoto(View v) {
		try {
			Uri uri = Uri.parse(String.format(atst.get("profile:urladdnewpic"), mswStr, mcStr));
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (Exception exc) { Log.d("MSG", exc.toString());}
	}
	
	/**
	 * Returns the modal even when there is no network; in that case it is not loaded or shown.
	 */
	public AtrafModalView openProfilePhotos(View v) {
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout photosScreen = (LinearLayout)inflater.inflate(R.layout.modalwebview, null);
		final AtrafModalView newModalView = new AtrafModalView(this, photosScreen);
		newModalView.setName("personal_photos");
		((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).getSettings().setJavaScriptEnabled(true);
		((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean rc = false;
				// The page's "addNewPicture" link is taken over to open the app's own photo
				// chooser.
				if (url.contains("addNewPicture")) {					
					manageUserPhotos("selectionDialog");
					rc = true;
				}
				return rc;
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// A page starting with "delete_picture" lowers the local counterPics by one,
				// keeping the upload limit check in step without a reload.
				if (url.contains("delete_picture")) {
					String counterRaw = (String) personalData.getData(0,"counterPics");
					int counterInt = Integer.parseInt(counterRaw) - 1;
					String newCounterPics = String.format("%d", counterInt); 
					personalData.setData(0, "counterPics", newCounterPics);
				}
			}
		});
		newModalView.setData(R.id.webViewTitleView, atst.get("profile:updatepics"), null);
		((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).clearView();
		if (checkNetworkConnection(true)) {
			((WebView)newModalView.view.findViewById(R.id.modalWebViewContent)).loadUrl(String.format(atst.get("profile:urleditpic2"), mswStr, mcStr));
			newModalView.showModal();
		}
		return newModalView;
	}

	/**
	 * The reply is a bare number; above 0 shows the badge with that count, 0 or less hides it, and
	 * any other text leaves the badge unchanged.
	 */
	public void CheckMessages(int forceQuery) {
		try {
	 		HashMap<String,Object> getDict = new HashMap<String, Object>();
			getDict.put("target_url", String.format("https://m.service.example/messages/getNewMessagesNumber.aspx?a=%s&b=%s&uid=UIDREQUEST", mswStr,mcStr));
			PageLoader msgCountLoader = new PageLoader("checkMessages");
			msgCountLoader.new asyncLoader() {
				@Override
				protected void onPostExecute(String respString) {
					try {
						int numMessages = Integer.valueOf(respString.trim());
						TextView numMsgAlert = (TextView)findViewById(R.id.numMsgAlert);
						if (numMessages > 0) {
							numMsgAlert.setVisibility(View.VISIBLE);
							numMsgAlert.setText(""+numMessages);
						}
						else {
							numMsgAlert.setVisibility(View.GONE);
							numMsgAlert.setText("");
						}
						
						
					} catch (Exception e) { }
					
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getDict);
		} catch (Exception e ) {}
	}
	
	
	/**
	 * Shows dialog 0, the shared alertDialog, with the given text.
	 */
	public void alert(String txt) {
		try {
			alertDialog.setMessage(txt);
			showDialog(0);
		} catch (Exception e) {}
	}

	public void onLocationChanged_OLD(Location location) {
			if (locationTimeoutTimer != null)
				locationTimeoutTimer.cancel();
			latValue = location.getLatitude();
			lonValue = location.getLongitude();
			locationManager = null;
			locationCounter++;
			new LoginTimer();
	}
	
	public void onProviderDisabled_OLD(String provider) {
		if (locationTimeoutTimer != null)
			locationTimeoutTimer.cancel();
		if (findViewById(R.id.splashText) != null)
			((TextView)findViewById(R.id.splashText)).setText("Location Services disabled"+'\n'+"Can't find location");
		latValue = 0;
		lonValue = 0;
	    alert("Please enable your Location Services:\r\n\r\nSettings > Location Services > (Check) Use Wireless Network");
	}
	
	public void onProviderEnabled_OLD(String provider) {
		locationManager = null;
			GetLatLon();
	}
	
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	@Override
	public void onBackPressed() {
		// Back closes, in order: the options menu overlay, the app (from the login screen), the
		// top modal, the open drawer, and finally the current screen via onCloseAtraf; any
		// exception finishes the activity.
		try {
			if (optionsMenu != null && optionsMenu.getParent() != null) {
				((ViewGroup) optionsMenu.getParent()).removeView(optionsMenu);
			}
			else if (findViewById(R.id.loginButton) != null)
				finish();
			else  { 
				if (!closeModalView(null)) {
					if (mDrawerLayout.isDrawerOpen(Gravity.LEFT))
						mDrawerLayout.closeDrawer(Gravity.LEFT);
					else
						onCloseAtraf();
				}
			}
		} catch (Exception e) {
			finish(); }
		
	}
	
	/**
	 * A list screen shown in the content container decides first: back on near-me finishes the
	 * activity, back elsewhere returns to near-me.
	 */
	public void onCloseAtraf() { //Called when the user hits 'back' from the main screen
		int index = 0;
		while (index < ((ViewGroup)findViewById(R.id.contentViews)).getChildCount()) {
			View tmpView = ((ViewGroup)findViewById(R.id.contentViews)).getChildAt(index);
			if (tmpView.getClass() == AtrafCarpetView2.class || tmpView.getClass() == AtrafListView2.class) {
				String screenName = null;
				if (tmpView.getClass() == AtrafCarpetView2.class)
					screenName = (String) ((AtrafCarpetView2)tmpView).getParams_2().get("screenName");
				else
					screenName = (String) ((AtrafListView2)tmpView).getParams_2().get("screenName");
       			if (screenName != null && screenName.compareTo("nearme") == 0) {
       				finish();
       			} else {
       				displayScreen(R.drawable.nearme);
       			}
       			return;
			}
			index++;
		}
		// Without such a screen, currentView decides: near-me finishes the activity, and other
		// screens return to near-me.
		if (currentView != null) {
			if (currentView.getClass() ==  AtrafCarpetView.class) {
				if (((AtrafCarpetView)currentView).winType.compareTo("nearme") == 0) {
					finish();
					return;
				}
	            else if (currentView.getClass() ==  AtrafListView.class && ((AtrafCarpetView)currentView).winType.compareTo("online") == 0) {
	                finish();
	                return;
	            }
			}
			displayScreen(R.drawable.nearme);
		}
	}

	/**
	 * No options menu while the login form is shown.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (findViewById(R.id.userNameEdit) != null)
			return false;
		else
			return super.onPrepareOptionsMenu(menu);
	}

	// Shows the app's own menu screen instead of a system options menu
	public boolean onCreateOptionsMenu(Menu menu) {  
		// The menu key opens the drawer; returning false keeps the system menu from showing.
		displayScreen(findViewById(R.id.menuButton));
		return false;
	}

    /**
     * Screen ids are drawable ids. Content screens build a params map and a new list view, while
     * modal-style ids open their page or action directly; every failure is swallowed.
     */
    public  void displayScreen(int screenId) {
        try {
            searchMemberMode = false;
            ((TextView) findViewById(R.id.titleView)).setTypeface(tfAlmoniBlack);
            setMessageLabel(View.GONE, "");

            // Ids outside the special set replace the content screen: the first list view in the
            // container is removed, and the old view is hidden.
            if ((screenId != R.drawable.info) && (screenId != R.drawable.settings) && (screenId != R.drawable.photos) && (screenId != R.drawable.profile) && (screenId != R.drawable.exit) && (screenId != R.drawable.search) && (screenId != R.drawable.chat) && (screenId != R.drawable.boost2) && (screenId != R.drawable.extra3) && (screenId != R.drawable.speaker)) {
                //not special button processing (screens in main screen)
                //remove current content view
                for (int i = 0; i < ((ViewGroup) findViewById(R.id.contentViews)).getChildCount(); i++) {
                    View child = ((ViewGroup) findViewById(R.id.contentViews)).getChildAt(i);
                    if ((child.getClass() == AtrafListView2.class) || (child.getClass() == AtrafCarpetView2.class)) {
                        ((ViewGroup) child.getParent()).removeView(child);
                        break;
                    }
                }
                //hide last view
                if (currentView != null) {
                    if (currentView.getClass() == AtrafCarpetView.class)
                        ((AtrafCarpetView) currentView).HideView();
                    else if (currentView.getClass() == AtrafListView.class)
                        ((AtrafListView) currentView).HideView();
                }
                //hide update profile button
                findViewById(R.id.updateButton).setVisibility(View.GONE);
            }

            // Tab-level ids and exit close every open modal first.
            if ((screenId == R.drawable.nearme) || (screenId == R.drawable.online) || (screenId == R.drawable.tracks) || (screenId == R.drawable.updates) || (screenId == R.drawable.friends) || (screenId == R.drawable.favorites) || (screenId == R.drawable.search) || (screenId == R.drawable.exit)) {
                closeAllModalViews();
            }

            findViewById(R.id.savedMessagesButton).setVisibility(View.GONE);

            findViewById(R.id.searchfilterview).setVisibility(View.GONE);

            HashMap<String, Object> params = null;

            boolean isCarpetView = false;

            selectedScreenId = screenId;

            findViewById(R.id.ar_button).setVisibility(View.GONE);

            if (screenId == R.drawable.boost2) {
                performBoost();
            } else if (screenId == R.drawable.nearme) {

                // The AR button shows only when there is a real fix, since 0,0 means no position.
                if ((latValue == 0) && (lonValue == 0)) {
                } else
                    findViewById(R.id.ar_button).setVisibility(View.VISIBLE);

                if (!locationServicesEnabled)
                    setMessageLabel(View.VISIBLE, "Please enable location services to see nearby members");

                params = new HashMap<String, Object>();
                latValueStr = String.format(Locale.US, "%f", latValue);
                lonValueStr = String.format(Locale.US, "%f", lonValue);
                // Four slots: msw, mc and the Locale.US lat and lon strings (SetLanguage turned
                // the template's %f slots into %s).
                params.put("xmlurl", String.format(atst.get("nearme:urlxml"), mswStr, mcStr, latValueStr, lonValueStr));
                params.put("cellLayoutId", "" + R.layout.carpetcell);
                params.put("title", atst.get("tabs:nearme"));
                params.put("tabid", "" + R.drawable.nearme);
                params.put("screenName", "nearme");
                params.put("cache_priority","yes");
                isCarpetView = true;
            } else if (screenId == R.drawable.online) {
                findViewById(R.id.searchfilterview).setVisibility(View.VISIBLE);
                params = new HashMap<String, Object>();
                params.put("xmlurl", String.format(atst.get("online:urlxml"), mswStr, mcStr));
                params.put("cellLayoutId", "" + R.layout.carpetcell);
                params.put("title", atst.get("tabs:online"));
                params.put("tabid", "" + R.drawable.online);
                params.put("screenName", "online");
                params.put("collect_nrdata","yes");
                isCarpetView = true;
            } else if (screenId == R.drawable.extra3) {
                String atrafExtraURL = (currentLanguage.compareTo("HE") == 0) ? "https://www.app-host.example/upgradeVipMembers/upgradeDescPopUp.asp" : "https://www.app-host.example/upgradeMembers/upgradeDescPopUp.asp";
                atrafExtraURL += String.format("?a=%s&b=%s", mswStr, mcStr);
                AtrafModalView.createMemberProfileView(this, "", atrafExtraURL, "atraf_extra").setData(R.id.webViewTitleView, (!ATRAF_GIRLS) ? "site extra" : "AG extra", null).showModal();
            } else if (screenId == R.drawable.tracks) {
                params = new HashMap<String, Object>();
                params.put("xmlurl", String.format(atst.get("tracks:urlxml"), mswStr, mcStr));
                params.put("cellLayoutId", "" + R.layout.squarepiccell);
                params.put("title", atst.get("tabs:tracks"));
                params.put("tabid", "" + R.drawable.tracks);
                params.put("screenName", "tracks");
            } else if (screenId == R.drawable.favorites) {
                params = new HashMap<String, Object>();
                params.put("xmlurl", String.format(atst.get("favorites:urlxml"), mswStr, mcStr));
                params.put("cellLayoutId", "" + R.layout.squarepiccell);
                params.put("title", atst.get("tabs:favorites"));
                params.put("screenName", "favorites");
            } else if (screenId == R.drawable.speaker) {
                mainView.postDelayed(new Runnable() {
                    public void run() {
                        updateProfileSentence(null);
                    }
                }, 500);

            } else if (screenId == R.drawable.updates) {

                params = new HashMap<String, Object>();
                params.put("xmlurl", String.format(atst.get("updates:urlxml"), mswStr, mcStr));
                params.put("cellLayoutId", "" + R.layout.widepiccell);
                params.put("paralax", "" + R.id.wideImg);
                params.put("title", atst.get("tabs:updates"));
                params.put("tabid", "" + R.drawable.updates);
                params.put("fadeInEffect", "" + R.id.wideImg);

                // The variant shows an update button placed 60 dp above the bottom, or 120 dp when
                // ads take the bottom strip.
                if (ATRAF_GIRLS) {
                    final ImageView updateButton = (ImageView) findViewById(R.id.updateButton);
                    updateButton.setVisibility(View.VISIBLE);
                    FrameLayout.LayoutParams updateButtonParams = (FrameLayout.LayoutParams) updateButton.getLayoutParams();
                    int marginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
                    if (allowAds) marginPx = marginPx * 2;
                    updateButtonParams.bottomMargin = marginPx;
                }

            } else if (screenId == R.drawable.friends) {

                params = new HashMap<String, Object>();
                params.put("xmlurl", String.format(atst.get("friends:urlxml"), mswStr, mcStr));
                params.put("cellLayoutId", "" + R.layout.squarepiccell);
                params.put("title", atst.get("tabs:friends"));
            } else if (screenId == R.drawable.messages) {

                findViewById(R.id.ar_button).setVisibility(View.GONE);
                findViewById(R.id.savedMessagesButton).setVisibility(View.VISIBLE);

                params = new HashMap<String, Object>();

                // Example: at UTC+2 the offset is 7200000 ms, and dividing by -60000 gives -120.
                int gmtm = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / -60000; //local time zone offset in minutes, sign inverted

                params.put("xmlurl", String.format(atst.get("message:urlxml2"), mswStr, mcStr, String.valueOf(gmtm)));
                params.put("screenName", "messages");
                params.put("cellLayoutId", "" + R.layout.squarepicmsgcell);
                params.put("title", atst.get("tabs:messages"));
                params.put("tabid", "" + R.drawable.messages);
                params.put("onClickElement", "urlXMLmessage");
                params.put("pagingEnabled", "yes");
            } else if (screenId == R.drawable.exit) {
                logout(1);
            } else if (screenId == R.drawable.info) {
                openAboutScreen(null);
            } else if (screenId == R.drawable.settings) {
                openSurfSettings(null);
            } else if (screenId == R.drawable.photos) {
                openProfilePhotos(null);
            } else if (screenId == R.drawable.profile) {
                openProfileWindow(null);
            } else if (screenId == (R.drawable.search)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The plain search id only forces the keyboard onto the current view.
                imm.showSoftInput((View) (currentView), InputMethodManager.SHOW_FORCED); //force keyboard
            } else if (screenId == R.drawable.chat) {
                AtrafModalView.createMemberProfileView(this, (currentLanguage.compareTo("HE") == 0) ? "חדר שיחה דיבורים" : "Chat Room", String.format(atst.get("chat:url"), mswStr, mcStr), "chat_room").showModal();
            } else if (screenId == (R.drawable.search + 1000)) { //virtual screen for search result.  1000 added for distinction
                params = new HashMap<String, Object>();
                // The stored query is URL-encoded as UTF-8 here before being added as q.
                params.put("xmlurl", String.format(atst.get("search:urlxml"), mswStr, mcStr) + "&q=" + URLEncoder.encode((String) membersSearch.memPostData.get("q"), "UTF-8"));
                params.put("cellLayoutId", "" + R.layout.squarepiccell);
                params.put("title", atst.get("tabs:search"));
                params.put("screenName", "search");
            }
            if (params != null) {
                ((AtrafTopBarAlert)findViewById(R.id.topbaralert)).displayNextAlert();

                PageLoader cached = null;
                Integer sId = new Integer(selectedScreenId);
                // A loader cached for this screen id is handed to the new list, which can show the
                // earlier data.
                if (dataCache.containsKey(sId))
                    cached = dataCache.get(sId);

                final AbsListView ls;
                // Near-me and online use the carpet layout; other screens use the list layout.
                if (isCarpetView) {
                    ls = new AtrafCarpetView2(this, 3, 1, 1);
                    ((AtrafCarpetView2)ls).setParams(params);
                    ((AtrafCarpetView2)ls).atrafAbsListView.setListener(this);
                    if(cached!=null)
                        ((AtrafCarpetView2)ls).atrafAbsListView.setPageLoader(cached);

                } else {
                    ls = new AtrafListView2(this);
                    ((AtrafListView2)ls).setParams(params);

                    ((AtrafListView2)ls).atrafAbsListView.setListener(this);
                    if(cached!=null)
                        ((AtrafListView2)ls).atrafAbsListView.setPageLoader(cached);
                }

                final boolean f_isCarpetView = isCarpetView;
                // With ads, a transparent footer of banner height plus 5 dp keeps the last rows
                // above the banner; bottom padding equals the tab bar height, and the list goes to
                // index 0 so it sits under the container's other children.
                Runnable addScreenProc = new Runnable() {
                    @Override
                    public void run() {
                        if (allowAds) {
                            View footerView= new View(getApplicationContext());
                            footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,atrafAdBannerView.getHeight() + (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()) ));
                            footerView.setClickable(true);
                            footerView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                            if(f_isCarpetView)
                                ((AtrafCarpetView2)ls).addFooterView(footerView);
                            else
                                ((AtrafListView2)ls).addFooterView(footerView);
                        }
                        ls.setPadding(0, 0, 0, findViewById(R.id.tabmenubar).getHeight());
                        ((ViewGroup) findViewById(R.id.contentViews)).addView(ls, 0);
                    }
                };

                // A height under 2 px means the tab bar has not been laid out yet; posting waits
                // until it has a real height for the padding.
                if (findViewById(R.id.tabmenubar).getHeight() < 2) {
                    findViewById(R.id.tabmenubar).post(addScreenProc);
                } else
                    addScreenProc.run();
            }
        } catch (Exception e) {
        }
    }


    /**
     * Downloads the picture on a thread and shows it full screen for 3000 ms; a tap opens the
     * link, and after the ad the travel popup runs if the map asks for it. Returns true once set
     * up, even though the image arrives later.
     */
    public boolean displaySplashAd(String adpic, final String adlink, Message continueBlock) {
        boolean ret = false;
        if ((adpic != null) || (adlink != null)) {
            try {
                final HashMap<String,String> postLoginActionsDict = (HashMap<String,String>)continueBlock.obj;

                final ImageView adScreen = new ImageView(this);
                final android.widget.FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                adScreen.setClickable(true);
                adScreen.setTag("splashAd");
                adScreen.setLayoutParams(lp);
                adScreen.setBackgroundColor(Color.parseColor("#000000"));
                adScreen.setScaleType(ImageView.ScaleType.FIT_XY);

                final Handler setPicHandler = new Handler() {
                    @Override
                    public void dispatchMessage(Message msg) {
                        try {
                            if (msg.what == 1) {
                                adScreen.setImageDrawable((Drawable) msg.obj);
                                addContentView(adScreen, lp);
                                // Schedules the automatic close; a failed download sends code 2
                                // directly, so no ad is shown but the travel check still runs.
                                sendEmptyMessageDelayed(2, 3000);
                            } else if (msg.what == 2) {
                                if (adScreen.getParent() != null)
                                    ((ViewGroup)adScreen.getParent()).removeView(adScreen);
                                if (msg.obj != null)
                                    if (((String)msg.obj).compareTo("openAd") == 0) {
                                        actionRequest = "viewAdInBrowser";
                                        Intent openAdLink = new Intent();
                                        openAdLink.setData(Uri.parse(adlink));
                                        openAdLink.setAction(Intent.ACTION_VIEW);
                                        startActivity(openAdLink);
                                    }

                                if(postLoginActionsDict.get("displayTravelAlert").compareTo("1")==0)
                                    displayTravelAlert();
                            }
                        } catch (Exception e2) {
                        }
                    }
                };

                new Thread() {
                    @Override
                    public void run() {
                        try {
                            InputStream is = new URL(adpic).openStream();
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = Drawable.createFromStream(is, adpic);
                            is.close();
                            setPicHandler.sendMessage(msg);
                        } catch (Exception e) {
                            setPicHandler.sendEmptyMessage(2);
                        }
                    }
                }.start();

                // A link of null or the text "null" leaves the ad without a tap action.
                if ((adlink != null) && (adlink.compareTo("null") != 0)) {
                    adScreen.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Message msg = new Message();
                                msg.what = 2;
                                msg.obj = "openAd";
                                // Drops the pending automatic close so code 2 runs only once.
                                setPicHandler.removeMessages(2);
                                setPicHandler.sendMessage(msg);
                            } catch (Exception e3) {
                            }
                        }
                    });
                }
                ret = true;
            } catch (Exception ex) {
                ret = false;
            }
        }

        return ret;
    }

    /**
     * Asks the server for a boost. On success the boost row gets a grey overlay that blocks it for
     * 3 * 60 * 1000 = 180000 ms; on failure a redirect page or the failure text is shown.
     */
    private void performBoost() {

        String boostURL = "https://iphone.app-host.example/aspScripts/rightBoostAjax.aspx?a=%s&b=%s&language=%s&UID=UIDREQUEST";
        HashMap<String, String> dict = new HashMap<String, String>();

        dict.put("target_url", String.format(boostURL, mswStr, mcStr, currentLanguage));
        dict.put("method", "get");
        dict.put("start_element", "entry");

        final Handler boostEnable = new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                if ((mDrawerList != null) && (mDrawerLayout != null)) {
                    ViewGroup boostCell = (ViewGroup) mDrawerList.findViewById(R.drawable.boost2);
                    if (boostCell != null) {
                        boostCell.setBackgroundColor(Color.TRANSPARENT);
                        View disabledItem = boostCell.findViewWithTag("disabledItem");
                        if (disabledItem != null) boostCell.removeView(disabledItem);
                    }
                }
            }
        };

        try {
            new PageLoader.asyncParse() {
                protected void onPostExecute(PageLoader pgLoader) {

                    String sMsg = (String) pgLoader.getData(0, "successMessage");
                    String fMsg = (String) pgLoader.getData(0, "failureMessage");
                    String redirectUrl = (String) pgLoader.getData(0, "redirectUrl");
                    if ((sMsg != null) && (sMsg.length() > 0)) {
                        // The success alert and the overlay are skipped when the overlay is
                        // already present.
                        if (((ViewGroup) mDrawerList.findViewById(R.drawable.boost2)).findViewWithTag("disabledItem") == null) {
                            alert(sMsg);

                            View v = new View(AtrafMain.this);
                            v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            v.setTag("disabledItem");
                            v.setBackgroundColor(0xAA222222);
                            ((ViewGroup) mDrawerList.findViewById(R.drawable.boost2)).addView(v);
                            ((ViewGroup) mDrawerList.findViewById(R.drawable.boost2)).setBackgroundColor(0xFF222222);

                            // After three minutes the handler removes the overlay and the
                            // background from the boost cell.
                            boostEnable.sendEmptyMessageDelayed(0, 3 * 60 * 1000);
                        }

                    } else if ((fMsg != null) && (fMsg.length() > 0)) {
                        if ((redirectUrl != null) && (redirectUrl.length() > 0))
                            AtrafModalView.createMemberProfileView(AtrafMain.this, "", redirectUrl, "atraf_extra").showModal();
                        else
                            alert(fMsg);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dict);
        } catch (Exception e) {
        }
    }


    @Override
    protected void onDestroy() {
        try {
            if ((mainView != null) && (mainView.getParent() != null)) {
                Object topView = getTopViewObject();
                if ((topView != null) && (topView.getClass() == AtrafAR360View.class)) {
                    ((AtrafAR360View) topView).onDestroy();
                }
            }

            //undo local broadcast notification
            LocalBroadcastManager.getInstance(this).unregisterReceiver(msgReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(newJoinedMemberReceiver);
            //clean vars here
            PageLoader.currentActivity = null;
            // The file name is chosen again in login, so a new activity sets it before any
            // preference access.
            atrafDataFile = null;
            playSound(this, "unloadSounds");
            imageCache = null;
            if ((mGoogleApiClient != null) && (mGoogleApiClient.isConnected()))
                mGoogleApiClient.disconnect();
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    ;

    @Override
    public void onLowMemory ()
    {
    }

    /**
     * Builds a 12-frame spinner of 12 spokes. Frame d lights four spokes starting at spoke d with
     * alpha 0, 33, 66 and 99, wrapping past spoke 11, and every other spoke gets alpha 125; each
     * frame shows for 84 ms, so a turn takes 12 * 84 = 1008 ms.
     */
    public static AnimationDrawable createLoadingIndicatorDrawable(Context context, double indRadius) {
        float scale = context.getResources().getDisplayMetrics().density;
        // indRadius is in dp: 10 dp at density 3 gives a 30 px radius and a 60×60 px frame.
        double radius = indRadius * scale;
        double angle = 0;
        float loaderWidth = (float) radius * 2;
        float cp = loaderWidth / 2;
        AnimationDrawable indicator = new AnimationDrawable();
        indicator.setOneShot(false);

        Paint paint = new Paint();
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(2 * scale);

        for (int d = 0; d < 12; d++) {
            BitmapDrawable bmp = new BitmapDrawable(context.getResources(), Bitmap.createBitmap((int) loaderWidth, (int) loaderWidth, Bitmap.Config.ARGB_8888));
            Canvas c = new Canvas(bmp.getBitmap());
            for (int i = 0; i < 12; i++) {
                // Wrap case, traced for d = 10: spokes 10 and 11 get indx 0 and 1, then spokes 0
                // and 1 get (12 - 10) + i = 2 and 3.
                if (((i >= d) && (i < d + 4)) || ((d > 8) && (i <= (d + 3) - 12))) {
                    int indx = i - d;
                    if ((d > 8) && (i <= (d + 3) - 12))
                        indx = (12 - d) + i;

                    paint.setColor(Color.argb(indx * 33, 255, 255, 255));
                } else
                    paint.setColor(Color.argb(125, 255, 255, 255));

                float stopX = (float) (Math.sin(angle) * radius);
                float stopY = (float) -(Math.cos(angle) * radius);
                // Each spoke runs from half the radius to the full radius, measured from the
                // centre cp.
                c.drawLine( ((stopX/2) + cp), ((stopY/2) + cp), (stopX + cp), (stopY + cp), paint);
                // 30 degrees in radians; twelve steps complete a circle, so every frame starts
                // from the same direction.
                angle += 0.5235987901687622;
            }
            paint.setColor(Color.argb(0, 255, 255, 255));
            c.drawCircle(cp, cp, (float) (radius / 2), paint);
            indicator.addFrame(bmp, 84);
        }
        return indicator;
    }

    @Override
    public void onPause() {
        // Removes the first AR view found in the root before pausing, so a resumed activity does
        // not find it in the stack.
        if ((mainView != null) && (mainView.getParent() != null)) {
            ViewGroup vp = ((ViewGroup) mainView.getParent());
            int childCount = vp.getChildCount();
            for (int i = 0; i < childCount; i++) {
                if (vp.getChildAt(i).getClass() == AtrafAR360View.class) {
                    vp.removeView(vp.getChildAt(i));
                    break;
                }

            }
        }

        super.onPause();
        isForeground =false;
    }

	@Override
	public void onActivityResult(final int requestCode, int resultCode, final Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1 && data != null) {
			final AtrafPhotoManager photoManager = AtrafPhotoManager.showImagePreview(this, data.getData());

			// Posted so the preview is attached on a later pass of the main loop, after the result
			// callback has returned.
			mainView.postDelayed(new Runnable() {
				@Override
				public void run() {
					photoManager.setOnManagerDone(new AtrafPhotoManager.Listener() {
						@Override
						public void onManagerDone(Object obj, int orientation) {
							if (uploadingProfilePhoto)
								manageUserPhotos(data.getData());
							else
								msgReceiver.pickedPhoto(data.getData());
						}
					});
					addContentView(photoManager, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
			}, 0);

		} else
			uploadingProfilePhoto = false;

	}

	@Override
	public void onResume() {

		super.onResume();

		isForeground = true;

		NotificationManager nMgr;
		nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nMgr.cancel(0);
		try {

			if (mainView != null && mainView.getParent() != null) {

				final Object topView = getTopViewObject();

				if (topView != null && topView.getClass() == AtrafAR360View.class)
					((AtrafAR360View) topView).onResume();

				ViewGroup vp = (ViewGroup) mainView.getParent();
				if (vp.getChildCount() > 1 && vp.getChildAt(vp.getChildCount() - 1).getTag() != null
						&& ((String) vp.getChildAt(vp.getChildCount() - 1).getTag()).compareTo("shouldReloadOnAppear=true") == 0) {
					WebView webView = ((WebView) vp.getChildAt(vp.getChildCount() - 1).findViewById(R.id.modalWebViewContent));
					if (webView != null && checkNetworkConnection(true))
						webView.reload();
				}

				View msgScreen;
				// Back on the main screen with the messages list shown, the list is re-added after
				// 1000 ms so it reloads; otherwise only the unread count is refreshed.
				if (vp.getChildCount() == 1 && (msgScreen = ((ViewGroup) findViewById(R.id.contentViews)).getChildAt(0)).getClass() == AtrafListView2.class
						&& ((AtrafListView2) msgScreen).getParams_2() != null && ((AtrafListView2) msgScreen).getParams_2().get("screenName") != null
						&& ((String) ((AtrafListView2) msgScreen).getParams_2().get("screenName")).compareTo("messages") == 0) {
					final AtrafListView2 fmsgScreen = (AtrafListView2) msgScreen;
					msgScreen.postDelayed(new Runnable() {

						@Override
						public void run() {
							((ViewGroup) findViewById(R.id.contentViews)).removeViewAt(0);
							((ViewGroup) findViewById(R.id.contentViews)).addView(fmsgScreen, 0);
						}
					}, 1000);
				}

				// check for new messages when the messages screen isn't the one shown
				else if (mainView != null)
					mainView.postDelayed(new Runnable() {

						@Override
						public void run() {
							CheckMessages(0);
						}
					}, 1000);
			}

			// if the user just completed the registration procedure, log him in:
			if (actionRequest == "finishedRegistration") {

				// Credentials saved by the registration flow are read back, and LoginTimer logs in
				// with them once the network is up.
				SharedPreferences sp = AtrafMain.this.getSharedPreferences(AtrafMain.atrafDataFile, MODE_PRIVATE);
				mswStr = sp.getString("mswStr", "");
				mcStr = sp.getString("mcStr", "");
				showLoadingIndicator(true);
				new LoginTimer();
			}

			// reopen the registration / forgot-password web view
			if (AtrafWebView.type != null && (AtrafWebView.type.compareTo("reg") == 0 || AtrafWebView.type.compareTo("forgot") == 0)) {
				// Relaunches the web view activity while its static type is still "reg" or
				// "forgot".
				Intent launchWebView = new Intent(this, AtrafWebView.class);
				this.startActivity(launchWebView);
			}

			// refresh the user's location only after the first location request has been made
			if ((actionRequest == "" || getIntent() != null) && locationCounter > 0 && mainView != null && findViewById(R.id.mainLayout) != null) {
				// Refreshes the position only after the first lookup has ended and the main layout
				// is showing.
				GetLatLon();
			}

			// reload the left menu after the profile photos action:
			if (actionRequest != null && actionRequest.compareTo("profilePhotos") == 0)
				setLeftSliderMenu(true);
		} catch (Exception e) {
		}

		actionRequest = "";

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * In run mode 0 a fixed token is used. Otherwise a stored token is used when the device is
	 * already registered; failing that, the current registration id is read, and while it is empty
	 * a timer polls it every second and posts code 8 with the login mode once it appears.
	 */
	public void getPushToken(final int loginOption) {

		if (runMode == 0) {
			gphoneTalken = "1234567890";
			login(loginOption);
		} else {

			GCMRegistrar.checkDevice(getApplicationContext());
			GCMRegistrar.checkManifest(getApplicationContext());

			// An unregistered device starts registration, which completes asynchronously; the
			// polling below waits for its id.
			if (!GCMRegistrar.isRegistered(getApplicationContext()))
				GCMRegistrar.register(getApplicationContext(), "YOUR_GCM_SENDER_ID");
			else {

				SharedPreferences sharedPreferences = getSharedPreferences(atrafDataFile, Activity.MODE_PRIVATE);
				try {
					gphoneTalken = sharedPreferences.getString("gphoneTalken", "");

					if (gphoneTalken != null && gphoneTalken.length() > 0) {
						login(loginOption);
						return;
					}
				} catch (Exception e) {
					gphoneTalken = "";
				}

			}

			gphoneTalken = GCMRegistrar.getRegistrationId(getApplicationContext());

			if (gphoneTalken == null || gphoneTalken.length() == 0) {
				final Timer tokenTimer = new Timer();

				// poll until the registration id arrives, then let the handler log in
				tokenTimer.scheduleAtFixedRate(new TimerTask() {

					@Override
					public void run() {

						gphoneTalken = GCMRegistrar.getRegistrationId(getApplicationContext());

						if (gphoneTalken != null && gphoneTalken.length() > 0) {
							tokenTimer.cancel();

							Message msg = new Message();
							msg.what = 8;
							msg.arg1 = loginOption;
							thisHandler.sendMessage(msg);
						}

					}
				}, 1000, 1000);
			} else {
				try {
					login(loginOption);
				} catch (Exception e) {
				}
			}

		}
	}

	public String getPushToken_OLD() {

		String regId = null;
		try {

			GCMRegistrar.checkDevice(getApplicationContext());
			GCMRegistrar.checkManifest(getApplicationContext());
			regId = GCMRegistrar.getRegistrationId(getApplicationContext());
			if (regId.equals("")) {
				GCMRegistrar.register(getApplicationContext(), "YOUR_GCM_SENDER_ID");
				regId = null;

			}

		} catch (Exception e) {
		}

		return regId;
	}

	@Override
	protected void onNewIntent(Intent intent) {

		Bundle extras = intent.getExtras();
		// a push message opens the messages screen:
		if (extras != null && extras.getBoolean("pushMessage")) {
			displayScreen(R.drawable.messages);
			closeAllModalViews();
		} else if ("newJoinedMember".equals(intent.getAction()))
			// keep the new chat member intent so it can be handled later:
			setIntent(intent);
		else
			super.onNewIntent(intent);
	}

	/**
	 * Shows or hides the small spinner inside a view's segment loading container, building its 10
	 * dp spinner drawable on first use.
	 */
	public static void showSegmentLoadingIndicator(View parent, boolean show) {

		ViewGroup container = (ViewGroup) parent.findViewById(R.id.segmentloadingindicator);
		if (container != null) {

			AnimationDrawable loadIndicator = (AnimationDrawable) ((ImageView) container.getChildAt(0)).getDrawable();
			if (loadIndicator == null) {
				loadIndicator = createLoadingIndicatorDrawable(parent.getContext(), 10);
				((ImageView) container.getChildAt(0)).setImageDrawable(loadIndicator);
			}

			if (show) {
				container.setVisibility(View.VISIBLE);
				loadIndicator.start();
			} else {
				loadIndicator.stop();
				container.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Shows the shared loader and then swaps in the black background.
	 */
	public void showLoadingIndicatorBlack(boolean show) {
		showLoadingIndicator(show);

		if (show) {
			View pbar = findViewById(R.id.MyProgressBar);
			pbar.setBackground(getResources().getDrawable(R.drawable.thinloaderblack));
		}

	}

	/**
	 * progressBar1 is always hidden; hiding the loader also restores the default thin background,
	 * so a black variant does not remain.
	 */
	public void showLoadingIndicator(boolean show) {

		try {
			int ishow = View.GONE;
			if (show)
				ishow = View.VISIBLE;

			findViewById(R.id.progressBar1).setVisibility(View.GONE);
			View pbar = findViewById(R.id.MyProgressBar);
			if (!show) {
				pbar.setBackground(getResources().getDrawable(R.drawable.thinloader));

			}
			pbar.setVisibility(ishow);
			if (show) {
				pbar.setAnimation(loaderAnimation);
				loaderAnimation.start();
			} else {
				pbar.setAnimation(null);
				loaderAnimation.cancel();
				loaderAnimation.reset();
			}
		} catch (Exception e) {
		}
	}

	public void setMenuIndex(View view) {
	}

	/**
	 * True when Wi-Fi is connected or connecting, or when mobile, Bluetooth or Ethernet is
	 * connected.
	 */
	public boolean checkNetworkConnection(boolean showWarning) {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean isWifiConn = networkInfo != null && networkInfo.isConnectedOrConnecting();
		networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean isMobileConn = networkInfo == null ? false : networkInfo.isConnected();
		networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH);
		boolean isBluetoothConn = networkInfo == null ? false : networkInfo.isConnected();
		networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
		boolean isEthernetConn = networkInfo == null ? false : networkInfo.isConnected();

		return isWifiConn || isMobileConn || isBluetoothConn || isEthernetConn;
	}

	public void onConnectionFailed(ConnectionResult result) {
	}

	/**
	 * Adds the view and hides the view under it, except when adding the options menu.
	 */
	public void addContentView_original(View view, ViewGroup.LayoutParams params) {

		super.addContentView(view, params);

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

		if (view != optionsMenu) {
			ViewGroup vp = (ViewGroup) mainView.getParent();
			vp.getChildAt(vp.getChildCount() - 2).setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {

		if (!noLayoutTransitionClass)
			view.setAlpha(0);
		super.addContentView(view, params);

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

	}

	/**
	 * The forgot-password page is opened through the same static fields that onResume checks to
	 * relaunch it.
	 */
	public void forgotPassword(View v) {
		Intent launchWebView;
		try {
			launchWebView = new Intent(this, AtrafWebView.class);

			AtrafWebView.screenTitle = "";
			AtrafWebView.url = forgotPswdURL;
			AtrafWebView.type = "forgot";
			AtrafMain.this.startActivity(launchWebView);
		} catch (Exception e) {
			this.alert(e.toString());
		}

	}

	/**
	 * Draws the shared back arrow once as two lines meeting at the left middle; at density 2 the
	 * 76 px image gets lines (46,18)-(30,38) and (30,38)-(46,58).
	 */
	public static void setBackButtonImage(Context context, final Object obj) {

		if (AtrafMain.backImgDrawable == null) {

			final float dens = context.getResources().getDisplayMetrics().density;
			final float wh = 38 * dens;
			final float winset = 15 * dens;
			final float hinset = 9 * dens;
			float strokeWidth = 3 * dens;
			float rightOffset = 0 * dens;

			// create backImgDrawable:
			AtrafMain.backImgDrawable = new BitmapDrawable(context.getResources(), Bitmap.createBitmap((int) wh, (int) wh, Bitmap.Config.ARGB_8888));
			Canvas c = new Canvas(AtrafMain.backImgDrawable.getBitmap());
			Paint p = new Paint();
			p.setColor(Color.WHITE);
			p.setStrokeWidth(strokeWidth);
			p.setStrokeCap(Paint.Cap.ROUND);

			float[] backArrow = { wh - winset - rightOffset, hinset, winset - rightOffset, wh / 2, winset - rightOffset, wh / 2, wh - winset
					- rightOffset, wh - hinset };
			c.drawLines(backArrow, p);
		}
		// The class must be exactly ImageButton or ImageView; subclasses get nothing.
		if (obj.getClass() == ImageButton.class)
			((ImageButton) obj).setImageDrawable(backImgDrawable);
		else if (obj.getClass() == ImageView.class)
			((ImageView) obj).setImageDrawable(backImgDrawable);
	}

	/**
	 * True when the top two modals are a chat view and a web view, in either order.
	 */
	public static boolean isProfChatLoop(Context context) {

		ViewGroup parentView = (ViewGroup) ((AtrafMain) context).mainView.getParent();
		if (parentView.getChildCount() >= 2) {
			View topScreen = parentView.getChildAt(parentView.getChildCount() - 1);
			View prevScreen = parentView.getChildAt(parentView.getChildCount() - 2);
			if (topScreen.getId() == R.id.chatmsgview && prevScreen.getId() == R.id.modalwebview
					|| topScreen.getId() == R.id.modalwebview && prevScreen.getId() == R.id.chatmsgview)
				return true;
		}

		return false;

	}

	/**
	 * Before Android 6 this returns true. Otherwise a missing camera permission requests camera
	 * and storage access with a code chosen from the caller's class and returns false, and
	 * onRequestPermissionsResult resumes the action if it is granted.
	 */
	public boolean checkCameraPermission(Object src) {
		// requests the camera permission when it isn't granted yet; the request code tells the caller type

		try {
			boolean result = true;

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
				return result;

			int reqCode;
			if (src.getClass() == AtrafChatView.class)
				reqCode = ATRAF_CAMERA_PERMISSIONS_CV;
			else if (src.getClass() == AtrafAR360View.class)
				reqCode = ATRAF_CAMERA_PERMISSIONS_AR;
			else
				reqCode = ATRAF_CAMERA_PERMISSIONS_MP;

			if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				result = false;

				requestPermissions(new String[] { Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE }, reqCode);
			}

			return result;

		} catch (Error | Exception e) {

			return false;

		}

	}

	/**
	 * String commands: "uploadCamera" opens the capture view and uploads the bytes it returns,
	 * "uploadAlbum" opens the picker (finished in onActivityResult), and "selectionDialog" offers
	 * both. A Uri is uploaded after 500 ms.
	 */
	public void manageUserPhotos (final Object src){
		
		// Passing this activity selects the profile-photo permission code.
		if(checkCameraPermission(this) == false) return;
		
		if(src.getClass() == String.class){
			
			String cmd = (String) src;
			if(cmd.compareTo("uploadCamera") == 0){
				
				final AtrafPhotoManager upload = AtrafPhotoManager.create(AtrafMain.this, 0);
				
				upload.setOnManagerDone(new AtrafPhotoManager.Listener(){
					@Override
					public void onManagerDone(Object src, int rotation) {
																	
						AtrafMain.this.uploadUserPhoto(src, rotation);
					}					
				});
				
				addContentView(upload, new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));								
			}
			else if(cmd.compareTo("uploadAlbum") == 0){
				
				uploadingProfilePhoto = true;
				AtrafPhotoManager.create(AtrafMain.this, 1);
			}
			else if(cmd.compareTo("selectionDialog") == 0){
				
				try{
					
					AlertDialog.Builder builder = new AlertDialog.Builder(AtrafMain.this);				
				
					final Hashtable<String, String> atst_ = atst;
					final Resources r = getResources();
							
					final TextView cTitle = new TextView(this);
					cTitle.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					cTitle.setGravity(Gravity.CENTER);
					cTitle.setPadding(20, 20, 20, 20);
					cTitle.setBackgroundColor(Color.parseColor("#ff333333"));
					cTitle.setTextColor(Color.WHITE);
					cTitle.setText(atst.get("profile:newpic"));
					cTitle.setTypeface(tfAlmoniBlack);
					cTitle.setTextSize(TypedValue.COMPLEX_UNIT_PT, 11);
					
					builder.setCustomTitle(cTitle);				
					builder.setCancelable(true);
				
					//Check if the number of pics exceeded.
					final int maxPics = Integer.parseInt((String)personalData.getData(0, "maxUploadPics"));
					final int picCount = Integer.parseInt((String)personalData.getData(0, "counterPics"));
					
					// At or over the limit, only the limit message is shown, with the maximum
					// filled into its template.
					if(picCount >= maxPics){	
						
						builder.setMessage(String.format(atst.get("profile:piclimitmsg"), maxPics));
											
						builder.create().show();
						return;
					}
		
					BaseAdapter adapter = new BaseAdapter(){		    	
				    				    	
						@Override
						public int getCount() {
							
							return 2;
						}
			
						@Override
						public Object getItem(int position) {
				    		
							// Row 0 is the camera choice and row 1 the album choice, matching the
							// click switch below.
							Object[] buttonTitle = {
									new Object[]{atst_.get("general:takeselfie"), r.getDrawable(R.drawable.selfie)},
									new Object[]{atst_.get("general:albumchoose"), r.getDrawable(R.drawable.album)}};
				    		
							return buttonTitle[position];
						}
				
						@Override
						public long getItemId(int position) {
				    		
							return 0;
						}
				
						@SuppressWarnings("deprecation")
						@Override
						public View getView(int position, View convertView, ViewGroup parent) {
						
							TextView tv;											
							ImageView icon;		
							int h;
							int pad;
							
							// A recycled row keeps its text view at child 0 and its icon at child
							// 1, as built here.
							if(convertView == null){				
								
								FrameLayout hlistItem = new FrameLayout(AtrafMain.this);						
								hlistItem.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
								convertView = hlistItem;
								
								h = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, r.getDisplayMetrics());
								pad = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
															
								convertView.setBackgroundColor(Color.BLACK);							
								
								tv = new TextView(AtrafMain.this);					
								tv.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, h));				
								tv.setTypeface(tfAlmoniRegular);			
								tv.setTextSize(TypedValue.COMPLEX_UNIT_PT, 10);							
								tv.setTextColor(Color.WHITE);
								tv.setGravity(Gravity.CENTER_VERTICAL);								
																																							
								((FrameLayout.LayoutParams)tv.getLayoutParams()).gravity = (
										currentLanguage.compareTo("HE") == 0 ? Gravity.RIGHT : Gravity.LEFT);
								
								if(currentLanguage.compareTo("HE") == 0)
									((FrameLayout.LayoutParams)tv.getLayoutParams()).rightMargin = h;
								else
									((FrameLayout.LayoutParams)tv.getLayoutParams()).leftMargin = h;
								
								icon = new ImageView(AtrafMain.this);
								icon.setLayoutParams(new FrameLayout.LayoutParams(h, h));
								((FrameLayout.LayoutParams)icon.getLayoutParams()).gravity = (
										currentLanguage.compareTo("HE") == 0 ? Gravity.RIGHT : Gravity.LEFT);
								icon.setPadding(pad, pad, pad, pad);
								icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);							
								
								hlistItem.addView(tv);
								hlistItem.addView(icon);							
							}
							else{			
								
								tv = (TextView)((ViewGroup)convertView).getChildAt(0);
								icon = (ImageView)((ViewGroup)convertView).getChildAt(1);
							}
						
							tv.setText((String)((Object[])getItem(position))[0]);
							icon.setImageDrawable((Drawable)((Object[])getItem(position))[1]);
							
							return(convertView);
						}					
					};
			
					DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener(){
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							switch(which){
							case 0:
								manageUserPhotos("uploadCamera");
								break;
							case 1:
								manageUserPhotos("uploadAlbum");
								break;
							}
						}
					};
				
					builder.setAdapter(adapter, ocl);
					builder.create().show();	
				}
				catch(Error e){}
				catch(Exception e){}
			}
		}
		
		if(src.getClass().getName().contains("Uri")){
			
			mainView.postDelayed(new Runnable(){
					@Override
					public void run() {
						AtrafMain.this.uploadUserPhoto(src, 0);
					}				
				}, 500);			
		}
	}	
	
	/**
	 * Uploads in the background with a horizontal progress dialog. Type 1 is JPEG bytes from the
	 * camera with a device orientation; type 2 is a picked Uri whose rotation comes from the media
	 * store.
	 */
	public void uploadUserPhoto(final Object src, final int orientation){
		
		if(src == null)	return;
		
		final ProgressDialog spd = new ProgressDialog(AtrafMain.this, android.R.style.Theme_DeviceDefault_Dialog);	    	    				
		
		spd.setTitle(atst.get("general:uploadimg"));
		spd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		spd.setCancelable(false);		
		spd.setIndeterminate(false);		
		spd.show();		
		
		Handler reloadHandler = new Handler(){			
		
			@Override
			public void dispatchMessage(Message msg) {													
				
				//reload the profile page.
				WebView wv = (WebView)findViewById(R.id.modalWebViewContent);
				wv.reload();
			}
		};		
		
		AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {

			final int type = (src.getClass().getName().contains("Uri") ? 2 : 1);
			
			@Override
			protected Object doInBackground(Object... params){

				byte[] picData = null;
				boolean hasOrientation = false;				
				float angle = 0;
				Bitmap rbmap;
				
				if(type == 1){
					
					picData = (byte[])src;
					
					// Camera orientation 0 to 44 or 345 to 360 rotates by -90 and 45 to 179 by
					// -180; 180 to 344 is left as it is, e.g. 90 gives -180.
					if((orientation >= 0 && orientation < 45) || (orientation >= 345 && orientation <= 360)){
						
						hasOrientation = true;
						angle = -90;
					}
					else if(orientation >= 45 && orientation < 180){
						
						hasOrientation = true;
						angle = -180;
					}
				} else{
				
					try{
					
						//Check for orientation value in media store.														
						String [] columns = new String[]{
								MediaStore.Images.ImageColumns.ORIENTATION};												
						// Reads the media store orientation for the picked image; a non-zero value
						// becomes the rotation.
						Cursor cursor = getContentResolver().query((Uri)src, columns, null, null, null);											
						cursor.moveToFirst();
						
						//check if there is orientation flag.
						int mediaOrientation = cursor.getInt(0);													
						if(mediaOrientation != 0){
							
							hasOrientation = true;
							angle = mediaOrientation;							
						}
												
						cursor.close();
										
						//populate raw image data byte array				
						BufferedInputStream da = new BufferedInputStream(getContentResolver().openInputStream((Uri)src));
						picData = PageLoader.readBytes(da);
						da.close();
					}
					catch(Exception e){
						uploadingProfilePhoto = false;
						spd.dismiss();
						return null;
					}
				}
					
				if(hasOrientation){
				
					try{
						
						BitmapDrawable drawable = new BitmapDrawable(getResources(), new ByteArrayInputStream(picData));
						float ratio = drawable.getBitmap().getWidth()/
								getResources().getDisplayMetrics().heightPixels;
											
						float factor = 3;
											
						//Scale the image.
						int w = (int)(drawable.getBitmap().getWidth() / factor);
						int h = (int)(drawable.getBitmap().getHeight() / factor);
									
						Bitmap bmap = Bitmap.createScaledBitmap(drawable.getBitmap(), w, h, false);
									
						//Create rotated bitmap.
						Matrix m = new Matrix();
						m.setRotate(angle);
						rbmap = Bitmap.createBitmap(bmap, 0, 0, w, h, m, false);
																																																													
						//populate raw image data byte array				
						ByteArrayOutputStream barr = new ByteArrayOutputStream();
						rbmap.compress(Bitmap.CompressFormat.JPEG, 100, barr);
						picData = barr.toByteArray();						
					}
					catch(OutOfMemoryError e){}
					catch(Exception e){}								
				}
						
				//set up variables for uploading image data to server.
				String boundaryStr = UUID.randomUUID().toString();					
				String urlStr = "https://images.photoshare.example/membersNew/addMemberPhotoIphone.aspx";			
				String bodyPrefixStr = "\r\n--"+String.format("%s", boundaryStr)+"\r\n"+
					"Content-Disposition: form-data; name=\"UploadFile1\"; filename=\"ipupimg.jpg\" "+"\r\n"+
					"Content-Type: image/jpeg"+"\r\n\r\n";
					
				String bodySuffixStr = "\r\n--"+String.format("%s", boundaryStr)+"\r\n"+							
					"Content-Disposition: form-data; name=\"a\""+"\r\n\r\n"+
					mswStr+"\r\n"+
					"--"+String.format("%s", boundaryStr)+"\r\n"+
					"Content-Disposition: form-data; name=\"b\""+"\r\n\r\n"+
					mcStr+"\r\n"+
					"--"+String.format("%s", boundaryStr)+"--\r\n\r\n";
					
				//Upload the data.
				try{
								    
				    //progress stuff.
					int buffBeg;	
					int maxVal = spd.getMax();
					int buffSize = bodyPrefixStr.getBytes().length+picData.length+bodySuffixStr.getBytes().length;
					int i, j;
					
					int BUFFER = 256;    						
					// The image is written in 256-byte chunks for progress updates, e.g. 1000
					// bytes make 3 chunks and a 232-byte remainder.
					int chunkCount = (picData.length / BUFFER);
					int remainder = (picData.length % BUFFER);
										   
				    HttpURLConnection hc = (HttpURLConnection)(new URL(urlStr)).openConnection();
				    hc.setRequestMethod("POST");
				    hc.setRequestProperty("Content-Type", "multipart/form-data; boundary=\""+boundaryStr+"\"");
				    hc.setDoInput(true);
				    hc.setDoOutput(true);				    
				    // Chunked streaming sends the body without buffering it to learn its length; 0
				    // picks the default chunk size.
				    hc.setChunkedStreamingMode(0);				    
				    					    					    
				    //send the data.
				    OutputStream outputStream = new BufferedOutputStream(hc.getOutputStream());
				    
				    buffBeg = j = 0;					
				    outputStream.write(bodyPrefixStr.getBytes());
				    j += bodyPrefixStr.getBytes().length;
				    
				    //progress bar thing.
				    spd.setProgress((int)((float)j / buffSize * maxVal));
				    
			    	for(i = 0; i < chunkCount; i++){
			    				
			    		outputStream.write(picData, buffBeg + (i * BUFFER), BUFFER);
			    		j += BUFFER;
			    			    		
			    		//progress bar thing.
			    		spd.setProgress((int)((float)j / buffSize * maxVal));
			    	}
			    			
			    	if(remainder != 0){
			    		    		
			    		outputStream.write(picData, (buffBeg + (i * BUFFER)), remainder);
			    		j += remainder;
			    			    		
			    		//progress bar thing.
			    		spd.setProgress((int)((float)j / buffSize * maxVal));
			    	}
					
				    outputStream.write(bodySuffixStr.getBytes());
				    j += bodySuffixStr.getBytes().length;
				    
				    //progress bar thing.
				    spd.setProgress((int)((float)j / buffSize * maxVal));
				    
				    outputStream.flush();
				    outputStream.close();
				    
				    //receive the data.
				    if (hc.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException(hc.getResponseMessage());					    
				    hc.disconnect();
				    
				    //all done we can dismiss the spinner now.
				    uploadingProfilePhoto = false;
				    
				    spd.dismiss();					    
				    
				    // The web view is reloaded after 500 ms, and counterPics goes up by one so the
				    // limit check stays in step.
				    mainView.postDelayed(new Runnable(){
						@Override
						public void run() {
							
							//reload the profile page.
							WebView wv = (WebView)findViewById(R.id.modalWebViewContent);
							wv.reload();
						}				
					}, 500);
				    
				    //update the data in the personalDataLoader.
			        String counterPics = String.format("%d", 
			        		Integer.parseInt((String)personalData.getData(0, "counterPics")) + 1);
			        personalData.setData(0, "counterPics", counterPics);				    
				}
				catch(Exception e){
					uploadingProfilePhoto = false;
					spd.dismiss();
					return null;
				}
				
				return null;
			}
		};
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Runs when the one-shot flag is set or a view calls it. Without profile data a thread waits
	 * for it, checking once a second, and then calls this method again on the main thread; with no
	 * photos the upload alert is queued.
	 */
	public void missingPhotoAlert(View v){		
						
		if(checkMissingPhoto || v != null){																					
						
			if(personalData == null){
				
				final Handler retryHandler = new Handler(){			
					
					@Override
					public void dispatchMessage(Message msg) {	
						
						missingPhotoAlert(v);
					}
				};
				
				Thread updateThread = new Thread(){
				
					@Override
					public void run() {
						
						synchronized(this){
							
							while(personalData == null){
								
								try {
									wait(1000);
								}
								catch(InterruptedException e){
									
									e.printStackTrace();
								}
							}					        									
							
							retryHandler.sendEmptyMessageDelayed(0, 1000);
						}
					}					
				};
				
				updateThread.start();
			}
			else{
				
				try{
							
					// A positive count means photos exist, so the flag stays set; a count of 0 or
					// text that does not parse goes on to queue the alert.
					if(Integer.parseInt((String)personalData.getData(0, "counterPics")) > 0)
						return;
				}
				catch(Exception e){}				
						
				checkMissingPhoto = false;
				
				AtrafTopBarAlert tba = (AtrafTopBarAlert)findViewById(R.id.topbaralert);
				tba.addItem(null, atst.get("general:upload"), atst.get("general:uploadimgreq"), 
						Color.rgb(61, 101, 135), new Runnable(){
				
					@Override
					public void run() {
						
						openProfilePhotos(null);
						manageUserPhotos("selectionDialog");
					}				
				});					
			}								
		}
	}
	
	/*
	 * Sound alerts.
	 */
	public static void playSound(Context context, String key){
		
		if(key.contains("loadSounds")){
			
			soundPool = new SoundPool(soundsMap.size(), AudioManager.STREAM_RING, 0);
			Iterator it = soundsMap.keySet().iterator();
		
			while(it.hasNext()){
			
				String mKey = (String)it.next();
				// Changing the value of a key already in the map is not a structural change, so
				// the key iteration can go on.
				int soundID = soundPool.load(context, soundsMap.get(mKey), 1);
				soundsMap.put(mKey, soundID);
			}
		} 
		else if(key.contains("unloadSounds")){
			
			Iterator it = soundsMap.keySet().iterator();
			
			while(it.hasNext()){
				
				String mKey = (String)it.next();											
				soundPool.unload(soundsMap.get(mKey));				
			}
			
			soundPool.release();
		}
		else if(soundAlertFlag){
		
			AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
			float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
			// Follows the ringer volume as a fraction, e.g. level 5 of 7 plays at about 0.71 in
			// both channels.
			float volume = actualVolume / maxVolume;	
	    					
			//play the sound, its volume also dependent on your usage of the ringtone volume
			soundPool.play(soundsMap.get(key), volume, volume, 100, 0, 1f);
		}
	}
	
	/**
	 * Draws a filled rounded rectangle the size of the view, inset by the dp margins. The corner
	 * radius comes from an Integer tag stored under the view's own id or, without one, equals the
	 * height, e.g. 200×60 px with no margins gives radius 60. A view of zero size makes bitmap
	 * creation fail and returns null.
	 */
	public static Drawable rcButton(View v, int rgb, int marginw, int marginh) {		
		
		try{							
			
			Drawable drawable = null;									
			int mw = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginw, v.getResources().getDisplayMetrics());
			int mh = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginh, v.getResources().getDisplayMetrics());
										
			int w = v.getWidth() - (mw * 2);
			int h = v.getHeight() - (mh * 2);
			
			int cornerRadius = -1;
			if(v.getId() != View.NO_ID && v.getTag(v.getId()) != null){
				
				cornerRadius = (Integer)v.getTag(v.getId());				
			}	
										
			drawable = new BitmapDrawable(v.getContext().getResources(),
					Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
				
			drawable.setBounds(0, 0, v.getWidth(), v.getHeight());
			Canvas c = new Canvas(((BitmapDrawable)drawable).getBitmap());
			Paint p = new Paint();
			p.setColor(rgb);		
			
			c.drawRoundRect(new RectF(mw, mh, mw + w, mh + h), (cornerRadius > -1 ? cornerRadius : h), (cornerRadius > -1 ? cornerRadius : h), p);									
								
			return drawable;
		}
		catch(Exception e){}
		
		return null;
	}
	
	public static String decodeHtmltoUTF8(String html){
		
		if(html == null) return null;
		
		String emoString = new String(html);		
		String modString = new String(html);
		boolean isNumberFormatException = false;
		
		// Splitting on entities leaves the plain text pieces, which are then blanked out of a copy
		// so only the entities remain.
		String[] arr = html.split("&#[0-9]+;?");
		for(String res : arr){
			
			if(res.trim().length() > 0){			
				
				emoString = emoString.replace(res, " ");		
			}
		}			
		
		// Nothing left means no entities, so the input is returned as it is.
		if(emoString.trim().length() == 0) return html;
						
		// Example: "a&#233;b" leaves " &#233; ", which becomes "233" once &, # and ; are turned
		// into spaces; the code encodes it and the result is "aéb".
		arr = emoString.replace("&", " ").replace("#", " ").replace(";", " ").trim().split(" ");
		for(String res : arr){
			
			if(res.trim().length() > 0){
								
				isNumberFormatException = false;
				
				int code = 0;
				try{
					
					code = Integer.valueOf(res.trim());
				}
				catch(NumberFormatException e){
					
					isNumberFormatException = true;
				}
							
				// Tokens that are not numbers are skipped; each number replaces both "&#N;" and
				// "&#N" in the output.
				if(!isNumberFormatException){
				
					int size = 0;
		
					// Manual UTF-8 encoding of the decimal code. For example, &#233; is in
					// 0x80–0x7FF and becomes the two bytes 0xC3 0xA9, which is "é". Codes above
					// 0x1FFFFF keep size 0, so their entity is replaced by an empty string.
					if(code >= 0x0000 && code <= 0x007f)
						size = 1;
					else if(code >= 0x0080 && code <= 0x07ff)
						size = 2;
					else if(code >= 0x0800 && code <= 0xffff)
						size = 3;
					else if(code >= 0x10000 && code <= 0x1fffff)
						size = 4;
					
					byte[] utf8Arr = new byte[size];			
					
					if(size == 1){
						  
						//1 byte.
						utf8Arr[0] = (byte)(code & 0x7f);
					}
					else if(size == 2){
					  				  					  				  				  
						//2 byte.
						utf8Arr[0] = (byte)(0xc0 | ((code >> 6) & 0x1f));
						utf8Arr[1] = (byte)(0x80 | (code & 0x3f));
					}
					else if(size == 3){
					  				  					  				  
						//3 byte.
						utf8Arr[0] = (byte)(0xe0 | ((code >> 12) & 0xf));
						utf8Arr[1] = (byte)(0x80 | ((code >> 6) & 0x3f));
						utf8Arr[2] = (byte)(0x80 | (code & 0x3f));
					}
					else if(size == 4){
					  				  					  				  				  				
						//4 byte.
						utf8Arr[0] = (byte)(0xf0 | ((code >> 18) & 7));
						utf8Arr[1] = (byte)(0x80 | ((code >> 12) & 0x3f));
						utf8Arr[2] = (byte)(0x80 | ((code >> 6) & 0x3f));
						utf8Arr[3] = (byte)(0x80 | (code & 0x3f));						
					}						
					
					try{
						
						String convStr = new String(utf8Arr, "UTF-8");
						modString = modString.replace("&#"+res+";", convStr).replace("&#"+res, convStr);
						
					}
					catch(UnsupportedEncodingException e){}
				}
			}
		}
		
		return modString;
	}

	@Override
	public void setParams(HashMap<String, Object> params) {
				
		
	}

	@Override
	public HashMap<String, Object> getParams_2() {
	
		
		return null;
	}

	@Override
	public void addFooterView(View footerView) {
		
		
	}
	
	@Override
	public void doneParsing(PageLoader aPageLoader) {
		
		dataCache.put(Integer.valueOf(selectedScreenId), aPageLoader);		
	}

	/**
	 * Stores a loader under a key the caller chooses.
	 */
	public void doneParsing(Integer aKey, PageLoader aPageLoader) {
		
		dataCache.put(aKey, aPageLoader);
	}
		
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
	}

    /**
     * Flag -1 shows a "soon" image, and flag 0 shows an info image whose confirm button sets the
     * flag to 1 and opens the view again; any other value checks the camera permission and opens
     * the AR view.
     */
    public void openAtrafAR360(View sender) {

        if(show360Flag == -1 || show360Flag == 0) {
            try {
                boolean isEng = currentLanguage.compareTo("EN") == 0;

                FrameLayout mainFrameLayout = new FrameLayout(this);
                mainFrameLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                mainFrameLayout.setClickable(true);

                ImageView com360 = new ImageView(this);
                com360.setLayoutParams(mainFrameLayout.getLayoutParams());
                com360.setClickable(true);
                com360.setScaleType(ImageView.ScaleType.CENTER_CROP);
                com360.setImageResource(show360Flag == -1 ? (isEng ? R.drawable.soon360_en : R.drawable.soon360) : (isEng ? R.drawable.info360_en : R.drawable.info360));
                mainFrameLayout.addView(com360);

                if(show360Flag == 0) {
                    ImageView confirmBttn = new ImageView(this);
                    confirmBttn.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics())));
                    confirmBttn.setClickable(true);
                    confirmBttn.setImageResource(isEng ? R.drawable.confirmb360_en : R.drawable.confirmb360);
                    confirmBttn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    ((FrameLayout.LayoutParams) confirmBttn.getLayoutParams()).gravity = Gravity.BOTTOM;
                    ((FrameLayout.LayoutParams) confirmBttn.getLayoutParams()).bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());
                    confirmBttn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            show360Flag = 1;
                            closeModalView(null);
                            openAtrafAR360(null);
                        }
                    });
                    mainFrameLayout.addView(confirmBttn);
                }

                addContentView(mainFrameLayout, mainFrameLayout.getLayoutParams());
            } catch (Exception e) {
            }
        }
        else { //Normal Process
            // A new AtrafAR360View is passed only so checkCameraPermission picks the AR request
            // code.
            if(checkCameraPermission(new AtrafAR360View(this)))
                AtrafAR360View.show(this);
        }
    }

    public interface MyProviderListener {

        void OnProviderEnabled(String provider);

        void OnProviderDisabled(String provider);
    }

    /**
     * Registered for the local "newMessage" broadcast. It keeps open chat views with the newest
     * last, so pickedPhoto and getTopActiveChatView need at least one registered view.
     */
    public class NewMessageReceiver extends BroadcastReceiver {

        private ArrayList<AtrafChatView> activeChatViews = new ArrayList<AtrafChatView>();

        public void registerActiveChatView(AtrafChatView activeChatView) {
            activeChatViews.add(activeChatView);
        }

        public void unregisterActiveChatView(AtrafChatView chatView) {
            activeChatViews.remove(chatView);
        }

        public void pickedPhoto(Uri photoUri) {
            activeChatViews.get(activeChatViews.size() - 1).onManagerDone(photoUri, 0);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast refreshes the badge, plays the message sound and reloads every open
            // chat with the intent's title extra.
            CheckMessages(0);
            playSound(AtrafMain.this, "newMsg");
            for (int i = 0; i < activeChatViews.size(); i++)
                activeChatViews.get(i).LoadChatView((String) intent.getCharSequenceExtra("title"));
        }

        public AtrafChatView getTopActiveChatView() {
            return activeChatViews.get(activeChatViews.size() - 1);
        }
    }

    @SuppressWarnings("serial")
    public class MyHashMap extends HashMap<String, Drawable> {

        public MyHashMap() {
            super();
        }

        public MyHashMap(int capacity) {
            super(capacity);
        }

        public MyHashMap(int capacity, float loadFactor) {
            super(capacity, loadFactor);
        }

        @Override
        public Drawable put(String key, Drawable value) {
            if (this.keySet().size() > 400)
                super.clear();

            return super.put(key, value);
        }
    }

    /**
     * Animates modal views in and out with 100 ms fade and scale sets pivoting on the screen
     * centre. Views tagged "photoSwipeView" are added or removed without animation, and closing
     * removes the top child when the close animation ends.
     */
    class AtrafAnimationHandler extends Handler implements Animation.AnimationListener {

        AnimationSet addViewAnimSet = null, closeViewAnimSet = null;

        public AtrafAnimationHandler() {
            // The pivot is the display centre, e.g. 540 px on a 1080 px wide screen.
            float px = getWindowManager().getDefaultDisplay().getWidth() / 2.0f;
            float py = getWindowManager().getDefaultDisplay().getHeight() / 2.0f;

            //...........add View Animation Set.................
            addViewAnimSet = new AnimationSet(true);
            addViewAnimSet.setInterpolator(new LinearInterpolator());
            AlphaAnimation appearAlphaAnimation = new AlphaAnimation(0.5f, 1.0f);
            ScaleAnimation appearScaleAnimation = new ScaleAnimation(0.7f, 1, 0.7f, 1, px, py);
            addViewAnimSet.setDuration(100);
            addViewAnimSet.addAnimation(appearAlphaAnimation);
            addViewAnimSet.addAnimation(appearScaleAnimation);

            //...........close View Animation Set................
            closeViewAnimSet = new AnimationSet(true);
            closeViewAnimSet.setInterpolator(new LinearInterpolator());
            AlphaAnimation disappearAlphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            ScaleAnimation disappearScaleAnimation = new ScaleAnimation(1, 0.7f, 1, 0.7f, px, py);
            closeViewAnimSet.setDuration(100);
            closeViewAnimSet.addAnimation(disappearAlphaAnimation);
            closeViewAnimSet.addAnimation(disappearScaleAnimation);
            closeViewAnimSet.setAnimationListener(this);
        }

        public void addViewAnimation(View v, ViewGroup.LayoutParams layoutParams) {
            if ((v.getTag() != null && ((String) v.getTag()).compareTo("photoSwipeView") == 0))
                AtrafMain.super.addContentView(v, layoutParams);
            else {
                // The add goes through the handler as message 1, so it runs on the handler's
                // thread, which is the main thread it was created on in initAtrafComponents.
                Message msg = new Message();
                msg.what = 1;
                msg.obj = new Object[]{v, layoutParams};
                sendMessage(msg);
            }
        }

        public void closeViewAnimation() {
            ViewGroup vp = (ViewGroup) (mainView.getParent());
            View v = vp.getChildAt(vp.getChildCount() - 1);
            if (v.getTag() != null && ((String) v.getTag()).compareTo("photoSwipeView") == 0)
                vp.removeViewAt(vp.getChildCount() - 1);
            else {
                Message msg = new Message();
                msg.what = 0;
                sendMessage(msg);
            }
        }

        @Override
        public void dispatchMessage(Message msg) {
            if (msg.what == 1) {
                View v = (View) ((Object[]) msg.obj)[0];
                ViewGroup.LayoutParams layoutParams = (ViewGroup.LayoutParams) ((Object[]) msg.obj)[1];
                // The shared sets are cancelled and reset before each use so a running animation
                // starts over.
                addViewAnimSet.cancel();
                addViewAnimSet.reset();
                v.startAnimation(addViewAnimSet);
                // Calls the Activity's own addContentView, bypassing this class's override, so the
                // alpha-0 start and keyboard hiding are skipped.
                AtrafMain.super.addContentView(v, layoutParams);
            } else if (msg.what == 0) {
                ViewGroup vp = (ViewGroup) (mainView.getParent());
                closeViewAnimSet.cancel();
                closeViewAnimSet.reset();
                View v = vp.getChildAt(vp.getChildCount() - 1);
                v.startAnimation(closeViewAnimSet);
            } else if (msg.what == 40) {
                ViewGroup vp = (ViewGroup) (mainView.getParent());
                View v = vp.getChildAt(vp.getChildCount() - 1);
                v.setDrawingCacheEnabled(false);
                showLoadingIndicator(false);
            }
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            ViewGroup vp = (ViewGroup) (mainView.getParent());
            vp.removeViewAt(vp.getChildCount() - 1);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
    
}
