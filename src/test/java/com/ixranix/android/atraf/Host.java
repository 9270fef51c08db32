package com.ixranix.android.atraf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Does the host's part for a test or a start: creates the activity, answers the permission dialog, gives a position, runs the main looper. */
public class Host {
	public static double LAT = 32.0853, LON = 34.7818;

	public static <T extends Activity> T start(Class<T> cls) throws Exception {
		Site.start();
		freshProcess();
		ActivityController<T> c = Robolectric.buildActivity(cls).setup();
		last = c;
		return c.get();
	}

	/** Static state as a newly started process has it (the host keeps one process for all tests). */
	static ActivityController<?> last;

	static void freshProcess() throws Exception {
		// the earlier test's screens go, which stops their timers (a chat's poll would read on);
		// its looper is gone, so only the views' detach runs, then the host's own cleanup fails
		if (last != null && last.get().getWindow().getDecorView().isAttachedToWindow())
			try {
				last.get().getWindowManager().removeViewImmediate(last.get().getWindow().getDecorView());
			} catch (IllegalStateException e) {
			}
		last = null;
		AtrafWebView.type = AtrafWebView.url = AtrafWebView.screenTitle = null;
		AtrafMain.actionRequest = null;
		AtrafMain.isForeground = false;
		AtrafMain.atrafDataFile = "atrafdt";
		GCMIntentService.soundAlert = true;
		Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
		lbm.setAccessible(true);
		lbm.set(null, null);
	}

	/** Starts the app and logs in with nick and password (nick + "123" in the site's data) from the login screen; returns once Near me and the drawer are shown. */
	public static <T extends AtrafMain> T login(Class<T> cls, String nick) throws Exception {
		T a = start(cls);
		if (!settle(a, () -> a.findViewById(R.id.loginButton) != null, 20000))
			throw new AssertionError("no login screen: " + texts(a.getWindow().getDecorView()));
		((TextView) a.findViewById(R.id.userNameEdit)).setText(nick);
		((TextView) a.findViewById(R.id.passwordEditText)).setText(nick + "123");
		a.findViewById(R.id.loginButton).performClick();
		if (!settle(a, () -> a.findViewById(R.id.mainLayout) != null && a.personalData != null && a.findViewById(R.id.contentViews) != null
				&& ((ViewGroup) a.findViewById(R.id.contentViews)).getChildAt(0) instanceof AtrafCarpetView2
				&& ((ListView) a.findViewById(R.id.left_drawer)).getAdapter() != null, 20000))
			throw new AssertionError("no main screen: " + texts(a.getWindow().getDecorView()));
		return a;
	}

	/** Runs the main looper (and the app's background work) until cond holds; answers permission requests and gives the position meanwhile. */
	public static boolean settle(Activity a, BooleanSupplier cond, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			grantRequested(a);
			givePosition();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (cond.getAsBoolean())
				return true;
			Thread.sleep(20);
		}
		return cond.getAsBoolean();
	}

	public static void idle(Activity a, long ms) throws Exception {
		settle(a, () -> false, ms);
	}

	/** What the system permission dialog does when the user allows. */
	static ShadowActivity.PermissionsRequest answered;

	static void grantRequested(Activity a) {
		ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
		if (req != null && req != answered) {
			answered = req;
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(req.requestedPermissions);
			int[] results = new int[req.requestedPermissions.length];
			a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
		}
	}

	static void givePosition() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(LAT);
		l.setLongitude(LON);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
	}

	/** Runs the looper until the splash is gone and the screen stays the same for 2 s, then prints its texts and writes a PNG of the window. */
	public static void show(Activity a, String png) throws Exception {
		View root = a.getWindow().getDecorView();
		List<String> last = null;
		long stable = System.currentTimeMillis();
		for (long end = stable + 40000; System.currentTimeMillis() < end;) {
			settle(a, () -> false, 300);
			List<String> now = texts(root);
			if (!now.equals(last) || a.findViewById(R.id.splashscreen) != null) {
				last = now;
				stable = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - stable > 2000)
				break;
		}
		for (String t : last)
			System.out.println(t);
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("window written to " + png);
	}

	/** The first TextView (or button) under v showing text. */
	public static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	/** The visible texts of the window, top to bottom as laid out. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	static void collect(View v, List<String> out) {
		if (v == null || v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}
}
