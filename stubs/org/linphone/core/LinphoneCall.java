package org.linphone.core;

/**
 * Stand-in for Linphone's LinphoneCall: one call of the stand-in core, with the remote address and
 * the state the core moves it through. No media flows.
 */
public class LinphoneCall {

    /** Call states; each one's int value (its position here) travels in the service's broadcasts. */
    public enum State {
        Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia,
        Connected, StreamsRunning, Pausing, Paused, Resuming, Refered, Error, CallEnd, PausedByRemote,
        CallUpdatedByRemote;

        public static State fromInt(int value) {
            return values()[value];
        }

        public int value() {
            return ordinal();
        }
    }

    final boolean incoming;
    private final LinphoneAddress remote;
    State state = State.Idle;
    final LinphoneCallParams params = new LinphoneCallParams();

    LinphoneCall(LinphoneAddress remote, boolean incoming) {
        this.remote = remote;
        this.incoming = incoming;
    }

    public State getState() {
        return state;
    }

    public LinphoneAddress getRemoteAddress() {
        return remote;
    }

    public LinphoneCallParams getRemoteParams() {
        return params;
    }

    public LinphoneCallParams getCurrentParamsCopy() {
        LinphoneCallParams copy = new LinphoneCallParams();
        copy.lowBandwidth = params.lowBandwidth;
        copy.videoEnabled = params.videoEnabled;
        return copy;
    }

    /** No media is negotiated by the stand-in. */
    public boolean mediaInProgress() {
        return false;
    }
}
