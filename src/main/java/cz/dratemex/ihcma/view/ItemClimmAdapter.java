/*
 * Binds a list of ClimmDevice objects to an expandable list: each device is one group row, and a
 * device that is on gets a single child row holding its control panel. getGroupView shows the
 * name, the on/off state and an icon chosen from the device's mode fields and its climm.type
 * string. getChildView inflates a layout per type, collects its views into a ChildHolder, wires
 * the caller's click, touch and seek-bar listeners, tags each control with the device, and has the
 * customize helpers paint each control on or off. Those helpers read the childHolder and
 * atreaSeekBar fields, not parameters, so they only work inside getChildView once those fields are
 * set for the row being bound. Apart from two writes to climmModeAtrea, the adapter only reads the
 * devices; reacting to input is left to the listeners passed in.
 */
package cz.dratemex.ihcma.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.activity.FragItemClimm;
import cz.dratemex.ihcma.provider.BaseDevice;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * All input handling is delegated: the three listeners from the constructor go on every
 * interactive view, and each such view is tagged with its ClimmDevice, so one listener instance
 * can serve every row.
 */
public class ItemClimmAdapter extends BaseExpandableListAdapter {

    /**
     * Shared formatter for temperatures. The US locale always gives a dot as decimal separator
     * whatever the device locale. The pattern keeps at least two integer digits and exactly one
     * fraction digit, so 7 prints as 07.0, 21.5 as 21.5 and 123.46 as 123.5. Being public and
     * static, it is one instance for every class that formats with it.
     */
    public static final DecimalFormat numberFormat;

    /**
     * The caller's list itself, not a copy, because the constructor only stores the reference.
     * Group positions index straight into it, so a device added, removed or changed there shows up
     * the next time views are requested.
     */
    private ArrayList<BaseDevice.ClimmDevice> mContent;
    private LayoutInflater mInflater;
    /**
     * One click listener for every button of every row, the header's on/off button included. It is
     * attached once per inflated view; the ClimmDevice tag set on every bind is what ties a
     * pressed view to its device.
     */
    private View.OnClickListener mClickListener;
    /**
     * Holder of the child row being built or rebound. getChildView replaces it on every call, and
     * the setMode, customize and get*ByType helpers read it instead of taking it as a parameter.
     * They are therefore valid only during getChildView after it has been assigned, and they
     * always act on the last child row bound.
     */
    private ChildHolder childHolder;
    private ParentHolder parentHolder;
    /**
     * Attached alongside the click listener on each child control that gets one, and on the Atrea
     * seek bar. The header row button gets only the click listener.
     */
    private View.OnTouchListener mTouchListener;
    /**
     * Seek bar of the Atrea child row, assigned only when an Atrea child view is inflated. Atrea
     * types always take the inflate path in getChildView, so when customizeAtrea runs this field
     * points at the bar of the row being bound.
     */
    private SeekBar atreaSeekBar;
    private int currentFan;
    /**
     * Attached only to the Atrea seek bar. The setProgress call in customizeAtrea can also reach
     * it, with fromUser false.
     */
    private SeekBar.OnSeekBarChangeListener mSeekListner;

    static {
        // getInstance is typed as NumberFormat; the cast to DecimalFormat is what makes
        // applyPattern available.
        numberFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
        numberFormat.applyPattern("#00.0");
    }

    /**
     * Stores the device list and the three listeners; nothing is inflated until the list asks for
     * views. Every row shares these listeners, so they have to work out the device from the tagged
     * view they receive.
     */
    public ItemClimmAdapter(Context context, ArrayList<BaseDevice.ClimmDevice> content, View.OnClickListener listener, View.OnTouchListener touchListener, SeekBar.OnSeekBarChangeListener seekBarChangeListener) {
        mInflater = LayoutInflater.from(context);
        mContent = content;
        mClickListener = listener;
        mTouchListener = touchListener;
        mSeekListner = seekBarChangeListener;
    }

    /**
     * A device that is on has exactly one child, its control panel; one that is off has none. Its
     * row then cannot be expanded to show controls, and getGroupView hides its arrow. Turning isOn
     * from true to false drops the count from 1 to 0.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        if (((BaseDevice.ClimmDevice) getGroup(groupPosition)).isOn) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Returns the ClimmDevice at that position typed as Object; every caller in this class casts
     * it back. A position outside the list throws IndexOutOfBoundsException from ArrayList.get.
     */
    @Override
    public Object getGroup(int groupPosition) {
        return mContent.get(groupPosition);
    }

    /**
     * An empty device list yields no rows at all.
     */
    @Override
    public int getGroupCount() {
        return mContent.size();
    }

