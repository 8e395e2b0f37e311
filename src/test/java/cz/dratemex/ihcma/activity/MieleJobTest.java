/*
 * Robolectric test that follows the main screen's Miele tile into the room detail's Miele list,
 * starts the washer now and then leaves its other action for later. Each step is checked two ways:
 * against the CentralUnit's recorded calls and its shared data map, and against what the list
 * shows. The test creates cu itself, and tearDown stops it. Every read of cu.data happens while
 * holding that map's monitor.
 */
package cz.dratemex.ihcma.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import cz.dratemex.ihcma.AppHarness;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.common.MieleAction;
import cz.dratemex.ihcma.common.MieleSpotrebic;
import cz.dratemex.ihcma.common.ReducedDeviceType;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.CentralUnit;

/** Miele appliances from the main tile, run now or later. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class MieleJobTest {
    private CentralUnit cu;

    @After
    public void tearDown() {
        cu.stop();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> washer() {
        // Holds cu.data's monitor only while walking from the "miele" map to appliance "1001";
        // callers then read single keys such as "State" or "Light" from the returned map.
        synchronized (cu.data) {
            return (Map<String, Object>) ((Map<String, Object>) cu.data.get("miele")).get("1001");
        }
    }

    /** Answers the now-or-later question of the action just tapped. */
    private static void answer(int button) {
        // Picks the dialog the last tap opened; the positive button means now and the negative one
        // means later.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        // Reset so the next answer sees only a dialog opened after this one, not this stale one.
        ShadowAlertDialog.reset();
    }

    @Test
    public void mieleTileListsAppliancesAndRunsActionsNowOrLater() throws Exception {
        cu = AppHarness.configured();
        AppHarness.hostConnectionService();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ClimateJobTest.tapTile(main, "Miele", false);
        Intent[] started = new Intent[1];
        // A one-element array lets the lambda keep the intent, because captured locals must be
        // effectively final; getNextStartedActivity consumes it, so it is stored the moment it is
        // non-null.
        AppHarness.runUntil(5000, () -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        // The "menu" extra carries the ordinal of ReducedDeviceType.miele; a missing extra yields
        // the default -1 and fails here.
        assertEquals(ReducedDeviceType.miele.ordinal(), started[0].getIntExtra("menu", -1));

        ActivityRoomDetail detail = Robolectric.buildActivity(ActivityRoomDetail.class, started[0]).setup().get();
        ExpandableListView list = detail.findViewById(R.id.mieleList);
        // Waits for exactly one appliance row that is also on screen before reading its name.
        AppHarness.runUntil(8000, () -> list.getChildCount() == 1 && list.isShown());
        View row = list.getChildAt(0);
        assertEquals("Washer", ((TextView) row.findViewById(R.id.shutterText)).getText().toString());

        // The main button starts the appliance now: its URL at the gateway, and no delayed action left.
        row.findViewById(R.id.item_light_value).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Both must hold: the washer's State becomes "Running", and a recorded call to
        // unsetMieleDelayedAction ends with the appliance's Start URL, so no deferred start is
        // left behind.
        AppHarness.runUntil(5000, () -> "Running".equals(washer().get("State"))
                && cu.calls.stream().anyMatch(c -> c.startsWith("unsetMieleDelayedAction") && c.endsWith("/miele/1001/Start]")));
        // Fetches child 0 again on every poll instead of reusing row, so a rebound row view is
        // still seen; the main button's tag then holds a stop action.
        AppHarness.runUntil(5000, () -> ((MieleAction) list.getChildAt(0).findViewById(R.id.item_light_value).getTag()).type == MieleSpotrebic.ActionType.stop);

        // Opened, the row shows the appliance's details and its other action, which is left for later.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Expanding the group adds a detail row beneath it, so the list then has two children.
        AppHarness.runUntil(5000, () -> list.getChildCount() == 2);
        assertTrue(((TextView) list.getChildAt(1).findViewById(R.id.item_miele_detail_text)).getText().toString().contains("Program - Cotton"));
        ListView actions = list.getChildAt(1).findViewById(R.id.mieleControlContainer);
        // Only one other action is offered besides the main button.
        assertEquals(1, actions.getAdapter().getCount());
        actions.performItemClick(null, 0, 0);
        answer(DialogInterface.BUTTON_NEGATIVE);
        AppHarness.runUntil(5000, () -> {
            synchronized (cu.data) {
                // Entries are compared through String.valueOf, so any element type whose text ends
                // with the LightOff URL counts as deferred.
                return ((List<?>) cu.data.get("mieleDelayed")).stream().anyMatch(u -> String.valueOf(u).endsWith("/miele/1001/LightOff"));
            }
        });
        // Light is still "On" and State still "Running", which shows the deferred action was
        // stored and not run.
        assertEquals("On", washer().get("Light"));
        assertEquals("Running", washer().get("State"));
    }
}
