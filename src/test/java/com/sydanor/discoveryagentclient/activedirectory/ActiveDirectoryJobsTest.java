package com.sydanor.discoveryagentclient.activedirectory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydanor.discoveryagentclient.Client;
import com.sydanor.discoveryagentclient.ClientHome;
import com.sydanor.discoveryagentclient.CryptoFacade.EncryptionUtils;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.ad.AdServer;

/** The AD jobs EM sends, run as ClientHandler runs them, against the AD stand-in on 389 and 3268. */
class ActiveDirectoryJobsTest {

	private static final String HOST = "127.0.0.1";
	private static final String SVC = "svc-discovery";
	private static final String SVC_PW = "Svc#2026";
	private static final File ADC = new File(ClientHome.getDCTHome(), "ADC.json");
	private static AdServer ad;
	private EmChannel em;

	@BeforeAll
	static void startDomainController() throws Exception {
		ad = AdServer.start(AdServer.DEFAULT_LDIF, 3, 389, 3268); // 3 entries a page: the 4 persons take 2 pages
	}

	@AfterAll
	static void stopDomainController() {
		ad.close();
	}

	@BeforeEach
	void connectEm() throws Exception {
		Files.deleteIfExists(ADC.toPath());
		em = new EmChannel();
	}

	@AfterEach
	void disconnectEm() {
		em.close();
	}

	private static JSONObject adJson(int id, String bindDN, String bindPassword) {
		return new JSONObject().put("id", id).put("host", HOST).put("domain", "corp.example")
				.put("baseDN", "DC=corp,DC=example").put("authenticationMethod", "simple").put("bindDN", bindDN)
				.put("bindPassword", bindPassword).put("searchAttribute", "sAMAccountName");
	}

	private static ADConfig adConfig(String bindDN, String bindPassword) {
		ADConfig config = new ADConfig();
		config.setHost(HOST);
		config.setDomain("corp.example");
		config.setBaseDn("DC=corp,DC=example");
		config.setBindDn(bindDN);
		config.setBindPassword(bindPassword);
		config.setAuthenticationMethod("simple");
		config.setSearchAttribute("sAMAccountName");
		return config;
	}

	private JSONObject runCredentialJob(String action, JSONObject extra) throws InterruptedException {
		new ActiveDirectoryCredentialThread(EmChannel.probe(action, extra), action).run();
		return em.probeResponse();
	}

	@Test
	void attributeListGivesTheUsersAttributeNamesOrTheLdapError() {
		// ClientHandler.getAttributeList: authenticateConnection with EM's password, then getAttributeKeys
		assertEquals("true", ActiveDirectoryUtils.authenticateConnection(adConfig(SVC, SVC_PW)));
		List<Object> names = new JSONObject(ActiveDirectoryUtils.getAttributeKeys(HOST, "corp.example",
				"DC=corp,DC=example", SVC, SVC_PW)).getJSONArray("attributes").toList();
		assertTrue(names.containsAll(List.of("sAMAccountName", "mail", "userAccountControl", "primaryGroupID", "givenName")),
				names::toString);
		assertFalse(names.contains("unicodePwd"));

		String wrong = ActiveDirectoryUtils.authenticateConnection(adConfig(SVC, "Wrong#1"));
		assertTrue(wrong.contains("LDAP: error code 49") && wrong.contains("AcceptSecurityContext error, data 52e"), wrong);
		assertEquals("Wrong credential", ActiveDirectoryUtils.getProperErrorMsg(wrong));
		assertEquals("", ActiveDirectoryUtils.getAttributeKeys(HOST, "corp.example", "DC=corp,DC=example", SVC, "Wrong#1"));
	}

	@Test
	void bindPasswordEncryptedWithTheClientKeyIsDecryptedForTheBind() throws Exception {
		String encrypted = EncryptionUtils.encryptAES(SVC_PW);
		assertTrue(ActiveDirectoryUtils.getAttributeKeys(HOST, "corp.example", "DC=corp,DC=example", SVC, encrypted)
				.contains("sAMAccountName"));
	}

