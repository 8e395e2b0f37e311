package org.linphone;

import org.linphone.core.LinphoneCore;

/**
 * Stand-in for Linphone's LinphonePreferences: the account count of the stand-in core, the DTMF
 * mode the call screens choose (no transport, so no effect), and video settings (the stand-in carries no video, so off).
 */
public class LinphonePreferences {
    private static final LinphonePreferences INSTANCE = new LinphonePreferences();

    public static LinphonePreferences instance() {
        return INSTANCE;
    }

    public int getAccountCount() {
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        return lc == null ? 0 : lc.getProxyCount();
    }

    /** The stand-in has no transport, so the DTMF mode changes nothing. */
    public void sendDtmfsAsRfc2833(boolean use) {
    }

    public void sendDTMFsAsSipInfo(boolean use) {
    }

    public boolean shouldAutomaticallyAcceptVideoRequests() {
        return false;
    }

    public boolean isVideoEnabled() {
        return false;
    }
}
