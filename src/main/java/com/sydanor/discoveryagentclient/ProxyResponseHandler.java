/*
 * Netty inbound handler for a connection made through an HTTP proxy. Reads are passed unchanged to
 * the next handler. Exceptions are sorted by type and message: a proxy connect failure reporting
 * 407 ends the JVM with exit status 1, while a disconnection or any other exception type is logged
 * with its stack trace. The channel is closed on every path that does not exit.
 */
package com.sydanor.discoveryagentclient;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.proxy.HttpProxyHandler;
import io.netty.util.CharsetUtil;

public class ProxyResponseHandler extends ChannelInboundHandlerAdapter {
	private static final String CLASSNAME = "ProxyResponseHandler";
	private static final ClientLogger logger = ClientLogger.getLogger();
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // Convert msg to ByteBuf
        ByteBuf byteBuf = (ByteBuf) msg;

        String rawResponse = byteBuf.toString(CharsetUtil.UTF_8);

        // Check if the msg is a FullHttpResponse to access the body
        if (msg instanceof FullHttpResponse response) {
			// Access the body
            byte[] content = new byte[response.content().readableBytes()];
            response.content().readBytes(content);
            String body = new String(content);
			response.release();
        }
        // Passes the message on so later handlers in the pipeline still receive it.
        ctx.fireChannelRead(msg);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        System.out.println("exceptionCaught!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        // Prints the nested cause, which is null when the throwable has none.
        System.err.println("cause.getCause():::::"+cause.getCause());
        // Check if the cause is an HttpProxyConnectException
        if (cause instanceof HttpProxyHandler.HttpProxyConnectException connectException) {

			// The branch is chosen by substring of this message; a connect exception whose message
			// contains neither text is not logged and only reaches ctx.close() below.
			String message = connectException.getMessage();


            // Check if the message contains "407 Proxy Authentication Required"
            if (message.contains("status: 407 Proxy Authentication Required")) {
                logger.logInfo("ProxyResponseHandler","Proxy authentication failed: Wrong credentials provided. Please check the credentials.");
                // System.exit(1) stops the whole client process, so ctx.close() at the end is
                // never reached on this path.
                System.err.println("Received 407 Proxy Authentication Required::"+message);
                // Stop the client on a proxy authentication failure
                System.exit(1);
            }
			else if(message.contains("disconnected"))
			{
				logger.logInfo("ProxyResponseHandler","Proxy Server Disconnected");
                System.err.println("Exception::"+message);
				logger.logErrorPrintStackTrace("An error occurred while processing", cause);
			}
        } else {
            // Handle other exceptions if necessary
            System.out.println("Handling other types of exceptions here");
			// Any throwable other than a proxy connect failure lands here and is logged with its
			// stack trace before the channel closes.
			logger.logInfo("ProxyResponseHandler","Handling other types of connect exceptions");
			logger.logErrorPrintStackTrace("An error occurred while processing", cause);
        }

        // Close the channel
        ctx.close();
    }
}
