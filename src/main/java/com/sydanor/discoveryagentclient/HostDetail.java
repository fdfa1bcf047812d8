package com.sydanor.discoveryagentclient;

import lombok.Getter;

/**
 * What host type detection found out about an address.
 */
@Getter
public class HostDetail {

	private final String ipAddress;
	/**
	 * hostType is the firm classification. probableHostType holds a guess, such as Windows
	 * alongside UnknownHost.
	 */
	private final String hostType;
	private final String probableHostType;
	private final String description;

	public HostDetail(String ipAddress, String hostType, String probableHostType, String description) {
		this.ipAddress = ipAddress;
		this.hostType = hostType;
		this.probableHostType = probableHostType;
		this.description = description;
	}
}
