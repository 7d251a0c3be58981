/*
 * Builds the TLS SSLContext that SmackConnection.connect() passes to Smack, with
 * SecurityMode.required. The context's trust managers trust one CA certificate read from the app's
 * assets. The certificate is parsed as X.509 and placed in an empty, in-memory keystore whose type
 * depends on the Android API level.
 */
package com.pelrano.api.chat;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SmackSSLContext {

    /**
     * Failures while reading the certificate or filling the store are only logged. Failures from
     * the trust manager factory or SSLContext are thrown to connect(), which shows an error and
     * stops.
     */
    public static SSLContext createContext(Context context) throws KeyStoreException,
            NoSuchAlgorithmException, KeyManagementException {
        KeyStore localTrustStore = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            AssetManager am = context.getResources().getAssets();
            InputStream caInput;
            Certificate ca;

            caInput = am.open("certificate/sf_bundle-g2-g1.crt");
            BufferedInputStream bis = new BufferedInputStream(caInput);


            // The finally block closes the asset stream even when parsing fails.
            try {
                ca = cf.generateCertificate(bis);
            } finally {
                bis.close();
            }

            // AndroidKeyStore is used from API 18, the platform default type on API 14 to 17, and
            // BKS below that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                localTrustStore = KeyStore.getInstance("AndroidKeyStore");
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                localTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            } else {
                localTrustStore = KeyStore.getInstance("BKS");
            }
            // load(null, null) creates an empty store, which must happen before an entry can be
            // added.
            localTrustStore.load(null, null);
            // The single trusted certificate is stored under the alias "ca".
            localTrustStore.setCertificateEntry("ca", ca);
        } catch (IOException e) {
            e.printStackTrace();
            Integer.toString(Thread.currentThread().getStackTrace()[2].getLineNumber());
        } catch (CertificateException e) {
            e.printStackTrace();
            Integer.toString(Thread.currentThread().getStackTrace()[2].getLineNumber());
        } catch (Exception e) {
            e.printStackTrace();
            Integer.toString(Thread.currentThread().getStackTrace()[2].getLineNumber());
        }

        // When a failure happens before the store is created, localTrustStore is still null, and
        // init(null) makes the factory use the platform's default trust anchors.
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(localTrustStore);

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // No key managers are given, so the client presents no certificate; the null SecureRandom
        // means the default source is used.
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        return sslContext;
    }
}
