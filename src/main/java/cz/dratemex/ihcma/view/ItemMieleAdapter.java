/*
 * Feeds an ExpandableListView with one group row per appliance object in the list and, when that
 * appliance has non-empty detail text, one child row beneath it. A group row shows the name, an
 * on/off icon chosen from state and type, a running indicator and a main button bound to the first
 * start/stop-like action found. A child row shows the detail text and a nested ListView driven by
 * ItemMieleChildAdapter over the same action array. Every bind reassigns the shared mHolder field,
 * and initializeLayout, setMieleSpotrebic and the time-picker callback in onClick all work on
 * whichever holder it points to at that moment, so setMieleSpotrebic must run after
 * initializeLayout has filled that holder.
 */
package cz.dratemex.ihcma.view;

import android.app.TimePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.common.MieleAction;
import cz.dratemex.ihcma.common.MieleSpotrebic;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Also acts as a click listener itself, separate from the listener passed in; its onClick only
 * reacts to the view with the startTime id.
 */
public class ItemMieleAdapter extends BaseExpandableListAdapter implements View.OnClickListener {

    /**
     * Seed values for the time picker; onClick overwrites both with the current time before each
     * dialog opens, so nothing carries over between clicks.
     */
    private int mHour;
    private int mMinute;

    /**
     * Holder of the row bound most recently, by either getGroupView or getChildView. It is a
     * single field shared by both row kinds, so any code that writes through it after a bind
     * targets that last row, whichever kind it was.
     */
    private ViewHolder mHolder;

    /**
     * Listeners supplied by the caller: the click and touch ones go onto each group row's main
     * button, and the touch and item-click ones go onto the nested action list of each child row.
     */
    private View.OnClickListener mClickListener;
    private AdapterView.OnItemClickListener mChildItemListener;
    private View.OnTouchListener mTouchListener;
    private LayoutInflater mInflater;

    /**
     * Declared as a list of Object, but getChild, getGroup, getGroupType, getChildView and
     * getGroupView all cast elements to MieleSpotrebic, so every element must be one or those
     * calls throw ClassCastException. The list is kept by reference, not copied.
     */
    private ArrayList<Object> mDevs;

    public ItemMieleAdapter(Context  context, ArrayList<Object> devs, View.OnClickListener listener, AdapterView.OnItemClickListener childItemListener, View.OnTouchListener onTouch) {
        mDevs = devs;
        // One inflater is created here and reused for every row, and it is also handed to each
        // ItemMieleChildAdapter built in getChildView.
        mInflater = LayoutInflater.from(context);
        mClickListener = listener;
        mChildItemListener = childItemListener;
        mTouchListener = onTouch;
    }

    /**
     * Returns the group's detail string whatever childPosition is, which is why getChildrenCount
     * can pass -1 safely. Each group therefore has at most one child, and that child is described
     * by text only.
     */
    public Object getChild(int groupPosition, int childPosition) {
        return ((MieleSpotrebic)mDevs.get(groupPosition)).detail;
    }

    /**
     * Every child and group reports id 0; with hasStableIds returning false the list does not rely
     * on these ids to track rows across data changes.
     */
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    /**
     * Builds the single child row of a group. A fresh view is inflated from item_miele_detail only
     * when the list offers none to recycle; otherwise the holder stored in the view's tag is
     * reused, and in both cases mHolder ends up pointing at this row's holder before any text is
     * set.
     */
    public View getChildView(int groupPosition, int childPosition, boolean isLast, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_miele_detail, parent, false);
            // The holder must exist before initializeLayout runs, because that method writes all
            // detail widgets straight into mHolder.
            mHolder = new ViewHolder();

            initializeLayout(convertView);

            mHolder.text = (TextView) convertView.findViewById(R.id.item_miele_detail_text);
            mHolder.actionContainer = (ListView) convertView.findViewById(R.id.mieleControlContainer);

            // Storing the holder as the tag is what lets the else branch below recover it when the
            // list hands this view back for reuse.
            convertView.setTag(mHolder);
            // Listeners are attached only when the view is first inflated; a recycled view already
            // carries them from that earlier pass.
            mHolder.actionContainer.setOnTouchListener(mTouchListener);
            mHolder.actionContainer.setOnItemClickListener(mChildItemListener);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        // Reads the whole group object rather than getChild, because the row needs both the detail
        // text and the action array.
        final MieleSpotrebic child = (MieleSpotrebic)this.getGroup(groupPosition);

        String detail = child.detail;
        mHolder.text.setText(detail);

