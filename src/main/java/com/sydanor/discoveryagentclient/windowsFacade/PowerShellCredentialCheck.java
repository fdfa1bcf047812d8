/*
 * Finds a working Windows credential for a host by trying stored credentials one at a time. Each
 * try goes through PowerShell remoting or a remote-execution command, and the credential that
 * works is recorded as the host's associated credential. CheckCredetialUsingPSRemoting sets the
 * order and stops at the first success, and validateCredentialCheckForHostCommand handles each
 * credential's configuration names. executePowershellCommand writes a temporary script, and
 * getCredentialResponse runs it as an instance of this class on a single-thread executor under a
 * time limit; call runs the command and parseOutPut reads the markers the script prints.
 * PowerShell attempts made through getCredentialResponse share a static semaphore, created on
 * first use, that caps how many run at once across threads.
 */
package com.sydanor.discoveryagentclient.windowsFacade;

import com.sydanor.discoveryagentclient.ClientConstants;
import com.sydanor.discoveryagentclient.ClientLogger;
import com.sydanor.discoveryagentclient.ClientUtils;
import com.sydanor.discoveryagentclient.Credential;
import com.sydanor.discoveryagentclient.CredentialResponse;
import com.sydanor.discoveryagentclient.CredentialUtils;
import com.sydanor.discoveryagentclient.ExternalCommandRunnerAgent;
import com.sydanor.discoveryagentclient.cyberark.CyberArkUtils;
import com.sydanor.discoveryagentclient.sshfacade.CommandResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Each instance holds the inputs of one attempt, so getCredentialResponse can submit it to an
 * executor and bound the wait with Future.get. call only forwards these fields to
 * runCommandAndGetCredentialResponse.
 */
public class PowerShellCredentialCheck implements Callable<CredentialResponse> {

	/**
	 * Tag passed with every log line this class writes.
	 */
	private static final String CLASSNAME = "PowerShellCredentialCheck";
	private static final ClientLogger logger = ClientLogger.getLogger();

	// Limits concurrent WinRM connections; created lazily on first use
	private static volatile Semaphore winrmConnectionThrottle = null;
	/**
	 * Monitor held while the throttle semaphore is created, so threads that arrive together on
	 * first use build only one semaphore.
	 */
	private static final Object throttleLock = new Object();
	/**
	 * Inputs of one attempt, set once by the constructor and read by call on the executor thread.
	 * remoteCommand is the full command line to run, and waitTimeoutInSeconds is also the wait
	 * limit given to the command runner.
	 */
	final Credential credential;
	final String host;
	final String remoteCommand;
	final Long waitTimeoutInSeconds;
	final boolean isPowershell;


	/**
	 * Stores the arguments without checks. A null waitTimeoutInSeconds would fail when call
	 * unboxes it to long.
	 */
	public PowerShellCredentialCheck(Credential cred, String host, String remoteCommand, Long waitTimeoutInSeconds,
			boolean isPowershell) {
		this.credential = cred;
		this.host = host;
		this.remoteCommand = remoteCommand;
		this.waitTimeoutInSeconds = waitTimeoutInSeconds;
		this.isPowershell = isPowershell;
	}

