/*
 * Starts an embedded Jetty server that serves the client's Jersey REST resources on a configured
 * port, and blocks the calling thread until the server stops. When a secure channel is required,
 * it builds an HTTPS connector from the keystore and truststore files under the client home. The
 * passwords come from DAKeyStoreManager and are decrypted where possible. Client certificates are
 * demanded only when the stored enableMTLS value parses as true. Otherwise it uses a plain HTTP
 * connector. A failure while preparing TLS ends run without starting any server, and a started
 * server is destroyed when run exits.
 */
package com.sydanor.discoveryagentclient.WebServices;

import com.sydanor.discoveryagentclient.ClientHome;
import com.sydanor.discoveryagentclient.ClientUtils;
import com.sydanor.discoveryagentclient.CryptoFacade.EncryptionUtils;
import com.sydanor.keystore.DAKeyStoreManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client WebService runner with SSL/TLS and mTLS support
 */
public class ClientWebServiceRunner implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(ClientWebServiceRunner.class);
    /**
     * Both store paths are fixed once, when the class loads, from the DCT home directory.
     */
    private static final String TRUSTSTORE_PATH = ClientHome.getDCTHome() + File.separator + "config" + File.separator + "ssl" + File.separator + "truststore.jks";
    private static final String KEYSTORE_PATH = ClientHome.getDCTHome() + File.separator + "config" + File.separator + "ssl" + File.separator + "keystore.jks";

    @Override
    public void run() {
        Thread.currentThread().setName("ClientWebServiceRunner");
        // The property is parsed as an int, with 8190 as the default.
        int port = Integer.parseInt(ClientUtils.getCommonProperty("webservicesPort", "8190"));

        logger.info("Starting WebService on port {}", port);

        // Create Jetty server
        Server jettyServer = new Server();
        // NO_SESSIONS means the context creates no HTTP sessions.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/");

        // Configure connector (HTTP or HTTPS based on SSL/TLS configuration)
        if (ClientUtils.shouldUseSecureChannel()) {
            // Configure HTTPS connector with mTLS support
            
            try {
            	  // The default is server-only TLS; Boolean.parseBoolean yields true only for
            	  // "true" in any letter case, so any other stored value, or no value, leaves mTLS
            	  // off.
            	  boolean enableMTLS =false;
            	
            	  String enableMTLSString =DAKeyStoreManager.getKeystoreValue("enableMTLS");
            	  if(enableMTLSString!=null) {
            		  enableMTLS = Boolean.parseBoolean(enableMTLSString);
            	  }
            	 
            	  // Each store is optional and configured only if its file exists; with neither
            	  // file present, the factory has no key or trust store set.
            	  boolean keystoreExists = Files.exists(Paths.get(KEYSTORE_PATH));
                  boolean truststoreExists = Files.exists(Paths.get(TRUSTSTORE_PATH));

                  String destinationStorePass = DAKeyStoreManager.getKeystoreValue("destinationStorePass");
                  String keyStorePassAgent = DAKeyStoreManager.getKeystoreValue("keyStorePassAgent");
                  
                  try {
                  // If decryption throws, the value read from the store is kept unchanged.
                  destinationStorePass = EncryptionUtils.decryptWitholdOrNewKey(destinationStorePass);
                  }catch(Exception e) {
                	  logger.error("Could not decrypt destinationStorePass, using it as stored", e);
                  }
                  
                  try {
                  // As above, a failed decryption leaves the stored value in place.
                  keyStorePassAgent = EncryptionUtils.decryptWitholdOrNewKey(keyStorePassAgent);
                  }catch(Exception e) {
                	  System.out.println("DESTINATION_KEY_STORE_PASS");
                  }

                  SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
                  sslContextFactory.setSniRequired(false);  
                  if (keystoreExists) {
                      sslContextFactory.setKeyStorePath(KEYSTORE_PATH);
                      // The keystore is opened with destinationStorePass, while the private key
                      // inside it is recovered with keyStorePassAgent.
                      sslContextFactory.setKeyStorePassword(destinationStorePass);
                      sslContextFactory.setKeyManagerPassword(keyStorePassAgent);
                  }
                  if (truststoreExists) {
                      sslContextFactory.setTrustStorePath(TRUSTSTORE_PATH);
                      // The truststore password is used exactly as read, without a decryption
                      // attempt.
                      sslContextFactory.setTrustStorePassword(DAKeyStoreManager.getKeystoreValue("keyStorePass"));
                  }

                // When true, the TLS handshake fails for any client that does not present a
                // certificate the truststore accepts.
                sslContextFactory.setNeedClientAuth(enableMTLS);

                // Creating HTTP configuration for HTTPS
                HttpConfiguration httpConf = new HttpConfiguration();
                httpConf.setSecureScheme("https");
                httpConf.setSecurePort(port);

                // Adding a secure request customizer to the HTTPS configuration
                HttpConfiguration httpsConf = new HttpConfiguration(httpConf);
                SecureRequestCustomizer secureCustomizer = new SecureRequestCustomizer();
                secureCustomizer.setSniRequired(false);
                // SNI is not required and the requested host name is not checked against the
                // certificate, so clients can connect by IP address.
                secureCustomizer.setSniHostCheck(false);
                httpsConf.addCustomizer(secureCustomizer);

                // Creating the connector
                ServerConnector https = new ServerConnector(jettyServer,
                        new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString()),
                        new HttpConnectionFactory(httpsConf));
                https.setPort(port);
                // Idle connections are closed after 500000 ms, i.e. 500 seconds.
                https.setIdleTimeout(500000);

                jettyServer.addConnector(https);

                logger.info("SSL enabled, mTLS: {}", enableMTLS);
            } catch (Exception e) {
                logger.error("Failed to initialize SSL context", e);
                // Returning here skips setHandler and start, so no server runs and the thread
                // ends.
                return;
            }
        } else {
            // Configure HTTP connector (non-secure mode)
            ServerConnector http = new ServerConnector(jettyServer);
            // Same port and idle timeout as the HTTPS branch, but with no TLS layer.
            http.setPort(port);
            http.setIdleTimeout(500000);
            jettyServer.addConnector(http);
            logger.info("Running WebService on HTTP (non-secure mode)");
        }

        jettyServer.setHandler(context);

        // Setup Jersey Servlet
        ServletHolder jerseyServlet = context.addServlet(org.glassfish.jersey.servlet.ServletContainer.class, "/*");
        // Init order 0 makes the servlet initialize when the server starts, not on its first
        // request.
        jerseyServlet.setInitOrder(0);
        // Resources are registered both by class name and by a recursive scan of the WebServices
        // package.
        jerseyServlet.setInitParameter("jersey.config.server.provider.classnames",
                ClientWebServices.class.getCanonicalName());
        jerseyServlet.setInitParameter("jersey.config.server.provider.packages",
                "com.sydanor.discoveryagentclient.WebServices");
        jerseyServlet.setInitParameter("jersey.config.server.provider.scanning.recursive", "true");
        jerseyServlet.setInitParameter("jersey.config.server.monitoring.statistics.enabled", "true");
        jerseyServlet.setInitParameter("jersey.config.server.monitoring.enabled", "true");

        try {
            logger.info("Starting Jetty server...");
            jettyServer.start();
            // join blocks this thread until the server stops.
            jettyServer.join();
        } catch (Exception e) {
            logger.error("An error occurred while processing", e);
        } finally {
            // This sits in finally so that it runs both after join returns and after start throws;
            // destroy is called only if the server got as far as starting.
            if (jettyServer.isStarted() || jettyServer.isStarting()) {
                jettyServer.destroy();
                logger.info("Jetty server stopped.");
            }
        }
    }
}
