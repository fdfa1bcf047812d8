package com.sydanor.discoveryagentclient.telnetfacade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydanor.discoveryagentclient.ClientConstants.CredentialTypes;
import com.sydanor.discoveryagentclient.Credential;
import com.sydanor.discoveryagentclient.CredentialUtils;
import com.sydanor.discoveryagentclient.sshfacade.CommandResult;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Telnet to Debian's telnetd on 127.0.0.1:23 (.ci/services/telnet.sh) with the ssh test user. */
class TelnetExecuterTest {

	static Credential ssh(String id, String user, String password) {
		return Credential.builder().id(id).name("ssh-" + id).userName(user).password(password)
				.credentialType(CredentialTypes.SSH).active(true).build();
	}

	@BeforeEach
	void emptyStore() {
		CredentialUtils.deleteAllCredentials();
		CredentialUtils.flushAssociatedCredentials(List.of(), true);
		CredentialUtils.LINUX_CREDENTIAL_CONFIGURATION = "ALL";
	}

	@Test
	void wrongCredentialIsSkippedAndTheWorkingOneIsAssociated() {
		CredentialUtils.addCredential(ssh("bad", "sydtest", "wrong-password"));
		CredentialUtils.addCredential(ssh("good", "sydtest", "Sydtest#2026"));

		CommandResult result = TelnetExecuter.executeCommand("127.0.0.1", "echo telnet-$((20+6))", false);

		assertTrue(result.getResult(), result.getOutput());
		assertEquals("telnet-26", result.getOutput());
		assertEquals("good", CredentialUtils.getAssociatedCredential("127.0.0.1").getCredentialProfileId());
	}

	@Test
	void noWorkingCredentialIsTold() {
		CredentialUtils.addCredential(ssh("bad", "sydtest", "wrong-password"));
		CredentialUtils.LINUX_CREDENTIAL_CONFIGURATION = "MATCHING";
		CredentialUtils.addCredential(ssh("elsewhere", "sydtest", "Sydtest#2026"));
		CredentialUtils.getCredential("elsewhere").setIpRange("127.0.0.9");

		CommandResult result = TelnetExecuter.executeCommand("127.0.0.1", "id", false);

		assertFalse(result.getResult());
		assertEquals("Either no working credential or telnet not enabled", result.getOutput());
		assertNull(CredentialUtils.getAssociatedCredential("127.0.0.1"));
	}

	@Test
	void aServerThatHangsUpEndsTheLoginAtOnce() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			Thread hangUp = new Thread(() -> {
				try (Socket socket = server.accept()) {
					socket.getOutputStream().write("login: ".getBytes());
				} catch (Exception ignored) {
					// the test fails on its own assertions
				}
			});
			hangUp.start();
			long start = System.currentTimeMillis();
			assertFalse(TelnetExecuter.canLogin("127.0.0.1", server.getLocalPort(), ssh("x", "sydtest", "p"), false));
			assertTrue(System.currentTimeMillis() - start < 4000, "login waited for its 5 s limit");
		}
	}
}
