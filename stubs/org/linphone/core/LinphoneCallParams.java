package org.linphone.core;

/** Stand-in for Linphone's LinphoneCallParams: the media settings of a call; the stand-in carries no media, so video stays off. */
public class LinphoneCallParams {
    boolean lowBandwidth;
    boolean videoEnabled;

    public void enableLowBandwidth(boolean enable) {
        lowBandwidth = enable;
    }

    public boolean getVideoEnabled() {
        return videoEnabled;
    }
}
