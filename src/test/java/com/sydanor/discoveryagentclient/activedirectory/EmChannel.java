package com.sydanor.discoveryagentclient.activedirectory;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.sydanor.discoveryagentclient.Client;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.FullHttpRequest;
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
		FullHttpRequest request = sent.poll(30, TimeUnit.SECONDS);
		assertNotNull(request, "the client sent nothing to EM");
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

	@Override
	public void close() {
		Client.setServerChannel(null);
		channel.close();
	}
}
