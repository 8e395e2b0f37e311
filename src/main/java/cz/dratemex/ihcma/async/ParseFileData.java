/*
 * Rebuilds the local configuration from two files in the external-storage config directory. It
 * clears every device, room, zone, camera, player and climate store and the shared settings, then
 * parses the rooms file through RoomsParser. Next it copies the pub file line by line into
 * app-private storage under the same file name, then runs BaseDevice.prepareDevices. The outcome
 * is a DataErrors value, which onPostExecute shows as a toast. setDialog lets the caller swap the
 * ProgressDialog that both callbacks use.
 */
package cz.dratemex.ihcma.async;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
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
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.xml.sax.SAXException;

public class ParseFileData extends AsyncTask<Void,String,DataErrors> {

    private final ContentResolver cr;
    private ProgressDialog progressDialog;

    public ParseFileData(ProgressDialog progressDialog){
        this.progressDialog = progressDialog;
        this.cr = ITPMApplication.getApplication().getContentResolver();
    }

    @Override
    protected void onPostExecute(DataErrors result) {
        // Without a dialog the task ends silently: no toast is shown for any outcome.
        if(progressDialog == null) {
            return;
        }

        progressDialog.dismiss();

        // Each DataErrors value maps to its own string; doInBackground here returns noerror,
        // parse, exportpub or prepare.
        switch(result){
            case noerror: Toast.makeText(ITPMApplication.getApplication(), R.string.data_ok, Toast.LENGTH_SHORT).show(); break;
            case exportpub: Toast.makeText(ITPMApplication.getApplication(), R.string.exportpubError, Toast.LENGTH_SHORT).show(); break;
            case general: Toast.makeText(ITPMApplication.getApplication(), R.string.generalError, Toast.LENGTH_SHORT).show(); break;
            case parse: Toast.makeText(ITPMApplication.getApplication(), R.string.parseError, Toast.LENGTH_SHORT).show(); break;
            case prepare: Toast.makeText(ITPMApplication.getApplication(), R.string.prepareError, Toast.LENGTH_SHORT).show(); break;
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);

        if(progressDialog== null){
            return;
        }

        progressDialog.setMessage(values[0]);

        if(!progressDialog.isShowing()){
            // A failure to show the dialog is swallowed, so the import keeps running even without
            // visible progress.
            try {
                progressDialog.show();

            } catch (Exception e) {
            }
        }
    }

    public final void setDialog(ProgressDialog progress){
        this.progressDialog = progress;
    }


	@Override
	protected DataErrors doInBackground(Void... params) {
		
		// The stores are cleared before any file is opened, so a failure at any later step leaves
		// them empty rather than holding the old data.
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
        
        FileReader frd = null;        
        BufferedReader input = null;        
        
        // The path is the external storage root, then the configDirectory string, then the
        // roomsFile name.
        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + ITPMApplication.getStringValue(R.string.configDirectory) + "/", ITPMApplication.getStringValue(R.string.roomsFile));
        
        String result = null;
        
        try {     
        	
        	frd = new FileReader(file);            
        	input = new BufferedReader(frd);            
    			
            StringBuilder content = new StringBuilder();
            String line;

    		// readLine strips line breaks, so the lines are joined with no separator before the
    		// XML is parsed.
    		while ((line = input.readLine()) != null) {
    			content.append(line);
    		}
            
    		input.close();
    		
    		result = content.toString();
    		
    		// RoomsParser writes the parsed rooms into the content resolver as it goes; a SAX
    		// error lands in the parse branch below.
    		Xml.parse(result, new RoomsParser(ITPMApplication.getResolver()));
    		
	        publishProgress(ITPMApplication.getStringValue(R.string.setting_exportpub));
	        
	        File file_pub = new File(Environment.getExternalStorageDirectory().getPath() + "/" + ITPMApplication.getStringValue(R.string.configDirectory) + "/", ITPMApplication.getStringValue(R.string.pubFile));
	        
	        FileReader frd_pub = new FileReader(file_pub);
	        BufferedReader input_pub = new BufferedReader(frd_pub);
	        
	        FileOutputStream fileos = null;
	        // MODE_PRIVATE replaces any existing file of that name in app-private storage.
	        fileos = ITPMApplication.getApplication().openFileOutput(ITPMApplication.getStringValue(R.string.pubFile), Context.MODE_PRIVATE);
	        DataOutputStream outFile = new DataOutputStream(fileos);
	        BufferedWriter os = new BufferedWriter(new OutputStreamWriter(outFile));
	        
	        // newLine puts back the line breaks that readLine removed, so the copy keeps the
	        // source's line structure.
	        while ((line = input_pub.readLine()) != null) {
	        	os.write(line);
	        	os.newLine();
	        }
	        
	        input_pub.close();
	        os.close();
	        outFile.close();
	        fileos.close();

            // This reads the context from progressDialog, so a null dialog makes this line throw,
            // and that maps to prepare.
            publishProgress(progressDialog.getContext().getResources().getString(R.string.settings_inels));
            // Runs only after both files have been handled, since device preparation depends on
            // the freshly parsed rooms.
            BaseDevice.prepareDevices(cr);
    	
		} catch (SAXException e) {
			e.printStackTrace();
			return DataErrors.parse;
		} catch (FileNotFoundException e) {
			return DataErrors.exportpub;
		} catch (IOException e) {
			return DataErrors.exportpub;
		} catch (Exception e){
            return DataErrors.prepare;
        }

        return DataErrors.noerror;
	}
	

}
