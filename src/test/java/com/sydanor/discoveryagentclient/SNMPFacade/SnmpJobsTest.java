package com.sydanor.discoveryagentclient.SNMPFacade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydanor.discoveryagentclient.Client;
import com.sydanor.discoveryagentclient.ClientHome;
import com.sydanor.discoveryagentclient.ClientConstants.CredentialTypes;
import com.sydanor.discoveryagentclient.Credential;
import com.sydanor.discoveryagentclient.CredentialUtils;
import com.sydanor.discoveryagentclient.CryptoFacade.EncryptionUtils;
import com.sydanor.discoveryagentclient.EmChannel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.snmp4j.smi.OID;

/**
 * The SNMP jobs as EM sends them to ClientHandler, against Debian's snmpd on udp 127.0.0.1:161
 * (.ci/services/snmp.sh: community sydcommunity, v3 user sydv3user), checking what reaches EM.
 */
class SnmpJobsTest {

	static final String HOST = "127.0.0.1";
	EmChannel em;

	static Credential community(String id, String community) {
		return Credential.builder().id(id).name("snmp-" + id).password(community).credentialType(CredentialTypes.SNMP)
				.active(true).build();
	}

	@BeforeEach
	void start() {
		CredentialUtils.deleteAllCredentials();
		CredentialUtils.flushAssociatedCredentials(List.of(), true);
		CredentialUtils.NETWORK_DEVICE_CREDENTIAL_CONFIGURATION = "ALL";
		em = new EmChannel();
	}

	@AfterEach
	void stop() {
		em.close();
	}

	@Test
	void snmpProbeGivesEachOidOfTheListWithItsValue() throws Exception {
		// The wrong community is added first, so the response must name the credential that
		// actually got an answer.
		CredentialUtils.addCredential(community("wrong", "not-this-one"));
		CredentialUtils.addCredential(community("right", "sydcommunity"));

		// The three OIDs are separated by commas with no spaces; the last one is an instance the
		// agent does not have.
		em.pushProbe("snmp-1", "SNMP", "host", HOST, "command", "1.3.6.1.2.1.1.1.0,1.3.6.1.2.1.1.5.0,1.3.6.1.2.1.1.5.1");

		JSONObject response = em.probeResponse(60);
		assertTrue(response.getBoolean("status"), response.toString());
		assertEquals("right", response.getString("credentialProfileId"));
		JSONObject values = new JSONObject(response.getString("response"));
		assertEquals("sydanor-snmp-test", values.getString("1.3.6.1.2.1.1.5.0"));
		assertTrue(values.getString("1.3.6.1.2.1.1.1.0").startsWith("Linux "));
		assertFalse(values.has("1.3.6.1.2.1.1.5.1"), "an instance the agent does not have is left out");
		assertEquals(HOST, values.getString("IP Address"));
	}

	@Test
	void snmpV3ProbeUsesTheUserWithItsStoredProtocolsAndEncryptedPrivacyKey() throws Exception {
		// This is the same key the privacy key is encrypted with below; the stored privacy key
		// opens only with it.
		Client.setCredentialEncyptionKey("v3-test-key");
		JSONObject properties = new JSONObject().put("SECURITY_LEVEL", "authPriv").put("AUTHENTICATION_PROTOCOL", "SHA")
				.put("AUTHENTICATION_KEY", "Sydv3Auth#2026").put("PRIVACY_PROTOCOL", "AES128");
		// The v3 layout: protocols and authentication key as JSON in password, and the encrypted
		// privacy key in sshPrivateKey.
		Credential v3 = Credential.builder().id("v3").name("snmp-v3").userName("sydv3user").password(properties.toString())
				.sshPrivateKey(EncryptionUtils.encrypt("Sydv3Priv#2026", "v3-test-key")).isLocal(true)
				.credentialType(CredentialTypes.SNMP_V_3).active(true).build();
		CredentialUtils.addCredential(community("wrong", "not-this-one"));
		CredentialUtils.addCredential(v3);

		// The space after the comma must not stop the second OID from being read.
		em.pushProbe("snmp-3", "SNMP", "host", HOST, "command", "1.3.6.1.2.1.1.5.0, 1.3.6.1.2.1.1.2.0");

		JSONObject response = em.probeResponse(90);
		assertTrue(response.getBoolean("status"), response.toString());
		assertEquals("v3", response.getString("credentialProfileId"));
		JSONObject values = new JSONObject(response.getString("response"));
		assertEquals("sydanor-snmp-test", values.getString("1.3.6.1.2.1.1.5.0"));
		assertEquals("1.3.6.1.4.1.8072.3.2.10", values.getString("1.3.6.1.2.1.1.2.0"));
	}

