/*
 * Robolectric tests of the SIP intercom: start() prepares the central unit, SIP settings and
 * doorbell contacts, creates LinphoneService and returns the LinphoneCore through which tests ring
 * the app and read back calls, DTMF tones and speaker state. Robolectric only records the
 * activities the app starts, so started() takes each recorded intent and the test builds that
 * screen itself, one step after another. The tests cover an outgoing call from the intercom tile,
 * an outgoing call with no server, incoming calls accepted, denied or from an unknown caller, and
 * unlocking by DTMF or lock URL.
 */
package cz.dratemex.ihcma.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import cz.dratemex.ihcma.AppHarness;
import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.SharedSettingsHelper;
import cz.dratemex.ihcma.StartApp;
import cz.dratemex.ihcma.async.DownloadSipContacts;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneCore;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import standin.CentralUnit;

/**
 * SIP intercom calls through the Linphone stand-in: the doorbells come from the stand-in
 * central unit's allIntercomAccounts (door1 "Front door": RTSP picture, DTMF lock code 1; gate
 * "Gate": a lock URL on the stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class SipJobTest {
    /**
     * Null until start runs, and checked in tearDown.
     */
    private CentralUnit cu;
    private ServiceController<LinphoneService> sip;

    /** The stand-in central unit (with the configuration downloaded when full), the SIP account, its doorbells and the running LinphoneService. */
    private LinphoneCore start(boolean full) throws Exception {
        // With full the configuration is downloaded as well; otherwise the unit is only started
        // and selected by its port, which is enough for tests that never open the main screen.
        if (full) {
            cu = AppHarness.configured();
        } else {
            cu = AppHarness.startCentralUnit();
            AppHarness.selectCentralUnit(cu.getPort());
        }
        sipAccount();
        // Blocks for the contact download, throwing on a 20-second timeout; the idle then runs the
        // task's main-thread completion.
        new DownloadSipContacts(new ProgressDialog(ITPMApplication.getApplication()), null).execute().get(20, TimeUnit.SECONDS);
        AppHarness.idle();
        // Android creates the service that startService names.
        sip = Robolectric.buildService(LinphoneService.class).create();
        // The tests ring the app and read call state through this core.
        return LinphoneManager.getLc();
    }

    /** SIP switched on with the account flat:secret at 127.0.0.1. */
    public static void sipAccount() {
        AppHarness.freshSettings();
        // The keys are read from string resources rather than written out here.
        SharedSettingsHelper.INSTANCE.saveValueBoolean(string(R.string.sipkey), true);
        SharedSettingsHelper.INSTANCE.saveValueString(string(R.string.sipNamekey), "flat");
        SharedSettingsHelper.INSTANCE.saveValueString(string(R.string.sipPasswordkey), "secret");
        SharedSettingsHelper.INSTANCE.saveValueString(string(R.string.sipServerkey), "127.0.0.1");
    }

    @After
    public void tearDown() {
        // The service is destroyed before the unit stops.
        if (sip != null) sip.destroy();
        if (cu != null) cu.stop();
    }

    private static String string(int id) {
        return ITPMApplication.getApplication().getString(id);
    }

    /** The app's next start of an activity of this class (from Android's record of started activities). */
    private static Intent started(Class<?> cls) {
        // A one-element array lets the lambda hand its result out.
        Intent[] found = new Intent[1];
        AppHarness.runUntil(10000, () -> {
            // Drains the recorded starts, stopping at the first match; intents for other classes
            // or without a component are consumed and lost, and the drain repeats until 10000 ms
            // pass.
            for (Intent i; found[0] == null && (i = shadowOf(ITPMApplication.getApplication()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static View withText(View view, String text) {
        // contentEquals compares any CharSequence, styled text included; the search is depth-first
        // and returns the first match in child order.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A finger's tap in the middle of a view, as the window receives it. */
    private static void tap(Activity activity, View view) {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        // Window coordinates, because the event enters at the decor view and is routed to whatever
        // view lies under that point; 60 ms between down and up keeps it a plain tap.
        float x = xy[0] + view.getWidth() / 2f, y = xy[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static ActivityController<ActivitySipIncomingCall> ringing(LinphoneCore lc, String doorbell) {
        // Ringing the core from the doorbell's address makes the app start the incoming-call
        // screen, which is then built from that recorded start.
        lc.receiveCall("sip:" + doorbell + "@127.0.0.1");
        AppHarness.idle();
        return Robolectric.buildActivity(ActivitySipIncomingCall.class, started(ActivitySipIncomingCall.class)).setup();
    }

    @Test
    public void outgoingCallFromTheIntercomTile() throws Exception {
        LinphoneCore lc = start(true);
        AppHarness.hostConnectionService();
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        // The intercom text's parent is the tile that takes the tap.
        tap(main.get(), (View) StartApp.await(main.get().getWindow().getDecorView(), string(R.string.interkom)).getParent());

        ActivitySipList list = Robolectric.buildActivity(ActivitySipList.class, started(ActivitySipList.class)).setup().get();
        ListView rows = list.findViewById(R.id.sipList);
        // Two rows, one for each doorbell in the contacts.
        AppHarness.runUntil(5000, () -> rows.getChildCount() == 2);
        View frontDoor = (View) withText(rows, "Front door").getParent();
        rows.performItemClick(frontDoor, rows.indexOfChild(frontDoor), 0);

        ActivityController<ActivitySipOutgoingCall> outgoing = Robolectric.buildActivity(ActivitySipOutgoingCall.class, started(ActivitySipOutgoingCall.class)).setup();
        assertEquals("Front door", ((TextView) outgoing.get().findViewById(R.id.sipIncomingCallName)).getText().toString());
        // The user name comes from the doorbell's account and the domain from the server setting.
        assertEquals("door1", lc.getCurrentCall().getRemoteAddress().getUserName());
        assertEquals("127.0.0.1", lc.getCurrentCall().getRemoteAddress().getDomain());
        // The outgoing screen finishes once the core is in the call.
        AppHarness.runUntil(10000, lc::isIncall);
        assertTrue(outgoing.get().isFinishing());
        outgoing.pause().stop().destroy();

        ActivitySipInCall inCall = Robolectric.buildActivity(ActivitySipInCall.class, started(ActivitySipInCall.class)).setup().get();
        assertEquals("Front door", ((TextView) inCall.findViewById(R.id.sipInCallName)).getText().toString());
        FrameLayout picture = inCall.findViewById(R.id.cameraView);
        assertEquals(View.VISIBLE, picture.getVisibility());
        // door1 has a camera picture, so the frame is shown with a VideoView as its first child.
        assertTrue(picture.getChildAt(0) instanceof VideoView);
        inCall.findViewById(R.id.sipInCallSpeaker).performClick();
        assertTrue(lc.isSpeakerEnabled());
        inCall.findViewById(R.id.sipInCallUnlock).performClick();
        // Unlocking during the call sends door1's DTMF code 1.
        assertEquals("1", lc.getSentDtmfs());
        inCall.findViewById(R.id.sipInCallEndCall).performClick();
        AppHarness.idle();
        assertEquals(0, lc.getCallsNb());
        assertTrue(inCall.isFinishing());
        main.pause().stop().destroy();
    }

    @Test
    public void outgoingCallWithoutServerFails() throws Exception {
        LinphoneCore lc = start(false);
        // The server is emptied after start, so the call attempt has no server; the extra names
        // door1.
        SharedSettingsHelper.INSTANCE.saveValueString(string(R.string.sipServerkey), "");
        Intent call = new Intent().putExtra("LinphoneService.INTENT_EXTRA_CALL_REQUEST", "door1");
        ActivitySipOutgoingCall outgoing = Robolectric.buildActivity(ActivitySipOutgoingCall.class, call).setup().get();
        AppHarness.idle();
        assertEquals(0, lc.getCallsNb());
        // The failure shows sipCallError, places no call and closes the screen.
        assertEquals(string(R.string.sipCallError), ShadowToast.getTextOfLatestToast());
        assertTrue(outgoing.isFinishing());
    }

    @Test
    public void incomingCallAccepted() throws Exception {
        LinphoneCore lc = start(true);
        AppHarness.hostConnectionService();
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityController<ActivitySipIncomingCall> incoming = ringing(lc, "door1");
        assertEquals("Front door", ((TextView) incoming.get().findViewById(R.id.sipIncomingCallName)).getText().toString());
        incoming.get().findViewById(R.id.sipIncomingCallAcceptBtn).performClick();
        // The in-call screen it starts comes on top, so Android pauses this one.
        incoming.pause();
        AppHarness.idle();
        assertTrue(lc.isIncall());

        ActivitySipInCall inCall = Robolectric.buildActivity(ActivitySipInCall.class, started(ActivitySipInCall.class)).setup().get();
        assertEquals("Front door", ((TextView) inCall.findViewById(R.id.sipInCallName)).getText().toString());
        assertEquals(1, lc.getCallsNb());
        inCall.findViewById(R.id.sipInCallEndCall).performClick();
        AppHarness.idle();
        assertEquals(0, lc.getCallsNb());
        assertTrue(inCall.isFinishing());
        // Ending the call finishes the in-call screen and the incoming screen too.
        assertTrue(incoming.get().isFinishing());
        main.pause().stop().destroy();
    }

    @Test
    public void callFromAnUnknownCallerHasNoDoorToUnlock() throws Exception {
        LinphoneCore lc = start(true);
        AppHarness.hostConnectionService();
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityController<ActivitySipIncomingCall> incoming = ringing(lc, "stranger");
        assertEquals(string(R.string.sipUnknownCaller), ((TextView) incoming.get().findViewById(R.id.sipIncomingCallName)).getText().toString());
        // Neither unlock button does anything for an unknown caller: no DTMF is sent and the call
        // stays up.
        incoming.get().findViewById(R.id.sipIncomingCallUnlock).performClick();
        incoming.get().findViewById(R.id.sipIncomingCallAcceptBtn).performClick();
        incoming.pause();
        AppHarness.idle();
        ActivitySipInCall inCall = Robolectric.buildActivity(ActivitySipInCall.class, started(ActivitySipInCall.class)).setup().get();
        inCall.findViewById(R.id.sipInCallUnlock).performClick();
        assertEquals("", lc.getSentDtmfs());
        assertEquals(1, lc.getCallsNb());
        main.pause().stop().destroy();
    }

    @Test
    public void incomingCallDenied() throws Exception {
        LinphoneCore lc = start(false);
        ActivityController<ActivitySipIncomingCall> incoming = ringing(lc, "door1");
        incoming.get().findViewById(R.id.sipIncomingCallDeniedBtn).performClick();
        AppHarness.idle();
        // Denying leaves no call behind.
        assertEquals(0, lc.getCallsNb());
        assertTrue(incoming.get().isFinishing());
    }

    @Test
    public void incomingCallUnlocksByDtmfOrLockUrl() throws Exception {
        LinphoneCore lc = start(false);
        ActivityController<ActivitySipIncomingCall> frontDoor = ringing(lc, "door1");
        // Unlocking straight from the ringing screen, without accepting, sends the code and leaves
        // no call.
        frontDoor.get().findViewById(R.id.sipIncomingCallUnlock).performClick();
        AppHarness.idle();
        assertEquals("1", lc.getSentDtmfs());
        assertEquals(0, lc.getCallsNb());
        assertTrue(frontDoor.get().isFinishing());
        frontDoor.pause().stop().destroy();

        ActivityController<ActivitySipIncomingCall> gate = ringing(lc, "gate");
        gate.get().findViewById(R.id.sipIncomingCallUnlock).performClick();
        // The gate has a lock URL instead of a code, so unlocking makes a request to the unit,
        // which records it in doorsOpened; the map is read under its lock.
        AppHarness.runUntil(10000, () -> {
            synchronized (cu.data) {
                return cu.data.get("doorsOpened").toString().equals("[gate]");
            }
        });
        // The tones are still only the 1 from the front door, so the gate sent none.
        assertEquals("1", lc.getSentDtmfs());
    }
}