	/**
	 * Returns the first response whose status is true, or else a failed response with a null
	 * credential and one message picked from all collected errors. Credentials are tried in this
	 * order: the host's associated credential; the CyberArkUtils check, if set to run at the
	 * start; IP-matching and domain credentials; then, depending on the flags, same-domain,
	 * other-domain and workgroup credentials; finally the CyberArkUtils check, if set to run at
	 * the end. triedCredentials holds profile ids so that a credential is not attempted twice.
	 */
	public static CredentialResponse CheckCredetialUsingPSRemoting(String host, String domain, boolean ispowershell) {
		logger.logInfo(CLASSNAME, "Checking credential for host  " + host + " using PSRemoting");
		// A null domain triggers a lookup on the remote host. If that also gives null, the host is
		// treated as having no known domain (NA below).
		if (domain == null) {
			domain = WindowsUtils.getDomainNameOfRemoteMachine(host);
		}
		// Each errorCollection entry has the form "response|profileId", for example "Access is
		// denied.|42". WindowsAdapter picks one message from these entries when the scan ends.
		ArrayList<String> triedCredentials = new ArrayList<String>();
		ArrayList<String> errorCollection = new ArrayList<String>();
		ArrayList<Credential> lowPrivilegeCredential = new ArrayList<Credential>();

		// These five flags choose which credential groups are tried. NA means no domain was found.
		// DA and DM are a non-workgroup host under the domain setting ALL or MATCHING; WA and WM
		// are a workgroup host under the workgroup setting ALL or MATCHING. Because
		// "NOT_AVAILABLE" is not "WORKGROUP", NA can be true together with DA or DM. Example:
		// domain "workgroup" with workgroup setting "matching" makes only WM true, since both
		// comparisons ignore case.
		boolean NA = null == domain;
		domain = domain == null ? "NOT_AVAILABLE" : domain;

		boolean DA = !domain.equalsIgnoreCase("WORKGROUP")
				&& ("ALL").equalsIgnoreCase(CredentialUtils.WINDOWS_DOMAIN_CREDENTIAL_CONFIGURATION);

		boolean DM = !domain.equalsIgnoreCase("WORKGROUP")
				&& ("MATCHING").equalsIgnoreCase(CredentialUtils.WINDOWS_DOMAIN_CREDENTIAL_CONFIGURATION);

		boolean WA = domain.equalsIgnoreCase("WORKGROUP")
				&& ("ALL").equalsIgnoreCase(CredentialUtils.WINDOWS_WORKGROUP_CREDENTIAL_CONFIGURATION);

		boolean WM = domain.equalsIgnoreCase("WORKGROUP")
				&& ("MATCHING").equalsIgnoreCase(CredentialUtils.WINDOWS_WORKGROUP_CREDENTIAL_CONFIGURATION);

		// First try the credential associated with the host

		Credential credential = CredentialUtils.getAssociatedCredential(host);
		CredentialResponse credentialResponse;

		// Only associations of the WINDOWS, WINDOWS_AD_DOMAIN_CONTROLLER or CYBER_ARK type are
		// checked here. An association of any other type is skipped, and the scan goes straight to
		// the later groups.
		if (credential != null && (credential.getCredentialType().equals(ClientConstants.CredentialTypes.WINDOWS)
				|| credential.getCredentialType().equals(ClientConstants.CredentialTypes.WINDOWS_AD_DOMAIN_CONTROLLER)
				|| credential.getCredentialType().equals(ClientConstants.CredentialTypes.CYBER_ARK))) {
				logger.logInfo(CLASSNAME, "[POWERSHELL SCAN] Step 1: Checking associated credential for host: " + host);
				logger.logInfo(CLASSNAME, "[POWERSHELL SCAN] Found associated credential - ID: " + credential.getCredentialProfileId()
						+ ", Name: " + credential.getName() + ", Type: " + credential.getCredentialType());
			// The associated credential has its own time limit, read from
			// credentialTryingTimeForAssociatedInSeconds with a default of 300 seconds. A blank
			// value also falls back to 300.
			String credentialTryingTimeForAssociatedInSeconds = ClientUtils
					.getCommonProperty("credentialTryingTimeForAssociatedInSeconds", "300").trim();
			credentialTryingTimeForAssociatedInSeconds = credentialTryingTimeForAssociatedInSeconds.isEmpty() ? "300"
					: credentialTryingTimeForAssociatedInSeconds;
			logger.logInfo(CLASSNAME, "[POWERSHELL SCAN] Using timeout of " + credentialTryingTimeForAssociatedInSeconds + " seconds for associated credential check on host: " + host);
			// For PowerShell, the configuration name stored for the host is tried first. If it
			// fails, or none is stored (that method then returns a failed response without
			// contacting the host), the credential's own configuration names are tried next.
			if (ispowershell) {
				credentialResponse = checkAssociatedCredentialConfiguration(credential, host,
						credentialTryingTimeForAssociatedInSeconds);
				if (credentialResponse == null || !credentialResponse.getStatus()) {
					credentialResponse = validateCredentialCheckForHostCommand(credential, host,
							credentialTryingTimeForAssociatedInSeconds, true);
				}

			} else {
				credentialResponse = validateCredentialCheckForHostCommand(credential, host,
						credentialTryingTimeForAssociatedInSeconds, false);
			}

			// The id is recorded as tried before the outcome is checked; the timeout branch below
			// takes it back out.
			triedCredentials.add(credentialResponse.getCredential().getCredentialProfileId());
			
			logger.logInfo(CLASSNAME, "[POWERSHELL SCAN] Associated credential check completed for host: " + host + ", Status: " + credentialResponse.getStatus());
			
			if (credentialResponse.getStatus()) {
				logger.logInfo(CLASSNAME, "[POWERSHELL SCAN] SUCCESS - Associated credential " +  credentialResponse.getCredential().getCredentialProfileId() 
						+ " (" + credential.getName() + ") worked for host " + host);
				return credentialResponse;
			} else {
				logger.logInfo(CLASSNAME, "[POWERSHELL SCAN] FAILED - Associated credential " +  credentialResponse.getCredential().getCredentialProfileId() 
						+ " (" + credential.getName() + ") failed for host " + host);
				logger.logInfo(CLASSNAME, "[POWERSHELL SCAN] Failure reason: " + credentialResponse.getResponse());
				
				// Check if this is a timeout/hang error
				// Timeout format: "Could not validate credential within X seconds"
				if (credentialResponse.getResponse().contains("Could not validate credential within")) {
					// Timeouts are not held against the credential, and this includes the throttle
					// message "Could not validate credential within 60 seconds - WinRM throttle
					// limit reached". The id is removed from triedCredentials, so the step 2 loops
					// can try the credential again with their shorter default limit if it appears
					// among the IP or domain matches.
					logger.logInfo(CLASSNAME, "[POWERSHELL SCAN] TIMEOUT detected - Removing credential " + 
							credentialResponse.getCredential().getCredentialProfileId() + 
							" from triedCredentials list to allow retry");
					triedCredentials.remove(credentialResponse.getCredential().getCredentialProfileId());
					
					// Disassociate timed-out credential to allow domain matching to find it
					logger.logInfo(CLASSNAME, "[POWERSHELL SCAN] Disassociating credential " + 
							credentialResponse.getCredential().getCredentialProfileId() + 
							" from host " + host + " to allow domain matching to find it");
					// The association is cleared on both branches. A later scan therefore starts
					// without it unless the credential works again and is re-associated.
					CredentialUtils.disAssociateCredentialWithHost(host);
					
					logger.logInfo(CLASSNAME, "[POWERSHELL SCAN] Credential " + 
							credentialResponse.getCredential().getCredentialProfileId() + 
							" will be retried via domain matching in Step 2");
				} else {
					// Non-timeout failure - disassociate to clean up
					logger.logInfo(CLASSNAME, "[POWERSHELL SCAN] NON-TIMEOUT failure - Disassociating credential " + 
							credentialResponse.getCredential().getCredentialProfileId() + 
							" from host " + host);
					
					// Diagnostic mode: Check actual WinRM configuration on remote host
					String diagnoseModeEnabled = ClientUtils.getCommonProperty("winrmDiagnosticModeEnabled", "false").trim();
					// Optional diagnostic run, switched on by winrmDiagnosticModeEnabled. It only
					// logs the remote WinRM settings, and its exceptions are logged as warnings,
					// so it cannot change the scan result.
					if ("true".equalsIgnoreCase(diagnoseModeEnabled)) {
						logger.logInfo(CLASSNAME, "[WinRM Diagnostics] Running diagnostic check on host " + host + " due to credential failure");
						try {
							String associatedConfigName = CredentialUtils.getAssociatedCredentialConfiguration(host);
							String configResult = checkRemoteWinRMConfig(host, credential, associatedConfigName);
							logger.logInfo(CLASSNAME, "[WinRM Diagnostics] Remote configuration result: " + configResult);
						} catch (Exception e) {
							logger.logWarn(CLASSNAME, "[WinRM Diagnostics] Could not retrieve WinRM config from host " + host + ": " + e.getMessage());
						}
					}
					
					CredentialUtils.disAssociateCredentialWithHost(host);
					
					logger.logInfo(CLASSNAME, "[POWERSHELL SCAN] Credential " + 
							credentialResponse.getCredential().getCredentialProfileId() + 
							" will NOT be retried (non-timeout failure)");
				}
				
				// Added for timeouts and other failures alike, so the final error message can
				// still draw on this attempt.
				errorCollection.add(credentialResponse.getResponse() + "|"
						+ credential.getCredentialProfileId());
			}
		}

		// When CyberArkUtils is set to check at the start, its credentials are tried before any
		// stored Windows credential other than the associated one. The same triedCredentials list
		// goes in. A null or failed result lets the scan continue.
		if (CyberArkUtils.SHOULD_CYBERARK_CREDENTIAL_CHECK && CyberArkUtils.CYBERARK_CREDENTIAL_CHECK_AT_START
				&& !CyberArkUtils.allCyberArkCredentials.isEmpty()) {

			credentialResponse = CyberArkUtils.checkCyberArkCredential(host, "windows", -1, triedCredentials,
					lowPrivilegeCredential, domain);

			if (credentialResponse != null && credentialResponse.getStatus()) {
				return credentialResponse;
			}

		}
		
		// Diagnostic mode: Test actual WinRM configuration that PowerShell uses (after associated credential)
		String diagnoseModeEnabled = ClientUtils.getCommonProperty("winrmDiagnosticModeEnabled", "false").trim();
		// Reached only when no associated credential and no start-of-scan check has succeeded. The
		// credential passed here is the failed associated one, or null if none exists, and any
		// exception is only logged as a warning.
		if ("true".equalsIgnoreCase(diagnoseModeEnabled)) {
			logger.logInfo(CLASSNAME, "[WinRM Diagnostics] Running diagnostic check on host " + host + " due to credential failure");
			try {
				String associatedConfigName = CredentialUtils.getAssociatedCredentialConfiguration(host);
				String configResult = checkRemoteWinRMConfig(host, credential, associatedConfigName);
				logger.logInfo(CLASSNAME, "[WinRM Diagnostics] Remote configuration result: " + configResult);
			} catch (Exception e) {
				logger.logWarn(CLASSNAME, "[WinRM Diagnostics] Could not retrieve WinRM config from host " + host + ": " + e.getMessage());
			}
		}
		
		// Step 2: credentials matching the host IP address, followed by the credentials of the host's domain
		
		logger.logInfo(CLASSNAME, "[POWERSHELL SCAN] Step 2: Checking IP-associated and domain credentials for host: " + host);
		
		// IP-matched WINDOWS credentials come first, and the host's domain credentials are
		// appended after them. The combined list is then reordered by
		// WindowsAdapter.sortCredentials, so the final order is whatever that method returns.
		List<Credential> ipAssociatedCredentials = CredentialUtils.getAllCredentialsMatchingIPAddress(host, ClientConstants.CredentialTypes.WINDOWS);
		logger.logInfo(CLASSNAME, "[POWERSHELL SCAN] Found " + ipAssociatedCredentials.size() + " credentials matching IP address " + host);
		
		List<Credential> domainCredentials = CredentialUtils.getAllCredentialsOfADomain(domain);
		logger.logInfo(CLASSNAME, "[POWERSHELL SCAN] Found " + domainCredentials.size() + " credentials matching domain: " + domain);
		
		ipAssociatedCredentials.addAll(domainCredentials);
		logger.logInfo(CLASSNAME, "[POWERSHELL SCAN] Total credentials to try in Step 2: " + ipAssociatedCredentials.size());
		
		// Sorting is skipped for an empty list; the loop below then does nothing.
		if (!ipAssociatedCredentials.isEmpty()) {
			ipAssociatedCredentials = WindowsAdapter.sortCredentials(ipAssociatedCredentials);
		}
		
		for (Credential ipAssociatedCredential : ipAssociatedCredentials) {
			// Domain lists can hold other credential types, and only Windows and domain-controller
			// types are attempted here. A credential that appears in both the IP and domain lists
			// is attempted once, because its second occurrence is already in triedCredentials.
			if (!(ipAssociatedCredential.getCredentialType().equals(ClientConstants.CredentialTypes.WINDOWS)
					|| ipAssociatedCredential.getCredentialType().equals(ClientConstants.CredentialTypes.WINDOWS_AD_DOMAIN_CONTROLLER))) {
				logger.logInfo(CLASSNAME, "[POWERSHELL SCAN] Skipping credential " + ipAssociatedCredential.getCredentialProfileId() 
						+ " - wrong type: " + ipAssociatedCredential.getCredentialType());
				continue;
			}
			if (triedCredentials.contains(ipAssociatedCredential.getCredentialProfileId())) {
				logger.logInfo(CLASSNAME, "[POWERSHELL SCAN] Skipping credential " + ipAssociatedCredential.getCredentialProfileId() 
						+ " (" + ipAssociatedCredential.getName() + ") - already tried");
				continue;
			}
			
			logger.logInfo(CLASSNAME, "[POWERSHELL SCAN] Trying credential " + ipAssociatedCredential.getCredentialProfileId() 
					+ " (" + ipAssociatedCredential.getName() + ") for host: " + host);
			
			// A null time limit makes getCredentialResponse use credentialTryingTimeInSeconds
			// (default 60) instead of the longer associated-credential limit.
			credentialResponse = validateCredentialCheckForHostCommand(ipAssociatedCredential, host, null,
					ispowershell);
			triedCredentials.add(credentialResponse.getCredential().getCredentialProfileId());
			
			logger.logInfo(CLASSNAME, "[POWERSHELL SCAN] Credential " + ipAssociatedCredential.getCredentialProfileId() 
					+ " check completed for host: " + host + ", Status: " + credentialResponse.getStatus());
			
			if (credentialResponse.getStatus()) {
				logger.logInfo(CLASSNAME, "[POWERSHELL SCAN] SUCCESS - Credential " +  credentialResponse.getCredential().getCredentialProfileId() 
						+ " (" + ipAssociatedCredential.getName() + ") worked for host " + host);
				logger.logInfo(CLASSNAME, "[POWERSHELL SCAN] Associating credential " +  credentialResponse.getCredential().getCredentialProfileId() 
						+ " with host " + host);
				// Saving the association makes this credential the one step 1 tries first on the
				// next scan of this host.
				CredentialUtils.associateCredentialWithHost(host, ipAssociatedCredential.getCredentialProfileId());
				return credentialResponse;
			} else {
				logger.logInfo(CLASSNAME, "[POWERSHELL SCAN] FAILED - Credential " +  ipAssociatedCredential.getCredentialProfileId() 
						+ " (" + ipAssociatedCredential.getName() + ") failed for host " + host + ", Reason: " + credentialResponse.getResponse());
				errorCollection.add(credentialResponse.getResponse() + "|"
						+ ipAssociatedCredential.getCredentialProfileId());
			}
		}

		// Workgroup host with MATCHING configuration: no further credentials are tried
		if (WM) {
			// A workgroup host under MATCHING stops after the IP and domain matches. The later
			// groups and the end-of-scan CyberArkUtils check are skipped.
			String errorForWM = WindowsAdapter.getUsefulErrorMessageFromListOfMessage(errorCollection);
			logger.logInfo(CLASSNAME, "Host : " + host + ", Domain : " + domain + ", User Configuration : " + "MATCHING");
			logger.logInfo(CLASSNAME, errorForWM + " " + host);

			return new CredentialResponse(null, errorForWM, false);
		}

		// Counts same-domain credentials that were attempted and failed. Credentials skipped as
		// already tried are not counted.
		int domainMappedCredentialsNumber = 0;

		// Try all credentials of the host's domain
		if (DM || DA || WA || NA) {
			// Re-reads the host's domain credentials without the type filter used in step 2. Ids
			// already attempted are skipped, so only credentials not yet in triedCredentials, such
			// as ones of a type step 2 passed over, are attempted here.
			List<Credential> sameDomainCredentials = CredentialUtils.getAllCredentialsOfADomain(domain);
			if (!sameDomainCredentials.isEmpty()) {
				sameDomainCredentials = WindowsAdapter.sortCredentials(sameDomainCredentials);
			}

			for (Credential sameDomainCredential : sameDomainCredentials) {
				if (triedCredentials.contains(sameDomainCredential.getCredentialProfileId())) {
					continue;
				}
				credentialResponse = validateCredentialCheckForHostCommand(sameDomainCredential, host, null,
						ispowershell);
				triedCredentials.add(credentialResponse.getCredential().getCredentialProfileId());
				if (credentialResponse.getStatus()) {
					logger.logInfo(CLASSNAME, "Credential " +  credentialResponse.getCredential().getCredentialProfileId() + " worked for host " + host);
					CredentialUtils.associateCredentialWithHost(host, sameDomainCredential.getCredentialProfileId());
					return credentialResponse;
				} else {
					errorCollection.add(credentialResponse.getResponse() + "|"
							+ sameDomainCredential.getCredentialProfileId());
				}

				domainMappedCredentialsNumber++;
			}

		}

		// now try with all credential of another Domain
		if (DA || WA || NA) {
			// Under an ALL setting or with an unknown domain, credentials of every other domain
			// are tried next, then workgroup credentials. A MATCHING setting stops before both
			// groups.
			List<Credential> otherDomainCredentials = CredentialUtils.getAllCredentialsOfAnotherDomain(domain);
			if (!otherDomainCredentials.isEmpty()) {
				otherDomainCredentials = WindowsAdapter.sortCredentials(otherDomainCredentials);
			}
			for (Credential otherDomainCredential : otherDomainCredentials) {
				if (triedCredentials.contains(otherDomainCredential.getCredentialProfileId())) {
					continue;
				}
				credentialResponse = validateCredentialCheckForHostCommand(otherDomainCredential, host, null,
						ispowershell);

				triedCredentials.add(credentialResponse.getCredential().getCredentialProfileId());

				if (credentialResponse.getStatus()) {
					logger.logInfo(CLASSNAME, "Credential " +  credentialResponse.getCredential().getCredentialProfileId() + " worked for host " + host);
					CredentialUtils.associateCredentialWithHost(host, otherDomainCredential.getCredentialProfileId());
					return credentialResponse;
				} else {
					errorCollection.add(credentialResponse.getResponse() + "|"
							+ otherDomainCredential.getCredentialProfileId());
				}
			}
		}

		if (DA || WA || NA) {
			List<Credential> workgroupCredentials = CredentialUtils.getAllWorkgroupCredentials();
			if (!workgroupCredentials.isEmpty()) {
				workgroupCredentials = WindowsAdapter.sortCredentials(workgroupCredentials);
			}
			// now try with all workgroup credential
			for (Credential workgroupCredential : workgroupCredentials) {
				if (triedCredentials.contains(workgroupCredential.getCredentialProfileId())) {
					continue;
				}
				// now the order is already defined so we need to connect host with first
				// working credential
				credentialResponse = validateCredentialCheckForHostCommand(workgroupCredential, host, null,
						ispowershell);

				triedCredentials.add(credentialResponse.getCredential().getCredentialProfileId());

				if (credentialResponse.getStatus()) {
					logger.logInfo(CLASSNAME, "Credential " +  credentialResponse.getCredential().getCredentialProfileId() + " worked for host " + host);
					CredentialUtils.associateCredentialWithHost(host, workgroupCredential.getCredentialProfileId());
					return credentialResponse;
				} else {
					errorCollection.add(credentialResponse.getResponse() + "|"
							+ workgroupCredential.getCredentialProfileId());
				}
			}
		}

		// CyberArk credentials, when they were not checked at the start

		if (CyberArkUtils.SHOULD_CYBERARK_CREDENTIAL_CHECK && !CyberArkUtils.CYBERARK_CREDENTIAL_CHECK_AT_START
				&& !CyberArkUtils.allCyberArkCredentials.isEmpty()) {

			// Runs only when CyberArkUtils checks are enabled but not set to run at the start. Its
			// credentials are therefore tried once per scan, either before step 2 or here.
			credentialResponse = CyberArkUtils.checkCyberArkCredential(host, "windows", -1, triedCredentials,
					lowPrivilegeCredential, domain);

			if (credentialResponse != null && credentialResponse.getStatus()) {
				return credentialResponse;
			}

		}

		// The three failure returns differ only in their log text. Each returns a failed response
		// with a null credential and the message WindowsAdapter picks from errorCollection, which
		// is empty if no credential was attempted.
		if (DM) {
			String errorForDM = WindowsAdapter.getUsefulErrorMessageFromListOfMessage(errorCollection);
			logger.logInfo(CLASSNAME, "Host : " + host + ", Domain : " + domain + ", User Configuration : " + "MATCHING");
			logger.logInfo(CLASSNAME, errorForDM + " " + host);

			return new CredentialResponse(null, errorForDM, false);
		}
		
		
		if (NA) {
			String errorForNA = WindowsAdapter.getUsefulErrorMessageFromListOfMessage(errorCollection);
			logger.logInfo(CLASSNAME, "Host : " + host + ", Domain : " + domain + ", User Configuration : " + "ALL");
			logger.logInfo(CLASSNAME, errorForNA + " " + host);

			return new CredentialResponse(null, errorForNA, false);
		}

		String returnErrorMsg = WindowsAdapter.getUsefulErrorMessageFromListOfMessage(errorCollection);
		logger.logInfo(CLASSNAME, "Host : " + host + ", Domain : " + domain + ", User Configuration : " + "ALL");
		logger.logInfo(CLASSNAME, returnErrorMsg + " " + host);
		return new CredentialResponse(null, returnErrorMsg, false);

	}

