package se.elnolia.security.launcher.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Utilities for the connections of the launcher to the nodes.
 */
public final class EmasUtilities {
    /**
     * The setting that names the file of the trusted node certificates.
     */
    private static final String NE_CERTIFICATES = "se.elnolia.security.launcher.necertificates";

    private static final EmasUtilities INSTANCE = new EmasUtilities();

    private EmasUtilities() {
    }

    /**
     * @return the utilities
     */
    public static EmasUtilities getInstance() {
        return INSTANCE;
    }

    /**
     * Makes an HTTPS connection validate the node's certificate against the node
     * certificates in the file named by the setting
     * se.elnolia.security.launcher.necertificates. With the setting unset, or for
     * a connection that is not HTTPS, the connection is left as it is.
     * @param connection the connection, not yet connected
     * @throws IOException if the node certificates cannot be read
     */
    public void enableNECertificateValidation(URLConnection connection) throws IOException {
        // Only an HTTPS connection takes a socket factory, so a plain HTTP connection is returned
        // as it is.
        if (!(connection instanceof HttpsURLConnection)) {
            return;
        }
        String certificateFile = PropertyManager.getInstance(getClass().getClassLoader())
            .getString(NE_CERTIFICATES, true, null);
        // An empty setting counts as unset, and the JVM's default trust applies.
        if (certificateFile == null || certificateFile.isEmpty()) {
            return;
        }
        // A missing or unreadable file throws its IOException here without wrapping.
        try (InputStream in = new FileInputStream(certificateFile)) {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) makes an empty store, which must be done before entries can be set.
            trustStore.load(null, null);
            int index = 0;
            for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                // The file may hold several certificates. Each gets its own alias (necertificate0,
                // necertificate1, ...) because a repeated alias would replace the earlier entry.
                trustStore.setCertificateEntry("necertificate" + index++, certificate);
            }
            TrustManagerFactory trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(trustStore);
            SSLContext context = SSLContext.getInstance("TLS");
            // Only the trust managers are set: there are no client keys and the randomness is the
            // default. The node's certificate is then checked against the loaded certificates
            // alone, not against the JVM's default trust store.
            context.init(null, trustManagerFactory.getTrustManagers(), null);
            ((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
        } catch (GeneralSecurityException e) {
            // Callers see a single IOException type, with the file named in the message.
            throw new IOException("Failed to load node certificates from " + certificateFile, e);
        }
    }
}
