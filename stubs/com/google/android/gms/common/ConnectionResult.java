package com.google.android.gms.common;

/** Stand-in for Play services' ConnectionResult: the outcome of connecting to the (stand-in) services. */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
