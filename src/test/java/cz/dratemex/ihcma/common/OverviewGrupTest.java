/*
 * Checks that the overview group order and enabled flags survive saveGrups and getGrups. A fresh
 * install returns one wrapper per enum value with miele enabled. After a reorder and an untick are
 * saved, a reload matches the saved list entry by entry, and the is…Enabled queries follow the
 * saved flags.
 */
package cz.dratemex.ihcma.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OverviewGrupTest {

    @Test
    public void groupsSurviveSaveAndReload() {
        ArrayList<OverviewGrup.GrupWrapper> grups = OverviewGrup.getGrups();
        assertEquals(OverviewGrup.values().length, grups.size());
        assertTrue(OverviewGrup.isMieleEnabled());

        // As OverViewPreference does: drag the last group to the top, untick miele, save.
        OverviewGrup.GrupWrapper moved = grups.remove(grups.size() - 1);
        // position is set as well as the list index, so the saved order can come from either one.
        moved.position = 0;
        grups.add(0, moved);
        for (OverviewGrup.GrupWrapper g : grups)
            if (g.getGrupType() == OverviewGrup.miele) g.enabled = false;
        // saveGrups takes an array, so the reordered list is copied into one of its own size.
        OverviewGrup.saveGrups(grups.toArray(new OverviewGrup.GrupWrapper[grups.size()]));

        ArrayList<OverviewGrup.GrupWrapper> reloaded = OverviewGrup.getGrups();
        assertEquals(grups.size(), reloaded.size());
        // Group type and enabled flag are compared by index, which checks the order as well as the
        // values.
        for (int i = 0; i < grups.size(); i++) {
            assertEquals(grups.get(i).getGrupType(), reloaded.get(i).getGrupType());
            assertEquals(grups.get(i).enabled, reloaded.get(i).enabled);
        }
        assertFalse(OverviewGrup.isMieleEnabled());
        // Unticking miele leaves climm enabled, so at least one group is still on.
        assertTrue(OverviewGrup.isClimmEnabled());
        assertTrue(OverviewGrup.isSomethingEnabled());
    }
}
