package com.sydanor.discoveryagentclient;

import lombok.Getter;

/**
 * Status (-1 on error) and text of a facade call; the text is the error, or the payload on success.
 */
@Getter
public class GenericResponse {

	private final int status;
	/**
	 * Named for the error case, but on success it carries the payload.
	 */
	private final String errorMessage;

	public GenericResponse(int status, String errorMessage) {
		this.status = status;
		this.errorMessage = errorMessage;
	}
}
