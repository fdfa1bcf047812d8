package com.sydanor.keystore;

import com.sydanor.discoveryagentclient.ClientHome;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The application's key store: passwords of the SSL stores (encrypted with EncryptionUtils), the encryption keys,
 * the live-connection port and the mTLS switch, kept in DCT_HOME/config/dakeystore.properties.
 */
public class DAKeyStoreManager {

	private DAKeyStoreManager() {
	}

	/**
	 * The file is read again on every call. Returns null when the file cannot be read or has no
	 * such key; otherwise the value with surrounding blanks trimmed.
	 */
	public static String getKeystoreValue(String key) {
		File file = new File(ClientHome.getDCTHome() + File.separator + "config" + File.separator + "dakeystore.properties");
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		} catch (IOException e) {
			return null;
		}
		String value = properties.getProperty(key);
		return value == null ? null : value.trim();
	}
}
