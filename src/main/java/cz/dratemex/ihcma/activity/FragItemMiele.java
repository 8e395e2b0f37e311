/*
 * Shows the home's appliances in an expandable list that is rebuilt each time the connection
 * service pushes new appliance data, and sends an appliance's action when the user taps it. Pushed
 * data goes from mieleListener to MieleRunnable on the UI thread, then through parseData and
 * fillSpotrebic, which use getMieleType, getMieleAction and getMieleState to build each appliance.
 * The inherited notUpdate flag is shared by touch handling, adapter setup and the listener, and
 * drops pushed updates while it is set. The static hdoSignal, filled while parsing, decides
 * whether a tapped action is posted at once or the user is asked whether to run it now or wait.
 * Flipper child 1 holds the list and child 2 is shown after repeated connection errors.
 */
package cz.dratemex.ihcma.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.common.MieleAction;
import cz.dratemex.ihcma.common.MieleSpotrebic;
import cz.dratemex.ihcma.common.MieleSpotrebic.ActionType;
import cz.dratemex.ihcma.common.MieleSpotrebic.MieleState;
import cz.dratemex.ihcma.common.MieleSpotrebic.MieleType;
import cz.dratemex.ihcma.common.ReducedDeviceType;
import cz.dratemex.ihcma.listeners.MieleListener;
import cz.dratemex.ihcma.network.ConnectionService;
import cz.dratemex.ihcma.network.HTTPost;
import cz.dratemex.ihcma.provider.IPAddressMeta;
import cz.dratemex.ihcma.view.FixFlipper;
import cz.dratemex.ihcma.view.ItemMieleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.caltetec.android.XMLRPCClient;

/**
 * The adapter gets this fragment as its click, touch and item-click listener, so every action tap
 * comes back to handleMieleAction.
 */
public class FragItemMiele extends FragItem implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener {

    private FixFlipper vf;
    private ExpandableListView elv;
    private ItemMieleAdapter deviceAdapter;
    /**
     * Holds MieleSpotrebic objects. It is cleared and refilled in place on each update, so the
     * adapter keeps pointing at the same list.
     */
    private ArrayList<Object> mieleDevices = new ArrayList<Object>();
    /**
     * Counts connection errors. It is never reset by successful data, so the error view appears on
     * every fifth error in total, not only after five errors in a row.
     */
    private int counter = 0;
    /**
     * The last "Smartgrid" value seen in any parsed appliance. Only the exact string "true" makes
     * actions post immediately.
     */
    public static String hdoSignal;
    public static FragItemMiele newFragItemMiele() {
        return new FragItemMiele();
    }

