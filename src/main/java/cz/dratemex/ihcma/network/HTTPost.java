/*
 * Sends fire-and-forget HTTP requests with 3-second connect and read timeouts. Post first installs
 * a process-wide authenticator built from the stored user and password; the static variant skips
 * that step.
 */
package cz.dratemex.ihcma.network;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;

public class HTTPost {

	private String kuser, kpass;

	public HTTPost(String packetUser, String packetPass) {

		kuser = packetUser;
		kpass = packetPass;
	}

	class MyAuthenticator extends Authenticator {
		@Override
		public PasswordAuthentication getPasswordAuthentication() {
			// The JVM calls this when a server asks for authentication, and it answers with the
			// user and password captured at construction.
			return new PasswordAuthentication(kuser, kpass.toCharArray());
		}
	}

	public void Post(String url) throws Exception {
		// Authenticator.setDefault is JVM-wide, so these credentials stay in effect for later
		// URLConnection requests, including those from postMiele.
		Authenticator.setDefault(new MyAuthenticator());

		URL nURL = new URL(url);
		URLConnection yc;
		yc = nURL.openConnection();
		yc.setReadTimeout(3000);
		yc.setConnectTimeout(3000);
		// Opening the input stream is what sends the request; the response body is never read.
		yc.getInputStream();
	}

	public static void postMiele(String url) throws Exception {
		URL nURL = new URL(url);
		URLConnection yc;
		yc = nURL.openConnection();
		yc.setReadTimeout(3000);
		yc.setConnectTimeout(3000);
		yc.getInputStream();
	}
}
