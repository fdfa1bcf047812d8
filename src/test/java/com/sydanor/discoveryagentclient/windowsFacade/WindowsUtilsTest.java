package com.sydanor.discoveryagentclient.windowsFacade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydanor.discoveryagentclient.Client;
import com.sydanor.discoveryagentclient.ClientConstants;
import com.sydanor.discoveryagentclient.ClientHome;
import com.sydanor.discoveryagentclient.CredentialUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WindowsUtilsTest {

	/**
	 * The text expected whenever no more specific reason applies.
	 */
	private static final String GENERIC = ClientConstants.PA_EXEC_ERROR_CODES.get("GENERIC");

	@TempDir
	Path dir;

	@Test
	void paExecCommandLinesCarryTheUserTheLogAndTheArgumentsEmConfigured() {
		String paexec = WindowsUtils.getPAExecPath();
		assertEquals(new File(System.getProperty("DCT_HOME"), "tools/paexec/paexec.exe").getAbsolutePath(), paexec);
		// The expected lines below put -s (mapped to 9) ahead of -n 30 (mapped to 10).
		Client.paexecconfiguration.put("-n 30", "10");
		Client.paexecconfiguration.put("-s", "9");
		try {
			// The host gets a \\ prefix, and a password containing a space is quoted. The remote
			// command is appended as given, including its leading space.
			assertEquals(paexec + " \\\\10.1.1.5 -u CORP\\alice -p \"pass word\" -s -n 30 -f -c -csrc \"C:\\t\\a.bat\" a.bat",
					WindowsUtils.getPACommandToRunRemoteCommand("CORP\\alice", "pass word", "10.1.1.5",
							" -f -c -csrc \"C:\\t\\a.bat\" a.bat"));
			Path log = dir.resolve("logs/h.log");
			// A null password becomes -p "", and the log option -lo comes before the configured
			// options.
			assertEquals(paexec + " \\\\h -u bob -p \"\" -lo " + log + " -s -n 30 netstat -bno",
					WindowsUtils.getPACommandToRunRemoteCommandWithLogs("bob", null, "h", log.toString(), "netstat -bno"));
			// The temporary dir has no logs folder before the call, so the method must have
			// created it.
			assertTrue(Files.isDirectory(log.getParent()), "PAExec cannot make its log folder itself");
		} finally {
			// paexecconfiguration is static, so clearing it keeps these options out of other
			// tests.
			Client.paexecconfiguration.clear();
		}
	}

	@Test
	void failureReasonIsTheFirstErrorPAExecLoggedElseItsOwnExitCode() {
		// Only the first failure line counts. The reason is the sentence after "Failed to connect
		// to ...", without its final period and the [Err=...] part.
		String logonThenScm = "Connecting to h...\r\n"
				+ "Failed to connect to \\\\h\\ADMIN$. Logon failure: unknown user name or bad password. [Err=0x52E, 1326]\r\n"
				+ "Failed to connect to Service Control Manager on h. Access is denied. [Err=0x5, 5]\r\n";
		assertEquals("Logon failure: unknown user name or bad password", WindowsUtils.getExactErrorReasonFromPAExecLogs(logonThenScm, -6));
		// A failed copy to ADMIN$ gives its own message instead of the text for code 5.
		assertEquals("Inadequate permission on admin share folder", WindowsUtils.getExactErrorReasonFromPAExecLogs(
				"Failed to copy [C:\\p\\paexec.exe] to [\\\\h\\ADMIN$\\PAExec-1-C.exe] -- going to try to continue anyway."
						+ " Access is denied. [Err=0x5, 5]", -6));
		// Access denied anywhere else falls back to the description of Windows code 5.
		assertEquals(ClientConstants.PA_EXEC_ERROR_CODES.get("5"), WindowsUtils.getExactErrorReasonFromPAExecLogs(
				"Failed to connect to Service Control Manager on h. Access is denied. [Err=0x5, 5]", -6));
		// A semaphore timeout (code 121) when connecting to ADMIN$ is reported as port 445 being
		// unreachable.
		assertEquals("Port 445 is not reachable", WindowsUtils.getExactErrorReasonFromPAExecLogs(
				"Failed to connect to \\\\h\\ADMIN$. The semaphore timeout period has expired. [Err=0x79, 121]", -4));
		// A failure to start the file, even with leading spaces, gives the generic text.
		assertEquals(GENERIC, WindowsUtils.getExactErrorReasonFromPAExecLogs(
				"  Failed to start x.bat. The system cannot find the file specified. [Err=0x2, 2]", -9));
		// With no failure line in the log, or no log at all, PAExec's own exit code chooses the
		// text.
		assertEquals(ClientConstants.PA_EXEC_ERROR_CODES.get("-5"),
				WindowsUtils.getExactErrorReasonFromPAExecLogs("Timeout connecting to h...", -5));
		assertEquals(ClientConstants.PA_EXEC_ERROR_CODES.get("-1"), WindowsUtils.getExactErrorReasonFromPAExecLogs(null, -1));
		// Exit code 1 with no failure line does not fall back to a code description.
		assertEquals("No error found in logs", WindowsUtils.getExactErrorReasonFromPAExecLogs("x.bat returned 1", 1));
		assertEquals(ClientConstants.PA_EXEC_ERROR_CODES.get("1326"), WindowsUtils.getDescriptionFromCommandExitCode("1326"));
		assertEquals(GENERIC, WindowsUtils.getDescriptionFromCommandExitCode("1"));
	}

	@Test
	void vbScriptBecomesABatchWritingItBesideItselfVerbatimAndRunningIt() {
		// Both \r\n and \n end a line, and the empty line is kept. Outside double quotes <, > and
		// & get a caret; % is doubled everywhere.
		String batch = WindowsUtils.changeVBSintoBatch("Set o = GetObject(\"winmgmts:\\\\.\\root\\cimv2\")\r\n"
				+ "If n < 5 And m > 1 Then WScript.Echo \"a & b <c> 100%\" & n\n\nWScript.Echo (n)");
		// echo( writes an empty line as empty rather than echo's status. type nul > empties the
		// .vbs first, so a rerun does not append to old content. %~dpn0.vbs is the batch's own
		// folder and name with .vbs. The exit code is saved before del so the batch returns the
		// script's code.
		assertEquals("@echo off\r\n"
				+ "set \"SYDANOR_VBS=%~dpn0.vbs\"\r\n"
				+ "type nul > \"%SYDANOR_VBS%\"\r\n"
				+ ">>\"%SYDANOR_VBS%\" echo(Set o = GetObject(\"winmgmts:\\\\.\\root\\cimv2\")\r\n"
				+ ">>\"%SYDANOR_VBS%\" echo(If n ^< 5 And m ^> 1 Then WScript.Echo \"a & b <c> 100%%\" ^& n\r\n"
				+ ">>\"%SYDANOR_VBS%\" echo(\r\n"
				+ ">>\"%SYDANOR_VBS%\" echo(WScript.Echo (n)\r\n"
				+ "cscript //NoLogo //E:vbscript \"%SYDANOR_VBS%\"\r\n"
				+ "set SYDANOR_EXIT=%ERRORLEVEL%\r\n"
				+ "del \"%SYDANOR_VBS%\"\r\n"
				+ "exit /b %SYDANOR_EXIT%\r\n", batch);
	}

	/** Each way stops at its first failing step: here the stand-in host has no batch interpreter to run step 1. */
	@Test
	void agentInstallationRunsTheHostsBatchThenTheInstallerFromTheInstallHomeElseFromTheCloud() throws Exception {
		CredentialUtils.deleteAllCredentials();
		CredentialUtils.addCredential(WindowsAdapterTest.windows("alice", "CORP", "alice", "pw-a", 0));
		PAExecStandIn.install("win1 WIN1 CORP alice pw-a yes");
		Path installer = Path.of(ClientHome.getDCTHome(), "tools", "agentInstaller", "SydanorDiscoveryAgentSetup.exe");
		try {
			// The installer is not yet in the install home, so the local way fails before any
			// remote call.
			assertEquals("Discovery Agent installer not found in the application",
					WindowsUtils.installDiscoveryAgentOnWindowsHostViaLocal("win1", "a=1", "", false).getMessage());
			WindowsAgentInstallationResponse both = WindowsUtils.installDiscoveryAgentOnWindowsMachineViaBothWays("win1", "a=1", "", false);
			assertFalse(both.getStatus());
			// The local way fails as above, and the cloud way fails because agentInstallerCloudUrl
			// is not set.
			assertEquals("No cloud location of the Discovery Agent installer (setting agentInstallerCloudUrl)", both.getMessage());
			assertEquals("Error Installing Agent", both.getDescription());

			Files.createDirectories(installer.getParent());
			Files.writeString(installer, "setup");
			// Empties the call log so the list below holds only this installation's calls.
			PAExecStandIn.calls();
			WindowsAgentInstallationResponse local = WindowsUtils.installDiscoveryAgentOnWindowsHostViaLocal("win1",
					"daIPAddress=10.0.0.9 \n accessToken=a%b&c \n", "", true);
			assertFalse(local.getStatus());
			assertEquals(GENERIC, local.getMessage());
			List<String> calls = PAExecStandIn.calls();
			// The batch is run from %SystemRoot%\Temp under the name sydanor_<host>.bat.
			assertEquals("win1|CORP\\alice|%SystemRoot%\\Temp\\sydanor_win1.bat", calls.get(calls.size() - 1));
			// A copy of the host's batch stays in the install home under agentInstall.
			String hostBatch = Files.readString(Path.of(ClientHome.getDCTHome(), "agentInstall", "sydanor_win1.bat"));
			assertTrue(hostBatch.contains("sc delete SydanorDiscoveryAgent\r\n"), "a reinstall removes the old service");
			assertTrue(hostBatch.endsWith("type nul > \"%AGENT_HOME%\\config.properties\"\r\n"
					+ ">>\"%AGENT_HOME%\\config.properties\" echo(daIPAddress=10.0.0.9\r\n"
					+ ">>\"%AGENT_HOME%\\config.properties\" echo(accessToken=a%%b^&c\r\nexit /b 0\r\n"), hostBatch);
		} finally {
			// Removes the installer so later tests again find none in the install home.
			Files.deleteIfExists(installer);
			PAExecStandIn.remove();
			CredentialUtils.deleteAllCredentials();
			CredentialUtils.flushAssociatedCredentials(List.of(), true);
		}
	}
}
