package com.sydanor.discoveryagentclient.proxy;

import lombok.Getter;

/**
 * An answer to a request of EM, or EM's acknowledgement of a request of the client.
 */
@Getter
public class ProxyResponse {

	/**
	 * Lombok names the getter of this boolean isStatus(). requestId ties this answer or
	 * acknowledgement to its request.
	 */
	private final boolean status;
	private final String description;
	private final String response;
	private final String requestId;

	public ProxyResponse(boolean status, String description, String response, String requestId) {
		this.status = status;
		this.description = description;
		this.response = response;
		this.requestId = requestId;
	}
}
