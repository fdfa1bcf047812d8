/*
 * Queries SNMPv3 agents over UDP through SNMP4J and returns their values as text or JSON.
 * getSNMPV3ClientFromCredential builds a client whose security settings come from JSON stored in a
 * credential's password field. getValue runs its own short-lived session for one OID. getValues
 * and getValuesOld use the session that start() opens in the snmp field, so start() must run first
 * and stop() closes it. Before each request the agent's engine ID is found with an unauthenticated
 * GET, and a UsmUser built from the fields is registered against it. OIDs that come back as
 * exception bindings are then walked as tables with TableUtils.
 */
package com.sydanor.discoveryagentclient.SNMPFacade;

import com.sydanor.discoveryagentclient.Client;
import com.sydanor.discoveryagentclient.ClientLogger;
import com.sydanor.discoveryagentclient.Credential;
import com.sydanor.discoveryagentclient.CryptoFacade.StringEncryption;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.json.JSONException;
import org.json.JSONObject;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.AuthSHA2;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;

/**
 * Connection and USM settings are plain mutable properties, read afresh by getTarget and the user
 * builders on each call, so changing them between calls affects later requests.
 */
public class SNMPV3Client {
	/**
	 * Shared text for error logs in getValue, getValues and getValuesOld.
	 */
	public static final String AN_ERROR_OCCURRED_WHILE_PROCESSING = "An error occurred while processing";
	/**
	 * Prefix for info logs written when a reply carries an error status or a security error OID,
	 * followed by the OIDs that were requested.
	 */
	public static final String GETTING_ERROR_IN_GET_TABLE_AS_STRING_FOR_OIDS = "Getting error in get table as string for OIDs ";

	/**
	 * Session created by start() and closed by stop(); null until start() runs, and used by
	 * getValues, getValuesOld and tryProcessBatch.
	 */
	private Snmp snmp;
	/**
	 * Joined with port as "host/port" to form the UdpAddress used by getTarget and
	 * discoverEngineId.
	 */
	@Setter
	@Getter
	private String host;
	@Setter
	@Getter
	private int port;
	/**
	 * Used both as the USM user name and as the target security name; start and getTarget encode
	 * it as UTF-8 bytes.
	 */
	@Setter
	@Getter
	private String username;

	// SNMP V3 Attributes
	@Setter
	@Getter
	private String securityLevel;
	/**
	 * A protocol name that SNMPUtils maps to an authentication protocol OID when the UsmUser is
	 * built.
	 */
	@Setter
	@Getter
	private String authenticationProtocol;
	/**
	 * Authentication passphrase; only read when the mapped security level is not NOAUTH_NOPRIV.
	 */
	@Setter
	@Getter
	private String authenticationKey;
	/**
	 * Name mapped by SNMPUtils to a privacy protocol OID; getSNMPV3ClientFromCredential leaves it
	 * as "" when the JSON has no PRIVACY_PROTOCOL key.
	 */
	@Setter
	@Getter
	private String privacyProtocol;
	/**
	 * Privacy passphrase, taken from the credential's private key (decrypted for local
	 * credentials), not from the password JSON.
	 */
	@Setter
	@Getter
	private String privateKey;
	/**
	 * Source name passed to every ClientLogger call in this class.
	 */
	private static final String CLASSNAME="SNMPV3Client";
	private static final ClientLogger logger = ClientLogger.getLogger();

	/**
	 * Order matters: protocols are registered first so the USM can resolve them, the user is added
	 * before listen() so it exists when replies arrive. The user is added without an engine ID
	 * here; getValues later registers it again against the discovered engine ID.
	 */
	public void start() throws IOException {
		// Initialize the security protocols
		initializeAllSNMPv3SecurityProtocols();

		// Start the SNMP session
		DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping();
		// A new UDP transport on each call, so calling start twice without stop leaves the first
		// session open.
		snmp = new Snmp(transport);
		 
		// Create USM (User-based Security Model)
		USM usm = new USM(
				SecurityProtocols.getInstance(),
				new OctetString(MPv3.createLocalEngineID()),
				0);
		// Registers the USM in the shared SecurityModels singleton, which affects every Snmp
		// session in the process.
		SecurityModels.getInstance().addSecurityModel(usm);
		
		// Create and add user (if using snmpv3)
		snmp.getUSM().addUser(
				new OctetString(username.getBytes(StandardCharsets.UTF_8)),
				getUSMUser());

		// Start listening for SNMP packets
		snmp.listen();
	}

	/**
	 * Does nothing when start was never called, because snmp is still null then.
	 */
	public void stop() throws IOException {
		if (snmp != null) {
			snmp.close();
		}
	}

	/**
	 * Builds a fresh target on each call with one retry and a 6000 ms timeout; the version is
	 * always version3, so every version3 comparison against getTarget() in this class is true.
	 */
	private Target getTarget() {
		UserTarget target = new UserTarget();
		target.setAddress(new UdpAddress(this.host + "/" + port));
		target.setVersion(SnmpConstants.version3);
		target.setRetries(1);
		target.setTimeout(6000); // 6 seconds
		// SNMPUtils turns the level name (for example "AUTH_PRIV" after changeSecurityLevel) into
		// an SNMP4J SecurityLevel constant.
		target.setSecurityLevel(SNMPUtils.getSNMPV3SecurityLevel(securityLevel));
		target.setSecurityName(new OctetString(username.getBytes(StandardCharsets.UTF_8)));
		return target;
	}

