/*
 * Declares the callbacks that LinphoneCore hands to its listeners. An implementer must define
 * every one of them, and LinphoneCoreListenerBase does that with empty bodies so that a subclass
 * overrides only the events it needs.
 */
package org.linphone.core;

import java.nio.ByteBuffer;

/**
 * Stand-in for Linphone's LinphoneCoreListener: the events a core reports, as ActivityMain implements
 * them. The stand-in core reports callState and registrationState.
 */
public interface LinphoneCoreListener {
    void authInfoRequested(LinphoneCore lc, String realm, String username, String domain);
    void authenticationRequested(LinphoneCore lc, LinphoneAuthInfo authInfo, LinphoneCore.AuthMethod method);
    void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message);
    void show(LinphoneCore lc);
    void callStatsUpdated(LinphoneCore lc, LinphoneCall call, LinphoneCallStats stats);
    void callEncryptionChanged(LinphoneCore lc, LinphoneCall call, boolean encrypted, String authenticationToken);
    void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message);
    void newSubscriptionRequest(LinphoneCore lc, LinphoneFriend lf, String url);
    void notifyPresenceReceived(LinphoneCore lc, LinphoneFriend lf);
    void notifyReceived(LinphoneCore lc, LinphoneCall call, LinphoneAddress from, byte[] event);
    void notifyReceived(LinphoneCore lc, LinphoneEvent ev, String eventName, LinphoneContent content);
    void transferState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state);
    void infoReceived(LinphoneCore lc, LinphoneCall call, LinphoneInfoMessage info);
    void subscriptionStateChanged(LinphoneCore lc, LinphoneEvent ev, SubscriptionState state);
    void messageReceived(LinphoneCore lc, LinphoneChatRoom cr, LinphoneChatMessage message);
    void messageReceivedUnableToDecrypted(LinphoneCore lc, LinphoneChatRoom cr, LinphoneChatMessage message);
    void isComposingReceived(LinphoneCore lc, LinphoneChatRoom cr);
    void dtmfReceived(LinphoneCore lc, LinphoneCall call, int dtmf);
    void fileTransferProgressIndication(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, int progress);
    void fileTransferRecv(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, byte[] buffer, int size);
    int fileTransferSend(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, ByteBuffer buffer, int size);
    void globalState(LinphoneCore lc, LinphoneCore.GlobalState state, String message);
    void displayStatus(LinphoneCore lc, String message);
    void displayMessage(LinphoneCore lc, String message);
    void displayWarning(LinphoneCore lc, String message);
    void uploadProgressIndication(LinphoneCore lc, int offset, int total);
    void uploadStateChanged(LinphoneCore lc, LinphoneCore.LogCollectionUploadState state, String info);
    void friendListCreated(LinphoneCore lc, LinphoneFriendList list);
    void friendListRemoved(LinphoneCore lc, LinphoneFriendList list);
    void networkReachableChanged(LinphoneCore lc, boolean enable);
    void publishStateChanged(LinphoneCore lc, LinphoneEvent ev, PublishState state);
    void configuringStatus(LinphoneCore lc, LinphoneCore.RemoteProvisioningState state, String message);
    void ecCalibrationStatus(LinphoneCore lc, LinphoneCore.EcCalibratorStatus status, int delayMs, Object data);
}
