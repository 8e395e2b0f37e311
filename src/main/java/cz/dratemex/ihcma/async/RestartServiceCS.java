/*
 * Restarts a service on the server at a given address, not the stored current one. The task pings
 * the server over HTTPS, then calls restartService with params[0] and reports the outcome with a
 * toast, dismissing the dialog on success.
 */
package cz.dratemex.ihcma.async;

import android.app.Dialog;
import android.os.AsyncTask;
import android.widget.Toast;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;
import cz.dratemex.ihcma.provider.IPAddressMeta;

import org.caltetec.android.XMLRPCClient;

public class RestartServiceCS extends AsyncTask<Object, String, Object[]>{

	/**
	 * dialog dismissed after the restart
	 */
	private Dialog mDialog;

    /**
     * Address of the server whose service is restarted.
     */
	private IPAddressMeta.IPAdress mIpAddress;

	/**
	 * Public constructor
	 * 
	 * @param pdDialog
	 * @param ipAdress
	 */
	public RestartServiceCS(final Dialog pdDialog, final IPAddressMeta.IPAdress ipAdress) {
		this.mDialog = pdDialog;
        this.mIpAddress = ipAdress;
	}

	/**
	 * Checks the connection and restarts the service.
	 */
	@Override
	protected Object[] doInBackground(Object... params) {
		// The URL is built from the given address's ip and port, so this can target a server other
		// than the stored current one.
		XMLRPCClient xmlRpcClient = new XMLRPCClient("https://" + this.mIpAddress.ip + ":" + this.mIpAddress.port);
		try {
			// A failed ping returns false at once, so restartService is only called on a server
			// that answered.
			xmlRpcClient.call("ping");
		} catch (Exception e) {
			e.printStackTrace();
			return new Object[] { false };
		}
		Object obj;
		try {
			obj = xmlRpcClient.call("restartService", params[0]);
			return new Object[] { obj };
		} catch (Exception e) {
			e.printStackTrace();
			// An error from restartService after a successful ping is still reported as true,
			// treating the restart as done once the server had been reached.
			return new Object[] { true };
		}
	}

	@Override
	protected void onPostExecute(Object[] result) {
		super.onPostExecute(result);
		if (result != null) {
			if (result.length > 0) {
				// A Boolean result chooses between restart_ok with dismissal and restart_fail with
				// the dialog left open. Any other reply from restartService dismisses the dialog
				// without a toast.
				if(result[0] instanceof Boolean){
					if ((boolean)result[0]) {
						Toast.makeText(ITPMApplication.getApplication(), R.string.restart_ok, Toast.LENGTH_SHORT).show();
						if(mDialog != null)
							mDialog.dismiss();
					} else {
						Toast.makeText(ITPMApplication.getApplication(), R.string.restart_fail, Toast.LENGTH_SHORT).show();
					}
				}else {
					if(mDialog != null)
						mDialog.dismiss();
				}
			}
		} else {
			Toast.makeText(ITPMApplication.getApplication(), R.string.restart_fail, Toast.LENGTH_SHORT).show();
		}
	}

}
