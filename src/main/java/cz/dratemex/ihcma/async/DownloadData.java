/*
 * Downloads the home-control configuration from an XML-RPC server on a background thread and
 * rebuilds the local content-provider tables and shared settings from it. doInBackground calls the
 * server in a fixed order: cameras, zones, climate units, labels, ordered rooms with their device
 * text, the control-unit address, the export file, the Miele flag, user-data plans and, when
 * enabled, RF rooms. Each phase publishes a message that onProgressUpdate shows in the progress
 * dialog. ReadDevices and ReadRFDevices turn a room's device descriptions into device rows;
 * ReadDevices shares the field line with the no-argument cutString. onPostExecute maps the
 * returned DataErrors code to a toast, passes it to the listener and dismisses the dialog.
 */
package cz.dratemex.ihcma.async;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.SharedSettingsHelper;
import cz.dratemex.ihcma.common.DeviceType;
import cz.dratemex.ihcma.listeners.SendGetListener;
import cz.dratemex.ihcma.provider.BaseDevice;
import cz.dratemex.ihcma.provider.CameraDeviceMeta;
import cz.dratemex.ihcma.provider.CameraMeta;
import cz.dratemex.ihcma.provider.ClimmMeta;
import cz.dratemex.ihcma.provider.IPAddressMeta;
import cz.dratemex.ihcma.provider.IpRoomMeta;
import cz.dratemex.ihcma.provider.PlayerMeta;
import cz.dratemex.ihcma.provider.RoomMeta;
import cz.dratemex.ihcma.provider.ZoneDeviceMeta;
import cz.dratemex.ihcma.provider.ZoneMeta;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.caltetec.android.XMLRPCClient;
import org.caltetec.android.XMLRPCException;

/**
 * Progress values are message strings for the dialog, and the result is a DataErrors code that
 * tells onPostExecute which toast to show. The String arguments passed to execute are not read by
 * doInBackground.
 */
public class DownloadData extends AsyncTask<String, String, DataErrors> {

    /**
     * Used on both threads: the background work reads its context to look up message strings, and
     * the UI-thread callbacks show and dismiss it.
     */
    private ProgressDialog progressDialog;
    /**
     * Resolver used for every delete and insert of downloaded rows. Other lookups go through
     * ITPMApplication.getResolver() instead.
     */
    private final ContentResolver cr;
    /**
     * Device line that ReadDevices is currently parsing. ReadDevices trims it step by step, and
     * the no-argument cutString reads and shortens it in place, so its value only means something
     * during a ReadDevices call.
     */
    private String line;
    private final SendGetListener listener;


    /**
     * Initializes object
     */
    public DownloadData(ProgressDialog progressDialog, SendGetListener listener) {
        this.progressDialog = progressDialog;
        // The resolver comes from the application rather than from the dialog's context, so table
        // access does not depend on the activity that owns the dialog.
        this.cr = ITPMApplication.getApplication().getContentResolver();
        this.listener = listener;
    }

    /**
     * called after XMLRPC call is over.
     * Shows toast with information about xmlprc result
     *
     * @param results result of the download
     */
    @Override
    protected void onPostExecute(DataErrors results) {
        // With no dialog, the method ends here: no toast is shown and the listener is not told the
        // result either.
        if (progressDialog == null) return;


        // Every return path of doInBackground yields one of these enum constants, so results is
        // never null here.
        switch (results) {

            case connection:
                Toast.makeText(ITPMApplication.getApplication(), R.string.connection_failed, Toast.LENGTH_SHORT).show();

                break;
            case general:
                Toast.makeText(ITPMApplication.getApplication(), R.string.generalError, Toast.LENGTH_SHORT).show();
                break;
            case exportpub:
                Toast.makeText(ITPMApplication.getApplication(), R.string.exportpubError, Toast.LENGTH_SHORT).show();
                break;
            case parse:
                Toast.makeText(ITPMApplication.getApplication(), R.string.parseError, Toast.LENGTH_SHORT).show();
                break;
            case prepare:
                Toast.makeText(ITPMApplication.getApplication(), R.string.prepareError, Toast.LENGTH_SHORT).show();

                break;
            case noerror:
                Toast.makeText(ITPMApplication.getApplication(), R.string.connection_ok, Toast.LENGTH_SHORT).show();
                break;
        }
        // The listener gets the result code before the dialog is dismissed, so it runs while the
        // dialog may still be visible.
        if (listener != null) {
            listener.onGet(results, 150);
        }
        // Dismissing last keeps the dialog up until both the toast and the listener callback have
        // been issued.
        progressDialog.dismiss();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // Only the first value is shown. Each publishProgress call in doInBackground passes
        // exactly one message string.
        super.onProgressUpdate(values);
        if (progressDialog == null) return;
        progressDialog.setMessage(values[0]);
        // The dialog is shown lazily on the first progress message, so the caller may hand over a
        // dialog that has not been shown yet.
        if (!progressDialog.isShowing()) {
            // Any failure to show the dialog is swallowed, so the message is lost but the download
            // itself continues.
            try {
                progressDialog.show();
            } catch (Exception ex) {

            }

        }
    }

