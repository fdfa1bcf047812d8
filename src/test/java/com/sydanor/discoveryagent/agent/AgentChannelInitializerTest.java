package com.sydanor.discoveryagent.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sydanor.discoveryagentclient.ClientHome;
import com.sydanor.discoveryagentclient.ClientUtils;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Duration;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AgentChannelInitializerTest {

	/** With EM on https, agents reach the live-connection server over TLS with the agent key store (config/ssl/keystore.jks). */
	@Test
	void agentConnectionsAreTlsWhenTheClientUsesSecureChannels() throws Exception {
		// The key store is generated only when absent. An existing one is used as is and must open
		// with the password changeit.
		Path keystore = Paths.get(ClientHome.getDCTHome(), "config", "ssl", "keystore.jks");
		if (!Files.exists(keystore)) {
			Files.createDirectories(keystore.getParent());
			// The SAN ip entry lets the HTTP client's host check accept 127.0.0.1. The pair is
			// valid for two days.
			Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
					"-keystore", keystore.toString(), "-storetype", "JKS", "-storepass", "changeit", "-keypass", "changeit", "-alias", "agents",
					"-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2").inheritIO().start();
			assertEquals(0, keytool.waitFor());
		}
		// The agent trusts the server's own key store, so the self-signed certificate passes.
		KeyStore trusted = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(keystore.toFile())) {
			trusted.load(in, "changeit".toCharArray());
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(trusted);
		SSLContext agentContext = SSLContext.getInstance("TLS");
		agentContext.init(null, trust.getTrustManagers(), null);

		Path settings = Paths.get(ClientHome.getDCTHome(), "config", "common.properties");
		String former = Files.readString(settings);
		NioEventLoopGroup group = new NioEventLoopGroup(1);
		try {
			// Only lines starting with serverUrl=http: change, because (?m) anchors ^ at each
			// line. The switch is made before binding so accepted channels see https; finally
			// writes the old file back.
			Files.writeString(settings, former.replaceAll("(?m)^serverUrl=http:", "serverUrl=https:"));
			Channel server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
					.childHandler(new AgentChannelInitializer()).bind("127.0.0.1", 0).sync().channel();
			int port = ((InetSocketAddress) server.localAddress()).getPort();
			// A queued request makes the heartbeat answer at once instead of waiting as a long
			// poll.
			Agent.addRequestForAgent("ag-tls", new AgentRequest("rq-tls", "127.0.0.1", "sendMonitorProfileRequest", "{}"));
			String heartbeat = "://127.0.0.1:" + port + "/heartbeat?agentId=ag-tls&agentVersion=1.0.999&clientSessionId="
					+ ClientUtils.getSessionId() + "&pass=COMPARE_WITH&ipaddress=127.0.0.1";
			HttpClient tlsAgent = HttpClient.newBuilder().sslContext(agentContext).version(HttpClient.Version.HTTP_1_1).build();
			HttpResponse<String> answer = tlsAgent.send(HttpRequest.newBuilder(URI.create("https" + heartbeat)).timeout(Duration.ofSeconds(20)).build(),
					HttpResponse.BodyHandlers.ofString());
			assertEquals("/sendMonitorProfileRequest", new JSONObject(answer.body()).getString("type"));
			// The same heartbeat over plain HTTP to the TLS server must fail on the client side.
			assertThrows(IOException.class, () -> AgentsTestSupport.HTTP.send(HttpRequest.newBuilder(URI.create("http" + heartbeat))
					.timeout(Duration.ofSeconds(20)).build(), HttpResponse.BodyHandlers.ofString()), "plain HTTP is refused");
			server.close().sync();
		} finally {
			Files.writeString(settings, former);
			group.shutdownGracefully();
		}
	}
}
