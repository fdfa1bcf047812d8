package com.sydanor.discoveryagentclient.probes;

import com.google.gson.reflect.TypeToken;
import com.sydanor.discoveryagent.agent.Agent;
import com.sydanor.discoveryagent.agent.AgentRequest;
import com.sydanor.discoveryagentclient.Client;
import com.sydanor.discoveryagentclient.ClientConstants;
import com.sydanor.discoveryagentclient.ClientConstants.CredentialTypes;
import com.sydanor.discoveryagentclient.ClientConstants.ProbeErrorCodes;
import com.sydanor.discoveryagentclient.ClientConstants.ProbeTypes;
import com.sydanor.discoveryagentclient.ClientLogger;
import com.sydanor.discoveryagentclient.ClientUtils;
import com.sydanor.discoveryagentclient.Credential;
import com.sydanor.discoveryagentclient.CredentialResponse;
import com.sydanor.discoveryagentclient.CredentialUtils;
import com.sydanor.discoveryagentclient.ExternalCommandRunnerAgent;
import com.sydanor.discoveryagentclient.FindHostTypeThread;
import com.sydanor.discoveryagentclient.HostTypeDetection;
import com.sydanor.discoveryagentclient.MyThreadLocal;
import com.sydanor.discoveryagentclient.SNMPFacade.SNMPHostWalk;
import com.sydanor.discoveryagentclient.SNMPFacade.SNMPUtils;
import com.sydanor.discoveryagentclient.SNMPFacade.SNMPV3ThreadPool;
import com.sydanor.discoveryagentclient.kubernetes.KubernetesUtils;
import com.sydanor.discoveryagentclient.mssql.MsSqlResult;
import com.sydanor.discoveryagentclient.mssql.MsSqlUtils;
import com.sydanor.discoveryagentclient.proxy.ProxyProbeService;
import com.sydanor.discoveryagentclient.scanLogs.ScanLogger;
import com.sydanor.discoveryagentclient.sshfacade.CommandResult;
import com.sydanor.discoveryagentclient.sshfacade.SSHExecHangDetector;
import com.sydanor.discoveryagentclient.sshfacade.TestResult;
import com.sydanor.discoveryagentclient.telnetfacade.TelnetExecuter;
import com.sydanor.discoveryagentclient.vmwareFacade.VCenterServiceExecutor;
import com.sydanor.discoveryagentclient.windowsFacade.PowerShellWindowsAdapter;
import com.sydanor.discoveryagentclient.windowsFacade.WindowsAdapter;
import com.sydanor.discoveryagentclient.windowsFacade.WindowsMicroProbeRunner;
import com.sydanor.discoveryagentclient.windowsFacade.WindowsUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one probe EM sent (a /probe message, or one of the messages ClientHandler hands to a probe) on its own
 * thread, registered with the scan so that /stopScan can stop it, and makes sure EM gets a ProbeResponse.
 * SSH, SSH_COMMAND, SNMP and NATIVE probes, and Windows probes for hosts with a live agent, run as
 * ProxyProbeService runs them; the other kinds have a branch here that calls their handler.
 */
public class ProbeService extends Thread {

	private static final String CLASSNAME = "ProbeService";
	private static final ClientLogger logger = ClientLogger.getLogger();
	public static final String AN_ERROR_OCCURRED_WHILE_PROCESSING = "An error occurred while processing";
	public static final String PROBE_EXECUTED_SUCCESSFULLY = "Probe Executed Successfully";
	public static final String NO_HOST_SPECIFIED = "No host specified";
	public static final String MICRO_PROBE_DELIMITER = "REM ---------PROBE---DELIMITER---------";
	/**
	 * Hosts handed to one FindHostTypeThread: 25 hosts give three threads with 10, 10 and 5.
	 */
	private static final int HOSTS_PER_THREAD = 10;
	/** milliseconds a host has to answer the ping of a host type scan, and the pings sent at once */
	private static final int PING_TIMEOUT = 3000;
	private static final int PING_THREADS = 32;
	/**
	 * Same as MsSqlConnectionManager.DEFAULT_PORT.
	 */
	private static final int DEFAULT_SQL_SERVER_PORT = 1433;

	/** agents that may scan their own host: {"agentId", "host", "os", "ip"} (HostTypeDetection takes them out) */
	private static final JSONArray jsonArrayForAgentScan = new JSONArray();
	/** scan id to whether its host type scan only checks that an agent can be installed */
	private static final Map<String, Boolean> scanIdPaexecCheckMap = new ConcurrentHashMap<>();

	/** probe types that become a request for an agent, with the request type the agent gets */
	private static final Map<ProbeTypes, String> AGENT_REQUEST_TYPES = new EnumMap<>(ProbeTypes.class);
	static {
		AGENT_REQUEST_TYPES.put(ProbeTypes.REFRESH_DISCOVERY_COMPONENT, "refreshDiscoveryComponent");
		AGENT_REQUEST_TYPES.put(ProbeTypes.SEND_SW_MONITOR_REQUEST, "sendSwMonitorRequest");
		AGENT_REQUEST_TYPES.put(ProbeTypes.SEND_SW_MONITOR_REQUEST_FOR_PARTICULAR_AGENT, "sendSwMonitorRequestForParticularAgent");
		AGENT_REQUEST_TYPES.put(ProbeTypes.SEND_HOTFIX_UPDATE_REQUEST, "sendHotFixUpdateRequest");
		AGENT_REQUEST_TYPES.put(ProbeTypes.SEND_MONITOR_PROFILE_REQUEST, "sendMonitorProfileRequest");
		AGENT_REQUEST_TYPES.put(ProbeTypes.RUN_BATCH_SCRIPT_FROM_EM, "runBatchScriptFromEM");
		AGENT_REQUEST_TYPES.put(ProbeTypes.GET_SPICEWORK_DB, "get-spicework-db");
		AGENT_REQUEST_TYPES.put(ProbeTypes.UPDATE_CRON_SCHEDULES_IN_AGENT, "updateCronSchedulesInAgent");
		AGENT_REQUEST_TYPES.put(ProbeTypes.DELETE_AGENT, "Delete Agent");
	}

