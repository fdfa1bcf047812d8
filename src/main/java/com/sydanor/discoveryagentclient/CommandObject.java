package com.sydanor.discoveryagentclient;

import lombok.Getter;

/**
 * A request handed to an agent on its heartbeat.
 */
@Getter
public class CommandObject {

	private final String parameters;
	private final String requestId;
	private final String type;

	/**
	 * All three values are stored as given, null included, and never change afterwards.
	 */
	public CommandObject(String parameters, String requestId, String type) {
		this.parameters = parameters;
		this.requestId = requestId;
		this.type = type;
	}
}
