package com.sydanor.discoveryagentclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydanor.discoveryagentclient.ClientConstants.CredentialTypes;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.storage.StorageApiStandIn;

/**
 * Host type detection ("Get Host Type") as EM sends it to ClientHandler, against this machine: sshd
 * (.ci/services/ssh.sh), snmpd (snmp.sh), 127.0.0.254 that nobody answers (unreachable-host.sh), and the storage
 * REST stand-in on ports 9440 and 443; EM gets the JSON per host.
 */
class HostTypeJobsTest {

	/**
	 * The platform order as EM sends it: key "1" is Unix/Linux on port 22, and key "2" is
	 * NetworkDevice on port 161.
	 */
	static final String UNIX_THEN_SNMP = "{\"1\":{\"platformType\":\"Unix/Linux\",\"port\":\"22\"},"
			+ "\"2\":{\"platformType\":\"NetworkDevice\",\"port\":\"161\"}}";
	/**
	 * Counts over all tests so that each probe gets a scanId of its own.
	 */
	static int scans;
	EmChannel em;

	static Credential credential(String id, CredentialTypes type, String user, String password) {
		return Credential.builder().id(id).name(type + "-" + id).userName(user).password(password).credentialType(type)
				.active(true).build();
	}

	@BeforeEach
	void start() {
		// Credentials and their host associations outlive a test, so they are cleared first;
		// otherwise one test's credential could decide another test's host.
		CredentialUtils.deleteAllCredentials();
		CredentialUtils.flushAssociatedCredentials(List.of(), true);
		CredentialUtils.LINUX_CREDENTIAL_CONFIGURATION = "ALL";
		CredentialUtils.NETWORK_DEVICE_CREDENTIAL_CONFIGURATION = "ALL";
		em = new EmChannel();
	}

	@AfterEach
	void stop() {
		em.close();
	}

	/** runs "Get Host Type" over the hosts (and more parameters: name, value...) and returns the host types EM got, by host */
	Map<String, JSONObject> hostTypes(String hosts, String platformOrder, String... more) throws Exception {
		List<String> parameters = new ArrayList<>(List.of("host", hosts, "command", "Get Host Type", "platformOrderMap", platformOrder));
		parameters.addAll(List.of(more));
		// The increment comes before the concatenation, so the first call sends "hosttype-1".
		em.pushProbe("hosttype-" + ++scans, "NATIVE", parameters.toArray(String[]::new));
		// The wait is long because detection over several hosts, one of which never answers, takes
		// its time.
		JSONObject response = em.probeResponse(120);
		assertTrue(response.getBoolean("status"), response.toString());
		Map<String, JSONObject> byHost = new HashMap<>();
		// The response is a JSON array inside a string, one object per host; a host listed twice
		// keeps its last entry.
		new JSONArray(response.getString("response")).forEach(o -> byHost.put(((JSONObject) o).getString("host"), (JSONObject) o));
		return byHost;
	}

	@Test
	void thisMachineIsUnixAndTheAddressNobodyAnswersIsDown() throws Exception {
		CredentialUtils.addCredential(credential("ssh", CredentialTypes.SSH, "sydtest", "Sydtest#2026"));

		Map<String, JSONObject> types = hostTypes("127.0.0.1,127.0.0.254", UNIX_THEN_SNMP);

		// There is one entry per host given, and the host that never answers is included.
		assertEquals(2, types.size());
		assertEquals("Unix/Linux", types.get("127.0.0.1").getString("hostType"));
		assertEquals("HostDown", types.get("127.0.0.254").getString("hostType"));
		// The credential that opened the host stays associated with it after the scan.
		assertEquals("ssh", CredentialUtils.getAssociatedCredential("127.0.0.1").getCredentialProfileId());
	}

