package com.sydanor.discoveryagentclient;

import lombok.Getter;
import lombok.Setter;

/**
 * Outcome of trying a credential on a host: the credential, whether it worked, and the error text when not.
 */
@Getter
@Setter
public class CredentialResponse {

	private Credential credential;
	private String response;
	/**
	 * Boxed, so it is null until set; the constructor and setStatus take a primitive and never
	 * store null.
	 */
	private Boolean status;

	public CredentialResponse() {
	}

	public CredentialResponse(Credential credential, String response, boolean status) {
		this.credential = credential;
		this.response = response;
		this.status = status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}
}
