package com.sydanor.discoveryagentclient.windowsFacade;

import com.sydanor.discoveryagentclient.Client;
import com.sydanor.discoveryagentclient.ClientConstants;
import com.sydanor.discoveryagentclient.ClientHome;
import com.sydanor.discoveryagentclient.ClientLogger;
import com.sydanor.discoveryagentclient.ClientUtils;
import com.sydanor.discoveryagentclient.Credential;
import com.sydanor.discoveryagentclient.CredentialResponse;
import com.sydanor.discoveryagentclient.ExternalCommandRunnerAgent;
import com.sydanor.discoveryagentclient.sshfacade.CommandResult;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Remote Windows helpers: PAExec command lines ({@code DCT_HOME/tools/paexec/paexec.exe}) and the reasons of their
 * failures, the domain of a remote machine (its NetBIOS name table), the batch files run on remote hosts, and the
 * installation of the discovery agent on a Windows host.
 */
public class WindowsUtils {

	private static final String CLASSNAME = "WindowsUtils";
	private static final ClientLogger logger = ClientLogger.getLogger();

	/** what {@link #getExactErrorReasonFromPAExecLogs} answers when the log names no error */
	public static final String NO_ERROR_FOUND_IN_LOGS = "No error found in logs";
	private static final String ADMIN_SHARE_PERMISSION = "Inadequate permission on admin share folder";
	private static final String PORT_445_NOT_REACHABLE = "Port 445 is not reachable";
	private static final String ERROR_INSTALLING_AGENT = "Error Installing Agent";

	/**
	 * Every batch line ends in CRLF whatever the local OS, since the batches are run by cmd on
	 * Windows hosts.
	 */
	private static final String CRLF = "\r\n";
	/**
	 * %SYSTEMDRIVE% stays unexpanded here; cmd expands it on the host. Every use puts it inside
	 * quotes because of the spaces.
	 */
	private static final String AGENT_HOME = "%SYSTEMDRIVE%\\Sydanor\\Sydanor Discovery Agent";
	private static final String AGENT_SERVICE = "SydanorDiscoveryAgent";
	private static final String AGENT_SETUP = "SydanorDiscoveryAgentSetup.exe";
	private static final int DOMAIN_LOOKUP_TIMEOUT_SECONDS = 30;
	/**
	 * Used as PAExec's remote -to and, plus 60 seconds, as the local wait, so the local wait
	 * outlasts the remote timeout.
	 */
	private static final int AGENT_SETUP_TIMEOUT_SECONDS = 900;

	/** a PAExec log line of a failed call: "&lt;what failed&gt;. &lt;system message&gt; [Err=0x&lt;hex&gt;, &lt;code&gt;]" */
	private static final Pattern PAEXEC_ERROR = Pattern.compile("^(.*)\\[Err=0x[0-9A-Fa-f]+, (\\d+)\\]", Pattern.MULTILINE);
	/** the domain (or workgroup) in nbtstat's NetBIOS name table: the group name of type &lt;00&gt; */
	private static final Pattern NETBIOS_GROUP = Pattern.compile("^\\s*(\\S.*?)\\s*<00>\\s+GROUP\\b", Pattern.MULTILINE);
	/**
	 * Checks only the shape, with matches() over the whole string. Names, IPv6 addresses and
	 * anything else are resolved instead.
	 */
	private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");

	private WindowsUtils() {
	}

	// ---------------------------------------------------------------- PAExec command lines

	/** PAExec of the install home */
	public static String getPAExecPath() {
		return ClientHome.getDCTHome() + File.separator + "tools" + File.separator + "paexec" + File.separator + "paexec.exe";
	}

	/** the user PAExec and PowerShell log on as: DOMAIN\\user for a domain credential, the bare name for a workgroup one */
	public static String windowsUserName(Credential credential) {
		if (credential.isWorkgroup() || credential.getDomainName() == null || credential.getDomainName().isEmpty()) {
			return credential.getUserName();
		}
		return credential.getDomainName() + "\\" + credential.getUserName();
	}