	@Test
	void snmpWalkGivesEveryOidOfEachSubtreeWithValueAndType() throws Exception {
		CredentialUtils.addCredential(community("right", "sydcommunity"));

		// Sent as the probe JSON itself, not wrapped in probeObject as pushProbe does; the scanId
		// is empty.
		em.push("/doSNMPWalkOnHost", EmChannel.probe("", "SNMP_WALK", "host", HOST).toString());

		JSONObject response = em.probeResponse(120);
		assertTrue(response.getBoolean("status"), response.toString());
		JSONObject walk = new JSONObject(response.getString("response"));
		Map<String, JSONObject> system = new HashMap<>();
		// Subtree keys keep the leading dot given, as in ".1.3.6.1.2.1.1", while the OIDs inside
		// have none; the enterprise subtree key "1.3.6.1.4" has none either.
		JSONArray systemGroup = walk.getJSONArray(".1.3.6.1.2.1.1");
		systemGroup.forEach(o -> system.put(((JSONObject) o).getString("OID"), (JSONObject) o));
		assertEquals("sydanor-snmp-test", system.get("1.3.6.1.2.1.1.5.0").getString("Value"));
		assertEquals("OCTET STRING", system.get("1.3.6.1.2.1.1.5.0").getString("Type"));
		assertEquals("1.3.6.1.4.1.8072.3.2.10", system.get("1.3.6.1.2.1.1.2.0").getString("Value"));
		assertEquals("OBJECT IDENTIFIER", system.get("1.3.6.1.2.1.1.2.0").getString("Type"));
		assertEquals("TimeTicks", system.get("1.3.6.1.2.1.1.3.0").getString("Type"));
		// the interfaces table and net-snmp's enterprise subtree come too
		assertTrue(walk.getJSONArray(".1.3.6.1.2.1.2").length() > 0);
		assertTrue(walk.getJSONArray("1.3.6.1.4").length() > 0);
	}

	@Test
	void snmpWalkOfAHostNothingCanBeSentToEnds() throws Exception {
		CredentialUtils.addCredential(community("right", "sydcommunity"));

		// 127.0.0.254 has an unreachable route (unreachable-host.sh): every request of the walk fails as it is sent, so
		// each subtree's walk is over at once, with no answer to wait for
		em.push("/doSNMPWalkOnHost", EmChannel.probe("", "SNMP_WALK", "host", "127.0.0.254").put("preferredCredentialId", "right").toString());

		// Only 5 s, so a walk that waited on timeouts instead of ending at once fails here.
		JSONObject response = em.probeResponse(5);
		// When nothing could be sent, the response is an empty object.
		assertTrue(new JSONObject(response.getString("response")).isEmpty(), response.toString());
	}