	/**
	 * Lazy initialization of WinRM connection throttle (thread-safe)
	 */
	private static void initializeWinRMThrottle() {
		// Double-checked locking. The volatile field makes the semaphore visible to other threads
		// once it is assigned. The second null check inside the lock stops two threads that both
		// saw null from each creating a semaphore.
		if (winrmConnectionThrottle == null) {
			synchronized (throttleLock) {
				if (winrmConnectionThrottle == null) {
					// The limit comes from winrmThrottleLimit, default 100, and any value that is
					// not a number also falls back to 100. It is read only once, so later changes
					// to the property are not picked up. A value of 0 would make every PowerShell
					// attempt wait 60 seconds and then fail with the throttle message.
					String throttleLimitStr = ClientUtils.getCommonProperty("winrmThrottleLimit", "100").trim();
					int throttleLimit;
					try {
						throttleLimit = Integer.parseInt(throttleLimitStr);
					} catch (NumberFormatException e) {
						logger.logWarn(CLASSNAME, "[WinRM Throttle] Invalid winrmThrottleLimit value: " + throttleLimitStr + ", using default 100");
						throttleLimit = 100;
					}
					winrmConnectionThrottle = new Semaphore(throttleLimit);
					logger.logInfo(CLASSNAME, "[WinRM Throttle] Initialized with limit: " + throttleLimit + " concurrent connections");
				}
			}
		}
	}

