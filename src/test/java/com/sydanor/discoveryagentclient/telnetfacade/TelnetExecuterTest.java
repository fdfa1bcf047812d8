package com.sydanor.discoveryagentclient.telnetfacade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydanor.discoveryagentclient.ClientConstants.CredentialTypes;
import com.sydanor.discoveryagentclient.Credential;
import com.sydanor.discoveryagentclient.CredentialUtils;
import com.sydanor.discoveryagentclient.EmChannel;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The telnet probe as EM sends it to ClientHandler, against Debian's telnetd on 127.0.0.1:23
 * (.ci/services/telnet.sh) with the ssh test user, checking what reaches EM.
 */
class TelnetExecuterTest {

	EmChannel em;

	static Credential ssh(String id, String user, String password) {
		return Credential.builder().id(id).name("ssh-" + id).userName(user).password(password)
				.credentialType(CredentialTypes.SSH).active(true).build();
	}

	@BeforeEach
	void start() {
		// The store, the associations and the static configuration are reset so each test starts
		// with only its own credentials.
		CredentialUtils.deleteAllCredentials();
		CredentialUtils.flushAssociatedCredentials(List.of(), true);
		CredentialUtils.LINUX_CREDENTIAL_CONFIGURATION = "ALL";
		em = new EmChannel();
	}

	@AfterEach
	void stop() {
		em.close();
	}

	@Test
	void telnetProbeLogsInWithTheWorkingCredentialAndReturnsTheOutput() throws Exception {
		// bad comes before good, so a failed login is expected before the working one.
		CredentialUtils.addCredential(ssh("bad", "sydtest", "wrong-password"));
		CredentialUtils.addCredential(ssh("good", "sydtest", "Sydtest#2026"));

		em.pushProbe("telnet-1", "TELNET", "host", "127.0.0.1", "command", "echo telnet-$((20+6)); id -un");

		JSONObject response = em.probeResponse(60);
		assertTrue(response.getBoolean("status"), response.toString());
		// The shell expands $((20+6)) to 26; output lines come back separated by \r\n.
		assertEquals("telnet-26\r\nsydtest", response.getString("response"));
		assertEquals("good", response.getString("credentialProfileId"));
		// The credential that logged in stays associated with the host.
		assertEquals("good", CredentialUtils.getAssociatedCredential("127.0.0.1").getCredentialProfileId());
	}

	@Test
	void aHostAssociatedWithACredentialOfAnotherKindStillRunsTheCommand() throws Exception {
		Credential snmp = Credential.builder().id("snmp").name("snmp").password("sydcommunity").credentialType(CredentialTypes.SNMP).active(true).build();
		CredentialUtils.addCredential(snmp);
		CredentialUtils.addCredential(ssh("good", "sydtest", "Sydtest#2026"));
		// The host's associated credential is SNMP, which telnet cannot use, so the login has to
		// move on to the SSH credential.
		CredentialUtils.associateCredentialWithHost("127.0.0.1", "snmp");

		assertEquals("sydtest", TelnetExecuter.executeCommand("127.0.0.1", "id -un", false).getOutput());
	}

	/** sockets this JVM has open */
	static long sockets() throws Exception {
		// Linux only: counts the entries of /proc/self/fd whose link target starts with socket:.
		try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).toString().startsWith("socket:");
				} catch (Exception e) {
					return false; // closed meanwhile
				}
			}).count();
		}
	}

	@Test
	void aCommandThatRanClosesItsConnection() throws Exception {
		CredentialUtils.addCredential(ssh("good", "sydtest", "Sydtest#2026"));
		CredentialUtils.associateCredentialWithHost("127.0.0.1", "good");
		long before = sockets();

		assertTrue(TelnetExecuter.executeCommand("127.0.0.1", "id -un", false).getResult());
		// The socket may close just after the call returns, so this waits up to 20 × 100 ms = 2 s
		// before the final check.
		for (int i = 0; i < 20 && sockets() > before; i++) {
			Thread.sleep(100);
		}
		assertTrue(sockets() <= before, "the telnet connection is still open");
	}

	@Test
	void noWorkingCredentialIsTold() throws Exception {
		CredentialUtils.addCredential(ssh("bad", "sydtest", "wrong-password"));
		CredentialUtils.LINUX_CREDENTIAL_CONFIGURATION = "MATCHING";
		Credential elsewhere = ssh("elsewhere", "sydtest", "Sydtest#2026");
		elsewhere.setIpRange("127.0.0.9");
		CredentialUtils.addCredential(elsewhere);

		em.pushProbe("telnet-2", "TELNET", "host", "127.0.0.1", "command", "id");

		JSONObject response = em.probeResponse(60);
		assertFalse(response.getBoolean("status"));
		assertEquals("Either no working credential or telnet not enabled", response.getString("description"));
		// A probe that fails leaves no association.
		assertNull(CredentialUtils.getAssociatedCredential("127.0.0.1"));
	}

	@Test
	void aServerThatHangsUpEndsTheLoginAtOnce() throws Exception {
		// Port 0 lets the system pick a free port.
		try (ServerSocket server = new ServerSocket(0)) {
			Thread hangUp = new Thread(() -> {
				// The server sends a login prompt and closes at once; canLogin must notice the
				// closed stream, so it has to return well inside the 4000 ms bound, not after its
				// 5 s limit.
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
