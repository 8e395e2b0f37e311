/*
 * Lists the zones assigned to devices as a multi-choice list, pre-checking each zone that already
 * has a player with the same name. Each tap takes effect at once: checking inserts a player named
 * after the zone, and unchecking deletes it. Nothing waits for the dialog's buttons. The zones
 * list is reloaded whenever the dialog is built, and the listener indexes into it, so it must stay
 * in the same order as the displayed items.
 */
package cz.dratemex.ihcma.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.provider.PlayerMeta;
import cz.dratemex.ihcma.provider.ZoneDeviceMeta;
import cz.dratemex.ihcma.provider.ZoneMeta;

import java.util.ArrayList;

public class ZonesListPreference extends ListPreference
{
    private ArrayList<ZoneMeta.Zone> zones;

    public ZonesListPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }


    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        zones = ZoneDeviceMeta.getAssignedZone(ITPMApplication.getApplication().getContentResolver());
        PlayerMeta.Player[] players = PlayerMeta.getAllPlayers(ITPMApplication.getApplication().getContentResolver());
        // selected[i] mirrors zones.get(i). For example, zones [A,B] with a player only for B give
        // [false,true].
        boolean[] selected = new boolean[zones.size()];

        int index = 0;
        for (ZoneMeta.Zone zone : zones)
        {
            selected[index] = PlayerMeta.checkForPresence(players, zone.name);
            index++;
        }

        // With no zones, the dialog shows the no_zone message instead of a list.
        if (zones.size() != 0)
            builder.setMultiChoiceItems(ZoneMeta.toStringArray(zones), selected, zone_listener);
        else
            builder.setMessage(R.string.no_zone);

    }

    private DialogInterface.OnMultiChoiceClickListener zone_listener = new DialogInterface.OnMultiChoiceClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which, boolean isChecked)
        {
            // which is the index in the zones list built for this dialog, so it picks the matching
            // zone name.
            if (isChecked)
            {
                PlayerMeta.insertPlayer(ITPMApplication.getApplication().getContentResolver(), new PlayerMeta.Player(zones.get(which).name));
            }
            else
            {
                PlayerMeta.deletePlayer(ITPMApplication.getApplication().getContentResolver(),  zones.get(which).name);
            }
        }
    };


}
