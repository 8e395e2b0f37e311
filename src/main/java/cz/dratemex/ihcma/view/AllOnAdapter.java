/*
 * Feeds a list view with a mixed list of category headers, devices, climate units, camera and zone
 * wrappers and Miele appliances, choosing a layout for each item. getItemViewType and getView
 * classify items by the same instanceof and device-type checks, so a recycled convertView has the
 * layout its row needs; the per-type inflate methods then fill it in. Device rows cache their
 * child views in a ViewHolderEpsnet tag, and the mHolder field serves as scratch for whichever row
 * is being bound. The caller's list is held as given, not copied.
 */
package cz.dratemex.ihcma.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.activity.ActivityAllOn.CameraWrapper;
import cz.dratemex.ihcma.activity.ActivityAllOn.CategoryItem;
import cz.dratemex.ihcma.activity.ActivityAllOn.ZoneWrapper;
import cz.dratemex.ihcma.common.DeviceType;
import cz.dratemex.ihcma.common.MieleAction;
import cz.dratemex.ihcma.common.MieleSpotrebic;
import cz.dratemex.ihcma.common.TextFormatter;
import cz.dratemex.ihcma.provider.BaseDevice;
import cz.dratemex.ihcma.provider.BaseDevice.Device;
import cz.dratemex.ihcma.provider.BaseDevice.EpsnetDevice;
import cz.dratemex.ihcma.provider.BaseDevice.ShutterDevice;
import cz.dratemex.ihcma.provider.ClimmMeta.Climm;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.List;

public class AllOnAdapter extends BaseAdapter {
    /**
     * Because the caller's list itself is held, getCount and getItem see any later changes made to
     * it.
     */
    private List<Object> mList;
    private LayoutInflater mInflater;
    /**
     * Scratch holder that each device inflate method reassigns before use; no value is meant to
     * carry over between rows.
     */
    private ViewHolderEpsnet mHolder;
    /**
     * Shared by all camera rows; the hh pattern gives the hour on a 12-hour clock.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss");

    /**
     * Child views looked up once per inflated device row and kept as that row's tag; a field stays
     * null when the layout lacks that view.
     */
    class ViewHolderEpsnet {
        public TextView text;
        public ImageView icon;
        public ImageView state;
        public TextView value;
        public LightView light;
    }

    public AllOnAdapter(Context context, List<Object> list) {
        mInflater = LayoutInflater.from(context);
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // This must stay larger than the highest value getItemViewType returns (currently 9).
        // Otherwise the list reuses views of the wrong layout.
        return 10;
    }

    @Override
    public boolean isEnabled(int position) {
        // Category headers are never enabled, devices only when not readOnly, and every other item
        // always is.
        Object object = getItem(position);
        if (object instanceof CategoryItem) {
            return false;
        } else if (object instanceof Device){
            Device d = (Device) object;
            return !d.readOnly;
        }
        return true;
    }

    @Override
    public int getItemViewType(int position) {
        // Mapping: 0 category, 1 shutter, 8 alarm, then 2, 9 or 3 for other devices by type, 4
        // climate, 5 camera, 7 Miele, and 6 for anything else, zones included.
        Object item = getItem(position);
        if (item instanceof CategoryItem)
            return 0; // je to kategorie
        if (item instanceof Device) {
            Device d = (Device) item;
            if (d.deviceType == DeviceType.shutters)
                return 1; // je to shutter
            if (d.deviceType == DeviceType.alarm)
                return 8; // je to alarm
            // Every Device that is not a shutter or alarm is cast to EpsnetDevice here. Its "BOOL"
            // type separates switches from value devices; an rgb device has no type.
            if ("BOOL".equals(((EpsnetDevice) item).type))
                return 2; // je to switch
            // REAL devices get their own type because inflateEpsnetItem inflates a different
            // layout for them.
            if ("REAL".equals(((EpsnetDevice) item).type))
                return 9;
            return 3;
        }
        if (item instanceof Climm)
            return 4;
        if (item instanceof CameraWrapper)
            return 5;
        if (item instanceof MieleSpotrebic)
            return 7;
        return 6;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Dispatches with the same checks as getItemViewType; an item matching none of them is
        // bound as a Miele appliance.
        Object item = getItem(position);

        if (item instanceof CategoryItem) {
            return inflateCategoryItem(position, convertView, parent);
        } else if (item instanceof Device) {
            Device d = (Device) item;
            if (d.deviceType == DeviceType.shutters) {
                return inflateShutterItem(position, convertView, parent);
            } else if (d.deviceType == DeviceType.alarm) {
                return inflateAlarmItem(position, convertView, parent);
            } else {
                return inflateEpsnetItem(position, convertView, parent);
            }
        } else if (item instanceof Climm) {
            return inflateClimmItem(position, convertView, parent);
        } else if (item instanceof CameraWrapper) {
            return inflateCameraItem(position, convertView, parent);
        } else if (item instanceof ZoneWrapper) {
            return inflateZoneItem(position, convertView, parent);
        }
        // je to miele ;-)
        return inflateMieleItem(position, convertView, parent);
    }

