package com.sydanor.discoveryagentclient;

import lombok.Getter;

/**
 * Which credentials are tried on a host (ALL, or MATCHING its IP range / domain), per kind, as EM configures it.
 */
@Getter
public class CredentialConfiguration {

	/**
	 * A kind left out reads as null, which the loader turns into ALL.
	 */
	private String linux;
	private String windowsDomain;
	private String windowsWorkGroup;
	private String snmp;
	private boolean scanAgentCheck;
}
