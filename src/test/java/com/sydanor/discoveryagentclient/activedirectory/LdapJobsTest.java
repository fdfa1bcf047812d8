package com.sydanor.discoveryagentclient.activedirectory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydanor.discoveryagentclient.ClientHome;
import com.sydanor.discoveryagentclient.CryptoFacade.EncryptionUtils;
import com.sydanor.discoveryagentclient.EmChannel;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldif.LDIFReader;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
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

/** The LDAP messages EM sends, handed to ClientHandler, against UnboundID's in-memory directory server; answers read at EM. */
class LdapJobsTest {

	private static final String URL = "ldap://127.0.0.1:10389";
	private static final String ADMIN = "cn=admin,dc=sydtest,dc=local";
	private static final String ADMIN_PW = "Ldap#2026";
	private static final File LDAP_JSON = new File(ClientHome.getDCTHome(), "LDAP.json");
	private static InMemoryDirectoryServer ldap;
	private EmChannel em;

	@BeforeAll
	static void startLdapServer() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=sydtest,dc=local");
		// With no schema, entries can use objectClass user and AD attributes that the default
		// schema does not define.
		config.setSchema(null);
		// Loopback on 10389 to match URL; the host-down test relies on 10388 having no listener.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 10389, null));
		ldap = new InMemoryDirectoryServer(config);
		ldap.importFromLDIF(true, new LDIFReader(LdapJobsTest.class.getResourceAsStream("/activedirectory/ldap.ldif")));
		for (int i = 0; i < 200; i++) { // with the LDIF's two users, one page of 200 and one of 2
			// Every generated user has primaryGroupID 700, which the import reports as
			// primaryGroup "staff".
			ldap.add(new Entry("uid=user" + i + ",ou=people,dc=sydtest,dc=local", new com.unboundid.ldap.sdk.Attribute[] {
					new com.unboundid.ldap.sdk.Attribute("objectClass", "user"),
					new com.unboundid.ldap.sdk.Attribute("objectCategory", "person"),
					new com.unboundid.ldap.sdk.Attribute("uid", "user" + i),
					new com.unboundid.ldap.sdk.Attribute("primaryGroupID", "700") }));
		}
		// Listening starts only once every entry is in.
		ldap.startListening();
	}

	@AfterAll
	static void stopLdapServer() {
		ldap.shutDown(true);
	}

	@BeforeEach
	void connectEm() throws Exception {
		// Each test starts with no stored LDAP credential, which the "Credential could not found"
		// case depends on.
		Files.deleteIfExists(LDAP_JSON.toPath());
		em = new EmChannel();
	}

	@AfterEach
	void disconnectEm() {
		em.close();
	}

	private static JSONObject ldapJson(String credentialFrom, String bindPassword) {
		return new JSONObject().put("id", 7).put("host", URL).put("baseDN", "dc=sydtest,dc=local")
				.put("authenticationMethod", "simple").put("credentialFrom", credentialFrom).put("bindDN", ADMIN)
				.put("bindPassword", bindPassword).put("searchAttribute", "uid");
	}

	/** EM's message of the given type with the configuration, and the probe response EM gets back. */
	private JSONObject job(String type, JSONObject extra) throws InterruptedException {
		em.push(type, ActiveDirectoryJobsTest.probe(type, extra));
		return em.probeResponse(30);
	}

	/** EM's /getAllLDAPUsers of the subtree of one user (one page) with the field mappings given; the first request sent */
	private EmChannel.Sent importOne(String uid, JSONObject properties) throws InterruptedException {
		// The user's own DN as baseDN limits the search to that one entry.
		JSONObject config = ldapJson("em", ADMIN_PW).put("baseDN", "uid=" + uid + ",ou=people,dc=sydtest,dc=local")
				.put("loggedUserId", "u-1").put("scheduleId", "sch-1").put("isActive", "true");
		em.push("/getAllLDAPUsers", ActiveDirectoryJobsTest.probe("import", new JSONObject().put("LDAPConfig", config).put("Properties", properties)));
		return em.next(30);
	}

	/** the field mappings as EM sends them, every field mapped or not */
	private static JSONObject everyField() {
		// Unmapped fields are sent as empty strings, not left out.
		return new JSONObject().put("firstName", "givenName").put("lastName", "sn").put("displayName", "").put("email", "mail")
				.put("phone", "").put("address", "").put("designation", "").put("reportTo", "").put("groups", "")
				.put("departments", "").put("roles", "").put("location", "").put("primaryDepartments", "");
	}

	@Test
	void connectionAuthenticatesOrNamesTheFault() throws Exception {
		JSONObject good = job("/authenticateLDAPConnection", ldapJson("em", ADMIN_PW));
		assertTrue(good.getBoolean("status"), good::toString);
		// response is the string "true", besides the boolean status.
		assertEquals("true", good.getString("response"));
		JSONObject wrong = job("/authenticateLDAPConnection", ldapJson("em", "Wrong#1"));
		assertFalse(wrong.getBoolean("status"));
		assertEquals("Wrong credential", wrong.getString("response"));
		// No listener on 10388, so this is a connection error, not a credential error.
		JSONObject down = job("/authenticateLDAPConnection", ldapJson("em", ADMIN_PW).put("host", "ldap://127.0.0.1:10388"));
		assertEquals("Host could not be connected, check host and connectivity", down.getString("response"));
		// No LDAP.json exists yet, so "application" finds no credential.
		JSONObject none = job("/authenticateLDAPConnection", ldapJson("application", ""));
		assertEquals("Credential could not found", none.getString("response"));
	}

	@Test
	void credentialIsSavedEncryptedAndAuthenticates() throws Exception {
		JSONObject saved = job("/saveLDAPCredential",
				new JSONObject().put("userName", ADMIN).put("password", ADMIN_PW).put("ldapConfigId", 7));
		assertTrue(saved.getBoolean("status"), saved::toString);
		JSONObject stored = new JSONObject(Files.readString(LDAP_JSON.toPath())).getJSONObject("7");
		// Both the user name and the password are stored encrypted.
		assertEquals(ADMIN, EncryptionUtils.decryptAES(stored.getString("userName")));
		assertEquals(ADMIN_PW, EncryptionUtils.decryptAES(stored.getString("password")));
		JSONObject connection = job("/authenticateLDAPConnection", ldapJson("application", ""));
		assertTrue(connection.getBoolean("status"), connection::toString);
	}

	@Test
	void allUsersArriveInPagesWithMappedFieldsAndFinish() throws Exception {
		JSONObject request = new JSONObject()
				.put("LDAPConfig", ldapJson("em", ADMIN_PW).put("loggedUserId", "u-1").put("scheduleId", "sch-1").put("isActive", "true"))
				.put("Properties", new JSONObject().put("firstName", "givenName").put("lastName", "sn").put("email", "mail"));
		for (String unmapped : List.of("displayName", "phone", "address", "designation", "reportTo", "groups", "departments",
				"roles", "location", "primaryDepartments")) {
			request.getJSONObject("Properties").put(unmapped, ""); // EM sends every field, mapped or not
		}
		em.push("/getAllLDAPUsers", ActiveDirectoryJobsTest.probe("import", request));
		Map<String, JSONObject> users = new HashMap<>();
		List<Integer> pageSizes = new ArrayList<>();
		EmChannel.Sent sent = em.next(30);
		// Pages keep coming until the finish message; each is acknowledged before the next
		// arrives.
		while (sent.path().equals("/sendLDAPUsersToEm")) {
			assertEquals("7", sent.get("ldapConfigId"));
			JSONArray page = new JSONArray(sent.get("users"));
			pageSizes.add(page.length());
			page.forEach(user -> users.put(((JSONObject) user).getString("uid"), (JSONObject) user));
			sent = ActiveDirectoryJobsTest.acknowledgePage(em, "/sendLDAPUsersToEm", sent.get("requestId"));
		}
		assertEquals("/sendLDAPFinishAcknowledgement", sent.path());
		assertEquals("Imported successfully", sent.get("description"));
		assertEquals("sch-1", sent.get("scheduleId"));
		// 202 users at 200 a page: one full page, then 2.
		assertEquals(List.of(200, 2), pageSizes);
		assertEquals(202, users.size());
		JSONObject dan = users.get("dan");
		// Every value of a multi-valued attribute is kept, in this order.
		assertEquals(List.of("dan@sydtest.local", "dan.brown@sydtest.local"), dan.getJSONArray("email").toList());
		assertEquals("Brown", dan.getJSONArray("lastName").getString(0));
		assertEquals("ops", dan.getString("primaryGroup"));
		// allowAccess follows the isActive sent in the configuration.
		assertEquals("true", dan.getString("allowAccess"));
		assertEquals("ENABLED", dan.getString("accountStatus"));
		assertEquals("DISABLED", users.get("erin").getString("accountStatus"));
		assertEquals("staff", users.get("user42").getString("primaryGroup"));
	}

	@Test
	void fieldsEmLeavesOutAreEmptyAndADisabledAccountWithAnotherFlagIsDisabled() throws Exception {
		String frank = "uid=frank,ou=people,dc=sydtest,dc=local";
		ldap.add("dn: " + frank, "objectClass: user", "objectCategory: person", "uid: frank", "sn: Black",
				"userAccountControl: 524802"); // disabled, trusted for delegation
		try {
			EmChannel.Sent page = importOne("frank", new JSONObject().put("lastName", "sn")); // the mapped field only
			assertEquals("/sendLDAPUsersToEm", page.path(), page::toString);
			JSONObject user = new JSONArray(page.get("users")).getJSONObject(0);
			assertEquals("Black", user.getJSONArray("lastName").getString(0));
			// A field absent from Properties comes as an empty string.
			assertEquals("", user.getString("email"));
			assertEquals("DISABLED", user.getString("accountStatus"));
			// Answering the only page lets the import finish with success.
			EmChannel.Sent finish = ActiveDirectoryJobsTest.acknowledgePage(em, "/sendLDAPUsersToEm", page.get("requestId"));
			assertEquals("Imported successfully", finish.get("description"));
		} finally {
			// Deleted so the paging test still counts 200 and 2.
			ldap.delete(frank);
		}
	}

	@Test
	void importWithAPageEmNeverAnsweredIsNoSuccess() throws Exception {
		assertEquals("/sendLDAPUsersToEm", importOne("dan", everyField()).path()); // left unanswered: the import waits 10 s
		// 15 s covers the import's 10 s wait.
		EmChannel.Sent finish = em.next(15);
		assertEquals("/sendLDAPFinishAcknowledgement", finish.path());
		assertNotEquals("Imported successfully", finish.get("description"));
	}

	@Test
	void savesAtOnceAreAllKept() throws Exception {
		// Pushed together so the saves run at once; LDAP.json must keep all ten ids.
		for (int id = 1; id <= 10; id++) {
			em.push("/saveLDAPCredential", ActiveDirectoryJobsTest.probe("save" + id,
					new JSONObject().put("userName", ADMIN).put("password", ADMIN_PW).put("ldapConfigId", id)));
		}
		for (int id = 1; id <= 10; id++) {
			assertTrue(em.probeResponse(30).getBoolean("status"));
		}
		assertEquals(10, new JSONObject(Files.readString(LDAP_JSON.toPath())).length());
	}

	@Test
	void checksAndImportsCloseTheirConnections() throws Exception {
		job("/authenticateLDAPConnection", ldapJson("em", ADMIN_PW));
		job("/authenticateLDAPConnection", ldapJson("em", ADMIN_PW).put("baseDN", "dc=elsewhere")); // search fails
		EmChannel.Sent page = importOne("dan", everyField());
		ActiveDirectoryJobsTest.acknowledgePage(em, "/sendLDAPUsersToEm", page.get("requestId"));
		// No connection may still be served on the port after the checks, the failed search and
		// the import.
		assertEquals(0, ActiveDirectoryJobsTest.openConnections(10389));
	}
}
