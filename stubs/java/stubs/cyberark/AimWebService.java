package stubs.cyberark;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import io.netty.handler.codec.http.QueryStringDecoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the CyberArk AIM web service (Central Credential Provider): HTTPS that demands a client
 * certificate the server trusts, and
 * {@code GET /AIMWebService/api/Accounts?AppID=..&Safe=..&<field>=<value>} answering the one account of the data
 * file (a JSON array of accounts) whose "AppIDs" hold the AppID and whose fields match every other parameter
 * (names case-insensitive; "Object" is the account's "Name"). The answer is the account's fields (Content,
 * UserName, Name, PolicyID, Address, Safe, ...); 404 APPAP004E when none matches, 400 when several do.
 *
 * <pre>java stubs.cyberark.AimWebService [port] [data file] [dir with the stand-in's stores, made by Certificates]</pre>
 */
public class AimWebService {

	public static final int DEFAULT_PORT = 9445;
	public static final String DATA_FILE = "stubs/java/stubs/cyberark/accounts.json";
	private static final String PATH = "/AIMWebService/api/Accounts";

	private AimWebService() {
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		Path data = Path.of(args.length > 1 ? args[1] : DATA_FILE);
		Path stores = Path.of(args.length > 2 ? args[2] : "target/cyberark-stub");
		start(port, data, stores.resolve(Certificates.SERVER_KEYSTORE), stores.resolve(Certificates.SERVER_TRUSTSTORE),
				Certificates.PASSWORD);
		System.out.println("CyberArk AIM stand-in on https://localhost:" + port + PATH + " with " + data);
	}

	/** Starts the service on 127.0.0.1:port; keyStore holds its key, trustStore the client certificates it accepts. */
	public static HttpsServer start(int port, Path dataFile, Path keyStore, Path trustStore, String password)
			throws Exception {
		char[] pass = password.toCharArray();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(load(keyStore, pass), pass);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(load(trustStore, pass));
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters parameters = getSSLContext().getDefaultSSLParameters();
				parameters.setNeedClientAuth(true);
				params.setSSLParameters(parameters);
			}
		});
		server.createContext(PATH, exchange -> answer(exchange, dataFile));
		server.start();
		return server;
	}

	private static KeyStore load(Path file, char[] pass) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(file)) {
			store.load(in, pass);
		}
		return store;
	}

	private static void answer(HttpExchange exchange, Path dataFile) throws IOException {
		try (exchange) {
			if (!"GET".equals(exchange.getRequestMethod())) {
				send(exchange, 405, error("APPAP001E", "Only GET is served"));
				return;
			}
			Map<String, List<String>> query = new QueryStringDecoder(exchange.getRequestURI()).parameters();
			String appId = first(query, "AppID");
			if (appId == null) {
				send(exchange, 400, error("APPAP282E", "The AppID parameter is missing"));
				return;
			}
			List<JSONObject> found = new ArrayList<>();
			JSONArray accounts = new JSONArray(Files.readString(dataFile));
			for (int i = 0; i < accounts.length(); i++) {
				JSONObject account = accounts.getJSONObject(i);
				if (account.getJSONArray("AppIDs").toList().contains(appId) && matches(account, query)) {
					found.add(account);
				}
			}
			if (found.isEmpty()) {
				send(exchange, 404, error("APPAP004E", "Password object matching query [" + exchange.getRequestURI().getRawQuery()
						+ "] was not found (Diagnostic Info: 5)"));
			} else if (found.size() > 1) {
				send(exchange, 400, error("APPAP227E", "Too many objects (" + found.size() + ") found for the query"));
			} else {
				JSONObject answer = new JSONObject(found.get(0).toMap());
				answer.remove("AppIDs");
				send(exchange, 200, answer);
			}
		}
	}

	private static boolean matches(JSONObject account, Map<String, List<String>> query) {
		for (Map.Entry<String, List<String>> parameter : query.entrySet()) {
			String name = parameter.getKey().equalsIgnoreCase("Object") ? "Name" : parameter.getKey();
			if (name.equalsIgnoreCase("AppID")) {
				continue;
			}
			String value = null;
			for (String key : account.keySet()) {
				if (key.equalsIgnoreCase(name)) {
					value = account.optString(key, null);
				}
			}
			if (value == null || !value.equalsIgnoreCase(parameter.getValue().get(0))) {
				return false;
			}
		}
		return true;
	}

	private static String first(Map<String, List<String>> query, String name) {
		for (Map.Entry<String, List<String>> parameter : query.entrySet()) {
			if (parameter.getKey().equalsIgnoreCase(name)) {
				return parameter.getValue().get(0);
			}
		}
		return null;
	}

	private static JSONObject error(String code, String message) {
		return new JSONObject().put("ErrorCode", code).put("ErrorMsg", message);
	}

	private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
