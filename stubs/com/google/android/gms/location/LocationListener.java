package com.google.android.gms.location;

import android.location.Location;

/** Stand-in for Play services' LocationListener: receives the fixes a LocationClient request brings. */
public interface LocationListener {
    void onLocationChanged(Location location);
}
