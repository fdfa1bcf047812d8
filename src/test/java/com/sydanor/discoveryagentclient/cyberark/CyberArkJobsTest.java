package com.sydanor.discoveryagentclient.cyberark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsServer;
import com.sydanor.discoveryagentclient.Client;
import com.sydanor.discoveryagentclient.ClientConstants.CredentialTypes;
import com.sydanor.discoveryagentclient.ClientHandler;
import com.sydanor.discoveryagentclient.ClientHome;
import com.sydanor.discoveryagentclient.ClientUtils;
import com.sydanor.discoveryagentclient.Credential;
import com.sydanor.discoveryagentclient.CredentialUtils;
import com.sydanor.discoveryagentclient.probes.Probe;
import com.sydanor.discoveryagentclient.probes.ProbeService;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import stubs.cyberark.AimWebService;
import stubs.cyberark.Certificates;

/**
 * The CyberArk jobs: what the client asks EM, the vault settings EM sends (kept in cyberark.json), and SSH scans
 * whose credential comes from the vault (the AIM stand-in over mutual TLS, the sshd of .ci/services).
 */
class CyberArkJobsTest {

	private static final String VAULT_ID = "7";
	private static HttpsServer vault;
	private EmbeddedChannel em;

	@BeforeAll
	static void startVault() throws Exception {
		Path stores = Path.of("target/cyberark-stub");
		Certificates.make(Path.of(ClientHome.getDCTHome()), stores);
		JSONArray accounts = new JSONArray(Files.readString(Path.of(AimWebService.DATA_FILE)));
		accounts.put(new JSONObject(Map.of("AppIDs", List.of("Sydanor"), "Safe", "UnixServers", "Address", "127.0.0.3",
				"Name", "Operating System-UnixSSHKeys-127.0.0.3-sydvaultkey", "UserName", "sydvaultkey",
				"PolicyID", "UnixSSHKeys", "Content", Files.readString(Path.of("/etc/sydanor-test/sydvaultkey_rsa")))));
		Path data = stores.resolve("accounts.json");
		Files.writeString(data, accounts.toString());
		vault = AimWebService.start(AimWebService.DEFAULT_PORT, data, stores.resolve(Certificates.SERVER_KEYSTORE),
				stores.resolve(Certificates.SERVER_TRUSTSTORE), Certificates.PASSWORD);
	}

	@AfterAll
	static void stopVault() {
		vault.stop(0);
	}

	@BeforeEach
	void emptyStores() throws Exception {
		em = new EmbeddedChannel();
		Client.setServerChannel(em);
		CredentialUtils.deleteAllCredentials();
		CredentialUtils.flushAssociatedCredentials(List.of(), true);
		CyberArkUtils.allCyberArkCredentials.clear();
		Files.deleteIfExists(Path.of(CyberArkUtils.getCyberArkCredentialsFilePath()));
		CyberArkUtils.clearWorkingCyberArkMaps();
	}

	@AfterEach
	void noEm() {
		Client.setServerChannel(null);
		CyberArkUtils.SHOULD_CYBERARK_CREDENTIAL_CHECK = false;
		CyberArkUtils.CYBERARK_CREDENTIAL_CHECK_AT_START = false;
	}

	@Test
	void aValidSessionAsksEmForTheSwitchesWhichSetWhenTheVaultIsAsked() throws Exception {
		CredentialUtils.addOrUpdateCyberArkCredential(settings(VAULT_ID, "*"));
		CyberArkUtils.allCyberArkCredentials.clear(); // a restart: the vault settings are in cyberark.json only
		ClientUtils.saveSessionId("sess-1");
		try {
			fromEm("/validateSession", "Valid Session - lab");
		} finally {
			Client.stopHeartbeat();
			Client.setAuthORSessionValidated(false);
		}
		Map<String, List<String>> asked = new HashMap<>();
		for (Object sent; (sent = em.readOutbound()) != null;) {
			asked.put(((FullHttpRequest) sent).uri(), form((FullHttpRequest) sent).get("sessionid"));
		}
		assertEquals(List.of("sess-1"), asked.get("/getAllCyberarkCredentials"));
		assertEquals(List.of("sess-1"), asked.get("/getCyberArkAttributes"));
		assertEquals(1, CyberArkUtils.allCyberArkCredentials.size());

		fromEm("/getAllCyberarkCredentials", new JSONObject().put("shouldCyberarkCredentialCheck", true)
				.put("cyberarkCredentialCheckAtStart", false).toString());
		assertTrue(CyberArkUtils.SHOULD_CYBERARK_CREDENTIAL_CHECK);
		assertFalse(CyberArkUtils.CYBERARK_CREDENTIAL_CHECK_AT_START);
		fromEm("/getAllCyberarkCredentials", new JSONObject().put("shouldCyberarkCredentialCheck", true)
				.put("cyberarkCredentialCheckAtStart", true).toString());
		assertTrue(CyberArkUtils.CYBERARK_CREDENTIAL_CHECK_AT_START);
	}

