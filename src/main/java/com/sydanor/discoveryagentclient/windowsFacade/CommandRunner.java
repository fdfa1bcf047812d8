package com.sydanor.discoveryagentclient.windowsFacade;

import com.sydanor.discoveryagentclient.ClientLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs one command line as a local process and reports its output and exit code to a {@link WindowsCommandRunner}.
 * A command line is split into arguments on white space, double quotes keeping an argument together.
 * A special command (PowerShell) has its error stream in the output too; otherwise the error stream is only logged.
 */
public class CommandRunner {

	private static final String CLASSNAME = "CommandRunner";
	private static final ClientLogger logger = ClientLogger.getLogger();

	private WindowsCommandRunner listener;

	public void setCommandListener(WindowsCommandRunner listener) {
		this.listener = listener;
	}

	public void execute(String command, String[] envp, File directory, long timeoutMillis, boolean isSpecialCommand) {
		execute(splitCommandLine(command), envp, directory, timeoutMillis, isSpecialCommand);
	}

	/** Runs the command given as its arguments, each one passed whole. */
	public void execute(List<String> command, String[] envp, File directory, long timeoutMillis, boolean isSpecialCommand) {
		// The exit code stays -1 on a timeout, a failed start or an interrupt; the listener still
		// gets onComplete.
		int exitCode = -1;
		Process process = null;
		try {
			ProcessBuilder builder = new ProcessBuilder(command);
			// When stderr is not merged, it gets its own reader thread, so a command that writes a
			// lot to stderr cannot fill that pipe and block.
			builder.redirectErrorStream(isSpecialCommand);
			if (directory != null) {
				builder.directory(directory);
			}
			if (envp != null) {
				for (String env : envp) {
					// The limit of 2 keeps any further '=' in the value ("A=b=c" sets A to "b=c");
					// entries with no '=' are skipped.
					String[] keyValue = env.split("=", 2);
					if (keyValue.length == 2) {
						builder.environment().put(keyValue[0], keyValue[1]);
					}
				}
			}
			process = builder.start();
			// Closing stdin means a command that reads input sees end of input instead of waiting
			// until the timeout.
			process.getOutputStream().close();
			Thread out = readLines(process.getInputStream(), true);
			Thread err = isSpecialCommand ? null : readLines(process.getErrorStream(), false);
			boolean finished = true;
			// A timeout of zero or less waits with no limit.
			if (timeoutMillis > 0) {
				finished = process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS);
			} else {
				process.waitFor();
			}
			if (finished) {
				exitCode = process.exitValue();
			} else {
				logger.logInfo(CLASSNAME, "Command took more than " + timeoutMillis + " ms, stopping it");
				// Descendants are killed first, because once the parent is gone they can no longer
				// be found through it.
				process.descendants().forEach(ProcessHandle::destroyForcibly);
				process.destroyForcibly().waitFor();
			}
			// The 5 s bound stops a stream that a leftover child holds open from blocking this
			// call; the readers are daemon threads.
			out.join(TimeUnit.SECONDS.toMillis(5));
			if (err != null) {
				err.join(TimeUnit.SECONDS.toMillis(5));
			}
		} catch (IOException e) {
			logger.logError(CLASSNAME, "Could not run command: " + e.getMessage());
		} catch (InterruptedException e) {
			process.descendants().forEach(ProcessHandle::destroyForcibly);
			process.destroyForcibly();
			Thread.currentThread().interrupt();
		}
		if (listener != null) {
			listener.onComplete(exitCode);
		}
	}

	private Thread readLines(InputStream stream, boolean toListener) {
		Thread reader = new Thread(() -> {
			try (BufferedReader br = new BufferedReader(new InputStreamReader(stream, Charset.defaultCharset()))) {
				String line;
				while ((line = br.readLine()) != null) {
					if (toListener && listener != null) {
						listener.onOutputLine(line);
					} else if (!toListener) {
						logger.logDebug(CLASSNAME, "stderr: " + line);
					}
				}
			} catch (IOException e) {
				logger.logDebug(CLASSNAME, "Stream closed: " + e.getMessage());
			}
		}, "CommandRunner-" + (toListener ? "out" : "err"));
		reader.setDaemon(true);
		reader.start();
		return reader;
	}

	/** Splits a command line into arguments; text inside double quotes stays one argument, without its quotes. */
	static List<String> splitCommandLine(String command) {
		List<String> arguments = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		boolean inQuotes = false;
		boolean hasArgument = false;
		// Quotes are not kept and cannot be escaped: run "a b" "" gives [run, a b, ""], since a
		// quote marks an argument even when it is empty.
		for (char c : command.toCharArray()) {
			if (c == '"') {
				inQuotes = !inQuotes;
				hasArgument = true;
			} else if (Character.isWhitespace(c) && !inQuotes) {
				if (hasArgument) {
					arguments.add(current.toString());
					current.setLength(0);
					hasArgument = false;
				}
			} else {
				current.append(c);
				hasArgument = true;
			}
		}
		if (hasArgument) {
			arguments.add(current.toString());
		}
		return arguments;
	}
}