	/**
	 * The PAExec command line running the remote command (PAExec options such as -c -csrc, then the program and
	 * its arguments) on the host as this user, with the PAExec arguments EM configured.
	 */
	public static String getPACommandToRunRemoteCommand(String userName, String password, String host, String remoteCommand) {
		// The connection comes first, then the configured PAExec options, then the program,
		// because PAExec options must precede the program.
		return paExecConnection(userName, password, host) + configuredArguments() + " " + remoteCommand.trim();
	}

	/** As {@link #getPACommandToRunRemoteCommand}, PAExec logging to the given file (its folder is made). */
	public static String getPACommandToRunRemoteCommandWithLogs(String userName, String password, String host,
			String paExecLogFile, String remoteCommand) {
		// getAbsoluteFile gives a bare file name a parent folder. If the folder cannot be made,
		// this is only logged and the command is still built.
		File logFolder = new File(paExecLogFile).getAbsoluteFile().getParentFile();
		if (logFolder != null && !logFolder.isDirectory() && !logFolder.mkdirs()) {
			logger.logInfo(CLASSNAME, "Could not make the PAExec log folder " + logFolder);
		}
		return paExecConnection(userName, password, host) + " -lo " + quote(paExecLogFile) + configuredArguments() + " "
				+ remoteCommand.trim();
	}

	private static String paExecConnection(String userName, String password, String host) {
		// The host gets the \\ prefix PAExec expects. A null password becomes "" and is quoted so
		// it still fills its place after -p.
		return quote(getPAExecPath()) + " \\\\" + host + " -u " + quote(userName) + " -p " + quote(password == null ? "" : password);
	}

	/** the PAExec arguments EM configured (ClientHandler's /getPaexecConfiguration), in the order of their ids */
	private static String configuredArguments() {
		// Keys are the argument texts and values their ids. The entries are copied into a list so
		// they can be sorted by id, and blank keys are skipped.
		List<Map.Entry<String, String>> arguments = new ArrayList<>(Client.paexecconfiguration.entrySet());
		arguments.sort((a, b) -> compareIds(a.getValue(), b.getValue()));
		StringBuilder line = new StringBuilder();
		for (Map.Entry<String, String> argument : arguments) {
			if (!argument.getKey().trim().isEmpty()) {
				line.append(' ').append(argument.getKey().trim());
			}
		}
		return line.toString();
	}

	/**
	 * Ids compare as numbers when both parse, so "2" sorts before "10". Otherwise they compare as
	 * strings.
	 */
	private static int compareIds(String a, String b) {
		try {
			return Long.compare(Long.parseLong(a.trim()), Long.parseLong(b.trim()));
		} catch (NumberFormatException e) {
			return a.compareTo(b);
		}
	}

	/** an argument as one word of the command line: quoted when it holds white space or is empty */
	private static String quote(String argument) {
		// Example: "C:\Program Files\x" becomes "\"C:\Program Files\x\"", and "" becomes "\"\"",
		// so an empty value still takes its place.
		return argument.isEmpty() || argument.matches(".*\\s.*") ? "\"" + argument + "\"" : argument;
	}

	/** where a file copied with PAExec's -c -csrc lands on the remote host (PAExec expands the variable there) */
	public static String getTargetPath(String fileName) {
		// %SystemRoot% is left for the host to expand.
		return "%SystemRoot%\\Temp\\" + fileName;
	}

	/** the self-extracting agent update of this build, kept in DCT_HOME/tools/agentUpdate/update-&lt;version&gt;/ */
	public static String getAgentUpdateBinaryName(String version) {
		return "update-" + version + ".exe";
	}

	// ---------------------------------------------------------------- errors

