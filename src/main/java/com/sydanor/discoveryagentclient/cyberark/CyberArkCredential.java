package com.sydanor.discoveryagentclient.cyberark;

import lombok.Getter;
import lombok.Setter;

/**
 * Where and how to ask the CyberArk vault (AIM web service) for the account of a host: the vault's address,
 * the application id and safe to ask with, and which host attribute (sydanorMap: "IP Address", "Subnet",
 * "Domain") with which value selects the hosts it serves, sent as the vault's field cyberArkSideMap. EM sends one
 * per CyberArk credential (same id); the client keeps them in DCT_HOME/cyberark.json.
 */
@Getter
@Setter
public class CyberArkCredential {

	/**
	 * Matched against the parsed id of the CyberArk Credential in the credential list.
	 */
	private int id;
	private String endPoint;
	/**
	 * Text; null or blank leaves the port out of the vault URL, so the scheme's default port
	 * applies.
	 */
	private String port;
	/** "windows" or "ssh" */
	private String platformType;
	private String applicationId;
	private String safe;
	private String cyberArkSideMap;
	private String sydanorMap;
	private String value;
}
