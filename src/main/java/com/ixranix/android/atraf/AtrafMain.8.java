package com.ixranix.android.atraf;
import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import java.util.Timer;
import java.util.TimerTask;

public class AtrafMain extends Activity implements ComponentCallbacks, AtrafAbsListView.Methods {

	NewMessageReceiver msgReceiver;
	public static String actionRequest;
	public static boolean isForeground = false;
	public static String atrafDataFile = "atrafdt";
	public static BitmapDrawable backImgDrawable = null;
	public String gphoneTalken;
	public String forgotPswdURL;
	Handler thisHandler;
	public String mswStr;
	public String mcStr;
	public ViewGroup mainView;
	public boolean uploadingProfilePhoto = false;
	public RotateAnimation loaderAnimation;
	public static boolean noLayoutTransitionClass;
	private int locationCounter;
	private int runMode;
	private int ATRAF_CAMERA_PERMISSIONS_MP;
	private int ATRAF_CAMERA_PERMISSIONS_CV;
	private int ATRAF_CAMERA_PERMISSIONS_AR;
	public ViewGroup optionsMenu;

	/**
	 * Waits for a network before logging in. Message 5 starts the login and message 7 is sent on
	 * every offline poll.
	 */
	class LoginTimer {
		public Timer loginTimer;

