package com.sydanor.discoveryagentclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class ClearAppScanLogsTest {

	static Path home(String... parts) {
		return Paths.get(ClientHome.getDCTHome(), parts);
	}

	static void write(Path file, String text) throws Exception {
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}

	@Test
	void clearsOldLogsAndLoadsTheNewestAgentVersion() throws Exception {
		write(home("logs", "scan", "scan-1.log"), "scan");
		write(home("logs", "probes-2020-01-01.log"), "old");
		write(home("logs", "probes-" + LocalDate.now() + ".log"), "today");
		write(home("logs", "probes-" + LocalDate.now().minusDays(1) + ".log"), "yesterday");
		write(home("logs", "sysout.log"), "console");
		write(home("logs", "stdout.log"), "kept");
		// This static is shared by all tests, so it is saved here and put back in finally.
		Integer before = CredentialUtils.LATEST_AGENT_VERSION_AVAILABLE;
		try {
			ClearAppScanLogs.startAppScanLogClear();
			// The logs are cleared in the background. This waits up to 100 × 50 ms = 5 s for the
			// old log to go, then another 200 ms for the rest.
			for (int i = 0; i < 100 && Files.exists(home("logs", "probes-2020-01-01.log")); i++) {
				Thread.sleep(50);
			}
			Thread.sleep(200);
			assertFalse(Files.exists(home("logs", "scan", "scan-1.log")));
			// The files under scan are deleted but the directory itself stays.
			assertTrue(Files.isDirectory(home("logs", "scan")));
			assertFalse(Files.exists(home("logs", "probes-2020-01-01.log")));
			assertTrue(Files.exists(home("logs", "probes-" + LocalDate.now() + ".log")));
			assertTrue(Files.exists(home("logs", "probes-" + LocalDate.now().minusDays(1) + ".log")));
			// sysout.log is emptied, not deleted.
			assertEquals("", Files.readString(home("logs", "sysout.log")));
			assertEquals("kept", Files.readString(home("logs", "stdout.log")));

			File tools = home("tools", "agentUpdate").toFile();
			FileUtils.deleteDirectory(tools);
			// Without an agentUpdate directory the result is null and the static keeps its value.
			assertNull(ClearAppScanLogs.addAvailabeAgentlatestverisonToAppMemory());
			assertEquals(before, CredentialUtils.LATEST_AGENT_VERSION_AVAILABLE);
			for (String version : new String[] {"update-118", "update-121", "update-99"}) {
				Files.createDirectories(home("tools", "agentUpdate", version));
			}
			// Versions compare as numbers: 121 wins even though "99" sorts above "121" as text.
			assertEquals("121", ClearAppScanLogs.addAvailabeAgentlatestverisonToAppMemory());
			assertEquals(121, CredentialUtils.LATEST_AGENT_VERSION_AVAILABLE);
		} finally {
			CredentialUtils.LATEST_AGENT_VERSION_AVAILABLE = before;
			FileUtils.deleteDirectory(home("tools", "agentUpdate").toFile());
		}
	}
}
