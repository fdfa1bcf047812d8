/*
 * Runs in its own thread and does one of two jobs on a Windows discovery-agent host. When the
 * install flag is "true", it installs the agent using the strategy named by the common property
 * "agentInstalltionType". Otherwise it gets a working credential for the agent IP and reads
 * version numbers from a JSON array of updates. It then applies them in order through one of two
 * static update methods. Each update method copies the version's update binary to a host-specific
 * file, runs it remotely with a PAExec command, then runs a generated batch file that starts the
 * agent's update.jar. checkPathTraversal keeps both local file paths under the application home.
 * On the update path, a finally block always clears the agent's Redis key.
 */
package com.sydanor.discoveryagentclient;

import com.sydanor.discoveryagentclient.probes.Probe;
import com.sydanor.discoveryagentclient.sshfacade.CommandResult;
import com.sydanor.discoveryagentclient.windowsFacade.WindowsAdapter;
import com.sydanor.discoveryagentclient.windowsFacade.WindowsAgentInstallationResponse;
import com.sydanor.discoveryagentclient.windowsFacade.WindowsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state is set once in the constructor and read only by run, so each instance handles one host
 * and one request.
 */
public class SelfUpdateAgentThread extends Thread{

	private static final String CLASSNAME = "SelfUpdateAgentThread";
	private static final ClientLogger logger = ClientLogger.getLogger();
	public static final String AN_ERROR_OCCURRED_WHILE_PROCESSING = "An error occurred while processing";

	/**
	 * parameters holds a JSON array whose elements carry a "version" value; isAuto and installFlag
	 * are compared to "true" ignoring case, so any other value acts as false.
	 */
	final String parameters,agentIp,hostname,isAuto,installFlag,accesstoken,appIP;
	final Probe probe;

	/**
	 * host is stored as agentIp, agentHostname as hostname, and dpIPAddress as appIP, which the
	 * install path writes into the config text as daIPAddress.
	 */
	public SelfUpdateAgentThread(String parameters,String host,Probe probe,String agentHostname,String autoUpdate,String isInstall,String accessToken,String dpIPAddress) {
		this.agentIp=host;
		this.probe=probe;
		this.hostname=agentHostname;
		this.parameters=parameters;
		this.isAuto=autoUpdate;
		this.installFlag=isInstall;
		this.accesstoken=accessToken;
		this.appIP=dpIPAddress;
	}

