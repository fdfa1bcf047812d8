package com.sydanor.discoveryagentclient;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * EM for the probe tests: pushes messages to a ClientHandler as EM does, and is the client's server channel,
 * handing over the probe responses the client sends (from any thread).
 */
public final class EmProbeChannel implements AutoCloseable {

	private final BlockingQueue<FullHttpRequest> sent = new LinkedBlockingQueue<>();
	private final EmbeddedChannel toEm = new EmbeddedChannel(new ChannelOutboundHandlerAdapter() {
		@Override
		public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
			sent.add((FullHttpRequest) msg);
			promise.setSuccess();
		}
	});
	private final EmbeddedChannel fromEm = new EmbeddedChannel(new ClientHandler());

	public EmProbeChannel() {
		Client.setServerChannel(toEm);
	}

	/** EM's message {"type": type, "message": message} */
	public void push(String type, String message) {
		byte[] body = new JSONObject().put("type", type).put("message", message).toString().getBytes(StandardCharsets.UTF_8);
		DefaultFullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
				Unpooled.wrappedBuffer(body));
		response.headers().set(HttpHeaderNames.CONTENT_LENGTH, body.length);
		fromEm.writeInbound(response);
	}

	/** a /probe message with one probe of the type, the parameters given as name, value, ... */
	public void pushProbe(String scanId, String probeType, String... parameters) {
		push("/probe", new JSONObject().put("probeObject", new JSONArray().put(probe(scanId, probeType, parameters))).toString());
	}

	public static JSONObject probe(String scanId, String probeType, String... parameters) {
		JSONObject params = new JSONObject();
		for (int i = 0; i < parameters.length; i += 2) {
			params.put(parameters[i], parameters[i + 1]);
		}
		return new JSONObject().put("scanId", scanId).put("groupProbeId", "g-" + scanId).put("probeId", "p-" + scanId)
				.put("name", probeType + " probe").put("probeType", probeType).put("parameters", params).put("timeOutInSecs", 60);
	}

	/** the next probe response the client sent (scan statuses and logs skipped) */
	public JSONObject probeResponse(int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			FullHttpRequest request = sent.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
			assertNotNull(request, "no probe response reached EM");
			String body = request.content().toString(StandardCharsets.UTF_8);
			String path = request.uri();
			request.release();
			if (path.endsWith("/probeResponse")) {
				String json = new QueryStringDecoder(body, false).parameters().get("probeResponse").get(0);
				return new JSONObject(json);
			}
			assertTrue(System.currentTimeMillis() < end, "no probe response reached EM");
		}
	}

	@Override
	public void close() {
		Client.setServerChannel(null);
		toEm.close();
		// without the handler: its channelUnregistered would make the client reconnect to the real EM
		fromEm.pipeline().remove(ClientHandler.class);
		fromEm.close();
	}
}
