package com.sydanor.discoveryagentclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.em.EmStandIn;

/** The client as its users run it: its own process and install home, against the EM stand-in. */
class ClientStartTest {

	/**
	 * EM's port. It is also written into the client's serverUrl below.
	 */
	static final int EM_PORT = 18098;

	@TempDir
	Path home;
	EmStandIn em;
	Process client;

	@AfterEach
	void stop() {
		if (client != null) {
			// The client may still be running, for example after a test that stops early.
			client.destroyForcibly();
		}
		if (em != null) {
			em.stop();
		}
	}

	/** starts the client of the install home, by default from the class path (else with the given launch arguments) */
	void startClient(String emPassword, String... launch) throws Exception {
		// Starts from the test JVM's own config, then overwrites common.properties.
		FileUtils.copyDirectory(Path.of(System.getProperty("DCT_HOME"), "config").toFile(), home.resolve("config").toFile());
		// Heartbeat and reconnect every 1 s, so both show up well within next's 30 s limit.
		Files.writeString(home.resolve("config/common.properties"), String.join("\n", "serverUrl=http://127.0.0.1:" + EM_PORT,
				"emUsername=discovery", "emPassword=" + emPassword, "heartbeatIntervalSeconds=1", "reconnectIntervalSeconds=1",
				"webservicesPort=18190", ""));
		// The port changes only if the copied file holds exactly "liveConnectionServerPort=8191".
		// Otherwise the file stays as it is.
		Files.writeString(home.resolve("config/dakeystore.properties"),
				Files.readString(home.resolve("config/dakeystore.properties")).replace("liveConnectionServerPort=8191",
						"liveConnectionServerPort=19443"));
		em = new EmStandIn(EM_PORT, "discovery", "Discovery#1", "Lab").start();
		// Uses the same java binary as the test JVM, or "java" from the PATH if the command is
		// unknown.
		List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"), "-DDCT_HOME=" + home));
		command.addAll(launch.length > 0 ? List.of(launch) : List.of("-cp", System.getProperty("java.class.path"), Client.class.getName()));
		client = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(home.resolve("client.out").toFile()).start();
	}

