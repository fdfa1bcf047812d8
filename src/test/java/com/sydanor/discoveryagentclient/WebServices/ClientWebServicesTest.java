package com.sydanor.discoveryagentclient.WebServices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydanor.discoveryagent.agent.Agent;
import com.sydanor.discoveryagent.agent.AgentsTestSupport;
import com.sydanor.discoveryagent.agent.AgentsTestSupport.Em;
import com.sydanor.discoveryagentclient.Client;
import com.sydanor.discoveryagentclient.ClientUtils;
import com.sydanor.discoveryagentclient.probes.Probe;
import com.sydanor.discoveryagentclient.proxy.ProxyResponse;

import java.net.http.HttpResponse;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ClientWebServicesTest {

	/**
	 * The web service is started once for all tests of the class.
	 */
	@BeforeAll
	static void start() throws Exception {
		AgentsTestSupport.startWebService();
	}

	static Probe probe(String host) {
		// Built from JSON the way ClientHandler reads a probe, with only the host and command
		// parameters.
		return (Probe) ClientUtils.deserializeJsonToObject("{\"scanId\":\"scan-w\",\"groupProbeId\":\"g1\",\"probeId\":\"p1\","
				+ "\"requestId\":\"r1\",\"probeType\":\"WINDOWS_COMMAND\",\"parameters\":{\"host\":\"" + host + "\",\"command\":\"hostname\"}}", Probe.class);
	}

	static String agentResponse(String agentId, String requestId, String data, boolean status) {
		return new JSONObject().put("agentId", agentId).put("ipAddress", "127.0.0.7").put("requestId", requestId)
				.put("data", data).put("status", status).toString();
	}

	@Test
	void commandForAHostWithoutLiveAgentFailsAtOnce() throws Exception {
		ClientUtils.restoreAgentsToApplication("s", new JSONObject().put("127.0.0.8", "agent-off"));
		try (Em em = new Em()) {
			// The failure reaches EM as a probe response, not as an exception here, and no request
			// is left waiting for the agent.
			Client.sendCommandToHost("127.0.0.8", probe("127.0.0.8"), "hostname", "");
			JSONObject probeResponse = new JSONObject(em.next("/probeResponse").get("probeResponse"));
			assertFalse(probeResponse.getBoolean("status"));
			assertEquals("ERROR_EXECUTING_PROBE", probeResponse.getString("errorCode"));
			assertNull(Agent.getRequestForAgent("agent-off"));
		}
	}

	@Test
	void agentPostIsForwardedToEmAndAnsweredWithEmsAcknowledgement() throws Exception {
		try (Em em = new Em()) {
			// The agent's POST is answered only after EM replies, so it runs on another thread
			// while the test plays EM.
			CompletableFuture<HttpResponse<String>> agent = CompletableFuture.supplyAsync(() -> {
				try {
					return AgentsTestSupport.post("/sendAddedCronAcknowledgementToServer", agentResponse("agent-c", "cron-1", "{\"cron\":\"0 0 * * *\"}", true));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			JSONObject forwarded = new JSONObject(em.next("/sendAddedCronAcknowledgementToServer").get("proxyResponse"));
			assertEquals("cron-1", forwarded.getString("requestId"));
			assertEquals("{\"cron\":\"0 0 * * *\"}", forwarded.getString("response"));
			em.say("/sendAddedCronAcknowledgementToServer", new JSONObject().put("requestId", "cron-1").put("agentId", "agent-c")
					.put("response", "saved").put("status", true).toString(), null);
			// Capped at 20 s, so a missing answer fails the test instead of hanging it.
			HttpResponse<String> answer = agent.get(20, TimeUnit.SECONDS);
			assertEquals(200, answer.statusCode());
			assertEquals("saved", new JSONObject(answer.body()).getString("response"));
			// The entry waiting under the request id is removed once EM has answered.
			assertFalse(Client.getAgentsToEMApplicationResponseQueue().containsKey("cron-1"));
		}
	}

	@Test
	void agentPostsOtherwiseGoToTheWaitingRequestOrToEmOrAreRefused() throws Exception {
		// A body that is not JSON gets 400. The hotfix check is sent before any Em is open and
		// gets 503.
		assertEquals(400, AgentsTestSupport.post("/agentResponse", "not json").statusCode());
		assertEquals(503, AgentsTestSupport.post("/checkForHotfixUpdate", agentResponse("agent-h", "h-1", "", true)).statusCode());
		try (Em em = new Em()) {
			BlockingQueue<ProxyResponse> waiting = new LinkedBlockingQueue<>();
			// A queue registered under the request id takes the agent's response instead of EM.
			Client.getAgentsToEMApplicationResponseQueue().put("wait-1", waiting);
			assertEquals(200, AgentsTestSupport.post("/agentResponse", agentResponse("agent-x", "wait-1", "done", true)).statusCode());
			assertEquals("done", waiting.poll(5, TimeUnit.SECONDS).getResponse());
			// Removed here so the entry does not carry over to later tests.
			Client.getAgentsToEMApplicationResponseQueue().remove("wait-1");

			// No queue waits for other-1, so the post goes on to EM. It is still answered 200, and
			// the agent id arrives in description.
			assertEquals(200, AgentsTestSupport.post("/agentResponse", agentResponse("agent-x", "other-1", "batch out", false)).statusCode());
			JSONObject passedOn = new JSONObject(em.next("/agentResponse").get("proxyResponse"));
			assertEquals("batch out", passedOn.getString("response"));
			assertEquals("agent-x", passedOn.getString("description"));
			assertFalse(passedOn.getBoolean("status"));
		}
	}
}
