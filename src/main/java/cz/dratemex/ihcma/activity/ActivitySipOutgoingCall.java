/*
 * Shows the outgoing SIP call screen for a doorbell, places the call and hands off to the in-call
 * screen once the call connects. onCreate reads the SIP address from the intent and looks up the
 * doorbell to get its display name. If the Linphone manager is alive, initCall registers a
 * broadcast receiver and starts the call. Progress arrives two ways: from the core listener,
 * attached in onResume and detached in onPause, and from that receiver. Either one opens
 * ActivitySipInCall on Connected and finishes; the hang-up button ends the call through denyCall.
 */
package cz.dratemex.ihcma.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.provider.DoorbellMeta;

import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;

public class ActivitySipOutgoingCall extends Activity implements View.OnClickListener {

    private LinphoneCall mCall;

    private LinphoneCoreListenerBase mListener;

    /**
     * SIP address from the starting intent; both hand-off paths pass the same value to the in-call
     * screen under the same extra key.
     */
    private String address;

    // Window flags to show the call over the lock screen
    private int flags;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sip_outgoing_call);
        findViewById(R.id.sipIncomingCallDeniedBtn).setOnClickListener(this);

        // Show over the lock screen and dismiss the keyguard
        flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        // Added before any call starts, so the screen appears over the lock screen; the receiver
        // clears the same two flags on Error or CallEnd.
        getWindow().addFlags(flags);

        mListener = new LinphoneCoreListenerBase(){
            @Override
            public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String msg) {
                // Checked before the state itself: any callback that arrives when the core holds
                // zero calls closes the screen, whatever the reported state.
                if (LinphoneManager.getLc().getCallsNb() == 0) {
                    finish();
                    return;
                }
                if (state == LinphoneCall.State.Connected) {
                    Intent intSipInCall = new Intent(getApplicationContext(), ActivitySipInCall.class);
                    // On this path the in-call screen is told to start with video off; the
                    // receiver path sends no video extra and uses plain startActivity.
                    intSipInCall.putExtra("VideoEnabled", false);

                    intSipInCall.putExtra("LinphoneService.INTENT_EXTRA_CALL_REQUEST", address);
                    intSipInCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intSipInCall.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityForResult(intSipInCall, 19);
                    // Unregistering here keeps the receiver from also opening the in-call screen
                    // for the same connected call.
                    unregisterReceiver(callReceiver);
                    finish();
                }
            }

        };

        address = getIntent().getStringExtra("LinphoneService.INTENT_EXTRA_CALL_REQUEST");
        // The doorbell record supplies both the displayed name and the SIP user name that initCall
        // dials.
        DoorbellMeta.Doorbell db = DoorbellMeta.getDoorbell(address);
        ((TextView)findViewById(R.id.sipIncomingCallName)).setText(db.name);

        // Without a live manager, no call is placed and no receiver is registered, so the screen
        // only shows the name until hang-up.
        if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null) {
            initCall(db);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The window's fullscreen flag is recomputed from the stored setting on every resume,
        // overriding whatever was set before.
        boolean isFullScreen = cz.dratemex.ihcma.SharedSettingsHelper.INSTANCE.getValueBoolean(getString(R.string.fullscreenKey));
        if (isFullScreen) {
            params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        getWindow().setAttributes(params);

        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            // Paired with removal in onPause, so core callbacks reach this screen only while it is
            // in the foreground.
            lc.addListener(mListener);
        }
    }

    @Override
    protected void onPause() {
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            lc.removeListener(mListener);
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sipIncomingCallDeniedBtn) {
            denyCall();
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled while the call is being set up
    }

    private void initCall(DoorbellMeta.Doorbell db){
        // Registered before the call is placed, so no state broadcast for this call is missed.
        registerReceiver(callReceiver, new IntentFilter("LinphoneService.INTENT_SERVICE_REQUEST"));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String sipServer = prefs.getString(getString(R.string.sipServerkey), "");

        // The callee URI is built as sip:<doorbell SIP name>@<server>; an empty stored server
        // leaves nothing after the at sign.
        LinphoneManager.getInstance().newOutgoingCall("sip:" +db.sipName+"@"+ sipServer, db.name);
    }

    private void denyCall() {
        // Each of the three unregister paths runs at most once, since the screen closes right
        // after. The receiver is not registered when the manager was destroyed on create.
        try {
            unregisterReceiver(callReceiver);
        } catch (IllegalArgumentException e) {
            // Receiver was never registered
        }
        LinphoneCore lc = LinphoneManager.getLc();
        LinphoneCall currentCall = lc.getCurrentCall();

        // Ends the current call if one exists, otherwise a running conference, otherwise every
        // call, and then closes the screen.
        if (currentCall != null) {
            lc.terminateCall(currentCall);
        } else if (lc.isInConference()) {
            lc.terminateConference();
        } else {
            lc.terminateAllCalls();
        }
        finish();
    }

    private BroadcastReceiver callReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The call state arrives as an int extra and is mapped back with fromInt; a missing
            // extra falls back to the given default.
            LinphoneCall.State state = LinphoneCall.State.fromInt(intent.getIntExtra("LinphoneService.INTENT_EXTRA_CALL_REQUEST_DATA",12));

            if (state == LinphoneCall.State.Error || state == LinphoneCall.State.CallEnd) {
                flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
                flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
                // The lock-screen flags added in onCreate are cleared before the screen closes on
                // Error or CallEnd; only Error also shows a toast.
                getWindow().clearFlags(flags);

                unregisterReceiver(callReceiver);
                if (state == LinphoneCall.State.Error) {
                    Toast.makeText(context, R.string.sipCallError, Toast.LENGTH_SHORT).show();
                }
                finish();
            }else if(state == LinphoneCall.State.Connected){

                Intent intSipInCall = new Intent(ActivitySipOutgoingCall.this, ActivitySipInCall.class);

                intSipInCall.putExtra("LinphoneService.INTENT_EXTRA_CALL_REQUEST", address);
                intSipInCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intSipInCall.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intSipInCall);
                unregisterReceiver(callReceiver);
                finish();
            }
        }
    };
}
