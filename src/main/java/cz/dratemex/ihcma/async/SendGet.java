package cz.dratemex.ihcma.async;

import android.os.AsyncTask;

import cz.dratemex.ihcma.Constants;
import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.listeners.SendGetListener;
import cz.dratemex.ihcma.provider.IPAddressMeta;

import java.util.ArrayList;

import org.caltetec.android.XMLRPCClient;
import org.caltetec.android.XMLRPCException;

/**
 * Calls params[0] with the remaining params as its arguments on the selected central unit and
 * hands the result to every listener of the given list, on the UI thread, with the command's code
 * from Constants.checkCommand. A failed call is reported through onConnectionError instead.
 */
public class SendGet extends AsyncTask<Object, Void, Object> {

    private final ArrayList<SendGetListener> list;
    private String method;
    private String error;

    public SendGet(ArrayList<SendGetListener> listeners) {
        this.list = listeners;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // params[0] must be the method name. It is kept so onPostExecute can look up the command
        // code.
        method = (String) params[0];
        XMLRPCClient xmMethod = new XMLRPCClient(IPAddressMeta.formatCurrentXmlAddress(ITPMApplication.getResolver()));
        try {
            // At most four arguments are passed; any params past params[4] are left out.
            if (params.length == 1)
                return xmMethod.call(method);
            else if (params.length == 2)
                return xmMethod.call(method, params[1]);
            else if (params.length == 3)
                return xmMethod.call(method, params[1], params[2]);
            else if (params.length == 4)
                return xmMethod.call(method, params[1], params[2], params[3]);
            else
                return xmMethod.call(method, params[1], params[2], params[3], params[4]);
        } catch (XMLRPCException e) {
            e.printStackTrace();
            // String.valueOf keeps error non-null even for a null message, so onPostExecute still
            // reports the failure.
            error = String.valueOf(e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        int id = Constants.checkCommand(method);
        // A copy, as listeners may unregister themselves while being called.
        for (SendGetListener listener : new ArrayList<SendGetListener>(list)) {
            // Each listener gets either the error or the result, never both.
            if (error != null)
                listener.onConnectionError(error);
            else
                listener.onGet(result, id);
        }
    }
}