	/** probe types whose end is not reported as a scan status (as ProxyProbeService.run) */
	private static final Set<ProbeTypes> NO_SCAN_STATUS_TYPES = EnumSet.of(ProbeTypes.SSH_COMMAND, ProbeTypes.WMI_QUERY,
			ProbeTypes.WINDOWS_BATCH_SCRIPT, ProbeTypes.WINDOWS_COMMAND, ProbeTypes.WMI_SCRIPT);

	final Probe probe;

	public ProbeService(final Probe probe) {
		this.probe = probe;
	}

	public static JSONArray getJsonArrayForAgentScan() {
		return jsonArrayForAgentScan;
	}

	public static Map<String, Boolean> getScanIdPaexecCheckMap() {
		return scanIdPaexecCheckMap;
	}

	@Override
	public void run() {
		// Even a null probe gets an answer to EM, with no ids. Nothing is registered for it.
		if (probe == null) {
			sendToServer(new ProbeResponse(null, null, null, false, ProbeErrorCodes.INVALID_PROBE, "Null Probe", new StringBuilder(), null, ClientUtils.getSessionId(), null, null, null));
			return;
		}
		// Registered before running so that /stopScan can interrupt this thread.
		MyThreadLocal.setScanId(probe.getScanId());
		Client.addThreadToMap(probe.getScanId(), Thread.currentThread());

		ProbeResponse probeResponse = null;
		String error = "no result";
		try {
			probeResponse = runProbe(probe);
		} catch (Exception e) {
			logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
			error = e.toString();
		}
		// runProbe sends its own response wherever it returns one. A response is sent here only
		// when it threw or returned null, so EM still hears of the failure.
		if (probeResponse == null) {
			probeResponse = response(probe, false, ProbeErrorCodes.ERROR_EXECUTING_PROBE, "Error occurred while running probe " + probe.getName() + ": " + error, "", host(probe), null);
			sendToServer(probeResponse);
		}

		if (ClientUtils.isDiscoveryCommandProbe(probe) || NO_SCAN_STATUS_TYPES.contains(probe.getProbeType())) {
			return;
		}
		// Every other type reports the scan's end with the final flag true, whether the probe
		// succeeded or failed.
		if (probeResponse.isStatus()) {
			ClientUtils.sendScanStatusToServer(ClientUtils.getSessionId(), probe.getScanId(), "Discovery Agent completed the Scan", true);
		} else {
			ClientUtils.sendScanStatusToServer(ClientUtils.getSessionId(), probe.getScanId(), "Error occurred While Running Probe " + probeResponse.getDescription(), true);
		}
	}

	/**
	 * Runs the probe and sends its ProbeResponse to EM (a Windows probe handed to a live agent is answered by the
	 * agent). Returns the response.
	 */
	public static ProbeResponse runProbe(final Probe probe) {
		logger.logInfo(CLASSNAME, probe.getScanId() + " > Probe " + probe.getName() + " of type " + probe.getProbeType());
		final Map<String, String> probeParameters = probe.getParameters();
		if (probe.getProbeType() == null || probeParameters == null) {
			return sendToServer(invalid(probe, probe.getProbeType() == null ? "Probe Type not found" : "No parameters specified", null));
		}
		// Agent requests need no host and are queued rather than run here.
		String agentRequestType = AGENT_REQUEST_TYPES.get(probe.getProbeType());
		if (agentRequestType != null) {
			return queueAgentRequest(probe, probeParameters, agentRequestType);
		}

		final String host = probeParameters.get("host");
		if (host == null || host.trim().isEmpty()) {
			return sendToServer(invalid(probe, NO_HOST_SPECIFIED, null));
		}
		// The preferred credential is associated with the host before running, so handlers that
		// read the associated credential use it. An unknown id is ignored. A host type scan is
		// excluded because its "host" is a range or list.
		if (probe.getPreferredCredentialId() != null && probe.getProbeType() != ProbeTypes.HOST_TYPE_SCAN
				&& CredentialUtils.getCredential(probe.getPreferredCredentialId()) != null) {
			logger.logInfo(CLASSNAME, "Got a preferred credential id = " + probe.getPreferredCredentialId());
			CredentialUtils.associateCredentialWithHost(host, probe.getPreferredCredentialId());
		}

		switch (probe.getProbeType()) {
			case SNMP:
				return runSnmpProbe(probe, probeParameters, host);
			case SSH:
			case NATIVE:
				if (probeParameters.get("command") == null) {
					return sendToServer(invalid(probe, "No command specified", host));
				}
				// A NATIVE probe whose command is "Get Host Type" (any case) becomes a host type
				// scan.
				if (probe.getProbeType() == ProbeTypes.NATIVE && "Get Host Type".equalsIgnoreCase(probeParameters.get("command"))) {
					return runHostTypeScan(probe, probeParameters, host);
				}
				return ProxyProbeService.runProbe(probe);
			case SSH_COMMAND:
				if (probeParameters.get("command") == null) {
					return sendToServer(invalid(probe, "No command specified", host));
				}
				return runSshCommandProbe(probe);
			case VM_WARE:
				return runVCenterProbe(probe, host);
			case WINDOWS_COMMAND:
			case WINDOWS_BATCH_SCRIPT:
			case WMI_SCRIPT:
				return runWindowsProbe(probe, probeParameters, host);
			case POWERSHELL_SCRIPT:
				return runPowerShellProbe(probe, probeParameters, host);
			case SNMP_WALK:
				return runSnmpWalk(probe, probeParameters, host);
			case TELNET:
				return runTelnetProbe(probe, probeParameters, host);
			case CERTIFICATE_SCAN:
				return runCertificateScan(probe, probeParameters, host);
			case HOST_TYPE_SCAN:
				return runHostTypeScan(probe, probeParameters, host);
			case KUBERNETES:
				return runKubernetesProbe(probe, host);
			case SQL_SERVER:
				return runSqlServerProbe(probe, probeParameters, host);
			case SSH_HANG_TEST:
				return runSshHangTest(probe, host);
			default:
				return sendToServer(invalid(probe, "Probe Type not found", host));
		}
	}

