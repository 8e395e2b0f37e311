/*
 * Asks the server for intercom accounts over XML-RPC in the background and reports the outcome as
 * a toast and to a SendGetListener. The returned map is only written to the log for each section,
 * and nothing is stored. An XML-RPC error on the call and any other exception both map to
 * DataErrors.connection.
 */
package cz.dratemex.ihcma.async;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.listeners.SendGetListener;
import cz.dratemex.ihcma.provider.IPAddressMeta;

import java.util.HashMap;

import org.caltetec.android.XMLRPCClient;
import org.caltetec.android.XMLRPCException;

public class DownloadIntercomContacts extends AsyncTask<String,String,DataErrors> {
    private ProgressDialog progressDialog;
    private final ContentResolver cr;
    private String line;
    private final SendGetListener listener;

    public DownloadIntercomContacts(ProgressDialog progressDialog, SendGetListener listener){
        super();
        this.progressDialog=progressDialog;
        cr= ITPMApplication.getApplication().getContentResolver();
        this.listener=listener;
    }


    @Override
    protected DataErrors doInBackground(String... params) {
        XMLRPCClient client = new XMLRPCClient(IPAddressMeta.formatCurrentXmlAddress(ITPMApplication.getResolver()));
        try{


                // progressDialog is used without a null check here, so a null dialog throws and
                // the outer catch returns connection.
                publishProgress(progressDialog.getContext().getString(R.string.download_sip_contacts));
            Object result=null;
            try{
                result = client.call("intercomAccounts");
            }
            catch (XMLRPCException e) {
                e.printStackTrace();
                return DataErrors.connection;
            }
            // A null or non-map response throws on the next lines and also ends as connection.
            HashMap<Object,Object> data=(HashMap<Object,Object>)result;
            for(Object section : data.keySet()){
                Log.e(data.size()+"",data.get(section)+"");
            }
            return DataErrors.noerror;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return DataErrors.connection;
    }

    /**
     * Keeps the text between the first "=" plus one more character and the next quote, e.g.
     * name="abc" gives abc; it also overwrites line with the partly cut string.
     */
    private String cutString(){
        line=line.substring(line.indexOf("=",0)+2);
        return line.substring(0,line.indexOf("\""));
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        if (progressDialog == null) {
            return;
        }

        progressDialog.setMessage(values[0]);
        if (!progressDialog.isShowing())
            try {
                progressDialog.show();
            }
            catch (Exception e){

            }
    }

    @Override
    protected void onPostExecute(DataErrors result) {
        if (progressDialog == null) {
            return;
        }
        switch (result) {
            case noerror:
                Toast.makeText(ITPMApplication.getApplication(), R.string.connection_ok, Toast.LENGTH_SHORT).show();
                break;
            case connection:
                Toast.makeText(ITPMApplication.getApplication(), R.string.connection_failed, Toast.LENGTH_SHORT).show();
                break;
            case exportpub:
                Toast.makeText(ITPMApplication.getApplication(), R.string.exportpubError, Toast.LENGTH_SHORT).show();
                break;
            case general:
                Toast.makeText(ITPMApplication.getApplication(), R.string.generalError, Toast.LENGTH_SHORT).show();
                break;
            case parse:
                Toast.makeText(ITPMApplication.getApplication(), R.string.parseError, Toast.LENGTH_SHORT).show();
                break;
            case prepare:
                Toast.makeText(ITPMApplication.getApplication(), R.string.prepareError, Toast.LENGTH_SHORT).show();
                break;
        }
        if(listener!=null)
            listener.onGet(result,150);
        progressDialog.dismiss();
    }
}
