/*
 * Checks an SSH host for whether commands over exec channels complete and whether an interactive
 * shell answers, and fills a TestResult with both findings. testDevice opens two sessions through
 * SSHExecutor, runs testExecChannel and testShellChannel at the same time on a two-thread pool,
 * and waits for the shell result first, then for the exec result. testExecChannel uses its session
 * only for the host name and opens a new session for each of its three commands. It hands each
 * session to executeExecCommand, which polls stdout and stderr until the channel closes or a
 * deadline passes, then judges the command by stderr, exit status and containsErrorKeywords.
 * testShellChannel drives the shell through piped streams and relies on InteractivePromptHandler
 * to find the prompt before typing a command. Cancelling a probe future sets an interrupt flag,
 * which the exec probe checks between commands.
 */
package com.sydanor.discoveryagentclient.sshfacade;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.Session;
import com.sydanor.discoveryagentclient.Credential;
import com.sydanor.discoveryagentclient.CredentialUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * SSHExecHangDetector - Tests SSH exec and shell channel functionality on network devices
 * 
 * This class creates 2 SSH sessions to the same host and tests in parallel:
 * - Exec channel: Tries up to 3 commands, each on a new session (success = any command succeeds)
 * - Shell channel: Tests shell with prompt detection and command execution
 */
public class SSHExecHangDetector {

	/**
	 * Short class name used as the first bracketed tag in every debug line, paired with each
	 * method's METHOD_NAME constant.
	 */
	private static final String CLASSNAME = SSHExecHangDetector.class.getSimpleName();
	/**
	 * Compile-time switch for debug(); while it is true, every step, including full command
	 * output, goes to standard output.
	 */
	private static final boolean DEBUG = true;
	/**
	 * Base time limit in milliseconds: testDevice waits this long for the shell result and twice
	 * this long for the exec result, and the first exec command polls for this long, while the
	 * later two use 5000.
	 */
	private static final int TIMEOUT_MS = 10000;

	/**
	 * Prints only when DEBUG is set, and the class has no other logging, so failure reasons that
	 * are not copied into a TestResult appear only here.
	 */
	private static void debug(String message) {
		if (DEBUG) {
			System.out.println("[DEBUG] " + message);
		}
	}