        // A new child adapter is built on every bind, so a recycled row always shows the actions
        // of the group it is now bound to, never those of its previous group.
        mHolder.actionContainer.setAdapter(new ItemMieleChildAdapter(child.action, mInflater));
        return convertView;
    }

    /**
     * Decides whether a group can expand: a null detail gives 0 children, a detail equal to the
     * empty string gives 0, and any other detail gives exactly 1.
     */
    public int getChildrenCount(int groupPosition) {

        // getChild ignores its second argument, so -1 here is never used as an index; the detail
        // is fetched twice, once for the null test and once for the comparison.
        if (getChild(groupPosition, -1) != null && !getChild(groupPosition, -1).equals(""))
            return 1;
        return 0;
    }

    /**
     * Returns the element as stored; callers cast it to MieleSpotrebic.
     */
    public Object getGroup(int groupPosition) {
        return mDevs.get(groupPosition);
    }

    public long getGroupId(int groupPosition) {
        return 0;
    }

    /**
     * Splits groups into two view types by whether they have actions: a null or zero-length action
     * array gives type 0, anything else type 1. The list only offers a recycled group view of the
     * same type, so a row laid out for one case is never reused for the other.
     */
    @Override
    public int getGroupType(int groupPosition) {
        MieleSpotrebic item = (MieleSpotrebic)this.getGroup(groupPosition);
        if (item.action == null || item.action.length == 0)
            return 0;
        else
            return 1;
    }

    /**
     * Must stay equal to the number of distinct values getGroupType can return, which is 0 and 1.
     */
    @Override
    public int getGroupTypeCount() {
        return 2;
    }

    /**
     * Counts every element of the list, each of which becomes one group row.
     */
    public int getGroupCount() {
        return mDevs.size();
    }

    /**
     * Returning false matches the constant ids from getGroupId and getChildId.
     */
    public boolean hasStableIds() {

        return false;
    }

    /**
     * Binds one group row. The second parameter receives the group's expanded flag from the list,
     * which drives the arrow direction below.
     */
    public View getGroupView(int groupPosition, boolean isLast, View convertView, ViewGroup parent) {

        // Inflates item_miele and looks up the group widgets only for a new view; a recycled one
        // supplies its holder through the tag, as in getChildView.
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


        // Cast succeeds only if the list element is a MieleSpotrebic, the same condition the other
        // accessors rely on.
        MieleSpotrebic device = (MieleSpotrebic) getGroup(groupPosition);


        mHolder.text.setText(device.name);

        // The arrow is shown only for groups that getChildrenCount says can expand, that is,
        // groups with non-empty detail text; otherwise it is made invisible but keeps its space in
        // the row.
        if(this.getChildrenCount(groupPosition) != 0) {
            // Up arrow while the group is expanded, down arrow while collapsed.
            mHolder.arrow.setImageResource(isLast ? R.drawable.arrow_up_button : R.drawable.arrow_down_button);
            mHolder.arrow.setVisibility(View.VISIBLE);
        } else {
            mHolder.arrow.setVisibility(View.INVISIBLE);
        }

        int index;
        // Rows with at least one action get the light background and a search for a main button;
        // rows with none take the else branch below. This test is the same one getGroupType uses,
        // so each of the two recycled view types always passes through the same branch.
        if (device.action != null && device.action.length != 0) {
            convertView.setBackgroundResource(R.drawable.item_light_bcg);


            // Set once a start/stop-like action has been found; it both ends the loop and decides
            // below whether the button is shown.
            boolean biger = false;

            // the first start/stop-like action becomes the main button of the row
            for (index = 0; index < device.action.length; index++) {
                // Example: for types null, another value, stop, start, index 0 is skipped by the
                // null check, index 1 is flagged non-main, index 2 becomes the main action and
                // ends the loop, and index 3 keeps whatever isMain it already had.
                MieleAction action = device.action[index];
                // An action with a null type is skipped entirely and its isMain flag is left as it
                // was.
                if (action.type != null) {
                    switch (action.type) {
                        // off and stop share one path, as on, switchOn and start do below: the
                        // action is flagged isMain, stored as the button's tag so the button
                        // carries the action it stands for, and biger is set so the loop stops
                        // after this index.
                        case off:
                            mHolder.button.setImageResource(R.drawable.item_climm_btn_off);
                        case stop:
                            mHolder.button.setImageResource(R.drawable.item_miele_btn_stop);
                            action.isMain = true;
                            mHolder.button.setTag(action);
                            biger = true;
                            break;
                        case on:
                        case switchOn:
                            mHolder.button.setImageResource(R.drawable.item_climm_btn_on);
                        case start:
                            mHolder.button.setImageResource(R.drawable.item_miele_btn_start);
                            action.isMain = true;
                            mHolder.button.setTag(action);
                            biger = true;
                            break;
                        // An action of any other type is explicitly cleared, so an action that
                        // comes before the chosen one never stays flagged from an earlier bind.
                        default:
                            action.isMain = false;
                    }
                }
                // Runs on every pass with the same outcome; since the array is non-empty at least
                // one pass happens, so every row with actions gets a state image, while rows
                // without actions never have their state image set here.
                if (device.state == MieleSpotrebic.MieleState.running) {
                    mHolder.state.setImageResource(R.drawable.item_miele_state_on);
                } else {
                    mHolder.state.setImageResource(R.drawable.item_miele_state_off);
                }

                // Stops at the first main action, so later actions are not examined and only one
                // button is wired per row.
                if (biger == true)
                    break;
            }

            // INVISIBLE rather than GONE keeps the button's space, so rows with and without a main
            // action keep the same layout. Listeners are attached on every bind, which is harmless
            // for recycled views.
            if (biger == true) {
                mHolder.button.setVisibility(View.VISIBLE);
                mHolder.button.setOnTouchListener(mTouchListener); // Initialize listeners
                mHolder.button.setOnClickListener(mClickListener);
            } else {
                mHolder.button.setVisibility(View.INVISIBLE);
            }

        } else {
            mHolder.button.setVisibility(View.INVISIBLE);
            convertView.setBackgroundResource(R.drawable.item_shutter_bcg);
        }

        // Both running and on count as active and pick index 1 of the icon pair; any other state,
        // including null, picks index 0. For example a state of on gives the second image of the
        // pair for the device type.
        if (device.state == MieleSpotrebic.MieleState.running || device.state == MieleSpotrebic.MieleState.on) {
            mHolder.icon.setImageResource(getMieleSpotrebicIcon(device.type)[1]);
        } else {
            mHolder.icon.setImageResource(getMieleSpotrebicIcon(device.type)[0]);
        }

        return convertView;
    }

    /**
     * Returns a new two-element array per call, the off image at index 0 and the on image at index
     * 1. The type must not be null, since switching on a null enum throws NullPointerException.
     */
    public static int[] getMieleSpotrebicIcon(MieleSpotrebic.MieleType type) {
        switch (type) {
            case pracka:
                return new int[] {R.drawable.item_miele_icon_pracka_off, R.drawable.item_miele_icon_pracka_on};
            case susicka:
                return new int[] {R.drawable.item_miele_icon_susicka_off, R.drawable.item_miele_icon_susicka_on};
            case trouba:
            // trouba and parniTrouba share one icon pair, as do lednicka and mrazak below.
            case parniTrouba:
                return new int[] {R.drawable.item_miele_icon_trouba_off, R.drawable.item_miele_icon_trouba_on};
            case konvice:
                return new int[] {R.drawable.item_miele_icon_konvice_off, R.drawable.item_miele_icon_konvice_on};
            case mycka:
                return new int[] {R.drawable.item_miele_icon_mycka_off, R.drawable.item_miele_icon_mycka_on};
            case mikrovlnka:
                return new int[] {R.drawable.item_miele_icon_micro_off, R.drawable.item_miele_icon_micro_on};
            case vinoteka:
                return new int[] {R.drawable.item_miele_icon_vinoteka_off, R.drawable.item_miele_icon_vinoteka_on};
            case lednicka:
            case mrazak:
                return new int[] {R.drawable.item_miele_icon_lednicka_off, R.drawable.item_miele_icon_lednicka_on};
            case deska:
                return new int[] {R.drawable.item_miele_icon_plotna_off, R.drawable.item_miele_icon_plotna_on};
            case steamCombi:
                return new int[] {R.drawable.item_miele_icon_steam_off, R.drawable.item_miele_icon_steam_on};
            case odsavac:
                return new int[] {R.drawable.item_miele_icon_digestor_off, R.drawable.item_miele_icon_digestor_on};
            // kavovar and every type not listed above, such as konvice, fall through to the same
            // pair.
            case kavovar:
            default:
                return new int[] {R.drawable.item_miele_icon_kavovar_off, R.drawable.item_miele_icon_kavovar_on};
        }
    }

    /**
     * Fills the detail fields of mHolder from a child row view, so mHolder must already be the
     * holder for that view. Every id looked up here has to exist in the inflated layout, because
     * setMieleSpotrebic calls methods on these fields without checking them.
     */
    public void initializeLayout(View convertView) {
        // stateDevice is looked up here along with the other detail widgets.
        mHolder.stateDevice = (TextView) convertView.findViewById(R.id.state);
        mHolder.program = (TextView) convertView.findViewById(R.id.program);
        mHolder.programSpinner = (Spinner) convertView.findViewById(R.id.programSpinner);
        mHolder.programExtra = (TextView) convertView.findViewById(R.id.programExtra);
        mHolder.programExtraSpinner = (Spinner) convertView.findViewById(R.id.programExtraSpinner);
        mHolder.temp = (TextView) convertView.findViewById(R.id.temp);
        mHolder.tempSpinner = (Spinner) convertView.findViewById(R.id.tempSpinner);
        mHolder.rpm = (TextView) convertView.findViewById(R.id.rpm);
        mHolder.rpmSpinner = (Spinner) convertView.findViewById(R.id.rpmSpinner);
        mHolder.powerValueZone1Title = (TextView) convertView.findViewById(R.id.powerValueZone1Title);
        mHolder.powerValueZone1 = (Spinner) convertView.findViewById(R.id.powerValueZone1);
        mHolder.powerValueZone2Title = (TextView) convertView.findViewById(R.id.powerValueZone2Title);
        mHolder.powerValueZone2 = (Spinner) convertView.findViewById(R.id.powerValueZone2);
        mHolder.powerValueZone3Title = (TextView) convertView.findViewById(R.id.powerValueZone3Title);
        mHolder.powerValueZone3 = (Spinner) convertView.findViewById(R.id.powerValueZone3);
        mHolder.powerValueZone4Title = (TextView) convertView.findViewById(R.id.powerValueZone4Title);
        mHolder.powerValueZone4 = (Spinner) convertView.findViewById(R.id.powerValueZone4);
        mHolder.dryingLevelTitle = (TextView) convertView.findViewById(R.id.dryingLevelTitle);
        mHolder.dryingLevel = (Spinner) convertView.findViewById(R.id.dryingLevel);
        mHolder.tempValueZoneTopTitle = (TextView) convertView.findViewById(R.id.tempValueZoneTopTitle);
        mHolder.tempValueZoneTop = (Spinner) convertView.findViewById(R.id.tempValueZoneTop);
        mHolder.tempValueZoneMidTitle = (TextView) convertView.findViewById(R.id.tempValueZoneMidTitle);
        mHolder.tempValueZoneMid = (Spinner) convertView.findViewById(R.id.tempValueZoneMid);
        mHolder.tempValueZoneBottomTitle = (TextView) convertView.findViewById(R.id.tempValueZoneBottomTitle);
        mHolder.tempValueZoneBottom = (Spinner) convertView.findViewById(R.id.tempValueZoneBottom);
        mHolder.tempCoolingTitle = (TextView) convertView.findViewById(R.id.tempCoolingTitle);
        mHolder.tempFreezeTitle = (TextView) convertView.findViewById(R.id.tempFreezeTitle);
        mHolder.superCoolingBtnTitle = (TextView) convertView.findViewById(R.id.superCoolingBtnTitle);
        mHolder.superFreezeBtnTitle = (TextView) convertView.findViewById(R.id.superFreezeBtnTitle);
        mHolder.tempCooling = (Spinner) convertView.findViewById(R.id.tempCooling);
        mHolder.tempFreeze = (Spinner) convertView.findViewById(R.id.tempFreeze);
        mHolder.superCoolingBtn = (ToggleButton) convertView.findViewById(R.id.superCoolingBtn);
        mHolder.superFreezeBtn = (ToggleButton) convertView.findViewById(R.id.superFreezeBtn);
        mHolder.lightsBtnTitle = (TextView) convertView.findViewById(R.id.lightsBtnTitle);
        mHolder.ecoBtnTitle = (TextView) convertView.findViewById(R.id.ecoBtnTitle);
        mHolder.lightsBtn = (ToggleButton) convertView.findViewById(R.id.lightsBtn);
        mHolder.ecoBtn = (ToggleButton) convertView.findViewById(R.id.ecoBtn);
        mHolder.timerTitle = (TextView) convertView.findViewById(R.id.timerTitle);
        mHolder.startTimeTitle = (TextView) convertView.findViewById(R.id.startTimeTitle);
        mHolder.endTimeTitle = (TextView) convertView.findViewById(R.id.endTimeTitle);
        mHolder.durationTitle = (TextView) convertView.findViewById(R.id.durationTitle);
        mHolder.startTime = (TextView) convertView.findViewById(R.id.startTime);
        mHolder.endTime = (TextView) convertView.findViewById(R.id.endTime);
        mHolder.duration = (TextView) convertView.findViewById(R.id.duration);
        // The two dividers are kept as plain Views since only their visibility is changed.
        mHolder.dividerInfo = convertView.findViewById(R.id.dividerLineInfo);
        mHolder.dividerSettings = convertView.findViewById(R.id.dividerLineSettings);
        mHolder.info = (TextView) convertView.findViewById(R.id.info);
        mHolder.maxFillTitle = (TextView) convertView.findViewById(R.id.maxFillTitle);
        mHolder.dosageTitle = (TextView) convertView.findViewById(R.id.dosageTitle);
        mHolder.maxFill = (TextView) convertView.findViewById(R.id.maxFill);
        mHolder.dosage = (TextView) convertView.findViewById(R.id.dosage);

    }

    /**
     * Hides, with GONE so they take no space, the detail widgets that do not apply to the given
     * appliance type, working on the current mHolder. It only ever hides: nothing here makes a
     * widget visible again, so on a recycled holder a widget hidden for an earlier type stays
     * hidden. Types without a case, such as konvice, mikrovlnka and steamCombi, change nothing,
     * and a null type throws NullPointerException at the switch.
     */
    public void setMieleSpotrebic(MieleSpotrebic.MieleType type) {
        switch (type) {

            // Leaves visible only the top, middle and bottom zone temperatures and the lights
            // toggle, besides widgets no case touches.
            case vinoteka:
                mHolder.program.setVisibility(View.GONE);
                mHolder.programSpinner.setVisibility(View.GONE);

                mHolder.programExtra.setVisibility(View.GONE);
                mHolder.programExtraSpinner.setVisibility(View.GONE);

                mHolder.temp.setVisibility(View.GONE);
                mHolder.tempSpinner.setVisibility(View.GONE);

                mHolder.rpm.setVisibility(View.GONE);
                mHolder.rpmSpinner.setVisibility(View.GONE);

                mHolder.powerValueZone1Title.setVisibility(View.GONE);
                mHolder.powerValueZone1.setVisibility(View.GONE);

                mHolder.powerValueZone2Title.setVisibility(View.GONE);
                mHolder.powerValueZone2.setVisibility(View.GONE);

                mHolder.powerValueZone3Title.setVisibility(View.GONE);
                mHolder.powerValueZone3.setVisibility(View.GONE);

                mHolder.powerValueZone4Title.setVisibility(View.GONE);
                mHolder.powerValueZone4.setVisibility(View.GONE);

                mHolder.dryingLevelTitle.setVisibility(View.GONE);
                mHolder.dryingLevel.setVisibility(View.GONE);

                mHolder.tempCoolingTitle.setVisibility(View.GONE);
                mHolder.tempCooling.setVisibility(View.GONE);

                mHolder.superCoolingBtnTitle.setVisibility(View.GONE);
                mHolder.superCoolingBtn.setVisibility(View.GONE);

                mHolder.tempFreezeTitle.setVisibility(View.GONE);
                mHolder.tempFreeze.setVisibility(View.GONE);

                mHolder.superFreezeBtnTitle.setVisibility(View.GONE);
                mHolder.superFreezeBtn.setVisibility(View.GONE);

                mHolder.ecoBtnTitle.setVisibility(View.GONE);
                mHolder.ecoBtn.setVisibility(View.GONE);

                mHolder.dividerSettings.setVisibility(View.GONE);

                mHolder.timerTitle.setVisibility(View.GONE);
                mHolder.startTimeTitle.setVisibility(View.GONE);
                mHolder.startTime.setVisibility(View.GONE);
                mHolder.endTimeTitle.setVisibility(View.GONE);
                mHolder.endTime.setVisibility(View.GONE);
                mHolder.durationTitle.setVisibility(View.GONE);
                mHolder.duration.setVisibility(View.GONE);

                mHolder.dividerInfo.setVisibility(View.GONE);
                mHolder.info.setVisibility(View.GONE);
                mHolder.maxFillTitle.setVisibility(View.GONE);
                mHolder.maxFill.setVisibility(View.GONE);
                mHolder.dosageTitle.setVisibility(View.GONE);
                mHolder.dosage.setVisibility(View.GONE);

                break;
            // Leaves visible the program selector and the lights toggle; everything else handled
            // here is hidden, including the timer and info blocks.
            case kavovar:
                mHolder.programExtra.setVisibility(View.GONE);
                mHolder.programExtraSpinner.setVisibility(View.GONE);

                mHolder.temp.setVisibility(View.GONE);
                mHolder.tempSpinner.setVisibility(View.GONE);

                mHolder.rpm.setVisibility(View.GONE);
                mHolder.rpmSpinner.setVisibility(View.GONE);

                mHolder.powerValueZone1Title.setVisibility(View.GONE);
                mHolder.powerValueZone1.setVisibility(View.GONE);

                mHolder.powerValueZone2Title.setVisibility(View.GONE);
                mHolder.powerValueZone2.setVisibility(View.GONE);

                mHolder.powerValueZone3Title.setVisibility(View.GONE);
                mHolder.powerValueZone3.setVisibility(View.GONE);

                mHolder.powerValueZone4Title.setVisibility(View.GONE);
                mHolder.powerValueZone4.setVisibility(View.GONE);

                mHolder.dryingLevelTitle.setVisibility(View.GONE);
                mHolder.dryingLevel.setVisibility(View.GONE);

                mHolder.tempValueZoneTopTitle.setVisibility(View.GONE);
                mHolder.tempValueZoneTop.setVisibility(View.GONE);

                mHolder.tempValueZoneMidTitle.setVisibility(View.GONE);
                mHolder.tempValueZoneMid.setVisibility(View.GONE);

                mHolder.tempValueZoneBottomTitle.setVisibility(View.GONE);
                mHolder.tempValueZoneBottom.setVisibility(View.GONE);

                mHolder.tempCoolingTitle.setVisibility(View.GONE);
                mHolder.tempCooling.setVisibility(View.GONE);

                mHolder.superCoolingBtnTitle.setVisibility(View.GONE);
                mHolder.superCoolingBtn.setVisibility(View.GONE);

                mHolder.tempFreezeTitle.setVisibility(View.GONE);
                mHolder.tempFreeze.setVisibility(View.GONE);

                mHolder.superFreezeBtnTitle.setVisibility(View.GONE);
                mHolder.superFreezeBtn.setVisibility(View.GONE);

                mHolder.ecoBtnTitle.setVisibility(View.GONE);
                mHolder.ecoBtn.setVisibility(View.GONE);

                mHolder.dividerSettings.setVisibility(View.GONE);

                mHolder.timerTitle.setVisibility(View.GONE);
                mHolder.startTimeTitle.setVisibility(View.GONE);
                mHolder.startTime.setVisibility(View.GONE);
                mHolder.endTimeTitle.setVisibility(View.GONE);
                mHolder.endTime.setVisibility(View.GONE);
                mHolder.durationTitle.setVisibility(View.GONE);
                mHolder.duration.setVisibility(View.GONE);

                mHolder.dividerInfo.setVisibility(View.GONE);
                mHolder.info.setVisibility(View.GONE);
                mHolder.maxFillTitle.setVisibility(View.GONE);
                mHolder.maxFill.setVisibility(View.GONE);
                mHolder.dosageTitle.setVisibility(View.GONE);
                mHolder.dosage.setVisibility(View.GONE);

                break;
            // Hides only the hob, drying, zone, cooling, freezing, lights and eco widgets, so
            // program, extra program, temperature, spin speed, the timer block and the fill and
            // dosage info all stay.
            case pracka:
                mHolder.powerValueZone1Title.setVisibility(View.GONE);
                mHolder.powerValueZone1.setVisibility(View.GONE);

                mHolder.powerValueZone2Title.setVisibility(View.GONE);
                mHolder.powerValueZone2.setVisibility(View.GONE);

                mHolder.powerValueZone3Title.setVisibility(View.GONE);
                mHolder.powerValueZone3.setVisibility(View.GONE);

                mHolder.powerValueZone4Title.setVisibility(View.GONE);
                mHolder.powerValueZone4.setVisibility(View.GONE);

                mHolder.dryingLevelTitle.setVisibility(View.GONE);
                mHolder.dryingLevel.setVisibility(View.GONE);

                mHolder.tempValueZoneTopTitle.setVisibility(View.GONE);
                mHolder.tempValueZoneTop.setVisibility(View.GONE);

                mHolder.tempValueZoneMidTitle.setVisibility(View.GONE);
                mHolder.tempValueZoneMid.setVisibility(View.GONE);

                mHolder.tempValueZoneBottomTitle.setVisibility(View.GONE);
                mHolder.tempValueZoneBottom.setVisibility(View.GONE);

                mHolder.tempCoolingTitle.setVisibility(View.GONE);
                mHolder.tempCooling.setVisibility(View.GONE);

                mHolder.superCoolingBtnTitle.setVisibility(View.GONE);
                mHolder.superCoolingBtn.setVisibility(View.GONE);

                mHolder.tempFreezeTitle.setVisibility(View.GONE);
                mHolder.tempFreeze.setVisibility(View.GONE);

                mHolder.superFreezeBtnTitle.setVisibility(View.GONE);
                mHolder.superFreezeBtn.setVisibility(View.GONE);

                mHolder.lightsBtnTitle.setVisibility(View.GONE);
                mHolder.lightsBtn.setVisibility(View.GONE);

                mHolder.ecoBtnTitle.setVisibility(View.GONE);
                mHolder.ecoBtn.setVisibility(View.GONE);

                break;
            // Keeps the program and extra program selectors, the eco toggle, the settings divider
            // and the timer block; the info block is hidden.
            case mycka:
                mHolder.temp.setVisibility(View.GONE);
                mHolder.tempSpinner.setVisibility(View.GONE);

                mHolder.rpm.setVisibility(View.GONE);
                mHolder.rpmSpinner.setVisibility(View.GONE);

                mHolder.powerValueZone1Title.setVisibility(View.GONE);
                mHolder.powerValueZone1.setVisibility(View.GONE);

                mHolder.powerValueZone2Title.setVisibility(View.GONE);
                mHolder.powerValueZone2.setVisibility(View.GONE);

                mHolder.powerValueZone3Title.setVisibility(View.GONE);
                mHolder.powerValueZone3.setVisibility(View.GONE);

                mHolder.powerValueZone4Title.setVisibility(View.GONE);
                mHolder.powerValueZone4.setVisibility(View.GONE);

                mHolder.tempValueZoneTopTitle.setVisibility(View.GONE);
                mHolder.tempValueZoneTop.setVisibility(View.GONE);

                mHolder.tempValueZoneMidTitle.setVisibility(View.GONE);
                mHolder.tempValueZoneMid.setVisibility(View.GONE);

                mHolder.tempValueZoneBottomTitle.setVisibility(View.GONE);
                mHolder.tempValueZoneBottom.setVisibility(View.GONE);

                mHolder.tempCoolingTitle.setVisibility(View.GONE);
                mHolder.tempCooling.setVisibility(View.GONE);

                mHolder.superCoolingBtnTitle.setVisibility(View.GONE);
                mHolder.superCoolingBtn.setVisibility(View.GONE);

                mHolder.tempFreezeTitle.setVisibility(View.GONE);
                mHolder.tempFreeze.setVisibility(View.GONE);

                mHolder.superFreezeBtnTitle.setVisibility(View.GONE);
                mHolder.superFreezeBtn.setVisibility(View.GONE);

                mHolder.dryingLevelTitle.setVisibility(View.GONE);
                mHolder.dryingLevel.setVisibility(View.GONE);

                mHolder.lightsBtnTitle.setVisibility(View.GONE);
                mHolder.lightsBtn.setVisibility(View.GONE);

                mHolder.dividerInfo.setVisibility(View.GONE);
                mHolder.info.setVisibility(View.GONE);
                mHolder.maxFillTitle.setVisibility(View.GONE);
                mHolder.maxFill.setVisibility(View.GONE);
                mHolder.dosageTitle.setVisibility(View.GONE);
                mHolder.dosage.setVisibility(View.GONE);

                break;
            // Leaves the drying-level widgets and the lights toggle visible.
            case odsavac:
                // Besides hiding widgets, this case replaces the text of the drying-level title;
                // the drying-level spinner itself stays visible.
                mHolder.dryingLevelTitle.setText("Stupe\ufffd ods\ufffdv\ufffdn\ufffd");
                mHolder.program.setVisibility(View.GONE);
                mHolder.programSpinner.setVisibility(View.GONE);

                mHolder.programExtra.setVisibility(View.GONE);
                mHolder.programExtraSpinner.setVisibility(View.GONE);

                mHolder.temp.setVisibility(View.GONE);
                mHolder.tempSpinner.setVisibility(View.GONE);

                mHolder.rpm.setVisibility(View.GONE);
                mHolder.rpmSpinner.setVisibility(View.GONE);

                mHolder.powerValueZone1Title.setVisibility(View.GONE);
                mHolder.powerValueZone1.setVisibility(View.GONE);

                mHolder.powerValueZone2Title.setVisibility(View.GONE);
                mHolder.powerValueZone2.setVisibility(View.GONE);

                mHolder.powerValueZone3Title.setVisibility(View.GONE);
                mHolder.powerValueZone3.setVisibility(View.GONE);

                mHolder.powerValueZone4Title.setVisibility(View.GONE);
                mHolder.powerValueZone4.setVisibility(View.GONE);

                mHolder.tempValueZoneTopTitle.setVisibility(View.GONE);
                mHolder.tempValueZoneTop.setVisibility(View.GONE);

                mHolder.tempValueZoneMidTitle.setVisibility(View.GONE);
                mHolder.tempValueZoneMid.setVisibility(View.GONE);

                mHolder.tempValueZoneBottomTitle.setVisibility(View.GONE);
                mHolder.tempValueZoneBottom.setVisibility(View.GONE);

                mHolder.tempCoolingTitle.setVisibility(View.GONE);
                mHolder.tempCooling.setVisibility(View.GONE);

                mHolder.superCoolingBtnTitle.setVisibility(View.GONE);
                mHolder.superCoolingBtn.setVisibility(View.GONE);

                mHolder.tempFreezeTitle.setVisibility(View.GONE);
                mHolder.tempFreeze.setVisibility(View.GONE);

                mHolder.superFreezeBtnTitle.setVisibility(View.GONE);
                mHolder.superFreezeBtn.setVisibility(View.GONE);

                mHolder.ecoBtnTitle.setVisibility(View.GONE);
                mHolder.ecoBtn.setVisibility(View.GONE);

                mHolder.dividerSettings.setVisibility(View.GONE);

                mHolder.timerTitle.setVisibility(View.GONE);
                mHolder.startTimeTitle.setVisibility(View.GONE);
                mHolder.startTime.setVisibility(View.GONE);
                mHolder.endTimeTitle.setVisibility(View.GONE);
                mHolder.endTime.setVisibility(View.GONE);
                mHolder.durationTitle.setVisibility(View.GONE);
                mHolder.duration.setVisibility(View.GONE);

                mHolder.dividerInfo.setVisibility(View.GONE);
                mHolder.info.setVisibility(View.GONE);
                mHolder.maxFillTitle.setVisibility(View.GONE);
                mHolder.maxFill.setVisibility(View.GONE);
                mHolder.dosageTitle.setVisibility(View.GONE);
                mHolder.dosage.setVisibility(View.GONE);

                break;
            // Both types share this case, which keeps only the cooling and freezing temperatures
            // and their two super toggles.
            case mrazak:
            case lednicka:
                mHolder.program.setVisibility(View.GONE);
                mHolder.programSpinner.setVisibility(View.GONE);

                mHolder.programExtra.setVisibility(View.GONE);
                mHolder.programExtraSpinner.setVisibility(View.GONE);

                mHolder.temp.setVisibility(View.GONE);
                mHolder.tempSpinner.setVisibility(View.GONE);

                mHolder.rpm.setVisibility(View.GONE);
                mHolder.rpmSpinner.setVisibility(View.GONE);

                mHolder.powerValueZone1Title.setVisibility(View.GONE);
                mHolder.powerValueZone1.setVisibility(View.GONE);

                mHolder.powerValueZone2Title.setVisibility(View.GONE);
                mHolder.powerValueZone2.setVisibility(View.GONE);

                mHolder.powerValueZone3Title.setVisibility(View.GONE);
                mHolder.powerValueZone3.setVisibility(View.GONE);

                mHolder.powerValueZone4Title.setVisibility(View.GONE);
                mHolder.powerValueZone4.setVisibility(View.GONE);

                mHolder.tempValueZoneTopTitle.setVisibility(View.GONE);
                mHolder.tempValueZoneTop.setVisibility(View.GONE);

                mHolder.tempValueZoneMidTitle.setVisibility(View.GONE);
                mHolder.tempValueZoneMid.setVisibility(View.GONE);

                mHolder.tempValueZoneBottomTitle.setVisibility(View.GONE);
                mHolder.tempValueZoneBottom.setVisibility(View.GONE);

                mHolder.dryingLevelTitle.setVisibility(View.GONE);
                mHolder.dryingLevel.setVisibility(View.GONE);

                mHolder.lightsBtnTitle.setVisibility(View.GONE);
                mHolder.lightsBtn.setVisibility(View.GONE);

                mHolder.ecoBtnTitle.setVisibility(View.GONE);
                mHolder.ecoBtn.setVisibility(View.GONE);

                mHolder.dividerSettings.setVisibility(View.GONE);

                mHolder.timerTitle.setVisibility(View.GONE);
                mHolder.startTimeTitle.setVisibility(View.GONE);
                mHolder.startTime.setVisibility(View.GONE);
                mHolder.endTimeTitle.setVisibility(View.GONE);
                mHolder.endTime.setVisibility(View.GONE);
                mHolder.durationTitle.setVisibility(View.GONE);
                mHolder.duration.setVisibility(View.GONE);

                mHolder.dividerInfo.setVisibility(View.GONE);
                mHolder.info.setVisibility(View.GONE);
                mHolder.maxFillTitle.setVisibility(View.GONE);
                mHolder.maxFill.setVisibility(View.GONE);
                mHolder.dosageTitle.setVisibility(View.GONE);
                mHolder.dosage.setVisibility(View.GONE);

                break;
            // Keeps the four power-zone selectors, the settings divider and the timer block.
            case deska:
                mHolder.program.setVisibility(View.GONE);
                mHolder.programSpinner.setVisibility(View.GONE);

                mHolder.programExtra.setVisibility(View.GONE);
                mHolder.programExtraSpinner.setVisibility(View.GONE);

                mHolder.temp.setVisibility(View.GONE);
                mHolder.tempSpinner.setVisibility(View.GONE);

                mHolder.rpm.setVisibility(View.GONE);
                mHolder.rpmSpinner.setVisibility(View.GONE);

                mHolder.dryingLevelTitle.setVisibility(View.GONE);
                mHolder.dryingLevel.setVisibility(View.GONE);

                mHolder.tempValueZoneTopTitle.setVisibility(View.GONE);
                mHolder.tempValueZoneTop.setVisibility(View.GONE);

                mHolder.tempValueZoneMidTitle.setVisibility(View.GONE);
                mHolder.tempValueZoneMid.setVisibility(View.GONE);

                mHolder.tempValueZoneBottomTitle.setVisibility(View.GONE);
                mHolder.tempValueZoneBottom.setVisibility(View.GONE);

                mHolder.tempCoolingTitle.setVisibility(View.GONE);
                mHolder.tempCooling.setVisibility(View.GONE);

                mHolder.superCoolingBtnTitle.setVisibility(View.GONE);
                mHolder.superCoolingBtn.setVisibility(View.GONE);

                mHolder.tempFreezeTitle.setVisibility(View.GONE);
                mHolder.tempFreeze.setVisibility(View.GONE);

                mHolder.superFreezeBtnTitle.setVisibility(View.GONE);
                mHolder.superFreezeBtn.setVisibility(View.GONE);

                mHolder.lightsBtnTitle.setVisibility(View.GONE);
                mHolder.lightsBtn.setVisibility(View.GONE);

                mHolder.ecoBtnTitle.setVisibility(View.GONE);
                mHolder.ecoBtn.setVisibility(View.GONE);

                mHolder.dividerInfo.setVisibility(View.GONE);
                mHolder.info.setVisibility(View.GONE);
                mHolder.maxFillTitle.setVisibility(View.GONE);
                mHolder.maxFill.setVisibility(View.GONE);
                mHolder.dosageTitle.setVisibility(View.GONE);
                mHolder.dosage.setVisibility(View.GONE);
                break;
            // Both oven types keep only the program selector, the settings divider and the timer
            // block.
            case trouba:
            case parniTrouba:
                mHolder.programExtra.setVisibility(View.GONE);
                mHolder.programExtraSpinner.setVisibility(View.GONE);

                mHolder.temp.setVisibility(View.GONE);
                mHolder.tempSpinner.setVisibility(View.GONE);

                mHolder.rpm.setVisibility(View.GONE);
                mHolder.rpmSpinner.setVisibility(View.GONE);

                mHolder.powerValueZone1Title.setVisibility(View.GONE);
                mHolder.powerValueZone1.setVisibility(View.GONE);

                mHolder.powerValueZone2Title.setVisibility(View.GONE);
                mHolder.powerValueZone2.setVisibility(View.GONE);

                mHolder.powerValueZone3Title.setVisibility(View.GONE);
                mHolder.powerValueZone3.setVisibility(View.GONE);

                mHolder.powerValueZone4Title.setVisibility(View.GONE);
                mHolder.powerValueZone4.setVisibility(View.GONE);

                mHolder.dryingLevelTitle.setVisibility(View.GONE);
                mHolder.dryingLevel.setVisibility(View.GONE);

                mHolder.tempValueZoneTopTitle.setVisibility(View.GONE);
                mHolder.tempValueZoneTop.setVisibility(View.GONE);

                mHolder.tempValueZoneMidTitle.setVisibility(View.GONE);
                mHolder.tempValueZoneMid.setVisibility(View.GONE);

                mHolder.tempValueZoneBottomTitle.setVisibility(View.GONE);
                mHolder.tempValueZoneBottom.setVisibility(View.GONE);

                mHolder.tempCoolingTitle.setVisibility(View.GONE);
                mHolder.tempCooling.setVisibility(View.GONE);

                mHolder.superCoolingBtnTitle.setVisibility(View.GONE);
                mHolder.superCoolingBtn.setVisibility(View.GONE);

                mHolder.tempFreezeTitle.setVisibility(View.GONE);
                mHolder.tempFreeze.setVisibility(View.GONE);

                mHolder.superFreezeBtnTitle.setVisibility(View.GONE);
                mHolder.superFreezeBtn.setVisibility(View.GONE);

                mHolder.lightsBtnTitle.setVisibility(View.GONE);
                mHolder.lightsBtn.setVisibility(View.GONE);

                mHolder.ecoBtnTitle.setVisibility(View.GONE);
                mHolder.ecoBtn.setVisibility(View.GONE);

                mHolder.dividerInfo.setVisibility(View.GONE);
                mHolder.info.setVisibility(View.GONE);
                mHolder.maxFillTitle.setVisibility(View.GONE);
                mHolder.maxFill.setVisibility(View.GONE);
                mHolder.dosageTitle.setVisibility(View.GONE);
                mHolder.dosage.setVisibility(View.GONE);

                break;
            // Keeps the drying-level selector, the settings divider and the timer block.
            case susicka:
                mHolder.program.setVisibility(View.GONE);
                mHolder.programSpinner.setVisibility(View.GONE);

                mHolder.programExtra.setVisibility(View.GONE);
                mHolder.programExtraSpinner.setVisibility(View.GONE);

                mHolder.temp.setVisibility(View.GONE);
                mHolder.tempSpinner.setVisibility(View.GONE);

                mHolder.rpm.setVisibility(View.GONE);
                mHolder.rpmSpinner.setVisibility(View.GONE);

                mHolder.powerValueZone1Title.setVisibility(View.GONE);
                mHolder.powerValueZone1.setVisibility(View.GONE);

                mHolder.powerValueZone2Title.setVisibility(View.GONE);
                mHolder.powerValueZone2.setVisibility(View.GONE);

                mHolder.powerValueZone3Title.setVisibility(View.GONE);
                mHolder.powerValueZone3.setVisibility(View.GONE);

                mHolder.powerValueZone4Title.setVisibility(View.GONE);
                mHolder.powerValueZone4.setVisibility(View.GONE);

                mHolder.tempValueZoneTopTitle.setVisibility(View.GONE);
                mHolder.tempValueZoneTop.setVisibility(View.GONE);

                mHolder.tempValueZoneMidTitle.setVisibility(View.GONE);
                mHolder.tempValueZoneMid.setVisibility(View.GONE);

                mHolder.tempValueZoneBottomTitle.setVisibility(View.GONE);
                mHolder.tempValueZoneBottom.setVisibility(View.GONE);

                mHolder.tempCoolingTitle.setVisibility(View.GONE);
                mHolder.tempCooling.setVisibility(View.GONE);

                mHolder.superCoolingBtnTitle.setVisibility(View.GONE);
                mHolder.superCoolingBtn.setVisibility(View.GONE);

                mHolder.tempFreezeTitle.setVisibility(View.GONE);
                mHolder.tempFreeze.setVisibility(View.GONE);

                mHolder.superFreezeBtnTitle.setVisibility(View.GONE);
                mHolder.superFreezeBtn.setVisibility(View.GONE);

                mHolder.lightsBtnTitle.setVisibility(View.GONE);
                mHolder.lightsBtn.setVisibility(View.GONE);

                mHolder.ecoBtnTitle.setVisibility(View.GONE);
                mHolder.ecoBtn.setVisibility(View.GONE);

                mHolder.dividerInfo.setVisibility(View.GONE);
                mHolder.info.setVisibility(View.GONE);
                mHolder.maxFillTitle.setVisibility(View.GONE);
                mHolder.maxFill.setVisibility(View.GONE);
                mHolder.dosageTitle.setVisibility(View.GONE);
                mHolder.dosage.setVisibility(View.GONE);

                break;
        }
    }

    /**
     * Child rows cannot be selected as list items; taps inside them go to the nested action list,
     * whose item-click listener is set in getChildView.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * One holder class for both row kinds. Group rows fill button, text, icon, state and arrow;
     * child rows fill text, actionContainer and, through initializeLayout, all the detail fields
     * below; whatever a row kind does not fill stays null. Each holder lives in the tag of its
     * row's root view.
     */
    class ViewHolder {
        /**
         * Main action button of a group row; its tag holds the action chosen as main in
         * getGroupView.
         */
        public ImageView button;
        public TextView text;
        public ImageView icon;
        public ImageView state;
        public ListView actionContainer;
        public ImageView arrow;

        /**
         * Detail widgets filled only for child rows; setMieleSpotrebic hides subsets of them per
         * appliance type.
         */
        public TextView stateDevice;
        public TextView program;
        public Spinner programSpinner;
        public TextView programExtra;
        public Spinner programExtraSpinner;
        public TextView temp;
        public Spinner tempSpinner;
        public TextView rpm;
        public Spinner rpmSpinner;
        public TextView powerValueZone1Title;
        public Spinner powerValueZone1;
        public TextView powerValueZone2Title;
        public Spinner powerValueZone2;
        public TextView powerValueZone3Title;
        public Spinner powerValueZone3;
        public TextView powerValueZone4Title;
        public Spinner powerValueZone4;
        public TextView dryingLevelTitle;
        public Spinner dryingLevel;
        public TextView tempValueZoneTopTitle;
        public Spinner tempValueZoneTop;
        public TextView tempValueZoneMidTitle;
        public Spinner tempValueZoneMid;
        public TextView tempValueZoneBottomTitle;
        public Spinner tempValueZoneBottom;
        public TextView tempCoolingTitle;
        public Spinner tempCooling;
        public TextView superCoolingBtnTitle;
        public ToggleButton superCoolingBtn;
        public TextView tempFreezeTitle;
        public Spinner tempFreeze;
        public TextView superFreezeBtnTitle;
        public ToggleButton superFreezeBtn;
        public TextView lightsBtnTitle;
        public TextView ecoBtnTitle;
        public ToggleButton lightsBtn;
        public ToggleButton ecoBtn;
        public TextView timerTitle;
        public TextView startTimeTitle;
        public TextView endTimeTitle;
        public TextView durationTitle;
        public TextView startTime;
        public TextView endTime;
        public TextView duration;
        public View dividerInfo;
        public View dividerSettings;
        public TextView info;
        public TextView maxFillTitle;
        public TextView dosageTitle;
        public TextView maxFill;
        public TextView dosage;

    }

    /**
     * Opens a 24-hour time picker for the view with the startTime id and, once a time is chosen,
     * writes both start and end times into the holder mHolder points to at that moment.
     */
    @Override
    public void onClick(View v) {
        // Any other clicked view is ignored.
        if (v.getId() == R.id.startTime) {
            // The picker opens at the current local hour and minute.
            Calendar c = Calendar.getInstance();
            mHour = c.get(Calendar.HOUR_OF_DAY);
            mMinute = c.get(Calendar.MINUTE);

            // The final true selects 24-hour mode, so hourOfDay in the callback ranges 0 to 23.
            new TimePickerDialog(v.getContext(), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // Values are joined without zero padding, so hour 9 and minute 5 show as 9:5.
                    mHolder.startTime.setText(hourOfDay + ":" + minute);
                    // end time defaults to one hour after the start, wrapping past midnight
                    int hour = hourOfDay + 1; hour = hour == 24 ? 0 : hour;
                    // The end keeps the same minute; for example 14:07 gives 15:7, and 23:45 gives
                    // 0:45 because hour 24 is turned into 0 just above.
                    mHolder.endTime.setText(hour + ":" + minute);
                }
            }, mHour, mMinute, true).show();
       }
    }
}
