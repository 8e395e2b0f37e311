/*
 * Main screen that lists the selected room's devices as rows of paired half tiles and turns taps,
 * long presses and voice phrases into writes on the control service. prepareDevices builds a new
 * TileArrayList from the content provider and the preferences, swaps it in under myLock and binds
 * a new DeviceAdapter to it. The service callbacks for bus values, climate units, appliances and
 * RF then change the devices inside that list under the same lock, and ask the adapter to redraw
 * on the UI thread. The static notUpdate flag is raised while the list is scrolled or touched, and
 * while it is set the bus, climate and appliance callbacks drop their data. Taps go through
 * responseDeviceClick, which writes the next state and returns a code that picks the animation;
 * intents for menu-like tiles are queued and started when that animation ends. The decoding and
 * command helpers are static so they work without this activity's state.
 */
package cz.dratemex.ihcma.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.SharedSettingsHelper;
import cz.dratemex.ihcma.common.DeviceType;
import cz.dratemex.ihcma.common.MieleAction;
import cz.dratemex.ihcma.common.MieleSpotrebic;
import cz.dratemex.ihcma.common.OverviewGrup;
import cz.dratemex.ihcma.common.ReducedDeviceType;
import cz.dratemex.ihcma.common.Tile;
import cz.dratemex.ihcma.common.TileArrayList;
import cz.dratemex.ihcma.listeners.ClimmListener;
import cz.dratemex.ihcma.listeners.EpsnetListener;
import cz.dratemex.ihcma.listeners.MieleListener;
import cz.dratemex.ihcma.listeners.OnItemChangedListener;
import cz.dratemex.ihcma.listeners.OnPasswdDialogDismissListener;
import cz.dratemex.ihcma.listeners.RFListener;
import cz.dratemex.ihcma.listeners.SendGetListener;
import cz.dratemex.ihcma.network.ConnectionService;
import cz.dratemex.ihcma.network.JsonClient;
import cz.dratemex.ihcma.network.LastModificationHelper;
import cz.dratemex.ihcma.provider.BaseDevice;
import cz.dratemex.ihcma.provider.CameraDeviceMeta;
import cz.dratemex.ihcma.provider.ClimmMeta;
import cz.dratemex.ihcma.provider.RoomMeta;
import cz.dratemex.ihcma.provider.ZoneDeviceMeta;
import cz.dratemex.ihcma.view.DeviceAdapter;
import cz.dratemex.ihcma.view.LastModificationDialog;
import cz.dratemex.ihcma.view.Rotate3dAnimation;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.jalrevia.android.EpsnetClient;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallStats;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneContent;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneEvent;
import org.linphone.core.LinphoneFriend;
import org.linphone.core.LinphoneFriendList;
import org.linphone.core.LinphoneInfoMessage;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.PublishState;
import org.linphone.core.SubscriptionState;

/**
 * Implements the room-switch, item-change, climate, appliance, bus, last-modification, send/get,
 * RF, pager, SIP core and password-dialog listener interfaces, so the service and the fragments
 * call straight into this activity. Most of the SIP core callbacks are empty. The inherited
 * connectionManager is the service handle used for every write, and it may be null before the
 * service connects, which is why onStop, onPause and onItemChanged test it.
 */
