package stubs.storage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the storage and hyper-converged systems that host type detection recognises over REST (none can be
 * had here), answering over plain HTTP on the ports and paths {@code HostTypeDetection} uses:
 * <ul>
 * <li>Nutanix Prism, port 9440, HTTP Basic authentication: {@code POST /api/nutanix/v3/clusters/list} (Prism
 * Central v3, {@code {"kind":"cluster"}}) and {@code GET /PrismGateway/services/rest/v2.0/clusters} (Prism Element
 * v2.0);</li>
 * <li>HP MSA, port 443: {@code POST /v2/login} with {@code {"username","password"}} gives a token, then
 * {@code GET /v2/system} with {@code Authorization: Bearer <token>};</li>
 * <li>NetApp ONTAP, port 443: {@code POST /api/security/authentication/cluster-tokens} with
 * {@code {"username","password"}} gives a token, then {@code GET /api/cluster} with the bearer token.</li>
 * </ul>
 * Wrong users get 401, tokens of another system or none get 401. Users, clusters and the MSA system come from a
 * JSON data file, {@code {"nutanix":{"users":[{"username","password"}],"clusters":[{"uuid","name","version",...}]},
 * "hpMsa":{"users":[...],"system":{...}}, "netapp":{"users":[...],"cluster":{...}}}} (storage-data.json beside
 * this file). Run: {@code java ... stubs.storage.StorageApiStandIn [bind address, 127.0.0.1] [data file]
 * [Nutanix port, 9440] [HP MSA / NetApp port, 443]}.
 */
public class StorageApiStandIn {

	public static final String DEFAULT_DATA = "stubs/java/stubs/storage/storage-data.json";

	private final JSONObject data;
	private final HttpServer nutanix;
	private final HttpServer storage;
	/** tokens given by a login: token -> "hpMsa" or "netapp" */
	private final Map<String, String> tokens = new ConcurrentHashMap<>();

	public StorageApiStandIn(String bindAddress, Path dataFile, int nutanixPort, int storagePort) throws IOException {
		data = new JSONObject(Files.readString(dataFile));
		nutanix = HttpServer.create(new InetSocketAddress(bindAddress, nutanixPort), 0);
		nutanix.createContext("/api/nutanix/v3/clusters/list", this::prismCentralClusters);
		nutanix.createContext("/PrismGateway/services/rest/v2.0/clusters", this::prismElementClusters);
		storage = HttpServer.create(new InetSocketAddress(bindAddress, storagePort), 0);
		storage.createContext("/v2/login", exchange -> login(exchange, "hpMsa", 200));
		storage.createContext("/v2/system", this::msaSystem);
		storage.createContext("/api/security/authentication/cluster-tokens", exchange -> login(exchange, "netapp", 201));
		storage.createContext("/api/cluster", this::ontapCluster);
		nutanix.start();
		storage.start();
	}

	public void stop() {
		nutanix.stop(0);
		storage.stop(0);
	}

	public static void main(String[] args) throws IOException {
		String bindAddress = args.length > 0 ? args[0] : "127.0.0.1";
		Path dataFile = Path.of(args.length > 1 ? args[1] : DEFAULT_DATA);
		int nutanixPort = args.length > 2 ? Integer.parseInt(args[2]) : 9440;
		int storagePort = args.length > 3 ? Integer.parseInt(args[3]) : 443;
		new StorageApiStandIn(bindAddress, dataFile, nutanixPort, storagePort);
		System.out.println("Storage stand-in on " + bindAddress + ": Nutanix port " + nutanixPort
				+ ", HP MSA / NetApp port " + storagePort);
	}

	// ---------------------------------------------------------------- Nutanix

	private void prismCentralClusters(HttpExchange exchange) throws IOException {
		if (!expect(exchange, "POST") || !basicAuthOk(exchange, "nutanix")) {
			return;
		}
		JSONObject filter = jsonBody(exchange);
		if (!"cluster".equals(filter.optString("kind"))) {
			send(exchange, 422, new JSONObject().put("api_version", "3.1").put("state", "ERROR")
					.put("message_list", new JSONArray().put(new JSONObject().put("message", "kind must be cluster"))));
			return;
		}
		JSONArray entities = new JSONArray();
		for (Object o : clusters()) {
			JSONObject cluster = (JSONObject) o;
			entities.put(new JSONObject()
					.put("metadata", new JSONObject().put("kind", "cluster").put("uuid", cluster.getString("uuid")))
					.put("spec", new JSONObject().put("name", cluster.getString("name")))
					.put("status", new JSONObject().put("state", "COMPLETE").put("name", cluster.getString("name"))
							.put("resources", new JSONObject().put("config", new JSONObject().put("software_map",
									new JSONObject().put("NOS", new JSONObject().put("version", cluster.optString("version"))))))));
		}
		send(exchange, 200, new JSONObject().put("api_version", "3.1").put("entities", entities)
				.put("metadata", new JSONObject().put("kind", "cluster").put("total_matches", entities.length())
						.put("length", entities.length()).put("offset", 0)));
	}

