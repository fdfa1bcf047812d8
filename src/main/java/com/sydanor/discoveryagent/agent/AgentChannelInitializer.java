package com.sydanor.discoveryagent.agent;

import com.sydanor.discoveryagentclient.ClientLogger;
import com.sydanor.discoveryagentclient.ClientUtils;
import com.sydanor.keystore.DAKeyStoreManager;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.ssl.SslHandler;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

/**
 * Pipeline of each agent connection to the live-connection server: TLS with the agent key store when the client
 * runs on secure channels (ClientUtils.shouldUseSecureChannel; agent certificates required when enableMTLS), the
 * HTTP codec, and an AgentHandler of its own (it keeps the connection's last request).
 */
public class AgentChannelInitializer extends ChannelInitializer<SocketChannel> {

	private static final String CLASSNAME = "AgentChannelInitializer";
	private static final ClientLogger logger = ClientLogger.getLogger();

	@Override
	protected void initChannel(SocketChannel ch) {
		ChannelPipeline pipeline = ch.pipeline();
		if (ClientUtils.shouldUseSecureChannel()) {
			SSLContext sslContext = SSLContextFactory.getServerContext();
			// SSLContextFactory leaves its context null when building it failed. The connection is
			// closed rather than served without TLS.
			if (sslContext == null) {
				logger.logError(CLASSNAME, "No SSL context for agent connections, closing connection from " + ch.remoteAddress());
				ch.close();
				return;
			}
			SSLEngine engine = sslContext.createSSLEngine();
			// This end is the TLS server of the handshake.
			engine.setUseClientMode(false);
			// Read again for every connection. parseBoolean gives false for null or anything but
			// "true" in any case, so client certificates are demanded only then.
			engine.setNeedClientAuth(Boolean.parseBoolean(DAKeyStoreManager.getKeystoreValue("enableMTLS")));
			pipeline.addLast("ssl", new SslHandler(engine));
		}
		// The codec goes after "ssl" so that it sees decrypted bytes.
		pipeline.addLast("codec", new HttpServerCodec());
		// Each connection needs its own handler, because AgentHandler keeps the connection's last
		// request and response text in fields.
		pipeline.addLast("handler", new AgentHandler());
	}
}