	@Override
	public void run() {

		Credential credential=null;

		try {
			// "true" in any letter case selects a fresh install by hostname; every other value
			// selects the credential-based update path keyed by agentIp.
			if(installFlag.equalsIgnoreCase("true")) {

				// All three install strategies receive true for the reinstall argument.
				Boolean isReinstall = true;

				String configPropertiesContent=getConfigPropertiesContent();
				String installationType = ClientUtils.getCommonProperty("agentInstalltionType", "local");
				// An empty property value also falls back to "local". A non-empty value that is
				// neither "cloud" nor "local" goes to the both-ways strategy.
				installationType = !installationType.isEmpty() ? installationType : "local";
				boolean tryInstallationAgain = false;
				logger.logInfo(CLASSNAME, "Installting agent on "+hostname);

				WindowsAgentInstallationResponse windowsAgentInstallationResponse;

				if(installationType.equalsIgnoreCase("cloud")) {
					// Only the cloud strategy takes the tryInstallationAgain argument, and it is
					// always false here.
					windowsAgentInstallationResponse=WindowsUtils.installDiscoveryAgentOnWindowsHostViaCloud(hostname, configPropertiesContent,"",tryInstallationAgain,isReinstall);

				}
				else if(installationType.equalsIgnoreCase("local")) {

					windowsAgentInstallationResponse=WindowsUtils.installDiscoveryAgentOnWindowsHostViaLocal(hostname, configPropertiesContent,"",isReinstall);

				}
				else {
					windowsAgentInstallationResponse=WindowsUtils.installDiscoveryAgentOnWindowsMachineViaBothWays(hostname, configPropertiesContent,"",isReinstall);
				}
				logger.logInfo(CLASSNAME, "Status for host -> "+hostname+" -> "+windowsAgentInstallationResponse.getStatus());

			}
			else {
				// The credential is looked up by the IP address, not the hostname, even when the
				// later update call targets the hostname.
				CredentialResponse credentialResp = WindowsAdapter.getWorkingCredentialForWindowsMachine(agentIp, null);

				ArrayList<String> updateVersions=new ArrayList<>();

				// When no credential works, the failure is only logged and no update runs. The
				// finally block still clears the Redis key.
				if(!credentialResp.getStatus()) {

					String errorDescription =credentialResp.getResponse();
					logger.logInfo(CLASSNAME, "Error in getting thecredentails - "+errorDescription);
				}  else {

					credential=credentialResp.getCredential();
					// A malformed parameters string makes the JSONArray constructor throw, and the
					// outer catch logs it.
					JSONArray jsonArray=new JSONArray(parameters);
					int numberOfUpdates=jsonArray.length();
					for(int i=0;i<numberOfUpdates;i++) {
						JSONObject jsonObj=(JSONObject) jsonArray.get(i);
						if(jsonObj != null && jsonObj.get("version")!=null) {
							String versionString = jsonObj.get("version").toString();

							// Only the third dot-separated token is kept, trimmed; for example
							// "1.2.345 " gives "345". A version with fewer than three parts throws
							// here and ends the whole run through the outer catch.
							String version= versionString.split("[.]")[2].trim();

							updateVersions.add(version);
						}
					}
					// k indexes updateVersions and advances only after a successful update, so
					// versions are applied strictly in list order.
					int k =0;

					// A failed version is retried on the next pass; the loop runs once per listed update
					while(numberOfUpdates>0) {
						// The countdown caps total attempts at the number of entries, so each
						// failure uses up one attempt. With versions A, B and C where A fails
						// once, the attempts are A, A, B, and C is never tried.
						numberOfUpdates--;
						logger.logInfo(CLASSNAME, "Applying updates for agent "+agentIp+" with version "+updateVersions.get(k)+" with auto flag "+isAuto);
						WindowsAgentInstallationResponse response;
						// The auto flag picks the target address: the hostname when "true",
						// otherwise the IP. Both methods follow the same steps.
						if(isAuto.equalsIgnoreCase("true")) {
							 response= updateDiscoveryAgentOnWindowsHostWithHostname(hostname, updateVersions.get(k), credential);

						}else {
							response = updateDiscoveryAgentOnWindowsHost(agentIp, updateVersions.get(k), credential);
						}

						logger.logInfo(CLASSNAME, "Response from agent Update "+response.getStatus());
						// Only a true status moves to the next version; a failed one is retried on
						// the next pass.
						if(response.getStatus()) {
							k++;

						}else {
							logger.logError(CLASSNAME, "Couldn't proceed with update since update with version "+updateVersions.get(k)+" failed");
						}

					}

				}
			}

		}
		catch (Exception e) {
			logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
		}
		finally {
			// The Redis key is cleared only for update runs, after success, failure or exception
			// alike; install runs leave it untouched.
			if(!installFlag.equalsIgnoreCase("true")){
				logger.logInfo(CLASSNAME, "Remove redis key with agent "+agentIp);
				// Each clear call gets a fresh request id together with the current client session
				// id.
				String requestId = ClientUtils.generateNewUUID();
				String clientSessionId = ClientUtils.getSessionId();
				ClientUtils.updateAgentKeyInRedis(clientSessionId, requestId, agentIp);
			}

		}
	}

	/**
	 * Builds the config properties text passed to the installer, filling in the application IP,
	 * this host's name and the access token. Every line after the first is joined with "\n ", so
	 * it starts with a space. The proxy keys are written commented out with "#".
	 */
	private String getConfigPropertiesContent() {
		String clientIp = appIP;
		String accessToken=  accesstoken;
		return "isTestBuild=true \n"+
				" sendPayloadDataInterval=30 \n "+
				"heartBeatInterval=30 \n "+
				"daIPAddress="+ clientIp+" \n "+
				"daServicePort=8190 \n "+
				"myIPAddress="+ hostname+"\n "+
				"accessToken="+ accessToken +" \n "+
				"liveConnectionServerPort=8191 \n "+
				"liveConnectionUpdateInterval=5 \n "+
				"metricsDataFolder=C:/Sydanor/Sydanor Discovery Agent/data/ \n "+
				"#ProxyHost= \n "+
				"#ProxyPort= \n "+
				"#ProxyUserName= \n "+
				"#ProxyPassWord=";

	}

