package com.sydanor.discoveryagentclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydanor.discoveryagentclient.scanLogs.ScanLog;

import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ClientUtilsTest {

	@Test
	void ipRangesExpand() {
		// A /30 is 4 addresses. The network and broadcast addresses are left out, so 2 remain. A
		// /31 returns both of its addresses.
		assertEquals(List.of("10.0.0.1", "10.0.0.2"), List.copyOf(ClientUtils.getIPAddressesFromRange("10.0.0.0/30")));
		assertEquals(List.of("10.0.0.4", "10.0.0.5"), List.copyOf(ClientUtils.getIPAddressesFromRange("10.0.0.4/31")));
		// A range can run across an octet boundary.
		assertEquals(List.of("10.0.0.254", "10.0.0.255", "10.0.1.0"),
				List.copyOf(ClientUtils.getIPAddressesFromRange("10.0.0.254-10.0.1.0")));
		// "7-8" varies only the last octet. Items are split on commas and trimmed, and a host name
		// is kept as it is.
		assertEquals(List.of("192.168.1.7", "192.168.1.8", "myhost"),
				List.copyOf(ClientUtils.getIPAddressesFromRange("192.168.1.7-8, myhost")));
		// A /24 gives 256 − 2 = 254, whatever the host bits of the given address.
		assertEquals(254, ClientUtils.getIPAddressesFromRange("172.16.5.9/24").size());
		assertTrue(ClientUtils.getIPAddressesFromRange(" ").isEmpty());
	}

	@Test
	void requestsToEmArePostsWithTheSessionOnTheServerChannel() {
		FullHttpRequest request = ClientUtils.createHttpRequest("http://em.example:8088/app", "/scanStatus",
				Map.of("scanId", "s 1"), "sess-9");
		assertEquals(HttpMethod.POST, request.method());
		// The server URL's path becomes a prefix of the endpoint. Host and port are not part of
		// the URI.
		assertEquals("/app/scanStatus", request.uri());
		Map<String, List<String>> form = form(request);
		assertEquals(List.of("sess-9"), form.get("clientSessionId"));
		assertEquals(List.of("s 1"), form.get("scanId"));
		request.release();

		EmbeddedChannel em = new EmbeddedChannel();
		Client.setServerChannel(em);
		try {
			ClientUtils.sendScanLogToServer("sess-9", new ScanLog("scan-7", "line & more"));
			FullHttpRequest sent = em.readOutbound();
			assertEquals("/scanLog", sent.uri());
			assertEquals(List.of("line & more"), form(sent).get("log"));
			// Content-Length must match the form body's size in bytes.
			assertEquals(String.valueOf(sent.content().readableBytes()), sent.headers().get("Content-Length"));
			sent.release();
			em.close();
			// On a closed channel the log is dropped silently, with no exception and nothing
			// written.
			ClientUtils.sendScanLogToServer("sess-9", new ScanLog("scan-7", "dropped"));
			assertNull(em.readOutbound());
		} finally {
			Client.setServerChannel(null);
		}
	}

	@Test
	void storedAgentIsLiveByIdOrByItsAddress() {
		ClientUtils.restoreAgentsToApplication("s", new org.json.JSONObject().put("10.9.9.9", "agent-9"));
		assertEquals("agent-9", ClientUtils.loadHostIPtoHostIDFromStore().getJSONObject(0).getString("hostID"));
		assertFalse(ClientUtils.isLiveAgent("10.9.9.9"));
		// The agent is registered by id and then found by its address through the agent store.
		Client.getLiveConnectionAgentsIds().put("agent-9",
				new EmbeddedChannel(new ChannelInboundHandlerAdapter()).pipeline().firstContext());
		try {
			assertTrue(ClientUtils.isLiveAgent("10.9.9.9"));
			assertTrue(ClientUtils.isLiveAgent("agent-9"));
			assertFalse(ClientUtils.isLiveAgent("10.9.9.8"));
		} finally {
			Client.getLiveConnectionAgentsIds().remove("agent-9");
		}
	}

	static Map<String, List<String>> form(FullHttpRequest request) {
		// false means the body has no path part and is decoded as a whole query string.
		return new QueryStringDecoder(request.content().toString(StandardCharsets.UTF_8), false).parameters();
	}
}
