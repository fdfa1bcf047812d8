package com.sydanor.discoveryagentclient.sshfacade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.jcraft.jsch.Session;
import com.sydanor.discoveryagentclient.Client;
import com.sydanor.discoveryagentclient.ClientConstants.CredentialTypes;
import com.sydanor.discoveryagentclient.Credential;
import com.sydanor.discoveryagentclient.CredentialUtils;
import com.sydanor.discoveryagentclient.CryptoFacade.EncryptionUtils;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The order in which SSHExecutor tries the SSH credentials of a host, against the local openssh-server. */
class SSHExecutorTest {

	static final String HOST = "127.0.0.1";
	static final String PASSWORD = "Sydtest#2026";

	static Credential credential(String id, String user, String password, String ipRange, int priority) {
		return Credential.builder().id(id).name("ssh-" + id).userName(user).password(password).ipRange(ipRange)
				.priority(priority).credentialType(CredentialTypes.SSH).active(true).build();
	}

	@BeforeEach
	void emptyStore() {
		CredentialUtils.deleteAllCredentials();
		CredentialUtils.flushAssociatedCredentials(List.of(), true);
		// The configuration is a static field; MATCHING set by one test would otherwise carry over
		// to the next.
		CredentialUtils.LINUX_CREDENTIAL_CONFIGURATION = "ALL";
	}

	@AfterEach
	void allAgain() {
		CredentialUtils.LINUX_CREDENTIAL_CONFIGURATION = "ALL";
	}

	/** Opens a session for the host and returns the id of the credential it associated (null: no session). */
	static String workingCredential() {
		// null when no credential opens a session.
		Session session = SSHExecutor.getSshSessionForHost(HOST);
		if (session == null) {
			return null;
		}
		assertEquals(true, session.isConnected());
		session.disconnect();
		// By now the credential that opened the session is associated with the host.
		return CredentialUtils.getAssociatedCredential(HOST).getCredentialProfileId();
	}

	@Test
	void associatedThenIpMatchedByPriorityThenAny() throws Exception {
		CredentialUtils.addCredential(credential("any", "sydtest", PASSWORD, null, 0));
		CredentialUtils.addCredential(credential("ip-low", "sydtest", PASSWORD, HOST, 5));
		CredentialUtils.addCredential(credential("ip-high", "sydtest", PASSWORD, "127.0.0.0/30", 1));
		Credential key = Credential.builder().id("key").name("key").userName("sydkey")
				.sshPrivateKey(Files.readString(Path.of("/etc/sydanor-test/sydkey_rsa"))).passphrase("sydkey-pass")
				.credentialType(CredentialTypes.SSH).active(true).build();
		CredentialUtils.addCredential(key);

		// Without an association, the IP-matched credentials come first and the lower priority
		// number wins, so ip-high beats both ip-low and any.
		assertEquals("ip-high", workingCredential());

		// An association outranks ranges and priorities.
		CredentialUtils.associateCredentialWithHost(HOST, "key");
		assertEquals("key", workingCredential());

		// Re-adding id key without a password or private key leaves it unable to log on; with the
		// ranged credentials deleted, only any can succeed.
		CredentialUtils.addCredential(credential("key", "sydkey", null, null, 0));
		CredentialUtils.deleteCredential("ip-high", false);
		CredentialUtils.deleteCredential("ip-low", false);
		assertEquals("any", workingCredential(), "an associated credential that fails is dropped for the next one");
	}

	@Test
	void matchingConfigurationTriesOnlyIpMatchedCredentials() {
		CredentialUtils.addCredential(credential("other-net", "sydtest", PASSWORD, "10.9.9.9", 0));
		CredentialUtils.addCredential(credential("no-range", "sydtest", PASSWORD, null, 0));

		// Under MATCHING neither is tried: other-net's range does not cover HOST and no-range has
		// none.
		CredentialUtils.LINUX_CREDENTIAL_CONFIGURATION = "MATCHING";
		assertNull(SSHExecutor.getSshSessionForHost(HOST));

		CredentialUtils.LINUX_CREDENTIAL_CONFIGURATION = "ALL";
		assertNotNull(workingCredential());
	}

	@Test
	void aShellPasswordPromptIsPassedWhenTheHostTakesAMomentToCheckIt() throws Exception {
		ByteArrayOutputStream shell = new ByteArrayOutputStream();
		PipedOutputStream keys = new PipedOutputStream();
		PipedInputStream device = new PipedInputStream(keys);
		// The password prompt is already shown; the thread answers only 1.5 s after the password
		// arrives, so detection must keep waiting past that pause.
		shell.writeBytes("User Access Verification\r\nPassword: ".getBytes());
		Thread check = new Thread(() -> {
			try {
				device.read(new byte[64]); // the password
				Thread.sleep(1500);
				shell.writeBytes("\r\nrouter#".getBytes());
			} catch (Exception ignored) {
				// the test fails on its own assertion
			}
		});
		check.start();

		Credential login = credential("c", "admin", PASSWORD, null, 0);
		assertEquals("router#", InteractivePromptHandler.ParseUtils.detectPromptSmartly(shell, keys, login, true));
	}

	@Test
	void localCredentialsHaveTheirSecretsDecrypted() throws Exception {
		String key = "0123456789abcdef0123456789abcdef";
		Client.setCredentialEncyptionKey(key);
		// The password is stored encrypted with the client's key and marked local, so logging on
		// needs it decrypted first.
		Credential local = credential("local", "sydtest", EncryptionUtils.encrypt(PASSWORD, key), null, 0);
		local.setLocal(true);
		CredentialUtils.addCredential(local);

		assertEquals("local", workingCredential());
	}
}
