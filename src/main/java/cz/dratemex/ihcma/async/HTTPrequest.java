/*
 * Performs one HTTPConnector read off the UI thread. params[0] and params[1] construct the
 * connector, params[2] is passed to read, and nothing is returned.
 */
package cz.dratemex.ihcma.async;

import android.os.AsyncTask;

import cz.dratemex.ihcma.network.HTTPConnector;

public class HTTPrequest extends AsyncTask<String, Void, Void> {

	@Override
	protected Void doInBackground(String... params) {
		HTTPConnector hc = new HTTPConnector(params[0], params[1]);
		hc.read(params[2]);
		return null;
	}

}