	/**
	 * Tries the configuration name stored for the host after an earlier success. With no stored
	 * name it returns a failed response with an empty message without contacting the host. A
	 * failed attempt deletes the stored name, so the next scan does not reuse it.
	 */
	private static CredentialResponse checkAssociatedCredentialConfiguration(Credential credential, String host,
			String credentialTryingTimeInSecondsString) {
		CredentialResponse credentialResponse = new CredentialResponse(credential, "", false);
		String userName = getUserName(credential);
		String associatedConfigurationName = CredentialUtils.getAssociatedCredentialConfiguration(host);

		if (associatedConfigurationName != null && !associatedConfigurationName.isEmpty()) {
			credentialResponse = executePowershellCommand(credential, host, userName,
					credentialTryingTimeInSecondsString, associatedConfigurationName);

			if (credentialResponse == null || !credentialResponse.getStatus()) {
				logger.logInfo(CLASSNAME,
						"[isPowershell : " + true + "]" + "[Cred : " + credential.getName() + "] "
								+ "Associated Cred Config did not work " + associatedConfigurationName);
				CredentialUtils.credentialConfiguration("remove", host, null);
			} else {
				logger.logInfo(CLASSNAME,
						"[isPowershell : " + true + "]" + "[Cred : " + credential.getName() + "] "
								+ "Associated Cred Config worked " + associatedConfigurationName);
			}

		}

		return credentialResponse;
	}

