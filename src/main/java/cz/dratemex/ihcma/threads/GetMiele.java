/*
 * Polls appliance data in two phases. While no device list is held, each pass fetches one with
 * getMieleDevices; once a list is held, each pass calls getMieleInfo with it and forwards the
 * reply to onDataReceived. A failed info call drops the list, so the next pass fetches it again.
 * Each download returns whether it failed, and the pause is 100 ms normally and 5 s after a
 * failure.
 */
package cz.dratemex.ihcma.threads;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.listeners.MieleListener;
import cz.dratemex.ihcma.provider.IPAddressMeta;

import org.caltetec.android.XMLRPCClient;
import org.caltetec.android.XMLRPCException;

public class GetMiele extends BasicThread {

    private static final String GET_MIELE_DEVICES = "getMieleDevices";
    private static final String GET_MIELE_INFO = "getMieleInfo";

    private Object[] devices = null;
    private MieleListener listener;

    public GetMiele(MieleListener activity) {
        listener = activity;

        setName("Miele");
        startThread();
    }

    public void run() {
        XMLRPCClient xmlrpcClient = new XMLRPCClient(IPAddressMeta.formatCurrentXmlAddress(ITPMApplication.getResolver()));

        while (Thread.currentThread() == this.runner) {
            if (devices == null) {
                fault = downloadDevices(xmlrpcClient, listener);
            } else {
                fault = downloadData(xmlrpcClient, listener);
            }
            sleepByFault(fault, 100); // devices or getMieleInfo
        }
    }

    private boolean downloadDevices(XMLRPCClient xmlrpcClient, MieleListener listener) {
        try {
            devices = (Object[]) xmlrpcClient.call(GET_MIELE_DEVICES);
        } catch (XMLRPCException e) {
            listener.onConnectionError("miele");
            return true;
        }
        // A null list counts as a failure and keeps the thread in the fetch phase.
        if (devices == null) {
            listener.onConnectionError("miele");
            return true;
        }
        return false;
    }

    private boolean downloadData(XMLRPCClient xmlrpcClient, MieleListener listener) {
        Object data;
        try {
            data = xmlrpcClient.call(GET_MIELE_INFO, devices);
        } catch (XMLRPCException e) {
            e.printStackTrace();
            devices = null;
            listener.onConnectionError("miele");
            return true;
        }
        if (data != null) {
            try {
                listener.onDataReceived(data);
            } catch (Exception ignored) {}
        }
        return false;
    }

}
