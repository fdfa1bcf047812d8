package com.sydanor.discoveryagentclient.activedirectory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydanor.discoveryagentclient.ClientHome;
import com.sydanor.discoveryagentclient.CryptoFacade.EncryptionUtils;
import com.sydanor.discoveryagentclient.EmChannel;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.LDAPConnection;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.ad.AdServer;

/** The AD messages EM sends, handed to ClientHandler, against the AD stand-in on 389 and 3268; answers read at EM. */
class ActiveDirectoryJobsTest {

	private static final String HOST = "127.0.0.1";
	private static final String SVC = "svc-discovery";
	private static final String SVC_PW = "Svc#2026";
	private static final File ADC = new File(ClientHome.getDCTHome(), "ADC.json");
	private static AdServer ad;
	private EmChannel em;

	/**
	 * One directory serves the whole class, so a test that adds entries must delete them again, or
	 * the users and page sizes asserted elsewhere change.
	 */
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
		// Each test starts with no stored AD credential, so the delete and "Credential could not
		// found" cases never see a file left by an earlier test.
		Files.deleteIfExists(ADC.toPath());
		em = new EmChannel();
	}

	@AfterEach
	void disconnectEm() {
		em.close();
	}

	/**
	 * An empty bindDN and password go with credentialFrom "application", where the credential
	 * stored for the id is used instead.
	 */
	private static JSONObject adJson(int id, String bindDN, String bindPassword) {
		return new JSONObject().put("id", id).put("host", HOST).put("domain", "corp.example")
				.put("baseDN", "DC=corp,DC=example").put("authenticationMethod", "simple").put("bindDN", bindDN)
				.put("bindPassword", bindPassword).put("searchAttribute", "sAMAccountName");
	}

	/** EM's message of the given type with the configuration, and the probe response EM gets back. */
	private JSONObject job(String type, JSONObject extra) throws InterruptedException {
		// The request type doubles as requestId, which the answer echoes back.
		em.push(type, probe(type, extra));
		return em.probeResponse(30);
	}

	/** a probe-shaped AD/LDAP command as EM sends it: the configuration as extraParameters */
	static String probe(String requestId, JSONObject extra) {
		// extraParameters holds the configuration as a JSON string, not as a nested object.
		return new JSONObject().put("probeId", "p-" + requestId).put("requestId", requestId)
				.put("parameters", new JSONObject().put("extraParameters", extra.toString())).toString();
	}

	/**
	 * EM's answer to a page of imported users (type /sendAdUsersToEm or /sendLDAPUsersToEm); the import waits 10 s
	 * for it, so the next request coming within 5 s shows it reached the import.
	 */
	static EmChannel.Sent acknowledgePage(EmChannel em, String type, String requestId) throws InterruptedException {
		em.push(type, new JSONObject().put("requestId", requestId).put("response", "Users added").put("status", true).toString());
		return em.next(5);
	}

	/**
	 * Connections the directory servers of these tests (in this JVM) still hold on the ports, once those the client
	 * closed are gone (up to 2 s): UnboundID serves each on a thread named "... to 127.0.0.1:port".
	 */
	static long openConnections(int... ports) throws InterruptedException {
		long open = 0;
		// Up to 20 checks 100 ms apart, 2 s in all; break leaves before the sleep, so a count of 0
		// returns at once.
		for (int tries = 0; tries < 20; tries++, Thread.sleep(100)) {
			// Counted from the names of live threads, so any other directory server of this JVM on
			// the same ports counts as well.
			open = Thread.getAllStackTraces().keySet().stream()
					.filter(t -> Arrays.stream(ports).anyMatch(port -> t.getName().endsWith(" to 127.0.0.1:" + port))).count();
			if (open == 0) {
				break;
			}
		}
		// The last count, not 0, if connections outlive the 2 s.
		return open;
	}

	@Test
	void attributeListGivesTheUsersAttributeNamesOrTheLdapError() throws Exception {
		JSONObject good = new JSONObject(job("/getAttributeList", adJson(7, SVC, SVC_PW)).getString("response"));
		assertEquals("true", good.getString("status"));
		// attributes is one string of names; in brackets it parses as a JSON array.
		List<Object> names = new JSONArray("[" + good.getString("attributes") + "]").toList();
		assertTrue(names.containsAll(List.of("sAMAccountName", "mail", "userAccountControl", "primaryGroupID", "givenName")),
				names::toString);
		assertFalse(names.contains("unicodePwd"));

		// A failed bind still gets an answer: the LDAP error text in status and an empty attribute
		// list.
		JSONObject wrong = new JSONObject(job("/getAttributeList", adJson(7, SVC, "Wrong#1")).getString("response"));
		String error = wrong.getString("status");
		assertTrue(error.contains("LDAP: error code 49") && error.contains("AcceptSecurityContext error, data 52e"), error);
		assertEquals("", wrong.getString("attributes"));
	}

	@Test
	void credentialIsSavedEncryptedAuthenticatesAndIsDeleted() throws Exception {
		JSONObject saved = job("/saveADCredential",
				new JSONObject().put("userName", SVC).put("password", SVC_PW).put("adConfigId", 7));
		assertTrue(saved.getBoolean("status"), saved::toString);
		JSONObject stored = new JSONObject(Files.readString(ADC.toPath())).getJSONObject("7");
		assertNotEquals(SVC_PW, stored.getString("password"));
		assertEquals(SVC_PW, EncryptionUtils.decryptAES(stored.getString("password")));

		// With credentialFrom "application" the empty bindDN and password are not used; the
		// credential saved for id 7 is.
		JSONObject fromApplication = adJson(7, "", "").put("credentialFrom", "application");
		JSONObject connection = job("/authenticateADConnection", fromApplication);
		assertTrue(connection.getBoolean("status"), connection::toString);
		assertEquals("/authenticateADConnection", connection.getString("requestId"));

		JSONObject user = job("/authenticateADUser", adJson(7, "alice@corp.example", "Alice#2026")
				.put("searchAttribute", "userPrincipalName").put("First Name", "givenName").put("Last Name", "sn")
				.put("E-mail", "mail").put("Phone", "telephoneNumber").put("Address", "streetAddress"));
		assertTrue(user.getBoolean("status"), user::toString);
		JSONObject fields = new JSONObject(user.getString("response"));
		assertEquals("Alice", fields.getString("firstName"));
		assertEquals("alice@corp.example", fields.getString("email"));
		assertEquals("1 Main Street", fields.getString("address"));
		// A mapped field the user has no value for still comes back, as an empty string.
		assertEquals("", fields.getString("displayName"));

		// Deleting removes id 7 from ADC.json, so authenticating from the application fails
		// afterwards.
		JSONObject deleted = job("/deleteADConfigCredAssociation", adJson(7, "", ""));
		assertTrue(deleted.getBoolean("status"));
		assertFalse(new JSONObject(Files.readString(ADC.toPath())).has("7"));
		JSONObject afterDelete = job("/authenticateADConnection", fromApplication);
		assertFalse(afterDelete.getBoolean("status"));
		// The text is matched exactly as the client sends it.
		assertEquals("Credential could not found", afterDelete.getString("response"));
	}

	@Test
	void authenticationFailuresReachEmWithTheirReason() throws Exception {
		// With credentialFrom "em" the request's own bindDN and password are used, not ADC.json.
		JSONObject wrong = job("/authenticateADConnection",
				adJson(7, SVC, "Wrong#1").put("credentialFrom", "em"));
		assertEquals("INVALID_CREDENTIAL", wrong.getString("errorCode"));
		assertEquals("Wrong credential", wrong.getString("response"));
		// A domain the directory does not know is also reported as a wrong credential, not as an
		// error of its own.
		JSONObject unknownDomain = job("/authenticateADConnection",
				adJson(7, SVC, SVC_PW).put("domain", "other.example").put("credentialFrom", "em"));
		assertEquals("Wrong credential", unknownDomain.getString("response"));

		// Looking up a user needs the credential stored for id 7, so it is saved first.
		job("/saveADCredential", new JSONObject().put("userName", SVC).put("password", SVC_PW).put("adConfigId", 7));
		JSONObject badPassword = job("/authenticateADUser",
				adJson(7, "bob@corp.example", "Wrong#1").put("searchAttribute", "userPrincipalName"));
		assertEquals("Could not be authenticated", badPassword.getString("response"));
		// A user absent from the directory gets a different answer from a known user with a wrong
		// password.
		JSONObject unknown = job("/authenticateADUser",
				adJson(7, "zoe@corp.example", "Zoe#2026").put("searchAttribute", "userPrincipalName"));
		assertEquals("AD User not found in AD Server", unknown.getString("response"));
	}

	@Test
	void deleteWithoutStoredCredentialsAnswersAndSavesAtOnceAreAllKept() throws Exception {
		assertTrue(job("/deleteADConfigCredAssociation", adJson(7, "", "")).getBoolean("status")); // no ADC.json yet
		// All ten saves are pushed before any answer is read, so they run at once; ADC.json must
		// end up with all ten ids, none lost to another save's write.
		for (int id = 1; id <= 10; id++) {
			em.push("/saveADCredential", probe("save" + id,
					new JSONObject().put("userName", SVC).put("password", SVC_PW).put("adConfigId", id)));
		}
		for (int id = 1; id <= 10; id++) {
			// Answers are not matched to ids; each only has to report success.
			assertTrue(em.probeResponse(30).getBoolean("status"));
		}
		assertEquals(10, new JSONObject(Files.readString(ADC.toPath())).length());
	}

	@Test
	void checksAndLookupsCloseTheirConnections() throws Exception {
		job("/getAttributeList", adJson(7, SVC, SVC_PW));
		values(List.of("mail"), "(sAMAccountName=alice)");
		job("/saveADCredential", new JSONObject().put("userName", SVC).put("password", SVC_PW).put("adConfigId", 7));
		job("/authenticateADUser", adJson(7, "alice@corp.example", "Alice#2026").put("searchAttribute", "userPrincipalName"));
		// Both ports the server listens on must be free of client connections.
		assertEquals(0, openConnections(389, 3268));
	}

	private static JSONObject importRequest(JSONObject adConfig) {
		JSONObject properties = new JSONObject().put("firstName", "givenName").put("lastName", "sn").put("email", "mail")
				.put("displayName", "displayName").put("designation", "title").put("departments", "department")
				.put("groups", "memberOf");
		// loggedUserId and scheduleId go inside ADConfig; the flags are strings, not booleans.
		return new JSONObject().put("ADConfig", adConfig.put("loggedUserId", "u-1").put("scheduleId", "sch-1"))
				.put("Properties", properties).put("isActive", "true").put("reflectAccountStatus", "true")
				.put("mailPermission", "false");
	}

	private record Import(Map<String, JSONObject> users, List<Integer> pageSizes, EmChannel.Sent finish) {
	}

	/** EM's /getAllADUsers, each page answered by EM's /sendAdUsersToEm, up to the finish acknowledgement. */
	private Import importUsers(JSONObject request) throws Exception {
		em.push("/getAllADUsers", probe("import", request));
		Map<String, JSONObject> users = new TreeMap<>();
		List<Integer> pageSizes = new ArrayList<>();
		// The first message is a page or, when nothing can be imported, the finish acknowledgement
		// straight away.
		EmChannel.Sent sent = em.next(30);
		while (sent.path().equals("/sendAdUsersToEm")) {
			// Ids come back as strings although 7 was sent as a number.
			assertEquals("7", sent.get("adConfigId"));
			assertEquals("sch-1", sent.get("scheduleId"));
			JSONArray page = new JSONArray(sent.get("users"));
			pageSizes.add(page.length());
			page.forEach(user -> users.put(((JSONObject) user).getString("sAMAccountName"), (JSONObject) user));
			// The next page, or the finish, comes only after this answer.
			sent = acknowledgePage(em, "/sendAdUsersToEm", sent.get("requestId"));
		}
		assertEquals("/sendADFinishAcknowledgement", sent.path());
		assertEquals("7", sent.get("adConfigId"));
		return new Import(users, pageSizes, sent);
	}

	@Test
	void allUsersArriveInPagesWithMappedFieldsPrimaryGroupAndStatus() throws Exception {
		Import all = importUsers(importRequest(adJson(7, SVC, SVC_PW).put("credentialFrom", "em")));
		assertEquals("Imported successfully", all.finish().get("description"));
		assertEquals(List.of(3, 1), all.pageSizes());
		// The service account is a person entry too, which makes four users.
		assertEquals(Set.of("alice", "bob", "carol", SVC), all.users().keySet());
		JSONObject alice = all.users().get("alice");
		// Mapped fields are arrays, since an attribute can hold several values; primaryGroup and
		// accountStatus are plain strings.
		assertEquals("Alice", alice.getJSONArray("firstName").getString(0));
		assertEquals("Engineer", alice.getJSONArray("designation").getString(0));
		assertEquals("CN=Engineering,CN=Users,DC=corp,DC=example", alice.getJSONArray("groups").getString(0));
		// primaryGroup is the group's name, not its DN.
		assertEquals("Engineering", alice.getString("primaryGroup"));
		assertEquals("ENABLED", alice.getString("accountStatus"));
		JSONObject bob = all.users().get("bob");
		assertEquals("Domain Users", bob.getString("primaryGroup"));
		assertEquals("DISABLED", bob.getString("accountStatus"));
		// A mapped attribute the entry lacks comes as an empty string, not an empty array.
		assertEquals("", all.users().get("carol").get("displayName"));
	}

	@Test
	void disabledAccountWithAnotherFlagIsDisabled() throws Exception {
		String dave = "CN=Dave,CN=Users,DC=corp,DC=example";
		try (LDAPConnection directory = new LDAPConnection(HOST, 389, SVC + "@corp.example", SVC_PW)) {
			directory.add(dave, new Attribute("objectClass", "user"), new Attribute("sAMAccountName", "dave"),
					new Attribute("objectCategory", "CN=Person,CN=Schema,CN=Configuration,DC=corp,DC=example"),
					new Attribute("userAccountControl", "524802")); // disabled, trusted for delegation
			try {
				Import all = importUsers(importRequest(adJson(7, SVC, SVC_PW).put("credentialFrom", "em")));
				assertEquals("DISABLED", all.users().get("dave").getString("accountStatus"));
			} finally {
				// Deleted in finally so the other tests keep four users and pages of 3 and 1.
				directory.delete(dave);
			}
		}
	}

	@Test
	void importWithAPageEmNeverAnsweredIsNoSuccess() throws Exception {
		long since = Instant.parse("2025-01-01T00:00:00Z").toEpochMilli();
		// Only one user was created since this instant, so one page comes; it is left unanswered.
		JSONObject created = adJson(7, SVC, SVC_PW).put("credentialFrom", "em").put("createTimeStamp", since);
		em.push("/getAllADUsers", probe("import", importRequest(created)));
		assertEquals("/sendAdUsersToEm", em.next(30).path()); // bob's page, left unanswered: the import waits 10 s
		// 15 s covers the import's 10 s wait for the unanswered page.
		EmChannel.Sent finish = em.next(15);
		assertEquals("/sendADFinishAcknowledgement", finish.path());
		// Only that it is not success is checked, not the exact text.
		assertNotEquals("Imported successfully", finish.get("description"));
	}

	@Test
	void timestampVariantsImportOnlyTheUsersCreatedOrModifiedSince() throws Exception {
		// One instant gives a different set for each key: one user for created, two for modified,
		// and the other of those two for modify-only.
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
		// Matched exactly, as the client sends it.
		String noCredential = "Credential could not found, please test AD configuration from AD Configuration page.";
		Import none = importUsers(importRequest(adJson(7, "", "").put("credentialFrom", "application")));
		assertEquals(noCredential, none.finish().get("description"));
		// No page is sent when the import cannot bind.
		assertTrue(none.pageSizes().isEmpty());
		// A credential saved for id 8 does not serve config 7.
		job("/saveADCredential", new JSONObject().put("userName", SVC).put("password", SVC_PW).put("adConfigId", 8));
		assertEquals(noCredential,
				importUsers(importRequest(adJson(7, "", "").put("credentialFrom", "application"))).finish().get("description"));
		Import wrong = importUsers(importRequest(adJson(7, SVC, "Wrong#1").put("credentialFrom", "em")));
		assertEquals("Wrong credential", wrong.finish().get("description"));
	}

	/** EM's /getADValueByAttribute: the values of the attributes asked for, of the entries the filter finds. */
	private List<Object> values(List<String> attributes, String searchFilter) throws InterruptedException {
		JSONObject request = new JSONObject().put("ADConfig", adJson(7, SVC, SVC_PW))
				.put("searchAttribute", new JSONObject().put("attributes", new JSONArray(attributes)).put("searchFilter", searchFilter));
		// response holds a JSON string, and result within it is a JSON array as a string in turn.
		JSONObject reply = new JSONObject(job("/getADValueByAttribute", request).getString("response"));
		assertEquals("true", reply.getString("status"));
		return new JSONArray(reply.getString("result")).toList();
	}

	@Test
	void valuesByAttributeForTheSearchFilter() throws Exception {
		// Each value comes as "name: value"; an attribute the entry lacks (pager) is left out, not
		// sent empty.
		assertEquals(List.of("mail: alice@corp.example", "title: Engineer"),
				values(List.of("mail", "title", "pager"), "(sAMAccountName=alice)"));
		// The filter is passed as given, without an outer (&...); only the Finance entry is
		// returned.
		assertEquals(List.of("mail: bob@corp.example"), values(List.of("mail"), "(objectCategory=person)(department=Finance)"));
	}
}