	/**
	 * Why a PAExec call failed, read from its log: the first error PAExec logged ("... [Err=0x.., code]"), else
	 * PAExec's own exit code; {@link #NO_ERROR_FOUND_IN_LOGS} when neither names one (the remote program failed),
	 * ClientConstants.PA_EXEC_ERROR_CODES' GENERIC text for an error code it does not know.
	 */
	public static String getExactErrorReasonFromPAExecLogs(String paexecLog, int exitCode) {
		// A null log is read as empty, so only the exit code can name an error.
		String log = paexecLog == null ? "" : paexecLog;
		Matcher error = PAEXEC_ERROR.matcher(log);
		if (error.find()) {
			String failedStep = error.group(1);
			String code = error.group(2);
			// Code 5 on a step naming ADMIN$ is reported as a permission problem on the admin
			// share.
			if ("5".equals(code) && failedStep.contains("ADMIN$")) {
				return ADMIN_SHARE_PERMISSION;
			}
			// These Windows network error codes all map to the one port 445 message.
			if ("121".equals(code) || "1231".equals(code) || "1232".equals(code) || "64".equals(code)) {
				return PORT_445_NOT_REACHABLE;
			}
			return ClientConstants.PA_EXEC_ERROR_CODES.getOrDefault(code, ClientConstants.PA_EXEC_ERROR_CODES.get("GENERIC"));
		}
		// A connection timeout logged without an [Err=...] bracket maps to the "-5" entry.
		if (log.contains("Timeout connecting to")) {
			return ClientConstants.PA_EXEC_ERROR_CODES.get("-5");
		}
		// Only negative exit codes are PAExec's own. A positive one is the remote program's, and
		// gives NO_ERROR_FOUND_IN_LOGS.
		if (exitCode < 0 && ClientConstants.PA_EXEC_ERROR_CODES.containsKey(String.valueOf(exitCode))) {
			return ClientConstants.PA_EXEC_ERROR_CODES.get(String.valueOf(exitCode));
		}
		return NO_ERROR_FOUND_IN_LOGS;
	}

	/** The text of a PAExec or Windows error code; the GENERIC text for a code it does not know. */
	public static String getDescriptionFromCommandExitCode(String exitCode) {
		return ClientConstants.PA_EXEC_ERROR_CODES.getOrDefault(exitCode == null ? "" : exitCode.trim(),
				ClientConstants.PA_EXEC_ERROR_CODES.get("GENERIC"));
	}

	// ---------------------------------------------------------------- domain

	/**
	 * The domain, or workgroup (e.g. "WORKGROUP"), the host belongs to, from its NetBIOS name table
	 * ({@code nbtstat -A}); null when the host cannot be resolved or does not answer.
	 */
	public static String getDomainNameOfRemoteMachine(String host) {
		// White space or a double quote is rejected, because the host goes unquoted into the
		// nbtstat command line.
		if (host == null || host.trim().isEmpty() || host.matches(".*[\\s\"].*")) {
			return null;
		}
		String address = host.trim();
		// nbtstat -A takes an address, so anything not shaped like IPv4 is first resolved through
		// DNS.
		if (!IPV4.matcher(address).matches()) {
			try {
				address = InetAddress.getByName(address).getHostAddress();
			} catch (UnknownHostException e) {
				logger.logInfo(CLASSNAME, "Could not resolve host " + host + " to find its domain");
				return null;
			}
		}
		CommandResult result = ExternalCommandRunnerAgent.runCommandAndGetOutput("nbtstat -A " + address, null, null, 0,
				DOMAIN_LOOKUP_TIMEOUT_SECONDS, false);
		// A non-zero exit or no output gives null, the same as a host that cannot be resolved.
		if (!result.getResult() || result.getOutput() == null) {
			logger.logInfo(CLASSNAME, "nbtstat could not read the name table of " + host + ", exit code " + result.getExitCode());
			return null;
		}
		Matcher group = NETBIOS_GROUP.matcher(result.getOutput());
		// The first <00> GROUP entry of the table wins.
		if (group.find()) {
			return group.group(1);
		}
		logger.logInfo(CLASSNAME, "No domain or workgroup in the name table of " + host);
		return null;
	}

