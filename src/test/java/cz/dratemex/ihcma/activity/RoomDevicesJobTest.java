package cz.dratemex.ihcma.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import cz.dratemex.ihcma.AppHarness;
import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.common.ResourceManager;
import cz.dratemex.ihcma.common.Tile;
import cz.dratemex.ihcma.provider.BaseDevice;
import cz.dratemex.ihcma.provider.RoomMeta;
import cz.dratemex.ihcma.view.ColorPickerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The room's tiles on the main screen, tapped, long-pressed and scrolled as a user does; a locked room. */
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

        // rgbV2: lit on blue alone, its tile shows on; the picker sends the three channels only.
        Drawable.ConstantState on = controller.get().getResources().getDrawable(R.drawable.dlazdice_on).getConstantState();
        AppHarness.runUntil(10000, () -> ((BaseDevice.RgbV2Device) device("Colour")).on && on.equals(tile("Colour").getBackground().getConstantState()));
        press("Colour", 1000);
        dialog = dialog();
        touchSwatch(dialog.findViewById(R.id.colorPicker), 8);
        awaitCall("writeValues", "RGB2_R=12", "RGB2_G=4", "RGB2_B=100");
        dialog.onBackPressed();

        // RF rgb light: channels as bytes, shown as such on its tile; brightness 200 (78 %) back on
        // the 0..255 scale in steps of 5.
        nextRoom();
        AppHarness.runUntil(10000, () -> ((BaseDevice.RFDevice) device("Led")).state == 200 && tile("Led").findViewById(R.id.rgbColorCircle).getBackground() instanceof LayerDrawable);
        LayerDrawable circle = (LayerDrawable) tile("Led").findViewById(R.id.rgbColorCircle).getBackground();
        assertEquals(Color.rgb(255, 100, 0), ((ShapeDrawable) circle.getDrawable(1)).getPaint().getColor());
        press("Led", 1000);
        touchSwatch(dialog().findViewById(R.id.colorPicker), 8);
        awaitCall("RFputAction", "rf03", "brightness=195", "red=30", "green=10", "blue=255");
    }

    /** The inner layout a half tile of this kind is drawn with. */
    private static int layout(Tile.SimpleTileType type) {
        switch (type) {
            case real: case white: return R.layout.real_tile;
            case thermoMeteo: return R.layout.temp_tile;
            case meteo: return R.layout.meteo_tile;
            case rgb: case rgbV2: return R.layout.rgb_tile;
            case shutters: return R.layout.shutters_tile;
            case twoState: return R.layout.two_state_tile;
            case heatControl: return R.layout.heat_tile;
            case heatControl4: return R.layout.heat4_tile;
            default: return R.layout.half_tile;
        }
    }

    /** The ids of the views inside the view, in order. */
    private static List<Integer> ids(View view, List<Integer> out) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.add(((ViewGroup) view).getChildAt(i).getId());
            ids(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private void assertLayout(View half, BaseDevice device, Tile.SimpleTileType type) {
        View expected = LayoutInflater.from(tiles.getContext()).inflate(layout(type), tiles, false);
        assertEquals(((BaseDevice.Device) device).name, ids(expected, new ArrayList<>()), ids(half, new ArrayList<>()));
        if (type == Tile.SimpleTileType.rgb) assertEquals(((BaseDevice.Device) device).name, View.VISIBLE, half.findViewById(R.id.tileSeekBar).getVisibility());
    }

    /** One finger's drag up to the list's end; at each step every shown half tile has the layout of its device's kind. */
    private void dragCheckingLayouts() {
        int[] at = new int[2];
        tiles.getLocationInWindow(at);
        float x = at[0] + tiles.getWidth() / 2f, y = at[1] + tiles.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        tiles.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step < 100 && tiles.canScrollList(1); step++) {
            y -= 30;
            tiles.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE, x, y, 0));
            for (int i = 0; i < tiles.getChildCount(); i++) {
                Tile.HalfTile row = (Tile.HalfTile) tiles.getAdapter().getItem(tiles.getFirstVisiblePosition() + i);
                assertLayout(tiles.getChildAt(i).findViewById(R.id.leftTile), row.deviceLeft, row.typeLeft);
                if (row.deviceRight != null) assertLayout(tiles.getChildAt(i).findViewById(R.id.rightTile), row.deviceRight, row.typeRight);
            }
        }
        tiles.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down + 5000, MotionEvent.ACTION_UP, x, y, 0));
        AppHarness.idle();
    }

    /**
     * A row scrolled into view takes the row that left only when both halves are drawn alike: a
     * classic heat controller after an hc4 one, a meter after a thermometer beside the same kind of
     * tile, a dimmer beside an rgb or two-state tile after rgb or two-state beside their own kind;
     * an rgb strip taking an RGB V2 light's half shows its brightness bar again.
     */
    @Test
    @Config(qualifiers = "w400dp-h200dp")
    public void scrolledRowsKeepEachTilesLayout() throws Exception {
        start(false);
        dragCheckingLayouts();
        nextRoom();
        unlock("1234");
        dragCheckingLayouts();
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