	/** SSH_COMMAND as ProxyProbeService runs it; it sends only a result that ran, so a failure to connect is sent here. */
	private static ProbeResponse runSshCommandProbe(Probe probe) {
		// Failed results are sent here; a result that ran is sent by ProxyProbeService.
		ProbeResponse probeResponse = ProxyProbeService.runProbe(probe);
		if (!probeResponse.isStatus()) {
			sendToServer(probeResponse);
		}
		return probeResponse;
	}

	/** vCenter inventory (VCenterServiceExecutor) with the first vCenter credential that logs in. */
	private static ProbeResponse runVCenterProbe(Probe probe, String host) {
		// Credentials are tried in the order credentialsOfType gives. The first that returns an
		// inventory is associated with the host.
		for (Credential credential : credentialsOfType(host, CredentialTypes.VM_WARE)) {
			String inventory = VCenterServiceExecutor.createVCenterScan(credential, host);
			if (inventory != null) {
				CredentialUtils.associateCredentialWithHost(host, credential.getCredentialProfileId());
				return sendToServer(response(probe, true, ProbeErrorCodes.SUCCESS, PROBE_EXECUTED_SUCCESSFULLY, inventory, host, credential.getCredentialProfileId()));
			}
		}
		ScanLogger.getInstance().log(probe.getScanId(), "No vCenter Credentials match for host " + host);
		return sendToServer(response(probe, false, ProbeErrorCodes.INVALID_CREDENTIAL, "No vCenter Credentials match for host " + host, "", host, null));
	}

	/**
	 * Windows command, batch script or WMI script: through the host's live agent when it has one (its answer goes
	 * to EM), else through PAExec; a batch script in micro probe parts runs part by part.
	 */
	private static ProbeResponse runWindowsProbe(Probe probe, Map<String, String> probeParameters, String host) {
		// A non-null answer from ProxyProbeService is sent here. Otherwise the agent answers EM,
		// and the response returned below is never sent.
		if (ClientUtils.isLiveAgent(host)) {
			ProbeResponse notSent = ProxyProbeService.runProbe(probe);
			if (notSent != null) {
				return sendToServer(notSent);
			}
			return response(probe, true, ProbeErrorCodes.SUCCESS, "Probe sent to the agent of host " + host, "", host, null);
		}
		// WINDOWS_COMMAND reads "command"; batch and WMI scripts read "script".
		String script = probeParameters.get(probe.getProbeType() == ProbeTypes.WINDOWS_COMMAND ? "command" : "script");
		if (script == null) {
			return sendToServer(invalid(probe, probe.getProbeType() == ProbeTypes.WINDOWS_COMMAND ? "No command specified in Windows command" : "No script specified", host));
		}
		ProbeResponse probeResponse;
		if (probe.getProbeType() == ProbeTypes.WMI_SCRIPT) {
			probeResponse = ProxyProbeService.executeWMIScriptProbe(probe, probeParameters, host);
		} else if (script.contains(MICRO_PROBE_DELIMITER)) {
			probeResponse = WindowsMicroProbeRunner.executeWindowsBatchScriptProbeAsMicroProbes(probe, probeParameters, host, script);
		} else {
			probeResponse = ProxyProbeService.executeWindowsBatchScriptProbe(probe, probeParameters, host, script);
		}
		return sendToServer(probeResponse);
	}

	/** PowerShell script run through PowerShell remoting; a script in micro probe parts runs part by part. */
	private static ProbeResponse runPowerShellProbe(Probe probe, Map<String, String> probeParameters, String host) {
		String script = probeParameters.get("script");
		if (script == null) {
			return sendToServer(invalid(probe, "No script specified", host));
		}
		if (script.contains(MICRO_PROBE_DELIMITER)) {
			return sendToServer(WindowsMicroProbeRunner.executeWindowsPowerShellProbeAsMicroProbes(probe, probeParameters, host, script));
		}
		// No timeout means 0, which is no limit.
		int timeout = probe.getTimeOutInSecs() != null ? probe.getTimeOutInSecs() : 0;
		return executeWindowsPowerShellProbe(probe, probeParameters, host, script, timeout, true);
	}

