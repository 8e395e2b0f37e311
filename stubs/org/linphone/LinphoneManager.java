package org.linphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneProxyConfig;

import cz.dratemex.ihcma.R;

/**
 * Stand-in for Linphone's LinphoneManager: LinphoneService creates it, it holds the stand-in core,
 * sets up the SIP account from the app's SIP preferences (name, password, server) and places and
 * accepts calls for the call screens. No audio or network.
 */
public class LinphoneManager {
    private static LinphoneManager instance;

    private final Context context;
    private final LinphoneCore lc = new LinphoneCore();

    private LinphoneManager(Context context) {
        this.context = context;
    }

    /**
     * Unlike Linphone's manager, which throws when one already exists, a second call here replaces
     * the instance.
     */
    static synchronized void createAndStart(Context context) {
        instance = new LinphoneManager(context.getApplicationContext());
        instance.storeAccount();
    }

    static synchronized void destroy() {
        if (instance != null) {
            instance.lc.destroy();
            instance = null;
        }
    }

    public static synchronized LinphoneManager getInstance() {
        if (instance == null) {
            throw new RuntimeException("Linphone Manager should be created before accessed");
        }
        return instance;
    }

    public static synchronized LinphoneCore getLc() {
        return getInstance().lc;
    }

    public static synchronized LinphoneCore getLcIfManagerNotDestroyedOrNull() {
        return instance == null ? null : instance.lc;
    }

    /** The account the SIP preferences give, registered through the core as the app's own storeAccount does. */
    private void storeAccount() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String name = prefs.getString(context.getString(R.string.sipNamekey), "");
        String server = prefs.getString(context.getString(R.string.sipServerkey), "");
        LinphoneProxyConfig cfg = lc.createProxyConfig();
        try {
            cfg.setIdentity("sip:" + name + "@" + server);
            lc.addProxyConfig(cfg);
        } catch (LinphoneCoreException e) {
            return;
        }
        lc.addAuthInfo(LinphoneCoreFactory.instance().createAuthInfo(name, null,
                prefs.getString(context.getString(R.string.sipPasswordkey), ""), null, null, server));
        lc.setDefaultProxyConfig(cfg);
    }

    /**
     * displayName is ignored here; Linphone's manager sets it on the address it calls.
     */
    public void newOutgoingCall(String to, String displayName) {
        lc.invite(to);
    }

    /**
     * params are ignored here, unlike Linphone's manager, which accepts the call with them.
     */
    public boolean acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) {
        try {
            lc.acceptCall(call);
            return true;
        } catch (LinphoneCoreException e) {
            return false;
        }
    }

    public void routeAudioToSpeaker() {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(true);
        lc.enableSpeaker(true);
    }

    public void routeAudioToReceiver() {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(false);
        lc.enableSpeaker(false);
    }
}
