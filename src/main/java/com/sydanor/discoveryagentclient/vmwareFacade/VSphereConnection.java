package com.sydanor.discoveryagentclient.vmwareFacade;

import com.sydanor.discoveryagentclient.ClientConstants.CredentialTypes;
import com.sydanor.discoveryagentclient.ClientLogger;
import com.sydanor.discoveryagentclient.ClientUtils;
import com.sydanor.discoveryagentclient.Credential;
import com.sydanor.discoveryagentclient.CredentialUtils;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Logs in to a vCenter's vSphere web service (https://host:vCenterPort/sdk) with yavijava.
 * The server certificate is not checked (yavijava's ignoreCert), as the InfoBlox calls run curl with --insecure:
 * the vCenters scanned mostly carry self-signed certificates.
 */
public class VSphereConnection {

	private static final String CLASSNAME = "VSphereConnection";
	private static final ClientLogger logger = ClientLogger.getLogger();

	/** the vCenter session for this login, or null when the vCenter cannot be reached or refuses the login */
	public static ServiceInstance getVSphereServiceInstance(String host, String userName, String password) {
		// The port comes from the common property vCenterPort, default 443, and is trimmed so
		// stray spaces in the property do not end up inside the URL.
		String port = ClientUtils.getCommonProperty("vCenterPort", "443").trim();
		try {
			// Creating the ServiceInstance performs the login; the last argument, true, skips the
			// certificate check. A malformed URL, an unreachable host or a refused login all fall
			// to the catch and give null.
			ServiceInstance serviceInstance = new ServiceInstance(new URL("https://" + host + ":" + port + "/sdk"), userName, password, true);
			logger.logInfo(CLASSNAME, "Logged in to vCenter " + host + " as " + userName);
			return serviceInstance;
		} catch (Exception e) {
			logger.logInfo(CLASSNAME, "vCenter login to " + host + " as " + userName + " failed: " + e);
			return null;
		}
	}

	/**
	 * The session of the first VM_WARE credential that logs in to the host: the one associated with the host, then
	 * those whose IP range holds the host, then (unless the Linux credential configuration is MATCHING) every other.
	 * The credential that worked is associated with the host.
	 */
	public static ServiceInstance getServiceInstanceForHost(String host) {
		List<String> triedCredentials = new ArrayList<>();
		Credential associatedCredential = CredentialUtils.getAssociatedCredential(host);
		if (associatedCredential != null && associatedCredential.getCredentialType() == CredentialTypes.VM_WARE) {
			ServiceInstance serviceInstance = login(host, associatedCredential);
			if (serviceInstance != null) {
				return serviceInstance;
			}
			// A failed associated credential is recorded so the loop below does not try it again,
			// and the association is dropped so the next call searches afresh.
			triedCredentials.add(associatedCredential.getCredentialProfileId());
			CredentialUtils.disAssociateCredentialWithHost(host);
		}

		List<Credential> credentials = CredentialUtils.getAllCredentialsMatchingIPAddress(host, CredentialTypes.VM_WARE);
		if (!"MATCHING".equalsIgnoreCase(CredentialUtils.LINUX_CREDENTIAL_CONFIGURATION)) {
			// Credentials that match the IP range also appear in this list; the tried-id check
			// below skips these repeats.
			credentials.addAll(CredentialUtils.getAllCredentialsOfType(CredentialTypes.VM_WARE));
		}
		for (Credential credential : credentials) {
			// An interrupted thread stops trying at once and gets null, the same as when no
			// credential works; nothing is associated.
			if (Thread.currentThread().isInterrupted()) {
				return null;
			}
			if (triedCredentials.contains(credential.getCredentialProfileId())) {
				continue;
			}
			triedCredentials.add(credential.getCredentialProfileId());
			ServiceInstance serviceInstance = login(host, credential);
			if (serviceInstance != null) {
				// Associating the credential that worked makes it the first one tried on the next
				// call for this host.
				CredentialUtils.associateCredentialWithHost(host, credential.getCredentialProfileId());
				return serviceInstance;
			}
		}
		logger.logInfo(CLASSNAME, "No vCenter credential logs in to host " + host);
		return null;
	}

	private static ServiceInstance login(String host, Credential credential) {
		logger.logInfo(CLASSNAME, "Trying credential " + credential.getCredentialProfileId() + " on vCenter " + host);
		return getVSphereServiceInstance(host, credential.getUserName(), credential.getPassword());
	}
}
