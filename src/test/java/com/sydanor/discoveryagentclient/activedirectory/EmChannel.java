package com.sydanor.discoveryagentclient.activedirectory;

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
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** EM for the tests: the client's server channel; hands over each request the client sends, from any thread. */
final class EmChannel implements AutoCloseable {

	private final BlockingQueue<FullHttpRequest> sent = new LinkedBlockingQueue<>();
	private final EmbeddedChannel channel = new EmbeddedChannel(new ChannelOutboundHandlerAdapter() {
		@Override
		public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
			sent.add((FullHttpRequest) msg);
			promise.setSuccess();
		}
	});

	EmChannel() {
		Client.setServerChannel(channel);
	}

	/** The next request's form parameters, with its path under "path". */
	Map<String, String> next() throws InterruptedException {
		return next(30);
	}

	/** The next request sent within the given seconds. */
	Map<String, String> next(int seconds) throws InterruptedException {
		FullHttpRequest request = sent.poll(seconds, TimeUnit.SECONDS);
		assertNotNull(request, "the client sent nothing to EM within " + seconds + " s");
		Map<String, String> form = new HashMap<>();
		new QueryStringDecoder(request.content().toString(StandardCharsets.UTF_8), false).parameters()
				.forEach((key, values) -> form.put(key, values.get(0)));
		form.put("path", request.uri());
		request.release();
		return form;
	}

	/** The probe response the client sent. */
	JSONObject probeResponse() throws InterruptedException {
		Map<String, String> form = next();
		org.junit.jupiter.api.Assertions.assertEquals("/probeResponse", form.get("path"));
		return new JSONObject(form.get("probeResponse"));
	}

	/** EM's message for a probe-shaped AD/LDAP command: the probe JSON with the configuration as extraParameters. */
	static String probe(String requestId, JSONObject extraParameters) {
		return new JSONObject().put("probeId", "p-" + requestId).put("requestId", requestId)
				.put("parameters", new JSONObject().put("extraParameters", extraParameters.toString())).toString();
	}

	/** EM's message {"type": type, "message": message}, handed to ClientHandler as the connection to EM does. */
	static void fromEm(String type, String message) {
		byte[] body = new JSONObject().put("type", type).put("message", message).toString().getBytes(StandardCharsets.UTF_8);
		new EmbeddedChannel(new ClientHandler()).writeInbound(
				new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, Unpooled.wrappedBuffer(body)));
	}

	/**
	 * EM's answer to a page of imported users (type /sendAdUsersToEm or /sendLDAPUsersToEm), through ClientHandler;
	 * the import waits 10 s for it, so the next request coming within 5 s shows it reached the import.
	 */
	Map<String, String> acknowledgePage(String type, String requestId) throws InterruptedException {
		fromEm(type, new JSONObject().put("requestId", requestId).put("response", "Users added").put("status", true).toString());
		return next(5);
	}

	@Override
	public void close() {
		Client.setServerChannel(null);
		channel.close();
	}
}
