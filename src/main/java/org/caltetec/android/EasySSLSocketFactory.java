/*
 * Builds TLS sockets for the Apache HTTP client from an SSLContext whose trust manager is backed
 * by a BKS keystore shipped as a raw resource, with one of two keystores picked by the device API
 * level. The context is built lazily on first socket creation and cached in the instance, so the
 * plain and layered createSocket share it. connectSocket takes the given socket or a new one from
 * createSocket, binds it locally if asked, then connects with the timeouts carried in the
 * HttpParams.
 */
package org.caltetec.android;

import android.os.Build;

import cz.dratemex.ihcma.ITPMApplication;
import cz.dratemex.ihcma.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * SSL socket factory for use in a custom SchemeRegistry.
 *
 * It loads a local keystore chosen by the current build version.
 */
public class EasySSLSocketFactory implements SocketFactory, LayeredSocketFactory {
    /**
     * Cached context; stays null until getSSLContext first builds it.
     */
    private SSLContext sslcontext = null;

    /**
     * Any failure here (missing resource, wrong password, unsupported keystore type) is rewrapped
     * as an IOException carrying only the message, because the socket methods that call this may
     * throw only IOException.
     */
    private static SSLContext createEasySSLContext() throws IOException {
        try {
            int cert_id;
            int SDK_INT = Build.VERSION.SDK_INT;
            // API 17 (JELLY_BEAN_MR1) and later load mystore; older devices load mystore_2.
            if (SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                cert_id = R.raw.mystore;
            } else {
                cert_id = R.raw.mystore_2;
            }
            KeyStore localTrustStore = KeyStore.getInstance("BKS");
            InputStream in =
                    ITPMApplication.getApplication().getResources().openRawResource(cert_id);
            // The finally block closes the resource stream even when load throws, for example on a
            // wrong password.
            try {
                localTrustStore.load(in, ITPMApplication.getApplication().getString(R.string.mystore_password).toCharArray());
            } finally {
                in.close();
            }

            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers means no client certificate is offered; a null SecureRandom lets
            // the provider use its default.
            context.init(
                    null,
                    new TrustManager[] {new EasyX509TrustManager(localTrustStore)},
                    null);
            return context;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Builds the context only on the first call; later calls return the cached one.
     */
    private SSLContext getSSLContext() throws IOException {
        if (this.sslcontext == null) {
            this.sslcontext = createEasySSLContext();
        }
        return this.sslcontext;
    }

    /**
     * @see SocketFactory#connectSocket(Socket, String, int, InetAddress, int, HttpParams)
     */
    public Socket connectSocket(
            Socket sock,
            String host,
            int port,
            InetAddress localAddress,
            int localPort,
            HttpParams params)
            throws IOException, UnknownHostException, ConnectTimeoutException {
        // With HttpClientWrapper's params these are both 5000 ms.
        int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout = HttpConnectionParams.getSoTimeout(params);
        InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
        // The cast requires any passed-in socket to already be an SSLSocket, such as one made by
        // createSocket.
        SSLSocket sslsock = (SSLSocket) ((sock != null) ? sock : createSocket());
        // Binds only when a local address or a positive port is requested; for example
        // localAddress set with localPort -1 binds to that address on port 0, letting the system
        // choose the port.
        if ((localAddress != null) || (localPort > 0)) {
            // we need to bind explicitly
            if (localPort < 0) {
                localPort = 0; // indicates "any"
            }
            InetSocketAddress isa =
                    new InetSocketAddress(localAddress, localPort);
            sslsock.bind(isa);
        }

        sslsock.connect(remoteAddress, connTimeout);
        // The read timeout is set after connecting, so connTimeout alone limits the handshake-free
        // TCP connect.
        sslsock.setSoTimeout(soTimeout);
        return sslsock;
    }


    /**
     * @see SocketFactory#createSocket()
     */
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket; connectSocket binds and connects it.
        return getSSLContext().getSocketFactory().createSocket();
    }

    /**
     * @see SocketFactory#isSecure(Socket)
     */
    public boolean isSecure(Socket socket) throws IllegalArgumentException {
        return true;
    }

    /**
     * @see LayeredSocketFactory#createSocket(Socket, String, int, boolean)
     */
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException, UnknownHostException {
        // Wraps an already connected socket, such as a proxy tunnel, in TLS for host:port;
        // autoClose decides whether closing the TLS socket also closes the underlying one.
        return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    /**
     * Equality by class alone makes every instance equal, and hashCode matches that by hashing the
     * class.
     */
    public boolean equals(Object obj) {
        return ((obj != null) && obj.getClass().equals(EasySSLSocketFactory.class));
    }

    public int hashCode() {
        return EasySSLSocketFactory.class.hashCode();
    }
}
