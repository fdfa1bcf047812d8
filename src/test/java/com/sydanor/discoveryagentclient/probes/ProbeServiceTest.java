package com.sydanor.discoveryagentclient.probes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydanor.discoveryagent.agent.Agent;
import com.sydanor.discoveryagent.agent.AgentRequest;
import com.sydanor.discoveryagentclient.Client;
import com.sydanor.discoveryagentclient.ClientConstants.CredentialTypes;
import com.sydanor.discoveryagentclient.ClientUtils;
import com.sydanor.discoveryagentclient.Credential;
import com.sydanor.discoveryagentclient.CredentialUtils;
import com.sydanor.discoveryagentclient.EmChannel;
import com.sydanor.discoveryagentclient.EmChannel.Sent;
import com.sydanor.discoveryagentclient.proxy.ProxyProbeService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Probes run as EM sends them (a Probe read from EM's JSON, run by ProbeService on its thread) against the local
 * openssh-server (.ci/services/ssh.sh), checking what reaches EM.
 */
class ProbeServiceTest {

	static final String HOST = "127.0.0.1";

	EmChannel em;

	static Credential password(String id, String password) {
		return Credential.builder().id(id).name("ssh-" + id).userName("sydtest").password(password)
				.credentialType(CredentialTypes.SSH).active(true).build();
	}

	static Credential key(String id) throws IOException {
		// An encrypted private key, which only works if the passphrase is applied.
		return Credential.builder().id(id).name("key-" + id).userName("sydkey")
				.sshPrivateKey(Files.readString(Path.of("/etc/sydanor-test/sydkey_rsa"))).passphrase("sydkey-pass")
				.credentialType(CredentialTypes.SSH).active(true).build();
	}

	static Probe probe(String type, String scanId, JSONObject parameters) {
		return EmChannel.asProbe(EmChannel.probe(scanId, type).put("parameters", parameters).put("timeOutInSecs", 30));
	}

	static JSONObject params(String... keysAndValues) {
		JSONObject parameters = new JSONObject().put("host", HOST);
		for (int i = 0; i < keysAndValues.length; i += 2) {
			parameters.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return parameters;
	}

	@BeforeEach
	void emAndEmptyStore() {
		em = new EmChannel();
		CredentialUtils.deleteAllCredentials();
		CredentialUtils.flushAssociatedCredentials(List.of(), true);
		// This is a static that other tests may change, so it is reset before each test.
		CredentialUtils.LINUX_CREDENTIAL_CONFIGURATION = "ALL";
	}

	@AfterEach
	void noEm() {
		em.close();
	}

	/** Runs the probe on its ProbeService thread to its end and returns what the client sent EM. */
	List<Sent> run(Probe probe) throws InterruptedException {
		ProbeService service = new ProbeService(probe);
		service.start();
		service.join(TimeUnit.SECONDS.toMillis(90));
		assertFalse(service.isAlive(), "probe still running");
		// Everything sent during the run, probe response and scan status alike.
		return em.sentSoFar();
	}

	static JSONObject response(List<Sent> sent) {
		List<JSONObject> responses = sent.stream().filter(s -> s.path().endsWith("/probeResponse"))
				.map(s -> new JSONObject(s.get("probeResponse"))).toList();
		assertEquals(1, responses.size(), "probe responses sent: " + sent);
		return responses.get(0);
	}

	static Sent scanStatus(List<Sent> sent) {
		// Only the last scan status counts, since a probe may send several.
		return sent.stream().filter(s -> s.path().endsWith("/scanStatus")).reduce((a, b) -> b).orElse(null);
	}

	@Test
	void sshProbeSendsTheMarkedOutputWithThePreferredCredential() throws Exception {
		CredentialUtils.addCredential(key("k1"));
		CredentialUtils.addCredential(password("pw1", "Sydtest#2026"));
		// k1 is tied to the host, but the preferred pw1 must win: whoami gives sydtest, the key's
		// user being sydkey.
		CredentialUtils.associateCredentialWithHost(HOST, "k1");
		// Only the text between OUTPUT_STARTS and OUTPUT_ENDS is returned; banner and trailer are
		// dropped.
		JSONObject parameters = params("command", "echo banner; echo OUTPUT_STARTS; whoami; echo OUTPUT_ENDS; echo trailer");
		JSONObject probeJson = new JSONObject(ClientUtils.serializeObjectToJson(probe("SSH", "scan-ssh", parameters)))
				.put("preferredCredentialId", "pw1");

		List<Sent> sent = run(EmChannel.asProbe(probeJson));

		JSONObject response = response(sent);
		assertTrue(response.getBoolean("status"), response.toString());
		assertEquals("SUCCESS", response.getString("errorCode"));
		assertEquals("sydtest", response.getString("response").trim());
		assertEquals("pw1", response.getString("credentialProfileId"));
		assertEquals("true", scanStatus(sent).get("finished"));
		assertEquals("Discovery Agent completed the Scan", scanStatus(sent).get("message"));
	}

	@Test
	void sshProbeWithWrongOrNoCredentialsIsInvalidCredential() throws Exception {
		CredentialUtils.addCredential(password("bad", "not-the-password"));
		JSONObject wrong = response(run(probe("SSH", "scan-bad", params("command", "whoami"))));
		assertEquals("INVALID_CREDENTIAL", wrong.getString("errorCode"));
		assertFalse(wrong.getBoolean("status"));

		CredentialUtils.deleteAllCredentials();
		List<Sent> sent = run(probe("SSH_COMMAND", null, params("command", "whoami")));
		assertEquals("INVALID_CREDENTIAL", response(sent).getString("errorCode"));
		// SSH_COMMAND runs with no scanId and sends no scan status.
		assertNull(scanStatus(sent), "an SSH_COMMAND probe sends no scan status");
	}

	@Test
	void sshCommandProbeRunsWithAKeyCredential() throws Exception {
		CredentialUtils.addCredential(key("k1"));

		List<Sent> sent = run(probe("SSH_COMMAND", null, params("command", "whoami")));

		JSONObject response = response(sent);
		assertTrue(response.getBoolean("status"), response.toString());
		assertEquals("sydkey", response.getString("response").trim());
		assertEquals("k1", response.getString("credentialProfileId"));
		// A credential that works is associated with the host afterwards.
		assertEquals("k1", CredentialUtils.getAssociatedCredential(HOST).getCredentialProfileId());
	}

	@Test
	void nativeProbeRunsALocalCommandOrReadsTheEndOfALog(@TempDir Path dir) throws Exception {
		JSONObject command = response(run(probe("NATIVE", "scan-native", params("command", "echo native-ok"))));
		assertTrue(command.getBoolean("status"), command.toString());
		assertEquals("native-ok", command.getString("response").trim());

		Path log = dir.resolve("app.log");
		Files.write(log, List.of("one", "two", "three", "four"));
		JSONObject tail = response(run(probe("NATIVE", "scan-log",
				params("command", "readLog", "logFileName", log.toString(), "noOfLines", "2"))));
		// noOfLines 2 of four lines leaves the last two, three and four.
		assertEquals(List.of("three", "four"), tail.getString("response").lines().toList());
	}

	@Test
	void certificateScanReadsCertificateFilesOverSsh(@TempDir Path dir) throws Exception {
		CredentialUtils.addCredential(password("pw1", "Sydtest#2026"));
		Path keystore = dir.resolve("ks.p12");
		// A fixed path under /tmp, made unique by pid, is readable by the SSH user, which @TempDir
		// need not be.
		Path certificate = Path.of("/tmp", "sydanor-probe-test-" + ProcessHandle.current().pid() + ".pem");
		String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		exec(keytool, "-genkeypair", "-alias", "t", "-keyalg", "RSA", "-dname", "CN=probe-test.example", "-validity", "30",
				"-keystore", keystore.toString(), "-storepass", "changeit");
		exec(keytool, "-exportcert", "-rfc", "-alias", "t", "-keystore", keystore.toString(), "-storepass", "changeit",
				"-file", certificate.toString());
		// Readable by all users, because the SSH login user, not this process's user, reads the
		// file.
		certificate.toFile().setReadable(true, false);
		try {
			// The second file does not exist and must come back as its own entry with scanStatus
			// false.
			List<Sent> sent = run(probe("CERTIFICATE_SCAN", "scan-cert", params("files", certificate + ", /nonexistent/cert.pem",
					"command", "openssl x509 -in #file -noout -subject -enddate")));

			JSONObject response = response(sent);
			assertTrue(response.getBoolean("status"), response.toString());
			JSONArray files = new JSONArray(response.getString("response"));
			// The entry carries only the file name, not the full path.
			assertEquals(certificate.getFileName().toString(), files.getJSONObject(0).getString("file"));
			assertEquals("true", files.getJSONObject(0).getString("scanStatus"));
			assertTrue(files.getJSONObject(0).getString("details").contains("probe-test.example"));
			assertEquals("false", files.getJSONObject(1).getString("scanStatus"));
			assertEquals("Invalid file or directory.", files.getJSONObject(1).getString("reason"));
		} finally {
			Files.deleteIfExists(certificate);
		}
	}

	static void exec(String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.waitFor(), output);
	}

	@Test
	void sshHangTestReportsAWorkingHost() throws Exception {
		CredentialUtils.addCredential(password("pw1", "Sydtest#2026"));

		JSONObject response = response(run(probe("SSH_HANG_TEST", "scan-hang", params())));

		assertTrue(response.getBoolean("status"), response.toString());
		JSONObject result = new JSONObject(response.getString("response"));
		assertTrue(result.getBoolean("connected"));
		assertTrue(result.getBoolean("shellWorks"));
		assertFalse(result.getBoolean("execHangs"));
	}

	@Test
	void stopScanStopsARunningProbe() throws Exception {
		CredentialUtils.addCredential(password("pw1", "Sydtest#2026"));
		ProbeService service = new ProbeService(probe("SSH", "scan-stop", params("command", "sleep 61; echo finished")));
		long start = System.currentTimeMillis();
		service.start();
		// Three seconds lets the remote sleep start before the stop.
		Thread.sleep(3000);
		assertTrue(service.isAlive());

		Client.stopScan(List.of("scan-stop"));
		service.join(TimeUnit.SECONDS.toMillis(20));

		assertFalse(service.isAlive());
		// Well under the 61-second sleep, so the probe ended because of the stop.
		assertTrue(System.currentTimeMillis() - start < 30000);
		List<Sent> sent = em.sentSoFar();
		JSONObject response = response(sent);
		assertFalse(response.getBoolean("status"));
		assertTrue(response.getString("description").contains("Command stopped"), response.toString());
		assertEquals("true", scanStatus(sent).get("finished"));
		// The host is this machine, so the process list shows whether the remote sleep was killed.
		Thread.sleep(1000);
		assertTrue(ProcessHandle.allProcesses().noneMatch(p -> p.info().commandLine().orElse("").contains("sleep 61")),
				"the remote command still runs");
	}

	@Test
	void probesWithoutAResultStillTellEm() throws Exception {
		// Parameter text that is not valid JSON must still produce an error response and a scan
		// status.
		List<Sent> broken = run(probe("HOST_TYPE_SCAN", "scan-broken", params("platformOrderMap", "{not json")));
		JSONObject error = response(broken);
		assertEquals("ERROR_EXECUTING_PROBE", error.getString("errorCode"));
		assertTrue(scanStatus(broken).get("message").startsWith("Error occurred While Running Probe"));

		JSONObject noSnmp = response(run(probe("SNMP", "scan-snmp", params())));
		assertEquals("INVALID_CREDENTIAL", noSnmp.getString("errorCode"));

		// This calls runProbe directly, not through a started thread, yet it still reports to EM.
		ProbeResponse noVCenter = ProxyProbeService.runProbe(probe("VM_WARE", "scan-vc", params()));
		assertNotNull(noVCenter);
		assertEquals("INVALID_CREDENTIAL", response(em.sentSoFar()).getString("errorCode"));
		// A null probe still sends a scan status with its error message.
		new ProxyProbeService(null).run();
		assertEquals("Error occurred While Running Probe Null Probe", scanStatus(em.sentSoFar()).get("message"));

		// Without host, the probe is refused as INVALID_PROBE before any credential is tried.
		JSONObject noHost = response(run(probe("SSH", "scan-nohost", new JSONObject().put("command", "id"))));
		assertEquals("INVALID_PROBE", noHost.getString("errorCode"));
	}

	@Test
	void agentMessagesQueueARequestForTheAgent() throws Exception {
		JSONObject parameters = new JSONObject().put("agentID", "agent-7").put("agentIP", "10.1.1.7")
				.put("extraParameters", "{\"uninstall\":true}");

		// DELETE_AGENT only queues a request under agentID; the request keeps the extraParameters
		// text unchanged.
		JSONObject response = response(run(probe("DELETE_AGENT", null, parameters)));

		assertTrue(response.getBoolean("status"));
		assertEquals("r1", response.getString("requestId"));
		AgentRequest request = Agent.getRequestForAgent("agent-7");
		assertEquals("Delete Agent", request.getType());
		assertEquals("10.1.1.7", request.getHost());
		assertEquals("{\"uninstall\":true}", request.getParameters());
	}
}
