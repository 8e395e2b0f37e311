/*
 * Robolectric base for tests of the main room screen against a CentralUnit: start() writes
 * settings, brings up the configured unit, the connection service and ActivityMain, then waits for
 * device rows; the helpers find tiles by name, send real touch events, read the unit's registers
 * and call log, page rooms, answer the lock dialog and open the room detail. The protected fields
 * hold that shared state, so start must run before any helper, and stop releases whatever exists,
 * detail before main.
 */
package cz.dratemex.ihcma.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import cz.dratemex.ihcma.AppHarness;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.SharedSettingsHelper;
import cz.dratemex.ihcma.common.Tile;
import cz.dratemex.ihcma.network.ConnectionService;
import cz.dratemex.ihcma.provider.BaseDevice;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.CentralUnit;

/**
 * The main screen against the stand-in central unit, driven as a user drives it: tiles tapped and
 * held, rooms paged, the lock dialog and the device dialogs answered.
 */
public abstract class RoomScreen {
    /**
     * The unit the app talks to; helpers read its data map and its calls list, which records each
     * request as a string beginning with the method name and "[".
     */
    protected CentralUnit cu;
    protected ConnectionService service;
    protected ActivityController<ActivityMain> controller;
    /**
     * Null until openDetail builds it, which is why stop checks it.
     */
    protected ActivityController<ActivityRoomDetail> detail;
    /**
     * The main screen's device list; each adapter item is a Tile.HalfTile and each row view holds
     * a left and a right tile.
     */
    protected ListView tiles;

    /**
     * The RF flag is saved after freshSettings, so the reset cannot erase it, and before the
     * activity is built, so setup reads it; the start fails if no row appears within 10000 ms.
     */
    protected void start(boolean rf) throws Exception {
        AppHarness.freshSettings();
        SharedSettingsHelper.INSTANCE.saveValueBoolean("RFkey", rf);
        cu = AppHarness.configured();
        service = AppHarness.hostConnectionService();
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        tiles = controller.get().findViewById(R.id.deviceList);
        AppHarness.runUntil(10000, () -> tiles.getChildCount() > 0);
    }

    /**
     * Every field is checked for null, so a test that failed partway through start still releases
     * what it created.
     */
    @After
    public void stop() {
        if (detail != null) detail.pause().stop().destroy();
        if (controller != null) controller.pause().stop().destroy();
        if (service != null) service.unregistreRFEvents();
        if (cu != null) cu.stop();
    }

    /** The half tile showing the device of this name. */
    protected View tile(String name) {
        // A LinkedHashMap keeps the on-screen order for the error message; when two tiles share a
        // name, the later one wins.
        Map<String, View> shown = new LinkedHashMap<>();
        for (int i = 0; i < tiles.getChildCount(); i++) {
            // A row without one of the two tiles is skipped.
            for (int id : new int[]{R.id.leftTile, R.id.rightTile}) {
                View t = tiles.getChildAt(i).findViewById(id);
                if (t != null) shown.put(((TextView) t.findViewById(R.id.tileName)).getText().toString(), t);
            }
        }
        // Only rows the list has laid out as children are searched, so a device scrolled off
        // screen is reported as missing.
        if (!shown.containsKey(name)) throw new AssertionError("no tile " + name + " in " + shown.keySet());
        return shown.get(name);
    }

    /** The device behind the tile of this name, as the list holds it. */
    protected BaseDevice device(String name) {
        // Unlike tile(), this walks the adapter's items rather than views, so devices that are off
        // screen are found too; only BaseDevice.Device entries are matched, and the first one
        // wins.
        for (int i = 0; i < tiles.getAdapter().getCount(); i++) {
            Tile.HalfTile t = (Tile.HalfTile) tiles.getAdapter().getItem(i);
            for (BaseDevice d : new BaseDevice[]{t.deviceLeft, t.deviceRight}) {
                if (d instanceof BaseDevice.Device && name.equals(((BaseDevice.Device) d).name)) return d;
            }
        }
        throw new AssertionError("no device " + name);
    }

