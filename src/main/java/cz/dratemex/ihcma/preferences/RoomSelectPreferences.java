/*
 * Shows all rooms as a checklist and lets the user select or deselect them, keeping at least one
 * selected. The rooms array is loaded from the content provider each time the dialog view is
 * bound, and the row click handlers edit it in place. The adapter reads from that same array
 * rather than its own storage. Save writes every room's selected and unlocked flags back and, when
 * a stored IP room exists for the current address, copies the rooms into it too. Cancel dismisses
 * without writing.
 */
package cz.dratemex.ihcma.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Toast;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.SharedSettingsHelper;
import cz.dratemex.ihcma.provider.IPAddressMeta;
import cz.dratemex.ihcma.provider.IpRoomMeta;
import cz.dratemex.ihcma.provider.RoomMeta;

public class RoomSelectPreferences extends  ListPreference
{
    private RoomSelectAdapter mAdapter;
    /**
     * Reloaded on every dialog bind; the adapter and the Save handler read this array, so it must
     * be set before the adapter is attached.
     */
    private RoomMeta.Room[] mRooms;

    public RoomSelectPreferences(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }


    @Override
    protected void onBindDialogView(View view)
    {
        super.onBindDialogView(view);
        mRooms = RoomMeta.getAllRooms(ITPMApplication.getResolver());
        ListView listView = (ListView) view.findViewById(R.id.room_select_dialog_listView);
        mAdapter = new RoomSelectAdapter(getContext());
        listView.setEmptyView(view.findViewById(R.id.cameraEmptyView));
        listView.setAdapter(mAdapter);
        Button buttonSetNumber = (Button) view.findViewById(R.id.cam_dialog_confirm);
        buttonSetNumber.setText(R.string.save);
        buttonSetNumber.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Every room is written back, not only the ones that changed.
                for(RoomMeta.Room room : mRooms)
                {
                    RoomMeta.updateSelected(ITPMApplication.getResolver(), room);
                    RoomMeta.updateUnlocked(ITPMApplication.getResolver(), room);
                }

                IpRoomMeta.IpRoom ipRoom;

                // The address used for the IP room lookup depends on communicationPref: "rpc" in
                // any letter case uses the XML address, and any other value uses the CU address.
                if(SharedSettingsHelper.INSTANCE.getValueString(ITPMApplication.getStringValue(R.string.communicationPref)).equalsIgnoreCase("rpc"))
                {
                    ipRoom = IpRoomMeta.getIpRoomByIp(ITPMApplication.getResolver(), IPAddressMeta.formatCurrentXmlAddress(ITPMApplication.getResolver()));
                } else
                {
                    ipRoom = IpRoomMeta.getIpRoomByIp(ITPMApplication.getResolver(), IPAddressMeta.formatCurrentCUAddress(ITPMApplication.getResolver()));
                }

                // Only a stored record, with a positive id and a non-empty IP, gets the rooms.
                // Otherwise the selection is saved to the room table alone.
                if (ipRoom.id > 0 && !TextUtils.isEmpty(ipRoom.ip))
                {
                    ipRoom.updateRooms(mRooms);
                    IpRoomMeta.updateIpRoom(ITPMApplication.getResolver(), ipRoom);
                }
                // actualRoom is reset on every save, whether or not an IP room was updated.
                SharedSettingsHelper.INSTANCE.saveValueString("actualRoom","");
                getDialog().dismiss();
            }
        });
        Button buttonCancel = (Button) view.findViewById(R.id.cam_dialog_close);
        buttonCancel.setText(android.R.string.cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getDialog().dismiss();
            }
        });
    }


    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        builder.setTitle(R.string.CONF_ROOM_Header);
        // Null texts remove the builder's default buttons; the layout's Save and Cancel buttons
        // close the dialog instead.
        builder.setNegativeButton(null, null);
        builder.setPositiveButton(null, null);
    }

   /**
    * getCount and getItem are overridden to read mRooms, so the superclass's own list, empty from
    * the constructor, holds no data.
    */
   private class RoomSelectAdapter extends ArrayAdapter<RoomMeta.Room>
    {
        private LayoutInflater mInflater;

        public RoomSelectAdapter(Context context)
        {
            super(context,0,0);
            mInflater = LayoutInflater.from(context);
        }


        @Override
        public int getCount()
        {
            return mRooms.length;
        }

        @Nullable
        @Override
        public RoomMeta.Room getItem(int position)
        {
            return mRooms[position];
        }

        @NonNull
        @Override
        public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent)
        {
            if (convertView == null)
                convertView = mInflater.inflate(R.layout.overview_item, parent, false);

            RoomMeta.Room item = getItem(position);
            if(item != null)
            {
                final CheckedTextView item_view = (CheckedTextView) convertView.findViewById(R.id.overViewItemCheck);
                // Reuses the overview row layout but hides its drag image, because rooms here are
                // not reordered.
                convertView.findViewById(R.id.drag).setVisibility(View.GONE);
                item_view.setChecked(item.isSelected);
                // A new listener is set on each bind so it captures this row's position, which
                // keeps recycled rows pointing at the right room.
                item_view.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Refuses to deselect the last selected room. With one room selected,
                        // tapping it shows an error toast and changes nothing; with two selected,
                        // tapping one deselects it.
                        if(mRooms[position].isSelected && numberOfSelectedRooms() <= 1)
                            Toast.makeText(ITPMApplication.getApplication(),R.string.ROOMORDERERROR, Toast.LENGTH_LONG).show();
                        else
                        {
                            mRooms[position].isSelected = !mRooms[position].isSelected;
                            // Any toggle clears the unlocked flag, which Save then writes through
                            // updateUnlocked.
                            mRooms[position].isUnlocked = false;
                            item_view.setChecked(!item_view.isChecked());
                        }
                    }
                });
                item_view.setText(item.name);
            }
            return convertView;
        }

        /**
         * Counts selections in the current, unsaved state of mRooms.
         */
        private int numberOfSelectedRooms()
        {
            int number = 0;
            for(RoomMeta.Room room : mRooms)
                if(room.isSelected)
                    number++;
            return number;
        }
    }
}