    @Override
    void onServiceConnected(ConnectionService service) {
        super.onServiceConnected(service);
        service.registerMieleEvents(mieleListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vf = (FixFlipper) inflater.inflate(R.layout.item_frag_miele_layout, container, false);
        elv = (ExpandableListView)vf.findViewById(R.id.mieleList);
        // The handler toggles the group itself and returns true, which consumes the click so the
        // default expand handling does not also run.
        elv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
        {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id)
            {
                if (elv.isGroupExpanded(groupPosition)) {
                    elv.collapseGroup(groupPosition);
                }

                else {
                    elv.expandGroup(groupPosition);
                }

                return true;
            }
        });
        return vf;
    }

    private void prepareDevices() {
        // Listener callbacks check this flag, so updates that arrive while the adapter is being
        // swapped are dropped.
        notUpdate = true;
        deviceAdapter = new ItemMieleAdapter(getActivity(), mieleDevices, this, this, this);
        elv.setAdapter(deviceAdapter);
        notUpdate = false;
    }

    private void parseData(Object object, ArrayList<Object> objects) {
        // The object must be a map from appliance id to that appliance's property map. One
        // appliance is appended per entry, in HashMap iteration order.
        HashMap<String, HashMap> element = (HashMap<String, HashMap>)object;

        for (Map.Entry<String, HashMap> entry : element.entrySet()) {
            MieleSpotrebic mieleSpotrebic = new MieleSpotrebic(entry.getKey());
            // The property map is looked up through the id built from the entry key, so it is
            // found only when that id equals the key.
            fillSpotrebic(mieleSpotrebic, (HashMap<String, Object>)element.get(mieleSpotrebic.id));
            objects.add(mieleSpotrebic);
        }
    }

    /**
     * Known keys are read and then removed from the caller's map, so only the leftover entries end
     * up in the detail text. "Smartgrid" is not removed and so also appears in detail.
     */
    public static void fillSpotrebic(MieleSpotrebic spotrebic, HashMap<String, Object> hash) {
        StringBuilder detail = new StringBuilder();

        if(hash.containsKey("Name")) {
            spotrebic.name = (String)hash.get("Name");
            hash.remove("Name");
        }

        if(hash.containsKey("Appliance Type")) {
            spotrebic.type = getMieleType((String)hash.get("Appliance Type"));
            hash.remove("Appliance Type");
        }

        if(hash.containsKey("actions")) {
            spotrebic.action = getMieleAction((HashMap<String, String>)hash.get("actions"));
            hash.remove("actions");
        }

        if(hash.containsKey("Smartgrid")) {
            hdoSignal = (String)hash.get("Smartgrid");
        }

        // Each leftover value is cast to String, so a non-String value throws. For example,
        // "Status" with "On" becomes the line "Status - On", which getMieleState looks for, while
        // empty values and values containing "-" are skipped.
        for (Map.Entry<String, Object> entry : hash.entrySet()) {
            String key = entry.getKey();
            String value = (String)entry.getValue();
            if (!value.contains("-")&&value.length()>0) {
                detail.append(key).append(" - ").append(value).append("\n");
            }
        }
        spotrebic.detail = detail.toString();
        // State is set last because it reads both the action array and the detail text filled
        // above.
        spotrebic.state = getMieleState(spotrebic);
    }

    /**
     * Running if any action is Stop or Off, otherwise on if detail has "Status - On" or "State -
     * On", otherwise off. For example, actions {Start} plus "Status - On" gives on, actions {Stop}
     * gives running, and no actions and no status gives off.
     */
    public static MieleState getMieleState(MieleSpotrebic item) {
        MieleState ret = null;

        //ON, WORKING OFF
        if(item.action == null||item.action.length == 0 ) {
            ret = MieleState.off;
        } else {
            for (MieleAction action : item.action) {
                if (action.type == ActionType.stop||action.type == ActionType.off) {
                    ret = MieleState.running;
                }
            }
        }
        if(item.detail.contains("Status - On")||item.detail.contains("State - On")) {
            // Keeps running from being downgraded to on when the status line is also present.
            if(ret == null|| ret != MieleState.running) {
                ret = MieleState.on;
            }
        }
        if(ret == null) {
            ret =  MieleState.off;
        }
        return ret;
    }

    /**
     * Matching is exact and case-sensitive. Both hob kinds map to deska, any other string maps to
     * undefined, and a null argument throws.
     */
    public static MieleType getMieleType(String src) {
        MieleType ret;
        //TumbleDryer |Hood | SteamOven | Oven | Hob | HobInduction | SteamCombi | WashingMachine | "Coffee System"
        // | "Fridge" | "Dishwasher" | "Oven with Microwave" | "Wine Storage Cabinet"
        if(src.equals("Tumble Dryer")) {
            ret = MieleType.susicka;
        } else if(src.equals("Hood")) {
            ret = MieleType.odsavac;
        } else if(src.equals("Steam Oven")) {
            ret = MieleType.parniTrouba;
        } else if(src.equals("Oven")) {
            ret = MieleType.trouba;
        } else if(src.equals("Hob")) {
            ret = MieleType.deska;
        } else if(src.equals("Hob Induction")) {
            ret = MieleType.deska;
        } else if(src.equals("Steam Combi")) {
            ret = MieleType.steamCombi;
        } else if(src.equals("Washing Machine")) {
            ret = MieleType.pracka;
        } else if(src.equals("Coffee System")) {
            ret = MieleType.kavovar;
        } else if(src.equals("Fridge")) {
            ret = MieleType.lednicka;
        } else if(src.equals("Dishwasher")) {
            ret = MieleType.mycka;
        } else if(src.equals("Oven with Microwave")) {
            ret = MieleType.mikrovlnka;
        } else if(src.equals("Wine Storage Cabinet")) {

            ret = MieleType.vinoteka;
        } else {
            ret = MieleType.undefined;
        }
        return ret;
    }

    /**
     * The array has one element per map entry, in iteration order. A key matching none of the
     * names below still takes a slot, holding a MieleAction whose type and url stay as
     * construction left them. For example, {"Start", "Foo"} gives two elements, and only the first
     * has a type.
     */
    public static MieleAction[] getMieleAction(HashMap<String, String> obj) {
        MieleAction[] ret = new MieleAction[obj.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : obj.entrySet()) {
            String key = entry.getKey();
            MieleAction action = new MieleAction();
            if(key.equals("Start")) {
                action.type = ActionType.start;
                action.url= obj.get("Start");
            }
            if(key.equals("Stop")) {
                action.type = ActionType.stop;
                action.url= obj.get("Stop");
            }
            if(key.equals("On")) {
                action.type = ActionType.on;
                action.url= obj.get("On");
            }
            if(key.equals("Off")) {
                action.type = ActionType.off;
                action.url= obj.get("Off");
            }
            if(key.equals("Light On")) {
                action.type = ActionType.lightOn;
                action.url= obj.get("Light On");
            }
            if(key.equals("Light Off")) {
                action.type = ActionType.lightOff;
                action.url= obj.get("Light Off");
            }
            if(key.equals("Switch On")) {
                action.type = ActionType.switchOn;
                action.url= obj.get("Switch On");
            }
            ret[i] = action;
            i++;
        }

        return ret;
    }

    @Override
    public void onPause() {
        // connectionManager is null if the service never connected, and then there is nothing to
        // unregister.
        if(connectionManager != null) {
            connectionManager.unregisterMieleEvents();
        }
        super.onPause();
    }

    private MieleListener mieleListener = new MieleListener() {

        @Override
        public void onDataReceived(Object object) {
            // Updates are dropped while a touch is in progress or the fragment is detached.
            // Parsing runs on the UI thread because it touches views and the shared list.
            if(!notUpdate && getActivity() != null) {
                getActivity().runOnUiThread(new MieleRunnable(object));
            }
        }

        @Override
        public void onConnectionError(String error) {
            if(!notUpdate && getActivity() != null) {
                counter++;
                if(counter == 5) {
                    getActivity().runOnUiThread(errorHandler);
                    counter = 0;
                }
            }
        }
    };

    final Runnable errorHandler = new Runnable() {
        @Override
        public void run() {
            // Child 2 stays visible until the next successful data switches back to child 1.
            vf.setDisplayedChild(2);
        }
    };

    final class MieleRunnable implements Runnable {

        private Object data;

        public MieleRunnable(Object data) {
            this.data = data;
        }

        @Override
        public void run() {

            // The lock is cleared so that checkMenuBar recomputes it from the fresh list alone.
            menuBarState.lock = false;
            // Clearing before parsing replaces the list instead of appending duplicates.
            mieleDevices.clear();

            parseData(data, mieleDevices);

            checkMenuBar();

            // Leaves the initial view (child 0) or the error view (child 2) for the list. If the
            // list is already visible, it stays.
            if(vf.getDisplayedChild() == 0||vf.getDisplayedChild() == 2) {
                vf.setDisplayedChild(1);
            }

            // The first data creates the adapter. Later updates only notify, since the adapter
            // holds the same list instance.
            if(elv.getAdapter() == null) {
                prepareDevices();
            } else {
                deviceAdapter.notifyDataSetChanged();
            }

            // If no appliance locked the state as active, the menu bar is told that nothing is
            // active.
            if(!menuBarState.lock){
                menuBarState.state = false;
            }
            changeMenuBar(menuBarState.state, ReducedDeviceType.miele);
        }

        /**
         * Marks the menu bar active on the first appliance that has a Stop or Off action or an
         * "On" status line, which are the same tests getMieleState uses for running and on. The
         * cast assumes the list holds only MieleSpotrebic.
         */
        private void checkMenuBar() {

            for (MieleSpotrebic mieleSpotrebic : (ArrayList<MieleSpotrebic>)(ArrayList)mieleDevices) {

                if(mieleSpotrebic.action != null && mieleSpotrebic.action.length != 0) {
                    for (MieleAction mieleAction : mieleSpotrebic.action) {
                        if((mieleAction.type == ActionType.stop || mieleAction.type == ActionType.off) && !menuBarState.lock) {
                            menuBarState.lock = true;
                            menuBarState.state = true;
                        }
                    }
                }

                if((mieleSpotrebic.detail.contains("Status - On")||mieleSpotrebic.detail.contains("State - On"))&&!menuBarState.lock) {
                    menuBarState.lock = true;
                    menuBarState.state = true;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The adapter must tag each clickable view with its MieleAction.
        handleMieleAction((MieleAction) v.getTag());
    }

    /**
     * With hdoSignal "true" the action URL is posted in the background. Otherwise a dialog offers
     * Now, which posts the URL and then sends unsetMieleDelayedAction, or Wait, which sends
     * setMieleDelayedAction with the URL. Either way notUpdate is cleared at the end.
     */
    private void handleMieleAction(final MieleAction action) {

        if("true".equals(hdoSignal)) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        HTTPost.postMiele(action.url);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }.execute();
        } else {
            new XMLRPCClient(IPAddressMeta.formatCurrentXmlAddress(ITPMApplication.getResolver()));
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
// Add the buttons
        builder.setPositiveButton(R.string.hdo_dialog_now, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        try {
                            HTTPost.postMiele(action.url);
                            // This is sent only after the post returns without throwing, because
                            // an exception skips it.
                            connectionManager.justSend("unsetMieleDelayedAction", action.url);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                }.execute();
            }
        });

        builder.setNegativeButton(R.string.hdo_dialog_wait, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                connectionManager.justSend("setMieleDelayedAction", action.url);
            }
        });

            builder.setTitle(R.string.hdo_dialog_title);
            builder.setMessage(R.string.hdo_dialog);
// Create the AlertDialog
            AlertDialog dialog = builder.create();

            dialog.show();

        }
        // Resumes the list refreshes that onTouch paused.
        notUpdate = false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets the touch carry on to the click handlers. The flag pauses list
        // refreshes until the touch ends or handleMieleAction clears it.
        int action = event.getActionMasked();
        notUpdate = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's item at this position must be a MieleAction, otherwise the cast throws.
        handleMieleAction((MieleAction)parent.getAdapter().getItem(position));
    }
}
