package com.sydanor.discoveryagentclient.sshfacade;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;
import com.sydanor.discoveryagentclient.Client;
import com.sydanor.discoveryagentclient.ClientConstants.CredentialTypes;
import com.sydanor.discoveryagentclient.ClientLogger;
import com.sydanor.discoveryagentclient.ClientUtils;
import com.sydanor.discoveryagentclient.Credential;
import com.sydanor.discoveryagentclient.CredentialResponse;
import com.sydanor.discoveryagentclient.CredentialUtils;
import com.sydanor.discoveryagentclient.CryptoFacade.StringEncryption;
import com.sydanor.discoveryagentclient.cyberark.CyberArkUtils;
import com.sydanor.discoveryagentclient.windowsFacade.WindowsAdapter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens SSH sessions to Unix hosts with the stored SSH credentials. The credentials are tried in this order:
 * the one associated with the host (a probe's preferred credential is associated before its run), CyberArk
 * when it is checked at start, those whose IP range holds the host (by priority), then, unless the Linux
 * credential configuration is MATCHING, every other SSH credential, and CyberArk when it is checked at the end.
 * The credential that opened the session is associated with the host.
 */
public class SSHExecutor {

	private static final String CLASSNAME = "SSHExecutor";
	private static final ClientLogger logger = ClientLogger.getLogger();
	public static final String AN_ERROR_OCCURRED_WHILE_PROCESSING = "An error occurred while processing";
	public static final String CYBERARK_PLATFORM_TYPE = "unix";
	public static final int DEFAULT_SSH_PORT = 22;
	/** set while this thread asks CyberArk for a host's credential */
	private static final ThreadLocal<Boolean> askingCyberArk = ThreadLocal.withInitial(() -> false);

	private SSHExecutor() {
	}

	/**
	 * A connected session to the host with the first credential that works, or null when none does.
	 */
	public static Session getSshSessionForHost(String host) {
		// Holds the profile ids of credentials already tried, so the loop below and the CyberArk
		// lookup skip a credential that failed earlier in this call.
		ArrayList<String> triedCredentials = new ArrayList<>();
		ArrayList<Credential> lowPrivilegeCredential = new ArrayList<>();

		Credential associated = CredentialUtils.getAssociatedCredential(host);
		if (associated != null && associated.getCredentialType() == CredentialTypes.SSH) {
			triedCredentials.add(associated.getCredentialProfileId());
			Session session = openSession(associated, host);
			if (session != null) {
				logger.logInfo(CLASSNAME, "Associated credential " + associated.getCredentialProfileId() + " worked for host " + host);
				return session;
			}
			logger.logInfo(CLASSNAME, "Associated credential " + associated.getCredentialProfileId() + " did not work for host " + host + ", disassociating it");
			// The failed credential stays in triedCredentials, so the loop does not try it again.
			// Disassociating it keeps later calls from trying it first.
			CredentialUtils.disAssociateCredentialWithHost(host);
		}

		// CYBERARK_CREDENTIAL_CHECK_AT_START picks exactly one of the two CyberArk positions,
		// before or after the regular credentials. Neither runs when there are no CyberArk
		// credentials.
		if (CyberArkUtils.SHOULD_CYBERARK_CREDENTIAL_CHECK && CyberArkUtils.CYBERARK_CREDENTIAL_CHECK_AT_START && !CyberArkUtils.allCyberArkCredentials.isEmpty()) {
			Session session = getSessionWithCyberArk(host, triedCredentials, lowPrivilegeCredential);
			if (session != null) {
				return session;
			}
		}

		for (Credential credential : getCandidateCredentials(host)) {
			if (triedCredentials.contains(credential.getCredentialProfileId())) {
				continue;
			}
			triedCredentials.add(credential.getCredentialProfileId());
			Session session = openSession(credential, host);
			if (session != null) {
				logger.logInfo(CLASSNAME, "Credential " + credential.getCredentialProfileId() + " worked for host " + host);
				// Associating the credential makes it the first one tried on the next call for
				// this host.
				CredentialUtils.associateCredentialWithHost(host, credential.getCredentialProfileId());
				return session;
			}
		}

		if (CyberArkUtils.SHOULD_CYBERARK_CREDENTIAL_CHECK && !CyberArkUtils.CYBERARK_CREDENTIAL_CHECK_AT_START && !CyberArkUtils.allCyberArkCredentials.isEmpty()) {
			Session session = getSessionWithCyberArk(host, triedCredentials, lowPrivilegeCredential);
			if (session != null) {
				return session;
			}
		}
		logger.logInfo(CLASSNAME, "No SSH credential worked for host " + host);
		return null;
	}

	/**
	 * The regular SSH credentials for the host in the order they are tried: those whose IP range holds the host
	 * (priority first), then, unless the Linux configuration is MATCHING, all other active SSH credentials.
	 */
	static List<Credential> getCandidateCredentials(String host) {
		List<Credential> candidates = new ArrayList<>();
		List<Credential> ipMatched = CredentialUtils.getAllCredentialsMatchingIPAddress(host, CredentialTypes.SSH);
		if (!ipMatched.isEmpty()) {
			candidates.addAll(WindowsAdapter.sortCredentials(ipMatched));
		}
		if (!"MATCHING".equalsIgnoreCase(CredentialUtils.LINUX_CREDENTIAL_CONFIGURATION)) {
			List<Credential> others = new ArrayList<>(CredentialUtils.getAllCredentialsOfType(CredentialTypes.SSH));
			// Ids are compared rather than objects, so an IP-matched credential is not listed a
			// second time among the others.
			others.removeIf(credential -> candidates.stream().anyMatch(c -> c.getCredentialProfileId().equals(credential.getCredentialProfileId())));
			if (!others.isEmpty()) {
				candidates.addAll(WindowsAdapter.sortCredentials(others));
			}
		}
		return candidates;
	}

	private static Session getSessionWithCyberArk(String host, ArrayList<String> triedCredentials, ArrayList<Credential> lowPrivilegeCredential) {
		if (askingCyberArk.get()) {
			return null; // the privilege check CyberArkUtils makes of a vault account takes the stored credentials only
		}
		CredentialResponse response;
		// The flag is cleared in finally, so an exception from CyberArk cannot leave this thread
		// skipping CyberArk on every later call.
		askingCyberArk.set(true);
		try {
			// No credential is chosen yet, so the port comes from the open-port cache, or else is
			// 22.
			response = CyberArkUtils.checkCyberArkCredential(host, CYBERARK_PLATFORM_TYPE, getPort(null, host), triedCredentials, lowPrivilegeCredential, null);
		} finally {
			askingCyberArk.set(false);
		}
		// Only an explicit TRUE status counts; a null status is a failure.
		if (response == null || !Boolean.TRUE.equals(response.getStatus()) || response.getCredential() == null) {
			return null;
		}
		Credential credential = response.getCredential();
		Session session = openSession(credential, host);
		if (session != null) {
			logger.logInfo(CLASSNAME, "CyberArk credential " + credential.getCredentialProfileId() + " worked for host " + host);
			CredentialUtils.associateCredentialWithHost(host, credential.getCredentialProfileId());
		}
		return session;
	}

	/**
	 * Opens a session to the host with this credential (password, or private key with its passphrase; the
	 * secrets of a local credential are decrypted first). Null when it cannot connect or log in.
	 */
	static Session openSession(Credential credential, String host) {
		if (credential == null || host == null) {
			return null;
		}
		// The port is taken before the try block so the failure log can include it.
		int port = getPort(credential, host);
		try {
			String password = secret(credential, credential.getPassword());
			String privateKey = secret(credential, credential.getPrivateKey());
			String passphrase = secret(credential, credential.getPassphrase());

			JSch jsch = new JSch();
			// Publickey is offered only when a key is loaded. The passphrase is passed as null
			// when blank, so the key is read as unencrypted.
			if (!isBlank(privateKey)) {
				jsch.addIdentity("credential-" + credential.getCredentialProfileId(), privateKey.trim().getBytes(StandardCharsets.UTF_8), null,
						isBlank(passphrase) ? null : passphrase.getBytes(StandardCharsets.UTF_8));
			}
			Session session = jsch.getSession(credential.getUserName(), host, port);
			// The password is set on the session for password auth and in the UserInfo for
			// keyboard-interactive prompts.
			if (!isBlank(password)) {
				session.setPassword(password);
				session.setUserInfo(new PasswordUserInfo(password));
			}
			session.setConfig("StrictHostKeyChecking", "no");
			session.setConfig("PreferredAuthentications", isBlank(privateKey) ? "password,keyboard-interactive" : "publickey,password,keyboard-interactive");
			session.connect(getConnectTimeoutMillis());
			return session;
		} catch (JSchException e) {
			logger.logInfo(CLASSNAME, "Credential " + credential.getCredentialProfileId() + " could not open an SSH session to " + host + ":" + port + " : " + e.getMessage());
		} catch (Exception e) {
			logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
		}
		return null;
	}

	/** The credential's password, decrypted when the credential is local; null when it cannot be had. */
	static String plainPassword(Credential credential) {
		try {
			return credential == null ? null : secret(credential, credential.getPassword());
		} catch (Exception e) {
			logger.logError(CLASSNAME, "Could not decrypt the password of credential " + credential.getCredentialProfileId());
			return null;
		}
	}

	private static String secret(Credential credential, String value) throws Exception {
		// Only local credentials are decrypted; a blank value is returned unchanged.
		if (credential.isLocal() && !isBlank(value)) {
			return StringEncryption.aesDecrypt(value, Client.getCredentialEncyptionKey());
		}
		return value;
	}

	/** The SSH port found open on the host, else the credential's port, else 22. */
	static int getPort(Credential credential, String host) {
		// A port found open on the host wins over the credential's port; 0 or a negative value is
		// ignored.
		Integer openPort = Client.getIpToOpenPortCache().get(host);
		if (openPort != null && openPort > 0) {
			return openPort;
		}
		if (credential != null && !isBlank(credential.getPort())) {
			try {
				return Integer.parseInt(credential.getPort().trim());
			} catch (NumberFormatException e) {
				logger.logInfo(CLASSNAME, "Invalid port " + credential.getPort() + " in credential " + credential.getCredentialProfileId());
			}
		}
		return DEFAULT_SSH_PORT;
	}

	private static int getConnectTimeoutMillis() {
		// The setting is in seconds, e.g. "30" gives 30000 ms. A blank or non-numeric value gives
		// 60000.
		String seconds = ClientUtils.getCommonProperty("credentialTryingTimeInSeconds", "60").trim();
		try {
			return Integer.parseInt(seconds.isEmpty() ? "60" : seconds) * 1000;
		} catch (NumberFormatException e) {
			return 60000;
		}
	}

	private static boolean isBlank(String value) {
		return value == null || value.trim().isEmpty();
	}

	/** Answers the keyboard-interactive password prompt once with the credential's password; never asks again. */
	private static class PasswordUserInfo implements UserInfo, UIKeyboardInteractive {
		private final String password;
		private boolean answered;

		PasswordUserInfo(String password) {
			this.password = password;
		}

		@Override
		public String[] promptKeyboardInteractive(String destination, String name, String instruction, String[] prompt, boolean[] echo) {
			// Answering only once means a rejected password ends keyboard-interactive instead of
			// being sent again.
			if (answered) {
				return null;
			}
			answered = true;
			// Every prompt gets the password, e.g. two prompts get two copies.
			String[] answers = new String[prompt.length];
			for (int i = 0; i < prompt.length; i++) {
				answers[i] = password;
			}
			return answers;
		}

		@Override
		public String getPassphrase() {
			return null;
		}

		@Override
		public String getPassword() {
			return password;
		}

		@Override
		public boolean promptPassword(String message) {
			return false;
		}

		@Override
		public boolean promptPassphrase(String message) {
			return false;
		}

		@Override
		public boolean promptYesNo(String message) {
			return true;
		}

		@Override
		public void showMessage(String message) {
			logger.logDebug(CLASSNAME, message);
		}
	}
}
