/*
 * Builds a trust manager factory of the platform's default algorithm over the given key store and
 * keeps the first X509 trust manager it yields. Client checks, server checks and the accepted
 * issuers are all handed to that manager, so a chain passes exactly when it passes against that
 * key store.
 */
package org.caltetec.android;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts the servers whose certificates are in the given key store (the app's bundled trust store).
 */
public class EasyX509TrustManager implements X509TrustManager {
    private X509TrustManager standardTrustManager = null;

    public EasyX509TrustManager(KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keystore);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                standardTrustManager = (X509TrustManager) manager;
                return;
            }
        }
        // Thrown when the factory yields no X509 manager, so a constructed object never holds a
        // null delegate.
        throw new NoSuchAlgorithmException("no X509TrustManager");
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        standardTrustManager.checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        standardTrustManager.checkServerTrusted(chain, authType);
    }

    public X509Certificate[] getAcceptedIssuers() {
        return standardTrustManager.getAcceptedIssuers();
    }
}
