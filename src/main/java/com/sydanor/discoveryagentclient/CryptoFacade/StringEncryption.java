package com.sydanor.discoveryagentclient.CryptoFacade;

import java.security.GeneralSecurityException;

/**
 * Decrypts the secrets of local credentials with the credential encryption key EM hands the client.
 * Same scheme as {@link EncryptionUtils}, with the key given by the caller.
 */
public class StringEncryption {

	private StringEncryption() {
	}

	/**
	 * Passes straight to EncryptionUtils.decrypt with the caller's key; its exceptions reach the
	 * caller unchanged.
	 */
	public static String aesDecrypt(String encrypted, String key) throws GeneralSecurityException {
		return EncryptionUtils.decrypt(encrypted, key);
	}
}
