/*
 * Works under the DCT home in two ways: a background thread prunes log files, and static helpers
 * find the highest-numbered agent update. run empties logs/scan, then deletes each entry in logs
 * whose name contains neither today's nor yesterday's yyyy-MM-dd date nor one of the fixed log
 * names. It keeps directories and truncates sysout.log. addAvailabeAgentlatestverisonToAppMemory
 * scans tools/agentUpdate for names like update-N, keeps the largest N and stores it in
 * CredentialUtils.LATEST_AGENT_VERSION_AVAILABLE when it is positive.
 */
package com.sydanor.discoveryagentclient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClearAppScanLogs extends Thread {

	public static final Logger _log = LoggerFactory.getLogger(ClearAppScanLogs.class);
	
	public static void startAppScanLogClear() {
		
		ClearAppScanLogs clearLogs = new ClearAppScanLogs();
		clearLogs.start();
		
	}

	@Override
	public void run() {
		
		try {

			String scanFolderFileEndPoint = ClientHome.getDCTHome() + File.separator + "logs" + File.separator + "scan";

			File scanFolder = new File(scanFolderFileEndPoint);
			checkPathTraversal(scanFolder);

			if (scanFolder.exists()) {
				// cleanDirectory deletes the folder's contents but keeps the folder itself.
				FileUtils.cleanDirectory(scanFolder);
			}

			String logsFolderFileEndPoint = ClientHome.getDCTHome() + File.separator + "logs";
			File logsFolder = new File(logsFolderFileEndPoint);
			checkPathTraversal(logsFolder);
			
			if (logsFolder.exists()) {

				// requireNonNull throws if listFiles returns null, for example on an I/O error;
				// the outer catch logs it and the pass ends.
				for (File logFile : Objects.requireNonNull(logsFolder.listFiles())) {
					checkPathTraversal(logFile);
					// Keep files of today and yesterday, the fixed log files and directories
					if (logFile.getName().contains(getCurrentDayLogFile()) ||
							logFile.getName().contains(getPreviousDayDate()) ||
							logFile.getName().contains("log.txt") ||
							logFile.getName().contains("sysout.log") ||
							logFile.getName().contains("stderr.log") ||
							logFile.getName().contains("stdout.log") ||
							logFile.isDirectory()) {

						// sysout.log is kept but emptied
						if (logFile.getName().contains("sysout.log")) {
							// Opening with append false truncates the file to zero length; the
							// empty write that follows adds nothing.
							try(FileOutputStream sysoutStream = new FileOutputStream(logFile, false); // true to
																							// append
																							// false to
																							// overwrite.
							) {
								sysoutStream.write("".getBytes());
							}

						}
					} else {
						// A failed delete throws out of the loop, so the remaining files stay
						// until the next run.
						Files.delete(Path.of(logFile.getCanonicalPath()));
					}
				}
			}
		} catch (Exception e) {
			_log.error("An error occurred while processing", e);
		}

	}

	/**
	 * This method is returns current date log file name.
	 */
	private static String getCurrentDayLogFile() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date();
		return formatter.format(date);

	}

	/**
	 * This method returns last day date.
	 */
	private static String getPreviousDayDate() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		return dateFormat.format(yesterday());
	}

	/**
	 * This method provides yesterday date
	 */
	private static Date yesterday() {
		final Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -1);
		return cal.getTime();
	}

	/**
	 * This method add agent version to application memory which is under tools/agentUpdate folder
	 */
	public static String addAvailabeAgentlatestverisonToAppMemory() {

		// The debug line logs the field's value before loadAgentVersions updates it.
		String version = getAgentVersionsToAddToMemory();

		_log.debug("##################Latest agent version available in application is {} ######################",
				CredentialUtils.LATEST_AGENT_VERSION_AVAILABLE);

		loadAgentVersions(version);
		
		return version;
	}

	private static String getAgentVersionsToAddToMemory() {
		return processAgentVersions(null);
	}

	private static String processAgentVersions(String version) {
		try {
			File toolsFile = getToolsFile();

			if (toolsFile.exists() && toolsFile.isDirectory()) {
				File[] updateWithVersionFiles = toolsFile.listFiles();
				if (updateWithVersionFiles != null) {
					for (File file : updateWithVersionFiles) {
						checkPathTraversal(file);
						// only update-<N> entries carry a version
						if (file.exists() && file.getName().matches("[^-]*-\\d+(-.*)?")) {
							version = fetchAgentVersion(file, version);
						}
					}
				}

			} else {
				_log.debug("No Agent Updates Found From App");
			}
		} catch (Exception e) {
			_log.error("An error occurred while processing", e);
		}

		return version;
	}

	/**
	 * The first match sets version, and a later one replaces it only if its number is larger:
	 * update-3, update-10, update-7 in listing order gives 10, because the comparison is numeric.
	 */
	private static String fetchAgentVersion(File file, String version) {
		if (version == null) {

			version = getAgentVersion(file);

		} else if (Integer.parseInt(version) < Integer.parseInt(file.getName().split("-")[1])) {

			version = getAgentVersion(file);

		}
		return version;
	}

	private static void loadAgentVersions(String version) {
		// A null version, meaning no folder or no matching entry, and zero both leave
		// LATEST_AGENT_VERSION_AVAILABLE unchanged.
		if(version != null) {
			if(Integer.parseInt(version)>0) {
				CredentialUtils.LATEST_AGENT_VERSION_AVAILABLE = Integer.valueOf(version);	
			}
		}
	}

	private static File getToolsFile() throws IOException {
		String agentUpdateFolderPath = ClientHome.getDCTHome() + File.separator + "tools" + File.separator
				+ "agentUpdate";
		File toolsFile = new File(agentUpdateFolderPath);
		checkPathTraversal(toolsFile);
		return toolsFile;
	}

	private static String getAgentVersion(File file) {
		return file.getName().split("-")[1];
	}

	/**
	 * Performs the same canonical-prefix check as ApplicationUninstallThread: f must resolve
	 * inside the DCT home, or SecurityException is thrown.
	 */
	public static void checkPathTraversal(File f) throws IOException {
	    File baseDir;
	    try {
	        baseDir = new File(ClientHome.getDCTHome()).getCanonicalFile();
	    } catch (IOException e) {
	          throw new IOException(e);
	    }

	    File targetFile;
	    try {
	        targetFile = f.getCanonicalFile();
	    } catch (IOException e) {
	          throw new IOException(e);
	    }

	  
	    if (!targetFile.getPath().startsWith(baseDir.getPath())) {
	        throw new SecurityException("Unauthorized file access attempt. File must be within the designated directory.");
	    }
	}
	
}
