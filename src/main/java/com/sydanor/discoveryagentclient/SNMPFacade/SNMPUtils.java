/*
 * Finds working SNMP credentials for network hosts and reads basic values from them. Community
 * checks (v1/v2c) ask SNMPClient for the system description, trying v2c first and v1 if that gives
 * null, while v3 credentials are handed to SNMPV3ThreadPool. getSNMPCredentialForHost walks an
 * ordered chain of candidates: the CyberArk map or stored host association, then CyberArk
 * credentials when set to check at start, then SNMP and v3 credentials matched by IP, then all
 * SNMP credentials when configured for ALL, then CyberArk last. A working credential is stored as
 * the host's association through CredentialUtils and a failing one is removed, so these calls
 * change shared association state. The class is also a Callable so one community check can run on
 * its own thread under a timeout.
 */
package com.sydanor.discoveryagentclient.SNMPFacade;

import com.sydanor.discoveryagentclient.ClientConstants;
import com.sydanor.discoveryagentclient.ClientLogger;
import com.sydanor.discoveryagentclient.ClientUtils;
import com.sydanor.discoveryagentclient.Credential;
import com.sydanor.discoveryagentclient.CredentialResponse;
import com.sydanor.discoveryagentclient.CredentialUtils;
import com.sydanor.discoveryagentclient.Print;
import com.sydanor.discoveryagentclient.cyberark.CyberArkUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SNMPUtils implements Callable<Boolean>{
	private static final ClientLogger logger = ClientLogger.getLogger();
	private static final String CLASSNAME = "SNMPUtils";
	/**
	 * Message logged with I/O failures in the community, credential and version checks.
	 */
	public static final String AN_ERROR_OCCURRED_WHILE_PROCESSING = "An error occurred while processing";

	/**
	 * host, port and community are fixed at construction and read only by call(), so each instance
	 * describes one check.
	 */
	final String host;

	final int port;

	final String community;

	public SNMPUtils(String host, int port, String community) {
		this.host = host;
		this.port = port;
		this.community = community;
	}

	/**
	 * Runs call() on a single-thread executor and waits at most credentialTryingTimeInSeconds, a
	 * common property that defaults to 60. A timeout is logged and gives false. Any other failure
	 * while waiting, including an interrupt, returns false. A non-numeric property value makes
	 * parseInt throw out of this method, because it sits outside the inner try. name appears only
	 * in the timeout log line.
	 */
	public static boolean isValidCommunityStringForHost(String name, String host, int port, String community) {
		Boolean isValid=false;
		try(ExecutorService service=Executors.newSingleThreadExecutor()){

			String credentialTryingTimeInSecondsString=ClientUtils.getCommonProperty("credentialTryingTimeInSeconds", "60").trim();
			// A blank property would make parseInt fail, so a blank value is replaced by 60.
			credentialTryingTimeInSecondsString=(credentialTryingTimeInSecondsString.isEmpty())?"60":credentialTryingTimeInSecondsString;
			int credentialTryingTimeInSeconds=Integer.parseInt(credentialTryingTimeInSecondsString);


			try {
				Future<Boolean> f=service.submit(new SNMPUtils(host, port, community));
				isValid=f.get(credentialTryingTimeInSeconds,TimeUnit.SECONDS);
			}catch (TimeoutException e) {
				logger.logInfo(CLASSNAME, "Could not validate credential "+name+" within "+credentialTryingTimeInSecondsString+" seconds for "+host);
			} catch (Exception e) {
				return false;
			}
			finally {
				// shutdownNow interrupts the worker, so a probe that is still running after a
				// timeout is asked to stop before the executor is closed.
				service.shutdownNow();
			}
		}

		// Stays false when the wait timed out.
		return isValid;
	}

	/**
	 * The community is valid when the host answers a get of the system description, first over v2c
	 * and then over v1 if v2c gives null. I/O errors are logged and give false. The client is
	 * stopped on every path.
	 */
	public static boolean checkIfCommunityIsValidForThisHost(String host, int port, String community) {

		SNMPClient client = new SNMPClient("udp:" + host + "/" + port, community);
		try {
			client.start();
			String sysDescr = client.getAsString(new OID(SNMPConstants.SNMPCommonOIDs.SYSTEM_DESCR.toString()), SnmpConstants.version2c);

			if (sysDescr == null) {
				sysDescr = client.getAsString(new OID(SNMPConstants.SNMPCommonOIDs.SYSTEM_DESCR.toString()), SnmpConstants.version1);
			}
		
			return sysDescr != null;
		} catch (IOException e) {
			logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
		} finally {
			try {
				client.stop();
			} catch (IOException e) {
				logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
			}
		}
		return false;
	}

	/**
	 * Only SNMP_V_3 credentials are probed. A non-null result from SNMPV3ThreadPool, called with
	 * no OID list, counts as success. Every other type returns false.
	 */
	public static boolean isValidSNMPV3CredentialForHost(String host, int port, Credential credential) {

		if (credential.getCredentialType().equals(ClientConstants.CredentialTypes.SNMP_V_3)) {
			String value = SNMPV3ThreadPool.runSNMPV3WithOID(host, port, credential, null);

			return value != null;

		}
		return false;
	}

	/**
	 * Returns the first credential that works on the user-defined network device port. It returns
	 * null when none works or when the thread is interrupted during the search. triedCredentials
	 * collects the profile ids that failed, so later stages skip them and the CyberArk checks
	 * receive them.
	 */
	public static Credential getSNMPCredentialForHost(String host) {
		int port = ClientConstants.NETWORK_DEVICES_PORT_USERDEFINED;

		ArrayList<String> triedCredentials = new ArrayList<String>();

		// Any casing of ALL in the network device configuration turns on the final sweep over
		// every SNMP credential.
		boolean tryAll = "ALL".equalsIgnoreCase(CredentialUtils.NETWORK_DEVICE_CREDENTIAL_CONFIGURATION);

		// A CyberArk credential cached for this host as a network device takes priority. The
		// stored association is read only when the cache gives null.
		Credential associatedCredential = CyberArkUtils.synchronisedCyberArkMethod("get", host, "networkDevice", null);

		if (associatedCredential == null) {
			associatedCredential = CredentialUtils.getAssociatedCredential(host);
		} else {
			Print.print(CLASSNAME, "getWorkingCyberArkFromMap", "["+host+" : networkDevice] Got CyberArk Credential from Map.");
		}

		// The starting credential is tested only when it is SNMP, SNMP v3 or CyberArk. Any other
		// type is passed over without being recorded as tried.
		if (associatedCredential != null
				&& (associatedCredential.getCredentialType().equals(ClientConstants.CredentialTypes.SNMP)
						|| associatedCredential.getCredentialType().equals(ClientConstants.CredentialTypes.SNMP_V_3)
						|| associatedCredential.getCredentialType().equals(ClientConstants.CredentialTypes.CYBER_ARK))) {

			boolean isOpen = isSNMPCredentialWorking(host, port, associatedCredential);

			if (isOpen)
				return associatedCredential;
			else {
				// A failed starting credential is skipped by the later stages and removed as the
				// host's association.
				triedCredentials.add(associatedCredential.getCredentialProfileId());
				CredentialUtils.disAssociateCredentialWithHost(host);
			}
		}

		// CyberArk credentials are tried before the local ones only when checks are enabled, set
		// to run at start, and at least one is loaded. The block near the end handles the opposite
		// at-start setting.
		if (CyberArkUtils.SHOULD_CYBERARK_CREDENTIAL_CHECK && CyberArkUtils.CYBERARK_CREDENTIAL_CHECK_AT_START && !CyberArkUtils.allCyberArkCredentials.isEmpty()) {
			CredentialResponse credentialResponse = CyberArkUtils.checkCyberArkCredential(host, "networkDevice", port, triedCredentials, null, null);
			if (credentialResponse != null && credentialResponse.getStatus()) {
				return credentialResponse.getCredential();
			}
		}

		List<Credential> ipAssociatedCredentialsSNMP = CredentialUtils.getAllCredentialsMatchingIPAddress(host,
				ClientConstants.CredentialTypes.SNMP);
		List<Credential> ipAssociatedCredentialsSNMPV3 = CredentialUtils.getAllCredentialsMatchingIPAddress(host,
				ClientConstants.CredentialTypes.SNMP_V_3);

		// The v3 list is appended to the SNMP list, so IP-matched v1/v2c credentials are tried
		// before v3 ones.
		ipAssociatedCredentialsSNMP.addAll(ipAssociatedCredentialsSNMPV3);

		for (Credential credential : ipAssociatedCredentialsSNMP) {
			// An interrupted thread stops the search between credentials and returns null instead
			// of probing further.
			if (Thread.currentThread().isInterrupted()) {
				return null;
			}
			if (!triedCredentials.contains(credential.getCredentialProfileId())) {
				boolean isOpen = isSNMPCredentialWorking(host, port, credential);
				if (isOpen)
					return credential;
				else {
					triedCredentials.add(credential.getCredentialProfileId());
				}
			}
		}

		if(tryAll) {
			ArrayList<Credential> snmpCredentials = CredentialUtils.getAllSNMPCredentails();
			for (Credential credential : snmpCredentials) {
				if (Thread.currentThread().isInterrupted()) {
					return null;
				}
				// Failures in this sweep are not added to triedCredentials, so the final CyberArk
				// check receives only the ids that failed earlier.
				if (!triedCredentials.contains(credential.getCredentialProfileId())) {
					boolean isOpen = isSNMPCredentialWorking(host, port, credential);
					if (isOpen) {
						return credential;
					}
				}
			}

		}

		if(CyberArkUtils.SHOULD_CYBERARK_CREDENTIAL_CHECK  && !CyberArkUtils.CYBERARK_CREDENTIAL_CHECK_AT_START && !CyberArkUtils.allCyberArkCredentials.isEmpty()) {
			CredentialResponse credentialResponse = CyberArkUtils.checkCyberArkCredential(host, "networkDevice", port, triedCredentials, null, null);
			if(credentialResponse!=null && credentialResponse.getStatus()) {
				return credentialResponse.getCredential();
			}

		}
		return null;
	}

	/**
	 * Returns the password of the host's stored credential, used as the community, if it still
	 * passes the timed check. Otherwise the association is removed,
	 * determineSNMPCredentialForAHost searches again, and the new match is stored. Returns null
	 * when nothing matches.
	 */
	public static String getSNMPCommunityForHost(String host) {
		Credential credential = CredentialUtils.getAssociatedCredential(host);

		String community = null;

		if (credential != null) {
			if (!isValidCommunityStringForHost(credential.getName(), host, ClientConstants.NETWORK_DEVICES_PORT_USERDEFINED, credential.getPassword())) {
				CredentialUtils.disAssociateCredentialWithHost(host);
			} else {
				community = credential.getPassword();
			}
		}

		if (community == null) {
			credential = determineSNMPCredentialForAHost(host);

			if (credential == null) {
				logger.logInfo(CLASSNAME, "No SNMP community matches for host " + host);
				return null;
			}

			CredentialUtils.associateCredentialWithHost(host, credential.getCredentialProfileId());
			community = credential.getPassword();

		}

		return community;
	}

	/**
	 * Tries the single credential matched by IP first, then every stored credential in list order.
	 * It accepts the first SNMP or SNMP v3 credential whose password passes the timed v1/v2c
	 * community check, so v3 credentials are also tested that way here. Credentials with a null
	 * password are skipped. No association is stored here; getSNMPCommunityForHost does that.
	 */
	public static Credential determineSNMPCredentialForAHost(String host) {

		Credential credentialMatchingIPaddress = CredentialUtils.getCredentialsMatchingIPAddress(host);
		if (credentialMatchingIPaddress != null
				&& (credentialMatchingIPaddress.getCredentialType().equals(ClientConstants.CredentialTypes.SNMP)
						|| credentialMatchingIPaddress.getCredentialType().equals(ClientConstants.CredentialTypes.SNMP_V_3))) {
			String community = credentialMatchingIPaddress.getPassword();
			if (community != null
					&& isValidCommunityStringForHost(credentialMatchingIPaddress.getName(), host, ClientConstants.NETWORK_DEVICES_PORT_USERDEFINED, community)) {
				return credentialMatchingIPaddress;
			}
		}

		List<Credential> allCredentials = CredentialUtils.getAllCredentials();

		for (Credential credential : allCredentials) {
			if (credential.getCredentialType().equals(ClientConstants.CredentialTypes.SNMP)
					|| credential.getCredentialType().equals(ClientConstants.CredentialTypes.SNMP_V_3)) {
				String community = credential.getPassword();
				if (community != null
						&& isValidCommunityStringForHost(credential.getName(), host, ClientConstants.NETWORK_DEVICES_PORT_USERDEFINED, community)) {
					return credential;
				}
			}
		}
		return null;
	}

	/**
	 * SNMP and CyberArk credentials are probed as community strings, over v2c and then v1. SNMP v3
	 * credentials go through isValidSNMPV3CredentialForHost. On success the credential is stored
	 * as the host's association, except for CyberArk ones. Any other type returns false without a
	 * probe.
	 */
	public static boolean isSNMPCredentialWorking(String host, int port, Credential credential) {
		boolean open = false;

		if (credential.getCredentialType().equals(ClientConstants.CredentialTypes.SNMP)
				|| credential.getCredentialType().equals(ClientConstants.CredentialTypes.CYBER_ARK)) {
			String communityString = credential.getPassword();
			SNMPClient client = new SNMPClient("udp:" + host + "/" + port, communityString);
			// An inactive SNMP or CyberArk credential is not probed. The host's current
			// association is removed instead, and the result stays false.
			if (credential.isActive()) {
				try {
					logger.logInfo(CLASSNAME,
							"Trying credential " + credential.getCredentialProfileId() + " (v1/v2c) on host " + host);
					client.start();
					String sysDescr = client.getAsString(new OID(SNMPConstants.SNMPCommonOIDs.SYSTEM_DESCR.toString()),
							SnmpConstants.version2c);
					if (sysDescr == null) {
						sysDescr = client.getAsString(
								new OID(SNMPConstants.SNMPCommonOIDs.SYSTEM_DESCR.toString()), SnmpConstants.version1);
					}

					if (sysDescr != null) {
						open = true;
						logger.logInfo(CLASSNAME,
								"Credential " + credential.getCredentialProfileId() + " worked for host " + host);
						// This method never stores a CyberArk credential as the host's
						// association.
						if (!credential.getCredentialType().equals(ClientConstants.CredentialTypes.CYBER_ARK)) {
							CredentialUtils.associateCredentialWithHost(host, credential.getCredentialProfileId());
						}
					}

				} catch (IOException e) {
					logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
				} finally {
					try {
						client.stop();
					} catch (IOException e) {
						logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
					}
				}
			} else {

				CredentialUtils.disAssociateCredentialWithHost(host);

			}

		}

		// The credential types are exclusive, so at most one of the two probe branches runs for a
		// given credential.
		if (credential.getCredentialType().equals(ClientConstants.CredentialTypes.SNMP_V_3)) {
			logger.logInfo(CLASSNAME,
					"Trying credential " + credential.getCredentialProfileId() + " (v3) on host " + host);
			open = isValidSNMPV3CredentialForHost(host, port, credential);
			if (open) {
				CredentialUtils.associateCredentialWithHost(host, credential.getCredentialProfileId());
			}
		}
		return open;

	}

	/**
	 * Finds a working credential with getSNMPCredentialForHost and reads the system object id with
	 * it. Returns an empty string when no credential is found. Returns null when the read fails,
	 * when the v3 responsiveness probe fails, or on any exception, so callers must handle both
	 * values. The credential search uses the user-defined port, while the read uses the port given
	 * here.
	 */
	public static String getSNMPSystemObjectID(String host, int port) {
		String sysObjectID = null;

		Credential credential = getSNMPCredentialForHost(host);

		if (credential == null) {
			return "";
		}

		try {
//1. Try SNMP v1/v2c 
			if (!credential.getCredentialType().equals(ClientConstants.CredentialTypes.SNMP_V_3))
			{
				SNMPClient client = new SNMPClient("udp:" + host + "/" + port, credential.getPassword());
				try {
					client.start();
					sysObjectID = client.getAsString(new OID(SNMPConstants.SNMPCommonOIDs.SYS_OBJECT_ID.toString()), SnmpConstants.version2c);

					if (sysObjectID == null) {
						sysObjectID = client.getAsString(new OID(SNMPConstants.SNMPCommonOIDs.SYS_OBJECT_ID.toString()), SnmpConstants.version1);
					}

					// A null result from both versions drops through to the log line below and
					// then to the type check.
					if (sysObjectID != null) {
						return sysObjectID;
					}
					
				} 
				catch (IOException e) 
				{
					logger.logErrorPrintStackTrace("Error during SNMP client operation", e);
				} 
				finally 
				{
					try 
					{
						client.stop();
					}
					catch (IOException e1) 
					{
						logger.logErrorPrintStackTrace("Error during SNMP client shutdown", e1);
					}
				}
				logger.logInfo(CLASSNAME,"SNMP v1/v2c failed for host "+ host +". Verifying SNMP service is running before trying v3.");
			}

// 2. Try SNMP v3: quick check that the SNMP service responds before trying v3
			if (credential.getCredentialType().equals(ClientConstants.CredentialTypes.SNMP_V_3))
			{
				if (!isSNMPResponding(host, port))
				{
					logger.logInfo(CLASSNAME, "SNMP is not responding on host " + host + " port " + port
							+ ". Skipping SNMP v3 credential check to avoid long timeout.");
					return null;
				}
			}

			// A v1/v2c credential whose read failed ends here with null. Only SNMP v3 credentials
			// go on to the v3 query.
			if (!credential.getCredentialType().equals(ClientConstants.CredentialTypes.SNMP_V_3))
			{
				return null;
			}

			// Only the system object id is requested. The result is parsed as JSON and read by the
			// OID's string form as the key.
			List<String> oidList = new ArrayList<>();
			oidList.add(SNMPConstants.SNMPCommonOIDs.SYS_OBJECT_ID.toString());

			String rawJson = SNMPV3ThreadPool.runSNMPV3WithOID(host, port, credential, oidList);
			if (rawJson == null || rawJson.isEmpty())
			{
				return null;
			}
			
			try {
				JSONObject json = new JSONObject(rawJson);
				// optString returns an empty string, not null, when the key is missing.
				return json.optString(SNMPConstants.SNMPCommonOIDs.SYS_OBJECT_ID.toString());
			} catch (Exception e) {
				logger.logErrorPrintStackTrace("Error parsing SNMPv3 sysObjectID JSON", e);
			}

			return null;
		} catch (Exception e) {
			logger.logErrorPrintStackTrace("Unhandled exception in getSNMPSystemObjectID", e);
			return null;
		}
	}

	/**
	 * Performs a quick check to determine if an SNMP agent is responding on
	 * the target IP and port: first a v1/v2c get with common community strings,
	 * then a single SNMPv3 probe with no retries and a 3-second timeout.
	 */
	private static boolean isSNMPResponding(String host, int port) {
		// ── Step 1: Fast check with common community strings ──
		String[] commonCommunities = { "public", "private" };
		// Each community gets a v2c get and then a v1 get. The first non-null answer ends the
		// probe with true.
		for (String community : commonCommunities) {
			SNMPClient client = new SNMPClient("udp:" + host + "/" + port, community);
			try {
				client.start();
				String sysDescr = client
						.getAsString(new OID(SNMPConstants.SNMPCommonOIDs.SYSTEM_DESCR.toString()), SnmpConstants.version2c);
				if (sysDescr == null) {
					sysDescr = client.getAsString(new OID(SNMPConstants.SNMPCommonOIDs.SYSTEM_DESCR.toString()), SnmpConstants.version1);
				}
				if (sysDescr != null) {
					logger.logInfo(CLASSNAME, "SNMP is responding on host " + host + " port " + port);
					return true;
				}
			} catch (IOException e) {
				// Expected if the device uses a custom community or no SNMP v1/v2c at all
			} finally {
				try {
					client.stop();
				} catch (IOException e) {
					// ignore cleanup error
				}
			}
		}

		// ── Step 2: SNMP v3 probe ──
		try (Snmp snmp = new Snmp(new DefaultUdpTransportMapping())) {
			snmp.listen();

			// A fresh local engine id and a USM with zero engine boots are built only for this
			// probe.
			MPv3 mpv3 = new MPv3(MPv3.createLocalEngineID());
			snmp.getMessageDispatcher().addMessageProcessingModel(mpv3);

			USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(mpv3.getLocalEngineID()), 0);
			// SecurityModels.getInstance() is the library-wide registry, so this USM is registered
			// where other SNMP v3 code in the process also looks.
			SecurityModels.getInstance().addSecurityModel(usm);

			UdpAddress addr = new UdpAddress(host + "/" + port);
			UserTarget dummyTarget = new UserTarget();
			dummyTarget.setAddress(addr);
			dummyTarget.setVersion(SnmpConstants.version3);
			dummyTarget.setRetries(0);
			dummyTarget.setTimeout(3000);
			// The request is unauthenticated and has an empty user name. Any non-null response PDU
			// counts as a live v3 agent, and its content is not checked for errors.
			dummyTarget.setSecurityLevel(SecurityLevel.NOAUTH_NOPRIV);
			dummyTarget.setSecurityName(new OctetString(""));

			ScopedPDU dummyPDU = new ScopedPDU();
			dummyPDU.setType(PDU.GET);
			dummyPDU.add(new VariableBinding(new OID(SNMPConstants.SNMPCommonOIDs.SYSTEM_DESCR.toString())));

			ResponseEvent event = snmp.send(dummyPDU, dummyTarget);
			if (event != null && event.getResponse() != null) {
				logger.logInfo(CLASSNAME, "SNMP v3 is responding on host " + host + " port " + port);
				return true;
			}
		} catch (Exception e) {
			// Errors here are logged only at debug level and fall through to the not-responding
			// result.
			logger.logDebug(CLASSNAME, "SNMP v3 quick check failed for host " + host + " port " + port);
		}

		logger.logInfo(CLASSNAME, "SNMP is not responding on host " + host + " port " + port);
		return false;
	}

	/**
	 * Returns 1 when the community answers over v2c, 0 when only v1 answers, and -1 when neither
	 * answers or an I/O error occurs. These values match snmp4j's version2c and version1 codes. A
	 * null community returns 0 without a probe, the same as a v1 answer.
	 */
	public static int getTargetHostSNMPVersion(String host, int port, String community) {
		if (community == null) {
			return 0;
		}

		SNMPClient client = new SNMPClient("udp:" + host + "/" + port, community);
		try {
			client.start();
			String sysDescr = client.getAsString(new OID(SNMPConstants.SNMPCommonOIDs.SYSTEM_DESCR.toString()), SnmpConstants.version2c);

			if (sysDescr != null) {
				return 1;
			}
			sysDescr = client.getAsString(new OID(SNMPConstants.SNMPCommonOIDs.SYSTEM_DESCR.toString()), SnmpConstants.version1);
			if (sysDescr != null)
				return 0;
		} catch (IOException e) {
			logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
		} finally {
			try {
				client.stop();
			} catch (IOException e) {
				logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
			}
		}
		return -1;

	}

	/**
	 * Returns the string form of every SNMPCommonOIDs constant in declaration order, which is the
	 * order values() yields them.
	 */
	public static List<String> getDefaultOIDs() {
		SNMPConstants.SNMPCommonOIDs[] commonOIDs = SNMPConstants.SNMPCommonOIDs.values();
		List<String> oids = new ArrayList<String>();
		for (SNMPConstants.SNMPCommonOIDs oid : commonOIDs) {
			oids.add(oid.toString());
		}
		return oids;
	}

	/**
	 * Maps a level name, ignoring case, to snmp4j's SecurityLevel code. An unknown name falls back
	 * to NOAUTH_NOPRIV. A null argument throws NullPointerException.
	 */
	public static int getSNMPV3SecurityLevel(String securityLevel) {

		if (securityLevel.equalsIgnoreCase("NOAUTH_NOPRIV"))
			return SecurityLevel.NOAUTH_NOPRIV;
		if (securityLevel.equalsIgnoreCase("AUTH_NOPRIV"))
			return SecurityLevel.AUTH_NOPRIV;
		if (securityLevel.equalsIgnoreCase("AUTH_PRIV"))
			return SecurityLevel.AUTH_PRIV;
		return SecurityLevel.NOAUTH_NOPRIV;

	}

	/**
	 * Maps an authentication protocol name, ignoring case. SHA-256 and SHA-512 map to literal OIDs
	 * rather than library constants. An unknown name falls back to MD5, and null throws.
	 */
	public static OID getSNMPV3AuthenticationProtocol(String authenticationProtocol) {
		if (authenticationProtocol.equalsIgnoreCase("MD5"))
			return AuthMD5.ID;
		if (authenticationProtocol.equalsIgnoreCase("SHA"))
			return AuthSHA.ID;
		if (authenticationProtocol.equalsIgnoreCase("SHA-256"))
			return new OID("1.3.6.1.6.3.10.1.1.5");
		if (authenticationProtocol.equalsIgnoreCase("SHA-512"))
			return new OID("1.3.6.1.6.3.10.1.1.7");
		return AuthMD5.ID;
	}

	/**
	 * Maps a privacy protocol name, ignoring case. Both "AES128" and "AES CFB128" give AES-128. An
	 * unknown name falls back to DES, and null throws.
	 */
	public static OID getSNMPV3PrivacyProtocol(String privacyProtocol) {
		if (privacyProtocol.equalsIgnoreCase("DES"))
			return PrivDES.ID;
		if (privacyProtocol.equalsIgnoreCase("3DES"))
			return Priv3DES.ID;
		if (privacyProtocol.equalsIgnoreCase("AES128") || privacyProtocol.equalsIgnoreCase("AES CFB128"))
			return PrivAES128.ID;
		if (privacyProtocol.equalsIgnoreCase("AES192"))
			return PrivAES192.ID;
		if (privacyProtocol.equalsIgnoreCase("AES256"))
			return PrivAES256.ID;
		return PrivDES.ID;
	}

	/**
	 * The executor runs this from isValidCommunityStringForHost. It performs the v1/v2c community
	 * check with the values given to the constructor.
	 */
	@Override
	public Boolean call() {

		return checkIfCommunityIsValidForThisHost(host, port, community);
	}

}
