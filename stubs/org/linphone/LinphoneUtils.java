package org.linphone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

import java.util.Arrays;
import java.util.List;

/** Stand-in for Linphone's LinphoneUtils: the calls of a core, and whether the network is fast enough for full-bandwidth calls. */
public class LinphoneUtils {

    public static List<LinphoneCall> getLinphoneCalls(LinphoneCore lc) {
        return Arrays.asList(lc.getCalls());
    }

    /** Any connected network but a slow mobile one (below 3.5G). */
    public static boolean isHighBandwidthConnection(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // HSPA and older networks count as slow here; Linphone counts only EDGE, GPRS and iDEN as
        // slow.
        return info != null && info.isConnected() && (info.getType() != ConnectivityManager.TYPE_MOBILE
                || info.getSubtype() == TelephonyManager.NETWORK_TYPE_HSPAP || info.getSubtype() >= TelephonyManager.NETWORK_TYPE_LTE);
    }
}