	/**
	 * Returns the result of one credential on one host. For PowerShell, the credential's
	 * comma-separated configuration names are tried in order, and the first one that works is
	 * stored for the host. A null time limit means getCredentialResponse applies its default.
	 */
	public static CredentialResponse validateCredentialCheckForHostCommand(Credential credential, String host,
			String credentialTryingTimeInSecondsString, boolean isPowershell) {
		CredentialResponse credentialResponse = new CredentialResponse(credential, "", false);

		String userName = getUserName(credential);

		if (isPowershell) {
			// The literal text "null" is treated like a missing value, and so is a blank string.
			if (credential.getCredConfiguration() != null && !credential.getCredConfiguration().trim().isEmpty()
					&& !credential.getCredConfiguration().equals("null")) {

				logger.logInfo(CLASSNAME,
						"[isPowershell : " + true + "]" + "[Cred : " + credential.getName() + "] "
								+ "Windows Credential Configuration : " + "[" + credential.getCredConfiguration()
								+ "]");
				// Example: "Admin, Custom" gives two attempts, first "Admin" and then "Custom",
				// with the spaces trimmed away.
				String[] credConfiguration = credential.getCredConfiguration().split(",");
				for (String configurationName : credConfiguration) {
					configurationName = configurationName.trim();
					logger.logInfo(CLASSNAME,
							"[isPowershell : " + true + "]" + "[Cred : " + credential.getName() + "] "
									+ "Trying with " + "Configuration Name : " + configurationName);

					credentialResponse = executePowershellCommand(credential, host, userName,
							credentialTryingTimeInSecondsString, configurationName);

					if (credentialResponse != null && credentialResponse.getStatus()) {
						logger.logInfo(CLASSNAME,
								"[isPowershell : " + true + "]" + "[Cred : " + credential.getName() + "] "
										+ "Windows Credential Configuration : " + "[" + configurationName + "]"
										+ "[Status : " + "True" + "]");
						// Storing the working name lets checkAssociatedCredentialConfiguration try
						// it directly on the next scan.
						CredentialUtils.credentialConfiguration("add", host, configurationName);

						return credentialResponse;
					}
				}

				logger.logInfo(CLASSNAME,
						"[isPowershell : " + true + "]" + "[Cred : " + credential.getName() + "] "
								+ "None of the Configuration Name specified in Credential worked");
				// Once every name has failed, the message of the last attempt is kept in a new
				// response with status false. requireNonNull throws if executePowershellCommand
				// returned null.
				credentialResponse = new CredentialResponse(credential,
						Objects.requireNonNull(credentialResponse).getResponse(), false);
			} else {
				logger.logInfo(CLASSNAME, "[isPowershell : " + true + "]" + "[Cred : " + credential.getName() + "] "
						+ "Windows Credential Configuration Value not available");
				// With no names, a single attempt runs against the default endpoint, and nothing
				// is stored for the host.
				credentialResponse = executePowershellCommand(credential, host, userName,
						credentialTryingTimeInSecondsString, null);
			}
		} else {
			logger.logInfo(CLASSNAME,
					"[isPowershell : " + false + "] " + "Windows Credential Configuration : " + "["
							+ credential.getCredConfiguration() + "]");
			// The command's output is never read. Success is judged only by the exit code in
			// runCommandAndGetCredentialResponse, and this path takes no throttle permit.
			String CommandToRun = "netstat -bno";
			credentialResponse = getCredentialResponse(credential, host, credentialTryingTimeInSecondsString, false,
					CommandToRun);
		}

		return credentialResponse;
	}

	private static String getUserName(Credential credential) {
		String userName;
		if (credential.isWorkgroup()) {
			userName = credential.getUserName();
		} else {
			userName = credential.getDomainName() != null && !credential.getDomainName().isEmpty()
					? credential.getDomainName() + "\\" + credential.getUserName()
					: credential.getUserName();
		}
		logger.logInfo(CLASSNAME, "Checking Credential [" + credential.getName() + "] " + "User name " + userName);
		return userName;
	}

	// Single-quoted PowerShell literal, so quotes and '$' in the value are taken verbatim
	private static String toPowerShellLiteral(String value) {
		// The "$1$1" replacement doubles every single quote, including the typographic forms
		// PowerShell also treats as quotes, so O'Brien becomes 'O''Brien'. A null value becomes
		// the text null through String.valueOf.
		return "'" + String.valueOf(value).replaceAll("(['\u2018\u2019\u201A\u201B])", "$1$1") + "'";
	}

	/**
	 * Builds a script that connects to the host with the credential, runs net session there, and
	 * prints one line that parseOutPut can read.
	 */
	private static StringBuilder generateScript(String host, String userName, String password,
			String configurationName, Long timeoutInSeconds) {
		StringBuilder sb_Script = new StringBuilder();

	    sb_Script.append("$username = " + toPowerShellLiteral(userName));
	    sb_Script.append(System.lineSeparator());
	    sb_Script.append("$password = ConvertTo-SecureString " + toPowerShellLiteral(password) + " -AsPlainText -Force");
	    sb_Script.append(System.lineSeparator());
	    sb_Script.append("$psCred = New-Object System.Management.Automation.PSCredential -ArgumentList ($username, $password)");
	    sb_Script.append(System.lineSeparator());
	    sb_Script.append("$Strcomputer=" + toPowerShellLiteral(host));
	    sb_Script.append(System.lineSeparator());
	    // The port comes from ClientConstants and is placed inside a double-quoted PowerShell
	    // string without escaping.
	    sb_Script.append("$Port=\"" + ClientConstants.WINDOWS_HOST_POWERSHELL_REMOTING_PORT_USERDEFINED + "\"");
	    sb_Script.append(System.lineSeparator());
	    
	    // Add timeout configuration if provided
	    if (timeoutInSeconds != null && timeoutInSeconds > 0) {
	        // Convert seconds to milliseconds for PowerShell
	        long timeoutInMilliseconds = timeoutInSeconds * 1000;
	        logger.logInfo(CLASSNAME, "[WinRM Timeout] Setting PSSessionOption for host " + host + 
	                " with OperationTimeout=" + timeoutInMilliseconds + "ms (" + timeoutInSeconds + "s)");
	        
	        // Example: a limit of 300 seconds gives an OperationTimeout and IdleTimeout of 300000
	        // ms. OpenTimeout stays fixed at 120000 ms whatever the limit is.
	        sb_Script.append("$sessionOption = New-PSSessionOption -OperationTimeout " + timeoutInMilliseconds + 
	                " -IdleTimeout " + timeoutInMilliseconds + " -OpenTimeout 120000");
	        sb_Script.append(System.lineSeparator());
	    }
	    
	    // Same condition as above, so -SessionOption is passed only when $sessionOption has been
	    // defined.
	    if (timeoutInSeconds != null && timeoutInSeconds > 0) {
	        sb_Script.append(" $result = Invoke-Command -cn $Strcomputer -Port $Port -Credential $psCred -SessionOption $sessionOption");
	    } else {
	        sb_Script.append(" $result = Invoke-Command -cn $Strcomputer -Port $Port -Credential $psCred");
	    }
	    
	    // A null name connects to the default endpoint. An empty string still adds the parameter,
	    // with an empty quoted name.
	    if (configurationName != null) {
	        sb_Script.append(" -ConfigurationName " + toPowerShellLiteral(configurationName));
	    }
	    
	    // 'net session' is used to check for Administrator privileges
	    sb_Script.append(" -ScriptBlock { net session } 2>&1");
	    sb_Script.append(System.lineSeparator());

	    // a connection that failed (wrong password, host not reachable) prints its error and no marker
	    sb_Script.append("if ($result -match \"failed with the following error message\") { $result } elseif ($result -match \"Access is denied\") { 'Not elevated' } else { 'Elevated (Admin)' }");
	    sb_Script.append(System.lineSeparator());

	    return sb_Script;
	}

