package cz.dratemex.ihcma.activity;

import static cz.dratemex.ihcma.StartApp.await;
import static cz.dratemex.ihcma.StartApp.scrollTo;
import static cz.dratemex.ihcma.StartApp.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import cz.dratemex.ihcma.AppHarness;
import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.ShadowGeocoding;
import cz.dratemex.ihcma.SharedSettingsHelper;
import cz.dratemex.ihcma.StartApp;
import cz.dratemex.ihcma.common.Installation;
import cz.dratemex.ihcma.common.LicenceManager;
import cz.dratemex.ihcma.network.ConnectionService;
import cz.dratemex.ihcma.voice.VoicePopUp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.CentralUnit;
import standin.LicenceServer;

/** The e-mail on the licence screen, geofence, voice commands. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class RegisterGeofenceVoiceJobTest {
    /**
     * Set only by the e-mail test; cu, service and main are set only by the voice test.
     */
    private LicenceServer licence;
    private CentralUnit cu;
    private ConnectionService service;
    private ActivityController<ActivityMain> main;

    @After
    public void tearDown() {
        if (main != null) main.pause().stop().destroy();
        if (service != null) service.unregistreRFEvents();
        if (cu != null) cu.stop();
        if (licence != null) licence.stop();
    }

    private static String string(int id) {
        return ITPMApplication.getStringValue(id);
    }

    @Test
    public void eMailIsSentToTheLicenceServerAndTheAppStaysUnregistered() throws Exception {
        licence = LicenceServer.start(18443);
        AppHarness.hostConnectionService();
        Activity register = StartApp.launch();
        EditText email = register.findViewById(R.id.regEmail);
        email.setText("user@home");
        tap(register.findViewById(R.id.regEmailSendBtn));
        // The first address is rejected locally with the regInvalidEmail toast; the request count
        // checked below shows that it never reached the server.
        assertEquals(string(R.string.regInvalidEmail), ShadowToast.getTextOfLatestToast());
        email.setText("user@home.example");
        tap(register.findViewById(R.id.regEmailSendBtn));
        AppHarness.runUntil(10000, () -> string(R.string.regEmailSuccesSend).equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one request reached the server: the valid one.
        assertEquals(1, licence.requests.size());
        JSONObject sent = new JSONObject(licence.requests.get(0));
        assertEquals("user@home.example", sent.getString("email"));
        // The body carries the device id from Installation and registered false.
        assertEquals(Installation.getDeviceId(), sent.getString("machineid"));
        assertFalse(sent.getBoolean("registered"));
        // Sending the e-mail does not register the app, and the licence button stays shown.
        assertEquals(LicenceManager.RegState.notRegistred, LicenceManager.INSTANCE.isRegistred());
        assertTrue(register.findViewById(R.id.regLicenceSendBtn).isShown());
    }

    @Test
    public void geofenceIsSetAtTheLastLocationWithItsAddressAndRemoved() throws Exception {
        standAtOldTownSquare();
        AppHarness.hostConnectionService();

        Activity preferences = Robolectric.buildActivity(ActivityPreferences.class).setup().get();
        // Runs the looper for 500 ms so the preference list is built before it is scrolled to the
        // Geofence entry.
        AppHarness.run(500);
        tap(scrollTo(preferences.findViewById(android.R.id.list), "Geofence"));
        Activity geofence = StartApp.follow(preferences);
        TextView toggle = geofence.findViewById(R.id.geofenceEnableBtnText);
        TextView shown = geofence.findViewById(R.id.geofenceName);
        assertEquals(string(R.string.tapToActivatGeofence), shown.getText().toString());
        tap(toggle);
        // The toggle takes the last known location and asks the geocoder for its address, which
        // ShadowGeocoding finds only at exactly matching coordinates.
        AppHarness.runUntil(5000, () -> shown.getText().toString().equals("Old Town Square 1, Prague"));
        assertEquals(string(R.string.disableGeofence), toggle.getText().toString());
        assertTrue(SharedSettingsHelper.INSTANCE.getValueBoolean(string(R.string.geofenceKey)));
        // The app's geofence: 15 m around the last location.
        Map<String, ?> stored = geofence.getSharedPreferences("geofences", Context.MODE_PRIVATE).getAll();
        // Coordinates are stored as strings and the radius as a float, under keys prefixed 1_; the
        // values are the fix set by standAtOldTownSquare.
        assertEquals("50.0875", stored.get("1_latitude"));
        assertEquals("14.4213", stored.get("1_longitude"));
        assertEquals(15f, stored.get("1_radius"));

        // A second tap removes the geofence, restoring the prompt, the toggle text and the
        // preference.
        tap(toggle);
        assertEquals(string(R.string.tapToActivatGeofence), shown.getText().toString());
        assertEquals(string(R.string.enableGeofence), toggle.getText().toString());
        assertFalse(SharedSettingsHelper.INSTANCE.getValueBoolean(string(R.string.geofenceKey)));
    }

    @Test
    public void withoutAKnownLocationTheGeofenceStaysOff() throws Exception {
        AppHarness.hostConnectionService();
        // No last known location is set here, so the tap shows the location error and the geofence
        // stays off.
        Activity geofence = Robolectric.buildActivity(ActivityGeofence.class).setup().get();
        TextView toggle = geofence.findViewById(R.id.geofenceEnableBtnText);
        tap(toggle);
        assertEquals(string(R.string.errroGettingLocation), ((TextView) geofence.findViewById(R.id.geofenceName)).getText().toString());
        assertEquals(string(R.string.enableGeofence), toggle.getText().toString());
        assertFalse(SharedSettingsHelper.INSTANCE.getValueBoolean(string(R.string.geofenceKey)));
    }

    @Test
    public void aLostLocationConnectionIsMadeAgainWhenTheScreenComesBack() throws Exception {
        standAtOldTownSquare();
        AppHarness.hostConnectionService();
        ActivityController<ActivityGeofence> screen = Robolectric.buildActivity(ActivityGeofence.class).setup();
        TextView toggle = screen.get().findViewById(R.id.geofenceEnableBtnText);
        TextView shown = screen.get().findViewById(R.id.geofenceName);
        AppHarness.idle();
        // The connection is dropped before the tap, so the tap finds no location.
        screen.get().onDisconnected(); // the location service dropped the connection
        tap(toggle);
        assertEquals(string(R.string.errroGettingLocation), shown.getText().toString());
        assertEquals(string(R.string.enableGeofence), toggle.getText().toString());
        // After the screen goes through stop and start, the next tap gets the location.
        screen.pause().stop().start().resume();
        tap(toggle);
        AppHarness.runUntil(5000, () -> shown.getText().toString().equals("Old Town Square 1, Prague"));
    }

    @Test
    public void theGeofenceCanBeTurnedOffWhileTheLocationConnectionIsLost() throws Exception {
        AppHarness.hostConnectionService();
        // The geofence is saved as on before the screen opens, so the first tap turns it off.
        SharedSettingsHelper.INSTANCE.saveValueBoolean(string(R.string.geofenceKey), true);
        ActivityGeofence geofence = Robolectric.buildActivity(ActivityGeofence.class).setup().get();
        TextView toggle = geofence.findViewById(R.id.geofenceEnableBtnText);
        AppHarness.idle();
        // Disconnecting first shows that turning the geofence off does not need the location
        // connection.
        geofence.onDisconnected(); // the location service dropped the connection
        tap(toggle);
        assertEquals(string(R.string.enableGeofence), toggle.getText().toString());
    }

    @Test
    public void theWaitIsShownWhileTheAddressIsLookedUpOverASlowNetwork() throws Exception {
        standAtOldTownSquare();
        // Set before the screen opens, so the geocoder call blocks on the latch for up to 10 s.
        ShadowGeocoding.answer = new CountDownLatch(1);
        AppHarness.hostConnectionService();
        Activity geofence = Robolectric.buildActivity(ActivityGeofence.class).setup().get();
        TextView shown = geofence.findViewById(R.id.geofenceName);
        tap(geofence.findViewById(R.id.geofenceEnableBtnText));
        // While the lookup waits, a progress dialog is showing.
        AppHarness.runUntil(5000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Releasing the latch lets the lookup return, after which the address is shown and the
        // dialog hidden.
        ShadowGeocoding.answer.countDown();
        AppHarness.runUntil(5000, () -> shown.getText().toString().equals("Old Town Square 1, Prague"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The last fix is at the Old Town Square, whose address the geocoder knows. */
    private static void standAtOldTownSquare() {
        // Both location permissions are granted so the app may read the last fix.
        shadowOf(ITPMApplication.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(50.0875);
        here.setLongitude(14.4213);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) ITPMApplication.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Address place = new Address(Locale.US);
        // The address gets the same coordinates as the fix, since ShadowGeocoding compares them
        // with ==.
        place.setLatitude(50.0875);
        place.setLongitude(14.4213);
        place.setAddressLine(0, "Old Town Square 1, Prague");
        ShadowGeocoding.PLACES.add(place);
    }

    @Test
    public void voiceCommandsSwitchTheNamedDevicesOfTheRoom() throws Exception {
        cu = AppHarness.configured();
        service = AppHarness.hostConnectionService();
        // Voice commands are enabled, audio recording is granted and overlays are allowed before
        // the main screen starts, so that it starts the VoicePopUp service.
        SharedSettingsHelper.INSTANCE.saveValueBoolean(string(R.string.voiceCommandKey), true);
        shadowOf(ITPMApplication.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        main = Robolectric.buildActivity(ActivityMain.class).setup();
        await(main.get().findViewById(R.id.deviceList), "Ceiling");
        Intent started;
        // Skips other started services until the VoicePopUp intent; that service is then created
        // by hand, since Robolectric does not run started services by itself.
        do started = shadowOf(ITPMApplication.getApplication()).getNextStartedService();
        while (!started.getComponent().getClassName().equals(VoicePopUp.class.getName()));
        VoicePopUp popUp = Robolectric.buildService(VoicePopUp.class, started).create().get();

        // Each named device is switched, though its write is queued before the one before it has
        // gone; a shutter has no on/off: it is left as it is.
        say(popUp, "vypni Ceiling a Dimmer a Blinds");
        AppHarness.runUntil(10000, () -> register("LIGHT_LIVING") == 0 && register("DIM_LIVING") == 0);
        say(popUp, "zapni Ceiling a Dimmer");
        // The second phrase turns both back on; for the dimmer any level above 0 is enough.
        AppHarness.runUntil(10000, () -> register("LIGHT_LIVING") == 1 && register("DIM_LIVING") > 0);
        // Both shutter registers are still 0, compared with a delta of 0.
        assertEquals(0, register("SHUT_UP") + register("SHUT_DOWN"), 0);
    }

    /** The floating microphone tapped, the words heard. */
    private static void say(VoicePopUp popUp, String words) {
        WindowManager windows = (WindowManager) popUp.getSystemService(Context.WINDOW_SERVICE);
        ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().get(0).performClick();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(words)));
        ((ShadowSpeechRecognizer) Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer())).triggerOnResults(results);
        AppHarness.idle();
    }

    private double register(String name) {
        synchronized (cu.data) {
            // Register values are read as text and parsed, so a missing register throws here
            // instead of reading as 0.
            return Double.parseDouble(String.valueOf(((Map<?, ?>) cu.data.get("registers")).get(name)));
        }
    }
}