		public LoginTimer() {
			if (checkNetworkConnection(true))
				thisHandler.sendEmptyMessage(5);
			else {
				loginTimer = new Timer();
				// Polls every 1000 ms, starting at once, until a network shows up.
				loginTimer.schedule(new TimerTask() {

					@Override
					public void run() {

						if (!checkNetworkConnection(false))
							thisHandler.sendEmptyMessage(7);
						else {
							// Stops polling first so message 5 is queued only once. The login then
							// runs 2000 ms after the network appears.
							loginTimer.cancel();
							thisHandler.sendEmptyMessageDelayed(5, 2000);
						}

					}
				}, 0, 1000);
			}
		}
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode, final Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 with data is a picked photo. Any other result clears
		// uploadingProfilePhoto so a later pick goes to the chat again.
		if (requestCode == 1 && data != null) {
			final AtrafPhotoManager photoManager = AtrafPhotoManager.showImagePreview(this, data.getData());

			final Intent fdata = data;

			// Posting with a delay of 0 runs the listener setup and the overlay add after the
			// current callback has finished.
			mainView.postDelayed(new Runnable() {
				@Override
				public void run() {
					photoManager.setOnManagerDone(new AtrafPhotoManager.Listener() {
						@Override
						public void onManagerDone(Object obj, int height) {
							// The same flag decides where the photo goes: the user's profile
							// photos or the current chat.
							if (uploadingProfilePhoto)
								manageUserPhotos(fdata.getData());
							else
								msgReceiver.pickedPhoto(fdata.getData());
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
		// Removes the notification with id 0 once the app is in front.
		nMgr.cancel(0);
		// Any exception here is swallowed so that actionRequest is still reset below.
		try {

			if (mainView != null && mainView.getParent() != null) {

				final Object topView = getTopViewObject();

				if (topView != null && topView.getClass() == AtrafAR360View.class)
					((AtrafAR360View) topView).onResume();

				ViewGroup vp = (ViewGroup) mainView.getParent();
				// Only the top screen is checked, and only a tag of exactly
				// "shouldReloadOnAppear=true" reloads its web view.
				if (vp.getChildCount() > 1 && vp.getChildAt(vp.getChildCount() - 1).getTag() != null
						&& ((String) vp.getChildAt(vp.getChildCount() - 1).getTag()).compareTo("shouldReloadOnAppear=true") == 0) {
					WebView webView = ((WebView) vp.getChildAt(vp.getChildCount() - 1).findViewById(R.id.modalWebViewContent));
					if (webView != null && checkNetworkConnection(true))
						webView.reload();
				}

				View msgScreen;
				if (vp.getChildCount() == 1 && (msgScreen = ((ViewGroup) findViewById(R.id.contentViews)).getChildAt(0)).getClass() == AtrafListView2.class
						&& ((AtrafListView2) msgScreen).getParams_2() != null && ((AtrafListView2) msgScreen).getParams_2().get("screenName") != null
						&& ((String) ((AtrafListView2) msgScreen).getParams_2().get("screenName")).compareTo("messages") == 0) {
					final AtrafListView2 fmsgScreen = (AtrafListView2) msgScreen;
					((AtrafListView2) msgScreen).postDelayed(new Runnable() {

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

				SharedPreferences sp = AtrafMain.this.getSharedPreferences(AtrafMain.atrafDataFile, 0);
				mswStr = sp.getString("mswStr", "");
				mcStr = sp.getString("mcStr", "");
				showLoadingIndicator(true);
				new LoginTimer();
			}

			// reopen the registration / forgot-password web view
			if (AtrafWebView.type != null && (AtrafWebView.type.compareTo("reg") == 0 || AtrafWebView.type.compareTo("forgot") == 0)) {
				Intent launchWebView = new Intent(this, AtrafWebView.class);
				this.startActivity(launchWebView);
			}

			// refresh the user's location only after the first location request has been made
			if ((actionRequest == "" || getIntent() != null) && locationCounter > 0 && mainView != null && findViewById(R.id.mainLayout) != null) {
				GetLatLon();
			}

			// reload the left menu after the profile photos action:
			if (actionRequest != null && actionRequest.compareTo("profilePhotos") == 0)
				setLeftSliderMenu(true);
		} catch (Exception e) {
		}

		// Clearing the request here means each actionRequest is handled by only one resume.
		actionRequest = "";

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * With runMode 0 a fixed token is used and the login runs at once. Otherwise a token kept in
	 * preferences is tried before the registrar's current id.
	 */
	public void getPushToken(final int loginOption) {

		if (runMode == 0) {
			gphoneTalken = "1234567890";
			login(loginOption);
		} else {

			GCMRegistrar.checkDevice(getApplicationContext());
			GCMRegistrar.checkManifest(getApplicationContext());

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
				// Polls every 1000 ms, after a first wait of 1000 ms, until the registration id is
				// non-empty. The timer thread then hands the login to thisHandler as message 8,
				// with loginOption in arg1.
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

	/**
	 * Returns null when registration has only just started or when any step throws. Callers must
	 * then ask again later.
	 */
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

	public static void showSegmentLoadingIndicator(View parent, boolean show) {

		ViewGroup container = (ViewGroup) parent.findViewById(R.id.segmentloadingindicator);
		if (container != null) {

			AnimationDrawable loadIndicator = (AnimationDrawable) ((ImageView) container.getChildAt(0)).getDrawable();
			if (loadIndicator == null) {
				// The indicator drawable is made only when the ImageView has none, so it is built
				// once per view.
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

	public void showLoadingIndicatorBlack(boolean show) {
		showLoadingIndicator(show);

		if (show) {
			View pbar = (View) findViewById(R.id.MyProgressBar);
			// Set after the show call, because a hide call puts the thinloader background back.
			pbar.setBackground(getResources().getDrawable(R.drawable.thinloaderblack));
		}

	}

	public void showLoadingIndicator(boolean show) {

		try {
			// 8 is View.GONE.
			int ishow = 8;
			if (show)
				ishow = View.VISIBLE;

			((View) findViewById(R.id.progressBar1)).setVisibility(View.GONE);
			View pbar = (View) findViewById(R.id.MyProgressBar);
			if (!show) {
				// Hiding always brings back the default background, which undoes the black
				// variant.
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
	 * Wi-Fi counts while still connecting. Mobile, Bluetooth and Ethernet count only once they are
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

		boolean retVal = isWifiConn || isMobileConn || isBluetoothConn || isEthernetConn;

		return retVal;
	}

	public void onConnectionFailed(ConnectionResult arg0) {
	}

	public void addContentView_original(View view, ViewGroup.LayoutParams params) {

		super.addContentView(view, params);

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

		// Hides the screen just below the new one unless the new view is the options menu. This
		// needs at least two children under mainView's parent.
		if (view != optionsMenu) {
			ViewGroup vp = (ViewGroup) mainView.getParent();
			vp.getChildAt(vp.getChildCount() - 2).setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {

		// Added views start fully transparent unless noLayoutTransitionClass is set.
		if (!noLayoutTransitionClass)
			view.setAlpha(0);
		super.addContentView(view, params);

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

	}

	public void forgotPassword(View v) {
		Intent launchWebView;
		try {
			launchWebView = new Intent(this, AtrafWebView.class);

			AtrafWebView.screenTitle = "";
			// These static fields must be set before the activity starts. While type stays "reg"
			// or "forgot", onResume opens the web view again.
			AtrafWebView.url = forgotPswdURL;
			AtrafWebView.type = "forgot";
			AtrafMain.this.startActivity(launchWebView);
		} catch (Exception e) {
			this.alert(e.toString());
		}

	}

	public static void setBackButtonImage(Context context, final Object obj) {

		// The arrow bitmap is built once and shared by every caller. Example: at density 2 it is
		// 76x76 px with insets of 30 and 18. The lines run from (46,18) to (30,38) and from
		// (30,38) to (46,58).
		if (AtrafMain.backImgDrawable == null) {

			final float dens = context.getResources().getDisplayMetrics().density;
			final float wh = 38 * dens;
			final float winset = 15 * dens;
			final float hinset = 9 * dens;
			float strokeWidth = (float) (3 * dens);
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
		// The classes must match exactly. Subclasses of ImageButton or ImageView are left
		// unchanged.
		if (obj.getClass() == ImageButton.class)
			((ImageButton) obj).setImageDrawable(backImgDrawable);
		else if (obj.getClass() == ImageView.class)
			((ImageView) obj).setImageDrawable(backImgDrawable);
	}

	/**
	 * True when the top two screens are a chat view and a modal web view, in either order. The
	 * context must be an AtrafMain.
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

	public boolean checkCameraPermission(Object src) {
		// requests the camera permission when it isn't granted yet; the request code tells the caller type

		try {
			boolean result = true;

			// Before API 23 permissions are granted at install time, so true is returned without
			// any check.
			if (Build.VERSION.SDK_INT < 23)
				return result;

			int reqCode;
			// The request code records which kind of view asked, so the permission result can be
			// sent back to it.
			if (src.getClass() == AtrafChatView.class)
				reqCode = ATRAF_CAMERA_PERMISSIONS_CV;
			else if (src.getClass() == AtrafAR360View.class)
				reqCode = ATRAF_CAMERA_PERMISSIONS_AR;
			else
				reqCode = ATRAF_CAMERA_PERMISSIONS_MP;

			if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				// False means a request has been made and the caller must wait for the result.
				// Storage permissions are asked for together with the camera.
				result = false;

				requestPermissions(new String[] { Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE }, reqCode);
			}

			return result;

		} catch (Error | Exception e) {

			// Any error, including an unexpected src, is reported as not granted.
			return false;

		}

	}

}