    /**
     * Every group reports id 0. hasStableIds returns false, so the list view is told not to rely
     * on these ids across data changes.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    /**
     * Builds the header row with the view-holder pattern: a row is inflated only when convertView
     * is null, and its ParentHolder is kept as the row's tag for reuse. The icon is decided in
     * passes where each later pass overwrites the earlier one: first climmMode, then the daikin or
     * mitsubishi mode for those types, then fixed icons for the Atrea and Air types. For example,
     * a mitsubishi unit that is on in heating ends with item_climm_topeni_on, whatever climmMode
     * holds.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;
        ParentHolder holder;
        // Only a fresh row gets its views looked up, the click listener attached and the
        // background set. A recycled row already has these from its first inflation and only
        // re-binds below.
        if (convertView == null) {
            view = mInflater.inflate(R.layout.item_climm, parent, false);
            holder = new ParentHolder();
            holder.icon = (ImageView) view.findViewById(R.id.shuterIcon);
            holder.state = (ImageView) view.findViewById(R.id.mieleIconState);
            holder.text = (TextView) view.findViewById(R.id.shutterText);
            holder.button = (ImageView) view.findViewById(R.id.item_light_value);
            holder.arrow = (ImageView) view.findViewById(R.id.mieleArrow);
            holder.button.setOnClickListener(mClickListener);
            view.setTag(holder);
            view.setBackgroundResource(R.drawable.item_light_bcg);
        } else {
            holder = (ParentHolder) convertView.getTag();
        }
        BaseDevice.ClimmDevice light = (BaseDevice.ClimmDevice) getGroup(groupPosition);

        // Re-tagged on every bind, since a recycled row may have shown another device before. This
        // tag is what links the shared click listener's view to the current device.
        holder.button.setTag(light);
        holder.text.setText(light.name);

        // Equivalent to testing isOn. The arrow shows only for a device with a child row, pointing
        // up when expanded and down when collapsed. INVISIBLE keeps the arrow's space, unlike
        // GONE.
        if (getChildrenCount(groupPosition) != 0) {
            holder.arrow.setImageResource(isExpanded ? R.drawable.arrow_up_button : R.drawable.arrow_down_button);
            holder.arrow.setVisibility(View.VISIBLE);
        } else {
            holder.arrow.setVisibility(View.INVISIBLE);
        }

        // On-state icon. For a daikin unit in ventilation, for example, the climmMode pass may set
        // any icon, but the daikin pass below leaves item_climm_ventilace_on.
        if (light.isOn) {
            if (light.climmMode != null) {
                // klimatizace and default share one branch, so a mode without a case of its own
                // falls back to the plain on icon. The daikin and mitsubishi switches below do the
                // same with cooling.
                switch (light.climmMode) {
                    case klimatizace:
                    default:
                        holder.icon.setImageResource(R.drawable.item_climm_on);
                        break;
                    case ventilace:
                        holder.icon.setImageResource(R.drawable.item_climm_ventilace_on);
                        break;
                    case topeni:
                        holder.icon.setImageResource(R.drawable.item_climm_topeni_on);
                        break;
                    case odvlhceni:
                        holder.icon.setImageResource(R.drawable.item_climm_odvlhceni_on);
                        break;
                    case auto:
                        holder.icon.setImageResource(R.drawable.item_climm_auto_on);
                        break;
                }
            }else{
                holder.icon.setImageResource(R.drawable.item_climm_on);
            }
            // A null mode falls back to item_climm_on here too, the same icon as cooling.
            if (light.climm.type.equals("daikin")) {
                if (light.climmModeDaikin != null) {
                    switch (light.climmModeDaikin) {
                        case cooling:
                        default:
                            holder.icon.setImageResource(R.drawable.item_climm_on);
                            break;
                        case ventilation:
                            holder.icon.setImageResource(R.drawable.item_climm_ventilace_on);
                            break;
                        case heating:
                            holder.icon.setImageResource(R.drawable.item_climm_topeni_on);
                            break;
                        case dry:
                            holder.icon.setImageResource(R.drawable.item_climm_odvlhceni_on);
                            break;
                        case auto:
                            holder.icon.setImageResource(R.drawable.item_climm_auto_on);
                            break;
                    }
                } else {
                    holder.icon.setImageResource(R.drawable.item_climm_on);
                }
            }
            if (light.climm.type.equals("mitsubishi")) {
                if (light.climmModeMitsubishi != null) {
                    switch (light.climmModeMitsubishi) {
                        case cooling:
                        default:
                            holder.icon.setImageResource(R.drawable.item_climm_on);
                            break;
                        case ventilation:
                            holder.icon.setImageResource(R.drawable.item_climm_ventilace_on);
                            break;
                        case heating:
                            holder.icon.setImageResource(R.drawable.item_climm_topeni_on);
                            break;
                        case dry:
                            holder.icon.setImageResource(R.drawable.item_climm_odvlhceni_on);
                            break;
                        case auto:
                            holder.icon.setImageResource(R.drawable.item_climm_auto_on);
                            break;
                    }
                } else {
                    holder.icon.setImageResource(R.drawable.item_climm_on);
                }
            }
            if (light.climm.type.equals("atrea_Duplex_EC_RD5")) {
                holder.icon.setImageResource(R.drawable.item_climm_on);
            }
            // The header button image is the opposite of the state: an on device gets btn_off and
            // the on state light, an off device gets btn_on and the off state light.
            holder.button.setImageResource(R.drawable.item_climm_btn_off);
            holder.state.setImageResource(R.drawable.item_miele_state_on);
        } else {
            // The off path mirrors the on path with _off icons. Here the atrea_Duplex_EC_RD5
            // override comes before the mitsubishi and daikin passes; that order does not matter,
            // because each check tests a different type value.
            if (light.climmMode != null) {
                switch (light.climmMode) {
                    case klimatizace:
                    default:
                        holder.icon.setImageResource(R.drawable.item_climm_off);
                        break;
                    case ventilace:
                        holder.icon.setImageResource(R.drawable.item_climm_ventilace_off);
                        break;
                    case topeni:
                        holder.icon.setImageResource(R.drawable.item_climm_topeni_off);
                        break;
                    case odvlhceni:
                        holder.icon.setImageResource(R.drawable.item_climm_odvlhceni_off);
                        break;
                    case auto:
                        holder.icon.setImageResource(R.drawable.item_climm_auto_off);
                        break;
                }
            }else{
                holder.icon.setImageResource(R.drawable.item_climm_off);
            }
            if (light.climm.type.equals("atrea_Duplex_EC_RD5")) {
                holder.icon.setImageResource(R.drawable.item_climm_off);
            }
            if (light.climm.type.equals("mitsubishi")) {
                if (light.climmModeMitsubishi != null) {
                    switch (light.climmModeMitsubishi) {
                        case cooling:
                        default:
                            holder.icon.setImageResource(R.drawable.item_climm_off);
                            break;
                        case ventilation:
                            holder.icon.setImageResource(R.drawable.item_climm_ventilace_off);
                            break;
                        case heating:
                            holder.icon.setImageResource(R.drawable.item_climm_topeni_off);
                            break;
                        case dry:
                            holder.icon.setImageResource(R.drawable.item_climm_odvlhceni_off);
                            break;
                        case auto:
                            holder.icon.setImageResource(R.drawable.item_climm_auto_off);
                            break;
                    }
                } else {
                    holder.icon.setImageResource(R.drawable.item_climm_off);
                }
            }
            if (light.climm.type.equals("daikin")) {
                if (light.climmModeDaikin != null) {
                    switch (light.climmModeDaikin) {
                        case cooling:
                        default:
                            holder.icon.setImageResource(R.drawable.item_climm_off);
                            break;
                        case ventilation:
                            holder.icon.setImageResource(R.drawable.item_climm_ventilace_off);
                            break;
                        case heating:
                            holder.icon.setImageResource(R.drawable.item_climm_topeni_off);
                            break;
                        case dry:
                            holder.icon.setImageResource(R.drawable.item_climm_odvlhceni_off);
                            break;
                        case auto:
                            holder.icon.setImageResource(R.drawable.item_climm_auto_off);
                            break;
                    }
                } else {
                    holder.icon.setImageResource(R.drawable.item_climm_off);
                }
            }
            holder.button.setImageResource(R.drawable.item_climm_btn_on);
            holder.state.setImageResource(R.drawable.item_miele_state_off);
        }
        // Final pass, run for both states: Air and the exact type atrea_Duplex_180_EC4D always
        // show the ventilation icon. The comparison is exact, so atrea_Duplex_180_EC4D_power_0-10
        // does not match and keeps the icon from the earlier passes.
        if (light.climm != null && light.climm.type != null) {
            if (light.climm.type.equals("Air") || light.climm.type.equals("atrea_Duplex_180_EC4D")) {
                if (light.isOn) {
                    holder.icon.setImageResource(R.drawable.item_climm_ventilace_on);
                } else {
                    holder.icon.setImageResource(R.drawable.item_climm_ventilace_off);
                }
            }
            // Sets the same icon as the earlier atrea_Duplex_EC_RD5 checks in both branches, so
            // that type's icon depends only on isOn.
            if (light.climm.type.equals("atrea_Duplex_EC_RD5")) {
                if (light.isOn) {
                    holder.icon.setImageResource(R.drawable.item_climm_on);
                } else {
                    holder.icon.setImageResource(R.drawable.item_climm_off);
                }
            }
        }

        return view;
    }

    /**
     * Child rows carry no data object of their own; getChildView reads the group's device instead,
     * so every child returns null here.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    /**
     * A fixed id for every child, like getGroupId, and just as unused while hasStableIds is false.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    /**
     * Builds the control panel of an on device in three steps. First it chooses or reuses a layout
     * for climm.type. On inflation only, it collects the views into childHolder and attaches the
     * shared listeners. On every bind, it tags the controls with the device and paints them from
     * the device's fields. Type strings are compared case-sensitively, and the Atrea types are
     * matched by prefix. For instance, type daikin always gets item_climm_child_setting_daikin,
     * its mode buttons are wired through setMode, and the three Daikin helpers paint it.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView;
        // The same device is fetched again as light before binding; both names refer to one
        // object.
        BaseDevice.ClimmDevice climmDevice = (BaseDevice.ClimmDevice) getGroup(groupPosition);

        // device types with their own layouts are always inflated anew instead of reusing convertView,
        // as are the others when convertView was inflated from another layout (only theirs has climSettFanBtn)
        if (convertView == null || convertView.findViewById(R.id.climSettFanBtn) == null || climmDevice.climm.type.startsWith("atrea_Duplex_180") || climmDevice.climm.type.startsWith("atrea_Duplex_EC_RD5") || climmDevice.climm.type.equals("coolmaster") || climmDevice.climm.type.equals("daikin") || climmDevice.climm.type.equals("mitsubishi") || climmDevice.climm.type.equals("Air") || climmDevice.climm.type.equals("Intesis")) {
            // Only one of these branches runs. Universal, lg_pi485 and unknown types reach here
            // only without a convertView of their own layout, and only they can later take the
            // reuse path below. Intesis shares the Coolmaster layout.
            if (climmDevice.climm.type.equals("Universal")) {
                view = mInflater.inflate(R.layout.item_climm_child, parent, false);
            } else if (climmDevice.climm.type.startsWith("atrea_Duplex_180") || climmDevice.climm.type.startsWith("atrea_Duplex_EC_RD5")) {
                view = mInflater.inflate(R.layout.item_atrea_child, parent, false);
            } else if (climmDevice.climm.type.equals("coolmaster")) {
                view = mInflater.inflate(R.layout.item_coolmaster_child, parent, false);
            } else if (climmDevice.climm.type.equals("Air")) {
                view = mInflater.inflate(R.layout.item_airpohoda_child, parent, false);
            } else if (climmDevice.climm.type.equals("Intesis")) {
                view = mInflater.inflate(R.layout.item_coolmaster_child, parent, false);
            } else if (climmDevice.climm.type.equals("daikin")) {
                view = mInflater.inflate(R.layout.item_climm_child_setting_daikin, parent, false);
            } else if (climmDevice.climm.type.equals("mitsubishi")) {
                view = mInflater.inflate(R.layout.item_climm_child_setting_mitsubishi, parent, false);
            } else {
                // Fallback layout shared with Universal; lg_pi485 and any type string not matched
                // above land here.
                view = mInflater.inflate(R.layout.item_climm_child, parent, false);
            }

            // Assigned to the field before setMode or any customize helper runs, because they all
            // read the field rather than a local.
            childHolder = new ChildHolder();

            // The Air layout shows four sensor temperatures instead of an actual and a set value.
            // For Air these two stay null, and the binding uses the airTemp fields instead.
            if (!climmDevice.climm.type.equals("Air")) {
                childHolder.actualTemp = (TextView) view.findViewById(R.id.climmHeatActual);
                childHolder.setTemp = (TextView) view.findViewById(R.id.climmHeatSet);
            }

            // Every layout is expected to have heatClimmUp and heatClimmDown. The binding tags
            // them for every type, so a layout without them would throw a NullPointerException
            // there.
            childHolder.down = (ImageView) view.findViewById(R.id.heatClimmDown);
            childHolder.up = (ImageView) view.findViewById(R.id.heatClimmUp);
            // The prefix covers every type beginning atrea_Duplex_180, e.g. atrea_Duplex_180_EC4D
            // and atrea_Duplex_180_EC4D_power_0-10.
            if (climmDevice.climm.type.startsWith("atrea_Duplex_180") || climmDevice.climm.type.startsWith("atrea_Duplex_EC_RD5")) {

                childHolder.modeAtreaVent = (ViewGroup) view.findViewById(R.id.atreaSettFanModeBtn);
                childHolder.modeAtreaTemp = (ViewGroup) view.findViewById(R.id.atreaSettHeatModeBtn);
                childHolder.modeAtreaVentilation = (ViewGroup) view.findViewById(R.id.atreaSettFanBtn);
                childHolder.modeAtreaVentilationPeriodic = (ViewGroup) view.findViewById(R.id.atreaSettFanModePerBtn);
                childHolder.modeSpeed = (ViewGroup) view.findViewById(R.id.atreaOutputBtn);
                childHolder.atreaVentOutputText = (TextView) view.findViewById(R.id.atreaSeekBarState);
                childHolder.atreaVentOutputBtnText = (TextView) view.findViewById(R.id.atreaOutput);
                childHolder.modePeriodicR5 = (ViewGroup) view.findViewById(R.id.atreaSettFanModeR5);
                atreaSeekBar = (SeekBar) view.findViewById(R.id.atreaSeekbar);
                childHolder.seasonBtn = (ViewGroup) view.findViewById(R.id.atreaSeasonBtn);
                childHolder.atreaAutoModeBtn = (ViewGroup) view.findViewById(R.id.atrea_auto_mode_btn);
                // One layout serves both Atrea families. atrea_Duplex_EC_RD5 shows the season,
                // periodic R5 and auto-mode buttons and hides the ventilation and
                // periodic-ventilation ones; the 180 family does the reverse. GONE means the
                // hidden buttons take no space.
                if (climmDevice.climm.type.startsWith("atrea_Duplex_EC_RD5")) {
                    childHolder.seasonBtn.setVisibility(View.VISIBLE);
                    childHolder.modeAtreaVentilation.setVisibility(View.GONE);
                    childHolder.modePeriodicR5.setVisibility(View.VISIBLE);
                    childHolder.modeAtreaVentilationPeriodic.setVisibility(View.GONE);
                    childHolder.atreaAutoModeBtn.setVisibility(View.VISIBLE);
                } else {
                    childHolder.seasonBtn.setVisibility(View.GONE);
                    childHolder.modeAtreaVentilation.setVisibility(View.VISIBLE);
                    childHolder.modePeriodicR5.setVisibility(View.GONE);
                    childHolder.modeAtreaVentilationPeriodic.setVisibility(View.VISIBLE);
                    childHolder.atreaAutoModeBtn.setVisibility(View.GONE);
                }
                childHolder.atreaFanModeTxt = (TextView) view.findViewById(R.id.atreaFanModeTxt);

                // The bar's range follows the model: the _power_0-10 variant runs 0 to 10, every
                // other Atrea type 0 to 100. customizeAtrea puts fanSpeed straight onto it, so a
                // speed of 7 fills 70% of the track on the 0-10 model and 7% on the others.
                if (climmDevice.climm.type.equals("atrea_Duplex_180_EC4D_power_0-10")) {
                    atreaSeekBar.setMax(10);
                } else {
                    atreaSeekBar.setMax(100);
                }
                // Listeners go on every Atrea control, including those hidden above for one
                // family. A GONE view receives no input, so this needs no per-family check.
                childHolder.up.setOnClickListener(mClickListener);
                childHolder.up.setOnTouchListener(mTouchListener);
                childHolder.down.setOnClickListener(mClickListener);
                childHolder.down.setOnTouchListener(mTouchListener);
                childHolder.modeAtreaVent.setOnTouchListener(mTouchListener);
                childHolder.modeAtreaVent.setOnClickListener(mClickListener);
                childHolder.modeAtreaTemp.setOnTouchListener(mTouchListener);
                childHolder.modeAtreaTemp.setOnClickListener(mClickListener);
                childHolder.modePeriodicR5.setOnTouchListener(mTouchListener);
                childHolder.modePeriodicR5.setOnClickListener(mClickListener);
                childHolder.seasonBtn.setOnClickListener(mClickListener);
                childHolder.seasonBtn.setOnTouchListener(mTouchListener);
                childHolder.atreaAutoModeBtn.setOnClickListener(mClickListener);
                childHolder.atreaAutoModeBtn.setOnTouchListener(mTouchListener);
                childHolder.modeAtreaVentilation.setOnTouchListener(mTouchListener);
                childHolder.modeAtreaVentilation.setOnClickListener(mClickListener);
                childHolder.modeAtreaVentilationPeriodic.setOnTouchListener(mTouchListener);
                childHolder.modeAtreaVentilationPeriodic.setOnClickListener(mClickListener);
                atreaSeekBar.setOnTouchListener(mTouchListener);
                atreaSeekBar.setOnSeekBarChangeListener(mSeekListner);
            }
            // setMode fills in and wires the five mode buttons, so only the fan-level, swing and
            // arrow controls are wired here.
            if (climmDevice.climm.type.equals("daikin")) {
                childHolder.modeVent = (ViewGroup) view.findViewById(R.id.climModeVentBtn);
                childHolder.modeDehu = (ViewGroup) view.findViewById(R.id.climModeDehuBtn);
                childHolder.modeHeat = (ViewGroup) view.findViewById(R.id.climModeHeatBtn);
                childHolder.modeAuto = (ViewGroup) view.findViewById(R.id.climModeAutoBtn);
                childHolder.modeClimm = (ViewGroup) view.findViewById(R.id.climModeClimmBtn);
                childHolder.daikinLowFan = (ViewGroup) view.findViewById(R.id.daikinLowFan);
                childHolder.daikinMediumFan = (ViewGroup) view.findViewById(R.id.daikinMediumFan);
                childHolder.daikinHeightFan = (ViewGroup) view.findViewById(R.id.daikinHighFan);
                childHolder.daikinSwingBtn = (ViewGroup) view.findViewById(R.id.climSettSwingBtnDaikin);
                childHolder.daikinPositionSwing = (ViewGroup) view.findViewById(R.id.climSettSwingBtnPositionDaikin);
                setMode(view);
                childHolder.daikinLowFan.setOnClickListener(mClickListener);
                childHolder.daikinLowFan.setOnTouchListener(mTouchListener);
                childHolder.daikinMediumFan.setOnClickListener(mClickListener);
                childHolder.daikinMediumFan.setOnTouchListener(mTouchListener);
                childHolder.daikinHeightFan.setOnClickListener(mClickListener);
                childHolder.daikinHeightFan.setOnTouchListener(mTouchListener);

                childHolder.daikinSwingBtn.setOnClickListener(mClickListener);
                childHolder.daikinSwingBtn.setOnTouchListener(mTouchListener);
                childHolder.daikinPositionSwing.setOnClickListener(mClickListener);
                childHolder.daikinPositionSwing.setOnTouchListener(mTouchListener);

                childHolder.up.setOnClickListener(mClickListener);
                childHolder.up.setOnTouchListener(mTouchListener);
                childHolder.down.setOnClickListener(mClickListener);
                childHolder.down.setOnTouchListener(mTouchListener);
            } else if (climmDevice.climm.type.equals("mitsubishi")) {
                childHolder.fanMitsubishi = (ViewGroup) view.findViewById(R.id.climSettFanBtnMitsubishi);
                childHolder.autoFanMitsubishi = (ViewGroup) view.findViewById(R.id.climSettAutoFanBtnMitsubishi);
                childHolder.directionSwingMitsubishi = (ViewGroup) view.findViewById(R.id.climSettSwingBtnDirection);
                childHolder.directionAutoSwingMitsubishi = (ViewGroup) view.findViewById(R.id.climSettSwingBtnAutoDirection);
                childHolder.directionPositionSwingMitsubishi = (ViewGroup) view.findViewById(R.id.climSettSwingBtnPositionDirection);
                childHolder.swingPositionMitsubishi = (TextView) view.findViewById(R.id.swing_position_txt);
                childHolder.fanLevelTxt = (TextView) view.findViewById(R.id.fan_level_txt);
                setMode(view);
                childHolder.fanMitsubishi.setOnClickListener(mClickListener);
                childHolder.fanMitsubishi.setOnTouchListener(mTouchListener);
                childHolder.autoFanMitsubishi.setOnClickListener(mClickListener);
                childHolder.autoFanMitsubishi.setOnTouchListener(mTouchListener);
                childHolder.directionSwingMitsubishi.setOnClickListener(mClickListener);
                childHolder.directionSwingMitsubishi.setOnTouchListener(mTouchListener);
                childHolder.directionAutoSwingMitsubishi.setOnClickListener(mClickListener);
                childHolder.directionAutoSwingMitsubishi.setOnTouchListener(mTouchListener);
                childHolder.directionPositionSwingMitsubishi.setOnClickListener(mClickListener);
                childHolder.directionPositionSwingMitsubishi.setOnTouchListener(mTouchListener);

                childHolder.up.setOnClickListener(mClickListener);
                childHolder.up.setOnTouchListener(mTouchListener);
                childHolder.down.setOnClickListener(mClickListener);
                childHolder.down.setOnTouchListener(mTouchListener);
            }
            // Air keeps its own temperature, bypass, weekend and power views. setMode is not
            // called and the else branch is skipped, so an Air holder's mode fields stay null.
            if (climmDevice.climm.type.equals("Air")) {
                childHolder.airClimBypass = (ViewGroup) view.findViewById(R.id.airClimBypassBtn);
                childHolder.airClimWeekend = (ViewGroup) view.findViewById(R.id.airClimWeekendBtn);
                childHolder.airClimExhaust = (ViewGroup) view.findViewById(R.id.airClimExhaustBtn);
                childHolder.bypassMode = (TextView) view.findViewById(R.id.bypassMode);
                childHolder.powerActual = (TextView) view.findViewById(R.id.powerActual);
                childHolder.airTemp1 = (TextView) view.findViewById(R.id.climmHeatActualOutdoor);
                childHolder.airTemp2 = (TextView) view.findViewById(R.id.climmHeatActualOutdoor2);
                childHolder.airTemp3 = (TextView) view.findViewById(R.id.climmHeatActualIndoor);
                childHolder.airTemp4 = (TextView) view.findViewById(R.id.climmHeatActualIndoor2);
                childHolder.bypassIcn = (ImageView) view.findViewById(R.id.bypassIcon);
                childHolder.weekendIcn = (ImageView) view.findViewById(R.id.weekendIcon);

                childHolder.airClimBypass.setOnClickListener(mClickListener);
                childHolder.airClimBypass.setOnTouchListener(mTouchListener);
                childHolder.airClimWeekend.setOnClickListener(mClickListener);
                childHolder.airClimWeekend.setOnTouchListener(mTouchListener);
                childHolder.airClimExhaust.setOnClickListener(mClickListener);
                childHolder.airClimExhaust.setOnTouchListener(mTouchListener);
                childHolder.up.setOnClickListener(mClickListener);
                childHolder.up.setOnTouchListener(mTouchListener);
                childHolder.down.setOnClickListener(mClickListener);
                childHolder.down.setOnTouchListener(mTouchListener);
            } else {
                // Runs for every type except Air, the Atrea, daikin and mitsubishi types included.
                // findViewById returns null for an id the layout lacks, so on those layouts some
                // of these fields may stay null. The listeners below are attached only for the
                // four generic types.
                childHolder.modeVent = (ViewGroup) view.findViewById(R.id.climModeVentBtn);
                childHolder.modeDehu = (ViewGroup) view.findViewById(R.id.climModeDehuBtn);
                childHolder.modeHeat = (ViewGroup) view.findViewById(R.id.climModeHeatBtn);
                childHolder.modeAuto = (ViewGroup) view.findViewById(R.id.climModeAutoBtn);
                childHolder.modeClimm = (ViewGroup) view.findViewById(R.id.climModeClimmBtn);
                childHolder.fan = (ViewGroup) view.findViewById(R.id.climSettFanBtn);
                childHolder.swing = (ViewGroup) view.findViewById(R.id.climSettSwingBtn);
                childHolder.lock = (ViewGroup) view.findViewById(R.id.climSettLockBtn);
                childHolder.plasma = (ViewGroup) view.findViewById(R.id.climSettPlasmaBtn);
                // Universal and lg_pi485 use the climSett ids for their four fan-speed buttons.
                // coolmaster and Intesis use the coolClimSett ids and add a fifth button, top,
                // which only those two types fill.
                if (climmDevice.climm.type.equals("Universal")) {
                    childHolder.low = (ViewGroup) view.findViewById(R.id.climSettLowBtn);
                    childHolder.normal = (ViewGroup) view.findViewById(R.id.climSettNormalBtn);
                    childHolder.high = (ViewGroup) view.findViewById(R.id.climSettHighBtn);
                    childHolder.auto = (ViewGroup) view.findViewById(R.id.climSettAutoBtn);
                } else if (climmDevice.climm.type.equals("coolmaster") || climmDevice.climm.type.equals("Intesis")) {
                    childHolder.low = (ViewGroup) view.findViewById(R.id.coolClimSettLowBtn);
                    childHolder.normal = (ViewGroup) view.findViewById(R.id.coolClimSettNormalBtn);
                    childHolder.high = (ViewGroup) view.findViewById(R.id.coolClimSettHighBtn);
                    childHolder.top = (ViewGroup) view.findViewById(R.id.coolClimSettTophBtn);
                    childHolder.auto = (ViewGroup) view.findViewById(R.id.coolClimSettAutoBtn);

                    childHolder.modeDehu.setOnClickListener(mClickListener);
                    childHolder.modeDehu.setOnTouchListener(mTouchListener);
                    childHolder.modeHeat.setOnClickListener(mClickListener);
                    childHolder.modeHeat.setOnTouchListener(mTouchListener);
                    childHolder.modeAuto.setOnClickListener(mClickListener);
                    childHolder.modeAuto.setOnTouchListener(mTouchListener);

                    childHolder.down.setOnClickListener(mClickListener);
                    childHolder.down.setOnTouchListener(mTouchListener);
                    childHolder.modeClimm.setOnClickListener(mClickListener);
                    childHolder.modeClimm.setOnTouchListener(mTouchListener);

                    childHolder.up.setOnClickListener(mClickListener);
                    childHolder.up.setOnTouchListener(mTouchListener);
                    childHolder.modeVent.setOnClickListener(mClickListener);
                    childHolder.modeVent.setOnTouchListener(mTouchListener);
                } else if (climmDevice.climm.type.equals("lg_pi485")) {
                    childHolder.low = (ViewGroup) view.findViewById(R.id.climSettLowBtn);
                    childHolder.normal = (ViewGroup) view.findViewById(R.id.climSettNormalBtn);
                    childHolder.high = (ViewGroup) view.findViewById(R.id.climSettHighBtn);
                    childHolder.auto = (ViewGroup) view.findViewById(R.id.climSettAutoBtn);

                    childHolder.modeDehu.setOnClickListener(mClickListener);
                    childHolder.modeDehu.setOnTouchListener(mTouchListener);
                    childHolder.modeHeat.setOnClickListener(mClickListener);
                    childHolder.modeHeat.setOnTouchListener(mTouchListener);
                    childHolder.modeAuto.setOnClickListener(mClickListener);
                    childHolder.modeAuto.setOnTouchListener(mTouchListener);

                    childHolder.modeClimm.setOnClickListener(mClickListener);
                    childHolder.modeClimm.setOnTouchListener(mTouchListener);

                    childHolder.modeVent.setOnClickListener(mClickListener);
                    childHolder.modeVent.setOnTouchListener(mTouchListener);
                    childHolder.down.setOnClickListener(mClickListener);
                    childHolder.down.setOnTouchListener(mTouchListener);
                    childHolder.up.setOnClickListener(mClickListener);
                    childHolder.up.setOnTouchListener(mTouchListener);

                    childHolder.fan.setOnClickListener(mClickListener);
                    childHolder.fan.setOnTouchListener(mTouchListener);
                    childHolder.swing.setOnClickListener(mClickListener);
                    childHolder.swing.setOnTouchListener(mTouchListener);
                    childHolder.lock.setOnClickListener(mClickListener);
                    childHolder.lock.setOnTouchListener(mTouchListener);
                    childHolder.plasma.setOnClickListener(mClickListener);
                    childHolder.plasma.setOnTouchListener(mTouchListener);
                }

                // Universal wires its fan, mode and arrow buttons here because its branch above
                // only looked views up. lg_pi485, coolmaster and Intesis wired theirs in their own
                // branches.
                if (climmDevice.climm.type.equals("Universal")) {
                    childHolder.fan.setOnClickListener(mClickListener);
                    childHolder.fan.setOnTouchListener(mTouchListener);

                    childHolder.modeDehu.setOnClickListener(mClickListener);
                    childHolder.modeDehu.setOnTouchListener(mTouchListener);
                    childHolder.modeHeat.setOnClickListener(mClickListener);
                    childHolder.modeHeat.setOnTouchListener(mTouchListener);
                    childHolder.modeAuto.setOnClickListener(mClickListener);
                    childHolder.modeAuto.setOnTouchListener(mTouchListener);
                    childHolder.modeClimm.setOnClickListener(mClickListener);
                    childHolder.modeClimm.setOnTouchListener(mTouchListener);
                    childHolder.modeVent.setOnClickListener(mClickListener);
                    childHolder.modeVent.setOnTouchListener(mTouchListener);
                    childHolder.down.setOnClickListener(mClickListener);
                    childHolder.down.setOnTouchListener(mTouchListener);
                    childHolder.up.setOnClickListener(mClickListener);
                    childHolder.up.setOnTouchListener(mTouchListener);
                }
                // Swing, lock, plasma and the low, normal and high speed buttons are wired for all
                // four generic types.
                if (climmDevice.climm.type.equals("Universal") || climmDevice.climm.type.equals("coolmaster") || climmDevice.climm.type.equals("Intesis") || climmDevice.climm.type.equals("lg_pi485")) {
                    childHolder.swing.setOnClickListener(mClickListener);
                    childHolder.swing.setOnTouchListener(mTouchListener);
                    childHolder.lock.setOnClickListener(mClickListener);
                    childHolder.lock.setOnTouchListener(mTouchListener);
                    childHolder.plasma.setOnClickListener(mClickListener);
                    childHolder.plasma.setOnTouchListener(mTouchListener);

                    childHolder.low.setOnClickListener(mClickListener);
                    childHolder.low.setOnTouchListener(mTouchListener);
                    childHolder.normal.setOnClickListener(mClickListener);
                    childHolder.normal.setOnTouchListener(mTouchListener);
                    childHolder.high.setOnClickListener(mClickListener);
                    childHolder.high.setOnTouchListener(mTouchListener);
                }
                // Only the coolmaster-layout lookup fills top, so only these two types may touch
                // it.
                if (climmDevice.climm.type.equals("coolmaster") || climmDevice.climm.type.equals("Intesis")) {
                    childHolder.top.setOnClickListener(mClickListener);
                    childHolder.top.setOnTouchListener(mTouchListener);
                }
                if (climmDevice.climm.type.equals("Universal") || climmDevice.climm.type.equals("coolmaster") || climmDevice.climm.type.equals("Intesis") || climmDevice.climm.type.equals("lg_pi485")) {
                    childHolder.auto.setOnClickListener(mClickListener);
                    childHolder.auto.setOnTouchListener(mTouchListener);
                }
            }

            // Tagging the new view with its holder is what lets a later call take the reuse
            // branch.
            view.setTag(childHolder);
        } else {
            // The holder comes back from the view's tag, so the views and listeners wired at
            // inflation stay in place; only state left by an earlier binding is reset.
            childHolder = (ChildHolder) convertView.getTag();

            // Hidden on reuse because only the Intesis binding below turns the status area on. The
            // null check covers layouts that have no such area.
            if (view.findViewById(R.id.statusErrorLayout) != null) {
                view.findViewById(R.id.statusErrorLayout).setVisibility(View.GONE);
            }

            // Restores full opacity on each button the binding may dim. The binding only lowers
            // alpha to 0.4 and never raises it, so without this reset a recycled view would keep
            // earlier dimming. The null checks cover fields the layout lacked.
            if (childHolder.up != null) {
                childHolder.up.setAlpha(1f);
            }
            if (childHolder.down != null) {
                childHolder.down.setAlpha(1f);
            }

            if (childHolder.modeVent != null) {
                childHolder.modeVent.setAlpha(1f);
            }
            if (childHolder.modeDehu != null) {
                childHolder.modeDehu.setAlpha(1f);
            }
            if (childHolder.modeHeat != null) {
                childHolder.modeHeat.setAlpha(1f);
            }
            if (childHolder.modeAuto != null) {
                childHolder.modeAuto.setAlpha(1f);
            }
            if (childHolder.modeClimm != null) {
                childHolder.modeClimm.setAlpha(1f);
            }

            if (childHolder.auto != null) {
                childHolder.auto.setAlpha(1f);
            }
            if (childHolder.low != null) {
                childHolder.low.setAlpha(1f);
            }
            if (childHolder.normal != null) {
                childHolder.normal.setAlpha(1f);
            }
            if (childHolder.high != null) {
                childHolder.high.setAlpha(1f);
            }
            if (childHolder.top != null) {
                childHolder.top.setAlpha(1f);
            }
        }


        BaseDevice.ClimmDevice light = (BaseDevice.ClimmDevice) getGroup(groupPosition);

        // Air shows four sensor temperatures, each passed through Double.valueOf and the shared
        // format. For example, 18.25 prints as 18.2℃, since DecimalFormat rounds half-even.
        if (light.climm.type.equals("Air")) {

            childHolder.airTemp1.setText(numberFormat.format(Double.valueOf(light.airTempOut1)) + "℃");
            childHolder.airTemp2.setText(numberFormat.format(Double.valueOf(light.airTempOut2)) + "℃");
            childHolder.airTemp3.setText(numberFormat.format(Double.valueOf(light.airTempIn1)) + "℃");
            childHolder.airTemp4.setText(numberFormat.format(Double.valueOf(light.airTempIn2)) + "℃");
        } else {
            // -1 marks a missing reading and shows N/A; any other value is formatted, so tempSet
            // 22 shows 22.0℃ and tempActual 5.5 shows 05.5℃.
            childHolder.actualTemp.setText(light.tempActual == -1 ? "N/A" : (numberFormat.format(light.tempActual) + "℃"));
            childHolder.setTemp.setText(light.tempSet == -1 ? "N/A" : (numberFormat.format(light.tempSet) + "℃"));
        }
        // The arrow buttons are tagged for every type, so the shared listeners can find the device
        // from either of them.
        childHolder.down.setTag(light);
        childHolder.up.setTag(light);

        // The 180 family tags its four mode controls and the bar, then customizeAtrea paints them.
        // The season, periodic R5 and auto-mode buttons are hidden for this family and are not
        // tagged.
        if (light.climm.type.startsWith("atrea_Duplex_180")) {
            childHolder.modeAtreaVent.setTag(light);
            childHolder.modeAtreaTemp.setTag(light);
            childHolder.modeAtreaVentilation.setTag(light);
            childHolder.modeAtreaVentilationPeriodic.setTag(light);
            atreaSeekBar.setTag(light);

            customizeAtrea(light);

        } else if (climmDevice.climm.type.startsWith("atrea_Duplex_EC_RD5")) {

            childHolder.modeAtreaVent.setTag(light);
            childHolder.modeAtreaTemp.setTag(light);
            childHolder.modeAtreaVentilation.setTag(light);
            childHolder.modeAtreaVentilationPeriodic.setTag(light);
            childHolder.modePeriodicR5.setTag(light);
            childHolder.seasonBtn.setTag(light);
            childHolder.atreaAutoModeBtn.setTag(light);
            // The atrea_Duplex_EC_RD5 mode label starts from the enum's toString text and shortens
            // it, e.g. periodic ventilation becomes periodic v. For night precooling and
            // overpressure, climmModeAtrea on the device itself is reassigned to the matching
            // constant, which changes the object held in the adapter's list.
            String mode = light.climmModeAtrea.toString();
            if (light.climmModeAtrea.toString().equals("periodic ventilation")) {
                mode = "periodic v.";
            } else if (light.climmModeAtrea.toString().equals("night precooling")) {
                light.climmModeAtrea = BaseDevice.ClimmDevice.AtreaMode.nightPrecooling;
                mode = "n. precooling";
            } else if (light.climmModeAtrea.toString().equals("overpressure")) {
                light.climmModeAtrea = BaseDevice.ClimmDevice.AtreaMode.overpressure;
                mode = "overpress";
            }
            // customizeAtrea, called just after, writes atreaFanModeTxt again with its own
            // mapping, so the text it sets is the one left on screen.
            childHolder.atreaFanModeTxt.setText(mode);
            atreaSeekBar.setTag(light);

            customizeAtrea(light);

        } else if (light.climm.type.equals("Air")) {
            childHolder.airClimBypass.setTag(light);
            childHolder.airClimWeekend.setTag(light);
            childHolder.airClimExhaust.setTag(light);

            costumizeAirpohoda(light);

        } else if (climmDevice.climm.type.equals("coolmaster") || climmDevice.climm.type.equals("Intesis")) {
            // coolmaster and Intesis share their controls. The mode buttons follow the generic
            // climmMode, and the fan-speed buttons follow coolFanMode.
            childHolder.modeVent.setTag(light);
            childHolder.modeDehu.setTag(light);
            childHolder.modeHeat.setTag(light);
            childHolder.modeAuto.setTag(light);
            childHolder.modeClimm.setTag(light);
            childHolder.swing.setTag(light);
            childHolder.lock.setTag(light);
            childHolder.plasma.setTag(light);
            childHolder.low.setTag(light);
            childHolder.normal.setTag(light);
            childHolder.high.setTag(light);
            childHolder.top.setTag(light);
            childHolder.auto.setTag(light);

            customizeModSetting(childHolder, light.climmMode);
            customizeSettingView(childHolder.swing, Setting.swing, light.autoSwingOn);
            customizeSettingView(childHolder.lock, Setting.lock, light.lockOn);
            customizeSettingView(childHolder.plasma, Setting.plasma, light.plasmaOn);

            // Intesis adds a connection line, green when statusConnected and red otherwise. The
            // error line appears only when errorStatus is err: errorCode -1 selects the
            // network-error text, any other code the error-detected text.
            if (climmDevice.climm.type.equals("Intesis")) {
                view.findViewById(R.id.statusErrorLayout).setVisibility(View.VISIBLE);
                view.findViewById(R.id.errorStatusLayout).setVisibility(View.GONE);
                ((TextView) view.findViewById(R.id.statusValueTxt)).setText(light.statusConnected ? R.string.status_intesis_connected : R.string.status_intesis_not_connected);
                ((TextView) view.findViewById(R.id.statusValueTxt)).setTextColor(light.statusConnected ? ITPMApplication.getApplication().getResources().getColor(R.color.green_btn_color) : Color.RED);
                if (light.errorStatus.equals("err")) {
                    view.findViewById(R.id.errorStatusLayout).setVisibility(View.VISIBLE);
                    ((TextView) view.findViewById(R.id.errorCodeValueTxt)).setText(light.errorCode == -1 ? R.string.error_intesis_network_error : R.string.error_intesis_error_detected);
                }

                // With no set temperature (-1), both arrows are dimmed to 0.4. They keep their
                // listeners, so the dimming is visual only.
                if (light.tempSet == -1) {
                    childHolder.up.setAlpha(0.4f);
                    childHolder.down.setAlpha(0.4f);
                }

                // Each mode button is dimmed unless FragItemClimm.hasLimit reports its value under
                // the mode key of the device's limits. The buttons map to the values fan, dry,
                // heat, auto and cool.
                if (!FragItemClimm.hasLimit(light.limits, "mode", "fan")) {
                    childHolder.modeVent.setAlpha(0.4f);
                }
                if (!FragItemClimm.hasLimit(light.limits, "mode", "dry")) {
                    childHolder.modeDehu.setAlpha(0.4f);
                }
                if (!FragItemClimm.hasLimit(light.limits, "mode", "heat")) {
                    childHolder.modeHeat.setAlpha(0.4f);
                }
                if (!FragItemClimm.hasLimit(light.limits, "mode", "auto")) {
                    childHolder.modeAuto.setAlpha(0.4f);
                }
                if (!FragItemClimm.hasLimit(light.limits, "mode", "cool")) {
                    childHolder.modeClimm.setAlpha(0.4f);
                }

                // The fan-speed buttons follow the fansp key the same way, with auto plus numbered
                // speeds: 1 is low, 2 normal, 3 high and 4 top. As above, dimmed buttons stay
                // clickable.
                if (!FragItemClimm.hasLimit(light.limits, "fansp", "auto")) {
                    childHolder.auto.setAlpha(0.4f);
                }
                if (!FragItemClimm.hasLimit(light.limits, "fansp", "1")) {
                    childHolder.low.setAlpha(0.4f);
                }
                if (!FragItemClimm.hasLimit(light.limits, "fansp", "2")) {
                    childHolder.normal.setAlpha(0.4f);
                }
                if (!FragItemClimm.hasLimit(light.limits, "fansp", "3")) {
                    childHolder.high.setAlpha(0.4f);
                }
                if (!FragItemClimm.hasLimit(light.limits, "fansp", "4")) {
                    childHolder.top.setAlpha(0.4f);
                }
            }

            if (light.climm.type.equals("Universal")) {
                customizeFanView(childHolder.fan, light.fanMode);
            }

            // A null fanMode sends customizeFanContainer into its CoolmasterModeFan loop, which
            // highlights the button for coolFanMode.
            customizeFanContainer(childHolder, null, light.coolFanMode);

        } else if (light.climm.type.equals("daikin")) {
            // daikin tags its mode, fan-level and swing buttons. The three helpers paint them from
            // the daikin-specific mode, fan and direction fields, not from climmMode.
            childHolder.modeVent.setTag(light);
            childHolder.modeDehu.setTag(light);
            childHolder.modeHeat.setTag(light);
            childHolder.modeAuto.setTag(light);
            childHolder.modeClimm.setTag(light);
            childHolder.daikinLowFan.setTag(light);
            childHolder.daikinMediumFan.setTag(light);
            childHolder.daikinHeightFan.setTag(light);
            childHolder.daikinSwingBtn.setTag(light);
            childHolder.daikinPositionSwing.setTag(light);

            customizeModDaikinSetting(light.climmModeDaikin);
            customizeFanModDaikinSetting(light.daikinFanMode);
            customizeSwingDirectin(light.direction);
        } else if (light.climm.type.equals("mitsubishi")) {
            // mitsubishi binds the same way as daikin, from its own mode, fan and direction
            // fields, with its two fan buttons and three swing buttons.
            childHolder.modeVent.setTag(light);
            childHolder.modeDehu.setTag(light);
            childHolder.modeHeat.setTag(light);
            childHolder.modeAuto.setTag(light);
            childHolder.modeClimm.setTag(light);
            childHolder.fanMitsubishi.setTag(light);
            childHolder.autoFanMitsubishi.setTag(light);
            childHolder.directionSwingMitsubishi.setTag(light);
            childHolder.directionAutoSwingMitsubishi.setTag(light);
            childHolder.directionPositionSwingMitsubishi.setTag(light);

            customizeModMitsubishiSetting(light.climmModeMitsubishi);
            customizeFanModMitsubishiSetting(light.mitsubishiFanMode);
            customizeSwingMitsubishi(light.direction);

        } else if (light.climm.type.equals("lg_pi485") || light.climm.type.equals("Universal")) {
            // lg_pi485 and Universal share the generic mode painting and the swing, lock and
            // plasma toggles. Unlike coolmaster, no fan-speed highlight is painted for them here.
            childHolder.modeVent.setTag(light);
            childHolder.modeDehu.setTag(light);
            childHolder.modeHeat.setTag(light);
            childHolder.modeAuto.setTag(light);
            childHolder.modeClimm.setTag(light);
            childHolder.swing.setTag(light);
            childHolder.lock.setTag(light);
            childHolder.plasma.setTag(light);
            childHolder.fan.setTag(light);
            childHolder.low.setTag(light);
            childHolder.normal.setTag(light);
            childHolder.high.setTag(light);
            childHolder.auto.setTag(light);

            customizeModSetting(childHolder, light.climmMode);
            customizeSettingView(childHolder.swing, Setting.swing, light.autoSwingOn);
            customizeSettingView(childHolder.lock, Setting.lock, light.lockOn);
            customizeSettingView(childHolder.plasma, Setting.plasma, light.plasmaOn);
            // A Universal unit reports no fan mode.
            if (light.climm.type.equals("lg_pi485"))
                customizeFanView(childHolder.fan, light.fanMode);
        }

        // A type matched by none of the branches above returns with only its temperatures and
        // arrow tags set.
        return view;
    }

    /**
     * Fills the five mode buttons into the current childHolder field and wires the shared
     * listeners on them; the daikin and mitsubishi layouts both use these mode ids. It also looks
     * up the Air temperature and icon ids, which stay null on layouts that lack them. It writes to
     * the field, so it must run after getChildView has assigned childHolder.
     */
    private void setMode(View view) {
        childHolder.modeVent = (ViewGroup) view.findViewById(R.id.climModeVentBtn);
        childHolder.modeDehu = (ViewGroup) view.findViewById(R.id.climModeDehuBtn);
        childHolder.modeHeat = (ViewGroup) view.findViewById(R.id.climModeHeatBtn);
        childHolder.modeAuto = (ViewGroup) view.findViewById(R.id.climModeAutoBtn);
        childHolder.modeClimm = (ViewGroup) view.findViewById(R.id.climModeClimmBtn);

        childHolder.airTemp1 = (TextView) view.findViewById(R.id.climmHeatActualOutdoor);
        childHolder.airTemp2 = (TextView) view.findViewById(R.id.climmHeatActualOutdoor2);
        childHolder.airTemp3 = (TextView) view.findViewById(R.id.climmHeatActualIndoor);
        childHolder.airTemp4 = (TextView) view.findViewById(R.id.climmHeatActualIndoor2);
        childHolder.bypassIcn = (ImageView) view.findViewById(R.id.bypassIcon);
        childHolder.weekendIcn = (ImageView) view.findViewById(R.id.weekendIcon);

        childHolder.modeDehu.setOnClickListener(mClickListener);
        childHolder.modeDehu.setOnTouchListener(mTouchListener);
        childHolder.modeHeat.setOnClickListener(mClickListener);
        childHolder.modeHeat.setOnTouchListener(mTouchListener);
        childHolder.modeAuto.setOnClickListener(mClickListener);
        childHolder.modeAuto.setOnTouchListener(mTouchListener);
        childHolder.modeClimm.setOnClickListener(mClickListener);
        childHolder.modeClimm.setOnTouchListener(mTouchListener);
        childHolder.modeVent.setOnClickListener(mClickListener);
        childHolder.modeVent.setOnTouchListener(mTouchListener);
    }

