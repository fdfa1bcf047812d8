package com.sydanor.discoveryagentclient;

import com.sydanor.discoveryagent.agent.Agent;
import com.sydanor.discoveryagent.agent.AgentRequest;
import com.sydanor.discoveryagentclient.ClientConstants.ProbeErrorCodes;
import com.sydanor.discoveryagentclient.probes.Probe;
import com.sydanor.discoveryagentclient.probes.ProbeResponse;
import com.sydanor.discoveryagentclient.proxy.ProxyResponse;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The discovery client: its channel to EM and the registries the other classes share.
 */
public class Client {

	private static final String CLASSNAME = "Client";
	private static final ClientLogger logger = ClientLogger.getLogger();

	/** PAExec argument to its id, as EM configures them */
	public static Map<String, String> paexecconfiguration = new ConcurrentHashMap<>();

	private static volatile Channel serverChannel;
	private static volatile String credentialEncyptionKey;

	private static final Map<String, ChannelHandlerContext> liveConnectionAgentsIds = new ConcurrentHashMap<>();
	private static final Map<String, Long> liveConnectionAgentsIdsToTimeStampMap = new ConcurrentHashMap<>();
	private static final Map<String, String> updatesToAgents = new ConcurrentHashMap<>();
	private static final Map<String, BlockingQueue<String>> adUsersAddingToEMQueue = new ConcurrentHashMap<>();
	private static final Map<String, BlockingQueue<String>> ldapUsersAddingToEMQueue = new ConcurrentHashMap<>();
	private static final Map<String, BlockingQueue<ProxyResponse>> agentsToEMApplicationResponseQueue = new ConcurrentHashMap<>();
	private static final Map<String, BlockingQueue<Boolean>> hostTelnetBlockingQueue = new ConcurrentHashMap<>();
	private static final Map<String, Integer> ipToOpenPortCache = new ConcurrentHashMap<>();
	private static final Map<String, Map<String, JSONObject>> threadToHostResultMap = new ConcurrentHashMap<>();
	private static final Map<String, List<Thread>> scanThreads = new ConcurrentHashMap<>();

	public static Channel getServerChannel() {
		return serverChannel;
	}

	public static void setServerChannel(Channel channel) {
		serverChannel = channel;
	}

	/** EM's URL, from the common setting serverUrl */
	public static String getServerUrl() {
		return ClientUtils.getCommonProperty("serverUrl", "http://localhost:8080").trim();
	}

	public static String getCredentialEncyptionKey() {
		return credentialEncyptionKey;
	}

	public static void setCredentialEncyptionKey(String key) {
		credentialEncyptionKey = key;
	}

	/** the installer's product code of this application, used to find its uninstaller */
	public static String getProductKey() {
		return ClientUtils.getCommonProperty("productKey", "").trim();
	}

	/** Registers a thread running a probe of this scan, so that /stopScan can stop it. */
	public static void addThreadToMap(String scanId, Thread thread) {
		if (scanId == null) {
			return;
		}
		scanThreads.computeIfAbsent(scanId, id -> new ArrayList<>()).add(thread);
	}

	/** Stops the running probes of these scans. */
	public static void stopScan(List<String> scanIds) {
		for (String scanId : scanIds) {
			List<Thread> threads = scanThreads.remove(scanId);
			if (threads == null) {
				logger.logInfo(CLASSNAME, "No running probe for scan " + scanId);
				continue;
			}
			for (Thread thread : threads) {
				if (thread.isAlive()) {
					logger.logInfo(CLASSNAME, "Stopping " + thread.getName() + " of scan " + scanId);
					thread.interrupt();
				}
			}
		}
	}

	public static Map<String, ChannelHandlerContext> getLiveConnectionAgentsIds() {
		return liveConnectionAgentsIds;
	}

	/** ids of the agents that are connected now */
	public static List<String> getLiveConnectionAgentIdList() {
		return List.copyOf(liveConnectionAgentsIds.keySet());
	}

	public static Map<String, Long> getLiveConnectionAgentsIdsToTimeStampMap() {
		return liveConnectionAgentsIdsToTimeStampMap;
	}

	public static Map<String, String> getUpdatesToAgents() {
		return updatesToAgents;
	}

	public static Map<String, BlockingQueue<String>> getAdUsersAddingToEMQueue() {
		return adUsersAddingToEMQueue;
	}

	public static Map<String, BlockingQueue<String>> getLdapUsersAddingToEMQueue() {
		return ldapUsersAddingToEMQueue;
	}

	public static Map<String, BlockingQueue<ProxyResponse>> getAgentsToEMApplicationResponseQueue() {
		return agentsToEMApplicationResponseQueue;
	}

	public static Map<String, BlockingQueue<Boolean>> getHostTelnetBlockingQueue() {
		return hostTelnetBlockingQueue;
	}

	public static Map<String, Integer> getIpToOpenPortCache() {
		return ipToOpenPortCache;
	}

	public static Map<String, Map<String, JSONObject>> getThreadToHostResultMap() {
		return threadToHostResultMap;
	}

	// ---------------------------------------------------------------- commands run by agents

	/** probes whose command an agent runs, by the request id the agent answers with (ClientWebServices) */
	private static final Map<String, Probe> probesSentToAgents = new ConcurrentHashMap<>();

	/**
	 * Hands the command (or batch script) of this probe to the live agent of the host, as an agent request of type
	 * "runCommand" served on the agent's next heartbeat. The agent posts the result to the web service, which sends
	 * it to EM as the probe's response. Without a live agent for the host EM gets a failed response at once.
	 */
	public static void sendCommandToHost(String host, Probe probe, String command, String extra) {
		String agentId = null;
		JSONArray agents = ClientUtils.loadHostIPtoHostIDFromStore();
		for (int i = 0; agents != null && i < agents.length() && agentId == null; i++) {
			JSONObject agent = agents.getJSONObject(i);
			if (agent.getString("hostIP").equalsIgnoreCase(host.trim()) && liveConnectionAgentsIds.containsKey(agent.getString("hostID"))) {
				agentId = agent.getString("hostID");
			}
		}
		if (agentId == null) {
			logger.logInfo(CLASSNAME, "No live agent on host " + host + " to run probe " + probe.getProbeId());
			ClientUtils.sendProbeResponseToServer(ClientUtils.getSessionId(), new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(),
					probe.getProbeId(), false, ProbeErrorCodes.ERROR_EXECUTING_PROBE, "No live agent on host " + host, new StringBuilder(),
					probe.getProbeType(), ClientUtils.getSessionId(), host, null, probe.getRequestId()));
			return;
		}
		String requestId = ClientUtils.generateNewUUID();
		JSONObject parameters = new JSONObject().put("command", command).put("probeType", String.valueOf(probe.getProbeType()))
				.put("timeOutInSecs", probe.getTimeOutInSecs()).put("extraParameters", extra);
		probesSentToAgents.put(requestId, probe);
		Agent.addRequestForAgent(agentId, new AgentRequest(requestId, host, "runCommand", parameters.toString()));
	}

	/** The probe handed to an agent under this request id, taken off the list; null when there is none. */
	public static Probe takeProbeSentToAgent(String requestId) {
		return requestId == null ? null : probesSentToAgents.remove(requestId);
	}
}
