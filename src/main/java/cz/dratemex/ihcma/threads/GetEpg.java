/*
 * Polls the programme guide for a selection string: each pass calls getEpg with it and sends the
 * result, wrapped together with that selection, to onEpgReceived. valueChanged replaces the
 * selection between passes. An empty selection skips the call and resends the last result every
 * 300 ms. A successful call clears fault and a failed one sets it, so the pause is 700 ms normally
 * and 35 s after a fault.
 */
package cz.dratemex.ihcma.threads;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.listeners.EpgListener;
import cz.dratemex.ihcma.provider.IPAddressMeta;
import cz.dratemex.ihcma.provider.ZoneMeta;

import org.caltetec.android.XMLRPCClient;
import org.caltetec.android.XMLRPCException;

public class GetEpg extends BasicThread {

    private EpgListener mListener;
    private String mSelection;

    public GetEpg(EpgListener listener, String selection, ZoneMeta.Zone zone) {
        mListener = listener;
        mSelection = selection;

        setName("Epg");
        startThread();
    }

    public synchronized  void valueChanged(Object object) {
        mSelection = (String) object;
    }

    public void run() {
        XMLRPCClient xmlrpcClient = new XMLRPCClient(IPAddressMeta.formatCurrentXmlAddress(ITPMApplication.getResolver()));
        Object mResult = null;

        while (Thread.currentThread() == this.runner) {
            // nothing selected: resend the last result without querying
            if (mSelection.equals("")) {
                // Here the sleep comes before the send, so with an empty selection the listener is
                // fed once per 300 ms.
                sleepByFault(false, 300); // getEpg
                mListener.onEpgReceived(new EpgWrapper(mResult, mSelection));
                continue;
            }

            try {
                mResult = xmlrpcClient.call("getEpg", mSelection);
                fault = false;
            } catch (XMLRPCException e) {
                e.printStackTrace();
                mListener.onConnectionError("getEpg");
                mResult = null;
                fault = true;
            }

            // If the call fails, mResult is cleared, so no earlier result is sent under the
            // current selection.
            try {
                mListener.onEpgReceived(new EpgWrapper(mResult, mSelection));
            } catch (NullPointerException e) {
                // A listener NullPointerException is reported as a connection error and also gets
                // the long pause.
                mListener.onConnectionError("getEpg");
                fault = true;
            }

            sleepByFault(fault, 700); // getEpg
        }
    }

    /**
     * Pairs a guide result with the selection it was fetched for, so the listener can tell which
     * selection epg belongs to; epg is null after a failed call.
     */
    public class EpgWrapper {
        public Object epg;
        public String who;
        public EpgWrapper(Object epg, String who) {
            this.epg = epg;
            this.who = who;
        }
    }
}
