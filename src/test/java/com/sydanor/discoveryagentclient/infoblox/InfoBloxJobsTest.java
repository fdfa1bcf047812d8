package com.sydanor.discoveryagentclient.infoblox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydanor.discoveryagentclient.ClientConstants.CredentialTypes;
import com.sydanor.discoveryagentclient.Credential;
import com.sydanor.discoveryagentclient.CredentialUtils;
import com.sydanor.discoveryagentclient.CryptoFacade.EncryptionUtils;
import com.sydanor.discoveryagentclient.EmChannel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.infoblox.InfoBloxAppliance;

/**
 * The five InfoBlox jobs against the WAPI stand-in on 127.0.0.1:9444, run by the threads ClientHandler starts
 * for them, through the install home's tools/curl/curl.exe, each answer read as it reaches EM.
 * The appliance holds 1100 Boston networks 172.31.x.x/28 and 400 Paris networks 192.168.x.x/25: more than one
 * page of 999 with and without a restriction, and the restricted last page holds a single network.
 */
class InfoBloxJobsTest {

	/**
	 * Port 9444 must match the port InfoBloxAppliance.start is given in startAppliance; the
	 * failure test rewrites this exact text to reach a port with no appliance.
	 */
	static final String APPLIANCE = "127.0.0.1:9444";
	/**
	 * The appliance's user list is built from this same constant, so the validation and
	 * stored-credential tests log in with the password it expects.
	 */
	static final String PASSWORD = "Infoblox#2026";
	/**
	 * The spaces are the point: if any job split the password on a space, the appliance would
	 * refuse user ops.
	 */
	static final String SPACED = "Info blox 2026";

	@TempDir
	static Path dir;
	static InfoBloxAppliance appliance;
	EmChannel em;

	@BeforeAll
	static void startAppliance() throws Exception {
		JSONArray networks = new JSONArray();
		for (int i = 0; i < 1100; i++) {
			networks.put(network("172.31." + i / 16 + "." + i % 16 * 16 + "/28", "Boston"));
		}
		for (int j = 0; j < 400; j++) {
			networks.put(network("192.168." + j / 2 + "." + j % 2 * 128 + "/25", "Paris"));
		}
		JSONArray addresses = new JSONArray()
				.put(new JSONObject().put("ip_address", "192.168.0.10").put("names", new JSONArray().put("web1.paris"))
						.put("types", new JSONArray().put("HOST")).put("extattrs", ea("Owner", "web team"))
						.put("discovered_data", new JSONObject().put("os", "Linux 5.15")))
				.put(new JSONObject().put("ip_address", "192.168.0.11").put("names", new JSONArray().put("db1.paris")));
		Path data = dir.resolve("infoblox-data.json");
		Files.writeString(data, new JSONObject().put("networks", networks).put("ipv4addresses", addresses)
				.put("users", new JSONArray().put(new JSONObject().put("username", "admin").put("password", PASSWORD))
						.put(new JSONObject().put("username", "ops").put("password", SPACED)))
				.toString());
		appliance = InfoBloxAppliance.start(9444, data);
	}

	@AfterAll
	static void stopAppliance() {
		appliance.stop();
	}

	@BeforeEach
	void connectEm() {
		em = new EmChannel();
	}

	@AfterEach
	void disconnectEm() {
		em.close();
		// Credentials are stored outside this instance, so they are dropped after each test;
		// otherwise the stored-credential tests would see each other's entries.
		CredentialUtils.deleteAllCredentials();
	}

	static JSONObject ea(String name, String value) {
		return new JSONObject().put(name, new JSONObject().put("value", value));
	}

	static JSONObject network(String cidr, String site) {
		return new JSONObject().put("network", cidr).put("network_view", "default").put("extattrs", ea("Site", site));
	}

	/** a message EM sends: a Probe whose parameters carry extraParameters as JSON text */
	static String probe(JSONObject extra, String... parameters) {
		// Every answer must echo requestId r1 and probeId p1, which sentToEm checks.
		JSONObject probe = EmChannel.probe("scan-1", null, parameters).put("name", "InfoBlox");
		// This puts ipaddress into the caller's object, so a JSONObject that is reused across
		// calls picks up the key.
		probe.getJSONObject("parameters").put("extraParameters", extra.put("ipaddress", APPLIANCE).toString());
		return probe.toString();
	}

	static JSONObject login(String password) throws Exception {
		return new JSONObject().put("username", "admin").put("password", EncryptionUtils.encryptAES(password));
	}

	static JSONObject noLogin() {
		return new JSONObject().put("username", "").put("password", "");
	}

	/** runs the job as ClientHandler does (a started thread) and returns the one probe response EM got */
	JSONObject run(Function<String, Thread> job, String probe) throws Exception {
		Thread thread = job.apply(probe);
		thread.start();
		// A job that hangs fails the test after two minutes instead of blocking the run.
		thread.join(120_000);
		assertFalse(thread.isAlive(), "job did not end");
		return sentToEm();
	}

