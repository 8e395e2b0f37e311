/*
 * Fires one XML-RPC call in the background and ignores the reply. params[0] is the method name and
 * up to three further params are its arguments.
 */
package cz.dratemex.ihcma.async;

import android.os.AsyncTask;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.provider.IPAddressMeta;

import org.caltetec.android.XMLRPCClient;
import org.caltetec.android.XMLRPCException;

public class JustSend extends AsyncTask<Object, Void, Void> {

    @Override
    protected Void doInBackground(Object... params) {
        XMLRPCClient xmMethod = new XMLRPCClient(IPAddressMeta.formatCurrentXmlAddress(ITPMApplication.getResolver()));
        try{

            // Dispatches on the argument count. With no params, or more than four, no call is made
            // at all.
            if(params.length == 1)
                xmMethod.call((String) params[0]);
            else  if(params.length == 2)
                xmMethod.call((String) params[0], params[1]);
            else  if(params.length == 3)
                xmMethod.call((String) params[0], params[1], params[2]);
            else  if(params.length == 4)
                xmMethod.call((String) params[0], params[1], params[2], params[3]);

        } catch (XMLRPCException e) {
            // Errors are only printed; the caller gets no signal either way.
            e.printStackTrace();
        }
        return null;
    }
}
