package com.sydanor.discoveryagentclient;

import java.io.File;

/**
 * The installation home of the discovery application (config/, tools/, logs/, the credential and agent stores).
 * Read from the DCT_HOME system property, then the DCT_HOME environment variable, else the working folder.
 */
public class ClientHome {

	private ClientHome() {
	}

	/**
	 * The home is resolved again on every call, never cached. Once ClientLogger stores the
	 * absolute path in the DCT_HOME property, every later call returns that same path.
	 */
	public static String getDCTHome() {
		String home = System.getProperty("DCT_HOME");
		if (home == null || home.isEmpty()) {
			home = System.getenv("DCT_HOME");
		}
		if (home == null || home.isEmpty()) {
			home = System.getProperty("user.dir");
		}
		return new File(home).getAbsolutePath();
	}
}
