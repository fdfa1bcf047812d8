package com.sydanor.discoveryagentclient.windowsFacade;

import lombok.Getter;
import lombok.Setter;

/**
 * What the output of a PowerShell remoting credential check says: whether the credential worked, and the text
 * (the check's verdict, or the output when it failed).
 */
@Getter
@Setter
public class PSRemoteResponse {

	private String response;
	/**
	 * Set only through boolean parameters, since Lombok skips its setter beside setStatus, so
	 * getStatus() never returns null.
	 */
	private Boolean status;

	public PSRemoteResponse(String response, boolean status) {
		this.response = response;
		this.status = status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}
}
