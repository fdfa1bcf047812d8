package com.sydanor.discoveryagentclient.mssql;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

/** No SQL Server can be had here: what runs is the way a query fails when the server cannot be reached. */
class MsSqlJobsTest {

	@Test
	void unreachableServerFailsTheQueryWithTheDriversReasonInBothLoginModes() throws Exception {
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		for (boolean windowsLogin : new boolean[] { false, true }) {
			MsSqlResult result = MsSqlUtils.runMsSqlQuery("127.0.0.1", closedPort, "CORP\\sa", "pw", "master",
					"SELECT name FROM sys.databases", windowsLogin, "", true);
			assertFalse(result.isStatus());
			assertNull(result.getOutput());
			assertTrue(result.getDescription().contains("port " + closedPort), result.getDescription());
		}
		assertFalse(MsSqlUtils.isWorkingMsSqlCredential("127.0.0.1", closedPort, "sa", "pw"));
	}
}
