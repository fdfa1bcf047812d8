package com.sydanor.discoveryagentclient.CryptoFacade;

import com.sydanor.keystore.DAKeyStoreManager;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of the secrets the application keeps (AD/LDAP bind passwords, key store passwords).
 * AES-GCM with a 256-bit key taken from a key text (SHA-256); the result is Base64 text of IV followed by cipher text.
 * The key text is the key store's {@code encryptionKey}; {@code formerEncryptionKey} still opens what it encrypted.
 */
public class EncryptionUtils {

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	/**
	 * 12 bytes is the standard GCM nonce; the 128-bit tag is appended to the cipher text. A 5-byte
	 * secret becomes 12 + 5 + 16 = 33 bytes, 44 Base64 characters.
	 */
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom RANDOM = new SecureRandom();

	private EncryptionUtils() {
	}

	public static String encryptAES(String plain) throws GeneralSecurityException {
		return encrypt(plain, DAKeyStoreManager.getKeystoreValue("encryptionKey"));
	}

	public static String decryptAES(String encrypted) throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		return decrypt(encrypted, DAKeyStoreManager.getKeystoreValue("encryptionKey"));
	}

	/** Decrypts with the current key, else with the former one. */
	public static String decryptWitholdOrNewKey(String encrypted) throws GeneralSecurityException {
		try {
			return decryptAES(encrypted);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			String formerKey = DAKeyStoreManager.getKeystoreValue("formerEncryptionKey");
			if (formerKey == null) {
				throw e instanceof GeneralSecurityException gse ? gse : new GeneralSecurityException(e);
			}
			try {
				return decrypt(encrypted, formerKey);
			} catch (IllegalArgumentException notBase64) {
				throw new GeneralSecurityException(notBase64);
			}
		}
	}

	public static String encrypt(String plain, String keyText) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		// A fresh random IV per call: the same text encrypts differently each time, and in GCM an
		// IV must never repeat under one key.
		RANDOM.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key(keyText), new GCMParameterSpec(TAG_BITS, iv));
		byte[] cipherText = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText).array());
	}

	public static String decrypt(String encrypted, String keyText) throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		byte[] data = Base64.getDecoder().decode(encrypted.trim());
		// Even an empty secret encrypts to 12 + 16 bytes, so 12 bytes or fewer can never be valid.
		if (data.length <= IV_LENGTH) {
			throw new IllegalBlockSizeException("Encrypted text too short");
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key(keyText), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
		return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
	}

	private static SecretKeySpec key(String keyText) throws NoSuchAlgorithmException, InvalidKeyException {
		if (keyText == null || keyText.isEmpty()) {
			throw new InvalidKeyException("No encryption key set");
		}
		// SHA-256 always gives 32 bytes, so any non-empty key text yields an AES-256 key.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(keyText.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(digest, "AES");
	}
}
