/*
 * Holds one process-wide HttpClient, built once in the constructor of the enum singleton INSTANCE.
 * Its connection manager sends http to plain sockets on port 80 and https to EasySSLSocketFactory
 * on 443, and pools connections thread-safely so several threads can share the client.
 */
package org.caltetec.android;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public enum HttpClientWrapper {
    INSTANCE;
    private HttpClient client;
    private ThreadSafeClientConnManager manager;
    HttpClientWrapper(){
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", new PlainSocketFactory(), 80));
        registry.register(new Scheme("https", new EasySSLSocketFactory(), 443));
        // The HttpPost serves only as a source of a params object; those params then configure
        // both manager and client: no Expect: 100-continue, and 5000 ms connect and read timeouts.
        HttpPost httpPost = new HttpPost();
        HttpParams params = httpPost.getParams();
        HttpProtocolParams.setUseExpectContinue(params, false);
        HttpConnectionParams.setConnectionTimeout(params, 5000);
        HttpConnectionParams.setSoTimeout(params,5000);
        httpPost.setParams(params);
        manager = new ThreadSafeClientConnManager(params, registry);
        client = new DefaultHttpClient(manager, params);
    }

    public HttpClient getHttpClient(){
        return client;
    }
}