	// ---------------------------------------------------------------- batch files

	/**
	 * A batch file that writes the VBScript beside itself (same name, .vbs), runs it with cscript, removes it and
	 * ends with the script's exit code; its output is the script's.
	 */
	public static String changeVBSintoBatch(String script) {
		// %~dpn0 is the batch's own drive, path and name without extension, so the script becomes
		// e.g. run.vbs beside run.bat. type nul makes the file empty before the appends.
		StringBuilder batch = new StringBuilder("@echo off").append(CRLF);
		batch.append("set \"SYDANOR_VBS=%~dpn0.vbs\"").append(CRLF);
		batch.append("type nul > \"%SYDANOR_VBS%\"").append(CRLF);
		batch.append(echoLinesInto("%SYDANOR_VBS%", script));
		batch.append("cscript //NoLogo //E:vbscript \"%SYDANOR_VBS%\"").append(CRLF);
		// The exit code is saved before del so that exit /b returns the script's code, not del's.
		batch.append("set SYDANOR_EXIT=%ERRORLEVEL%").append(CRLF);
		batch.append("del \"%SYDANOR_VBS%\"").append(CRLF);
		batch.append("exit /b %SYDANOR_EXIT%").append(CRLF);
		return batch.toString();
	}

	/** batch lines appending each line of the text, verbatim, to the file */
	private static String echoLinesInto(String file, String text) {
		StringBuilder lines = new StringBuilder();
		// One echo per line. Trailing empty lines are dropped by split, and an empty text still
		// writes one empty line.
		for (String line : text.split("\\r?\\n")) {
			// The redirection goes first so that a line ending in a digit is not read as a handle.
			// echo( prints empty lines and lines like "on" or "/?" verbatim.
			lines.append(">>\"").append(file).append("\" echo(").append(escapeForEcho(line)).append(CRLF);
		}
		return lines.toString();
	}

	/** cmd's reading of a line: % always doubled, ^ & | &lt; &gt; escaped outside double quotes */
	private static String escapeForEcho(String line) {
		// Example: a & "b & c" 5% becomes a ^& "b & c" 5%%. cmd expands % even inside quotes, but
		// it takes the other characters literally there.
		StringBuilder escaped = new StringBuilder();
		boolean inQuotes = false;
		for (char c : line.toCharArray()) {
			if (c == '"') {
				inQuotes = !inQuotes;
			} else if (c == '%') {
				escaped.append('%');
			} else if (!inQuotes && "^&|<>".indexOf(c) >= 0) {
				escaped.append('^');
			}
			escaped.append(c);
		}
		return escaped.toString();
	}

	/** stops the agent's service (killing it when it does not stop) and deletes it; nothing when there is none */
	private static String agentServiceRemoval() {
		// A missing service jumps to the end. Otherwise the service is checked for STOPPED up to
		// 15 times, with about 2 seconds of ping between checks, and then its PID from sc queryex
		// is killed. A failing sc delete ends the batch with its exit code. The labels are fixed,
		// so this block may appear only once in a batch.
		return "sc query " + AGENT_SERVICE + " >nul 2>&1" + CRLF
				+ "if errorlevel 1 goto noservice" + CRLF
				+ "sc stop " + AGENT_SERVICE + " >nul 2>&1" + CRLF
				+ "set /a SYDANOR_TRIES=0" + CRLF
				+ ":waitstop" + CRLF
				+ "sc query " + AGENT_SERVICE + " | find \"STOPPED\" >nul" + CRLF
				+ "if not errorlevel 1 goto deleteservice" + CRLF
				+ "set /a SYDANOR_TRIES+=1" + CRLF
				+ "if %SYDANOR_TRIES% geq 15 goto killservice" + CRLF
				+ "ping -n 3 127.0.0.1 >nul" + CRLF
				+ "goto waitstop" + CRLF
				+ ":killservice" + CRLF
				+ "for /f \"tokens=2 delims=:\" %%p in ('sc queryex " + AGENT_SERVICE + " ^| find \"PID\"') do taskkill /f /pid %%p >nul 2>&1" + CRLF
				+ ":deleteservice" + CRLF
				+ "sc delete " + AGENT_SERVICE + CRLF
				+ "if errorlevel 1 exit /b %ERRORLEVEL%" + CRLF
				+ ":noservice" + CRLF;
	}

