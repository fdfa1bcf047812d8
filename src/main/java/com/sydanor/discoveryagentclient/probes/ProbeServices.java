package com.sydanor.discoveryagentclient.probes;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The open ports found on the hosts of each running scan (host IP to its open ports), shared by the threads that
 * detect host types.
 */
public class ProbeServices {

	/** key of the map of probes that run outside a scan (no scan id) */
	private static final String NO_SCAN = "";
	private static final Map<String, Map<String, List<Integer>>> portMaps = new ConcurrentHashMap<>();

	private ProbeServices() {
	}

	/** The port map of the scan, created on first use. */
	public static Map<String, List<Integer>> getOrCreatePortMap(String scanId) {
		// A null scan id maps to NO_SCAN because ConcurrentHashMap rejects null keys;
		// computeIfAbsent is atomic, so threads asking at the same time get one shared map.
		return portMaps.computeIfAbsent(scanId == null ? NO_SCAN : scanId, id -> new ConcurrentHashMap<>());
	}

	/** Drops the port map of a finished scan. */
	public static void removePortMap(String scanId) {
		// A null scan id is mapped the same way as in getOrCreatePortMap, so this removes the
		// no-scan map.
		portMaps.remove(scanId == null ? NO_SCAN : scanId);
	}
}
