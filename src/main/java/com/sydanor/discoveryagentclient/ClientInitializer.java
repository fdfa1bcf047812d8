/*
 * Builds the Netty pipeline for each new client channel: an optional HTTP proxy stage, an optional
 * one-way TLS stage, then HTTP encoding, response aggregation, chunked writes and the application
 * handler. The truststore path and password are resolved once, when the class loads. For TLS, the
 * truststore is loaded from disk and copied into a fresh store that holds only X.509 certificates
 * valid at that moment, and the trust managers are built from that copy. Handler order matters:
 * the proxy comes first so the CONNECT tunnel exists before the TLS handshake, and TLS sits below
 * the HTTP codec so HTTP bytes are encrypted.
 */
package com.sydanor.discoveryagentclient;

import com.sydanor.keystore.DAKeyStoreManager;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.proxy.HttpProxyHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.stream.ChunkedWriteHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Map;

import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientInitializer extends ChannelInitializer<SocketChannel> {

    /**
     * Set once per initializer and read on every channel init to decide whether the TLS handler is
     * added.
     */
    private final boolean ssl;

    private static final String CLASSNAME = "ClientInitializer";
    private static final Logger logger = LoggerFactory.getLogger(ClientInitializer.class);
    private static final String PROTOCOL = "TLS";
    private static final String KEYSTORE_TYPE = "JKS"; // Truststore type
    private static final String TRUSTSTORE_PATH = ClientHome.getDCTHome()
            + File.separator + "config" + File.separator + "ssl" + File.separator + "appKeystore" + File.separator + "keystore.jks";
    /**
     * Read at class load, so a later change to the stored value is not seen until the class is
     * reloaded.
     */
    private static final String TRUSTSTORE_PASS = DAKeyStoreManager.getKeystoreValue("keyStorePass");

    public ClientInitializer(boolean ssl) {
        this.ssl = ssl;
    }

    @Override
    public void initChannel(SocketChannel ch) throws Exception {
        // System property to disable native transport
        System.setProperty("io.netty.transport.noNative", "true");
        // Handlers are appended in order, and inbound data flows through them in that same order.
        ChannelPipeline p = ch.pipeline();

        // 1) Proxy (if configured)
        Map<String, String> proxyConfig = ClientUtils.getProxyCredentialsNewLogic();
        // An empty map means no proxy, so neither proxy handler is added and the channel connects
        // directly.
        if (!proxyConfig.isEmpty()) {
            HttpProxyHandler proxyHandler;
            // The authenticated and plain variants differ only in whether the username and
            // password from the same map are passed; both parse the port with Integer.parseInt.
            if (proxyConfig.get("proxyEnabledWithAuth").equalsIgnoreCase("true")) {
                proxyHandler = new HttpProxyHandler(
                        new InetSocketAddress(proxyConfig.get("proxyHost"), Integer.parseInt(proxyConfig.get("proxyPort"))),
                        proxyConfig.get("proxyUsername"), proxyConfig.get("proxyPassword"));
            } else {
                proxyHandler = new HttpProxyHandler(
                        new InetSocketAddress(proxyConfig.get("proxyHost"), Integer.parseInt(proxyConfig.get("proxyPort"))));
            }
            // Netty's HttpProxyHandler holds outbound writes until the proxy tunnel is
            // established, so later handlers can write immediately.
            p.addLast("proxyHandler", proxyHandler);
            p.addLast(new ProxyResponseHandler());
        }

        // 2) SSL (one-way TLS, server authentication only)
        if (ssl) {
            // Runs on every channel init, so the truststore file is read and filtered again for
            // each connection, and any change to the file takes effect on the next connection.
            SslContext sslContext = createNettyClientSslContext(); // throws if truststore not found
            URI server = URI.create(Client.getServerUrl());
            // The host and port from the server URL are passed for SNI and for the HTTPS hostname
            // check configured in the context.
            p.addLast("ssl", sslContext.newHandler(ch.alloc(), server.getHost(), server.getPort()));
        }

        // 3) Codecs & handlers
        p.addLast("codec", new HttpClientCodec());
        // 50 * 1024 * 1024 = 52,428,800 bytes is the largest full HTTP message the aggregator will
        // assemble.
        int maxContentLength = 50 * 1024 * 1024;
        p.addLast("aggregator", new HttpObjectAggregator(maxContentLength));
        p.addLast("chunkedWriter", new ChunkedWriteHandler());
        // Placed after the aggregator, so it receives whole aggregated messages rather than
        // separate header and content chunks.
        p.addLast("handler", new ClientHandler());
    }

    /**
     * Build a Netty SslContext (client-side) using a truststore only.
     * - Fails if truststore is missing/unreadable.
     * - We filter out invalid (expired/not-yet-valid) certs before building TrustManagers.
     * - One-way TLS: server authentication only (no client keystore/keyManager).
     */
    private static SslContext createNettyClientSslContext() throws Exception {
        logger.info("Initializing Netty client SslContext (one-way TLS; truststore: {})", TRUSTSTORE_PATH);

        // Load provided truststore (file must exist and be a file)
        KeyStore original = loadKeyStore(TRUSTSTORE_PATH, TRUSTSTORE_PASS);

        // Build a filtered KeyStore containing ONLY currently valid certs
        KeyStore filtered = filterValidTrustAnchors(original);

        // Build TrustManagerFactory from filtered truststore
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The factory sees only the filtered store, so expired or not-yet-valid anchors never take
        // part in validating the server chain.
        tmf.init(filtered);

        // Build client SslContext (no KeyManager => no client certificate)
        SslContext sslContext = SslContextBuilder.forClient()
                .trustManager(tmf)
                .endpointIdentificationAlgorithm("HTTPS")
                .build();

        logger.info("Netty client SslContext initialized (server authentication only).");
        return sslContext;
    }

    /**
     * Loads a KeyStore from a file path.
     * - Throws if missing/unreadable.
     */
    private static KeyStore loadKeyStore(String path, String password) throws Exception {
        // A path that exists but names a directory is rejected by the same check as a missing
        // path.
        File ks = new File(path);
        if (!ks.exists() || !ks.isFile()) {
            logger.error("Truststore path is invalid or not a file: {}", path);
            throw new FileNotFoundException("Truststore not found: " + path);
        }
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
        try (InputStream in = new FileInputStream(ks)) {
            // A null password loads the store without checking its integrity, as the KeyStore API
            // does for a null password.
            keyStore.load(in, (password != null ? password.toCharArray() : null));
            logger.info("Truststore loaded successfully from: {}", path);
        }
        return keyStore;
    }

    /**
     * Create a NEW KeyStore containing only valid (non-expired, non-future) certificates
     * from the original truststore. This ensures expired/not-yet-valid entries never
     * poison the TrustManagerFactory.
     */
    private static KeyStore filterValidTrustAnchors(KeyStore trustStore) throws Exception {
        KeyStore filtered = KeyStore.getInstance(KEYSTORE_TYPE);
        // Loading with a null stream is what initializes an empty KeyStore; setCertificateEntry
        // would fail on an unloaded store.
        filtered.load(null, null); // empty keystore

        int kept = 0, expired = 0, notYetValid = 0, nonX509 = 0;

        Enumeration<String> e = trustStore.aliases();
        while (e.hasMoreElements()) {
            String alias = e.nextElement();
            Certificate cert = trustStore.getCertificate(alias);
            // A null certificate, for an alias with no certificate, also fails this test and is
            // counted under nonX509.
            if (!(cert instanceof X509Certificate x)) {
                nonX509++;
                logger.warn("Skipping non-X509 certificate at alias='{}' (type={})", alias, cert != null ? cert.getType() : "null");
                continue;
            }
            try {
                // Throws CertificateExpiredException or CertificateNotYetValidException if invalid
                x.checkValidity();
                // The certificate keeps its original alias, so aliases stay unique in the filtered
                // store.
                filtered.setCertificateEntry(alias, x);
                kept++;
                if (logger.isDebugEnabled()) {
                    logger.debug("Keeping valid cert alias='{}', subject='{}', notAfter='{}'",
                            alias, x.getSubjectX500Principal(), x.getNotAfter());
                }
            } catch (CertificateExpiredException ex) {
                expired++;
                logger.warn("Truststore certificate EXPIRED: alias='{}', subject='{}', notAfter='{}'",
                        alias, x.getSubjectX500Principal(), x.getNotAfter());
            } catch (CertificateNotYetValidException ex) {
                notYetValid++;
                logger.warn("Truststore certificate NOT-YET-VALID: alias='{}', subject='{}', notBefore='{}'",
                        alias, x.getSubjectX500Principal(), x.getNotBefore());
            }
        }

        logger.info("Truststore scan summary: kept(valid)={}, expired={}, notYetValid={}, nonX509={}",
                kept, expired, notYetValid, nonX509);

        // For example, a store with two expired certificates and one non-X.509 entry ends with
        // kept = 0, so channel init fails here instead of building a context that trusts nothing.
        if (kept == 0) {
            throw new CertificateException("No valid trust anchors available in truststore (all certificates invalid).");
        }
        return filtered;
    }
}
