/*
 * Polls "camGetRecStreamsInfo" every 300 ms and passes the returned map of stream info to
 * onCameraRecordEvent, reporting failed calls through onConnectionError.
 */
package cz.dratemex.ihcma.threads;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.listeners.CameraListener;
import cz.dratemex.ihcma.provider.IPAddressMeta;

import java.util.HashMap;

import org.caltetec.android.XMLRPCClient;
import org.caltetec.android.XMLRPCException;

public class GetCamRecording extends BasicThread {

    private CameraListener listener;
    private HashMap<String, Integer> result = new HashMap<>();

    public GetCamRecording(CameraListener activity) {
        listener = activity;
        setName("CamRecording");
        startThread();
    }

    public void run() {
        XMLRPCClient xmlrpcClient = new XMLRPCClient(IPAddressMeta.formatCurrentXmlAddress(ITPMApplication.getResolver()));

        while (Thread.currentThread() == this.runner) {
            // Because the map is cleared first, a failed call leaves result as the previous map
            // now emptied, so the listener receives an empty map rather than old entries.
            result.clear();
            try {
                result = (HashMap<String, Integer>) xmlrpcClient.call("camGetRecStreamsInfo");
            } catch (XMLRPCException e) {
                listener.onConnectionError("camGetRecStreamsInfo");
                e.printStackTrace();
                fault = true;
            }

            try {
                listener.onCameraRecordEvent(result);
            } catch (NullPointerException ignored) {}

            // The pause stays 300 ms after errors too, since false is passed.
            sleepByFault(false, 300); // camGetRecStreamsInfo
        }
    }

}
