// Stand-in for Google Play services location LocationListener: the callback the fused
// location stand-in forwards Android location updates to.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
