package com.sydanor.discoveryagentclient.kubernetes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydanor.discoveryagentclient.ClientConstants.CredentialTypes;
import com.sydanor.discoveryagentclient.ClientHome;
import com.sydanor.discoveryagentclient.Credential;
import com.sydanor.discoveryagentclient.CredentialUtils;
import com.sydanor.discoveryagentclient.EmChannel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.kubernetes.KubernetesApiServer;

/**
 * Kubernetes credential files from EM (/updateFileInClient), and the Kubernetes probe against the API server
 * stand-in on 9446, both as EM's messages through ClientHandler.
 */
class KubernetesJobsTest {

	static final String CLUSTER = "127.0.0.1";
	/**
	 * The client key, client certificate and CA certificate are read from here after the API
	 * server has started.
	 */
	static final Path STUB_KEYS = Path.of("target", "k8s-stub");
	/**
	 * EM's credential files land here, named by credential id plus a fixed suffix.
	 */
	static final Path K8S = Path.of(ClientHome.getDCTHome(), "Credential", "K8s");
	static KubernetesApiServer apiServer;

	@BeforeAll
	static void startApiServer() throws Exception {
		apiServer = new KubernetesApiServer(9446, Path.of("stubs/java/stubs/kubernetes/cluster.json"), STUB_KEYS);
	}

	@AfterAll
	static void stopApiServer() {
		apiServer.stop();
	}

	@BeforeEach
	void emptyStore() {
		CredentialUtils.deleteAllCredentials();
		// Host associations are flushed too, so a credential tied to the cluster host by an
		// earlier test cannot be picked.
		CredentialUtils.flushAssociatedCredentials(List.of(), true);
	}

	/** the message EM sends with /updateFileInClient: a probe whose extraParameters name the file */
	static String fileMessage(JSONObject file) {
		file.put("category", "Credential").put("categoryName", "Kubernetes");
		return new JSONObject().put("scanId", "k8s-files")
				.put("parameters", new JSONObject().put("extraParameters", file.toString())).toString();
	}

	/** the stand-in's client key, client certificate and CA certificate, as EM sends them for credential id */
	static void sendCredentialFiles(EmChannel em, String id, String caFile) throws Exception {
		// The stored name is id + suffix, e.g. kc1 + k8s.key = kc1k8s.key. The CA source is a
		// parameter so that a test can send a CA that does not match.
		String[][] files = { { "k8s.key", "client.key" }, { "k8sCert.crt", "client.crt" }, { "k8sCaCert.crt", caFile } };
		for (String[] file : files) {
			em.push("/updateFileInClient", fileMessage(new JSONObject().put("action", "add").put("fileName", id + file[0])
					.put("fileContent", Files.readString(STUB_KEYS.resolve(file[1])))));
		}
	}

	static Credential kubernetesCredential(String id) {
		Credential credential = Credential.builder().id(id).name("k8s-" + id).credentialType(CredentialTypes.KUBERNETES)
				.ipRange("").active(true).build();
		// This must match the API server's port; it is also echoed back as Server Port.
		credential.setPort("9446");
		return credential;
	}

	@Test
	void credentialFilesFromEmLetTheKubernetesProbeSendTheClusterToEm() throws Exception {
		JSONObject response;
		try (EmChannel em = new EmChannel()) {
			sendCredentialFiles(em, "kc1", "ca.crt");
			assertEquals(Files.readString(STUB_KEYS.resolve("client.key")), Files.readString(K8S.resolve("kc1k8s.key")));
			assertEquals(Files.readString(STUB_KEYS.resolve("client.crt")), Files.readString(K8S.resolve("kc1k8sCert.crt")));
			assertEquals(Files.readString(STUB_KEYS.resolve("ca.crt")), Files.readString(K8S.resolve("kc1k8sCaCert.crt")));
			CredentialUtils.addCredential(kubernetesCredential("kc1"));
			em.pushProbe("scan-KUBERNETES", "KUBERNETES", "host", CLUSTER);
			response = em.probeResponse(120);
		}
		assertTrue(response.getBoolean("status"), response.toString());
		assertEquals("kc1", response.getString("credentialProfileId"));
		JSONObject inventory = new JSONObject(response.getString("response"));
		assertEquals("9446", inventory.getString("Server Port"));
		assertEquals(List.of("default", "kube-system", "shop"), names(inventory, "namespaces"));
		assertEquals(List.of("k8s-master-1", "k8s-worker-1"), names(inventory, "nodes"));
		assertEquals(List.of("kube-dns", "kubernetes", "storefront"), names(inventory, "services"));
		assertEquals(List.of("coredns-7db6d8ff4d-x2m9q", "storefront-6d4cf56db6-7kq2p"), names(inventory, "pods"));
	}

