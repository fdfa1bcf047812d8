package com.sydanor.discoveryagentclient.sshfacade;

import lombok.Getter;
import lombok.Setter;

/**
 * Outcome of a command run locally or on a remote host: success flag, exit code and output.
 */
@Getter
@Setter
public class CommandResult {

	private boolean result;
	private int exitCode;
	private String output;

	public CommandResult(boolean result, int exitCode, String output) {
		this.result = result;
		this.exitCode = exitCode;
		this.output = output;
	}

	/**
	 * This explicit getter keeps the name getResult(). For a boolean field, Lombok would otherwise
	 * generate isResult().
	 */
	public boolean getResult() {
		return result;
	}
}