	@Test
	void credentialIsSavedEncryptedAuthenticatesAndIsDeleted() throws Exception {
		JSONObject saved = runCredentialJob("SAVE_AD_CREDENTIAL",
				new JSONObject().put("userName", SVC).put("password", SVC_PW).put("adConfigId", 7));
		assertTrue(saved.getBoolean("status"), saved::toString);
		JSONObject stored = new JSONObject(Files.readString(ADC.toPath())).getJSONObject("7");
		assertNotEquals(SVC_PW, stored.getString("password"));
		assertEquals(SVC_PW, EncryptionUtils.decryptAES(stored.getString("password")));

		JSONObject fromApplication = adJson(7, "", "").put("credentialFrom", "application");
		JSONObject connection = runCredentialJob("AUTHENTICATE_AD_CONNECTION", fromApplication);
		assertTrue(connection.getBoolean("status"), connection::toString);
		assertEquals("AUTHENTICATE_AD_CONNECTION", connection.getString("requestId"));

		JSONObject user = runCredentialJob("AUTHENTICATE_AD_USER", adJson(7, "alice@corp.example", "Alice#2026")
				.put("searchAttribute", "userPrincipalName").put("First Name", "givenName").put("Last Name", "sn")
				.put("E-mail", "mail").put("Phone", "telephoneNumber").put("Address", "streetAddress"));
		assertTrue(user.getBoolean("status"), user::toString);
		JSONObject fields = new JSONObject(user.getString("response"));
		assertEquals("Alice", fields.getString("firstName"));
		assertEquals("alice@corp.example", fields.getString("email"));
		assertEquals("1 Main Street", fields.getString("address"));
		assertEquals("", fields.getString("displayName"));

		JSONObject deleted = runCredentialJob("DELETE_AD_CONFIG_CREDENTIAL_ASSOCIATION", adJson(7, "", ""));
		assertTrue(deleted.getBoolean("status"));
		assertFalse(new JSONObject(Files.readString(ADC.toPath())).has("7"));
		JSONObject afterDelete = runCredentialJob("AUTHENTICATE_AD_CONNECTION", fromApplication);
		assertFalse(afterDelete.getBoolean("status"));
		assertEquals("Credential could not found", afterDelete.getString("response"));
	}

	@Test
	void authenticationFailuresReachEmWithTheirReason() throws Exception {
		JSONObject wrong = runCredentialJob("AUTHENTICATE_AD_CONNECTION",
				adJson(7, SVC, "Wrong#1").put("credentialFrom", "em"));
		assertEquals("INVALID_CREDENTIAL", wrong.getString("errorCode"));
		assertEquals("Wrong credential", wrong.getString("response"));
		JSONObject unknownDomain = runCredentialJob("AUTHENTICATE_AD_CONNECTION",
				adJson(7, SVC, SVC_PW).put("domain", "other.example").put("credentialFrom", "em"));
		assertEquals("Wrong credential", unknownDomain.getString("response"));

		runCredentialJob("SAVE_AD_CREDENTIAL", new JSONObject().put("userName", SVC).put("password", SVC_PW).put("adConfigId", 7));
		JSONObject badPassword = runCredentialJob("AUTHENTICATE_AD_USER",
				adJson(7, "bob@corp.example", "Wrong#1").put("searchAttribute", "userPrincipalName"));
		assertEquals("Could not be authenticated", badPassword.getString("response"));
		JSONObject unknown = runCredentialJob("AUTHENTICATE_AD_USER",
				adJson(7, "zoe@corp.example", "Zoe#2026").put("searchAttribute", "userPrincipalName"));
		assertEquals("AD User not found in AD Server", unknown.getString("response"));
	}

	private static JSONObject importRequest(JSONObject adConfig) {
		JSONObject properties = new JSONObject().put("firstName", "givenName").put("lastName", "sn").put("email", "mail")
				.put("displayName", "displayName").put("designation", "title").put("departments", "department")
				.put("groups", "memberOf");
		return new JSONObject().put("ADConfig", adConfig.put("loggedUserId", "u-1").put("scheduleId", "sch-1"))
				.put("Properties", properties).put("isActive", "true").put("reflectAccountStatus", "true")
				.put("mailPermission", "false");
	}

	private record Import(Map<String, JSONObject> users, List<Integer> pageSizes, Map<String, String> finish) {
	}

	/** Runs /getAllADUsers as ClientHandler does, answering each page as EM, up to the finish acknowledgement. */
	private Import importUsers(JSONObject request) throws Exception {
		Thread job = new ActiveDirectoryFetchUserThread(EmChannel.probe("import", request));
		job.start();
		Map<String, JSONObject> users = new TreeMap<>();
		List<Integer> pageSizes = new ArrayList<>();
		Map<String, String> sent = em.next();
		for (; sent.get("path").equals("/sendAdUsersToEm"); sent = em.next()) {
			assertEquals("7", sent.get("adConfigId"));
			assertEquals("sch-1", sent.get("scheduleId"));
			JSONArray page = new JSONArray(sent.get("users"));
			pageSizes.add(page.length());
			page.forEach(user -> users.put(((JSONObject) user).getString("sAMAccountName"), (JSONObject) user));
			// EM's acknowledgement, as ClientHandler.sendAdUsersToEm hands it over
			BlockingQueue<String> reply = Client.getAdUsersAddingToEMQueue().get(sent.get("requestId"));
			assertNotNull(reply, "page sent before its reply queue exists");
			reply.add("Users added");
		}
		assertEquals("/sendADFinishAcknowledgement", sent.get("path"));
		assertEquals("7", sent.get("adConfigId"));
		job.join(5000);
		assertFalse(job.isAlive());
		return new Import(users, pageSizes, sent);
	}

