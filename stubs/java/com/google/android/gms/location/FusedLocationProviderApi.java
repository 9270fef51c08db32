// Stand-in for Google Play services location API (FusedLocationProviderApi): a small working
// replacement over Android's LocationManager. Updates come from the enabled gps and network
// providers, on the main looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;

public class FusedLocationProviderApi {
	static final String[] LAST_PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER };
	static final String[] UPDATE_PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
	HashMap<LocationListener, android.location.LocationListener> forwarders = new HashMap<LocationListener, android.location.LocationListener>();

	static LocationManager locationManager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public Location getLastLocation(GoogleApiClient client) {
		LocationManager locman = locationManager(client);
		// First non-null fix in gps, network, fused order; Play services gives its best recent fix
		// instead.
		for (String provider : LAST_PROVIDERS) {
			Location location = locman.getLastKnownLocation(provider);
			if (location != null)
				return location;
		}
		return null;
	}

	public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
		LocationManager locman = locationManager(client);
		android.location.LocationListener forwarder = forwarders.get(listener);
		if (forwarder == null) {
			forwarder = new android.location.LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					listener.onLocationChanged(location);
				}
			};
			forwarders.put(listener, forwarder);
		}
		// Only the request's interval is used; other settings are ignored, and providers disabled
		// at this call never report.
		for (String provider : UPDATE_PROVIDERS) {
			if (locman.isProviderEnabled(provider))
				locman.requestLocationUpdates(provider, request.interval, 0, forwarder, Looper.getMainLooper());
		}
	}

	public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		android.location.LocationListener forwarder = forwarders.remove(listener);
		if (forwarder != null)
			locationManager(client).removeUpdates(forwarder);
	}
}
