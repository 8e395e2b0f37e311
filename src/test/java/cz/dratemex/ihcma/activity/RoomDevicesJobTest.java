package cz.dratemex.ihcma.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import cz.dratemex.ihcma.AppHarness;
import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.common.ResourceManager;
import cz.dratemex.ihcma.provider.BaseDevice;
import cz.dratemex.ihcma.provider.RoomMeta;
import cz.dratemex.ihcma.view.ColorPickerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The room's tiles on the main screen, tapped and long-pressed as a user does; a locked room. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class RoomDevicesJobTest extends RoomScreen {

    @Test
    public void tapSwitchesLightsRunsSceneMovesShutterPulsesRelay() throws Exception {
        start(true);
        // BOOL light: on -> off, at the central unit and on the tile.
        AppHarness.runUntil(10000, () -> ((BaseDevice.EpsnetDevice) device("Ceiling")).on);
        tap("Ceiling");
        awaitRegister("LIGHT_LIVING", 0);
        Drawable.ConstantState off = controller.get().getResources().getDrawable(R.drawable.dlazdice_off).getConstantState();
        AppHarness.runUntil(10000, () -> !((BaseDevice.EpsnetDevice) device("Ceiling")).on && off.equals(tile("Ceiling").getBackground().getConstantState()));

        // REAL light: to 0 and back to its last level.
        tap("Dimmer");
        awaitRegister("DIM_LIVING", 0);
        AppHarness.runUntil(10000, () -> ((BaseDevice.EpsnetDevice) device("Dimmer")).state == 0);
        tap("Dimmer");
        awaitRegister("DIM_LIVING", 60);

        // Scene: its addresses get 1 (BOOL) or 100 (REAL), then its script runs.
        tap("Evening");
        awaitCall("writeValues", "DIM_LIVING=100", "LIGHT_LIVING=1");
        awaitCall("runScript", "/scripts/evening.sh");

        // Shutter: down, stop, up. Its types come from the export.
        assertEquals("BOOL", ((BaseDevice.ShutterDevice) device("Blinds")).typeUp);
        tap("Blinds");
        awaitRegister("SHUT_DOWN", 1);
        AppHarness.runUntil(10000, () -> ((BaseDevice.ShutterDevice) device("Blinds")).state == BaseDevice.ShutterState.goingDown);
        tap("Blinds");
        awaitRegister("SHUT_DOWN", 0);
        AppHarness.runUntil(10000, () -> ((BaseDevice.ShutterDevice) device("Blinds")).state == BaseDevice.ShutterState.down);
        tap("Blinds");
        awaitRegister("SHUT_UP", 1);

        // iScene relay: a pulse of 100 to its write address.
        tap("Relay");
        awaitRegister("ISR_PULSE", 100);

        // RF devices (past the locked bedroom): the socket switches on, the RF scene off again.
        nextRoom();
        nextRoom();
        tap("Socket");
        awaitCall("RFputAction", "rf01", "on=true");
        AppHarness.runUntil(10000, () -> ((BaseDevice.RFDevice) device("Socket")).on);
        tap("All off");
        awaitCall("RFputScene", "rfs01");
        AppHarness.runUntil(10000, () -> !((BaseDevice.RFDevice) device("Socket")).on);
    }

    @Test
    public void longPressDimsLight() throws Exception {
        start(true);
        AppHarness.runUntil(10000, () -> ((BaseDevice.EpsnetDevice) device("Dimmer")).state == 60);
        press("Dimmer", 1000);
        SeekBar bar = dialog().findViewById(R.id.tileSeekBar);
        assertEquals(60, bar.getProgress());
        int level = slide(bar, 0.25f);
        awaitRegister("DIM_LIVING", level);
        AppHarness.runUntil(10000, () -> ((BaseDevice.EpsnetDevice) device("Dimmer")).state == level);

        nextRoom();
        nextRoom();
        press("Bulb", 1000);
        int rfLevel = slide(dialog().findViewById(R.id.tileSeekBar), 0.4f);
        awaitCall("RFputAction", "rf02", "brightness=" + rfLevel);
        AppHarness.runUntil(10000, () -> ((BaseDevice.RFDevice) device("Bulb")).on);
    }

    /** A finger on swatch i of the wheel's ring (swatches sit every 20 degrees, 115 dp from the centre). */
    private static void touchSwatch(ColorPickerView picker, int i) {
        float r = ResourceManager.convertDpToPixel(115, picker.getContext());
        float x = picker.getMeasuredWidth() / 2f + r * (float) Math.cos(Math.toRadians(20 * i));
        float y = picker.getMeasuredHeight() / 2f + r * (float) Math.sin(Math.toRadians(20 * i));
        long down = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x, y, 0));
        AppHarness.idle();
    }

    @Test
    public void longPressPicksColour() throws Exception {
        start(true);
        nextRoom();
        unlock("1234");
        // rgb: the swatch (255,10,30) goes out in percent with the brightness the slider shows.
        AppHarness.runUntil(10000, () -> ((BaseDevice.RgbDevice) device("Strip")).valueBrightness == 80);
        press("Strip", 1000);
        Dialog dialog = dialog();
        assertEquals(80, ((SeekBar) dialog.findViewById(R.id.colorPickerSeekbar)).getProgress());
        touchSwatch(dialog.findViewById(R.id.colorPicker), 13);
        awaitCall("writeValues", "RGB_BR=80", "RGB_R=100", "RGB_G=4", "RGB_B=12");
        AppHarness.runUntil(10000, () -> ((BaseDevice.RgbDevice) device("Strip")).valueGreen == 4);
        dialog.onBackPressed();

        // rgbV2: no brightness, the three channels only.
        press("Colour", 1000);
        dialog = dialog();
        touchSwatch(dialog.findViewById(R.id.colorPicker), 8);
        awaitCall("writeValues", "RGB2_R=12", "RGB2_G=4", "RGB2_B=100");
        dialog.onBackPressed();

        // RF rgb light: channels as bytes, brightness 200 (78 %) back on the 0..255 scale in steps of 5.
        nextRoom();
        AppHarness.runUntil(10000, () -> ((BaseDevice.RFDevice) device("Led")).state == 200);
        press("Led", 1000);
        touchSwatch(dialog().findViewById(R.id.colorPicker), 8);
        awaitCall("RFputAction", "rf03", "brightness=195", "red=30", "green=10", "blue=255");
    }

    @Test
    public void tapSwitchesSingleColourLightOff() throws Exception {
        start(false);
        nextRoom();
        unlock("1234");
        // rgbV2 showing pure blue (0,0,255) is on: a tap sends all three channels 0.
        AppHarness.runUntil(10000, () -> ((BaseDevice.RgbV2Device) device("Colour")).valueBlue == 255);
        tap("Colour");
        awaitRegister("RGB2_B", 0);
    }

    @Test
    public void longPressSetsTunableWhite() throws Exception {
        start(false);
        nextRoom();
        unlock("1234");
        press("White", 1000);
        Dialog dialog = dialog();
        dialog.findViewById(R.id.preset3).performClick();
        awaitRegister("TW_COL", 50);
        int level = slide(dialog.findViewById(R.id.whitePickerSeekbar), 0.3f);
        awaitRegister("TW_INT", level);
    }

    @Test
    public void longPressDrivesShutterV2() throws Exception {
        start(false);
        nextRoom();
        unlock("1234");
        press("Louvres", 1000);
        Dialog dialog = dialog();
        dialog.findViewById(R.id.zaluzieZatazeni).performClick();
        awaitRegister("SV2_DOWN", 1);
        dialog.findViewById(R.id.otaceniZaluzieNahoru).performClick();
        awaitRegister("SV2_TUP", 1);
        assertEquals("0", register("SV2_DOWN"));
        dialog.findViewById(R.id.roztrzeni).performClick();
        awaitRegister("SV2_TEAR", 1);
    }

    @Test
    public void lockedRoomOpensOnlyWithRightPassword() throws Exception {
        start(false);
        nextRoom();
        assertTrue(lockDialog().getDialog().isShowing());
        assertNull(tiles.getAdapter());
        unlock("0000");
        awaitCall("checkPassword", "Bedroom", "0000");
        assertEquals(controller.get().getString(R.string.bad_password), ShadowToast.getTextOfLatestToast());
        assertTrue(lockDialog().getDialog().isShowing());
        assertNull(tiles.getAdapter());

        unlock("1234");
        assertNull(lockDialog());
        assertEquals(BaseDevice.EpsnetDevice.class, device("Lamp").getClass());
        assertTrue(RoomMeta.getSelectedRooms(ITPMApplication.getResolver())[1].isUnlocked);
    }
}
