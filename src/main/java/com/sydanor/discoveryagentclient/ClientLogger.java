/*
 * Wraps one logback Logger behind a process-wide ClientLogger. When the class loads, the static
 * block resolves the home directory, publishes it and the logback config path as system
 * properties, then creates the shared instance. Each logging method prefixes the text with the
 * caller's class name, the thread name and the epoch milliseconds. logDebug also appends the line
 * to a per-scan file when the current thread has a scan id.
 */
package com.sydanor.discoveryagentclient;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for EMS logging.
 * A shared instance is obtained through getInstance/getLogger.
 */
public class ClientLogger {

    public static final String THREAD = "] [Thread-";
    /**
     * Filled as class name, THREAD, thread name, millis and message. For example, "Client",
     * THREAD, "main", 12345 and "hi" give "[Client] [Thread-main] {12345} hi".
     */
    public static final String LOG_FORMAT = "[%s%s%s] {%d} %s";
    /**
     * Static and assigned by init, so every method here writes through whichever logger init set
     * last.
     */
    private static Logger logger;
    private static ClientLogger instance = null;
    
    // Static initializer block to initialize logger configuration
    static {
        // Any failure is rethrown as a RuntimeException, which makes class loading fail with
        // ExceptionInInitializerError.
        initializeLogger();
    }
    
    /**
     * Initialize logger configuration statically
     */
    private static void initializeLogger() {
        try {
            System.out.println("Getting DCT_HOME...");
            String dctHome = ClientHome.getDCTHome();
            System.setProperty("DCT_HOME", dctHome);
            
            String logbackConf = dctHome + File.separator + "config" + File.separator + "logback.xml";
            System.out.println("Logback config path: " + logbackConf);
            // Set before init first calls LoggerFactory, so logback can find this file if it has
            // not been initialized yet.
            System.setProperty("logback.configurationFile", logbackConf);
            
            // Initialize the instance with our configuration
            instance = ClientLogger.getInstance("Client", logbackConf);
            if (instance == null) {
                throw new RuntimeException("Failed to initialize ClientLogger instance.");
            }
            instance.logInfo("ClientLogger", "Logger initialized with config: " + logbackConf);
            
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Logger initialization failed", e);
        }
    }

    /**
     * Get singleton instance of ClientLogger
     * @param name the logger name
     * @param propFile the logging configuration file
     * @return the shared instance, or null if initialization failed
     */
    public static synchronized ClientLogger getInstance(String name, String propFile) {
        // Only the first successful call creates the instance; the arguments of later calls are
        // ignored.
        if (instance == null) {
            instance = new ClientLogger();
            try {
                instance.init(name, propFile);
            } catch (Exception e) {
                // If initialization fails, reset instance
                e.printStackTrace();
                // Reset to null so a later call can try again; callers get null in the meantime.
                instance = null;
            }
        }
        return instance;
    }
    
    /**
     * Get logger instance after initialization
     * @return ClientLogger instance
     */
    public static ClientLogger getLogger() {
        if (instance == null) {
            throw new RuntimeException("ClientLogger not initialized");
        }
        return instance;
    }

    /**
     * Initialize.
     *
     * @param name the logger name
     * @param propFile the logging configuration file
     */
    public void init(String name, String propFile) {
        logger = (Logger) LoggerFactory.getLogger(name);
        // The level is fixed at INFO, so isDebugEnabled is false and debug calls are dropped
        // unless the level is changed elsewhere.
        logger.setLevel(Level.INFO);

        try {
            logger.debug("Discovery APP: {} Logging Initialized...", name);
        } catch (Exception e) {
            logger.error("EcoSystem Manager Logging Init Failure", e);
            throw new RuntimeException("EcoSystem Manager Logging Init Failure: Reason: " + e.getMessage(), e);
        }

    }

    public void logInfo(String className, String msg) {

        // Formats the message without checking the level first, unlike logError and logWarn.
        String message = String.format(LOG_FORMAT, className, THREAD, Thread.currentThread().getName(), System.currentTimeMillis(), msg);
        logger.info(message);

    }

    public void logError(String className, String msg) {
        String message;

        if (logger.isErrorEnabled()) {
            message = LOG_FORMAT.formatted(className, THREAD, Thread.currentThread().getName(), System.currentTimeMillis(), msg);
            logger.error(message);
        }

    }

    public void logErrorPrintStackTrace(String className, Throwable throwable) {

        // There are three placeholders and four arguments; SLF4J treats the trailing Throwable as
        // the exception and prints its stack trace. "{{}}" prints the millis inside literal
        // braces.
        logger.error("[{}] [Thread-{}] {{}} ", className, Thread.currentThread().getName(), System.currentTimeMillis(), throwable);

    }

    public void logWarn(String className, String msg) {

        String message;

        if (logger.isWarnEnabled()) {
            message = LOG_FORMAT.formatted(className, THREAD, Thread.currentThread().getName(), System.currentTimeMillis(), msg);
            logger.warn(message);
        }
    }

    public void logDebug(String className, String msg) {
        String message = null;
        // At the INFO level set in init this condition is true, so the message is always built.
        if (logger.isDebugEnabled() || logger.isInfoEnabled()) {
            message = "[" + className + "] [Thread-" + Thread.currentThread().getName() + "] {" + System.currentTimeMillis() + "} " + msg;
            // Directly use MyThreadLocal for scanId
            if (MyThreadLocal.getScanId() != null) {
                try {
                    Path logDirectory = Paths.get(ClientHome.getDCTHome(), "logs", "scan").normalize();
                    // The file is named after the thread's scan id, for example logs/scan/abc.log
                    // under the home directory.
                    Path scanLogFilePath = logDirectory.resolve(MyThreadLocal.getScanId() + ".log").normalize();
                    // Validate the final resolved path to prevent path traversal attack
                    if (!scanLogFilePath.startsWith(logDirectory)) {
                            throw new SecurityException("Potential path traversal attack detected.");
                    }
                    File scanLogFile = scanLogFilePath.toFile();
                    // Append the message to the scan log file
                    FileUtils.writeStringToFile(
                            scanLogFile,
                            message + System.lineSeparator(),
                            StandardCharsets.UTF_8,
                            true); // true for append mode
                } catch (IOException e) {
                    logger.error("An error occurred while writing to the log file", e);
                } catch (SecurityException e) {
                    logger.error("A security violation occurred while accessing the log file", e);
                }
            }
            // Each level is checked on its own; at INFO only the info call fires.
            if (logger.isDebugEnabled()) {
                logger.debug(message);
            }
            if (logger.isInfoEnabled()) {
                logger.info(message);
            }
        }
    }
    
    public void log2Console(String className ,String message) {
        // Prints the message as given to standard output, without the class prefix and without
        // going through logback.
        System.out.println(message);
    }
}
