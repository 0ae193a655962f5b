/*
 * Changes an OkHttpClient.Builder in place so that TLS connections check neither the server's
 * certificate chain nor its host name. It must be applied before build, because the built client
 * keeps the settings the builder held at that moment.
 */
package io.rollout.networking;

import okhttp3.OkHttpClient;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * For the local environments only: the client then trusts every certificate and host name.
 */
public class UnsafeURLConnectionAdapter {

    public static void makeUnsafe(OkHttpClient.Builder clientBuilder) throws GeneralSecurityException {
        // Both check methods return without throwing, which is how an X509TrustManager accepts a
        // chain; the empty issuer array names no certificate authority.
        X509TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // The null key managers mean no client certificate is offered. The same trust manager
        // object is passed to sslSocketFactory, because OkHttp takes it alongside the factory.
        sslContext.init(null, new TrustManager[]{trustAll}, new SecureRandom());
        clientBuilder.sslSocketFactory(sslContext.getSocketFactory(), trustAll);
        // Returning true accepts any host name for any session.
        clientBuilder.hostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        });
    }
}