	/**
	 * Builds a GET ScopedPDU with one empty binding per OID in array order; used when no engine ID
	 * was discovered, so no context engine ID is set.
	 */
	private PDU getPDU(OID[] oids) {
		ScopedPDU scopedPDU = new ScopedPDU();
		for (OID oid : oids) {
			scopedPDU.add(new VariableBinding(oid));
		}
		scopedPDU.setType(PDU.GET);
		return scopedPDU;
	}

	/**
	 * Builds the user that getValue and getValues register against a discovered engine ID. Strings
	 * are wrapped directly with OctetString(String) rather than via explicit UTF-8 bytes as
	 * getUSMUser does. The mapped level decides which credentials go in, and any level other than
	 * the first two gets both auth and privacy.
	 */
	private UsmUser getUSMUserUpdated() {
	    OctetString user = new OctetString(username);
	    OctetString auth = new OctetString(authenticationKey);
	    // A missing private key becomes a null privacy passphrase instead of being wrapped.
	    OctetString priv = privateKey == null ? null : new OctetString(privateKey);

	    int level = SNMPUtils.getSNMPV3SecurityLevel(securityLevel);
	    OID authProt = SNMPUtils.getSNMPV3AuthenticationProtocol(authenticationProtocol);
	    OID privProt = SNMPUtils.getSNMPV3PrivacyProtocol(privacyProtocol);

	    UsmUser usmUser;

	    // Example: level "AUTH_NOPRIV" maps to SecurityLevel.AUTH_NOPRIV, so the user carries the
	    // auth protocol and key while privacy protocol and passphrase stay null.
	    switch (level) {
	        case SecurityLevel.NOAUTH_NOPRIV: // noAuthNoPriv (1)
	            usmUser = new UsmUser(user, null, null, null, null);
	            break;

	        case SecurityLevel.AUTH_NOPRIV: // authNoPriv (2)
	        	usmUser = new UsmUser(user, authProt, auth, null, null);
	            break;

	        // Reached for authPriv and for any level value SNMPUtils returns that matches neither
	        // case above.
	        case SecurityLevel.AUTH_PRIV: // authPriv
	        default:
	            usmUser = new UsmUser(user, authProt, auth, privProt, priv);
	            break;
	    }

	    return usmUser;
	}
	/**
	 * Variant used by start(); it re-maps the level for each comparison and encodes every
	 * passphrase as UTF-8 bytes.
	 */
	private UsmUser getUSMUser() {
		
		// The level name must map to a value SNMPUtils accepts; the chosen branch decides which
		// keys must be non-null.
		if ((SNMPUtils.getSNMPV3SecurityLevel(securityLevel)) == SecurityLevel.NOAUTH_NOPRIV) {
			return new UsmUser(new OctetString(username.getBytes(StandardCharsets.UTF_8)), null, null,  null, null);
		} else if ((SNMPUtils.getSNMPV3SecurityLevel(securityLevel)) == SecurityLevel.AUTH_NOPRIV) {
			return new UsmUser(new OctetString(username.getBytes(StandardCharsets.UTF_8)),
					SNMPUtils.getSNMPV3AuthenticationProtocol(authenticationProtocol),
					new OctetString(authenticationKey.getBytes(StandardCharsets.UTF_8)), null, null);
		} else if ((SNMPUtils.getSNMPV3SecurityLevel(securityLevel)) == SecurityLevel.AUTH_PRIV) {

		}
		// Reached for AUTH_PRIV and any unmatched level; both authenticationKey and privateKey
		// must be non-null here or getBytes throws.
		return new UsmUser(new OctetString(username.getBytes(StandardCharsets.UTF_8)),
				SNMPUtils.getSNMPV3AuthenticationProtocol(authenticationProtocol),
				new OctetString(authenticationKey.getBytes(StandardCharsets.UTF_8)),
				SNMPUtils.getSNMPV3PrivacyProtocol(privacyProtocol),
				new OctetString(privateKey.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Initialize SNMPv3 security protocol with all
	 * 
	 *            modern authentication and privacy protocols including SHA-256,
	 *            AES-256, etc.
	 */
	public static void initializeAllSNMPv3SecurityProtocols() {
		// Add default protocols
		SecurityProtocols protocols = SecurityProtocols.getInstance();
		// Runs on every start() and getValue() call, adding protocols to the shared
		// SecurityProtocols singleton each time.
		protocols.addDefaultProtocols();

		// Add SHA-256 authentication protocol
		protocols.addAuthenticationProtocol(
				new AuthSHA2("SHA-256",
						new OID("1.3.6.1.6.3.10.1.1.5"), // standard OID for SHA-256
						256,
						32,
						64
		));

		// Add SHA-512 authentication protocol
		protocols.addAuthenticationProtocol(new AuthSHA2(
				"SHA-512", new OID("1.3.6.1.6.3.10.1.1.7"), 512, 64, 128));

		// Add SHA (SHA-1) authentication protocol
		protocols.addAuthenticationProtocol(new AuthSHA());

		// Add MD5 authentication protocol
		protocols.addAuthenticationProtocol(new AuthMD5());

		// Add DES privacy protocol
		protocols.addPrivacyProtocol(new PrivDES());

		// Add AES-128 privacy protocol
		protocols.addPrivacyProtocol(new PrivAES128());

		// Add AES-192 privacy protocol
		protocols.addPrivacyProtocol(new PrivAES192());

		// Add AES-256 privacy protocol
		protocols.addPrivacyProtocol(new PrivAES256());
	}

	/**
	 * Discover the engine ID of the SNMPv3 target agent
	 * 
	 * @param snmp
	 *            the SNMP instance
	 * @param host
	 *            IP address of the target device
	 * @param port
	 *            port number of the target device
	 * @return OctetString representing the engine ID of the target device, or
	 *         null if the discovery fails
	 */
	public static OctetString discoverEngineId(Snmp snmp, String host, int port) {
		// Sends an unauthenticated GET with a 3000 ms timeout and one retry, then reads the engine
		// ID from the scoped reply's context engine ID. Any failure, including a timeout, is
		// printed to stderr and ends in a null return, which callers treat as "discovery failed".
		try {
			// Create dummy target address
			UdpAddress addr = new UdpAddress(host + "/" + port);

			// Setup dummy target with basic parameters
			UserTarget dummyTarget = new UserTarget();
			dummyTarget.setAddress(addr);
			dummyTarget.setVersion(SnmpConstants.version3);
			dummyTarget.setRetries(1);
			dummyTarget.setTimeout(3000); // 3 seconds

			// No auth/priv needed for discovery
			dummyTarget.setSecurityLevel(SecurityLevel.NOAUTH_NOPRIV);
			dummyTarget.setSecurityName(new OctetString(""));

			// Create a dummy PDU (GET with a standard OID)
			ScopedPDU dummyPDU = new ScopedPDU();
			dummyPDU.setType(PDU.GET);
			// Asks for the SYSTEM_DESCR OID from SNMPConstants; only the reply's engine ID is
			// used, not its value.
			dummyPDU.add(new VariableBinding(new OID(SNMPConstants.SNMPCommonOIDs.SYSTEM_DESCR.toString())));

			// Send the PDU to trigger engine ID discovery
			ResponseEvent event = snmp.send(dummyPDU, dummyTarget);

			// A timeout gives a null response, so the instanceof test fails and control falls
			// through to the throw below.
			if (event != null && event.getResponse() instanceof ScopedPDU scoped) {
				OctetString engineId = scoped.getContextEngineID();
				if (engineId != null) {
					return engineId;
				}
			}

			// Thrown only to reach the catch block, so every failure path shares the same stderr
			// message and null result.
			throw new IOException("SNMPv3 Engine ID discovery failed: No valid response received.");

		} catch (Exception e) {
			System.err.println("ERROR: [SNMPV3Client] " + e.getMessage());
		}
		return null;
	}

	/**
	 * Register a user in the USM
	 * 
	 * @param snmp
	 *            the Snmp instance
	 * @param username
	 *            the username of the user
	 * @param engineId
	 *            the engine ID of the target device
	 * @param usmUser
	 *            the USM user to be registered
	 */
	public static void registerUserToUSM(Snmp snmp, String username, OctetString engineId, UsmUser usmUser) {
		// Each guard prints to stderr and returns without registering, so callers cannot tell
		// success from a skipped registration. The user is added keyed by both name and engine ID,
		// so it only applies to messages for that engine.
		try {
			if (snmp == null) {
				System.err.println("SNMP instance is null. Cannot register user.");
				return;
			}
			if (engineId == null) {
				System.err.println("Engine ID is null. Cannot register user.");
				return;
			}
			if (username == null || username.isEmpty()) {
				System.err.println("Username is null or empty. Cannot register user.");
				return;
			}
			OctetString userNameOS = new OctetString(username);
			USM usm = snmp.getUSM();
			if (usm == null) {
				System.err.println("USM instance is null. Cannot register user.");
				return;
			}
			// Exceptions from addUser are caught below, printed with a stack trace, and not
			// rethrown.
			usm.addUser(userNameOS, engineId, usmUser);
		} catch (Exception ex) {
			System.err.println("Failed to add user to USM:");
			ex.printStackTrace();
		}
	}

	/**
	 * Gets the value of an SNMP OID
	 * 
	 * @param host
	 *            the IP address of the SNMP agent
	 * @param port
	 *            the port of the SNMP agent
	 * @param oid
	 *            the OID of the SNMP variable to retrieve
	 * @return the value of the SNMP variable, or null if it can't be retrieved
	 */
	public String getValue(String host, int port, OID oid) {
		// Uses the host and port arguments for the address but this instance's username and
		// security fields for the user. The session lives only inside try-with-resources and is
		// closed on return. It returns the first binding's value as text, or null on timeout,
		// failed discovery or any error.
		String sVal = null;

		UdpAddress targetAddr = new UdpAddress(host + "/" + port);

		try (Snmp snmp = new Snmp(new DefaultUdpTransportMapping())) {
			// The session listens before discovery so the discovery reply can be received.
			snmp.listen();

			// Initialize security protocols
			initializeAllSNMPv3SecurityProtocols();
			
			// A fresh local engine ID per call, added to this session's dispatcher and reused for
			// its USM below.
			MPv3 mpv3 = new MPv3(MPv3.createLocalEngineID());
			snmp.getMessageDispatcher().addMessageProcessingModel(mpv3);

			USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(mpv3.getLocalEngineID()), 0);
			SecurityModels.getInstance().addSecurityModel(usm);

			// Without an engine ID the request is not attempted at all.
			OctetString engineId = discoverEngineId(snmp, host, port);
			if (engineId == null) {
				return null;
			}

			// Debug: Print SNMP configuration details
			System.out.println("=== SNMP Debug Information ===");
			System.out.println("Target Host: " + host + ":" + port);
			System.out.println("Local Engine ID: " + new OctetString(mpv3.getLocalEngineID()).toHexString());
			System.out.println("Remote Engine ID: " + engineId.toHexString());
			
			UsmUser usmUser = getUSMUserUpdated();
			registerUserToUSM(snmp, username, engineId, usmUser);
			
			// Debug: Print USM user configuration
			System.out.println("Username: " + username);
			System.out.println("USM User Auth Protocol: " + usmUser.getAuthenticationProtocol());
			System.out.println("USM User Privacy Protocol: " + usmUser.getPrivacyProtocol());
			// Only passphrase lengths are printed, never their contents.
			System.out.println("Auth Passphrase Length: " + (usmUser.getAuthenticationPassphrase() != null ? usmUser.getAuthenticationPassphrase().length() : "null"));
			System.out.println("Privacy Passphrase Length: " + (usmUser.getPrivacyPassphrase() != null ? usmUser.getPrivacyPassphrase().length() : "null"));

			// Setup target
			UserTarget target = new UserTarget();
			target.setAddress(targetAddr);
			target.setVersion(SnmpConstants.version3);
			target.setRetries(1);
			// An 8000 ms timeout here, against 6000 ms in getTarget.
			target.setTimeout(8000);
			target.setSecurityLevel(SNMPUtils.getSNMPV3SecurityLevel(securityLevel));
			target.setSecurityName(new OctetString(username));
			
			// Debug: Print target configuration
			System.out.println("=== Target Configuration ===");
			System.out.println("Target Address: " + target.getAddress());
			System.out.println("SNMP Version: " + target.getVersion());
			System.out.println("Security Level: " + target.getSecurityLevel() + 
				" (" + (target.getSecurityLevel() == SecurityLevel.NOAUTH_NOPRIV ? "noAuthNoPriv" : 
				       target.getSecurityLevel() == SecurityLevel.AUTH_NOPRIV ? "authNoPriv" : 
				       target.getSecurityLevel() == SecurityLevel.AUTH_PRIV ? "authPriv" : "unknown(" + target.getSecurityLevel() + ")") + ")");
			System.out.println("Security Name: " + target.getSecurityName());

			ScopedPDU pdu = new ScopedPDU();
			pdu.setType(PDU.GET);
			pdu.add(new VariableBinding(oid));
			// Binds the request to the discovered engine so the registered user's keys apply.
			pdu.setContextEngineID(engineId);

			ResponseEvent response = snmp.send(pdu, target);

			// A null response means the request timed out, so sVal stays null.
			if (response.getResponse() != null) {
				if (response.getResponse().get(0) == null) {
					throw new Exception("Error: No response, Invalid Credential");
				} else if (!response.getResponse().get(0).getOid().toString().trim().equals(oid.toString())) {
					String responseOid = response.getResponse().get(0).getOid().toString();
					switch (responseOid) {
						case "1.3.6.1.6.3.15.1.1.1.0" -> throw new Exception("Error: UnsupportedSecLevels");
						case "1.3.6.1.6.3.15.1.1.2.0" -> throw new Exception("Error: NotInTimeWindows");
						case "1.3.6.1.6.3.15.1.1.3.0" -> throw new Exception("Error: UnknownUserNames");
						case "1.3.6.1.6.3.15.1.1.4.0" -> throw new Exception("Error: UnknownEngineIDs");
						case "1.3.6.1.6.3.15.1.1.5.0" -> throw new Exception("Error: WrongDigests");
						case "1.3.6.1.6.3.15.1.1.6.0" -> throw new Exception("Error: DecryptionErrors");
						default -> throw new Exception("Error: Unknown, Response OID: " + responseOid);
					}
				}

				PDU pduResponse = response.getResponse();
				if (pduResponse != null) {
					// A non-zero error status becomes an exception, so sVal is assigned only for a
					// clean reply.
					if (pduResponse.getErrorStatus() != PDU.noError) {
						throw new Exception("Error: " + pduResponse.getErrorStatusText());
					}
					sVal = pduResponse.get(0).getVariable().toString();
				}
			}
		} catch (IOException e) {
			// IOExceptions are logged with a stack trace; all other exceptions go to stderr plus
			// an info log. In both cases sVal is still null when it is returned.
			try {
				throw new Exception(e.getMessage(), e);
			} catch (Exception ex) {
				logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, ex);
				logger.logInfo(CLASSNAME,
						"Exception for " + host + " : " + ex.getMessage());
			}
		} catch (Exception e) {
			System.err.println("ERROR: [SNMPV3Client] " + AN_ERROR_OCCURRED_WHILE_PROCESSING + ": " + e);
			logger.logInfo(CLASSNAME,
					"Exception for " + host + " : " + e.getMessage());
		}
		return sVal;
	}
	
	/**
	 * Processes a batch of OIDs and adds results to jsonObject. If the batch is
	 * still too large, all of its OIDs are marked as failed for TableUtils
	 * processing.
	 */
	private void tryProcessBatch(List<String> batch, JSONObject jsonObject, List<String> sFailedOIDs, OctetString engineId) {
		// Second and last level of splitting for getValues. It sends one GET for the given
		// sub-list and handles the reply the same way getValues does. An oversized PDU or any
		// other exception is not split further: every OID in the batch goes into sFailedOIDs for
		// the table walk.
		if (batch == null || batch.isEmpty()) {
			return;
		}

		logger.logInfo(CLASSNAME, "Trying split batch of " + batch.size() + " OIDs for host " + this.host);

		OID[] oids = batch.stream()
				.map(OID::new)
				.toArray(OID[]::new);

		// Both branches yield a GET ScopedPDU; the difference is that the context engine ID is set
		// only when discovery succeeded.
		PDU pdu = (SnmpConstants.version3 == getTarget().getVersion() && engineId != null)
				? new ScopedPDU()
				: getPDU(oids);

		if (SnmpConstants.version3 == getTarget().getVersion() && engineId != null) {
			ScopedPDU scopedPDU = (ScopedPDU) pdu;
			scopedPDU.setType(PDU.GET);
			for (OID oid : oids) {
				scopedPDU.add(new VariableBinding(oid));
			}
			scopedPDU.setContextEngineID(engineId);
			pdu = scopedPDU;
		}

		try {
			// A null listener makes send synchronous, so the reply is available on return.
			ResponseEvent responseEvent = snmp.send(pdu, getTarget(), null);

			if (responseEvent != null && responseEvent.getResponse() != null) {
				if (responseEvent.getResponse().getErrorStatus() == PDU.noError) {
					for (VariableBinding variableBinding : responseEvent.getResponse().getVariableBindings()) {
						// Exception bindings, such as noSuchInstance, are queued for the
						// TableUtils walk instead of being stored.
						if (variableBinding.isException()) {
							sFailedOIDs.add(variableBinding.getOid().toString());
						} else {
							String responseOid = variableBinding.getOid().toString();
							switch (responseOid) {
								case "1.3.6.1.6.3.15.1.1.1.0" -> logger.logInfo(CLASSNAME, GETTING_ERROR_IN_GET_TABLE_AS_STRING_FOR_OIDS + batch + " : UnsupportedSecLevels");
								case "1.3.6.1.6.3.15.1.1.2.0" -> logger.logInfo(CLASSNAME, GETTING_ERROR_IN_GET_TABLE_AS_STRING_FOR_OIDS + batch + " : NotInTimeWindows");
								case "1.3.6.1.6.3.15.1.1.3.0" -> logger.logInfo(CLASSNAME, GETTING_ERROR_IN_GET_TABLE_AS_STRING_FOR_OIDS + batch + " : UnknownUserNames");
								case "1.3.6.1.6.3.15.1.1.4.0" -> logger.logInfo(CLASSNAME, GETTING_ERROR_IN_GET_TABLE_AS_STRING_FOR_OIDS + batch + " : UnknownEngineIDs");
								case "1.3.6.1.6.3.15.1.1.5.0" -> logger.logInfo(CLASSNAME, GETTING_ERROR_IN_GET_TABLE_AS_STRING_FOR_OIDS + batch + " : WrongDigests");
								case "1.3.6.1.6.3.15.1.1.6.0" -> logger.logInfo(CLASSNAME, GETTING_ERROR_IN_GET_TABLE_AS_STRING_FOR_OIDS + batch + " : DecryptionErrors");
								// Good values are stored under the OID the agent returned; a
								// binding carrying one of the six named security error OIDs is
								// only logged.
								default -> jsonObject.put(responseOid, variableBinding.getVariable().toString());
							}
						}
					}
				} else {
					// An error status for the whole PDU drops the batch: its OIDs are logged but
					// neither stored nor retried.
					logger.logInfo(CLASSNAME, GETTING_ERROR_IN_GET_TABLE_AS_STRING_FOR_OIDS + batch
							+ " : " + responseEvent.getResponse().getErrorStatusText());
				}
			}
		} catch (MessageException me) {
			logger.logInfo(CLASSNAME, "PDU too large for split batch of " + batch.size() + " OIDs, marking for TableUtils processing on host " + this.host);
			// The whole sub-list is queued for the table walk, even OIDs that may be scalars.
			sFailedOIDs.addAll(batch);
		} catch (Exception e) {
			logger.logError(CLASSNAME, "Error processing split batch of " + batch.size() + " OIDs for host " + this.host + ": " + e.getMessage());
			sFailedOIDs.addAll(batch);
		}
	}

	/**
	 * Gets multiple SNMP values in batches. If any OIDs fail due to an
	 * exception or noSuchInstance, uses TableUtils to retrieve the values
	 * synchronously.
	 *
	 * @param sOids
	 *            the list of OIDs to retrieve
	 * @return a JSON string representation of the retrieved values
	 */
	public String getValues(List<String> sOids) {
		// Sends OIDs in GETs of up to 15 through the session from start(). Batches too large for a
		// message are halved once via tryProcessBatch. OIDs returned as exceptions are then walked
		// as tables. Whatever was collected is returned as a JSON string, even after an error.
		JSONObject jsonObject = new JSONObject();

		// Store list of failed OIDs
		List<String> sFailedOIDs = new ArrayList<>();

		// Handle null or empty list
		if (sOids == null || sOids.isEmpty()) {
			// A null or empty list yields "{}" without touching the network.
			return jsonObject.toString();
		}

		try {
			// Initialize engine ID variables
			OctetString engineId = null;

			// Discover engine ID if using SNMP v3
			if (SnmpConstants.version3 == getTarget().getVersion()) {
				// If discovery fails, engineId stays null; registerUserToUSM then prints and
				// returns, and batches are sent without a context engine ID.
				engineId = discoverEngineId(snmp, host, port);
				UsmUser usmUser = getUSMUserUpdated();

				registerUserToUSM(snmp, username, engineId, usmUser);
			}

			// Split OIDs into batches of 15 to avoid MessageException
			int batchSize = 15;
			int totalOids = sOids.size();

			logger.logInfo(CLASSNAME, "Processing SNMP OIDs in batches of " + batchSize + " for host " + this.host);

			for (int start = 0; start < totalOids; start += batchSize) {
				int end = Math.min(start + batchSize, totalOids);
				// subList is a view of sOids, so the caller's list must not change in size while
				// this method runs.
				List<String> batch = sOids.subList(start, end);

				// Convert batch to OID array
				OID[] oids = batch.stream()
						.map(OID::new)
						.toArray(OID[]::new);

				// Create PDU for this batch
				PDU pdu = (SnmpConstants.version3 == getTarget().getVersion() && engineId != null)
						? new ScopedPDU()
						: getPDU(oids);

				if (SnmpConstants.version3 == getTarget().getVersion() && engineId != null) {
					ScopedPDU scopedPDU = (ScopedPDU) pdu;
					scopedPDU.setType(PDU.GET);
					for (OID oid : oids) {
						scopedPDU.add(new VariableBinding(oid));
					}
					scopedPDU.setContextEngineID(engineId);
					pdu = scopedPDU;
				}

				// Only MessageException is handled per batch; any other exception leaves this loop
				// for the outer catch, skipping the remaining batches and the table walk.
				try {
					// Send the PDU for this batch synchronously
					ResponseEvent responseEvent = snmp.send(pdu, getTarget(), null);

					if (responseEvent != null && responseEvent.getResponse() != null) {
						if (responseEvent.getResponse().getErrorStatus() == PDU.noError) {
							for (VariableBinding variableBinding : responseEvent.getResponse().getVariableBindings()) {
								if (variableBinding.isException()) {
									sFailedOIDs.add(variableBinding.getOid().toString());
								} else {
									String responseOid = variableBinding.getOid().toString();
									switch (responseOid) {
										case "1.3.6.1.6.3.15.1.1.1.0" -> logger.logInfo(CLASSNAME, GETTING_ERROR_IN_GET_TABLE_AS_STRING_FOR_OIDS + batch + " : UnsupportedSecLevels");
										case "1.3.6.1.6.3.15.1.1.2.0" -> logger.logInfo(CLASSNAME, GETTING_ERROR_IN_GET_TABLE_AS_STRING_FOR_OIDS + batch + " : NotInTimeWindows");
										case "1.3.6.1.6.3.15.1.1.3.0" -> logger.logInfo(CLASSNAME, GETTING_ERROR_IN_GET_TABLE_AS_STRING_FOR_OIDS + batch + " : UnknownUserNames");
										case "1.3.6.1.6.3.15.1.1.4.0" -> logger.logInfo(CLASSNAME, GETTING_ERROR_IN_GET_TABLE_AS_STRING_FOR_OIDS + batch + " : UnknownEngineIDs");
										case "1.3.6.1.6.3.15.1.1.5.0" -> logger.logInfo(CLASSNAME, GETTING_ERROR_IN_GET_TABLE_AS_STRING_FOR_OIDS + batch + " : WrongDigests");
										case "1.3.6.1.6.3.15.1.1.6.0" -> logger.logInfo(CLASSNAME, GETTING_ERROR_IN_GET_TABLE_AS_STRING_FOR_OIDS + batch + " : DecryptionErrors");
										default -> jsonObject.put(responseOid, variableBinding.getVariable().toString());
									}
								}
							}
						} else {
							logger.logInfo(CLASSNAME, GETTING_ERROR_IN_GET_TABLE_AS_STRING_FOR_OIDS + batch
									+ " : " + responseEvent.getResponse().getErrorStatusText());
						}
					}
				} catch (MessageException me) {
					logger.logInfo(CLASSNAME, "PDU too large for batch starting at " + start
							+ ", splitting into smaller groups for host " + this.host);

					// Split the batch in half and process each half separately
					int batchSizeHalf = batch.size() / 2;
					List<String> firstHalf = batch.subList(0, batchSizeHalf);
					List<String> secondHalf = batch.subList(batchSizeHalf, batch.size());

					tryProcessBatch(firstHalf, jsonObject, sFailedOIDs, engineId);
					tryProcessBatch(secondHalf, jsonObject, sFailedOIDs, engineId);

					logger.logInfo(CLASSNAME, "Split batch processed for host " + this.host);
				}
			}
			// For failed OIDs, use TableUtils to fetch each table separately
			if (!sFailedOIDs.isEmpty()) {
				for (String sFailedOID : sFailedOIDs) {
					OID oid = new OID(sFailedOID);
					// The walk uses getTarget without a context engine ID and a DefaultPDUFactory.
					TableUtils tUtils = new TableUtils(snmp, new DefaultPDUFactory());
					@SuppressWarnings("unchecked")
					List<TableEvent> events = tUtils.getTable(getTarget(), new OID[] { oid }, null, null);
					JSONObject oidValuePair = new JSONObject();
					// Process event
					for (TableEvent tableEvent : events) {
						// Error events are logged and skipped; rows from the other events of the
						// same walk are still kept.
						if (tableEvent.isError()) {
							ClientLogger.getLogger().logInfo("SNMPClient",
									"Getting error in get table as string for OID : " + oid);
							continue;
						}
						for (VariableBinding vb : tableEvent.getColumns()) {
							oidValuePair.put(vb.getOid().toString(), vb.getVariable().toString());
						}
					}
					// An OID whose walk yields no rows is left out of the result entirely.
					if (!oidValuePair.isEmpty()) {
						jsonObject.put(sFailedOID, oidValuePair.toString());
					}
				}
			}
		} catch (IOException e) {
			// Both catch blocks log the same way; the partial jsonObject is still returned below.
			logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
		} catch (Exception e) {
			logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
		}

		// Return all successfully retrieved values
		return jsonObject.toString();
	}

	/**
	 * Gets multiple SNMP values in a single request. If any OIDs fail due to an
	 * exception or noSuchInstance, uses TableUtils to retrieve the values
	 * synchronously.
	 *
	 * @param sOids
	 *            the list of OIDs to retrieve
	 * @return a JSON string representation of the retrieved values
	 */
	public String getValuesOld(List<String> sOids) {
		// Single-request form of getValues: every OID goes into one PDU with no batching. A null
		// list throws at the array allocation before the try block. An oversized PDU's exception
		// reaches the outer catch, so nothing from that request is stored and the table walk is
		// skipped.
		JSONObject jsonObject = new JSONObject();

		// Store list of failed OIDs
		List<String> sFailedOIDs = new ArrayList<>();

		OID[] oids = new OID[sOids.size()];

		// Convert the list of OIDs to an array of OIDs
		for (int i = 0; i < sOids.size(); i++) {
			oids[i] = new OID(sOids.get(i));
		}

		try {
			// Initialize engine ID variables
			OctetString engineId = null;

			// Discover engine ID if using SNMP v3
			if (SnmpConstants.version3 == getTarget().getVersion()) {
				// Same discovery and registration step as getValues; a null engine ID makes the
				// request fall back to getPDU.
				engineId = discoverEngineId(snmp, host, port);
				UsmUser usmUser = getUSMUserUpdated();

				registerUserToUSM(snmp, username, engineId, usmUser);
			}

			// Create PDU
			PDU pdu = (SnmpConstants.version3 == getTarget().getVersion() && engineId != null)
					? new ScopedPDU()
					: getPDU(oids);

			if (SnmpConstants.version3 == getTarget().getVersion() && engineId != null) {
				ScopedPDU scopedPDU = (ScopedPDU) pdu;
				scopedPDU.setType(PDU.GET);
				for (OID oid : oids) {
					scopedPDU.add(new VariableBinding(oid));
				}
				scopedPDU.setContextEngineID(engineId);
				pdu = scopedPDU;
			}

			// Send the PDU synchronously
			ResponseEvent responseEvent = snmp.send(pdu, getTarget(), null);

			if (responseEvent != null && responseEvent.getResponse() != null) {
				if (responseEvent.getResponse().getErrorStatus() == PDU.noError) {
					for (VariableBinding variableBinding : responseEvent.getResponse().getVariableBindings()) {
						if (variableBinding.isException()) {
							sFailedOIDs.add(variableBinding.getOid().toString());
						} else {
							String responseOid = variableBinding.getOid().toString();
							switch (responseOid) {
								// Security error OIDs are logged with the full requested list,
								// since there is only one batch.
								case "1.3.6.1.6.3.15.1.1.1.0" -> logger.logInfo(CLASSNAME, GETTING_ERROR_IN_GET_TABLE_AS_STRING_FOR_OIDS + sOids + " : UnsupportedSecLevels");
								case "1.3.6.1.6.3.15.1.1.2.0" -> logger.logInfo(CLASSNAME, GETTING_ERROR_IN_GET_TABLE_AS_STRING_FOR_OIDS + sOids + " : NotInTimeWindows");
								case "1.3.6.1.6.3.15.1.1.3.0" -> logger.logInfo(CLASSNAME, GETTING_ERROR_IN_GET_TABLE_AS_STRING_FOR_OIDS + sOids + " : UnknownUserNames");
								case "1.3.6.1.6.3.15.1.1.4.0" -> logger.logInfo(CLASSNAME, GETTING_ERROR_IN_GET_TABLE_AS_STRING_FOR_OIDS + sOids + " : UnknownEngineIDs");
								case "1.3.6.1.6.3.15.1.1.5.0" -> logger.logInfo(CLASSNAME, GETTING_ERROR_IN_GET_TABLE_AS_STRING_FOR_OIDS + sOids + " : WrongDigests");
								case "1.3.6.1.6.3.15.1.1.6.0" -> logger.logInfo(CLASSNAME, GETTING_ERROR_IN_GET_TABLE_AS_STRING_FOR_OIDS + sOids + " : DecryptionErrors");
								default -> jsonObject.put(responseOid, variableBinding.getVariable().toString());
							}
						}
					}
				} else {
					logger.logInfo(CLASSNAME, GETTING_ERROR_IN_GET_TABLE_AS_STRING_FOR_OIDS + sOids
							+ " : " + responseEvent.getResponse().getErrorStatusText());
				}
			}

			// For failed OIDs, use TableUtils to fetch each table separately
			if (!sFailedOIDs.isEmpty()) {
				for (String sFailedOID : sFailedOIDs) {
					OID oid = new OID(sFailedOID);
					TableUtils tUtils = new TableUtils(snmp, new DefaultPDUFactory());
					@SuppressWarnings("unchecked")
					List<TableEvent> events = tUtils.getTable(getTarget(), new OID[] { oid }, null, null);
					JSONObject oidValuePair = new JSONObject();
					// Process event
					for (TableEvent tableEvent : events) {
						if (tableEvent.isError()) {
							ClientLogger.getLogger().logInfo("SNMPClient",
									"Getting error in get table as string for OID : " + oid);
							continue;
						}
						for (VariableBinding vb : tableEvent.getColumns()) {
							oidValuePair.put(vb.getOid().toString(), vb.getVariable().toString());
						}
					}
					if (!oidValuePair.isEmpty()) {
						jsonObject.put(sFailedOID, oidValuePair.toString());
					}
				}
			}
		} catch (IOException e) {
			logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
		} catch (Exception e) {
			logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
		}

		// Return all successfully retrieved values
		return jsonObject.toString();
	}

	/**
	 * Creates an SNMPV3Client instance from a Credential object
	 * 
	 * @param host
	 * @param port
	 * @param c
	 * @return SNMPV3Client instance or null if credential is invalid/inactive
	 */
	public static SNMPV3Client getSNMPV3ClientFromCredential(String host, int port, Credential c) {
		// Returns null for a null credential, an empty username, an inactive credential, a
		// password that does not start with "{" or "[", or one that fails JSON parsing. A blank
		// password gives a client with only host, port and username set.
		if (c == null) {
			return null;
		}

		String username = c.getUserName();
		if (username == null || username.isEmpty()) {
			return null;
		}

		if (c.isActive()) {
			SNMPV3Client client = new SNMPV3Client();
			client.setHost(host);
			client.setPort(port);
			client.setUsername(username);
			// SNMP V3 Attributes
			if (c.getPassword() != null && !c.getPassword().trim().isEmpty()) {
				try {
					String passwordTrimmed = c.getPassword().trim();
					
					// Check if password looks like JSON before attempting to parse
					if (!passwordTrimmed.startsWith("{") && !passwordTrimmed.startsWith("[")) {
						logger.logError(CLASSNAME, 
								"Password field for credential does not appear to be valid JSON for host " 
								+ host + ". Expected JSON object starting with '{'");
						return null;
					}
					
					JSONObject propertiesJSON = new JSONObject(passwordTrimmed);

					// optString yields "" for a missing key. Example: "authPriv" becomes
					// "AUTH_PRIV", while "AUTH_PRIV" is left unchanged because the underscore
					// stops it matching.
					String securityLevel = propertiesJSON.optString("SECURITY_LEVEL");
					securityLevel = client.changeSecurityLevel(securityLevel);
					String authenticationProtocol = propertiesJSON.optString("AUTHENTICATION_PROTOCOL");
					String authenticationKey = propertiesJSON.optString("AUTHENTICATION_KEY");
					
					String privacyProtocol = "";
					if (propertiesJSON.has("PRIVACY_PROTOCOL")) {
						// get(...).toString() accepts non-string JSON values as text; an absent
						// key leaves "".
						privacyProtocol = propertiesJSON.get("PRIVACY_PROTOCOL").toString();
					}
					
					String privateKey = c.getPrivateKey();
					try {
						// Only local credentials are decrypted with the client's credential key;
						// if decryption throws, the error is logged and the stored value is kept
						// as the private key.
						if (c.isLocal() && c.getPrivateKey() != null) {
							privateKey = StringEncryption
									.aesDecrypt(c.getPrivateKey(), Client.getCredentialEncyptionKey());
						}
					} catch (Exception e) {
						logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
					}

					client.setSecurityLevel(securityLevel);
					client.setAuthenticationProtocol(authenticationProtocol);
					client.setAuthenticationKey(authenticationKey);
					client.setPrivacyProtocol(privacyProtocol);
					client.setPrivateKey(privateKey);
				} catch (JSONException e) {
					// Logs the parse message and only the password's length, never its content,
					// then rejects the credential.
					logger.logError(CLASSNAME,
							"Failed to parse password as JSON for credential on host " 
							+ host + ": " + e.getMessage());
					// Log only the length of the password value, never its content
					String passwordLength = c.getPassword() != null
						? String.valueOf(c.getPassword().length())
						: "null";
					logger.logError(CLASSNAME, 
							"Password value length: " + passwordLength);
					return null;
				}
			}
			return client;
		}
		return null;		
	}
	/**
	 * Maps the three camel-case level names, compared case-insensitively, to the upper-case names
	 * SNMPUtils takes. Null, empty or unmatched values come back unchanged, and the value is
	 * logged before and after mapping.
	 */
	public String changeSecurityLevel (String securityLevel) {
		logger.logInfo(CLASSNAME,"securityLevel : "+securityLevel);
		if (securityLevel != null && !securityLevel.equalsIgnoreCase("")) {
			if (securityLevel.equalsIgnoreCase("noAuthNoPriv")) {
				securityLevel = "NOAUTH_NOPRIV";
			} else if (securityLevel.equalsIgnoreCase("authNoPriv")) {
				securityLevel = "AUTH_NOPRIV";
			} else if (securityLevel.equalsIgnoreCase("authPriv")) {
				securityLevel = "AUTH_PRIV";
			}
		}
		logger.logInfo(CLASSNAME,"securityLevel : "+securityLevel);
		SNMPV3Client client = new SNMPV3Client();
		client.setSecurityLevel(securityLevel);
		return securityLevel;
	}
}
