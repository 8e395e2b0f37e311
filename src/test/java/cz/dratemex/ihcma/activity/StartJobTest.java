/*
 * Robolectric tests that drive the app's start and main screens through the StartApp and
 * AppHarness helpers. The tests cover the licence screen, adding a central unit in preferences and
 * downloading its data, the rooms and tiles of ActivityMain, a refused licence, the app password
 * prompt, a changed export, a failed download and the first tab of a room detail. Each test calls
 * AppHarness.hostConnectionService before it builds its first activity. A test that starts a
 * CentralUnit or LicenceServer keeps it in a field, so tearDown can stop it.
 */
package cz.dratemex.ihcma.activity;

import static cz.dratemex.ihcma.StartApp.await;
import static cz.dratemex.ihcma.StartApp.follow;
import static cz.dratemex.ihcma.StartApp.scrollTo;
import static cz.dratemex.ihcma.StartApp.tap;
import static cz.dratemex.ihcma.StartApp.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import cz.dratemex.ihcma.AppHarness;
import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.SharedSettingsHelper;
import cz.dratemex.ihcma.StartApp;
import cz.dratemex.ihcma.async.DataErrors;
import cz.dratemex.ihcma.async.DownloadData;
import cz.dratemex.ihcma.common.Installation;
import cz.dratemex.ihcma.common.LicenceManager;
import cz.dratemex.ihcma.common.OverviewGrup;
import cz.dratemex.ihcma.network.LastModificationHelper;
import cz.dratemex.ihcma.provider.IPAddressMeta;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CentralUnit;
import standin.LicenceServer;

