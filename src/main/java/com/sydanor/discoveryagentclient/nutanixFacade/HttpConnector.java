package com.sydanor.discoveryagentclient.nutanixFacade;

import com.sydanor.discoveryagentclient.ClientLogger;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * JSON calls to the REST APIs of Nutanix Prism. Each call answers a map: "status" (Boolean, true for an HTTP
 * 2xx answer), "statusCode" (Integer, when an answer came), the answer's body under "data" (post) or
 * "response" (get), and "error" (String) when the call failed or the answer was not 2xx.
 */
public class HttpConnector {

	private static final String CLASSNAME = "HttpConnector";
	private static final ClientLogger logger = ClientLogger.getLogger();

	private HttpConnector() {
	}

	/**
	 * POST of a JSON body with HTTP basic authentication.
	 *
	 * @param timeout seconds for connecting and for the answer
	 */
	public static Map<String, Object> post(String url, String userName, String password, String jsonBody, int timeout) {
		// Basic authentication is Base64 of "user:password" in UTF-8; for example "a:b" becomes
		// "YTpi".
		String auth = Base64.getEncoder().encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8));
		HttpRequest request = HttpRequest.newBuilder()
				.uri(URI.create(url))
				.header("Content-Type", "application/json")
				.header("Accept", "application/json")
				.header("Authorization", "Basic " + auth)
				.timeout(Duration.ofSeconds(timeout))
				.POST(HttpRequest.BodyPublishers.ofString(jsonBody == null ? "" : jsonBody))
				.build();
		return send(request, "data", timeout);
	}

	/**
	 * GET with the given headers (e.g. Accept, Authorization).
	 *
	 * @param timeout seconds for connecting and for the answer
	 */
	public static Map<String, Object> get(String url, Map<String, String> headers, int timeout) {
		HttpRequest.Builder builder = HttpRequest.newBuilder()
				.uri(URI.create(url))
				.timeout(Duration.ofSeconds(timeout))
				.GET();
		if (headers != null) {
			// header() adds to any earlier value of the same name. A name the HTTP client
			// restricts throws here, before send, so get() throws instead of answering a map.
			headers.forEach(builder::header);
		}
		return send(builder.build(), "response", timeout);
	}

	private static HashMap<String, Object> send(HttpRequest request, String bodyKey, int timeout) {
		HashMap<String, Object> result = new HashMap<>();
		try {
			// A new client for each call. The connect timeout and the request timeout both use the
			// same number of seconds.
			HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(timeout)).build();
			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
			int statusCode = response.statusCode();
			// Only 2xx counts as success. The default client does not follow redirects, so a 3xx
			// answer is a failure.
			boolean ok = statusCode >= 200 && statusCode < 300;
			result.put("status", ok);
			result.put("statusCode", statusCode);
			// The body is kept for non-2xx answers too, so callers can read the server's error
			// text.
			result.put(bodyKey, response.body());
			if (!ok) {
				result.put("error", "HTTP " + statusCode + " from " + request.uri());
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the calling thread still sees that it was stopped.
			Thread.currentThread().interrupt();
			result.put("status", false);
			result.put("error", "Interrupted: " + request.uri());
		} catch (Exception e) {
			// Maps for failed calls have no statusCode and no body key.
			logger.logInfo(CLASSNAME, request.method() + " " + request.uri() + " failed: " + e);
			result.put("status", false);
			result.put("error", e.getClass().getSimpleName() + ": " + e.getMessage());
		}
		return result;
	}
}
