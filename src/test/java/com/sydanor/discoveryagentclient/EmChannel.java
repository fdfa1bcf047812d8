package com.sydanor.discoveryagentclient;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.sydanor.discoveryagentclient.probes.Probe;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * EM for the tests: pushes EM's messages to a ClientHandler as the connection to EM does, and is the client's server
 * channel, handing over each request the client sends from any thread (a plain EmbeddedChannel is not thread-safe:
 * a request written while another thread writes, e.g. the ScanLogger's /scanLog, can be lost).
 */
public final class EmChannel implements AutoCloseable {

	/** a request the client sent EM: its path and form parameters (the first value of each) */
	public record Sent(String path, Map<String, String> form) {
		public String get(String name) {
			return form.get(name);
		}
	}

	/**
	 * Filled by whichever thread writes to the client's server channel and emptied by the test
	 * thread; the blocking queue lets next wait across threads.
	 */
	private final BlockingQueue<Sent> sent = new LinkedBlockingQueue<>();
	private final EmbeddedChannel toEm = new EmbeddedChannel(new ChannelOutboundHandlerAdapter() {
		@Override
		public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
			// Anything written here other than a full HTTP request fails with a
			// ClassCastException.
			FullHttpRequest request = (FullHttpRequest) msg;
			Map<String, String> form = new HashMap<>();
			// The flag is false because the body is a form and not a URI, so the whole string is
			// read as parameters with no path before them.
			new QueryStringDecoder(request.content().toString(StandardCharsets.UTF_8), false).parameters()
					.forEach((name, values) -> form.put(name, values.get(0)));
			sent.add(new Sent(request.uri(), form));
			// The request ends its way here, so its reference-counted buffer is released here.
			request.release();
			// The writer's future completes at once, as if EM had taken the request.
			promise.setSuccess();
		}

		@Override
		public void flush(ChannelHandlerContext ctx) {
			// nothing is passed on to the channel itself, so no thread touches its (unsynchronised) buffers
		}
	});
	private final EmbeddedChannel fromEm = new EmbeddedChannel(new ClientHandler());

	public EmChannel() {
		// From here on the client writes to toEm; close() sets the server channel back to null.
		Client.setServerChannel(toEm);
	}

	/** EM's message {"type": type, "message": message} */
	public void push(String type, String message) {
		push(new JSONObject().put("type", type).put("message", message));
	}

	/** EM's message as it comes (its "type" and the fields that go with it) */
	public void push(JSONObject message) {
		byte[] body = message.toString().getBytes(StandardCharsets.UTF_8);
		DefaultFullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
				Unpooled.wrappedBuffer(body));
		// The length is the byte count, not the character count: a message holding "é" has one
		// character but two bytes.
		response.headers().set(HttpHeaderNames.CONTENT_LENGTH, body.length);
		// ClientHandler runs on the calling thread, so handling of the message has started before
		// push returns.
		fromEm.writeInbound(response);
	}

	/** EM's /probe message with one probe of the type, the parameters given as name, value, ... */
	public void pushProbe(String scanId, String probeType, String... parameters) {
		pushProbe(probe(scanId, probeType, parameters));
	}

	/** EM's /probe message with the one probe */
	public void pushProbe(JSONObject probe) {
		push("/probe", new JSONObject().put("probeObject", new JSONArray().put(probe)).toString());
	}

	/** a probe as EM sends it, the parameters given as name, value, ... */
	public static JSONObject probe(String scanId, String probeType, String... parameters) {
		JSONObject params = new JSONObject();
		// Parameters come in name, value pairs; an odd count, e.g. ("host", "h", "command"),
		// throws ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < parameters.length; i += 2) {
			params.put(parameters[i], parameters[i + 1]);
		}
		// The ids g1, p1 and r1 are fixed, so two probes built here differ only by scanId, type
		// and parameters.
		return new JSONObject().put("scanId", scanId).put("groupProbeId", "g1").put("probeId", "p1").put("requestId", "r1")
				.put("name", probeType + " probe").put("probeType", probeType).put("parameters", params).put("timeOutInSecs", 60);
	}

	/** the probe as ClientHandler reads it from EM's JSON */
	public static Probe asProbe(JSONObject probe) {
		return (Probe) ClientUtils.deserializeJsonToObject(probe.toString(), Probe.class);
	}

	/** the next request the client sent, waiting up to the seconds given */
	public Sent next(int seconds) throws InterruptedException {
		Sent request = sent.poll(seconds, TimeUnit.SECONDS);
		assertNotNull(request, "the client sent nothing to EM within " + seconds + " s");
		return request;
	}

	/** the next request the client sent on the path, the requests on other paths passed over */
	public Sent next(String path, int seconds) throws InterruptedException {
		// One deadline covers the whole search: each poll waits only for the time left, so skipped
		// requests never lengthen the wait. Past the deadline a poll still returns what is queued,
		// and null once the queue is empty.
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
		for (Sent request; (request = sent.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS)) != null;) {
			// The match is on the end of the uri, so a prefix before the path does not matter.
			if (request.path().endsWith(path)) {
				return request;
			}
		}
		throw new AssertionError("no " + path + " reached EM within " + seconds + " s");
	}

	/** the next probe response the client sent (scan statuses, logs and others passed over) */
	public JSONObject probeResponse(int seconds) throws InterruptedException {
		return new JSONObject(next("/probeResponse", seconds).get("probeResponse"));
	}

	/** the requests the client has sent and that were not taken yet */
	public List<Sent> sentSoFar() {
		List<Sent> requests = new ArrayList<>();
		// Drained requests are gone from the queue, so next never returns them.
		sent.drainTo(requests);
		return requests;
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