	/**
	 * Returns success only if both remote steps report success: extracting the copied update
	 * binary, then running the generated batch file. A missing binary or a copy error returns
	 * failure before any remote command. Path-check exceptions are unchecked, so they reach the
	 * caller instead. Other exceptions during the remote steps are logged and end in the generic
	 * failure at the bottom.
	 */
	public static WindowsAgentInstallationResponse updateDiscoveryAgentOnWindowsHostWithHostname(String host,
			String version,Credential credential) {
		// %SYSTEMDRIVE% stays literal in Java. It is only logged locally and written into the
		// batch file, where cmd expands it on the remote host.
		String agentHome = "%SYSTEMDRIVE%\\Sydanor\\Sydanor Discovery Agent";
		logger.logInfo(CLASSNAME, "Got credentails for updating agent with ip "+host);
		// The per-host log file in the working directory's temp folder is passed to each remote
		// command with -lo. It is read back to explain failures and deleted in the last finally.
		String paExecLogFile=System.getProperty("user.dir") + File.separator + "temp" + File.separator + host + ".log";

		String userName="";	
		if(credential.isWorkgroup()) {
			userName=credential.getUserName();
		}
		else if(credential.getDomainName()!=null && !credential.getDomainName().isEmpty()){
			userName=credential.getDomainName() + "\\" + credential.getUserName();
		}
		else {
			userName=credential.getUserName();
		}

		// For example, version "345" resolves to <DCT home>/tools/agentUpdate/update-345.
		String path = ClientHome.getDCTHome()+ File.separator + "tools" + File.separator + "agentUpdate" + File.separator+"update-"+version;
		logger.logInfo(CLASSNAME, "Cheking for agent update exe in application folder with path "+path);
		InputStream inputStream = null;
		File tempFile = null;
		try {
			File f = new File(path + File.separator +WindowsUtils.getAgentUpdateBinaryName(version));
			
        	// A path outside the application home throws SecurityException, or RuntimeException if
        	// canonicalisation fails. Neither is an IOException, so both skip the catch below.
        	checkPathTraversal(f);
			if(f.exists()) {
				inputStream = FileUtils.openInputStream(f);
				// The copy sits beside the original, with the host prefixed to its name, so
				// updates to different hosts each get their own file to send and delete.
				tempFile = new File(path+File.separator+host+f.getName());
				checkPathTraversal(tempFile);

				try (OutputStream outputStream = new FileOutputStream(tempFile)) {
					IOUtils.copy(inputStream,outputStream);
					outputStream.flush();
				}
			}else {
				return new WindowsAgentInstallationResponse(false,"Discovery Agent update not found","Error in updating agent");
			}
		} catch (IOException e) {
			logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
			// On a copy failure the partial host copy is removed before failure is returned.
			if(tempFile != null) {
				ClientUtils.deleteFile(tempFile.getAbsolutePath());
			}
			return new WindowsAgentInstallationResponse(false,"Error in updating agent","Error in updating agent");
		}finally {
			if(inputStream != null){
				try {
					inputStream.close();
				} catch (IOException e) {
					logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
				}
			}
		}
		// tempFile cannot be null here, because the only branch that leaves it unset has already
		// returned.
		Objects.requireNonNull(tempFile);
		// The host-specific copy is the local source, and the plain binary name is the remote
		// target.
		String remoteCommand = "-to 300 -f -c -csrc "+"\""+tempFile.getAbsolutePath()+"\""+" "+"\""+WindowsUtils.getAgentUpdateBinaryName(version)+"\""+" "+"-lo "+"\""+paExecLogFile+"\"";

		String command = WindowsUtils.getPACommandToRunRemoteCommand(userName, credential.getPassword(), host,remoteCommand);

				try{
					logger.logInfo(CLASSNAME, "Running the self extracting update file on "+host);
					// Success of this step is judged only by the result flag of CommandResult.
					CommandResult commandResult = ExternalCommandRunnerAgent.runCommandAndGetOutput(command, null, null, 5000, 0, false);

					if(commandResult.getResult()) {
						logger.logInfo(CLASSNAME, "Update files are extracted into "+agentHome+"\\update"+"\\update-"+version+" on "+host);

						// The batch file gets a UUID name in the local temp folder, so concurrent
						// updates do not overwrite each other's scripts.
						String batpath = System.getProperty("user.dir")+File.separator+"temp";
						String batchFile = "sydanor_"+ClientUtils.generateNewUUID()+".bat";
						String batchFileLocation = batpath+File.separator+batchFile;
						logger.logInfo(CLASSNAME, "Creating bat file to run update.jar on "+host);
						// The script copies update.jar to a %RANDOM%.jar name and runs that copy
						// with the agent's own bundled java, passing the agent home and the
						// version. It then deletes the copy, so update.jar itself is never the
						// running jar.
						String content = "@echo off\n" +
								"Set UPDATE_JAR=%RANDOM%.jar\n" +
								"copy \""+agentHome+"\\update.jar\" \""+agentHome+"\\%UPDATE_JAR%\"\n"+
								"\""+agentHome+"\\jre\\bin\\java.exe\" -jar \""+agentHome+"\\%UPDATE_JAR%\" \""+agentHome+"\"  "+version+" \n"+
								"del \""+agentHome+"\\%UPDATE_JAR%\"\n"+
								"exit";
						ClientUtils.writeTextToFile(content, batchFileLocation);
						// This second command sends the batch file to the remote path given by
						// WindowsUtils.getTargetPath and reuses the same log file.
						remoteCommand =" -c -f" +
								" -csrc " + "\"" + batchFileLocation+"\""+ " "+
								"\""+WindowsUtils.getTargetPath(batchFile)+"\""+
								" -lo "+"\""+paExecLogFile+"\"";

						String commandToRun = WindowsUtils.getPACommandToRunRemoteCommand(userName, credential.getPassword(), host,remoteCommand);
						CommandResult result = ExternalCommandRunnerAgent.runCommandAndGetOutput(commandToRun, null, null, 1000, 0, false);
						if(result.getResult()) {
							logger.logInfo(CLASSNAME, "Agent "+host+" updated Successfully with version "+version);
							return new WindowsAgentInstallationResponse(true,"Updated","Agent "+host+" updated Successfully with version "+version);
						}else {
							logger.logInfo(CLASSNAME, "Error code : "+result.getExitCode() +"& Output : "+result.getOutput());
							// Failure text comes from parsing the PAExec log first. When the
							// parser returns "No error found in logs", the exit code's description
							// is used instead.
							String paexecLog = ClientUtils.readFile(paExecLogFile);
							String errorDescription=WindowsUtils.getExactErrorReasonFromPAExecLogs(paexecLog, result.getExitCode());

							if(errorDescription.equalsIgnoreCase("No error found in logs")){
								int exitCode = result.getExitCode();
								errorDescription=WindowsUtils.getDescriptionFromCommandExitCode(Integer.toString(exitCode));
							}
							logger.logInfo(CLASSNAME, "failed on "+host+". Description : "+errorDescription);

							// A generic description gets the whole PAExec log written out, since
							// the parsed text alone cannot explain it.
							if(errorDescription.equals(ClientConstants.PA_EXEC_ERROR_CODES.get("GENERIC"))){
								logger.logInfo(CLASSNAME, "Unknown Error (On Step 2), Track this error \n"+paexecLog);
							}
							return new WindowsAgentInstallationResponse(false,errorDescription,"Error in updating agent");
						}
					}else {
						// The extraction step failed, so the batch step is skipped and the same
						// log-then-exit-code diagnosis runs.
						logger.logInfo(CLASSNAME, "Error code : "+commandResult.getExitCode() +"& Output : "+commandResult.getOutput());
						String paexecLog = ClientUtils.readFile(paExecLogFile);

						String errorDescription=WindowsUtils.getExactErrorReasonFromPAExecLogs(paexecLog, commandResult.getExitCode());

						if(errorDescription.equalsIgnoreCase("No error found in logs")){
							int exitCode = commandResult.getExitCode();
							errorDescription=WindowsUtils.getDescriptionFromCommandExitCode(Integer.toString(exitCode));
						}
						logger.logInfo(CLASSNAME, "failed on "+host+". Description : "+errorDescription);

						if(errorDescription.equals(ClientConstants.PA_EXEC_ERROR_CODES.get("GENERIC"))){
							logger.logInfo(CLASSNAME, "Unknown Error (On Step 2), Track this error \n"+paexecLog);
						}
						return new WindowsAgentInstallationResponse(false,errorDescription,"Error in updating agent");
					}

				}catch(Exception e){

					logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);

				}finally {
					// This finally block runs after each return above, so the host copy and the
					// log file are removed on success and failure alike.
					ClientUtils.deleteFile(tempFile.getAbsolutePath());
					ClientUtils.deleteFile(paExecLogFile);
				}

