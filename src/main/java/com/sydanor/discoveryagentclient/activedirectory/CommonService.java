package com.sydanor.discoveryagentclient.activedirectory;

import com.sydanor.discoveryagentclient.ClientLogger;
import com.sydanor.discoveryagentclient.CryptoFacade.EncryptionUtils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

/**
 * Turns the bind password of an AD request into the one to bind with. EM sends the password as the user typed
 * it (the same value is bound with as it is by ActiveDirectoryUtils.authenticateConnection); a value encrypted
 * with this client's key ({@link EncryptionUtils}, as kept in ADC.json) is decrypted.
 */
public class CommonService {
    private static final String CLASSNAME = "CommonService";
    private static final ClientLogger logger = ClientLogger.getLogger();

    private CommonService() {
    }

    /** The text as UTF-8 bytes. */
    public static byte[] stringToByteArray(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * @param encrypted the password bytes as they came
     * @return the plain password: decrypted when it is a value of EncryptionUtils (current or former key),
     * else the bytes unchanged
     */
    public static byte[] decryptPassword(byte[] encrypted) {
        // UTF-8 on both sides, matching stringToByteArray, so text that went through it decodes
        // unchanged.
        String text = new String(encrypted, StandardCharsets.UTF_8);
        try {
            return EncryptionUtils.decryptWitholdOrNewKey(text).getBytes(StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            logger.logDebug(CLASSNAME, "Bind password is not encrypted with the client key, using it as it is");
            // A value the decrypt rejects, such as a password typed in plain, is returned
            // unchanged instead of failing the request.
            return encrypted;
        }
    }
}