    /**
     * The mitsubishi swing has three buttons: swing, auto swing and a position button. For auto or
     * swing, the matching one of the first two is lit and the position button dimmed. Any other
     * non-null value lights only the position button and labels it, e.g. position_3 gives POSITION
     * 3. A null direction leaves all three as they were.
     */
    private void customizeSwingMitsubishi(BaseDevice.ClimmDevice.SwingDirection swingDirection) {
        if (swingDirection != null) {
            if (swingDirection.equals(BaseDevice.ClimmDevice.SwingDirection.auto) || swingDirection.equals(BaseDevice.ClimmDevice.SwingDirection.swing)) {
                if (swingDirection.equals(BaseDevice.ClimmDevice.SwingDirection.auto)) {

                    // Each control button is a ViewGroup whose child 0 is its label TextView and
                    // child 1 its icon ImageView. These casts rely on that order, and a layout
                    // that breaks it throws ClassCastException.
                    ImageView icn = (ImageView) childHolder.directionAutoSwingMitsubishi.getChildAt(1);
                    childHolder.directionAutoSwingMitsubishi.setBackgroundResource(R.drawable.climm_mode_item_bcg_on);
                    icn.setImageResource(R.drawable.climm_auto_swing_on);

                    icn = (ImageView) childHolder.directionSwingMitsubishi.getChildAt(1);
                    childHolder.directionSwingMitsubishi.setBackgroundResource(R.drawable.climm_mode_item_bcg_off);
                    icn.setImageResource(R.drawable.climm_auto_swing_off);
                } else {
                    ImageView icn = (ImageView) childHolder.directionSwingMitsubishi.getChildAt(1);
                    childHolder.directionSwingMitsubishi.setBackgroundResource(R.drawable.climm_mode_item_bcg_on);
                    icn.setImageResource(R.drawable.climm_auto_swing_on);

                    icn = (ImageView) childHolder.directionAutoSwingMitsubishi.getChildAt(1);
                    childHolder.directionAutoSwingMitsubishi.setBackgroundResource(R.drawable.climm_mode_item_bcg_off);
                    icn.setImageResource(R.drawable.climm_auto_swing_off);
                }

                // Either swing choice dims the position button.
                ImageView icn = (ImageView) childHolder.directionPositionSwingMitsubishi.getChildAt(1);
                childHolder.directionPositionSwingMitsubishi.setBackgroundResource(R.drawable.climm_mode_item_bcg_off);
                icn.setImageResource(R.drawable.climm_auto_swing_off);
            } else {
                // Fixed position: both swing buttons are dimmed, and the label below gets the
                // number, or no number for a value other than position_1 to position_5.
                ImageView icn = (ImageView) childHolder.directionPositionSwingMitsubishi.getChildAt(1);
                childHolder.directionPositionSwingMitsubishi.setBackgroundResource(R.drawable.climm_mode_item_bcg_on);
                icn.setImageResource(R.drawable.climm_auto_swing_on);

                icn = (ImageView) childHolder.directionAutoSwingMitsubishi.getChildAt(1);
                childHolder.directionAutoSwingMitsubishi.setBackgroundResource(R.drawable.climm_mode_item_bcg_off);
                icn.setImageResource(R.drawable.climm_auto_swing_off);

                icn = (ImageView) childHolder.directionSwingMitsubishi.getChildAt(1);
                childHolder.directionSwingMitsubishi.setBackgroundResource(R.drawable.climm_mode_item_bcg_off);
                icn.setImageResource(R.drawable.climm_auto_swing_off);

                ((TextView) childHolder.directionPositionSwingMitsubishi.getChildAt(0)).setText("POSITION " + (
                        swingDirection.equals(BaseDevice.ClimmDevice.SwingDirection.position_1) ? "1" :
                                (swingDirection.equals(BaseDevice.ClimmDevice.SwingDirection.position_2) ? "2" :
                                        (swingDirection.equals(BaseDevice.ClimmDevice.SwingDirection.position_3) ? "3" :
                                                (swingDirection.equals(BaseDevice.ClimmDevice.SwingDirection.position_4) ? "4" :
                                                        (swingDirection.equals(BaseDevice.ClimmDevice.SwingDirection.position_5) ? "5" : ""))))));
            }
        }
    }

