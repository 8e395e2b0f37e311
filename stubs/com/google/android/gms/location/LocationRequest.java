package com.google.android.gms.location;

/** Stand-in for Play services' LocationRequest: how long and how precisely LocationClient asks Android for fixes. */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long expirationDuration = Long.MAX_VALUE;
    int priority;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setExpirationDuration(long millis) {
        expirationDuration = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
