package com.sydanor.discoveryagentclient.SNMPFacade;

/**
 * SNMP constants: the OIDs of the MIB-2 system group that every agent answers.
 */
public class SNMPConstants {

	private SNMPConstants() {
	}

	/**
	 * Common OIDs; {@link #toString()} gives the dotted OID (as snmp4j prints it, without a leading dot), so it
	 * can be handed to {@code new OID(..)} and matched against the OIDs of answers.
	 */
	public enum SNMPCommonOIDs {
		/** sysDescr.0: a textual description of the device */
		SYSTEM_DESCR("1.3.6.1.2.1.1.1.0"),
		/** sysObjectID.0: the vendor's identification of the device, 1.3.6.1.4.1.&lt;enterprise&gt;... */
		SYS_OBJECT_ID("1.3.6.1.2.1.1.2.0");

		/**
		 * The OID is kept without a leading dot, so it equals OID.toString() and also works as the
		 * key into the v3 JSON answer in SNMPUtils.
		 */
		private final String oid;

		SNMPCommonOIDs(String oid) {
			this.oid = oid;
		}

		@Override
		public String toString() {
			return oid;
		}
	}
}
