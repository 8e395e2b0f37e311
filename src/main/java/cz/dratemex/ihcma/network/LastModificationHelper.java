/*
 * Compares the server's last-modified times for rooms and export data with copies kept in shared
 * settings. It notifies one registered listener when either differs. setListenerAndStart stores
 * the listener and fires an asynchronous "lastModified" request. The answer arrives in onGet on
 * this singleton, which seeds missing local values and applies the suppression flag before calling
 * the listener.
 */
package cz.dratemex.ihcma.network;

import cz.dratemex.ihcma.SharedSettingsHelper;
import cz.dratemex.ihcma.async.SendGet;
import cz.dratemex.ihcma.listeners.SendGetListener;

import java.util.ArrayList;
import java.util.HashMap;

public enum LastModificationHelper implements SendGetListener {
    /**
     * Single enum constant, so the listener field is shared by every caller.
     */
    INSTANCE;

    /**
     * Settings keys: the two stored timestamps in milliseconds, and a flag that suppresses
     * notification.
     */
    public static final String EXPORT_LAST_MODIFIED = "EXPORT_LAST_MODIFIED";
    public static final String ROOMS_LAST_MODIFIED = "ROOMS_LAST_MODIFIED";
    public static final String NOTIFY_LAST_CHANGE = "NOTIFY_LAST_CHANGE";

    public interface OnLastModificationChangeInterface {
        void OnLastModificationChange(long rooms, long export, long localRooms, long localExport);
    }

    private OnLastModificationChangeInterface mListener;

    public void getLastVersion() {
        // The request reports back to INSTANCE itself, which forwards the result to mListener.
        SendGet sg = new SendGet(new ArrayList<SendGetListener>() {
            {
                add(INSTANCE);
            }
        });
        sg.execute("lastModified");
    }

    @Override
    public void onGet(Object data, int responseCode) {
        if (data == null) {
            return;
        }

        // The response is read as a map whose numbers arrive as Double, so a missing key or a
        // different number type would throw here.
        HashMap<Object, Object> map = (HashMap<Object, Object>) data;

        // The server value is treated as seconds and converted to milliseconds after truncation.
        // For example, 1500.7 becomes 1500 and then 1500000.
        long serverLastExportModified = ((Double) map.get("export")).longValue() * 1000;
        long localLastExportModified = SharedSettingsHelper.INSTANCE.getLongValue(EXPORT_LAST_MODIFIED);

        long serverLastRoomsModified = ((Double) map.get("rooms")).longValue() * 1000;
        long localLastRoomsModified = SharedSettingsHelper.INSTANCE.getLongValue(ROOMS_LAST_MODIFIED);

        // not set -> save
        if (localLastExportModified == 0) {
            SharedSettingsHelper.INSTANCE.saveLongValue(EXPORT_LAST_MODIFIED, serverLastExportModified);
            localLastExportModified = serverLastExportModified;
        }
        if (localLastRoomsModified == 0) {
            SharedSettingsHelper.INSTANCE.saveLongValue(ROOMS_LAST_MODIFIED, serverLastRoomsModified);
            localLastRoomsModified = serverLastRoomsModified;
        }
        if (serverLastRoomsModified == localLastRoomsModified && serverLastExportModified == localLastExportModified) {
            return;
        }
        // When this flag is set, differences are detected but not reported.
        if (SharedSettingsHelper.INSTANCE.getValueBoolean(NOTIFY_LAST_CHANGE)) {
            return;
        }
        if (mListener != null) {
            // Arguments are passed server rooms, server export, local rooms, local export, in that
            // order.
            mListener.OnLastModificationChange(serverLastRoomsModified, serverLastExportModified, localLastRoomsModified,
                    localLastExportModified);
        }
    }

    @Override
    public void onConnectionError(String message) {

    }

    public void setListenerAndStart(OnLastModificationChangeInterface listener) {
        // The listener must be stored before the request starts, because the result is delivered
        // only to mListener.
        mListener = listener;
        getLastVersion();
    }

    public void unregisterListener() {
        // A response that arrives after this call still updates the stored timestamps but reaches
        // no one.
        mListener = null;
    }
}
