package com.sydanor.discoveryagentclient;

import com.sydanor.discoveryagent.agent.Agent;
import com.sydanor.discoveryagent.agent.AgentRequest;
import com.sydanor.discoveryagentclient.ClientConstants.ProbeErrorCodes;
import com.sydanor.discoveryagentclient.probes.Probe;
import com.sydanor.discoveryagentclient.probes.ProbeResponse;
import com.sydanor.discoveryagent.agent.LiveConnectionNIOServer;
import com.sydanor.discoveryagentclient.WebServices.ClientWebServiceRunner;
import com.sydanor.discoveryagentclient.proxy.ProxyResponse;
import com.sydanor.discoveryagentclient.quartz.CronGeneralTask;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

/**
 * The discovery client: starts the program, keeps its channel to EM (log in or validate the stored session,
 * heartbeat, reconnect), and holds the registries the other classes share.
 */
public class Client {

	private static final String CLASSNAME = "Client";
	private static final ClientLogger logger = ClientLogger.getLogger();

	/** PAExec argument to its id, as EM configures them */
	public static Map<String, String> paexecconfiguration = new ConcurrentHashMap<>();

	/**
	 * Volatile because Netty handlers, the timer and the reconnect thread read these without
	 * holding the class lock.
	 */
	private static volatile Channel serverChannel;
	private static volatile String credentialEncyptionKey;
	private static volatile boolean authORSessionValidated;
	private static volatile boolean shuttingDown;
	/**
	 * Ensures only one reConnect loop runs, however many closed channels call it.
	 */
	private static final AtomicBoolean reconnecting = new AtomicBoolean();
	/**
	 * Daemon threads, so the timer alone never keeps the JVM alive. Two threads let log rotation
	 * and the heartbeat run at the same time.
	 */
	private static final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2, runnable -> {
		Thread thread = new Thread(runnable, "ClientTimer");
		thread.setDaemon(true);
		return thread;
	});
	private static ScheduledFuture<?> heartbeat;
	/**
	 * Created once and reused by every reconnect; only touched inside the synchronized connect.
	 */
	private static EventLoopGroup group;

	private static final Map<String, ChannelHandlerContext> liveConnectionAgentsIds = new ConcurrentHashMap<>();
	private static final Map<String, Long> liveConnectionAgentsIdsToTimeStampMap = new ConcurrentHashMap<>();
	private static final Map<String, String> updatesToAgents = new ConcurrentHashMap<>();
	private static final Map<String, BlockingQueue<String>> adUsersAddingToEMQueue = new ConcurrentHashMap<>();
	private static final Map<String, BlockingQueue<String>> ldapUsersAddingToEMQueue = new ConcurrentHashMap<>();
	private static final Map<String, BlockingQueue<ProxyResponse>> agentsToEMApplicationResponseQueue = new ConcurrentHashMap<>();
	private static final Map<String, BlockingQueue<Boolean>> hostTelnetBlockingQueue = new ConcurrentHashMap<>();
	private static final Map<String, Integer> ipToOpenPortCache = new ConcurrentHashMap<>();
	private static final Map<String, Map<String, JSONObject>> threadToHostResultMap = new ConcurrentHashMap<>();
	private static final Map<String, List<Thread>> scanThreads = new ConcurrentHashMap<>();

	public static void main(String[] args) {
		logger.logInfo(CLASSNAME, "Starting the discovery client, install home " + ClientHome.getDCTHome());
		CredentialUtils.loadCredentialsFromCredentialStore();
		CredentialUtils.loadCredentialConfigurationFromFile();
		startServices();
		connect();
	}

	/** Starts the parts that serve agents and keep the installation tidy. */
	private static void startServices() {
		new Thread(new LiveConnectionNIOServer()).start();
		new Thread(new ClientWebServiceRunner()).start();
		ClearAppScanLogs.startAppScanLogClear();
		// Runs on the main thread, so the newest agent version is loaded before connect.
		ClearAppScanLogs.addAvailabeAgentlatestverisonToAppMemory();
		// The interval is both the first delay and the period. A value that is not a whole number
		// throws here, ending main before connect.
		int rotationMinutes = Integer.parseInt(ClientUtils.getCommonProperty("logRotationIntervalMinutes", "10").trim());
		// With scheduleAtFixedRate, a run that throws cancels all later runs.
		timer.scheduleAtFixedRate(() -> StdLogRotation.main(new String[0]), rotationMinutes, rotationMinutes, TimeUnit.MINUTES);
		try {
			Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
			scheduler.scheduleJob(JobBuilder.newJob(CronGeneralTask.class).withIdentity("DNS_CLEAR")
					.usingJobData("taskToPerform", "DNS_CLEAR").build(),
					TriggerBuilder.newTrigger().withIdentity("DNS_CLEAR").withSchedule(CronScheduleBuilder.cronSchedule(
							ClientUtils.getCommonProperty("dnsClearCron", "0 0 0/6 * * ?").trim())).build());
			scheduler.start();
		} catch (Exception e) {
			logger.logErrorPrintStackTrace(CLASSNAME, e);
		}
	}

	/**
	 * Connects to EM and validates the stored session, or logs in when there is none. A failed connection closes
	 * its channel, whose handler then starts {@link #reConnect()}.
	 */
	public static synchronized boolean connect() {
		if (shuttingDown) {
			return false;
		}
		URI server = URI.create(getServerUrl());
		boolean secure = ClientUtils.shouldUseSecureChannel();
		int port = server.getPort() > 0 ? server.getPort() : (secure ? 443 : 80);
		if (group == null) {
			group = new NioEventLoopGroup();
		}
		// Cleared before the new channel exists, so the heartbeat sends nothing until EM confirms
		// the new session.
		authORSessionValidated = false;
		try {
			Channel channel = new Bootstrap().group(group).channel(NioSocketChannel.class)
					.handler(new ClientInitializer(secure)).connect(server.getHost(), port).sync().channel();
			setServerChannel(channel);
			logger.logInfo(CLASSNAME, "Connected to EM at " + getServerUrl());
			String sessionId = ClientUtils.getSessionId();
			if (sessionId != null) {
				validateSession(sessionId);
			} else {
				// Missing settings send empty strings as the username and password.
				ClientUtils.writeToServer(null, "/login", Map.of("username", ClientUtils.getCommonProperty("emUsername", ""),
						"password", ClientUtils.getCommonProperty("emPassword", "")));
			}
			return true;
		} catch (Exception e) {
			logger.logError(CLASSNAME, "Could not connect to EM at " + getServerUrl() + " : " + e.getMessage());
			return false;
		}
	}

	/** Asks EM whether the session is valid; its answer sets up the heartbeat and the rest. */
	public static void validateSession(String sessionId) {
		ClientUtils.writeToServer(sessionId, "/validateSession", Map.of());
	}

	/** Connects again, one attempt at a time, waiting reconnectIntervalSeconds between tries. */
	public static void reConnect() throws InterruptedException {
		// compareAndSet lets only the first caller loop; later calls return at once.
		if (shuttingDown || !reconnecting.compareAndSet(false, true)) {
			return;
		}
		try {
			long interval = Long.parseLong(ClientUtils.getCommonProperty("reconnectIntervalSeconds", "10").trim());
			// Waits before the first try too. An interrupt ends the loop with
			// InterruptedException, and finally still clears the flag.
			do {
				logger.logInfo(CLASSNAME, "Reconnecting to EM in " + interval + " seconds");
				TimeUnit.SECONDS.sleep(interval);
			} while (!shuttingDown && !connect());
		} finally {
			reconnecting.set(false);
		}
	}

	/** Stops the client: no reconnection, the channel closed, the process ended. */
	public static void shutdownClient() {
		logger.logInfo(CLASSNAME, "Shutting down the discovery client");
		// Set first, so closing the channel below does not start a reconnect.
		shuttingDown = true;
		stopHeartbeat();
		Channel channel = serverChannel;
		if (channel != null) {
			channel.close();
		}
		// Exits on a separate thread, so this method returns instead of blocking in System.exit
		// while shutdown hooks run.
		new Thread(() -> System.exit(0), "ClientShutdown").start();
	}

	public static void setAuthORSessionValidated(boolean validated) {
		authORSessionValidated = validated;
	}

	/** Sends /heartBeat every heartbeatIntervalSeconds while the session is validated. */
	public static synchronized void startHeartBeat(String clientSessionId) {
		// Cancels any earlier heartbeat, so repeated validations never leave two running.
		stopHeartbeat();
		long interval = Long.parseLong(ClientUtils.getCommonProperty("heartbeatIntervalSeconds", "30").trim());
		heartbeat = timer.scheduleAtFixedRate(() -> {
			if (authORSessionValidated) {
				ClientUtils.writeToServer(clientSessionId, "/heartBeat", Map.of());
			}
		}, interval, interval, TimeUnit.SECONDS);
	}

	public static synchronized void stopHeartbeat() {
		if (heartbeat != null) {
			// cancel(false) lets a send already in progress finish.
			heartbeat.cancel(false);
			heartbeat = null;
		}
	}

	/** Asks EM for the "Agent Update" probe; its answer (/getProbeForName) starts the agent auto-update thread. */
	public static void startAgentUpdateThread(String clientSessionId) {
		ClientUtils.writeToServer(clientSessionId, "/getProbeForName", Map.of("probeName", "Agent Update"));
	}

	public static Channel getServerChannel() {
		return serverChannel;
	}

	public static void setServerChannel(Channel channel) {
		serverChannel = channel;
	}

	/** EM's URL, from the common setting serverUrl */
	public static String getServerUrl() {
		return ClientUtils.getCommonProperty("serverUrl", "http://localhost:8080").trim();
	}

	public static String getCredentialEncyptionKey() {
		return credentialEncyptionKey;
	}

	public static void setCredentialEncyptionKey(String key) {
		credentialEncyptionKey = key;
	}

	/** the installer's product code of this application, used to find its uninstaller */
	public static String getProductKey() {
		return ClientUtils.getCommonProperty("productKey", "").trim();
	}

	/** Registers a thread running a probe of this scan, so that /stopScan can stop it. */
	public static void addThreadToMap(String scanId, Thread thread) {
		// Probes without a scan id are not tracked, so stopScan cannot reach them.
		if (scanId == null) {
			return;
		}
		// CopyOnWriteArrayList lets stopScan iterate the list while probes are still being added.
		scanThreads.computeIfAbsent(scanId, id -> new CopyOnWriteArrayList<>()).add(thread);
	}

	/** Stops the running probes of these scans. */
	public static void stopScan(List<String> scanIds) {
		for (String scanId : scanIds) {
			// Removed before interrupting, so a thread registered later under the same id starts a
			// fresh list.
			List<Thread> threads = scanThreads.remove(scanId);
			if (threads == null) {
				logger.logInfo(CLASSNAME, "No running probe for scan " + scanId);
				continue;
			}
			for (Thread thread : threads) {
				if (thread.isAlive()) {
					logger.logInfo(CLASSNAME, "Stopping " + thread.getName() + " of scan " + scanId);
					// Interrupt only requests a stop; a probe that ignores it keeps running.
					thread.interrupt();
				}
			}
		}
	}

	public static Map<String, ChannelHandlerContext> getLiveConnectionAgentsIds() {
		return liveConnectionAgentsIds;
	}

	/** ids of the agents that are connected now */
	public static List<String> getLiveConnectionAgentIdList() {
		// A snapshot: agents connecting or leaving afterwards do not change it.
		return List.copyOf(liveConnectionAgentsIds.keySet());
	}

	public static Map<String, Long> getLiveConnectionAgentsIdsToTimeStampMap() {
		return liveConnectionAgentsIdsToTimeStampMap;
	}

	public static Map<String, String> getUpdatesToAgents() {
		return updatesToAgents;
	}

	public static Map<String, BlockingQueue<String>> getAdUsersAddingToEMQueue() {
		return adUsersAddingToEMQueue;
	}

	public static Map<String, BlockingQueue<String>> getLdapUsersAddingToEMQueue() {
		return ldapUsersAddingToEMQueue;
	}

	public static Map<String, BlockingQueue<ProxyResponse>> getAgentsToEMApplicationResponseQueue() {
		return agentsToEMApplicationResponseQueue;
	}

	public static Map<String, BlockingQueue<Boolean>> getHostTelnetBlockingQueue() {
		return hostTelnetBlockingQueue;
	}

	public static Map<String, Integer> getIpToOpenPortCache() {
		return ipToOpenPortCache;
	}

	public static Map<String, Map<String, JSONObject>> getThreadToHostResultMap() {
		return threadToHostResultMap;
	}

	// ---------------------------------------------------------------- commands run by agents

	/** probes whose command an agent runs, by the request id the agent answers with (ClientWebServices) */
	private static final Map<String, Probe> probesSentToAgents = new ConcurrentHashMap<>();

	/**
	 * Hands the command (or batch script) of this probe to the live agent of the host, as an agent request of type
	 * "runCommand" served on the agent's next heartbeat. The agent posts the result to the web service, which sends
	 * it to EM as the probe's response. Without a live agent for the host EM gets a failed response at once.
	 */
	public static void sendCommandToHost(String host, Probe probe, String command, String extra) {
		String agentId = null;
		JSONArray agents = ClientUtils.loadHostIPtoHostIDFromStore();
		// The first stored agent whose IP matches and that is live wins; the loop stops once
		// agentId is set.
		for (int i = 0; agents != null && i < agents.length() && agentId == null; i++) {
			JSONObject agent = agents.getJSONObject(i);
			// The trimmed host is compared case-insensitively with the stored hostIP, which is not
			// trimmed.
			if (agent.getString("hostIP").equalsIgnoreCase(host.trim()) && liveConnectionAgentsIds.containsKey(agent.getString("hostID"))) {
				agentId = agent.getString("hostID");
			}
		}
		if (agentId == null) {
			logger.logInfo(CLASSNAME, "No live agent on host " + host + " to run probe " + probe.getProbeId());
			ClientUtils.sendProbeResponseToServer(ClientUtils.getSessionId(), new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(),
					probe.getProbeId(), false, ProbeErrorCodes.ERROR_EXECUTING_PROBE, "No live agent on host " + host, new StringBuilder(),
					probe.getProbeType(), ClientUtils.getSessionId(), host, null, probe.getRequestId()));
			return;
		}
		String requestId = ClientUtils.generateNewUUID();
		JSONObject parameters = new JSONObject().put("command", command).put("probeType", String.valueOf(probe.getProbeType()))
				.put("timeOutInSecs", probe.getTimeOutInSecs()).put("extraParameters", extra);
		// Stored before the request is queued, so even a fast answer finds its probe.
		probesSentToAgents.put(requestId, probe);
		Agent.addRequestForAgent(agentId, new AgentRequest(requestId, host, "runCommand", parameters.toString()));
	}

	/** The probe handed to an agent under this request id, taken off the list; null when there is none. */
	public static Probe takeProbeSentToAgent(String requestId) {
		// remove makes each request id resolve once; a second answer with the same id gets null.
		return requestId == null ? null : probesSentToAgents.remove(requestId);
	}
}
