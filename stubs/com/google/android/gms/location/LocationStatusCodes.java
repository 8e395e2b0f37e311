package com.google.android.gms.location;

/** Stand-in for Play services' LocationStatusCodes: the results of geofence requests. */
public class LocationStatusCodes {
    public static final int SUCCESS = 0;
    public static final int ERROR = 1;
}
