package com.sydanor.discoveryagentclient.probes;

import com.sydanor.discoveryagentclient.ClientConstants.ProbeErrorCodes;
import com.sydanor.discoveryagentclient.ClientConstants.ProbeTypes;

import lombok.Getter;
import lombok.Setter;

/**
 * The result of a probe, sent to EM.
 */
@Getter
public class ProbeResponse {

	private final String scanId;
	private final String groupProbeId;
	private final String probeId;
	/**
	 * true only for a probe that ran. errorCode and description say why otherwise.
	 */
	private final boolean status;
	private final ProbeErrorCodes errorCode;
	private final String description;
	/**
	 * The only field that can change after construction, so the output can be replaced. It is null
	 * when a response was built with null output.
	 */
	@Setter
	private StringBuilder response;
	private final ProbeTypes probeType;
	private final String sessionId;
	private final String host;
	private final String credentialProfileId;
	private final String requestId;

	public ProbeResponse(String scanId, String groupProbeId, String probeId, boolean status, ProbeErrorCodes errorCode,
			String description, StringBuilder response, ProbeTypes probeType, String sessionId, String host,
			String credentialProfileId, String requestId) {
		this.scanId = scanId;
		this.groupProbeId = groupProbeId;
		this.probeId = probeId;
		this.status = status;
		this.errorCode = errorCode;
		this.description = description;
		this.response = response;
		this.probeType = probeType;
		this.sessionId = sessionId;
		this.host = host;
		this.credentialProfileId = credentialProfileId;
		this.requestId = requestId;
	}
}
