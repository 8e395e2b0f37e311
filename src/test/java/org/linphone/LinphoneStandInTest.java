package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.activity.ActivitySipInCall;
import cz.dratemex.ihcma.activity.ActivitySipOutgoingCall;
import cz.dratemex.ihcma.provider.DoorbellMeta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LinphoneStandInTest {

    @Test
    public void callToDoorbellConnectsAndEnds() {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.sipNamekey), "phone")
                .putString(app.getString(R.string.sipPasswordkey), "secret")
                .putString(app.getString(R.string.sipServerkey), "sip.home")
                .commit();
        DoorbellMeta.Doorbell door = new DoorbellMeta.Doorbell();
        door.name = "Gate";
        door.sipName = "gate";
        door.type = DoorbellMeta.DoorbellType.iHC;
        door.deviceType = DoorbellMeta.DoorbellDeviceType.mobile;
        door.switchCode = "5";
        DoorbellMeta.saveDoorbell(door);
        ServiceController<LinphoneService> service = Robolectric.buildService(LinphoneService.class).create();
        assertTrue(LinphoneManager.getLc().getDefaultProxyConfig().isRegistered());

        ActivitySipOutgoingCall outgoing = Robolectric.buildActivity(ActivitySipOutgoingCall.class,
                new Intent(app, ActivitySipOutgoingCall.class).putExtra("LinphoneService.INTENT_EXTRA_CALL_REQUEST", "gate")).setup().get();
        LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
        assertEquals("gate", call.getRemoteAddress().getUserName());
        assertEquals(LinphoneCall.State.OutgoingProgress, call.getState());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LinphoneCore.RING_MS));
        assertEquals(LinphoneCall.State.StreamsRunning, call.getState());
        assertTrue(outgoing.isFinishing());
        Intent inCallIntent = shadowOf(outgoing).getNextStartedActivity();
        assertEquals(ActivitySipInCall.class.getName(), inCallIntent.getComponent().getClassName());

        ActivityController<ActivitySipInCall> inCall = Robolectric.buildActivity(ActivitySipInCall.class, inCallIntent).setup();
        inCall.get().findViewById(R.id.sipInCallEndCall).performClick();
        assertEquals(LinphoneCall.State.CallEnd, call.getState());
        assertEquals(0, LinphoneManager.getLc().getCallsNb());
        assertTrue(inCall.get().isFinishing());
        service.destroy();
    }
}
