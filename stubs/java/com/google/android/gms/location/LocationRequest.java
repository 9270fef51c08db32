// Stand-in for Google Play services LocationRequest: holds the interval given to the fused
// location stand-in (the minimum time between updates). The priority is taken and not used:
// updates come from every enabled gps/network provider.
package com.google.android.gms.location;

public class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	long interval;

	public static LocationRequest create() {
		return new LocationRequest();
	}
	public LocationRequest setPriority(int priority) {
		return this;
	}
	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}
}
