package com.sydanor.discoveryagentclient;

import java.util.Map;

/**
 * Constants shared by the discovery client: credential, probe and error kinds, ports that host type detection
 * settles on, and the PAExec error descriptions.
 */
public class ClientConstants {

	/**
	 * Holds only constants and is never instantiated.
	 */
	private ClientConstants() {
	}

	/**
	 * "\r\n" on Windows and "\n" elsewhere, so text built with it differs by platform.
	 */
	public static final String NEW_LINE = System.lineSeparator();

	/** message type of EM's answer to /getPaexecConfiguration */
	public static final String SEND_PAEXEC_CONFIGURATION = "/getPaexecConfiguration";

	/** SNMP port of network devices; host type detection sets the one that answered */
	public static int NETWORK_DEVICES_PORT_USERDEFINED = 161;
	/** Windows port; host type detection sets the one that worked */
	public static int WINDOWS_HOST_PORT_USERDEFINED = 5985;
	/** PowerShell remoting port; host type detection sets the one that worked */
	public static int WINDOWS_HOST_POWERSHELL_REMOTING_PORT_USERDEFINED = 5985;

	/** enterprise numbers (sysObjectID 1.3.6.1.4.1.&lt;n&gt;) of Unix/Linux SNMP agents: net-snmp, UCD-SNMP, Sun */
	public static final String[] SNMP_ENTERPRISE_ID_UNIX = { "8072", "2021", "42" };
	/** enterprise number of Microsoft's SNMP agent */
	public static final String[] SNMP_ENTERPRISE_ID_WINDOWS = { "311" };

	/** PAExec exit codes and Windows system error codes to the text reported to EM */
	public static final Map<String, String> PA_EXEC_ERROR_CODES = Map.ofEntries(
			Map.entry("GENERIC", "Error running command on the remote host"),
			Map.entry("-1", "PAExec internal error"),
			Map.entry("-2", "PAExec command line error"),
			Map.entry("-3", "Failed to launch the application (locally)"),
			Map.entry("-4", "Failed to copy PAExec to the remote host"),
			Map.entry("-5", "Connection to the remote host timed out"),
			Map.entry("-6", "PAExec service could not be installed on the remote host"),
			Map.entry("-7", "Failed to communicate with the remote PAExec service"),
			Map.entry("-8", "Failed to copy the application to the remote host"),
			Map.entry("-9", "Failed to launch the application (remotely)"),
			Map.entry("-10", "Application was terminated after its timeout expired"),
			Map.entry("-11", "Forcibly stopped"),
			Map.entry("5", "Access is denied"),
			Map.entry("53", "The network path was not found"),
			Map.entry("67", "The network name cannot be found"),
			Map.entry("86", "The specified network password is not correct"),
			Map.entry("1219", "Multiple connections to the host by the same user are not allowed"),
			Map.entry("1311", "There are currently no logon servers available"),
			Map.entry("1326", "Logon failure: unknown user name or bad password"),
			Map.entry("1327", "Account restrictions are preventing this user from signing in"),
			Map.entry("1330", "The password of this account has expired"),
			Map.entry("1331", "This user can't sign in because this account is currently disabled"),
			Map.entry("1385", "Logon failure: the user has not been granted the requested logon type"),
			Map.entry("1909", "The referenced account is currently locked out"));

	public enum CredentialTypes {
		WINDOWS, WINDOWS_AD_DOMAIN_CONTROLLER, CYBER_ARK, SSH, VM_WARE, SNMP, SNMP_V_3, SQL_SERVER, HP_MSA, NETAPP,
		NUTANIX, KUBERNETES, INFOBLOX
	}

	/**
	 * Client reports ERROR_EXECUTING_PROBE when no live agent can run a probe.
	 */
	public enum ProbeErrorCodes {
		SUCCESS, INVALID_PROBE, INVALID_CREDENTIAL, ERROR_EXECUTING_PROBE
	}

	/**
	 * Client.sendCommandToHost sends a probe type's name to agents as text, so renaming a constant
	 * changes what agents receive.
	 */
	public enum ProbeTypes {
		SSH, SSH_COMMAND, VM_WARE, SNMP, NATIVE, WINDOWS_COMMAND, WINDOWS_BATCH_SCRIPT, WMI_SCRIPT, WMI_QUERY,
		POWERSHELL_SCRIPT, SNMP_WALK, TELNET, CERTIFICATE_SCAN, HOST_TYPE_SCAN, KUBERNETES, SQL_SERVER, SSH_HANG_TEST,
		REFRESH_DISCOVERY_COMPONENT, SEND_SW_MONITOR_REQUEST, SEND_SW_MONITOR_REQUEST_FOR_PARTICULAR_AGENT,
		SEND_HOTFIX_UPDATE_REQUEST, SEND_MONITOR_PROFILE_REQUEST, RUN_BATCH_SCRIPT_FROM_EM, GET_SPICEWORK_DB,
		UPDATE_CRON_SCHEDULES_IN_AGENT, DELETE_AGENT
	}
}
