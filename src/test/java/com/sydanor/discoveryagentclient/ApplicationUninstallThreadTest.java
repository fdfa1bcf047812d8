package com.sydanor.discoveryagentclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class ApplicationUninstallThreadTest {

	/** The uninstall steps start from the product key; on this machine the registry query cannot run. */
	@Test
	void uninstallLooksUpTheUninstallerOfTheProductKeyAndStopsWhenItCannot() throws Exception {
		Path settings = Path.of(ClientHome.getDCTHome(), "config", "common.properties");
		String original = Files.readString(settings);
		Logger uninstallLogger = (Logger) LoggerFactory.getLogger(ApplicationUninstallThread.class);
		ListAppender<ILoggingEvent> log = new ListAppender<>();
		log.start();
		uninstallLogger.addAppender(log);
		uninstallLogger.setLevel(Level.DEBUG);
		try {
			Thread withoutKey = new ApplicationUninstallThread();
			withoutKey.start();
			withoutKey.join(30_000);
			Files.writeString(settings, original + "\nproductKey={5A1B2C3D-0000-4E5F-8A9B-0C1D2E3F4A5B}\n");
			Thread withKey = new ApplicationUninstallThread();
			withKey.start();
			withKey.join(30_000);
		} finally {
			Files.writeString(settings, original);
			uninstallLogger.detachAppender(log);
			uninstallLogger.setLevel(null);
		}
		List<String> messages = log.list.stream().map(ILoggingEvent::getFormattedMessage).toList();
		assertEquals(List.of("Product key file empty",
				"REG QUERY \"HKEY_LOCAL_MACHINE\\Software\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\"
						+ "{5A1B2C3D-0000-4E5F-8A9B-0C1D2E3F4A5B}\" /v UninstallString",
				"Command for finding out Sydanor Discovery Application registry could not run successfully, so quitting."),
				messages);
	}
}
