/*
 * Builds an SSLSocketFactory from a password-protected PKCS12 keystore stored as an Android raw
 * resource. The keystore serves both as client key material and as an extra set of trusted
 * certificates. AdditionalKeyStoresTrustManager merges the platform's default trust with such
 * stores and accepts a server chain if any of them does. NullHostNameVerifier defers to the
 * default HTTPS host name verifier.
 */
package com.norlavia.android.comments.util;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLUtils {

    public static SSLSocketFactory createSslSocketFactory(Context c, int keystoreRawId, String keystorePass) throws Exception {

        // The one PKCS12 store supplies both the client key and the extra trusted certificates.
        KeyStore keyStore = readKeyStore(c, keystoreRawId, keystorePass);

        String algorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(algorithm);
        trustManagerFactory.init(keyStore);

        KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
        // The store password also unlocks the private key entries, so they must share that one
        // password.
        kmf.init(keyStore, keystorePass.toCharArray());

        String protocol = "TLS";
        SSLContext sslContext = SSLContext.getInstance(protocol);
        // Trust goes through AdditionalKeyStoresTrustManager, which accepts a server chain if
        // either the system default trust or this keystore accepts it.
        sslContext.init(
                kmf.getKeyManagers(),
                new TrustManager[]{new AdditionalKeyStoresTrustManager(keyStore)},
                new SecureRandom()
        );

        return sslContext.getSocketFactory();
    }

    /**
     * Loads a PKCS12 store from a raw resource. A wrong password or damaged data makes load throw,
     * and the stream is closed in either case.
     */
    private static KeyStore readKeyStore(Context c, int id, String pass) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");

        InputStream input = null;
        try {
            input = c.getResources().openRawResource(id);
            keyStore.load(input, pass.toCharArray());
        } finally {
            if (input != null) {
                input.close();
            }
        }

        return keyStore;
    }

    private static final TrustManager ALLOW_ALL_TRUST_MANAGER = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    };

    /**
     * Host name verifier that checks the host name against the certificate as the default one does
     */
    public static class NullHostNameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

    /**
     * X509TrustManager that checks other KeyStores in addition to the default one.
     */
    public static class AdditionalKeyStoresTrustManager implements X509TrustManager {
        /**
         * List of trust managers
         */
        protected ArrayList<X509TrustManager> x509TrustManagers = new ArrayList<>();

        /**
         * C-tor
         *
         * @param additionalkeyStores list of key stores for which certificates are trusted
         */
        protected AdditionalKeyStoresTrustManager(KeyStore... additionalkeyStores) {
            // Factories are built in order, system default first (null keystore) and then one per
            // additional store; any setup failure is rethrown unchecked.
            final ArrayList<TrustManagerFactory> factories = new ArrayList<>();
            try {
                // The default Trust Manager:
                TrustManagerFactory original = TrustManagerFactory.getInstance(TrustManagerFactory
                        .getDefaultAlgorithm());
                original.init((KeyStore) null);
                factories.add(original);
                for (KeyStore keyStore : additionalkeyStores) {
                    TrustManagerFactory additionalCerts = TrustManagerFactory.getInstance(TrustManagerFactory
                            .getDefaultAlgorithm());
                    additionalCerts.init(keyStore);
                    factories.add(additionalCerts);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Only X509 managers are kept, in factory order; if none are found, construction
            // fails.
            for (TrustManagerFactory factory : factories) {
                final TrustManager[] trustManagers = factory.getTrustManagers();
                for (TrustManager trustManager : trustManagers) {
                    if (trustManager instanceof X509TrustManager) {
                        x509TrustManagers.add((X509TrustManager) trustManager);
                    }
                }
            }
            if (x509TrustManagers.size() == 0) {
                throw new RuntimeException("Couldn't find any X509TrustManagers");
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            // Client checks use only the first manager, the one built from the system default
            // trust.
            x509TrustManagers.get(0).checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            // The chain is accepted if any of the default or additional trust managers trusts it
            for (X509TrustManager trustManager : x509TrustManagers) {
                try {
                    // IllegalArgumentException is swallowed as well, so a manager that rejects the
                    // input outright, such as an empty chain, passes on to the next one.
                    trustManager.checkServerTrusted(chain, authType);
                    return;
                } catch (CertificateException | IllegalArgumentException ignored) {
                }
            }
            // Reached only when every manager rejected the chain.
            throw new CertificateException("None of the TrustManagers trust this certificate chain");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Union of all managers' accepted issuers; duplicates are not removed.
            final ArrayList<X509Certificate> list = new ArrayList<>();
            for (X509TrustManager trustManager : x509TrustManagers) {
                list.addAll(Arrays.asList(trustManager.getAcceptedIssuers()));
            }
            return list.toArray(new X509Certificate[list.size()]);
        }
    }

}