	/** The batch that removes the discovery agent from a host: its service, then its folder. */
	public static String createDiscoveryAgentDeleteServiceInitiatorContent() {
		// Removes the service first, so its files are no longer held, then the folder. A folder
		// that survives rmdir makes the batch exit with 32, otherwise with 0.
		return "@echo off" + CRLF
				+ "set \"AGENT_HOME=" + AGENT_HOME + "\"" + CRLF
				+ agentServiceRemoval()
				+ "if exist \"%AGENT_HOME%\" rmdir /s /q \"%AGENT_HOME%\"" + CRLF
				+ "if exist \"%AGENT_HOME%\" exit /b 32" + CRLF
				+ "exit /b 0" + CRLF;
	}

	/**
	 * Writes the host's batch file, DCT_HOME/agentInstall/sydanor_&lt;host&gt;.bat, which makes the discovery
	 * agent's folders (its home, data and update) on the host; the agent installation runs it there.
	 */
	public static void createBatFileForDirectory(String host) {
		// Only the folders, with no extra lines.
		String path = writeHostBatFile(host, "");
		logger.logInfo(CLASSNAME, path == null ? "No batch file written for host " + host : "Batch file for host " + host + " written to " + path);
	}

	private static String writeHostBatFile(String host, String moreLines) {
		// Only letters, digits, _ . - reach the file name and the REM line, so e.g. "fe80::1"
		// gives "fe801". A host with nothing left gets no file, and the method returns null.
		String sanitizedHost = host == null ? "" : host.replaceAll("[^a-zA-Z0-9_.-]", "");
		if (sanitizedHost.isEmpty()) {
			logger.logInfo(CLASSNAME, "No valid host name given for its batch file : " + host);
			return null;
		}
		// Order: folders, exit 3 when the data folder is still missing, then the extra lines,
		// which rely on %AGENT_HOME% being set here.
		String content = "@echo off" + CRLF
				+ "REM Sydanor Discovery Agent folders on " + sanitizedHost + CRLF
				+ "set \"AGENT_HOME=" + AGENT_HOME + "\"" + CRLF
				+ "if not exist \"%AGENT_HOME%\\data\" mkdir \"%AGENT_HOME%\\data\"" + CRLF
				+ "if not exist \"%AGENT_HOME%\\update\" mkdir \"%AGENT_HOME%\\update\"" + CRLF
				+ "if not exist \"%AGENT_HOME%\\data\" exit /b 3" + CRLF
				+ moreLines
				+ "exit /b 0" + CRLF;
		return ClientUtils.writeTextToFile(content, ClientHome.getDCTHome() + File.separator + "agentInstall"
				+ File.separator + "sydanor_" + sanitizedHost + ".bat");
	}

	// ---------------------------------------------------------------- agent installation

	/**
	 * Installs the agent with the installer kept in the install home (DCT_HOME/tools/agentInstaller/
	 * SydanorDiscoveryAgentSetup.exe), copied to the host by PAExec; extra holds arguments for the installer.
	 */
	public static WindowsAgentInstallationResponse installDiscoveryAgentOnWindowsHostViaLocal(String host,
			String configPropertiesContent, String extra, Boolean isReinstall) {
		// No working credential ends the installation with the credential lookup's own message.
		CredentialResponse credentialResponse = WindowsAdapter.getWorkingCredentialForWindowsMachine(host, null);
		if (!Boolean.TRUE.equals(credentialResponse.getStatus())) {
			return new WindowsAgentInstallationResponse(false, credentialResponse.getResponse(), ERROR_INSTALLING_AGENT);
		}
		return installViaLocal(host, credentialResponse.getCredential(), configPropertiesContent, extra, isReinstall);
	}

