package com.sydanor.discoveryagentclient.windowsFacade;

import lombok.Getter;

/**
 * Outcome of installing, updating or deleting the discovery agent on a Windows host: whether it worked, the
 * outcome or the error found, and the description reported for it.
 */
@Getter
public class WindowsAgentInstallationResponse {

	private final boolean status;
	private final String message;
	private final String description;

	public WindowsAgentInstallationResponse(boolean status, String message, String description) {
		this.status = status;
		this.message = message;
		this.description = description;
	}

	/**
	 * Callers read the outcome through getStatus(); Lombok would name the getter of a boolean
	 * field isStatus().
	 */
	public boolean getStatus() {
		return status;
	}
}
