package com.sydanor.discoveryagentclient.probes;

import com.sydanor.discoveryagentclient.ClientConstants.ProbeTypes;

import java.util.Map;

import lombok.Getter;

/**
 * A probe EM asks the client to run, read from EM's JSON.
 */
@Getter
public class Probe {

	/**
	 * Getters only. Any field may be null; runProbe checks probeType and parameters before using
	 * them.
	 */
	private String scanId;
	private String groupProbeId;
	private String probeId;
	private String requestId;
	private String name;
	private ProbeTypes probeType;
	private Map<String, String> parameters;
	private Integer timeOutInSecs;
	private String preferredCredentialId;
}
