package com.sydanor.discoveryagentclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydanor.discoveryagentclient.sshfacade.CommandResult;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs run from the command line, each in a process of its own as its users run it. */
class CommandLineJobsTest {

	@TempDir
	Path dir;

	/**
	 * Runs the same java and class path as the test. The working directory is set so relative
	 * files such as cat.json resolve in it. The process gets 60 s.
	 */
	static int runMain(Path workingDir, String mainClass, String... systemProperties) throws Exception {
		List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"),
				"-cp", System.getProperty("java.class.path")));
		command.addAll(List.of(systemProperties));
		command.add(mainClass);
		Process process = new ProcessBuilder(command).directory(workingDir.toFile()).redirectErrorStream(true)
				.redirectOutput(workingDir.resolve("run.out").toFile()).start();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS), "process did not end");
		return process.exitValue();
	}

	@Test
	void mainnReplacesCatJsonWithAnEmptyCredentialList() throws Exception {
		// Credentials is a JSON array stored as a string, hence the escaped quotes.
		Files.writeString(dir.resolve("cat.json"), "{\"Credentials\":\"[{\\\"id\\\":\\\"1\\\"}]\"}");
		assertEquals(0, runMain(dir, "com.sydanor.keystore.exceptions.Mainn"));
		assertEquals("[]", new JSONObject(Files.readString(dir.resolve("cat.json"))).getString("Credentials"));
	}

	@Test
	void stdLogRotationRotatesOnlyTheLogsPastTheirSize() throws Exception {
		Path home = dir.resolve("home");
		Path logs = dir.resolve("logs");
		Files.createDirectories(home.resolve("config"));
		Files.createDirectories(logs);
		// Limit 1 KB: stdout at 2048 bytes is past it, stderr at 5 bytes is not.
		Files.writeString(home.resolve("config/logrotation.properties"), "max.log.size=1KB\nmax.log.files.count=3\n");
		Files.writeString(logs.resolve("stdout.log"), "x".repeat(2048));
		Files.writeString(logs.resolve("stderr.log"), "small");
		assertEquals(0, runMain(dir, "com.sydanor.discoveryagentclient.StdLogRotation", "-DDCT_HOME=" + home,
				"-Dsydanor.log.dir=" + logs));
		File[] rotated = logs.toFile().listFiles((d, name) -> name.startsWith("stdout_"));
		assertEquals(1, rotated.length);
		// The rotated copy keeps all 2048 bytes, and stdout.log starts over.
		assertEquals(2048, rotated[0].length());
		assertFalse(Files.readString(logs.resolve("stdout.log")).contains("xxx"));
		assertEquals("small", Files.readString(logs.resolve("stderr.log")));
	}

	@Test
	void externalCommandKeepsQuotedArgumentsAndReportsExitCodeAndOutput() {
		CommandResult result = ExternalCommandRunnerAgent.runCommandAndGetOutput(
				"sh -c \"echo 'two words'; exit 3\"", null, null, 0, 10, false);
		assertFalse(result.getResult());
		assertEquals(3, result.getExitCode());
		assertEquals("two words", result.getOutput().trim());

		// The two spaces inside the quotes survive.
		CommandResult ok = ExternalCommandRunnerAgent.runCommandAndGetOutput("echo \"a  b\" c", null, null, 0, 10, false);
		assertTrue(ok.getResult());
		assertEquals("a  b c", ok.getOutput().trim());
		// ls exits with 2 for a missing directory.
		assertEquals(2, ExternalCommandRunnerAgent.runCommandAndGetExitCode("ls /no/such/dir", null, null));
	}

	@Test
	void externalCommandOutputIsWholeWhenReadAtOnceAndALargeOutputDoesNotBlockIt() {
		CommandResult result = ExternalCommandRunnerAgent.runCommandAndGetOutputOld("seq 1 20000", null, null, 0, 0);
		assertEquals(20000, result.getOutput().lines().count());
		// A megabyte of output. This finishes within 30 s only if the output is read while the
		// command runs.
		assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(30),
				() -> ExternalCommandRunnerAgent.runCommandAndGetExitCode("head -c 1000000 /dev/zero", null, null)));
	}

	@Test
	void externalCommandIsStoppedAtItsTimeout() {
		long start = System.nanoTime();
		CommandResult result = ExternalCommandRunnerAgent.runCommandAndGetOutput("sleep 30", null, null, 0, 1, false);
		assertFalse(result.getResult());
		// sleep 30 has to be stopped well under 10 s.
		assertTrue(TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - start) < 10);
	}
}
