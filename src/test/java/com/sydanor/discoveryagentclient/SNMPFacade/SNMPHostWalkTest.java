package com.sydanor.discoveryagentclient.SNMPFacade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydanor.discoveryagentclient.ClientConstants.CredentialTypes;
import com.sydanor.discoveryagentclient.Credential;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** SNMP walk against Debian's snmpd on udp 127.0.0.1:161 (.ci/services/snmp.sh, community sydcommunity). */
class SNMPHostWalkTest {

	@Test
	void walkGivesEveryOidOfEachSubtreeWithValueAndType() throws Exception {
		Credential community = Credential.builder().id("c").name("community").password("sydcommunity")
				.credentialType(CredentialTypes.SNMP).active(true).build();

		JSONObject walk = new SNMPHostWalk("127.0.0.1", 161, null, community).doSnmpBulkWalk();

		Map<String, JSONObject> system = new HashMap<>();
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
}
