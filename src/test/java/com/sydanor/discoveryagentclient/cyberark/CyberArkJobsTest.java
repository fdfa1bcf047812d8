package com.sydanor.discoveryagentclient.cyberark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsServer;
import com.sydanor.discoveryagentclient.Client;
import com.sydanor.discoveryagentclient.ClientConstants.CredentialTypes;
import com.sydanor.discoveryagentclient.ClientHome;
import com.sydanor.discoveryagentclient.ClientUtils;
import com.sydanor.discoveryagentclient.Credential;
import com.sydanor.discoveryagentclient.CredentialUtils;
import com.sydanor.discoveryagentclient.EmChannel;
import com.sydanor.discoveryagentclient.probes.ProbeService;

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
	private EmChannel em;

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
		em = new EmChannel();
		// Stored credentials, vault settings in memory and in cyberark.json, and the vault
		// accounts that worked are all static, so each is emptied before every test.
		CredentialUtils.deleteAllCredentials();
		CredentialUtils.flushAssociatedCredentials(List.of(), true);
		CyberArkUtils.allCyberArkCredentials.clear();
		Files.deleteIfExists(Path.of(CyberArkUtils.getCyberArkCredentialsFilePath()));
		CyberArkUtils.clearWorkingCyberArkMaps();
	}

	@AfterEach
	void noEm() {
		em.close();
		// The switches are static; reset so one test's settings do not decide the order in the
		// next.
		CyberArkUtils.SHOULD_CYBERARK_CREDENTIAL_CHECK = false;
		CyberArkUtils.CYBERARK_CREDENTIAL_CHECK_AT_START = false;
	}

	@Test
	void aValidSessionAsksEmForTheSwitchesWhichSetWhenTheVaultIsAsked() throws Exception {
		CredentialUtils.addOrUpdateCyberArkCredential(settings(VAULT_ID, "*"));
		CyberArkUtils.allCyberArkCredentials.clear(); // a restart: the vault settings are in cyberark.json only
		ClientUtils.saveSessionId("sess-1");
		// The heartbeat and the validated flag are undone even if the push throws.
		try {
			em.push("/validateSession", "Valid Session - lab");
		} finally {
			Client.stopHeartbeat();
			Client.setAuthORSessionValidated(false);
		}
		Map<String, String> asked = new HashMap<>();
		// Keyed by path: a second request to the same path would overwrite the first.
		em.sentSoFar().forEach(sent -> asked.put(sent.path(), sent.get("sessionid")));
		assertEquals("sess-1", asked.get("/getAllCyberarkCredentials"));
		assertEquals("sess-1", asked.get("/getCyberArkAttributes"));
		// Session validation loaded the vault settings back from cyberark.json.
		assertEquals(1, CyberArkUtils.allCyberArkCredentials.size());

		// The switches come from EM's answer to /getAllCyberarkCredentials, not from the session
		// validation.
		em.push("/getAllCyberarkCredentials", new JSONObject().put("shouldCyberarkCredentialCheck", true)
				.put("cyberarkCredentialCheckAtStart", false).toString());
		assertTrue(CyberArkUtils.SHOULD_CYBERARK_CREDENTIAL_CHECK);
		assertFalse(CyberArkUtils.CYBERARK_CREDENTIAL_CHECK_AT_START);
		em.push("/getAllCyberarkCredentials", new JSONObject().put("shouldCyberarkCredentialCheck", true)
				.put("cyberarkCredentialCheckAtStart", true).toString());
		assertTrue(CyberArkUtils.CYBERARK_CREDENTIAL_CHECK_AT_START);
	}

	@Test
	void getCyberArkAttributesKeepsTheVaultFieldsEmOffers() throws Exception {
		String fields = new JSONArray(List.of("Address", "Object", "UserName")).toString();
		em.push("/getCyberArkAttributes", fields);
		// Kept as the JSON text EM sent, not parsed.
		assertEquals(fields, CyberArkUtils.cyberArkParametersForDropdown);
	}

	@Test
	void addOrUpdateCyberarkCredentialKeepsTheVaultSettingsAcrossARestart() throws Exception {
		// "7.0" and "7" name the same vault settings, so the last push replaces the first and two
		// entries remain.
		em.push("/addOrUpdateCyberarkCredential", emSettings("7.0", "*").toString());
		em.push("/addOrUpdateCyberarkCredential", emSettings("8", "*").toString());
		em.push("/addOrUpdateCyberarkCredential", emSettings("7", "127.0.0.1").toString());
		assertEquals(2, CyberArkUtils.allCyberArkCredentials.size());

		// Reloaded from cyberark.json to show the replacement was written, not only held in
		// memory.
		CyberArkUtils.allCyberArkCredentials.clear();
		CredentialUtils.loadCyberArkCredentialsFromFile();
		CyberArkCredential seven = CyberArkUtils.getCyberArkCredential("7");
		assertEquals(2, CyberArkUtils.allCyberArkCredentials.size());
		assertEquals("127.0.0.1", seven.getValue());
		// EM's platform and cyberarkMap come back as platformType and cyberArkSideMap.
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

		// An update of the vault credential keeps both vault settings; a delete drops those of its
		// id, in memory and in the file.
		em.push("/updateCredentials", credentialObject);
		assertEquals(2, CyberArkUtils.allCyberArkCredentials.size());
		em.push("/deleteCredentials", credentialObject);
		assertNull(CyberArkUtils.getCyberArkCredential(VAULT_ID));
		assertNull(CredentialUtils.getCredential(VAULT_ID));

		CredentialUtils.loadCyberArkCredentialsFromFile();
		// Ids load back as numbers.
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
		// Exactly one vault request was made for the unknown host, with the safe and the host
		// address as its query.
		assertEquals(List.of("AppID=Sydanor&safe=UnixServers&Address=127.0.0.2 -> 404"), AimWebService.SERVED);
	}

	@Test
	void vaultSettingsWithoutASafeStillServeTheScan() throws Exception {
		vaultAt(true);
		JSONObject settings = emSettings(VAULT_ID, "*");
		settings.remove("safe"); // optional: the vault is asked without it
		em.push("/addOrUpdateCyberarkCredential", settings.toString());
		assertScan("127.0.0.1", "sydvault");
	}

	@Test
	void theVaultIsAskedLastWhenTheSwitchesSaySo() throws Exception {
		vaultAt(false);
		CredentialUtils.addCredential(ssh("1", "sydtest", "Sydtest#2026"));
		// Asked last, the vault is not needed when a stored credential works.
		assertScan("127.0.0.1", "sydtest");

		CredentialUtils.deleteAllCredentials();
		CredentialUtils.addCredential(vaultCredential());
		CredentialUtils.addCredential(ssh("2", "sydtest", "wrong"));
		CredentialUtils.flushAssociatedCredentials(List.of(), true);
		// With only a wrong stored credential, the vault account is used.
		assertScan("127.0.0.1", "sydvault");

		// With the vault switch off, the wrong stored credential is all that is left.
		CyberArkUtils.SHOULD_CYBERARK_CREDENTIAL_CHECK = false;
		CredentialUtils.flushAssociatedCredentials(List.of(), true);
		assertFalse(scan("127.0.0.1").getBoolean("status"));
	}

	@Test
	void clearWorkingCyberarkMapForgetsTheVaultAccountsThatWorked() throws Exception {
		vaultAt(true);
		assertScan("127.0.0.1", "sydvault");
		// The account that worked is kept by host and platform, here "unix".
		Credential working = CyberArkUtils.synchronisedCyberArkMethod("get", "127.0.0.1", "unix", null);
		assertEquals("Operating System-UnixSSH-127.0.0.1-sydvault", working.getName());

		em.push("/clearWorkingCyberarkMap", "");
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
		// An account that logs in without privilege is not kept as the host's working account.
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
		// EM names these fields platform and cyberarkMap; settings() has the names ClientHandler
		// hands on.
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
		// Both switches are static and are reset after each test.
		CyberArkUtils.SHOULD_CYBERARK_CREDENTIAL_CHECK = true;
		CyberArkUtils.CYBERARK_CREDENTIAL_CHECK_AT_START = atStart;
	}

	private void assertScan(String host, String user) throws InterruptedException {
		JSONObject response = scan(host);
		assertTrue(response.getBoolean("status"), response.toString());
		assertTrue(response.getString("response").contains(user), response.toString());
	}

	/** runs an SSH probe "whoami" on the host as EM sends it, and returns the probe response EM receives */
	private JSONObject scan(String host) throws InterruptedException {
		// timeOutInSecs 30 matches the 30 s wait for the response.
		JSONObject probe = EmChannel.probe("scan-" + host, "SSH", "host", host, "command", "whoami").put("timeOutInSecs", 30);
		// Run on the test thread rather than on a new one.
		new ProbeService(EmChannel.asProbe(probe)).run(); // what the thread ClientHandler starts for /probe runs
		return em.probeResponse(30);
	}
}