	private static String formPowershellExecutionPath() {
		// Each call gets a new UUID file name under user.dir/temp, so concurrent attempts never
		// write to the same script file.
		String cwd = System.getProperty("user.dir") + File.separator + "temp";
		String tempScriptFile = "sydanor_" + ClientUtils.generateNewUUID() + ".ps1";
		return cwd + File.separator + tempScriptFile;
	}

	/**
	 * Writes the script to its own temporary file and runs it with the execution policy bypassed
	 * for that process. The file is deleted in finally whether the run succeeds, fails or throws.
	 * Any exception, for example from writing the file, reaches the caller wrapped in a
	 * RuntimeException.
	 */
	private static CredentialResponse executePowershellCommand(Credential credential, String host, String userName,
			String credentialTryingTimeInSecondsString, String configurationName) {
		CredentialResponse credentialResponse;

		String tempScriptFileLocation = "";
		try {
			// Parse timeout for dynamic script generation
			Long timeoutInSeconds = null;
			// An unparsable limit only drops the session timeout from the script; the same string
			// is still passed on to getCredentialResponse. A null limit also leaves the script
			// without a session timeout, even though getCredentialResponse then applies its
			// 60-second default.
			if (credentialTryingTimeInSecondsString != null && !credentialTryingTimeInSecondsString.isEmpty()) {
				try {
					timeoutInSeconds = Long.parseLong(credentialTryingTimeInSecondsString);
					logger.logInfo(CLASSNAME, "[WinRM Config] Generating PowerShell script for host " + host + 
							" with timeout=" + timeoutInSeconds + "s");
				} catch (NumberFormatException e) {
					logger.logWarn(CLASSNAME, "Invalid timeout value: " + credentialTryingTimeInSecondsString + ", using default");
				}
			}
			
			StringBuilder sb_Script = generateScript(host, userName,
					credential.getPassword(), configurationName, timeoutInSeconds);

			tempScriptFileLocation = formPowershellExecutionPath();
			ClientUtils.writeTextToFile(sb_Script.toString(), tempScriptFileLocation);

			// The -File path is quoted so that a user.dir containing spaces still works.
			String CommandToRun = "powershell.exe -ExecutionPolicy Bypass -File \"" + tempScriptFileLocation + "\"";

			credentialResponse = getCredentialResponse(credential, host, credentialTryingTimeInSecondsString, true,
					CommandToRun);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			// The empty-string check skips deletion when the path was never assigned.
			if (!tempScriptFileLocation.isEmpty()) {
				ClientUtils.deleteFile(tempScriptFileLocation);
			}
		}
		return credentialResponse;
	}

	/**
	 * Runs one attempt on a worker thread and waits at most the time limit for it. Timeouts,
	 * errors and throttle failures all come back as a response with status false and a message,
	 * not as an exception.
	 */
	private static CredentialResponse getCredentialResponse(Credential credential, String host,
			String credentialTryingTimeInSecondsString, boolean isPowershell, String CommandToRun) {
		CredentialResponse credentialResponse;
		Future<CredentialResponse> f = null;

		credentialResponse = new CredentialResponse(credential, "", false);
		
		// Acquire throttle for WinRM connections to prevent connection throttling
		boolean throttleAcquired = false;
		// Only PowerShell attempts take a permit. The 60-second wait here is separate from the
		// attempt's own time limit and comes before it.
		if (isPowershell) {
			initializeWinRMThrottle(); // Lazy init on first use
			try {
				logger.logInfo(CLASSNAME, "[WinRM Throttle] Waiting for available WinRM connection slot for host: " + host + 
						" (Available: " + winrmConnectionThrottle.availablePermits() + ")");
				throttleAcquired = winrmConnectionThrottle.tryAcquire(60, TimeUnit.SECONDS);
				
				if (!throttleAcquired) {
					logger.logWarn(CLASSNAME, "[WinRM Throttle] Could not acquire WinRM connection slot within 60 seconds for host: " + host);
					// The message starts with "Could not validate credential within", so
					// CheckCredetialUsingPSRemoting treats a full throttle the same way as a
					// timeout.
					credentialResponse.setResponse("Could not validate credential within 60 seconds - WinRM throttle limit reached");
					return credentialResponse;
				}
				
				logger.logInfo(CLASSNAME, "[WinRM Throttle] Acquired connection slot for host: " + host + 
						" (Remaining: " + winrmConnectionThrottle.availablePermits() + ")");
			} catch (InterruptedException e) {
				logger.logError(CLASSNAME, "[WinRM Throttle] Interrupted while waiting for throttle: " + e.getMessage());
				credentialResponse.setResponse("Throttle wait interrupted");
				return credentialResponse;
			}
		}

		try(ExecutorService service = Executors.newSingleThreadExecutor()){
			// A null limit, as used by every attempt after the associated credential, is read from
			// credentialTryingTimeInSeconds with a default of 60. A blank value also means 60.
			if (Objects.isNull(credentialTryingTimeInSecondsString)) {
				credentialTryingTimeInSecondsString = ClientUtils
						.getCommonProperty("credentialTryingTimeInSeconds", "60").trim();

				credentialTryingTimeInSecondsString = credentialTryingTimeInSecondsString.isEmpty() ? "60"
						: credentialTryingTimeInSecondsString;

			}

			// The same value bounds both the command runner inside call and the Future.get wait
			// below.
			int credentialTryingTimeInSeconds = Integer.parseInt(credentialTryingTimeInSecondsString);

			try {
				f = service.submit(new PowerShellCredentialCheck(credential, host, CommandToRun,
							Long.valueOf(credentialTryingTimeInSeconds), isPowershell));
			
					// On a timeout, the default response built above is kept, with its credential
					// and status false, and only its message is set, for example "Could not
					// validate credential within 60 seconds".
					credentialResponse = f.get(credentialTryingTimeInSeconds, TimeUnit.SECONDS);

			} catch (TimeoutException e) {

				logger.logInfo(CLASSNAME, "Could not validate credential " + credential.getName() + " within "
						+ credentialTryingTimeInSeconds + " seconds for " + host);
				logger.logInfo(CLASSNAME, "Could not validate credential " + credential.getName() + " within "
						+ credentialTryingTimeInSeconds + " seconds for " + host);

				credentialResponse.setResponse(
						"Could not validate credential within " + credentialTryingTimeInSeconds + " seconds");

			} catch (Exception e) {
				// Other failures are reported with their message. This covers an exception thrown
				// inside call, which the Future wraps in an ExecutionException.
				credentialResponse.setResponse("Error in validate credential " + e.getMessage());

			} finally {
				// shutdownNow interrupts the worker thread to ask a timed-out attempt to stop. The
				// executor is also closed by the try-with-resources.
				service.shutdownNow();
			}
		} catch(Exception e){
		} finally {
			// Release throttle if acquired
			if (isPowershell && throttleAcquired) {
				// Released in finally, so the permit goes back on every path once it has been
				// acquired. The throttleAcquired check stops a release without an acquire, which
				// would raise the limit.
				winrmConnectionThrottle.release();
				logger.logInfo(CLASSNAME, "[WinRM Throttle] Released connection slot for host: " + host + 
						" (Available: " + winrmConnectionThrottle.availablePermits() + ")");
			}
		}
		return credentialResponse;
	}


