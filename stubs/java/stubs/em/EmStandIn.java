package stubs.em;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

/**
 * Stand-in for EM, the central server the discovery client connects to (EM itself cannot be had here).
 * It keeps the client's connection, answers /login (a new session id when the login matches its settings, else
 * "Invalid Credentials"), /validateSession ("Valid Session - &lt;name&gt;" for a session it issued, else
 * "Invalid Session") and /heartBeat, prints every request the client sends as one JSON line
 * {"path", "params"}, and pushes to the client each message it is given: from the command line, one JSON
 * message {"type","message"[,"requestId"]} a line on standard input.
 *
 * Usage: EmStandIn [port [username password [clientName]]]   (defaults 8088 discovery Discovery#1 DemoClient)
 */
public class EmStandIn {

	private final int port;
	private final String username;
	private final String password;
	private final String clientName;
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	/** every request the client sent, as {"path", "params"} */
	public final BlockingQueue<JSONObject> requests = new LinkedBlockingQueue<>();
	private volatile Channel client;
	private EventLoopGroup group;
	private Channel server;

	public EmStandIn(int port, String username, String password, String clientName) {
		this.port = port;
		this.username = username;
		this.password = password;
		this.clientName = clientName;
	}

	public EmStandIn start() throws InterruptedException {
		group = new NioEventLoopGroup();
		server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) {
						ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(50 * 1024 * 1024), new Handler());
					}
				}).bind(port).sync().channel();
		return this;
	}

	public void stop() {
		server.close().syncUninterruptibly();
		group.shutdownGracefully().syncUninterruptibly();
	}

	/** Pushes one message {"type","message"} to the connected client; false when no client is connected. */
	public boolean push(String jsonMessage) {
		Channel channel = client;
		if (channel == null || !channel.isActive()) {
			return false;
		}
		channel.writeAndFlush(response(HttpResponseStatus.OK, new JSONObject(jsonMessage).toString()));
		return true;
	}

	/** Closes the client's connection, as when EM goes away. */
	public void dropClient() {
		Channel channel = client;
		if (channel != null) {
			channel.close().syncUninterruptibly();
		}
	}

	private static FullHttpResponse response(HttpResponseStatus status, String body) {
		FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status,
				Unpooled.copiedBuffer(body, StandardCharsets.UTF_8));
		response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json");
		response.headers().set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
		return response;
	}

	private class Handler extends SimpleChannelInboundHandler<FullHttpRequest> {

		@Override
		public void channelActive(ChannelHandlerContext ctx) {
			client = ctx.channel();
		}

		@Override
		protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
			client = ctx.channel();
			String path = new QueryStringDecoder(request.uri()).path();
			JSONObject params = new JSONObject();
			Map<String, List<String>> form = new QueryStringDecoder(request.content().toString(StandardCharsets.UTF_8), false)
					.parameters();
			form.forEach((key, values) -> params.put(key, values.get(0)));
			JSONObject seen = new JSONObject().put("path", path).put("params", params);
			requests.add(seen);
			System.out.println(seen);
			String session = params.optString("clientSessionId", "");
			switch (path) {
				case "/login" -> {
					boolean valid = username.equals(params.optString("username")) && password.equals(params.optString("password"));
					String message = "Invalid Credentials";
					if (valid) {
						message = UUID.randomUUID().toString();
						sessions.add(message);
					}
					answer(ctx, path, message);
				}
				case "/validateSession" -> answer(ctx, path, sessions.contains(session) ? "Valid Session - " + clientName : "Invalid Session");
				case "/heartBeat" -> answer(ctx, path, sessions.contains(session) ? "OK" : "Invalid Session");
				default -> {
					// only printed: answers to other requests are pushed by the user
				}
			}
		}

		private void answer(ChannelHandlerContext ctx, String type, String message) {
			ctx.writeAndFlush(response(HttpResponseStatus.OK, new JSONObject().put("type", type).put("message", message).toString()));
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
		EmStandIn em = new EmStandIn(port, args.length > 2 ? args[1] : "discovery", args.length > 2 ? args[2] : "Discovery#1",
				args.length > 3 ? args[3] : "DemoClient").start();
		System.out.println("{\"listening\":" + port + "}");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			if (!line.isBlank() && !em.push(line)) {
				System.out.println("{\"error\":\"no client connected\"}");
			}
		}
		em.stop();
	}
}
