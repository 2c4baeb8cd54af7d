/*
 * Stand-in for Google Play services' LocationListener (Play services needs Google's apps on the
 * device): gets the fixes that FusedLocationProviderClient passes on.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