/** The start (licence screen, first configuration, rooms and tiles) and ActivityRoot's checks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartJobTest {
    /**
     * Set only by the tests that start a central unit, and left null by the others.
     */
    private CentralUnit cu;
    private LicenceServer licence;

    /**
     * Each null check skips the server that a test did not start.
     */
    @After
    public void tearDown() {
        if (cu != null) cu.stop();
        if (licence != null) licence.stop();
    }

    /**
     * A tile is the parent of the view that await finds in deviceList for the given text.
     */
    private static View tile(Activity main, String name) {
        return (View) await(main.findViewById(R.id.deviceList), name).getParent();
    }

    /** The page the pager shows. */
    private static View page(ViewPager pager) {
        // The shown page is the child whose left edge equals the pager's scroll offset; if no
        // child lines up, for example during a scroll, the result is null.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        }
        return null;
    }

    private static boolean isOn(View tile) {
        // Drawables loaded from the same resource share one ConstantState, so equal states mean
        // the background came from dlazdice_on.
        return tile.getBackground().getConstantState() == tile.getResources().getDrawable(R.drawable.dlazdice_on).getConstantState();
    }

    @Test
    public void firstStartIsConfiguredInPreferencesAndShowsTheRoomsAndTheirTiles() throws Exception {
        cu = AppHarness.startCentralUnit();
        AppHarness.hostConnectionService();
        Activity register = StartApp.launch();
        // Five seconds of main-looper time is how long the licence screen keeps its continue
        // button disabled, as the next test shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Activity main = StartApp.pressContinue(register);
        assertTrue(main instanceof ActivityMain);
        // Before any configuration the device list holds only the Menu entry.
        assertEquals(List.of("Menu"), texts(main.findViewById(R.id.deviceList)));
        Activity preferences = StartApp.openPreferences(main);
        StartApp.addCentralUnit(preferences, cu.getPort());
        assertEquals("https://127.0.0.1:" + cu.getPort(), IPAddressMeta.formatCurrentXmlAddress(ITPMApplication.getResolver()));
        StartApp.download(preferences);
        assertEquals(main.getString(R.string.connection_ok), ShadowToast.getTextOfLatestToast());
        StartApp.choosePlayerZone(preferences, "ZoneLiving");
        main = StartApp.back(preferences);
        String player = StartApp.player(main);
        // The player line is expected to read as the zone name, then " - ", then a state ending in
        // Playing.
        assertTrue(player, player.startsWith("ZoneLiving - ") && player.endsWith("Playing"));

        ViewPager rooms = main.findViewById(R.id.roomGallery);
        assertEquals(2, rooms.getAdapter().getCount());
        // Only Living is on the visible page, while texts over the whole pager also finds Bedroom,
        // so more than one page is laid out.
        assertEquals(List.of("Living"), texts(page(rooms)));
        assertTrue(texts(rooms).contains("Bedroom"));
        // The tiles with the states polled from the central unit.
        Activity shown = main;
        // shown is a separate variable because main is reassigned earlier and a lambda can capture
        // only effectively final locals. The wait ends once both switched tiles show the on
        // background and the dimmer's bar reaches 60.
        AppHarness.runUntil(5000, () -> isOn(tile(shown, "Ceiling")) && isOn(tile(shown, "AC_Living"))
                && ((ProgressBar) tile(shown, "Dimmer").findViewById(R.id.tileSeekBar)).getProgress() == 60);
        // Blinds is checked after the wait, so its off state is read once the polled states are
        // in.
        assertFalse(isOn(tile(main, "Blinds")));
    }

    @Test
    public void licenceScreenWaitsFiveSecondsAndARefusedLicenceKeepsTheAppUnregistered() throws Exception {
        // requests records what the server receives, and the check further down reads its first
        // entry.
        licence = LicenceServer.start(18443);
        AppHarness.hostConnectionService();
        Activity register = StartApp.launch();
        assertTrue(register instanceof ActivityRegister);
        assertEquals("Device ID: " + Installation.getDeviceId(), ((TextView) register.findViewById(R.id.regDeviceId)).getText().toString());
        View next = register.findViewById(R.id.registerContinueBtn);
        // At 4.7 seconds the button is still disabled and a tap starts nothing. The further 300 ms
        // reaches 5 seconds and enables it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4700));
        assertFalse(next.isEnabled());
        tap(next);
        assertNull(shadowOf(register).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(next.isEnabled());

        ((EditText) register.findViewById(R.id.regCode)).setText("ABCD-1234");
        tap(register.findViewById(R.id.regLicenceSendBtn));
        // The licence answer arrives off the main thread, so the test waits up to 10 s for any
        // toast before reading it.
        AppHarness.runUntil(10000, () -> ShadowToast.getLatestToast() != null);
        assertEquals(register.getString(R.string.regCodeFailed), ShadowToast.getTextOfLatestToast());
        assertTrue(licence.requests.get(0).contains("ABCD-1234"));
        // A refused code leaves the state at notRegistred, and the screen starts no activity.
        assertEquals(LicenceManager.RegState.notRegistred, LicenceManager.INSTANCE.isRegistred());
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    @Test
    public void appPasswordSetInPreferencesIsAskedOnStart() throws Exception {
        AppHarness.hostConnectionService();
        Activity preferences = Robolectric.buildActivity(ActivityPreferences.class).setup().get();
        // The preference list is scrolled until the App password row exists, and then the row is
        // tapped. The latest dialog is the entry dialog it opens, whose custom view holds the
        // EditText as its first child.
        tap(scrollTo(preferences.findViewById(android.R.id.list), "App password"));
        AlertDialog set = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) set.findViewById(android.R.id.custom)).getChildAt(0)).setText("4321");
        tap(set.getButton(AlertDialog.BUTTON_POSITIVE));
        // Returning to ActivityMain is what brings up the password dialog checked below.
        Activity main = StartApp.back(preferences);

        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        EditText password = ask.findViewById(R.id.passwordEdit);
        password.setText("1234");
        tap(ask.findViewById(R.id.passwordBtn));
        // A wrong password only shows a toast, and the dialog stays open for another try.
        assertEquals(main.getString(R.string.bad_password), ShadowToast.getTextOfLatestToast());
        assertTrue(ask.isShowing());
        password.setText("4321");
        tap(ask.findViewById(R.id.passwordBtn));
        assertFalse(ask.isShowing());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void changedExportOffersTheDownloadAgain() throws Exception {
        cu = AppHarness.configured();
        AppHarness.hostConnectionService();
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        // The first answer is only stored.
        AppHarness.runUntil(5000, () -> SharedSettingsHelper.INSTANCE.getLongValue(LastModificationHelper.EXPORT_LAST_MODIFIED) != 0);
        long stored = SharedSettingsHelper.INSTANCE.getLongValue(LastModificationHelper.EXPORT_LAST_MODIFIED);
        // No lastModification fragment appears for the first answer.
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("lastModification"));

        // The export time is edited while holding the lock on cu.data. The unit serves it in
        // seconds, so stored / 1000 + 3600.0 is one hour after the stored time; a stored 1 000 000
        // 000 000 ms becomes 1 000 003 600.0 s.
        synchronized (cu.data) {
            ((Map<String, Object>) cu.data.get("lastModified")).put("export", stored / 1000 + 3600.0);
        }
        // Pausing and resuming the activity makes it ask for the modification times again.
        controller.pause().resume();
        AppHarness.runUntil(5000, () -> controller.get().getSupportFragmentManager().findFragmentByTag("lastModification") != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).toString().contains("export.pub"));
        // Counting getOrderedRooms calls before the confirmation shows that the positive button
        // causes exactly one more download.
        int downloads = (int) cu.calls.stream().filter(c -> c.startsWith("getOrderedRooms")).count();
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        // After the download the stored value becomes the new export time in milliseconds: stored
        // plus 3 600 000.
        AppHarness.runUntil(20000, () -> SharedSettingsHelper.INSTANCE.getLongValue(LastModificationHelper.EXPORT_LAST_MODIFIED) == stored + 3600000);
        assertEquals(downloads + 1, cu.calls.stream().filter(c -> c.startsWith("getOrderedRooms")).count());
    }

    @Test
    public void aDownloadThatCannotReachTheCentralUnitKeepsTheRooms() throws Exception {
        // The unit is configured and then stopped at once, so the address points to a port with no
        // listener.
        AppHarness.configured().stop();
        DownloadData download = new DownloadData(new ProgressDialog(ITPMApplication.getApplication()), null);
        download.execute();
        // get waits up to 60 s for the task's result, and this result is the connection error.
        assertEquals(DataErrors.connection, download.get(60, TimeUnit.SECONDS));
        AppHarness.hostConnectionService();
        Activity main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The rooms from the earlier configuration still appear after the failed download.
        AppHarness.runUntil(5000, () -> texts(main.findViewById(R.id.roomGallery)).contains("Living"));
    }

    @Test
    public void roomDetailOpensOnTheRoomsFirstShownTabOnFirstUse() throws Exception {
        cu = AppHarness.configured();
        // Scenes hidden in "Overview groups": Living's first tab is Lights.
        ArrayList<OverviewGrup.GrupWrapper> grups = OverviewGrup.getGrups();
        // The list is indexed by the enum ordinal, which follows the order that getGrups returns
        // for a fresh install.
        grups.get(OverviewGrup.sceny.ordinal()).enabled = false;
        OverviewGrup.saveGrups(grups.toArray(new OverviewGrup.GrupWrapper[0]));
        AppHarness.hostConnectionService();
        Activity main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        tap(await(main.findViewById(R.id.roomGallery), "Living"));
        // follow takes the activity that the tap on the room started.
        Activity detail = follow(main);
        AppHarness.runUntil(5000, () -> texts(detail.findViewById(R.id.deviceList)).contains("Ceiling"));
        // Evening is a scene, so it must not be listed on the Lights tab that opens first.
        assertFalse(texts(detail.findViewById(R.id.deviceList)).contains("Evening"));
    }
}
