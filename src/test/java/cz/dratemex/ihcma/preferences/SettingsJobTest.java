/*
 * Robolectric tests that drive Preferences the way a user does. Each test builds the screen
 * through preferences(), then taps rows and dialog buttons with the StartApp helpers. It then
 * checks the outcome in the app's content resolver, shared settings, latest toast or the intent
 * the activity started. The fields cu, service, main and server are set only by the tests that
 * need them, and tearDown releases whichever were set. back() turns the intent Preferences starts
 * on back into a running ActivityMain, so a test can go on checking the main screen. The two
 * import tests share write() for their input and assertImported() for their checks.
 */
package cz.dratemex.ihcma.preferences;

import static cz.dratemex.ihcma.StartApp.await;
import static cz.dratemex.ihcma.StartApp.press;
import static cz.dratemex.ihcma.StartApp.scrollTo;
import static cz.dratemex.ihcma.StartApp.tap;
import static cz.dratemex.ihcma.StartApp.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cz.dratemex.ihcma.AppHarness;
import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.SharedSettingsHelper;
import cz.dratemex.ihcma.activity.ActivityMain;
import cz.dratemex.ihcma.activity.ActivityPreferences;
import cz.dratemex.ihcma.common.CryptUtil;
import cz.dratemex.ihcma.network.ConnectionService;
import cz.dratemex.ihcma.provider.BaseDevice;
import cz.dratemex.ihcma.provider.IPAddressMeta;
import cz.dratemex.ihcma.provider.RoomMeta;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import standin.CentralUnit;
import standin.PublicConfigServer;

