package com.sydanor.discoveryagentclient;

import lombok.Getter;
import lombok.Setter;

/**
 * What this machine reports about itself to EM.
 */
@Getter
@Setter
public class ClientProperties {

	private String hostName;
	private String ipAddress;
	private String osName;
	private String osVersion;
	private String osArch;
	private String javaVersion;
	private String installHome;
	/**
	 * Ports are kept as text: this one comes from common.properties (default 8190), the next from
	 * the keystore.
	 */
	private String webServicesPort;
	private String liveConnectionServerPort;
}