	@Test
	void deleteRemovesTheFilesAndNamesOutsideTheFolderAreRefused() throws Exception {
		try (EmChannel em = new EmChannel()) {
			sendCredentialFiles(em, "kc2", "ca.crt");
			em.push("/updateFileInClient", fileMessage(new JSONObject().put("action", "delete").put("id", "kc2")));
			for (String file : List.of("kc2k8s.key", "kc2k8sCert.crt", "kc2k8sCaCert.crt")) {
				assertFalse(Files.exists(K8S.resolve(file)), file);
			}
			em.push("/updateFileInClient", fileMessage(new JSONObject().put("action", "add")
					.put("fileName", "../../../escaped.crt").put("fileContent", "x")));
			// Three levels up from the folder, the add must write nothing.
			assertFalse(Files.exists(K8S.resolve("../../../escaped.crt").normalize()));
			// names that climb out of the folder to another place inside the install home
			em.push("/updateFileInClient", fileMessage(new JSONObject().put("action", "add")
					.put("fileName", "../../escaped.crt").put("fileContent", "x")));
			// deleteIfExists both checks that nothing was written and removes it if something was.
			assertFalse(Files.deleteIfExists(K8S.resolve("../../escaped.crt").normalize()));
			// This file sits one level above the credential folder. A delete with id ../kc9 must
			// leave it, and deleteIfExists returning true proves it is still there.
			Path kept = Files.writeString(K8S.resolve("../kc9k8s.key").normalize(), "kept");
			em.push("/updateFileInClient", fileMessage(new JSONObject().put("action", "delete").put("id", "../kc9")));
			assertTrue(Files.deleteIfExists(kept));
		}
	}

	@Test
	void credentialWithoutWorkingFilesOrNoCredentialIsReported() throws Exception {
		KubernetesUtils kubernetes = new KubernetesUtils();
		JSONObject none = kubernetes.getKubernetesCredentialByHost(CLUSTER);
		// With no stored credential, the CREDENTIAL entry is Optional.empty rather than absent.
		assertEquals(Optional.empty(), none.get(KubernetesUtils.CREDENTIAL));
		assertTrue(none.getString(KubernetesUtils.PROBE_RESPONSE).startsWith("Kubernetes API Failed since No credential"));

		// a CA file that is not the cluster's CA: curl refuses the server
		JSONObject response;
		try (EmChannel em = new EmChannel()) {
			// The client certificate sent as CA cannot verify the server, so the credential is
			// found but the API call fails.
			sendCredentialFiles(em, "kc3", "client.crt");
			CredentialUtils.addCredential(kubernetesCredential("kc3"));
			em.pushProbe("scan-KUBERNETES", "KUBERNETES", "host", CLUSTER);
			response = em.probeResponse(120);
		}
		assertFalse(response.getBoolean("status"));
		assertEquals("INVALID_CREDENTIAL", response.getString("errorCode"));
		assertEquals("Found some Kubernetes Credential but API testing Failed on Host : " + CLUSTER,
				response.getString("description"));
	}

	static List<String> names(JSONObject inventory, String resource) {
		JSONArray items = new JSONObject(inventory.getString(resource)).getJSONArray("items");
		// Sorting makes the comparison independent of the order the API server lists items in.
		return items.toList().stream().map(item -> (String) ((java.util.Map<?, ?>) ((java.util.Map<?, ?>) item)
				.get("metadata")).get("name")).sorted().toList();
	}
}
