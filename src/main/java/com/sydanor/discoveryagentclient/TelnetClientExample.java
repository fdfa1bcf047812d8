package com.sydanor.discoveryagentclient;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.net.telnet.TelnetClient;

/**
 * Opens a telnet connection to host:port and reads the first line the server sends: an SSH server greets with
 * "SSH-&lt;version&gt;-...". Offers true (an SSH server answers there) or false to the queue registered under
 * the request id in {@code Client.getHostTelnetBlockingQueue()}.
 */
public class TelnetClientExample implements Runnable {

	private static final String CLASSNAME = "TelnetClientExample";
	private static final ClientLogger logger = ClientLogger.getLogger();

	/** milliseconds to connect and to wait for the greeting */
	private static final int TIMEOUT = 5000;
	/** longest greeting line read */
	private static final int MAX_GREETING = 255;

	private final String host;
	private final int port;
	private final String requestId;

	public TelnetClientExample(String host, int port, String requestId) {
		this.host = host;
		this.port = port;
		this.requestId = requestId;
	}

	@Override
	public void run() {
		boolean isSSH = false;
		TelnetClient telnetClient = new TelnetClient();
		try {
			telnetClient.setConnectTimeout(TIMEOUT);
			telnetClient.connect(host, port);
			// The read timeout can only be set on a connected socket, so it follows connect(). A
			// silent server ends the read with a timeout after 5 seconds, which yields false.
			telnetClient.setSoTimeout(TIMEOUT);
			String greeting = readLine(telnetClient.getInputStream());
			logger.logInfo(CLASSNAME, "Greeting of " + host + ":" + port + " is " + greeting);
			// A server that closes without sending anything gives "" and therefore false.
			isSSH = greeting.startsWith("SSH-");
		} catch (IOException e) {
			logger.logInfo(CLASSNAME, "No greeting from " + host + ":" + port + " : " + e.getMessage());
		} finally {
			try {
				if (telnetClient.isConnected()) {
					telnetClient.disconnect();
				}
			} catch (IOException e) {
				logger.logErrorPrintStackTrace(CLASSNAME, e);
			}
		}
		// The result is offered even when connecting failed, so a caller whose queue is still
		// registered always gets an answer. offer does not block, and with no queue the result is
		// dropped.
		BlockingQueue<Boolean> queue = Client.getHostTelnetBlockingQueue().get(requestId);
		if (queue != null) {
			queue.offer(isSSH);
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		// Reads one byte at a time as a char and stops at 255 chars, at end of stream or at a
		// newline; trim drops a trailing '\r'.
		while (line.length() < MAX_GREETING && (c = in.read()) != -1 && c != '\n') {
			line.append((char) c);
		}
		return line.toString().trim();
	}
}