	/**
	 * Runs a batch script on a Windows host through PAExec with the working Windows credential of the host.
	 *
	 * @param timeoutInSeconds the longest the script may run (0: no limit)
	 * @param sendToServer     also send the response to EM
	 */
	public static ProbeResponse executeWindowsBatchScriptProbe(Probe probe, Map<String, String> probeParameters, String host,
			String script, int timeoutInSeconds, boolean sendToServer) {
		CredentialResponse credentialResponse = WindowsAdapter.getWorkingCredentialForWindowsMachine(host, probeParameters.get("Domain"));
		ProbeResponse probeResponse;
		if (!isWorking(credentialResponse)) {
			probeResponse = response(probe, false, ProbeErrorCodes.INVALID_CREDENTIAL, noCredentialText(host, credentialResponse), null, host, null);
		} else {
			Credential credential = credentialResponse.getCredential();
			// A UUID name per run; the file is deleted in finally even when the run throws.
			String scriptFile = "sydanor_" + ClientUtils.generateNewUUID() + ".bat";
			String scriptLocation = tempFolder() + File.separator + scriptFile;
			ClientUtils.writeTextToFile(script, scriptLocation);
			try {
				String remoteCommand = " -c -f -csrc \"" + scriptLocation + "\" \"" + WindowsUtils.getTargetPath(scriptFile) + "\"";
				String command = WindowsUtils.getPACommandToRunRemoteCommand(WindowsUtils.windowsUserName(credential), credential.getPassword(), host, remoteCommand);
				// Math.max turns negative timeouts into 0, which is no limit.
				CommandResult commandResult = ExternalCommandRunnerAgent.runCommandAndGetOutputWithThreadPool(command, null, null, 0L, Math.max(timeoutInSeconds, 0), false);
				probeResponse = commandResponse(probe, host, credential, commandResult);
			} finally {
				ClientUtils.deleteFile(scriptLocation);
			}
		}
		return sendToServer ? sendToServer(probeResponse) : probeResponse;
	}

	/**
	 * Runs a PowerShell script on a Windows host through PowerShell remoting (Invoke-Command) with the working
	 * Windows credential of the host.
	 *
	 * @param timeoutInSeconds the longest the script may run (0: no limit)
	 * @param sendToServer     also send the response to EM
	 */
	public static ProbeResponse executeWindowsPowerShellProbe(Probe probe, Map<String, String> probeParameters, String host,
			String script, int timeoutInSeconds, boolean sendToServer) {
		CredentialResponse credentialResponse = PowerShellWindowsAdapter.getWorkingCredentialForWindowsMachine(host, null);
		ProbeResponse probeResponse;
		if (!isWorking(credentialResponse)) {
			probeResponse = response(probe, false, ProbeErrorCodes.INVALID_CREDENTIAL, noCredentialText(host, credentialResponse), null, host, null);
		} else {
			Credential credential = credentialResponse.getCredential();
			String scriptLocation = tempFolder() + File.separator + "sydanor_" + ClientUtils.generateNewUUID() + ".ps1";
			// The generated script carries the password, so it is always deleted in finally.
			ClientUtils.writeTextToFile(powerShellRemotingScript(host, credential, script, timeoutInSeconds), scriptLocation);
			try {
				String command = "powershell.exe -ExecutionPolicy Bypass -File \"" + scriptLocation + "\"";
				CommandResult commandResult = ExternalCommandRunnerAgent.runCommandAndGetOutputWithThreadPool(command, null, null, 0L, Math.max(timeoutInSeconds, 0), true);
				probeResponse = commandResponse(probe, host, credential, commandResult);
			} finally {
				ClientUtils.deleteFile(scriptLocation);
			}
		}
		return sendToServer ? sendToServer(probeResponse) : probeResponse;
	}

	/**
	 * Builds a script that opens a PSCredential and runs the given script with Invoke-Command.
	 * Every value is a single-quoted literal, so quotes, "$" or backticks in user name, password,
	 * script or host are not interpreted.
	 */
	private static String powerShellRemotingScript(String host, Credential credential, String script, int timeoutInSeconds) {
		String newLine = System.lineSeparator();
		StringBuilder remoting = new StringBuilder();
		remoting.append("$username = ").append(powerShellLiteral(WindowsUtils.windowsUserName(credential))).append(newLine);
		remoting.append("$password = ConvertTo-SecureString ").append(powerShellLiteral(credential.getPassword())).append(" -AsPlainText -Force").append(newLine);
		remoting.append("$psCred = New-Object System.Management.Automation.PSCredential -ArgumentList ($username, $password)").append(newLine);
		remoting.append("$scriptBlock = [scriptblock]::Create(").append(powerShellLiteral(script)).append(")").append(newLine);
		remoting.append("Invoke-Command -cn ").append(powerShellLiteral(host)).append(" -Port ").append(ClientConstants.WINDOWS_HOST_POWERSHELL_REMOTING_PORT_USERDEFINED)
				.append(" -Credential $psCred");
		if (timeoutInSeconds > 0) {
			// OperationTimeout is in milliseconds: 30 seconds gives 30000. The long multiplication
			// cannot overflow int.
			remoting.append(" -SessionOption (New-PSSessionOption -OperationTimeout ").append(timeoutInSeconds * 1000L).append(")");
		}
		// The session configuration associated with the host, if any, is used for the remote
		// session.
		String configurationName = CredentialUtils.getAssociatedCredentialConfiguration(host);
		if (configurationName != null && !configurationName.isEmpty()) {
			remoting.append(" -ConfigurationName ").append(powerShellLiteral(configurationName));
		}
		// 2>&1 merges the error stream into the output, so remote errors reach EM.
		remoting.append(" -ScriptBlock $scriptBlock 2>&1").append(newLine);
		return remoting.toString();
	}

