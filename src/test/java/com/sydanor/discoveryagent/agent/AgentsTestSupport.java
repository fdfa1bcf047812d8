package com.sydanor.discoveryagent.agent;

import com.sydanor.discoveryagentclient.Client;
import com.sydanor.discoveryagentclient.ClientUtils;
import com.sydanor.discoveryagentclient.WebServices.ClientWebServiceRunner;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** For the agent tests: EM as a recording channel, the web service, agents as plain HTTP requests. */
public final class AgentsTestSupport {

	public static final HttpClient HTTP = HttpClient.newHttpClient();

	private AgentsTestSupport() {
	}

	/** EM: records what the client sends on Client.getServerChannel() (from any thread). */
	public static final class Em implements AutoCloseable {
		private final BlockingQueue<FullHttpRequest> sent = new LinkedBlockingQueue<>();
		private final EmbeddedChannel channel = new EmbeddedChannel(new ChannelOutboundHandlerAdapter() {
			@Override
			public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
				sent.add((FullHttpRequest) msg);
				promise.setSuccess();
			}
		});

		public Em() {
			Client.setServerChannel(channel);
		}

		/** form parameters of the next request to this path within 15 s (others are skipped), or null */
		public Map<String, String> next(String path) throws InterruptedException {
			long end = System.currentTimeMillis() + 15000;
			FullHttpRequest request;
			while ((request = sent.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
				String body = request.content().toString(StandardCharsets.UTF_8);
				String uri = request.uri();
				request.release();
				if (uri.equals(path)) {
					Map<String, String> form = new HashMap<>();
					new QueryStringDecoder(body, false).parameters().forEach((k, v) -> form.put(k, v.get(0)));
					return form;
				}
			}
			return null;
		}

		@Override
		public void close() {
			Client.setServerChannel(null);
			channel.close();
		}
	}

	/** Starts ClientWebServiceRunner (webservicesPort) unless it runs already. */
	public static synchronized void startWebService() throws InterruptedException {
		int port = Integer.parseInt(ClientUtils.getCommonProperty("webservicesPort", "8190"));
		if (!listening(port)) {
			Thread thread = new Thread(new ClientWebServiceRunner());
			thread.setDaemon(true);
			thread.start();
		}
		for (int i = 0; i < 100 && !listening(port); i++) {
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
		Client.getLiveConnectionAgentsIds().put(agentId, new EmbeddedChannel(new ChannelOutboundHandlerAdapter()).pipeline().firstContext());
	}
}
