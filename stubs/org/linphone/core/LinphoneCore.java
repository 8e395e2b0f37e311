package org.linphone.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Linphone's LinphoneCore. No SIP stack, audio or network: it keeps the account the
 * app configures (proxy configs, auth info) and runs calls as a state machine, telling the
 * registered listeners each change. An outgoing call goes OutgoingInit, OutgoingProgress and, when
 * the doorbell answers RING_MS later, Connected and StreamsRunning; receiveCall is the doorbell
 * calling in (IncomingReceived); acceptCall connects it; terminateCall ends a call (CallEnd).
 * Its methods run on the main thread, as the app calls them.
 */
public class LinphoneCore {

    public enum AuthMethod {}

    public enum RegistrationState { RegistrationOk, RegistrationCleared, RegistrationFailed }

    public enum GlobalState {}

    public enum LogCollectionUploadState {}

    public enum RemoteProvisioningState {}

    public enum EcCalibratorStatus {}

    /** How long the called doorbell rings before it answers. */
    public static final long RING_MS = 1000;

    private final List<LinphoneCoreListener> listeners = new CopyOnWriteArrayList<>();
    private final List<LinphoneCall> calls = new ArrayList<>();
    private final List<LinphoneProxyConfig> proxies = new ArrayList<>();
    private final List<LinphoneAuthInfo> auths = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final StringBuilder dtmfs = new StringBuilder();
    private LinphoneProxyConfig defaultProxy;
    private boolean speaker;

    public void addListener(LinphoneCoreListener listener) {
        listeners.add(listener);
    }

    public void removeListener(LinphoneCoreListener listener) {
        listeners.remove(listener);
    }

    public LinphoneProxyConfig createProxyConfig() {
        return new LinphoneProxyConfig(this);
    }

    public void addProxyConfig(LinphoneProxyConfig cfg) throws LinphoneCoreException {
        if (cfg.identity == null) {
            throw new LinphoneCoreException("Proxy config without identity");
        }
        proxies.add(cfg);
        refreshRegistration(cfg);
    }

    public void addAuthInfo(LinphoneAuthInfo info) {
        auths.add(info);
        for (LinphoneProxyConfig cfg : proxies) {
            refreshRegistration(cfg);
        }
    }

    public void setDefaultProxyConfig(LinphoneProxyConfig cfg) {
        defaultProxy = cfg;
    }

    public LinphoneProxyConfig getDefaultProxyConfig() {
        return defaultProxy;
    }

    public int getProxyCount() {
        return proxies.size();
    }

    public LinphoneProxyConfig[] getProxyConfigList() {
        return proxies.toArray(new LinphoneProxyConfig[0]);
    }

    /** A held config is registered while registering is on and an auth info matches its user and domain. */
    void refreshRegistration(LinphoneProxyConfig cfg) {
        if (!proxies.contains(cfg)) {
            return;
        }
        boolean credentials = false;
        for (LinphoneAuthInfo info : auths) {
            credentials |= cfg.identity.getUserName().equals(info.username)
                    && (info.domain == null || info.domain.equals(cfg.identity.getDomain()));
        }
        cfg.registered = cfg.registerEnabled && credentials;
        // Listeners get this state at once, inside the call that changed the config. Linphone
        // reports registration states later, from iterate(), after the server answers.
        RegistrationState state = cfg.registered ? RegistrationState.RegistrationOk
                : cfg.registerEnabled ? RegistrationState.RegistrationFailed : RegistrationState.RegistrationCleared;
        for (LinphoneCoreListener l : listeners) {
            l.registrationState(this, cfg, state, state.name());
        }
    }

    /** Places a call to "sip:user@domain"; an address without user or domain fails with Error. */
    public LinphoneCall invite(String to) {
        final LinphoneCall call = new LinphoneCall(new LinphoneAddress(to), false);
        calls.add(call);
        setState(call, LinphoneCall.State.OutgoingInit);
        if (call.getRemoteAddress().getUserName().isEmpty() || call.getRemoteAddress().getDomain().isEmpty()) {
            calls.remove(call);
            setState(call, LinphoneCall.State.Error);
            return call;
        }
        setState(call, LinphoneCall.State.OutgoingProgress);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (call.state == LinphoneCall.State.OutgoingProgress) {
                    setState(call, LinphoneCall.State.Connected);
                    setState(call, LinphoneCall.State.StreamsRunning);
                }
            }
        }, RING_MS);
        return call;
    }

    /** The doorbell "sip:user@domain" (or just its user name) calls in. */
    public LinphoneCall receiveCall(String from) {
        LinphoneCall call = new LinphoneCall(new LinphoneAddress(from), true);
        calls.add(call);
        setState(call, LinphoneCall.State.IncomingReceived);
        return call;
    }

    public void acceptCall(LinphoneCall call) throws LinphoneCoreException {
        if (call == null || call.state != LinphoneCall.State.IncomingReceived) {
            throw new LinphoneCoreException("No incoming call to accept");
        }
        setState(call, LinphoneCall.State.Connected);
        setState(call, LinphoneCall.State.StreamsRunning);
    }

    public LinphoneCallParams createCallParams(LinphoneCall call) {
        return call == null ? new LinphoneCallParams() : call.getCurrentParamsCopy();
    }

    public void terminateCall(LinphoneCall call) {
        if (call != null && calls.remove(call)) {
            setState(call, LinphoneCall.State.CallEnd);
        }
    }

    public void terminateAllCalls() {
        for (LinphoneCall call : getCalls()) {
            terminateCall(call);
        }
    }

    /** The stand-in makes no conferences. */
    public boolean isInConference() {
        return false;
    }

    /**
     * Does nothing here. Linphone's version ends the running conference.
     */
    public void terminateConference() {
    }

    public LinphoneCall[] getCalls() {
        return calls.toArray(new LinphoneCall[0]);
    }

    public int getCallsNb() {
        return calls.size();
    }

    /** The latest call still going on. */
    public LinphoneCall getCurrentCall() {
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    public boolean isIncall() {
        for (LinphoneCall call : calls) {
            if (call.state == LinphoneCall.State.Connected || call.state == LinphoneCall.State.StreamsRunning) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the flag changes here. Linphone's version also moves the call audio to the loudspeaker.
     */
    public void enableSpeaker(boolean enable) {
        speaker = enable;
    }

    public boolean isSpeakerEnabled() {
        return speaker;
    }

    /** No audio: the local tone is not played. */
    public void playDtmf(char number, int duration) {
    }

    public void stopDtmf() {
    }

    /** Sends a digit to the remote of a connected call; the stand-in keeps what the remote received. */
    public void sendDtmf(char number) {
        if (isIncall()) {
            dtmfs.append(number);
        }
    }

    /** The digits the remote ends received, in order. */
    public String getSentDtmfs() {
        return dtmfs.toString();
    }

    /** Ends every call; the manager calls it when it is destroyed. */
    public void destroy() {
        terminateAllCalls();
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
    }

    /**
     * Listeners hear each state before the caller returns, on the caller's thread. Linphone
     * reports call states later, from its iterate() loop.
     */
    private void setState(LinphoneCall call, LinphoneCall.State state) {
        call.state = state;
        for (LinphoneCoreListener l : listeners) {
            l.callState(this, call, state, state.name());
        }
    }
}
