package stubs.infoblox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for an InfoBlox grid master's WAPI v2.5 (the appliance cannot be had here), over HTTPS with a
 * self-signed key made at start (keytool) and Basic authentication. It answers what the discovery client asks:
 * {@code GET /wapi/v2.5/?_schema}, and searches of {@code network} and {@code ipv4address} with field filters
 * ({@code field=}, {@code field~=} regular expression, {@code field:=} any case, {@code field!=}), extensible
 * attribute filters ({@code *Name=value} with the same modifiers), {@code _return_fields}, {@code _return_fields+}
 * (repeats add up), {@code _max_results}, {@code _paging}/{@code _page_id} and {@code _return_as_object}.
 * Paged answers are {@code {"result":[...],"next_page_id":"..."}} with no {@code next_page_id} on the last page.
 * An ipv4address search by network gives every address of the network, UNUSED where the data names none.
 * The users, networks and addresses come from a JSON data file: {@code {"users":[{"username","password"}],
 * "networks":[{"network","network_view","comment","extattrs"}], "ipv4addresses":[{"ip_address","names",
 * "mac_address","types","usage","objects","extattrs","discovered_data"}]}} (infoblox-data.json beside this file).
 * Run: {@code java ... stubs.infoblox.InfoBloxAppliance [port, 9444] [data file]}.
 */
public class InfoBloxAppliance {

	private static final String BASE = "/wapi/v2.5/";
	private static final String[] NETWORK_DEFAULT_FIELDS = { "comment", "network", "network_view" };
	private static final String[] NETWORK_SEARCH_FIELDS = { "comment", "network", "network_view" };
	private static final String[] ADDRESS_DEFAULT_FIELDS = { "ip_address", "is_conflict", "mac_address", "names",
			"network", "network_view", "objects", "status", "types", "usage" };
	private static final String[] ADDRESS_SEARCH_FIELDS = { "ip_address", "network", "network_view", "status",
			"mac_address" };

	private final HttpsServer server;
	private final JSONObject data;
	/** open result sets of paged searches: page id -> the objects still to send, page size */
	private final Map<String, Cursor> cursors = new ConcurrentHashMap<>();

	private record Cursor(List<JSONObject> remaining, int pageSize) {
	}

	/** a WAPI error answer */
	private static class WapiError extends Exception {
		final int status;

		WapiError(int status, String text) {
			super(text);
			this.status = status;
		}
	}

