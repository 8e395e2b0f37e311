/*
 * Robolectric tests of the room detail's tabs and of two Preferences dialogs that decide what the
 * main screen and the detail show. They build on RoomScreen's start, openDetail, tap, tabs,
 * tabTypes and awaitRegister, and on its controller and detail activities. openTab pages the tab
 * bar, taps the tab and waits for the device list fragment to be replaced. The Preferences tests
 * open the dialog through the Menu tile and openPreference, change rows and confirm. back() then
 * rebuilds the main activity from the intent Preferences starts, so later checks see the saved
 * choice. prefs is set only by openPreference, so back() must follow it.
 */
package cz.dratemex.ihcma.activity;

import static cz.dratemex.ihcma.common.ReducedDeviceType.a_c;
import static cz.dratemex.ihcma.common.ReducedDeviceType.cameras;
import static cz.dratemex.ihcma.common.ReducedDeviceType.heatControl4;
import static cz.dratemex.ihcma.common.ReducedDeviceType.info;
import static cz.dratemex.ihcma.common.ReducedDeviceType.lights;
import static cz.dratemex.ihcma.common.ReducedDeviceType.miele;
import static cz.dratemex.ihcma.common.ReducedDeviceType.others;
import static cz.dratemex.ihcma.common.ReducedDeviceType.scenes;
import static cz.dratemex.ihcma.common.ReducedDeviceType.shutters;
import static cz.dratemex.ihcma.common.ReducedDeviceType.twoStatePlan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.SystemClock;
import android.preference.Preference;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import cz.dratemex.ihcma.AppHarness;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.StartApp;
import cz.dratemex.ihcma.common.ReducedDeviceType;
import cz.dratemex.ihcma.provider.BaseDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The room detail opened from the main screen's room bar, its tabs and their device lists;
 * The rooms shown and the overview groups (the detail's tabs), chosen in Preferences.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class RoomDetailJobTest extends RoomScreen {
    /** Taps the tab and returns the list it shows. */
    private ListView openTab(ReducedDeviceType type) {
        // Remembers the current list fragment, so the wait below can tell when the tap has
        // replaced it.
        Object before = detail.get().getSupportFragmentManager().findFragmentById(R.id.deviceList);
        for (View tab : tabs()) {
            // Tags are enum constants, so comparing references is enough.
            if (tab.getTag() == type) {
                ViewPager pager = (ViewPager) detail.get().getSupportFragmentManager().findFragmentById(R.id.roomMenu).getView();
                // The tab bar pages four tabs at a time; miele at index 7 in Living's order gives
                // page 1.
                pager.setCurrentItem(tabTypes().indexOf(type) / 4, false);
                // Idling lets the page switch settle before the click.
                AppHarness.idle();
                tab.performClick();
            }
        }
        // The wait ends once a different fragment sits in deviceList and its list has laid out at
        // least one row.
        AppHarness.runUntil(10000, () -> detail.get().getSupportFragmentManager().findFragmentById(R.id.deviceList) != before
                && ((ListView) detail.get().getSupportFragmentManager().findFragmentById(R.id.deviceList).getView()).getChildCount() > 0);
        return (ListView) detail.get().getSupportFragmentManager().findFragmentById(R.id.deviceList).getView();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Reads only rows laid out as children, so names beyond the visible area are not
        // collected.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.shutterText)).getText().toString());
        }
        return names;
    }

    @Test
    public void tabsFollowTheRoomsDevicesAndControlThem() throws Exception {
        start(false);
        openDetail("Living");
        // Living's tabs in their default group order.
        assertEquals(Arrays.asList(scenes, lights, shutters, info, heatControl4, others, a_c, miele, cameras, twoStatePlan), tabTypes());

        // The lights tab lists the room's lights; a tap switches one.
        ListView list = openTab(lights);
        assertEquals(Arrays.asList("Ceiling", "Dimmer"), names(list));
        // Waiting for the first light to be on means the tap must switch it off, so register
        // LIGHT_LIVING is expected to become 0.
        AppHarness.runUntil(10000, () -> ((BaseDevice.EpsnetDevice) list.getAdapter().getItem(0)).on);
        list.performItemClick(list.getChildAt(0), 0, 0);
        awaitRegister("LIGHT_LIVING", 0);

        assertEquals(Arrays.asList("Evening"), names(openTab(scenes)));

        // The plans tab (plans are global) lists the plan and refreshes with the polled values.
        ListView plans = openTab(twoStatePlan);
        assertEquals(Arrays.asList("Watering"), names(plans));
        // A one-element array lets the anonymous observer count, since captured locals must be
        // effectively final.
        int[] refreshes = {0};
        plans.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshes[0]++;
            }
        });
        // At least one onChanged call shows the plans adapter refreshed after the polled values
        // arrived.
        AppHarness.runUntil(5000, () -> refreshes[0] > 0);

        // A room without scenes has no scenes tab.
        detail.get().findViewById(R.id.roomRightButton).performClick();
        List<Object> bedroom = Arrays.asList(lights, shutters, a_c, miele, cameras, twoStatePlan);
        AppHarness.runUntil(5000, () -> bedroom.equals(tabTypes()));
    }

    /**
     * Set by openPreference and used by back(), so back() works only after a preference was
     * opened.
     */
    private ActivityController<ActivityPreferences> prefs;

    /** Opens Preferences from the Menu tile and taps the preference; its dialog. */
    private Dialog openPreference(String key) {
        tap("Menu");
        AppHarness.runUntil(5000, () -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        // Fails unless the Menu tile started ActivityPreferences.
        assertEquals(ActivityPreferences.class.getName(), intent.getComponent().getClassName());
        prefs = Robolectric.buildActivity(ActivityPreferences.class, intent).setup();
        ListView list = prefs.get().getListView();
        // Searches the adapter's items rather than the laid-out children, so a preference below
        // the visible area is still found.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // A view is made with getView for the click, since the matching row may not be
                // laid out as a child.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
            }
        }
        AppHarness.idle();
        // Idling first lets the click open its dialog, which is then taken as the latest one
        // shown.
        return ShadowDialog.getLatestDialog();
    }

    /** Back from Preferences: the main screen comes anew. */
    private void back() {
        // Leaving Preferences starts the main activity again; that intent is taken before both
        // activities are torn down.
        prefs.get().onBackPressed();
        Intent intent = shadowOf(prefs.get()).getNextStartedActivity();
        prefs.pause().stop().destroy();
        controller.pause().stop().destroy();
        // The main activity is rebuilt from that intent, so it reads the saved preferences anew.
        controller = Robolectric.buildActivity(ActivityMain.class, intent).setup();
        // Waits for the room gallery to lay out at least one page before roomNames() reads it.
        AppHarness.runUntil(5000, () -> ((ViewPager) controller.get().findViewById(R.id.roomGallery)).getChildCount() > 0);
    }

    /** The check box of the dialog list's row that reads text. */
    private static CheckedTextView row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckedTextView check = list.getChildAt(i).findViewById(R.id.overViewItemCheck);
            // Matched by the end of the text, so a row whose label has text in front of the room
            // or group name still matches.
            if (check.getText().toString().endsWith(text)) return check;
        }
        throw new AssertionError("no row " + text);
    }

    private List<String> roomNames() {
        ViewPager rooms = controller.get().findViewById(R.id.roomGallery);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rooms.getChildCount(); i++) names.add(((TextView) rooms.getChildAt(i)).getText().toString());
        // The laid-out pages must number as many as the adapter holds; otherwise rooms off screen
        // would go unchecked.
        assertEquals(rooms.getAdapter().getCount(), names.size());
        return names;
    }

    @Test
    public void chosenRoomsAreTheOnesShown() throws Exception {
        start(false);
        Dialog dialog = openPreference("roomSelect");
        ListView list = dialog.findViewById(R.id.room_select_dialog_listView);
        // Unchecks Bedroom, leaving Living as the only room checked.
        row(list, "Bedroom").performClick();
        assertTrue(!row(list, "Bedroom").isChecked());
        // The last room shown cannot be taken away.
        row(list, "Living").performClick();
        assertEquals(prefs.get().getString(R.string.ROOMORDERERROR), ShadowToast.getTextOfLatestToast());
        assertTrue(row(list, "Living").isChecked());
        dialog.findViewById(R.id.cam_dialog_confirm).performClick();

        back();
        // After confirming and coming back, the gallery shows only Living.
        assertEquals(Arrays.asList("Living"), roomNames());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void groupsOrderAndEnableTheDetailTabs() throws Exception {
        start(false);
        Dialog dialog = openPreference("overview");
        ListView list = dialog.findViewById(R.id.overview_dialog_listView);
        // Lights dragged by their handle above scenes; Miele switched off.
        drag(list, (View) row(list, "Lights").getParent(), (View) row(list, "Scenes").getParent());
        // Tapping Miele's check box clears it, so Miele's tab is disabled.
        row(list, "Miele").performClick();
        // Save, tapped where it shows on a phone-sized screen.
        StartApp.tap(dialog.findViewById(R.id.cam_dialog_confirm));

        back();
        openDetail("Living");
        // Lights now come before scenes and Miele's tab is gone, while the other tabs keep their
        // order.
        assertEquals(Arrays.asList(lights, scenes, shutters, info, heatControl4, others, a_c, cameras, twoStatePlan), tabTypes());
    }

    /** A finger on the row's drag handle, moved onto the other row and lifted. */
    private static void drag(ListView list, View from, View to) {
        View handle = from.findViewById(R.id.drag);
        // x is the handle's horizontal centre, while y0 and y1 are the vertical centres of the
        // dragged row and the target row.
        float x = handle.getLeft() + handle.getWidth() / 2f, y0 = from.getTop() + from.getHeight() / 2f, y1 = to.getTop() + to.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        // Two moves, through the midpoint and then onto the target, 10 ms apart, before lifting,
        // so the list sees a gradual drag rather than a jump.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, (y0 + y1) / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y1, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y1, 0));
        // Idling lets the list apply the drop before the save tap.
        AppHarness.idle();
    }
}