	/**
	 * SNMP get of the OIDs in "command" (comma separated; SNMPUtils' default OIDs when none) with the host's working
	 * SNMP credential as SNMPUtils chooses it: a v1/v2c community as ProxyProbeService runs it, a v3 user through
	 * SNMPV3ThreadPool. EM gets a JSON of OID to value.
	 */
	private static ProbeResponse runSnmpProbe(Probe probe, Map<String, String> probeParameters, String host) {
		Credential credential = SNMPUtils.getSNMPCredentialForHost(host);
		// Only an SNMP v3 credential is handled here. v1/v2c, or no credential at all, go to
		// ProxyProbeService.
		if (credential == null || credential.getCredentialType() != CredentialTypes.SNMP_V_3) {
			return ProxyProbeService.runProbe(probe);
		}
		String command = probeParameters.get("command");
		// "a, b" gives ["a", "b"]. Empty items stay. toList() returns an unmodifiable list.
		List<String> oids = command == null ? SNMPUtils.getDefaultOIDs() : Arrays.stream(command.split(",")).map(String::trim).toList();
		String values = SNMPV3ThreadPool.runSNMPV3WithOID(host, ClientConstants.NETWORK_DEVICES_PORT_USERDEFINED, credential, oids);
		if (values == null) {
			return sendToServer(response(probe, false, ProbeErrorCodes.ERROR_EXECUTING_PROBE, "SNMP v3 request to host " + host + " failed", "", host, credential.getCredentialProfileId()));
		}
		// values must be JSON object text. recordId and "IP Address" are both set to the host.
		JSONObject oidValuePair = new JSONObject(values).put("recordId", host).put("IP Address", host);
		return sendToServer(response(probe, true, ProbeErrorCodes.SUCCESS, PROBE_EXECUTED_SUCCESSFULLY, oidValuePair.toString(), host, credential.getCredentialProfileId()));
	}

	/** SNMP walk of the host (/doSNMPWalkOnHost) with its working SNMP credential. */
	private static ProbeResponse runSnmpWalk(Probe probe, Map<String, String> probeParameters, String host) {
		Credential credential = CredentialUtils.getCredential(probe.getPreferredCredentialId());
		// The preferred credential is used only when it is SNMP or SNMP v3.
		if (credential == null || (credential.getCredentialType() != CredentialTypes.SNMP && credential.getCredentialType() != CredentialTypes.SNMP_V_3)) {
			credential = SNMPUtils.getSNMPCredentialForHost(host);
		}
		if (credential == null) {
			return sendToServer(response(probe, false, ProbeErrorCodes.INVALID_CREDENTIAL, "No SNMP credential works for host " + host, "", host, null));
		}
		// A missing, blank or non-numeric "port" gives the default port.
		int port = intParameter(probeParameters, "port", ClientConstants.NETWORK_DEVICES_PORT_USERDEFINED);
		try {
			JSONObject walk = new SNMPHostWalk(host, port, probeParameters.get("snmpVersion"), credential).doSnmpBulkWalk();
			return sendToServer(response(probe, true, ProbeErrorCodes.SUCCESS, PROBE_EXECUTED_SUCCESSFULLY, walk.toString(), host, credential.getCredentialProfileId()));
		} catch (Exception e) {
			logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
			return sendToServer(response(probe, false, ProbeErrorCodes.ERROR_EXECUTING_PROBE, "SNMP walk failed: " + e.getMessage(), "", host, credential.getCredentialProfileId()));
		}
	}

	/** A command run over telnet with the host's working telnet credential. */
	private static ProbeResponse runTelnetProbe(Probe probe, Map<String, String> probeParameters, String host) {
		String command = probeParameters.get("command");
		if (command == null) {
			return sendToServer(invalid(probe, "No command specified", host));
		}
		CommandResult commandResult = TelnetExecuter.executeCommand(host, command, false);
		if (commandResult.getResult()) {
			// The credential id reported is the one associated with the host after the run.
			Credential credential = CredentialUtils.getAssociatedCredential(host);
			return sendToServer(response(probe, true, ProbeErrorCodes.SUCCESS, PROBE_EXECUTED_SUCCESSFULLY, commandResult.getOutput(), host,
					credential == null ? null : credential.getCredentialProfileId()));
		}
		// On failure the command's output becomes the description and the response is empty.
		return sendToServer(response(probe, false, ProbeErrorCodes.ERROR_EXECUTING_PROBE, commandResult.getOutput(), "", host, null));
	}

	/**
	 * Reads the certificate files listed in "files" (comma separated) on the host: over SSH with "command" (its
	 * "#file" replaced by each path) on a Unix host, or through PAExec with "script" ("#file#") when "platform"
	 * is "windows". The response is one entry per file.
	 */
	private static ProbeResponse runCertificateScan(Probe probe, Map<String, String> probeParameters, String host) {
		String files = probeParameters.get("files");
		boolean windows = "windows".equalsIgnoreCase(probeParameters.get("platform"));
		String needed = windows ? "script" : "command";
		if (files == null || files.trim().isEmpty() || probeParameters.get(needed) == null) {
			return sendToServer(invalid(probe, files == null || files.trim().isEmpty() ? "No certificate files specified" : "No " + needed + " specified", host));
		}
		JSONArray results = new JSONArray();
		int read = 0;
		int noCredential = 0;
		for (String fullPath : CertificateScan.getArrayinputFromString(files)) {
			// Empty items, from ",," or a trailing comma, are skipped.
			if (fullPath.isEmpty()) {
				continue;
			}
			// A stop is honoured between files; entries gathered so far are still answered.
			if (Thread.currentThread().isInterrupted()) {
				logger.logInfo(CLASSNAME, probe.getScanId() + " > Certificate scan stopped");
				break;
			}
			JSONObject entry;
			if (windows) {
				entry = CertificateScan.getCertificateNameAndPathSeperatelyFromWindows(fullPath);
				String output = CertificateScan.getCertificateDetailsFromWindows(logger, CLASSNAME, fullPath, probeParameters);
				// scanStatus is text, as in the Unix result: "true" whenever any output came back.
				entry.put("scanStatus", String.valueOf(output != null));
				entry.put("details", output == null ? "" : output);
			} else {
				entry = CertificateScan.getCertificateNameAndPathSeperatelyFromUnix(fullPath);
				// The Unix result's scanStatus, reason and details are added next to file and
				// path.
				JSONObject result = new JSONObject(CertificateScan.getCertificateDetailsFromUnix(logger, CLASSNAME, fullPath, probeParameters, probe));
				for (String key : result.keySet()) {
					entry.put(key, result.get(key));
				}
				if (entry.optString("reason").startsWith("No Credentials Match")) {
					noCredential++;
				}
			}
			if ("true".equals(entry.optString("scanStatus"))) {
				read++;
			}
			results.put(entry);
		}
		Credential credential = CredentialUtils.getAssociatedCredential(host);
		String credentialId = credential == null ? null : credential.getCredentialProfileId();
		// One readable file is enough for success; every entry is returned either way.
		if (read > 0) {
			return sendToServer(response(probe, true, ProbeErrorCodes.SUCCESS, PROBE_EXECUTED_SUCCESSFULLY, results.toString(), host, credentialId));
		}
		// INVALID_CREDENTIAL only when every entry lacked a credential (3 files, 3 without). No
		// entries at all give the generic error.
		if (noCredential > 0 && noCredential == results.length()) {
			return sendToServer(response(probe, false, ProbeErrorCodes.INVALID_CREDENTIAL, "No Credentials Match for host " + host, results.toString(), host, null));
		}
		return sendToServer(response(probe, false, ProbeErrorCodes.ERROR_EXECUTING_PROBE, "No certificate could be read", results.toString(), host, credentialId));
	}

