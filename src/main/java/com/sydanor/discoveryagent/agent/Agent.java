package com.sydanor.discoveryagent.agent;

import com.sydanor.discoveryagentclient.ClientLogger;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The requests waiting for each agent, oldest first; AgentHandler serves one on each heartbeat of the agent.
 */
public class Agent {

	private static final String CLASSNAME = "Agent";
	private static final ClientLogger logger = ClientLogger.getLogger();

	/**
	 * One queue per agent id, made on the first request for it and never removed, so an agent that
	 * has been served keeps an empty queue. The concurrent map and queues let producers add while
	 * heartbeats poll on other threads without locking.
	 */
	private static final Map<String, Queue<AgentRequest>> pendingRequests = new ConcurrentHashMap<>();

	private Agent() {
	}

	/** Queues the request for the agent's next heartbeat. */
	public static void addRequestForAgent(String agentId, AgentRequest request) {
		// computeIfAbsent makes the queue atomically, so two first requests for the same agent end
		// up in one queue.
		pendingRequests.computeIfAbsent(agentId, id -> new ConcurrentLinkedQueue<>()).add(request);
		logger.logInfo(CLASSNAME, "Request " + request.getRequestId() + " of type " + request.getType()
				+ " queued for agent " + agentId);
	}

	/** The agent's oldest waiting request, taken off its queue; null when none waits. */
	public static AgentRequest getRequestForAgent(String agentId) {
		// ConcurrentHashMap.get throws on a null key, so a null id must return here.
		if (agentId == null) {
			return null;
		}
		Queue<AgentRequest> requests = pendingRequests.get(agentId);
		return requests == null ? null : requests.poll();
	}
}
