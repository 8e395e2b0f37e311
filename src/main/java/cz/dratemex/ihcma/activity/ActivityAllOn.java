/*
 * Builds a list of everything reported by the connection service's all-on events, grouped under
 * header rows, and lets a tap send each row its own switch-off style command. onCreate reads which
 * overview groups (climate, appliance, camera) are enabled. notifyConnected creates the list and
 * adapter and registers for events. onGet turns the nested map it receives into rows in a separate
 * list, then swaps that list into mList on the UI thread. Long taps open a detail activity and
 * close this one, and onPause unregisters the events.
 */
package cz.dratemex.ihcma.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.SharedSettingsHelper;
import cz.dratemex.ihcma.async.JustSend;
import cz.dratemex.ihcma.common.DeviceType;
import cz.dratemex.ihcma.common.MieleAction;
import cz.dratemex.ihcma.common.MieleSpotrebic;
import cz.dratemex.ihcma.common.OverviewGrup;
import cz.dratemex.ihcma.common.ReducedDeviceType;
import cz.dratemex.ihcma.listeners.SendGetListener;
import cz.dratemex.ihcma.network.ConnectionService;
import cz.dratemex.ihcma.network.HTTPost;
import cz.dratemex.ihcma.network.JsonClient;
import cz.dratemex.ihcma.provider.BaseDevice;
import cz.dratemex.ihcma.provider.CameraMeta;
import cz.dratemex.ihcma.provider.ClimmMeta;
import cz.dratemex.ihcma.provider.RoomMeta;
import cz.dratemex.ihcma.provider.ZoneDeviceMeta;
import cz.dratemex.ihcma.provider.ZoneMeta;
import cz.dratemex.ihcma.view.AllOnAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ActivityAllOn extends ActivityRoot implements SendGetListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {


    /**
     * Created in notifyConnected and used by onGet's UI runnable to refresh the ListView after
     * mList is replaced.
     */
    private AllOnAdapter adapter;

    /**
     * Rows of mixed types: CategoryItem headers, BaseDevice.Device, ZoneWrapper, CameraWrapper,
     * ClimmMeta.Climm and MieleSpotrebic. Indexes match ListView positions, so the click handlers
     * read rows straight from it.
     */
    private ArrayList<Object> mList;

    private HashMap<String, Object> inels;

    private HashMap<String, Object> cams;

    private HashMap<String, Object> zones;

    private HashMap<String, Object> clims;

    private HashMap<String, Object> miele;

    /**
     * Last event payload, keyed by section name ("inels", "cams", "zones", "clims", "miele"), with
     * one inner map per section.
     */
    private HashMap<String, HashMap<String, Object>> data;

    /**
     * This flag and the two below are set in onCreate from the enabled state of their overview
     * group and gate the climate, appliance and camera sections in onGet.
     */
    private boolean hasClimm;

    private boolean hasMiele;

    private boolean hasCamera;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.all_on);

        ((ListView) findViewById(R.id.sipList)).setOnItemClickListener(this);
        ((ListView) findViewById(R.id.sipList)).setOnItemLongClickListener(this);
        ((ListView) findViewById(R.id.sipList)).setEmptyView(findViewById(R.id.allOnLoading));

        List<OverviewGrup.GrupWrapper> list = OverviewGrup.getGrups();

        // A group type absent from the list leaves its flag false. If a type appears twice, the
        // later entry wins.
        for (OverviewGrup.GrupWrapper g : list) {
            switch (g.getGrupType()) {

                case a_c:
                    hasClimm = g.enabled;
                    break;

                case miele:
                    hasMiele = g.enabled;
                    break;

                case kamery:
                    hasCamera = g.enabled;
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void notifyConnected(ConnectionService connection) {

        // Each connection starts from a fresh row list. With a null connection nothing is
        // registered, so the list stays empty behind the loading view.
        mList = new ArrayList<>();

        if (connection != null) {
            connection.registerAllOnEvents(this);
        }

        adapter = new AllOnAdapter(this, mList);
        ((ListView) findViewById(R.id.sipList)).setAdapter(adapter);
    }

    @Override
    public void onPause() {

        super.onPause();

        connectionManager.unregisterAllOnEvents();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Dispatch depends on the row's runtime type; a CategoryItem header row does nothing.
        Object o = mList.get(position);

        if (o instanceof BaseDevice.Device) {
            sendEpsnet((BaseDevice.Device) o);
            return;
        }

        if (o instanceof ActivityAllOn.ZoneWrapper) {

            ActivityAllOn.ZoneWrapper zone = (ActivityAllOn.ZoneWrapper) o;
            sendZone(zone.zone);
            return;
        }

        if (o instanceof ActivityAllOn.CameraWrapper) {

            ActivityAllOn.CameraWrapper cameraWrapper = (ActivityAllOn.CameraWrapper) o;
            sendCamera(cameraWrapper.camera);
            return;
        }

        if (o instanceof ClimmMeta.Climm) {

            sendClimm((ClimmMeta.Climm) o);
            return;
        }

        // Any other row type, such as a CategoryItem header, falls through with no action.
        if (o instanceof MieleSpotrebic)
            sendMiele((MieleSpotrebic) o);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // Returning false leaves plain device and camera rows unhandled. Zone rows open
        // ActivityMultimedia, and every other row opens ActivityRoomDetail.
        Object item = mList.get(position);

        if (item instanceof BaseDevice.Device) {
            return false;
        }
        if (item instanceof ActivityAllOn.ZoneWrapper) {

            ActivityAllOn.ZoneWrapper zone = (ActivityAllOn.ZoneWrapper) item;
            ZoneDeviceMeta.ZoneDevice zoneDevice = ZoneDeviceMeta.getZoneDeviceByZoneId(getContentResolver(), zone.zone.id);

            Intent intent = new Intent(this, ActivityMultimedia.class);
            intent.putExtra("roomId", zoneDevice.roomId);

            // Stores the zone device as JSON under its room id, as a string key, before the
            // multimedia activity starts.
            SharedSettingsHelper.INSTANCE.saveValueString(zoneDevice.roomId + "", JsonClient.serializeGson(zoneDevice));

            startActivity(intent);
            // finish() closes this list, so going back does not return here.
            finish();

            return true;
        }
        if (item instanceof ActivityAllOn.CameraWrapper) {
            return false;
        }

        Intent intent = new Intent(this, ActivityRoomDetail.class);

        if (item instanceof ClimmMeta.Climm) {

            intent.putExtra("menu", ReducedDeviceType.a_c.ordinal());
            // The climate device stores the id of its ClimmMeta.Climm row as its address.
            BaseDevice.Device climm = BaseDevice.getEpsnetDevicesByInels(getContentResolver(), "" + ((ClimmMeta.Climm) item).id)[0];
            intent.putExtra("climm", climm.id);
            intent.putExtra("actualRoom", JsonClient.serializeGson(RoomMeta.getRoom(getContentResolver(), climm.roomId)));
        } else {

            intent.putExtra("menu", ReducedDeviceType.miele.ordinal());
            intent.putExtra("actualRoom", JsonClient.serializeGson(RoomMeta.getSelectedRooms(getContentResolver())[0]));
        }
        startActivity(intent);
        finish();

        return true;
    }

    private void sendMiele(MieleSpotrebic mieleSpotrebic) {

        // A null or empty action array sends nothing.
        if (mieleSpotrebic.action == null || mieleSpotrebic.action.length == 0) {
            return;
        }

        // posts only the first action that switches the appliance off
        for (final MieleAction action : mieleSpotrebic.action) {

            switch (action.type) {

                case off:
                case stop:
                case lightOff:

                    // The HTTP post runs in AsyncTask.doInBackground, off the UI thread, and the
                    // loop returns right after starting it.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {

                            try {
                                HTTPost.postMiele(action.url);

                            } catch (Exception e) {
                                // A failed post is only printed. Nothing in the list changes.
                                e.printStackTrace();
                            }
                            return null;
                        }
                    }.execute();
                    return;

                default:
                    break;
            }
        }
    }

    private void sendEpsnet(BaseDevice.Device epsnetDevice) {

        // Read-only devices ignore taps.
        if (epsnetDevice.readOnly) {
            return;
        }

        HashMap<String, String> mapMicreno = new HashMap<>();

        // Any non-shutter row is cast to EpsnetDevice, so it must be that subtype. Shutters write
        // "0" to both addresses: up "A" and down "B" give {A:"0", B:"0"}, and equal addresses
        // collapse to one map entry.
        if (epsnetDevice.deviceType != DeviceType.shutters) {

            mapMicreno.put(((BaseDevice.EpsnetDevice) epsnetDevice).adress, "0");
        } else {

            BaseDevice.ShutterDevice shutterDevice = (BaseDevice.ShutterDevice) epsnetDevice;
            mapMicreno.put(shutterDevice.addressUp, "0");
            mapMicreno.put(shutterDevice.addressDown, "0");
        }

        new JustSend().execute("writeValues", mapMicreno);
    }

    private void sendZone(ZoneMeta.Zone zone) {

        // Zones get a "sleep" command addressed by the zone's IP.
        new JustSend().execute("sleep", zone.ip);
    }

    private void sendCamera(CameraMeta.Camera cam) {

        new JustSend().execute("camKill", cam.recordUrl);
    }

    private void sendClimm(ClimmMeta.Climm climm) {

        // Climate units go through the connection manager with power set to false, not through a
        // JustSend task.
        connectionManager.justSend("setValue", climm.name, "power", false);
    }

    @Override
    public void onConnectionError(String error) {

        // onGet calls this from whatever thread delivers events, so the view changes are posted to
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                findViewById(R.id.allOnLoading).setVisibility(View.INVISIBLE);
                ((ListView) findViewById(R.id.sipList)).setEmptyView(findViewById(R.id.allOnEmpty));
            }
        });
    }

    @Override
    public void onGet(final Object object, int MIget) {

        // Rows are built in a separate list and copied into mList only inside the UI runnable, so
        // the adapter never sees a half-built list.
        final ArrayList<Object> temp = new ArrayList<>();

        // A null payload is handled like a connection error.
        if (object == null) {
            onConnectionError(null);
            return;
        }

        // Each of the five section keys must map to a non-null inner map, since isEmpty is called
        // on every one.
        data = (HashMap<String, HashMap<String, Object>>) object;

        inels = data.get("inels");
        cams = data.get("cams");
        zones = data.get("zones");
        clims = data.get("clims");
        miele = data.get("miele");

        // Section order is room-grouped devices, zones, cameras, climate, appliances. Devices and
        // zones need only a non-empty map, while the other three also need their group enabled.
        if (!inels.isEmpty()) {
            addInels(inels, temp);
        }
        if (!zones.isEmpty()) {
            addZones(zones, temp);
        }
        if (!cams.isEmpty() && hasCamera) {
            addCameras(cams, temp);
        }
        if (!clims.isEmpty() && hasClimm) {
            addClims(clims, temp);
        }
        if (!miele.isEmpty() && hasMiele) {
            addMiele(miele, temp);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mList.clear();
                mList.addAll(temp);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void addMiele(HashMap<String, Object> miele, ArrayList<Object> temp) {

        // The header is added before parsing, so it appears even if no appliance follows.
        temp.add(new CategoryItem(getString(R.string.miele)));

        for (Map.Entry<String, Object> as : miele.entrySet()) {
            parseDataMieleData(as, temp);
        }
    }

    private void parseDataMieleData(Map.Entry<String, Object> as, ArrayList<Object> temp) {

        // Each value must be a map of appliance fields. The key becomes the MieleSpotrebic
        // constructor argument, and FragItemMiele.fillSpotrebic fills in the rest.
        HashMap<String, Object> content = (HashMap<String, Object>) as.getValue();

        MieleSpotrebic mieleSpotrebic = new MieleSpotrebic(as.getKey());
        FragItemMiele.fillSpotrebic(mieleSpotrebic, content);
        temp.add(mieleSpotrebic);
    }


    private void addZones(HashMap<String, Object> data, ArrayList<Object> temp) {

        // The header is added even if every entry is skipped.
        temp.add(new CategoryItem(getString(R.string.zones)));

        for (Map.Entry<String, Object> zone : data.entrySet()) {

            // Entries whose value is not an Object[] are skipped, as are zone ids that ZoneMeta
            // cannot resolve.
            if (!(zone.getValue() instanceof Object[])) {
                continue;
            }

            Object[] values = (Object[]) zone.getValue();

            ZoneMeta.Zone z = ZoneMeta.getZone(getContentResolver(), zone.getKey());

            if (z == null) {
                continue;
            }

            // values[0] is a type string mapped by ActivityMultimedia and values[1] is the state
            // text, so each array needs at least two elements.
            temp.add(new ActivityAllOn.ZoneWrapper(z, (String) values[1], ActivityMultimedia.mapStringToType((String) values[0])));
        }
    }

    private void addInels(HashMap<String, Object> data, ArrayList<Object> temp) {

        // Devices grouped by room name. Each room becomes a header followed by its devices.
        HashMap<String, ArrayList<BaseDevice.Device>> room = new HashMap<>();

        for (Map.Entry<String, Object> ls: data.entrySet()) {

            // One key may match several devices, and each one becomes its own row.
            BaseDevice.Device[] list = BaseDevice.getEpsnetDevicesByInels(getContentResolver(), ls.getKey());

            for (BaseDevice.Device bd : list) {

                // Each device is refreshed from the whole section, converted to a string map; the
                // conversion is rebuilt for every device.
                ActivityMain.refreshDevice(bd, makeRightMap(data));

                RoomMeta.Room r = RoomMeta.getRoom(getContentResolver(), bd.roomId);

                CategoryItem category = new CategoryItem(r.name);

                ArrayList<BaseDevice.Device> inr;

                // The first device seen in a room creates that room's list. Later devices in the
                // same room append to it.
                if (room.containsKey(r.name)) {

                    inr = room.get(r.name);
                    if (inr == null) {
                        inr = new ArrayList<>();
                    }
                    inr.add(bd);
                } else {

                    inr = new ArrayList<>();
                    inr.add(bd);
                    room.put(r.name, inr);
                }
            }
        }

        // Room order follows HashMap iteration, so it is not fixed between updates.
        for (String rs : room.keySet()) {

            ArrayList<BaseDevice.Device> list = room.get(rs);

            if (list != null && list.size() > 0) {

                CategoryItem categoryItem = new CategoryItem(rs);

                // CategoryItem.equals compares names, so this skips a header already present for
                // the same room name.
                if (!temp.contains(categoryItem)) {
                    temp.add(categoryItem);
                }
                temp.addAll(list);
            }
        }
    }

    /**
     * Converts each value with string concatenation: 1 becomes "1" and null becomes "null".
     */
    private HashMap<String, String> makeRightMap(HashMap<String, Object> data) {

        HashMap<String, String> hm = new HashMap<>();

        for (Map.Entry<String, Object> me: data.entrySet()) {
            hm.put(me.getKey(), ""+me.getValue());
        }

        return hm;
    }

    private void addCameras(HashMap<String, Object> data, ArrayList<Object> temp) {

        temp.add(new CategoryItem(getString(R.string.cameras)));

        for (Map.Entry<String, Object> cam : data.entrySet()) {

            // Each value must be an Integer, which is kept as the wrapper's time. Cameras that are
            // not found or have no name are skipped.
            ActivityAllOn.CameraWrapper camera = new ActivityAllOn.CameraWrapper(CameraMeta.getCamera(cam.getKey()), (Integer) cam.getValue());

            if (camera.camera == null || camera.camera.name == null) {
                continue;
            }

            temp.add(camera);
        }
    }

    private void addClims(HashMap<String, Object> data, ArrayList<Object> temp) {

        temp.add(new CategoryItem(getString(R.string.climms)));

        for (Map.Entry<String, Object> clim : data.entrySet()) {

            // Climate units that are not found or have no name are skipped.
            ClimmMeta.Climm climm = ClimmMeta.getClimm(getContentResolver(), clim.getKey());

            if (climm == null || climm.name == null) {
                continue;
            }

            temp.add(climm);
        }
    }

    /**
     * Zone row: it splits the incoming state text into state and time, and state must be non-null.
     */
    public static class ZoneWrapper {

        public String state;

        /**
         * Stays empty when the state has no separator.
         */
        public String time = "";

        public ZoneMeta.Zone zone;

        public ReducedDeviceType type;


        public ZoneWrapper(ZoneMeta.Zone zone, String state, ReducedDeviceType type) {

            this.zone = zone;
            this.state = state;

            // state may carry a trailing " - <time>" part
            if (this.state.contains(" - ")) {

                // Splitting uses the last separator: "playing - 12:30" gives state "playing" and
                // time "12:30", and "a - b - c" gives state "a - b" and time "c".
                this.state = state.substring(0, state.lastIndexOf(" - "));
                time = state.substring(state.lastIndexOf(" - ") + 3);
            }

            this.type = type;
        }
    }

    /**
     * Header row. Equality is by name, which addInels relies on through temp.contains.
     */
    public static class CategoryItem {

        public String name;


        public CategoryItem(String name) {
            this.name = name;
        }

        @Override
        public boolean equals(Object o) {

            if (o instanceof CategoryItem) {
                // The other item's name must not be null, or this throws.
                return ((CategoryItem) o).name.equals(name);
            }

            return super.equals(o);
        }
    }

    /**
     * Camera row, pairing the camera with the integer reported for it in the cams section.
     */
    public static class CameraWrapper {

        public CameraMeta.Camera camera;

        public int time;

        public CameraWrapper(CameraMeta.Camera camera, int time) {

            this.camera = camera;
            this.time = time;
        }
    }

    /**
     * Voice commands are ignored on this screen.
     */
    @Override
    public void voiceCommandsReceived(List<String> values) { }

}