	/**
	 * Runs on the executor thread that getCredentialResponse starts.
	 */
	@Override
	public CredentialResponse call() {

		return runCommandAndGetCredentialResponse(credential, host, remoteCommand,
				waitTimeoutInSeconds, isPowershell);
	}

	/**
	 * Runs the prepared command and maps its outcome to a response. For PowerShell, success needs
	 * exit code 0 plus a marker that parseOutPut accepts. Otherwise it builds a remote-execution
	 * command that writes a log file and reads the failure reason from that log. Exceptions are
	 * caught and returned as a failed response.
	 */
	public static CredentialResponse runCommandAndGetCredentialResponse(Credential credential, String host,
			String remoteCommand, long waitTimeoutInSeconds, boolean isPowerShell) {
		CredentialResponse credentialResponse = new CredentialResponse(credential, "", false);

		try {
			if (isPowerShell) {

				CommandResult commandResult = ExternalCommandRunnerAgent.runCommandAndGetOutputWithThreadPool(
						remoteCommand, null, null, 0L, waitTimeoutInSeconds, true);

				int exitCode = commandResult.getExitCode();

				if (exitCode == 0) {

					// Exit code 0 only means the local powershell.exe finished; the remote result
					// is decided by the printed markers. On success the response message stays
					// empty.
					PSRemoteResponse psresponse = parseOutPut(commandResult.getOutput(), false);

					if (psresponse.getStatus()) {
						credentialResponse.setStatus(true);
					} else {
						credentialResponse.setStatus(false);
						credentialResponse.setResponse(psresponse.getResponse());
					}

				} else {
					// A non-zero exit keeps the raw output as the message.
					credentialResponse.setStatus(false);
					String errorDescription = commandResult.getOutput();
					credentialResponse.setResponse(errorDescription);
				}

			} else {

				long startMillis = System.currentTimeMillis();
				// The log is named host_startMillis.log under user.dir/temp, so attempts on the
				// same host get separate logs unless they start in the same millisecond.
				String paExecLogFile = System.getProperty("user.dir") + File.separator + "temp" + File.separator + host
						+ "_" + startMillis + ".log";
				String userName;
				// Same user-name rule as getUserName, without its log line.
				if (credential.isWorkgroup()) {
					userName = credential.getUserName();
				} else {
					userName = (credential.getDomainName() != null && !credential.getDomainName().isEmpty())
							? credential.getDomainName() + "\\" + credential.getUserName()
							: credential.getUserName();
				}
				String command = WindowsUtils.getPACommandToRunRemoteCommandWithLogs(userName, credential.getPassword(),
						host, paExecLogFile, remoteCommand);

				logger.logInfo(CLASSNAME, "Trying Credential - " + credential.getName() + " on Host > " + host + " "
						+ "for " + "command " + "-> " + remoteCommand);

				CommandResult commandResult = ExternalCommandRunnerAgent.runCommandAndGetOutputWithThreadPool(command,
						null, null, 0L, waitTimeoutInSeconds, false);

				int exitCode = commandResult.getExitCode();
				String paexecLog = ClientUtils.readFile(paExecLogFile);

				// errorDescription stays empty on success, so the GENERIC comparison below can
				// only match a failure.
				String errorDescription = "";
				if (exitCode == 0) {
					credentialResponse.setStatus(true);
				} else {
					credentialResponse.setStatus(false);
					errorDescription = WindowsUtils.getExactErrorReasonFromPAExecLogs(paexecLog, exitCode);
					credentialResponse.setResponse(errorDescription);
				}

				// A failure mapped to the GENERIC entry has no specific reason, so the whole log
				// is written out for later study.
				if (errorDescription.equals(ClientConstants.PA_EXEC_ERROR_CODES.get("GENERIC"))) {
					logger.logInfo(CLASSNAME, "Unknown Error, Track this error \n" + paexecLog);
				}

				// The duration is in whole seconds by integer division, so 2999 ms is logged as 2.
				logger.logInfo(CLASSNAME, "PAExec command exit code : " + exitCode + " , error from PAExec : "
						+ errorDescription + " , attempt " + "duration : "
						+ (System.currentTimeMillis() - startMillis) / 1000 + " second(s)");

			}
		} catch (Exception e) {
			// Any exception lands here, not only an IOException, and the status stays false.
			logger.logInfo(CLASSNAME,
					"IOException: Error running windows remote command on host " + host + e.getMessage());
			credentialResponse.setResponse("Error running windows remote command " + e.getMessage());
		}

		return credentialResponse;
	}


	/**
	 * With error false, it reads the lines printed by the script from generateScript. An elevated
	 * or not-elevated marker means the credential logged in, and a WSManConfig line without any
	 * Connect-WsMan, access-denied or FullyQualifiedErrorId line also counts as success. Anything
	 * else fails, with the whole output as the message. With error true, it pulls a message out of
	 * text holding <f:Message> tags. The call in runCommandAndGetCredentialResponse passes false.
	 */
	public static PSRemoteResponse parseOutPut(String output, boolean error) {

		String key;
		String value;
		String secondValue;

		boolean elevatedAdmin = false;
		boolean notElevated = false;
		boolean connectWSMan = false;
		boolean wsManConfig = false;
		boolean accessDenied = false;
		boolean fullyQualifiedError = false;

		PSRemoteResponse psResponse = new PSRemoteResponse("", false);

		if (!error) {

			// Lines may end in \r; the trim calls in the checks below absorb it.
			String[] lines = output.split("\\n");
			for (String string : lines) {

				// Scanning stops at the first marker line, so later lines cannot change the
				// outcome. "Not elevated" and the remote "requires elevation" text both count as
				// success without administrator rights.
				if (string.trim().contains("Elevated (Admin)")) {
					elevatedAdmin = true;
					break;
				} else if (string.trim().contains("Not elevated")) {
					notElevated = true;
					break;
				} else if (string.trim().contains("The requested operation requires elevation")) {
					notElevated = true;
					break;
				} else if (string.contains(":")) {

					// The key is the text before the first colon. For example, "Connect-WsMan :
					// Access is denied." gives key "Connect-WsMan" and value "Access is denied.".
					key = string.substring(0, string.indexOf(":")).trim();
					if (key.equalsIgnoreCase("Connect-WsMan")) {
						connectWSMan = true;
						int index = string.indexOf(":");
						value = string.substring(index + 1).trim();
						if (value.equalsIgnoreCase("Access is denied.")) {
							accessDenied = true;
						}

					} else if (key.trim().equalsIgnoreCase("WSManConfig")) {
						wsManConfig = true;
					} else if (key.trim().contains("error message")) {
						secondValue = string.substring(string.indexOf(":") + 1).trim();

						if (secondValue.contains("Access is denied.")) {
							accessDenied = true;
						}

					} else if (key.trim().contains("FullyQualifiedErrorId")) {
						fullyQualifiedError = true;
					}
				}
			}

			// elevatedAdmin and notElevated are each set only just before a break, so at most one
			// of them is true.
			if (elevatedAdmin) {
				System.out.println("Credential check successful - Elevated (Admin)");
				psResponse.setResponse("Credential Check Successful - Elevated (Admin)");
				psResponse.setStatus(true);
				return psResponse;
			} else if (notElevated) {
				System.out.println("Credential check successful - Not elevated");
				psResponse.setResponse("Credential Check Successful - Not elevated");
				psResponse.setStatus(true);
				return psResponse;
			} else if (wsManConfig && !connectWSMan && !accessDenied && !fullyQualifiedError) {
				System.out.println("in not error all error condition are false if ");
				psResponse.setResponse("Credential Check Successful");
				psResponse.setStatus(true);
				return psResponse;
			} else {
				psResponse.setResponse(output);
				psResponse.setStatus(false);
				return psResponse;
			}

		} else {

			// Splits on the <f:Message> tag. From each piece containing "<" it keeps the text
			// before that "<", minus the one character just ahead of it. Example:
			// "a<x><f:Message>Access denied </f:Message>" yields "" and "Access denied", and the
			// second entry is returned. Fewer than two such pieces makes get(1) throw, and a piece
			// that starts with "<" makes substring throw.
			String[] parts = output.split("<f:Message>");

			List<String> messages = new ArrayList<>();
			for (String string : parts) {
				if (string.contains("<")) {
					messages.add(string.substring(0, string.indexOf("<") - 1).trim());
				}

			}
			// When the text before the first tag contains "<", index 1 is the first tagged
			// message. Otherwise it is the second.
			psResponse.setResponse(messages.get(1));
			psResponse.setStatus(false);
			return psResponse;
		}

	}

