package com.sydanor.discoveryagent.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sydanor.discoveryagent.agent.AgentsTestSupport.Em;
import com.sydanor.discoveryagentclient.Client;
import com.sydanor.discoveryagentclient.ClientHome;
import com.sydanor.discoveryagentclient.ClientUtils;
import com.sydanor.discoveryagentclient.CredentialUtils;
import com.sydanor.discoveryagentclient.SendAutoUpdateToAgents;
import com.sydanor.discoveryagentclient.probes.Probe;
import com.sydanor.keystore.DAKeyStoreManager;


import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The agent jobs: agents are plain HTTP requests to the live-connection server and the web service; EM's messages go through ClientHandler. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AgentJobsTest {

	static final String SESSION = "agents-session";
	static final HttpClient AGENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
	/**
	 * A missing key leaves this null, and start() then fails in parseInt.
	 */
	static final String PORT = DAKeyStoreManager.getKeystoreValue("liveConnectionServerPort");
	static String formerSession;

	@BeforeAll
	static void start() throws Exception {
		formerSession = ClientUtils.getSessionId();
		ClientUtils.saveSessionId(SESSION);
		// A server is started only when nothing listens yet. The loop below waits at most 100 ×
		// 100 ms = 10 s for it.
		if (!AgentsTestSupport.listening(Integer.parseInt(PORT))) {
			Thread server = new Thread(new LiveConnectionNIOServer());
			server.setDaemon(true);
			server.start();
		}
		for (int i = 0; i < 100 && !AgentsTestSupport.listening(Integer.parseInt(PORT)); i++) {
			Thread.sleep(100);
		}
		AgentsTestSupport.startWebService();
	}

	@AfterAll
	static void end() {
		// The session id found before the tests is put back, or deleted if there was none.
		if (formerSession == null) {
			ClientUtils.deleteSessionId();
		} else {
			ClientUtils.saveSessionId(formerSession);
		}
	}

	/**
	 * putOpt leaves probeType out entirely when it is null.
	 */
	static String probe(String probeType, Map<String, String> parameters) {
		return new JSONObject().put("probeId", "p-" + probeType).put("requestId", "r-" + probeType).putOpt("probeType", probeType)
				.put("name", "Agent Update").put("parameters", new JSONObject(parameters)).toString();
	}

	static URI agentUri(String path) {
		return URI.create("http://127.0.0.1:" + PORT + path);
	}

	/**
	 * The timeout is how long the client waits, so it bounds a long poll.
	 */
	static HttpRequest heartbeatRequest(String agentId, String version, String session, int seconds) {
		return HttpRequest.newBuilder(agentUri("/heartbeat?agentId=" + agentId + "&agentVersion=" + version + "&clientSessionId="
				+ session + "&pass=COMPARE_WITH&ipaddress=127.0.0.1")).timeout(Duration.ofSeconds(seconds)).build();
	}

	/** A heartbeat: its answer, or null when none came within the seconds (a long poll) */
	static JSONObject heartbeat(String agentId, int seconds) throws Exception {
		// A timeout means the long poll returned nothing, which is reported as null.
		try {
			return new JSONObject(AGENT.send(heartbeatRequest(agentId, "1.0.999", SESSION, seconds), HttpResponse.BodyHandlers.ofString()).body());
		} catch (HttpTimeoutException e) {
			return null;
		}
	}

	/** The agent keeps a heartbeat waiting (a live connection) until it is registered as live. */
	static CompletableFuture<HttpResponse<String>> keepLive(String agentId) throws Exception {
		// Waits up to 100 × 50 ms = 5 s for the agent to be listed as live. The returned request
		// stays pending for up to 60 s.
		CompletableFuture<HttpResponse<String>> waiting = AGENT.sendAsync(heartbeatRequest(agentId, "1.0.999", SESSION, 60), HttpResponse.BodyHandlers.ofString());
		for (int i = 0; i < 100 && !Client.getLiveConnectionAgentIdList().contains(agentId); i++) {
			Thread.sleep(50);
		}
		assertTrue(Client.getLiveConnectionAgentIdList().contains(agentId));
		return waiting;
	}

	static Path home(String... parts) {
		return Paths.get(ClientHome.getDCTHome(), parts);
	}

	@Test
	@Order(1)
	void heartbeatRegistersTheAgentAndGetsItsNextRequest() throws Exception {
		// Queued before the heartbeat, so the answer comes at once.
		Agent.addRequestForAgent("ag-1", new AgentRequest("rq-1", "127.0.0.1", "sendSwMonitorRequest", "{\"profile\":3}"));
		JSONObject answer = heartbeat("ag-1", 10);
		assertEquals("/sendSwMonitorRequest", answer.getString("type"));
		JSONObject command = new JSONObject(answer.getString("message"));
		assertEquals("rq-1", command.getString("requestId"));
		assertEquals("{\"profile\":3}", command.getString("parameters"));
		assertEquals("sendSwMonitorRequest", command.getString("type"));
		assertTrue(Client.getLiveConnectionAgentIdList().contains("ag-1"));
		// The queue is now empty, so a one-second poll gets no answer.
		assertNull(heartbeat("ag-1", 1), "nothing waits: no answer");

		// A heartbeat carrying another client session is told to re-register.
		HttpResponse<String> other = AGENT.send(heartbeatRequest("ag-1", "1.0.999", "old-session", 10), HttpResponse.BodyHandlers.ofString());
		assertEquals("/reregister", new JSONObject(other.body()).getString("type"));

		Agent.addRequestForAgent("ag-bad", new AgentRequest("rq-bad", "127.0.0.1", "sendSwMonitorRequest", "{}"));
		// With a wrong pass the request stays queued and the agent is not listed.
		URI wrongPass = URI.create(heartbeatRequest("ag-bad", "1.0.999", SESSION, 10).uri().toString().replace("COMPARE_WITH", "wrong"));
		HttpResponse<String> refused = AGENT.send(HttpRequest.newBuilder(wrongPass).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals("Invalid token", new JSONObject(refused.body()).getString("message"));
		assertFalse(Client.getLiveConnectionAgentIdList().contains("ag-bad"), "a wrong pass registers no agent");
		assertEquals("rq-bad", Agent.getRequestForAgent("ag-bad").getRequestId(), "and is given none of its requests");

		// Setting the latest version to 121 makes an agent reporting 1.0.100 get queued for
		// update, keyed by id with its IP. The value is restored in finally, and remove clears the
		// entry for later tests.
		Integer latest = CredentialUtils.LATEST_AGENT_VERSION_AVAILABLE;
		CredentialUtils.LATEST_AGENT_VERSION_AVAILABLE = 121;
		try {
			Agent.addRequestForAgent("ag-old", new AgentRequest("rq-2", "127.0.0.1", "refreshDiscoveryComponent", ""));
			AGENT.send(heartbeatRequest("ag-old", "1.0.100", SESSION, 10), HttpResponse.BodyHandlers.ofString());
			assertEquals("127.0.0.1", Client.getUpdatesToAgents().remove("ag-old"));
		} finally {
			CredentialUtils.LATEST_AGENT_VERSION_AVAILABLE = latest;
		}
	}

	@Test
	@Order(2)
	void updateZipIsServedAndShutDownEndsTheLiveConnection() throws Exception {
		byte[] zip = {80, 75, 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		Files.createDirectories(home("DiscoveryAgentUpdates"));
		Files.write(home("DiscoveryAgentUpdates", "update-1.0.7.zip"), zip);
		// The file in DiscoveryAgentUpdates must come back byte for byte, typed application/zip.
		HttpResponse<byte[]> served = AGENT.send(HttpRequest.newBuilder(agentUri("/getAgentUpdatesFiles")).header("version", "1.0.7").build(),
				HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, served.statusCode());
		assertEquals("application/zip", served.headers().firstValue("content-type").orElse(""));
		assertArrayEquals(zip, served.body());
		try (Em em = new Em()) {
			// Sent async because the answer waits for EM. A version not on disk is asked from EM,
			// and an empty list yields 404.
			CompletableFuture<HttpResponse<String>> missing = AGENT.sendAsync(HttpRequest.newBuilder(agentUri("/getAgentUpdatesFiles"))
					.header("version", "1.0.8").build(), HttpResponse.BodyHandlers.ofString());
			Map<String, String> asked = em.next("/get-agent-updates-versions");
			assertEquals("1.0.8", asked.get("versions"), "the missing version is asked from EM");
			em.say("/get-agent-updates-versions", new JSONObject().put("requestId", asked.get("requestId")).put("status", true)
					.put("response", new JSONArray()).toString(), null);
			assertEquals(404, missing.get(20, TimeUnit.SECONDS).statusCode());
		}
		// An unknown path gets 400.
		assertEquals(400, AGENT.send(HttpRequest.newBuilder(agentUri("/other")).build(), HttpResponse.BodyHandlers.ofString()).statusCode());

		keepLive("ag-2");
		// After shutDown the agent must leave both the live list and the timestamp map; this is
		// polled for up to 5 s.
		AGENT.sendAsync(HttpRequest.newBuilder(agentUri("/shutDown?agentId=ag-2")).build(), HttpResponse.BodyHandlers.ofString());
		for (int i = 0; i < 100 && Client.getLiveConnectionAgentIdList().contains("ag-2"); i++) {
			Thread.sleep(50);
		}
		assertFalse(Client.getLiveConnectionAgentIdList().contains("ag-2"));
		assertFalse(Client.getLiveConnectionAgentsIdsToTimeStampMap().containsKey("ag-2"));
	}

	@Test
	@Order(3)
	void agentMessagesOfEmReachTheAgentOnItsNextHeartbeat() throws Exception {
		// Each row holds the EM path, the probe type (null is left out by probe()), and the type
		// the agent receives. The extra parameters must reach the agent unchanged.
		String[][] messages = { { "/updatePublicAgents", null, "updateAgent" },
				{ "/refreshDiscoveryComponent", "REFRESH_DISCOVERY_COMPONENT", "refreshDiscoveryComponent" },
				{ "/sendSwMonitorRequest", "SEND_SW_MONITOR_REQUEST", "sendSwMonitorRequest" },
				{ "/sendSwMonitorRequestForParticularAgent", "SEND_SW_MONITOR_REQUEST_FOR_PARTICULAR_AGENT", "sendSwMonitorRequestForParticularAgent" },
				{ "/sendHotFixUpdateRequest", "SEND_HOTFIX_UPDATE_REQUEST", "sendHotFixUpdateRequest" },
				{ "/sendMonitorProfileRequest", "SEND_MONITOR_PROFILE_REQUEST", "sendMonitorProfileRequest" },
				{ "/runBatchScriptFromEM", "RUN_BATCH_SCRIPT_FROM_EM", "runBatchScriptFromEM" },
				{ "/get-spicework-db", "GET_SPICEWORK_DB", "get-spicework-db" },
				{ "/updateCronSchedulesInAgent", "UPDATE_CRON_SCHEDULES_IN_AGENT", "updateCronSchedulesInAgent" } };
		try (Em em = new Em()) {
			for (String[] message : messages) {
				String extra = new JSONObject().put("for", message[0]).toString();
				em.say(message[0], probe(message[1], Map.of("agentID", "ag-3", "agentIP", "127.0.0.3", "extraParameters", extra)), null);
				JSONObject probeResponse = new JSONObject(em.next("/probeResponse").get("probeResponse"));
				assertTrue(probeResponse.getBoolean("status"), message[0]);
				assertEquals("127.0.0.3", probeResponse.getString("host"));
				JSONObject answer = heartbeat("ag-3", 10);
				assertEquals("/" + message[2], answer.getString("type"));
				assertEquals(extra, new JSONObject(answer.getString("message")).getString("parameters"), message[0]);
			}
			// Without agentID the probe is refused as INVALID_PROBE.
			em.say("/sendHotFixUpdateRequest", probe("SEND_HOTFIX_UPDATE_REQUEST", Map.of("agentIP", "127.0.0.3")), null);
			assertEquals("INVALID_PROBE", new JSONObject(em.next("/probeResponse").get("probeResponse")).getString("errorCode"));
		}
	}

	@Test
	@Order(4)
	void deleteAgentRunsTheDeleteAndEmGetsTheAcknowledgement() throws Exception {
		// The agent gets "/Delete Agent" on its heartbeat. EM is sent an acknowledgement with the
		// same requestId, and the entry stays in the response queue until EM's answer below.
		try (Em em = new Em()) {
			em.say("/deleteAgent", probe("DELETE_AGENT", Map.of("agentID", "ag-del", "agentIP", "127.0.0.4", "extraParameters", "")), null);
			assertTrue(new JSONObject(em.next("/probeResponse").get("probeResponse")).getBoolean("status"));
			JSONObject answer = heartbeat("ag-del", 10);
			assertEquals("/Delete Agent", answer.getString("type"));
			String requestId = new JSONObject(answer.getString("message")).getString("requestId");
			Map<String, String> acknowledgement = em.next("/agentDeleteAcknowledgementToServer");
			assertEquals("ag-del", acknowledgement.get("agentId"));
			assertEquals(requestId, acknowledgement.get("requestId"), "DeleteAgentThread acknowledges the agent's request");
			assertNotNull(Client.getAgentsToEMApplicationResponseQueue().get(requestId), "and waits for EM's answer to it");
			em.say("/agentDeleteAcknowledgementToServer", new JSONObject().put("requestId", requestId).put("agentId", "ag-del")
					.put("response", "deleted").put("status", true).toString(), null);
		}
	}

	@Test
	@Order(5)
	void restoredAgentsAreWhatGetAllAgentInfoReturns() throws Exception {
		try (Em em = new Em()) {
			// Keys are IPs and values agent ids. The count of 2 holds only if this restore leaves
			// none of the earlier stored agents.
			em.say("/restoreAgentsToApplication", new JSONObject().put("127.0.0.51", "ag-51").put("127.0.0.52", "ag-52").toString(), null);
			em.say("/getAllAgentInfo", "", "all-1");
			JSONObject proxyResponse = new JSONObject(em.next("/getAllAgentInfo").get("proxyResponse"));
			assertEquals("all-1", proxyResponse.getString("requestId"));
			assertTrue(proxyResponse.getBoolean("status"));
			JSONArray agents = new JSONArray(proxyResponse.getString("response"));
			assertEquals(2, agents.length());
			for (int i = 0; i < agents.length(); i++) {
				JSONObject agent = agents.getJSONObject(i);
				assertEquals(agent.getString("hostIP").equals("127.0.0.51") ? "ag-51" : "ag-52", agent.getString("hostID"));
			}
		}
	}

	@Test
	@Order(6)
	void getAllAgentInfoTellsWhichStoredAgentIsLive() throws Exception {
		// Only ag-61 is kept live, so only its isLive is true.
		ClientUtils.restoreAgentsToApplication(SESSION, new JSONObject().put("127.0.0.61", "ag-61").put("127.0.0.62", "ag-62"));
		keepLive("ag-61");
		try (Em em = new Em()) {
			em.say("/getAllAgentInfo", "", "all-2");
			JSONArray agents = new JSONArray(new JSONObject(em.next("/getAllAgentInfo").get("proxyResponse")).getString("response"));
			for (int i = 0; i < agents.length(); i++) {
				JSONObject agent = agents.getJSONObject(i);
				assertEquals(agent.getString("hostID").equals("ag-61"), agent.getBoolean("isLive"), agent.toString());
			}
		}
	}

	@Test
	@Order(7)
	void windowsCommandForAHostWithALiveAgentRunsOnTheAgentAndItsResultReachesEm() throws Exception {
		ClientUtils.restoreAgentsToApplication(SESSION, new JSONObject().put("127.0.0.71", "ag-win"));
		keepLive("ag-win");
		try (Em em = new Em()) {
			String probe = new JSONObject().put("scanId", "scan-71").put("groupProbeId", "g-71").put("probeId", "p-71").put("name", "hostname")
					.put("probeType", "WINDOWS_COMMAND").put("parameters", new JSONObject().put("host", "127.0.0.71").put("command", "hostname")).toString();
			em.say("/probe", new JSONObject().put("probeObject", new JSONArray().put(new JSONObject(probe))).toString(), null);
			JSONObject answer = null;
			// The probe reaches the agent's queue asynchronously, so up to ten one-second polls
			// are made.
			for (int i = 0; i < 10 && answer == null; i++) {
				answer = heartbeat("ag-win", 1);
			}
			assertEquals("/runCommand", answer.getString("type"));
			JSONObject command = new JSONObject(answer.getString("message"));
			assertEquals("hostname", new JSONObject(command.getString("parameters")).getString("command"));

			// The agent returns its result to the web service with the command's requestId. EM's
			// probeResponse carries the probe and scan ids of the original probe.
			String result = new JSONObject().put("agentId", "ag-win").put("ipAddress", "127.0.0.71").put("requestId", command.getString("requestId"))
					.put("data", "WINHOST71").put("status", true).toString();
			assertEquals(200, AgentsTestSupport.post("/agentResponse", result).statusCode());
			JSONObject probeResponse = new JSONObject(em.next("/probeResponse").get("probeResponse"));
			assertEquals("p-71", probeResponse.getString("probeId"));
			assertEquals("scan-71", probeResponse.getString("scanId"));
			assertEquals("WINHOST71", probeResponse.getString("response"));
			assertTrue(probeResponse.getBoolean("status"));
		}
	}

	@Test
	@Order(8)
	void pushedAgentUpdatesAreDownloadedIntoTheInstallHome() throws Exception {
		byte[] zip = "agent update 1.0.130".getBytes(StandardCharsets.UTF_8);
		// Port 0 lets the system choose a free port.
		HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		files.createContext("/files/agent-1.0.130.zip", exchange -> {
			exchange.sendResponseHeaders(200, zip.length);
			exchange.getResponseBody().write(zip);
			exchange.close();
		});
		files.start();
		// Deleted first so the wait loop sees only the new download.
		Files.deleteIfExists(home("DiscoveryAgentUpdates", "update-1.0.130.zip"));
		try (Em em = new Em()) {
			em.say("/pushAgnetUpdates", "1.0.130", null);
			Map<String, String> asked = em.next("/get-agent-updates-versions");
			assertEquals("1.0.130", asked.get("versions"));
			String url = "http://127.0.0.1:" + files.getAddress().getPort() + "/files/agent-1.0.130.zip";
			em.say("/get-agent-updates-versions", new JSONObject().put("requestId", asked.get("requestId")).put("status", true)
					.put("response", new JSONArray().put(new JSONObject().put("version", "1.0.130").put("url", url))).toString(), null);
			Path update = home("DiscoveryAgentUpdates", "update-1.0.130.zip");
			for (int i = 0; i < 100 && !Files.exists(update); i++) {
				Thread.sleep(50);
			}
			assertArrayEquals(zip, Files.readAllBytes(update));
			// Once the download is done, the request is no longer waiting for EM.
			assertFalse(Client.getAgentsToEMApplicationResponseQueue().containsKey(asked.get("requestId")));
		} finally {
			files.stop(0);
		}
	}

	@Test
	@Order(9)
	void agentUpdatesGoToLiveAgentsOnlyAndEmIsTold() throws Exception {
		ClientUtils.restoreAgentsToApplication(SESSION, new JSONObject().put("127.0.0.1", "ag-up"));
		try (Em em = new Em()) {
			em.say("/selfUpdateDiscoveryAgent", probe(null, Map.of("agentIP", "127.0.0.91", "extraParameters", "[{\"version\":\"1.0.121\"}]")), null);
			JSONObject notUp = new JSONObject(em.next("/probeResponse").get("probeResponse"));
			assertEquals("Agent is not up", notUp.getString("description"));
			assertEquals("127.0.0.91", em.next("/updateAgentKeyInRedis").get("agentIp"));

			keepLive("ag-up");
			em.say("/selfUpdateDiscoveryAgent", probe(null, Map.of("agentIP", "127.0.0.1", "extraParameters", "[{\"version\":\"1.0.121\"}]")), null);
			assertTrue(new JSONObject(em.next("/probeResponse").get("probeResponse")).getBoolean("status"));
			assertEquals("127.0.0.1", em.next("/updateAgentKeyInRedis").get("agentIp"), "the update ran and ended");

			Integer latest = CredentialUtils.LATEST_AGENT_VERSION_AVAILABLE;
			CredentialUtils.LATEST_AGENT_VERSION_AVAILABLE = null;
			try {
				// Run on this thread with ag-up queued. The entry is removed afterwards so the
				// wait loop sees only the one the heartbeat adds.
				Client.getUpdatesToAgents().put("ag-up", "127.0.0.1");
				Probe update = (Probe) ClientUtils.deserializeJsonToObject(probe(null, Map.of()), Probe.class);
				new SendAutoUpdateToAgents(SESSION, "Agent Update", update).run(); // no agent update in the app: it stops on an error
				Client.getUpdatesToAgents().remove("ag-up");
				CredentialUtils.LATEST_AGENT_VERSION_AVAILABLE = 121;
				// An agent at 1.0.100, below 121, is queued again. getProbeForName then runs the
				// auto-update, and the entry is cleared.
				AGENT.sendAsync(heartbeatRequest("ag-up", "1.0.100", SESSION, 30), HttpResponse.BodyHandlers.ofString());
				for (int i = 0; i < 100 && !Client.getUpdatesToAgents().containsKey("ag-up"); i++) {
					Thread.sleep(50);
				}
				em.say("/getProbeForName", probe(null, Map.of("dpIPAddress", "127.0.0.1")), null);
				assertEquals("127.0.0.1", em.next("/updateAgentKeyInRedis").get("agentIp"), "the auto-update ran for the old agent");
				assertFalse(Client.getUpdatesToAgents().containsKey("ag-up"));
			} finally {
				CredentialUtils.LATEST_AGENT_VERSION_AVAILABLE = latest;
			}
		}
	}
}