    /** A finger on the tile for ms, then lifted. */
    protected void press(String name, long ms) {
        View tile = tile(name);
        int[] list = new int[2], at = new int[2];
        tiles.getLocationInWindow(list);
        tile.getLocationInWindow(at);
        // The tile's centre in the list's own coordinates, for example list at (0,100), tile at
        // (540,300) sized 540x200 gives x = 540 - 0 + 270 = 810 and y = 300 - 100 + 100 = 300.
        float x = at[0] - list[0] + tile.getWidth() / 2f, y = at[1] - list[1] + tile.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        tiles.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the main looper's clock by ms lets timers posted on the down event, such as a
        // long-press check, fire before the finger lifts; tap's 50 ms stays short of that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // The up event reuses the down time so both belong to one gesture; the 200 ms that follow
        // let click handlers and their posted work run.
        tiles.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    protected void tap(String name) {
        press(name, 50);
    }

    protected String register(String name) {
        // The lock on cu.data is held while reading, as the other readers of the map here do; an
        // absent register comes back as the string "null".
        synchronized (cu.data) {
            return String.valueOf(((Map<?, ?>) cu.data.get("registers")).get(name));
        }
    }

    /** Waits for the value at the central unit. */
    protected void awaitRegister(String name, double value) {
        try {
            // An exact comparison of the parsed value, so "21" and "21.0" both match 21.
            AppHarness.runUntil(10000, () -> Double.parseDouble(register(name)) == value);
        } catch (AssertionError e) {
            // The timeout error is rethrown with the register's current value and every
            // writeValues call, to show what the app actually sent.
            throw new AssertionError(name + " is " + register(name) + ", not " + value + "; writes " + calls("writeValues"));
        }
    }

    /** Waits until the central unit has received a call of the method with all these parts in its arguments. */
    protected void awaitCall(String method, String... parts) {
        try {
            // All the parts must appear in the same call, each as a plain substring.
            AppHarness.runUntil(10000, () -> calls(method).stream().anyMatch(c -> Arrays.stream(parts).allMatch(c::contains)));
        } catch (AssertionError e) {
            throw new AssertionError(method + " " + Arrays.toString(parts) + " not in " + calls(method));
        }
    }

    protected List<String> calls(String method) {
        // The trailing "[" keeps a method name from matching a longer one that starts with it,
        // such as "write" against "writeValues[".
        return cu.calls.stream().filter(c -> c.startsWith(method + "[")).collect(Collectors.toList());
    }

    /** The room to the right: the arrow of the room bar, or of the lock dialog when the room is locked. */
    protected void nextRoom() {
        DialogFragment lock = lockDialog();
        // A page change is detected when the list gets a different adapter object.
        Object before = tiles.getAdapter();
        if (lock != null) lock.getDialog().findViewById(R.id.lockRoomRightButton).performClick();
        else controller.get().findViewById(R.id.roomRightButton).performClick();
        // Done when the adapter has changed and either a locked room (no adapter) shows its lock
        // dialog or the new room has rows; 100 ms more lets late layout settle.
        AppHarness.runUntil(10000, () -> tiles.getAdapter() != before && (tiles.getAdapter() == null ? lockDialog() != null : tiles.getChildCount() > 0));
        AppHarness.run(100);
    }

    protected DialogFragment lockDialog() {
        // Null while no room is locked.
        return (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("lockDialog");
    }

    /** Types the password into the lock dialog and confirms it. */
    protected void unlock(String password) {
        Dialog dialog = lockDialog().getDialog();
        ((EditText) dialog.findViewById(R.id.txt_your_name)).setText(password);
        // Clearing old toasts means the wait below sees only a toast raised by this confirmation,
        // such as a rejected password.
        ShadowToast.reset();
        dialog.findViewById(R.id.lockOKBtn).performClick();
        // Ends when the dialog is gone and tiles are shown, or when a toast appears while the
        // dialog stays.
        AppHarness.runUntil(10000, () -> lockDialog() == null ? tiles.getChildCount() > 0 : ShadowToast.getLatestToast() != null);
        AppHarness.run(100);
    }

    /** The open device dialog. */
    protected Dialog dialog() {
        // Idling first attaches a dialog fragment that a preceding click only scheduled.
        AppHarness.idle();
        DialogFragment f = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue("a device dialog is open", f != null && f.getDialog().isShowing());
        return f.getDialog();
    }

    /** A finger put on the bar at this fraction of its length and lifted; the level it shows then. */
    protected static int slide(SeekBar bar, float fraction) {
        // The touch point on the track between the paddings: width 500, padding 20 on each side
        // and fraction 0.5 give 20 + 0.5 * 460 = 250.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long down = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        AppHarness.idle();
        // The progress must be within a tenth of max of the requested fraction: max 100 and 0.3
        // accept 20 to 40.
        assertEquals(fraction * bar.getMax(), bar.getProgress(), bar.getMax() / 10f);
        return bar.getProgress();
    }

    /** The room detail, opened by tapping the room's name on the main screen. */
    protected void openDetail(String room) throws Exception {
        ViewPager rooms = controller.get().findViewById(R.id.roomGallery);
        // Only pages the pager has created as children are searched, so the room must lie near the
        // current one.
        for (int i = 0; i < rooms.getChildCount(); i++) {
            if (((TextView) rooms.getChildAt(i)).getText().toString().equals(room)) rooms.getChildAt(i).performClick();
        }
        // Robolectric records the start instead of launching it, so the detail is built here from
        // that intent; main is paused and stopped as when covered, and stop() destroys it later.
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ActivityRoomDetail.class.getName(), intent.getComponent().getClassName());
        controller.pause().stop();
        detail = Robolectric.buildActivity(ActivityRoomDetail.class, intent).setup();
        AppHarness.runUntil(10000, () -> detail.get().getSupportFragmentManager().findFragmentById(R.id.deviceList) != null);
    }

    /** The tab icons of the room menu, page by page. */
    protected List<View> tabs() {
        // The room menu fragment's root view is the pager.
        ViewPager pager = (ViewPager) detail.get().getSupportFragmentManager().findFragmentById(R.id.roomMenu).getView();
        List<View> tabs = new ArrayList<>();
        List<Object> seen = new ArrayList<>();
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            // Each page is selected without animation and idled so its icons exist; the pager also
            // keeps neighbouring pages, so the same icon is met more than once.
            pager.setCurrentItem(page, false);
            AppHarness.idle();
            for (int i = 0; i < pager.getChildCount(); i++) {
                ViewGroup icons = (ViewGroup) pager.getChildAt(i);
                for (int j = 0; j < icons.getChildCount(); j++) {
                    // Duplicates are recognised by equal tags and the first view is kept; a second
                    // icon with a null tag is dropped as well.
                    if (!seen.contains(icons.getChildAt(j).getTag())) {
                        seen.add(icons.getChildAt(j).getTag());
                        tabs.add(icons.getChildAt(j));
                    }
                }
            }
        }
        return tabs;
    }

    protected List<Object> tabTypes() {
        List<Object> types = new ArrayList<>();
        for (View tab : tabs()) types.add(tab.getTag());
        return types;
    }
}
