/*
 * Drives a silent uninstall on Windows from a background thread. run reads the product key, then
 * takes the uninstaller path from the registry uninstall entry and the service's PID from SC
 * QUERYEX; each step logs at debug and returns early if its command fails or the value can't be
 * parsed. It then writes three files into the TMP folder: a silent-install response file, a batch
 * file that kills the service process and the desktop executable and then runs the uninstaller
 * with that response file, and an initiator batch file that starts the first one. It runs the
 * initiator last. Each path passes checkPathTraversalTMP before being written.
 */
package com.sydanor.discoveryagentclient;

import ch.qos.logback.classic.Logger;

import com.sydanor.discoveryagentclient.sshfacade.CommandResult;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.slf4j.LoggerFactory;

public class ApplicationUninstallThread extends Thread {

	public static final String AN_ERROR_OCCURRED_WHILE_PROCESSING = "An error occurred while processing";
	private static final Logger logger = (Logger) LoggerFactory.getLogger(ApplicationUninstallThread.class);

	@Override
	public void run() {

		// Here we read the product key from memory then find the command for uninstall

		StringBuilder uninstallStringBuilder = new StringBuilder();
		uninstallStringBuilder.append("@echo off");
		uninstallStringBuilder.append("\r\n");

		String productKey = Client.getProductKey();

		// An empty product key skips the whole uninstall and only logs.
		if (!productKey.isEmpty()) {
			String command = "REG QUERY \"HKEY_LOCAL_MACHINE\\Software\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\"
					+ productKey + "\" /v UninstallString";
			logger.debug(command);
			CommandResult out = ExternalCommandRunnerAgent.runCommandAndGetOutput(command, null, null, 1000l, 2l, false);
			if (!out.getResult()) {
				logger.debug(
						"Command for finding out Sydanor Discovery Application registry could not run successfully, so quitting.");
				return;
			}

			String output = out.getOutput();
			// Example: an output line like UninstallString REG_SZ "C:\App\setup.exe" -x yields
			// group 1 C:\App\setup.exe; only the quoted part is kept, and an unquoted value does
			// not match, so the method quits.
			Pattern pattern = Pattern.compile("^.*?UninstallString.*?REG_SZ.*?\"([^\"]+)\".*$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

			Matcher m = pattern.matcher(output);

			String uninstallExeLocation = null;

			if (m.find()) {
				uninstallExeLocation = m.group(1);

			}
			if (uninstallExeLocation == null) {
				logger.debug("Uninstall set.exe location could not find from registry. So quitting.");
				return;
			}

			command = "SC QUERYEX SydanorDiscoveryApplication";

			out = ExternalCommandRunnerAgent.runCommandAndGetOutput(command, null, null, 1000l, 2l, false);
			if (!out.getResult()) {
				logger.debug(
						"Command for finding out task id of SydanorDiscoveryApplication could not run successfully, so quitting.");
				return;
			}

			output = out.getOutput();
			// Example: an output line "        PID                : 4120" gives group 1 "4120"
			// after trim; (?m) lets ^ and $ match at each line.
			pattern = Pattern.compile("(?m)^\\s*PID\\s*:\\s*(\\S.*)$", Pattern.CASE_INSENSITIVE);

			m = pattern.matcher(output);

			String pid = null;

			if (m.find()) {
				pid = m.group(1).trim();

			}
			if (pid == null) {
				logger.debug("Process ID for SydanorDiscoveryApplication could not find from SC QUERYEX. So quitting.");
				return;
			}

			// The service process is killed by PID first; the /im line then force-kills the
			// desktop executable, with /t also ending its child processes.
			uninstallStringBuilder.append("taskkill /f /pid ").append(pid);
			uninstallStringBuilder.append("\r\n");
			uninstallStringBuilder.append("taskkill /im \"Sydanor Discovery Application.exe\" /f /t").append("\r\n");

			String issFileContent = getIssFileContent(productKey);

			String issDestFile = System.getenv("TMP") + File.separator + "UNINSTALL.ISS";

			try {
				File desFile = new File(issDestFile);
				// checkPathTraversalTMP throws the unchecked PathResolutionException or
				// SecurityException, which this IOException catch does not handle, so either one
				// ends the thread uncaught.
				checkPathTraversalTMP(desFile);
				FileUtils.writeStringToFile(desFile, issFileContent, StandardCharsets.UTF_8);
				logger.debug("ISS file created successfully to {}", issDestFile);
			} catch (IOException e) {
				logger.error(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
				logger.debug("Create ISS file to temp location failed. So quitting");
				return;

			}

			uninstallStringBuilder.append('"');
			uninstallStringBuilder.append(uninstallExeLocation);
			uninstallStringBuilder.append('"');
			// The response file path follows /f1 directly, with no space between them.
			uninstallStringBuilder.append(" /s /f1");
			uninstallStringBuilder.append('"');
			uninstallStringBuilder.append(issDestFile);
			uninstallStringBuilder.append('"');
			uninstallStringBuilder.append("\r\n");
			uninstallStringBuilder.append("echo Uninstaller initiated successfully");

			String uninstallBat = System.getenv("TMP") + File.separator + "UNINSTALL.bat";

			try {
				File desFile = new File(uninstallBat);
				checkPathTraversalTMP(desFile);
				FileUtils.writeStringToFile(desFile, uninstallStringBuilder.toString(), StandardCharsets.UTF_8);
				logger.debug("BAT file created successfully in {}", uninstallBat);
			} catch (IOException e) {
				logger.error(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
				logger.debug("Creation of bat file failed. So quitting");
				return;
			}

			String uninstallInitiaterBat = System.getenv("TMP") + File.separator + "UNINSTALL_INITIATER.bat";
			// start cmd /c opens UNINSTALL.bat in a separate command window, so the command runner
			// waits only on the initiator and not on the uninstall itself.
			String uninstallInitiaterBatContent = "start cmd /c \"" + uninstallBat + "\"";

			try {
				File desFile = new File(uninstallInitiaterBat);
				checkPathTraversalTMP(desFile);
				FileUtils.writeStringToFile(desFile, uninstallInitiaterBatContent, StandardCharsets.UTF_8);
				logger.debug("Inititater BAT file created successfully in {}", uninstallInitiaterBat);
			} catch (IOException e) {
				logger.error(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
				logger.debug("Creation of initiater bat file failed. So quitting");
				return;
			}

			command = uninstallInitiaterBat;

			// A true result means the initiator ran, not that the uninstall finished, since that
			// work continues in the started window.
			out = ExternalCommandRunnerAgent.runCommandAndGetOutput(command, null, null, 1000l, 2l, false);
			if (!out.getResult()) {
				logger.debug("UNINSTALL.bat could not run successfully");
			} else {
				logger.debug("UNINSTALL.bat ran successfully, Output : {}", out.getOutput());
			}

		} else {
			logger.debug("Product key file empty");
		}

	}

	/**
	 * Returns a fixed response file whose dialog section names are prefixed with the product key;
	 * for example, key K gives sections [K-DlgOrder], [K-SdWelcomeMaint-0] and
	 * [K-SdFinishReboot-0], each with its recorded Result value.
	 */
	private String getIssFileContent(String productKey) {
		return "[InstallShield Silent]\r\n" + "Version=v7.00\r\n" + "File=Response File\r\n"
				+ "[File Transfer]\r\n" + "OverwrittenReadOnly=NoToAll\r\n" + "[" + productKey + "-DlgOrder]\r\n"
				+ "Dlg0=" + productKey + "-SdWelcomeMaint-0\r\n" + "Count=3\r\n" + "Dlg1=" + productKey
				+ "-MessageBox-0\r\n" + "Dlg2=" + productKey + "-SdFinishReboot-0\r\n" + "[" + productKey
				+ "-SdWelcomeMaint-0]\r\n" + "Result=303\r\n" + "[" + productKey + "-MessageBox-0]\r\n"
				+ "Result=6\r\n" + "[Application]\r\n" + "Name=Sydanor Discovery Application\r\n"
				+ "Version=1.0.3322\r\n" + "Company=Sydanor Technologies Inc.\r\n" + "Lang=0409\r\n" + "[" + productKey
				+ "-SdFinishReboot-0]\r\n" + "Result=1\r\n" + "BootOption=0\r\n\r\n";
	}

	public static void main(String[] args) {
		new ApplicationUninstallThread().start();
	}

	
	public static class PathResolutionException extends RuntimeException {
	    public PathResolutionException(String message, Throwable cause) {
	        super(message, cause);
	    }
	}

	/**
	 * Resolves the DCT home and f to canonical paths, which resolves .. segments and symlinks,
	 * then requires f's path to start with the home's path and throws SecurityException otherwise.
	 * Resolution IOExceptions are wrapped in a new IOException.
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
	
	/**
	 * The same check against the TMP environment folder, except that resolution failures become
	 * the unchecked PathResolutionException.
	 */
	public static void checkPathTraversalTMP(File f) {
		File baseDir;
	    try {
	        baseDir = new File(System.getenv("TMP")).getCanonicalFile();
	    } catch (IOException e) {
	        throw new PathResolutionException("Failed to resolve canonical path", e);
	    }

		File targetFile;
	    try {
	        targetFile = f.getCanonicalFile();
	    } catch (IOException e) {
	        throw new PathResolutionException("Failed to resolve canonical path", e);
	    }

	  
	    if (!targetFile.getPath().startsWith(baseDir.getPath())) {
	        throw new SecurityException("Unauthorized file access attempt. File must be within the designated directory.");
	    }
	}
	
}
