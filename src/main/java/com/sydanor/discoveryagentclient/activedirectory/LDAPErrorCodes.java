package com.sydanor.discoveryagentclient.activedirectory;

import java.util.Map;

/**
 * LDAP result codes (RFC 4511 and the LDAP extensions that define further codes) and what they mean,
 * for the error texts shown to the user.
 */
public class LDAPErrorCodes {

    /**
     * Keys are result codes as plain decimal text, so "049" finds nothing. Missing numbers such as
     * 9, 15 or 22–31 have no entry and get the unknown-code text. Map.ofEntries rejects duplicate
     * keys when the class loads, and the map cannot be changed afterwards.
     */
    private static final Map<String, String> CODES = Map.ofEntries(
            Map.entry("0", "Success"),
            Map.entry("1", "Operations error"),
            Map.entry("2", "Protocol error"),
            Map.entry("3", "Time limit exceeded"),
            Map.entry("4", "Size limit exceeded"),
            Map.entry("5", "Compare false"),
            Map.entry("6", "Compare true"),
            Map.entry("7", "Authentication method not supported"),
            Map.entry("8", "Strong authentication required"),
            Map.entry("10", "Referral"),
            Map.entry("11", "Administrative limit exceeded"),
            Map.entry("12", "Unavailable critical extension"),
            Map.entry("13", "Confidentiality required"),
            Map.entry("14", "SASL bind in progress"),
            Map.entry("16", "No such attribute"),
            Map.entry("17", "Undefined attribute type"),
            Map.entry("18", "Inappropriate matching"),
            Map.entry("19", "Constraint violation"),
            Map.entry("20", "Attribute or value exists"),
            Map.entry("21", "Invalid attribute syntax"),
            Map.entry("32", "No such object"),
            Map.entry("33", "Alias problem"),
            Map.entry("34", "Invalid DN syntax"),
            Map.entry("35", "Is leaf"),
            Map.entry("36", "Alias dereferencing problem"),
            Map.entry("48", "Inappropriate authentication"),
            Map.entry("49", "Invalid credentials"),
            Map.entry("50", "Insufficient access rights"),
            Map.entry("51", "Busy"),
            Map.entry("52", "Unavailable"),
            Map.entry("53", "Unwilling to perform"),
            Map.entry("54", "Loop detected"),
            Map.entry("60", "Sort control missing"),
            Map.entry("61", "Offset range error"),
            Map.entry("64", "Naming violation"),
            Map.entry("65", "Object class violation"),
            Map.entry("66", "Not allowed on non-leaf"),
            Map.entry("67", "Not allowed on RDN"),
            Map.entry("68", "Entry already exists"),
            Map.entry("69", "Object class modifications prohibited"),
            Map.entry("70", "Results too large"),
            Map.entry("71", "Affects multiple DSAs"),
            Map.entry("76", "Virtual list view error"),
            Map.entry("80", "Other"),
            Map.entry("118", "Canceled"),
            Map.entry("119", "No such operation"),
            Map.entry("120", "Too late"),
            Map.entry("121", "Cannot cancel"),
            Map.entry("122", "Assertion failed"),
            Map.entry("123", "Authorization denied"));

    /**
     * The class holds only a static lookup, so no instances are made.
     */
    private LDAPErrorCodes() {
    }

    /**
     * @param errorCode LDAP result code as text, e.g. "49"
     * @return what the code means
     */
    public static String getCodeMap(String errorCode) {
        // Lookup trims the input, so " 49 " gives "Invalid credentials", but the unknown-code text
        // shows the input untrimmed. A null code is looked up as "", which has no entry, so it
        // yields "Unknown LDAP error code null".
        return CODES.getOrDefault(errorCode == null ? "" : errorCode.trim(), "Unknown LDAP error code " + errorCode);
    }
}
