package com.sydanor.discoveryagentclient.WebServices;

import com.google.gson.JsonParseException;
import com.sydanor.discoveryagent.agent.AgentResponse;
import com.sydanor.discoveryagentclient.Client;
import com.sydanor.discoveryagentclient.ClientConstants.ProbeErrorCodes;
import com.sydanor.discoveryagentclient.ClientLogger;
import com.sydanor.discoveryagentclient.ClientUtils;
import com.sydanor.discoveryagentclient.probes.Probe;
import com.sydanor.discoveryagentclient.probes.ProbeResponse;
import com.sydanor.discoveryagentclient.proxy.ProxyResponse;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The web service agents post their results to (port webservicesPort; agents know it as daServicePort). Each body
 * is an AgentResponse as JSON: {"agentId","ipAddress","requestId","data","status"}. Each answer is a ProxyResponse
 * as JSON: {"status","description","response","requestId"}.
 */
@Path("/")
public class ClientWebServices {

	private static final String CLASSNAME = "ClientWebServices";
	private static final ClientLogger logger = ClientLogger.getLogger();
	/**
	 * This is the longest time one forwarded agent post waits for EM's answer before getting 504.
	 */
	private static final int EM_ANSWER_TIMEOUT_SECONDS = 60;

	/**
	 * The result of a request handed to the agent: given to the request of this client waiting for it, else sent
	 * to EM as the response of the probe whose command the agent ran (Client.sendCommandToHost), else passed on to
	 * EM on /agentResponse.
	 */
	@POST
	@Path("agentResponse")
	@Produces(MediaType.APPLICATION_JSON)
	public Response agentResponse(String body) {
		AgentResponse agentResponse = read(body);
		if (agentResponse == null) {
			return answer(Response.Status.BAD_REQUEST, new ProxyResponse(false, "Not an agent response", "", null));
		}
		String requestId = agentResponse.getRequestId();
		// A missing status counts as failure.
		boolean status = Boolean.TRUE.equals(agentResponse.getStatus());
		// Missing data is sent on as an empty string.
		String data = agentResponse.getData() == null ? "" : agentResponse.getData();
		logger.logInfo(CLASSNAME, "Response of agent " + agentResponse.getAgentId() + " for request " + requestId + " , status " + status);

		// A null request id never matches a waiting request.
		BlockingQueue<ProxyResponse> waiting = requestId == null ? null : Client.getAgentsToEMApplicationResponseQueue().get(requestId);
		// Checked first, so a waiting request of this client takes the result even if a probe has
		// the same id.
		if (waiting != null) {
			waiting.add(new ProxyResponse(status, agentResponse.getAgentId(), data, requestId));
			return answer(Response.Status.OK, new ProxyResponse(true, "Handed to the waiting request", "", requestId));
		}
		Probe probe = Client.takeProbeSentToAgent(requestId);
		if (probe != null) {
			// The probe's own "host" parameter wins, and the agent's reported IP is used only
			// without it.
			String host = probe.getParameters() != null && probe.getParameters().get("host") != null
					? probe.getParameters().get("host") : agentResponse.getIpAddress();
			ClientUtils.sendProbeResponseToServer(ClientUtils.getSessionId(), new ProbeResponse(probe.getScanId(),
					probe.getGroupProbeId(), probe.getProbeId(), status, status ? ProbeErrorCodes.SUCCESS : ProbeErrorCodes.ERROR_EXECUTING_PROBE,
					status ? "Probe Executed Successfully" : "Error executing probe on agent " + agentResponse.getAgentId(),
					new StringBuilder(data), probe.getProbeType(), ClientUtils.getSessionId(), host, null, probe.getRequestId()));
			return answer(Response.Status.OK, new ProxyResponse(true, "Probe response sent to EM", "", requestId));
		}
		// Last resort when neither a waiting request nor a sent probe claims the id.
		ClientUtils.sendProxyResponseToServer(ClientUtils.getSessionId(),
				new ProxyResponse(status, agentResponse.getAgentId(), data, requestId), "/agentResponse");
		return answer(Response.Status.OK, new ProxyResponse(true, "Sent to EM", "", requestId));
	}

