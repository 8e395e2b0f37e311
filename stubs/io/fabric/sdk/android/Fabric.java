package io.fabric.sdk.android;

import android.content.Context;

/** Stand-in for Fabric: with() takes the kits to start; the stand-in starts none and sends no report anywhere. */
public class Fabric {
    /**
     * This returns a new object on each call, unlike Fabric, which keeps one.
     */
    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