    /**
     * The daikin swing has two buttons, swing and position. Only SwingDirection.swing lights the
     * swing button. Every other value, auto included, lights the position button and writes its
     * label: position_2 gives POSITION 2, and auto gives POSITION with no number.
     */
    private void customizeSwingDirectin(BaseDevice.ClimmDevice.SwingDirection autoSwingOn) {

        if (autoSwingOn == BaseDevice.ClimmDevice.SwingDirection.swing) {

            ImageView positionImg = (ImageView) childHolder.daikinPositionSwing.getChildAt(1);
            ImageView swingImg = (ImageView) childHolder.daikinSwingBtn.getChildAt(1);
            childHolder.daikinSwingBtn.setBackgroundResource(R.drawable.climm_mode_item_bcg_on);
            childHolder.daikinPositionSwing.setBackgroundResource(R.drawable.climm_mode_item_bcg_off);
            swingImg.setImageResource(R.drawable.climm_auto_swing_on);
            positionImg.setImageResource(R.drawable.climm_auto_swing_off);

        } else {
            ImageView positionImg = (ImageView) childHolder.daikinPositionSwing.getChildAt(1);
            ImageView swingImg = (ImageView) childHolder.daikinSwingBtn.getChildAt(1);
            childHolder.daikinSwingBtn.setBackgroundResource(R.drawable.climm_mode_item_bcg_off);
            childHolder.daikinPositionSwing.setBackgroundResource(R.drawable.climm_mode_item_bcg_on);
            swingImg.setImageResource(R.drawable.climm_auto_swing_off);
            positionImg.setImageResource(R.drawable.climm_auto_swing_on);
            ((TextView) childHolder.daikinPositionSwing.getChildAt(0)).setText("POSITION " + (
                    autoSwingOn.equals(BaseDevice.ClimmDevice.SwingDirection.position_1) ? "1" :
                            (autoSwingOn.equals(BaseDevice.ClimmDevice.SwingDirection.position_2) ? "2" :
                                    (autoSwingOn.equals(BaseDevice.ClimmDevice.SwingDirection.position_3) ? "3" :
                                            (autoSwingOn.equals(BaseDevice.ClimmDevice.SwingDirection.position_4) ? "4" :
                                                    (autoSwingOn.equals(BaseDevice.ClimmDevice.SwingDirection.position_5) ? "5" : ""))))));
        }
    }

