/*
 * Checks whether the XML-RPC server at the current address answers ping, and hands the Boolean
 * outcome to one SendGetListener.
 */
package cz.dratemex.ihcma.async;

import android.os.AsyncTask;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.listeners.SendGetListener;
import cz.dratemex.ihcma.provider.IPAddressMeta;

import org.caltetec.android.XMLRPCClient;
import org.caltetec.android.XMLRPCException;

public class PingTask extends AsyncTask<String, Void, Boolean> {

    private SendGetListener listener;

    public PingTask(SendGetListener listener){
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The listener receives the outcome together with the fixed code 50.
        listener.onGet(result,50);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        XMLRPCClient xmMethod = new XMLRPCClient(IPAddressMeta.formatCurrentXmlAddress(ITPMApplication.getResolver()));
        try{
            // The server's reply is cast to boolean, so ping must answer with a Boolean value.
            return (boolean) xmMethod.call("ping");
        } catch (XMLRPCException e) {
            e.printStackTrace();
            // An XML-RPC error counts as the server being unreachable.
            return false;
        }
    }

}
