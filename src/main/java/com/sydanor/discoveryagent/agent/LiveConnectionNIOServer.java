/*
 * Runs a Netty TCP server on the port stored under the keystore value liveConnectionServerPort,
 * and hands each accepted connection to AgentChannelInitializer. run names the current thread and
 * calls startServer, which blocks until the bound channel closes, so it belongs on its own thread.
 * The static serverStatus flag turns true once the bind succeeds, and isServerRunning reports it.
 */
package com.sydanor.discoveryagent.agent;

import com.sydanor.discoveryagentclient.ClientLogger;
import com.sydanor.discoveryagentclient.ClientUtils;
import com.sydanor.keystore.DAKeyStoreManager;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

public class LiveConnectionNIOServer implements Runnable {

	private static final String CLASSNAME="LiveConnectionNIOServer";

	private static final ClientLogger logger = ClientLogger.getLogger();
	
	private static boolean serverStatus = false;
	
	/**
	 *  This method used to return server status
	 **/
	public static boolean isServerRunning() {
	    return serverStatus;
    }
	
	  /**
	   *   This method used to start server
	   **/
	  public static void startServer() {
		logger.logDebug(CLASSNAME, "*******************************************isliveConnectionServerSSL******************************************************");
	        String ipAddress = ClientUtils.getCommonProperty("MyIPAddress", "");
	        if (ipAddress.trim().isEmpty()) {
	            ipAddress = ClientUtils.getClientMachineIPAddress();

	        }
	        String sPort =DAKeyStoreManager.getKeystoreValue("liveConnectionServerPort");
	        
	        // parseInt throws NumberFormatException if the keystore value is absent or not a
	        // number, and this happens before any event loop group exists.
	        int iPort = Integer.parseInt(sPort);
	        logger.logDebug(CLASSNAME,"iPort:" + iPort);
	        
	        //Configure the server.
	        EventLoopGroup bossGroup = new NioEventLoopGroup();
	        // bossGroup accepts connections and workerGroup handles I/O on the accepted channels;
	        // the finally block shuts both down whether the bind succeeds or fails.
	        EventLoopGroup workerGroup = new NioEventLoopGroup();
	        try {

	            ServerBootstrap b = new ServerBootstrap();
	            b.group(bossGroup, workerGroup)
	                    .channel(NioServerSocketChannel.class)
	                    .childHandler(new AgentChannelInitializer());

	            Channel agentChannel = null;
	            
	            
	            try {
	                // sync blocks until the port is bound; a bind failure such as a port already
	                // in use is rethrown as a non-interrupt exception that propagates after the
	                // groups shut down.
	                agentChannel = b.bind(iPort).sync().channel();
	                logger.logDebug(CLASSNAME, "agentChannel:"+agentChannel);
	                serverStatus = true;
	            } catch (InterruptedException e) {
	                logger.logError(CLASSNAME,"An error occurred while processing");
	                // Restores the interrupt flag for the caller; agentChannel stays null, so the
	                // close wait below is skipped.
	                Thread.currentThread().interrupt();
	            }

	            if(agentChannel != null) {
	                try {
	                    agentChannel.closeFuture().sync();
	                } catch (InterruptedException e) {
	                    logger.logError(CLASSNAME,"An error occurred while processing");
	                    Thread.currentThread().interrupt();
	                }
	            }
	        } finally {
	            bossGroup.shutdownGracefully();
	            workerGroup.shutdownGracefully();
	        }
	    }

	@Override
	public void run() {

		logger.logDebug(CLASSNAME, "LiveConnectionNIOServer");

		Thread.currentThread().setName("LiveConnectionNIOServer");

        LiveConnectionNIOServer.startServer();

	}

}
