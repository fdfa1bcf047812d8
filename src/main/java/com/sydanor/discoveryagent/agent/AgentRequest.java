package com.sydanor.discoveryagent.agent;

import lombok.Getter;

/**
 * A request waiting for an agent: served on the agent's next heartbeat as {"type":"/&lt;type&gt;","message":&lt;CommandObject&gt;}.
 * The agent answers with this request id.
 */
@Getter
public class AgentRequest {

	/**
	 * The id that ties the agent's answer, and a deleteAgent acknowledgement to the server, back
	 * to this request.
	 */
	private final String requestId;
	/** address of the agent's host */
	private final String host;
	/** what the agent is to do, e.g. "updateAgent", "Delete Agent" */
	private final String type;
	/** the request's parameters, often JSON text */
	private final String parameters;

	public AgentRequest(String requestId, String host, String type, String parameters) {
		this.requestId = requestId;
		this.host = host;
		this.type = type;
		this.parameters = parameters;
	}
}
