package com.sydanor.discoveryagentclient.scanLogs;

import lombok.Getter;

/**
 * One log line of a scan, sent to EM.
 */
@Getter
public class ScanLog {

	/**
	 * When built by ScanLogger.log, neither field is ever null, since null input is dropped there.
	 */
	private final String scanId;
	private final String log;

	public ScanLog(String scanId, String log) {
		this.scanId = scanId;
		this.log = log;
	}
}
