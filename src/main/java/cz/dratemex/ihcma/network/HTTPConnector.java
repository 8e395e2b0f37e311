/*
 * Opens HTTP GET streams through one shared client that may carry basic credentials. The
 * constructor installs the credentials, read issues each request with 5-second timeouts, and
 * shutDown releases the client's connections. After shutDown the client should not be used again.
 */
package cz.dratemex.ihcma.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HTTPConnector {
	DefaultHttpClient httpclient;
	public HTTPConnector(String user, String pass) {
		httpclient = new DefaultHttpClient();
		if (user != null && pass != null) {
			// AuthScope(null, -1) matches any host and any port, so these credentials are offered
			// to every server this client contacts. If either value is null, no credentials are
			// set.
			httpclient.getCredentialsProvider().setCredentials(new AuthScope(null, -1),
					new UsernamePasswordCredentials(user, pass));
		}
	}

	public InputStream read(String url){
		// The timeouts are written into the client's shared parameters, so they apply to every
		// later request on this client.
		HttpParams httpParameters = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
		HttpConnectionParams.setSoTimeout(httpParameters, 5000);
		
		httpclient.setParams(httpParameters);
		
		HttpResponse response;
		try {
			response = httpclient.execute(new HttpGet(URI.create(url)));
			if (response.getEntity() != null) {
				// The caller receives the live entity stream and must read and close it. Returning
				// it without consuming it leaves the connection in use until then.
				return response.getEntity().getContent();
			}
			// A response with no entity, or any protocol or I/O failure, gives null, so callers
			// must check before reading.
			return null;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	public void shutDown() {
		if (httpclient != null && httpclient.getConnectionManager() != null) {
			httpclient.getConnectionManager().shutdown();
		}
	}

}
