package com.google.android.gms.common;

import android.content.Context;

/** Stand-in for Play services' GooglePlayServicesUtil: the stand-in services are part of the app, so they are always there. */
public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS here; Play services checks the installed services and may return another
        // code.
        return ConnectionResult.SUCCESS;
    }
}
