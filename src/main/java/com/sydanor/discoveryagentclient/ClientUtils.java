package com.sydanor.discoveryagentclient;

import com.google.gson.Gson;
import com.sydanor.discoveryagentclient.probes.Probe;
import com.sydanor.discoveryagentclient.probes.ProbeResponse;
import com.sydanor.discoveryagentclient.proxy.ProxyResponse;
import com.sydanor.discoveryagentclient.scanLogs.ScanLog;
import com.sydanor.keystore.DAKeyStoreManager;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers of the discovery client: settings, session, files, JSON, IP ranges, the agent store, and every request
 * the client sends to EM (each written and flushed on {@link Client#getServerChannel()}).
 */
public class ClientUtils {

	private static final String CLASSNAME = "ClientUtils";
	/**
	 * Loading ClientLogger runs its static block, which sets the instance. If that fails, this
	 * class fails to load too.
	 */
	private static final ClientLogger logger = ClientLogger.getLogger();
	private static final Gson gson = new Gson();
	private static final String SESSION_ID = "clientSessionId";
	private static final String REQUEST_ID = "requestId";
	private static final int EM_ANSWER_TIMEOUT_SECONDS = 60;

	private static volatile String sessionId;

	private ClientUtils() {
	}

	// ---------------------------------------------------------------- settings

	/** A setting of DCT_HOME/config/common.properties, or the default when it is not set. */
	public static String getCommonProperty(String key, String defaultValue) {
		Properties properties = new Properties();
		// The file is read again on every call, so edits take effect without a restart. A missing
		// or unreadable file gives the default for every key.
		try (InputStream in = new FileInputStream(homeFile("config", "common.properties"))) {
			properties.load(in);
		} catch (IOException e) {
			return defaultValue;
		}
		String value = properties.getProperty(key);
		// A blank value counts as unset. A set value is returned untrimmed, so callers trim it.
		return value == null || value.trim().isEmpty() ? defaultValue : value;
	}

	/** TLS towards EM when its URL is https. */
	public static boolean shouldUseSecureChannel() {
		return Client.getServerUrl().toLowerCase().startsWith("https");
	}

	/** The proxy to reach EM through; empty when none is set. */
	public static Map<String, String> getProxyCredentialsNewLogic() {
		Map<String, String> proxy = new HashMap<>();
		String host = getCommonProperty("proxyHost", "").trim();
		if (host.isEmpty()) {
			return proxy;
		}
		proxy.put("proxyHost", host);
		proxy.put("proxyPort", getCommonProperty("proxyPort", "3128").trim());
		proxy.put("proxyUsername", getCommonProperty("proxyUsername", "").trim());
		// Not trimmed, so leading and trailing spaces are kept.
		proxy.put("proxyPassword", getCommonProperty("proxyPassword", ""));
		// Authentication depends on the user name alone; a password with no user name gives a
		// proxy without authentication.
		proxy.put("proxyEnabledWithAuth", String.valueOf(!proxy.get("proxyUsername").isEmpty()));
		return proxy;
	}

	public static ClientProperties getClientProperties() {
		ClientProperties properties = new ClientProperties();
		String ipAddress = getClientMachineIPAddress();
		try {
			properties.setHostName(InetAddress.getLocalHost().getHostName());
		} catch (IOException e) {
			properties.setHostName(ipAddress);
		}
		properties.setIpAddress(ipAddress);
		properties.setOsName(System.getProperty("os.name"));
		properties.setOsVersion(System.getProperty("os.version"));
		properties.setOsArch(System.getProperty("os.arch"));
		properties.setJavaVersion(System.getProperty("java.version"));
		properties.setInstallHome(ClientHome.getDCTHome());
		properties.setWebServicesPort(getCommonProperty("webservicesPort", "8190").trim());
		properties.setLiveConnectionServerPort(DAKeyStoreManager.getKeystoreValue("liveConnectionServerPort"));
		return properties;
	}

	/** This machine's address: the MyIPAddress setting, else the first non-loopback IPv4 address. */
	public static String getClientMachineIPAddress() {
		String configured = getCommonProperty("MyIPAddress", "").trim();
		if (!configured.isEmpty()) {
			return configured;
		}
		try {
			for (var nic : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
				if (!nic.isUp() || nic.isLoopback()) {
					continue;
				}
				for (var address : java.util.Collections.list(nic.getInetAddresses())) {
					// Takes the first IPv4 address of the first interface that is up and not
					// loopback, in the order the OS reports them. With several interfaces,
					// MyIPAddress overrides this choice.
					if (address instanceof java.net.Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
			return InetAddress.getLocalHost().getHostAddress();
		} catch (IOException e) {
			return "127.0.0.1";
		}
	}

	// ---------------------------------------------------------------- session, name, status

	public static String getSessionId() {
		// A null cache is read from session.dat again on every call until a session exists. A
		// missing or blank file gives null.
		if (sessionId == null) {
			String stored = readFile(homeFile("session.dat").getPath()).trim();
			sessionId = stored.isEmpty() ? null : stored;
		}
		return sessionId;
	}

	public static void saveSessionId(String newSessionId) {
		sessionId = newSessionId;
		// The cache is updated even if the write fails.
		writeTextToFile(newSessionId, homeFile("session.dat").getPath());
	}

	/** Forgets the session, so that the next connection logs in again. */
	public static void deleteSessionId() {
		deleteSessionFile(getSessionId());
		sessionId = null;
	}

	/** Deletes the session file when it holds this session; true when it is gone. */
	public static boolean deleteSessionFile(String oldSessionId) {
		File file = homeFile("session.dat");
		// A file holding a different id is kept and false is returned. A null id matches only an
		// empty file.
		if (file.exists() && !readFile(file.getPath()).trim().equals(oldSessionId == null ? "" : oldSessionId)) {
			return false;
		}
		sessionId = null;
		return !file.exists() || file.delete();
	}

	/** The name EM knows this client by. */
	public static void updateClientName(String clientName) {
		writeTextToFile(clientName, homeFile("config", "clientName.txt").getPath());
	}

	/** The status file the installation shows: a time stamp and the status text. */
	public static void updateStatusFile(String prefix, String statusText) {
		writeTextToFile(prefix + LocalDateTime.now() + " " + statusText, homeFile("status.txt").getPath());
	}

	/** Starts this program again in a new process with the same Java, options and class path, then ends this one. */
	public static void restartClient(String currentSessionId) {
		List<String> command = new ArrayList<>();
		command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		// JVM options such as -Xmx and -D are carried over. Arguments given to main are not, since
		// only the class name follows.
		command.addAll(java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments());
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(Client.class.getName());
		try {
			logger.logInfo(CLASSNAME, "Restarting client of session " + currentSessionId + " : " + command);
			// The new process shares this console. This one exits only if the start succeeded;
			// after an IOException it keeps running.
			new ProcessBuilder(command).inheritIO().start();
			System.exit(0);
		} catch (IOException e) {
			logger.logErrorPrintStackTrace(CLASSNAME, e);
		}
	}

	public static String generateNewUUID() {
		return UUID.randomUUID().toString();
	}

	// ---------------------------------------------------------------- JSON and files

	public static Object deserializeJsonToObject(String json, Type type) {
		return gson.fromJson(json, type);
	}

	public static String serializeObjectToJson(Object object) {
		return gson.toJson(object);
	}

	/** The whole file as text; empty when it cannot be read. */
	public static String readFile(String path) {
		try {
			// RuntimeException also covers InvalidPathException for a malformed path.
			return Files.readString(Paths.get(path), StandardCharsets.UTF_8);
		} catch (IOException | RuntimeException e) {
			return "";
		}
	}

	/** Writes the text to the file (parent folders made); the path on success, null on failure. */
	public static String writeTextToFile(String text, String path) {
		try {
			Path target = Paths.get(path).toAbsolutePath();
			Files.createDirectories(target.getParent());
			Files.writeString(target, text == null ? "" : text, StandardCharsets.UTF_8);
			return target.toString();
		} catch (IOException e) {
			logger.logError(CLASSNAME, "Could not write " + path + " : " + e.getMessage());
			return null;
		}
	}

	public static void deleteFile(String path) {
		try {
			Files.deleteIfExists(Paths.get(path));
		} catch (IOException e) {
			logger.logError(CLASSNAME, "Could not delete " + path + " : " + e.getMessage());
		}
	}

	/** The last noOfLines lines of a log file (a name under DCT_HOME/logs, or a full path). */
	public static String readLogFile(String logFileName, String noOfLines) {
		Path path = Paths.get(logFileName);
		if (!path.isAbsolute()) {
			path = Paths.get(ClientHome.getDCTHome(), "logs").resolve(logFileName);
		}
		// Example: a 100-line file with "10" returns the last 10 lines; "500" returns all 100. A
		// non-numeric count throws NumberFormatException to the caller.
		int lines = Integer.parseInt(noOfLines.trim());
		try {
			List<String> all = Files.readAllLines(path, StandardCharsets.UTF_8);
			return String.join(System.lineSeparator(), all.subList(Math.max(0, all.size() - lines), all.size()));
		} catch (IOException e) {
			logger.logError(CLASSNAME, "Could not read log file " + path + " : " + e.getMessage());
			return "";
		}
	}

	/** Downloads the URL into DCT_HOME/downloads; the local file, or null when the download failed. */
	public static String downloadFile(String url) {
		String name = Paths.get(URI.create(url).getPath()).getFileName().toString();
		return download(url, homeFile("downloads", name).toPath());
	}

	private static String download(String url, Path target) {
		try {
			Files.createDirectories(target.getParent());
			HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL)
					.connectTimeout(Duration.ofSeconds(30)).build();
			HttpResponse<Path> response = client.send(HttpRequest.newBuilder(URI.create(url)).GET().build(),
					HttpResponse.BodyHandlers.ofFile(target.resolveSibling(target.getFileName() + ".part")));
			if (response.statusCode() != 200) {
				Files.deleteIfExists(response.body());
				logger.logError(CLASSNAME, "Download of " + url + " failed with HTTP " + response.statusCode());
				return null;
			}
			Files.move(response.body(), target, StandardCopyOption.REPLACE_EXISTING);
			logger.logInfo(CLASSNAME, "Downloaded " + url + " to " + target);
			return target.toString();
		} catch (IOException | RuntimeException e) {
			logger.logError(CLASSNAME, "Download of " + url + " failed : " + e.getMessage());
			return null;
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the caller.
			Thread.currentThread().interrupt();
			return null;
		}
	}

	/**
	 * Asks EM where the update packages of these versions are, and downloads each: agent updates to
	 * DCT_HOME/DiscoveryAgentUpdates/update-&lt;version&gt;.zip, application updates to
	 * DCT_HOME/DiscoveryApplicationUpdates/update-&lt;version&gt;.zip. EM's answer is a list of {version, url}.
	 * Run on EM's own event loop, the wait would block the answer it waits for: there it runs on a thread of its own.
	 */
	public static void getZipFilesForUpdateVersions(String versions, boolean agentUpdates, boolean applicationUpdates) {
		Channel channel = Client.getServerChannel();
		// With no channel, the method runs on the calling thread.
		if (channel != null && channel.eventLoop().inEventLoop()) {
			new Thread(() -> getZipFilesForUpdateVersions(versions, agentUpdates, applicationUpdates), "UpdateDownloader").start();
			return;
		}
		String requestId = generateNewUUID();
		// The queue is registered before the request is written, so an answer that arrives at once
		// still finds it.
		BlockingQueue<ProxyResponse> queue = getBlockingQueueFromRequestId(requestId);
		String path = agentUpdates ? "/get-agent-updates-versions" : "/getDiscoveryApplicationVersions";
		writeToServer(getSessionId(), path, params(REQUEST_ID, requestId, "versions", versions));
		try {
			// Returns null after 60 seconds. If writeToServer dropped the request for lack of a
			// connection, the full timeout is spent.
			ProxyResponse answer = queue.poll(EM_ANSWER_TIMEOUT_SECONDS, TimeUnit.SECONDS);
			if (answer == null || !answer.isStatus() || answer.getResponse() == null) {
				logger.logInfo(CLASSNAME, "No update packages from EM for versions " + versions);
				return;
			}
			String text = answer.getResponse().trim();
			// The answer is either a bare JSON array or an object whose "agentUpdates" holds it. A
			// missing key gives null and no downloads. Text that is not JSON throws JSONException,
			// and finally still runs.
			JSONArray updates = text.startsWith("[") ? new JSONArray(text) : new JSONObject(text).optJSONArray("agentUpdates");
			// When both flags are true, the agent folder is used.
			String folder = applicationUpdates && !agentUpdates ? "DiscoveryApplicationUpdates" : "DiscoveryAgentUpdates";
			for (int i = 0; updates != null && i < updates.length(); i++) {
				JSONObject update = updates.getJSONObject(i);
				// A missing url or version throws and skips the remaining entries. A failed
				// download only logs, and the loop goes on.
				download(update.getString("url"), homeFile(folder, "update-" + update.getString("version") + ".zip").toPath());
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			// Removed on every exit, so the map keeps no queue of a finished request.
			Client.getAgentsToEMApplicationResponseQueue().remove(requestId);
		}
	}

	// ---------------------------------------------------------------- IP ranges

	/**
	 * The addresses of a range: a single address or host name, a CIDR block (without its network and broadcast
	 * addresses when it has more than two), "a.b.c.d-a.b.c.e", "a.b.c.d-e", or a comma separated list of these.
	 */
	public static Set<String> getIPAddressesFromRange(String ipRange) {
		// Keeps input order and drops addresses repeated across parts.
		Set<String> addresses = new LinkedHashSet<>();
		if (ipRange == null) {
			return addresses;
		}
		for (String part : ipRange.split(",")) {
			String range = part.trim();
			if (range.isEmpty()) {
				continue;
			}
			if (range.contains("/")) {
				String[] cidr = range.split("/");
				int prefix = Integer.parseInt(cidr[1].trim());
				// Example: prefix 24 gives mask 0xFFFFFF00.
				long mask = prefix == 0 ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
				long first = ipToLong(cidr[0].trim()) & mask;
				long last = first | (~mask & 0xFFFFFFFFL);
				if (prefix < 31) {
					first++;
					last--;
				}
				// Every address becomes a string in memory: a /8 gives 16,777,214 entries.
				addRange(addresses, first, last);
			} else if (range.contains("-")) {
				String[] ends = range.split("-");
				String start = ends[0].trim();
				String end = ends[1].trim();
				if (!end.contains(".")) {
					end = start.substring(0, start.lastIndexOf('.') + 1) + end;
				}
				// A start above the end adds nothing.
				addRange(addresses, ipToLong(start), ipToLong(end));
			} else {
				// Host names are added as given, not resolved.
				addresses.add(range);
			}
		}
		return addresses;
	}

	private static void addRange(Set<String> addresses, long first, long last) {
		for (long ip = first; ip <= last; ip++) {
			// Example: 3232235777 gives 192.168.1.1.
			addresses.add(((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF));
		}
	}

	private static long ipToLong(String ip) {
		String[] octets = ip.split("\\.");
		if (octets.length != 4) {
			throw new IllegalArgumentException("Not an IPv4 address: " + ip);
		}
		long value = 0;
		for (String octet : octets) {
			// A non-numeric octet throws NumberFormatException, which is itself an
			// IllegalArgumentException.
			int number = Integer.parseInt(octet);
			if (number < 0 || number > 255) {
				throw new IllegalArgumentException("Not an IPv4 address: " + ip);
			}
			value = (value << 8) | number;
		}
		return value;
	}

	// ---------------------------------------------------------------- agents and requests waiting on EM

	/** The queue on which EM's answer to this request arrives (made on first use). */
	public static BlockingQueue<ProxyResponse> getBlockingQueueFromRequestId(String requestId) {
		// The same id always maps to the same queue, whichever side asks first.
		return Client.getAgentsToEMApplicationResponseQueue().computeIfAbsent(requestId, id -> new LinkedBlockingQueue<>());
	}

	/** Stores the agents EM knows of this client, a map of host IP to agent id, in DCT_HOME/agentStore.json. */
	public static void restoreAgentsToApplication(String currentSessionId, JSONObject agentList) {
		// Replaces the whole store; agents not in this list are no longer stored.
		writeTextToFile(agentList.toString(), homeFile("agentStore.json").getPath());
		logger.logInfo(CLASSNAME, "Stored " + agentList.length() + " agents of session " + currentSessionId);
	}

	/** The stored agents, each as {"hostIP", "hostID"}. */
	public static JSONArray loadHostIPtoHostIDFromStore() {
		String content = readFile(homeFile("agentStore.json").getPath()).trim();
		if (content.isEmpty()) {
			// Returns null rather than an empty array when there is no store, so callers test for
			// null. Malformed JSON throws JSONException.
			return null;
		}
		JSONObject store = new JSONObject(content);
		JSONArray agents = new JSONArray();
		for (String hostIP : store.keySet()) {
			agents.put(new JSONObject().put("hostIP", hostIP).put("hostID", store.get(hostIP).toString()));
		}
		return agents;
	}

	/** Whether the agent with this id, or the stored agent of this host IP, is connected now. */
	public static boolean isLiveAgent(String agentIdOrIp) {
		if (agentIdOrIp == null) {
			return false;
		}
		if (Client.getLiveConnectionAgentsIds().containsKey(agentIdOrIp)) {
			return true;
		}
		// When the value is not a live id, the store file is read on every call to map an IP to
		// its agent id.
		JSONArray agents = loadHostIPtoHostIDFromStore();
		for (int i = 0; agents != null && i < agents.length(); i++) {
			JSONObject agent = agents.getJSONObject(i);
			if (agent.getString("hostIP").equals(agentIdOrIp)
					&& Client.getLiveConnectionAgentsIds().containsKey(agent.getString("hostID"))) {
				return true;
			}
		}
		return false;
	}

	/** A probe EM sends as a command rather than as part of a scan: it has no scan id. */
	public static boolean isDiscoveryCommandProbe(Probe probe) {
		return probe.getScanId() == null || probe.getScanId().trim().isEmpty();
	}

	// ---------------------------------------------------------------- requests to EM

	/** A POST of the parameters (form encoded, with the session id) to the path of EM's URL. */
	public static FullHttpRequest createHttpRequest(String serverUrl, String path, Map<String, String> params,
			String currentSessionId) {
		URI server = URI.create(serverUrl);
		String basePath = server.getRawPath() == null ? "" : server.getRawPath().replaceAll("/$", "");
		QueryStringEncoder form = new QueryStringEncoder("");
		if (currentSessionId != null) {
			form.addParam(SESSION_ID, currentSessionId);
		}
		if (params != null) {
			params.forEach((key, value) -> form.addParam(key, value == null ? "" : value));
		}
		// Once a parameter is added, the encoder's text starts with "?"; the "?" is removed to
		// leave a form body.
		String body = form.toString().startsWith("?") ? form.toString().substring(1) : form.toString();
		ByteBuf content = Unpooled.copiedBuffer(body, StandardCharsets.UTF_8);
		FullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, basePath + path, content);
		// The port is left out of Host when the URL has none (-1).
		request.headers().set(HttpHeaderNames.HOST, server.getHost() + (server.getPort() > 0 ? ":" + server.getPort() : ""));
		request.headers().set(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.APPLICATION_X_WWW_FORM_URLENCODED);
		// The length is the count of UTF-8 bytes, not of characters.
		request.headers().set(HttpHeaderNames.CONTENT_LENGTH, content.readableBytes());
		request.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
		return request;
	}

	/** Writes and flushes the request on EM's channel; dropped when there is no connection. */
	static void writeToServer(String currentSessionId, String path, Map<String, String> params) {
		Channel channel = Client.getServerChannel();
		// Requests made while disconnected are dropped, not queued, so a caller waiting on an
		// answer times out.
		if (channel == null || !channel.isActive()) {
			logger.logInfo(CLASSNAME, "No connection to EM, dropping request " + path);
			return;
		}
		// Returns before the write completes; its result is not checked here.
		channel.writeAndFlush(createHttpRequest(Client.getServerUrl(), path, params, currentSessionId));
	}

	public static void requestAllCredentialsFromServer(String currentSessionId) {
		writeToServer(currentSessionId, "/getAllCredentials", params());
	}

	public static void getPaexecConfigurationFromServer(String currentSessionId) {
		writeToServer(currentSessionId, ClientConstants.SEND_PAEXEC_CONFIGURATION, params());
	}

	public static void getCredentialConfigurationFromServer(String currentSessionId) {
		writeToServer(currentSessionId, "/getCredentialConfiguration", params());
	}

	public static void sendClientPropertiesToServer(String currentSessionId, ClientProperties clientProperties) {
		writeToServer(currentSessionId, "/clientProperties", params("clientProperties", serializeObjectToJson(clientProperties)));
	}

	public static void sendProbeResponseToServer(String currentSessionId, ProbeResponse probeResponse) {
		writeToServer(currentSessionId, "/probeResponse", params("probeResponse", serializeObjectToJson(probeResponse)));
	}

	public static void sendScanStatusToServer(String currentSessionId, String scanId, String message, boolean finished) {
		writeToServer(currentSessionId, "/scanStatus",
				params("scanId", scanId, "message", message, "finished", String.valueOf(finished)));
	}

	public static void sendScanLogToServer(String currentSessionId, ScanLog scanLog) {
		writeToServer(currentSessionId, "/scanLog", params("scanId", scanLog.getScanId(), "log", scanLog.getLog()));
	}

	public static void sendProxyResponseToServer(String currentSessionId, ProxyResponse proxyResponse, String path) {
		writeToServer(currentSessionId, path, params("proxyResponse", serializeObjectToJson(proxyResponse)));
	}

	public static void agentDeleteAcknowledgementToServer(String currentSessionId, String requestId, String agentId, String output) {
		writeToServer(currentSessionId, "/agentDeleteAcknowledgementToServer",
				params(REQUEST_ID, requestId, "agentId", agentId, "output", output));
	}

	/** Tells EM that the agent of this address is not up, so that EM drops its key. */
	public static void updateAgentKeyInRedis(String currentSessionId, String requestId, String agentIp) {
		writeToServer(currentSessionId, "/updateAgentKeyInRedis", params(REQUEST_ID, requestId, "agentIp", agentIp));
	}

	public static void sendAdUsersToEm(String currentSessionId, String requestId, Long adConfigId, String loggedUserId,
			String usersJson, String scheduleId, String isActive, String reflectAccountStatus, String mailPermission) {
		// A null config id is sent as the text "null".
		writeToServer(currentSessionId, "/sendAdUsersToEm",
				params(REQUEST_ID, requestId, "adConfigId", String.valueOf(adConfigId), "loggedUserId", loggedUserId, "users", usersJson, "scheduleId", scheduleId, "isActive", isActive, "reflectAccountStatus", reflectAccountStatus, "mailPermission", mailPermission));
	}

	public static void sendADFinishAcknowledgement(String currentSessionId, Long adConfigId, String loggedUserId,
			String scheduleId, String description) {
		writeToServer(currentSessionId, "/sendADFinishAcknowledgement",
				params("adConfigId", String.valueOf(adConfigId), "loggedUserId", loggedUserId, "scheduleId", scheduleId, "description", description));
	}

	public static void sendLDAPUsersToEm(String currentSessionId, String requestId, Long ldapConfigId, String loggedUserId,
			String usersJson, String scheduleId) {
		writeToServer(currentSessionId, "/sendLDAPUsersToEm",
				params(REQUEST_ID, requestId, "ldapConfigId", String.valueOf(ldapConfigId), "loggedUserId", loggedUserId, "users", usersJson, "scheduleId", scheduleId));
	}

	public static void sendLDAPFinishAcknowledgement(String currentSessionId, Long ldapConfigId, String loggedUserId,
			String scheduleId, String description) {
		writeToServer(currentSessionId, "/sendLDAPFinishAcknowledgement",
				params("ldapConfigId", String.valueOf(ldapConfigId), "loggedUserId", loggedUserId, "scheduleId", scheduleId, "description", description));
	}

	/** key, value, key, value... in order; a null value is sent empty */
	private static Map<String, String> params(String... keysAndValues) {
		Map<String, String> params = new LinkedHashMap<>();
		// An odd count throws ArrayIndexOutOfBoundsException on the last key. A repeated key keeps
		// its last value.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			params.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return params;
	}

	private static File homeFile(String... parts) {
		return Paths.get(ClientHome.getDCTHome(), parts).toFile();
	}
}