    /**
     * Lights the one of the five mode buttons that matches the daikin mode and dims the rest;
     * heating, for instance, lights modeHeat with climm_mode_heat_on and dims the other four. A
     * null mode leaves the buttons as inflated, and a daikin child row is always a fresh view.
     */
    private void customizeModDaikinSetting(BaseDevice.ClimmDevice.ClimmModeDaikin climmMode) {
        if (climmMode != null) {

            if (climmMode.equals(BaseDevice.ClimmDevice.ClimmModeDaikin.auto)) {
                ImageView icn = (ImageView) childHolder.modeAuto.getChildAt(1);
                childHolder.modeAuto.setBackgroundResource(R.drawable.climm_mode_item_bcg_on);
                icn.setImageResource(R.drawable.climm_mode_auto_on);
            } else {
                ImageView icn = (ImageView) childHolder.modeAuto.getChildAt(1);
                childHolder.modeAuto.setBackgroundResource(R.drawable.climm_mode_item_bcg_off);
                icn.setImageResource(R.drawable.climm_mode_auto_off);
            }
            if (climmMode.equals(BaseDevice.ClimmDevice.ClimmModeDaikin.dry)) {
                ImageView icn = (ImageView) childHolder.modeDehu.getChildAt(1);
                childHolder.modeDehu.setBackgroundResource(R.drawable.climm_mode_item_bcg_on);
                icn.setImageResource(R.drawable.climm_mode_dehu_on);
            } else {
                ImageView icn = (ImageView) childHolder.modeDehu.getChildAt(1);
                childHolder.modeDehu.setBackgroundResource(R.drawable.climm_mode_item_bcg_off);
                icn.setImageResource(R.drawable.climm_mode_dehu_off);
            }
            if (climmMode.equals(BaseDevice.ClimmDevice.ClimmModeDaikin.heating)) {
                ImageView icn = (ImageView) childHolder.modeHeat.getChildAt(1);
                childHolder.modeHeat.setBackgroundResource(R.drawable.climm_mode_item_bcg_on);
                icn.setImageResource(R.drawable.climm_mode_heat_on);
            } else {
                ImageView icn = (ImageView) childHolder.modeHeat.getChildAt(1);
                childHolder.modeHeat.setBackgroundResource(R.drawable.climm_mode_item_bcg_off);
                icn.setImageResource(R.drawable.climm_mode_heat_off);
            }
            if (climmMode.equals(BaseDevice.ClimmDevice.ClimmModeDaikin.cooling)) {
                ImageView icn = (ImageView) childHolder.modeClimm.getChildAt(1);
                childHolder.modeClimm.setBackgroundResource(R.drawable.climm_mode_item_bcg_on);
                icn.setImageResource(R.drawable.climm_mode_climm_on);
            } else {
                ImageView icn = (ImageView) childHolder.modeClimm.getChildAt(1);
                childHolder.modeClimm.setBackgroundResource(R.drawable.climm_mode_item_bcg_off);
                icn.setImageResource(R.drawable.climm_mode_climm_off);
            }
            if (climmMode.equals(BaseDevice.ClimmDevice.ClimmModeDaikin.ventilation)) {
                ImageView icn = (ImageView) childHolder.modeVent.getChildAt(1);
                childHolder.modeVent.setBackgroundResource(R.drawable.climm_mode_item_bcg_on);
                icn.setImageResource(R.drawable.climm_mode_vent_on);
            } else {
                ImageView icn = (ImageView) childHolder.modeVent.getChildAt(1);
                childHolder.modeVent.setBackgroundResource(R.drawable.climm_mode_item_bcg_off);
                icn.setImageResource(R.drawable.climm_mode_vent_off);
            }
        }
    }