	/**
	 * Diagnostic method to check WinRM configuration on the remote host
	 * This retrieves the ACTUAL configuration that the PowerShell session uses
	 * instead of client-side configuration
	 * 
	 * @param host Target host to check
	 * @param credential Credential to use for remote execution
	 * @param configName WinRM configuration name
	 * @return Configuration details retrieved from remote host
	 */
	public static String checkRemoteWinRMConfig(String host, Credential credential, String configName) {
		// Uses the same user-name rule and quoting as the credential check, but with a fixed
		// 60-second runner limit and no throttle permit.
		logger.logInfo(CLASSNAME, "[WinRM Diagnostics] Checking WinRM configuration on remote host: " + host);
		
		String userName = getUserName(credential);
		
		// Create PowerShell script to check remote WinRM configuration
		StringBuilder sb_Script = new StringBuilder();
		sb_Script.append("$username = " + toPowerShellLiteral(userName));
		sb_Script.append(System.lineSeparator());
		sb_Script.append("$password = ConvertTo-SecureString " + toPowerShellLiteral(credential.getPassword()) + " -AsPlainText -Force");
		sb_Script.append(System.lineSeparator());
		sb_Script.append("$psCred = New-Object System.Management.Automation.PSCredential -ArgumentList ($username, $password)");
		sb_Script.append(System.lineSeparator());
		sb_Script.append("$Port=\"" + ClientConstants.WINDOWS_HOST_POWERSHELL_REMOTING_PORT_USERDEFINED + "\"");
		sb_Script.append(System.lineSeparator());
		sb_Script.append("try {");
		sb_Script.append(System.lineSeparator());
		sb_Script.append("  $result = Invoke-Command -ComputerName " + toPowerShellLiteral(host) + " -Port $Port -Credential $psCred");
		
		if (configName != null && !configName.isEmpty()) {
			sb_Script.append(" -ConfigurationName " + toPowerShellLiteral(configName));
		}
		
		// -ErrorAction Stop turns a connection or remote failure into an exception. The script's
		// catch then prints a single "ERROR: ..." line instead of the raw error stream.
		sb_Script.append(" -ErrorAction Stop -ScriptBlock {");
		sb_Script.append(System.lineSeparator());
		// The remote block gathers five WSMan settings and the first network profile's category
		// into a hashtable, then returns it as one line of compact JSON.
		sb_Script.append("    $config = @{");
		sb_Script.append(System.lineSeparator());
		sb_Script.append("      'MaxShellsPerUser' = (Get-Item WSMan:\\localhost\\Shell\\MaxShellsPerUser).Value");
		sb_Script.append(System.lineSeparator());
		sb_Script.append("      'MaxConcurrentOperationsPerUser' = (Get-Item WSMan:\\localhost\\Service\\MaxConcurrentOperationsPerUser).Value");
		sb_Script.append(System.lineSeparator());
		sb_Script.append("      'MaxConcurrentOperations' = (Get-Item WSMan:\\localhost\\Service\\MaxConcurrentOperations).Value");
		sb_Script.append(System.lineSeparator());
		sb_Script.append("      'IdleTimeout' = (Get-Item WSMan:\\localhost\\Shell\\IdleTimeout).Value");
		sb_Script.append(System.lineSeparator());
		sb_Script.append("      'MaxShellRunTime' = (Get-Item WSMan:\\localhost\\Shell\\MaxShellRunTime).Value");
		sb_Script.append(System.lineSeparator());
		sb_Script.append("      'NetworkProfile' = (Get-NetConnectionProfile | Select-Object -First 1 -ExpandProperty NetworkCategory)");
		sb_Script.append(System.lineSeparator());
		sb_Script.append("    }");
		sb_Script.append(System.lineSeparator());
		sb_Script.append("    $config | ConvertTo-Json -Compress");
		sb_Script.append(System.lineSeparator());
		sb_Script.append("  }");
		sb_Script.append(System.lineSeparator());
		sb_Script.append("  Write-Output $result");
		sb_Script.append(System.lineSeparator());
		sb_Script.append("} catch {");
		sb_Script.append(System.lineSeparator());
		sb_Script.append("  Write-Output \"ERROR: $($_.Exception.Message)\"");
		sb_Script.append(System.lineSeparator());
		sb_Script.append("}");
		sb_Script.append(System.lineSeparator());
		
		String tempScriptFileLocation = "";
		try {
			tempScriptFileLocation = formPowershellExecutionPath();
			ClientUtils.writeTextToFile(sb_Script.toString(), tempScriptFileLocation);
			
			String CommandToRun = "powershell.exe -ExecutionPolicy Bypass -File \"" + tempScriptFileLocation + "\"";
			
			CommandResult commandResult = ExternalCommandRunnerAgent.runCommandAndGetOutputWithThreadPool(
					CommandToRun, null, null, 0L, 60L, true);
			
			String output = commandResult.getOutput();
			// Any non-empty output is returned unchanged, including the script's "ERROR: ..."
			// line, so the return value alone does not tell success from failure. The calls in
			// this class only log it.
			if (output != null && !output.isEmpty()) {
				logger.logInfo(CLASSNAME, "[WinRM Diagnostics] Configuration for host " + host + ": " + output);
				return output;
			} else {
				logger.logWarn(CLASSNAME, "[WinRM Diagnostics] No output received from host " + host);
				return "No configuration data retrieved";
			}
		} catch (Exception e) {
			logger.logError(CLASSNAME, "[WinRM Diagnostics] Failed to check WinRM config on host " + host + ": " + e.getMessage());
			return "Error: " + e.getMessage();
		} finally {
			// Deletion runs even when the run threw, as in executePowershellCommand.
			if (!tempScriptFileLocation.isEmpty()) {
				ClientUtils.deleteFile(tempScriptFileLocation);
			}
		}
	}
}