	/** a v3 user with authentication only (authNoPriv, no privacy key), of an snmpd of the test's own on 127.0.0.17 */
	@Test
	void snmpV3ProbeWithAuthenticationOnlyNeedsNoPrivacyKey(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("snmpd.conf"), "agentAddress udp:127.0.0.17:161\ncreateUser sydv3auth SHA \"Sydv3Auth#2026\"\n"
				+ "rouser sydv3auth auth\nsysName sydanor-snmp-auth-test\n");
		Path log = dir.resolve("snmpd.log");
		// -f keeps snmpd in the foreground, so destroy() stops this very process. -C skips the
		// default configuration, -Lf writes the log read below, and --persistentDir keeps its
		// state in the temporary directory. Output is discarded so a full pipe cannot block it.
		Process snmpd = new ProcessBuilder("/usr/sbin/snmpd", "-f", "-C", "-I", "-smux", "-c", dir + "/snmpd.conf", "-Lf", log.toString(),
				"--persistentDir=" + dir).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try {
			// Waits up to 100 × 100 ms = 10 s for the startup line in the log; the test goes on
			// after that even if the line never appears.
			for (int i = 0; i < 100 && !(Files.exists(log) && Files.readString(log).contains("NET-SNMP version")); i++) {
				Thread.sleep(100);
			}
			JSONObject properties = new JSONObject().put("SECURITY_LEVEL", "authNoPriv").put("AUTHENTICATION_PROTOCOL", "SHA")
					.put("AUTHENTICATION_KEY", "Sydv3Auth#2026");
			CredentialUtils.addCredential(Credential.builder().id("v3auth").name("snmp-v3-auth").userName("sydv3auth")
					.password(properties.toString()).credentialType(CredentialTypes.SNMP_V_3).active(true).build());

			em.pushProbe("snmp-4", "SNMP", "host", "127.0.0.17", "command", "1.3.6.1.2.1.1.5.0");

			JSONObject response = em.probeResponse(90);
			assertTrue(response.getBoolean("status"), response.toString());
			assertEquals("sydanor-snmp-auth-test", new JSONObject(response.getString("response")).getString("1.3.6.1.2.1.1.5.0"));
		} finally {
			snmpd.destroy();
			// Waits for the process to exit before the temporary directory it writes to is
			// deleted.
			snmpd.waitFor();
		}
	}

	/** getValue asks with a session of its own: the session start() opened still serves getValues after it */
	@Test
	void snmpV3ClientKeepsItsSessionAfterGetValue() throws Exception {
		JSONObject properties = new JSONObject().put("SECURITY_LEVEL", "authPriv").put("AUTHENTICATION_PROTOCOL", "SHA")
				.put("AUTHENTICATION_KEY", "Sydv3Auth#2026").put("PRIVACY_PROTOCOL", "AES128");
		SNMPV3Client client = SNMPV3Client.getSNMPV3ClientFromCredential(HOST, 161, Credential.builder().id("v3").userName("sydv3user")
				.password(properties.toString()).sshPrivateKey("Sydv3Priv#2026").credentialType(CredentialTypes.SNMP_V_3).active(true).build());
		client.start();
		try {
			assertEquals("sydanor-snmp-test", client.getValue(HOST, 161, new OID("1.3.6.1.2.1.1.5.0")));
			assertEquals("sydanor-snmp-test", new JSONObject(client.getValues(List.of("1.3.6.1.2.1.1.5.0"))).optString("1.3.6.1.2.1.1.5.0"));
		} finally {
			// Stopped in finally, so the session is closed even when an assertion fails.
			client.stop();
		}
	}

	/** a community check of a host that does not answer ends after credentialTryingTimeInSeconds (here 1) */
	@Test
	void communityCheckEndsWithinTheCredentialTryingTime() throws Exception {
		Path settings = Path.of(ClientHome.getDCTHome(), "config", "common.properties");
		String original = Files.readString(settings);
		try {
			// This edits the installed settings file itself. With (?m) the line matches anywhere
			// in the file; if there is no such line, the file stays as it was.
			Files.writeString(settings, original.replaceAll("(?m)^credentialTryingTimeInSeconds=.*$", "credentialTryingTimeInSeconds=1"));
			long start = System.nanoTime();
			// The agent gives no answer to a wrong community, so the check runs until the trying
			// time is over.
			assertFalse(SNMPUtils.isValidCommunityStringForHost("wrong", HOST, 161, "not-this-one"));
			long millis = (System.nanoTime() - start) / 1_000_000;
			// The 2000 ms bound is the 1 s of trying plus a margin.
			assertTrue(millis < 2000, "took " + millis + " ms");
		} finally {
			// The original is written back in finally, so a failed run leaves the settings as they
			// were found.
			Files.writeString(settings, original);
		}
	}

	@Test
	void hostWithNoMatchingCommunityIsToldSo() throws Exception {
		CredentialUtils.addCredential(community("wrong", "not-this-one"));

		em.pushProbe("snmp-2", "SNMP", "host", HOST, "command", "1.3.6.1.2.1.1.5.0");

		JSONObject response = em.probeResponse(60);
		assertFalse(response.getBoolean("status"));
		assertEquals("INVALID_CREDENTIAL", response.getString("errorCode"));
		// The description text is matched exactly.
		assertEquals("No community matches for host " + HOST, response.getString("description"));
	}
}
