package com.sydanor.discoveryagentclient.vmwareFacade;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.sydanor.discoveryagentclient.Client;
import com.sydanor.discoveryagentclient.ClientHandler;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * EM for the tests of the vCenter, Kubernetes and SQL Server jobs: pushes messages to a ClientHandler as EM does and
 * hands over what the client sends it (the client's server channel), from whichever thread sends.
 */
public final class EmAndClient implements AutoCloseable {

	private final BlockingQueue<FullHttpRequest> sent = new LinkedBlockingQueue<>();
	private final EmbeddedChannel em = new EmbeddedChannel(new ChannelOutboundHandlerAdapter() {
		@Override
		public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
			sent.add((FullHttpRequest) msg);
			promise.setSuccess();
		}
	});
	private final EmbeddedChannel client = new EmbeddedChannel(new ClientHandler());

	public EmAndClient() {
		Client.setServerChannel(em);
	}

	/** EM's message {"type", "message"} on the client's connection */
	public void push(String type, String message) {
		String body = new JSONObject().put("type", type).put("message", message).toString();
		client.writeInbound(new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
				Unpooled.copiedBuffer(body, StandardCharsets.UTF_8)));
	}

	/** EM's /probe message with one probe */
	public void probe(String probeType, String host, JSONObject parameters) {
		probe(probeType, host, parameters, null);
	}

	/** EM's /probe message with one probe that names the credential to use (preferredCredentialId) */
	public void probe(String probeType, String host, JSONObject parameters, String preferredCredentialId) {
		JSONObject probe = new JSONObject().put("scanId", "scan-" + probeType).put("groupProbeId", "g-1")
				.put("probeId", "p-" + probeType).put("requestId", "r-" + probeType).put("name", probeType + " probe")
				.put("probeType", probeType).put("parameters", parameters.put("host", host))
				.putOpt("preferredCredentialId", preferredCredentialId);
		push("/probe", new JSONObject().put("probeObject", new JSONArray().put(probe)).toString());
	}

	/** the next probe response the client sends EM (other requests are passed over) */
	public JSONObject probeResponse() throws InterruptedException {
		while (true) {
			FullHttpRequest request = sent.poll(120, TimeUnit.SECONDS);
			assertNotNull(request, "no probe response reached EM");
			Map<String, java.util.List<String>> form = new QueryStringDecoder(
					request.content().toString(StandardCharsets.UTF_8), false).parameters();
			String path = request.uri();
			request.release();
			if (path.equals("/probeResponse")) {
				return new JSONObject(form.get("probeResponse").get(0));
			}
		}
	}

	/** the ClientHandler's channel stays open: closing it would have the client reconnect to EM */
	@Override
	public void close() {
		Client.setServerChannel(null);
		em.close();
	}
}