	@Test
	void anSnmpAgentIsANetworkDevice() throws Exception {
		CredentialUtils.addCredential(credential("snmp", CredentialTypes.SNMP, null, "sydcommunity"));

		// SSH answers but no Unix credential works: the SNMP agent makes it a network device
		assertEquals("NetworkDevice", hostTypes("127.0.0.1", UNIX_THEN_SNMP).get("127.0.0.1").getString("hostType"));
		// no TCP port of the order is open, SNMP answers
		assertEquals("NetworkDevice", hostTypes("127.0.0.1", "{\"1\":{\"platformType\":\"NetworkDevice\",\"port\":\"161\"}}")
				.get("127.0.0.1").getString("hostType"));
	}

	@Test
	void aHostNameScanOfAHostWithNoOpenPortIsStillDetected() throws Exception {
		CredentialUtils.addCredential(credential("snmp", CredentialTypes.SNMP, null, "sydcommunity"));
		String snmpOnly = "{\"1\":{\"platformType\":\"NetworkDevice\",\"port\":\"161\"}}";

		// no TCP port of the order is open on localhost: its SNMP agent still makes it a network device
		assertEquals("NetworkDevice", hostTypes("localhost", snmpOnly, "isHostNameScan", "true").get("127.0.0.1").getString("hostType"));
		// the agent-install check finds no port to try a credential on
		assertEquals("UnknownHost", hostTypes("localhost", snmpOnly, "isHostNameScan", "true", "agentInstallCheck", "true")
				.get("127.0.0.1").getString("hostType"));
	}

	@Test
	void storageSystemsAreToldByTheCredentialsOfTheirTypes() throws Exception {
		StorageApiStandIn standIn = new StorageApiStandIn("127.0.0.1", Path.of(StorageApiStandIn.DEFAULT_DATA), 9440, 443);
		try {
			String[][] systems = { { "NUTANIX", "admin", "Nutanix/4u", "Nutanix" }, { "HP_MSA", "manage", "Msa!manage1", "HP_MSA" },
					{ "NETAPP", "admin", "Ontap#9131", "NETAPP" } };
			for (String[] system : systems) {
				CredentialUtils.deleteAllCredentials();
				// The wrong password is added first, so the right one only counts after a failed
				// try; the association names the one that worked.
				CredentialUtils.addCredential(credential("wrong", CredentialTypes.valueOf(system[0]), system[1], "wrong"));
				CredentialUtils.addCredential(credential("right", CredentialTypes.valueOf(system[0]), system[1], system[2]));

				JSONObject host = hostTypes("127.0.0.1", UNIX_THEN_SNMP).get("127.0.0.1");

				assertEquals(system[3], host.getString("hostType"), host.toString());
				assertEquals("right", CredentialUtils.getAssociatedCredential("127.0.0.1").getCredentialProfileId());
			}
			// no credential of these types works: a host with SSH open stays a Unix host without a credential
			CredentialUtils.deleteAllCredentials();
			CredentialUtils.addCredential(credential("wrong", CredentialTypes.NETAPP, "admin", "wrong"));
			JSONObject host = hostTypes("127.0.0.1", UNIX_THEN_SNMP).get("127.0.0.1");
			assertEquals("UnknownHost", host.getString("hostType"));
			// probableHostType keeps what the open SSH port suggested when no credential confirms
			// a type.
			assertEquals("Unix/Linux", host.getString("probableHostType"));
		} finally {
			// Stopped even when an assertion fails, so ports 9440 and 443 are free for the next
			// test.
			standIn.stop();
		}
	}

	@Test
	void findHostTypeThreadKeepsItsResultsUnderItsThreadId() throws Exception {
		FindHostTypeThread thread = new FindHostTypeThread(new ArrayList<>(List.of("127.0.0.254")), null, null, "find-1",
				false, false, true);
		thread.start();
		// The join waits at most 60 s; if the thread has not finished by then, remove below
		// returns null and the test fails with a NullPointerException instead of hanging.
		thread.join(60000);
		// remove takes the result out of the client's map, so it does not linger after the test.
		// An unanswered host here is "Unknown Device", not the "HostDown" of the EM-driven path.
		assertEquals("Unknown Device", Client.getThreadToHostResultMap().remove("find-1").get("127.0.0.254").getString("hostType"));
	}
}