		// Reached only when the remote steps threw an exception.
		return new WindowsAgentInstallationResponse(false,"Error in updating agent","Error in updating agent");
	}


	/**
	 * Runs the same steps as the hostname variant. run calls it with the agent IP as host when the
	 * auto flag is not "true", so the temp copy and log file are named after the IP.
	 */
	public static WindowsAgentInstallationResponse updateDiscoveryAgentOnWindowsHost(String host,
			String version,Credential credential) {

		String agentHome = "%SYSTEMDRIVE%\\Sydanor\\Sydanor Discovery Agent";
		logger.logInfo(CLASSNAME, "Got credentails for updating agent with ip "+host);
		// The log file name depends on host, so two threads updating the same address would share
		// this file.
		String paExecLogFile=System.getProperty("user.dir") + File.separator + "temp" + File.separator + host + ".log";

		String userName="";	
		if(credential.isWorkgroup()) {
			userName=credential.getUserName();
		}
		else if(credential.getDomainName()!=null && !credential.getDomainName().isEmpty()){
			userName=credential.getDomainName() + "\\" + credential.getUserName();
		}
		else {
			userName=credential.getUserName();
		}

		String path = ClientHome.getDCTHome()+ File.separator + "tools" + File.separator + "agentUpdate" + File.separator+"update-"+version;
		logger.logInfo(CLASSNAME, "Cheking for agent update exe in application folder with path "+path);
		InputStream inputStream = null;
		File tempFile = null;
		try {
			File f = new File(path + File.separator +WindowsUtils.getAgentUpdateBinaryName(version));
			
        	checkPathTraversal(f);
			if(f.exists()) {
				inputStream = FileUtils.openInputStream(f);
				// The host-prefixed copy keeps concurrent updates of different IPs from sharing
				// one file.
				tempFile = new File(path+File.separator+host+f.getName());
				checkPathTraversal(tempFile);
				try (OutputStream outputStream = new FileOutputStream(tempFile)) {
					IOUtils.copy(inputStream,outputStream);
					outputStream.flush();
				}
			}else {
				return new WindowsAgentInstallationResponse(false,"Discovery Agent update not found","Error in updating agent");
			}
		} catch (IOException e) {
			logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
			if(tempFile != null) {
				ClientUtils.deleteFile(tempFile.getAbsolutePath());
			}
			return new WindowsAgentInstallationResponse(false,"Error in updating agent","Error in updating agent");
		}finally {
			if(inputStream != null){
				try {
					inputStream.close();
				} catch (IOException e) {
					logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
				}
			}
		}
		Objects.requireNonNull(tempFile);
		String remoteCommand = "-to 300 -f -c -csrc "+"\""+tempFile.getAbsolutePath()+"\""+" "+"\""+WindowsUtils.getAgentUpdateBinaryName(version)+"\""+" "+"-lo "+"\""+paExecLogFile+"\"";

		String command = WindowsUtils.getPACommandToRunRemoteCommand(userName, credential.getPassword(), host,remoteCommand);

			try{
				logger.logInfo(CLASSNAME, "Running the self extracting update file on "+host);
				// The extraction result alone decides whether the batch step runs.
				CommandResult commandResult = ExternalCommandRunnerAgent.runCommandAndGetOutput(command, null, null, 5000, 0, false);

				if(commandResult.getResult()) {
					logger.logInfo(CLASSNAME, "Update files are extracted into "+agentHome+"\\update"+"\\update-"+version+" on "+host);

					String batpath = System.getProperty("user.dir")+File.separator+"temp";
					String batchFile = "sydanor_"+ClientUtils.generateNewUUID()+".bat";
					String batchFileLocation = batpath+File.separator+batchFile;
					logger.logInfo(CLASSNAME, "Creating bat file to run update.jar on "+host);
					// The batch content matches the hostname variant: it runs a randomly named
					// copy of update.jar with the agent's bundled java, then deletes that copy.
					String content = "@echo off\n" +
							"Set UPDATE_JAR=%RANDOM%.jar\n" +
							"copy \""+agentHome+"\\update.jar\" \""+agentHome+"\\%UPDATE_JAR%\"\n"+
							"\""+agentHome+"\\jre\\bin\\java.exe\" -jar \""+agentHome+"\\%UPDATE_JAR%\" \""+agentHome+"\"  "+version+" \n"+
							"del \""+agentHome+"\\%UPDATE_JAR%\"\n"+
							"exit";
					ClientUtils.writeTextToFile(content, batchFileLocation);
					remoteCommand =" -c -f" +
							" -csrc " + "\"" + batchFileLocation+"\""+ " "+
							"\""+WindowsUtils.getTargetPath(batchFile)+"\""+
							" -lo "+"\""+paExecLogFile+"\"";

					String commandToRun = WindowsUtils.getPACommandToRunRemoteCommand(userName, credential.getPassword(), host,remoteCommand);
					CommandResult result = ExternalCommandRunnerAgent.runCommandAndGetOutput(commandToRun, null, null, 1000, 0, false);
					if(result.getResult()) {
						logger.logInfo(CLASSNAME, "Agent "+host+" updated Successfully with version "+version);
						return new WindowsAgentInstallationResponse(true,"Updated","Agent "+host+" updated Successfully with version "+version);
					}else {
						logger.logInfo(CLASSNAME, "Error code : "+result.getExitCode() +"& Output : "+result.getOutput());
						String paexecLog = ClientUtils.readFile(paExecLogFile);
						String errorDescription=WindowsUtils.getExactErrorReasonFromPAExecLogs(paexecLog, result.getExitCode());

						// The exit-code description replaces the parser's "No error found in logs"
						// sentinel.
						if(errorDescription.equalsIgnoreCase("No error found in logs")){
							int exitCode = result.getExitCode();
							errorDescription=WindowsUtils.getDescriptionFromCommandExitCode(Integer.toString(exitCode));
						}
						logger.logInfo(CLASSNAME, "failed on "+host+". Description : "+errorDescription);

						if(errorDescription.equals(ClientConstants.PA_EXEC_ERROR_CODES.get("GENERIC"))){
							logger.logInfo(CLASSNAME, "Unknown Error (On Step 2), Track this error \n"+paexecLog);
						}
						return new WindowsAgentInstallationResponse(false,errorDescription,"Error in updating agent");
					}
				}else {
					logger.logInfo(CLASSNAME, "Error code : "+commandResult.getExitCode() +"& Output : "+commandResult.getOutput());
					String paexecLog = ClientUtils.readFile(paExecLogFile);

					String errorDescription=WindowsUtils.getExactErrorReasonFromPAExecLogs(paexecLog, commandResult.getExitCode());

					if(errorDescription.equalsIgnoreCase("No error found in logs")){
						int exitCode = commandResult.getExitCode();
						errorDescription=WindowsUtils.getDescriptionFromCommandExitCode(Integer.toString(exitCode));
					}
					logger.logInfo(CLASSNAME, "failed on "+host+". Description : "+errorDescription);

					if(errorDescription.equals(ClientConstants.PA_EXEC_ERROR_CODES.get("GENERIC"))){
						logger.logInfo(CLASSNAME, "Unknown Error (On Step 2), Track this error \n"+paexecLog);
					}
					return new WindowsAgentInstallationResponse(false,errorDescription,"Error in updating agent");
				}

			}catch(Exception e){

				logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);

			}finally {
				// Cleanup runs on every path that reaches the remote steps, including the returns
				// inside the try.
				ClientUtils.deleteFile(tempFile.getAbsolutePath());
				ClientUtils.deleteFile(paExecLogFile);
			}

		return new WindowsAgentInstallationResponse(false,"Error in updating agent","Error in updating agent");
	}

	/**
	 * Compares canonical paths as strings, so ".." and links are resolved before the check. For
	 * example, with the home at C:\app, C:\app\tools\x passes, while C:\app\..\other resolves to
	 * C:\other and throws SecurityException. IOExceptions from canonicalisation are rethrown as
	 * RuntimeException.
	 */
	public static void checkPathTraversal(File f) {
		File baseDir;
		try {
			baseDir = new File(ClientHome.getDCTHome()).getCanonicalFile();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		File targetFile;
		try {
			targetFile = f.getCanonicalFile();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// Validate that the target file is within the designated directory
		if (!targetFile.getPath().startsWith(baseDir.getPath())) {
			throw new SecurityException(
					"Unauthorized file access attempt. File must be within the designated directory.");
		}
	}

}
