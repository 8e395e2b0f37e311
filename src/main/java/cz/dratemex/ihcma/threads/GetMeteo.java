/*
 * Polls the weather status call on each pass and forwards a non-null map to onMeteoReceived.
 * downloadData returns whether the call failed, and run uses that as the fault flag: the pause is
 * 100 ms normally and 5 s after a failure.
 */
package cz.dratemex.ihcma.threads;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.listeners.MeteoListener;
import cz.dratemex.ihcma.provider.IPAddressMeta;

import java.util.HashMap;

import org.caltetec.android.XMLRPCClient;
import org.caltetec.android.XMLRPCException;

public class GetMeteo extends BasicThread {

    private static final String GET_METEO_INFO = "giomGetsStatusAsync";

    private MeteoListener listener;

    public GetMeteo(MeteoListener activity) {
        listener = activity;

        setName("Meteo");
        startThread();
    }

    public void run() {
        XMLRPCClient xmlrpcClient = new XMLRPCClient(IPAddressMeta.formatCurrentXmlAddress(ITPMApplication.getResolver()));

        while (Thread.currentThread() == this.runner) {
            fault = downloadData(xmlrpcClient, listener);
            sleepByFault(fault, 100); // giomGetsStatusAsync
        }
    }

    private boolean downloadData(XMLRPCClient xmlrpcClient, MeteoListener listener) {
        HashMap<String, String> data;
        try {
            //noinspection unchecked
            data = (HashMap<String, String>) xmlrpcClient.call(GET_METEO_INFO);
        } catch (XMLRPCException e) {
            e.printStackTrace();
            listener.onConnectionError("meteo");
            return true;
        }
        // A null reply sends nothing but is not treated as a fault.
        if (data != null) listener.onMeteoReceived(data);
        return false;
    }

}
