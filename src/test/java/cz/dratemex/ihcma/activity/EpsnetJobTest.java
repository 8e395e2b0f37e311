package cz.dratemex.ihcma.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cz.dratemex.ihcma.AppHarness;
import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.SharedSettingsHelper;
import cz.dratemex.ihcma.async.DataErrors;
import cz.dratemex.ihcma.async.DownloadData;
import cz.dratemex.ihcma.common.Tile;
import cz.dratemex.ihcma.provider.BaseDevice;
import cz.dratemex.ihcma.provider.IPAddressMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.CentralUnit;
import standin.PlcStandIn;

/** The main screen's tiles read and written directly at the PLC over EPSNET (cu2, cu3, automatic). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class EpsnetJobTest {
    private CentralUnit cu;
    private PlcStandIn plc;
    private ActivityController<Main> controller;

    /** The main screen, keeping what the app reports to it as connection errors. */
    public static class Main extends ActivityMain {
        /**
         * Synchronized because the test's waits read the list while the app adds to it.
         */
        final List<String> errors = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void onConnectionError(String errorMsg) {
            errors.add(errorMsg);
            // The screen still handles the error as it normally does.
            super.onConnectionError(errorMsg);
        }
    }

    /**
     * Configures the app from the central unit (a CU3 one exports 7-digit addresses), starts the PLC
     * with that export, selects it as the CU entry with this password and sets the mode.
     */
    @SuppressWarnings("unchecked")
    private void start(String mode, boolean cu3, String password) throws Exception {
        cu = AppHarness.startCentralUnit();
        List<Object> export = (List<Object>) cu.data.get("getExportPub");
        // Must run before the download, which reads this live export. For example, " 0x1234"
        // becomes " 0x1001234".
        if (cu3) export.replaceAll(line -> ((String) line).replace(" 0x", " 0x100"));
        AppHarness.selectCentralUnit(cu.getPort());
        DownloadData download = new DownloadData(new ProgressDialog(ITPMApplication.getApplication()), null);
        download.execute();
        // The download must finish without error within 60 s.
        assertEquals(DataErrors.noerror, download.get(60, TimeUnit.SECONDS));
        // The PLC's password is "secret", so any other entry password is refused.
        plc = new PlcStandIn(0, "secret", String.join("\n", (List<String>) (List<?>) export));
        // the download selected the central unit's PLC address (port 9999): the user picks the PLC
        IPAddressMeta.IPAdress address = new IPAddressMeta.IPAdress();
        address.name = "PLC";
        address.ip = "127.0.0.1";
        address.port = plc.getPort();
        // Marked as the CU entry. Its password is null in cu2 mode.
        address.isCu = true;
        address.passwd = password;
        // save returns the entry's id, which updateSelected needs.
        address.id = IPAddressMeta.save(ITPMApplication.getResolver(), address);
        IPAddressMeta.updateSelected(ITPMApplication.getResolver(), address);
        // Hosted only after the PLC entry is selected; the mode is set last.
        AppHarness.hostConnectionService();
        SharedSettingsHelper.INSTANCE.saveValueString(ITPMApplication.getStringValue(R.string.communicationPref), mode);
    }

    private void open() {
        controller = Robolectric.buildActivity(Main.class).setup();
        // Waits for the first tiles before the tests read them.
        AppHarness.runUntil(10000, () -> tiles().getChildCount() > 0);
    }

    @After
    public void stop() {
        // Each part may be missing when start or open failed before creating it.
        if (controller != null) controller.pause().stop().destroy();
        if (cu != null) cu.stop();
        if (plc != null) plc.close();
    }

    private ListView tiles() {
        return controller.get().findViewById(R.id.deviceList);
    }

    /** The light "Ceiling" as its tile's list holds it. */
    private BaseDevice.EpsnetDevice ceiling() {
        for (int i = 0; i < tiles().getAdapter().getCount(); i++) {
            Tile.HalfTile t = (Tile.HalfTile) tiles().getAdapter().getItem(i);
            if (t.deviceLeft instanceof BaseDevice.EpsnetDevice && "Ceiling".equals(((BaseDevice.EpsnetDevice) t.deviceLeft).name))
                return (BaseDevice.EpsnetDevice) t.deviceLeft;
        }
        throw new AssertionError("no Ceiling");
    }

    /** A finger on the tile "Ceiling" and lifted. */
    private void tapCeiling() {
        ListView list = tiles();
        for (int i = 0; i < list.getChildCount(); i++) {
            View tile = list.getChildAt(i).findViewById(R.id.leftTile);
            if (tile == null || !"Ceiling".equals(((TextView) tile.findViewById(R.id.tileName)).getText().toString())) continue;
            int[] at = new int[2], origin = new int[2];
            list.getLocationInWindow(origin);
            tile.getLocationInWindow(at);
            // Coordinates of the tile's centre relative to the list, since the events go to the
            // list.
            float x = at[0] - origin[0] + tile.getWidth() / 2f, y = at[1] - origin[1] + tile.getHeight() / 2f;
            long down = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            // The finger is held for 50 ms before lifting, and the up's event time matches.
            AppHarness.run(50);
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
            AppHarness.run(200);
            return;
        }
        throw new AssertionError("no tile Ceiling");
    }

    /** The light's state comes from the PLC, a tap writes its register there, the central unit is not asked. */
    private void lightFollowsPlc() {
        open();
        plc.set("LIGHT_LIVING", 1);
        // The light first takes its state from the PLC, before the tap switches it.
        AppHarness.runUntil(5000, () -> ceiling().on);
        tapCeiling();
        AppHarness.runUntil(5000, () -> plc.get("LIGHT_LIVING") == 0);
        AppHarness.runUntil(5000, () -> !ceiling().on);
        // No call to the central unit named the register.
        assertFalse(cu.calls.toString().contains("LIGHT_LIVING"));
    }

    @Test
    public void cu2LightReadAndSwitchedAtPlc() throws Exception {
        start("cu2", false, null);
        lightFollowsPlc();
    }

    @Test
    public void cu3LightReadAndSwitchedAtPlc() throws Exception {
        start("cu3", true, "secret");
        lightFollowsPlc();
        // cu3 mode sets this flag.
        assertTrue(SharedSettingsHelper.INSTANCE.getValueBoolean("CU3key"));
    }

    /** The PLC refuses the authorisation: the app's read fails and is reported, the light shows nothing of the PLC. */
    @Test
    public void cu3WrongPasswordIsRefused() throws Exception {
        start("cu3", true, "wrong");
        plc.set("LIGHT_LIVING", 1);
        open();
        // The refused read is reported as "epsnetDirect".
        AppHarness.runUntil(5000, () -> controller.get().errors.contains("epsnetDirect"));
        assertFalse(ceiling().on);
        // The PLC register keeps its value; only the app's view of it is empty.
        assertEquals(1, plc.get("LIGHT_LIVING"), 0);
    }

    /** Automatic mode: with the central unit gone, five read errors switch reading to the PLC. */
    @Test
    public void automaticModeSwitchesToPlcAfterFiveRpcErrors() throws Exception {
        start("auto", false, null);
        plc.set("LIGHT_LIVING", 1);
        // Stopped before the screen opens, so every read fails from the start.
        cu.stop();
        open();
        // While reading fails, the light shows nothing of the PLC.
        AppHarness.runUntil(15000, () -> controller.get().errors.contains("epsnetDirect"));
        assertFalse(ceiling().on);
        AppHarness.runUntil(15000, () -> SharedSettingsHelper.INSTANCE.getValueBoolean("cuRead"));
        // Exactly five errors come before reading switches to the PLC.
        assertEquals(5, Collections.frequency(controller.get().errors, "epsnetDirect"));
        AppHarness.runUntil(5000, () -> ceiling().on);
    }
}
