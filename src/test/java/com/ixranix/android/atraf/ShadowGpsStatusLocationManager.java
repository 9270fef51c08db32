package com.ixranix.android.atraf;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The host's LocationManager as a device has it for the app's targetSdkVersion: GpsStatus listeners are
 * refused only for apps that target above 30 (Robolectric refuses them by API level alone).
 */
@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {
	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > 30)
			return super.addGpsStatusListener(listener);
		return true;
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > 30)
			super.removeGpsStatusListener(listener);
	}
}