    /**
     * Same scheme as customizeModDaikinSetting, but driven by ClimmModeMitsubishi, a separate enum
     * type; dry, for example, lights modeDehu. A null mode leaves the buttons as inflated.
     */
    private void customizeModMitsubishiSetting(BaseDevice.ClimmDevice.ClimmModeMitsubishi climmMode) {
        if (climmMode != null) {

            if (climmMode.equals(BaseDevice.ClimmDevice.ClimmModeMitsubishi.auto)) {
                ImageView icn = (ImageView) childHolder.modeAuto.getChildAt(1);
                childHolder.modeAuto.setBackgroundResource(R.drawable.climm_mode_item_bcg_on);
                icn.setImageResource(R.drawable.climm_mode_auto_on);
            } else {
                ImageView icn = (ImageView) childHolder.modeAuto.getChildAt(1);
                childHolder.modeAuto.setBackgroundResource(R.drawable.climm_mode_item_bcg_off);
                icn.setImageResource(R.drawable.climm_mode_auto_off);
            }
            if (climmMode.equals(BaseDevice.ClimmDevice.ClimmModeMitsubishi.dry)) {
                ImageView icn = (ImageView) childHolder.modeDehu.getChildAt(1);
                childHolder.modeDehu.setBackgroundResource(R.drawable.climm_mode_item_bcg_on);
                icn.setImageResource(R.drawable.climm_mode_dehu_on);
            } else {
                ImageView icn = (ImageView) childHolder.modeDehu.getChildAt(1);
                childHolder.modeDehu.setBackgroundResource(R.drawable.climm_mode_item_bcg_off);
                icn.setImageResource(R.drawable.climm_mode_dehu_off);
            }
            if (climmMode.equals(BaseDevice.ClimmDevice.ClimmModeMitsubishi.heating)) {
                ImageView icn = (ImageView) childHolder.modeHeat.getChildAt(1);
                childHolder.modeHeat.setBackgroundResource(R.drawable.climm_mode_item_bcg_on);
                icn.setImageResource(R.drawable.climm_mode_heat_on);
            } else {
                ImageView icn = (ImageView) childHolder.modeHeat.getChildAt(1);
                childHolder.modeHeat.setBackgroundResource(R.drawable.climm_mode_item_bcg_off);
                icn.setImageResource(R.drawable.climm_mode_heat_off);
            }
            if (climmMode.equals(BaseDevice.ClimmDevice.ClimmModeMitsubishi.cooling)) {
                ImageView icn = (ImageView) childHolder.modeClimm.getChildAt(1);
                childHolder.modeClimm.setBackgroundResource(R.drawable.climm_mode_item_bcg_on);
                icn.setImageResource(R.drawable.climm_mode_climm_on);
            } else {
                ImageView icn = (ImageView) childHolder.modeClimm.getChildAt(1);
                childHolder.modeClimm.setBackgroundResource(R.drawable.climm_mode_item_bcg_off);
                icn.setImageResource(R.drawable.climm_mode_climm_off);
            }
            if (climmMode.equals(BaseDevice.ClimmDevice.ClimmModeMitsubishi.ventilation)) {
                ImageView icn = (ImageView) childHolder.modeVent.getChildAt(1);
                childHolder.modeVent.setBackgroundResource(R.drawable.climm_mode_item_bcg_on);
                icn.setImageResource(R.drawable.climm_mode_vent_on);
            } else {
                ImageView icn = (ImageView) childHolder.modeVent.getChildAt(1);
                childHolder.modeVent.setBackgroundResource(R.drawable.climm_mode_item_bcg_off);
                icn.setImageResource(R.drawable.climm_mode_vent_off);
            }
        }
    }

    /**
     * The mitsubishi fan has two buttons: auto and a single level button. Auto lights only the
     * auto button. Any level lights the level button and sets its icon and label, e.g. level_3
     * gives climm_3_on and FAN 3. A level outside level_1 to level_4 lights the button but leaves
     * its icon and label unchanged.
     */
    private void customizeFanModMitsubishiSetting(BaseDevice.ClimmDevice.FanModeMitsubishi fanMode) {
        if (fanMode.equals(BaseDevice.ClimmDevice.FanModeMitsubishi.auto)) {
            ImageView icn = (ImageView) childHolder.fanMitsubishi.getChildAt(1);
            ImageView autoIcn = (ImageView) childHolder.autoFanMitsubishi.getChildAt(1);
            childHolder.fanMitsubishi.setBackgroundResource(R.drawable.climm_mode_item_bcg_off);
            childHolder.autoFanMitsubishi.setBackgroundResource(R.drawable.climm_mode_item_bcg_on);
            // While auto is selected, the level button shows the level-1 icon, dimmed.
            icn.setImageResource(R.drawable.climm_1_off);
            autoIcn.setImageResource(R.drawable.climm_4_on);
        } else {
            TextView txt = (TextView) childHolder.fanMitsubishi.getChildAt(0);

            ImageView icn = (ImageView) childHolder.fanMitsubishi.getChildAt(1);
            ImageView autoIcn = (ImageView) childHolder.autoFanMitsubishi.getChildAt(1);
            childHolder.fanMitsubishi.setBackgroundResource(R.drawable.climm_mode_item_bcg_on);
            childHolder.autoFanMitsubishi.setBackgroundResource(R.drawable.climm_mode_item_bcg_off);
            autoIcn.setImageResource(R.drawable.climm_4_off);
            if (fanMode.equals(BaseDevice.ClimmDevice.FanModeMitsubishi.level_1)) {
                icn.setImageResource(R.drawable.climm_1_on);
                txt.setText("FAN 1");
            }
            if (fanMode.equals(BaseDevice.ClimmDevice.FanModeMitsubishi.level_2)) {
                icn.setImageResource(R.drawable.climm_2_on);
                txt.setText("FAN 2");
            }
            if (fanMode.equals(BaseDevice.ClimmDevice.FanModeMitsubishi.level_3)) {
                icn.setImageResource(R.drawable.climm_3_on);
                txt.setText("FAN 3");
            }
            if (fanMode.equals(BaseDevice.ClimmDevice.FanModeMitsubishi.level_4)) {
                icn.setImageResource(R.drawable.climm_4_on);
                txt.setText("FAN 4");
            }
        }

    }

