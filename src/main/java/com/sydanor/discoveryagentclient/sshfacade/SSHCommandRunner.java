package com.sydanor.discoveryagentclient.sshfacade;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.Session;
import com.sydanor.discoveryagentclient.ClientLogger;
import com.sydanor.discoveryagentclient.ClientUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs a command on an open SSH session, on an exec channel or, for hosts whose exec channel does not work,
 * typed into a shell channel. Waits at most the given timeout; a thread interrupt (/stopScan) stops it.
 */
public class SSHCommandRunner {

	private static final String CLASSNAME = "SSHCommandRunner";
	private static final ClientLogger logger = ClientLogger.getLogger();
	private static final long POLL_MILLIS = 100;

	private SSHCommandRunner() {
	}

	/** Seconds an SSH command may run at most (setting sshMaximumExecutionTimeoutInSeconds, default 300). */
	public static int getSshMaximumExecutionTimeout() {
		// A blank or non-numeric setting falls back to 300 seconds. Zero and negative values are
		// returned as they are.
		String seconds = ClientUtils.getCommonProperty("sshMaximumExecutionTimeoutInSeconds", "300").trim();
		try {
			return Integer.parseInt(seconds);
		} catch (NumberFormatException e) {
			return 300;
		}
	}

	/**
	 * Runs the command on the session. Success when it exits with 0; the output is its standard output (and its
	 * error output too when it fails), or what the shell printed when useShell is set.
	 *
	 * @param requestPty     run the exec channel with a pseudo terminal
	 * @param timeoutInSecs  the longest the command may run
	 * @param useShell       type the command into a shell channel instead of an exec channel
	 */
	public static CommandResult executeCommand(Session session, String command, boolean requestPty, int timeoutInSecs, boolean useShell) {
		if (session == null || !session.isConnected()) {
			return new CommandResult(false, -1, "No SSH session");
		}
		// A non-positive argument takes the setting. 1000L keeps the product in long, e.g. 300 s
		// becomes 300000 ms.
		long timeoutMillis = (timeoutInSecs > 0 ? timeoutInSecs : getSshMaximumExecutionTimeout()) * 1000L;
		Channel channel = null;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		ByteArrayOutputStream error = new ByteArrayOutputStream();
		try {
			InputStream in;
			InputStream err = null;
			if (useShell) {
				channel = session.openChannel("shell");
				in = channel.getInputStream();
				OutputStream commandInput = channel.getOutputStream();
				channel.connect();
				// The trailing exit makes the shell end after the command, so the channel closes
				// and the loop below can finish.
				commandInput.write((command + "\nexit\n").getBytes(StandardCharsets.UTF_8));
				commandInput.flush();
			} else {
				ChannelExec exec = (ChannelExec) session.openChannel("exec");
				exec.setCommand(command);
				exec.setPty(requestPty);
				in = exec.getInputStream();
				err = exec.getErrStream();
				channel = exec;
				channel.connect();
			}
			// The streams are polled rather than read with blocking calls, so the deadline and
			// interrupts are checked every POLL_MILLIS.
			long deadline = System.currentTimeMillis() + timeoutMillis;
			while (true) {
				drain(in, output);
				drain(err, error);
				// Drain again after the close: output can arrive between the first drains and the
				// close check.
				if (channel.isClosed()) {
					drain(in, output);
					drain(err, error);
					break;
				}
				if (System.currentTimeMillis() > deadline) {
					logger.logInfo(CLASSNAME, "Command on " + session.getHost() + " did not finish within " + timeoutMillis / 1000 + " seconds, stopping it");
					kill(channel);
					return new CommandResult(false, -1, text(output, error) + "Command did not finish within " + timeoutMillis / 1000 + " seconds");
				}
				Thread.sleep(POLL_MILLIS);
			}
			// For a shell channel, this is the status the shell itself exits with.
			int exitCode = channel.getExitStatus();
			if (exitCode == 0) {
				return new CommandResult(true, 0, output.toString(StandardCharsets.UTF_8));
			}
			logger.logInfo(CLASSNAME, "Command on " + session.getHost() + " exited with " + exitCode);
			return new CommandResult(false, exitCode, text(output, error));
		} catch (InterruptedException e) {
			logger.logInfo(CLASSNAME, "Command on " + session.getHost() + " stopped");
			kill(channel);
			// Restore the interrupt flag so the caller still sees the stop.
			Thread.currentThread().interrupt();
			return new CommandResult(false, -1, text(output, error) + "Command stopped");
		} catch (Exception e) {
			logger.logError(CLASSNAME, "Error running command on " + session.getHost() + " : " + e.getMessage());
			return new CommandResult(false, -1, text(output, error) + "Error running command: " + e.getMessage());
		} finally {
			// Runs on every path, including timeout and interrupt, after kill has signalled the
			// command.
			if (channel != null) {
				channel.disconnect();
			}
		}
	}

	/** Stops the remote command of an exec channel, which closing the channel alone leaves running. */
	private static void kill(Channel channel) {
		if (channel instanceof ChannelExec exec && !exec.isClosed()) {
			try {
				exec.sendSignal("KILL");
			} catch (Exception e) {
				logger.logDebug(CLASSNAME, "Could not signal the remote command: " + e.getMessage());
			}
		}
	}

	/**
	 * Reads only what is already available, so it never blocks. A null stream stands for the shell
	 * channel, which has no separate error stream.
	 */
	private static void drain(InputStream stream, ByteArrayOutputStream into) throws IOException {
		if (stream == null) {
			return;
		}
		byte[] buffer = new byte[8192];
		int available;
		while ((available = stream.available()) > 0) {
			int read = stream.read(buffer, 0, Math.min(buffer.length, available));
			if (read < 0) {
				return;
			}
			into.write(buffer, 0, read);
		}
	}

	private static String text(ByteArrayOutputStream output, ByteArrayOutputStream error) {
		String text = output.toString(StandardCharsets.UTF_8) + error.toString(StandardCharsets.UTF_8);
		// Adds a trailing newline so an appended message starts on its own line. Empty text stays
		// empty.
		return text.isEmpty() || text.endsWith("\n") ? text : text + "\n";
	}
}
