package com.sydanor.discoveryagentclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/** The Windows messages EM sends to ClientHandler. */
class WindowsMessagesTest {

	@Test
	void createBatFileWritesTheHostsBatchFileIntoTheInstallHome() throws Exception {
		// The file name is made from the host: sydanor_ + host + .bat.
		Path batch = Path.of(ClientHome.getDCTHome(), "agentInstall", "sydanor_win7.corp.bat");
		// Deleted first, so the file read below can only be the one this push wrote.
		Files.deleteIfExists(batch);
		try (EmChannel em = new EmChannel()) {
			em.push("/createBatFile", new JSONObject().put("host", "win7.corp").toString());
		}
		String content = Files.readString(batch);
		// Lines end in CRLF, as a Windows batch file has them.
		assertTrue(content.startsWith("@echo off\r\nREM Sydanor Discovery Agent folders on win7.corp\r\n"), content);
		assertTrue(content.contains("set \"AGENT_HOME=%SYSTEMDRIVE%\\Sydanor\\Sydanor Discovery Agent\"\r\n"
				+ "if not exist \"%AGENT_HOME%\\data\" mkdir \"%AGENT_HOME%\\data\"\r\n"), content);
	}

	/** EM is answered first; the uninstall steps then start from the product key, and here REG cannot run. */
	@Test
	void uninstallIsAcknowledgedThenItsStepsRun() throws Exception {
		Path settings = Path.of(ClientHome.getDCTHome(), "config", "common.properties");
		String original = Files.readString(settings);
		Logger uninstallLogger = (Logger) LoggerFactory.getLogger(ApplicationUninstallThread.class);
		ListAppender<ILoggingEvent> log = new ListAppender<>();
		log.start();
		uninstallLogger.addAppender(log);
		// Set to DEBUG so the uninstall thread's messages reach the list appender.
		uninstallLogger.setLevel(Level.DEBUG);
		EmChannel em = new EmChannel();
		try {
			// The product key appended here is the key the REG QUERY below names.
			Files.writeString(settings, original + "\nproductKey={5A1B2C3D-0000-4E5F-8A9B-0C1D2E3F4A5B}\n");
			em.push(new JSONObject().put("type", "/uninstallSydanorDiscoveryApplication").put("requestId", "r-17").put("message", ""));
			EmChannel.Sent sent = em.next(30);
			assertEquals("/uninstallSydanorDiscoveryApplication", sent.path());
			JSONObject ack = new JSONObject(sent.get("proxyResponse"));
			assertTrue(ack.getBoolean("status"));
			assertEquals("r-17", ack.getString("requestId"));
			// Waits up to 300 × 100 ms = 30 s for the two expected log lines, since the uninstall
			// steps run on a thread of their own after the acknowledgement.
			for (int i = 0; i < 300 && log.list.size() < 2; i++) {
				Thread.sleep(100);
			}
		} finally {
			Files.writeString(settings, original);
			em.close();
			uninstallLogger.detachAppender(log);
			// With a null level, the logger inherits its level again.
			uninstallLogger.setLevel(null);
		}
		// Exactly these two lines: the query is logged, it cannot run, and the thread quits.
		assertEquals(List.of("REG QUERY \"HKEY_LOCAL_MACHINE\\Software\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\"
				+ "{5A1B2C3D-0000-4E5F-8A9B-0C1D2E3F4A5B}\" /v UninstallString",
				"Command for finding out Sydanor Discovery Application registry could not run successfully, so quitting."),
				log.list.stream().map(ILoggingEvent::getFormattedMessage).toList());
	}
}
