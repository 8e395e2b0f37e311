/*
 * Shows every climate unit of one room as a group in an expandable list, keeps each unit's fields
 * in step with pushed state maps, and turns taps and seek bar drags into "setValue" messages sent
 * through the inherited connectionManager. Data flows from onServiceConnected, which loads the
 * room's devices and registers for events, through onClimmStateReceived and prepareClimm, which
 * decode each unit's key/value map by its type string, to an adapter refresh on the UI thread. The
 * inherited notUpdate flag links the input handlers and the state callback: while a touch, click
 * or drag is in progress, incoming state is dropped. onCreateView must run before
 * onServiceConnected, because the latter sets the adapter on elv, and onPause unregisters the
 * events.
 */
package cz.dratemex.ihcma.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.TextView;

import cz.dratemex.ihcma.Constants;
import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.common.ReducedDeviceType;
import cz.dratemex.ihcma.listeners.ClimmListener;
import cz.dratemex.ihcma.network.ConnectionService;
import cz.dratemex.ihcma.provider.BaseDevice;
import cz.dratemex.ihcma.provider.ClimmMeta;
import cz.dratemex.ihcma.provider.RoomMeta;
import cz.dratemex.ihcma.view.ExpandAnimation;
import cz.dratemex.ihcma.view.ItemClimmAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the click, touch and seek bar listener for every row, so one instance handles the
 * controls of all units; the tag of the view that was touched tells which unit an action belongs
 * to.
 */
