/*
 * Drives the app end to end under Robolectric. A camera tile named Yard is created from the first
 * two listed cameras in the Preferences add dialog, opened from the main screen's tile list, then
 * removed through the delete dialog. All three phases share the CentralUnit server in cu and the
 * data behind the content resolver. Each activity is torn down before the next is built, and the
 * camera ids read at the start are what the opened camera screen must receive. The open, check and
 * tap helpers imitate a user's taps on a preference row, a dialog row and a tile.
 */
package cz.dratemex.ihcma.preferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.DialogPreference;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cz.dratemex.ihcma.AppHarness;
import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.activity.ActivityCamera;
import cz.dratemex.ihcma.activity.ActivityMain;
import cz.dratemex.ihcma.activity.ActivityPreferences;
import cz.dratemex.ihcma.provider.CameraDeviceMeta;
import cz.dratemex.ihcma.provider.CameraMeta;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.CentralUnit;

/** A camera tile made from the downloaded cameras in Preferences, opened from the main screen, deleted. */
@RunWith(RobolectricTestRunner.class)
public class CameraPreferencesJobTest {
    /**
     * Kept in a field so tearDown can stop the server even when an assertion fails midway; it is
     * still null if AppHarness.configured threw.
     */
    private CentralUnit cu;

    @After
    public void tearDown() {
        if (cu != null) cu.stop();
    }

    @Test
    public void cameraTileIsAddedOpensItsCamerasAndIsDeleted() throws Exception {
        cu = AppHarness.configured();
        AppHarness.hostConnectionService();
        // Read before the tile exists; the camera screen is later expected to receive cameras[0]
        // and cameras[1] in that order, matching dialog rows 0 and 1 checked below.
        CameraMeta.Camera[] cameras = CameraMeta.getAllCameras(ITPMApplication.getResolver());

        ActivityController<ActivityPreferences> preferences = Robolectric.buildActivity(ActivityPreferences.class).setup();
        Dialog dialog = open(preferences.get(), "addCamera");
        ((EditText) dialog.findViewById(R.id.cam_dialog_editText)).setText("Yard");
        ListView list = dialog.findViewById(R.id.cam_dialog_listView);
        // Checks the first two rows of the dialog's camera list; their ids are what the opened
        // tile must later pass on.
        check(list, 0);
        check(list, 1);
        dialog.findViewById(R.id.cam_dialog_confirm).performClick();
        assertEquals("Camera tile added", ShadowToast.getTextOfLatestToast());
        // Names are unique: the same name again is refused.
        dialog.findViewById(R.id.cam_dialog_confirm).performClick();
        assertEquals("A camera tile with this name already exists", ShadowToast.getTextOfLatestToast());
        // Closes the dialog before the Preferences activity is taken through pause, stop and
        // destroy.
        dialog.findViewById(R.id.cam_dialog_close).performClick();
        preferences.pause().stop().destroy();

        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        ListView tiles = main.get().findViewById(R.id.deviceList);
        // The tile list is filled only after setup, so the tap waits, with a limit of 5000, until
        // an adapter exists and has at least one row.
        AppHarness.runUntil(5000, () -> tiles.getAdapter() != null && tiles.getAdapter().getCount() > 0);
        tap(tiles, "Yard");
        // The screen opens when the tile's flip ends.
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda store the matching intent, because locals captured
        // by a lambda must be effectively final. Each pass takes the next started intent and keeps
        // it only if it targets ActivityCamera.
        AppHarness.runUntil(3000, () -> {
            Intent next = shadowOf(main.get()).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(ActivityCamera.class.getName())) started[0] = next;
            return started[0] != null;
        });
        // The extra must hold both checked cameras' ids, in the order their rows were checked.
        assertArrayEquals(new long[]{cameras[0].id, cameras[1].id}, started[0].getLongArrayExtra(ActivityCamera.CAMERA_IDS));
        main.pause().stop().destroy();

        preferences = Robolectric.buildActivity(ActivityPreferences.class).setup();
        dialog = open(preferences.get(), "deleteCamera");
        // Row 0 of the delete dialog is the Yard tile, the only one created here; after
        // confirming, no camera device rows remain in the store.
        check(dialog.findViewById(R.id.cam_dialog_listView), 0);
        dialog.findViewById(R.id.cam_dialog_confirm).performClick();
        assertEquals("Camera tile deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(0, CameraDeviceMeta.getAllCameraDevices(ITPMApplication.getResolver()).length);
        preferences.pause().stop().destroy();
    }

    /** Taps the preference of this key in the list, as a user does, and gives its dialog. */
    private static Dialog open(ActivityPreferences activity, String key) {
        ListView list = activity.getListView();
        PreferenceScreen screen = activity.getPreferenceScreen();
        // The root adapter flattens the screen, so a preference's index in it is its row index in
        // the activity's ListView.
        ListAdapter adapter = screen.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Compared by identity with findPreference's result, so only that exact preference
            // object matches.
            if (adapter.getItem(i) == screen.findPreference(key)) {
                list.performItemClick(null, i, adapter.getItemId(i));
                // Idles so the click's queued work runs and the dialog is shown before getDialog
                // is read.
                AppHarness.idle();
                return ((DialogPreference) screen.findPreference(key)).getDialog();
            }
        }
        throw new AssertionError("no preference " + key);
    }

    private static void check(ListView list, int position) {
        // Passes the visible child at the same index as the row position, which lines up only
        // while the list shows its rows from the first one.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    /** A finger on the main screen's tile of this name (camera tiles come last), then lifted. */
    private static void tap(ListView tiles, String name) {
        // Selecting the last row brings the end of the list into view. Idling lets the ListView
        // lay out the new children before they are searched.
        tiles.setSelection(tiles.getAdapter().getCount() - 1);
        AppHarness.idle();
        for (int c = 0; c < tiles.getChildCount(); c++) {
            // Each row may hold a left and a right tile; a missing one, or one with another name,
            // is skipped.
            for (int id : new int[]{R.id.leftTile, R.id.rightTile}) {
                View tile = tiles.getChildAt(c).findViewById(id);
                if (tile == null || !name.equals(((TextView) tile.findViewById(R.id.tileName)).getText().toString())) continue;
                int[] list = new int[2], at = new int[2];
                tiles.getLocationInWindow(list);
                tile.getLocationInWindow(at);
                // The tile's centre in the ListView's own coordinates: both window positions are
                // read and subtracted, then half the tile size is added. E.g. list at (0,100) and
                // tile at (540,400) sized 200×150 give x = 540 + 100 = 640 and y = 300 + 75 = 375.
                float x = at[0] - list[0] + tile.getWidth() / 2f, y = at[1] - list[1] + tile.getHeight() / 2f;
                long down = SystemClock.uptimeMillis();
                tiles.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
                // Holds the finger for 50 before lifting, so the down and up events are apart in
                // time.
                AppHarness.run(50);
                // The up event keeps the down time as its gesture start, which is how MotionEvent
                // ties the two events into one gesture.
                tiles.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
                return;
            }
        }
        throw new AssertionError("no tile " + name);
    }
}
