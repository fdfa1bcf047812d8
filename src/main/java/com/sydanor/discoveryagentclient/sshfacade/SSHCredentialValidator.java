package com.sydanor.discoveryagentclient.sshfacade;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.Session;
import com.sydanor.discoveryagentclient.ClientLogger;
import com.sydanor.discoveryagentclient.Credential;
import com.sydanor.discoveryagentclient.CredentialUtils;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Checks SSH credentials on a host and whether they are privileged there: the user is root, or may run sudo
 * without a password, or (when asked) with its own password.
 */
public class SSHCredentialValidator {

	private static final String CLASSNAME = "SSHCredentialValidator";
	private static final ClientLogger logger = ClientLogger.getLogger();
	private static final int PRIVILEGE_CHECK_TIMEOUT_SECS = 20;

	/** the session (and its credential) last opened by getSessionForThisCredential on this thread */
	private static final ThreadLocal<Session> lastSession = new ThreadLocal<>();
	private static final ThreadLocal<Credential> lastCredential = new ThreadLocal<>();

	private SSHCredentialValidator() {
	}

	/** A session to the host with exactly this credential, or null when it does not log in. */
	public static Session getSessionForThisCredential(Credential credential, String host) {
		// Remembered per thread so checkSSHPrivilegeForHost can test this session later without
		// arguments. A null session is remembered too, and that check then returns false.
		Session session = SSHExecutor.openSession(credential, host);
		lastSession.set(session);
		lastCredential.set(credential);
		return session;
	}

	/** Whether the session last opened by getSessionForThisCredential on this thread is privileged. */
	public static boolean checkSSHPrivilegeForHost() {
		// Never tries sudo with the password.
		return isPrivileged(lastSession.get(), lastCredential.get(), false);
	}

	/**
	 * Whether the SSH credential that works on the host is privileged there.
	 *
	 * @param trySudoWithPassword also try sudo with the credential's password
	 */
	public static boolean isSSHPrivileged(String host, boolean trySudoWithPassword) {
		Session session = SSHExecutor.getSshSessionForHost(host);
		if (session == null) {
			return false;
		}
		try {
			// This method opened the session, so it disconnects it even when a check throws.
			return isPrivileged(session, CredentialUtils.getAssociatedCredential(host), trySudoWithPassword);
		} finally {
			session.disconnect();
		}
	}

	/**
	 * Whether an SSH credential works on the host. A privileged one is preferred: when the first credential that
	 * works has low privilege, the others are tried, and the first privileged one is associated with the host;
	 * if none is, the low privilege one stays associated.
	 */
	public static boolean checkCredentialPrivilege(String host) {
		Session session = SSHExecutor.getSshSessionForHost(host);
		if (session == null) {
			return false;
		}
		Credential working = CredentialUtils.getAssociatedCredential(host);
		boolean privileged;
		try {
			privileged = isPrivileged(session, working, true);
		} finally {
			session.disconnect();
		}
		// A null associated credential returns here, before the loop below compares profile ids
		// with it.
		if (privileged || working == null) {
			return true;
		}
		logger.logInfo(CLASSNAME, "Credential " + working.getCredentialProfileId() + " has low privilege on " + host + ", trying the others");
		for (Credential credential : SSHExecutor.getCandidateCredentials(host)) {
			// Skip the credential that was just found to have low privilege.
			if (credential.getCredentialProfileId().equals(working.getCredentialProfileId())) {
				continue;
			}
			Session other = SSHExecutor.openSession(credential, host);
			if (other == null) {
				continue;
			}
			try {
				if (isPrivileged(other, credential, true)) {
					logger.logInfo(CLASSNAME, "Credential " + credential.getCredentialProfileId() + " is privileged on " + host);
					CredentialUtils.associateCredentialWithHost(host, credential.getCredentialProfileId());
					return true;
				}
			} finally {
				other.disconnect();
			}
		}
		// The host is reachable either way. The low privilege credential stays associated.
		return true;
	}

	static boolean isPrivileged(Session session, Credential credential, boolean trySudoWithPassword) {
		if (session == null || !session.isConnected()) {
			return false;
		}
		// The cheapest test goes first: uid 0 is root. trim drops the newline at the end of the
		// output.
		CommandResult id = SSHCommandRunner.executeCommand(session, "id -u", false, PRIVILEGE_CHECK_TIMEOUT_SECS, false);
		if (id.getResult() && "0".equals(id.getOutput().trim())) {
			return true;
		}
		// -n makes sudo fail at once instead of asking for a password, so this never waits on
		// input.
		if (SSHCommandRunner.executeCommand(session, "sudo -n true", false, PRIVILEGE_CHECK_TIMEOUT_SECS, false).getResult()) {
			return true;
		}
		String password = trySudoWithPassword ? SSHExecutor.plainPassword(credential) : null;
		// Sudo is tried with a password only when asked and when the password is non-empty.
		return password != null && !password.isEmpty() && sudoWithPassword(session, password);
	}

	private static boolean sudoWithPassword(Session session, String password) {
		ChannelExec channel = null;
		try {
			channel = (ChannelExec) session.openChannel("exec");
			// -S reads the password from standard input, and -p '' keeps the prompt text out of
			// the output.
			channel.setCommand("sudo -S -p '' true");
			OutputStream input = channel.getOutputStream();
			channel.connect();
			// The password goes in right after connect; sudo -S reads it from the pipe when it
			// asks.
			input.write((password + "\n").getBytes(StandardCharsets.UTF_8));
			input.flush();
			long deadline = System.currentTimeMillis() + PRIVILEGE_CHECK_TIMEOUT_SECS * 1000L;
			while (!channel.isClosed() && System.currentTimeMillis() < deadline) {
				Thread.sleep(100);
			}
			// A check still running at the deadline counts as not privileged, because the channel
			// is not closed.
			return channel.isClosed() && channel.getExitStatus() == 0;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		} catch (Exception e) {
			logger.logInfo(CLASSNAME, "sudo check failed on " + session.getHost() + " : " + e.getMessage());
			return false;
		} finally {
			if (channel != null) {
				channel.disconnect();
			}
		}
	}
}