	@Test
	void getCyberArkAttributesKeepsTheVaultFieldsEmOffers() throws Exception {
		String fields = new JSONArray(List.of("Address", "Object", "UserName")).toString();
		fromEm("/getCyberArkAttributes", fields);
		assertEquals(fields, CyberArkUtils.cyberArkParametersForDropdown);
	}

	@Test
	void addOrUpdateCyberarkCredentialKeepsTheVaultSettingsAcrossARestart() throws Exception {
		fromEm("/addOrUpdateCyberarkCredential", emSettings("7.0", "*").toString());
		fromEm("/addOrUpdateCyberarkCredential", emSettings("8", "*").toString());
		fromEm("/addOrUpdateCyberarkCredential", emSettings("7", "127.0.0.1").toString());
		assertEquals(2, CyberArkUtils.allCyberArkCredentials.size());

		CyberArkUtils.allCyberArkCredentials.clear();
		CredentialUtils.loadCyberArkCredentialsFromFile();
		CyberArkCredential seven = CyberArkUtils.getCyberArkCredential("7");
		assertEquals(2, CyberArkUtils.allCyberArkCredentials.size());
		assertEquals("127.0.0.1", seven.getValue());
		assertEquals("ssh", seven.getPlatformType());
		assertEquals("Address", seven.getCyberArkSideMap());
		assertEquals("9445", seven.getPort());
	}

	@Test
	void deleteCredentialsDropsTheVaultSettingsButAnUpdateKeepsThem() throws Exception {
		CredentialUtils.addCredential(vaultCredential());
		CredentialUtils.addOrUpdateCyberArkCredential(settings(VAULT_ID, "*"));
		CredentialUtils.addOrUpdateCyberArkCredential(settings("8", "*"));
		String credentialObject = new JSONObject().put("credentialObject", ClientUtils.serializeObjectToJson(vaultCredential())).toString();

		fromEm("/updateCredentials", credentialObject);
		assertEquals(2, CyberArkUtils.allCyberArkCredentials.size());
		fromEm("/deleteCredentials", credentialObject);
		assertNull(CyberArkUtils.getCyberArkCredential(VAULT_ID));
		assertNull(CredentialUtils.getCredential(VAULT_ID));

		CredentialUtils.loadCyberArkCredentialsFromFile();
		assertEquals(List.of(8), CyberArkUtils.allCyberArkCredentials.stream().map(CyberArkCredential::getId).toList());
	}

	@Test
	void theVaultIsAskedFirstWhenTheSwitchesSaySoAndTheUnknownHostFallsBack() throws Exception {
		vaultAt(true);
		CredentialUtils.addCredential(ssh("1", "sydtest", "Sydtest#2026"));

		assertScan("127.0.0.1", "sydvault");         // UnixSSH: password from the vault
		assertScan("127.0.0.3", "sydvaultkey");      // UnixSSHKeys: private key from the vault
		AimWebService.SERVED.clear();
		assertScan("127.0.0.2", "sydtest");          // 404 from the vault: the stored credential
		assertEquals(List.of("AppID=Sydanor&safe=UnixServers&Address=127.0.0.2 -> 404"), AimWebService.SERVED);
	}

	@Test
	void theVaultIsAskedLastWhenTheSwitchesSaySo() throws Exception {
		vaultAt(false);
		CredentialUtils.addCredential(ssh("1", "sydtest", "Sydtest#2026"));
		assertScan("127.0.0.1", "sydtest");

		CredentialUtils.deleteAllCredentials();
		CredentialUtils.addCredential(vaultCredential());
		CredentialUtils.addCredential(ssh("2", "sydtest", "wrong"));
		CredentialUtils.flushAssociatedCredentials(List.of(), true);
		assertScan("127.0.0.1", "sydvault");

		CyberArkUtils.SHOULD_CYBERARK_CREDENTIAL_CHECK = false;
		CredentialUtils.flushAssociatedCredentials(List.of(), true);
		assertFalse(scan("127.0.0.1").getBoolean("status"));
	}