	/**
	 * Installs the agent with the installer the host downloads itself from the setting agentInstallerCloudUrl;
	 * when that fails and tryInstallationAgain is set, the host tries once more.
	 */
	public static WindowsAgentInstallationResponse installDiscoveryAgentOnWindowsHostViaCloud(String host,
			String configPropertiesContent, String extra, boolean tryInstallationAgain, Boolean isReinstall) {
		CredentialResponse credentialResponse = WindowsAdapter.getWorkingCredentialForWindowsMachine(host, null);
		if (!Boolean.TRUE.equals(credentialResponse.getStatus())) {
			return new WindowsAgentInstallationResponse(false, credentialResponse.getResponse(), ERROR_INSTALLING_AGENT);
		}
		return installViaCloud(host, credentialResponse.getCredential(), configPropertiesContent, extra,
				tryInstallationAgain, isReinstall);
	}

	/** Installs the agent from the install home and, when that fails, from the cloud. */
	public static WindowsAgentInstallationResponse installDiscoveryAgentOnWindowsMachineViaBothWays(String host,
			String configPropertiesContent, String extra, Boolean isReinstall) {
		CredentialResponse credentialResponse = WindowsAdapter.getWorkingCredentialForWindowsMachine(host, null);
		if (!Boolean.TRUE.equals(credentialResponse.getStatus())) {
			return new WindowsAgentInstallationResponse(false, credentialResponse.getResponse(), ERROR_INSTALLING_AGENT);
		}
		WindowsAgentInstallationResponse local = installViaLocal(host, credentialResponse.getCredential(),
				configPropertiesContent, extra, isReinstall);
		// The cloud fallback gets no second try of its own (tryInstallationAgain false).
		if (local.getStatus()) {
			return local;
		}
		logger.logInfo(CLASSNAME, "Local installation of the agent on " + host + " failed (" + local.getMessage() + "), trying the cloud");
		return installViaCloud(host, credentialResponse.getCredential(), configPropertiesContent, extra, false, isReinstall);
	}

	private static WindowsAgentInstallationResponse installViaLocal(String host, Credential credential,
			String configPropertiesContent, String extra, Boolean isReinstall) {
		File setup = new File(ClientHome.getDCTHome() + File.separator + "tools" + File.separator + "agentInstaller", AGENT_SETUP);
		if (!setup.isFile()) {
			logger.logInfo(CLASSNAME, "Discovery Agent installer not found at " + setup);
			return new WindowsAgentInstallationResponse(false, "Discovery Agent installer not found in the application", ERROR_INSTALLING_AGENT);
		}
		// The installer is force-copied (-f -c -csrc) to %SystemRoot%\Temp on the host and run
		// there with a 900 s PAExec timeout. extra follows as installer arguments, e.g. "/S".
		String runSetup = "-to " + AGENT_SETUP_TIMEOUT_SECONDS + " -f -c -csrc " + quote(setup.getAbsolutePath()) + " \""
				+ getTargetPath(AGENT_SETUP) + "\"" + (extra == null || extra.isBlank() ? "" : " " + extra.trim());
		return installDiscoveryAgent(host, credential, configPropertiesContent, isReinstall, "local", runSetup);
	}

