/*
 * Checks that zones picked in the Preferences zonesList dialog become players reported by the main
 * screen's player bar. It uses a configured CentralUnit server and the connection service hosted
 * in setUp. The test picks ZoneLiving and confirms, then waits for the main screen's flipper text
 * to show that zone's track and state. It then reopens the dialog and unchecks the zone, after
 * which no players remain stored.
 */
package cz.dratemex.ihcma.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cz.dratemex.ihcma.AppHarness;
import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.activity.ActivityMain;
import cz.dratemex.ihcma.activity.ActivityPreferences;
import cz.dratemex.ihcma.provider.PlayerMeta;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.CentralUnit;

/** The zones picked in Preferences are the players whose status the main screen's player bar shows. */
@RunWith(RobolectricTestRunner.class)
public class ZonesListPreferenceJobTest {
    private CentralUnit cu;

    @Before
    public void setUp() throws Exception {
        cu = AppHarness.configured();
        AppHarness.hostConnectionService();
    }

    @After
    public void tearDown() {
        cu.stop();
    }

    @Test
    public void pickedZoneShowsItsStatusInThePlayerBarAndUnpickingRemovesIt() {
        ActivityController<ActivityPreferences> preferences = Robolectric.buildActivity(ActivityPreferences.class).setup();
        AlertDialog dialog = openZonesDialog(preferences.get());
        ListView zones = dialog.getListView();
        // The server's first zone is ZoneLiving, and row 0 is the one checked.
        assertEquals("ZoneLiving", zones.getAdapter().getItem(0).toString());
        zones.performItemClick(zones.getChildAt(0), 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Preferences is only paused and stopped, not destroyed, before the main screen starts.
        preferences.pause().stop();

        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        // Waits for the flipper view to exist and to read exactly the zone name, the track path
        // and Playing.
        AppHarness.runUntil(5000, () -> main.get().findViewById(R.id.flipperText) != null
                && "ZoneLiving - /home/imm/Music/Jazz/blue.mp3 Playing".equals(((TextView) main.get().findViewById(R.id.flipperText)).getText().toString()));
        main.pause().stop();

        preferences = Robolectric.buildActivity(ActivityPreferences.class).setup();
        dialog = openZonesDialog(preferences.get());
        // The pick persisted, so row 0 is checked on reopening. Clicking it again unchecks it, and
        // the stored player is gone without pressing OK.
        assertTrue(dialog.getListView().isItemChecked(0));
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(0), 0, 0);
        assertEquals(0, PlayerMeta.getAllPlayers(ITPMApplication.getResolver()).length);
    }

    /** Taps "Player bar zones" in the preference list; returns the dialog it opens. */
    private static AlertDialog openZonesDialog(ActivityPreferences preferences) {
        // Finds the list by android.R.id.list and matches rows by preference key rather than by
        // identity; rows that are not preferences are skipped.
        ListView list = preferences.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Preference && "zonesList".equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
                AppHarness.idle();
                // Idling first lets the dialog show, so the latest dialog is the zones dialog.
                return (AlertDialog) ShadowDialog.getLatestDialog();
            }
        }
        throw new AssertionError("no zonesList preference");
    }
}