    /**
     * daikin has three fan buttons, each lit only for its own level. The icons run one step above
     * the level: level_1 lights daikinLowFan with climm_2_on, level_2 the medium button with
     * climm_3_on, and level_3 the high button with climm_4_on. Any other value dims all three.
     */
    private void customizeFanModDaikinSetting(BaseDevice.ClimmDevice.FanModeDaikin fanMode) {
        if (fanMode.equals(BaseDevice.ClimmDevice.FanModeDaikin.level_1)) {
            ImageView icn = (ImageView) childHolder.daikinLowFan.getChildAt(1);
            childHolder.daikinLowFan.setBackgroundResource(R.drawable.climm_mode_item_bcg_on);
            icn.setImageResource(R.drawable.climm_2_on);
        } else {
            ImageView icn = (ImageView) childHolder.daikinLowFan.getChildAt(1);
            childHolder.daikinLowFan.setBackgroundResource(R.drawable.climm_mode_item_bcg_off);
            icn.setImageResource(R.drawable.climm_2_off);
        }
        if (fanMode.equals(BaseDevice.ClimmDevice.FanModeDaikin.level_2)) {
            ImageView icn = (ImageView) childHolder.daikinMediumFan.getChildAt(1);
            childHolder.daikinMediumFan.setBackgroundResource(R.drawable.climm_mode_item_bcg_on);
            icn.setImageResource(R.drawable.climm_3_on);
        } else {
            ImageView icn = (ImageView) childHolder.daikinMediumFan.getChildAt(1);
            childHolder.daikinMediumFan.setBackgroundResource(R.drawable.climm_mode_item_bcg_off);
            icn.setImageResource(R.drawable.climm_3_off);
        }
        if (fanMode.equals(BaseDevice.ClimmDevice.FanModeDaikin.level_3)) {
            ImageView icn = (ImageView) childHolder.daikinHeightFan.getChildAt(1);
            childHolder.daikinHeightFan.setBackgroundResource(R.drawable.climm_mode_item_bcg_on);
            icn.setImageResource(R.drawable.climm_4_on);
        } else {
            ImageView icn = (ImageView) childHolder.daikinHeightFan.getChildAt(1);
            childHolder.daikinHeightFan.setBackgroundResource(R.drawable.climm_mode_item_bcg_off);
            icn.setImageResource(R.drawable.climm_4_off);
        }

    }

    /**
     * Returns an {off, on} drawable pair for a mitsubishi mode, index 0 for off and 1 for on, in
     * the same layout as getModeRes. Modes without a case fall back to the auto pair.
     */
    private int[] getMitsubishiModeRes(BaseDevice.ClimmDevice.ClimmModeMitsubishi mode) {
        switch (mode) {
            case auto:
                return new int[]{R.drawable.climm_mode_auto_off, R.drawable.climm_mode_auto_on};
            case dry:
                return new int[]{R.drawable.climm_mode_dehu_off, R.drawable.climm_mode_dehu_on};
            case heating:
                return new int[]{R.drawable.climm_mode_heat_off, R.drawable.climm_mode_heat_on};
            case cooling:
                return new int[]{R.drawable.climm_mode_climm_off, R.drawable.climm_mode_climm_on};
            case ventilation:
                return new int[]{R.drawable.climm_mode_auto_off, R.drawable.climm_mode_auto_on};
            default:
                return new int[]{R.drawable.climm_mode_auto_off, R.drawable.climm_mode_auto_on};
        }
    }

    /**
     * Paints the Atrea controls from the device for either family, hidden buttons included. It
     * sets the ventilation pair, the temperature and ventilation handling buttons, the season
     * button, the periodic R5 and auto-mode pair, the handling labels, the fan-speed bar and
     * texts, and the fan-mode label. It reads childHolder and atreaSeekBar, so it runs only after
     * getChildView has set both for this row.
     */
    private void customizeAtrea(BaseDevice.ClimmDevice climmDevice) {
        // atreaVentMode chooses between two exclusive buttons: true lights modeAtreaVentilation,
        // false lights modeAtreaVentilationPeriodic.
        if (climmDevice.atreaVentMode) {

            ImageView icn = (ImageView) childHolder.modeAtreaVentilation.getChildAt(1);
            ImageView icPer = (ImageView) childHolder.modeAtreaVentilationPeriodic.getChildAt(1);
            childHolder.modeAtreaVentilation.setBackgroundResource(R.drawable.climm_mode_item_bcg_on);
            icn.setImageResource(R.drawable.climm_autofan_on);
            childHolder.modeAtreaVentilationPeriodic.setBackgroundResource(R.drawable.climm_mode_item_bcg_off);
            icPer.setImageResource(R.drawable.climm_mode_vent_off);
        } else {
            ImageView icn = (ImageView) childHolder.modeAtreaVentilation.getChildAt(1);
            ImageView icPer = (ImageView) childHolder.modeAtreaVentilationPeriodic.getChildAt(1);
            childHolder.modeAtreaVentilation.setBackgroundResource(R.drawable.climm_mode_item_bcg_off);
            icn.setImageResource(R.drawable.climm_autofan_off);
            childHolder.modeAtreaVentilationPeriodic.setBackgroundResource(R.drawable.climm_mode_item_bcg_on);
            icPer.setImageResource(R.drawable.climm_mode_vent_on);
        }

        // A handling button is lit for any value except auto, which shows it dim. Child 2 of each
        // button later shows the raw handling text.
        if (climmDevice.atreaTempHandling.equals("auto")) {
            ImageView icn = (ImageView) childHolder.modeAtreaTemp.getChildAt(1);
            childHolder.modeAtreaTemp.setBackgroundResource(R.drawable.climm_mode_item_bcg_off);
            icn.setImageResource(R.drawable.climm_mode_heat_off);
        } else {
            ImageView icn = (ImageView) childHolder.modeAtreaTemp.getChildAt(1);
            childHolder.modeAtreaTemp.setBackgroundResource(R.drawable.climm_mode_item_bcg_on);
            icn.setImageResource(R.drawable.climm_mode_heat_on);
        }

        // The season button is lit for heatSeason true and dim for false.
        if (climmDevice.heatSeason) {
            ImageView icn = (ImageView) childHolder.seasonBtn.getChildAt(1);
            childHolder.seasonBtn.setBackgroundResource(R.drawable.climm_mode_item_bcg_on);
            icn.setImageResource(R.drawable.climm_mode_heat_on);
        } else {
            ImageView icn = (ImageView) childHolder.seasonBtn.getChildAt(1);
            childHolder.seasonBtn.setBackgroundResource(R.drawable.climm_mode_item_bcg_off);
            icn.setImageResource(R.drawable.climm_mode_heat_off);
        }

        if (climmDevice.atreaVentHandling.equals("auto")) {
            ImageView icn = (ImageView) childHolder.modeAtreaVent.getChildAt(1);
            childHolder.modeAtreaVent.setBackgroundResource(R.drawable.climm_mode_item_bcg_off);
            icn.setImageResource(R.drawable.climm_mode_vent_off);
        } else {
            ImageView icn = (ImageView) childHolder.modeAtreaVent.getChildAt(1);
            childHolder.modeAtreaVent.setBackgroundResource(R.drawable.climm_mode_item_bcg_on);
            icn.setImageResource(R.drawable.climm_mode_vent_on);
        }

        // The mode is tested through toString. The constant whose text is off dims periodic R5 and
        // leaves the auto-mode button as it is. auto lights the auto-mode button and dims periodic
        // R5; any other mode does the reverse.
        if (!climmDevice.climmModeAtrea.toString().equals("off")) {
            if (climmDevice.climmModeAtrea.equals(BaseDevice.ClimmDevice.AtreaMode.auto)) {
                ImageView icn = (ImageView) childHolder.modePeriodicR5.getChildAt(1);
                childHolder.modePeriodicR5.setBackgroundResource(R.drawable.climm_mode_item_bcg_off);
                icn.setImageResource(R.drawable.climm_mode_vent_off);

                ImageView autoModeIcon = (ImageView) childHolder.atreaAutoModeBtn.getChildAt(1);
                childHolder.atreaAutoModeBtn.setBackgroundResource(R.drawable.climm_mode_item_bcg_on);
                // stateAtreaAutoMode is written only when the holder has that view.
                if(childHolder.stateAtreaAutoMode !=null) {
                    childHolder.stateAtreaAutoMode.setText("on");
                }
                autoModeIcon.setImageResource(R.drawable.climm_mode_auto_on);

            } else {
                ImageView icn = (ImageView) childHolder.modePeriodicR5.getChildAt(1);
                childHolder.modePeriodicR5.setBackgroundResource(R.drawable.climm_mode_item_bcg_on);
                icn.setImageResource(R.drawable.climm_mode_vent_on);

                ImageView autoModeIcon = (ImageView) childHolder.atreaAutoModeBtn.getChildAt(1);
                childHolder.atreaAutoModeBtn.setBackgroundResource(R.drawable.climm_mode_item_bcg_off);
                if(childHolder.stateAtreaAutoMode !=null) {
                    childHolder.stateAtreaAutoMode.setText("off");
                }
                autoModeIcon.setImageResource(R.drawable.climm_mode_auto_off);
            }
        } else {
            ImageView icn = (ImageView) childHolder.modePeriodicR5.getChildAt(1);
            childHolder.modePeriodicR5.setBackgroundResource(R.drawable.climm_mode_item_bcg_off);
            icn.setImageResource(R.drawable.climm_mode_vent_off);
        }


        ((TextView) childHolder.modeAtreaVent.getChildAt(2)).setText(climmDevice.atreaVentHandling);
        ((TextView) childHolder.modeAtreaTemp.getChildAt(2)).setText(climmDevice.atreaTempHandling);
        // fanSpeed goes onto the bar unchanged, so it has to fall within the max set at inflation
        // (10 or 100). SeekBar clamps anything outside that range, while the two text views show
        // the raw number.
        atreaSeekBar.setProgress(climmDevice.fanSpeed);
        childHolder.atreaVentOutputText.setText("" + climmDevice.fanSpeed);
        childHolder.atreaVentOutputBtnText.setText("" + climmDevice.fanSpeed);
        // Fan-mode label: the enum's text, with periodicVentilation shortened to periodic v. and
        // nightPrecooling to n. precooling. It overwrites any label set before the call.
        String mode = climmDevice.climmModeAtrea.toString();
        if (climmDevice.climmModeAtrea.equals(BaseDevice.ClimmDevice.AtreaMode.periodicVentilation)) {
            mode = "periodic v.";
        } else if (climmDevice.climmModeAtrea.equals(BaseDevice.ClimmDevice.AtreaMode.nightPrecooling)) {
            mode = "n. precooling";
        }
        childHolder.atreaFanModeTxt.setText(mode);
    }

    /**
     * Lights the button of the selected generic mode and dims the other four, using the pairs from
     * getModeRes; topeni, for example, lights modeHeat with climm_mode_heat_on. A null climmMode
     * matches no constant, so all five end up dim. The parameter shadows the childHolder field,
     * though getChildView passes that same field.
     */
    private void customizeModSetting(ChildHolder childHolder, BaseDevice.ClimmDevice.ClimmMode climmMode
    ) {
        ViewGroup view = null;
        for (BaseDevice.ClimmDevice.ClimmMode mode : BaseDevice.ClimmDevice.ClimmMode.values()) {
            int[] res = getModeRes(mode);
            switch (mode) {
                case auto:
                    view = childHolder.modeAuto;
                    break;
                case klimatizace:
                    view = childHolder.modeClimm;
                    break;
                case topeni:
                    view = childHolder.modeHeat;
                    break;
                case ventilace:
                    view = childHolder.modeVent;
                    break;
                case odvlhceni:
                    view = childHolder.modeDehu;
                    break;
                default:
                    break;
            }
            // Identity comparison is enough for enum constants.
            if (mode == climmMode) {
                view.setBackgroundResource(R.drawable.climm_mode_item_bcg_on);
                ImageView icn = (ImageView) view.getChildAt(1);
                icn.setImageResource(res[1]);

            } else {
                view.setBackgroundResource(R.drawable.climm_mode_item_bcg_off);
                ImageView icn = (ImageView) view.getChildAt(1);
                icn.setImageResource(res[0]);

            }
        }
    }

