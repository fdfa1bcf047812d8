package com.sydanor.discoveryagentclient.sshfacade;

import com.sydanor.discoveryagentclient.ClientLogger;
import com.sydanor.discoveryagentclient.Credential;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Works with the prompts of an interactive SSH shell (Unix shells and network devices).
 */
public class InteractivePromptHandler {

	private InteractivePromptHandler() {
	}

	public static class ParseUtils {

		private static final String CLASSNAME = "InteractivePromptHandler";
		private static final ClientLogger logger = ClientLogger.getLogger();
		private static final long PROMPT_WAIT_MILLIS = 8000;
		private static final long QUIET_MILLIS = 500;
		private static final Pattern ANSI_ESCAPES = Pattern.compile("\u001B\\[[0-9;?]*[ -/]*[@-~]|\u001B\\][^\u0007]*\u0007");
		private static final Pattern PASSWORD_PROMPT = Pattern.compile("(?i).*(password|passphrase)[^:]*:\\s*$");
		private static final Pattern SHELL_PROMPT = Pattern.compile(".*[$#>%]\\s*$");

		private ParseUtils() {
		}

		/**
		 * Waits for the shell to print its prompt and returns it (the last line of output once the output is quiet,
		 * after banners and boot messages). Presses Enter when nothing shows; answers a password prompt with the
		 * credential's password (dropping the output before the answer); with tryEnableMode, a device in user
		 * mode ("&gt;") is taken to enable mode and its "#" prompt returned when that works.
		 *
		 * @return the prompt, or null when none shows
		 */
		public static String detectPromptSmartly(ByteArrayOutputStream shellOutput, PipedOutputStream shellInput,
				Credential credential, boolean tryEnableMode) throws IOException, InterruptedException {
			String prompt = waitForPrompt(shellOutput, PROMPT_WAIT_MILLIS);
			if (prompt == null) {
				send(shellInput, "");
				prompt = waitForPrompt(shellOutput, PROMPT_WAIT_MILLIS);
			}
			if (prompt != null && PASSWORD_PROMPT.matcher(prompt).matches()) {
				prompt = answerPassword(shellOutput, shellInput, credential);
			}
			if (prompt != null && tryEnableMode && prompt.endsWith(">")) {
				send(shellInput, "enable");
				String enablePrompt = waitForPrompt(shellOutput, PROMPT_WAIT_MILLIS);
				if (enablePrompt != null && PASSWORD_PROMPT.matcher(enablePrompt).matches()) {
					enablePrompt = answerPassword(shellOutput, shellInput, credential);
				}
				if (enablePrompt != null && enablePrompt.endsWith("#")) {
					prompt = enablePrompt;
				} else {
					logger.logInfo(CLASSNAME, "Could not enter enable mode, staying at " + prompt);
				}
			}
			return prompt;
		}

		private static String answerPassword(ByteArrayOutputStream shellOutput, PipedOutputStream shellInput,
				Credential credential) throws IOException, InterruptedException {
			String password = SSHExecutor.plainPassword(credential);
			if (password == null) {
				logger.logInfo(CLASSNAME, "Password prompt but no password to give");
				return null;
			}
			shellOutput.reset(); // the password prompt answered must not pass for the next one
			send(shellInput, password);
			String prompt = waitForPrompt(shellOutput, PROMPT_WAIT_MILLIS);
			return prompt != null && PASSWORD_PROMPT.matcher(prompt).matches() ? null : prompt;
		}

		private static void send(PipedOutputStream shellInput, String line) throws IOException {
			shellInput.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			shellInput.flush();
		}

		/** The last line of output once it has been quiet a moment and looks like a prompt; null after maxWait. */
		private static String waitForPrompt(ByteArrayOutputStream shellOutput, long maxWaitMillis) throws InterruptedException {
			long deadline = System.currentTimeMillis() + maxWaitMillis;
			int lastSize = -1;
			long quietSince = System.currentTimeMillis();
			while (System.currentTimeMillis() < deadline) {
				int size = shellOutput.size();
				if (size != lastSize) {
					lastSize = size;
					quietSince = System.currentTimeMillis();
				} else if (size > 0 && System.currentTimeMillis() - quietSince >= QUIET_MILLIS) {
					String line = lastLine(shellOutput);
					if (line != null && (SHELL_PROMPT.matcher(line).matches() || PASSWORD_PROMPT.matcher(line).matches())) {
						return line.trim();
					}
				}
				Thread.sleep(100);
			}
			String line = lastLine(shellOutput);
			return line != null && (SHELL_PROMPT.matcher(line).matches() || PASSWORD_PROMPT.matcher(line).matches()) ? line.trim() : null;
		}

		private static String lastLine(ByteArrayOutputStream shellOutput) {
			String text = ANSI_ESCAPES.matcher(shellOutput.toString(StandardCharsets.UTF_8)).replaceAll("");
			String[] lines = text.split("\r?\n|\r");
			for (int i = lines.length - 1; i >= 0; i--) {
				if (!lines[i].trim().isEmpty()) {
					return lines[i];
				}
			}
			return null;
		}
	}
}