	/** the next request the client sends on this path (earlier ones on other paths are passed over) */
	JSONObject next(String path) throws InterruptedException {
		// Requests to other paths are consumed and dropped, so a sequence of calls also checks
		// their order. Polling 1 s at a time checks the deadline at least once a second.
		long end = System.currentTimeMillis() + 30_000;
		while (System.currentTimeMillis() < end) {
			JSONObject request = em.requests.poll(1, TimeUnit.SECONDS);
			if (request != null && request.getString("path").equals(path)) {
				return request.getJSONObject("params");
			}
		}
		throw new AssertionError("the client sent no " + path);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Waits up to 300 × 100 ms = 30 s, then asserts one last time so a timeout fails the test.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	void push(String type, Object message) {
		assertTrue(em.push(new JSONObject().put("type", type).put("message", message.toString()).toString()));
	}

	String read(String file) {
		return ClientUtils.readFile(home.resolve(file).toString());
	}

	JSONObject storedCredential() {
		String store = read("cat.json");
		// Credentials holds a JSON array as a string, so it is parsed twice. An empty file gives
		// {}, and the opt* defaults then apply.
		return store.isEmpty() ? new JSONObject() : new JSONArray(new JSONObject(store).getString("Credentials")).optJSONObject(0, new JSONObject());
	}

	@Test
	void startsLogsInValidatesSetsUpAndHeartbeats() throws Exception {
		startClient("Discovery#1");
		// These calls must arrive in this order, because next drops whatever comes before a match.
		next("/login");
		String session = next("/getAllCredentials").getString("clientSessionId");
		next("/validateSession");
		// clientProperties is itself a JSON string.
		assertEquals(home.toString(), new JSONObject(next("/clientProperties").getString("clientProperties")).getString("installHome"));
		for (String path : List.of("/getPaexecConfiguration", "/getAllCredentials", "/getAllCyberarkCredentials",
				"/getCyberArkAttributes", "/getCredentialConfiguration", "/heartBeat")) {
			assertEquals(session, next(path).getString("clientSessionId"));
		}
		waitFor(() -> read("status.txt").contains("Discovery application is running"));
		assertEquals(session, read("session.dat"));
		assertEquals("Lab", read("config/clientName.txt"));
	}

	@Test
	void restartClientRunsANewClientProcess() throws Exception {
		startClient("Discovery#1");
		restartRunsANewClient();
	}

	@Test
	void restartOfAClientStartedFromAJarRunsANewClientProcess() throws Exception {
		// The space in "app dir" checks that restart copes with a jar path that has a space.
		Path jar = Files.createDirectories(home.resolve("app dir")).resolve("client.jar");
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Client.class.getName());
		// Class-Path entries must be URIs separated by spaces. toUri encodes spaces in the entries
		// as %20.
		manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
				.map(entry -> Path.of(entry).toUri().toString()).collect(Collectors.joining(" ")));
		// The jar holds only a manifest. Its classes come from the Class-Path entries.
		new JarOutputStream(Files.newOutputStream(jar), manifest).close();
		startClient("Discovery#1", "-jar", jar.toString());
		restartRunsANewClient();
	}

	void restartRunsANewClient() throws Exception {
		String session = next("/heartBeat").getString("clientSessionId");
		push("/restartClient", "");
		// Restart ends this process. The new client is a separate process that this handle does
		// not track.
		assertTrue(client.waitFor(30, TimeUnit.SECONDS));
		try {
			// The restarted client carries on with the same session.
			assertEquals(session, next("/validateSession").getString("clientSessionId"));
		} finally {
			// Stops every process whose command line holds the temp home, which includes the
			// restarted client.
			ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains(home.toString()))
					.forEach(ProcessHandle::destroyForcibly);
		}
	}

	@Test
	void wrongLoginStopsTheClient() throws Exception {
		startClient("wrong");
		next("/login");
		assertTrue(client.waitFor(30, TimeUnit.SECONDS));
	}

	@Test
	void reconnectsWhenEmComesBackAndLogsInAgainWhenItsSessionIsGone() throws Exception {
		startClient("Discovery#1");
		String session = next("/validateSession").getString("clientSessionId");
		// After a dropped connection the client reconnects and validates its old session.
		em.dropClient();
		assertEquals(session, next("/validateSession").getString("clientSessionId"));
		next("/heartBeat");

		em.stop();
		em = new EmStandIn(EM_PORT, "discovery", "Discovery#1", "Lab").start();
		assertEquals(session, next("/validateSession").getString("clientSessionId"));
		next("/login");
		String newSession = next("/validateSession").getString("clientSessionId");
		assertFalse(newSession.equals(session));
		assertEquals(newSession, next("/heartBeat").getString("clientSessionId"));
	}

	@Test
	void messagesOfEachFamilyReachTheirJobs() throws Exception {
		startClient("Discovery#1");
		next("/getCredentialConfiguration");

		// credentials: stored, then deactivated, in the install home's store
		JSONArray credentials = new JSONArray().put(new JSONObject().put("id", "c1").put("name", "linux")
				.put("userName", "sydtest").put("password", "x").put("credentialType", "SSH").put("active", true));
		push("/getAllCredentials", new JSONObject().put("credentialListObject", credentials.toString())
				.put("credentialEncryptionKey", "k"));
		waitFor(() -> storedCredential().optString("id").equals("c1"));
		push("/activateOrDeactivateCredentials", new JSONObject().put("isActivate", "false").put("isBulk", "false")
				.put("idList", new JSONArray().put("c1")));
		waitFor(() -> !storedCredential().optBoolean("active", true));

		// a probe: its response and the scan's end reach EM
		JSONObject probe = new JSONObject().put("scanId", "s1").put("probeId", "p1").put("name", "date")
				.put("probeType", "NATIVE").put("parameters", new JSONObject().put("host", "127.0.0.1").put("command", "echo ran"));
		push("/probe", new JSONObject().put("probeObject", new JSONArray().put(probe)));
		// probeResponse is a JSON string, and its response holds the command's output.
		assertTrue(new JSONObject(next("/probeResponse").getString("probeResponse")).getString("response").contains("ran"));
		assertEquals("true", next("/scanStatus").getString("finished"));

		// a client message: the agent store
		push("/restoreAgentsToApplication", new JSONObject().put("10.1.1.1", "agent-1"));
		waitFor(() -> read("agentStore.json").contains("agent-1"));

		// application updates: the client asks EM where they are, EM's acknowledgement answers, the zip is downloaded
		HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		files.createContext("/u.zip", exchange -> {
			byte[] zip = "zip-bytes".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, zip.length);
			exchange.getResponseBody().write(zip);
			exchange.close();
		});
		files.start();
		try {
			push("/getApplicationUpdateVersions", "2.0.1");
			JSONObject ask = next("/getDiscoveryApplicationVersions");
			assertEquals("2.0.1", ask.getString("versions"));
			String url = "http://127.0.0.1:" + files.getAddress().getPort() + "/u.zip";
			// requestId is echoed back so that the client can match this answer to its own
			// request.
			push("/getDiscoveryApplicationVersions", new JSONObject().put("requestId", ask.getString("requestId"))
					.put("status", true).put("response", new JSONArray().put(new JSONObject().put("version", "2.0.1").put("url", url)).toString()));
			// The download is saved as DiscoveryApplicationUpdates/update-<version>.zip.
			waitFor(() -> read("DiscoveryApplicationUpdates/update-2.0.1.zip").equals("zip-bytes"));
		} finally {
			files.stop(0);
		}

		// and /shutdownClient stops it
		push("/shutdownClient", "");
		assertTrue(client.waitFor(30, TimeUnit.SECONDS));
	}
}