	/**
	 * Host type detection of the hosts in "host" (a range, or host names when isHostNameScan): their ports from
	 * "platformOrderMap" are checked first, then FindHostTypeThread works on each chunk of hosts. Parameters:
	 * platformOrderMap ({"1":{"platformType":..,"port":..},..}), isHostNameScan, isPowerShellScan, scanWithoutPing,
	 * agentInstallCheck, agentsForScan ([{"agentId","host","os","ip"}..]).
	 */
	private static ProbeResponse runHostTypeScan(Probe probe, Map<String, String> probeParameters, String hostInput) {
		String scanId = probe.getScanId();
		boolean isHostNameScan = Boolean.parseBoolean(probeParameters.get("isHostNameScan"));
		boolean isPowerShellScan = Boolean.parseBoolean(probeParameters.get("isPowerShellScan"));
		boolean scanWithoutPing = Boolean.parseBoolean(probeParameters.get("scanWithoutPing"));
		Map<String, Map<String, String>> platformOrderMap = null;
		if (probeParameters.get("platformOrderMap") != null) {
			platformOrderMap = (Map<String, Map<String, String>>) ClientUtils.deserializeJsonToObject(probeParameters.get("platformOrderMap"),
					new TypeToken<Map<String, Map<String, String>>>() { }.getType());
		}
		// Host names keep their order and lose duplicates. The "" left by ",," is removed next.
		Set<String> hosts = isHostNameScan ? new LinkedHashSet<>(Arrays.asList(CertificateScan.getArrayinputFromString(hostInput)))
				: ClientUtils.getIPAddressesFromRange(hostInput);
		hosts.remove("");
		if (hosts.isEmpty()) {
			return sendToServer(invalid(probe, NO_HOST_SPECIFIED, hostInput));
		}
		if (scanId != null) {
			// Removed in finally, so the flag never outlives this scan.
			scanIdPaexecCheckMap.put(scanId, Boolean.parseBoolean(probeParameters.get("agentInstallCheck")));
		}
		if (probeParameters.get("agentsForScan") != null) {
			JSONArray agents = new JSONArray(probeParameters.get("agentsForScan"));
			synchronized (jsonArrayForAgentScan) {
				for (int i = 0; i < agents.length(); i++) {
					jsonArrayForAgentScan.put(agents.get(i));
				}
			}
		}
		JSONArray allHosts = new JSONArray();
		// Hosts without a ping answer are reported as HostDown and never handed to detection.
		if (!scanWithoutPing) {
			for (String down : unreachable(hosts)) {
				hosts.remove(down);
				allHosts.put(new JSONObject().put("host", down).put("hostType", "HostDown").put("probableHostType", "")
						.put("description", "Host did not answer a ping"));
			}
		}
		List<String> threadIds = new ArrayList<>();
		try {
			// The platform ports of all remaining hosts are checked before any detection thread
			// starts.
			if (platformOrderMap != null && !hosts.isEmpty()) {
				HostTypeDetection.scanHosts(hosts, HostTypeDetection.getPortsFromPlatformPort(platformOrderMap), scanId);
			}
			List<String> hostList = new ArrayList<>(hosts);
			List<FindHostTypeThread> threads = new ArrayList<>();
			for (int from = 0; from < hostList.size(); from += HOSTS_PER_THREAD) {
				String threadId = ClientUtils.generateNewUUID();
				threadIds.add(threadId);
				// The result map is registered before its thread starts, so the thread can write
				// into it at once.
				Client.getThreadToHostResultMap().put(threadId, new ConcurrentHashMap<>());
				FindHostTypeThread thread = new FindHostTypeThread(new ArrayList<>(hostList.subList(from, Math.min(from + HOSTS_PER_THREAD, hostList.size()))),
						platformOrderMap, scanId, threadId, isHostNameScan, isPowerShellScan, scanWithoutPing);
				threads.add(thread);
				thread.start();
			}
			// After an interrupted wait, the results gathered so far are still collected and sent.
			waitFor(threads);
			for (String threadId : threadIds) {
				for (JSONObject hostJSON : Client.getThreadToHostResultMap().get(threadId).values()) {
					allHosts.put(hostJSON);
				}
			}
		} finally {
			// Cleans the shared maps even when detection throws.
			threadIds.forEach(Client.getThreadToHostResultMap()::remove);
			ProbeServices.removePortMap(scanId);
			if (scanId != null) {
				scanIdPaexecCheckMap.remove(scanId);
			}
		}
		logger.logInfo(CLASSNAME, scanId + " > Host types: " + allHosts);
		// Success even when hosts are down. The response's host is the original input.
		return sendToServer(response(probe, true, ProbeErrorCodes.SUCCESS, PROBE_EXECUTED_SUCCESSFULLY, allHosts.toString(), hostInput, null));
	}