	private static WindowsAgentInstallationResponse installViaCloud(String host, Credential credential,
			String configPropertiesContent, String extra, boolean tryInstallationAgain, Boolean isReinstall) {
		// A blank setting fails before any file is written.
		String url = ClientUtils.getCommonProperty("agentInstallerCloudUrl", "").trim();
		if (url.isEmpty()) {
			return new WindowsAgentInstallationResponse(false, "No cloud location of the Discovery Agent installer (setting agentInstallerCloudUrl)", ERROR_INSTALLING_AGENT);
		}
		// A fresh UUID name, so concurrent installations never share a download batch.
		String batchName = "sydanor_" + ClientUtils.generateNewUUID() + ".bat";
		String batchFile = ClientUtils.writeTextToFile(cloudSetupBatch(url, extra),
				System.getProperty("user.dir") + File.separator + "temp" + File.separator + batchName);
		if (batchFile == null) {
			return new WindowsAgentInstallationResponse(false, "Could not write the download batch file", ERROR_INSTALLING_AGENT);
		}
		try {
			String runSetup = "-to " + AGENT_SETUP_TIMEOUT_SECONDS + " -f -c -csrc " + quote(batchFile) + " \"" + getTargetPath(batchName) + "\"";
			WindowsAgentInstallationResponse response = installDiscoveryAgent(host, credential, configPropertiesContent, isReinstall, "cloud", runSetup);
			if (!response.getStatus() && tryInstallationAgain) {
				logger.logInfo(CLASSNAME, "Cloud installation of the agent on " + host + " failed (" + response.getMessage() + "), trying again");
				// The retry reuses the same batch and command, so the host downloads again.
				response = installDiscoveryAgent(host, credential, configPropertiesContent, isReinstall, "cloud", runSetup);
			}
			return response;
		} finally {
			// The local batch is deleted whether the installation worked, failed or threw.
			ClientUtils.deleteFile(batchFile);
		}
	}

	/** the batch the host runs to download the installer (PowerShell, else BITS) and run it */
	private static String cloudSetupBatch(String url, String extra) {
		// Doubled % keeps escapes in the URL: "a%20b" is written as "a%%20b" and cmd reads it back
		// as a%20b. Inside PowerShell's single quotes, ' is doubled. bitsadmin runs only when
		// PowerShell left no file, and exit 2 means neither download worked.
		String batchUrl = url.replace("%", "%%");
		return "@echo off" + CRLF
				+ "set \"SYDANOR_SETUP=%SystemRoot%\\Temp\\" + AGENT_SETUP + "\"" + CRLF
				+ "if exist \"%SYDANOR_SETUP%\" del \"%SYDANOR_SETUP%\"" + CRLF
				+ "powershell.exe -NoProfile -ExecutionPolicy Bypass -Command \"[Net.ServicePointManager]::SecurityProtocol = "
				+ "[Net.SecurityProtocolType]::Tls12; (New-Object Net.WebClient).DownloadFile('" + batchUrl.replace("'", "''")
				+ "', $env:SYDANOR_SETUP)\"" + CRLF
				+ "if not exist \"%SYDANOR_SETUP%\" bitsadmin /transfer SydanorDiscoveryAgent /download /priority foreground \""
				+ batchUrl + "\" \"%SYDANOR_SETUP%\"" + CRLF
				+ "if not exist \"%SYDANOR_SETUP%\" exit /b 2" + CRLF
				+ "\"%SYDANOR_SETUP%\"" + (extra == null || extra.isBlank() ? "" : " " + extra.trim().replace("%", "%%")) + CRLF
				+ "set SYDANOR_EXIT=%ERRORLEVEL%" + CRLF
				+ "del \"%SYDANOR_SETUP%\"" + CRLF
				+ "exit /b %SYDANOR_EXIT%" + CRLF;
	}

