package stubs.kubernetes;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for a Kubernetes API server (none can be had here) as the client's Kubernetes probe reads it with curl:
 * HTTPS with mutual TLS (only clients with a certificate of the cluster's CA get in), {@code GET /api/v1} (the
 * resource list) and {@code GET /api/v1/<resource>} (the list of that resource); anything else gets a
 * {@code Status} of {@code Failure}, as the API server answers. The resources and their objects come from a JSON
 * data file: {@code {"<resource>": {"kind", "namespaced", "items": [...]}}} (cluster.json beside this file).
 * At its first start it makes the cluster's CA, the server's key (for 127.0.0.1 and localhost) and a client key
 * with keytool, in the certificate folder: {@code ca.crt}, {@code client.crt} and {@code client.key} (PEM) are what
 * EM hands the client for a Kubernetes credential.
 * Run: {@code java ... stubs.kubernetes.KubernetesApiServer [port, 9446] [data file] [certificate folder]}.
 */
public class KubernetesApiServer {

	private static final String STORE_PASSWORD = "stub-k8s";

	private final HttpsServer server;
	private final JSONObject data;

	public KubernetesApiServer(int port, Path dataFile, Path certFolder) throws Exception {
		data = new JSONObject(Files.readString(dataFile));
		KeyStore keys = makeKeys(certFolder);
		SSLContext context = serverContext(keys);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters parameters = context.getDefaultSSLParameters();
				parameters.setNeedClientAuth(true);
				params.setSSLParameters(parameters);
			}
		});
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9446;
		Path dataFile = Path.of(args.length > 1 ? args[1] : "stubs/java/stubs/kubernetes/cluster.json");
		Path certFolder = Path.of(args.length > 2 ? args[2] : "target/k8s-stub");
		new KubernetesApiServer(port, dataFile, certFolder);
		System.out.println("Kubernetes API server stand-in on https://127.0.0.1:" + port + "/api/v1; client files in "
				+ certFolder.toAbsolutePath());
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
		if (!"GET".equals(exchange.getRequestMethod())) {
			reply(exchange, 405, status(405, "MethodNotAllowed", "the server does not allow this method"));
		} else if (path.equals("/api/v1")) {
			reply(exchange, 200, resourceList());
		} else if (path.startsWith("/api/v1/") && data.has(path.substring("/api/v1/".length()))) {
			reply(exchange, 200, list(path.substring("/api/v1/".length())));
		} else {
			reply(exchange, 404, status(404, "NotFound", "the server could not find the requested resource"));
		}
	}

	private JSONObject resourceList() {
		JSONArray resources = new JSONArray();
		for (String name : data.keySet()) {
			JSONObject resource = data.getJSONObject(name);
			resources.put(new JSONObject().put("name", name).put("singularName", "")
					.put("namespaced", resource.getBoolean("namespaced")).put("kind", resource.getString("kind"))
					.put("verbs", new JSONArray(List.of("get", "list"))));
		}
		return new JSONObject().put("kind", "APIResourceList").put("groupVersion", "v1").put("resources", resources);
	}

	private JSONObject list(String name) {
		JSONObject resource = data.getJSONObject(name);
		return new JSONObject().put("kind", resource.getString("kind") + "List").put("apiVersion", "v1")
				.put("metadata", new JSONObject().put("resourceVersion", "1"))
				.put("items", resource.getJSONArray("items"));
	}

	private static JSONObject status(int code, String reason, String message) {
		return new JSONObject().put("kind", "Status").put("apiVersion", "v1").put("metadata", new JSONObject())
				.put("status", "Failure").put("message", message).put("reason", reason).put("code", code);
	}

	private static void reply(HttpExchange exchange, int code, JSONObject body) throws IOException {
		byte[] bytes = body.toString(2).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** the CA, server and client keys in certFolder/keys.p12 (made once), and the client's PEM files */
	private static KeyStore makeKeys(Path certFolder) throws Exception {
		Files.createDirectories(certFolder);
		Path store = certFolder.resolve("keys.p12");
		if (!Files.exists(store)) {
			keytool(store, "-alias", "ca", "-dname", "CN=stub-kubernetes-ca", "-ext", "bc:c");
			keytool(store, "-alias", "apiserver", "-dname", "CN=kube-apiserver", "-signer", "ca",
					"-ext", "san=ip:127.0.0.1,dns:localhost", "-ext", "eku=serverAuth");
			keytool(store, "-alias", "client", "-dname", "CN=sydanor,O=system:masters", "-signer", "ca",
					"-ext", "eku=clientAuth");
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (var in = Files.newInputStream(store)) {
			keys.load(in, STORE_PASSWORD.toCharArray());
		}
		Files.writeString(certFolder.resolve("ca.crt"), pem("CERTIFICATE", keys.getCertificate("ca").getEncoded()));
		Files.writeString(certFolder.resolve("client.crt"), pem("CERTIFICATE", keys.getCertificate("client").getEncoded()));
		Key clientKey = keys.getKey("client", STORE_PASSWORD.toCharArray());
		Files.writeString(certFolder.resolve("client.key"), pem("PRIVATE KEY", clientKey.getEncoded()));
		return keys;
	}

	private static void keytool(Path store, String... args) throws Exception {
		List<String> command = new java.util.ArrayList<>(List.of(
				Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD,
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "3650"));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
			throw new IOException("keytool failed: " + output);
		}
	}

	private static SSLContext serverContext(KeyStore keys) throws Exception {
		char[] password = STORE_PASSWORD.toCharArray();
		KeyStore serverKey = KeyStore.getInstance("PKCS12");
		serverKey.load(null, null);
		serverKey.setKeyEntry("apiserver", keys.getKey("apiserver", password), password,
				keys.getCertificateChain("apiserver"));
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(serverKey, password);

		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(null, null);
		Certificate ca = keys.getCertificate("ca");
		trusted.setCertificateEntry("ca", ca);
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(trusted);

		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		return context;
	}

	private static String pem(String type, byte[] der) {
		return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
				.encodeToString(der) + "\n-----END " + type + "-----\n";
	}
}