    /**
     * Returns the {off, on} drawables for each generic mode; callers use index 0 for off and 1 for
     * on.
     */
    private int[] getModeRes(BaseDevice.ClimmDevice.ClimmMode mode) {
        switch (mode) {
            case auto:
                return new int[]{R.drawable.climm_mode_auto_off, R.drawable.climm_mode_auto_on};
            case klimatizace:
                return new int[]{R.drawable.climm_mode_climm_off, R.drawable.climm_mode_climm_on};
            case topeni:
                return new int[]{R.drawable.climm_mode_heat_off, R.drawable.climm_mode_heat_on};
            case ventilace:
                return new int[]{R.drawable.climm_mode_vent_off, R.drawable.climm_mode_vent_on};
            case odvlhceni:
                return new int[]{R.drawable.climm_mode_dehu_off, R.drawable.climm_mode_dehu_on};
            default:
                return new int[]{R.drawable.climm_mode_auto_off, R.drawable.climm_mode_auto_on};
        }
    }

    /**
     * Highlights one fan-speed button. With a FanMode it uses the generic low, normal, high and
     * auto set; otherwise coolFanMode drives the coolmaster set, top included. The only call
     * passes a null FanMode, so the coolmaster loop runs there. Buttons come from childHolder, so
     * top must be filled, which holds only for coolmaster and Intesis.
     */
    private void customizeFanContainer(ChildHolder childHolder, BaseDevice.ClimmDevice.FanMode fanMode, BaseDevice.ClimmDevice.CoolmasterModeFan coolFanMode) {
        if (fanMode != null) {
            for (BaseDevice.ClimmDevice.FanMode mode : BaseDevice.ClimmDevice.FanMode.values()) {
                ViewGroup group = getFanByType(mode);
                ImageView icon = (ImageView) group.getChildAt(1);
                if (fanMode == mode) {
                    icon.setImageResource(R.drawable.climm_4_on);
                    group.setBackgroundResource(R.drawable.climm_sett_bcg_on);
                } else {
                    icon.setImageResource(R.drawable.climm_autofan_off);
                    group.setBackgroundResource(R.drawable.climm_sett_bcg_off);
                }
            }
        } else {
            // A null coolFanMode matches no constant and leaves every speed button dim.
            for (BaseDevice.ClimmDevice.CoolmasterModeFan mode : BaseDevice.ClimmDevice.CoolmasterModeFan.values()) {
                ViewGroup group = getCoolFanByType(mode);
                ImageView icon = (ImageView) group.getChildAt(1);
                if (coolFanMode == mode) {
                    icon.setImageResource(R.drawable.climm_autofan_on);
                    group.setBackgroundResource(R.drawable.climm_sett_bcg_on);
                } else {
                    icon.setImageResource(R.drawable.climm_autofan_off);
                    group.setBackgroundResource(R.drawable.climm_sett_bcg_off);
                }
            }
        }
    }

    /**
     * Maps a coolmaster fan speed to its button: Med goes to the normal button, and Auto or any
     * unlisted value to the auto button.
     */
    private ViewGroup getCoolFanByType(BaseDevice.ClimmDevice.CoolmasterModeFan mode) {
        switch (mode) {
            case Auto:
            default:
                return childHolder.auto;
            case Low:
                return childHolder.low;
            case Med:
                return childHolder.normal;
            case High:
                return childHolder.high;
            case Top:
                return childHolder.top;
        }
    }

    /**
     * Maps a generic fan mode to its button; auto and any unlisted value give the auto button.
     */
    private ViewGroup getFanByType(BaseDevice.ClimmDevice.FanMode mode) {
        switch (mode) {
            case auto:
            default:
                return childHolder.auto;
            case low:
                return childHolder.low;
            case normal:
                return childHolder.normal;
            case high:
                return childHolder.high;
        }
    }

    /**
     * Writes the speed name into a button's label, child 0. The capitalisation differs per value:
     * Med shows MEDIUM, while High shows High. A value without a case leaves the label as it was.
     */
    private void customizeCoolmasterFanView(ViewGroup group, BaseDevice.ClimmDevice.CoolmasterModeFan fan) {
        TextView txt = (TextView) group.getChildAt(0);
        switch (fan) {
            case Auto:
                txt.setText("AUTO");
                break;
            case Low:
                txt.setText("LOW");
                break;
            case Med:
                txt.setText("MEDIUM");
                break;
            case High:
                txt.setText("High");
                break;
            case Top:
                txt.setText("Top");
                break;
        }
    }

    /**
     * Air panel: the bypass label reads MANUAL or AUTO from airBypassMan. The bypass button is lit
     * when airBypassOnOff is false and dimmed when it is true. The weekend button follows
     * airWeeekend directly, and the power level is shown one-based.
     */
    private void costumizeAirpohoda(BaseDevice.ClimmDevice light) {
        if (light.airBypassMan) {
            childHolder.bypassMode.setText("MANUAL");
        } else {
            childHolder.bypassMode.setText("AUTO");
        }
        if (light.airBypassOnOff) {
            childHolder.airClimBypass.setBackgroundResource(R.drawable.climm_mode_item_bcg_off);
            childHolder.bypassIcn.setImageResource(R.drawable.climm_mode_vent_off);
        } else {
            childHolder.airClimBypass.setBackgroundResource(R.drawable.climm_mode_item_bcg_on);
            childHolder.bypassIcn.setImageResource(R.drawable.climm_mode_vent_on);
        }

        if (light.airWeeekend) {
            childHolder.airClimWeekend.setBackgroundResource(R.drawable.climm_mode_item_bcg_on);
            childHolder.weekendIcn.setImageResource(R.drawable.climm_mode_auto_on);
        } else {
            childHolder.airClimWeekend.setBackgroundResource(R.drawable.climm_mode_item_bcg_off);
            childHolder.weekendIcn.setImageResource(R.drawable.climm_mode_auto_off);
        }

        // fanSpeed counts from 0 while the label counts from 1: fanSpeed 0 shows 1, and fanSpeed 2
        // shows 3.
        int level = light.fanSpeed + 1;

        childHolder.powerActual.setText("" + level);

    }

    /**
     * Writes the generic fan mode as an upper-case label on a button's child 0. A switch on a null
     * mode throws NullPointerException, so the device passed in must have fanMode set.
     */
    private void customizeFanView(ViewGroup group, BaseDevice.ClimmDevice.FanMode fan) {
        TextView txt = (TextView) group.getChildAt(0);
        switch (fan) {
            case low:
                txt.setText("LOW");
                break;
            case normal:
                txt.setText("NORMAL");
                break;
            case high:
                txt.setText("HIGH");
                break;
            case auto:
                txt.setText("AUTO");
                break;
        }
    }

    /**
     * Shows an on/off toggle: true gives the on icon from getSettingResource and
     * climm_sett_bcg_on, false gives the off icon and climm_sett_bcg_off.
     */
    private void customizeSettingView(ViewGroup group, Setting setting, boolean state) {
        ImageView icon = (ImageView) group.getChildAt(1);
        int[] res = getSettingResource(setting);
        if (state) {
            icon.setImageResource(res[1]);
            group.setBackgroundResource(R.drawable.climm_sett_bcg_on);
        } else {
            icon.setImageResource(res[0]);
            group.setBackgroundResource(R.drawable.climm_sett_bcg_off);
        }
    }

    /**
     * The switch covers all four Setting constants. The trailing return is there because Java
     * requires one after a switch without default; a null setting would throw in the switch before
     * reaching it.
     */
    private int[] getSettingResource(Setting setting) {
        switch (setting) {
            case fan:
                return new int[]{R.drawable.climm_autofan_off, R.drawable.climm_autofan_on};
            case swing:
                return new int[]{R.drawable.climm_auto_swing_off, R.drawable.climm_auto_swing_on};
            case lock:
                return new int[]{R.drawable.climm_lock_off, R.drawable.climm_lock_on};
            case plasma:
                return new int[]{R.drawable.climm_plasma_off, R.drawable.climm_plasma_on};
        }
        return null;
    }

    /**
     * False, in line with the fixed id 0 from getGroupId and getChildId.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Child rows are not selectable as list items; their buttons take input through the attached
     * listeners.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * Keys for getSettingResource; this class passes only swing, lock and plasma.
     */
    public enum Setting {
        fan, swing, lock, plasma;
    }

    /**
     * Views of a header row, looked up once at inflation and kept as the row's tag, so a recycled
     * row skips findViewById.
     */
    class ParentHolder {
        public TextView text;
        public ImageView icon;
        public ImageView button;
        public ImageView arrow;
        public ImageView state;
    }

    /**
     * Views of a child row across all device layouts. Each inflation fills only the fields its
     * type's layout provides, and the rest stay null. The holder is stored as the row's tag and
     * also held in the adapter's childHolder field for the helpers.
     */
    class ChildHolder {
        public ImageView down;
        public ImageView up;
        public ViewGroup fan;
        public ViewGroup swing;
        public ViewGroup lock;
        public ViewGroup plasma;
        public ViewGroup low;
        public ViewGroup normal;
        public ViewGroup high;
        public ViewGroup top;
        public TextView actualTemp;
        public TextView setTemp;
        public ViewGroup auto;
        public ViewGroup modeAuto;
        public ViewGroup modeVent;
        public ViewGroup modeDehu;
        public ViewGroup modeHeat;
        public ViewGroup modeClimm;

        public ViewGroup modeSpeed;
        public ViewGroup modeAtreaVent;
        public ViewGroup modeAtreaTemp;
        public ViewGroup modeAtreaVentilation;
        public ViewGroup modeAtreaVentilationPeriodic;
        public ViewGroup modePeriodicR5;
        public ViewGroup fanMitsubishi;
        public ViewGroup autoFanMitsubishi;
        public ViewGroup directionSwingMitsubishi;
        public ViewGroup directionAutoSwingMitsubishi;
        public ViewGroup directionPositionSwingMitsubishi;
        /**
         * daikin-only buttons; they are private, but the enclosing adapter can read them, as Java
         * allows for a nested class.
         */
        private ViewGroup daikinSwingBtn;
        private ViewGroup daikinPositionSwing;
        private ViewGroup daikinLowFan;
        private ViewGroup daikinMediumFan;
        private ViewGroup daikinHeightFan;
        private TextView swingPositionDaikinTxt;

        public TextView swingPositionMitsubishi;
        public TextView fanLevelTxt;
        public ViewGroup seasonBtn;
        public TextView atreaVentHandlingText;
        public TextView atreaTempHandlingText;
        public TextView stateAtreaAutoMode;
        public TextView atreaFanModeTxt;
        public TextView atreaVentOutputText;
        public TextView atreaVentOutputBtnText;
        public ViewGroup atreaAutoModeBtn;

        /**
         * Air sensor temperatures and bypass, weekend and power views. setMode also looks up the
         * temperature and icon ids on the daikin and mitsubishi layouts.
         */
        public TextView airTemp1;
        public TextView airTemp2;
        public TextView airTemp3;
        public TextView airTemp4;
        public ViewGroup airClimBypass;
        public ViewGroup airClimWeekend;
        public ViewGroup airClimExhaust;
        public ImageView bypassIcn;
        public ImageView weekendIcn;
        public TextView bypassMode;
        public TextView powerActual;

    }
}
