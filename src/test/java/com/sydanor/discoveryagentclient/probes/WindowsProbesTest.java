package com.sydanor.discoveryagentclient.probes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydanor.discoveryagent.agent.Agent;
import com.sydanor.discoveryagent.agent.AgentRequest;
import com.sydanor.discoveryagentclient.Client;
import com.sydanor.discoveryagentclient.ClientConstants.CredentialTypes;
import com.sydanor.discoveryagentclient.ClientUtils;
import com.sydanor.discoveryagentclient.Credential;
import com.sydanor.discoveryagentclient.CredentialUtils;
import com.sydanor.discoveryagentclient.EmChannel;
import com.sydanor.discoveryagentclient.windowsFacade.PAExecStandIn;

import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Windows probes of host win1 (the PAExec stand-in's), as ClientHandler runs them: new ProbeService(probe). */
class WindowsProbesTest {

	EmChannel em;

	@BeforeEach
	void setUp() throws Exception {
		// Both the credential store and the host associations are emptied, so nothing left by
		// another test decides which credential a probe logs on with.
		CredentialUtils.deleteAllCredentials();
		CredentialUtils.flushAssociatedCredentials(List.of(), true);
		CredentialUtils.addCredential(Credential.builder().id("alice").name("alice").userName("alice").password("pw-a")
				.domainName("CORP").credentialType(CredentialTypes.WINDOWS).active(true).build());
		// The PAExec helpers reach host win1 only through PAExecStandIn; cleanUp removes it again
		// so later tests see no Windows host.
		PAExecStandIn.install("win1 WIN1 CORP alice pw-a yes");
		em = new EmChannel();
	}

	@AfterEach
	void cleanUp() throws Exception {
		em.close();
		PAExecStandIn.remove();
		CredentialUtils.deleteAllCredentials();
		CredentialUtils.flushAssociatedCredentials(List.of(), true);
	}

	/**
	 * Builds the probe as EM sends it, with a 120 s timeout and host win1 set in its parameters,
	 * so callers pass only the type and script parameters.
	 */
	static Probe probe(String type, String... parameters) {
		JSONObject probe = EmChannel.probe("s-win", type, parameters).put("timeOutInSecs", 120);
		probe.getJSONObject("parameters").put("host", "win1");
		return EmChannel.asProbe(probe);
	}

	@Test
	void withoutALiveAgentTheProbesRunThroughPAExecOrPowerShellAndEmHearsTheirFailure() throws Exception {
		// Two script parts split by the probe delimiter line, each with its own timeout, so the
		// batch script is expected to make one PAExec call per part.
		String parts = "REM ---TIMEOUT=50\r\necho a\r\nREM ---------PROBE---DELIMITER---------\r\nREM ---TIMEOUT=50\r\necho b";
		new ProbeService(probe("WINDOWS_BATCH_SCRIPT", "script", parts, "Domain", "CORP")).run();
		JSONObject micro = em.probeResponse(5);
		assertFalse(micro.getBoolean("status"));
		assertTrue(micro.getString("description").startsWith("Error executing probe, exit code = "), micro.toString());
		assertEquals(2, PAExecStandIn.calls().stream().filter(call -> call.startsWith("win1|CORP\\alice|%SystemRoot%\\Temp\\sydanor_")).count());

		// without the probe's Domain, the PAExec helpers look it up in the host's NetBIOS name table: no nbtstat here
		CredentialUtils.flushAssociatedCredentials(List.of(), true);
		// These probes carry no Domain parameter, and the associations were flushed again, so
		// nothing found by the first probe can supply the domain.
		for (String type : List.of("WINDOWS_BATCH_SCRIPT", "WINDOWS_COMMAND", "WMI_SCRIPT")) {
			new ProbeService(probe(type, "script", "echo a", "command", "ver")).run();
			assertEquals("Error Executing probe, could not find domain", em.probeResponse(5).getString("description"), type);
		}

		// PowerShell remoting: the credential check runs powershell.exe, which is not on this machine either
		new ProbeService(probe("POWERSHELL_SCRIPT", "script", "Get-Date")).run();
		JSONObject powerShell = em.probeResponse(5);
		assertEquals("INVALID_CREDENTIAL", powerShell.getString("errorCode"));
		assertTrue(powerShell.getString("description").startsWith("No credentials working for host win1"));
	}

	/** hosts the name table (the stand-in's nbtstat) places in CORP and in WORKGROUP; EM's /probe through ClientHandler */
	@Test
	void wholeScriptsLogOnAsDomainBackslashUserOnADomainHostAndAsTheBareNameOnAWorkgroupHost() throws Exception {
		PAExecStandIn.install("127.0.0.5 WIN5 CORP alice pw-a yes", "127.0.0.6 WIN6 WORKGROUP bob pw-b yes");
		// bob is a workgroup credential without a domain, so on the WORKGROUP host the logon is
		// expected as the bare name bob, not DOMAIN\bob.
		CredentialUtils.addCredential(Credential.builder().id("bob").name("bob").userName("bob").password("pw-b")
				.isWorkgroup(true).credentialType(CredentialTypes.WINDOWS).active(true).build());
		for (String type : List.of("WINDOWS_COMMAND", "WINDOWS_BATCH_SCRIPT", "WMI_SCRIPT")) {
			em.pushProbe("s-" + type, type, "host", "127.0.0.5", "command", "ver", "script", "echo a");
			// logged on: the host runs hostname and netstat only, so the script itself is not found (247)
			assertTrue(em.probeResponse(30).getString("description").endsWith("error code = 247"), type);
			// The first recorded call shows the logon the whole script used on the CORP host:
			// CORP\alice.
			assertTrue(PAExecStandIn.calls().getFirst().startsWith("127.0.0.5|CORP\\alice|%SystemRoot%\\Temp\\sydanor_"), type);
		}
		em.pushProbe("s-wg", "WINDOWS_COMMAND", "host", "127.0.0.6", "command", "ver");
		assertTrue(em.probeResponse(30).getString("description").endsWith("error code = 247"));
		assertTrue(PAExecStandIn.calls().getLast().startsWith("127.0.0.6|bob|%SystemRoot%\\Temp\\sydanor_"));
	}

	/** a whole script tries the domain's credentials in turn: the first one's failed logon leaves the next */
	@Test
	void wholeScriptsTryTheNextCredentialOfTheDomainWhenOneFails() throws Exception {
		PAExecStandIn.install("127.0.0.5 WIN5 CORP alice pw-a yes");
		// alice is removed and added again after old, which has the same user but a wrong
		// password, so old comes first among the CORP credentials.
		CredentialUtils.deleteCredential("alice", false);
		CredentialUtils.addCredential(Credential.builder().id("old").name("old").userName("alice").password("old-pw")
				.domainName("CORP").credentialType(CredentialTypes.WINDOWS).active(true).build());
		CredentialUtils.addCredential(Credential.builder().id("alice").name("alice").userName("alice").password("pw-a")
				.domainName("CORP").credentialType(CredentialTypes.WINDOWS).active(true).build());
		for (String type : List.of("WINDOWS_BATCH_SCRIPT", "WMI_SCRIPT")) {
			em.pushProbe("s-" + type, type, "host", "127.0.0.5", "script", "echo a");
			// the second credential logs on: the host has no such script (247), where the wrong password gave 250
			assertTrue(em.probeResponse(30).getString("description").endsWith("error code = 247"), type);
			// Two calls for each type: the failed logon with old's password, then alice's, which
			// logs on.
			assertEquals(2, PAExecStandIn.calls().size(), type);
		}
	}

	@Test
	void aHostWithALiveAgentGetsTheProbeFromItsAgentNotFromPAExec() throws Exception {
		// The agent mapping for win1 plus a live channel under that agent id both have to exist
		// for the probe to be routed to the agent.
		ClientUtils.restoreAgentsToApplication("s", new JSONObject().put("win1", "agent-win1"));
		Client.getLiveConnectionAgentsIds().put("agent-win1", new EmbeddedChannel(new ChannelInboundHandlerAdapter()).pipeline().firstContext());
		try {
			new ProbeService(probe("WMI_SCRIPT", "script", "WScript.Echo 1")).run();
			AgentRequest request = Agent.getRequestForAgent("agent-win1");
			assertEquals("runCommand", request.getType());
			// The WMI script reaches the agent inside a runCommand that writes it with echo( into
			// the file named by %SYDANOR_VBS%.
			assertTrue(new JSONObject(request.getParameters()).getString("command").contains(">>\"%SYDANOR_VBS%\" echo(WScript.Echo 1"));
			assertTrue(PAExecStandIn.calls().isEmpty());
		} finally {
			// Both are process-wide state, restored in finally so a failed assertion does not
			// leave win1 routed to an agent for later tests.
			Client.getLiveConnectionAgentsIds().remove("agent-win1");
			ClientUtils.restoreAgentsToApplication("s", new JSONObject());
		}
	}
}
