/*
 * Replaces the stored doorbell list with the intercom accounts reported by the server. A ping runs
 * first so that an unreachable server leaves existing entries in place; only after it succeeds is
 * DoorbellMeta cleared and refilled from "allIntercomAccounts". Accounts with a "device" entry
 * become helios doorbells with credentials, lock code, stream and device type, and all others
 * become iHC mobile entries with blank fields. The result code goes to the listener and picks a
 * toast.
 */
package cz.dratemex.ihcma.async;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.os.AsyncTask;
import android.widget.Toast;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.listeners.SendGetListener;
import cz.dratemex.ihcma.provider.DoorbellMeta;
import cz.dratemex.ihcma.provider.IPAddressMeta;

import java.util.HashMap;

import org.caltetec.android.XMLRPCClient;
import org.caltetec.android.XMLRPCException;

public class DownloadSipContacts extends AsyncTask<String,String,DataErrors> {
    private ProgressDialog progressDialog;
    private final ContentResolver cr;
    private String line;
    private final SendGetListener listener;

    public DownloadSipContacts(ProgressDialog progressDialog,SendGetListener listener){
        super();
        this.progressDialog=progressDialog;
        cr= ITPMApplication.getApplication().getContentResolver();
        this.listener=listener;
    }


    @Override
    protected DataErrors doInBackground(String... params) {
        XMLRPCClient client = new XMLRPCClient(IPAddressMeta.formatCurrentXmlAddress(ITPMApplication.getResolver()));
        try{
            // As in the sibling task, a null progressDialog throws here and the outer catch
            // returns connection.
            publishProgress(progressDialog.getContext().getString(R.string.download_ping));
            try{
                client.call("ping");
            }
            catch (Exception e) {
                e.printStackTrace();
                return DataErrors.connection;
            }
                // Cleared before the accounts call, so if that call fails or returns nothing the
                // table stays empty.
                DoorbellMeta.deleteAll(cr);
                publishProgress(progressDialog.getContext().getString(R.string.download_sip_contacts));

                Object result=null;
                try{
                    result = client.call("allIntercomAccounts");
                }
                catch (XMLRPCException e) {
                    e.printStackTrace();
                    return DataErrors.connection;
                }
                // Map keyed by SIP name, with a map of string attributes per account; an empty map
                // returns empty after the table has already been cleared.
                HashMap<String,Object> data=(HashMap<String,Object>)result;

                    //data is empty
                    if(data.size()==0)
                        return DataErrors.empty;


                // Each account is saved as soon as it is built, so an exception partway leaves the
                // earlier ones stored.
                for(String section : data.keySet()){
                        DoorbellMeta.Doorbell current = new DoorbellMeta.Doorbell();

                        HashMap<String, String> section_data=(HashMap<String, String>) data.get(section);
                        current.sipName = section;
                        // "contact name" is copied as is and may be null.
                        current.name = section_data.get("contact name");

                            if(section_data.containsKey("device")) {
                                current.type = DoorbellMeta.DoorbellType.helios;

                                // A missing username, password or lockcode becomes "", while
                                // stream is copied without a default and doorlock is set only when
                                // present.
                                current.username =section_data.get("username")==null ?  "" : section_data.get("username");
                                current.password =section_data.get("password")==null ?  "" : section_data.get("password");
                                String code="";
                                if(section_data.get("lockcode")!=null)
                                    code=section_data.get("lockcode");
                                current.switchCode = code;
                                current.url = section_data.get("stream");

                                // The "device" string is mapped through getDoorbellDeviceType.
                                current.deviceType = DoorbellMeta.DoorbellDeviceType.getDoorbellDeviceType(section_data.get("device"));
                                if(section_data.containsKey("doorlock"))
                                    current.doorlock = section_data.get("doorlock");

                            } else {
                                // Accounts without "device" get blank credentials, code and URL
                                // and the mobile device type.
                                current.type = DoorbellMeta.DoorbellType.iHC;
                                current.username = "";
                                current.password = "";
                                current.switchCode = "";
                                current.url = "";
                                current.deviceType = DoorbellMeta.DoorbellDeviceType.mobile;
                            }

                        DoorbellMeta.saveDoorbell(current);
                    }
                    return DataErrors.noerror;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        // Reached only when the outer try throws, e.g. on a null dialog or a response that is not
        // a map.
        return DataErrors.connection;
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
        if(listener!=null)
            listener.onGet(result,150);
        switch (result) {
            case noerror:
                Toast.makeText(ITPMApplication.getApplication(), R.string.contacts_ok, Toast.LENGTH_SHORT).show();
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
            case empty:
                Toast.makeText(ITPMApplication.getApplication(), R.string.emptyError, Toast.LENGTH_SHORT).show();
                break;
        }
        progressDialog.dismiss();
    }
}