    @Override
    protected DataErrors doInBackground(String... args) {
        // The client is bound to the server address currently stored in the address table. The
        // same formatted address later serves as the key for the IP-room record.
        XMLRPCClient client = new XMLRPCClient(IPAddressMeta.formatCurrentXmlAddress(ITPMApplication.getResolver()));

        try {
            // If progressDialog is null, this first call throws inside the outer try, and the task
            // ends with DataErrors.connection before any network call.
            publishProgress(progressDialog.getContext().getString(R.string.download_cameras));

            HashMap<Object, Object> camInfo;
            // It stays null if the reply is not an Object array. In that case the
            // ClassCastException is only logged and the download goes on with no cameras.
            Object[] cameras = null;

            try {
                cameras = (Object[]) client.call("getCameras");
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (XMLRPCException e) {
                e.printStackTrace();
                // A network failure on this first call aborts before anything is deleted, so the
                // stored data stays as it was.
                return DataErrors.connection;
            }

            // Everything is deleted right after the first network call succeeds, so a download
            // that fails part-way leaves only the data stored before the failure.
            BaseDevice.deleteAll(cr);
            CameraDeviceMeta.deleteAllCameraDevices(cr);
            CameraMeta.deleteAll(cr);
            ClimmMeta.deleteAll(cr);
            PlayerMeta.deleteAllPlayers(cr);
            RoomMeta.deleteAll(cr);
            ZoneDeviceMeta.deleteAll(cr);
            ZoneMeta.deleteAll(cr);
            // Shared settings are wiped together with the tables. Labels and the "miele" flag are
            // written back later in the run, so a run that ends before them leaves them unset.
            SharedSettingsHelper.INSTANCE.clear();

            //if there are some cameras, it will iterate them
            if (cameras != null) {
                // Each element is a camera name. A failing getCameraInfo for one camera only skips
                // that camera, while a non-string name or a non-map reply throws to the outer
                // catch and ends the whole task with connection.
                for (Object temp : cameras) {

                    try {
                        // The reply is a map of string attributes. For example, the key "stream"
                        // fills recordUrl, "mjpg" fills video, and the six direction and zoom keys
                        // fill the control fields of the same names.
                        camInfo = (HashMap<Object, Object>) client.call("getCameraInfo", temp);
                        CameraMeta.Camera camera = new CameraMeta.Camera();
                        camera.name = (String) temp;
                        camera.username = (String) camInfo.get("user");
                        camera.password = (String) camInfo.get("password");
                        camera.recordUrl = (String) camInfo.get("stream");
                        camera.video = (String) camInfo.get("mjpg");
                        camera.left = (String) camInfo.get("left");
                        camera.right = (String) camInfo.get("right");
                        camera.up = (String) camInfo.get("up");
                        camera.down = (String) camInfo.get("down");
                        camera.zoomIn = (String) camInfo.get("zoomIn");
                        camera.zoomOut = (String) camInfo.get("zoomOut");
                        CameraMeta.insertCamera(cr, camera);

                    } catch (XMLRPCException e) {
                        e.printStackTrace();
                    }

                }
            }


            publishProgress(progressDialog.getContext().getResources().getString(R.string.download_zones));

            HashMap<Object, Object> zonesList = null;
            try {
                // A failure here is only logged. No zones are stored, and zone devices in rooms
                // later resolve their names against an empty zone table.
                zonesList = (HashMap<Object, Object>) client.call("getPlayersList");
            } catch (XMLRPCException e) {
                e.printStackTrace();
            }

            // Zones are inserted before rooms because ReadDevices looks zone devices up by name
            // through ZoneMeta.getZone.
            if (zonesList != null) {
                for (Map.Entry<Object, Object> item : zonesList.entrySet()) {

                    // Each map entry has the address as its key and the zone name as its value.
                    ZoneMeta.Zone zone = new ZoneMeta.Zone((String) item.getValue());
                    zone.ip = (String) item.getKey();

                    // A key may carry a player prefix before "@". For example, "giom@host" gives
                    // ip "host" with giom set, and "squeezebox@host" sets squeeze. Any other
                    // prefix is stripped without setting a flag, and a key with no "@" is kept
                    // whole.
                    if (zone.ip.contains("@")) {
                        String temp = zone.ip.substring(0, zone.ip.indexOf("@"));
                        zone.ip = zone.ip.substring(zone.ip.indexOf("@") + 1, zone.ip.length());

                        if (temp.equals("giom"))
                            zone.giom = true;
                        else if (temp.equals("squeezebox"))
                            zone.squeeze = true;
                    }

                    ZoneMeta.insertZone(cr, zone);
                }
            }

            HashMap<Object, Object> climms = null;
            try {
                // Climate units must be stored before rooms, because ReadDevices resolves climm
                // devices by name through ClimmMeta.getClimm. Unlike zones, a failure here aborts
                // the download.
                climms = (HashMap<Object, Object>) client.call("getClims");

                // Each entry has the unit name as its key and the unit type string as its value.
                for (Map.Entry<Object, Object> temp : climms.entrySet()) {
                    ClimmMeta.Climm climm = new ClimmMeta.Climm();
                    climm.name = (String) temp.getKey();
                    climm.type = (String) temp.getValue();
                    ClimmMeta.insertClimm(cr, climm);
                }

            } catch (XMLRPCException e) {
                e.printStackTrace();
                return DataErrors.connection;
            }


            // labels; an empty label falls back to its key
            try {
                HashMap<Object, String> labels;
                labels = (HashMap<Object, String>) client.call("eManGetLabels");

                for (Map.Entry<Object, String> temp : labels.entrySet()) {
                    // Logs the value stored under the key before it is overwritten. After the
                    // clear above, this is whatever the settings helper returns for a missing key.
                    Log.e((String) temp.getKey(), SharedSettingsHelper.INSTANCE.getValueString((String) temp.getKey()));
                    // For example, the entry "k1" -> "" stores "k1" under "k1", while "k1" ->
                    // "Hall" stores "Hall".
                    SharedSettingsHelper.INSTANCE.saveValueString((String) temp.getKey(), temp.getValue().isEmpty() ? (String) temp.getKey() : temp.getValue());
                }

            } catch (XMLRPCException e) {
                e.printStackTrace();
            }

            publishProgress(progressDialog.getContext().getString(R.string.download_rooms));

            HashMap<?, ?> roomsOrdered = null;
            try {

                // The reply maps index strings "0", "1", ... to arrays of room name and locked
                // flag. The keys carry the display order.
                roomsOrdered = (HashMap<?, ?>) client.call("getOrderedRooms");

            } catch (XMLRPCException e) {
                e.printStackTrace();
                return DataErrors.connection;
            }

            publishProgress(progressDialog.getContext().getString(R.string.setting_rooms));
            IpRoomMeta.IpRoom selectedIpRoom;
            RoomMeta.Room room;

            // Looks up the saved room selection for this server address. When the returned record
            // has no ip, it is treated as a new record and takes the current address, so it can be
            // inserted further down.
            selectedIpRoom = IpRoomMeta.getIpRoomByIp(ITPMApplication.getResolver(), IPAddressMeta.formatCurrentXmlAddress(ITPMApplication.getResolver()));
            if (TextUtils.isEmpty(selectedIpRoom.ip)){
                selectedIpRoom.ip = IPAddressMeta.formatCurrentXmlAddress(ITPMApplication.getResolver());
            }
            
            // Guarantees a non-null array before getIsRoomSelected and updateRooms use the record.
            if (selectedIpRoom.rooms == null) {
                selectedIpRoom.rooms = new RoomMeta.Room[]{};
            }

            // The array length is the number of entries, and entries are fetched by the index
            // strings 0 to size-1. For example, with keys "0", "2" and "5", rooms[1] and rooms[2]
            // get no room and stay null, and key "5" is never read.
            RoomMeta.Room[] rooms = new RoomMeta.Room[roomsOrdered.size()];

            //for each room
            for (int roomIndex = 0; roomIndex < roomsOrdered.size(); roomIndex++) {
                // roomInfo[0] holds the room name and roomInfo[1] its locked flag. A missing or
                // empty entry leaves its slot in rooms null.
                Object[] roomInfo = (Object[]) roomsOrdered.get("" + roomIndex);

                if (roomInfo == null || roomInfo.length == 0) continue;

                room = new RoomMeta.Room();
                room.locked = (boolean) roomInfo[1];
                room.name = (String) roomInfo[0];
                room.isSelected = true;
                room.isUnlocked = false;
                // The final selection comes from the saved IP-room record, which replaces the true
                // set just above.
                room.isSelected = selectedIpRoom.getIsRoomSelected(room);
                // The room must be inserted before its devices are read, because ReadDevices gives
                // each device this generated id as its room id.
                room.id = RoomMeta.insertRoom(cr, room);

                rooms[roomIndex] = room;
                String listRooms = null;
                try {
                    // Device text comes back one device or section header per line. Any network
                    // failure aborts the download, leaving the rooms inserted so far.
                    listRooms = (String) client.call("getRoomDevices", room.name);
                } catch (XMLRPCException e) {
                    e.printStackTrace();
                    return DataErrors.connection;
                }

                // Any exception while parsing, including a null text or a malformed line, ends the
                // task with parse. Devices already inserted for earlier rooms remain.
                try {
                    String[] rows = listRooms.split("\\n");
                    ReadDevices(rows, room);
                } catch (Exception ex) {

                    return DataErrors.parse;
                }

            }

            // The record is stored only after every room was read, so an early return above leaves
            // the saved selection untouched.
            selectedIpRoom.updateRooms(rooms);
            // A positive id means the lookup found an existing row, so that row is updated.
            // Otherwise a new row is inserted.
            if (selectedIpRoom.id > 0) {
                IpRoomMeta.updateIpRoom(ITPMApplication.getResolver(), selectedIpRoom);
            } else {
                IpRoomMeta.insertIpRoom(ITPMApplication.getResolver(), selectedIpRoom);
            }

            publishProgress(progressDialog.getContext().getString(R.string.setting_exportpub));


            String ip = null;
            try {
                // The reply is the control unit's address, possibly quoted and with a port.
                ip = (String) client.call("getPlcIP");
            } catch (XMLRPCException e) {
                e.printStackTrace();
                return DataErrors.connection;
            }
            if (!TextUtils.isEmpty(ip)) {
                IPAddressMeta.IPAdress ipAdress = new IPAddressMeta.IPAdress();
                // For example, "'host:1234'" becomes "host". The port is then always set to 9999,
                // giving the name "CU - host:9999".
                ipAdress.ip = ip.replace("'", "");
                if (ipAdress.ip.contains(":")) {
                    ipAdress.ip = ipAdress.ip.substring(0, ipAdress.ip.indexOf(":"));
                }
                ipAdress.port = 9999;
                ipAdress.isCu = true;
                ipAdress.name = "CU - " + ipAdress.ip + ":" + ipAdress.port;
                // Three lookups in order: first by address, then by name among control-unit
                // entries, and if neither finds a row, a new row is saved. Each branch then marks
                // this entry as selected.
                ipAdress.id = IPAddressMeta.exists(ITPMApplication.getResolver(), ipAdress);

                if (ipAdress.id > 0) {
                    IPAddressMeta.update(ITPMApplication.getResolver(), ipAdress);
                    IPAddressMeta.updateSelected(ITPMApplication.getResolver(), ipAdress);
                } else {
                    ipAdress.id = IPAddressMeta.nameExists(ITPMApplication.getResolver(), ipAdress.name, ipAdress.isCu);
                    if (ipAdress.id > 0) {
                        IPAddressMeta.update(ITPMApplication.getResolver(), ipAdress);
                        IPAddressMeta.updateSelected(ITPMApplication.getResolver(), ipAdress);
                    } else {
                        ipAdress.id = IPAddressMeta.save(ITPMApplication.getResolver(), ipAdress);
                        IPAddressMeta.updateSelected(ITPMApplication.getResolver(), ipAdress);
                    }
                }
            }

            Object[] exportPub = null;
            try {
                // Each element of the reply is one text line for the local export file.
                exportPub = (Object[]) client.call("getExportPub");
            } catch (XMLRPCException e) {
                e.printStackTrace();
                return DataErrors.connection;
            }

            FileOutputStream outputStream;

            try {
                // MODE_PRIVATE replaces the file's previous contents with this download, one
                // element per line.
                outputStream = ITPMApplication.getApplication().openFileOutput(ITPMApplication.getStringValue(R.string.pubFile), Context.MODE_PRIVATE);
                DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(dataOutputStream));

                for (Object temp : exportPub) {
                    writer.write((String) temp);
                    writer.newLine();
                }

                // The writer is closed first so its buffer is flushed before the underlying
                // streams close. Any file error ends the task with exportpub.
                writer.close();
                dataOutputStream.close();
                outputStream.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return DataErrors.exportpub;
            } catch (IOException e) {
                e.printStackTrace();
                return DataErrors.exportpub;
            }

            try {
                // The flag is stored under the settings key "miele". A network failure aborts the
                // download.
                boolean plugged = (boolean) client.call("isMielePlugged");
                SharedSettingsHelper.INSTANCE.saveValueBoolean("miele", plugged);

            } catch (XMLRPCException e) {
                e.printStackTrace();
                return DataErrors.connection;
            }


            publishProgress(progressDialog.getContext().getResources().getString(R.string.settings_inels));

            try {
                // Runs after all room devices are inserted and before plans and RF devices are
                // added. Any exception ends the task with prepare.
                BaseDevice.prepareDevices(cr);
            } catch (Exception ex) {

                return DataErrors.prepare;
            }

            HashMap<?, ?> planList;
            ArrayList<BaseDevice.TwoStatePlan> plans = new ArrayList<>();
            BaseDevice.TwoStatePlan plan;

            try {
                // The reply maps each plan name to a map of its attributes.
                planList = (HashMap<?, ?>) client.call("getUserDataItems");

                for (Object tempKey : planList.keySet()) {

                    HashMap<Object, Object> temp = (HashMap<Object, Object>) planList.get(tempKey);
                    // The ids are -1 placeholders. Only the name, address and type are filled in
                    // before the insert.
                    plan = new BaseDevice.TwoStatePlan(-1, -1, DeviceType.twoStatePlan);
                    String name = (String) tempKey;

                    // The plan is inserted once its address and type are known and the type is
                    // TWOSTATE. The loop then stops, so each plan is inserted at most once.
                    for (Object key : temp.keySet()) {
                        Object value = temp.get(key);

                        // The address arrives as an int and is stored as a string. For example,
                        // {"type": "TWOSTATE", "address": 12} is inserted with adress "12" and
                        // this name, whatever the key order. A plan whose type is not TWOSTATE is
                        // never inserted.
                        if (((String) key).equalsIgnoreCase("address"))
                            plan.adress = String.valueOf((int) value);
                        if (((String) key).equalsIgnoreCase("type")) plan.type = (String) value;
                        if ((plan.adress != null) && (plan.type != null) && (plan.type.equals("TWOSTATE"))) {
                            plan.name = name;
                            BaseDevice.insertDevice(cr, plan);
                            break;
                        }
                    }

                }
            } catch (XMLRPCException e) {
                // A failure while reading plans is only logged, and the download still returns
                // noerror.
                e.printStackTrace();
            }

            // ************** SETTING RF devices *************
            if (SharedSettingsHelper.INSTANCE.getValueBoolean("RFkey")) {
                publishProgress(progressDialog.getContext().getResources().getString(R.string.setRFdevices));

                HashMap<Object, HashMap<Object, Object>> rfDevices = null;
                try {
                    // A failure leaves rfDevices null. ReadRFDevices then throws for every RF
                    // room, and the catch at its call logs it and skips that room's devices and
                    // scenes.
                    rfDevices = (HashMap<Object, HashMap<Object, Object>>) client.call("RFgetDevices");
                } catch (XMLRPCException e) {
                    e.printStackTrace();
                }

                //RF scenes
                HashMap<Object, Object> rfScenes = null;
                try {
                    // Scenes are fetched once and passed to every RF room.
                    rfScenes = (HashMap<Object, Object>) client.call("RFgetScenes");
                } catch (XMLRPCException e) {
                    e.printStackTrace();
                }

                //iterate rooms which contain devices, etc...
                //for each room

                try {

                    // A failure here skips all RF rooms but still lets the task return noerror.
                    HashMap<?, ?> rfRooms = (HashMap<?, ?>) client.call("RFgetRooms");
                    TreeMap<Object, Object> tempMap;
                    for (Object key : rfRooms.keySet()) {

                        HashMap<?, ?> currentRoom = (HashMap<?, ?>) rfRooms.get(key);

                        tempMap = new TreeMap<Object, Object>();
                        // Copying into a TreeMap visits the keys in sorted order. "devices" sorts
                        // before "room info", so devicesKeys is filled before the room is created
                        // and passed to ReadRFDevices.
                        tempMap.putAll(currentRoom);

                        Object[] devicesKeys = null;

                        Iterator<?> iterator = tempMap.keySet().iterator();
                        while (iterator.hasNext()) {
                            Object currentKey = iterator.next();

                            if (currentKey.equals("devices")) {// array with devices -> there are ID as key

                                // The device map's keys are the device ids that belong to this
                                // room. Their order also decides the row each device gets in
                                // ReadRFDevices.
                                devicesKeys = ((HashMap<?, ?>) tempMap.get("devices")).keySet().toArray();

                            }

                            if (currentKey.equals("room info")) {//room name

                                HashMap<?, ?> tempRoomInfo = (HashMap<?, ?>) tempMap.get(currentKey);

                                // RF rooms are always unlocked and selected. They are inserted as
                                // plain room rows and are not added to the IP-room record stored
                                // above.
                                room = new RoomMeta.Room();
                                room.locked = false;
                                room.name = (String) tempRoomInfo.get("label");
                                room.isSelected = true;
                                room.isUnlocked = false;
                                room.id = RoomMeta.insertRoom(cr, room);

                                try {
                                    // A failure in one RF room is logged, and the loop moves on to
                                    // the next room.
                                    ReadRFDevices(rfScenes, rfDevices, devicesKeys, room);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                            }

                        }

                    }//end rooms

                } catch (XMLRPCException e) {
                    e.printStackTrace();
                }
            }


            // Reached even when optional calls such as zones, labels, plans or RF data failed,
            // since those failures are only logged.
            return DataErrors.noerror;
        } catch (Exception ex) {
            // Every other exception, such as a failed cast or a null reply, ends the task with
            // connection.
            ex.printStackTrace();
            return DataErrors.connection;
        }

    }

    /**
     * assigns RF devices with the given ids and the RF scenes to the room
     */
    private void ReadRFDevices(HashMap<Object, Object> rfScenes, HashMap<Object, HashMap<Object, Object>> rfDevices, Object[] keys, RoomMeta.Room room) {

        // Reused for each inserted row. Every row is a new object created inside the loops.
        BaseDevice.RFDevice device = null;
        HashMap<?, ?> temp;
        Object[] primaryArray;

        //iterating devices
        for (Object key : rfDevices.keySet()) {

            // Every RF device is checked against this room's id list, so each room gets only the
            // devices whose "id" appears in keys.
            HashMap<Object, Object> dev = rfDevices.get(key);

            if (Arrays.asList(keys).contains(dev.get("id"))) {

                device = new BaseDevice.RFDevice(-1, room.id, DeviceType.rfDevice);

                temp = (HashMap<?, ?>) dev.get("device info");

                device.name = (String) temp.get("label");

                device.type = (String) temp.get("type");

                // The row follows the device's position in keys, six per row. Positions 0-5 give
                // row 0, 6-11 row 1, 12-17 row 2, 18-23 row 3, and 24 or more row 4. For example,
                // position 13 gives row 2.
                if (Arrays.asList(keys).indexOf(dev.get("id")) < 6) device.row = 0;
                else if (Arrays.asList(keys).indexOf(dev.get("id")) < 12) device.row = 1;
                else if (Arrays.asList(keys).indexOf(dev.get("id")) < 18) device.row = 2;
                else if (Arrays.asList(keys).indexOf(dev.get("id")) < 24) device.row = 3;
                else device.row = 4;


                device.eID = (String) dev.get("id");

                //first primary needed
                primaryArray = (Object[]) dev.get("primary actions");

                // If the first primary action is an array containing "brightness", the action is
                // "brightness" with colours "0,0,0". If it is an array without it, firstAction is
                // left unset. Otherwise the first action's text is used, and with no actions the
                // literal string "null" is stored.
                if (primaryArray.length > 0) {
                    if (primaryArray[0] instanceof Object[]) {
                        if (Arrays.asList((Object[]) primaryArray[0]).contains("brightness")) {
                            device.firstAction = "brightness";
                            device.RGBColors = "0,0,0";
                        }
                    } else {
                        device.firstAction = primaryArray[0].toString();
                    }
                } else{
                    device.firstAction = "null";//device has no actions
                }

                BaseDevice.insertDevice(cr, device);
            }
        }

        //iterate scenes
        for (Object key : rfScenes.keySet()) {

            temp = (HashMap<?, ?>) rfScenes.get(key);

            // Scenes become RF devices of type "scene" in row 4 with an empty first action, so
            // they are stored in the same table as real devices.
            device = new BaseDevice.RFDevice(-1, room.id, DeviceType.rfDevice);

            device.name = (String) temp.get("label");

            device.type = "scene";

            device.eID = (String) temp.get("id");

            device.row = 4;//scenes are always in the last row

            //just leave empty
            device.firstAction = "";

            BaseDevice.insertDevice(cr, device);
        }

    }


    /**
     * parses device lines; a line with a colon and no "=" starts a section of one device type,
     * the following lines are devices of that type and are assigned to the room
     *
     * @param arrayDevices lines with device definitions of the room
     * @param room         one of rooms
     */
    private void ReadDevices(String[] arrayDevices, RoomMeta.Room room) {

        // Holds the object of the current section. It is replaced at each known header and then
        // reused for every device line until the next header.
        BaseDevice device = null;

        String address = new String();
        String spinner1Value = new String();

        for (String temp : arrayDevices) {
            // The line is copied into the field so the parsing steps below can trim it. A leftover
            // value from an earlier call is overwritten here.
            line = temp;

            if (line.equals("")) continue;

            // A header is a line with a colon and no "=", for example "lights:", which becomes
            // "lights" once every colon is removed. A header that matches none of the names below
            // keeps the previous section's object, so the lines after it are read as that type.
            if (line.contains(":") && !line.contains("=")) {
                line = line.replace(":", "");

                if (line.equals("zones")) {
                    device = new ZoneDeviceMeta.ZoneDevice(-1, room.id, DeviceType.zone);
                } else if (line.equals("scenes")) {
                    device = new BaseDevice.SceneDevice(-1, room.id, DeviceType.scenes);
                } else if (line.equals("meter")) {
                    device = new BaseDevice.MeteoDevice(-1, room.id, DeviceType.meter);
                } else if (line.equals("clims")) {
                    device = new BaseDevice.ClimmDevice(-1, room.id, DeviceType.climms);
                } else if (line.equals("heat-control")) {
                    device = new BaseDevice.HeatDevice(-1, room.id, DeviceType.heatControl);
                }else if (line.equals("hc2")) {
                    device = new BaseDevice.HeatDevice(-1, room.id, DeviceType.heatControl2);
                }else if (line.equals("hc3")) {
                    device = new BaseDevice.HeatDevice(-1, room.id, DeviceType.heatControl3);
                }else if (line.equals("hc4")) {
                    device = new BaseDevice.HeatDevice(-1, room.id, DeviceType.heatControl4);
                } else if (line.equals("shutters")) {
                    device = new BaseDevice.ShutterDevice(-1, room.id, DeviceType.shutters);
                } else if (line.equals("thermals")) {
                    device = new BaseDevice.ThermoDevice(-1, room.id, DeviceType.thermals);
                } else if (line.equals("lamps")) {
                    device = new BaseDevice.EpsnetDevice(-1, room.id, DeviceType.lamps);
                } else if (line.equals("lights")) {
                    device = new BaseDevice.EpsnetDevice(-1, room.id, DeviceType.lights);
                } else if (line.equals("watering")) {
                    device = new BaseDevice.EpsnetDevice(-1, room.id, DeviceType.watering);
                } else if (line.equals("airing")) {
                    device = new BaseDevice.EpsnetDevice(-1, room.id, DeviceType.airing);
                } else if (line.equals("conditioning")) {
                    device = new BaseDevice.EpsnetDevice(-1, room.id, DeviceType.conditioning);
                } else if (line.equals("heating")) {
                    device = new BaseDevice.EpsnetDevice(-1, room.id, DeviceType.heating);
                } else if (line.equals("dehumidify")) {
                    device = new BaseDevice.EpsnetDevice(-1, room.id, DeviceType.dehumidify);
                } else if (line.equals("gate")) {
                    device = new BaseDevice.EpsnetDevice(-1, room.id, DeviceType.gate);
                } else if (line.equals("on_off")) {
                    device = new BaseDevice.EpsnetDevice(-1, room.id, DeviceType.on_off);
                } else if (line.equals("garage")) {
                    device = new BaseDevice.EpsnetDevice(-1, room.id, DeviceType.garage);
                }else if (line.equals("iscene-rele")) {
                    device = new BaseDevice.ISceneRele(-1, room.id, DeviceType.iSceneRele);
                }else if (line.equals("blank")) {
                    device = new BaseDevice.EpsnetDevice(-1, room.id, DeviceType.blank);
                }else if (line.equals("rgb")) {
                    device = new BaseDevice.RgbDevice(-1, room.id, DeviceType.rgb);
                }else if (line.equals("rgb_v2")) {
                    device = new BaseDevice.RgbV2Device(-1, room.id, DeviceType.rgbV2);
                }else if (line.equals("rgby_v2")) {
                    // Both "rgby_v2" and "rgbw_v2" sections produce plain RGB devices and are
                    // parsed by the rgb case below.
                    device = new BaseDevice.RgbDevice(-1, room.id, DeviceType.rgb);
                }else if (line.equals("rgbw_v2")) {
                    device = new BaseDevice.RgbDevice(-1, room.id, DeviceType.rgb);
                }else if (line.equals("shutters_v2")) {
                    device = new BaseDevice.ShutterV2Device(-1, room.id, DeviceType.shutters_v2);
                }else if (line.equals("tunable_white")) {
                    device = new BaseDevice.TunableWhiteDevice(-1, room.id, DeviceType.tunableWhite);
                }else if (line.equals("two_state")) {
                    device = new BaseDevice.TwoState(-1, room.id, DeviceType.twoState);
                }

                // Headers are never inserted themselves. Only the device lines that follow them
                // are.
                continue;
            } else
                if (device != null) {// has  cut_off_name
                // Keeps the text after the first quote, and the name runs up to the next quote.
                // For example, "\"Hall\" inels=\"A1\" row=\"0\"" gives the name Hall, and line
                // becomes "Hall\" inels=\"A1\" row=\"0\"".
                line = line.substring(line.indexOf("\"", 0) + 1);
                String spinnerName = line.substring(0, line.indexOf("\""));
                // Zone and climm devices link to the rows stored earlier by looking up their name,
                // while every other type just stores the name.
                switch (device.deviceType) {
                    case zone:
                        ((ZoneDeviceMeta.ZoneDevice) device).zone = ZoneMeta.getZone(cr, spinnerName);
                        break;
                    case climms:
                        ((BaseDevice.ClimmDevice) device).climm = ClimmMeta.getClimm(cr, spinnerName);
                        break;
                    default:
                        ((BaseDevice.Device) device).name = spinnerName;
                        break;
                }

                // readOnly is reset for each line and then set from any read_only attribute. If
                // several forms appear, the last check that matches wins. Each matched form is
                // removed from line so the token loops below no longer see it.
                if (device instanceof BaseDevice.Device)
                    ((BaseDevice.Device) device).readOnly = false;
                if (line.contains("read_only=\"no\"")) {
                    line = line.replace("read_only=\"no\"", "");
                    ((BaseDevice.Device) device).readOnly = false;
                }
                if (line.contains("read_only=\"yes\"")) {
                    line = line.replace("read_only=\"yes\"", "");
                    ((BaseDevice.Device) device).readOnly = true;
                }
                if (line.contains("read_only=\"0\"")) {
                    line = line.replace("read_only=\"0\"", "");
                    ((BaseDevice.Device) device).readOnly = false;
                }
                if (line.contains("read_only=\"1\"")) {
                    line = line.replace("read_only=\"1\"", "");
                    ((BaseDevice.Device) device).readOnly = true;
                }

                switch (device.deviceType) {
                    case zone:
                        // For example, audio="1" with video="0" gives audio. Any combination not
                        // listed, including missing attributes, gives none.
                        if (line.contains("audio=\"1\"") && line.contains("video=\"1\"")) {
                            ((ZoneDeviceMeta.ZoneDevice) device).type = ZoneDeviceMeta.ZoneType.both;
                        } else if (line.contains("audio=\"1\"") && line.contains("video=\"0\"")) {
                            ((ZoneDeviceMeta.ZoneDevice) device).type = ZoneDeviceMeta.ZoneType.audio;
                        } else if (line.contains("audio=\"0\"") && line.contains("video=\"1\"")) {
                            ((ZoneDeviceMeta.ZoneDevice) device).type = ZoneDeviceMeta.ZoneType.video;
                        } else ((ZoneDeviceMeta.ZoneDevice) device).type = ZoneDeviceMeta.ZoneType.none;
                        break;
                    case climms:
                        // Tokens are split on single spaces, and cutString returns the text
                        // between '="' and the next quote. For example, row="2" gives 2. A token
                        // is matched if its text merely contains a key name.
                        String[] climmInfo = line.split(" ");
                        for (String info : climmInfo) {
                            if (info.contains("column"))
                                ((BaseDevice.ClimmDevice) device).column = Integer.valueOf(cutString(info));
                            if (info.contains("type"))
                                ((BaseDevice.ClimmDevice) device).type = BaseDevice.ClimmDevice.getClimmDeviceType(cutString(info));
                            if (info.contains("row"))
                                ((BaseDevice.ClimmDevice) device).row = Integer.valueOf(cutString(info));
                        }
                        break;
                    case scenes:
                        // Skips the rest of the name: "Hall\" row=\"1\"" becomes "row=\"1\"",
                        // because the +2 passes the closing quote and the space after it.
                        line = line.substring(line.indexOf("\"") + 2);
                        String deviceAddresses = new String();
                        // Consumes line one attribute at a time. A pass that does not shorten it
                        // ends the loop.
                        while (line.length() != 0) {
                            int lengthBefore = line.length();
                            if (line.contains("row")) {
                                // The offsets skip the key, the '=' and the opening quote: 5 for
                                // row=", 8 for column=" and 10 for abs_path=". The whole attribute
                                // is then removed so the next pass does not find it again.
                                String scenesRow = line.substring(line.indexOf("row") + 5, line.indexOf("\"", line.indexOf("row") + 5));
                                line = line.replace("row=\"" + scenesRow + "\"", "");
                                ((BaseDevice.SceneDevice) device).row = Integer.valueOf(scenesRow);
                            }
                            if (line.contains("column")) {
                                String scenesColoumn = line.substring(line.indexOf("column") + 8, line.indexOf("\"", line.indexOf("column") + 8));
                                line = line.replace("column=\"" + scenesColoumn + "\"", "");
                                ((BaseDevice.SceneDevice) device).column = Integer.valueOf(scenesColoumn);
                            }
                            if (line.contains("abs_path")) {
                                String scenesUrl = line.substring(line.indexOf("abs_path") + 10, line.indexOf("\"", line.indexOf("abs_path") + 10));
                                line = line.replace("abs_path=\"" + scenesUrl + "\"", "");
                                ((BaseDevice.SceneDevice) device).abs_path = scenesUrl;
                            }
                            // Collects one dev_ value per pass, taken after the first '=' left in
                            // line, and appends it with a comma. For example, dev_1="A" dev_2="B"
                            // gives "A,B,".
                            if (line.contains("dev_")) {
                                //double cutoff making address list
                                deviceAddresses = deviceAddresses.concat(line.substring(line.indexOf("=") + 2, line.indexOf("\"", line.indexOf("=") + 2))).concat(",");
                                line = line.substring(line.indexOf("\"", line.indexOf("=") + 2) + 1);
                            }
                            // A remainder of at most two characters that starts with a space
                            // counts as finished.
                            if ((line.length() <= 2) && (line.indexOf(" ") == 0)) {
                                line = new String();
                            } else if (line.length() == lengthBefore) {
                                line = new String();
                            }
                        }

                        if (deviceAddresses == null) deviceAddresses = "";
                        ((BaseDevice.SceneDevice) device).addresses = deviceAddresses;
                        break;
                    case meter:
                        // An empty value falls back to a default: min_disp 0, koef_mult 0.02,
                        // max_disp 40, decimal_digits 1 and koef_add 0. For example, max_disp=""
                        // gives 40.
                        String[] split = line.split(" ");
                        for (String info : split) {
                            // The inels token carries the address the meter reads.
                            if (info.contains("inels"))
                                ((BaseDevice.MeteoDevice) device).adress = cutString(info);
                            if (info.contains("min_disp")) {
                                if (TextUtils.isEmpty(cutString(info))) {
                                    ((BaseDevice.MeteoDevice) device).minDisp = 0;
                                } else {
                                    ((BaseDevice.MeteoDevice) device).minDisp = Float.valueOf(cutString(info));
                                }

                            }
                            if (info.contains("koef_mult")) {
                                if (TextUtils.isEmpty(cutString(info))) {
                                    ((BaseDevice.MeteoDevice) device).koefMulti = 0.02;
                                } else {
                                    ((BaseDevice.MeteoDevice) device).koefMulti = Float.valueOf(cutString(info));
                                }
                            }
                            if (info.contains("max_disp")) {
                                if (TextUtils.isEmpty(cutString(info))) {
                                    ((BaseDevice.MeteoDevice) device).maxDisp = 40;
                                } else {
                                    ((BaseDevice.MeteoDevice) device).maxDisp = Float.valueOf(cutString(info));
                                }
                            }
                            if (info.contains("decimal_digits")) {

                                if (TextUtils.isEmpty(cutString(info))) {
                                    ((BaseDevice.MeteoDevice) device).decimalDigits = 1;
                                } else {
                                    ((BaseDevice.MeteoDevice) device).decimalDigits = Integer.valueOf(cutString(info));
                                }

                            }
                            if (info.contains("units"))
                                ((BaseDevice.MeteoDevice) device).unit = cutString(info);
                            if (info.contains("koef_add")) {

                                if (TextUtils.isEmpty(cutString(info))) {
                                    ((BaseDevice.MeteoDevice) device).koefAdd = 0;
                                } else {
                                    ((BaseDevice.MeteoDevice) device).koefAdd = Float.valueOf(cutString(info));
                                }

                            }
                            if (info.contains("column"))
                                ((BaseDevice.MeteoDevice) device).column = Integer.valueOf(cutString(info));
                            if (info.contains("row"))
                                ((BaseDevice.MeteoDevice) device).row = Integer.valueOf(cutString(info));
                        }
                        break;
                    case twoState:
                        // For a two-state device, read_only="no" gives false and any other value
                        // gives true. Forms already removed above no longer reach this loop.
                        String[] twoStateInfo = line.split(" ");
                        for (String info : twoStateInfo) {
                            if (info.contains("program"))
                                ((BaseDevice.TwoState) device).program = cutString(info);
                            if (info.contains("relay"))
                                ((BaseDevice.TwoState) device).relay = cutString(info);
                            if (info.contains("name"))
                                ((BaseDevice.TwoState) device).name = cutString(info);
                            if (info.contains("row"))
                                ((BaseDevice.TwoState) device).row = Integer.valueOf(cutString(info));
                            if (info.contains("column"))
                                ((BaseDevice.TwoState) device).column = Integer.valueOf(cutString(info));
                            if (info.contains("read_only"))
                                if (cutString(info).equals("no"))
                                    ((BaseDevice.TwoState) device).readOnly = false;
                                else ((BaseDevice.TwoState) device).readOnly = true;
                        }
                        break;
                    case heatControl:
                        // Classic heat control maps therm to thermoTH, stateth to stateTH and rele
                        // to the relay, and always gets the classic control type.
                        String[] heatControlInfo = line.split(" ");
                        for (String info : heatControlInfo) {
                            if (info.contains("therm"))
                                ((BaseDevice.HeatDevice) device).thermoTH = cutString(info);
                            if (info.contains("column"))
                                ((BaseDevice.HeatDevice) device).column = Integer.valueOf(cutString(info));
                            if (info.contains("stateth"))
                                ((BaseDevice.HeatDevice) device).stateTH = cutString(info);
                            if (info.contains("rele"))
                                ((BaseDevice.HeatDevice) device).rele = cutString(info);
                            if (info.contains("row"))
                                ((BaseDevice.HeatDevice) device).row = Integer.valueOf(cutString(info));
                        }
                        ((BaseDevice.HeatDevice) device).heatControlType = BaseDevice.HeatDevice.TypeOfHeatControl.classic;
                        break;

                    case heatControl2:
                        Log.e("heat control 2", line);
                        String[] heatControl2Info = line.split(" ");
                        for (String info : heatControl2Info) {
                            if (info.contains("therm"))
                                ((BaseDevice.HeatDevice) device).thermoTH = cutString(info);
                            if (info.contains("column"))
                                ((BaseDevice.HeatDevice) device).column = Integer.valueOf(cutString(info));
                            if (info.contains("hca")) {
                                // The hca value sets the control type through getTypeOfHC. stateTH
                                // is the value without a trailing "_&", or else without its last
                                // three characters. For example, both "abc_&" and "abc_xy" give
                                // "abc".
                                String HCA = cutString(info);

                                BaseDevice.HeatDevice tempDevice = ((BaseDevice.HeatDevice) device);

                                tempDevice.heatControlType = BaseDevice.HeatDevice.getTypeOfHC(HCA);
                                tempDevice.stateTH = HCA.substring(0, HCA.endsWith("_&") ? HCA.length() - 2 : HCA.length() - 3);//strips the "_&" or a three-char suffix

                            }
                            // rele_c fills the second relay and rele_h the first one.
                            if (info.contains("rele_c"))
                                ((BaseDevice.HeatDevice) device)._2nd_rele = cutString(info);
                            if (info.contains("rele_h"))
                                ((BaseDevice.HeatDevice) device).rele = cutString(info);
                            if (info.contains("rele"))
                                cutString(info);
                            if (info.contains("row"))
                                ((BaseDevice.HeatDevice) device).row = Integer.valueOf(cutString(info));
                        }

                        break;

                    case heatControl3:
                        Log.e("heat control 3", line);
                        String[] heatControl3Info = line.split(" ");
                        for (String info : heatControl3Info) {

                            if (info.contains("hca_h")) {
                                // The state is the value minus its last two characters, with
                                // trailing underscores then removed. For example, "abc_h1" gives
                                // "abc_" and then "abc". An empty value stays empty.
                                String hca_h = cutString(info);

                                BaseDevice.HeatDevice tempDevice = ((BaseDevice.HeatDevice) device);

                                tempDevice.stateTH = hca_h.length() > 0 ? hca_h.substring(0, hca_h.length() - 2) : hca_h;

                                while (tempDevice.stateTH.endsWith("_")) tempDevice.stateTH = tempDevice.stateTH.substring(0, tempDevice.stateTH.length() - 1);
                            }

                            if (info.contains("therm_c"))
                                ((BaseDevice.HeatDevice) device)._2nd_thermoTH = cutString(info);

                            if (info.contains("column"))
                                ((BaseDevice.HeatDevice) device).column = Integer.valueOf(cutString(info));

                            // The cooling side is derived the same way as hca_h above and stored
                            // in the second state field.
                            if (info.contains("hca_c")) {
                                String hca_c = cutString(info);

                                BaseDevice.HeatDevice tempDevice = ((BaseDevice.HeatDevice) device);

                                tempDevice._2nd_stateTH = hca_c.length() > 0 ? hca_c.substring(0, hca_c.length() - 2) : hca_c;

                                while (tempDevice._2nd_stateTH.endsWith("_")) tempDevice._2nd_stateTH = tempDevice._2nd_stateTH.substring(0, tempDevice._2nd_stateTH.length() - 1);
                            }

                            if (info.contains("therm_h"))
                                ((BaseDevice.HeatDevice) device).thermoTH = cutString(info);
                            if (info.contains("rele_c"))
                                ((BaseDevice.HeatDevice) device)._2nd_rele = cutString(info);
                            if (info.contains("rele_h"))
                                ((BaseDevice.HeatDevice) device).rele = cutString(info);
                            if (info.contains("row"))
                                ((BaseDevice.HeatDevice) device).row = Integer.valueOf(cutString(info));
                        }

                        // The type is chosen only after the loop, because getTypeOfHC3 needs both
                        // the heating and the cooling state, and they can appear in any token
                        // order.
                        BaseDevice.HeatDevice tempDevice = ((BaseDevice.HeatDevice) device);

                        tempDevice.heatControlType = BaseDevice.HeatDevice.getTypeOfHC3(tempDevice.stateTH, tempDevice._2nd_stateTH);
                        break;

                    case heatControl4:
                        Log.e("heat control 4", line);
                        String[] heatControl4Info = line.split(" ");
                        for (String info : heatControl4Info) {
                            // Each field accepts either the _in/_out or the _din/_dout and
                            // _ain/_aout form of its attribute name.
                            if (info.contains("control_in") || info.contains("control_out")) {
                                ((BaseDevice.HeatDevice) device)._ControlOut = cutString(info);
                            }
                            if (info.contains("required_therm_aout") || info.contains("required_therm_ain")) {
                                ((BaseDevice.HeatDevice) device)._RequiredThermAin = cutString(info);
                            }
                            if (info.contains("required_cool_therm_aout") || info.contains("required_cool_therm_ain")) {
                                ((BaseDevice.HeatDevice) device)._RequiredCoolThermAin = cutString(info);
                            }
                            if (info.contains("column")) {
                                ((BaseDevice.HeatDevice) device).column = Integer.valueOf(cutString(info));
                            }
                            //status
                            if (info.contains("status_dout") || info.contains("status_din")) {
                                ((BaseDevice.HeatDevice) device)._StatusDin = cutString(info);
                            }
                            //controller name
                            if (info.contains("controller")) {
                                ((BaseDevice.HeatDevice) device)._Controller = cutString(info);
                            }
                            if (info.contains("control_type_aout")) {
                                ((BaseDevice.HeatDevice) device)._ControlTypeAout = cutString(info);
                            }
                            if (info.contains("required_heat_dout") || info.contains("required_heat_din")) {
                                ((BaseDevice.HeatDevice) device)._RequiredHeatDin = cutString(info);
                            }
                            if (info.contains("actual_therm_aout") || info.contains("actual_therm_ain")) {
                                ((BaseDevice.HeatDevice) device)._ActualThermAin = cutString(info);
                            }
                            //manual
                            if (info.contains("control_manual_in") || info.contains("control_manual_out")) {
                                ((BaseDevice.HeatDevice) device)._ControlManualOut = cutString(info);
                            }
                            if (info.contains("control_hc_in") || info.contains("control_hc_out")) {
                                ((BaseDevice.HeatDevice) device)._ControlHCOut = cutString(info);
                            }
                            //mode
                            if (info.contains("mode_dout") || info.contains("mode_din")) {
                                ((BaseDevice.HeatDevice) device)._ModeDin = cutString(info);
                            }
                            //plan controller
                            if (info.contains("control_plan_in") || info.contains("control_plan_out")) {
                                ((BaseDevice.HeatDevice) device)._ControlPlanOut = cutString(info);
                            }

                            if (info.contains("required_cool_dout") || info.contains("required_cool_din")) {
                                ((BaseDevice.HeatDevice) device)._RequiredCoolDin = cutString(info);
                            }

                            if (info.contains("manual_cool_therm_aout") || info.contains("manual_cool_therm_ain")) {
                                ((BaseDevice.HeatDevice) device)._ManualCoolThermAin = cutString(info);
                            }

                            if (info.contains("manual_therm_aout") || info.contains("manual_therm_ain")) {
                                ((BaseDevice.HeatDevice) device)._ManualThermAin = cutString(info);
                            }

                            if (info.contains("row"))
                                ((BaseDevice.HeatDevice) device).row = Integer.valueOf(cutString(info));

                            if (info.contains("rele_c"))
                                ((BaseDevice.HeatDevice) device)._2nd_rele = cutString(info);

                            if (info.contains("rele_h"))
                                ((BaseDevice.HeatDevice) device).rele = cutString(info);
                        }
                        //to check, if heatcontrol has normal/.../plans

                        XMLRPCClient heatClient = new XMLRPCClient(IPAddressMeta.formatCurrentXmlAddress(ITPMApplication.getResolver()));

                        Object intHeat = null;

                        try {

                            String[] plane = new String[]{((BaseDevice.HeatDevice) device)._Controller};
                            intHeat = heatClient.call("read", plane);

                            // The reply is nested three maps deep, and only the innermost "type"
                            // values are read. When there is no reply, the flags keep their
                            // earlier values, which may come from the previous device line.
                            if (intHeat != null) {

                                ((BaseDevice.HeatDevice) device).canControlHeat = false;
                                ((BaseDevice.HeatDevice) device).canControlCool = false;
                                ((BaseDevice.HeatDevice) device).hasNormalPlan = false;
                                ((BaseDevice.HeatDevice) device).hasHolidayPlan = false;
                                ((BaseDevice.HeatDevice) device).hasPublicHolidayPlan = false;

                                // Each value is 1 if a plan of that kind was seen. exHeat and
                                // exCool just copy the normal-plan flags.
                                int exHeat = 0, exNormalPlanHeat = 0, exHolidayPlanHeat = 0, exPublicHolidayPlanHeat = 0;
                                int exCool = 0, exNormalPlanCool = 0, exHolidayPlanCool = 0, exPublicHolidayPlanCool = 0;

                                HashMap<?, ?> heatMap = (HashMap<?, ?>) intHeat;

                                Iterator<?> iteratorHeat = heatMap.keySet().iterator();

                                while (iteratorHeat.hasNext()) {
                                    HashMap<?, ?> h = (HashMap<?, ?>) heatMap.get(iteratorHeat.next());
                                    for (Object key : h.keySet()) {
                                        HashMap<?, ?> q = (HashMap<?, ?>) h.get(key);

                                        for (Object key2 : q.keySet()) {
                                            Object value = q.get(key2);

                                            if (((String) key2).equalsIgnoreCase("type")) {
                                                String tempType = value + "";
                                                if (tempType.equalsIgnoreCase("COOL")) {
                                                    ((BaseDevice.HeatDevice) device).canControlCool = true;
                                                    exNormalPlanCool = 1;
                                                }
                                                if (tempType.equalsIgnoreCase("HEAT")) {
                                                    ((BaseDevice.HeatDevice) device).canControlHeat = true;
                                                    exNormalPlanHeat = 1;
                                                }
                                                if (tempType.equalsIgnoreCase("HOLIDAY_COOL"))
                                                    exHolidayPlanCool = 1;
                                                if (tempType.equalsIgnoreCase("FEAST_COOL"))
                                                    exPublicHolidayPlanCool = 1;
                                                if (tempType.equalsIgnoreCase("HOLIDAY_HEAT"))
                                                    exHolidayPlanHeat = 1;
                                                if (tempType.equalsIgnoreCase("FEAST_HEAT"))
                                                    exPublicHolidayPlanHeat = 1;
                                            }
                                        }
                                    }
                                }
                                // A holiday or public-holiday plan counts only together with a
                                // normal plan of the same mode. For example, the types HEAT and
                                // HOLIDAY_COOL give canControlHeat and hasNormalPlan, but not
                                // hasHolidayPlan.
                                exHeat = exNormalPlanHeat;
                                exCool = exNormalPlanCool;

                                ((BaseDevice.HeatDevice) device).hasNormalPlan = (exHeat != 0) || (exCool != 0);
                                ((BaseDevice.HeatDevice) device).hasHolidayPlan = ((exHeat != 0) && (exHolidayPlanHeat != 0)) || ((exCool != 0) && (exHolidayPlanCool != 0));
                                ((BaseDevice.HeatDevice) device).hasPublicHolidayPlan = ((exHeat != 0) && (exPublicHolidayPlanHeat != 0)) || ((exCool != 0) && (exPublicHolidayPlanCool != 0));
                            }
                        } catch (Exception ex) {
                            // A failure reading plans is logged and does not stop parsing. The
                            // device is still inserted.
                            ex.printStackTrace();
                        }


                        break;

                    case shutters:
                        String[] shuttersInfo = line.split(" ");
                        for (String info : shuttersInfo) {
                            if (info.contains("column"))
                                ((BaseDevice.ShutterDevice) device).column = Integer.valueOf(cutString(info));
                            // The keys include '=' so that only the down= and up= attributes
                            // match.
                            if (info.contains("down="))
                                ((BaseDevice.ShutterDevice) device).addressDown = cutString(info);
                            if (info.contains("up="))
                                ((BaseDevice.ShutterDevice) device).addressUp = cutString(info);
                            if (info.contains("row"))
                                ((BaseDevice.ShutterDevice) device).row = Integer.valueOf(cutString(info));
                        }
                        break;
                    case shutters_v2:
                        String[] shuttersV2Info = line.split(" ");
                        for (String info : shuttersV2Info) {
                            // Tilt_Up and Tilt_Down fill the switch addresses, Fully_Down and
                            // Fully_Up the end-position addresses, and Scene the addressTear
                            // field.
                            if (info.contains("Tilt_Up")) ((BaseDevice.ShutterV2Device) device).addressUpSwitch = cutString(info);
                            if (info.contains("Tilt_Down")) ((BaseDevice.ShutterV2Device) device).addressDownSwitch = cutString(info);
                            if (info.contains("column")) ((BaseDevice.ShutterV2Device) device).column = Integer.valueOf(cutString(info));
                            if (info.contains("Scene")) ((BaseDevice.ShutterV2Device) device).addressTear = cutString(info);
                            if (info.contains("Fully_Down")) ((BaseDevice.ShutterV2Device) device).addressDown = cutString(info);
                            if (info.contains("Fully_Up")) ((BaseDevice.ShutterV2Device) device).addressUp = cutString(info);
                            if (info.contains("row")) ((BaseDevice.ShutterV2Device) device).row = Integer.valueOf(cutString(info));
                        }
                        break;
                    case thermals:
                        String[] thermalInfo = line.split(" ");
                        for (String info : thermalInfo) {
                            if (info.contains("inels"))
                                ((BaseDevice.ThermoDevice) device).adress = cutString(info);
                            if (info.contains("min_disp")) {
                                if (TextUtils.isEmpty(cutString(info))) {
                                    ((BaseDevice.ThermoDevice) device).minDisp = 0;
                                } else {
                                    ((BaseDevice.ThermoDevice) device).minDisp = Float.valueOf(cutString(info));
                                }

                            }
                            // For example, placement="indoor" gives 2, and any other value,
                            // including empty, gives 3.
                            if (info.contains("placement")) {

                                ((BaseDevice.ThermoDevice) device).isOut = cutString(info).equals("indoor") ? 2 : 3;


                            }
                            // Empty values take the same defaults as the meter case: 0.02, then
                            // 40, 1 and 0 for the fields that follow.
                            if (info.contains("koef_mult")) {
                                if (TextUtils.isEmpty(cutString(info))) {
                                    ((BaseDevice.ThermoDevice) device).koefMulti = 0.02;
                                } else {
                                    ((BaseDevice.ThermoDevice) device).koefMulti = Float.valueOf(cutString(info));
                                }
                            }
                            if (info.contains("max_disp")) {
                                if (TextUtils.isEmpty(cutString(info))) {
                                    ((BaseDevice.ThermoDevice) device).maxDisp = 40;
                                } else {
                                    ((BaseDevice.ThermoDevice) device).maxDisp = Float.valueOf(cutString(info));
                                }
                            }
                            if (info.contains("decimal_digits")) {

                                if (TextUtils.isEmpty(cutString(info))) {
                                    ((BaseDevice.ThermoDevice) device).decimalDigits = 1;
                                } else {
                                    ((BaseDevice.ThermoDevice) device).decimalDigits = Integer.valueOf(cutString(info));
                                }

                            }
                            if (info.contains("customise"))
                                ((BaseDevice.ThermoDevice) device).customize = cutString(info);
                            if (info.contains("units"))
                                ((BaseDevice.ThermoDevice) device).unit = cutString(info);
                            if (info.contains("koef_add")) {

                                if (TextUtils.isEmpty(cutString(info))) {
                                    ((BaseDevice.ThermoDevice) device).koefAdd = 0;
                                } else {
                                    ((BaseDevice.ThermoDevice) device).koefAdd = Float.valueOf(cutString(info));
                                }

                            }
                            if (info.contains("column"))
                                ((BaseDevice.ThermoDevice) device).column = Integer.valueOf(cutString(info));
                            if (info.contains("row"))
                                ((BaseDevice.ThermoDevice) device).row = Integer.valueOf(cutString(info));
                        }
                        break;
                        case iSceneRele:
                            String[] iSceneInfo = line.split(" ");
                            for (String info : iSceneInfo) {
                                // Row and column go through the EpsnetDevice view. inels_scene
                                // fills writeAdress, and rele fills the address.
                                if (info.contains("column"))
                                    ((BaseDevice.EpsnetDevice) device).column = Integer.valueOf(cutString(info));

                                if (info.contains("inels_scene"))
                                    ((BaseDevice.ISceneRele) device).writeAdress = cutString(info);

                                if (info.contains("rele"))
                                    ((BaseDevice.EpsnetDevice) device).adress = cutString(info);

                                if (info.contains("row"))
                                    ((BaseDevice.EpsnetDevice) device).row = Integer.valueOf(cutString(info));
                            }
                            break;
                        case rgbV2:
                            String[] rgbV2Info = line.split(" ");

                            Log.d("RGB", "ReadDevices: "+line);
                            for (String info : rgbV2Info) {
                                if (info.contains("blue"))
                                    ((BaseDevice.RgbV2Device) device).addressBlue = cutString(info);

                                if (info.contains("column"))
                                    ((BaseDevice.RgbV2Device) device).column = Integer.valueOf(cutString(info));

                                // The state token is an address, kept as the device's address.
                                if (info.contains("state"))
                                    ((BaseDevice.RgbV2Device) device).adress = cutString(info);

                                if (info.contains("green"))
                                    ((BaseDevice.RgbV2Device) device).addressGreen = cutString(info);

                                if (info.contains("red"))
                                    ((BaseDevice.RgbV2Device) device).addressRed = cutString(info);

                                if (info.contains("row"))
                                    ((BaseDevice.RgbV2Device) device).row = Integer.valueOf(cutString(info));
                            }

                            break;
                    case rgb:
                        String[] rgbInfo = line.split(" ");
                        for (String info : rgbInfo) {
                            if (info.contains("blue"))
                                ((BaseDevice.RgbDevice) device).addressBlue = cutString(info);

                            // Either a brightness or a white attribute fills the same brightness
                            // address.
                            if (info.contains("brightness") || info.contains("white"))
                                ((BaseDevice.RgbDevice) device).addressBrightness = cutString(info);



                            if (info.contains("column"))
                                ((BaseDevice.RgbDevice) device).column = Integer.valueOf(cutString(info));

                            if (info.contains("green"))
                                ((BaseDevice.RgbDevice) device).addressGreen = cutString(info);

                            if (info.contains("red"))
                                ((BaseDevice.RgbDevice) device).addressRed = cutString(info);

                            if (info.contains("row"))
                                ((BaseDevice.RgbDevice) device).row = Integer.valueOf(cutString(info));
                        }
                        break;
                    case tunableWhite:
                        String[] tunableWhiteInfo = line.split(" ");

                        for (String info : tunableWhiteInfo) {
                            // Every numeric value passes through checkAndFixValue before it is
                            // stored.
                            if (info.contains("min"))
                                ((BaseDevice.TunableWhiteDevice) device).valueMin = BaseDevice.TunableWhiteDevice.checkAndFixValue(Integer.valueOf(cutString(info)));

                            if (info.contains("column"))
                                ((BaseDevice.TunableWhiteDevice) device).column = Integer.valueOf(cutString(info));

                            if (info.contains("max"))
                                ((BaseDevice.TunableWhiteDevice) device).valueMax = BaseDevice.TunableWhiteDevice.checkAndFixValue(Integer.valueOf(cutString(info)));

                            if (info.contains("colour"))
                                ((BaseDevice.TunableWhiteDevice) device).addressColour = cutString(info);

                            if (info.contains("intensity"))
                                ((BaseDevice.TunableWhiteDevice) device).addressBrightness = cutString(info);

                            if (info.contains("preset_1"))
                                ((BaseDevice.TunableWhiteDevice) device).valuePreset1 = BaseDevice.TunableWhiteDevice.checkAndFixValue(Integer.valueOf(cutString(info)));

                            if (info.contains("preset_2"))
                                ((BaseDevice.TunableWhiteDevice) device).valuePreset2 = BaseDevice.TunableWhiteDevice.checkAndFixValue(Integer.valueOf(cutString(info)));

                            if (info.contains("preset_3"))
                                ((BaseDevice.TunableWhiteDevice) device).valuePreset3 = BaseDevice.TunableWhiteDevice.checkAndFixValue(Integer.valueOf(cutString(info)));

                            if (info.contains("preset_4"))
                                ((BaseDevice.TunableWhiteDevice) device).valuePreset4 = BaseDevice.TunableWhiteDevice.checkAndFixValue(Integer.valueOf(cutString(info)));

                            if (info.contains("preset_5"))
                                ((BaseDevice.TunableWhiteDevice) device).valuePreset5 = BaseDevice.TunableWhiteDevice.checkAndFixValue(Integer.valueOf(cutString(info)));

                            if (info.contains("preset_6"))
                                ((BaseDevice.TunableWhiteDevice) device).valuePreset6 = BaseDevice.TunableWhiteDevice.checkAndFixValue(Integer.valueOf(cutString(info)));

                            if (info.contains("row"))
                                ((BaseDevice.TunableWhiteDevice) device).row = Integer.valueOf(cutString(info));
                        }

                        //swap min and max if they are reversed
                        if(((BaseDevice.TunableWhiteDevice) device).valueMin > ((BaseDevice.TunableWhiteDevice) device).valueMax){

                            int i = ((BaseDevice.TunableWhiteDevice) device).valueMax;
                            ((BaseDevice.TunableWhiteDevice) device).valueMax = ((BaseDevice.TunableWhiteDevice) device).valueMin;
                            ((BaseDevice.TunableWhiteDevice) device).valueMin = i;
                        }

                        break;
                    default:
                        // Used by every section without its own case, such as lamps, lights or
                        // blank. Each of these reads a column, a row and an inels address.
                        String[] line2 = line.split(" ");
                        for (String info : line2) {
                            if (info.contains("column"))
                                ((BaseDevice.EpsnetDevice) device).column = Integer.valueOf(cutString(info));

                            if (info.contains("inels"))
                                ((BaseDevice.EpsnetDevice) device).adress = cutString(info);

                            if (info.contains("row"))
                                ((BaseDevice.EpsnetDevice) device).row = Integer.valueOf(cutString(info));
                        }
                        break;
                }
                // The same device object is inserted once for every device line. Apart from
                // readOnly, fields that a later line does not set keep the values from the line
                // before it.
                switch (device.deviceType) {
                    // Zone devices go to the zone-device table, and every other type to the
                    // general device table.
                    case zone:
                        ZoneDeviceMeta.insertZoneDevice(cr, (ZoneDeviceMeta.ZoneDevice) device);
                        break;
                    default:
                        BaseDevice.insertDevice(cr, device);
                        break;
                }
            }

        }

    }

    /**
     * Works on the shared line field and also shortens it. For example, with line x="5" y="6", it
     * returns 5 and leaves line as 5" y="6".
     */
    private String cutString() {
        line = line.substring(line.indexOf("=", 0) + 2);
        return line.substring(0, line.indexOf("\""));
    }

    /**
     * Returns the text between the first '="' and the next quote without changing input. For
     * example, min_disp="" gives an empty string, which the callers then replace with a default. A
     * token with no closing quote throws, and the exception ends the task with parse.
     */
    private String cutString(String input) {
        String temp = input.substring(input.indexOf("=", 0) + 2);
        return temp.substring(0, temp.indexOf("\""));
    }

}
