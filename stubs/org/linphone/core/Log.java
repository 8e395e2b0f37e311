package org.linphone.core;

import android.text.TextUtils;

/** Stand-in for Linphone's Log: joins its arguments and writes them to Android's log under the tag "Linphone". */
public class Log {
    public static void e(Object... objects) {
        android.util.Log.e("Linphone", TextUtils.join(" ", objects));
    }

    public static void d(Object... objects) {
        android.util.Log.d("Linphone", TextUtils.join(" ", objects));
    }
}