public class ActivityMain extends ActivityRoot implements FragItemSwitch.DataUpdateListener,
        OnItemChangedListener, ClimmListener, MieleListener, EpsnetListener, LastModificationHelper.OnLastModificationChangeInterface,
        SendGetListener, RFListener, ViewPager.OnPageChangeListener, LinphoneCoreListener, OnPasswdDialogDismissListener {

    /**
     * Raised while the list is scrolled or a tile is touched, and set from outside through
     * dataUpdate. While it is true, onEspnetReceived, onClimmStateReceived and onDataReceived
     * return without applying their data. It is cleared when an animation ends, when scrolling
     * goes idle, after a rebuild in prepareDevices and by showDeviceDialog before the RF colour
     * picker. Being static, one flag covers every instance and the static helpers.
     */
    public static boolean notUpdate;
    /**
     * Set to this activity in onResume and read through instance(); nothing in this class clears
     * it.
     */
    private static ActivityMain instance;
    /**
     * Shared formatters fixed to Locale.US, so the decimal separator they print is a dot and the
     * replace(',', '.') calls below are a no-op for their output. format serves formatValue,
     * format2 the one-decimal temperature parsers, and formatVariable the variable-precision
     * parsers, which replace its pattern on each call.
     */
    private static final DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance(Locale.US);
    private static final DecimalFormat format2 = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
    private static final DecimalFormat formatVariable = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
    private ListView lv;
    private DeviceAdapter deviceAdapter;
    /**
     * The one touch listener handed to DeviceAdapter for the tile views. It records which half of
     * a row and which part of a heat tile was pressed, and the click and long-click handlers read
     * those ids to tell left from right.
     */
    private TouchListener listener = new TouchListener();
    /**
     * Room whose devices are shown. It is picked in onResume, notifyConnected or onItemChanged,
     * and the click handlers put it into intents as Gson text or by id.
     */
    private RoomMeta.Room actualRoom;
    /**
     * Rooms selected for display, reread in onResume and notifyConnected; an empty array leaves
     * actualRoom untouched in onResume.
     */
    private RoomMeta.Room[] rooms;
    /**
     * Tiles bound to the adapter. It stays null until the first prepareDevices, which is why the
     * receive callbacks test it, and prepareDevices replaces it whole with a newly built list
     * instead of editing it.
     */
    private TileArrayList devices;
    private boolean running;
    /**
     * Intents waiting for the current tile animation to end. animListener starts one per animation
     * end, so the screen opened by a tap appears after the flip animation has played.
     */
    private Queue<Intent> startActivityQueue = new LinkedList<>();
    /**
     * Guards the devices reference: prepareDevices assigns it inside this lock, and listEpsnet,
     * listClimm, the appliance update and onRFReceived iterate the list while holding it.
     */
    private Object myLock = new Object();

    static {
        // format keeps at most two fraction digits and format2 one; formatVariable starts at one,
        // but each variable-precision call resets it to the accuracy it was asked for.
        format.applyPattern("#.##");
        format2.applyPattern("#.#");
        formatVariable.applyPattern("#.#");
    }

    /**
     * True once onResume has run at least once in this process.
     */
    public static final boolean isInstanciated() {
        return instance != null;
    }

    /**
     * Returns the last resumed instance and throws a RuntimeException before onResume has run, so
     * a caller that may run earlier should test isInstanciated first.
     */
    public static final ActivityMain instance() {
        if (instance != null) return instance;
        throw new RuntimeException("LinphoneActivity not instantiated yet");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only wires the list's scroll, click and long-click handlers. No tiles exist yet: they
        // are built later by notifyConnected, onItemChanged or onPasswdDialogDismiss.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        getWindow().setBackgroundDrawable(null);
        lv = (ListView) findViewById(R.id.deviceList);

        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // AbsListView scroll states 1 and 2 are SCROLL_STATE_TOUCH_SCROLL and
                // SCROLL_STATE_FLING; during either one incoming updates are paused, and returning
                // to SCROLL_STATE_IDLE (0) resumes them.
                if (scrollState == 1 || scrollState == 2) {
                    notUpdate = true;
                } else {
                    notUpdate = false;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                //Nothing to do
            }
        });
        // A tap is handled in two steps on the pressed half's device: responseDeviceClick writes
        // the bus command and chooses the animation, then responseNonEpsnetDeviceClick queues a
        // screen or sends a climate command for the tile types it knows.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // position is the adapter row, and each row holds one HalfTile, so the same list
                // that was passed to the adapter gives the pair of devices shown in this row.
                Tile tile = devices.get(position);

                // selectedView holds the id of the half last pressed, recorded by TouchListener on
                // ACTION_DOWN. A value that matches neither leftTile nor rightTile makes the click
                // do nothing at all.
                switch (listener.selectedView) {
                    case R.id.leftTile:
                        Tile.HalfTile halfTile = (Tile.HalfTile) tile;
                        // Code 1 means no animation, so updates resume at once; 2 plays the flip;
                        // 3 plays the read-only no_click animation. Both animations end in
                        // animListener, which clears notUpdate and starts one queued intent.
                        switch (responseDeviceClick(halfTile.deviceLeft, connectionManager)) {
                            case 1:
                                notUpdate = false;
                                break;
                            case 2:
                                handleAnimation(view.findViewById(R.id.leftTile));
                                break;
                            case 3:
                                handleNoClickAnimation(view.findViewById(R.id.leftTile));
                                break;
                        }
                        // Called for every tapped device after the bus step; plain bus devices
                        // fall into its empty default, while tiles such as Menu or cameras only
                        // queue an intent here.
                        responseNonEpsnetDeviceClick(halfTile.deviceLeft);
                        break;
                    case R.id.rightTile:
                        halfTile = (Tile.HalfTile) tile;
                        // Same two-step handling for the right device of the pair.
                        switch (responseDeviceClick(halfTile.deviceRight, connectionManager)) {
                            case 1:
                                notUpdate = false;
                                break;
                            case 2:
                                handleAnimation(view.findViewById(R.id.rightTile));
                                break;
                            case 3:
                                handleNoClickAnimation(view.findViewById(R.id.rightTile));
                                break;
                        }
                        responseNonEpsnetDeviceClick(halfTile.deviceRight);
                        break;
                }
            }
        });

        // A long press opens a device-specific dialog, or for climate and heat tiles acts
        // directly. Each path returns true, so the long press is consumed and never also counts as
        // a click.
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                View view1;
                // findViewById finds nothing when selectedView is -1 (after a release) or belongs
                // to another row; the long press is then consumed without any action.
                if ((view1 = view.findViewById(listener.selectedView)) == null) {
                    return true;
                }
                Tile tile = devices.get(position);
                // Rows flagged fullTile are left alone, since the code below needs a HalfTile with
                // left and right devices.
                if (!(tile.fullTile)) {
                    BaseDevice device;
                    int i;
                    if (listener.selectedView == R.id.leftTile) {
                        Tile.HalfTile halfTile = (Tile.HalfTile) tile;
                        // showDeviceDialog may open a dialog itself and returns what is left to do
                        // here: 3 for read-only, 5 for a climate unit and 6 for a heat control.
                        // Any other code needs nothing more.
                        i = showDeviceDialog(halfTile.deviceLeft, getSupportFragmentManager());
                        device = halfTile.deviceLeft;
                    } else {
                        Tile.HalfTile halfTile = (Tile.HalfTile) tile;
                        i = showDeviceDialog(halfTile.deviceRight, getSupportFragmentManager());
                        device = halfTile.deviceRight;
                    }

                    if (i == 3) {
                        handleNoClickAnimation(view1);
                    } else if (i == 5) {
                        // Code 5 opens the room detail screen on the climate section for this
                        // unit, or shows a toast if climate support is disabled. This start is
                        // direct rather than queued, so it does not wait for an animation; the
                        // room travels as Gson text and the unit by its id.
                        if (!OverviewGrup.isClimmEnabled()) {
                            Toast.makeText(ActivityMain.this, R.string.climmsNotEnabled, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        Intent intent = new Intent(ActivityMain.this, ActivityRoomDetail.class);
                        intent.putExtra("menu", ReducedDeviceType.a_c.ordinal());
                        intent.putExtra("actualRoom", JsonClient.serializeGson(actualRoom));
                        intent.putExtra("climm", ((BaseDevice.ClimmDevice) device).id);
                        startActivity(intent);
                    } else if (i == 6) {
                        // Code 6: a long press on a heat tile changes the heating or cooling
                        // state, the auto flag or the plan on the controller, then plays the flip
                        // animation. The part of the tile that was pressed
                        // (selectedHeatControlHalf, heatFlipper or the other half), the device
                        // generation and the cu3 communication mode together choose the addresses
                        // and values written.
                        BaseDevice.HeatDevice heatDevice = (BaseDevice.HeatDevice) device;
                        String addressPrefix;
                        // Older controllers keep their write addresses in one comma-separated
                        // string, and element 4 is the default target; later branches also take
                        // elements 5, 10 and 11. heatControl4 uses named address fields instead,
                        // so its prefix starts empty.
                        if (heatDevice.deviceType == DeviceType.heatControl4) {
                            addressPrefix = "";
                        } else {
                            addressPrefix = heatDevice.addressesWrite.split(",")[4];
                        }
                        if (heatDevice.deviceType == DeviceType.heatControl4) {
                            // heatFlipper part on a heatControl4: in usercontrol mode the heating,
                            // cooling and off state is cycled; with any other control type the
                            // unit is only switched on or off.
                            if (listener.selectedHeatControlHalf == R.id.heatFlipper) {
                                if (heatDevice.controlType == BaseDevice.HeatDevice.HeatControlType.usercontrol) {
                                    // A null isHeating means no state has been read yet; nothing
                                    // is written, but the flip animation below still plays.
                                    if (heatDevice.isHeating != null)
                                        switch (heatDevice.isHeating) {
                                            // From heating: cu3 mode writes nothing. Otherwise a
                                            // unit that can cool gets _ControlHCOut set to 1, and
                                            // one that cannot gets _ControlOut set to 0.
                                            // refreshDevice reads these back, with _ControlHCOut
                                            // above 0 meaning gooling and _ControlOut at 0 meaning
                                            // off.
                                            case heating:
                                                if (SharedSettingsHelper.INSTANCE.getValueString(getApplicationContext().getString(R.string.communicationPref)).equals("cu3")) {

                                                } else if (heatDevice.canControlCool) {
                                                    addressPrefix = heatDevice._ControlHCOut;
                                                    String[] addresses = {addressPrefix};
                                                    String[] values = new String[]{"1"};
                                                    connectionManager.sendEpsnet(addresses, values);
                                                } else if (!heatDevice.canControlCool) {
                                                    addressPrefix = heatDevice._ControlOut;
                                                    String[] addresses = {addressPrefix};
                                                    String[] values = new String[]{"0"};
                                                    connectionManager.sendEpsnet(addresses, values);
                                                }
                                                break;
                                            // From gooling, outside cu3 mode, _ControlOut is set
                                            // to 0, which refreshDevice reads back as off.
                                            case gooling:
                                                if (SharedSettingsHelper.INSTANCE.getValueString(getApplicationContext().getString(R.string.communicationPref)).equals("cu3")) {
                                                } else {
                                                    addressPrefix = heatDevice._ControlOut;
                                                    String[] addresses = {addressPrefix};
                                                    String[] values = new String[]{"0"};
                                                    connectionManager.sendEpsnet(addresses, values);
                                                }
                                                break;
                                            // From off or any other state, outside cu3 mode,
                                            // _ControlOut is set to 1 and _ControlHCOut to 1 when
                                            // the unit cannot heat, or to 0 when it can. Read
                                            // back, 1 on _ControlHCOut gives gooling and 0 gives
                                            // heating.
                                            case off:
                                            default:
                                                if (SharedSettingsHelper.INSTANCE.getValueString(getApplicationContext().getString(R.string.communicationPref)).equals("cu3")) {

                                                } else {
                                                    addressPrefix = heatDevice._ControlHCOut;
                                                    if (!heatDevice.canControlHeat) {
                                                        String[] addresses = {heatDevice._ControlOut, addressPrefix};
                                                        String[] values = new String[]{"1", "1"};
                                                        connectionManager.sendEpsnet(addresses, values);
                                                    } else {
                                                        String[] addresses = {heatDevice._ControlOut, addressPrefix};
                                                        String[] values = new String[]{"1", "0"};
                                                        connectionManager.sendEpsnet(addresses, values);
                                                    }
                                                }
                                                break;
                                        }
                                } else {
                                    // Other control types only toggle _ControlOut, the address
                                    // refreshDevice reads into isRunning; cu3 mode writes nothing
                                    // on this path.
                                    if (heatDevice.isRunning) {
                                        //if device is Running, send to OFF
                                        if (!SharedSettingsHelper.INSTANCE.getValueString(getApplicationContext().getString(R.string.communicationPref)).equals("cu3")) {
                                            addressPrefix = heatDevice._ControlOut;
                                            String[] addresses = {addressPrefix};
                                            String[] values = new String[]{"0"};
                                            connectionManager.sendEpsnet(addresses, values);
                                        }
                                    } else {
                                        //if device is not Running, send to ON
                                        if (!SharedSettingsHelper.INSTANCE.getValueString(getApplicationContext().getString(R.string.communicationPref)).equals("cu3")) {
                                            addressPrefix = heatDevice._ControlOut;
                                            String[] addresses = {addressPrefix};
                                            String[] values = new String[]{"1"};
                                            connectionManager.sendEpsnet(addresses, values);
                                        }
                                    }
                                }
                            } else {
                                //              PLAN LOGIC              //
                                if (!SharedSettingsHelper.INSTANCE.getValueString(getApplicationContext().getString(R.string.communicationPref)).equals("cu3")) {
                                    // The other part of a heatControl4 tile cycles the plan value
                                    // on _ControlPlanOut, skipping plans the device lacks;
                                    // refreshDevice reads the address back through getHeat4Mode
                                    // into actualMode.
                                    addressPrefix = heatDevice._ControlPlanOut;
                                    String value;
                                    switch (heatDevice.actualMode) {
                                        // From holiday: 128 if a public-holiday plan exists, else
                                        // 0 if a normal plan exists, else 64. From normal the
                                        // tries are 64, then 128, then 0; from any other mode 0,
                                        // then 64, then 128. E.g. normal with hasHolidayPlan false
                                        // and hasPublicHolidayPlan true sends 128.
                                        case holiday:
                                            if (heatDevice.hasPublicHolidayPlan)
                                                value = "128";
                                            else if (heatDevice.hasNormalPlan) {
                                                value = "0";
                                            } else
                                                value = "64";
                                            break;
                                        case normal:
                                            if (heatDevice.hasHolidayPlan)
                                                value = "64";
                                            else if (heatDevice.hasPublicHolidayPlan)
                                                value = "128";
                                            else
                                                value = "0";
                                            break;
                                        default:
                                            if (heatDevice.hasNormalPlan)
                                                value = "0";
                                            else if (heatDevice.hasHolidayPlan)
                                                value = "64";
                                            else
                                                value = "128";
                                            break;
                                    }
                                    String[] addresses = {addressPrefix};
                                    String[] values = new String[]{value};
                                    connectionManager.sendEpsnet(addresses, values);
                                }
                            }
                        } else {
                            // Older controllers whose heatControlType is not classic use a second,
                            // _2nd_ named set of addresses. The flipper part changes the heating
                            // or cooling state; the other part writes the inverse of auto. Classic
                            // controllers go to the final else.
                            if (!heatDevice.heatControlType.equals(BaseDevice.HeatDevice.TypeOfHeatControl.classic)) {
                                if (listener.selectedHeatControlHalf == R.id.heatFlipper) {

                                    Log.e("flipper", addressPrefix);
                                    // flipperAddress is element 5 of addressesWrite.
                                    // addressPrefix2 is element 11 for heatControl2, or for
                                    // heatControl3 of type both (&& binds tighter than ||), and
                                    // element 5 otherwise, so a single-type heatControl3 has both
                                    // names on the same address.
                                    String flipperAddress = heatDevice.addressesWrite.split(",")[5];
                                    String addressPrefix2;
                                    if (heatDevice.deviceType == DeviceType.heatControl3 && heatDevice.heatControlType == BaseDevice.HeatDevice.TypeOfHeatControl.both || heatDevice.deviceType == DeviceType.heatControl2) {
                                        addressPrefix2 = heatDevice.addressesWrite.split(",")[11];
                                    } else {
                                        addressPrefix2 = heatDevice.addressesWrite.split(",")[5];
                                    }

                                    // Four-bit mode codes: 0001 minimalni, 0010 usporny, 0011
                                    // normal, 0100 komfort, and 0001 for anything else. actualMode
                                    // feeds the first code and actualMode2 the second.
                                    String masActualMode = null;
                                    String masActualMode2 = null;

                                    if (heatDevice.actualMode.equals(BaseDevice.HeatDevice.HeatMode.minimalni)) {
                                        masActualMode = "" + "0001";
                                    } else if (heatDevice.actualMode.equals(BaseDevice.HeatDevice.HeatMode.usporny)) {
                                        masActualMode = "" + "0010";
                                    } else if (heatDevice.actualMode.equals(BaseDevice.HeatDevice.HeatMode.normal)) {
                                        masActualMode = "" + "0011";
                                    } else if (heatDevice.actualMode.equals(BaseDevice.HeatDevice.HeatMode.komfort)) {
                                        masActualMode = "" + "0100";
                                    } else {
                                        masActualMode = "" + "0001";
                                    }

                                    if (heatDevice.actualMode2.equals(BaseDevice.HeatDevice.HeatMode.minimalni)) {
                                        masActualMode2 = "" + "0001";
                                    } else if (heatDevice.actualMode2.equals(BaseDevice.HeatDevice.HeatMode.usporny)) {
                                        masActualMode2 = "" + "0010";
                                    } else if (heatDevice.actualMode2.equals(BaseDevice.HeatDevice.HeatMode.normal)) {
                                        masActualMode2 = "" + "0011";
                                    } else if (heatDevice.actualMode2.equals(BaseDevice.HeatDevice.HeatMode.komfort)) {
                                        masActualMode2 = "" + "0100";
                                    } else {
                                        masActualMode2 = "" + "0001";
                                    }

                                    Log.e("CU3KEY", "" + SharedSettingsHelper.INSTANCE.getValueString(getApplicationContext().getString(R.string.communicationPref)).equals("cu3"));
                                    if (heatDevice.isHeating != null) {
                                        switch (heatDevice.isHeating) {
                                            case heating:
                                                if (heatDevice.deviceType == DeviceType.heatControl3) {
                                                    if (SharedSettingsHelper.INSTANCE.getValueString(getApplicationContext().getString(R.string.communicationPref)).equals("cu3")) {
                                                        // In cu3 mode each value is an 8-bit code parsed
                                                        // from binary text: the top bit, then 000 or 100,
                                                        // then the four mode bits. For heatControl3 the top
                                                        // bit is the inverse of auto. E.g. auto true and
                                                        // komfort give 0000 0100 = 4; auto2 false and normal
                                                        // give 1100 0011 = 195.
                                                        String auto = ((!heatDevice.auto) ? 1 : 0) + "000";
                                                        auto = auto + masActualMode;

                                                        String auto2 = ((!heatDevice.auto2) ? 1 : 0) + "100";
                                                        auto2 = auto2 + masActualMode2;

                                                        // Type both writes the pair; hc and ch write only
                                                        // the first code, to flipperAddress.
                                                        if (heatDevice.heatControlType == BaseDevice.HeatDevice.TypeOfHeatControl.both) {
                                                            String[] addresses = {flipperAddress, addressPrefix2};
                                                            String[] values = new String[]{"" + Integer.parseInt(auto, 2), "" + Integer.parseInt(auto2, 2)};
                                                            connectionManager.sendEpsnet(addresses, values);
                                                        } else {
                                                            String[] addresses = {flipperAddress};
                                                            String[] values = new String[]{"" + Integer.parseInt(auto, 2)};
                                                            connectionManager.sendEpsnet(addresses, values);
                                                        }
                                                    } else {
                                                        // Outside cu3 mode heating writes 0 to
                                                        // flipperAddress and 1 to addressPrefix2, or a
                                                        // single 0 for single-type controllers; heatControl2
                                                        // and other types use the same pair.
                                                        if (heatDevice.heatControlType == BaseDevice.HeatDevice.TypeOfHeatControl.both) {
                                                            String[] addresses = {flipperAddress, addressPrefix2};
                                                            String[] values = new String[]{"0", "1"};
                                                            connectionManager.sendEpsnet(addresses, values);
                                                        } else {
                                                            String[] addresses = {flipperAddress};
                                                            String[] values = new String[]{"0"};
                                                            connectionManager.sendEpsnet(addresses, values);
                                                        }
                                                    }
                                                } else if (heatDevice.deviceType == DeviceType.heatControl2) {
                                                    if (SharedSettingsHelper.INSTANCE.getValueString(getApplicationContext().getString(R.string.communicationPref)).equals("cu3")) {
                                                        // heatControl2 builds the same codes with auto
                                                        // itself as the top bit, not its inverse: auto true
                                                        // and normal give 1000 0011 = 131.
                                                        String auto = ((heatDevice.auto) ? 1 : 0) + "000";
                                                        auto = auto + masActualMode;

                                                        String auto2 = ((heatDevice.auto2) ? 1 : 0) + "100";
                                                        auto2 = auto2 + masActualMode2;

                                                        String[] addresses = {flipperAddress, addressPrefix2};
                                                        String[] values = new String[]{"" + Integer.parseInt(auto, 2), "" + Integer.parseInt(auto2, 2)};
                                                        connectionManager.sendEpsnet(addresses, values);

                                                    } else {
                                                        String[] addresses = {flipperAddress, addressPrefix2};
                                                        String[] values = new String[]{"0", "1"};
                                                        connectionManager.sendEpsnet(addresses, values);
                                                    }
                                                } else {
                                                    // Any other generation reaching this branch writes
                                                    // the non-cu3 pair 0 and 1 whatever the
                                                    // communication mode.
                                                    String[] addresses = {flipperAddress, addressPrefix2};
                                                    String[] values = new String[]{"0", "1"};
                                                    connectionManager.sendEpsnet(addresses, values);
                                                }
                                                break;
                                            case gooling:
                                                if (heatDevice.deviceType == DeviceType.heatControl3) {
                                                    if (SharedSettingsHelper.INSTANCE.getValueString(getApplicationContext().getString(R.string.communicationPref)).equals("cu3")) {
                                                        String auto = ((!heatDevice.auto) ? 1 : 0) + "000";
                                                        auto = auto + masActualMode;

                                                        // From gooling, the second code of heatControl3 also
                                                        // uses 000 in the middle, so its third bit is clear.
                                                        // For hc or ch only the first code is written, and
                                                        // it goes to addressPrefix2 rather than to
                                                        // flipperAddress.
                                                        String auto2 = ((!heatDevice.auto2) ? 1 : 0) + "000";
                                                        auto2 = auto2 + masActualMode2;

                                                        if (heatDevice.heatControlType == BaseDevice.HeatDevice.TypeOfHeatControl.both) {
                                                            String[] addresses = {flipperAddress, addressPrefix2};
                                                            String[] values = new String[]{"" + Integer.parseInt(auto, 2), "" + Integer.parseInt(auto2, 2)};
                                                            connectionManager.sendEpsnet(addresses, values);
                                                        } else {
                                                            String[] addresses = {addressPrefix2};
                                                            String[] values = new String[]{"" + Integer.parseInt(auto, 2)};
                                                            connectionManager.sendEpsnet(addresses, values);
                                                        }
                                                    } else {
                                                        // Outside cu3 mode both addresses get 0, or only
                                                        // addressPrefix2 for single-type controllers.
                                                        if (heatDevice.heatControlType == BaseDevice.HeatDevice.TypeOfHeatControl.both) {
                                                            String[] addresses = {flipperAddress, addressPrefix2};
                                                            String[] values = new String[]{"0", "0"};
                                                            connectionManager.sendEpsnet(addresses, values);
                                                        } else {
                                                            String[] addresses = {addressPrefix2};
                                                            String[] values = new String[]{"0"};
                                                            connectionManager.sendEpsnet(addresses, values);
                                                        }
                                                    }

                                                } else if (heatDevice.deviceType == DeviceType.heatControl2) {
                                                    if (SharedSettingsHelper.INSTANCE.getValueString(getApplicationContext().getString(R.string.communicationPref)).equals("cu3")) {


                                                        // heatControl2 in cu3 mode from gooling: both codes
                                                        // use the plain auto bits and 000 in the middle,
                                                        // e.g. auto false and usporny give 0000 0010 = 2.
                                                        String auto = ((heatDevice.auto) ? 1 : 0) + "000";
                                                        auto = auto + masActualMode;

                                                        String auto2 = ((heatDevice.auto2) ? 1 : 0) + "000";
                                                        auto2 = auto2 + masActualMode2;

                                                        String[] addresses = {flipperAddress, addressPrefix2};
                                                        String[] values = new String[]{"" + Integer.parseInt(auto, 2), "" + Integer.parseInt(auto2, 2)};
                                                        connectionManager.sendEpsnet(addresses, values);

                                                    } else {
                                                        String[] addresses = {flipperAddress, addressPrefix2};
                                                        String[] values = new String[]{"0", "0"};
                                                        connectionManager.sendEpsnet(addresses, values);
                                                    }
                                                } else {
                                                    String[] addresses = {flipperAddress, addressPrefix2};
                                                    String[] values = new String[]{"0", "0"};
                                                    connectionManager.sendEpsnet(addresses, values);
                                                }

                                                break;
                                            case off:
                                            default:
                                                if (heatDevice.deviceType == DeviceType.heatControl3) {
                                                    if (SharedSettingsHelper.INSTANCE.getValueString(getApplicationContext().getString(R.string.communicationPref)).equals("cu3")) {
                                                        // From off, heatControl3 builds the second code with
                                                        // 100 in the middle. For both it is written to
                                                        // flipperAddress and the first code to
                                                        // addressPrefix2; hc writes only the second code to
                                                        // flipperAddress, and ch only the second code to
                                                        // addressPrefix2.
                                                        String auto2 = ((!heatDevice.auto2) ? 1 : 0) + "100";
                                                        auto2 = auto2 + masActualMode2;

                                                        String auto = ((!heatDevice.auto) ? 1 : 0) + "000";
                                                        auto = auto + masActualMode;

                                                        if (heatDevice.heatControlType == BaseDevice.HeatDevice.TypeOfHeatControl.both) {
                                                            String[] addresses = {flipperAddress, addressPrefix2};
                                                            String[] values = new String[]{"" + Integer.parseInt(auto2, 2), "" + Integer.parseInt(auto, 2)};
                                                            connectionManager.sendEpsnet(addresses, values);
                                                        } else if (heatDevice.heatControlType == BaseDevice.HeatDevice.TypeOfHeatControl.hc) {
                                                            String[] addresses = {flipperAddress};
                                                            String[] values = new String[]{"" + Integer.parseInt(auto2, 2)};
                                                            connectionManager.sendEpsnet(addresses, values);
                                                        } else if (heatDevice.heatControlType == BaseDevice.HeatDevice.TypeOfHeatControl.ch) {
                                                            String[] addresses = {addressPrefix2};
                                                            String[] values = new String[]{"" + Integer.parseInt(auto2, 2)};
                                                            connectionManager.sendEpsnet(addresses, values);
                                                        }
                                                    } else {
                                                        // Outside cu3 mode: 1 and then 0 for both, a single
                                                        // 1 on flipperAddress for hc, and a single 1 on
                                                        // addressPrefix2 for ch.
                                                        if (heatDevice.heatControlType == BaseDevice.HeatDevice.TypeOfHeatControl.both) {
                                                            String[] addresses = {flipperAddress, addressPrefix2};
                                                            String[] values = new String[]{"1", "0"};
                                                            connectionManager.sendEpsnet(addresses, values);
                                                        } else if (heatDevice.heatControlType == BaseDevice.HeatDevice.TypeOfHeatControl.hc) {
                                                            String[] addresses = {flipperAddress};
                                                            String[] values = new String[]{"1"};
                                                            connectionManager.sendEpsnet(addresses, values);
                                                        } else if (heatDevice.heatControlType == BaseDevice.HeatDevice.TypeOfHeatControl.ch) {
                                                            String[] addresses = {addressPrefix2};
                                                            String[] values = new String[]{"1"};
                                                            connectionManager.sendEpsnet(addresses, values);
                                                        }
                                                    }
                                                } else if (heatDevice.deviceType == DeviceType.heatControl2) {
                                                    if (SharedSettingsHelper.INSTANCE.getValueString(getApplicationContext().getString(R.string.communicationPref)).equals("cu3")) {


                                                        // heatControl2 from off in cu3 mode: the first code
                                                        // takes 100 and the second 000 in the middle, each
                                                        // with its own plain auto bit. E.g. auto true and
                                                        // komfort give 1100 0100 = 196.
                                                        String auto = ((heatDevice.auto) ? 1 : 0) + "100";
                                                        auto = auto + masActualMode;

                                                        String auto2 = ((heatDevice.auto2) ? 1 : 0) + "000";
                                                        auto2 = auto2 + masActualMode2;

                                                        String[] addresses = {flipperAddress, addressPrefix2};
                                                        String[] values = new String[]{"" + Integer.parseInt(auto, 2), "" + Integer.parseInt(auto2, 2)};
                                                        connectionManager.sendEpsnet(addresses, values);

                                                    } else {
                                                        String[] addresses = {flipperAddress, addressPrefix2};
                                                        String[] values = new String[]{"1", "0"};
                                                        connectionManager.sendEpsnet(addresses, values);
                                                    }
                                                } else {
                                                    // Other generations write 1 and 0 here, whatever the
                                                    // communication mode.
                                                    String[] addresses = {flipperAddress, addressPrefix2};
                                                    String[] values = new String[]{"1", "0"};
                                                    connectionManager.sendEpsnet(addresses, values);
                                                }
                                                break;

                                        }
                                    }
                                } else {
                                    Log.e("leva pulka", addressPrefix);
                                    // The non-flipper part of a two-set controller. In cu3 mode a
                                    // mode code is written, with the inverse of auto as its top
                                    // bit and 100 in the middle; in other modes the inverse of
                                    // auto is written as 0 or 1.
                                    if (SharedSettingsHelper.INSTANCE.getValueString(getApplicationContext().getString(R.string.communicationPref)).equals("cu3")) {
                                        // E.g. auto true and actualMode normal: 0100 followed by
                                        // 0011 gives 01000011 = 67.
                                        String auto = ((!heatDevice.auto) ? 1 : 0) + "100";

                                        String masActualMode = null;

                                        if (heatDevice.actualMode.equals(BaseDevice.HeatDevice.HeatMode.minimalni)) {
                                            masActualMode = auto + "0001";
                                        } else if (heatDevice.actualMode.equals(BaseDevice.HeatDevice.HeatMode.usporny)) {
                                            masActualMode = auto + "0010";
                                        } else if (heatDevice.actualMode.equals(BaseDevice.HeatDevice.HeatMode.normal)) {
                                            masActualMode = auto + "0011";
                                        } else if (heatDevice.actualMode.equals(BaseDevice.HeatDevice.HeatMode.komfort)) {
                                            masActualMode = auto + "0100";
                                        } else {
                                            masActualMode = auto + "0001";
                                        }
                                        // The target depends on isHeating: heating writes to
                                        // addressPrefix (element 4); gooling uses element 4 for a
                                        // heatControl3 of type ch and element 10 otherwise; off or
                                        // null writes nothing.
                                        if (heatDevice.isHeating != null)
                                            switch (heatDevice.isHeating) {
                                                case heating:
                                                    String[] addresses = {addressPrefix};
                                                    String[] values = new String[]{"" + Integer.parseInt(masActualMode, 2)};
                                                    connectionManager.sendEpsnet(addresses, values);
                                                    break;
                                                case gooling:
                                                    if (heatDevice.deviceType == DeviceType.heatControl3 && heatDevice.heatControlType == BaseDevice.HeatDevice.TypeOfHeatControl.ch) {
                                                        addresses = new String[]{heatDevice.addressesWrite.split(",")[4]};
                                                        values = new String[]{"" + Integer.parseInt(masActualMode, 2)};
                                                        connectionManager.sendEpsnet(addresses, values);
                                                    } else {
                                                        addresses = new String[]{heatDevice.addressesWrite.split(",")[10]};
                                                        values = new String[]{"" + Integer.parseInt(masActualMode, 2)};
                                                        connectionManager.sendEpsnet(addresses, values);
                                                    }
                                                    break;
                                                case off:
                                                default:
                                                    break;
                                            }
                                    } else {
                                        // Same targets outside cu3 mode, written with 0 when auto
                                        // is on and 1 when it is off.
                                        if (heatDevice.isHeating != null) {
                                            switch (heatDevice.isHeating) {
                                                case heating:
                                                    String[] addresses = {addressPrefix};
                                                    String[] values = new String[]{heatDevice.auto ? "0" : "1"};
                                                    connectionManager.sendEpsnet(addresses, values);
                                                    break;
                                                case gooling:
                                                    if (heatDevice.deviceType == DeviceType.heatControl3 && heatDevice.heatControlType == BaseDevice.HeatDevice.TypeOfHeatControl.ch) {
                                                        addresses = new String[]{heatDevice.addressesWrite.split(",")[4]};
                                                        values = new String[]{heatDevice.auto ? "0" : "1"};
                                                        connectionManager.sendEpsnet(addresses, values);
                                                    } else {
                                                        addresses = new String[]{heatDevice.addressesWrite.split(",")[10]};
                                                        values = new String[]{heatDevice.auto ? "0" : "1"};
                                                        connectionManager.sendEpsnet(addresses, values);
                                                    }
                                                    break;
                                                case off:
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                }

                            } else {
                                // Classic controllers have one target, element 4, for both parts
                                // of the tile. cu3 mode writes the mode code, e.g. auto false and
                                // minimalni give 1100 0001 = 193; other modes write the inverse of
                                // auto.
                                if (SharedSettingsHelper.INSTANCE.getValueString(getApplicationContext().getString(R.string.communicationPref)).equals("cu3")) {
                                    String auto = ((!heatDevice.auto) ? 1 : 0) + "100";

                                    String masActualMode = null;

                                    if (heatDevice.actualMode.equals(BaseDevice.HeatDevice.HeatMode.minimalni)) {
                                        masActualMode = auto + "0001";
                                    } else if (heatDevice.actualMode.equals(BaseDevice.HeatDevice.HeatMode.usporny)) {
                                        masActualMode = auto + "0010";
                                    } else if (heatDevice.actualMode.equals(BaseDevice.HeatDevice.HeatMode.normal)) {
                                        masActualMode = auto + "0011";
                                    } else if (heatDevice.actualMode.equals(BaseDevice.HeatDevice.HeatMode.komfort)) {
                                        masActualMode = auto + "0100";
                                    } else {
                                        masActualMode = auto + "0001";
                                    }

                                    String[] addresses = {addressPrefix};
                                    String[] values = new String[]{"" + Integer.parseInt(masActualMode, 2)};
                                    connectionManager.sendEpsnet(addresses, values);
                                } else {
                                    String[] addresses = {addressPrefix};
                                    String[] values = new String[]{heatDevice.auto ? "0" : "1"};
                                    connectionManager.sendEpsnet(addresses, values);
                                }
                            }
                        }

                        // The flip plays on the pressed half even when the branch wrote nothing,
                        // and its end clears notUpdate and starts any queued intent.
                        if (listener.selectedView == R.id.leftTile) {
                            handleAnimation(view.findViewById(R.id.leftTile));
                        } else {
                            handleAnimation(view.findViewById(R.id.rightTile));
                        }
                        return true;
                    }
                }
                // Codes 1 and 2, and every non-half tile, end here with nothing more to do.
                return true;
            }
        });

    }


    /**
     * Blocks the calling thread for time milliseconds; an interrupt is logged and the method
     * returns early.
     */
    private void sleep(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException ex) {
            Log.e("Interrupted!\nAborting", "" + ex);
        }
    }

    /**
     * Plays the no_click animation, the reaction to a read-only device; like the flip, its end
     * runs animListener.
     */
    private void handleNoClickAnimation(View view) {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.no_click);
        animation.setAnimationListener(animListener);
        view.startAnimation(animation);
    }

    /**
     * Flip played after a successful tap: a Rotate3dAnimation from -90 to 0 over 500 ms with a
     * decelerating interpolator. setFillAfter keeps its final frame on the tile, and
     * animListener's end callback resumes updates.
     */
    private void handleAnimation(View view) {
        Rotate3dAnimation rotationAnimation = new Rotate3dAnimation(-90,
                0, view.getHeight() / 2, view.getWidth() / 2, 100.0f, false);
        rotationAnimation.setDuration(500);
        rotationAnimation.setFillAfter(true);
        rotationAnimation.setInterpolator(new DecelerateInterpolator());
        rotationAnimation.setAnimationListener(animListener);
        view.startAnimation(rotationAnimation);
    }

    /**
     * Shared by both animations. Its end is where a tapped tile's queued screen opens and where
     * updates paused by the touch resume.
     */
    private Animation.AnimationListener animListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            //Nothing todo
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Each end lifts the update pause and starts at most one queued intent, so two taps
            // queued during one animation need two animation ends; with an empty queue it just
            // returns.
            notUpdate = false;
            if (startActivityQueue.isEmpty()) {
                return;
            }
            startActivity(startActivityQueue.poll());
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            //Nothing todo
        }
    };

    /**
     * Opens the editor for a long-pressed device and returns what the caller must still do: 1
     * nothing, 3 play the read-only animation, 5 open the climate screen, 6 write the heat control
     * change. It is public static and needs only a FragmentManager.
     */
    public static int showDeviceDialog(BaseDevice device, FragmentManager fragmentManager) {
        // Bus devices: rgb and rgbV2 open the colour picker and tunableWhite the white picker. For
        // every type except tunableWhite the code then tests needBar and readOnly, returning 1 or
        // 3, and otherwise opens the seek-bar dialog.
        if (device instanceof BaseDevice.EpsnetDevice) {
            if (((BaseDevice) device).deviceType.equals(DeviceType.rgb)) {
                FragColorPickerDialog.newInstance((BaseDevice.RgbDevice) device).show(fragmentManager, "dialog");
            }

            if (((BaseDevice) device).deviceType.equals(DeviceType.rgbV2)) {
                FragColorPickerDialog.newInstance((BaseDevice.RgbV2Device) device, true).show(fragmentManager, "dialog");
            }

            if (((BaseDevice) device).deviceType.equals(DeviceType.tunableWhite)) {
                FragWhitePickerDialog.newInstance((BaseDevice.TunableWhiteDevice) device).show(fragmentManager, "dialog");
            } else {
                if (!((BaseDevice.EpsnetDevice) device).needBar) {
                    return 1;
                }

                if (((BaseDevice.EpsnetDevice) device).readOnly == true) {
                    return 3;
                }

                FragSeekBarDialog.newInstance((BaseDevice.EpsnetDevice) device).show(fragmentManager, "dialog");
            }
        } else {
            // Other devices: a climate unit returns 5 without a dialog, and shutters_v2 opens the
            // shutter dialog and then reaches the final return 1.
            if (((BaseDevice) device).deviceType == DeviceType.climms) {
                return 5;
            }
            if (((BaseDevice) device).deviceType.equals(DeviceType.shutters_v2)) {
                FragShutters.newInstance((BaseDevice.ShutterV2Device) device).show(fragmentManager, "dialog");
            }
            // The four heat generations return 3 when read-only and 6 otherwise; the caller then
            // acts on which part of the tile was pressed.
            if (((BaseDevice) device).deviceType == DeviceType.heatControl ||
                    ((BaseDevice) device).deviceType == DeviceType.heatControl2 ||
                    ((BaseDevice) device).deviceType == DeviceType.heatControl3 ||
                    ((BaseDevice) device).deviceType == DeviceType.heatControl4) {
                if (((BaseDevice.HeatDevice) device).readOnly == true) {
                    return 3;
                }
                if (!SharedSettingsHelper.INSTANCE.getValueBoolean("CU3key")) {

                }
                return 6;
            }
            // RF devices whose first action is brightness get the colour picker for type rgb
            // light, after updates are resumed, or the RF seek bar otherwise.
            if (((BaseDevice) device).deviceType.equals(DeviceType.rfDevice)) {
                if (((BaseDevice.RFDevice) device).firstAction.equals("brightness")) {
                    if (((BaseDevice.RFDevice) device).type.equals("rgb light")) {
                        notUpdate = false;

                        FragColorPickerDialog.newInstance((BaseDevice.RFDevice) device).show(fragmentManager, "dialog");
                    } else {
                        FragRFSeekBarDialog.newInstance((BaseDevice.RFDevice) device).show(fragmentManager, "dialog");
                    }
                }
            }
        }
        // A dialog was opened, or there is nothing to do: 1 asks the caller for nothing further.
        return 1;
    }

    /**
     * Leaving the screen stops only the bus subscription here; onPause, which runs before onStop,
     * has already released the other subscriptions.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.e("stop", "stop");
        if (connectionManager != null) {
            connectionManager.unregistreEspnetEvents();
        }
    }

    /**
     * Back asks for confirmation: cancel just closes the dialog, and OK finishes the activity.
     */
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(ActivityMain.this)
                .setMessage(R.string.quitDialog)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create()
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the last-modification watcher with this activity as its listener; onPause
        // unregisters it.
        LastModificationHelper.INSTANCE.setListenerAndStart(this);

        // Rooms are reread from the content provider on each resume, so a selection changed in the
        // preferences is picked up.
        rooms = RoomMeta.getSelectedRooms(getContentResolver());
        instance = this;
        // The SIP service is started only when the sip preference is on; nothing in this class
        // stops it.
        if (SharedSettingsHelper.INSTANCE.getValueBoolean(getString(R.string.sipkey)))
            startService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
        // With no selected rooms, actualRoom keeps whatever value it had, possibly null.
        if (rooms.length == 0) {
            return;
        }

        // The current room is swapped for the freshly read object with the same id, so its lock
        // fields come from the database; if that room is no longer selected, the first one is
        // taken. This only picks the room: the tiles are built elsewhere.
        if (actualRoom != null) {
            for (RoomMeta.Room room : rooms) {
                if (room.id == actualRoom.id) {
                    actualRoom = room;
                    return;
                }
            }
            actualRoom = rooms[0];
        } else {
            actualRoom = rooms[0];
        }
    }

    /**
     * Releases the bus, climate, appliance and send/get subscriptions and the modification
     * listener; notifyConnected is where they are registered.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (connectionManager != null) {
            connectionManager.unregistreEspnetEvents();
            connectionManager.unregisterClimmEvents();
            connectionManager.unregisterMieleEvents();
            connectionManager.unregisterSendGetEvents(this);
        }
        LastModificationHelper.INSTANCE.unregisterListener();
    }


    /**
     * Builds the tiles for a room and binds them. With onItemChanged true it first hands the
     * service the room's bus devices, and RF devices when the RFkey preference is on;
     * notifyConnected passes false because it registers those lists itself.
     */
    private void prepareDevices(boolean onItemChanged, RoomMeta.Room actualRoom) {
        if (onItemChanged) {
            connectionManager.setEpsnetDevices(BaseDevice.prepareEpsnetDevices(getContentResolver(), actualRoom.id));
            if (SharedSettingsHelper.INSTANCE.getValueBoolean("RFkey"))
                connectionManager.setRFDevices(BaseDevice.prepareRFDevices(getContentResolver(), actualRoom.id));
        }

        // A new list replaces the old one, so callbacks that hold the old list keep updating tiles
        // that are no longer shown. It is built aside and handed over whole, under the update lock.
        TileArrayList devices = new TileArrayList();

        // Tile order: multimedia when the room has zone devices, then Menu, the optional energy,
        // intercom, all-on and IR tiles, the room's bus devices, the appliance tile, giom, misol
        // and finally cameras.
        if (ZoneDeviceMeta.getZoneDeviceByRoom(getContentResolver(), actualRoom.id).length != 0)
            addTile(new BaseDevice.Device(DeviceType.zone, getString(R.string.multimedia)), devices);

        // Menu is added with no condition and checkDeviceTampered never flags it, so every built
        // list has at least one row.
        addTile(new BaseDevice.Device(DeviceType.menu, "Menu"), devices);
        if (SharedSettingsHelper.INSTANCE.getValueBoolean(getString(R.string.energykey)))
            addTile(new BaseDevice.Device(DeviceType.energy, getString(R.string.energy)), devices);
        if (SharedSettingsHelper.INSTANCE.getValueBoolean(getString(R.string.sipkey)))
            addTile(new BaseDevice.Device(DeviceType.sip, getString(R.string.interkom)), devices);
        if (SharedSettingsHelper.INSTANCE.getValueBoolean(getString(R.string.allOnkey)))
            addTile(new BaseDevice.Device(DeviceType.allOn, getString(R.string.energyMenuSummary)), devices);
        if (SharedSettingsHelper.INSTANCE.getValueBoolean(getString(R.string.eLanIRkey)))
            addTile(new BaseDevice.Device(DeviceType.eLanIR, getString(R.string.irTileTitle)), devices);


        // Every bus device of the room goes through addTile; the switch only gives climate devices
        // the name of their unit, which listClimm later uses as the key for their state.
        BaseDevice[] epsnets = BaseDevice.getEpsnetDevicesByRoomAll(getContentResolver(), actualRoom.id);

        for (BaseDevice epsnet : epsnets) {
            switch (epsnet.deviceType) {
                case heatControl:
                case heatControl2:
                case heatControl3:
                case heatControl4:
                    addTile(epsnet, devices);
                    break;
                case climms:
                    ((BaseDevice.ClimmDevice) epsnet).name = ((BaseDevice.ClimmDevice) epsnet).climm.name;
                    addTile(epsnet, devices);
                    break;
                default:
                    addTile(epsnet, devices);
                    break;
            }
        }

        // The appliance tile is made up here rather than read from the provider; its isOn is
        // filled in later from appliance updates.
        if (SharedSettingsHelper.INSTANCE.getValueBoolean("miele")) {
            BaseDevice mieleDevice = new BaseDevice.MieleDevice(DeviceType.miele, "Miele");
            addTile(mieleDevice, devices);
        }

        ZoneDeviceMeta.hasGiom(getContentResolver(), actualRoom.id);
        if (SharedSettingsHelper.INSTANCE.getValueBoolean(getString(R.string.giomkey)))
            addTile(new BaseDevice.Device(DeviceType.giom, getString(R.string.giom)), devices);
        if (SharedSettingsHelper.INSTANCE.getValueBoolean(getString(R.string.misolkey)))
            addTile(new BaseDevice.Device(DeviceType.misol, getString(R.string.misol)), devices);


        // Cameras are fetched with no room id, so the same camera tiles appear in every room.
        CameraDeviceMeta.CameraDevice[] cameraDevices = CameraDeviceMeta.getAllCameraDevices(getContentResolver());

        for (CameraDeviceMeta.CameraDevice cameraDevice : cameraDevices) {
            addTile(cameraDevice, devices);
        }

        // assignTileType runs on the finished list before it is published.
        devices.assignTileType();
        // The swap happens under myLock, so a callback iterating the old list finishes before the
        // field changes.
        synchronized (myLock) {
            this.devices = devices;
        }

        // A new adapter is bound to the new list; the receive callbacks call notifyDataSetChanged
        // on this adapter after they change tiles.
        deviceAdapter = new DeviceAdapter(ActivityMain.this, R.layout.full_tile_item, R.id.tileName, devices, listener);
        lv.setAdapter(deviceAdapter);
        lv.setEmptyView(findViewById(R.id.deviceEmpty));

        // Updates resume after a rebuild, even if a touch had paused them.
        notUpdate = false;
    }

    /**
     * Appends a device to the list, two per row: the right slot of the last row is filled if it is
     * empty, otherwise a new row is started. E.g. five devices A to E give rows [A,B], [C,D] and
     * [E,null], so the last row's right slot may be null.
     */
    private void addTile(BaseDevice device, TileArrayList tiles) {
        Log.e("" + device.deviceType, "" + checkDeviceTampered(device));
        // A device missing a required address is flagged tampered and left out of the list
        // entirely.
        device.tampered = checkDeviceTampered(device);
        if (device.tampered) {
            return;
        }

        // The first device starts row 0.
        if (tiles.isEmpty()) {
            Tile.HalfTile tile = new Tile.HalfTile(device);
            tiles.addTile(tile, 0);
            return;
        }

        // The row at tiles.lastPosition is the one that may still have a free right slot.
        Tile.HalfTile tile = (Tile.HalfTile) tiles.get(tiles.lastPosition);
        if (tile.deviceRight == null) {
            tile.deviceRight = device;
        } else {
            tile = new Tile.HalfTile(device);
            tiles.addTile(tile, tiles.size());
        }
    }

    /**
     * Touch listener attached to the tile views by DeviceAdapter; it stores ids for the list's
     * click handlers and lets every event pass on.
     */
    class TouchListener implements View.OnTouchListener {

        /**
         * Id of the half pressed, leftTile or rightTile, and -1 between gestures; read by the
         * click and long-click handlers.
         */
        public int selectedView = -1;
        /**
         * Id of the heat tile part pressed, leftHalfOfTile or heatFlipper; unlike selectedView it
         * is not reset on release, so it keeps the last part pressed.
         */
        public int selectedHeatControlHalf = -1;

        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            // Any touch event pauses updates until something clears notUpdate, such as an
            // animation end, the list going idle or a rebuild.
            notUpdate = true;
            switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Presses on the heat tile parts record the part and return without changing
                    // selectedView.
                    if (v.getId() == R.id.leftHalfOfTile || v.getId() == R.id.heatFlipper) {
                        selectedHeatControlHalf = v.getId();
                        return false;
                    }
                    selectedView = v.getId();
                    break;
                // Release or cancel clears selectedView back to -1.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    selectedView = -1;
                    break;
            }
            // Returning false lets the views' own click and long-click handling continue.
            return false;
        }
    }

    /**
     * The hardware menu key opens the preferences instead of the options menu.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            startActivity(new Intent(this, ActivityPreferences.class));
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Called when the control service connects: picks a room, registers this activity for the
     * room's bus, RF, climate and appliance events, then builds the tiles unless the room is
     * locked. The registrations happen whether or not the room is locked.
     */
    @Override
    public void notifyConnected(ConnectionService service) {
        rooms = RoomMeta.getSelectedRooms(getContentResolver());
        if (actualRoom == null) {
            // With no rooms at all, an empty Room is used only to build the standard tiles, and
            // the method returns before any event is registered.
            if (rooms.length == 0) {
                prepareDevices(false, new RoomMeta.Room());
                return;
            }

            actualRoom = rooms[0];
        }
        ((FragRoot) getSupportFragmentManager().findFragmentById(R.id.playerFrag)).onServiceConnected(service);

        // The bus device list and the communication mode preference go to the service together;
        // the same mode string drives the cu3 branches in this class.
        service.registerEpsnetEvents(this,
                BaseDevice.prepareEpsnetDevices(getContentResolver(), actualRoom.id),
                SharedSettingsHelper.INSTANCE.getValueString(getApplicationContext().getString(R.string.communicationPref)));

        if (SharedSettingsHelper.INSTANCE.getValueBoolean("RFkey"))
            service.registerRFEvents(this, BaseDevice.prepareRFDevices(getContentResolver(), actualRoom.id));

        // Every device returned is cast to ClimmDevice and renamed to its unit's name, and the
        // unit metadata is collected in order for the climate subscription.
        BaseDevice.Device[] climms = BaseDevice.getEpsnetDevicesByRoomAndTypeNegative(getContentResolver(),
                new DeviceType[]{DeviceType.climms}, actualRoom.id);
        ClimmMeta.Climm[] climmsMeta = new ClimmMeta.Climm[climms.length];
        int index = 0;
        for (BaseDevice.Device climm : climms) {
            climm.name = ((BaseDevice.ClimmDevice) climm).climm.name;
            BaseDevice.ClimmDevice device = (BaseDevice.ClimmDevice) climm;
            climmsMeta[index] = device.climm;
            index++;
        }
        // With no climate units in the room the climate subscription is skipped.
        if (climmsMeta.length > 0) {
            service.registerClimmEvents(this, climmsMeta);
        }
        if (SharedSettingsHelper.INSTANCE.getValueBoolean("miele"))
            service.registerMieleEvents(this);

        // A locked room that is not yet unlocked gets a fresh password dialog, with any earlier
        // one dismissed first, and no tiles; onPasswdDialogDismiss builds them once the dialog
        // reports back.
        if (actualRoom.locked && !actualRoom.isUnlocked) {
            if (getSupportFragmentManager().findFragmentByTag("lockDialog") != null)
                ((FragLockRoomDialog) getSupportFragmentManager().findFragmentByTag("lockDialog")).dismiss();
            showLockedRoomDialog(actualRoom, getSupportFragmentManager());
        } else {
            prepareDevices(false, actualRoom);
        }
        // Send/get results, handled in onGet, are registered last, whether or not the room is
        // locked.
        service.registerSendGetEvents(this);
    }

    /**
     * Returns true when a device lacks an address it needs, and addTile then drops it. Types
     * listed with a bare break, as well as scenes and heatControl4, are never flagged.
     */
    public static boolean checkDeviceTampered(BaseDevice device) {
        switch (device.deviceType) {
            // The default case covers plain bus devices: both adress and type must be non-null and
            // non-empty.
            default:
                BaseDevice.EpsnetDevice epsnetDevice = (BaseDevice.EpsnetDevice) device;
                if (epsnetDevice.adress == null || epsnetDevice.adress.length() == 0) {
                    return true;
                }

                if (epsnetDevice.type == null || epsnetDevice.type.length() == 0) {
                    return true;
                }
                break;
            // rgb needs all four of brightness, red, green and blue addresses; rgbV2 below needs
            // the three colour addresses, and tunableWhite brightness and colour.
            case rgb:
                BaseDevice.RgbDevice rgbDevice = (BaseDevice.RgbDevice) device;

                if (rgbDevice.addressBrightness == null || rgbDevice.addressRed == null || rgbDevice.addressGreen == null || rgbDevice.addressBlue == null) {
                    return true;
                }

                if (rgbDevice.addressBrightness.length() == 0 || rgbDevice.addressRed.length() == 0 || rgbDevice.addressGreen.length() == 0 || rgbDevice.addressBlue.length() == 0) {
                    return true;
                }

                break;
            case rgbV2:
                BaseDevice.RgbV2Device rgbV2Device = (BaseDevice.RgbV2Device) device;

                if (rgbV2Device.addressRed == null || rgbV2Device.addressGreen == null || rgbV2Device.addressBlue == null) {
                    return true;
                }

                if (rgbV2Device.addressRed.length() == 0 || rgbV2Device.addressGreen.length() == 0 || rgbV2Device.addressBlue.length() == 0) {
                    return true;
                }

                break;


            case tunableWhite:
                BaseDevice.TunableWhiteDevice tunableWhiteDevice = (BaseDevice.TunableWhiteDevice) device;

                if (tunableWhiteDevice.addressBrightness == null || tunableWhiteDevice.addressColour == null) {
                    return true;
                }

                if (tunableWhiteDevice.addressBrightness.length() == 0 || tunableWhiteDevice.addressColour.length() == 0) {
                    return true;
                }

                break;
            case scenes:
                break;
            case climms:
            case camera:
            case cameras:
            case alarm:
            case zone:
            case menu:
            case energy:
            case allOn:
            case sip:
            case eLanIR:
            case miele:
            case giom:
            case misol:
            case rfDevice:
            case twoState:
            case twoStatePlan:
                break;
            // shutters needs both direction addresses and their types; shutters_v2 needs five
            // addresses, including the two switch inputs and the tear input.
            case shutters:
                BaseDevice.ShutterDevice shutter = (BaseDevice.ShutterDevice) device;
                if (shutter.addressDown == null || shutter.addressDown.length() == 0) {
                    return true;
                }
                if (shutter.addressUp == null || shutter.addressUp.length() == 0) {
                    return true;
                }
                if (shutter.typeDown == null || shutter.typeDown.length() == 0) {
                    return true;
                }
                if (shutter.typeUp == null || shutter.typeUp.length() == 0) {
                    return true;
                }
                break;
            case shutters_v2:
                BaseDevice.ShutterV2Device shutterV2 = (BaseDevice.ShutterV2Device) device;
                if (shutterV2.addressDown == null || shutterV2.addressDown.length() == 0) {
                    return true;
                }
                if (shutterV2.addressUp == null || shutterV2.addressUp.length() == 0) {
                    return true;
                }
                if (shutterV2.addressDownSwitch == null || shutterV2.addressDownSwitch.length() == 0) {
                    return true;
                }
                if (shutterV2.addressUpSwitch == null || shutterV2.addressUpSwitch.length() == 0) {
                    return true;
                }
                if (shutterV2.addressTear == null || shutterV2.addressTear.length() == 0) {
                    return true;
                }
                break;
            case meter:
                BaseDevice.MeteoDevice meteoDevice = (BaseDevice.MeteoDevice) device;
                if (meteoDevice.adress == null || meteoDevice.adress.length() == 0) {
                    return true;
                }
                break;

            // heatControl, heatControl2 and heatControl3 need non-empty read and write address
            // lists; heatControl4 uses named fields and is not checked.
            case heatControl:
                BaseDevice.HeatDevice heatDevice = (BaseDevice.HeatDevice) device;
                if (heatDevice.addressesRead == null || heatDevice.addressesRead.length() == 0) {
                    return true;
                }

                if (heatDevice.addressesWrite == null || heatDevice.addressesWrite.length() == 0) {
                    return true;
                }
                break;

            case heatControl2:
                heatDevice = (BaseDevice.HeatDevice) device;
                if (heatDevice.addressesRead == null || heatDevice.addressesRead.length() == 0) {
                    return true;
                }

                if (heatDevice.addressesWrite == null || heatDevice.addressesWrite.length() == 0) {
                    return true;
                }
                break;


            case heatControl3:
                heatDevice = (BaseDevice.HeatDevice) device;

                if (heatDevice.addressesRead == null || heatDevice.addressesRead.length() == 0) {
                    return true;
                }

                if (heatDevice.addressesWrite == null || heatDevice.addressesWrite.length() == 0) {
                    return true;
                }
                break;

            case heatControl4:
                break;
        }
        return false;
    }

    /**
     * Applies one snapshot of bus values, address to value, to a single device. Values are read
     * through String.valueOf, so an absent key arrives as the text null, and in most branches that
     * text or -1.0 means no reading and the old state stays. It is public static and uses no
     * activity state.
     */
    public static void refreshDevice(BaseDevice device, HashMap<String, String> mapa) {
        if (device == null) {
            return;
        }

        // on is shared by several branches, and each sets it before use.
        boolean on = false;

        switch (device.deviceType) {
            case scenes:

                break;
            case shutters:

                BaseDevice.ShutterDevice shutterDevice = (BaseDevice.ShutterDevice) device;

                // Two inputs drive a shutter, one for each direction.
                String valDown = String.valueOf(mapa.get(shutterDevice.addressDown));
                String valUp = String.valueOf(mapa.get(shutterDevice.addressUp));

                if (valDown != null && valUp != null) {
                    if (valDown.equals("-1.0") || valUp.equals("-1.0") || valDown.equals("null") || valUp.equals("null")) {
                        break;
                    }
                } else {
                    break;
                }

                boolean resDown;

                // Both 1 and 1.0 count as active; any other text counts as idle.
                if (valDown.equals("1.0") || valDown.equals("1")) {
                    resDown = true;
                } else {
                    resDown = false;
                }

                boolean resUp;

                if (valUp.equals("1.0") || valUp.equals("1")) {
                    resUp = true;
                } else {
                    resUp = false;
                }


                // The state comes from edges against the previous snapshot: an input falling from
                // active to idle means the shutter reached that end (up or down), and a rising
                // input means it is moving (goingUp or goingDown). Rising edges are checked
                // second, so they win: old up=1, down=0 and new up=0, down=1 ends as goingDown. No
                // edge leaves the state unchanged.
                if (shutterDevice.resultUpOld == true && resUp == false) {
                    shutterDevice.state = BaseDevice.ShutterState.up;
                } else if (shutterDevice.resultDownOld == true && resDown == false) {
                    shutterDevice.state = BaseDevice.ShutterState.down;
                }

                if (shutterDevice.resultUpOld == false && resUp == true) {
                    shutterDevice.state = BaseDevice.ShutterState.goingUp;
                } else if (shutterDevice.resultDownOld == false && resDown == true) {
                    shutterDevice.state = BaseDevice.ShutterState.goingDown;
                }

                // The current inputs become the baseline for the next snapshot.
                shutterDevice.resultUpOld = resUp;
                shutterDevice.resultDownOld = resDown;
                break;
            case shutters_v2:
                BaseDevice.ShutterV2Device shutterV2Device = (BaseDevice.ShutterV2Device) device;

                // shutters_v2 runs the same edge logic on the motor inputs and on the switch
                // inputs, and the tear input fills roztrzeni; all five readings must be present
                // and valid, or nothing changes.
                valDown = String.valueOf(mapa.get(shutterV2Device.addressDown));
                valUp = String.valueOf(mapa.get(shutterV2Device.addressUp));
                String valueDownSwitch = String.valueOf(mapa.get(shutterV2Device.addressDownSwitch));
                String valueUpSwitch = String.valueOf(mapa.get(shutterV2Device.addressUpSwitch));
                String valueTear = String.valueOf(mapa.get(shutterV2Device.addressTear));

                if (valDown != null && valUp != null && valueDownSwitch != null && valueUpSwitch != null && valueTear != null) {
                    if (valDown.equals("-1.0") || valUp.equals("-1.0") || valDown.equals("null") || valUp.equals("null") || valueDownSwitch.equals("-1.0") || valueUpSwitch.equals("-1.0") || valueDownSwitch.equals("null") || valueUpSwitch.equals("null") || valueTear.equals("-1.0") || valueTear.equals("null")) {
                        break;
                    }
                } else {
                    break;
                }

                if (valDown.equals("1.0") || valDown.equals("1")) {
                    resDown = true;
                } else {
                    resDown = false;
                }

                if (valUp.equals("1.0") || valUp.equals("1")) {
                    resUp = true;
                } else {
                    resUp = false;
                }

                boolean resDownSwitch, resUpSwitch;

                if (valueDownSwitch.equals("1.0") || valueDownSwitch.equals("1")) {
                    resDownSwitch = true;
                } else {
                    resDownSwitch = false;
                }
                if (valueUpSwitch.equals("1.0") || valueUpSwitch.equals("1")) {
                    resUpSwitch = true;
                } else {
                    resUpSwitch = false;
                }
                // on is reused as the tear flag: true only for 1 or 1.0.
                if (valueTear.equals("1.0") || valueTear.equals("1")) {
                    on = true;
                }

                if (shutterV2Device.resultUpOld == true && resUp == false) {
                    shutterV2Device.state = BaseDevice.ShutterState.up;
                } else if (shutterV2Device.resultDownOld == true && resDown == false) {
                    shutterV2Device.state = BaseDevice.ShutterState.down;
                }

                if (shutterV2Device.resultUpOld == false && resUp == true) {
                    shutterV2Device.state = BaseDevice.ShutterState.goingUp;
                } else if (shutterV2Device.resultDownOld == false && resDown == true) {
                    shutterV2Device.state = BaseDevice.ShutterState.goingDown;
                }


                if (shutterV2Device.resultUpSwitchOld == true && resUpSwitch == false) {
                    shutterV2Device.stateSwitch = BaseDevice.ShutterSwitchState.up;
                } else if (shutterV2Device.resultDownSwitchOld == true && resDownSwitch == false) {
                    shutterV2Device.stateSwitch = BaseDevice.ShutterSwitchState.down;
                }

                if (shutterV2Device.resultUpSwitchOld == false && resUpSwitch == true) {
                    shutterV2Device.stateSwitch = BaseDevice.ShutterSwitchState.goingUp;
                } else if (shutterV2Device.resultDownSwitchOld == false && resDownSwitch == true) {
                    shutterV2Device.stateSwitch = BaseDevice.ShutterSwitchState.goingDown;
                }

                shutterV2Device.resultUpOld = resUp;
                shutterV2Device.resultDownOld = resDown;
                shutterV2Device.resultUpSwitchOld = resUpSwitch;
                shutterV2Device.resultDownSwitchOld = resDownSwitch;
                shutterV2Device.roztrzeni = on;
                // The updated device is then passed on to FragShutters.
                FragShutters.refreshDevice(shutterV2Device);

                break;
            case climms:
            case camera:
            case cameras:
            case miele:
            case alarm:
            case zone:
            case menu:
            case energy:
            case sip:
            case allOn:
            case eLanIR:
            case giom:
            case misol:
            case rfDevice:
            case twoStatePlan:
                break;
            case rgb:
                BaseDevice.RgbDevice rgbDevice = (BaseDevice.RgbDevice) device;
                // Brightness decides on and state: e.g. 37.5 gives on true and state 37.5, while 0
                // gives on false.
                String value = String.valueOf(mapa.get(rgbDevice.addressBrightness));

                if (value != null) {
                    if (value.equals("-1.0") || value.equals("null")) {
                        break;
                    }
                } else {
                    break;
                }

                if (formatValue(value) > 0.0) {
                    on = true;
                } else {
                    on = false;
                }

                rgbDevice.on = on;
                rgbDevice.state = formatValue(value);

                // A snapshot without one of the colour keys leaves the colours as they were.
                if (mapa.get(rgbDevice.addressRed) == null || mapa.get(rgbDevice.addressGreen) == null || mapa.get(rgbDevice.addressBlue) == null)
                    break;
                // valueBrightness repeats the brightness reading, and the colour channels are
                // rounded by formatValue to two decimals.
                rgbDevice.valueBrightness = formatValue(String.valueOf(mapa.get(rgbDevice.addressBrightness)));
                rgbDevice.valueRed = formatValue(String.valueOf(mapa.get(rgbDevice.addressRed)));
                rgbDevice.valueGreen = formatValue(String.valueOf(mapa.get(rgbDevice.addressGreen)));
                rgbDevice.valueBlue = formatValue(String.valueOf(mapa.get(rgbDevice.addressBlue)));
                break;
            case rgbV2:
                BaseDevice.RgbV2Device rgbV2Device = (BaseDevice.RgbV2Device) device;
                // A snapshot without one of the colour keys leaves the colours as they were.
                if (mapa.get(rgbV2Device.addressRed) == null || mapa.get(rgbV2Device.addressGreen) == null || mapa.get(rgbV2Device.addressBlue) == null)
                    break;
                // For rgbV2 only the colour channels are read here; its on flag is set by
                // responseDeviceClick.
                rgbV2Device.valueRed = formatValue(String.valueOf(mapa.get(rgbV2Device.addressRed)));
                rgbV2Device.valueGreen = formatValue(String.valueOf(mapa.get(rgbV2Device.addressGreen)));
                rgbV2Device.valueBlue = formatValue(String.valueOf(mapa.get(rgbV2Device.addressBlue)));
                break;

            case tunableWhite:
                BaseDevice.TunableWhiteDevice tunableWhiteDevice = (BaseDevice.TunableWhiteDevice) device;
                // Like rgb, brightness gives on and state; then the colour and brightness values
                // are copied and the white picker dialog is handed the device.
                value = String.valueOf(mapa.get(tunableWhiteDevice.addressBrightness));

                if (value != null) {
                    if (value.equals("-1.0") || value.equals("null")) {
                        break;
                    }
                } else {
                    break;
                }

                if (formatValue(value) > 0.0) {
                    on = true;
                } else {
                    on = false;
                }

                tunableWhiteDevice.on = on;
                tunableWhiteDevice.state = formatValue(value);

                tunableWhiteDevice.valueColour = formatValue(String.valueOf(mapa.get(tunableWhiteDevice.addressColour)));
                tunableWhiteDevice.valueBrightness = formatValue(String.valueOf(mapa.get(tunableWhiteDevice.addressBrightness)));

                FragWhitePickerDialog.refreshDevice(tunableWhiteDevice);
                break;
            case meter:
                BaseDevice.MeteoDevice meteoDevice = (BaseDevice.MeteoDevice) device;
                // Meter readings are parsed as they are and handed to setState, without the
                // rounding other branches apply.
                value = String.valueOf(mapa.get(meteoDevice.adress));
                Log.d("meter", value);

                if (value != null) {
                    if (value.equals("-1.0") || value.equals("null")) {
                        break;
                    }
                } else {
                    break;
                }
                meteoDevice.setState(Double.parseDouble(value));
                break;

            case twoState:
                BaseDevice.TwoState epsnetDevice = (BaseDevice.TwoState) device;
                // twoState reads its relay address: a value above 0 means on. Only a missing key
                // is skipped here, so a -1.0 reading gives state false.
                value = String.valueOf(mapa.get(epsnetDevice.relay));
                if (value != null) {
                    if (value.equals("null")) {
                        break;
                    }
                } else {
                    break;
                }

                if (formatValue(value) > 0.0) {
                    on = true;
                } else {
                    on = false;
                }

                epsnetDevice.state = on;


                break;

            case heatControl:
                BaseDevice.HeatDevice heatDevice = (BaseDevice.HeatDevice) device;

                // addressesRead lists every read address, and each one present in the snapshot is
                // checked. _StateVMode addresses set auto, nonzero meaning true, inverted when the
                // communicationMode setting is cu3; any other address holding 1 names the active
                // mode through getHeatMode on the address itself.
                String[] ards = heatDevice.addressesRead.split(",");

                for (String key : ards) {
                    if (mapa.get(key) != null) {
                        if (key.contains("_StateVMode")) {
                            if (!String.valueOf(mapa.get(key)).equals("0.0") && !String.valueOf(mapa.get(key)).equals("0")) {
                                heatDevice.auto = (SharedSettingsHelper.INSTANCE.getValueString("communicationMode").equals("cu3")) ? true : false;
                            } else {
                                heatDevice.auto = (SharedSettingsHelper.INSTANCE.getValueString("communicationMode").equals("cu3")) ? false : true;
                            }
                        } else {
                            if (String.valueOf(mapa.get(key)).equals("1.0") || String.valueOf(mapa.get(key)).equals("1")) {
                                if (heatDevice.actualMode != BaseDevice.HeatDevice.getHeatMode(key)) {
                                    heatDevice.actualMode = BaseDevice.HeatDevice.getHeatMode(key);
                                }
                            }
                        }
                    }
                }

                // stateTH, thermoTH and rele are the addresses for setTemp, actualTemp and heatOn;
                // a -1.0 reading is skipped, and temperatures go through formatValueTemperature.
                if (mapa.containsKey(heatDevice.stateTH)) {
                    if (!String.valueOf(mapa.get(heatDevice.stateTH)).equals("-1.0"))
                        heatDevice.setTemp = (formatValueTemperature(String.valueOf(mapa.get(heatDevice.stateTH))));
                }

                if (mapa.containsKey(heatDevice.thermoTH)) {
                    if (!String.valueOf(mapa.get(heatDevice.thermoTH)).equals("-1.0"))
                        heatDevice.actualTemp = (formatValueTemperature(String.valueOf(mapa.get(heatDevice.thermoTH))));
                }

                if (mapa.containsKey(heatDevice.rele)) {
                    if (!String.valueOf(mapa.get(heatDevice.rele)).equals("-1.0"))
                        heatDevice.heatOn = (formatValue(String.valueOf(mapa.get(heatDevice.rele))) > 0.0 ? true : false);
                }

                break;


            case heatControl2:
                heatDevice = (BaseDevice.HeatDevice) device;

                ards = heatDevice.addressesRead.split(",");

                // isHeating comes from the first on/off address, stateTH with _StateOnOFF
                // appended: above 0 is heating, otherwise off. Only when that gives off is the
                // _2nd_StateOnOFF address read, and above 0 there means gooling.
                if (mapa.containsKey(heatDevice.stateTH.concat("_StateOnOFF"))) {
                    if (!String.valueOf(mapa.get(heatDevice.stateTH.concat("_StateOnOFF"))).equals("-1.0"))
                        heatDevice.isHeating = (formatValue(String.valueOf(mapa.get(heatDevice.stateTH.concat("_StateOnOFF")))) > 0.0 ? BaseDevice.HeatDevice.StateOfHeatControl.heating : BaseDevice.HeatDevice.StateOfHeatControl.off);
                }
                if (heatDevice.isHeating == BaseDevice.HeatDevice.StateOfHeatControl.off && mapa.containsKey(heatDevice.stateTH.concat("_2nd_StateOnOFF"))) {
                    if (!String.valueOf(mapa.get(heatDevice.stateTH.concat("_2nd_StateOnOFF"))).equals("-1.0"))
                        heatDevice.isHeating = (formatValue(String.valueOf(mapa.get(heatDevice.stateTH.concat("_2nd_StateOnOFF")))) > 0.0 ? BaseDevice.HeatDevice.StateOfHeatControl.gooling : BaseDevice.HeatDevice.StateOfHeatControl.off);
                }

                // Keys are split by which side is active: while heating, non-2nd keys feed auto
                // and actualMode and 2nd keys feed auto2 and actualMode2; while gooling the roles
                // swap, so auto and actualMode describe the active side. When off, neither auto
                // nor the mode fields change.
                for (String key : ards) {
                    if (mapa.get(key) != null) {
                        if (key.contains("_StateVMode") || key.contains("_StateOnOFF")) {
                            if ((heatDevice.isHeating == BaseDevice.HeatDevice.StateOfHeatControl.heating && key.contains("_StateVMode") && !key.contains("2nd")) || (heatDevice.isHeating == BaseDevice.HeatDevice.StateOfHeatControl.gooling && key.contains("_2nd_StateVMode"))) {
                                if (!String.valueOf(mapa.get(key)).equals("0.0") && !String.valueOf(mapa.get(key)).equals("0")) {
                                    heatDevice.auto = true;
                                } else {
                                    heatDevice.auto = false;
                                }
                            }
                            if ((heatDevice.isHeating == BaseDevice.HeatDevice.StateOfHeatControl.heating && key.contains("_StateVMode") && key.contains("2nd")) || (heatDevice.isHeating == BaseDevice.HeatDevice.StateOfHeatControl.gooling && key.contains("_StateVMode") && !key.contains("_2nd_StateVMode"))) {
                                if (!String.valueOf(mapa.get(key)).equals("0.0") && !String.valueOf(mapa.get(key)).equals("0")) {
                                    heatDevice.auto2 = true;
                                } else {
                                    heatDevice.auto2 = false;
                                }
                            }
                        } else {
                            if (String.valueOf(mapa.get(key)).equals("1.0") || String.valueOf(mapa.get(key)).equals("1")) {
                                if ((heatDevice.isHeating == BaseDevice.HeatDevice.StateOfHeatControl.heating && key.contains("2nd")) || (heatDevice.isHeating == BaseDevice.HeatDevice.StateOfHeatControl.gooling && !key.contains("2nd"))) {
                                    heatDevice.actualMode2 = BaseDevice.HeatDevice.getHeatMode(key);
                                }
                                if ((heatDevice.isHeating == BaseDevice.HeatDevice.StateOfHeatControl.heating && !key.contains("2nd")) || (heatDevice.isHeating == BaseDevice.HeatDevice.StateOfHeatControl.gooling && key.contains("2nd"))) {
                                    heatDevice.actualMode = BaseDevice.HeatDevice.getHeatMode(key);
                                }
                            }
                        }
                    }
                }

                // Temperature, relay and set point come from the active side: the first set while
                // heating, the _2nd_ set otherwise, including off. The second temperature address
                // is made by text replacement, e.g. A_Temperature becomes A_2nd_Temperature.
                if (heatDevice.isHeating == BaseDevice.HeatDevice.StateOfHeatControl.heating) {
                    if (mapa.containsKey(heatDevice.thermoTH)) {
                        if (!String.valueOf(mapa.get(heatDevice.thermoTH)).equals("-1.0"))
                            heatDevice.actualTemp = (formatValueTemperature(String.valueOf(mapa.get(heatDevice.thermoTH))));
                    }
                } else {
                    if (mapa.containsKey(heatDevice.thermoTH.replace("_Temperature", "_2nd_Temperature"))) {
                        if (!String.valueOf(mapa.get(heatDevice.thermoTH.replace("_Temperature", "_2nd_Temperature"))).equals("-1.0"))
                            heatDevice.actualTemp = (formatValueTemperature(String.valueOf(mapa.get(heatDevice.thermoTH.replace("_Temperature", "_2nd_Temperature")))));
                    }
                }

                if (heatDevice.isHeating == BaseDevice.HeatDevice.StateOfHeatControl.heating) {
                    if (mapa.containsKey(heatDevice.rele)) {
                        if (!String.valueOf(mapa.get(heatDevice.rele)).equals("-1.0"))
                            heatDevice.heatOn = (formatValue(String.valueOf(mapa.get(heatDevice.rele))) > 0.0 ? true : false);
                    }
                } else {
                    if (mapa.containsKey(heatDevice._2nd_rele)) {
                        if (!String.valueOf(mapa.get(heatDevice._2nd_rele)).equals("-1.0"))
                            heatDevice.heatOn = (formatValue(String.valueOf(mapa.get(heatDevice._2nd_rele))) > 0.0 ? true : false);
                    }
                }

                if (heatDevice.isHeating == BaseDevice.HeatDevice.StateOfHeatControl.heating) {
                    if (mapa.get(heatDevice.stateTH.concat("_StateTH")) != null) {
                        if (!String.valueOf(mapa.get(heatDevice.stateTH.concat("_StateTH"))).equals("-1.0"))
                            heatDevice.setTemp = (formatValueTemperature(String.valueOf(mapa.get(heatDevice.stateTH.concat("_StateTH")))));
                    }
                } else {
                    if (mapa.get(heatDevice.stateTH.concat("_2nd_StateTH")) != null) {
                        if (!String.valueOf(mapa.get(heatDevice.stateTH.concat("_2nd_StateTH"))).equals("-1.0"))
                            heatDevice.setTemp = (formatValueTemperature(String.valueOf(mapa.get(heatDevice.stateTH.concat("_2nd_StateTH")))));
                    }
                }

                break;

            case thermals:
            case thermalsMeteo:
                // on means a positive formatted temperature. When customize is set to anything but
                // 0 the raw value goes to setState; otherwise formatValueTemperature rescales
                // digit strings, e.g. 2150 becomes 21.5.
                BaseDevice.ThermoDevice thermoDevice = (BaseDevice.ThermoDevice) device;
                value = String.valueOf(mapa.get(thermoDevice.adress));

                if (value != null) {
                    if (value.equals("-1.0") || value.equals("null")) {
                        break;
                    }
                } else {
                    break;
                }

                if (formatValueTemperature(value) > 0.0) {
                    on = true;
                } else {
                    on = false;
                }

                thermoDevice.on = on;

                if (thermoDevice.customize != null && !thermoDevice.customize.equals("0")) {
                    thermoDevice.setState(Double.parseDouble(value));
                } else {
                    thermoDevice.state = formatValueTemperature(value);
                }
                break;

            case heatControl3:
                heatDevice = (BaseDevice.HeatDevice) device;

                ards = heatDevice.addressesRead.split(",");

                // isHeating depends on heatControlType: hc reads only the first on/off address
                // (heating or off), and ch only the one under _2nd_stateTH (gooling or off). For
                // both, both readings must be valid: first on alone gives heating, second on alone
                // gooling, neither off, and both on also gives gooling.
                if (heatDevice.heatControlType == BaseDevice.HeatDevice.TypeOfHeatControl.hc && mapa.containsKey(heatDevice.stateTH.concat("_StateOnOFF")) && !String.valueOf(mapa.get(heatDevice.stateTH.concat("_StateOnOFF"))).equals("-1.0")) {
                    heatDevice.isHeating = (formatValue(String.valueOf(mapa.get(heatDevice.stateTH.concat("_StateOnOFF")))) > 0.0 ? BaseDevice.HeatDevice.StateOfHeatControl.heating : BaseDevice.HeatDevice.StateOfHeatControl.off);
                } else if (heatDevice.heatControlType == BaseDevice.HeatDevice.TypeOfHeatControl.ch && mapa.containsKey(heatDevice._2nd_stateTH.concat("_StateOnOFF")) && !String.valueOf(mapa.get(heatDevice._2nd_stateTH.concat("_StateOnOFF"))).equals("-1.0")) {
                    heatDevice.isHeating = (formatValue(String.valueOf(mapa.get(heatDevice._2nd_stateTH.concat("_StateOnOFF")))) > 0.0 ? BaseDevice.HeatDevice.StateOfHeatControl.gooling : BaseDevice.HeatDevice.StateOfHeatControl.off);
                } else if (heatDevice.heatControlType == BaseDevice.HeatDevice.TypeOfHeatControl.both) {
                    if (mapa.containsKey(heatDevice.stateTH.concat("_StateOnOFF")) && mapa.containsKey(heatDevice._2nd_stateTH.concat("_StateOnOFF")) && !String.valueOf(mapa.get(heatDevice.stateTH.concat("_StateOnOFF"))).equals("-1.0") && !String.valueOf(mapa.get(heatDevice._2nd_stateTH.concat("_StateOnOFF"))).equals("-1.0")) {
                        if (formatValue(String.valueOf(mapa.get(heatDevice.stateTH.concat("_StateOnOFF")))) > 0.0 && formatValue(String.valueOf(mapa.get(heatDevice._2nd_stateTH.concat("_StateOnOFF")))) <= 0.0) {
                            heatDevice.isHeating = BaseDevice.HeatDevice.StateOfHeatControl.heating;
                        } else if (formatValue(String.valueOf(mapa.get(heatDevice.stateTH.concat("_StateOnOFF")))) <= 0.0 && formatValue(String.valueOf(mapa.get(heatDevice._2nd_stateTH.concat("_StateOnOFF")))) > 0.0) {
                            heatDevice.isHeating = BaseDevice.HeatDevice.StateOfHeatControl.gooling;
                        } else if (formatValue(String.valueOf(mapa.get(heatDevice.stateTH.concat("_StateOnOFF")))) <= 0.0 && formatValue(String.valueOf(mapa.get(heatDevice._2nd_stateTH.concat("_StateOnOFF")))) <= 0.0) {
                            heatDevice.isHeating = BaseDevice.HeatDevice.StateOfHeatControl.off;
                        } else {
                            heatDevice.isHeating = BaseDevice.HeatDevice.StateOfHeatControl.gooling;
                        }
                    }
                }

                // Auto flags match exact addresses: while heating, stateTH with _StateVMode feeds
                // auto and the _2nd_stateTH one auto2; while gooling the two are swapped.
                for (String key : ards) {
                    if (mapa.get(key) != null) {
                        if (key.contains("_StateVMode") || key.contains("_StateOnOFF")) {
                            if (heatDevice.isHeating == BaseDevice.HeatDevice.StateOfHeatControl.heating && key.equals(heatDevice.stateTH.concat("_StateVMode"))) {

                                if (!String.valueOf(mapa.get(key)).equals("0.0") && !String.valueOf(mapa.get(key)).equals("0")) {
                                    heatDevice.auto = true;
                                } else {
                                    heatDevice.auto = false;
                                }
                            } else if (heatDevice.isHeating == BaseDevice.HeatDevice.StateOfHeatControl.heating && key.equals(heatDevice._2nd_stateTH.concat("_StateVMode"))) {

                                if (!String.valueOf(mapa.get(key)).equals("0.0") && !String.valueOf(mapa.get(key)).equals("0")) {
                                    heatDevice.auto2 = true;
                                } else {
                                    heatDevice.auto2 = false;
                                }
                            } else if (heatDevice.isHeating == BaseDevice.HeatDevice.StateOfHeatControl.gooling && key.equals(heatDevice._2nd_stateTH.concat("_StateVMode"))) {

                                if (!String.valueOf(mapa.get(key)).equals("0.0") && !String.valueOf(mapa.get(key)).equals("0")) {
                                    heatDevice.auto = true;
                                } else {
                                    heatDevice.auto = false;
                                }
                            } else if (heatDevice.isHeating == BaseDevice.HeatDevice.StateOfHeatControl.gooling && key.equals(heatDevice.stateTH.concat("_StateVMode"))) {

                                if (!String.valueOf(mapa.get(key)).equals("0.0") && !String.valueOf(mapa.get(key)).equals("0")) {
                                    heatDevice.auto2 = true;
                                } else {
                                    heatDevice.auto2 = false;
                                }
                            }

                        } else {
                            // Mode addresses holding 1 are matched by prefix with contains: the
                            // active side's prefix feeds actualMode and the other prefix
                            // actualMode2. When off nothing changes.
                            if (String.valueOf(mapa.get(key)).equals("1.0") || String.valueOf(mapa.get(key)).equals("1")) {
                                if (heatDevice.isHeating == BaseDevice.HeatDevice.StateOfHeatControl.heating || heatDevice.isHeating == BaseDevice.HeatDevice.StateOfHeatControl.gooling) {
                                    if (heatDevice.isHeating == BaseDevice.HeatDevice.StateOfHeatControl.heating && key.contains(heatDevice.stateTH)) {
                                        heatDevice.actualMode = BaseDevice.HeatDevice.getHeatMode(key);
                                    }
                                    if (heatDevice.isHeating == BaseDevice.HeatDevice.StateOfHeatControl.heating && key.contains(heatDevice._2nd_stateTH)) {
                                        heatDevice.actualMode2 = BaseDevice.HeatDevice.getHeatMode(key);
                                    }
                                    if (heatDevice.isHeating == BaseDevice.HeatDevice.StateOfHeatControl.gooling && key.contains(heatDevice._2nd_stateTH)) {
                                        heatDevice.actualMode = BaseDevice.HeatDevice.getHeatMode(key);
                                    }
                                    if (heatDevice.isHeating == BaseDevice.HeatDevice.StateOfHeatControl.gooling && key.contains(heatDevice.stateTH)) {
                                        heatDevice.actualMode2 = BaseDevice.HeatDevice.getHeatMode(key);
                                    }
                                }
                            }
                        }
                    }
                }


                // Temperature, relay and set point follow the active side again, using the _2nd_
                // fields whenever isHeating is not heating.
                if (heatDevice.isHeating == BaseDevice.HeatDevice.StateOfHeatControl.heating) {
                    if (mapa.containsKey(heatDevice.thermoTH)) {
                        if (!String.valueOf(mapa.get(heatDevice.thermoTH)).equals("-1.0"))
                            heatDevice.actualTemp = (formatValueTemperature(String.valueOf(mapa.get(heatDevice.thermoTH))));
                    }
                } else {
                    if (mapa.containsKey(heatDevice._2nd_thermoTH)) {
                        if (!String.valueOf(mapa.get(heatDevice._2nd_thermoTH)).equals("-1.0"))
                            heatDevice.actualTemp = (formatValueTemperature(String.valueOf(mapa.get(heatDevice._2nd_thermoTH))));
                    }
                }

                if (heatDevice.isHeating == BaseDevice.HeatDevice.StateOfHeatControl.heating) {
                    if (mapa.containsKey(heatDevice.rele)) {
                        if (!String.valueOf(mapa.get(heatDevice.rele)).equals("-1.0"))
                            heatDevice.heatOn = (formatValue(String.valueOf(mapa.get(heatDevice.rele))) > 0.0 ? true : false);
                    }
                } else {
                    if (mapa.containsKey(heatDevice._2nd_rele)) {
                        if (!String.valueOf(mapa.get(heatDevice._2nd_rele)).equals("-1.0"))
                            heatDevice.heatOn = (formatValue(String.valueOf(mapa.get(heatDevice._2nd_rele))) > 0.0 ? true : false);
                    }
                }

                if (heatDevice.isHeating == BaseDevice.HeatDevice.StateOfHeatControl.heating) {
                    if (mapa.get(heatDevice.stateTH.concat("_StateTH")) != null) {
                        if (!String.valueOf(mapa.get(heatDevice.stateTH.concat("_StateTH"))).equals("-1.0"))
                            heatDevice.setTemp = (formatValueTemperature(String.valueOf(mapa.get(heatDevice.stateTH.concat("_StateTH")))));
                    }
                } else {
                    if (mapa.get(heatDevice._2nd_stateTH.concat("_StateTH")) != null) {
                        if (!String.valueOf(mapa.get(heatDevice._2nd_stateTH.concat("_StateTH"))).equals("-1.0"))
                            heatDevice.setTemp = (formatValueTemperature(String.valueOf(mapa.get(heatDevice._2nd_stateTH.concat("_StateTH")))));
                    }
                }

                break;

            case heatControl4:
                heatDevice = (BaseDevice.HeatDevice) device;

                // heatControl4 reads named addresses. _ControlHCOut above 0 means gooling,
                // otherwise heating; _ControlOut then sets isRunning (exactly 1) and forces off
                // when exactly 0, so a stopped unit shows off whatever _ControlHCOut says.
                if (mapa.containsKey(heatDevice._ControlHCOut)) {
                    if (!String.valueOf(mapa.get(heatDevice._ControlHCOut)).equals("-1.0")) {
                        if (formatValue(String.valueOf(mapa.get(heatDevice._ControlHCOut))) > 0.0)
                            heatDevice.isHeating = BaseDevice.HeatDevice.StateOfHeatControl.gooling;
                        else
                            heatDevice.isHeating = BaseDevice.HeatDevice.StateOfHeatControl.heating;
                    }
                }

                if (mapa.containsKey(heatDevice._ControlOut)) {
                    if (!String.valueOf(mapa.get(heatDevice._ControlOut)).equals("-1.0")) {
                        heatDevice.isRunning = (formatValue(String.valueOf(mapa.get(heatDevice._ControlOut))) == 1.0);
                        if (formatValue(String.valueOf(mapa.get(heatDevice._ControlOut))) == 0.0) {
                            heatDevice.isHeating = BaseDevice.HeatDevice.StateOfHeatControl.off;
                        }
                    }
                }

                if (heatDevice.isRunning && heatDevice.isHeating == BaseDevice.HeatDevice.StateOfHeatControl.heating) {
                    if (mapa.containsKey(heatDevice._RequiredHeatDin)) {
                        if (!String.valueOf(mapa.get(heatDevice._RequiredHeatDin)).equals("-1.0")) {
                            heatDevice.heatOn = (formatValue(String.valueOf(mapa.get(heatDevice._RequiredHeatDin))) == 1.0);
                        }
                    }
                } else if (heatDevice.isRunning && heatDevice.isHeating == BaseDevice.HeatDevice.StateOfHeatControl.gooling) {
                    if (mapa.containsKey(heatDevice._RequiredCoolDin)) {
                        if (!String.valueOf(mapa.get(heatDevice._RequiredCoolDin)).equals("-1.0")) {
                            heatDevice.heatOn = (formatValue(String.valueOf(mapa.get(heatDevice._RequiredCoolDin))) == 1.0);
                        }
                    }
                } else {
                    heatDevice.heatOn = false;
                }

                // _ControlPlanOut is decoded into actualMode by getHeat4Mode; this is the address
                // the long-press plan logic writes.
                if (mapa.containsKey(heatDevice._ControlPlanOut)) {
                    if (!String.valueOf(mapa.get(heatDevice._ControlPlanOut)).equals("-1.0")) {
                        heatDevice.actualMode = BaseDevice.HeatDevice.getHeat4Mode(String.valueOf(mapa.get(heatDevice._ControlPlanOut)));
                    }
                }

                // _ModeDin at 0 clears auto and above 0 sets it; a negative reading other than
                // -1.0 leaves auto as it was.
                if (mapa.containsKey(heatDevice._ModeDin)) {
                    if (!String.valueOf(mapa.get(heatDevice._ModeDin)).equals("-1.0")) {
                        if (formatValue(String.valueOf(mapa.get(heatDevice._ModeDin))) == 0.0) {
                            heatDevice.auto = false;
                        }
                        if (formatValue(String.valueOf(mapa.get(heatDevice._ModeDin))) > 0.0) {
                            heatDevice.auto = true;
                        }
                    }
                }

                // Temperatures on this generation come in hundredths, so
                // formatValueTemperatureBetterWay reads 2150 as 21.5.
                if (mapa.containsKey(heatDevice._RequiredThermAin)) {
                    if (!String.valueOf(mapa.get(heatDevice._RequiredThermAin)).equals("-1.0"))
                        heatDevice.setTemp = (formatValueTemperatureBetterWay(String.valueOf(mapa.get(heatDevice._RequiredThermAin))));
                }

                if (mapa.containsKey(heatDevice._RequiredCoolThermAin)) {
                    if (!String.valueOf(mapa.get(heatDevice._RequiredCoolThermAin)).equals("-1.0"))
                        heatDevice.setTempCool = formatValueTemperatureBetterWay(String.valueOf(mapa.get(heatDevice._RequiredCoolThermAin)));
                }

                if (mapa.containsKey(heatDevice._ActualThermAin)) {
                    if (!String.valueOf(mapa.get(heatDevice._ActualThermAin)).equals("-1.0"))
                        heatDevice.actualTemp = (formatValueTemperatureBetterWay(String.valueOf(mapa.get(heatDevice._ActualThermAin))));
                }

                // controlManual is decoded from _ControlManualOut; a tap in responseDeviceClick
                // writes the next code to the same address.
                if (mapa.containsKey(heatDevice._ControlManualOut)) {
                    if (!String.valueOf(mapa.get(heatDevice._ControlManualOut)).equals("-1.0"))
                        heatDevice.controlManual = BaseDevice.HeatDevice.getHeatControlManual(String.valueOf(mapa.get(heatDevice._ControlManualOut)));
                }

                // controlType comes from _ControlTypeAout. In autonomousOneTemp the direction
                // follows the required heat and cool inputs, and when both are active the cool
                // input, read second, sets gooling.
                if (mapa.containsKey(heatDevice._ControlTypeAout)) {
                    if (!String.valueOf(mapa.get(heatDevice._ControlTypeAout)).equals("-1.0")) {
                        heatDevice.controlType = BaseDevice.HeatDevice.getHeatControlType(String.valueOf(mapa.get(heatDevice._ControlTypeAout)));

                        if (heatDevice.controlType == BaseDevice.HeatDevice.HeatControlType.autonomousOneTemp) {
                            heatDevice.heatOn = false;

                            if (mapa.containsKey(heatDevice._RequiredHeatDin)) {
                                if (!String.valueOf(mapa.get(heatDevice._RequiredHeatDin)).equals("-1.0")) {
                                    if (formatValue(String.valueOf(mapa.get(heatDevice._RequiredHeatDin))) > 0.0) {
                                        heatDevice.isHeating = BaseDevice.HeatDevice.StateOfHeatControl.heating;
                                        heatDevice.heatOn = true;
                                    }
                                }
                            }
                            if (mapa.containsKey(heatDevice._RequiredCoolDin)) {
                                if (!String.valueOf(mapa.get(heatDevice._RequiredCoolDin)).equals("-1.0")) {
                                    if (formatValue(String.valueOf(mapa.get(heatDevice._RequiredCoolDin))) > 0.0) {
                                        heatDevice.isHeating = BaseDevice.HeatDevice.StateOfHeatControl.gooling;
                                        heatDevice.heatOn = true;
                                    }
                                }
                            }
                        }


                    }
                }
                // heatOn is settled here: cleared, then taken from rele while heating or from
                // _2nd_rele in any other state, and only while isRunning.
                heatDevice.heatOn = false;
                if (heatDevice.isHeating == BaseDevice.HeatDevice.StateOfHeatControl.heating) {

                    if (heatDevice.isRunning) {
                        if (mapa.containsKey(heatDevice.rele)) {
                            if (!String.valueOf(mapa.get(heatDevice.rele)).equals("-1.0"))
                                heatDevice.heatOn = (formatValue(String.valueOf(mapa.get(heatDevice.rele))) > 0.0 ? true : false);
                        }
                    }
                } else {
                    if (heatDevice.isRunning) {
                        if (mapa.containsKey(heatDevice._2nd_rele)) {
                            if (!String.valueOf(mapa.get(heatDevice._2nd_rele)).equals("-1.0"))
                                heatDevice.heatOn = (formatValue(String.valueOf(mapa.get(heatDevice._2nd_rele))) > 0.0 ? true : false);
                        }
                    }
                }

                break;
            default:
                // Plain bus devices: on means a positive value and state is the value rounded to
                // two decimals, e.g. 55.456 gives on true and state 55.46.
                BaseDevice.EpsnetDevice eDevice = (BaseDevice.EpsnetDevice) device;
                value = String.valueOf(mapa.get(eDevice.adress));
                if (value != null) {
                    if (value.equals("-1.0") || value.equals("null")) {
                        break;
                    }
                } else {
                    break;
                }

                if (formatValue(value) > 0.0) {
                    on = true;
                } else {
                    on = false;
                }

                eDevice.on = on;
                eDevice.state = formatValue(value);
                break;
        }
    }

    /**
     * Parses a number and rounds it to at most two decimals through format, e.g. 3.14159 gives
     * 3.14. Text that is not a number, including the text null, makes Double.valueOf throw
     * NumberFormatException.
     */
    private static double formatValue(String value) {
        return Double.valueOf(format.format(Double.valueOf(value)).replace(',', '.'));
    }

    /**
     * Digit strings with no separator are read as fixed-point: four or more digits give two
     * integer digits and two decimals (2150 becomes 21.50, then 21.5, and further digits are
     * dropped), three digits give one integer digit (231 becomes 2.31, then 2.3). The result is
     * rounded to one decimal.
     */
    static double formatValue2(String value) {
        if (!value.contains(".") && !value.contains(",")) {
            if (value.length() > 3) {
                value = value.substring(0, 2) + "." + value.substring(2, 4);
            } else {
                value = value.substring(0, 1) + "." + value.substring(1, 3);
            }
        }
        return Double.valueOf(format2.format(Double.valueOf(value)).replace(',', '.'));
    }

    /**
     * Hodnoty od Integer.MAX_VALUE - 10 vyse se berou jako 0, vysledek se deli 100.
     */
    public static double formatValueTemperatureBetterWay(String value) {
        // E.g. 2150 gives 21.5 and -250 gives -2.5; any value from 2147483637 upward gives 0.0.
        // Any text Double.valueOf accepts is parsed, including text that already has a decimal
        // point.
        Double mValue = Double.valueOf(value);

        if (mValue >= Integer.MAX_VALUE - 10) {
            value = "0.0";
        }

        mValue = Double.valueOf(value);
        mValue = mValue / 100;

        return mValue;
    }

    /**
     * Formatuje hodnoty s presnosti na jedno desetinne misto
     */
    static double formatValueTemperature(String value) {

        // Same fixed-point reading as formatValue2, plus one- and two-digit strings taken as whole
        // numbers: 21 gives 21.0, 231 gives 2.3 and 2150 gives 21.5. Text that already has a dot
        // is only rounded to one decimal.
        if (!value.contains(".") && !value.contains(",")) {
            if (value.length() > 3) {
                value = value.substring(0, 2) + "." + value.substring(2, 4);
            } else if (value.length() <= 2) {
                value = value.toString() + ".0";
            } else {
                value = value.substring(0, 1) + "." + value.substring(1, 3);
            }
        }
        return Double.valueOf(format2.format(Double.valueOf(value)).replace(',', '.'));
    }

    /**
     * Formatuje hodnoty s presnosti od parametru presnost
     */
    static double formatValueTemperatureVariableCorrectWay(String value, int accuracy) {
        // Below Integer.MAX_VALUE - 2, a value with no separator is taken as hundredths and
        // divided by 100, and the result is rounded to accuracy decimals. E.g. 2156 with accuracy
        // 1 gives 21.56, then 21.6; 21.456 with accuracy 2 is not divided and gives 21.46. Values
        // at or above the limit come back as parsed.
        Double mValue = Double.valueOf(value);

        if (mValue < Integer.MAX_VALUE - 2) {
            if (!value.contains(".") && !value.contains(",")) {
                mValue = mValue / 100;
            }

            // Patterns map accuracy 0 to 4 directly; anything above 4 gets five decimals and
            // anything below 0 none.
            String pattern = "#.#";

            switch (accuracy) {
                case 0:
                    pattern = "#";
                    break;
                case 1:
                    pattern = "#.#";
                    break;
                case 2:
                    pattern = "#.##";
                    break;
                case 3:
                    pattern = "#.###";
                    break;
                case 4:
                    pattern = "#.####";
                    break;
                default:
                    if (accuracy >= 5) {
                        pattern = "#.#####";
                    } else if (accuracy < 0) {
                        pattern = "#";
                    }
                    break;
            }

            // formatVariable is a shared static, so its pattern is set right before each use and
            // stays set after the call.
            formatVariable.applyPattern(pattern);
            value = formatVariable.format(mValue);
        }
        return Double.valueOf(value.replace(',', '.'));
    }

    /**
     * Formatuje hodnoty s presnosti od parametru presnost
     */
    static double formatValueTemperatureVariable(String value, int accuracy) {
        // Reads digit strings as formatValueTemperature does, then rounds to accuracy decimals
        // with the same pattern choice as formatValueTemperatureVariableCorrectWay. E.g. 2150 with
        // accuracy 0 becomes 21.50 and then 22.
        if (!value.contains(".") && !value.contains(",")) {
            if (value.length() > 3) {
                value = value.substring(0, 2) + "." + value.substring(2, 4);
            } else if (value.length() <= 2) {
                value = value.toString() + ".0";
            } else {
                value = value.substring(0, 1) + "." + value.substring(1, 3);
            }
        }

        String pattern = "#.#";

        switch (accuracy) {
            case 0:
                pattern = "#";
                break;
            case 1:
                pattern = "#.#";
                break;
            case 2:
                pattern = "#.##";
                break;
            case 3:
                pattern = "#.###";
                break;
            case 4:
                pattern = "#.####";
                break;
            default:
                if (accuracy >= 5) {
                    pattern = "#.#####";
                } else if (accuracy < 0) {
                    pattern = "#";
                }
                break;
        }

        formatVariable.applyPattern(pattern);
        return Double.valueOf(formatVariable.format(Double.valueOf(value)).replace(',', '.'));
    }


    /**
     * Reakce na kliknuti na hlavní tlačítko (listview)
     * 1 - bez animace
     * 2 - spustí se animace
     * 3 - prvek je jen pro cteni
     */
    public static int responseDeviceClick(BaseDevice device, ConnectionService service) {
        // Writes the effect of a tap on one device and returns the animation code. Most branches
        // toggle from state that refreshDevice keeps in the device fields. Types with nothing to
        // send fall through to the final return 2, so the flip still plays; the caller's second
        // step can then start a queued screen.
        switch (device.deviceType) {
            case heatControl:
                BaseDevice.HeatDevice heatDevice = (BaseDevice.HeatDevice) device;
                if (heatDevice.readOnly == true) {
                    return 3;
                }
                // A tap advances actualMode by one ordinal, wrapping from ordinal 3 to minimalni,
                // and writes to the address at the new mode's index in addressesWrite: e.g. from
                // ordinal 1 the mode becomes ordinal 2 and the third address is written.
                if (heatDevice.actualMode.ordinal() == 3) {
                    heatDevice.actualMode = BaseDevice.HeatDevice.HeatMode.minimalni;
                } else {

                    heatDevice.actualMode = BaseDevice.HeatDevice.HeatMode.values()[heatDevice.actualMode.ordinal() + 1];
                }

                String str = heatDevice.addressesWrite.split(",")[heatDevice.actualMode.ordinal()];

                // With the CU3key setting the mode code is written: the auto bit, then 100, then
                // the mode bits, so auto true and usporny give 1100 0010 = 194. Otherwise 1 is
                // written to the address of the new mode.
                if (SharedSettingsHelper.INSTANCE.getValueBoolean("CU3key")) {
                    String masActualMode = null;

                    String auto = ((heatDevice.auto) ? 1 : 0) + "100";

                    if (heatDevice.actualMode.equals(BaseDevice.HeatDevice.HeatMode.minimalni)) {
                        masActualMode = auto + "0001";
                    } else if (heatDevice.actualMode.equals(BaseDevice.HeatDevice.HeatMode.usporny)) {
                        masActualMode = auto + "0010";
                    } else if (heatDevice.actualMode.equals(BaseDevice.HeatDevice.HeatMode.normal)) {
                        masActualMode = auto + "0011";
                    } else if (heatDevice.actualMode.equals(BaseDevice.HeatDevice.HeatMode.komfort)) {
                        masActualMode = auto + "0100";
                    } else {
                        masActualMode = auto + "0001";
                    }

                    String[] addresses = {str};
                    String[] values = new String[]{"" + Integer.parseInt(masActualMode, 2)};
                    service.sendEpsnet(addresses, values);
                } else {
                    String[] addresses = {str};
                    String[] values = new String[]{"1"};
                    service.sendEpsnet(addresses, values);
                }

                break;

            case heatControl2:
                heatDevice = (BaseDevice.HeatDevice) device;
                if (heatDevice.readOnly == true) {
                    return 3;
                }
                // Only an active controller cycles modes; from off a tap writes nothing but still
                // returns 2. While gooling the address index is shifted by 6, e.g. mode ordinal 2
                // writes element 8.
                if (heatDevice.isHeating != BaseDevice.HeatDevice.StateOfHeatControl.off) {
                    if (heatDevice.actualMode.ordinal() == 3) {
                        heatDevice.actualMode = BaseDevice.HeatDevice.HeatMode.minimalni;
                    } else {
                        heatDevice.actualMode = BaseDevice.HeatDevice.HeatMode.values()[heatDevice.actualMode.ordinal() + 1];
                    }

                    int addressIndex;
                    if (heatDevice.isHeating == BaseDevice.HeatDevice.StateOfHeatControl.heating) {
                        addressIndex = heatDevice.actualMode.ordinal();
                    } else {
                        addressIndex = heatDevice.actualMode.ordinal() + 6;
                    }

                    str = heatDevice.addressesWrite.split(",")[addressIndex];

                    if (SharedSettingsHelper.INSTANCE.getValueBoolean("CU3key")) {
                        String masActualMode = null;

                        String auto = ((heatDevice.auto) ? 1 : 0) + "100";

                        if (heatDevice.actualMode.equals(BaseDevice.HeatDevice.HeatMode.minimalni)) {
                            masActualMode = auto + "0001";
                        } else if (heatDevice.actualMode.equals(BaseDevice.HeatDevice.HeatMode.usporny)) {
                            masActualMode = auto + "0010";
                        } else if (heatDevice.actualMode.equals(BaseDevice.HeatDevice.HeatMode.normal)) {
                            masActualMode = auto + "0011";
                        } else if (heatDevice.actualMode.equals(BaseDevice.HeatDevice.HeatMode.komfort)) {
                            masActualMode = auto + "0100";
                        } else {
                            masActualMode = auto + "0001";
                        }

                        String[] addresses = {str};
                        String[] values = new String[]{"" + Integer.parseInt(masActualMode, 2)};
                        service.sendEpsnet(addresses, values);
                    } else {
                        String[] addresses = {str};
                        String[] values = new String[]{"1"};
                        service.sendEpsnet(addresses, values);
                    }
                }

                break;
            case heatControl3:
                heatDevice = (BaseDevice.HeatDevice) device;
                if (heatDevice.readOnly == true) {
                    return 3;
                }
                if (heatDevice.isHeating != BaseDevice.HeatDevice.StateOfHeatControl.off) {
                    if (heatDevice.actualMode.ordinal() == 3) {
                        heatDevice.actualMode = BaseDevice.HeatDevice.HeatMode.minimalni;
                    } else {

                        heatDevice.actualMode = BaseDevice.HeatDevice.HeatMode.values()[heatDevice.actualMode.ordinal() + 1];
                    }

                    // For heatControl3 only type both uses the +6 offset for cooling; hc and ch
                    // index by the mode ordinal alone.
                    if (heatDevice.heatControlType == BaseDevice.HeatDevice.TypeOfHeatControl.both) {
                        int addressIndex;
                        if (heatDevice.isHeating == BaseDevice.HeatDevice.StateOfHeatControl.heating) {
                            addressIndex = heatDevice.actualMode.ordinal();
                        } else {
                            addressIndex = heatDevice.actualMode.ordinal() + 6;
                        }

                        str = heatDevice.addressesWrite.split(",")[addressIndex];
                    } else {
                        str = heatDevice.addressesWrite.split(",")[heatDevice.actualMode.ordinal()];
                    }

                    if (SharedSettingsHelper.INSTANCE.getValueBoolean("CU3key")) {
                        String masActualMode = null;

                        String auto = ((heatDevice.auto) ? 1 : 0) + "100";

                        if (heatDevice.actualMode.equals(BaseDevice.HeatDevice.HeatMode.minimalni)) {
                            masActualMode = auto + "0001";
                        } else if (heatDevice.actualMode.equals(BaseDevice.HeatDevice.HeatMode.usporny)) {
                            masActualMode = auto + "0010";
                        } else if (heatDevice.actualMode.equals(BaseDevice.HeatDevice.HeatMode.normal)) {
                            masActualMode = auto + "0011";
                        } else if (heatDevice.actualMode.equals(BaseDevice.HeatDevice.HeatMode.komfort)) {
                            masActualMode = auto + "0100";
                        } else {
                            masActualMode = auto + "0001";
                        }

                        String[] addresses = {str};
                        String[] values = new String[]{"" + Integer.parseInt(masActualMode, 2)};
                        service.sendEpsnet(addresses, values);
                    } else {
                        String[] addresses = {str};
                        String[] values = new String[]{"1"};
                        service.sendEpsnet(addresses, values);
                    }
                }

                break;

            case heatControl4: {
                heatDevice = (BaseDevice.HeatDevice) device;
                if (heatDevice.readOnly == true) {
                    return 3;
                }
                String adressManual = heatDevice._ControlManualOut;

                String stateOut = "1";

                // Sends the code of the next manual mode (the codes getHeatControlManual decodes):
                // manFav1 … manFav4, manAnti, manMax, manual, then 0; off and unknown values send 1.
                switch (heatDevice.controlManual) {
                    case manual:
                        stateOut = "0";
                        break;
                    case manFav1:
                        stateOut = "2";
                        break;
                    case manFav2:
                        stateOut = "3";
                        break;
                    case manFav3:
                        stateOut = "4";
                        break;
                    case manFav4:
                        stateOut = "5";
                        break;
                    case manAnti:
                        stateOut = "6";
                        break;
                    case manMax:
                        stateOut = "7";
                        break;
                }

                String[] addresses = {adressManual};
                String[] values = new String[]{stateOut};
                service.sendEpsnet(addresses, values);
                break;
            }

            case rgb:
                // rgb toggles brightness: when valueBrightness is above 0 the current state is
                // saved in oldState and 0 is written; otherwise oldState is written back to the
                // brightness address.
                BaseDevice.RgbDevice rgba = (BaseDevice.RgbDevice) device;
                if (rgba.valueBrightness > 0) {
                    rgba.oldState = rgba.state;

                    String[] addresses = {rgba.addressBrightness};
                    String[] values = new String[]{"0"};
                    service.sendEpsnet(addresses, values);
                } else {
                    String[] addresses = {rgba.addressBrightness};
                    String[] values = new String[]{"" + rgba.oldState};
                    service.sendEpsnet(addresses, values);
                }

                break;
            case rgbV2:
                BaseDevice.RgbV2Device rgbV2Device = (BaseDevice.RgbV2Device) device;
                // Off is sent when any channel is > 0. Otherwise the last colour is sent, with
                // white 255,255,255 when none is stored yet.
                if (rgbV2Device.valueRed > 0 || rgbV2Device.valueGreen > 0 || rgbV2Device.valueBlue > 0) {
                    rgbV2Device.oldState = rgbV2Device.state;
                    rgbV2Device.on = false;

                    // lastColor keeps the channels as whole numbers in r,g,b text, e.g. 200,120,0,
                    // and the next switch-on splits it back into three values.
                    rgbV2Device.lastColor = (int) rgbV2Device.valueRed + "," + (int) rgbV2Device.valueGreen + "," + (int) rgbV2Device.valueBlue;

                    rgbV2Device.valueRed = 0;
                    rgbV2Device.valueBlue = 0;
                    rgbV2Device.valueGreen = 0;

                    String[] addresses = {rgbV2Device.addressRed, rgbV2Device.addressGreen, rgbV2Device.addressBlue};
                    String[] values = new String[]{"0", "0", "0"};
                    service.sendEpsnet(addresses, values);

                    ((BaseDevice.EpsnetDevice) device).on = false;
                } else {
                    rgbV2Device.on = true;
                    String[] str2 = rgbV2Device.lastColor == null ? "255,255,255".split(",") : rgbV2Device.lastColor.split(",");

                    int R = Integer.valueOf(str2[0]);
                    int G = Integer.valueOf(str2[1]);
                    int B = Integer.valueOf(str2[2]);

                    String[] addresses = {rgbV2Device.addressRed, rgbV2Device.addressGreen, rgbV2Device.addressBlue};
                    String[] values = new String[]{"" + R, "" + G, "" + B};
                    service.sendEpsnet(addresses, values);

                    ((BaseDevice.EpsnetDevice) device).on = true;
                }
                break;
            case tunableWhite:
                // Same save-and-restore toggle as rgb, on the brightness address.
                BaseDevice.TunableWhiteDevice tunableWhiteDevice = (BaseDevice.TunableWhiteDevice) device;
                if (tunableWhiteDevice.valueBrightness > 0) {
                    tunableWhiteDevice.oldState = tunableWhiteDevice.state;

                    String[] addresses = {tunableWhiteDevice.addressBrightness};
                    String[] values = new String[]{"0"};
                    service.sendEpsnet(addresses, values);
                } else {
                    String[] addresses = {tunableWhiteDevice.addressBrightness};
                    String[] values = new String[]{"" + tunableWhiteDevice.oldState};
                    service.sendEpsnet(addresses, values);
                }

                break;
            case shutters_v2:
                BaseDevice.ShutterV2Device shutterV2Device = (BaseDevice.ShutterV2Device) device;
                if (shutterV2Device.readOnly == true) {
                    return 3;
                }
                // Each tap moves the shutter toward the other end or stops it: from down it writes
                // up=1, down=0; from up or initial up=0, down=1; while moving both 0. A state not
                // listed writes nothing.
                switch (shutterV2Device.state) {
                    case down:
                        String[] addresses = {shutterV2Device.addressUp, shutterV2Device.addressDown};
                        String[] values = new String[]{"1", "0"};
                        service.sendEpsnet(addresses, values);
                        break;
                    case up:
                        addresses = new String[]{shutterV2Device.addressUp, shutterV2Device.addressDown};
                        values = new String[]{"0", "1"};
                        service.sendEpsnet(addresses, values);
                        break;
                    case initial:
                        addresses = new String[]{shutterV2Device.addressUp, shutterV2Device.addressDown};
                        values = new String[]{"0", "1"};
                        service.sendEpsnet(addresses, values);
                        break;
                    case goingDown:
                    case goingUp:
                        addresses = new String[]{shutterV2Device.addressUp, shutterV2Device.addressDown};
                        values = new String[]{"0", "0"};
                        service.sendEpsnet(addresses, values);
                        break;
                }
                break;
            case shutters:
                BaseDevice.ShutterDevice shutterDevice = (BaseDevice.ShutterDevice) device;
                if (shutterDevice.readOnly == true) {
                    return 3;
                }
                // Same state table as shutters_v2, with the same read-only check before it.
                switch (shutterDevice.state) {
                    case down:
                        String[] addresses = {shutterDevice.addressUp, shutterDevice.addressDown};
                        String[] values = new String[]{"1", "0"};
                        service.sendEpsnet(addresses, values);
                        break;
                    case up:
                        addresses = new String[]{shutterDevice.addressUp, shutterDevice.addressDown};
                        values = new String[]{"0", "1"};
                        service.sendEpsnet(addresses, values);
                        break;
                    case initial:
                        addresses = new String[]{shutterDevice.addressUp, shutterDevice.addressDown};
                        values = new String[]{"0", "1"};
                        service.sendEpsnet(addresses, values);
                        break;
                    case goingDown:
                    case goingUp:
                        addresses = new String[]{shutterDevice.addressUp, shutterDevice.addressDown};
                        values = new String[]{"0", "0"};
                        service.sendEpsnet(addresses, values);
                        break;
                }
                break;

            case scenes: {
                // Each address in the scene gets a value from its bus type, looked up through a
                // client after loadExportPub: names ending _OFF get 0, BOOL variables 1 and others
                // 100. An address with no known type gets 0 or 100 by the same suffix rule. E.g.
                // A_OFF and B, with B of type BOOL, send 0 and 1.
                EpsnetClient client = new EpsnetClient();
                client.loadExportPub();

                BaseDevice.SceneDevice sceneDevice = (BaseDevice.SceneDevice) device;
                String[] addresses = sceneDevice.addresses.split(",");

                String[] values = new String[addresses.length];
                for (int i = 0; i < addresses.length; i++) {
                    String type = client.Type(addresses[i]);
                    if (!TextUtils.isEmpty(type)) {
                        if (addresses[i].endsWith("_OFF")) {
                            values[i] = "0";
                        } else {
                            values[i] = type.equalsIgnoreCase("BOOL") ? "1" : "100";
                        }

                    } else {
                        values[i] = addresses[i].endsWith("_OFF") ? "0" : "100";
                    }
                }

                service.sendEpsnet(addresses, values);

                // A scene with a non-empty script path also asks the service to run that script,
                // after the values are sent.
                String absPath = sceneDevice.abs_path;
                if (absPath != null && absPath.length() != 0) {
                    service.justSend("runScript", absPath);
                }
                break;
            }

            case iSceneRele: {
                // iSceneRele writes 100 to its single write address unless it is read-only.
                if (((BaseDevice.EpsnetDevice) device).readOnly == true) {
                    return 3;
                }
                String[] addresses = new String[]{((BaseDevice.ISceneRele) device).writeAdress};
                String[] values = new String[]{"100"};
                service.sendEpsnet(addresses, values);

                break;
            }

            case twoState:
                // twoState only logs its program and returns 2, so the flip plays without anything
                // being written.
                Log.i("TWO", "responseDeviceClick: " + ((BaseDevice.TwoState) device).program);
                break;
            // meter and thermalsMeteo write nothing and return 1, so no animation plays.
            case meter:
            case thermalsMeteo:
                return 1;

            // These types send nothing here; responseNonEpsnetDeviceClick handles them, and the
            // return 2 below lets the flip run and start the intent it queues.
            case climms:
            case camera:
            case cameras:
            case miele:
            case alarm:
            case zone:
            case menu:
            case energy:
            case allOn:
            case sip:
            case eLanIR:
            case giom:
            case misol:
                break;

            case rfDevice:

                BaseDevice.RFDevice rfDevice = (BaseDevice.RFDevice) device;

                // RF scenes are run by their eID; other RF devices get an action map sent with
                // RFputAction.
                if (rfDevice.type.equals("scene")) {
                    service.justSend("RFputScene", rfDevice.eID);
                } else {
                    // The map carries the new value: for on, the inverse of on; for brightness, 0
                    // when on, else 255 for rgb light or 100; for roll up, a roll down or roll up
                    // key with an empty value, chosen by on.
                    Map<String, Object> mapa = new HashMap<>();
                    if (rfDevice.firstAction.equals("on")) {
                        mapa.put(rfDevice.firstAction, !rfDevice.on);
                    } else if (rfDevice.firstAction.equals("brightness")) {
                        if (rfDevice.type.equals("rgb light")) {
                            if (rfDevice.RGBColors == null || rfDevice.RGBColors.equals("")) //divny rf světlo
                                return 2;
                            // The stored colours are sent together with the brightness, split from
                            // their r,g,b text.
                            mapa.put(rfDevice.firstAction, rfDevice.on ? 0 : 255);
                            String[] colors = rfDevice.RGBColors.split(",");
                            mapa.put("red", Integer.valueOf(colors[0]));
                            mapa.put("green", Integer.valueOf(colors[1]));
                            mapa.put("blue", Integer.valueOf(colors[2]));
                        } else {
                            mapa.put(rfDevice.firstAction, rfDevice.on ? 0 : 100);
                        }
                    } else if (rfDevice.firstAction.equals("roll up")) {
                        mapa.put(rfDevice.on ? "roll down" : "roll up", "");
                    }

                    service.justSend("RFputAction", rfDevice.eID, mapa);
                }
                // RF devices return 2 whether a scene or an action was sent.
                return 2;

            default:
                // Plain bus devices: BOOL types write 1 or 0 according to on; other types save
                // state in oldState when switching off and write it back when switching on, so the
                // value restored is the last one seen before switching off.
                BaseDevice.EpsnetDevice epsnetDevice = (BaseDevice.EpsnetDevice) device;
                if (epsnetDevice.readOnly == true) {
                    return 3;
                }

                if (epsnetDevice.type.equals("BOOL")) {
                    if (epsnetDevice.on) {
                        String[] addresses = {epsnetDevice.adress};
                        String[] values = new String[]{"0"};
                        service.sendEpsnet(addresses, values);
                    } else {
                        String[] addresses = {epsnetDevice.adress};
                        String[] values = new String[]{"1"};
                        service.sendEpsnet(addresses, values);
                    }
                } else {
                    if (epsnetDevice.on) {
                        epsnetDevice.oldState = epsnetDevice.state;

                        String[] addresses = {epsnetDevice.adress};
                        String[] values = new String[]{"0"};
                        service.sendEpsnet(addresses, values);
                    } else {
                        String[] addresses = {epsnetDevice.adress};
                        String[] values = new String[]{"" + epsnetDevice.oldState};
                        service.sendEpsnet(addresses, values);
                    }

                }
                break;
        }
        // Every branch that does not return earlier ends with 2, the flip animation.
        return 2;
    }

    /**
     * Lets the room switch fragment pause or resume updates through
     * FragItemSwitch.DataUpdateListener.
     */
    @Override
    public void dataUpdate(boolean flag) {
        notUpdate = flag;
    }

    /**
     * Called when another room is picked: notes whether it is the same room as before, clears the
     * unlock flag on a real change, and then either shows the password dialog with an empty list
     * or rebuilds the tiles with fresh service device lists. Without a service the room is stored
     * but nothing is built.
     */
    @Override
    public void onItemChanged(Object data) {
        actualRoom = (RoomMeta.Room) data;
        if (connectionManager != null) {
            if (actualRoom != null) {
                if (previousRoom != null) {
                    if (previousRoom.id == actualRoom.id) {
                        sameRoom = true;
                    } else {
                        sameRoom = false;
                        isUnlocked = false;
                    }
                }
                // locked is compared as a Boolean here, so a null value counts as unlocked.
                if (actualRoom.locked != null && actualRoom.locked == true && !actualRoom.isUnlocked) {
                    if (getSupportFragmentManager().findFragmentByTag("lockDialog") != null)
                        ((FragLockRoomDialog) getSupportFragmentManager().findFragmentByTag("lockDialog")).dismiss();
                    showLockedRoomDialog(actualRoom, getSupportFragmentManager());
                    lv.setAdapter(null);
                } else {
                    prepareDevices(true, actualRoom);
                }
            } else {
                lv.setAdapter(null);
            }
        } else if (actualRoom == null) {
            lv.setAdapter(null);
        }

        // previousRoom is updated even when the new room is null or the service is missing.
        previousRoom = actualRoom;
    }


    /**
     * VIEW PAGER CHANGE LISTENER  ******************************************************************
     */

    @Override
    public void onPageScrollStateChanged(int state) {
        Log.e("onPageScrollStateChange", "onPageScrollStateChange");
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,    int positionOffsetPixels) {
        Log.e("onPageScrolled", "onPageScrolled");
    }

    /**
     * Pager page changes are passed on to the room switch fragment's refresh with the page
     * position; the other two pager callbacks only log.
     */
    @Override
    public void onPageSelected(int position) {
        Log.e("onPageSelected", "onPageSelected");
        FragItemSwitch fragItemSwitch = (FragItemSwitch) getSupportFragmentManager().findFragmentById(R.id.roomSwitch);
        fragItemSwitch.refresh(position);
    }


    /**
     * reaguje na kliknuti na neepsnetove prvky (miele, climms,atd..)
     */

    private void responseNonEpsnetDeviceClick(BaseDevice device) {
        // Second step of a tap for tiles that are not plain bus devices: most queue an intent that
        // animListener starts once the flip ends, and climate units send a power toggle. Plain bus
        // devices fall into the empty default.
        switch (device.deviceType) {
            case giom:
                startActivityQueue.add(new Intent(ActivityMain.this, ActivityGiom.class));
                break;
            case climms:
                // Each climate unit type, picked from climm.type, uses its own property name and
                // value form. The current isOn, filled by listClimm, decides the direction, except
                // one type that sends 1 to powerOnOff every time and one that sends the numbers 0
                // or 1.
                BaseDevice.ClimmDevice climmDevice = (BaseDevice.ClimmDevice) device;
                if (climmDevice.climm.type.equals("Intesis")) {
                    connectionManager.justSend("setValue", climmDevice.name, "onoff", ((BaseDevice.ClimmDevice) device).isOn ? "off" : "on");

                } else if (climmDevice.climm.type.equals("Air")) {
                    connectionManager.justSend("setValue", climmDevice.name, "powerOnOff", "1");
                } else if (climmDevice.climm.type.equals("lg_pi485") || climmDevice.climm.type.startsWith("atrea_Duplex_180")) {
                    connectionManager.justSend("setValue", climmDevice.name, "power", !(((BaseDevice.ClimmDevice) device).isOn));
                } else if (climmDevice.climm.type.startsWith("atrea_Duplex_EC_RD5")) {
                    if (climmDevice.isOn) {
                        connectionManager.justSend("setValue", climmDevice.name, "mode", "off");
                    } else {
                        connectionManager.justSend("setValue", climmDevice.name, "mode", "ventilation");
                    }
                    ((BaseDevice.ClimmDevice) device).climmMode = BaseDevice.ClimmDevice.ClimmMode.values()[0];
                } else if (climmDevice.climm.type.startsWith("mitsubishi")) {
                    if (climmDevice.isOn) {
                        connectionManager.justSend("setValue", climmDevice.name, "power", "off");
                    } else {
                        connectionManager.justSend("setValue", climmDevice.name, "power", "on");
                    }
                } else if (climmDevice.climm.type.equals("daikin")) {
                    if (climmDevice.isOn) {
                        connectionManager.justSend("setValue", climmDevice.name, "power", "off");
                    } else {
                        connectionManager.justSend("setValue", climmDevice.name, "power", "on");
                    }
                } else if (climmDevice.climm.type.equals("Universal")) {
                    connectionManager.justSend("setValue", climmDevice.name, "on/off", (((BaseDevice.ClimmDevice) device).isOn) ? 0 : 1);
                } else {
                    connectionManager.justSend("setValue", climmDevice.name, "OperationStatus", ((BaseDevice.ClimmDevice) device).isOn ? "OFF" : "ON");
                }
                break;
            case miele:
                // The appliance tile opens the room detail screen on the appliance section, or
                // shows a toast when the feature is disabled.
                if (!OverviewGrup.isMieleEnabled()) {
                    Toast.makeText(ActivityMain.this, R.string.mieleNotEnabled, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(ActivityMain.this, ActivityRoomDetail.class);
                intent.putExtra("menu", ReducedDeviceType.miele.ordinal());
                intent.putExtra("actualRoom", JsonClient.serializeGson(actualRoom));
                startActivityQueue.add(intent);
                break;
            case camera:
            case cameras:
                // Camera tiles carry the ids of the cameras the camera screen should show.
                intent = new Intent(ActivityMain.this, ActivityCamera.class);
                intent.putExtra("cameraIds", ((CameraDeviceMeta.CameraDevice) device).cameraIds);
                startActivityQueue.add(intent);
                break;
            case zone:
                //zone
                intent = new Intent(ActivityMain.this, ActivityMultimedia.class);
                // The multimedia screen opens on the current room's zones.
                intent.putExtra("roomId", actualRoom.id);
                intent.putExtra("zoneStart", true);
                startActivityQueue.add(intent);
                break;
            case menu:
                //preferences
                startActivityQueue.add(new Intent(ActivityMain.this, ActivityPreferences.class));
                break;
            case energy:
                //energie
                startActivityQueue.add(new Intent(ActivityMain.this, ActivityEnergy.class));
                break;
            case sip:
                //sip
                startActivityQueue.add(new Intent(ActivityMain.this, ActivitySipList.class));
                break;
            case allOn:
                //allOn
                startActivityQueue.add(new Intent(ActivityMain.this, ActivityAllOn.class));
                break;

            case eLanIR:
                //eLanIR
                startActivityQueue.add(new Intent(ActivityMain.this, ActivityElanIr.class));
                break;
            default:
        }
    }


    /**
     * Appliance updates: result maps appliance keys to property maps. Each appliance gets a name,
     * actions, a detail text and a state; the loop stops at the first one that is on or running,
     * and only that yes or no reaches the tile.
     */
    @Override
    public void onDataReceived(Object data) {
        if (notUpdate || devices == null) {
            return;
        }
        HashMap<String, HashMap<String, Object>> result = (HashMap<String, HashMap<String, Object>>) data;
        ArrayList<String> somethingIsRunning = new ArrayList<>();

        Iterator it = result.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            String key = (String) pair.getKey();

            // A record is built from the key, and its properties are then looked up again by the
            // id the record holds.
            MieleSpotrebic mieleSpotrebic = new MieleSpotrebic(key);


            HashMap<String, Object> values = result.get(mieleSpotrebic.id);
            StringBuilder builder = new StringBuilder();


            // Name and actions are removed so the property loop below skips them; this changes the
            // received map itself.
            if (values.containsKey("Name")) {
                mieleSpotrebic.name = (String) values.get("Name");
                values.remove("Name");
            }

            if (values.containsKey("actions")) {
                HashMap actions = (HashMap) values.get("actions");
                mieleSpotrebic.action = FragItemMiele.getMieleAction(actions);

                values.remove("actions");
            }

            Set<Map.Entry<String, Object>> set = values.entrySet();
            for (Map.Entry<String, Object> entry : set) {
                String propName = entry.getKey();
                String propValue = (String) entry.getValue();
                // Values containing a dash and empty values are left out; the others become lines
                // such as State - On followed by a newline.
                if (propValue.contains("-")) {
                } else if (propValue.length() > 0) {
                    builder.append(propName).append(" - ").append(propValue).append("\n");
                }
            }

            mieleSpotrebic.detail = builder.toString();


            // A stop or off action means the appliance is running, and no actions at all means
            // off. A detail line Status - On or State - On then gives on unless running was set;
            // any state still unset defaults to off.
            if (mieleSpotrebic.action != null && mieleSpotrebic.action.length != 0) {
                for (MieleAction action : mieleSpotrebic.action) {
                    if (action.type == MieleSpotrebic.ActionType.stop || action.type == MieleSpotrebic.ActionType.off) {
                        mieleSpotrebic.state = MieleSpotrebic.MieleState.running;
                    }
                }
            } else {
                mieleSpotrebic.state = MieleSpotrebic.MieleState.off;
            }

            if (mieleSpotrebic.detail.contains("Status - On") || mieleSpotrebic.detail.contains("State - On")) {
                if (mieleSpotrebic.state == null || mieleSpotrebic.state != MieleSpotrebic.MieleState.running) {
                    mieleSpotrebic.state = MieleSpotrebic.MieleState.on;
                }
            }

            if (mieleSpotrebic.state == null) {
                mieleSpotrebic.state = MieleSpotrebic.MieleState.off;
            }


            // One active appliance is enough, so the loop exits at the first.
            if (mieleSpotrebic.state == MieleSpotrebic.MieleState.on || mieleSpotrebic.state == MieleSpotrebic.MieleState.running) {
                somethingIsRunning.add("");
                break;
            }
        }

        // The tile gets true when the appliance that ended the loop was on or running.
        listMiele(somethingIsRunning.size() != 0);

        // Tiles are changed on the calling thread under myLock, and only the redraw is posted to
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deviceAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClimmStateReceived(HashMap<String, HashMap<String, Object>> myClimms) {
        // A null map, paused updates or no tiles yet all drop this update.
        if (myClimms == null || notUpdate || devices == null) {
            return;
        }
        listClimm(myClimms);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deviceAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onEspnetReceived(HashMap<String, String> resultMap) {
        // No tiles yet (a locked room, or a direct read answered before prepareDevices ran).
        if (notUpdate || devices == null) {
            return;
        }
        listEpsnet(resultMap);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deviceAdapter.notifyDataSetChanged();
            }
        });
    }

    private void listMiele(boolean somethingIsRunning) {
        synchronized (myLock) {

            // Walks the rows in order; a list without an appliance tile is left unchanged.
            for (Tile tile : devices) {
                Tile.HalfTile halfTile = (Tile.HalfTile) tile;

                // Only the first Miele tile is updated. A trailing half tile may have no right device.
                if (halfTile.deviceLeft.deviceType == DeviceType.miele) {
                    ((BaseDevice.MieleDevice) halfTile.deviceLeft).isOn = somethingIsRunning;
                    return;
                } else if (halfTile.deviceRight != null && halfTile.deviceRight.deviceType == DeviceType.miele) {
                    ((BaseDevice.MieleDevice) halfTile.deviceRight).isOn = somethingIsRunning;
                    return;
                }
            }
        }
    }

    /**
     * Copies climate unit state into the tiles: for each climate device in either slot, the map
     * entry under the device's name is read according to climm.type, giving isOn and a mode field.
     */
    private void listClimm(HashMap<String, HashMap<String, Object>> myClimms) {
        synchronized (myLock) {
            for (Tile tile : devices) {
                Tile.HalfTile halfTile = (Tile.HalfTile) tile;

                if (halfTile.deviceLeft.deviceType == DeviceType.climms) {
                    BaseDevice.ClimmDevice device = (BaseDevice.ClimmDevice) halfTile.deviceLeft;
                    // One type takes isOn from onoff equal to on, and a missing onoff counts as
                    // off.
                    if (device.climm.type.equals("Intesis")) {

                        if (myClimms.get(device.name).containsKey("onoff")) {
                            device.isOn = myClimms.get(device.name).get("onoff").equals("on");
                        } else {
                            device.isOn = false;
                        }

                    } else if (device.climm.type.equals("Air")) {
                        if (myClimms.get(device.name).get("recuperation on/off").equals("1")) {
                            device.isOn = true;
                        } else {
                            device.isOn = false;
                        }
                        device.climmMode = BaseDevice.ClimmDevice.ClimmMode.values()[2];
                    } else if (device.climm.type.startsWith("atrea_Duplex_180")) {
                        // power is compared with the Integer 0, so only a numeric zero reads as
                        // off; these types then get a fixed climmMode.
                        if (myClimms.get(device.name).get("power").equals(0)) {
                            device.isOn = false;
                        } else {
                            device.isOn = true;
                        }
                        device.climmMode = BaseDevice.ClimmDevice.ClimmMode.values()[2];
                    } else if (device.climm.type.startsWith("atrea_Duplex_EC_RD5")) {
                        if (myClimms.get(device.name).get("power").equals(0)) {
                            device.isOn = false;
                        } else {
                            device.isOn = true;
                        }
                        device.climmMode = BaseDevice.ClimmDevice.ClimmMode.values()[0];
                    } else if (device.climm.type.equals("mitsubishi")) {
                        if (myClimms.get(device.name).get("power").equals("off")) {
                            device.isOn = false;
                        } else {
                            device.isOn = true;
                        }

                        // mode text is compared with the names of the enum constants, and anything
                        // that matches none of them maps to auto.
                        if (((String) myClimms.get(device.name).get("mode")).equals(BaseDevice.ClimmDevice.ClimmModeMitsubishi.cooling.toString())) {
                            device.climmModeMitsubishi = BaseDevice.ClimmDevice.ClimmModeMitsubishi.cooling;
                        } else if (((String) myClimms.get(device.name).get("mode")).equals(BaseDevice.ClimmDevice.ClimmModeMitsubishi.dry.toString())) {
                            device.climmModeMitsubishi = BaseDevice.ClimmDevice.ClimmModeMitsubishi.dry;
                        } else if (((String) myClimms.get(device.name).get("mode")).equals(BaseDevice.ClimmDevice.ClimmModeMitsubishi.ventilation.toString())) {
                            device.climmModeMitsubishi = BaseDevice.ClimmDevice.ClimmModeMitsubishi.ventilation;
                        } else if (((String) myClimms.get(device.name).get("mode")).equals(BaseDevice.ClimmDevice.ClimmModeMitsubishi.heating.toString())) {
                            device.climmModeMitsubishi = BaseDevice.ClimmDevice.ClimmModeMitsubishi.heating;
                        } else {
                            device.climmModeMitsubishi = BaseDevice.ClimmDevice.ClimmModeMitsubishi.auto;
                        }


                    } else if (device.climm.type.startsWith("daikin")) {
                        if (myClimms.get(device.name).get("power").equals("off")) {
                            device.isOn = false;
                        } else {
                            device.isOn = true;
                        }

                        if (((String) myClimms.get(device.name).get("mode")).equals(BaseDevice.ClimmDevice.ClimmModeDaikin.cooling.toString())) {
                            device.climmModeDaikin = BaseDevice.ClimmDevice.ClimmModeDaikin.cooling;
                        } else if (((String) myClimms.get(device.name).get("mode")).equals(BaseDevice.ClimmDevice.ClimmModeDaikin.dry.toString())) {
                            device.climmModeDaikin = BaseDevice.ClimmDevice.ClimmModeDaikin.dry;
                        } else if (((String) myClimms.get(device.name).get("mode")).equals(BaseDevice.ClimmDevice.ClimmModeDaikin.ventilation.toString())) {
                            device.climmModeDaikin = BaseDevice.ClimmDevice.ClimmModeDaikin.ventilation;
                        } else if (((String) myClimms.get(device.name).get("mode")).equals(BaseDevice.ClimmDevice.ClimmModeDaikin.heating.toString())) {
                            device.climmModeDaikin = BaseDevice.ClimmDevice.ClimmModeDaikin.heating;
                        } else {
                            device.climmModeDaikin = BaseDevice.ClimmDevice.ClimmModeDaikin.auto;
                        }


                    } else if (device.climm.type.equals("lg_pi485")) {
                        // power is cast to boolean and mode is used as an index into
                        // ClimmMode.values(); any exception, such as a missing key or an index out
                        // of range, gives off and auto.
                        try {
                            device.isOn = (boolean) myClimms.get(device.name).get("power");
                            device.climmMode = BaseDevice.ClimmDevice.ClimmMode.values()[(int) myClimms.get(device.name).get("mode")];
                        } catch (Exception e) {
                            device.isOn = false;
                            device.climmMode = BaseDevice.ClimmDevice.ClimmMode.auto;
                        }
                    } else if (device.climm.type.equals("Universal")) {
                        if (myClimms.get(device.name).get("on/off").equals("0")) {
                            device.isOn = false;
                        } else {
                            device.isOn = true;
                        }

                        // cooling equal to 1 gives klimatizace; otherwise heating equal to 1 gives
                        // topeni, and anything else klimatizace.
                        if (myClimms.get(device.name).get("cooling").equals("1")) {
                            device.climmMode = BaseDevice.ClimmDevice.ClimmMode.klimatizace;
                        } else {
                            if (myClimms.get(device.name).get("heating").equals("1")) {
                                device.climmMode = BaseDevice.ClimmDevice.ClimmMode.topeni;
                            } else {
                                device.climmMode = BaseDevice.ClimmDevice.ClimmMode.klimatizace;
                            }
                        }
                    } else {

                        // The remaining types use OperationStatus ON for isOn, and OperationMode
                        // names Cool, Dry, Fan and Heat mapped to klimatizace, odvlhceni,
                        // ventilace and topeni, with anything else giving auto.
                        device.isOn = ((String) myClimms.get(device.name).get("OperationStatus")).equals("ON");
                        if (((String) myClimms.get(device.name).get("OperationMode")).equals(BaseDevice.ClimmDevice.CoolmasterMode.Cool.toString())) {
                            device.climmMode = BaseDevice.ClimmDevice.ClimmMode.klimatizace;
                        } else if (((String) myClimms.get(device.name).get("OperationMode")).equals(BaseDevice.ClimmDevice.CoolmasterMode.Dry.toString())) {
                            device.climmMode = BaseDevice.ClimmDevice.ClimmMode.odvlhceni;
                        } else if (((String) myClimms.get(device.name).get("OperationMode")).equals(BaseDevice.ClimmDevice.CoolmasterMode.Fan.toString())) {
                            device.climmMode = BaseDevice.ClimmDevice.ClimmMode.ventilace;
                        } else if (((String) myClimms.get(device.name).get("OperationMode")).equals(BaseDevice.ClimmDevice.CoolmasterMode.Heat.toString())) {
                            device.climmMode = BaseDevice.ClimmDevice.ClimmMode.topeni;
                        } else {
                            device.climmMode = BaseDevice.ClimmDevice.ClimmMode.auto;
                        }
                    }
                }

                // The right slot gets the same mapping; it may be null in the last row.
                if (halfTile.deviceRight != null && halfTile.deviceRight.deviceType == DeviceType.climms) {
                    BaseDevice.ClimmDevice device = (BaseDevice.ClimmDevice) halfTile.deviceRight;
                    if (device.climm.type.equals("Intesis")) {

                        if (myClimms.get(device.name).containsKey("onoff")) {
                            device.isOn = myClimms.get(device.name).get("onoff").equals("on");
                        } else {
                            device.isOn = false;
                        }
                    } else if (device.climm.type.equals("Air")) {
                        if (myClimms.get(device.name).get("recuperation on/off").equals("1")) {
                            device.isOn = true;
                        } else {
                            device.isOn = false;
                        }
                        device.climmMode = BaseDevice.ClimmDevice.ClimmMode.values()[2];
                    } else if (device.climm.type.startsWith("atrea_Duplex_180")) {
                        if (myClimms.get(device.name).get("power").equals(0)) {
                            device.isOn = false;
                        } else {
                            device.isOn = true;
                        }
                        device.climmMode = BaseDevice.ClimmDevice.ClimmMode.values()[2];
                    } else if (device.climm.type.startsWith("atrea_Duplex_EC_RD5")) {
                        if (myClimms.get(device.name).get("power").equals(0)) {
                            device.isOn = false;
                        } else {
                            device.isOn = true;
                        }
                        device.climmMode = BaseDevice.ClimmDevice.ClimmMode.values()[0];
                    } else if (device.climm.type.equals("mitsubishi")) {
                        if (myClimms.get(device.name).get("power").equals("off")) {
                            device.isOn = false;
                        } else {
                            device.isOn = true;
                        }

                        if (((String) myClimms.get(device.name).get("mode")).equals(BaseDevice.ClimmDevice.ClimmModeMitsubishi.cooling.toString())) {
                            device.climmModeMitsubishi = BaseDevice.ClimmDevice.ClimmModeMitsubishi.cooling;
                        } else if (((String) myClimms.get(device.name).get("mode")).equals(BaseDevice.ClimmDevice.ClimmModeMitsubishi.dry.toString())) {
                            device.climmModeMitsubishi = BaseDevice.ClimmDevice.ClimmModeMitsubishi.dry;
                        } else if (((String) myClimms.get(device.name).get("mode")).equals(BaseDevice.ClimmDevice.ClimmModeMitsubishi.ventilation.toString())) {
                            device.climmModeMitsubishi = BaseDevice.ClimmDevice.ClimmModeMitsubishi.ventilation;
                        } else if (((String) myClimms.get(device.name).get("mode")).equals(BaseDevice.ClimmDevice.ClimmModeMitsubishi.heating.toString())) {
                            device.climmModeMitsubishi = BaseDevice.ClimmDevice.ClimmModeMitsubishi.heating;
                        } else {
                            device.climmModeMitsubishi = BaseDevice.ClimmDevice.ClimmModeMitsubishi.auto;
                        }


                    } else if (device.climm.type.startsWith("daikin")) {
                        if (myClimms.get(device.name).get("power").equals("off")) {
                            device.isOn = false;
                        } else {
                            device.isOn = true;
                        }

                        if (((String) myClimms.get(device.name).get("mode")).equals(BaseDevice.ClimmDevice.ClimmModeDaikin.cooling.toString())) {
                            device.climmModeDaikin = BaseDevice.ClimmDevice.ClimmModeDaikin.cooling;
                        } else if (((String) myClimms.get(device.name).get("mode")).equals(BaseDevice.ClimmDevice.ClimmModeDaikin.dry.toString())) {
                            device.climmModeDaikin = BaseDevice.ClimmDevice.ClimmModeDaikin.dry;
                        } else if (((String) myClimms.get(device.name).get("mode")).equals(BaseDevice.ClimmDevice.ClimmModeDaikin.ventilation.toString())) {
                            device.climmModeDaikin = BaseDevice.ClimmDevice.ClimmModeDaikin.ventilation;
                        } else if (((String) myClimms.get(device.name).get("mode")).equals(BaseDevice.ClimmDevice.ClimmModeDaikin.heating.toString())) {
                            device.climmModeDaikin = BaseDevice.ClimmDevice.ClimmModeDaikin.heating;
                        } else {
                            device.climmModeDaikin = BaseDevice.ClimmDevice.ClimmModeDaikin.auto;
                        }


                    } else if (device.climm.type.equals("lg_pi485")) {
                        try {
                            device.isOn = (boolean) myClimms.get(device.name).get("power");
                            device.climmMode = BaseDevice.ClimmDevice.ClimmMode.values()[(int) myClimms.get(device.name).get("mode")];
                        } catch (Exception e) {
                            device.isOn = false;
                            device.climmMode = BaseDevice.ClimmDevice.ClimmMode.auto;
                        }
                    } else if (device.climm.type.equals("Universal")) {
                        if (myClimms.get(device.name).get("on/off").equals("0")) {
                            device.isOn = false;
                        } else {
                            device.isOn = true;
                        }

                        if (myClimms.get(device.name).get("cooling").equals("1")) {
                            device.climmMode = BaseDevice.ClimmDevice.ClimmMode.klimatizace;
                        } else {
                            if (myClimms.get(device.name).get("heating").equals("1")) {
                                device.climmMode = BaseDevice.ClimmDevice.ClimmMode.topeni;
                            } else {
                                device.climmMode = BaseDevice.ClimmDevice.ClimmMode.klimatizace;
                            }
                        }
                    } else {

                        device.isOn = ((String) myClimms.get(device.name).get("OperationStatus")).equals("ON");
                        if (((String) myClimms.get(device.name).get("OperationMode")).equals(BaseDevice.ClimmDevice.CoolmasterMode.Cool.toString())) {
                            device.climmMode = BaseDevice.ClimmDevice.ClimmMode.klimatizace;
                        } else if (((String) myClimms.get(device.name).get("OperationMode")).equals(BaseDevice.ClimmDevice.CoolmasterMode.Dry.toString())) {
                            device.climmMode = BaseDevice.ClimmDevice.ClimmMode.odvlhceni;
                        } else if (((String) myClimms.get(device.name).get("OperationMode")).equals(BaseDevice.ClimmDevice.CoolmasterMode.Fan.toString())) {
                            device.climmMode = BaseDevice.ClimmDevice.ClimmMode.ventilace;
                        } else if (((String) myClimms.get(device.name).get("OperationMode")).equals(BaseDevice.ClimmDevice.CoolmasterMode.Heat.toString())) {
                            device.climmMode = BaseDevice.ClimmDevice.ClimmMode.topeni;
                        } else {
                            device.climmMode = BaseDevice.ClimmDevice.ClimmMode.auto;
                        }
                    }
                }
            }
        }
    }


    /**
     * Runs refreshDevice on both slots of every row under myLock; the null right slot of a
     * trailing row is skipped inside refreshDevice.
     */
    private void listEpsnet(HashMap<String, String> resultMap) {
        synchronized (myLock) {
            for (Tile tile : devices) {
                Tile.HalfTile halfTile = (Tile.HalfTile) tile;

                refreshDevice(halfTile.deviceLeft, resultMap);
                refreshDevice(halfTile.deviceRight, resultMap);
            }
        }
    }

    /**
     * Turns the best speech result into on/off taps: each word after a switch word names a device
     * and takes that word's state. E.g. zapni svetlo a vypni radio gives svetlo on and radio off;
     * words before the first switch word are ignored.
     */
    @Override
    public void voiceCommandsReceived(List<String> resultsList) {

        if (resultsList.size() == 0) {
            return;
        }

        //prvni vysledek pokud neco rozezna tak dej ten nejlepsi vysledek muzes zmenit resultsList.get($CISLO)
        Log.e(null, resultsList.get(0));
        // The phrase is split on single spaces, so each word is matched on its own and a device
        // name must be one word.
        String[] args = resultsList.get(0).split(" ");

        //alespon dve slova  (vypni kuchyn)
        if (args.length < 2) {
            return;
        }

        //nastaveni stavu - (1 = zapnout) (0 = vypnout)
        //pokud neco program nerozezna necha to     (-1)
        int state = -1;

        //vysledek
        ArrayList<VoiceCommand> commands = new ArrayList<>();

        //hlavni parsovaci cyklus
        for (int i = 0; i < args.length; i++) {
            String command = args[i];

            //prepinac ( zapnout, zapni ...  nebo   vypnout, vypni.... )
            if (command.equalsIgnoreCase("zapnout") || command.equalsIgnoreCase("zapni")) {
                state = 1;
                continue;
            } else if (command.equalsIgnoreCase("vypnout") || command.equalsIgnoreCase("vypni")) {
                state = 0;
                continue;
            } else if (command.equals("a")) {//preskoc
                continue;
            }

            if (state != -1) {//cokoliv co rozezna jako neco jineho tak to preskaci
                VoiceCommand command1 = new VoiceCommand();
                command1.device = args[i];
                command1.state = state == 1;
                commands.add(command1);
            }
        }

        //vubec jsem nic nerozeznal
        if (commands.size() == 0) {
            return;
        }

        for (VoiceCommand command : commands) {
            // Matches by exact device name within the current room. Only the first match is used,
            // and only a device with an on/off state (an EpsnetDevice) is switched.
            BaseDevice.Device[] devices = BaseDevice.getEpsnetDevicesByNameAndRoomId(getContentResolver(), command.device, actualRoom.id);
            if (devices == null || devices.length == 0 || !(devices[0] instanceof BaseDevice.EpsnetDevice)) continue;

            ((BaseDevice.EpsnetDevice) devices[0]).on = !command.state;
            // on was set to the opposite of the wanted state so that the toggle in
            // responseDeviceClick lands on it: zapni gives on false, and a BOOL device is then
            // sent 1. The result code is ignored, so no animation plays.
            responseDeviceClick(devices[0], connectionManager);
        }
    }

    /**
     * One parsed phrase: the spoken device name and whether the device should end up on.
     */
    public static class VoiceCommand {
        public String device;
        public boolean state;
    }

    /**
     * Shows the modification dialog with the four timestamps, unless one with the same tag is
     * already showing, so repeated changes do not stack dialogs.
     */
    @Override
    public void OnLastModificationChange(long aDate, long dDate, long pDate, long uDate) {
        if (getSupportFragmentManager().findFragmentByTag("lastModification") != null) {
            return;
        }
        LastModificationDialog.instance(aDate, dDate, pDate, uDate).show(getSupportFragmentManager(), "lastModification");
    }

    /**
     * Reacts to send/get results by method code: 24 and 27 with a result are only logged, and 150
     * restarts this screen, through recreate on API 11 and later, or otherwise by finishing and
     * relaunching its own intent without transition animations.
     */
    @Override
    @SuppressLint("NewApi")
    public void onGet(Object result, int nameOfMethod) {

        if (nameOfMethod == 24 && result != null) {
            Log.d("onGET", result.toString());
        }

        if (nameOfMethod == 27 && result != null) {
            Log.d("onGET", result.toString());
        }

        if (nameOfMethod == 150) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                recreate();
                return;
            }
            Intent intent = getIntent();
            overridePendingTransition(0, 0);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();
            overridePendingTransition(0, 0);
            startActivity(intent);

        }
    }

    /**
     * RF answers are applied to both slots of every row under myLock; unlike the bus callbacks,
     * this one does not check notUpdate.
     */
    @Override
    public void onRFReceived(HashMap<String, Object> result) {
        // No tiles yet: an RF answer that came before prepareDevices ran.
        if (devices == null) return;
        synchronized (myLock) {
            for (Tile tile : devices) {
                Tile.HalfTile halfTile = (Tile.HalfTile) tile;

                refreshRFDevice(halfTile.deviceLeft, result);
                refreshRFDevice(halfTile.deviceRight, result);
            }
        }
    }

    /**
     * Updates an RF device from the map entry under its eID. The first key found among on,
     * brightness and roll up decides the update, and an entry with none of them is only logged.
     */
    public static void refreshRFDevice(BaseDevice device, HashMap<String, Object> resultMap) {
        if (device == null) {
            return;
        }

        if (device.deviceType.equals(DeviceType.rfDevice)) {
            BaseDevice.RFDevice rfDevice = (BaseDevice.RFDevice) device;
            if (resultMap.containsKey(rfDevice.eID)) {
                HashMap<String, Object> resultMapDevice = (HashMap<String, Object>) resultMap.get(rfDevice.eID);
                if (resultMapDevice.containsKey("on")) {
                    rfDevice.on = (boolean) resultMapDevice.get("on");
                } else if (resultMapDevice.containsKey("brightness")) {
                    // Brightness above 0 means on; state and oldState both take the rounded
                    // brightness, and an rgb light stores its colours as r,g,b text in RGBColors,
                    // which the tap handler sends back.
                    if ((int) resultMapDevice.get("brightness") > 0) {
                        rfDevice.on = true;
                    } else {
                        rfDevice.on = false;
                    }
                    rfDevice.state = formatValue(String.valueOf(resultMapDevice.get("brightness")));

                    if (rfDevice.type.equals("rgb light")) {
                        rfDevice.RGBColors = resultMapDevice.get("red") + "," + resultMapDevice.get("green") + "," + resultMapDevice.get("blue");
                    }
                    rfDevice.oldState = rfDevice.state;
                } else if (resultMapDevice.containsKey("roll up")) {
                    rfDevice.on = (Boolean) resultMapDevice.get("roll up");
                } else {
                    Log.e("" + String.valueOf(resultMapDevice.getClass()), "" + resultMapDevice);
                }
            }
        }
    }

    /**
     * Connection errors and default presets are ignored by this screen.
     */
    @Override
    public void onConnectionError(final String errorMsg) {

    }


    @Override
    public void onDefaultPreset(final ReducedDeviceType deviceType) {
    }

    /**
     * The LinphoneCoreListener callbacks from here on are there because the interface requires
     * them: callState only logs, fileTransferSend returns 0 and the others are empty.
     */
    @Override
    public void authInfoRequested(LinphoneCore lc, String realm, String username, String Domain) {

    }

    @Override
    public void authenticationRequested(LinphoneCore core, LinphoneAuthInfo authInfo, LinphoneCore.AuthMethod method) {

    }

    @Override
    public void callState(LinphoneCore core, LinphoneCall call, LinphoneCall.State state, String message) {
        Log.e("StateMain", state.toString());
    }

    @Override
    public void show(LinphoneCore lc) {

    }

    @Override
    public void callStatsUpdated(LinphoneCore lc, LinphoneCall call, LinphoneCallStats stats) {

    }

    @Override
    public void callEncryptionChanged(LinphoneCore lc, LinphoneCall call, boolean encrypted, String authenticationToken) {

    }

    @Override
    public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String smessage) {

    }

    @Override
    public void newSubscriptionRequest(LinphoneCore lc, LinphoneFriend lf, String url) {

    }

    @Override
    public void notifyPresenceReceived(LinphoneCore lc, LinphoneFriend lf) {
    }

    @Override
    public void notifyReceived(LinphoneCore lc, LinphoneCall call, LinphoneAddress from, byte[] event) {

    }

    @Override
    public void notifyReceived(LinphoneCore lc, LinphoneEvent ev, String eventName, LinphoneContent linphoneContent) {

    }

    @Override
    public void transferState(LinphoneCore lc, LinphoneCall transfered, LinphoneCall.State newCallState) {

    }

    @Override
    public void infoReceived(LinphoneCore lc, LinphoneCall call, LinphoneInfoMessage info) {

    }

    @Override
    public void subscriptionStateChanged(LinphoneCore lc, LinphoneEvent ev, SubscriptionState state) {
    }

    @Override
    public void messageReceived(LinphoneCore lc, LinphoneChatRoom cr, LinphoneChatMessage message) {
    }

    @Override
    public void messageReceivedUnableToDecrypted(LinphoneCore lc, LinphoneChatRoom room, LinphoneChatMessage message) {
    }

    @Override
    public void isComposingReceived(LinphoneCore lc, LinphoneChatRoom cr) {
    }

    @Override
    public void dtmfReceived(LinphoneCore lc, LinphoneCall call, int dtmf) {
    }

    @Override
    public void fileTransferProgressIndication(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, int progress) {
    }

    @Override
    public void fileTransferRecv(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, byte[] buffer, int size) {
    }

    @Override
    public int fileTransferSend(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, ByteBuffer buffer, int size) {
        return 0;
    }

    @Override
    public void globalState(LinphoneCore lc, LinphoneCore.GlobalState state, String message) {
    }

    @Override
    public void displayStatus(LinphoneCore lc, String message) {
    }

    @Override
    public void displayMessage(LinphoneCore lc, String message) {
    }

    @Override
    public void displayWarning(LinphoneCore lc, String message) {
    }

    @Override
    public void uploadProgressIndication(LinphoneCore lc, int offset, int total) {
    }

    @Override
    public void uploadStateChanged(LinphoneCore lc, LinphoneCore.LogCollectionUploadState state, String info) {
    }

    @Override
    public void friendListCreated(LinphoneCore lc, LinphoneFriendList list) {
    }

    @Override
    public void friendListRemoved(LinphoneCore lc, LinphoneFriendList list) {
    }

    @Override
    public void networkReachableChanged(LinphoneCore lc, boolean enable) {
    }

    @Override
    public void publishStateChanged(LinphoneCore lc, LinphoneEvent ev, PublishState state) {
    }

    @Override
    public void configuringStatus(LinphoneCore lc, LinphoneCore.RemoteProvisioningState state, String message) {
    }

    @Override
    public void ecCalibrationStatus(LinphoneCore lc, LinphoneCore.EcCalibratorStatus status, int delay_ms, Object data) {
    }

    /**
     * After the password dialog closes, the room is marked unlocked in memory and in the provider,
     * and its tiles are built with fresh service device lists.
     */
    @Override
    public void onPasswdDialogDismiss() {
        isUnlocked = true;
        actualRoom.isUnlocked = true;
        RoomMeta.updateUnlocked(ITPMApplication.getResolver(), actualRoom);
        prepareDevices(true, actualRoom);
    }


}
