/*
 * Shows the appliances reported by a Miele event listener as an expandable list and sends an
 * appliance's action URL when the user taps one of its controls. Each data event is posted to the
 * UI thread as a MieleRunnable, which clears the shared device list and rebuilds it through
 * parseData, fillSpotrebic, getMieleType, getMieleAction and getMieleState. It then flips the view
 * to the list, creates or refreshes the adapter and sets the menu bar state. The inherited
 * notUpdate flag is set while a finger is down on a control, and the listener drops incoming data
 * while it is set. Every fifth connection error flips the view to its third child.
 */
package cz.dratemex.ihcma.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.common.MieleAction;
import cz.dratemex.ihcma.common.MieleSpotrebic;
import cz.dratemex.ihcma.common.ReducedDeviceType;
import cz.dratemex.ihcma.listeners.MieleListener;
import cz.dratemex.ihcma.network.ConnectionService;
import cz.dratemex.ihcma.network.HTTPost;
import cz.dratemex.ihcma.view.FixFlipper;
import cz.dratemex.ihcma.view.ItemMieleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CopyOfFragItemMiele extends FragItem implements View.OnClickListener, View.OnTouchListener,
        AdapterView.OnItemClickListener {
    private ExpandableListView elv;
    private ItemMieleAdapter deviceAdapter;
    private FixFlipper vf;
    /**
     * Shared by reference with the adapter built in prepareDevices, so it is cleared and refilled
     * in place rather than replaced.
     */
    private ArrayList<Object> mieleDevices = new ArrayList<Object>();
    private int counter = 0;

    private MieleListener mieleListener = new MieleListener() {
        @Override
        public void onDataReceived(Object data) {
            // Data is dropped while a control is being touched and once the fragment is detached,
            // when getActivity() is null.
            if (!notUpdate) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new MieleRunnable(data));
                }
            }
        }

        @Override
        public void onConnectionError(String error) {
            if (!notUpdate && getActivity() != null) {
                // Only this branch resets the counter, so a successful update does not clear it;
                // the fifth, tenth and later errors each switch the view.
                counter++;
                if (counter == 5) {
                    getActivity().runOnUiThread(errorHandler);
                    counter = 0;
                }
            }
        }
    };

    /**
     * Flips to child 2 of the flipper; MieleRunnable flips from child 0 or 2 back to the list at
     * child 1 when data arrives again.
     */
    final Runnable errorHandler = new Runnable() {
        @Override
        public void run() {
            vf.setDisplayedChild(2);
        }
    };

    public static CopyOfFragItemMiele newFragItemMiele() {
        return new CopyOfFragItemMiele();
    }

    @Override
    void onServiceConnected(ConnectionService connectionService) {
        super.onServiceConnected(connectionService);
        // register miele events
        connectionService.registerMieleEvents(mieleListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vf = (FixFlipper) inflater.inflate(R.layout.item_frag_miele_layout, container, false);

        elv = (ExpandableListView) vf.findViewById(R.id.mieleList);
        // Toggles the group itself and returns true, which consumes the click so the list's
        // default group handling does not also run.
        elv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                if (elv.isGroupExpanded(groupPosition)) {
                    elv.collapseGroup(groupPosition);
                } else {
                    elv.expandGroup(groupPosition);
                }
                return true;
            }
        });
        return vf;
    }

    private void prepareDevices() {
        // Raising the flag while the adapter is swapped in makes the listener ignore data that
        // arrives meanwhile.
        notUpdate = true;
        // The fragment is passed in all three listener slots, so the adapter's views report
        // clicks, touches and item clicks back here.
        deviceAdapter = new ItemMieleAdapter(getActivity(), mieleDevices, this, this, this);
        elv.setAdapter(deviceAdapter);
        notUpdate = false;
    }

    /**
     * Expects a map from appliance id to that appliance's attribute map; any other shape fails on
     * the cast. It appends, so the caller must clear the list first.
     */
    private void parseData(Object data, ArrayList<Object> mieleDevices) {
        HashMap<String, HashMap<String, Object>> dataMap = (HashMap<String, HashMap<String, Object>>) data;
        Iterator<Map.Entry<String, HashMap<String, Object>>> it = dataMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, HashMap<String, Object>> entry = it.next();
            MieleSpotrebic spotrebic = new MieleSpotrebic(entry.getKey());
            fillSpotrebic(spotrebic, dataMap.get(spotrebic.id));
            mieleDevices.add(spotrebic);
        }
    }

    /**
     * Mutates the given map: the Name, Appliance Type and actions keys are removed first so that
     * every remaining entry, cast to String, becomes a detail line. Values that are empty or
     * contain "-" are skipped. For example, {"Status":"On","Phase":"-"} gives the detail "Status -
     * On\n". The state is computed last because it reads the detail text.
     */
    public static void fillSpotrebic(MieleSpotrebic spotrebic, HashMap<String, Object> data) {
        StringBuilder deviceDetail = new StringBuilder();
        if (data.containsKey("Name")) {
            spotrebic.name = (String) data.get("Name");
            data.remove("Name");
        }
        if (data.containsKey("Appliance Type")) {
            spotrebic.type = getMieleType((String) data.get("Appliance Type"));
            data.remove("Appliance Type");
        }
        if (data.containsKey("actions")) {
            spotrebic.action = getMieleAction((HashMap<String, String>) data.get("actions"));
            data.remove("actions");
        }
        Iterator<Map.Entry<String, Object>> dataIT = data.entrySet().iterator();
        while (dataIT.hasNext()) {
            Map.Entry<String, Object> entry = dataIT.next();
            String key = entry.getKey();
            String value = (String) entry.getValue();
            if (!value.contains("-") && value.length() > 0) {
                deviceDetail.append(key);
                deviceDetail.append(" - ");
                deviceDetail.append(value);
                deviceDetail.append("\n");
            }
        }
        spotrebic.detail = deviceDetail.toString();
        spotrebic.state = getMieleState(spotrebic);
    }

    /**
     * No actions gives off. Any stop or off action gives running. Otherwise a "Status - On" or
     * "State - On" detail line gives on, and anything else falls back to off. For example, a
     * single Start action with "Status - On" in the detail gives on. The same action without that
     * line gives off.
     */
    public static MieleSpotrebic.MieleState getMieleState(MieleSpotrebic spotrebic) {
        MieleSpotrebic.MieleState state = null;
        if (spotrebic.action == null || spotrebic.action.length == 0) {
            state = MieleSpotrebic.MieleState.off;
        } else {
            for (MieleAction action : spotrebic.action) {
                if (action.type == MieleSpotrebic.ActionType.stop || action.type == MieleSpotrebic.ActionType.off) {
                    state = MieleSpotrebic.MieleState.running;
                }
            }
        }
        // Requires a non-null detail; fillSpotrebic sets it before calling here.
        if (spotrebic.detail.contains("Status - On") || spotrebic.detail.contains("State - On")) {
            if (state == null || state != MieleSpotrebic.MieleState.running) {
                state = MieleSpotrebic.MieleState.on;
            }
        }
        if (state == null) {
            state = MieleSpotrebic.MieleState.off;
        }
        return state;
    }

    /**
     * Matching is exact and case-sensitive; any unlisted string gives undefined. "Hob" and "Hob
     * Induction" map to the same value.
     */
    public static MieleSpotrebic.MieleType getMieleType(String type) {
        if (type.equals("Tumble Dryer")) {
            return MieleSpotrebic.MieleType.susicka;
        }
        if (type.equals("Hood")) {
            return MieleSpotrebic.MieleType.odsavac;
        }
        if (type.equals("Steam Oven")) {
            return MieleSpotrebic.MieleType.parniTrouba;
        }
        if (type.equals("Oven")) {
            return MieleSpotrebic.MieleType.trouba;
        }
        if (type.equals("Hob")) {
            return MieleSpotrebic.MieleType.deska;
        }
        if (type.equals("Hob Induction")) {
            return MieleSpotrebic.MieleType.deska;
        }
        if (type.equals("Steam Combi")) {
            return MieleSpotrebic.MieleType.steamCombi;
        }
        if (type.equals("Washing Machine")) {
            return MieleSpotrebic.MieleType.pracka;
        }
        if(type.equals("Coffee System")){
            return MieleSpotrebic.MieleType.kavovar;
        }
        if(type.equals("Fridge")){
            return MieleSpotrebic.MieleType.lednicka;
        }
        if(type.equals("Dishwasher")){
            return MieleSpotrebic.MieleType.mycka;
        }
        if(type.equals("Oven with Microwave")){
            return MieleSpotrebic.MieleType.mikrovlnka;
        }
        if(type.equals("Wine Storage Cabinet")){
            return MieleSpotrebic.MieleType.vinoteka;
        }
        return MieleSpotrebic.MieleType.undefined;
    }

    /**
     * One action per map entry, in HashMap iteration order, which is unspecified. A key other than
     * the six listed still takes a slot, but its type and url are left unset. This local counter
     * is only the array index and is separate from the error-count field.
     */
    public static MieleAction[] getMieleAction(HashMap<String, String> actionData) {
        MieleAction actions[] = new MieleAction[actionData.size()];
        Iterator<Map.Entry<String, String>> it = actionData.entrySet().iterator();
        int counter = 0;
        while (it.hasNext()) {
            Map.Entry<String, String> entries = it.next();
            String key = entries.getKey();
            MieleAction action = new MieleAction();
            if (key.equals("Start")) {
                action.type = MieleSpotrebic.ActionType.start;
                action.url = actionData.get("Start");
            }
            if (key.equals("Stop")) {
                action.type = MieleSpotrebic.ActionType.stop;
                action.url = actionData.get("Stop");
            }
            if (key.equals("On")) {
                action.type = MieleSpotrebic.ActionType.on;
                action.url = actionData.get("On");
            }
            if (key.equals("Off")) {
                action.type = MieleSpotrebic.ActionType.off;
                action.url = actionData.get("Off");
            }
            if (key.equals("Light On")) {
                action.type = MieleSpotrebic.ActionType.lightOn;
                action.url = actionData.get("Light On");
            }
            if (key.equals("Light Off")) {
                action.type = MieleSpotrebic.ActionType.lightOff;
                action.url = actionData.get("Light Off");
            }
            actions[counter] = action;
            counter++;
        }
        return actions;
    }

    @Override
    public void onPause() {
        // Undoes the registration made in onServiceConnected, so no data events reach a paused
        // fragment.
        if (connectionManager != null) {
            connectionManager.unregisterMieleEvents();
        }
        super.onPause();
    }

    /**
     * Runs on the UI thread. The lock is cleared first so that checkMenuBar can set it again from
     * the fresh list. The state is forced to false only when no appliance locked it.
     */
    final class MieleRunnable implements Runnable {
        private Object data;

        public MieleRunnable(Object data) {
            this.data = data;
        }

        public void run() {
            menuBarState.lock = false;
            mieleDevices.clear();
            parseData(data, mieleDevices);
            checkMenuBar();
            // Child 0 and child 2 are the views shown before the first data and after errors, so
            // either one gives way to the list.
            if (vf.getDisplayedChild() == 0 || vf.getDisplayedChild() == 2) {
                vf.setDisplayedChild(1);
            }
            // The first data builds the adapter; later updates only notify it, because it holds
            // the same list object.
            if (elv.getAdapter() == null) {
                prepareDevices();
            } else {
                deviceAdapter.notifyDataSetChanged();
            }
            if (!menuBarState.lock) {
                menuBarState.state = false;
            }
            changeMenuBar(menuBarState.state, ReducedDeviceType.miele);
        }

        /**
         * Uses the same running and on tests as getMieleState. The first appliance that matches
         * locks the state to true, and later matches leave it unchanged.
         */
        private void checkMenuBar() {
            for (MieleSpotrebic spotrebic : (ArrayList<MieleSpotrebic>) (ArrayList) mieleDevices) {
                if (spotrebic.action != null && spotrebic.action.length != 0) {
                    for (MieleAction action : spotrebic.action) {
                        if (action.type == MieleSpotrebic.ActionType.stop || action.type == MieleSpotrebic.ActionType.off) {
                            if (!menuBarState.lock) {
                                menuBarState.lock = true;
                                menuBarState.state = true;
                            }
                        }
                    }
                }
                if (spotrebic.detail.contains("Status - On") || spotrebic.detail.contains("State - On")) {
                    if (!menuBarState.lock) {
                        menuBarState.lock = true;
                        menuBarState.state = true;
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each control view carries its MieleAction as its tag.
        handleMieleAction((MieleAction) v.getTag());
    }

    /**
     * The URL is posted off the UI thread. Exceptions are only printed, so a failed post is not
     * shown to the user.
     */
    private void handleMieleAction(final MieleAction action) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    HTTPost.postMiele(action.url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
        // Resumes updates once the action has been dispatched.
        notUpdate = false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        // Stays true from the first touch through any moves and becomes false on lift or cancel.
        // Returning false lets the view still deliver its click.
        notUpdate = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter must return a MieleAction at that position, or the cast fails.
        handleMieleAction((MieleAction) parent.getAdapter().getItem(position));
    }
}