	@Test
	void clearWorkingCyberarkMapForgetsTheVaultAccountsThatWorked() throws Exception {
		vaultAt(true);
		assertScan("127.0.0.1", "sydvault");
		Credential working = CyberArkUtils.synchronisedCyberArkMethod("get", "127.0.0.1", "unix", null);
		assertEquals("Operating System-UnixSSH-127.0.0.1-sydvault", working.getName());

		fromEm("/clearWorkingCyberarkMap", "");
		assertNull(CyberArkUtils.synchronisedCyberArkMethod("get", "127.0.0.1", "unix", null));
		assertTrue(CyberArkUtils.nameToCredentialMap.isEmpty());
	}

	@Test
	@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void aVaultAccountWithoutPrivilegeIsNotTaken() throws Exception {
		vaultAt(true);
		CredentialUtils.addCredential(ssh("2", "sydtest", "wrong"));
		JSONObject response = scan("127.0.0.4"); // the vault's sydtest logs in but may not sudo
		assertFalse(response.getBoolean("status"));
		assertNull(CyberArkUtils.synchronisedCyberArkMethod("get", "127.0.0.4", "unix", null));
	}

	// ---------------------------------------------------------------- helpers

	/** the vault settings as ClientHandler hands them on from /addOrUpdateCyberarkCredential */
	private static JSONObject settings(String id, String value) {
		return new JSONObject().put("id", id).put("endPoint", "https://127.0.0.1").put("port", "9445")
				.put("platformType", "ssh").put("applicationId", "Sydanor").put("safe", "UnixServers")
				.put("cyberArkSideMap", "Address").put("sydanorMap", "IP Address").put("value", value);
	}

	/** the vault settings as EM sends them */
	private static JSONObject emSettings(String id, String value) {
		JSONObject json = settings(id, value);
		json.put("platform", json.remove("platformType"));
		return json.put("cyberarkMap", json.remove("cyberArkSideMap"));
	}

	private static Credential vaultCredential() {
		return Credential.builder().id(VAULT_ID).name("vault").credentialType(CredentialTypes.CYBER_ARK).active(true).build();
	}

	private static Credential ssh(String id, String user, String password) {
		return Credential.builder().id(id).name("ssh-" + id).userName(user).password(password)
				.credentialType(CredentialTypes.SSH).active(true).build();
	}

	private static void vaultAt(boolean atStart) {
		CredentialUtils.addCredential(vaultCredential());
		CredentialUtils.addOrUpdateCyberArkCredential(settings(VAULT_ID, "*"));
		CyberArkUtils.SHOULD_CYBERARK_CREDENTIAL_CHECK = true;
		CyberArkUtils.CYBERARK_CREDENTIAL_CHECK_AT_START = atStart;
	}

	private void assertScan(String host, String user) {
		JSONObject response = scan(host);
		assertTrue(response.getBoolean("status"), response.toString());
		assertTrue(response.getString("response").contains(user), response.toString());
	}

	/** runs an SSH probe "whoami" on the host as EM sends it, and returns the probe response EM receives */
	private JSONObject scan(String host) {
		Probe probe = (Probe) ClientUtils.deserializeJsonToObject(new JSONObject().put("scanId", "scan-" + host)
				.put("groupProbeId", "g1").put("probeId", "p1").put("name", "whoami").put("probeType", "SSH")
				.put("parameters", Map.of("host", host, "command", "whoami")).put("timeOutInSecs", 30).toString(), Probe.class);
		new ProbeService(probe).run(); // what the thread ClientHandler starts for /probe runs
		em.flush();
		for (Object sent; (sent = em.readOutbound()) != null;) {
			FullHttpRequest request = (FullHttpRequest) sent;
			if (request.uri().equals("/probeResponse")) {
				return new JSONObject(form(request).get("probeResponse").get(0));
			}
		}
		throw new AssertionError("no probe response reached EM");
	}

	private static void fromEm(String type, String message) {
		byte[] body = new JSONObject().put("type", type).put("message", message).toString().getBytes(StandardCharsets.UTF_8);
		DefaultFullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
				Unpooled.wrappedBuffer(body));
		response.headers().set(HttpHeaderNames.CONTENT_LENGTH, body.length);
		new EmbeddedChannel(new ClientHandler()).writeInbound(response);
	}

	private static Map<String, List<String>> form(FullHttpRequest request) {
		return new QueryStringDecoder(request.content().toString(StandardCharsets.UTF_8), false).parameters();
	}
}
