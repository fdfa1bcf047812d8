package com.sydanor.discoveryagentclient.windowsFacade;

import com.sydanor.discoveryagentclient.ClientHome;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/** Puts the PAExec stand-in (stubs/paexec) in the tests' install home, with the hosts and accounts given. */
public final class PAExecStandIn {

	private static final Path FOLDER = Path.of(ClientHome.getDCTHome(), "tools", "paexec");

	private PAExecStandIn() {
	}

	/** lines of hosts.txt: host, name, domain or WORKGROUP, user, password, admin (yes|no) */
	public static void install(String... accounts) throws IOException {
		// Files.copy below throws when the target already exists, so whatever an earlier test left
		// is removed first.
		remove();
		Files.createDirectories(FOLDER);
		Path paexec = Files.copy(Path.of("stubs", "paexec", "paexec.exe"), FOLDER.resolve("paexec.exe"));
		paexec.toFile().setExecutable(true);
		// nbtstat (the hosts' NetBIOS name tables): the tests run with this folder on their PATH (pom.xml)
		Files.copy(Path.of("stubs", "paexec", "nbtstat"), FOLDER.resolve("nbtstat")).toFile().setExecutable(true);
		// Each account string becomes one line of hosts.txt, in the order given.
		Files.write(FOLDER.resolve("hosts.txt"), List.of(accounts));
	}

	/** each call so far: host|user|program and arguments; the list starts again */
	public static List<String> calls() throws IOException {
		Path calls = FOLDER.resolve("calls.log");
		// No calls.log yet means no call so far, which gives an empty list. Deleting the file
		// makes the next list start from the next call.
		List<String> lines = Files.exists(calls) ? Files.readAllLines(calls).stream().map(String::trim).toList() : List.of();
		Files.deleteIfExists(calls);
		return lines;
	}

	public static void remove() throws IOException {
		if (Files.exists(FOLDER)) {
			try (Stream<Path> files = Files.walk(FOLDER)) {
				// Reverse path order deletes each file before its folder, because Files.delete
				// fails on a folder that is not empty.
				for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
					Files.delete(file);
				}
			}
		}
	}
}
