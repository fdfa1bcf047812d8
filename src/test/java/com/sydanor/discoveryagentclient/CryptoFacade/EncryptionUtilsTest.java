package com.sydanor.discoveryagentclient.CryptoFacade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sydanor.keystore.DAKeyStoreManager;

import java.security.GeneralSecurityException;

import javax.crypto.BadPaddingException;

import org.junit.jupiter.api.Test;

class EncryptionUtilsTest {

	@Test
	void roundTripWithCurrentKeyFormerKeyAndWrongKey() throws Exception {
		String encrypted = EncryptionUtils.encryptAES("s3cret pass");
		assertNotEquals("s3cret pass", encrypted);
		assertEquals("s3cret pass", EncryptionUtils.decryptAES(encrypted));
		assertEquals("s3cret pass", EncryptionUtils.decryptWitholdOrNewKey(encrypted));

		String byFormerKey = EncryptionUtils.encrypt("old pass", DAKeyStoreManager.getKeystoreValue("formerEncryptionKey"));
		// The former key opens only through decryptWitholdOrNewKey; decryptAES, tied to the
		// current key, fails in the padding check.
		assertThrows(BadPaddingException.class, () -> EncryptionUtils.decryptAES(byFormerKey));
		assertEquals("old pass", EncryptionUtils.decryptWitholdOrNewKey(byFormerKey));

		String byOtherKey = EncryptionUtils.encrypt("x", "some other key");
		// A key that is neither the current nor the former one, and text that is not Base64, both
		// end in a GeneralSecurityException rather than a result.
		assertThrows(GeneralSecurityException.class, () -> EncryptionUtils.decryptWitholdOrNewKey(byOtherKey));
		assertThrows(GeneralSecurityException.class, () -> EncryptionUtils.decryptWitholdOrNewKey("not base64 !"));
	}
}