	private void prismElementClusters(HttpExchange exchange) throws IOException {
		if (!expect(exchange, "GET") || !basicAuthOk(exchange, "nutanix")) {
			return;
		}
		JSONArray entities = new JSONArray();
		for (Object o : clusters()) {
			JSONObject cluster = new JSONObject(o.toString());
			cluster.put("id", cluster.getString("uuid") + "::" + Math.abs(cluster.getString("uuid").hashCode()));
			entities.put(cluster);
		}
		send(exchange, 200, new JSONObject().put("entities", entities).put("metadata", new JSONObject()
				.put("grand_total_entities", entities.length()).put("total_entities", entities.length())));
	}

	private JSONArray clusters() {
		return data.getJSONObject("nutanix").getJSONArray("clusters");
	}

	private boolean basicAuthOk(HttpExchange exchange, String system) throws IOException {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.startsWith("Basic ")) {
			String[] userPassword = new String(Base64.getDecoder().decode(header.substring(6).trim()),
					StandardCharsets.UTF_8).split(":", 2);
			if (userPassword.length == 2 && knownUser(system, userPassword[0], userPassword[1])) {
				return true;
			}
		}
		send(exchange, 401, new JSONObject().put("state", "ERROR").put("code", 401)
				.put("message_list", new JSONArray().put(new JSONObject().put("message", "Authentication required."))));
		return false;
	}

	// ---------------------------------------------------------------- HP MSA and NetApp

	private void login(HttpExchange exchange, String system, int okStatus) throws IOException {
		if (!expect(exchange, "POST")) {
			return;
		}
		JSONObject login = jsonBody(exchange);
		if (!knownUser(system, login.optString("username"), login.optString("password"))) {
			send(exchange, 401, new JSONObject().put("error", new JSONObject().put("message", "Authentication failed")
					.put("code", "6691623")));
			return;
		}
		String token = UUID.randomUUID().toString();
		tokens.put(token, system);
		send(exchange, okStatus, new JSONObject().put("token", token).put("expiry_time", "PT1H"));
	}

	private void msaSystem(HttpExchange exchange) throws IOException {
		if (expect(exchange, "GET") && bearerOk(exchange, "hpMsa")) {
			JSONObject system = data.getJSONObject("hpMsa").getJSONObject("system");
			send(exchange, 200, new JSONObject().put("system", new JSONArray().put(system))
					.put("status", new JSONArray().put(new JSONObject().put("response-type", "Success")
							.put("return-code", 0))));
		}
	}

	private void ontapCluster(HttpExchange exchange) throws IOException {
		if (expect(exchange, "GET") && bearerOk(exchange, "netapp")) {
			JSONObject cluster = new JSONObject(data.getJSONObject("netapp").getJSONObject("cluster").toString());
			cluster.put("_links", new JSONObject().put("self", new JSONObject().put("href", "/api/cluster")));
			send(exchange, 200, cluster);
		}
	}

	private boolean bearerOk(HttpExchange exchange, String system) throws IOException {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.startsWith("Bearer ") && system.equals(tokens.get(header.substring(7).trim()))) {
			return true;
		}
		send(exchange, 401, new JSONObject().put("error", new JSONObject().put("message", "Not authorized")));
		return false;
	}

	// ---------------------------------------------------------------- common

	private boolean knownUser(String system, String user, String password) {
		for (Object o : data.getJSONObject(system).getJSONArray("users")) {
			JSONObject known = (JSONObject) o;
			if (known.getString("username").equals(user) && known.getString("password").equals(password)) {
				return true;
			}
		}
		return false;
	}

	private static boolean expect(HttpExchange exchange, String method) throws IOException {
		if (!exchange.getRequestMethod().equalsIgnoreCase(method)) {
			exchange.getResponseHeaders().set("Allow", method);
			send(exchange, 405, new JSONObject().put("error", "method not allowed"));
			return false;
		}
		return true;
	}

	private static JSONObject jsonBody(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		return new JSONObject(body.isBlank() ? "{}" : body);
	}

	private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
