/*
 * Backs an expandable list of appliances, each group being a MieleSpotrebic cast from the Object
 * list, with a child row only when the appliance has detail text. The group row shows the name, a
 * type icon chosen by state, an expand arrow, and one main action button taken from the
 * appliance's actions. The child row shows the detail text plus a ListView of the actions filled
 * by ItemMieleChildAdapter. Both row kinds write their views into the shared mHolder field before
 * binding, and the listeners passed to the constructor are attached to the rows.
 */
package cz.dratemex.ihcma.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.common.MieleAction;
import cz.dratemex.ihcma.common.MieleSpotrebic;

import java.util.ArrayList;

public class CopyOfItemMieleAdapter extends BaseExpandableListAdapter {

    private ArrayList<Object> mDevs;
    private LayoutInflater mInflater;
    private View.OnClickListener mClickListener;
    private AdapterView.OnItemClickListener mChildItemListener;
    /**
     * Holder of the row being bound; reassigned on each getGroupView and getChildView call, for
     * child and group rows alike.
     */
    private ViewHolder mHolder;
    private View.OnTouchListener mTouchListener;

    public CopyOfItemMieleAdapter(Context ctx,
                                  ArrayList<Object> devs,
                                  View.OnClickListener ocl,
                                  AdapterView.OnItemClickListener itemListener,
                                  View.OnTouchListener touchListener) {
        mDevs = devs;
        mInflater = LayoutInflater.from(ctx);
        mClickListener = ocl;
        mChildItemListener = itemListener;
        mTouchListener = touchListener;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Ignores childPosition, because each group has at most one child: the appliance's detail.
        return ((MieleSpotrebic) mDevs.get(groupPosition)).detail;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        if (convertView == null) {
            // Touch and item-click listeners are attached only when a row is inflated; recycled
            // rows keep the ones set then.
            convertView = mInflater.inflate(R.layout.item_miele_detail, parent, false);
            mHolder = new ViewHolder();
            mHolder.text = (TextView) convertView.findViewById(R.id.item_miele_detail_text);
            mHolder.actionContainer = (ListView) convertView.findViewById(R.id.mieleControlContainer);
            convertView.setTag(mHolder);
            mHolder.actionContainer.setOnTouchListener(mTouchListener);
            mHolder.actionContainer.setOnItemClickListener(mChildItemListener);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        MieleSpotrebic d = (MieleSpotrebic) getGroup(groupPosition);
        mHolder.text.setText(d.detail);
        // A new action adapter is created on each bind, so the ListView always shows the current
        // group's actions.
        mHolder.actionContainer.setAdapter(new ItemMieleChildAdapter(d.action, mInflater));
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group has one child when its detail is present and non-empty, and none otherwise.
        if (getChild(groupPosition, -1) == null ||
                getChild(groupPosition, -1).equals(""))
            return 0;
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mDevs.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mDevs.size();
    }

    /**
     * Type 1 rows have actions and type 0 rows do not, so the list recycles rows only between
     * groups with the same kind of background and button setup.
     */
    @Override
    public int getGroupType(int groupPosition) {
        MieleSpotrebic d = (MieleSpotrebic) getGroup(groupPosition);
        if (d.action == null || d.action.length == 0)
            return 0;
        return 1;
    }

    @Override
    public int getGroupTypeCount() {
        return 2;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_miele, parent, false);
            mHolder = new ViewHolder();
            mHolder.icon = (ImageView) convertView.findViewById(R.id.shuterIcon);
            mHolder.state = (ImageView) convertView.findViewById(R.id.mieleIconState);
            mHolder.text = (TextView) convertView.findViewById(R.id.shutterText);
            mHolder.button = (ImageView) convertView.findViewById(R.id.item_light_value);
            mHolder.arrow = (ImageView) convertView.findViewById(R.id.mieleArrow);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        MieleSpotrebic d = (MieleSpotrebic) getGroup(groupPosition);
        mHolder.text.setText(d.name);
        // The arrow shows only for expandable groups, pointing up while expanded; INVISIBLE keeps
        // its space in the layout.
        if (getChildrenCount(groupPosition) != 0) {
            int resource;
            if (isExpanded)
                resource = R.drawable.arrow_up_button;
            else
                resource = R.drawable.arrow_down_button;
            mHolder.arrow.setImageResource(resource);
            mHolder.arrow.setVisibility(View.VISIBLE);
        } else {
            mHolder.arrow.setVisibility(View.INVISIBLE);
        }

        // The loop stops at the first on, start, off or stop action, marks it main and tags it on
        // the button for the click listener; earlier actions of other types get isMain false and
        // later ones are left unchanged.
        boolean okButtonSet = false;
        if (d.action != null && d.action.length != 0) {
            convertView.setBackgroundResource(R.drawable.item_light_bcg);
            for (MieleAction a : d.action) {
                switch (a.type) {
                    case on:
                        mHolder.button.setImageResource(R.drawable.item_climm_btn_on);
                        // no break
                    case start:
                        mHolder.button.setImageResource(R.drawable.item_miele_btn_start);
                        a.isMain = true;
                        mHolder.button.setTag(a);
                        okButtonSet = true;
                        break;
                    case off:
                        mHolder.button.setImageResource(R.drawable.item_climm_btn_off);
                        // no break
                    case stop:
                        mHolder.button.setImageResource(R.drawable.item_miele_btn_stop);
                        a.isMain = true;
                        mHolder.button.setTag(a);
                        okButtonSet = true;
                        break;
                    default:
                        a.isMain = false;
                }
                // The state icon is set inside the action loop, so groups without actions keep
                // whatever state image the recycled row had.
                if (d.state == MieleSpotrebic.MieleState.running) {
                    mHolder.state.setImageResource(R.drawable.item_miele_state_on);
                } else {
                    mHolder.state.setImageResource(R.drawable.item_miele_state_off);
                }
                if (okButtonSet)
                    break;
            }
            // The touch and click listeners are set only when a main action was found; otherwise
            // the button is hidden.
            if (okButtonSet) {
                mHolder.button.setVisibility(View.VISIBLE);
                mHolder.button.setOnTouchListener(mTouchListener);
                mHolder.button.setOnClickListener(mClickListener);
            } else {
                mHolder.button.setVisibility(View.INVISIBLE);
            }
        } else {
            mHolder.button.setVisibility(View.INVISIBLE);
            convertView.setBackgroundResource(R.drawable.item_shutter_bcg);
        }
        // Both running and on count as active and take the on icon at index 1.
        if (d.state == MieleSpotrebic.MieleState.running || d.state == MieleSpotrebic.MieleState.on)
            mHolder.icon.setImageResource(getMieleSpotrebicIcon(d.type)[1]);
        else
            mHolder.icon.setImageResource(getMieleSpotrebicIcon(d.type)[0]);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * Returns drawable ids as [off, on]; several types share a pair, and any type not listed gets
     * the coffee machine icons.
     */
    public static int[] getMieleSpotrebicIcon(MieleSpotrebic.MieleType mT) {
        int[] id = new int[2];
        switch (mT) {
            case pracka:
                id[1] = R.drawable.item_miele_icon_pracka_on;
                id[0] = R.drawable.item_miele_icon_pracka_off;
                break;
            case deska:
                id[1] = R.drawable.item_miele_icon_plotna_on;
                id[0] = R.drawable.item_miele_icon_plotna_off;
                break;
            case trouba:
            case parniTrouba:
                id[1] = R.drawable.item_miele_icon_trouba_on;
                id[0] = R.drawable.item_miele_icon_trouba_off;
                break;
            case susicka:
                id[1] = R.drawable.item_miele_icon_susicka_on;
                id[0] = R.drawable.item_miele_icon_susicka_off;
                break;
            case mrazak:
            case lednicka:
                id[1] = R.drawable.item_miele_icon_lednicka_on;
                id[0] = R.drawable.item_miele_icon_lednicka_off;
                break;
            case mycka:
                id[1] = R.drawable.item_miele_icon_mycka_on;
                id[0] = R.drawable.item_miele_icon_mycka_off;
                break;
            case konvice:
                id[1] = R.drawable.item_miele_icon_konvice_on;
                id[0] = R.drawable.item_miele_icon_konvice_off;
                break;
            case vinoteka:
                id[1] = R.drawable.item_miele_icon_vinoteka_on;
                id[0] = R.drawable.item_miele_icon_vinoteka_off;
                break;
            case mikrovlnka:
                id[1] = R.drawable.item_miele_icon_micro_on;
                id[0] = R.drawable.item_miele_icon_micro_off;
                break;
            case steamCombi:
                id[1] = R.drawable.item_miele_icon_steam_on;
                id[0] = R.drawable.item_miele_icon_steam_off;
                break;
            case odsavac:
                id[1] = R.drawable.item_miele_icon_digestor_on;
                id[0] = R.drawable.item_miele_icon_digestor_off;
                break;
            default:
                id = new int[]{R.drawable.item_miele_icon_kavovar_off, R.drawable.item_miele_icon_kavovar_on};
                break;
        }
        return id;
    }

    class ViewHolder {
        public ImageView icon;
        public ImageView button;
        public TextView text;
        public ImageView state;
        public ImageView arrow;
        public ListView actionContainer;
    }
}
