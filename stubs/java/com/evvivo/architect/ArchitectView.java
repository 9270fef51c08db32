// Stand-in for the evvivo AR SDK's ArchitectView (the AR renderer and camera): a plain view that
// shows nothing. load(url) reports worldWasLoaded(url) to the registered listeners on the main
// looper; scripts given to callJavascript are recorded (getCalledJavascript); setLocation is kept
// (getLocation); openUrl(url) hands a url to the url listeners, as a tap in the world would.
// The lifecycle calls do nothing.
package com.evvivo.architect;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ArchitectView extends FrameLayout {
	public interface ArchitectWorldLoadedListener {
		void worldWasLoaded(String url);
		void worldLoadFailed(int errorCode, String description, String failingUrl);
	}

	public interface ArchitectUrlListener {
		boolean urlWasInvoked(String url);
	}

	ArrayList<ArchitectWorldLoadedListener> worldLoadedListeners = new ArrayList<ArchitectWorldLoadedListener>();
	ArrayList<ArchitectUrlListener> urlListeners = new ArrayList<ArchitectUrlListener>();
	ArrayList<String> calledJavascript = new ArrayList<String>();
	Location location;

	public ArchitectView(Context context) {
		super(context);
	}
	public ArchitectView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void onCreate(StartupConfiguration config) {
	}
	public void onPostCreate() {
	}
	public void onResume() {
	}
	public void onPause() {
	}
	public void onDestroy() {
	}

	public void registerWorldLoadedListener(ArchitectWorldLoadedListener listener) {
		worldLoadedListeners.add(listener);
	}
	public void registerUrlListener(ArchitectUrlListener listener) {
		urlListeners.add(listener);
	}

	public void load(final String url) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (ArchitectWorldLoadedListener listener : new ArrayList<ArchitectWorldLoadedListener>(worldLoadedListeners))
					listener.worldWasLoaded(url);
			}
		});
	}

	public void callJavascript(String js) {
		calledJavascript.add(js);
	}
	public List<String> getCalledJavascript() {
		return calledJavascript;
	}

	public void setLocation(double lat, double lon, float accuracy) {
		location = new Location("architect");
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(accuracy);
	}
	public Location getLocation() {
		return location;
	}

	public boolean openUrl(String url) {
		boolean handled = false;
		for (ArchitectUrlListener listener : new ArrayList<ArchitectUrlListener>(urlListeners))
			handled |= listener.urlWasInvoked(url);
		return handled;
	}
}