	/**
	 * Test a single SSH device for exec and shell functionality
	 * Creates 2 SSH sessions: one for exec, one for shell
	 */
	public static TestResult testDevice(String host) {
		// Fills hostname, connected, error, shellWorks, shellTime, execHangs and execTime;
		// connected ends false if either session is missing or if any exception reaches the outer
		// catch.
		final String METHOD_NAME = "testDevice";
		
		debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Starting SSH hang detection test for host: " + host);
		
		TestResult result = new TestResult();
		Session session1 = null;
				Session session2 = null;
		
		result.hostname = host;
		
		try {
			// Create 2 sessions using SSHExecutor
			debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Creating SSH session 1 for host: " + host);
			session1 = SSHExecutor.getSshSessionForHost(host);
			
			debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Creating SSH session 2 for host: " + host);
			// Both sessions are requested before either is checked, so if only the second fails,
			// the first is still connected and the finally block closes it.
			session2 = SSHExecutor.getSshSessionForHost(host);
			
			if (session2 == null || session1 == null ) {
				debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Session creation failed - session1 null: " + (session1 == null) + ", session2 null: " + (session2 == null));
				result.connected = false;
				// This early return still passes through finally, which disconnects whichever
				// session did connect.
				result.error = "Session is empty";
				return result;
			}
			
			debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Both sessions created successfully for host: " + host);
			result.connected = true;
			
			// Create executor for parallel testing
			try (ExecutorService executor = Executors.newFixedThreadPool(2)) {
				// The pool has two threads so both probes really run at once; leaving the try
				// block closes the executor, which waits for submitted tasks to finish, so a probe
				// that does not react to cancellation still delays the return.
				debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Starting parallel channel tests (exec and shell) for host: " + host);
				
				// Launch exec test
				Session execSession = session1;
				// session1 and session2 are each assigned twice, so they are not effectively final
				// and a lambda cannot capture them; these single-assignment copies are captured
				// instead. testExecChannel reads only the host name from its session, so session1
				// sits idle until the finally block.
				Future<Boolean> execFuture = executor.submit(() -> 
					testExecChannel(execSession)
				);
				
				// Launch shell test
				Session shellSession = session2;
				Future<Boolean> shellFuture = executor.submit(() -> 
					testShellChannel(shellSession)
				);
				
				// Get shell result first (usually faster)
				long startShell = System.currentTimeMillis();
				// The shell wait starts right after both submits, so shellTime is close to the
				// shell probe's own runtime, capped at about TIMEOUT_MS (10000 ms).
				try {
					debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Waiting for shell channel test result (timeout: " + SSHExecHangDetector.TIMEOUT_MS + "ms)");
					result.shellWorks = shellFuture.get(SSHExecHangDetector.TIMEOUT_MS, TimeUnit.MILLISECONDS);
					debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Shell channel test completed, shellWorks: " + result.shellWorks);
				} catch (TimeoutException e) {
					debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Shell channel test timed out after " + SSHExecHangDetector.TIMEOUT_MS + "ms");
					result.shellWorks = false;
					// cancel(true) interrupts the probe thread; if the interrupt lands in the
					// two-second sleep, the probe catches the exception, returns false and
					// disconnects its channel.
					shellFuture.cancel(true);
				}
				result.shellTime = System.currentTimeMillis() - startShell;
				debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Shell test completed in " + result.shellTime + "ms");
				
				// Get exec result (critical for hang detection, uses 2x timeout)
				long startExec = System.currentTimeMillis();
				// The exec probe has been running since it was submitted, so it gets the shell
				// wait plus up to 20000 ms; execTime counts only the time after the shell result,
				// not the probe's full runtime.
				try {
					debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Waiting for exec channel test result (timeout: " + SSHExecHangDetector.TIMEOUT_MS + "ms)");
					// A false result, where all three commands failed, even quickly with an error
					// message, also marks exec as hanging, not only a timeout. In the worst case
					// the three commands poll for 10000 + 5000 + 5000 ms, plus session setup,
					// which can pass this 20000 ms limit.
					result.execHangs = !execFuture.get(SSHExecHangDetector.TIMEOUT_MS * 2, TimeUnit.MILLISECONDS);
					debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Exec channel test completed, execHangs: " + result.execHangs);
				} catch (TimeoutException e) {
					debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Exec channel test timed out after " + SSHExecHangDetector.TIMEOUT_MS + "ms - marking as hanging");
					result.execHangs = true;
					// Cancelling sets the probe thread's interrupt flag; executeExecCommand
					// restores it after an interrupted sleep, and testExecChannel checks it
					// between commands to skip the rest.
					execFuture.cancel(true);
				}
				result.execTime = System.currentTimeMillis() - startExec;
				debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Exec test completed in " + result.execTime + "ms");
			}
			
		} catch (Exception e) {
			debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Exception during SSH hang detection for host " + host + ": " + e.getMessage());
			// Exceptions from session creation or from Future.get land here; fields already set,
			// such as shellWorks, are kept, while connected is reset to false.
			result.error = e.getMessage();
			result.connected = false;
		} finally {
			// Cleanup sessions
				debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Cleaning up sessions for host: " + host);
			// Each session is disconnected only while it is still connected, so a session that
			// failed or already dropped is skipped.
			if (session1 != null && session1.isConnected()) {
				debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Disconnecting session 1");
				session1.disconnect();
			}
			if (session2 != null && session2.isConnected()) {
				debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Disconnecting session 2");
				session2.disconnect();
			}
		}
		
		debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Test completed for host: " + host + " - connected: " + result.connected + 
			  ", execHangs: " + result.execHangs + ", shellWorks: " + result.shellWorks);
		return result;
	}
	
	/**
	 * Result of a single exec command: success status, stdout, stderr, exit status and failure reason
	 */
	private static class ExecResult {
		/**
		 * Outcome of one exec command; exitStatus is -1 for a timeout or an exception, and
		 * failureReason is null only on success.
		 */
		boolean success;
		String stdout;
		String stderr;
		int exitStatus;
		String failureReason;
		
		ExecResult(boolean success, String stdout, String stderr, int exitStatus, String failureReason) {
			this.success = success;
			this.stdout = stdout;
			this.stderr = stderr;
			this.exitStatus = exitStatus;
			this.failureReason = failureReason;
		}
	}
	
	/**
	 * Execute a single command on a session
	 * Success: channel closes with exit status 0, empty stderr and no error keywords in stdout
	 * Returns: ExecResult with success status and details
	 */
	private static ExecResult executeExecCommand(Session session, String command, int timeoutMs) {
		// Polls the channel every 50 ms instead of blocking, so a device that never closes the
		// channel costs about timeoutMs plus one poll. The channel is disconnected in finally, but
		// the session is left to the caller.
		final String METHOD_NAME = "executeExecCommand";
		
		ChannelExec channel = null;
		
		try {
			debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Opening exec channel for command: " + command);
			channel = (ChannelExec) session.openChannel("exec");
			channel.setCommand(command);
			
			InputStream in = channel.getInputStream();
			InputStream err = channel.getErrStream();
			
			debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Connecting exec channel...");
			channel.connect();
			debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Exec channel connected, waiting for response (timeout: " + timeoutMs + "ms)");
			
			long deadline = System.currentTimeMillis() + timeoutMs;
			int pollCount = 0;
			StringBuilder stdoutBuffer = new StringBuilder();
			StringBuilder stderrBuffer = new StringBuilder();
			boolean gotAnyResponse = false;
			
			while (System.currentTimeMillis() < deadline) {
				// available() lets each pass read only what has already arrived, so the loop never
				// blocks on a silent channel; bytes are decoded with the platform default charset.
				int inAvailable = in.available();
				int errAvailable = err.available();
				if (inAvailable > 0) {
					byte[] tmp = new byte[inAvailable];
					int read = in.read(tmp, 0, inAvailable);
					if (read > 0) {
						stdoutBuffer.append(new String(tmp, 0, read));
						gotAnyResponse = true;
					}
				}
				
				if (errAvailable > 0) {
					byte[] tmp = new byte[errAvailable];
					int read = err.read(tmp, 0, errAvailable);
					if (read > 0) {
						stderrBuffer.append(new String(tmp, 0, read));
						gotAnyResponse = true;
					}
				}
				
				// Output is read before the close check on each pass, and the drain below picks up
				// any bytes that arrived between that read and the close.
				if (channel.isClosed()) {
					// Read any remaining data
					while (in.available() > 0) {
						byte[] tmp = new byte[1024];
						int read = in.read(tmp);
						if (read > 0) {
							stdoutBuffer.append(new String(tmp, 0, read));
						}
					}
					while (err.available() > 0) {
						byte[] tmp = new byte[1024];
						int read = err.read(tmp);
						if (read > 0) {
							stderrBuffer.append(new String(tmp, 0, read));
						}
					}
					
					String stdout = stdoutBuffer.toString().trim();
					String stderr = stderrBuffer.toString().trim();
					// JSch reports -1 when the server sent no exit status, and the exit-status
					// rule below treats that as a failure.
					int exitStatus = channel.getExitStatus();
					
					debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Channel closed - Exit status: " + exitStatus);
					debug("[" + CLASSNAME + "][" + METHOD_NAME + "] STDOUT: " + (stdout.isEmpty() ? "(empty)" : stdout));
					debug("[" + CLASSNAME + "][" + METHOD_NAME + "] STDERR: " + (stderr.isEmpty() ? "(empty)" : stderr));
					
					// IMPORTANT: For exec channel, successful execution means:
					// 1. No errors in stderr
					// 2. Exit status is 0 (NOT -1)
					// 3. No error keywords in stdout
					
					if (!stderr.isEmpty()) {
						// The rules are checked in this order, so the reason names the first rule
						// that fails. For example, printf "OK" with exit status 0 and empty stderr
						// succeeds, while a command that writes any message to stderr fails here
						// before its exit status is looked at.
						return new ExecResult(false, stdout, stderr, exitStatus, "Error in stderr: " + stderr);
					}
					
					if (exitStatus != 0) {
						return new ExecResult(false, stdout, stderr, exitStatus, "Non-zero exit status: " + exitStatus);
					}
					
					// Matching is by substring, so stdout that merely mentions a word such as
					// "timeout" or "unsupported" fails the command even with exit status 0.
					if (containsErrorKeywords(stdout)) {
						return new ExecResult(false, stdout, stderr, exitStatus, "Error keyword found in output: " + stdout);
					}
					
					// Success: exit status 0, no stderr, no error keywords
					return new ExecResult(true, stdout, stderr, exitStatus, null);
				}
				
				pollCount++;
				Thread.sleep(50);
			}
			
			// Reaching this point means the channel stayed open until the deadline; partial output
			// is logged, but the result is a failure with exit status -1 whether or not anything
			// arrived.
			String stdout = stdoutBuffer.toString().trim();
			String stderr = stderrBuffer.toString().trim();
			
			debug("[" + CLASSNAME + "][" + METHOD_NAME + "] TIMEOUT after " + timeoutMs + "ms (poll #" + pollCount + ")");
			debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Got any response: " + gotAnyResponse);
			debug("[" + CLASSNAME + "][" + METHOD_NAME + "] STDOUT so far: " + (stdout.isEmpty() ? "(empty)" : stdout));
			debug("[" + CLASSNAME + "][" + METHOD_NAME + "] STDERR so far: " + (stderr.isEmpty() ? "(empty)" : stderr));
			
			// IMPORTANT: Channel timeout = FAILURE
			return new ExecResult(false, stdout, stderr, -1, "Timeout after " + timeoutMs + "ms - no response received");
			
		} catch (Exception e) {
			// Every exception, including a failed connect, becomes a failed ExecResult instead of
			// propagating, so testExecChannel moves on to its next command.
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt(); // the exec test was cancelled: it stops after this command
			}
			debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Exception: " + e.getClass().getSimpleName() + " - " + e.getMessage());
			return new ExecResult(false, "", "", -1, "Exception: " + e.getMessage());
		} finally {
			if (channel != null) {
				debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Disconnecting exec channel");
				// Only the channel is closed here; the session belongs to testExecChannel, which
				// disconnects it after each command.
				channel.disconnect();
			}
		}
	}
	
	/**
	 * Check if output contains common error keywords
	 * Returns true if error keyword is found
	 */
	private static boolean containsErrorKeywords(String output) {
		// Null or empty output has no keywords, so a command that printed nothing passes this
		// check.
		if (output == null || output.isEmpty()) {
			return false;
		}
		
		// Lowercasing lets the lowercase keyword list match text in any case. For example, "%
		// Invalid input detected" becomes "% invalid input detected" and matches "invalid input"
		// first, because the list is scanned in order and the first hit returns.
		String lowerOutput = output.toLowerCase();
		
		// Comprehensive list of error keywords to detect command failures
		String[] errorKeywords = {
			// Command not found variations
			"command not found",
			"command could not be executed",
			"command failed",
			"command not recognized",
			"not found",
			"no such command",
			"no such file",
			"unknown command",
			"invalid command",
			"unrecognized command",
			"bad command",
			"illegal command",
			
			// Permission errors
			"permission denied",
			"access denied",
			"not permitted",
			"unauthorized",
			"authentication failed",
			"not authorized",
			"privilege denied",
			
			// Syntax errors
			"syntax error",
			"parse error",
			"invalid syntax",
			"malformed",
			"unexpected token",
			
			// General error patterns
			"error:",
			"error -",
			"failed:",
			"failure:",
			"cannot execute",
			"unable to execute",
			"execution failed",
			"operation failed",
			"operation not permitted",
			
			// File/path errors
			"no such file or directory",
			"file not found",
			"directory not found",
			"path not found",
			"does not exist",
			"couldn't find",
			"could not find",
			"cannot find",
			
			// Connection/connectivity issues
			"connection refused",
			"connection timed out",
			"timed out",
			"timeout",
			"host unreachable",
			"network unreachable",
			
			// Invalid input/parameters
			"invalid input",
			"incomplete command",
			"ambiguous command",
			"% error",
			"% invalid",
			"% unknown",
			"^ error",
			
			// Cisco/network device specific
			"command rejected",
			"command aborted",
			"not supported",
			"unsupported"
		};
		
		// Stops at the first keyword found; the array is built again on every call.
		for (String keyword : errorKeywords) {
			if (lowerOutput.contains(keyword)) {
				debug("[" + CLASSNAME + "][containsErrorKeywords] Found error keyword: '" + keyword + "'");
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Test exec channel: tries 3 approaches - printf, regular command, then ping
	 * Stops on FIRST success and doesn't test further
	 * Returns true if ANY approach succeeded
	 */
	private static boolean testExecChannel(Session session) {
		// Runs printf "OK", then show version, then ping, each on a new session from SSHExecutor,
		// and returns true at the first success. A null session or an exception in one step is
		// logged, and the next step runs.
		final String METHOD_NAME = "testExecChannel";
		final String host = session.getHost();
		
		debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Starting exec channel test for host: " + host);
		debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Will try commands: printf → show version → ping (stop on first success)");
		debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Each command will use a SEPARATE session");
		
		Session testSession = null;
		
		// TEST 1: Try 'printf "OK"'
		debug("[" + CLASSNAME + "][" + METHOD_NAME + "] \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
		debug("[" + CLASSNAME + "][" + METHOD_NAME + "] TEST 1: Running 'printf \"OK\"' for host: " + host);
		
		try {
			// Create a NEW session for this command
			debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Creating new session for TEST 1...");
			// Each step reassigns testSession and disconnects it in its own finally, so this probe
			// holds at most one extra session at a time.
			testSession = SSHExecutor.getSshSessionForHost(host);
			
			if (testSession == null) {
				debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Failed to create session for TEST 1");
			} else {
				// printf "OK" gets the full TIMEOUT_MS of 10000 ms; the two later commands get
				// 5000 ms each.
				ExecResult printfResult = executeExecCommand(testSession, "printf \"OK\"", SSHExecHangDetector.TIMEOUT_MS);
				
				if (printfResult.success) {
					debug("[" + CLASSNAME + "][" + METHOD_NAME + "] ✓ TEST 1 PASSED: printf command succeeded for host " + host);
					debug("[" + CLASSNAME + "][" + METHOD_NAME + "] ✓ EXEC CHANNEL WORKS - no need to test further");
					return true;
				} else {
					debug("[" + CLASSNAME + "][" + METHOD_NAME + "] ✗ TEST 1 FAILED: printf command failed for host " + host);
					debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Reason: " + printfResult.failureReason);
				}
			}
		} catch (Exception e) {
			debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Exception in TEST 1: " + e.getMessage());
		} finally {
			if (testSession != null && testSession.isConnected()) {
				debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Disconnecting TEST 1 session");
				testSession.disconnect();
			}
		}
		
		// A cancelled probe stops here instead of opening another session; executeExecCommand sets
		// the flag again when its sleep was interrupted.
		if (Thread.currentThread().isInterrupted()) {
			return false;
		}
		// TEST 2: Try 'show version' (very common on network devices)
		debug("[" + CLASSNAME + "][" + METHOD_NAME + "] → Trying next command with new session...");
		debug("[" + CLASSNAME + "][" + METHOD_NAME + "] \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
		debug("[" + CLASSNAME + "][" + METHOD_NAME + "] TEST 2: Running 'show version' for host: " + host);
		
		try {
			// Create ANOTHER NEW session for this command
			debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Creating new session for TEST 2...");
			testSession = SSHExecutor.getSshSessionForHost(host);
			
			if (testSession == null) {
				debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Failed to create session for TEST 2");
			} else {
				ExecResult showVersionResult = executeExecCommand(testSession, "show version", 5000);
				
				if (showVersionResult.success) {
					debug("[" + CLASSNAME + "][" + METHOD_NAME + "] ✓ TEST 2 PASSED: show version succeeded for host " + host);
					debug("[" + CLASSNAME + "][" + METHOD_NAME + "] ✓ EXEC CHANNEL WORKS - no need to test further");
					return true;
				} else {
					debug("[" + CLASSNAME + "][" + METHOD_NAME + "] ✗ TEST 2 FAILED: show version failed for host " + host);
					debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Reason: " + showVersionResult.failureReason);
				}
			}
		} catch (Exception e) {
			debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Exception in TEST 2: " + e.getMessage());
		} finally {
			if (testSession != null && testSession.isConnected()) {
				debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Disconnecting TEST 2 session");
				testSession.disconnect();
			}
		}
		
		if (Thread.currentThread().isInterrupted()) {
			return false;
		}
		// TEST 3: Try 'ping -c 1 hostname' with ANOTHER NEW session
		debug("[" + CLASSNAME + "][" + METHOD_NAME + "] → Trying next command with new session...");
		debug("[" + CLASSNAME + "][" + METHOD_NAME + "] \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
		debug("[" + CLASSNAME + "][" + METHOD_NAME + "] TEST 3: Running 'ping -c 1 " + host + "' for host: " + host);
		
		try {
			// Create ANOTHER NEW session for this command
			debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Creating new session for TEST 3...");
			testSession = SSHExecutor.getSshSessionForHost(host);
			
			if (testSession == null) {
				debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Failed to create session for TEST 3");
			} else {
				// The host pings its own name as given to the session, and the ping output goes
				// through the same keyword check, so a reply containing "timed out" or "host
				// unreachable" counts as a failure.
				ExecResult pingResult = executeExecCommand(testSession, "ping -c 1 " + host, 5000);
				
				if (pingResult.success) {
					debug("[" + CLASSNAME + "][" + METHOD_NAME + "] ✓ TEST 3 PASSED: ping succeeded for host " + host);
					debug("[" + CLASSNAME + "][" + METHOD_NAME + "] ✓ EXEC CHANNEL WORKS");
					return true;
				} else {
					debug("[" + CLASSNAME + "][" + METHOD_NAME + "] ✗ TEST 3 FAILED: ping failed for host " + host);
					debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Reason: " + pingResult.failureReason);
				}
			}
		} catch (Exception e) {
			debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Exception in TEST 3: " + e.getMessage());
		} finally {
			if (testSession != null && testSession.isConnected()) {
				debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Disconnecting TEST 3 session");
				testSession.disconnect();
			}
		}
		
		// ALL 3 tests failed
		debug("[" + CLASSNAME + "][" + METHOD_NAME + "] \u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
		debug("[" + CLASSNAME + "][" + METHOD_NAME + "] ❌❌❌ ALL EXEC TESTS FAILED for host " + host);
		debug("[" + CLASSNAME + "][" + METHOD_NAME + "] → Falling back to shell channel");
		// testDevice reads this false as the exec channel hanging.
		return false;
	}
	
	/**
	 * Test shell channel: open shell, detect prompt, execute show version + exit
	 * Succeeds if the command produced output, otherwise if a prompt was detected
	 */
	private static boolean testShellChannel(Session session) {
		// Opens an interactive shell on the given session, waits for a prompt, types show version,
		// and judges the shell working by what follows. The channel is disconnected in finally,
		// while the session is left for testDevice to close.
		final String METHOD_NAME = "testShellChannel";
		final String host = session.getHost();
		
		debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Starting shell channel test for host: " + host);
		ChannelShell channel = null;
		
		try {
			// Enable keep-alive
			debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Setting keep-alive for session: " + host);
			// Keep-alive is set on the session before the channel opens: a check every 60000 ms,
			// with up to 10 unanswered checks allowed.
			session.setServerAliveInterval(60000); // Check every 60 seconds
			session.setServerAliveCountMax(10); // Allow more failures before disconnect
			
			debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Opening shell channel for host: " + host);
			channel = (ChannelShell) session.openChannel("shell");
			
			// Setup I/O streams
			ByteArrayOutputStream shellOutput = new ByteArrayOutputStream();
			// Bytes written to shellInput come out of channelInput, which the channel reads as
			// typed input. Everything the device prints collects in shellOutput, whose methods are
			// synchronized, so this thread can read it while the channel writes.
			PipedOutputStream shellInput = new PipedOutputStream();
			PipedInputStream channelInput = new PipedInputStream(shellInput);
			
			channel.setOutputStream(shellOutput);
			channel.setInputStream(channelInput);
			
			debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Connecting shell channel for host: " + host);
			// Waits up to 15000 ms for the channel to open.
			channel.connect(15000);
			debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Shell channel connected for host: " + host);
			
			// Get optional credential for enable password handling
			debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Getting credentials for host: " + host);
			// The credential may be null, as the next log line allows; it is only passed on to the
			// prompt detection.
			Credential credential = CredentialUtils.getAssociatedCredential(host);
			debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Credential obtained: " + (credential != null ? "yes" : "no"));
			
			// Detect prompt using intelligent method (handles boot messages, multi-line, device vs user mode, password prompts)
			debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Detecting prompt for host: " + host);
			String promptFound = InteractivePromptHandler.ParseUtils.detectPromptSmartly(shellOutput, shellInput, credential, true);
			debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Detected prompt for host " + host + ": '" + promptFound + "'");
			
			// Show what came before the prompt (login/banner; after a password prompt, what followed the answer)
			String allOutput = shellOutput.toString(StandardCharsets.UTF_8);
			debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Initial output (login/banner) for host " + host + ":\n" + allOutput);
			// Clearing the buffer here means the read after the command holds only what arrived
			// after the prompt was detected.
			shellOutput.reset();
			
			// Execute 'show version' command
			String command = "show version";
			debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Sending '" + command + "' command to shell for host: " + host);
			// getBytes() without an argument uses the platform default charset, which covers this
			// ASCII command.
			shellInput.write((command + "\n").getBytes());
			shellInput.flush();
			
			// Wait for command to complete
			Thread.sleep(2000);
			
			// The reply is read once, after a fixed two-second wait; anything the device prints
			// later is not seen.
			String responseAfterCommand = shellOutput.toString(StandardCharsets.UTF_8);
			debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Command output for host " + host + ":\n" + responseAfterCommand);
			
			// Send exit command
			debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Sending 'exit' command for host: " + host);
			// The channel is disconnected in finally right after this write, so the result does
			// not depend on the device acting on exit.
			shellInput.write("exit\n".getBytes());
			shellInput.flush();
			
			// Evaluate success based on output
			if (responseAfterCommand != null && !responseAfterCommand.trim().isEmpty()) {
				// Any non-blank text after the command counts as success, including an error
				// reply, because no keyword check is done here; with no text, a non-empty detected
				// prompt is enough.
				debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Shell test SUCCESS for host " + host + " - got command output");
				return true;
			} else {
				debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Shell channel test - no command output received for host: " + host);
				return promptFound != null && !promptFound.isEmpty();
			}
			
		} catch (Exception e) {
			debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Exception in shell channel test for host " + host + ": " + e.getClass().getSimpleName() + " - " + e.getMessage());
			// The stack trace goes to standard error whatever DEBUG is set to, and the probe
			// reports false.
			e.printStackTrace();
			return false;
		} finally {
			if (channel != null) {
				debug("[" + CLASSNAME + "][" + METHOD_NAME + "] Disconnecting shell channel for host: " + host);
				channel.disconnect();
			}
		}
	}
}