public class FragItemClimm extends FragItem implements ClimmListener, View.OnClickListener, View.OnTouchListener,
        SeekBar.OnSeekBarChangeListener {
    /**
     * Bundle key for the id of the unit to expand on open; with -1 onServiceConnected expands no
     * group.
     */
    public static final String SELECTED_CLIMM = "climm";

    /**
     * Packs the room and the id of the unit to expand into the arguments bundle, so onCreate can
     * read them back when the framework recreates the fragment. Pass -1 to open with all groups
     * collapsed.
     */
    public static FragItemClimm newFragItemClimm(RoomMeta.Room room, int selectedClimm) {
        FragItemClimm frag = new FragItemClimm();
        Bundle b = new Bundle();
        b.putSerializable("room", room);
        b.putInt(SELECTED_CLIMM, selectedClimm);
        frag.setArguments(b);
        return frag;
    }

    /**
     * Root view of the fragment and the list that every unit group is added to; it is null until
     * onCreateView has run.
     */
    private ExpandableListView elv;
    /**
     * Units of the room in list order: a unit's index here is its group position in elv, and its
     * name is the key looked up in each state map.
     */
    private ArrayList<BaseDevice.ClimmDevice> mContent = new ArrayList<>();
    private ItemClimmAdapter mAdapter;
    /**
     * Id of the unit to expand, read from the arguments; it is matched against ClimmDevice.id, not
     * against a list position.
     */
    private int selectedClimm;
    /**
     * Last fan level handled by the seek bar; for constantFlowR5 it holds the value mapped by the
     * table in onProgressChanged, not the raw progress, and onStopTrackingTouch sends it as power.
     */
    private int currentSpeedLevel;
    /**
     * Regulation of the last unit whose state carried a regulation key; it is shared by all rows,
     * decides how seek bar positions are treated and stays null until such a key arrives.
     */
    private BaseDevice.ClimmDevice.AtreaRegulation regulationMode;
    private ViewGroup fanMitsubishi;
    private ViewGroup autoFanMitsubishi;
    private ViewGroup directionAutoSwingMitsubishi;
    private ViewGroup directionSwingMitsubishi;
    private ViewGroup directionPositionSwingMitsubishi;
    private ViewGroup daikinPositionSwing;
    private ViewGroup daikinLowFan;
    private ViewGroup daikinMediumFan;
    private ViewGroup daikinHeightFan;
    private ViewGroup daikinSwingBtn;
    private TextView swingPositionMitsubishi;
    private TextView fanLevelTxt;
    private TextView swingPositionDaikinTxt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the device category that onServiceConnected uses to query this room's units and
        // that the menu bar update uses.
        menuType = ReducedDeviceType.a_c;
        // getArguments is read without a null check, so the fragment must be created through
        // newFragItemClimm.
        selectedClimm = getArguments().getInt(SELECTED_CLIMM);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container; the layout root must be an ExpandableListView
        // or the cast fails.
        elv = (ExpandableListView) inflater.inflate(R.layout.item_frag_climm_layout, container, false);
        elv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Toggles the group itself and returns true, so the list does not also run its
                // default expand or collapse on the same click.
                if (elv.isGroupExpanded(groupPosition))
                    elv.collapseGroup(groupPosition);
                else
                    elv.expandGroup(groupPosition);
                return true;
            }
        });
        return elv;
    }

    @Override
    void onServiceConnected(ConnectionService connectionManager) {
        super.onServiceConnected(connectionManager);
        // Without a room there is nothing to list; the adapter is then never set and elv stays
        // empty.
        if (actualRoom == null)
            return;
        // Loads the room's devices of the full type mapped from a_c; the cast in the loop requires
        // each of them to be a ClimmDevice.
        BaseDevice.Device[] devices = BaseDevice.getEpsnetDevicesByRoomAndTypeNegative(getActivity()
                .getContentResolver(), menuType.reduecedTypeToFull(), actualRoom.id);
        int i = 0;
        // Clearing first keeps units from an earlier call out of the list if this method runs
        // again.
        mContent.clear();
        // climms is filled in the same order as mContent, with one entry per device.
        ClimmMeta.Climm[] climms = new ClimmMeta.Climm[devices.length];
        for (BaseDevice.Device device : devices) {
            BaseDevice.ClimmDevice climmDevice = (BaseDevice.ClimmDevice) device;
            climms[i++] = climmDevice.climm;
            // The display name is copied from the meta name because onClimmStateReceived finds
            // each unit's state by that name.
            climmDevice.name = climmDevice.climm.name;
            mContent.add(climmDevice);
        }

        // Registers for state pushes for exactly these units; onPause undoes this.
        connectionManager.registerClimmEvents(this, climms);
        // onClimmStateReceived later updates the ClimmDevice objects held in mContent and then
        // asks this adapter to redraw.
        mAdapter = new ItemClimmAdapter(getActivity(), mContent, this, this, this);
        elv.setAdapter(mAdapter);
        // The counter follows mContent, so i is the group index of the matching unit. The loop has
        // no break, so every unit with that id is expanded and the last one is selected.
        if (selectedClimm != -1) {
            i = 0;
            for (BaseDevice.ClimmDevice climmDevice : mContent) {
                if (climmDevice.id == selectedClimm) {
                    elv.expandGroup(i);
                    elv.setSelectedGroup(i);
                }
                i++;
            }
        }
    }

    @Override
    public void onPause() {
        // connectionManager is null if the service never connected, and then there is nothing to
        // unregister.
        if (connectionManager != null)
            connectionManager.unregisterClimmEvents();
        super.onPause();
    }

    /**
     * Connection errors leave the list and the menu bar unchanged.
     */
    @Override
    public void onConnectionError(String text) {

    }

    @Override
    public void onClimmStateReceived(HashMap<String, HashMap<String, Object>> state) {
        if (state != null) {
            // While a touch, click or drag has set notUpdate, pushes are dropped and the fields
            // keep their last values; the next push after the flag clears updates them. A detached
            // fragment has no activity to post to, so it stops here too.
            if (notUpdate || getActivity() == null)
                return;
            // lock starts each pass unset. A decoding branch that finds a unit on sets both lock
            // and state to true, and later units in the pass cannot undo that.
            menuBarState.lock = false;
            for (BaseDevice.ClimmDevice climm : mContent) {
                try {
                    // A unit missing from the map keeps its previous fields. A name mapped to null
                    // reaches prepareClimm with null data, which resets that unit as disconnected.
                    if (state.containsKey(climm.name)) {
                        prepareClimm(climm, state.get(climm.name));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The adapter and menu bar updates touch views, so both are posted with runOnUiThread
            // instead of running on the calling thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });
            // Worked case: two units decoded by branches that end with the menu bar check, the
            // first off and the second on. The second sets lock and state to true, so state stays
            // true. If neither is on, lock stays false and state is set to false. Units of
            // branches without that check never make state true.
            if (!menuBarState.lock)
                menuBarState.state = false;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    changeMenuBar(menuBarState.state, ReducedDeviceType.a_c);
                }
            });

        }
    }

    /**
     * Applies one unit's state entries to its fields. The branch is chosen again from
     * climm.climm.type for every entry, and the checks run in a fixed order: the first type is
     * compared ignoring case, the two prefixed types with startsWith, the rest exactly, and any
     * unmatched type falls to the final branch. Keys a branch does not know are ignored.
     */
    private void prepareClimm(BaseDevice.ClimmDevice climm, HashMap<String, Object> data) {
        // A null data map marks the unit as disconnected and resets every state field. The climm
        // meta is kept, so later updates and button presses still find the unit type.
        if (data == null) {
            climm.climmMode = null;
            climm.isOn = false;
            climm.statusConnected = false;
            climm.airTempOut2 = 0;
            climm.airTempOut1 = 0;
            climm.airTempIn1 = 0;
            climm.airTempIn2 = 0;
            climm.airBypassMan = false;
            climm.airBypassOnOff = false;
            climm.airWeeekend = false;
            climm.autoSwingOn = false;
            climm.plasmaOn = false;
            climm.lockOn = false;
            climm.errorCode = 0;
            climm.errorStatus = "err";
            climm.airTempOut1 = 0.0;
            climm.airTempIn1 = 0.0;
            climm.airTempIn2 = 0.0;
            climm.airTempOut2 = 0.0;
            climm.atreaVentMode = false;
            climm.atreaTempHandling = "N/A";
            climm.atreaVentHandling = "N/A";
            return;

        }
        // For the first type only, fields are reset before reading. A key absent from this map
        // therefore leaves its default rather than an old value: -1 marks unknown temperatures,
        // and limits becomes an empty map, for which getLimits returns null.
        if (climm.climm.type.equalsIgnoreCase("Intesis")) {
            climm.tempActual = -1;
            climm.tempSet = -1;
            climm.climmMode = null;
            climm.coolFanMode = null;
            climm.isOn = false;
            climm.statusConnected = false;
            climm.errorCode = 0;
            climm.errorStatus = "err";
            climm.limits = new HashMap<>();
        }

        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String key = entry.getKey();
            if (climm.climm.type.equalsIgnoreCase("Intesis")) {

                if (key.equals("limits")) {
                    // limits holds, per setting name, the allowed values that hasLimit and
                    // getLimits check in onClick before anything is sent.
                    climm.limits = (HashMap<Object, Object>) entry.getValue();
                } else if (key.equals("onoff")) {
                    climm.isOn = entry.getValue().equals("on");
                } else if (key.equals("connected")) {
                    // connected may arrive as a Boolean or as text; any text other than true
                    // counts as not connected.
                    if (entry.getValue() instanceof Boolean)
                        climm.statusConnected = ((boolean) entry.getValue());
                    else
                        climm.statusConnected = entry.getValue().equals("true");
                } else if (key.equals("errcode")) {
                    // Values of 32768 and above wrap to negatives: 65535 becomes -1 and 32768
                    // becomes -32768, while 32767 stays as is.
                    int errorCode = Integer.parseInt("" + entry.getValue());
                    if (errorCode >= 32768)
                        errorCode = errorCode - 65536;
                    climm.errorCode = errorCode;
                } else if (key.equals("errstatus")) {
                    climm.errorStatus = (String) entry.getValue();
                } else if (key.equals("ambtemp")) {
                    // Worked values: 215 gives 21.5; 32770 gives 32770 - 32768 - 1 = 1 and then
                    // 0.1; 32768 gives -1.
                    int temp = Integer.parseInt("" + entry.getValue());
                    if (temp >= 32768) {
                        temp = temp - 32768;
                        temp = temp - 1;
                    }
                    // The divisor is 1 only for -1, so that value stays -1.0, matching the unknown
                    // marker from the reset above, instead of becoming -0.1.
                    climm.tempActual = (Double.valueOf("" + temp) / ((temp == -1) ? 1 : 10));
                } else if (key.equals("setptemp")) {
                    int temp = Integer.parseInt("" + entry.getValue());
                    if (temp >= 32768) {
                        temp = temp - 32768;
                        temp = temp - 1;
                    }
                    climm.tempSet = (Double.valueOf("" + temp) / ((temp == -1) ? 1 : 10));
                } else if (key.equals("mode")) {
                    // When the mode key is present, any text other than the four listed maps to
                    // auto; when it is absent, climmMode stays null from the reset.
                    if (entry.getValue().equals("cool")) {
                        climm.climmMode = BaseDevice.ClimmDevice.ClimmMode.klimatizace;
                    } else if (entry.getValue().equals("heat")) {
                        climm.climmMode = BaseDevice.ClimmDevice.ClimmMode.topeni;
                    } else if (entry.getValue().equals("dry")) {
                        climm.climmMode = BaseDevice.ClimmDevice.ClimmMode.odvlhceni;
                    } else if (entry.getValue().equals("fan")) {
                        climm.climmMode = BaseDevice.ClimmDevice.ClimmMode.ventilace; //Ventilace
                    } else {
                        climm.climmMode = BaseDevice.ClimmDevice.ClimmMode.auto; //Auto
                    }
                } else if (key.equals("fansp")) {
                    // fansp values 1 to 4 map to Low, Med, High and Top, and anything else maps to
                    // Auto. The cool fan buttons in onClick send the same texts back.
                    if (entry.getValue().equals("1")) {
                        climm.coolFanMode = BaseDevice.ClimmDevice.CoolmasterModeFan.Low;
                    } else if (entry.getValue().equals("2")) {
                        climm.coolFanMode = BaseDevice.ClimmDevice.CoolmasterModeFan.Med;
                    } else if (entry.getValue().equals("3")) {
                        climm.coolFanMode = BaseDevice.ClimmDevice.CoolmasterModeFan.High;
                    } else if (entry.getValue().equals("4")) {
                        climm.coolFanMode = BaseDevice.ClimmDevice.CoolmasterModeFan.Top;
                    } else {
                        climm.coolFanMode = BaseDevice.ClimmDevice.CoolmasterModeFan.Auto;
                    }
                }
            } else if (climm.climm.type.startsWith("atrea_Duplex_180")) {
                if (key.equals("supply air temperature")) {
                    climm.tempActual = (Double.valueOf("" + entry.getValue()));
                } else if (key.equals("requested_temperature")) {
                    // A text value gives 0.0, which onClick treats as no set point: the up and
                    // down buttons send nothing while tempSet is 0.
                    if (entry.getValue() instanceof String) {
                        climm.tempSet = 0.0;
                    } else {
                        climm.tempSet = (Double.valueOf("" + entry.getValue()));
                    }
                } else if (key.equals("power")) {
                    // The cast needs an Integer. fanSpeed always takes the raw power, and isOn is
                    // false only when power is 0.
                    climm.fanSpeed = (Integer) (entry.getValue());
                    if(entry.getValue().equals(0)) {
                        climm.isOn = false;
                        continue;
                    }
                    climm.isOn = true;
                } else if (key.equals("temperature_setting")) {
                    climm.atreaTempHandling = (String) (entry.getValue());
                } else if (key.equals("air_handling")) {
                    climm.atreaVentHandling = (String) entry.getValue();
                } else if (key.equals("mode")) {
                    // Only the exact text ventilation selects ventilation mode; every other value
                    // is shown as periodic ventilation.
                    if (entry.getValue().equals("ventilation")) {
                        climm.atreaVentMode = true;
                        climm.climmModeAtrea = BaseDevice.ClimmDevice.AtreaMode.ventilation;
                    } else {
                        climm.atreaVentMode = false;
                        climm.climmModeAtrea = BaseDevice.ClimmDevice.AtreaMode.periodicVentilation;
                    }

                } else if (key.equals("requested power")) {
                    climm.requestFanSpeed = (Integer) (entry.getValue());
                }


            } else if (climm.climm.type.startsWith("atrea_Duplex_EC_RD5")) {
                if (key.equals("heating_season")) {
                    // Only an Integer 0 counts as off season; a zero of any other type, text
                    // included, counts as on.
                    if (entry.getValue().equals(0)) {
                        climm.heatSeason = false;
                    } else {
                        climm.heatSeason = true;
                    }
                }
                if (key.equals("requested_temperature")) {
                    climm.tempSet = (Double.valueOf("" + entry.getValue()));
                }
                if (key.equals("regulation")) {
                    // Codes 0 to 4 select a regulation. Any other code leaves atreaRegulation as
                    // it was, and if it was never set, the equals calls in setRegulationMode
                    // throw, which onClimmStateReceived catches.
                    climm.regulation = (Integer) (entry.getValue());
                    if (entry.getValue().equals(0)) {
                        climm.atreaRegulation = BaseDevice.ClimmDevice.AtreaRegulation.directControl;
                    } else if (entry.getValue().equals(1)) {
                        climm.atreaRegulation = BaseDevice.ClimmDevice.AtreaRegulation.constantFlow;
                    } else if (entry.getValue().equals(2)) {
                        climm.atreaRegulation = BaseDevice.ClimmDevice.AtreaRegulation.constantPressure;
                    } else if (entry.getValue().equals(3)) {
                        climm.atreaRegulation = BaseDevice.ClimmDevice.AtreaRegulation.in1OrIn2;
                    } else if (entry.getValue().equals(4)) {
                        climm.atreaRegulation = BaseDevice.ClimmDevice.AtreaRegulation.constantFlowR5;
                    }
                    // setRegulationMode reads power from the same map again and recomputes
                    // fanSpeed under the new regulation. The power entry below also writes
                    // fanSpeed, and HashMap iteration order decides which of the two runs last.
                    // regulationMode is copied into the shared field that steers the seek bar for
                    // all rows.
                    setRegulationMode(climm, data);
                    climm.regulation = (Integer) (entry.getValue());
                    regulationMode = climm.atreaRegulation;
                }
                if (key.equals("air_handling")) {
                    // A reported temporary handling is answered with a request for auto. The
                    // stored field is then overwritten with the received text at the end of this
                    // block, so it reads auto only once the unit reports it; onClick already
                    // treats temporary like auto.
                    if (entry.getValue().equals("temporary")) {
                        climm.atreaAirHandling = "auto";
                        connectionManager.justSend("setValue", climm.name, "air_handling", climm.atreaAirHandling);
                    } else {
                        climm.atreaAirHandling = (String) entry.getValue();
                    }
                    climm.atreaAirHandling = (String) entry.getValue();
                }
                if (key.equals("supply air temperature")) {
                    climm.tempActual = (Double.valueOf("" + entry.getValue()));
                } else if (key.equals("power")) {
                    climm.fanSpeed = (Integer) (entry.getValue());
                    if(entry.getValue().equals(0)) {
                        climm.isOn = false;
                        continue;
                    }
                    climm.isOn = true;
                } else if (key.equals("temperature_setting")) {
                    climm.atreaTempHandling = (String) (entry.getValue());
                } else if (key.equals("air_handling")) {
                    climm.atreaVentHandling = (String) entry.getValue();
                }

                else if (key.equals("mode")) {
                    // off clears isOn, but no mode text sets it back; isOn becomes true only
                    // through a nonzero power entry. Texts are compared with the enum names or
                    // with the spaced strings that nextMode produces, and an unknown text keeps
                    // the last mode.
                    if (entry.getValue().equals("off")){
                        climm.isOn = false;
                    }else {
                        if (entry.getValue().equals(BaseDevice.ClimmDevice.AtreaMode.ventilation.toString())) 
                            climm.climmModeAtrea = BaseDevice.ClimmDevice.AtreaMode.ventilation;

                        else if (entry.getValue().equals("periodic ventilation")) {
                            climm.climmModeAtrea = BaseDevice.ClimmDevice.AtreaMode.periodicVentilation;
                        } else if (entry.getValue().equals(BaseDevice.ClimmDevice.AtreaMode.periodic.toString())) {
                            climm.climmModeAtrea = BaseDevice.ClimmDevice.AtreaMode.periodic;
                        }else if (entry.getValue().equals("night precooling")){
                            climm.climmModeAtrea = BaseDevice.ClimmDevice.AtreaMode.nightPrecooling ;
                        }else if (entry.getValue().equals(BaseDevice.ClimmDevice.AtreaMode.balancing.toString())) {
                            climm.climmModeAtrea = BaseDevice.ClimmDevice.AtreaMode.balancing;
                        }else if (entry.getValue().equals("overpressure")) {
                            climm.climmModeAtrea = BaseDevice.ClimmDevice.AtreaMode.overpressure;
                        }else if (entry.getValue().equals(BaseDevice.ClimmDevice.AtreaMode.auto.toString())) {
                            climm.climmModeAtrea = BaseDevice.ClimmDevice.AtreaMode.auto;
                            climm.climmModeAtrea.toString();
                        }
                    }

                } else if (key.equals("requested power")) {
                    climm.requestFanSpeed = (Integer) (entry.getValue());
                }

            } else if (climm.climm.type.equals("Air")) {
                // T1 fills airTempOut2 and T2 fills airTempOut1; T3 and T4 fill airTempIn1 and
                // airTempIn2 in order.
                if (key.equals("T1")) {
                    climm.airTempOut2 = (Double.valueOf("" + entry.getValue()));
                } else if (key.equals("T2")) {
                    climm.airTempOut1 = (Double.valueOf("" + entry.getValue()));
                } else if (key.equals("T3")) {
                    climm.airTempIn1 = (Double.valueOf("" + entry.getValue()));
                } else if (key.equals("T4")) {
                    climm.airTempIn2 = (Double.valueOf("" + entry.getValue()));
                } else if (key.equals("recuperation on/off")) {
                    // The flags of this type arrive as text, and only 1 counts as set.
                    if (entry.getValue().equals("1")) {
                        climm.isOn = true;
                    } else {
                        climm.isOn = false;
                    }
                } else if (key.equals("bypass man/auto")) {
                    if (entry.getValue().equals("1")) {
                        climm.airBypassMan = true;
                    } else {
                        climm.airBypassMan = false;
                    }
                } else if (key.equals("bypass on/off")) {
                    if (entry.getValue().equals("1")) {
                        climm.airBypassOnOff = true;
                    } else {
                        climm.airBypassOnOff = false;
                    }
                } else if (key.equals("weekend")) {
                    if (entry.getValue().equals("1")) {
                        climm.airWeeekend = true;
                    } else {
                        climm.airWeeekend = false;
                    }
                } else if (key.equals("performance")) {
                    // performance must be text; a value of any other type throws
                    // ClassCastException, which the caller catches per unit.
                    climm.fanSpeed = Integer.valueOf((String) entry.getValue());
                }
            } else if (climm.climm.type.equals("Universal")) {
                if (key.equals("actTemp")) {
                    climm.tempActual = (Double.valueOf("" + entry.getValue()));
                } else if (key.equals("setTemp")) {
                    climm.tempSet = (Double.valueOf("" + entry.getValue()));
                } else if (key.equals("on/off")) {
                    // The on/off cast requires text. For heating, 1 selects topeni and any other
                    // value selects klimatizace.
                    climm.isOn = ((String) entry.getValue()).equals("1");
                } else if (key.equals("heating")) {
                    climm.climmMode = entry.getValue().equals("1") ? BaseDevice.ClimmDevice.ClimmMode.topeni
                            : BaseDevice.ClimmDevice.ClimmMode.klimatizace;
                }
            } else if (climm.climm.type.equals("lg_pi485")) {
                // Values in this branch are typed: power, auto_swing, plasma and lock must be
                // Booleans, and speed and mode must be Integers.
                try {
                    if (key.equals("current")) {
                        climm.tempActual = (Double.valueOf("" + entry.getValue()));
                    } else if (key.equals("desired")) {
                        climm.tempSet = (Double.valueOf("" + entry.getValue()));
                    } else if (key.equals("power")) {
                        climm.isOn = (Boolean) entry.getValue();
                    } else if (key.equals("auto_swing")) {
                        climm.autoSwingOn = (Boolean) entry.getValue();
                    } else if (key.equals("plasma")) {
                        climm.plasmaOn = (Boolean) entry.getValue();
                    } else if (key.equals("lock")) {
                        climm.lockOn = (Boolean) entry.getValue();
                    } else if (key.equals("speed")) {
                        // speed and mode are indexes into the enum constants. An index past the
                        // last constant falls back to auto, while a negative index throws and
                        // lands in the catch below.
                        if ((Integer) entry.getValue() <= BaseDevice.ClimmDevice.FanMode.values().length - 1)
                            climm.fanMode = BaseDevice.ClimmDevice.FanMode.values()[(Integer) entry.getValue()];
                        else
                            climm.fanMode = BaseDevice.ClimmDevice.FanMode.auto;
                    } else if (key.equals("mode")) {
                        if ((Integer) entry.getValue() <= BaseDevice.ClimmDevice.ClimmMode.values().length - 1) {
                            climm.climmMode = BaseDevice.ClimmDevice.ClimmMode.values()[(Integer) entry.getValue()];
                        } else {
                            climm.climmMode = BaseDevice.ClimmDevice.ClimmMode.auto;
                        }
                    }
                    // This check runs after every entry, not only the last. The unit counts as on
                    // for the menu bar as soon as isOn reads true in this pass, even from a value
                    // left by the previous push before power is read.
                    if (climm.isOn && !menuBarState.lock) {
                        menuBarState.lock = true;
                        menuBarState.state = true;
                    }
                } catch (Exception e) {
                    // Any bad value resets all of these fields of the unit to defaults. Decoding
                    // then continues with the next entry, which may set some of them again.
                    climm.tempActual = (0.0);
                    climm.tempSet = (0.0);
                    climm.isOn = false;
                    climm.autoSwingOn = false;
                    climm.plasmaOn = false;
                    climm.lockOn = false;
                    climm.fanMode = BaseDevice.ClimmDevice.FanMode.auto;
                    climm.climmMode = BaseDevice.ClimmDevice.ClimmMode.auto;
                }
            } else if (climm.climm.type.equals("mitsubishi")) {
                // Any exception from one entry is caught below and ignored, so that entry is
                // skipped and the loop goes on.
                try {
                    // Keys come from Constants. Text values are compared with the enum names, and
                    // an unmatched text keeps the previous field.
                    if (key.equals(Constants.RoomTemp)) {
                        climm.tempActual = (Double.valueOf("" + entry.getValue()));
                    } else if (key.equals(Constants.SetTemp)) {
                        climm.tempSet = (Double.valueOf("" + entry.getValue()));
                    } else if (key.equals("power")) {
                        // Any power text other than off counts as on.
                        if (entry.getValue().equals("off")){
                            climm.isOn = false;
                        }else {
                            climm.isOn = true;
                        }
                    } else if (key.equals(Constants.FanSpeed)) {
                        if (entry.getValue().equals(BaseDevice.ClimmDevice.FanModeMitsubishi.auto.toString())) {
                            climm. mitsubishiFanMode = BaseDevice.ClimmDevice.FanModeMitsubishi.auto;
                        } else if (entry.getValue().equals(BaseDevice.ClimmDevice.FanModeMitsubishi.level_1.toString())) {
                            climm.mitsubishiFanMode = BaseDevice.ClimmDevice.FanModeMitsubishi.level_1;
                        } else if (entry.getValue().equals(BaseDevice.ClimmDevice.FanModeMitsubishi.level_2.toString())) {
                            climm.mitsubishiFanMode = BaseDevice.ClimmDevice.FanModeMitsubishi.level_2;
                        } else if (entry.getValue().equals(BaseDevice.ClimmDevice.FanModeMitsubishi.level_3.toString())) {
                            climm.mitsubishiFanMode = BaseDevice.ClimmDevice.FanModeMitsubishi.level_3;
                        } else if (entry.getValue().equals(BaseDevice.ClimmDevice.FanModeMitsubishi.level_4.toString())) {
                            climm.mitsubishiFanMode = BaseDevice.ClimmDevice.FanModeMitsubishi.level_4;
                        }
                    } else if (key.equals(Constants.Direction)) {
                        if (entry.getValue().equals(BaseDevice.ClimmDevice.SwingDirection.auto.toString())) {
                            climm. direction = BaseDevice.ClimmDevice.SwingDirection.auto;
                        } else if (entry.getValue().equals(BaseDevice.ClimmDevice.SwingDirection.swing.toString())) {
                            climm. direction = BaseDevice.ClimmDevice.SwingDirection.swing;
                        } else if (entry.getValue().equals(BaseDevice.ClimmDevice.SwingDirection.position_1.toString())) {
                            climm. direction = BaseDevice.ClimmDevice.SwingDirection.position_1;
                        } else if (entry.getValue().equals(BaseDevice.ClimmDevice.SwingDirection.position_2.toString())) {
                            climm. direction = BaseDevice.ClimmDevice.SwingDirection.position_2;
                        } else if (entry.getValue().equals(BaseDevice.ClimmDevice.SwingDirection.position_3.toString())) {
                            climm. direction = BaseDevice.ClimmDevice.SwingDirection.position_3;
                        } else if (entry.getValue().equals(BaseDevice.ClimmDevice.SwingDirection.position_4.toString())) {
                            climm. direction = BaseDevice.ClimmDevice.SwingDirection.position_4;
                        } else if (entry.getValue().equals(BaseDevice.ClimmDevice.SwingDirection.position_5.toString())) {
                            climm. direction = BaseDevice.ClimmDevice.SwingDirection.position_5;
                        }
                    } else if (key.equals(Constants.RoomTempSigned)) {
                        // The entry under Constants.RoomTempSigned is cast to Boolean and stored
                        // in lockOn.
                        climm.lockOn = (Boolean) entry.getValue();
                    } else if (key.equals(Constants.Error)) {
                        climm.errorCode = (Integer) entry.getValue();
                    } else if (key.equals("mode")) {
                        // Each mode fills both this type's own mode field and the generic
                        // climmMode.
                        if (entry.getValue().equals(BaseDevice.ClimmDevice.ClimmModeMitsubishi.auto.toString())) {
                            climm.climmModeMitsubishi = BaseDevice.ClimmDevice.ClimmModeMitsubishi.auto;
                            climm.climmMode = BaseDevice.ClimmDevice.ClimmMode.auto;
                        } else if (entry.getValue().equals(BaseDevice.ClimmDevice.ClimmModeMitsubishi.heating.toString())) {
                            climm.climmModeMitsubishi = BaseDevice.ClimmDevice.ClimmModeMitsubishi.heating;
                            climm.climmMode = BaseDevice.ClimmDevice.ClimmMode.topeni;
                        } else if (entry.getValue().equals(BaseDevice.ClimmDevice.ClimmModeMitsubishi.ventilation.toString())) {
                            climm.climmModeMitsubishi = BaseDevice.ClimmDevice.ClimmModeMitsubishi.ventilation;
                            climm.climmMode = BaseDevice.ClimmDevice.ClimmMode.ventilace;
                        } else if (entry.getValue().equals(BaseDevice.ClimmDevice.ClimmModeMitsubishi.dry.toString())) {
                            climm.climmModeMitsubishi = BaseDevice.ClimmDevice.ClimmModeMitsubishi.dry;
                            climm.climmMode = BaseDevice.ClimmDevice.ClimmMode.odvlhceni;
                        } else if (entry.getValue().equals(BaseDevice.ClimmDevice.ClimmModeMitsubishi.cooling.toString())) {
                            climm.climmModeMitsubishi = BaseDevice.ClimmDevice.ClimmModeMitsubishi.cooling;
                            climm.climmMode = BaseDevice.ClimmDevice.ClimmMode.klimatizace;
                        }
                    }
                    if (climm.isOn && !menuBarState.lock) {
                        menuBarState.lock = true;
                        menuBarState.state = true;
                    }
                } catch (Exception e) {
                }
            } else if (climm.climm.type.equals("daikin")) {
                // Works like the branch above, but has no auto fan level or auto direction and
                // sets only its own mode field, leaving climmMode unchanged. A failing entry is
                // skipped.
                try {
                    if (key.equals(Constants.SetTemp)) {
                        climm.tempSet = (Double.valueOf("" + entry.getValue()));
                    } else if (key.equals("power")) {
                        if (entry.getValue().equals("off")){
                            climm.isOn = false;
                        }else {
                            climm.isOn = true;
                        }
                    } else if (key.equals(Constants.RoomTemp)) {
                        climm.tempActual =(Double.valueOf("" + entry.getValue()));
                    } else if (key.equals(Constants.FanSpeed)) {
                        if (entry.getValue().equals(BaseDevice.ClimmDevice.FanModeDaikin.level_1.toString())) {
                            climm. daikinFanMode = BaseDevice.ClimmDevice.FanModeDaikin.level_1;
                        } else if (entry.getValue().equals(BaseDevice.ClimmDevice.FanModeDaikin.level_2.toString())) {
                            climm.daikinFanMode = BaseDevice.ClimmDevice.FanModeDaikin.level_2;
                        } else if (entry.getValue().equals(BaseDevice.ClimmDevice.FanModeDaikin.level_3.toString())) {
                            climm.daikinFanMode = BaseDevice.ClimmDevice.FanModeDaikin.level_3;
                        }
                    } else if (key.equals(Constants.Direction)) {
                        if (entry.getValue().equals(BaseDevice.ClimmDevice.SwingDirection.swing.toString())) {
                            climm. direction = BaseDevice.ClimmDevice.SwingDirection.swing;
                        } else if (entry.getValue().equals(BaseDevice.ClimmDevice.SwingDirection.position_1.toString())) {
                            climm. direction = BaseDevice.ClimmDevice.SwingDirection.position_1;
                        } else if (entry.getValue().equals(BaseDevice.ClimmDevice.SwingDirection.position_2.toString())) {
                            climm. direction = BaseDevice.ClimmDevice.SwingDirection.position_2;
                        } else if (entry.getValue().equals(BaseDevice.ClimmDevice.SwingDirection.position_3.toString())) {
                            climm. direction = BaseDevice.ClimmDevice.SwingDirection.position_3;
                        } else if (entry.getValue().equals(BaseDevice.ClimmDevice.SwingDirection.position_4.toString())) {
                            climm. direction = BaseDevice.ClimmDevice.SwingDirection.position_4;
                        } else if (entry.getValue().equals(BaseDevice.ClimmDevice.SwingDirection.position_5.toString())) {
                            climm. direction = BaseDevice.ClimmDevice.SwingDirection.position_5;
                        }
                    } else if (key.equals("mode")) {
                        if (entry.getValue().equals(BaseDevice.ClimmDevice.ClimmModeDaikin.auto.toString())) {
                            climm.climmModeDaikin = BaseDevice.ClimmDevice.ClimmModeDaikin.auto;
                        } else if (entry.getValue().equals(BaseDevice.ClimmDevice.ClimmModeDaikin.heating.toString())) {
                            climm.climmModeDaikin = BaseDevice.ClimmDevice.ClimmModeDaikin.heating;
                        } else if (entry.getValue().equals(BaseDevice.ClimmDevice.ClimmModeDaikin.ventilation.toString())) {
                            climm.climmModeDaikin = BaseDevice.ClimmDevice.ClimmModeDaikin.ventilation;
                        } else if (entry.getValue().equals(BaseDevice.ClimmDevice.ClimmModeDaikin.dry.toString())) {
                            climm.climmModeDaikin = BaseDevice.ClimmDevice.ClimmModeDaikin.dry;
                        } else if (entry.getValue().equals(BaseDevice.ClimmDevice.ClimmModeDaikin.cooling.toString())) {
                            climm.climmModeDaikin = BaseDevice.ClimmDevice.ClimmModeDaikin.cooling;
                        }
                    }
                    if (climm.isOn && !menuBarState.lock) {
                        menuBarState.lock = true;
                        menuBarState.state = true;
                    }
                } catch (Exception e) {

                }
            } else {
                // The text loses its last character, and a decimal comma becomes a point: 21,5
                // followed by one more character gives 21.5.
                if (key.equals("RoomTemp")) {
                    climm.tempActual = Double.valueOf(("" + entry.getValue()).substring(0, ("" + entry.getValue()).length() - 1).replace(",", "."));
                } else if (key.equals("SetTemp")) {
                    climm.tempSet = Double.valueOf(("" + entry.getValue()).substring(0, ("" + entry.getValue()).length() - 1).replace(",", "."));
                } else if (key.equals("OperationStatus")) {
                    // Only the exact text ON means on; the casts in this branch require String
                    // values.
                    climm.isOn = ((String) entry.getValue()).equals("ON");
                } else if (key.equals("FanSpeed")) {
                    // Fan texts are compared with the enum names, and anything unmatched becomes
                    // Auto. OperationMode works the same way and defaults to auto.
                    if (((String) entry.getValue()).equals(BaseDevice.ClimmDevice.CoolmasterModeFan.Low.toString())) {
                        climm.coolFanMode = BaseDevice.ClimmDevice.CoolmasterModeFan.Low;
                    } else if (((String) entry.getValue()).equals(BaseDevice.ClimmDevice.CoolmasterModeFan.Med.toString())) {
                        climm.coolFanMode = BaseDevice.ClimmDevice.CoolmasterModeFan.Med;
                    } else if (((String) entry.getValue()).equals(BaseDevice.ClimmDevice.CoolmasterModeFan.High.toString())) {
                        climm.coolFanMode = BaseDevice.ClimmDevice.CoolmasterModeFan.High;
                    } else if (((String) entry.getValue()).equals(BaseDevice.ClimmDevice.CoolmasterModeFan.Top.toString())) {
                        climm.coolFanMode = BaseDevice.ClimmDevice.CoolmasterModeFan.Top;
                    } else {
                        climm.coolFanMode = BaseDevice.ClimmDevice.CoolmasterModeFan.Auto;
                    }
                } else if (key.equals("OperationMode")) {
                    if (((String) entry.getValue()).equals(BaseDevice.ClimmDevice.CoolmasterMode.Cool.toString())) {
                        climm.climmMode = BaseDevice.ClimmDevice.ClimmMode.klimatizace;
                    } else if (((String) entry.getValue()).equals(BaseDevice.ClimmDevice.CoolmasterMode.Dry.toString())) {
                        climm.climmMode = BaseDevice.ClimmDevice.ClimmMode.odvlhceni;
                    } else if (((String) entry.getValue()).equals(BaseDevice.ClimmDevice.CoolmasterMode.Fan.toString())) {
                        climm.climmMode = BaseDevice.ClimmDevice.ClimmMode.ventilace;
                    } else if (((String) entry.getValue()).equals(BaseDevice.ClimmDevice.CoolmasterMode.Heat.toString())) {
                        climm.climmMode = BaseDevice.ClimmDevice.ClimmMode.topeni;
                    } else {
                        climm.climmMode = BaseDevice.ClimmDevice.ClimmMode.auto;
                    }
                }
            }
        }
    }

    private void setClimPower(BaseDevice.ClimmDevice climm, HashMap<String, Object> stringObjectHashMap) {
        for (Map.Entry<String, Object> entry : stringObjectHashMap.entrySet()) {
            if (entry.getKey().equals("power")) {
                climm.isOn = ((int) entry.getValue()) != 0;
                climm.fanSpeed = (int) entry.getValue();
            }
        }
    }

    /**
     * Recomputes fanSpeed from the map's power entry under climm.atreaRegulation. directControl
     * and in1OrIn2 keep values above 12 and give 0 otherwise, so 12 gives 0 and 13 gives 13.
     * constantFlow and constantFlowR5 keep the raw value. constantPressure caps at 2, so 5 gives 2
     * and 1 gives 1. The cast needs an Integer power.
     */
    private void setRegulationMode(BaseDevice.ClimmDevice climm, HashMap<String, Object> stringObjectHashMap) {
        for (Map.Entry<String, Object> entry : stringObjectHashMap.entrySet()) {
            if (entry.getKey().equals("power")) {
                if (climm.atreaRegulation.equals(BaseDevice.ClimmDevice.AtreaRegulation.directControl)) {
                    if ((int) (entry.getValue()) > 12) {
                        climm.fanSpeed = (int) (entry.getValue());
                    } else {
                        climm.fanSpeed = 0;
                    }
                } else if (climm.atreaRegulation.equals(BaseDevice.ClimmDevice.AtreaRegulation.constantFlow)) {
                    climm.fanSpeed = (int) (entry.getValue());
                } else if (climm.atreaRegulation.equals(BaseDevice.ClimmDevice.AtreaRegulation.constantPressure)) {
                    if ((int) (entry.getValue()) >= 2) {
                        climm.fanSpeed = 2;
                    } else {
                        climm.fanSpeed = (int) (entry.getValue());
                    }
                } else if (climm.atreaRegulation.equals(BaseDevice.ClimmDevice.AtreaRegulation.in1OrIn2)) {
                    if ((int) entry.getValue() > 12) {
                        climm.fanSpeed = (int) (entry.getValue());
                    } else {
                        climm.fanSpeed = 0;
                    }
                } else if (climm.atreaRegulation.equals(BaseDevice.ClimmDevice.AtreaRegulation.constantFlowR5)){
                    climm.fanSpeed = (int) entry.getValue();
                }

            }
        }
    }

    /**
     * Marks a user interaction so that state pushes are ignored until onClick or
     * onStopTrackingTouch clears the flag. Returning false lets the view go on to handle the
     * touch, including the click.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        notUpdate = true;
        return false;
    }

    /**
     * Tells whether a unit's limits allow a value. setptemp always passes, whatever limits holds.
     * fansp, mode, vanelr and vaneud pass only if the array under that name holds an element equal
     * to value; any other name, or a missing array, fails. For example, with mode mapped to {cool,
     * heat}, heat passes and dry fails. limits itself must not be null.
     */
    public static boolean hasLimit(HashMap<Object, Object> limits, String name, Object value) {
        Object[] lims = getLimits(limits, name);
        byte b;
        // Names are first mapped to small codes, and only the code is tested in the second switch;
        // -1 falls through to false.
        switch (name) {
            case "vanelr":
                b = 3;
                break;
            case "vaneud":
                b = 4;
                break;
            case "mode":
                b = 2;
                break;
            case "fansp":
                b = 1;
                break;
            case "setptemp":
                b = 0;
                break;
            default:
                b = -1;
                break;
        }
        switch (b) {
            case 0:
                return true;
            case 1:
            case 2:
            case 3:
            case 4:
                if (lims != null) {
                    for (Object l : lims)
                        if (l.equals(value))
                            return true;
                }
        }
        return false;

    }

    /**
     * Returns the array stored under name, or null when there is none; a value of another type
     * throws ClassCastException.
     */
    public static Object[] getLimits(HashMap<Object, Object> limits, String name) {
        return ((Object[]) limits.get(name));
    }

    /**
     * Each clickable view carries its unit as tag, and every case reads climm, so an untagged view
     * would throw. The view id picks the action, and climm.climm.type picks the key and value
     * format the unit expects.
     */
    @Override
    public void onClick(View v) {
        BaseDevice.ClimmDevice climm = (v.getTag() != null) ? (BaseDevice.ClimmDevice) v.getTag() : null;
        switch (v.getId()) {
            case R.id.airClimBypassBtn:
                connectionManager.justSend("setValue", climm.name, "bypass", "impuls");
                break;
            case R.id.airClimExhaustBtn:
                connectionManager.justSend("setValue", climm.name, "exhaust", "impuls");
                break;
            case R.id.airClimWeekendBtn:
                connectionManager.justSend("setValue", climm.name, "weekend", "impuls");
                break;
            case R.id.atreaSeasonBtn:
                // Sends the opposite of the current season flag as 0 or 1.
                if (climm.heatSeason) {
                    connectionManager.justSend("setValue", climm.name, "heating_season", 0); //0 letni
                } else {
                    connectionManager.justSend("setValue", climm.name, "heating_season", 1); //1 zimni
                }
                break;

            case R.id.item_light_value:
                // Each type toggles from the current isOn, except Air, which always sends 1
                // whatever isOn is.
                if (climm.climm.type.equals("Intesis")) {
                    connectionManager.justSend("setValue", climm.name, "onoff", climm.isOn ? "off" : "on");
                } else if (climm.climm.type.equals("Air")) {
                    connectionManager.justSend("setValue", climm.name, "powerOnOff", "1");
                } else if (climm.climm.type.equals("atrea_Duplex_180_EC4D_power_0-100")) {
                    connectionManager.justSend("setValue", climm.name, "requested power", climm.isOn ? 0 : 12);
                } else if (climm.climm.type.startsWith("atrea_Duplex_180") || climm.climm.type.equals("lg_pi485")) {
                    connectionManager.justSend("setValue", climm.name, "power", !climm.isOn);
                } else if (climm.climm.type.startsWith("atrea_Duplex_EC_RD5")) {
                    // This type is switched through its mode: off to stop, ventilation to start.
                    if (climm.isOn) {
                        connectionManager.justSend("setValue", climm.name, "mode", "off"); // turn off atrea
                    } else {
                        connectionManager.justSend("setValue", climm.name, "mode", BaseDevice.ClimmDevice.AtreaMode.ventilation.toString()); //turn on atrea

                    }

                } else if (climm.climm.type.startsWith("daikin")) {
                    connectionManager.justSend("setValue", climm.name, "power", climm.isOn ? "off" : "on");
                } else if (climm.climm.type.startsWith("mitsubishi")) {
                    if (climm.isOn) {
                        connectionManager.justSend("setValue", climm.name, "power", "off");
                    } else {
                        connectionManager.justSend("setValue", climm.name, "power", "on");
                    }

                } else if (climm.climm.type.equals("Universal")) {
                    connectionManager.justSend("setValue", climm.name, "on/off", climm.isOn ? 0 : 1);
                } else {
                    connectionManager.justSend("setValue", climm.name, "OperationStatus", climm.isOn ? "OFF" : "ON");
                }
                break;
            case R.id.heatClimmUp:
                if (climm.climm.type.equals("Intesis")) {
                    // The setptemp limits hold tenths: index 1 is the maximum here and index 0 is
                    // the minimum in the down case. The set point moves by 0.5: with tempSet 21.5
                    // and a maximum of 300, 21.5 < 30.0, so 220 is sent. A tempSet of -1 sends
                    // nothing.
                    if (hasLimit(climm.limits, "setptemp", null) && getLimits(climm.limits, "setptemp") != null) {
                        double max = Double.valueOf("" + getLimits(climm.limits, "setptemp")[1]) / 10;
                        if ((climm.tempSet < max) && climm.tempSet != -1)
                            connectionManager.justSend("setValue", climm.name, "setptemp", (int) ((climm.tempSet * 10) + 5));
                    }
                } else if (climm.climm.type.startsWith("atrea_Duplex_180") || climm.climm.type.startsWith("atrea_Duplex_EC_RD5")) {
                    // A set point of 0 stands for the text case in prepareClimm, so nothing is
                    // sent. The int cast drops fractions, so 21.5 + 1 sends 22.
                    if (climm.tempSet != 0)
                        connectionManager.justSend("setValue", climm.name, "requested_temperature", (int) ((climm.tempSet + 1)));

                } else if (climm.climm.type.equals("Air")) {
                    connectionManager.justSend("setValue", climm.name, "up", "+");
                } else if (climm.climm.type.equals("lg_pi485")) {
                    connectionManager.justSend("setValue", climm.name, "desired", (int) (climm.tempSet + 1));
                } else if (climm.climm.type.equals("Universal")) {
                    // Universal keeps the fraction and sends a double: 1.0 up here and 0.5 down in
                    // the case below.
                    connectionManager.justSend("setValue", climm.name, "setTemp", climm.tempSet + 1.0);
                } else if (climm.climm.type.equals("mitsubishi") || climm.climm.type.equals("daikin")) {
                    connectionManager.justSend("setValue", climm.name, Constants.SetTemp, (int) (climm.tempSet+1));
                } else {
                    connectionManager.justSend("setValue", climm.name, "SetTemp", (int) (climm.tempSet + 1));
                }
                break;
            case R.id.heatClimmDown:
                if (climm.climm.type.equals("Intesis")) {
                    if (hasLimit(climm.limits, "setptemp", null) && getLimits(climm.limits, "setptemp") != null) {
                        double min = Double.valueOf("" + getLimits(climm.limits, "setptemp")[0]) / 10;
                        if ((climm.tempSet > min) && climm.tempSet != -1)
                            connectionManager.justSend("setValue", climm.name, "setptemp", (int) ((climm.tempSet * 10) - 5));
                    }
                } else if (climm.climm.type.startsWith("atrea_Duplex_180") || climm.climm.type.startsWith("atrea_Duplex_EC_RD5")) {
                    if (climm.tempSet != 0)
                        connectionManager.justSend("setValue", climm.name, "requested_temperature", (int) ((climm.tempSet - 1)));
                } else if (climm.climm.type.equals("Air")) {
                    connectionManager.justSend("setValue", climm.name, "down", "-");
                } else if (climm.climm.type.equals("lg_pi485")) {
                    connectionManager.justSend("setValue", climm.name, "desired", (int) (climm.tempSet - 1));
                } else if (climm.climm.type.equals("Universal")) {
                    connectionManager.justSend("setValue", climm.name, "setTemp", climm.tempSet - 0.5);
                } else if (climm.climm.type.equals("mitsubishi") || climm.climm.type.equals("daikin")) {
                    connectionManager.justSend("setValue", climm.name, Constants.SetTemp, (int) (climm.tempSet-1));
                } else {
                    connectionManager.justSend("setValue", climm.name, "SetTemp", (int) (climm.tempSet - 1));
                }
                break;
            case R.id.climModeAutoBtn:
                // Mode buttons use four formats. The type with limits sends text only if hasLimit
                // allows it. The listed prefixed and exact types send the ClimmMode ordinal. The
                // two types that read mode as text send the enum names. Any other type sends a
                // name under OperationMode.
                if (climm.climm.type.equals("Intesis")) {
                    if (hasLimit(climm.limits, "mode", "auto"))
                        connectionManager.justSend("setValue", climm.name, "mode", "auto");

                } else if (climm.climm.type.startsWith("atrea_Duplex_180") || climm.climm.type.equals("lg_pi485")||climm.climm.type.startsWith("atrea_Duplex_EC_RD5") || climm.climm.type.equals("Air")) {
                    connectionManager.justSend("setValue", climm.name, "mode", BaseDevice.ClimmDevice.ClimmMode.auto.ordinal());
                }else if (climm.climm.type.startsWith("mitsubishi")||climm.climm.type.startsWith("daikin")) {
                    connectionManager.justSend("setValue", climm.name, "mode", BaseDevice.ClimmDevice.ClimmModeDaikin.auto.toString());
                }
                else {
                    connectionManager.justSend("setValue", climm.name, "OperationMode", BaseDevice.ClimmDevice.CoolmasterMode.Auto.toString());
                }
                break;
            case R.id.climModeClimmBtn:
                if (climm.climm.type.equals("Intesis")) {
                    if (hasLimit(climm.limits, "mode", "cool"))
                        connectionManager.justSend("setValue", climm.name, "mode", "cool");
                } else if (climm.climm.type.startsWith("atrea_Duplex_180") || climm.climm.type.equals("lg_pi485")||climm.climm.type.startsWith("atrea_Duplex_EC_RD5") || climm.climm.type.equals("Air")) {
                    connectionManager.justSend("setValue", climm.name, "mode", BaseDevice.ClimmDevice.ClimmMode.klimatizace.ordinal());
                }else if (climm.climm.type.startsWith("mitsubishi")||climm.climm.type.startsWith("daikin")){
                    connectionManager.justSend("setValue", climm.name, "mode", BaseDevice.ClimmDevice.ClimmModeDaikin.cooling.toString());
                } else if (climm.climm.type.equals("Universal")) {
                    connectionManager.justSend("setValue", climm.name, "cooling", 1);
                }else {
                    connectionManager.justSend("setValue", climm.name, "OperationMode", BaseDevice.ClimmDevice.CoolmasterMode.Cool.toString());
                }
                break;
            case R.id.climModeHeatBtn:
                if (climm.climm.type.equals("Intesis")) {
                    if (hasLimit(climm.limits, "mode", "heat"))
                        connectionManager.justSend("setValue", climm.name, "mode", "heat");
                } else if (climm.climm.type.startsWith("atrea_Duplex_180") || climm.climm.type.equals("lg_pi485")||climm.climm.type.startsWith("atrea_Duplex_EC_RD5") || climm.climm.type.equals("Air")) {
                    connectionManager.justSend("setValue", climm.name, "mode", BaseDevice.ClimmDevice.ClimmMode.topeni.ordinal()); //Heating
                }else if (climm.climm.type.startsWith("mitsubishi")||climm.climm.type.startsWith("daikin")){
                    connectionManager.justSend("setValue", climm.name, "mode", BaseDevice.ClimmDevice.ClimmModeDaikin.heating.toString());
                }  else if (climm.climm.type.equals("Universal")) {
                    connectionManager.justSend("setValue", climm.name, "heating", 1);
                } else {
                    connectionManager.justSend("setValue", climm.name, "OperationMode", BaseDevice.ClimmDevice.CoolmasterMode.Heat.toString());
                }
                break;
            case R.id.climModeDehuBtn:
                if (climm.climm.type.equals("Intesis")) {
                    if (hasLimit(climm.limits, "mode", "dry"))
                        connectionManager.justSend("setValue", climm.name, "mode", "dry");
                } else if (climm.climm.type.startsWith("atrea_Duplex_180") || climm.climm.type.equals("lg_pi485")||climm.climm.type.startsWith("atrea_Duplex_EC_RD5") || climm.climm.type.equals("Air")) {
                    connectionManager.justSend("setValue", climm.name, "mode", BaseDevice.ClimmDevice.ClimmMode.odvlhceni.ordinal()); //Dry
                }else if (climm.climm.type.startsWith("mitsubishi")||climm.climm.type.startsWith("daikin")){
                    connectionManager.justSend("setValue", climm.name, "mode", BaseDevice.ClimmDevice.ClimmModeDaikin.dry.toString());
                } else {
                    connectionManager.justSend("setValue", climm.name, "OperationMode", BaseDevice.ClimmDevice.CoolmasterMode.Dry.toString());
                }
                break;
            case R.id.atrea_auto_mode_btn:
                connectionManager.justSend("setValue", climm.name, "mode", BaseDevice.ClimmDevice.AtreaMode.auto.toString());
                break;
            case R.id.climModeVentBtn:
                if (climm.climm.type.equals("Intesis")) {
                    if (hasLimit(climm.limits, "mode", "fan"))
                        connectionManager.justSend("setValue", climm.name, "mode", "fan");
                } else if (climm.climm.type.startsWith("atrea_Duplex_180") || climm.climm.type.equals("lg_pi485") || climm.climm.type.startsWith("atrea_Duplex_EC_RD5") || climm.climm.type.equals("Air")) {
                    connectionManager.justSend("setValue", climm.name, "mode", BaseDevice.ClimmDevice.ClimmMode.ventilace.ordinal()); //Ventilation
                } else if (climm.climm.type.startsWith("mitsubishi")||climm.climm.type.startsWith("daikin")){
                    connectionManager.justSend("setValue", climm.name, "mode", BaseDevice.ClimmDevice.ClimmModeDaikin.ventilation.toString());
                } else {
                    connectionManager.justSend("setValue", climm.name, "OperationMode", BaseDevice.ClimmDevice.CoolmasterMode.Fan.toString());
                }
                break;
            // The low, high, normal and auto buttons toggle the fan chooser and send the FanMode
            // ordinal as speed.
            case R.id.climSettLowBtn:
                handleFanAnimation(v, climm, BaseDevice.ClimmDevice.FanMode.low);
                break;
            case R.id.climSettHighBtn:
                handleFanAnimation(v, climm, BaseDevice.ClimmDevice.FanMode.high);
                break;
            case R.id.climSettSwingBtn:
                // The swing, lock and plasma buttons each send the opposite of the stored flag.
                connectionManager.justSend("setValue", climm.name, "auto_swing", !climm.autoSwingOn);
                break;
            case R.id.climSettSwingBtnDirection:
                connectionManager.justSend("setValue", climm.name, Constants.Direction, BaseDevice.ClimmDevice.SwingDirection.swing.toString());
                break;
            case R.id.climSettSwingBtnAutoDirection:
                connectionManager.justSend("setValue", climm.name, Constants.Direction, BaseDevice.ClimmDevice.SwingDirection.auto.toString());
                break;
            case R.id.climSettSwingBtnPositionDirection:
                // Steps the vane through its positions with nextDirectPosition, which treats auto
                // as swing.
                connectionManager.justSend("setValue", climm.name, Constants.Direction, nextDirectPosition(climm.direction));
                break;
            case R.id.climSettSwingBtnDaikin:
                connectionManager.justSend("setValue", climm.name, Constants.Direction, BaseDevice.ClimmDevice.SwingDirection.swing.toString());
                break;
            case R.id.climSettNormalBtn:
                handleFanAnimation(v, climm, BaseDevice.ClimmDevice.FanMode.normal);
                break;
            case R.id.climSettSwingBtnPositionDaikin:
                connectionManager.justSend("setValue", climm.name, Constants.Direction, nextDirectPosition(climm.direction));
                break;
            case R.id.climSettAutoBtn:
                handleFanAnimation(v, climm, BaseDevice.ClimmDevice.FanMode.auto);
                // Two messages go out: the FanMode.auto ordinal as speed from handleFanAnimation,
                // then the Auto name as FanSpeed.
                connectionManager.justSend("setValue", climm.name, "FanSpeed", BaseDevice.ClimmDevice.CoolmasterModeFan.Auto.toString());
                break;
            case R.id.climSettAutoFanBtnMitsubishi:
                connectionManager.justSend("setValue", climm.name, Constants.FanSpeed, "auto");
                break;
            case R.id.climSettLockBtn:
                connectionManager.justSend("setValue", climm.name, "lock", !climm.lockOn);
                break;
            case R.id.climSettPlasmaBtn:
                connectionManager.justSend("setValue", climm.name, "plasma", !climm.plasmaOn);
                break;
            case R.id.climSettFanBtn:
                // With null arguments, handleFanAnimation only toggles the chooser and sends
                // nothing. The speed then cycles by type: the first tested type sends nothing;
                // Universal goes low, normal, high and back to low by fanMode; other types go Low,
                // Med, High, Top and back to Low by coolFanMode, each sent as an ordinal.
                handleFanAnimation(v, null, null);
                if (climm.climm.type.equals("lg_pi485")){
                }else if (climm.climm.type.equals("Universal")) {
                    if (climm.fanMode.equals(BaseDevice.ClimmDevice.FanMode.low)) {
                        connectionManager.justSend("setValue", climm.name, "speed", BaseDevice.ClimmDevice.FanMode.normal.ordinal());
                    } else if (climm.fanMode.equals(BaseDevice.ClimmDevice.FanMode.normal)) {
                        connectionManager.justSend("setValue", climm.name, "speed", BaseDevice.ClimmDevice.FanMode.high.ordinal());
                    } else {
                        connectionManager.justSend("setValue", climm.name, "speed", BaseDevice.ClimmDevice.FanMode.low.ordinal());
                    }
                } else {
                    if (climm.coolFanMode.equals(BaseDevice.ClimmDevice.CoolmasterModeFan.Low)) {
                        connectionManager.justSend("setValue", climm.name, "speed", BaseDevice.ClimmDevice.CoolmasterModeFan.Med.ordinal());
                    } else if (climm.coolFanMode.equals(BaseDevice.ClimmDevice.CoolmasterModeFan.Med)) {
                        connectionManager.justSend("setValue", climm.name, "speed", BaseDevice.ClimmDevice.CoolmasterModeFan.High.ordinal());
                    } else if (climm.coolFanMode.equals(BaseDevice.ClimmDevice.CoolmasterModeFan.High)) {
                        connectionManager.justSend("setValue", climm.name, "speed", BaseDevice.ClimmDevice.CoolmasterModeFan.Top.ordinal());
                    } else {
                        connectionManager.justSend("setValue", climm.name, "speed", BaseDevice.ClimmDevice.CoolmasterModeFan.Low.ordinal());
                    }
                }
                break;
            case R.id.coolClimSettLowBtn:
                // The type with limits sends fansp 1 to 4 or auto only when hasLimit allows it;
                // other types send the fan enum name as FanSpeed.
                if (climm.climm.type.equals("Intesis")) {
                    if (hasLimit(climm.limits, "fansp", "1"))
                        connectionManager.justSend("setValue", climm.name, "fansp", "1");
                } else {
                    connectionManager.justSend("setValue", climm.name, "FanSpeed",  BaseDevice.ClimmDevice.CoolmasterModeFan.Low.toString());
                }
                break;
            case R.id.coolClimSettTophBtn:
                if (climm.climm.type.equals("Intesis")) {
                    if (hasLimit(climm.limits, "fansp", "4"))
                        connectionManager.justSend("setValue", climm.name, "fansp", "4");
                } else {
                    connectionManager.justSend("setValue", climm.name, "FanSpeed",  BaseDevice.ClimmDevice.CoolmasterModeFan.Top.toString());
                }
                break;
            case R.id.coolClimSettHighBtn:
                if (climm.climm.type.equals("Intesis")) {
                    if (hasLimit(climm.limits, "fansp", "3"))
                        connectionManager.justSend("setValue", climm.name, "fansp", "3");
                } else {
                    connectionManager.justSend("setValue", climm.name, "FanSpeed",  BaseDevice.ClimmDevice.CoolmasterModeFan.High.toString());
                }
                break;
            case R.id.coolClimSettNormalBtn:
                if (climm.climm.type.equals("Intesis")) {
                    if (hasLimit(climm.limits, "fansp", "2"))
                        connectionManager.justSend("setValue", climm.name, "fansp", "2");
                } else {
                    connectionManager.justSend("setValue", climm.name, "FanSpeed",  BaseDevice.ClimmDevice.CoolmasterModeFan.Med.toString());
                }
                break;
            case R.id.coolClimSettAutoBtn:
                if (climm.climm.type.equals("Intesis")) {
                    if (hasLimit(climm.limits, "fansp", "auto"))
                        connectionManager.justSend("setValue", climm.name, "fansp", "auto");
                } else {
                    connectionManager.justSend("setValue", climm.name, "FanSpeed",  BaseDevice.ClimmDevice.CoolmasterModeFan.Auto.toString());
                }
                break;
            case R.id.atreaSettFanModeBtn:
                // This prefix reads the air handling field and treats temporary like auto; other
                // types read the vent handling field. Both flip between manual and auto.
                if (climm.climm.type.startsWith("atrea_Duplex_EC_RD5")) {
                    if (climm.atreaAirHandling.equals("auto") || climm.atreaAirHandling.equals("temporary")) {
                        connectionManager.justSend("setValue", climm.name, "air_handling", "manual");
                    } else {
                        connectionManager.justSend("setValue", climm.name, "air_handling", "auto");
                    }
                } else {
                    if (climm.atreaVentHandling.equals("auto")) {
                        connectionManager.justSend("setValue", climm.name, "air_handling", "manual");
                    } else {
                        connectionManager.justSend("setValue", climm.name, "air_handling", "auto");
                    }
                }
                break;
            case R.id.atreaSettHeatModeBtn:
                // Flips temperature_setting between manual and auto; any value other than auto,
                // including N/A after a disconnect reset, leads to auto.
                if (climm.atreaTempHandling.equals("auto")) {
                    connectionManager.justSend("setValue", climm.name, "temperature_setting", "manual");
                } else {
                    connectionManager.justSend("setValue", climm.name, "temperature_setting", "auto");
                }
                break;
            case R.id.atreaSettFanBtn:
                connectionManager.justSend("setValue", climm.name, "mode", "ventilation");
                break;
            case R.id.atreaSettFanModePerBtn:
                connectionManager.justSend("setValue", climm.name, "mode", "periodic ventilation");
                break;
            case R.id.atreaSettFanModeR5:
                // nextMode returns the mode text the unit expects, with spaces in the two names
                // that prepareClimm parses in spaced form.
                connectionManager.justSend("setValue", climm.name, "mode", nextMode(climm.climmModeAtrea));
                break;
            // The three level buttons send level names 1 to 3 under Constants.FanSpeed.
            case R.id.daikinLowFan:
                connectionManager.justSend("setValue", climm.name, Constants.FanSpeed, BaseDevice.ClimmDevice.FanModeMitsubishi.level_1.toString());
                break;
            case R.id.daikinMediumFan:
                connectionManager.justSend("setValue", climm.name, Constants.FanSpeed, BaseDevice.ClimmDevice.FanModeMitsubishi.level_2.toString());
                break;
            case R.id.daikinHighFan:
                connectionManager.justSend("setValue", climm.name, Constants.FanSpeed, BaseDevice.ClimmDevice.FanModeMitsubishi.level_3.toString());
                break;
            case R.id.climSettFanBtnMitsubishi:
                // Cycles the fan level with the helper that steps through the fan level enum.
                connectionManager.justSend("setValue", climm.name, Constants.FanSpeed, nextFanModeMitsubishi(climm.mitsubishiFanMode));
                break;


        }
        // Clears the flag set in onTouch so state pushes are applied again; this is skipped if a
        // case above throws.
        notUpdate = false;
    }

    /**
     * Expands or collapses the fan chooser and, when a unit is given, sends the chosen speed.
     * climm and type must be both null or both set, because type.ordinal is read whenever climm is
     * not null.
     */
    private void handleFanAnimation(View v, BaseDevice.ClimmDevice climm, BaseDevice.ClimmDevice.FanMode type) {
        // getRootView searches the whole window, so the first view with this id is used, whichever
        // row was tapped.
        View fanContainer = v.getRootView().findViewById(R.id.climmFanChooseContainer);
        // The target height is 80 dp, converted to pixels.
        ExpandAnimation expandAnimation = new ExpandAnimation(fanContainer, ITPMApplication.convertDpToPixel(80));
        // The tag holds the expanded flag, and a missing tag counts as collapsed. The flag is
        // flipped once the animation starts, so the next tap reverses it.
        boolean isExpanded = fanContainer.getTag() != null && (boolean) fanContainer.getTag();
        expandAnimation.setDuration(300);
        // setFillAfter keeps the end state of the animation after its 300 ms run.
        expandAnimation.setFillAfter(true);
        Animation animation = isExpanded ? expandAnimation.collapse()
                : expandAnimation.expand();
        fanContainer.startAnimation(animation);
        fanContainer.setTag(!isExpanded);


        fanContainer.setVisibility(View.VISIBLE);
        if (climm != null)
            connectionManager.justSend("setValue", climm.name, "speed", type.ordinal());
    }

    /**
     * Returns the next vane position as text. auto is first turned into swing, then the value
     * advances to the next constant in declaration order, and the last constant wraps to the
     * constant at index 2. A null direction gives position_1.
     */
    private String nextDirectPosition(BaseDevice.ClimmDevice.SwingDirection actualValue) {

        BaseDevice.ClimmDevice.SwingDirection nextValue = null;

        if (actualValue==BaseDevice.ClimmDevice.SwingDirection.auto){
            nextValue = BaseDevice.ClimmDevice.SwingDirection.swing;
        }else {
            nextValue = actualValue;
        }

        BaseDevice.ClimmDevice.SwingDirection[] f =  BaseDevice.ClimmDevice.SwingDirection.values();

        // A null input is still null after the auto check, so it needs this separate branch.
        if(nextValue!=null) {
            for (int i = 0; i < f.length; i++) {
                if (nextValue.equals(f[i])) {
                    if (i == f.length - 1) {
                        nextValue = f[2];
                    } else {
                        nextValue = f[i + 1];
                    }

                    break;
                }
            }
        } else {
            nextValue = BaseDevice.ClimmDevice.SwingDirection.position_1;
        }

         return nextValue.toString();
    }



    /**
     * Returns the next fan level as text in declaration order. The last constant wraps to index 1
     * and every other step goes to i + 1, so a step never returns index 0. A null level gives
     * level_1.
     */
    private String nextFanModeMitsubishi(BaseDevice.ClimmDevice.FanModeMitsubishi  actualValue) {

        BaseDevice.ClimmDevice.FanModeMitsubishi[] f =  BaseDevice.ClimmDevice.FanModeMitsubishi.values();
        BaseDevice.ClimmDevice.FanModeMitsubishi nextValue = null;

        if(actualValue!=null) {
            for (int i = 0; i < f.length; i++) {
                if (actualValue.equals(f[i])) {
                    if (i == f.length - 1) {
                        nextValue = f[1];
                    } else {
                        nextValue = f[i + 1];
                    }

                    break;
                }
            }
        } else {
            nextValue = BaseDevice.ClimmDevice.FanModeMitsubishi.level_1;
        }

        return nextValue.toString();
    }

    /**
     * Returns the next mode as text. The loop stops at the first index that is either overpressure
     * or the current mode. At overpressure the answer is ventilation; otherwise it is the next
     * constant, wrapping to index 0. So every mode declared at or after overpressure leads to
     * ventilation, and a null mode also gives ventilation.
     */
    private String nextMode(BaseDevice.ClimmDevice.AtreaMode actualValue) {

        BaseDevice.ClimmDevice.AtreaMode[] f = BaseDevice.ClimmDevice.AtreaMode.values();
        BaseDevice.ClimmDevice.AtreaMode nextValue = null;

        if (actualValue != null) {
            for (int i = 0; i < f.length; i++) {
                if(f[i].toString().equals("overpressure")){
                    nextValue = BaseDevice.ClimmDevice.AtreaMode.ventilation;
                    break;
                } else if (actualValue.equals(f[i])) {
                    if (i == f.length - 1) {
                        nextValue = f[0];
                    } else {
                        nextValue = f[i + 1];
                    }

                    break;
                }
            }
        } else {
            nextValue = BaseDevice.ClimmDevice.AtreaMode.ventilation;
        }


        String returnValue = nextValue.toString();
        // These two names are turned into the spaced texts that prepareClimm also accepts for
        // these modes.
        if (returnValue.equals(BaseDevice.ClimmDevice.AtreaMode.periodicVentilation.toString())) {
            returnValue = "periodic ventilation";
        }
        if (returnValue.equals(BaseDevice.ClimmDevice.AtreaMode.nightPrecooling.toString())){
            returnValue = "night precooling";
        }

         return returnValue;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags that change the level are handled, so programmatic setProgress calls and
        // repeated values do nothing. regulationMode is assigned only when a "regulation" key has
        // arrived from an RD5 unit. Until then it is null, and the raw progress is used.
        if (fromUser && currentSpeedLevel != progress) {
            currentSpeedLevel = progress;

            // Below 12 the level snaps to 0 and the bar is reset: a drag to 7 shows and later
            // sends 0, while 12 stays 12. setProgress calls this method again with fromUser false,
            // which the check above ignores.
            if (regulationMode == BaseDevice.ClimmDevice.AtreaRegulation.directControl || regulationMode == BaseDevice.ClimmDevice.AtreaRegulation.in1OrIn2) {
                    if (currentSpeedLevel < 12) {
                        currentSpeedLevel = 0;
                        seekBar.setProgress(0);
                    }
            } else if (regulationMode == BaseDevice.ClimmDevice.AtreaRegulation.constantFlow) { // nothing to do
            } else if (regulationMode == BaseDevice.ClimmDevice.AtreaRegulation.constantPressure) {
            } else if (regulationMode == BaseDevice.ClimmDevice.AtreaRegulation.constantFlowR5) {

                // Bar positions 1 to 15 map to levels: 1, 2 and 3 give 10, 11 and 12; 4, 5 and 6
                // give 20, 21 and 22; 7 to 15 give 30 to 38. Position 0 keeps 0.
                if (seekBar.getProgress() == 1) {
                    currentSpeedLevel = 10;
                } else if (seekBar.getProgress() == 2) {
                    currentSpeedLevel = 11;
                } else if (seekBar.getProgress() == 3) {
                    currentSpeedLevel = 12;
                } else if (seekBar.getProgress() == 4) {
                    currentSpeedLevel = 20;
                } else if (seekBar.getProgress() == 5) {
                    currentSpeedLevel = 21;
                } else if (seekBar.getProgress() == 6) {
                    currentSpeedLevel = 22;
                } else if (seekBar.getProgress() == 7) {
                    currentSpeedLevel = 30;
                } else if (seekBar.getProgress() == 8) {
                    currentSpeedLevel = 31;
                } else if (seekBar.getProgress() == 9) {
                    currentSpeedLevel = 32;
                } else if (seekBar.getProgress() == 10) {
                    currentSpeedLevel = 33;
                } else if (seekBar.getProgress() == 11) {
                    currentSpeedLevel = 34;
                } else if (seekBar.getProgress() == 12) {
                    currentSpeedLevel = 35;
                } else if (seekBar.getProgress() == 13) {
                    currentSpeedLevel = 36;
                } else if (seekBar.getProgress() == 14) {
                    currentSpeedLevel = 37;
                } else if(seekBar.getProgress() == 15) {
                    currentSpeedLevel = 38;
                }
                }


            // The label is looked up from the fragment's root, so the first view with this id
            // shows the level, whichever row is dragged.
            TextView textRegulation = (TextView) this.getView().findViewById(R.id.atreaSeekBarState);
            textRegulation.setText("" + currentSpeedLevel);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Blocks state pushes for the length of the drag; onStopTrackingTouch clears the flag.
        notUpdate = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        // Applies the same table as onProgressChanged to the final position, so the power that is
        // sent is the mapped level, for example 20 for position 4.
        if (regulationMode == BaseDevice.ClimmDevice.AtreaRegulation.constantFlowR5) {
            if (seekBar.getProgress() == 1) {
                currentSpeedLevel = 10;
            } else if (seekBar.getProgress() == 2) {
                currentSpeedLevel = 11;
            } else if (seekBar.getProgress() == 3) {
                currentSpeedLevel = 12;
            } else if (seekBar.getProgress() == 4) {
                currentSpeedLevel = 20;
            } else if (seekBar.getProgress() == 5) {
                currentSpeedLevel = 21;
            } else if (seekBar.getProgress() == 6) {
                currentSpeedLevel = 22;
            } else if (seekBar.getProgress() == 7) {
                currentSpeedLevel = 30;
            } else if (seekBar.getProgress() == 8) {
                currentSpeedLevel = 31;
            } else if (seekBar.getProgress() == 9) {
                currentSpeedLevel = 32;
            } else if (seekBar.getProgress() == 10) {
                currentSpeedLevel = 33;
            } else if (seekBar.getProgress() == 11) {
                currentSpeedLevel = 34;
            } else if (seekBar.getProgress() == 12) {
                currentSpeedLevel = 35;
            } else if (seekBar.getProgress() == 13) {
                currentSpeedLevel = 36;
            } else if (seekBar.getProgress() == 14) {
                currentSpeedLevel = 37;
            } else if(seekBar.getProgress() == 15) {
                currentSpeedLevel = 38;
            }
        }

        // The seek bar's tag names the unit; without a tag nothing is sent, but the flag is still
        // cleared. For the other regulations the value sent is the one left by onProgressChanged,
        // including the snap to 0.
        BaseDevice.ClimmDevice fanSpeedDevice = (seekBar.getTag() != null) ? (BaseDevice.ClimmDevice) seekBar.getTag() : null;
        if (fanSpeedDevice != null) {
            connectionManager.justSend("setValue", fanSpeedDevice.name, "power", currentSpeedLevel);

        }
        notUpdate = false;
    }
}
