/*
 * Rotates stderr.log and stdout.log in the log directory once either grows past a size limit read
 * from logrotation.properties. main reads the limits and calls rotateLog for each file.
 * performLogRotation records the file's prefix in a static field, deletes the oldest files with
 * that prefix, then copies the live file to a timestamped name, empties it and points System.err
 * or System.out at it in append mode. Each step reads the prefix set at the start, so the two
 * rotations have to run one after the other.
 */
package com.sydanor.discoveryagentclient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class StdLogRotation {
		
		    /**
		     * 20 × 1024 × 1024 = 20,971,520 bytes, used when the size setting is missing,
		     * unsuffixed or unreadable.
		     */
		    private static final long DEFAULT_MAX_LOG_FILE_SIZE_BYTES = 1024 * 1024 * 20;
		    private static final int DEFAULT_MAX_LOG_FILES = 5;
		    private static final String CLASSNAME = "StdLogRotation";
			private static final ClientLogger logger = ClientLogger.getLogger();
			public static final String AN_ERROR_OCCURRED_WHILE_PROCESSING = "An error occurred while processing";
		    public static final String MAX_LOG_SIZE = "maxLogSize";
		    public static final String MAX_LOG_FILES_COUNT = "maxLogFilesCount";
		    private static final String STDERR = "stderr";
		    private static final String STDOUT = "stdout";
		    /**
		     * Written by setLogFilePrefix and read by cleanupOldLogFiles and rotateCurrentLogFile.
		     */
		    private static String logFilePrefix = STDERR;
		    private static final String LOG_FILE_EXTENSION = ".log";
		    private static final String DEFAULT_LOG_DIR = "C:\\Program Files\\Sydanor Discovery Application\\logs";
		    /**
		     * Read once at class load from the sydanor.log.dir system property, falling back to
		     * the default directory.
		     */
		    private static final String LOG_DIRECTORY = System.getProperty("sydanor.log.dir", DEFAULT_LOG_DIR);
		    
		    public static void main(String[] args) {
		    	Map<String, Long> propertiesMap = readLogPropertiesFromConfig();
		    	// Safe to unbox: readLogPropertiesFromConfig puts both keys on every path that
		    	// returns.
		    	long maxLogSize = propertiesMap.get(MAX_LOG_SIZE);
		        int maxLogFilesCount = propertiesMap.get(MAX_LOG_FILES_COUNT).intValue();

		    	rotateLog(LOG_DIRECTORY+File.separator+STDERR+LOG_FILE_EXTENSION, maxLogSize, maxLogFilesCount);
		        rotateLog(LOG_DIRECTORY+File.separator+STDOUT+LOG_FILE_EXTENSION, maxLogSize, maxLogFilesCount);
		    }

		    /**
		     * Rotation runs only when the file exists and is strictly larger than the limit; any
		     * exception is logged and not rethrown.
		     */
		    private static void rotateLog(String logFilePath, long maxLogSize, int maxLogFiles) {
		        try {
		            File logFile = new File(logFilePath);
		            if (logFile.exists()) {
		                long logFileSize = logFile.length();
		                if (logFileSize > maxLogSize) {
		                    performLogRotation(logFilePath, maxLogSize, maxLogFiles);
		                }
		            }
		        } catch (Exception e) {
		        	logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
		        }
		    }

		    public static void performLogRotation(String logFilePath, long maxLogSize, int maxLogFiles) {
		    	setLogFilePrefix(logFilePath);
		    	logger.logInfo(CLASSNAME, "Log rotation is occurring in the backend for " + logFilePrefix);
		        File logDir = createLogDirectory();
		        File[] logFiles = logDir.listFiles();

		        // listFiles returns null when the directory cannot be read; cleanup is then
		        // skipped but rotation still runs.
		        if (logFiles != null) {
		            cleanupOldLogFiles(logFiles, maxLogFiles);
		        }

		        rotateCurrentLogFile(logFilePath, maxLogSize, logDir);
		        logger.logInfo(CLASSNAME, "Log Rotation Completed for " + logFilePrefix);
		    }

		    private static void setLogFilePrefix(String logFilePath) {
		    	// "stderr" is tested first, so a path containing both words is treated as stderr;
		    	// a path with neither keeps the previous prefix.
		    	if (logFilePath.contains(STDERR)) {
		            logFilePrefix = STDERR;
		        } else if (logFilePath.contains(STDOUT)) {
		            logFilePrefix = STDOUT;
		        }
			}

			private static File createLogDirectory() {
		        File logDir = new File(LOG_DIRECTORY);
		        if (!logDir.exists()) {
		            // mkdir creates only the last directory level, not missing parents.
		            logDir.mkdir();
		        }
		        return logDir;
		    }

		    /**
		     * Removes enough of the oldest files with the current prefix that the copy about to be
		     * made keeps the count at maxLogFiles. The live stderr.log or stdout.log also matches
		     * the filter and is counted.
		     */
		    private static void cleanupOldLogFiles(File[] logFiles, int maxLogFiles) {
		        File[] sortedLogFiles = Arrays.stream(logFiles)
		                .filter(file -> file.getName().startsWith(logFilePrefix) && file.getName().endsWith(LOG_FILE_EXTENSION))
		                .sorted(Comparator.comparingLong(File::lastModified))
		                .toArray(File[]::new);

		        if (sortedLogFiles.length >= maxLogFiles) {
		            // With maxLogFiles 5 and 6 matching files, 6 − 5 + 1 = 2 of the oldest by
		            // modification time are deleted.
		            for (int i = 0; i < sortedLogFiles.length - maxLogFiles + 1; i++) {
		                try {
		                    Files.delete(sortedLogFiles[i].toPath());
		                } catch (IOException e) {
		                    logger.logError(CLASSNAME,"Failed to delete old log file: " + sortedLogFiles[i].getPath());
		                }
		            }
		        }
		    }

		    private static void rotateCurrentLogFile(String logFilePath, long maxLogSize, File logDir) {
		        File logFile = new File(logFilePath);
		        // The size is checked again because performLogRotation is public and can be called
		        // without rotateLog's check.
		        if (logFile.length() > maxLogSize) {
		            // The name is the prefix plus a timestamp to the second, so two rotations
		            // within the same second write to the same file and the second copy overwrites
		            // the first.
		            String newLogFileName = logFilePrefix + "_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + LOG_FILE_EXTENSION;
		            File newLogFile = new File(logDir, newLogFileName);

		            try {					
						// The copy comes first; if it throws, the clear is skipped and the live
						// log keeps its contents.
						copyFile(logFile, newLogFile);
						clearFile(logFile);
						if (logFilePrefix.equals(STDERR)) {
			                redirectSystemErr(logFile);
			            } else if (logFilePrefix.equals(STDOUT)) {
			                redirectSystemOut(logFile);
			            }
					} catch (IOException e) {
						logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
					}
		        }
		    }
		    
		    private static void redirectSystemErr(File stderrLogFile) throws IOException {
		        // Append mode makes later writes go after anything written since the file was
		        // emptied.
		        FileOutputStream fileOutputStream = new FileOutputStream(stderrLogFile, true);
		        PrintStream printStream = new PrintStream(fileOutputStream);
		        System.setErr(printStream);
		    }

		    private static void redirectSystemOut(File stdoutLogFile) throws IOException {
		        FileOutputStream fileOutputStream = new FileOutputStream(stdoutLogFile, true);
		        PrintStream printStream = new PrintStream(fileOutputStream);
		        System.setOut(printStream);
		    }

		    private static void copyFile(File sourceFile, File destinationFile) throws IOException {
		        try (
		            InputStream in = new FileInputStream(sourceFile);
		            OutputStream out = new FileOutputStream(destinationFile)
		        ) {
		            byte[] buffer = new byte[1024];
		            int length;
		            // read returns -1 at end of stream, which ends the loop.
		            while ((length = in.read(buffer)) > 0) {
		                out.write(buffer, 0, length);
		            }
		        }
		    }

		    private static void clearFile(File file) throws IOException {
		        // Opening a PrintWriter on a File truncates it to zero length; printing an empty
		        // string adds nothing.
		        try (PrintWriter writer = new PrintWriter(file)) {
		            writer.print("");
		        }
		    }
		    
		    public static Map<String, Long> readLogPropertiesFromConfig() {
		    	Properties properties = new Properties();
		        Path baseDirectory = Paths.get(ClientHome.getDCTHome(), "config").normalize();
		        Path propertiesFilePath = baseDirectory.resolve("logrotation.properties").normalize();

		        // The resolved file must stay inside the config directory; otherwise a
		        // SecurityException is thrown and reaches the caller uncaught.
		        if (!propertiesFilePath.startsWith(baseDirectory)) {
		            throw new SecurityException("Potential path traversal attack detected.");
		        }

		        Map<String, Long> propertiesMap = new HashMap<>();

		        try (FileInputStream inputStream = new FileInputStream(propertiesFilePath.toFile())) {
		            properties.load(inputStream);
		            String maxLogSizeStr = properties.getProperty("max.log.size");
		            String maxLogFilesCountStr = properties.getProperty("max.log.files.count");

		            // Only uppercase "KB" and "MB" suffixes are recognised. "10 MB" gives 10 ×
		            // 1024 × 1024 = 10,485,760 bytes; "10mb" or a bare number falls through to the
		            // default.
		            if (maxLogSizeStr != null && maxLogSizeStr.endsWith("KB")) {
		                String numericPart = maxLogSizeStr.substring(0, maxLogSizeStr.length() - 2).trim();
		                propertiesMap.put(MAX_LOG_SIZE, Long.parseLong(numericPart) * 1024);
		            } else if (maxLogSizeStr != null && maxLogSizeStr.endsWith("MB")) {
		                String numericPart = maxLogSizeStr.substring(0, maxLogSizeStr.length() - 2).trim();
		                propertiesMap.put(MAX_LOG_SIZE, Long.parseLong(numericPart) * 1024 * 1024);
		            } else {
		            	propertiesMap.put(MAX_LOG_SIZE, DEFAULT_MAX_LOG_FILE_SIZE_BYTES);
		            }

		            if (maxLogFilesCountStr != null) {
		            	propertiesMap.put(MAX_LOG_FILES_COUNT, Long.parseLong(maxLogFilesCountStr));
		            } else {
		            	propertiesMap.put(MAX_LOG_FILES_COUNT, (long)DEFAULT_MAX_LOG_FILES);
		            }
		        } catch (IOException | NumberFormatException e) {
		        	logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
		            propertiesMap.put(MAX_LOG_SIZE, DEFAULT_MAX_LOG_FILE_SIZE_BYTES);
		            propertiesMap.put(MAX_LOG_FILES_COUNT, (long)DEFAULT_MAX_LOG_FILES);
		        }

		        return propertiesMap;
		    }

		}
