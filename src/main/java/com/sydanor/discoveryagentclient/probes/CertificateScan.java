/*
 * Helpers here split a comma-separated list of paths into trimmed entries and split a full path
 * into its directory and file name. Two routines run a probe against one certificate file on a
 * remote host. The Unix routine puts the path into the probe's SSH command, runs it on the host's
 * SSH session and returns a JSON string with scanStatus, reason and details. The Windows routine
 * puts the path into a batch script and writes it to a local temp folder. It then resolves a
 * credential, builds a remote run command from it and returns the raw command output, or null.
 */
package com.sydanor.discoveryagentclient.probes;

import com.jcraft.jsch.Session;
import com.sydanor.discoveryagentclient.ClientConstants;
import com.sydanor.discoveryagentclient.ClientLogger;
import com.sydanor.discoveryagentclient.ClientUtils;
import com.sydanor.discoveryagentclient.Credential;
import com.sydanor.discoveryagentclient.CredentialResponse;
import com.sydanor.discoveryagentclient.CredentialUtils;
import com.sydanor.discoveryagentclient.ExternalCommandRunnerAgent;
import com.sydanor.discoveryagentclient.Print;
import com.sydanor.discoveryagentclient.cyberark.CyberArkUtils;
import com.sydanor.discoveryagentclient.scanLogs.ScanLogger;
import com.sydanor.discoveryagentclient.sshfacade.CommandResult;
import com.sydanor.discoveryagentclient.sshfacade.SSHCommandRunner;
import com.sydanor.discoveryagentclient.sshfacade.SSHExecutor;
import com.sydanor.discoveryagentclient.windowsFacade.WindowsAdapter;
import com.sydanor.discoveryagentclient.windowsFacade.WindowsUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class CertificateScan {

	/**
	 * Splits on every comma and trims each piece, so "a, b" gives ["a","b"]; an empty input gives
	 * one empty entry, and trailing empty entries are dropped by split.
	 */
	public static String[] getArrayinputFromString(String input) {

		String[] arrayData = input.split(",");

		for (int i = 0; i < arrayData.length; i++) {

			arrayData[i] = arrayData[i].trim();

		}

		return arrayData;

	}

	public static JSONObject getCertificateNameAndPathSeperatelyFromWindows(String fullPath) {

		JSONObject object = new JSONObject();

		// With no backslash, lastIndexOf gives -1, so the file is the whole string and the path is
		// empty; c:\certs\a.crt gives file a.crt and path c:\certs\ with the separator kept.
		String file = fullPath.substring(fullPath.lastIndexOf("\\") + 1).trim();
		String path = fullPath.substring(0, fullPath.lastIndexOf("\\") + 1).trim();

		object.put("file", file);
		object.put("path", path);

		return object;

	}

	public static JSONObject getCertificateNameAndPathSeperatelyFromUnix(String fullPath) {

		JSONObject object = new JSONObject();

		// Same split on the last slash: /etc/ssl/a.pem gives file a.pem and path /etc/ssl/, and a
		// bare name gives an empty path.
		String file = fullPath.substring(fullPath.lastIndexOf("/") + 1).trim();
		String path = fullPath.substring(0, fullPath.lastIndexOf("/") + 1).trim();

		object.put("file", file);
		object.put("path", path);

		return object;

	}
	
	/**
	 * Reads "host" and "command" from probeParameters and always answers with a JSON string, never
	 * null.
	 */
	public static String getCertificateDetailsFromUnix(ClientLogger logger,final String CLASSNAME,final String fullPath,final Map<String,String> probeParameters,final Probe probe) {
		
				String host = probeParameters.get("host");
				JSONObject resultJson = new JSONObject();
			
				// Get Working Credential
				Session session = SSHExecutor.getSshSessionForHost(host);
				// A null session means no credential matched the host, so it returns scanStatus
				// "false" before the command is even read.
				if(session == null) {
					logger.log2Console(CLASSNAME, probe.getScanId() + " > No Credentials match for host " + host + ". Skipping this host");
					logger.logInfo(CLASSNAME, probe.getScanId() + " > No Credentials match for host " + host + ". Skipping this host");
					ScanLogger.getInstance().log(probe.getScanId(), "No Credentials match for host " + host);
					logger.log2Console(CLASSNAME, probe.getScanId() + " > sending probe response to server");
					logger.logInfo(CLASSNAME, probe.getScanId() + " > sending probe response to server");
					resultJson.put("scanStatus","false");
					resultJson.put("reason","No Credentials Match for host");
					
					return resultJson.toString();
				}
			

				String command = probeParameters.get("command");

				// Every "#file" in the command becomes the full path, inserted as is with no
				// quoting.
				command = command.replace("#file", fullPath);

				// Now, let's run the command
				int timeOut;
				// The probe's own timeout is used only when it is set and positive; otherwise the
				// SSH maximum applies.
				if (null != probe.getTimeOutInSecs() && probe.getTimeOutInSecs() > 0) {
					timeOut = probe.getTimeOutInSecs();
				} else {
					timeOut = SSHCommandRunner.getSshMaximumExecutionTimeout();
				}
				CommandResult commandResult = SSHCommandRunner.executeCommand(session, command, false, timeOut,false);
				// The session is closed right after the run and before the result is read, so each
				// call opens and releases its own session.
				session.disconnect();

				if (!commandResult.getResult()) {
					logger.logError(CLASSNAME, "Error executing SSH probe, exit code = " + commandResult.getExitCode());
					String description ="";
					resultJson.put("scanStatus","false");
					// With null or empty output the reason stays an empty string.
					if(commandResult.getOutput()!=null && !commandResult.getOutput().equalsIgnoreCase("")) {
						
						// Lines are scanned up to the first one that holds "file status =>".
						// Earlier lines set "Invalid file or directory.", and the marker line
						// decides. For example "x\nfile status => true" ends as "Something went
						// wrong, Certificate can't read.". A status that is neither true nor false
						// keeps the earlier text.
						String[] arrayData = commandResult.getOutput().split("\n");
						
						out : for(String data:arrayData) {
							
							if(data.contains("file status =>")) {
								
								String status = data.split("=>")[1].trim();
								
								if(status.equalsIgnoreCase("true")) {
									description = "Something went wrong, Certificate can't read.";
									break out;
								}else if(status.equalsIgnoreCase("false")){
									description = "Invalid file or directory.";
								}
								break out;
								
							}else {
								description = "Invalid file or directory.";
								
							}
							
						}
						
					}
					
					resultJson.put("reason",description);
					// Raw output goes into details on both branches, with null turned into an
					// empty string.
					resultJson.put("details",commandResult.getOutput()==null?"":commandResult.getOutput());

				} else {

					// Success is reported as the string "true" and carries no reason key.
					resultJson.put("scanStatus","true");
					resultJson.put("details",commandResult.getOutput()==null?"":commandResult.getOutput());
					
				}
				
				
				return resultJson.toString();


	}

	/**
	 * @param logger
	 *            : Object of Logger
	 * @param CLASSNAME
	 *            : Class name should be passed in this parameter
	 * @param fullPath
	 *            : full path of a file/certificate including file/certificate name
	 * @param probeParameters
	 *            : Parameters hashmap coming with probe parameters
	 */
	

	public static String getCertificateDetailsFromWindows(ClientLogger logger, final String CLASSNAME,
			final String fullPath, final Map<String, String> probeParameters) {

		// Reads "host", "script" and "Domain" from probeParameters and returns a string, or null.
		String host = probeParameters.get("host");

		JSONObject file = getCertificateNameAndPathSeperatelyFromWindows(fullPath);

		String script = probeParameters.get("script");

		// The "#file#" placeholder gets the directory and file name joined back, which is the
		// trimmed full path.
		script = script.replace("#file#", file.get("path").toString()+file.get("file").toString());

		String output = null;
		
		 // The temp folder sits under the working directory; mkdir makes only that last level.
		 String cwd = System.getProperty("user.dir") + File.separator
				  + "temp";
		  if(!new File(cwd).exists()){ new File(cwd).mkdir();}
		  
		  // UUID file names keep concurrent scans from overwriting each other's script or output
		  // file.
		  String outputFileName = ClientUtils.generateNewUUID() + ".txt";
          String outputFileLocation = cwd + File.separator + outputFileName;
 String tempScriptFile = "sydanor_" + ClientUtils.generateNewUUID() + ".bat";
          String tempScriptFileLocation = cwd + File.separator + tempScriptFile; 
          if(!(new File(outputFileLocation).exists())) {
        	  try {
               	new File(outputFileLocation).createNewFile(); }
               	catch(IOException e) {
               	logger.logErrorPrintStackTrace("An error occurred while processing", e);
               }
          }
          
		// The script is written locally; the remote command below copies it to the target path.
		ClientUtils.writeTextToFile(script, tempScriptFileLocation);

		//  Get credential from map when new one
		Credential credential = CyberArkUtils.synchronisedCyberArkMethod("get", host, "windows", null);
		
		// When the CyberArk map has no Windows credential for the host, the host's associated
		// credential is used instead.
		if(credential == null) {
		credential = CredentialUtils.getAssociatedCredential(host);
    		
    	}else {
    		Print.print(CLASSNAME, "getWorkingCyberarkFromMap", "["+host+" : windows] Got Cyberark Credential from Map.");
    	}

		// Credentials of any type other than WINDOWS or CYBER_ARK are swapped for a working
		// Windows credential found with the "Domain" parameter. If that lookup fails, its response
		// text is returned in place of script output.
		if (credential != null
				&& !credential.getCredentialType().equals((ClientConstants.CredentialTypes.WINDOWS))
				&& !credential.getCredentialType().equals((ClientConstants.CredentialTypes.CYBER_ARK))) {
			CredentialResponse credentialResp = WindowsAdapter.getWorkingCredentialForWindowsMachine(host,
					probeParameters.get("Domain"));

			if (Boolean.FALSE.equals(credentialResp.getStatus())) {
				return credentialResp.getResponse();
			}

			credential = credentialResp.getCredential();

		}

		if (credential != null) {

			// putted log file logic
			String paExecLogFile = System.getProperty("user.dir") + File.separator + "temp" + File.separator + host
					+ "_" + Thread.currentThread().getName() + "_" + System.currentTimeMillis() + ".log";

			// -csrc names the local script and its path on the target, and -lo names a log file
			// that is unique per host, thread and time.
			String remoteCommand = " -c -f -csrc \"" + tempScriptFileLocation + "\" \""
					+  WindowsUtils.getTargetPath(tempScriptFile) + "\" -lo \"" + paExecLogFile
					+ "\"";
			String userName;

			if (credential.isWorkgroup()) {
				userName = credential.getUserName();
			} else {

				if (credential.getDomainName() == null || credential.getDomainName().isEmpty()) {
					userName = credential.getUserName();
				} else {
					userName = credential.getDomainName() + "\\"
							+ credential.getUserName();
				}
			}
			String command = WindowsUtils.getPACommandToRunRemoteCommand(userName, credential.getPassword(), host,
					remoteCommand);
			logger.logInfo(CLASSNAME, "Remote Command : " + remoteCommand + ClientConstants.NEW_LINE + "Username : "
					+ userName + ", Host : " + host);

			
			 // Output is kept, and the log file deleted, only when the command reports success.
			 CommandResult commandResult = ExternalCommandRunnerAgent
					.runCommandAndGetOutputWithThreadPool(command, null, null, 5000L, 0, false); if
			 (commandResult.getResult()) { output = commandResult.getOutput();
			// deleting paexec log after execution done
			 ClientUtils.deleteFile(paExecLogFile); } 
		} else {
			logger.logDebug(CLASSNAME, "No working credential found.");
		}

		// Null when no credential was found or the remote command failed.
		return output;

	}

	/**
	 * Prints c:\program\text.txt, f:\files\cert.crt and d:\dt, one per line, all trimmed.
	 */
	public static void main(String[] args) {

		String data = "c:\\program\\text.txt,  f:\\files\\cert.crt, d:\\dt";

		String[] array = getArrayinputFromString(data);

		for (String item : array) {

			System.out.println(item);

		}

	}

}
