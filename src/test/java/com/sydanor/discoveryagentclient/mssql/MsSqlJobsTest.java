package com.sydanor.discoveryagentclient.mssql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydanor.discoveryagentclient.ClientConstants.CredentialTypes;
import com.sydanor.discoveryagentclient.Credential;
import com.sydanor.discoveryagentclient.CredentialUtils;
import com.sydanor.discoveryagentclient.EmChannel;

import java.net.ServerSocket;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * No SQL Server can be had here: what runs is the SQL_SERVER probe (EM's /probe through ClientHandler and
 * ProbeService) failing on a server that cannot be reached, with the driver's reason sent to EM.
 */
class MsSqlJobsTest {

	@AfterEach
	void emptyStore() {
		CredentialUtils.deleteAllCredentials();
		CredentialUtils.flushAssociatedCredentials(List.of(), true);
	}

	@Test
	void sqlServerProbeOnAnUnreachableServerSendsEmTheReasonInBothLoginModes() throws Exception {
		int closedPort;
		// The port is free when taken and is closed again before the probe runs, so the connection
		// is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		String[] query = { "host", "127.0.0.1", "query", "SELECT name FROM sys.databases", "database", "master", "port",
				String.valueOf(closedPort) };
		// Both login modes must fail the same way when the server cannot be reached.
		for (boolean windowsLogin : new boolean[] { false, true }) {
			Credential credential = Credential.builder().id("sql1").name("sql").userName("CORP\\sa").password("pw")
					.credentialType(CredentialTypes.SQL_SERVER).active(true).build();
			credential.setSqlserverWindowsAuthentication(windowsLogin);
			CredentialUtils.addCredential(credential);
			JSONObject preferred;
			JSONObject tried;
			try (EmChannel em = new EmChannel()) {
				// With a preferred credential, the driver's own reason reaches EM, including the
				// port.
				em.pushProbe(EmChannel.probe("scan-SQL_SERVER", "SQL_SERVER", query).put("preferredCredentialId", "sql1"));
				preferred = em.probeResponse(120);
				// Without a preferred credential, every credential is tried, and the failure is
				// reported as no working credential.
				em.pushProbe("scan-SQL_SERVER", "SQL_SERVER", query);
				tried = em.probeResponse(120);
			}
			assertFalse(preferred.getBoolean("status"));
			assertEquals("ERROR_EXECUTING_PROBE", preferred.getString("errorCode"));
			assertTrue(preferred.getString("description").contains("port " + closedPort), preferred.toString());
			assertEquals("sql1", preferred.getString("credentialProfileId"));

			assertFalse(tried.getBoolean("status"));
			assertEquals("INVALID_CREDENTIAL", tried.getString("errorCode"));
			assertEquals("No SQL Server credential works for host 127.0.0.1", tried.getString("description"));
		}
	}
}