	/**
	 * Step 1: the host's batch file (its folders, the agent's config.properties and, on a reinstall, the removal of
	 * the old service) runs on the host; step 2: the installer runs there.
	 */
	private static WindowsAgentInstallationResponse installDiscoveryAgent(String host, Credential credential,
			String configPropertiesContent, Boolean isReinstall, String way, String runSetup) {
		// Same rule as windowsUserName: a workgroup or domainless credential logs on by its bare
		// user name.
		String userName = credential.isWorkgroup() || credential.getDomainName() == null || credential.getDomainName().isEmpty()
				? credential.getUserName() : credential.getDomainName() + "\\" + credential.getUserName();
		StringBuilder moreLines = new StringBuilder();
		if (Boolean.TRUE.equals(isReinstall)) {
			// On a reinstall the old service goes before the new config is written.
			moreLines.append(agentServiceRemoval());
		}
		// The config file is emptied first, so the host ends up with exactly these lines. Blank
		// lines are skipped, and each kept line is trimmed.
		moreLines.append("type nul > \"%AGENT_HOME%\\config.properties\"").append(CRLF);
		for (String line : (configPropertiesContent == null ? "" : configPropertiesContent).split("\\r?\\n")) {
			if (!line.trim().isEmpty()) {
				moreLines.append(echoLinesInto("%AGENT_HOME%\\config.properties", line.trim()));
			}
		}
		String hostBatFile = writeHostBatFile(host, moreLines.toString());
		if (hostBatFile == null) {
			return new WindowsAgentInstallationResponse(false, "Could not write the batch file for host " + host, ERROR_INSTALLING_AGENT);
		}
		logger.logInfo(CLASSNAME, "Installing the discovery agent on " + host + " (" + way + "), step 1 : agent folders and configuration");
		// Step 1 gets 300 seconds locally.
		String failure = runOnHost(host, userName, credential.getPassword(), "-f -c -csrc " + quote(hostBatFile) + " \""
				+ getTargetPath(new File(hostBatFile).getName()) + "\"", 300);
		// The installer runs only when step 1 worked. Otherwise step 1's reason is reported.
		if (failure == null) {
			logger.logInfo(CLASSNAME, "Installing the discovery agent on " + host + " (" + way + "), step 2 : installer");
			// 60 seconds beyond the installer's PAExec -to, so PAExec can report its own timeout
			// first.
			failure = runOnHost(host, userName, credential.getPassword(), runSetup, AGENT_SETUP_TIMEOUT_SECONDS + 60);
		}
		if (failure != null) {
			logger.logInfo(CLASSNAME, "Installation of the discovery agent on " + host + " (" + way + ") failed : " + failure);
			return new WindowsAgentInstallationResponse(false, failure, ERROR_INSTALLING_AGENT);
		}
		logger.logInfo(CLASSNAME, "Discovery agent installed on " + host + " (" + way + ")");
		return new WindowsAgentInstallationResponse(true, "Installed", "Discovery Agent installed on " + host);
	}

	/** runs the PAExec call; null when it worked, else why it failed */
	private static String runOnHost(String host, String userName, String password, String remoteCommand, long timeoutInSeconds) {
		// The host stripped to letters, digits, _ . - plus the current milliseconds names a
		// separate log for each call.
		String paExecLogFile = System.getProperty("user.dir") + File.separator + "temp" + File.separator
				+ host.replaceAll("[^a-zA-Z0-9_.-]", "") + "_" + System.currentTimeMillis() + ".log";
		String command = getPACommandToRunRemoteCommandWithLogs(userName, password, host, paExecLogFile, remoteCommand);
		try {
			CommandResult result = ExternalCommandRunnerAgent.runCommandAndGetOutput(command, null, null, 0, timeoutInSeconds, false);
			// A successful call never reads its log, and the finally block still deletes it.
			if (result.getResult()) {
				return null;
			}
			String paexecLog = ClientUtils.readFile(paExecLogFile);
			String reason = getExactErrorReasonFromPAExecLogs(paexecLog, result.getExitCode());
			// When the log names nothing, the exit code itself is looked up.
			if (NO_ERROR_FOUND_IN_LOGS.equals(reason)) {
				reason = getDescriptionFromCommandExitCode(Integer.toString(result.getExitCode()));
			}
			// The GENERIC text means an unknown code, so the whole log is written out to be
			// tracked.
			if (reason.equals(ClientConstants.PA_EXEC_ERROR_CODES.get("GENERIC"))) {
				logger.logInfo(CLASSNAME, "Unknown Error (exit code " + result.getExitCode() + "), Track this error \n" + paexecLog);
			}
			return reason;
		} finally {
			ClientUtils.deleteFile(paExecLogFile);
		}
	}
}
