/*
 * Polls the status of the player list: each pass joins the player names with commas, calls
 * getStatusesOf with that string and sends the returned map to onInfoReceived. valueChanged swaps
 * the list between passes. fault is never set here, so the pause is always 700 ms.
 */
package cz.dratemex.ihcma.threads;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.listeners.InfoListener;
import cz.dratemex.ihcma.provider.IPAddressMeta;
import cz.dratemex.ihcma.provider.PlayerMeta;

import java.util.HashMap;

import org.caltetec.android.XMLRPCClient;
import org.caltetec.android.XMLRPCException;

public class GetInfo extends BasicThread {

    private InfoListener listener;
    private PlayerMeta.Player[] names;

    public GetInfo(InfoListener activity, PlayerMeta.Player[] players) {
        names = players;
        listener = activity;

        setName("Info");
        startThread();
    }

    public synchronized void valueChanged(Object object) {
        names = (PlayerMeta.Player[]) object;
    }

    public void run() {
        XMLRPCClient xmlrpcClient = new XMLRPCClient(IPAddressMeta.formatCurrentXmlAddress(ITPMApplication.getResolver()));
        // Metadata
        HashMap<String, String> Minfo = null;
        String metaNames;

        while (Thread.currentThread() == this.runner) {
            // Because the previous map is cleared, a later failed call leaves Minfo empty but not
            // null, so the listener gets an empty map; before the first success, a failure sends
            // nothing.
            if (Minfo != null) Minfo.clear();

            // The local copy keeps one array for the whole pass even if valueChanged replaces it
            // meanwhile.
            PlayerMeta.Player[] players = names;
            metaNames = "";
            for (PlayerMeta.Player player : players) {
                metaNames = metaNames.concat(player.name.concat(","));
            }

            // drop the trailing comma
            if (metaNames.length() > 0) metaNames = metaNames.substring(0,metaNames.length() - 1);

            try {
                // getStatusesOf
                Minfo = (HashMap<String, String>) xmlrpcClient.call("getStatusesOf", metaNames);
            } catch (XMLRPCException e) {
                e.printStackTrace();
                listener.onConnectionError("getStatusesOf");
            }

            if (Minfo != null) {
                try {
                    listener.onInfoReceived(Minfo);
                } catch (NullPointerException ignored) {}
            }

            sleepByFault(fault, 700); // getStatusesOf
        }
    }

}