	/** The hosts that answer no ping (ICMP echo, or TCP echo where ICMP is not allowed) within PING_TIMEOUT ms. */
	private static Set<String> unreachable(Set<String> hosts) {
		Set<String> down = ConcurrentHashMap.newKeySet();
		// hosts is never empty here, so the pool has at least one thread.
		ExecutorService pinger = Executors.newFixedThreadPool(Math.min(PING_THREADS, hosts.size()));
		for (String host : hosts) {
			pinger.submit(() -> {
				try {
					if (!InetAddress.getByName(host).isReachable(PING_TIMEOUT)) {
						down.add(host);
					}
				} catch (UnknownHostException e) {
					// An unresolved name is not counted as down; detection decides about it.
					logger.logInfo(CLASSNAME, "Could not resolve " + host + ", left to host type detection");
				} catch (IOException e) {
					down.add(host);
				}
			});
		}
		pinger.shutdown();
		try {
			// Pings run in rounds of PING_THREADS. 70 hosts give 3 rounds, so the wait is 3 × 3000
			// + 5000 = 14000 ms. Hosts still unanswered then are not in the set.
			long rounds = (hosts.size() + PING_THREADS - 1) / PING_THREADS;
			pinger.awaitTermination(rounds * PING_TIMEOUT + 5000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			pinger.shutdownNow();
			Thread.currentThread().interrupt();
		}
		return down;
	}

	/** Waits for the threads; when this probe is stopped, stops them too. */
	private static void waitFor(List<? extends Thread> threads) {
		for (Thread thread : threads) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				logger.logInfo(CLASSNAME, "Stopping the host type threads");
				// Interrupts all detection threads, then keeps the interrupt flag for the caller.
				threads.forEach(Thread::interrupt);
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/** Kubernetes cluster inventory through its API with the first Kubernetes credential that works. */
	private static ProbeResponse runKubernetesProbe(Probe probe, String host) {
		KubernetesUtils kubernetesUtils = new KubernetesUtils();
		JSONObject found = kubernetesUtils.getKubernetesCredentialByHost(host);
		// Anything other than a Credential under CREDENTIAL means none worked. The PROBE_RESPONSE
		// text is then sent as the description.
		if (found.get(KubernetesUtils.CREDENTIAL) instanceof Credential credential) {
			String inventory = kubernetesUtils.getKubernetesOutput(credential, host);
			CredentialUtils.associateCredentialWithHost(host, credential.getCredentialProfileId());
			return sendToServer(response(probe, true, ProbeErrorCodes.SUCCESS, PROBE_EXECUTED_SUCCESSFULLY, inventory, host, credential.getCredentialProfileId()));
		}
		return sendToServer(response(probe, false, ProbeErrorCodes.INVALID_CREDENTIAL, String.valueOf(found.get(KubernetesUtils.PROBE_RESPONSE)), "", host, null));
	}

	/** A query ("query", on "database") on the SQL Server of the host ("port", default 1433). */
	private static ProbeResponse runSqlServerProbe(Probe probe, Map<String, String> probeParameters, String host) {
		String query = probeParameters.get("query");
		if (query == null) {
			return sendToServer(invalid(probe, "No query specified", host));
		}
		int port = intParameter(probeParameters, "port", DEFAULT_SQL_SERVER_PORT);
		// The preferred credential is used only when it is a SQL Server credential.
		Credential credential = CredentialUtils.getCredential(probe.getPreferredCredentialId());
		if (credential == null || credential.getCredentialType() != CredentialTypes.SQL_SERVER) {
			credential = MsSqlUtils.getMsSqlWorkingCredenttial(host, port);
		}
		if (credential == null) {
			return sendToServer(response(probe, false, ProbeErrorCodes.INVALID_CREDENTIAL, "No SQL Server credential works for host " + host, "", host, null));
		}
		// An "instanceName" parameter, even an empty one, wins over the credential's. An empty
		// name is filled from the server's name.
		String instanceName = probeParameters.getOrDefault("instanceName", credential.getInstanceName());
		MsSqlResult result = MsSqlUtils.runMsSqlQuery(host, port, credential.getUserName(), credential.getPassword(), probeParameters.get("database"), query,
				credential.isSqlserverWindowsAuthentication(), instanceName, true);
		if (result.isStatus()) {
			// The output holds the rows, then one object with the port and asset name.
			return sendToServer(response(probe, true, ProbeErrorCodes.SUCCESS, PROBE_EXECUTED_SUCCESSFULLY, result.getOutput().toString(), host, credential.getCredentialProfileId()));
		}
		return sendToServer(response(probe, false, ProbeErrorCodes.ERROR_EXECUTING_PROBE, result.getDescription(), "", host, credential.getCredentialProfileId()));
	}

	/** Whether the exec and shell channels of SSH work on the host (SSHExecHangDetector). */
	private static ProbeResponse runSshHangTest(Probe probe, String host) {
		TestResult result = SSHExecHangDetector.testDevice(host);
		JSONObject json = new JSONObject();
		json.put("hostname", result.hostname);
		json.put("connected", result.connected);
		json.put("error", result.error == null ? "" : result.error);
		json.put("shellWorks", result.shellWorks);
		json.put("shellTime", result.shellTime);
		json.put("execHangs", result.execHangs);
		json.put("execTime", result.execTime);
		if (result.connected) {
			Credential credential = CredentialUtils.getAssociatedCredential(host);
			return sendToServer(response(probe, true, ProbeErrorCodes.SUCCESS, PROBE_EXECUTED_SUCCESSFULLY, json.toString(), host,
					credential == null ? null : credential.getCredentialProfileId()));
		}
		// Only the error text "Session is empty" counts as a credential problem.
		ProbeErrorCodes errorCode = "Session is empty".equals(result.error) ? ProbeErrorCodes.INVALID_CREDENTIAL : ProbeErrorCodes.ERROR_EXECUTING_PROBE;
		return sendToServer(response(probe, false, errorCode, "Could not open SSH sessions to " + host + (result.error == null ? "" : ": " + result.error), json.toString(), host, null));
	}

	/** Queues the request for the agent named by "agentID" ("agentIP", "extraParameters"); it gets it at its next heartbeat. */
	private static ProbeResponse queueAgentRequest(Probe probe, Map<String, String> probeParameters, String requestType) {
		String agentId = probeParameters.get("agentID");
		String agentIp = probeParameters.get("agentIP");
		if (agentId == null || agentId.trim().isEmpty()) {
			return sendToServer(invalid(probe, "No agent specified", agentIp));
		}
		// Each request gets a new UUID, so repeated probes queue separate requests.
		Agent.addRequestForAgent(agentId, new AgentRequest(ClientUtils.generateNewUUID(), agentIp, requestType, probeParameters.get("extraParameters")));
		logger.logInfo(CLASSNAME, requestType + " request queued for agent " + agentId + " (" + agentIp + ")");
		return sendToServer(response(probe, true, ProbeErrorCodes.SUCCESS, requestType + " request sent to agent " + agentId, "", agentIp, null));
	}

	// ---------------------------------------------------------------- helpers

	/** The preferred or associated credential of the type, then the active ones of that type for the host. */
	private static List<Credential> credentialsOfType(String host, CredentialTypes type) {
		// The associated credential comes first, then the typed credentials for the host.
		// Duplicates by profile id are dropped.
		List<Credential> candidates = new ArrayList<>();
		Credential associated = CredentialUtils.getAssociatedCredential(host);
		if (associated != null && associated.getCredentialType() == type) {
			candidates.add(associated);
		}
		for (Credential credential : CredentialUtils.getCredentialBasedOnTypeAndIp(type.toString(), host)) {
			if (candidates.stream().noneMatch(c -> c.getCredentialProfileId().equals(credential.getCredentialProfileId()))) {
				candidates.add(credential);
			}
		}
		return candidates;
	}

	private static ProbeResponse commandResponse(Probe probe, String host, Credential credential, CommandResult commandResult) {
		// A null output is sent as "".
		String output = commandResult.getOutput() == null ? "" : commandResult.getOutput();
		if (commandResult.getResult()) {
			return response(probe, true, ProbeErrorCodes.SUCCESS, PROBE_EXECUTED_SUCCESSFULLY, output, host, credential.getCredentialProfileId());
		}
		return response(probe, false, ProbeErrorCodes.ERROR_EXECUTING_PROBE, "Error executing probe, exit code = " + commandResult.getExitCode() + " : "
				+ WindowsUtils.getDescriptionFromCommandExitCode(String.valueOf(commandResult.getExitCode())), output, host, credential.getCredentialProfileId());
	}

	private static boolean isWorking(CredentialResponse credentialResponse) {
		return credentialResponse != null && Boolean.TRUE.equals(credentialResponse.getStatus()) && credentialResponse.getCredential() != null;
	}

	private static String noCredentialText(String host, CredentialResponse credentialResponse) {
		String reason = credentialResponse == null ? null : credentialResponse.getResponse();
		return "No credentials working for host " + host + (reason == null || reason.isEmpty() ? "" : ": " + reason);
	}

	/** single quoted PowerShell literal: taken verbatim */
	private static String powerShellLiteral(String value) {
		// Inside single quotes only the quote is special, and doubling escapes it: it's becomes
		// 'it''s'. PowerShell also takes the typographic single quotes as quotes, so they are
		// doubled too. A null value becomes the literal 'null'.
		return "'" + String.valueOf(value).replaceAll("(['\u2018\u2019\u201A\u201B])", "$1$1") + "'";
	}

	private static String tempFolder() {
		File folder = new File(System.getProperty("user.dir") + File.separator + "temp");
		if (!folder.exists()) {
			// mkdirs also creates missing parent folders.
			folder.mkdirs();
		}
		return folder.getPath();
	}

	private static int intParameter(Map<String, String> probeParameters, String name, int defaultValue) {
		String value = probeParameters.get(name);
		try {
			// " 1434 " gives 1434. "abc" or blank gives the default.
			return value == null || value.trim().isEmpty() ? defaultValue : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private static String host(Probe probe) {
		return probe.getParameters() == null ? null : probe.getParameters().get("host");
	}

	private static ProbeResponse invalid(Probe probe, String description, String host) {
		return response(probe, false, ProbeErrorCodes.INVALID_PROBE, description, "", host, null);
	}

	private static ProbeResponse response(Probe probe, boolean status, ProbeErrorCodes errorCode, String description, String output,
			String host, String credentialProfileId) {
		return new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), status, errorCode, description,
				output == null ? null : new StringBuilder(output), probe.getProbeType(), ClientUtils.getSessionId(), host, credentialProfileId, probe.getRequestId());
	}

	/**
	 * Logs, sends, and returns the same response so callers can return it directly.
	 */
	private static ProbeResponse sendToServer(ProbeResponse probeResponse) {
		logger.logInfo(CLASSNAME, "Sending probe response to server, status = " + probeResponse.isStatus() + ", " + probeResponse.getDescription());
		ClientUtils.sendProbeResponseToServer(ClientUtils.getSessionId(), probeResponse);
		return probeResponse;
	}
}
