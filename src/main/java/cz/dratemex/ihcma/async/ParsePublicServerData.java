/*
 * Imports the configuration from the public server instead of from local files. It clears the same
 * local stores and settings as the file import, then downloads SERVER_ADDRESS/args[0]/rooms.cfg
 * and parses it through RoomsParser. It then downloads SERVER_ADDRESS/args[0]/export.pub into
 * app-private storage under the pubFile name and finishes with BaseDevice.prepareDevices. Each
 * failure point returns its own DataErrors value, which onPostExecute turns into a toast while
 * dismissing the ProgressDialog.
 */
package cz.dratemex.ihcma.async;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Xml;
import android.widget.Toast;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.SharedSettingsHelper;
import cz.dratemex.ihcma.common.RoomsParser;
import cz.dratemex.ihcma.provider.BaseDevice;
import cz.dratemex.ihcma.provider.CameraDeviceMeta;
import cz.dratemex.ihcma.provider.CameraMeta;
import cz.dratemex.ihcma.provider.ClimmMeta;
import cz.dratemex.ihcma.provider.PlayerMeta;
import cz.dratemex.ihcma.provider.RoomMeta;
import cz.dratemex.ihcma.provider.ZoneDeviceMeta;
import cz.dratemex.ihcma.provider.ZoneMeta;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.caltetec.android.HttpClientWrapper;

public class ParsePublicServerData extends AsyncTask<String, String, DataErrors>
{
    /**
     * Address of the public configuration server.
     */
    public final static String SERVER_ADDRESS = "http://config.vendor.example:8083";
	
	/**
	 * Default suffix for the export.pub files.
	 */
	public final static String EXPORT_PUB_SUFFIX = "export.pub";
	
	/**
	 * Default suffix for the rooms.cfg files.
	 */
	public final static String ROOMS_SUFFIX = "rooms.cfg";
    /**
     * Taken from the application once at construction and used for every delete and for device
     * preparation.
     */
    private final ContentResolver cr;
    private ProgressDialog progressDialog;

    public ParsePublicServerData(ProgressDialog progressDialog)
    {
        this.progressDialog = progressDialog;
        this.cr = ITPMApplication.getApplication().getContentResolver();
    }

    @Override
    protected void onPostExecute(DataErrors result)
    {
        // With no dialog there is nothing to dismiss, and the result is dropped without a toast.
        if (progressDialog == null)
        {
            return;
        }

        progressDialog.dismiss();

        // notFound, specific to this task, covers a 404 or a missing status line from either
        // request.
        switch (result)
        {
            case noerror:
                Toast.makeText(ITPMApplication.getApplication(), R.string.data_ok, Toast.LENGTH_SHORT).show();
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
            case notFound:
                Toast.makeText(ITPMApplication.getApplication(), R.string.userIdFileNotFound, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    protected void onProgressUpdate(String... values)
    {
        super.onProgressUpdate(values);

        // Progress strings published before a dialog is set via setDialog are dropped.
        if (progressDialog == null)
        {
            return;
        }

        progressDialog.setMessage(values[0]);

        if (!progressDialog.isShowing())
        {
            try
            {
                progressDialog.show();

            } catch (Exception e)
            {
            }
        }
    }

    public final void setDialog(ProgressDialog progress)
    {
        this.progressDialog = progress;
    }

    @Override
    protected DataErrors doInBackground(String... args)
    {

        // Clearing happens before the first request, so a network or parse failure leaves the
        // local stores empty.
        BaseDevice.deleteAll(cr);
        CameraDeviceMeta.deleteAllCameraDevices(cr);
        CameraMeta.deleteAll(cr);
        ClimmMeta.deleteAll(cr);
        PlayerMeta.deleteAllPlayers(cr);
        RoomMeta.deleteAll(cr);
        ZoneDeviceMeta.deleteAll(cr);
        ZoneMeta.deleteAll(cr);
        SharedSettingsHelper.INSTANCE.clear();

        publishProgress(ITPMApplication.getStringValue(R.string.download_rooms));

        String result = null;

        try
        {
            // For args[0] = "abc" the request path is /abc/rooms.cfg on the configuration server;
            // args[0] must not be null or it becomes the literal text null.
            HttpGet firstRequest = new HttpGet(SERVER_ADDRESS + "/" + args[0] + "/" + ROOMS_SUFFIX);
            HttpResponse firstResponse = HttpClientWrapper.INSTANCE.getHttpClient().execute(firstRequest);

            InputStream serverStream = firstResponse.getEntity().getContent();
            // We decode the stream content as utf-8.
            BufferedReader in = new BufferedReader(new InputStreamReader(serverStream, "UTF-8"), 8);

            StringBuilder content = new StringBuilder();
            String line;

            while ((line = in.readLine()) != null)
            {
                content.append(line);
            }

            in.close();

            // The body is read in full before the status is checked. A 404 therefore returns
            // notFound even though the error page was consumed.
            if (firstResponse.getStatusLine() == null || firstResponse.getStatusLine().getStatusCode() == 404)
            {
                return DataErrors.notFound;
            } else
            {
                try
                {
                    result = content.toString();

                    // Any parse exception returns parse here, rather than falling through to the
                    // outer prepare.
                    Xml.parse(result, new RoomsParser(ITPMApplication.getResolver()));
                } catch (Exception ex)
                {
                    return DataErrors.parse;
                }
            }

            HttpGet secondRequest = new HttpGet(SERVER_ADDRESS + "/" + args[0] + "/" + EXPORT_PUB_SUFFIX);
            HttpResponse secondResponse = null;

            try
            {
                // A failure to execute the second request is reported as exportpub; later errors
                // while copying fall to the outer catch as prepare.
                secondResponse = (HttpResponse) HttpClientWrapper.INSTANCE.getHttpClient().execute(secondRequest);
            } catch (Exception e)
            {
                return DataErrors.exportpub;
            }

            // A null status line is treated like a 404.
            if (secondResponse.getStatusLine() == null || secondResponse.getStatusLine().getStatusCode() == 404)
            {
                return DataErrors.notFound;
            } else
            {
                serverStream = secondResponse.getEntity().getContent();
                // We decode the stream content as utf-8.
                in = new BufferedReader(new InputStreamReader(serverStream, "UTF-8"), 8);

                FileOutputStream fileos = null;

                // MODE_PRIVATE overwrites the previous export.pub copy, and newLine below restores
                // the line breaks that readLine removes.
                fileos = ITPMApplication.getApplication().openFileOutput(ITPMApplication.getStringValue(R.string.pubFile), Context.MODE_PRIVATE);
                DataOutputStream outFile = new DataOutputStream(fileos);
                BufferedWriter os = new BufferedWriter(new OutputStreamWriter(outFile));

                while ((line = in.readLine()) != null)
                {
                    os.write(line);
                    os.newLine();
                }

                in.close();
                os.close();
                outFile.close();
                fileos.close();

                // This reads the context from progressDialog, so a null dialog throws here and
                // ends as prepare.
                publishProgress(progressDialog.getContext().getResources().getString(R.string.settings_inels));
                BaseDevice.prepareDevices(cr);

                serverStream.close();
            }
        } catch (Exception e)
        {
            return DataErrors.prepare;
        }

        return DataErrors.noerror;
    }
}
