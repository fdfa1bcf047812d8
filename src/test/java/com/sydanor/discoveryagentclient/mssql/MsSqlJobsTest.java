package com.sydanor.discoveryagentclient.mssql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydanor.discoveryagentclient.ClientConstants.CredentialTypes;
import com.sydanor.discoveryagentclient.Credential;
import com.sydanor.discoveryagentclient.CredentialUtils;
import com.sydanor.discoveryagentclient.vmwareFacade.EmAndClient;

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
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		JSONObject query = new JSONObject().put("query", "SELECT name FROM sys.databases").put("database", "master")
				.put("port", String.valueOf(closedPort));
		for (boolean windowsLogin : new boolean[] { false, true }) {
			Credential credential = Credential.builder().id("sql1").name("sql").userName("CORP\\sa").password("pw")
					.credentialType(CredentialTypes.SQL_SERVER).active(true).build();
			credential.setSqlserverWindowsAuthentication(windowsLogin);
			CredentialUtils.addCredential(credential);
			JSONObject preferred;
			JSONObject tried;
			try (EmAndClient em = new EmAndClient()) {
				em.probe("SQL_SERVER", "127.0.0.1", new JSONObject(query.toMap()), "sql1");
				preferred = em.probeResponse();
				em.probe("SQL_SERVER", "127.0.0.1", new JSONObject(query.toMap()));
				tried = em.probeResponse();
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