	JSONObject sentToEm() throws InterruptedException {
		EmChannel.Sent sent = em.next(120);
		assertEquals("/probeResponse", sent.path());
		// Nothing else may be queued after the one response: each job sends EM exactly one
		// message.
		assertEquals(List.of(), em.sentSoFar());
		JSONObject response = new JSONObject(sent.get("probeResponse"));
		assertEquals("r1", response.getString("requestId"));
		assertEquals("p1", response.getString("probeId"));
		return response;
	}

	static JSONArray result(JSONObject response) {
		assertTrue(response.getBoolean("status"));
		assertEquals("SUCCESS", response.getString("errorCode"));
		return new JSONArray(response.getString("response"));
	}

	/** the networks of an answer, each once, every one carrying its extensible attributes */
	static Set<String> networks(JSONArray result, String site) {
		Set<String> seen = new HashSet<>();
		for (int i = 0; i < result.length(); i++) {
			JSONObject network = result.getJSONObject(i);
			// HashSet.add returns false on a repeat, so a page that is fetched twice fails here
			// instead of inflating the count.
			assertTrue(seen.add(network.getString("network")), "twice: " + network);
			if (site != null) {
				assertEquals(site, network.getJSONObject("extattrs").getJSONObject("Site").getString("value"));
			}
		}
		return seen;
	}

	@Test
	void validateCredentialsSendsTheSchemaForAGoodPasswordAndTheRefusalForABadOne() throws Exception {
		JSONObject good = run(ValidateInfoBloxCredentials::new, probe(login(PASSWORD)));
		assertEquals("InfoBlox Credential validated successfully", good.getString("description"));
		JSONObject schema = new JSONObject(good.getString("response"));
		assertEquals("2.5", schema.getString("requested_version"));
		assertTrue(schema.getJSONArray("supported_objects").toList().contains("network"));

		JSONObject bad = run(ValidateInfoBloxCredentials::new, probe(login("wrong")));
		assertTrue(bad.getString("response").contains("401 Authorization Required"), bad.toString());
		assertFalse(bad.getString("response").contains("supported_objects"));
	}

	@Test
	void allNetworksArriveFromEveryPageWithAndWithoutAnExtensibleAttributeRestriction() throws Exception {
		// "{}": an empty restriction (InfoBloxNetworkThread failed on it)
		JSONObject all = run(InfoBloxNetworkThread::new, probe(login(PASSWORD), "restrictionColumns", "{}"));
		assertEquals("InfloBloxNetworkThread executed successfully", all.getString("description"));
		// 1100 Boston + 400 Paris = 1500, so at least a second page of 999 has to be followed.
		assertEquals(1500, networks(result(all), null).size());

		JSONObject boston = run(InfoBloxNetworkThread::new,
				probe(login(PASSWORD), "restrictionColumns", "{&*Site==Boston}"));
		// Only Boston networks pass the restriction, 1100 of them, so the restricted run also
		// spans two pages.
		assertEquals(1100, networks(result(boston), "Boston").size());
	}

	@Test
	void selectedNetworksFollowTheNextPageIdAndTheRestriction() throws Exception {
		JSONObject selected = run(InfoBloxSelectedNetwork::new,
				probe(login(PASSWORD).put("network", "172.31."), "restrictionColumns", "[{}]"));
		Set<String> found = networks(result(selected), "Boston");
		assertEquals(1100, found.size());
		// This is the network made by i = 1099, the last one, so it only appears if the final page
		// is read.
		assertTrue(found.contains("172.31.68.176/28"), "last page");

		JSONObject none = run(InfoBloxSelectedNetwork::new,
				probe(login(PASSWORD).put("network", "172.31."), "restrictionColumns", "{&*Site==Paris}"));
		// A restriction that matches nothing still succeeds, with an empty array rather than an
		// error.
		assertEquals(0, result(none).length());
	}

	@Test
	void allAddressesOfASubnetComeUsedOrUnused() throws Exception {
		JSONArray addresses = result(run(InfoBloxIPForSubnetThread::new,
				probe(login(PASSWORD), "subnetId", "192.168.0.0/25")));
		// A /25 has 128 addresses, and every one is returned whether it is used or not.
		assertEquals(128, addresses.length());
		int used = 0;
		for (int i = 0; i < addresses.length(); i++) {
			JSONObject address = addresses.getJSONObject(i);
			assertEquals("192.168.0.0/25", address.getString("network"));
			used += address.getString("status").equals("USED") ? 1 : 0;
		}
		assertEquals(4, used, "network, broadcast and the two named addresses");
		assertEquals("web1.paris", addresses.getJSONObject(10).getJSONArray("names").getString(0));
	}