/** Preferences' addresses, imports, app password, help and switches. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class SettingsJobTest {
    /**
     * One room, Hall, with two lights and a shutter. The inels, up and down attributes name the
     * addresses whose types EXPORT_PUB supplies, so Ceiling, Dimmer and Blind can only be typed
     * after both files are read.
     */
    private static final String ROOMS_CFG = "<rooms>\n<room name=\"Hall\">\n"
            + "<lights><item inels=\"HALL_LIGHT\">Ceiling</item><item inels=\"HALL_DIM\">Dimmer</item></lights>\n"
            + "<shutters><item up=\"HALL_UP\" down=\"HALL_DOWN\">Blind</item></shutters>\n</room>\n</rooms>\n";
    /**
     * One line per address, with BOOL or REAL among its fields: HALL_LIGHT, HALL_UP and HALL_DOWN
     * are BOOL and HALL_DIM is REAL, which is what assertImported expects on the matching devices.
     * The app must also keep this text unchanged in its pubFile.
     */
    private static final String EXPORT_PUB = "HALL_LIGHT X B 0x0000 .0 BOOL PUB_INOUT\nHALL_DIM R F 0x0010 REAL PUB_INOUT\n"
            + "HALL_UP X B 0x0000 .1 BOOL PUB_INOUT\nHALL_DOWN X B 0x0000 .2 BOOL PUB_INOUT\n";

    /**
     * Stays null unless a test starts a central unit; tearDown stops it only when set.
     */
    private CentralUnit cu;
    private ConnectionService service;
    private ActivityController<ActivityMain> main;
    private PublicConfigServer server;
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Runs after every test, failed or not, so servers, the main activity and the RF event
     * registration do not carry over into the next test.
     */
    @After
    public void tearDown() {
        // Each resource is released only if this test created it, so tests that use only some of
        // them reach no null field here.
        if (server != null) server.stop();
        if (main != null) main.pause().stop().destroy();
        if (service != null) service.unregistreRFEvents();
        if (cu != null) cu.stop();
    }

    /** Preferences, shown and settled. */
    private static Activity preferences() {
        // setup() takes the activity through create, start and resume; the harness then runs for
        // 500 before any test looks at the screen.
        Activity preferences = Robolectric.buildActivity(ActivityPreferences.class).setup().get();
        AppHarness.run(500);
        return preferences;
    }

    /** Back from Preferences: the main screen it starts. */
    private void back(Activity preferences) {
        // Leaving Preferences starts the main screen as an intent, which Robolectric records
        // instead of launching.
        preferences.onBackPressed();
        AppHarness.idle();
        // The recorded intent becomes a real ActivityMain. Storing it in main lets tearDown
        // destroy it.
        main = Robolectric.buildActivity(ActivityMain.class, shadowOf(preferences).getNextStartedActivity()).setup();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String string(int id) {
        return ITPMApplication.getStringValue(id);
    }

    @Test
    public void addressesAreAddedEditedDeletedAndSelectedAndTheServerIsRestarted() throws Exception {
        cu = AppHarness.startCentralUnit();
        service = AppHarness.hostConnectionService();
        Activity preferences = preferences();
        tap(await(preferences.getWindow().getDecorView(), "Central server"));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        View list = dialog.findViewById(R.id.ipList);
        save(dialog, "Home", "127.0.0.1", "8000");
        save(dialog, "Old", "127.0.0.9", "8000");
        // A name in use is refused and the form stays open.
        save(dialog, "Home", "127.0.0.2", "8000");
        assertEquals(string(R.string.changeName), toast());
        tap(dialog.findViewById(R.id.cam_dialog_close));
        assertEquals(List.of("Home 127.0.0.1:8000", "Old 127.0.0.9:8000"), texts(list));

        // Opens Home's form again to point it at the running central unit's port, so the restart
        // and the final address reach that unit.
        edit(list, "Home");
        ((EditText) dialog.findViewById(R.id.ipPort)).setText(String.valueOf(cu.getPort()));
        tap(dialog.findViewById(R.id.cam_dialog_confirm));
        // The server being edited is restarted with its password.
        edit(list, "Home");
        tap(dialog.findViewById(R.id.restartCSBtn));
        // The restart asks for a password. With 0000 the toast reports failure and the dialog
        // stays open for another try; with 1234 it reports success and closes.
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.passwordEdit)).setText("0000");
        tap(password.findViewById(R.id.passwordBtn));
        AppHarness.runUntil(10000, () -> string(R.string.restart_fail).equals(toast()));
        assertTrue(password.isShowing());
        ((EditText) password.findViewById(R.id.passwordEdit)).setText("1234");
        tap(password.findViewById(R.id.passwordBtn));
        AppHarness.runUntil(10000, () -> string(R.string.restart_ok).equals(toast()));
        assertFalse(password.isShowing());
        tap(dialog.findViewById(R.id.cam_dialog_close));

        // Long-pressing Old and confirming two dialogs in a row removes it. Tapping Home and
        // confirming selects it, so exactly one address is left and the current XML address uses
        // https with the unit's port.
        press(await(list, "Old"), 1000);
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        tap(await(list, "Home"));
        tap(dialog.findViewById(R.id.cam_dialog_confirm));
        assertEquals(1, IPAddressMeta.getAllAddress(ITPMApplication.getResolver(), false).size());
        assertEquals("https://127.0.0.1:" + cu.getPort(), IPAddressMeta.formatCurrentXmlAddress(ITPMApplication.getResolver()));

        // The PLC: its default port and its password.
        tap(await(preferences.getWindow().getDecorView(), "Central unit (PLC)"));
        dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        tap(dialog.findViewById(R.id.ipNewButton));
        // A fresh PLC form already holds port 61682, so save() is called with a null port and
        // keeps it.
        assertEquals("61682", ((TextView) dialog.findViewById(R.id.ipPort)).getText().toString());
        ((EditText) dialog.findViewById(R.id.ipPasswd)).setText("plc-pass");
        // A null port makes save() skip the new-form button, which would otherwise reset the
        // password just typed.
        save(dialog, "PLC", "127.0.0.1", null);
        tap(await(dialog.findViewById(R.id.ipList), "PLC"));
        tap(dialog.findViewById(R.id.cam_dialog_confirm));
        IPAddressMeta.IPAdress plc = IPAddressMeta.getCurrentCUAddress(ITPMApplication.getResolver());
        assertEquals(61682, plc.port);
        assertEquals("plc-pass", plc.passwd);
    }

    /** A new address in the form (port null: as filled in), saved. */
    private static void save(View dialog, String name, String ip, String port) {
        // A non-null port opens a blank form first; a null port fills the form already open and
        // leaves its port as shown.
        if (port != null) tap(dialog.findViewById(R.id.ipNewButton));
        ((EditText) dialog.findViewById(R.id.ipName)).setText(name);
        ((EditText) dialog.findViewById(R.id.ipAddress)).setText(ip);
        if (port != null) ((EditText) dialog.findViewById(R.id.ipPort)).setText(port);
        tap(dialog.findViewById(R.id.cam_dialog_confirm));
    }

    private static void edit(View list, String name) {
        // A long press offers an AlertDialog, and its negative button opens the entry's edit form
        // in the same dialog.
        press(await(list, name), 1000);
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE));
    }

    @Test
    public void appPasswordIsSetWithAPasswordAndClearedOnlyWithIt() throws Exception {
        service = AppHarness.hostConnectionService();
        Activity preferences = preferences();
        ListView prefs = preferences.findViewById(android.R.id.list);
        // First pass: an empty text is refused with the emptyPass toast and usePassword stays
        // false. Second pass: 4321 turns usePassword true.
        for (String text : new String[]{"", "4321"}) {
            tap(scrollTo(prefs, "App password"));
            AlertDialog set = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) ((ViewGroup) set.findViewById(android.R.id.custom)).getChildAt(0)).setText(text);
            tap(set.getButton(AlertDialog.BUTTON_POSITIVE));
            if (text.isEmpty()) assertEquals(string(R.string.emptyPass), toast());
            assertEquals(!text.isEmpty(), SharedSettingsHelper.INSTANCE.getValueBoolean(string(R.string.usePassword)));
        }
        // Only the MD5 of 4321 is stored under passKey, so the check below compares hashes, not
        // plain text.
        assertEquals(CryptUtil.getMD5("4321"), SharedSettingsHelper.INSTANCE.getValueString(string(R.string.passKey)));

        // With a password set, the same row now asks for it. 1111 is refused and the switch stays
        // on; 4321 turns it off.
        tap(scrollTo(prefs, "App password"));
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.passwordEdit)).setText("1111");
        tap(ask.findViewById(R.id.passwordBtn));
        assertEquals(string(R.string.bad_password), toast());
        assertTrue(SharedSettingsHelper.INSTANCE.getValueBoolean(string(R.string.usePassword)));
        ((EditText) ask.findViewById(R.id.passwordEdit)).setText("4321");
        tap(ask.findViewById(R.id.passwordBtn));
        assertFalse(SharedSettingsHelper.INSTANCE.getValueBoolean(string(R.string.usePassword)));
        // Main asks nothing now.
        back(preferences);
        // The main screen built from the intent shows no dialog, because no password is in use
        // anymore.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void helpReplacesAnOutdatedManualAndOpensItThroughTheFileProvider() throws Exception {
        // Storage permissions are granted before the screen exists, so Help can both read and
        // overwrite the file.
        shadowOf(ITPMApplication.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File manual = new File(Environment.getExternalStorageDirectory(), "cz.dratemex.ihcma/manual.pdf");
        manual.getParentFile().mkdirs();
        // The manual on storage differs from the bundled one, so the test can see it being
        // replaced by the raw manual_en resource byte for byte.
        Files.write(manual.toPath(), "an older manual".getBytes());
        Activity preferences = preferences();
        tap(scrollTo(preferences.findViewById(android.R.id.list), "Help"));

        byte[] pdf;
        try (InputStream in = preferences.getResources().openRawResource(R.raw.manual_en)) {
            pdf = in.readAllBytes();
        }
        assertArrayEquals(pdf, Files.readAllBytes(manual.toPath()));
        Intent view = shadowOf(preferences).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertEquals("cz.dratemex.ihcma.FileAppProvider", view.getData().getAuthority());
        // Masking with these three flags requires all of them and still allows any others the app
        // adds.
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION;
        assertEquals(flags, view.getFlags() & flags);
        // A content URI from the app's FileAppProvider authority is handed to the viewer instead
        // of a file path.
        assertEquals("/external/cz.dratemex.ihcma/manual.pdf", view.getData().getPath());
    }

    @Test
    public void switchesTakeEffectWhereTheAppReadsThem() throws Exception {
        cu = AppHarness.configured();
        service = AppHarness.hostConnectionService();
        SensorManager sensors = (SensorManager) ITPMApplication.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // With an accelerometer present, a missing listener later on comes from the setting and
        // not from a missing sensor.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Activity preferences = preferences();
        ListView prefs = preferences.findViewById(android.R.id.list);
        choose(prefs, "Communication mode", "PLC direct (CU3)");
        choose(prefs, "Video mode", "Standard size");
        // Standard size video leaves the window full screen; the status bar switch then clears
        // FLAG_FULLSCREEN.
        assertTrue(fullScreen(preferences));
        tap(scrollTo(prefs, "Show status bar"));
        assertFalse(fullScreen(preferences));
        // Each title is tapped once, so every switch is toggled from its previous value; Tilt
        // control ends up off, as the last check shows.
        for (String title : new String[]{"Tilt control", "Energy", "All on", "IR remote", "Weather", "RF devices"}) tap(scrollTo(prefs, title));
        // Choosing Standard size stores 1 under videoPref.
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(preferences).getString(string(R.string.videoPref), null));

        back(preferences);
        View tiles = main.get().findViewById(R.id.deviceList);
        assertFalse(fullScreen(main.get()));
        // Waits for Weather first, since tiles appear only after the unit's data arrives, and then
        // checks the rest of the expected tiles.
        AppHarness.runUntil(10000, () -> texts(tiles).contains("Weather"));
        assertTrue(texts(tiles).containsAll(List.of("Menu", "Energy", "Summary", "IR remote", "Weather")));
        // RFgetStates calls reaching the unit show that the RF devices switch took effect.
        AppHarness.runUntil(5000, () -> cu.calls.stream().anyMatch(c -> c.startsWith("RFgetStates")));
        AppHarness.runUntil(5000, () -> SharedSettingsHelper.INSTANCE.getValueBoolean("CU3key"));
        // Tilt control off: the dimmer dialog does not listen to the accelerometer.
        press(await(tiles, "Dimmer"), 1000);
        Object dimmer = main.get().getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(dimmer instanceof SensorEventListener);
        // The dimmer dialog is able to listen to sensors but did not register, which follows from
        // Tilt control being off.
        assertFalse(shadowOf(sensors).hasListener((SensorEventListener) dimmer));
    }

    private static boolean fullScreen(Activity activity) {
        // True only while the window carries FLAG_FULLSCREEN; other flags do not affect the
        // result.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    private static void choose(ListView prefs, String title, String entry) {
        tap(scrollTo(prefs, title));
        // The entry is picked from the list dialog the preference opens, and then the harness runs
        // for 500 before the next step.
        tap(await(ShadowDialog.getLatestDialog().getWindow().getDecorView(), entry));
        AppHarness.run(500);
    }

    @Test
    public void filesInTheStorageFolderAreImported() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        write(new File(Environment.getExternalStorageDirectory(), string(R.string.configDirectory)));
        service = AppHarness.hostConnectionService();
        Activity preferences = preferences();
        tap(await(preferences.getWindow().getDecorView(), "Import from files"));
        // Once both files are found, the files_ready toast appears and the import waits for the
        // dialog's positive button.
        assertEquals(string(R.string.files_ready), toast());
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertImported();
    }

    @Test
    public void configurationOfTheUserIdIsImportedFromThePublicServer() throws Exception {
        write(new File(temp.getRoot(), "4711"));
        // The code's address, config.vendor.example:8083, is this machine (src/test/hosts).
        server = PublicConfigServer.start(8083, temp.getRoot());
        service = AppHarness.hostConnectionService();
        Activity preferences = preferences();

        importUser(preferences, "999");
        AppHarness.runUntil(15000, () -> string(R.string.userIdFileNotFound).equals(toast()));
        importUser(preferences, "4711");
        assertImported();
        // The last request the server saw was for export.pub under the user id's folder.
        assertEquals("/4711/export.pub", server.requests.get(server.requests.size() - 1));
    }

    private void write(File folder) throws Exception {
        // Creates the folder if needed and writes both files in UTF-8, overwriting any earlier
        // copies.
        folder.mkdirs();
        Files.write(new File(folder, "rooms.cfg").toPath(), ROOMS_CFG.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "export.pub").toPath(), EXPORT_PUB.getBytes(StandardCharsets.UTF_8));
    }

    private static void importUser(Activity preferences, String userId) {
        // The dialog's edit field takes the user id, and the positive button starts the download.
        tap(await(preferences.getWindow().getDecorView(), "Import from the public server"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(userId);
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /** The rooms and devices of rooms.cfg, typed from export.pub, which the app keeps. */
    private static void assertImported() throws Exception {
        // Waits up to 15000 for the data_ok toast before reading anything, because the import
        // finishes after the tap returns.
        AppHarness.runUntil(15000, () -> string(R.string.data_ok).equals(toast()));
        RoomMeta.Room[] rooms = RoomMeta.getAllRooms(ITPMApplication.getResolver());
        assertEquals(1, rooms.length);
        assertEquals("Hall", rooms[0].name);
        HashMap<String, BaseDevice.Device> devices = new HashMap<>();
        // Devices are keyed by name, which is enough here because rooms.cfg gives every device a
        // different name.
        for (BaseDevice.Device d : BaseDevice.getEpsnetDevicesByRoomAll(ITPMApplication.getResolver(), rooms[0].id)) devices.put(d.name, d);
        assertEquals("BOOL", ((BaseDevice.EpsnetDevice) devices.get("Ceiling")).type);
        assertEquals("REAL", ((BaseDevice.EpsnetDevice) devices.get("Dimmer")).type);
        assertEquals("BOOL", ((BaseDevice.ShutterDevice) devices.get("Blind")).typeDown);
        // The export text must also be kept in the app's private pubFile exactly as it was
        // imported.
        try (InputStream in = ITPMApplication.getApplication().openFileInput(string(R.string.pubFile))) {
            assertEquals(EXPORT_PUB, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
