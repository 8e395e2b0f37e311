/*
 * Polls the stats of each climm unit. On every pass it calls getStats once per unit by name,
 * gathers the replies into one map keyed by name and delivers it through onClimmStateReceived.
 * valueChanged can swap the unit array between passes. The static getClimmState returns whether
 * the pass failed, and run feeds that to sleepByFault: 100 ms normally, 5 s after a failure.
 */
package cz.dratemex.ihcma.threads;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.listeners.ClimmListener;
import cz.dratemex.ihcma.provider.ClimmMeta;
import cz.dratemex.ihcma.provider.IPAddressMeta;

import java.util.HashMap;

import org.caltetec.android.XMLRPCClient;
import org.caltetec.android.XMLRPCException;

public class GetClimmState extends BasicThread {

    private ClimmListener climmListener;
    private ClimmMeta.Climm[] climms;

    public GetClimmState(ClimmListener listener, ClimmMeta.Climm[] climms) {
        climmListener = listener;
        this.climms = climms;

        setName("ClimmState");
        startThread();
    }

    public synchronized void valueChanged(Object object) {
        climms = (ClimmMeta.Climm[]) object;
    }

    public void run() {
        XMLRPCClient xmlrpcClient = new XMLRPCClient(IPAddressMeta.formatCurrentXmlAddress(ITPMApplication.getResolver()));

        while (Thread.currentThread() == this.runner) {
            fault = getClimmState(xmlrpcClient, climmListener, climms, null, null);
            sleepByFault(fault, 100); // getStats for each climm
        }
    }

    /**
     * A failure on any unit reports it and returns true at once, so the listener never gets a
     * partial map. An empty array sends an empty map and returns false. Two units with the same
     * name keep only the later reply.
     */
    public static boolean getClimmState(XMLRPCClient xmlrpcClient, ClimmListener climmListener, ClimmMeta.Climm[] climms,
                                        HashMap<String, HashMap<String,Object>> updatedMap, HashMap<String,Object> updatedAll) {
        HashMap<String, HashMap<String, Object>> result = new HashMap<>();
        for (ClimmMeta.Climm climm : climms) {
            HashMap<String, Object> map;
            try {
                Object responseObj = xmlrpcClient.call("getStats", climm.name);

                if (responseObj instanceof HashMap) {
                    //noinspection unchecked
                    map = (HashMap<String, Object>) responseObj;
                } else {
                    // A reply that isn't a map goes down the same error path as a failed call.
                    throw new XMLRPCException("String");
                }
            } catch (XMLRPCException e) {
                e.printStackTrace();
                climmListener.onConnectionError("getStats");
                return true;
            }

            result.put(climm.name, map);
        }

        try {
            climmListener.onClimmStateReceived(result);
        } catch (NullPointerException e) {
            // A listener NullPointerException also counts as a fault and brings the longer pause.
            return true;
        }

        return false;
    }

}
