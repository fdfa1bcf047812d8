package com.sydanor.discoveryagentclient.windowsFacade;

import com.sydanor.discoveryagentclient.ClientLogger;
import com.sydanor.discoveryagentclient.CredentialResponse;

/**
 * Finds the credential that works on a Windows host over PowerShell remoting (WinRM), trying the credentials in
 * the same order as {@link WindowsAdapter} does over PAExec (see {@link PowerShellCredentialCheck}).
 */
public class PowerShellWindowsAdapter {

	private static final String CLASSNAME = "PowerShellWindowsAdapter";
	private static final ClientLogger logger = ClientLogger.getLogger();

	private PowerShellWindowsAdapter() {
	}

	/**
	 * The working credential for the host, associated with it; with a null domain the host's domain is looked up.
	 */
	public static CredentialResponse getWorkingCredentialForWindowsMachine(String host, String domain) {
		logger.logInfo(CLASSNAME, "Finding a PowerShell remoting credential for host " + host);
		CredentialResponse credentialResponse = PowerShellCredentialCheck.CheckCredetialUsingPSRemoting(host, domain, true);
		logger.logInfo(CLASSNAME, "PowerShell remoting credential for host " + host + " : "
				+ (Boolean.TRUE.equals(credentialResponse.getStatus()) ? "found" : credentialResponse.getResponse()));
		return credentialResponse;
	}
}
