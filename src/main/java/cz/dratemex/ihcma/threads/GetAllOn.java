/*
 * Polls the "allOn" RPC on the current XML-RPC address every 300 ms and hands each result to the
 * listener's onGet with a fixed code. The thread starts from the constructor, so the listener has
 * to be assigned before startThread runs.
 */
package cz.dratemex.ihcma.threads;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.listeners.SendGetListener;
import cz.dratemex.ihcma.provider.IPAddressMeta;

import org.caltetec.android.XMLRPCClient;
import org.caltetec.android.XMLRPCException;

public class GetAllOn extends BasicThread {

    private SendGetListener listener;
    private Object result;

    public GetAllOn(SendGetListener activity) {
        listener = activity;

        setName("AllOn");
        startThread();
    }

    public void run() {
        XMLRPCClient xmlrpcClient = new XMLRPCClient(IPAddressMeta.formatCurrentXmlAddress(ITPMApplication.getResolver()));

        while (Thread.currentThread() == this.runner) {
            try {
                // allOn
                result = xmlrpcClient.call("allOn");
            } catch (XMLRPCException e) {
                listener.onConnectionError("allOn");
                e.printStackTrace();
                fault = true;
            }
            try {
                // After a failed call, result still holds the last successful value (null before
                // any success), and that value is passed on; a listener NullPointerException is
                // swallowed.
                listener.onGet(result, 2147483635);
            } catch (NullPointerException ignored) {}

            // Passing false keeps the pause at 300 ms even when fault was set above.
            sleepByFault(false, 300); // allOn
        }
    }

}
