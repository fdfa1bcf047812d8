package com.sydanor.discoveryagentclient.activedirectory;

/**
 * Failure of an Active Directory operation (reading the stored AD credential, importing users).
 */
public class ActiveDirectoryException extends Exception {

    /**
     * Keeps the original exception as the cause, so the full failure chain survives the wrap.
     */
    public ActiveDirectoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