	/**
	 * Agent posts EM acknowledges: the agent's own scan of its host (after /refreshDiscoveryComponent), the software
	 * usage it measured (after /sendSwMonitorRequest), its questions for the times of its scheduled jobs and for hot
	 * fixes, and its taking of the schedules of /updateCronSchedulesInAgent.
	 */
	@POST
	@Path("{path: sendAgentSelfScanOutput|sendSoftwareUsageMetrics|getLatestScheduledCronTimings|checkForHotfixUpdate|sendAddedCronAcknowledgementToServer}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response forwardedToEM(@PathParam("path") String path, String body) {
		// Only the five names in the path pattern reach this method.
		return forwardToEM("/" + path, body);
	}

	/**
	 * Sends the agent's post to EM on the same path (as a proxy response: description = agent id, response = data)
	 * and answers the agent with EM's acknowledgement, which ClientHandler hands over by request id.
	 */
	private static Response forwardToEM(String path, String body) {
		AgentResponse agentResponse = read(body);
		if (agentResponse == null) {
			return answer(Response.Status.BAD_REQUEST, new ProxyResponse(false, "Not an agent response", "", null));
		}
		// A missing or blank id gets a fresh UUID, so EM's answer can still be matched to this
		// post.
		String requestId = agentResponse.getRequestId() == null || agentResponse.getRequestId().isBlank()
				? ClientUtils.generateNewUUID() : agentResponse.getRequestId();
		// Checked before any queue is obtained, so the early return leaves nothing to remove.
		if (Client.getServerChannel() == null || !Client.getServerChannel().isActive()) {
			logger.logInfo(CLASSNAME, "No connection to EM for " + path + " of agent " + agentResponse.getAgentId());
			return answer(Response.Status.SERVICE_UNAVAILABLE, new ProxyResponse(false, "No connection to EM", "", requestId));
		}
		// Obtained before the send, so an answer arriving at once has a queue to land in.
		BlockingQueue<ProxyResponse> queue = ClientUtils.getBlockingQueueFromRequestId(requestId);
		try {
			ClientUtils.sendProxyResponseToServer(ClientUtils.getSessionId(), new ProxyResponse(
					Boolean.TRUE.equals(agentResponse.getStatus()), agentResponse.getAgentId(),
					agentResponse.getData() == null ? "" : agentResponse.getData(), requestId), path);
			// poll returns null when 60 s pass with no answer.
			ProxyResponse emAnswer = queue.poll(EM_ANSWER_TIMEOUT_SECONDS, TimeUnit.SECONDS);
			if (emAnswer == null) {
				logger.logInfo(CLASSNAME, "No answer from EM to " + path + " of request " + requestId);
				return answer(Response.Status.GATEWAY_TIMEOUT, new ProxyResponse(false, "No answer from EM", "", requestId));
			}
			return answer(Response.Status.OK, emAnswer);
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the server thread.
			Thread.currentThread().interrupt();
			return answer(Response.Status.SERVICE_UNAVAILABLE, new ProxyResponse(false, "Interrupted", "", requestId));
		} finally {
			// Runs on answer, timeout and interrupt alike, so the map keeps no entry for a
			// finished request.
			Client.getAgentsToEMApplicationResponseQueue().remove(requestId);
		}
	}

	private static AgentResponse read(String body) {
		try {
			// A null or blank body, or malformed JSON, yields null, which callers answer with 400.
			return body == null || body.isBlank() ? null : (AgentResponse) ClientUtils.deserializeJsonToObject(body, AgentResponse.class);
		} catch (JsonParseException | IllegalStateException e) {
			logger.logInfo(CLASSNAME, "Not an agent response : " + e.getMessage());
			return null;
		}
	}

	private static Response answer(Response.Status status, ProxyResponse proxyResponse) {
		// Every reply body is a ProxyResponse as JSON, whatever the HTTP status.
		return Response.status(status).type(MediaType.APPLICATION_JSON).entity(ClientUtils.serializeObjectToJson(proxyResponse)).build();
	}
}
