package com.sydanor.discoveryagentclient.vmwareFacade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydanor.discoveryagentclient.ClientConstants.CredentialTypes;
import com.sydanor.discoveryagentclient.Credential;
import com.sydanor.discoveryagentclient.CredentialUtils;
import com.sydanor.discoveryagentclient.EmChannel;
import com.sydanor.discoveryagentclient.probes.Probe;
import com.sydanor.discoveryagentclient.proxy.ProxyProbeService;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The VM_WARE probe against the vCenter simulator of .ci/services/vcsim.sh (127.0.0.1, vCenterPort 8989 in the
 * tests' common.properties, user vcuser): EM's /probe through ClientHandler and ProbeService, the answer as it
 * reaches EM.
 */
class VCenterJobsTest {

	static final String VCENTER = "127.0.0.1";
	static final String USER = "vcuser";
	static final String PASSWORD = "Vcsim#2026";

	static Credential vCenterCredential(String id, String password, String ipRange) {
		return Credential.builder().id(id).name("vc-" + id).userName(USER).password(password)
				.credentialType(CredentialTypes.VM_WARE).ipRange(ipRange).active(true).build();
	}

	@BeforeEach
	void emptyStore() {
		CredentialUtils.deleteAllCredentials();
		CredentialUtils.flushAssociatedCredentials(List.of(), true);
	}

	@AfterEach
	void allCredentials() {
		// The configuration is static; the MATCHING test's value is reset here so it does not
		// carry over.
		CredentialUtils.LINUX_CREDENTIAL_CONFIGURATION = "ALL";
	}

	@Test
	void vmWareProbeSendsEmTheVCentersDatacentersClustersHostsVmsAndDatastores() throws Exception {
		CredentialUtils.addCredential(vCenterCredential("vc1", PASSWORD, ""));
		JSONObject response;
		try (EmChannel em = new EmChannel()) {
			em.pushProbe("scan-VM_WARE", "VM_WARE", "host", VCENTER);
			response = em.probeResponse(120);
		}
		assertTrue(response.getBoolean("status"), response.toString());
		assertEquals("SUCCESS", response.getString("errorCode"));
		assertEquals("vc1", response.getString("credentialProfileId"));
		assertEquals("r1", response.getString("requestId"));

		JSONObject vCenter = new JSONObject(response.getString("response"));
		assertEquals("VMware vCenter Server @ " + VCENTER, vCenter.getString("Asset Name"));
		JSONObject datacenter = vCenter.getJSONArray("Datacenters").getJSONObject(0);
		assertEquals("DC0", datacenter.getString("Datacenter Name"));
		// The datacenter's own Hosts list holds the standalone host, apart from the cluster's
		// hosts.
		JSONObject standalone = datacenter.getJSONArray("Hosts").getJSONObject(0);
		assertEquals(List.of("DC0_H0_VM0", "DC0_H0_VM1"), names(standalone.getJSONArray("All_VMs"), "VM Name"));
		JSONObject cluster = datacenter.getJSONArray("Clusters").getJSONObject(0);
		assertEquals("DC0_C0", cluster.getString("Cluster Name"));
		JSONArray clusterHosts = cluster.getJSONArray("Hosts");
		// Three cluster hosts, each asserted to use LocalDS_0; the cluster's VMs are pooled and
		// sorted, since which host runs which VM is not checked.
		assertEquals(3, clusterHosts.length());
		List<String> vms = new ArrayList<>();
		for (int i = 0; i < clusterHosts.length(); i++) {
			JSONObject host = clusterHosts.getJSONObject(i);
			assertEquals(List.of("LocalDS_0"), names(host.getJSONArray("Datastore"), "Datastore.name"));
			vms.addAll(names(host.getJSONArray("All_VMs"), "VM Name"));
		}
		assertEquals(List.of("DC0_C0_RP0_VM0", "DC0_C0_RP0_VM1"), vms.stream().sorted().toList());
	}

	@Test
	void vmWareProbeWithAWrongPasswordGetsAnErrorResponse() throws Exception {
		CredentialUtils.addCredential(vCenterCredential("vc2", "wrong", ""));
		JSONObject response;
		try (EmChannel em = new EmChannel()) {
			em.pushProbe("scan-VM_WARE", "VM_WARE", "host", VCENTER);
			response = em.probeResponse(120);
		}
		assertFalse(response.getBoolean("status"));
		assertEquals("INVALID_CREDENTIAL", response.getString("errorCode"));
		assertEquals("No vCenter Credentials match for host " + VCENTER, response.getString("description"));
		// A failed login leaves no association.
		assertNull(CredentialUtils.getAssociatedCredential(VCENTER));
	}

	@Test
	void olderPathLogsInWithTheCredentialThatWorksAndListsEachHostWithItsOwnVms() throws Exception {
		CredentialUtils.addCredential(vCenterCredential("bad", "wrong", ""));
		CredentialUtils.addCredential(vCenterCredential("good", PASSWORD, "10.1.1.1"));
		CredentialUtils.associateCredentialWithHost(VCENTER, "bad");
		// Built from JSON with Gson, without a timeout, and run straight through
		// ProxyProbeService.runProbe instead of being pushed by EM.
		Probe probe = new com.google.gson.Gson().fromJson(new JSONObject().put("scanId", "s-old").put("probeId", "p-old")
				.put("probeType", "VM_WARE").put("parameters", new JSONObject(Map.of("host", VCENTER))).toString(), Probe.class);

		JSONObject response;
		try (EmChannel em = new EmChannel()) {
			ProxyProbeService.runProbe(probe);
			response = em.probeResponse(120);
		}
		assertTrue(response.getBoolean("status"), response.toString());
		assertEquals("good", response.getString("credentialProfileId"));
		assertEquals("good", CredentialUtils.getAssociatedCredential(VCENTER).getCredentialProfileId());
		JSONObject details = new JSONObject(response.getString("response"));
		assertEquals("vpx", details.getString("PRODUCT_ID"));
		assertEquals("6.0", details.getString("PRODUCT_VERSION"));
		JSONArray hosts = details.getJSONArray("ESXi Host");
		assertEquals(3, hosts.length());
		List<String> vms = new ArrayList<>();
		for (int i = 0; i < hosts.length(); i++) {
			assertEquals("DC0_C0", hosts.getJSONObject(i).getString("Cluster"));
			vms.addAll(names(hosts.getJSONObject(i).getJSONArray("Virtual Machine"), "VM Name"));
		}
		// Three hosts must yield exactly these two names, so a VM listed under more than one host
		// would make the list longer and fail.
		assertEquals(List.of("DC0_C0_RP0_VM0", "DC0_C0_RP0_VM1"), vms.stream().sorted().toList(),
				"each VM under its own host only");
	}

	@Test
	void olderPathLeavesOutADisconnectedHostAndListsTheOthers() throws Exception {
		// the second simulator of .ci/services/vcsim.sh, on 127.0.0.2: the first host of its cluster is disconnected
		CredentialUtils.addCredential(vCenterCredential("good", PASSWORD, ""));
		Probe probe = new com.google.gson.Gson().fromJson(new JSONObject().put("scanId", "s-dis").put("probeId", "p-dis")
				.put("probeType", "VM_WARE").put("parameters", new JSONObject(Map.of("host", "127.0.0.2"))).toString(), Probe.class);
		JSONObject response;
		try (EmChannel em = new EmChannel()) {
			ProxyProbeService.runProbe(probe);
			response = em.probeResponse(120);
		}
		assertTrue(response.getBoolean("status"), response.toString());
		// Two hosts are listed; the disconnected one is left out.
		assertEquals(2, new JSONObject(response.getString("response")).getJSONArray("ESXi Host").length());
	}

	@Test
	void matchingConfigurationTriesOnlyCredentialsOfTheHostsRange() {
		CredentialUtils.addCredential(vCenterCredential("other", PASSWORD, "10.1.1.1"));
		CredentialUtils.LINUX_CREDENTIAL_CONFIGURATION = "MATCHING";
		assertNull(VSphereConnection.getServiceInstanceForHost(VCENTER));
		assertNull(CredentialUtils.getAssociatedCredential(VCENTER));

		CredentialUtils.addCredential(vCenterCredential("mine", PASSWORD, "127.0.0.1"));
		ServiceInstance serviceInstance = VSphereConnection.getServiceInstanceForHost(VCENTER);
		assertNotNull(serviceInstance);
		// Logs out of the session the check opened; the association stays and is asserted next.
		serviceInstance.getServerConnection().logout();
		assertEquals("mine", CredentialUtils.getAssociatedCredential(VCENTER).getCredentialProfileId());
	}

	/**
	 * Sorted, so comparisons do not depend on the order the simulator returns.
	 */
	static List<String> names(JSONArray array, String key) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			names.add(array.getJSONObject(i).getString(key));
		}
		return names.stream().sorted().toList();
	}
}