    private View inflateMieleItem(int position, View convertView,
            ViewGroup parent) {
        // A new view is inflated only when none is offered for recycling; a reused one comes from
        // a row of the same view type.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_sip_list, parent,
                    false);
        }
        // The icon lookup returns an array, and index 1 is used here.
        MieleSpotrebic mSpotrebic = (MieleSpotrebic) getItem(position);
        ((ImageView) convertView.findViewById(R.id.shuterIcon))
                .setImageResource(ItemMieleAdapter
                        .getMieleSpotrebicIcon(mSpotrebic.type)[1]);
        ((TextView) convertView.findViewById(R.id.sipText))
                .setText(mSpotrebic.name);
        // Both branches set visibility because a recycled view keeps the previous row's state;
        // INVISIBLE still reserves the label's space.
        if (hasOffAction(mSpotrebic.action)) {
            ((TextView) convertView.findViewById(R.id.item_light_value))
                    .setText(R.string.off);
            ((TextView) convertView.findViewById(R.id.item_light_value))
                    .setVisibility(View.VISIBLE);
        } else {
            ((TextView) convertView.findViewById(R.id.item_light_value))
                    .setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * Returns true as soon as any action is off, lightOff or stop, and false for a null or empty
     * array. For two actions whose second is stop, the loop returns true on the second pass.
     */
    private boolean hasOffAction(MieleAction[] actions) {
        if (actions == null || actions.length == 0)
            return false;
        for (MieleAction mieleAction : actions) {
            switch (mieleAction.type) {
                case off:
                case lightOff:
                case stop:
                    return true;

                default:
                    break;
            }
        }
        return false;
    }

    private View inflateClimmItem(int position, View convertView,
            ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_sip_list, parent,
                    false);
        }
        // Climate rows always show the off label, whatever the unit's state.
        Climm mClimm = (Climm) getItem(position);
        ((ImageView) convertView.findViewById(R.id.shuterIcon))
                .setImageResource(R.drawable.all_on_klima_icon);
        ((TextView) convertView.findViewById(R.id.sipText))
                .setText(mClimm.name);
        ((TextView) convertView.findViewById(R.id.item_light_value))
                .setText(R.string.off);
        return convertView;
    }

    private View inflateCameraItem(int position, View convertView,
            ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_all_on_camera,
                    parent, false);
        }
        CameraWrapper cameraW = (CameraWrapper) getItem(position);
        GregorianCalendar gc = new GregorianCalendar();
        // time is treated as seconds and scaled to milliseconds: 3600 becomes 3600000 ms, one hour
        // after the epoch, formatted in the default time zone.
        gc.setTimeInMillis(cameraW.time * 1000);
        ((ImageView) convertView.findViewById(R.id.shuterIcon))
                .setImageResource(R.drawable.all_on_kamera_icon);
        ((TextView) convertView.findViewById(R.id.cameraName))
                .setText(cameraW.camera.name);
        ((TextView) convertView.findViewById(R.id.cameraTime)).setText(sdf
                .format(gc.getTime()));
        return convertView;
    }

    private View inflateZoneItem(int position, View convertView,
            ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_all_on_zone, parent,
                    false);
        }
        ZoneWrapper zoneW = (ZoneWrapper) getItem(position);
        // The icon follows the zone type, while the state and time strings are shown as given.
        switch (zoneW.type) {
            case film:
                ((ImageView) convertView.findViewById(R.id.shuterIcon))
                        .setImageResource(R.drawable.all_on_film_icon);
                break;
            case foto:
                ((ImageView) convertView.findViewById(R.id.shuterIcon))
                        .setImageResource(R.drawable.all_on_foto_icon);
                break;
            case tv:
                ((ImageView) convertView.findViewById(R.id.shuterIcon))
                        .setImageResource(R.drawable.all_on_tv_icon);
                break;
            case music:
                ((ImageView) convertView.findViewById(R.id.shuterIcon))
                        .setImageResource(R.drawable.all_on_hudba_icon);
                break;
            case undefined:
                ((ImageView) convertView.findViewById(R.id.shuterIcon))
                        .setImageResource(R.drawable.all_on_noplay);
                break;
        }
        ((TextView) convertView.findViewById(R.id.zoneName))
                .setText(zoneW.zone.name);
        ((TextView) convertView.findViewById(R.id.zoneState))
                .setText(zoneW.state);
        ((TextView) convertView.findViewById(R.id.zoneTime))
                .setText(zoneW.time);
        return convertView;
    }

    private View inflateCategoryItem(int position, View convertView,
            ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_category_all_on,
                    parent, false);
        }
        CategoryItem categoryItem = (CategoryItem) getItem(position);
        ((TextView) convertView.findViewById(R.id.allOnCategory))
                .setText(categoryItem.name);

        return convertView;
    }

    private View inflateEpsnetItem(int position, View convertView,
            ViewGroup parent) {
        // The REAL check at inflation matches view type 9, so a recycled view already has the
        // right layout and only its holder needs fetching.
        EpsnetDevice lDeviceItem = (EpsnetDevice) mList.get(position);
        if (convertView == null) {
            mHolder = new ViewHolderEpsnet();
            if ("REAL".equals(lDeviceItem.type))
                convertView = mInflater.inflate(R.layout.item_light_real,
                        parent, false);
            else
                convertView = mInflater.inflate(R.layout.item_light_bool,
                        parent, false);
            mHolder.icon = (ImageView) convertView.findViewById(R.id.shuterIcon);
            mHolder.text = (TextView) convertView.findViewById(R.id.shutterText);
            mHolder.value = (TextView) convertView
                    .findViewById(R.id.item_light_value);
            mHolder.state = (ImageView) convertView
                    .findViewById(R.id.boolState);
            mHolder.light = (LightView) convertView
                    .findViewById(R.id.lightView);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolderEpsnet) convertView.getTag();
        }

        mHolder.text.setText(lDeviceItem.name);
        // value, state and light exist only in some layouts, hence the null checks.
        if (mHolder.value != null)
            mHolder.value.setText(TextFormatter.formatSimpleValue(lDeviceItem.state));
        if (mHolder.state != null)
            mHolder.state.setImageResource(ItemEpsnetAdapter
                    .getItemBoolBcg(lDeviceItem.on));
        // state is scaled to a fraction for the light view: 75 gives 0.75.
        if (mHolder.light != null)
            mHolder.light.prepareView((double) lDeviceItem.state / 100.0);
        // The icon depends on both device type and on-state; on rows get white text and off rows
        // light grey.
        mHolder.icon.setImageResource(ItemEpsnetAdapter.getItemTypeBcg(lDeviceItem.deviceType, lDeviceItem.on));
        if (lDeviceItem.on) {
            mHolder.text.setTextColor(Color.WHITE);
        } else {
            mHolder.text.setTextColor(Color.LTGRAY);
        }
        return convertView;
    }

    private View inflateAlarmItem(int position, View convertView,
            ViewGroup parent) {
        if (convertView == null) {
            mHolder = new ViewHolderEpsnet();
            convertView = mInflater.inflate(R.layout.item_alarm, parent, false);
            mHolder.icon = (ImageView) convertView.findViewById(R.id.shuterIcon);
            mHolder.text = (TextView) convertView.findViewById(R.id.shutterText);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolderEpsnet) convertView.getTag();
        }

        // Every alarm row gets the active siren icon and white text; the alarm item's own fields
        // are not read.
        mHolder.icon.setImageResource(R.drawable.sirena_aktivni);
        mHolder.text.setTextColor(Color.WHITE);
        return convertView;
    }

    private View inflateShutterItem(int position, View convertView,
            ViewGroup parent) {
        if (convertView == null) {
            mHolder = new ViewHolderEpsnet();
            convertView = mInflater
                    .inflate(R.layout.item_shutter, parent, false);
            mHolder.icon = (ImageView) convertView.findViewById(R.id.shuterIcon);
            mHolder.text = (TextView) convertView.findViewById(R.id.shutterText);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolderEpsnet) convertView.getTag();
        }
        ShutterDevice shutrDevice = (ShutterDevice) mList.get(position);
        mHolder.text.setText(shutrDevice.name);

        // A moving shutter, going up or down, gets the moving icon and white text; any other state
        // gets the standing icon and grey text.
        if (shutrDevice.state == BaseDevice.ShutterState.goingUp
                || shutrDevice.state == BaseDevice.ShutterState.goingDown) {

            mHolder.icon.setImageResource(R.drawable.item_shutters_move);
            mHolder.text.setTextColor(Color.WHITE);
        } else {
            mHolder.icon.setImageResource(R.drawable.item_shutters_stand);
            mHolder.text.setTextColor(Color.LTGRAY);
        }
        return convertView;
    }

}
