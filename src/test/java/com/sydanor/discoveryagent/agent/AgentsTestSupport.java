package com.sydanor.discoveryagent.agent;

import com.sydanor.discoveryagentclient.Client;
import com.sydanor.discoveryagentclient.ClientHandler;
import com.sydanor.discoveryagentclient.ClientInitializer;
import com.sydanor.discoveryagentclient.ClientUtils;
import com.sydanor.discoveryagentclient.WebServices.ClientWebServiceRunner;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.HttpClientCodec;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import stubs.em.EmStandIn;

/** For the agent tests: EM as a recording channel, the web service, agents as plain HTTP requests. */
public final class AgentsTestSupport {

	public static final HttpClient HTTP = HttpClient.newHttpClient();

	private AgentsTestSupport() {
	}

	/**
	 * EM: the EM stand-in (stubs.em) and the client's connection to it, with the pipeline of ClientInitializer, so
	 * that EM's messages reach ClientHandler as on the wire and every request the client sends is recorded.
	 */
	public static final class Em implements AutoCloseable {
		private final EmStandIn em;
		private final NioEventLoopGroup group = new NioEventLoopGroup(1);
		private final Channel channel;
		private final List<JSONObject> skipped = new ArrayList<>();

		public Em() throws Exception {
			int port;
			try (ServerSocket free = new ServerSocket(0)) {
				port = free.getLocalPort();
			}
			em = new EmStandIn(port, "-", "-", "-").start();
			channel = new Bootstrap().group(group).channel(NioSocketChannel.class).handler(new ClientInitializer(false))
					.connect("127.0.0.1", port).sync().channel();
			// Code that talks to EM writes to this channel, so everything the client sends shows
			// up in em.requests.
			Client.setServerChannel(channel);
		}

		/** EM's message {"type","message"[,"requestId"]} to the client */
		public void say(String type, String message, String requestId) throws InterruptedException {
			String json = new JSONObject().put("type", type).put("message", message).putOpt("requestId", requestId).toString();
			for (int i = 0; i < 100 && !em.push(json); i++) {
				Thread.sleep(20); // until the stand-in has seen the connection
			}
		}

		/** form parameters of the next request to this path within 15 s (others are kept for later), or null */
		public Map<String, String> next(String path) throws InterruptedException {
			long end = System.currentTimeMillis() + 15000;
			// Requests put aside by earlier calls are checked first, so a request to another path
			// is never lost, only delayed.
			JSONObject request = skipped.stream().filter(r -> r.getString("path").equals(path)).findFirst().orElse(null);
			skipped.remove(request);
			// Each poll waits only for the time left before the 15 s deadline. The loop ends on a
			// match, or when a poll times out and returns null.
			while (request == null && (request = em.requests.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
				if (!request.getString("path").equals(path)) {
					skipped.add(request);
					request = null;
				}
			}
			if (request == null) {
				return null;
			}
			Map<String, String> form = new HashMap<>();
			// Every value goes through String.valueOf, so numbers and booleans come back as
			// strings.
			request.getJSONObject("params").toMap().forEach((k, v) -> form.put(k, String.valueOf(v)));
			return form;
		}

		@Override
		public void close() {
			// ClientHandler is taken out before the close so that it never sees this channel go
			// inactive.
			Client.setServerChannel(null);
			channel.pipeline().remove(ClientHandler.class);
			channel.close().syncUninterruptibly();
			group.shutdownGracefully();
			em.stop();
		}
	}

	/** Starts ClientWebServiceRunner (webservicesPort) unless it runs already. */
	public static synchronized void startWebService() throws InterruptedException {
		// With no webservicesPort property the port is 8190.
		int port = Integer.parseInt(ClientUtils.getCommonProperty("webservicesPort", "8190"));
		// The service is started only if nothing listens yet, so all tests share one instance. The
		// daemon thread does not keep the JVM alive.
		if (!listening(port)) {
			Thread thread = new Thread(new ClientWebServiceRunner());
			thread.setDaemon(true);
			thread.start();
		}
		// Waits up to 600 × 100 ms = 60 s. If the port still does not answer, it returns without
		// an error.
		for (int i = 0; i < 600 && !listening(port); i++) {
			Thread.sleep(100);
		}
	}

	public static boolean listening(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** An agent's POST of this body to the web service. */
	public static HttpResponse<String> post(String path, String body) throws IOException, InterruptedException {
		String port = ClientUtils.getCommonProperty("webservicesPort", "8190");
		return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
				.POST(HttpRequest.BodyPublishers.ofString(body)).header("Content-Type", "application/json").build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/** Marks the agent as connected (an open channel stands for its connection). */
	public static void markLive(String agentId) {
		// The adapter gives the pipeline a first context. The id only has to be present in the
		// live map.
		Client.getLiveConnectionAgentsIds().put(agentId, new EmbeddedChannel(new ChannelOutboundHandlerAdapter()).pipeline().firstContext());
	}
}
