/*
 * Polls the playback controls of one zone: each pass reads the volume and, for types that have
 * them, the shuffle and repeat states, handing each value to its listener callback. valueChanged
 * moves polling to another zone between passes. The pause is 300 ms, or 15 s when the last call of
 * the pass failed.
 */
package cz.dratemex.ihcma.threads;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.activity.FragItemMultimedia;
import cz.dratemex.ihcma.listeners.MultimediaControlListener;
import cz.dratemex.ihcma.provider.IPAddressMeta;

import org.caltetec.android.XMLRPCClient;
import org.caltetec.android.XMLRPCException;

public class GetMultimediaControl extends BasicThread {

    private String ipZone;
    private FragItemMultimedia.MultimediaType type;
    private boolean mHasShuffleRepeat;
    private MultimediaControlListener listener;

    public GetMultimediaControl(MultimediaControlListener listener, String zone,
                                FragItemMultimedia.MultimediaType type) {
        ipZone = zone;
        this.type = type;
        this.listener = listener;
        // undefined and tv skip the shuffle and repeat queries; every other type asks for them.
        switch (type) {
            case undefined:
            case tv:
                mHasShuffleRepeat = false;
                break;
            default:
                mHasShuffleRepeat = true;
        }

        setName("MultimediaControl");
        startThread();
    }

    public synchronized void valueChanged(Object object) {
        ipZone = (String) object;
    }

    public void run() {
        XMLRPCClient xmlrpcClient = new XMLRPCClient(IPAddressMeta.formatCurrentXmlAddress(ITPMApplication.getResolver()));
        Boolean result = false;
        String result3 = null;

        while (Thread.currentThread() == this.runner) {
            try {
                // The last argument is 0 for squeeze and 1 for every other type.
                result3 = (String) xmlrpcClient.call("getVolume", ipZone, (type == FragItemMultimedia.MultimediaType.squeeze ? 0 : 1));

                // A null volume becomes an empty string. After a failed call, result3 keeps its
                // previous value (null before any success) and is still passed on.
                if (result3 == null) result3 = "";
                fault = false;
            } catch (XMLRPCException e) {
                e.printStackTrace();
                fault = true;
                listener.onConnectionError("volume");
            }
            try {
                listener.onVolumeReceived(result3);
            } catch (NullPointerException ignored) {}

            if (!mHasShuffleRepeat) {
                sleepByFault(fault, 300); // volume
                continue;
            }

            try {
                result = (Boolean) xmlrpcClient.call("shuffle", ipZone, type.ordinal(), "?");
                // A null reply is read as false.
                if (result == null) result = false;
                fault = false;
            } catch (XMLRPCException e) {
                e.printStackTrace();
                fault = true;
                listener.onConnectionError("shuffle");
            }
            listener.onShuffleReceived(result);

            try {
                result = (Boolean) xmlrpcClient.call("repeat", ipZone, type.ordinal(), "?");
                if (result == null) result = false;
                fault = false;
            } catch (XMLRPCException e) {
                // A failed repeat call reports false rather than an older value.
                result = false;
                e.printStackTrace();
                fault = true;
                listener.onConnectionError("repeat");
            }
            listener.onRepeatReceived(result);

            // fault holds only the outcome of the repeat call, so a failure earlier in the pass
            // doesn't lengthen this pause.
            sleepByFault(fault, 300); // volume, shuffle, repeat
        }
    }

}