	private InfoBloxAppliance(int port, Path dataFile) throws Exception {
		data = new JSONObject(Files.readString(dataFile));
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
		server.createContext("/wapi/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public static InfoBloxAppliance start(int port, Path dataFile) throws Exception {
		return new InfoBloxAppliance(port, dataFile);
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9444;
		Path dataFile = Path.of(args.length > 1 ? args[1] : "stubs/java/stubs/infoblox/infoblox-data.json");
		start(port, dataFile);
		System.out.println("InfoBlox WAPI stand-in on https://127.0.0.1:" + port + BASE + " with " + dataFile);
	}

	/** a key pair and self-signed certificate for 127.0.0.1, made with the JDK's keytool */
	private static SSLContext selfSignedContext() throws Exception {
		Path dir = Files.createTempDirectory("infoblox-standin");
		Path store = dir.resolve("wapi.p12");
		char[] pass = "changeit".toCharArray();
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "wapi", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=infoblox-standin", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
				"-keystore", store.toString(), "-storepass", "changeit", "-keypass", "changeit")
				.redirectErrorStream(true).redirectOutput(dir.resolve("keytool.out").toFile()).start();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed: " + Files.readString(dir.resolve("keytool.out")));
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(store)) {
			keyStore.load(in, pass);
		}
		Files.delete(store);
		Files.delete(dir.resolve("keytool.out"));
		Files.delete(dir);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, pass);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"InfoBlox ONE Platform\"");
				send(exchange, 401, "text/html", "<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML 2.0//EN\">\n<html><head>\n"
						+ "<title>401 Authorization Required</title>\n</head><body>\n<h1>Authorization Required</h1>\n"
						+ "<p>This server could not verify that you are authorized to access the document requested.</p>\n"
						+ "</body></html>\n");
				return;
			}
			try {
				if (!"GET".equals(exchange.getRequestMethod())) {
					throw new WapiError(400, "Only GET is served here");
				}
				String path = exchange.getRequestURI().getRawPath();
				if (!path.startsWith(BASE)) {
					throw new WapiError(400, "Unsupported WAPI version in " + path);
				}
				send(exchange, 200, "application/json", answer(path.substring(BASE.length()),
						parseQuery(exchange.getRequestURI().getRawQuery())).toString());
			} catch (WapiError e) {
				send(exchange, e.status, "application/json", new JSONObject().put("Error", "AdmConProtoError: "
						+ e.getMessage()).put("code", "Client.Ibap.Proto").put("text", e.getMessage()).toString(1));
			}
		}
	}

	private boolean authorized(String header) {
		if (header == null || !header.startsWith("Basic ")) {
			return false;
		}
		String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		int colon = pair.indexOf(':');
		JSONArray users = data.optJSONArray("users", new JSONArray());
		for (int i = 0; colon > 0 && i < users.length(); i++) {
			JSONObject user = users.getJSONObject(i);
			if (user.getString("username").equals(pair.substring(0, colon))
					&& user.getString("password").equals(pair.substring(colon + 1))) {
				return true;
			}
		}
		return false;
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** the query's arguments in order, each decoded; a key may repeat */
	private static List<String[]> parseQuery(String rawQuery) {
		List<String[]> arguments = new ArrayList<>();
		if (rawQuery == null) {
			return arguments;
		}
		for (String piece : rawQuery.split("&")) {
			if (piece.isEmpty()) {
				continue;
			}
			int eq = piece.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? piece : piece.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(piece.substring(eq + 1), StandardCharsets.UTF_8);
			arguments.add(new String[] { key, value });
		}
		return arguments;
	}

	private Object answer(String objectType, List<String[]> arguments) throws WapiError {
		Map<String, String> options = new LinkedHashMap<>();
		List<String[]> filters = new ArrayList<>();
		Set<String> extraFields = new LinkedHashSet<>();
		for (String[] argument : arguments) {
			if (argument[0].equals("_return_fields+")) {
				extraFields.addAll(List.of(argument[1].split(",")));
			} else if (argument[0].startsWith("_")) {
				options.put(argument[0], argument[1]);
			} else {
				filters.add(argument);
			}
		}
		if (options.containsKey("_schema")) {
			if (!objectType.isEmpty()) {
				throw new WapiError(400, "_schema of a single object type is not served here");
			}
			return new JSONObject().put("requested_version", "2.5")
					.put("supported_objects", new JSONArray(List.of("ipv4address", "network")))
					.put("supported_versions", new JSONArray(List.of("1.0", "1.1", "1.2", "1.3", "1.4", "2.0", "2.1",
							"2.2", "2.3", "2.4", "2.5")));
		}
		List<JSONObject> page;
		String nextPageId = null;
		boolean asObject = "1".equals(options.get("_return_as_object"));
		if (options.containsKey("_page_id")) {
			Cursor cursor = cursors.remove(options.get("_page_id"));
			if (cursor == null) {
				throw new WapiError(400, "Page id " + options.get("_page_id") + " is not valid or has expired");
			}
			page = takePage(cursor);
			nextPageId = remember(cursor);
			asObject = true;
		} else {
			for (String option : options.keySet()) {
				if (!Set.of("_return_fields", "_max_results", "_paging", "_return_as_object").contains(option)) {
					throw new WapiError(400, "Unknown argument/field: '" + option + "'");
				}
			}
			List<JSONObject> found = search(objectType, filters);
			List<String> fields = new ArrayList<>(List.of(options.containsKey("_return_fields")
					? options.get("_return_fields").split(",")
					: objectType.equals("network") ? NETWORK_DEFAULT_FIELDS : ADDRESS_DEFAULT_FIELDS));
			fields.addAll(extraFields);
			List<JSONObject> shaped = new ArrayList<>();
			for (JSONObject object : found) {
				shaped.add(shape(object, fields));
			}
			int maxResults = parseInt(options.getOrDefault("_max_results", "-1000"), "_max_results");
			if ("1".equals(options.get("_paging"))) {
				if (!asObject) {
					throw new WapiError(400, "_paging requires _return_as_object=1");
				}
				if (maxResults <= 0) {
					throw new WapiError(400, "_paging requires a positive _max_results");
				}
				Cursor cursor = new Cursor(shaped, maxResults);
				page = takePage(cursor);
				nextPageId = remember(cursor);
			} else if (maxResults < 0 && shaped.size() > -maxResults) {
				throw new WapiError(400, "Result set too large (> " + -maxResults + ")");
			} else {
				page = shaped.subList(0, Math.min(shaped.size(), Math.abs(maxResults)));
			}
		}
		JSONArray result = new JSONArray(page);
		if (!asObject) {
			return result;
		}
		JSONObject answer = new JSONObject().put("result", result);
		return nextPageId == null ? answer : answer.put("next_page_id", nextPageId);
	}

	private static List<JSONObject> takePage(Cursor cursor) {
		List<JSONObject> head = cursor.remaining().subList(0, Math.min(cursor.pageSize(), cursor.remaining().size()));
		List<JSONObject> page = new ArrayList<>(head);
		head.clear();
		return page;
	}

	/** a new page id for what is left of the cursor, or null when nothing is */
	private String remember(Cursor cursor) {
		if (cursor.remaining().isEmpty()) {
			return null;
		}
		String id = "789c" + UUID.randomUUID().toString().replace("-", "");
		cursors.put(id, cursor);
		return id;
	}

	private static int parseInt(String value, String name) throws WapiError {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new WapiError(400, "Invalid value for " + name + ": '" + value + "'");
		}
	}

	/** the object with _ref and the asked fields it has (extattrs always, empty when it has none) */
	private static JSONObject shape(JSONObject object, List<String> fields) {
		JSONObject shaped = new JSONObject().put("_ref", object.getString("_ref"));
		for (String field : fields) {
			if (object.has(field)) {
				shaped.put(field, object.get(field));
			} else if (field.equals("extattrs")) {
				shaped.put(field, new JSONObject());
			}
		}
		return shaped;
	}

	private List<JSONObject> search(String objectType, List<String[]> filters) throws WapiError {
		List<JSONObject> candidates = new ArrayList<>();
		if (objectType.equals("network")) {
			checkSearchable(filters, NETWORK_SEARCH_FIELDS);
			for (JSONObject network : networks()) {
				candidates.add(new JSONObject(network.toMap()).put("_ref", reference("network", "dns.network$"
						+ network.getString("network") + "/0", network.getString("network") + "/"
						+ network.getString("network_view"))));
			}
		} else if (objectType.equals("ipv4address")) {
			checkSearchable(filters, ADDRESS_SEARCH_FIELDS);
			candidates = addresses(filters);
		} else {
			throw new WapiError(400, "Unknown object type (" + objectType + ")");
		}
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject candidate : candidates) {
			boolean all = true;
			for (String[] filter : filters) {
				all &= matches(candidate, filter[0], filter[1]);
			}
			if (all) {
				found.add(candidate);
			}
		}
		return found;
	}

	private static void checkSearchable(List<String[]> filters, String[] searchable) throws WapiError {
		for (String[] filter : filters) {
			String field = fieldOf(filter[0]);
			if (!field.startsWith("*") && !List.of(searchable).contains(field)) {
				throw new WapiError(400, "Unknown argument/field: '" + field + "'");
			}
		}
	}

	/** a filter key without its search modifiers (~ regular expression, : any case, ! not) */
	private static String fieldOf(String key) {
		return key.replaceAll("[~:!]+$", "");
	}

	private static boolean matches(JSONObject object, String key, String wanted) throws WapiError {
		String field = fieldOf(key);
		String modifiers = key.substring(field.length());
		String actual;
		if (field.startsWith("*")) {
			JSONObject attribute = object.optJSONObject("extattrs", new JSONObject()).optJSONObject(field.substring(1));
			actual = attribute == null ? null : String.valueOf(attribute.opt("value"));
		} else if (field.equals("network") && object.has("ip_address") && !wanted.contains("/")) {
			actual = object.getString("network").split("/")[0];
		} else {
			actual = object.has(field) ? String.valueOf(object.get(field)) : null;
		}
		boolean hit;
		if (actual == null) {
			hit = false;
		} else if (modifiers.contains("~")) {
			try {
				hit = Pattern.compile(wanted, modifiers.contains(":") ? Pattern.CASE_INSENSITIVE : 0)
						.matcher(actual).find();
			} catch (RuntimeException e) {
				throw new WapiError(400, "Invalid regular expression '" + wanted + "'");
			}
		} else {
			hit = modifiers.contains(":") ? actual.equalsIgnoreCase(wanted) : actual.equals(wanted);
		}
		return modifiers.contains("!") != hit;
	}

	private List<JSONObject> networks() {
		List<JSONObject> list = new ArrayList<>();
		JSONArray networks = data.optJSONArray("networks", new JSONArray());
		for (int i = 0; i < networks.length(); i++) {
			JSONObject network = new JSONObject(networks.getJSONObject(i).toMap());
			list.add(network.put("network_view", network.optString("network_view", "default")));
		}
		return list;
	}

	/** the addresses of the networks the network / ip_address filters name: the data file's, else UNUSED ones */
	private List<JSONObject> addresses(List<String[]> filters) throws WapiError {
		String byNetwork = null;
		String byAddress = null;
		for (String[] filter : filters) {
			byNetwork = filter[0].equals("network") ? filter[1] : byNetwork;
			byAddress = filter[0].equals("ip_address") ? filter[1] : byAddress;
		}
		if (byNetwork == null && byAddress == null) {
			throw new WapiError(400, "An ipv4address search needs network or ip_address");
		}
		Map<Long, JSONObject> known = new LinkedHashMap<>();
		JSONArray records = data.optJSONArray("ipv4addresses", new JSONArray());
		for (int i = 0; i < records.length(); i++) {
			known.put(toLong(records.getJSONObject(i).getString("ip_address")), records.getJSONObject(i));
		}
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject network : networks()) {
			String[] cidr = network.getString("network").split("/");
			long first = toLong(cidr[0]);
			long last = first + (1L << (32 - Integer.parseInt(cidr[1]))) - 1;
			boolean named = byNetwork != null && (byNetwork.contains("/") ? byNetwork.equals(network.getString("network"))
					: byNetwork.equals(cidr[0]));
			if (byNetwork != null && !named) {
				continue;
			}
			long from = first;
			long to = last;
			if (byAddress != null) {
				from = toLong(byAddress);
				to = from;
				if (from < first || from > last) {
					continue;
				}
			}
			for (long address = from; address <= to; address++) {
				list.add(address(address, network, known.get(address), address == first, address == last));
			}
		}
		return list;
	}

	private static JSONObject address(long address, JSONObject network, JSONObject record, boolean isNetwork,
			boolean isBroadcast) {
		String ip = toText(address);
		JSONObject object = new JSONObject().put("ip_address", ip).put("network", network.getString("network"))
				.put("network_view", network.getString("network_view")).put("is_conflict", false)
				.put("mac_address", "").put("names", new JSONArray()).put("objects", new JSONArray())
				.put("types", new JSONArray()).put("usage", new JSONArray()).put("status", "UNUSED");
		if (isNetwork || isBroadcast) {
			object.put("types", new JSONArray().put(isNetwork ? "NETWORK" : "BROADCAST")).put("status", "USED");
		}
		if (record != null) {
			for (String key : record.keySet()) {
				object.put(key, record.get(key));
			}
			object.put("status", "USED");
		}
		return object.put("_ref", reference("ipv4address", "dns.ipv4_address$" + ip + "/0", ip));
	}

	private static String reference(String type, String key, String name) {
		return type + "/" + Base64.getEncoder().withoutPadding().encodeToString(key.getBytes(StandardCharsets.UTF_8))
				+ ":" + name;
	}

	private static long toLong(String ip) throws WapiError {
		String[] parts = ip.split("\\.");
		if (parts.length != 4) {
			throw new WapiError(400, "Invalid IPv4 address '" + ip + "'");
		}
		long value = 0;
		for (String part : parts) {
			value = value * 256 + parseInt(part, "IPv4 address");
		}
		return value;
	}

	private static String toText(long address) {
		return (address >> 24 & 255) + "." + (address >> 16 & 255) + "." + (address >> 8 & 255) + "." + (address & 255);
	}
}
