package com.sydanor.discoveryagentclient.windowsFacade;

import com.sydanor.discoveryagentclient.sshfacade.CommandResult;

/**
 * Listener of a {@link CommandRunner}: collects the process output and fills the given CommandResult.
 */
public class WindowsCommandRunner {

	private final CommandResult commandResult;
	private final StringBuilder output;

	public WindowsCommandRunner(CommandResult commandResult, StringBuilder output) {
		this.commandResult = commandResult;
		this.output = output;
	}

	/** one line the command wrote */
	public void onOutputLine(String line) {
		// Locked on the builder, so a line being appended cannot interleave with the snapshot
		// onComplete takes.
		synchronized (output) {
			output.append(line).append(System.lineSeparator());
		}
	}

	/** the command ended with this exit code (-1 when it could not start or was stopped at its timeout) */
	public void onComplete(int exitCode) {
		commandResult.setExitCode(exitCode);
		// Only exit code 0 counts as success, so the -1 of a failed start or a timeout is a
		// failure.
		commandResult.setResult(exitCode == 0);
		synchronized (output) {
			commandResult.setOutput(output.toString());
		}
	}
}