	@Test
	void oneAddressComesWithItsDiscoveredDataAndAttributes() throws Exception {
		JSONArray found = result(run(InfoBloxIPThread::new, probe(login(PASSWORD).put("ip", "192.168.0.10"))));
		assertEquals(1, found.length());
		JSONObject address = found.getJSONObject(0);
		assertEquals("Linux 5.15", address.getJSONObject("discovered_data").getString("os"));
		assertEquals("web team", address.getJSONObject("extattrs").getJSONObject("Owner").getString("value"));
		assertEquals(new JSONArray().put("HOST").toList(), address.getJSONArray("types").toList());
	}

	@Test
	void withoutAUsernameEachJobUsesTheStoredCredentialOfTheAppliance() throws Exception {
		// This entry is for another address and has a wrong password, so a lookup that ignored
		// ipRange could pick it and fail.
		CredentialUtils.addCredential(Credential.builder().id("ib-other").name("other grid").userName("admin")
				.password("wrong").credentialType(CredentialTypes.INFOBLOX).ipRange("127.0.0.2:9444").active(true)
				.build());
		CredentialUtils.addCredential(Credential.builder().id("ib-1").name("grid").userName("admin")
				.password(PASSWORD).credentialType(CredentialTypes.INFOBLOX).ipRange(APPLIANCE).active(true).build());

		assertEquals(1500, networks(result(run(InfoBloxNetworkThread::new,
				probe(noLogin(), "restrictionColumns", "{}"))), null).size());
		assertEquals(400, networks(result(run(InfoBloxSelectedNetwork::new,
				probe(noLogin().put("network", "192.168."), "restrictionColumns", "{&*Site==Paris}"))), "Paris").size());
		assertEquals(128, result(run(InfoBloxIPForSubnetThread::new,
				probe(noLogin(), "subnetId", "192.168.0.0/25"))).length());
		assertEquals("192.168.0.11", result(run(InfoBloxIPThread::new, probe(noLogin().put("ip", "192.168.0.11"))))
				.getJSONObject(0).getString("ip_address"));
	}

	@Test
	void aPasswordWithASpaceReachesTheApplianceWhole() throws Exception {
		JSONObject ops = new JSONObject().put("username", "ops").put("password", EncryptionUtils.encryptAES(SPACED));
		// Copies keep ops free of the ipaddress and ip keys that probe() and the last call add.
		JSONObject schema = new JSONObject(run(ValidateInfoBloxCredentials::new, probe(new JSONObject(ops.toString())))
				.getString("response"));
		assertEquals("2.5", schema.getString("requested_version"));
		assertEquals(128, result(run(InfoBloxIPForSubnetThread::new,
				probe(new JSONObject(ops.toString()), "subnetId", "192.168.0.0/25"))).length());
		assertEquals(1, result(run(InfoBloxIPThread::new, probe(ops.put("ip", "192.168.0.10")))).length());
	}

	@Test
	void anApplianceThatDoesNotAnswerIsReportedAsAFailure() throws Exception {
		List<Function<String, Thread>> jobs = List.of(InfoBloxNetworkThread::new, InfoBloxSelectedNetwork::new,
				InfoBloxIPForSubnetThread::new, InfoBloxIPThread::new, ValidateInfoBloxCredentials::new);
		for (Function<String, Thread> job : jobs) {
			JSONObject response = run(job, probe(login(PASSWORD).put("network", "172.31.").put("ip", "192.168.0.10"),
					"restrictionColumns", "{}", "subnetId", "192.168.0.0/25").replace(APPLIANCE, "127.0.0.1:1"));
			assertFalse(response.getBoolean("status"), response.toString());
			assertEquals("ERROR_EXECUTING_PROBE", response.getString("errorCode"));
		}
	}

	/** Through ClientHandler. */
	@Test
	void withoutAUsernameAndNoStoredCredentialEmGetsInvalidCredential() throws Exception {
		// The only stored credential matches another address, so nothing matches the appliance.
		CredentialUtils.addCredential(Credential.builder().id("ib-other").name("other grid").userName("admin")
				.password(PASSWORD).credentialType(CredentialTypes.INFOBLOX).ipRange("127.0.0.2:9444").active(true)
				.build());
		// Credential validation is left out: it always brings its own username and password.
		String[] types = { "/getAllInfoBloxNetworks", "/getSelectedInfoBloxNetworks", "/getAllInfoBloxIPAddressForSubnet",
				"/getAllInfoBloxIps" };
		for (String type : types) {
			em.push(type, probe(noLogin().put("network", "172.31.").put("ip", "192.168.0.10"), "restrictionColumns", "{}",
					"subnetId", "192.168.0.0/25"));
			JSONObject response = sentToEm();
			assertFalse(response.getBoolean("status"), type);
			assertEquals("INVALID_CREDENTIAL", response.getString("errorCode"));
			assertTrue(response.getString("description").startsWith("Infoblox credentials are not found"));
		}
	}
}
