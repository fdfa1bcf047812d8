/*
 * Builds one server SSLContext when the class is first loaded, and sets the JVM-wide javax.net.ssl
 * system properties to the same keystore. The keystore password and key password are keystore
 * values decrypted through EncryptionUtils, while the truststore password is used as stored. When
 * enableMTLS parses as true, trust goes through a wrapping trust manager that first checks each
 * certificate's validity dates; otherwise no trust managers are given. getServerContext hands out
 * the cached instance.
 */
package com.sydanor.discoveryagent.agent;

import com.sydanor.discoveryagentclient.ClientHome;
import com.sydanor.discoveryagentclient.CryptoFacade.EncryptionUtils;
import com.sydanor.keystore.DAKeyStoreManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSLContextFactory {

    private SSLContextFactory() {}

    private static final Logger logger = LoggerFactory.getLogger(SSLContextFactory.class);
    private static final String PROTOCOL = "TLS";
    private static final String KEYSTORE_TYPE = "JKS";

    private static final SSLContext SERVER_CONTEXT;

    /**
     * Boolean.parseBoolean gives false for null or for any text other than true in any letter
     * case, so mTLS stays off unless the value is exactly that word.
     */
    private static final boolean ENABLE_MTLS =
            Boolean.parseBoolean(DAKeyStoreManager.getKeystoreValue("enableMTLS"));

    private static final String TRUSTSTORE_PASS =
            DAKeyStoreManager.getKeystoreValue("keyStorePass");

    private static final String KEYSTORE_PASS =
            DAKeyStoreManager.getKeystoreValue("destinationStorePass");

    private static final String KEY_PASSWORD =
            DAKeyStoreManager.getKeystoreValue("keyStorePassAgent");

    /**
     * Both stores are fixed files under the DCT home's config/ssl folder; the keystore is always
     * loaded, but the truststore only when mTLS is on.
     */
    private static final String TRUSTSTORE_PATH = ClientHome.getDCTHome() + File.separator + "config"
            + File.separator + "ssl" + File.separator + "truststore.jks";
    private static final String KEYSTORE_PATH =
            ClientHome.getDCTHome() + File.separator + "config" + File.separator + "ssl" + File.separator + "keystore.jks";

    static {
        // The static field initializers above run first in textual order, so the passwords and
        // paths are set before createSSLContext reads them; keep this block after them.
        SERVER_CONTEXT = createSSLContext();
        // A decrypt failure in setSystemProperties becomes a RuntimeException, which during class
        // initialization surfaces as ExceptionInInitializerError at first use of the class.
        setSystemProperties();
    }

    private static SSLContext createSSLContext() {
        try {
            logger.info("Initializing SSLContext (mTLS enabled: {})", ENABLE_MTLS);

            // Initialize KeyManagerFactory for SSL/TLS handshake
            String algorithm = System.getProperty("ssl.KeyManagerFactory.algorithm", "SunX509");

            KeyStore keyStore = loadKeyStore(KEYSTORE_PATH,
                    EncryptionUtils.decryptWitholdOrNewKey(KEYSTORE_PASS));

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
            // The key entry is unlocked with its own decrypted password from keyStorePassAgent,
            // separate from the store password used to open the file.
            kmf.init(keyStore, EncryptionUtils.decryptWitholdOrNewKey(KEY_PASSWORD).toCharArray());

            SSLContext sslContext = SSLContext.getInstance(PROTOCOL);

            if (ENABLE_MTLS) {
                // Enable mTLS (Mutual Authentication)
                KeyStore trustStore = loadKeyStore(TRUSTSTORE_PATH, TRUSTSTORE_PASS);

                TrustManagerFactory tmf =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(trustStore);
                sslContext.init(kmf.getKeyManagers(),
                        new TrustManager[] {
                                new CustomTrustManager((X509TrustManager) tmf.getTrustManagers()[0])},
                        new SecureRandom());

                logger.info("SSLContext initialized with mTLS (client authentication enabled).");
            } else {
                // Disable mTLS (server authentication only)
                sslContext.init(kmf.getKeyManagers(), null, new SecureRandom());
                logger.info("SSLContext initialized without client authentication (mTLS disabled).");
            }

            return sslContext;
        } catch (Exception e) {
            logger.error("SSLContext initialization failed: {}", e.getMessage(), e);
            return null;
        }
    }

    private static void setSystemProperties() {
        logger.info("Setting SSL System Properties...");

        // Set keystore properties (Used for both mTLS and non-mTLS modes)
        System.setProperty("javax.net.ssl.keyStore", KEYSTORE_PATH);
        try {
            System.setProperty("javax.net.ssl.keyStorePassword",
                    EncryptionUtils.decryptWitholdOrNewKey(KEYSTORE_PASS));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }

        if (ENABLE_MTLS) {
            // Only set truststore properties if mTLS is enabled
            System.setProperty("javax.net.ssl.trustStore", TRUSTSTORE_PATH);
            System.setProperty("javax.net.ssl.trustStorePassword", TRUSTSTORE_PASS);
        }

        // If mTLS is enabled, require client authentication
        System.setProperty("javax.net.ssl.clientAuth", ENABLE_MTLS ? "true" : "false");

        logger.info("SSL System Properties Set Successfully.");
    }

    private static KeyStore loadKeyStore(String path, String password) throws Exception {
        File keyFile = new File(path);
        // exists and isFile must both hold, so a directory at the path counts as missing and
        // raises FileNotFoundException.
        if (keyFile.exists() && keyFile.isFile()) {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
            try (InputStream keyStoreStream = new FileInputStream(keyFile)) {
                // load throws if the password fails the store's integrity check or the file is not
                // a JKS store.
                keyStore.load(keyStoreStream, password.toCharArray());

                logger.info("Keystore loaded successfully from: {}", path);
            }
            return keyStore;
        } else {
            logger.error("Keystore path is invalid or not a file: {}", path);
            throw new FileNotFoundException("Keystore not found: " + path);
        }
    }

    public static SSLContext getServerContext() {
        return SERVER_CONTEXT;
    }

    /**
     * Wraps the factory's trust manager and adds a date-validity pass over every certificate in
     * the chain before delegating the actual trust decision.
     */
    private static class CustomTrustManager implements X509TrustManager {
        private final X509TrustManager originalTrustManager;

        public CustomTrustManager(X509TrustManager originalTrustManager) {
            this.originalTrustManager = originalTrustManager;
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return originalTrustManager.getAcceptedIssuers();
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            validateCertificates(chain, "Client");
            originalTrustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            validateCertificates(chain, "Server");
            originalTrustManager.checkServerTrusted(chain, authType);
        }

        private void validateCertificates(X509Certificate[] chain, String type)
                throws CertificateException {
            // Each certificate is checked against the current time; an expired one is rethrown and
            // stops the check, while a not-yet-valid one is only logged as a warning and the chain
            // still goes to the wrapped manager.
            for (X509Certificate cert : chain) {
                try {
                    cert.checkValidity();
                    logger.info("{} certificate {} is valid.", type, cert.getSubjectDN());
                } catch (CertificateExpiredException e) {
                    logger.error("{} certificate expired: {}", type, cert.getSubjectDN());
                    throw e;
                } catch (CertificateNotYetValidException e) {
                    logger.warn("{} certificate {} is not yet valid.", type, cert.getSubjectDN());
                }
            }
        }
    }
}