	@Test
	void allUsersArriveInPagesWithMappedFieldsPrimaryGroupAndStatus() throws Exception {
		Import all = importUsers(importRequest(adJson(7, SVC, SVC_PW).put("credentialFrom", "em")));
		assertEquals("Imported successfully", all.finish().get("description"));
		assertEquals(List.of(3, 1), all.pageSizes());
		assertEquals(Set.of("alice", "bob", "carol", SVC), all.users().keySet());
		JSONObject alice = all.users().get("alice");
		assertEquals("Alice", alice.getJSONArray("firstName").getString(0));
		assertEquals("Engineer", alice.getJSONArray("designation").getString(0));
		assertEquals("CN=Engineering,CN=Users,DC=corp,DC=example", alice.getJSONArray("groups").getString(0));
		assertEquals("Engineering", alice.getString("primaryGroup"));
		assertEquals("ENABLED", alice.getString("accountStatus"));
		JSONObject bob = all.users().get("bob");
		assertEquals("Domain Users", bob.getString("primaryGroup"));
		assertEquals("DISABLED", bob.getString("accountStatus"));
		assertEquals("", all.users().get("carol").get("displayName"));
	}

	@Test
	void timestampVariantsImportOnlyTheUsersCreatedOrModifiedSince() throws Exception {
		long since = Instant.parse("2025-01-01T00:00:00Z").toEpochMilli();
		JSONObject created = adJson(7, SVC, SVC_PW).put("credentialFrom", "em").put("createTimeStamp", since);
		assertEquals(Set.of("bob"), importUsers(importRequest(created)).users().keySet());
		JSONObject modified = adJson(7, SVC, SVC_PW).put("credentialFrom", "em").put("modifyTimeStamp", since);
		assertEquals(Set.of("alice", "bob"), importUsers(importRequest(modified)).users().keySet());
		JSONObject modifiedOnly = adJson(7, SVC, SVC_PW).put("credentialFrom", "em").put("modifyOnlyTimeStamp", since);
		assertEquals(Set.of("alice"), importUsers(importRequest(modifiedOnly)).users().keySet());
	}

	@Test
	void importThatCannotBindTellsEmWhy() throws Exception {
		String noCredential = "Credential could not found, please test AD configuration from AD Configuration page.";
		Import none = importUsers(importRequest(adJson(7, "", "").put("credentialFrom", "application")));
		assertEquals(noCredential, none.finish().get("description"));
		assertTrue(none.pageSizes().isEmpty());
		runCredentialJob("SAVE_AD_CREDENTIAL", new JSONObject().put("userName", SVC).put("password", SVC_PW).put("adConfigId", 8));
		assertEquals(noCredential,
				importUsers(importRequest(adJson(7, "", "").put("credentialFrom", "application"))).finish().get("description"));
		Import wrong = importUsers(importRequest(adJson(7, SVC, "Wrong#1").put("credentialFrom", "em")));
		assertEquals("Wrong credential", wrong.finish().get("description"));
	}

	@Test
	void valuesByAttributeForTheSearchFilter() {
		// ClientHandler.getAdValueByAttribute: authenticateConnection, then getADValueByAttribute
		ADConfig config = adConfig(SVC, SVC_PW);
		assertEquals("true", ActiveDirectoryUtils.authenticateConnection(config));
		JSONArray alice = ActiveDirectoryUtils.getADValueByAttribute(config, new JSONObject()
				.put("attributes", new JSONArray(List.of("mail", "title", "pager"))).put("searchFilter", "(sAMAccountName=alice)"));
		assertEquals(List.of("mail: alice@corp.example", "title: Engineer"), alice.toList());
		JSONArray finance = ActiveDirectoryUtils.getADValueByAttribute(config, new JSONObject()
				.put("attributes", new JSONArray(List.of("mail"))).put("searchFilter", "(objectCategory=person)(department=Finance)"));
		assertEquals(List.of("mail: bob@corp.example"), finance.toList());
	}
}
