package com.sydanor.discoveryagentclient;

/**
 * The scan id bound to the thread running a scan, so that its log lines also go to logs/scan/&lt;scanId&gt;.log.
 */
public class MyThreadLocal {

	/**
	 * Each thread sees only its own value, and a thread that never called setScanId gets null.
	 */
	private static final ThreadLocal<String> SCAN_ID = new ThreadLocal<>();

	private MyThreadLocal() {
	}

	public static String getScanId() {
		return SCAN_ID.get();
	}

	public static void setScanId(String scanId) {
		SCAN_ID.set(scanId);
	}
}
