/*
 * Fetches a photo by XML-RPC in the background while an indeterminate, non-cancelable progress
 * dialog blocks the screen. Each registered SendGetListener then receives the result through
 * onGet.
 */
package cz.dratemex.ihcma.async;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import cz.dratemex.ihcma.Constants;
import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.listeners.SendGetListener;
import cz.dratemex.ihcma.provider.IPAddressMeta;

import java.util.ArrayList;

import org.caltetec.android.XMLRPCClient;
import org.caltetec.android.XMLRPCException;

public class GetPhotoTask extends AsyncTask<String,Void,Object> {

    private final ProgressDialog dialog;
    private ArrayList<SendGetListener> list;

    public GetPhotoTask(ProgressDialog progressDialog, ArrayList<SendGetListener> listeners){
        this.dialog = progressDialog;
        this.list = listeners;
    }

    @Override
    protected void onPreExecute() {
        // The dialog has to be shown here, before doInBackground starts, because onPostExecute
        // dismisses it unconditionally.
        dialog.setMessage(ITPMApplication.getApplication().getString(R.string.waiting_pls));
        dialog.setCancelable(false);
        dialog.setIndeterminate(true);
        dialog.show();
    }

    @Override
    protected void onPostExecute(Object result) {
        dialog.dismiss();
        // Every listener gets the same result object, tagged with the command id that
        // Constants.checkCommand returns for getPhoto.
        if(result != null){
            for(SendGetListener listener :list)
                listener.onGet(result, Constants.checkCommand("getPhoto"));
        } else {
            // A null result comes only from the XMLRPCException path below.
            Toast.makeText(dialog.getContext(),"Unable download image",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected Object doInBackground(String... params) {
        XMLRPCClient xmMethod = new XMLRPCClient(IPAddressMeta.formatCurrentXmlAddress(ITPMApplication.getResolver()));
        try{
            // params[1] to params[3] are sent as the three getPhoto arguments, so a caller must
            // supply at least four strings.
            return xmMethod.call("getPhoto", params[1],params[2], params[3]);
        } catch (XMLRPCException e) {
            e.printStackTrace();
            return null;
        }
    }
}
