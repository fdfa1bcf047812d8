package com.sydanor.discoveryagentclient.SNMPFacade;

import org.snmp4j.smi.AbstractVariable;

/**
 * Names of SNMP variable syntaxes (the BER type numbers snmp4j reports with VariableBinding.getSyntax()).
 */
public class VariableType {

	/**
	 * Holds only static methods, so no instances.
	 */
	private VariableType() {
	}

	/**
	 * @param syntax SNMP syntax number, e.g. 2, 4, 6, 64, 65, 66, 67, 70, 128-130
	 * @return its SMI name, e.g. "Integer32", "OCTET STRING", "OBJECT IDENTIFIER", "IpAddress", "Counter32",
	 *         "Gauge32", "TimeTicks", "Counter64", "noSuchObject"; "?" for a number that is no SMI syntax
	 */
	public static String getVariableType(int syntax) {
		// Delegates to snmp4j; unknown numbers map to "?" rather than throwing.
		return AbstractVariable.getSyntaxString(syntax);
	}
}
