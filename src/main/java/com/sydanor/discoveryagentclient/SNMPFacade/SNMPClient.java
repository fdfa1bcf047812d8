package com.sydanor.discoveryagentclient.SNMPFacade;

import com.sydanor.discoveryagentclient.ClientLogger;

import java.io.IOException;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * SNMP v1/v2c client (community based) over snmp4j: {@link #start()} opens the UDP transport,
 * {@link #getAsString(OID, int)} asks the agent for one OID, {@link #stop()} closes the transport.
 */
public class SNMPClient {

	private static final String CLASSNAME = "SNMPClient";
	private static final ClientLogger logger = ClientLogger.getLogger();

	/** milliseconds to wait for each answer */
	private static final int TIMEOUT = 700;
	/** times a request is sent again when no answer came */
	private static final int RETRIES = 1;

	private final String address;
	private final String community;
	private Snmp snmp;

	/**
	 * @param address   agent address as "udp:host/port"
	 * @param community community string
	 */
	public SNMPClient(String address, String community) {
		this.address = address;
		this.community = community;
	}

	/**
	 * Must run before getAsString, which returns null until it has. It opens a local UDP port and
	 * listens on it so that answers can arrive.
	 */
	public void start() throws IOException {
		DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping();
		snmp = new Snmp(transport);
		transport.listen();
	}

	/**
	 * Does nothing when start() never ran, so it can sit in a finally block.
	 */
	public void stop() throws IOException {
		if (snmp != null) {
			snmp.close();
		}
	}

	/**
	 * Value of the OID as text.
	 *
	 * @param oid     OID to get
	 * @param version SNMP version: 0 = v1, 1 = v2c (the org.snmp4j.mp.SnmpConstants numbers)
	 * @return the value ("noSuchInstance"/"noSuchObject" for those answers of a v2c agent), or null when the
	 *         agent did not answer (wrong community, no agent) or answered with an error
	 */
	public String getAsString(OID oid, int version) throws IOException {
		// A missing transport or community counts the same as "no answer", so the caller gets null
		// and no exception.
		if (snmp == null || community == null) {
			return null;
		}
		PDU pdu = new PDU();
		pdu.add(new VariableBinding(oid));
		pdu.setType(PDU.GET);

		ResponseEvent<Address> event = snmp.send(pdu, getTarget(version));
		// A null response means no answer came: 700 ms, then one resend and 700 ms more, so about
		// 1400 ms per call.
		if (event == null || event.getResponse() == null) {
			logger.logDebug(CLASSNAME, "No SNMP answer from " + address + " for " + oid + " (version " + version + ")");
			return null;
		}
		PDU response = event.getResponse();
		// An error status or an empty binding list is treated like silence. Both give null.
		if (response.getErrorStatus() != PDU.noError || response.size() == 0) {
			logger.logDebug(CLASSNAME, "SNMP error from " + address + " for " + oid + ": " + response.getErrorStatusText());
			return null;
		}
		// The request holds one binding, so only the first binding of the answer is read.
		return response.get(0).getVariable().toString();
	}

	private CommunityTarget<Address> getTarget(int version) {
		CommunityTarget<Address> target = new CommunityTarget<>();
		target.setCommunity(new OctetString(community));
		// The address must be in "udp:host/port" form for GenericAddress.parse.
		target.setAddress(GenericAddress.parse(address));
		target.setRetries(RETRIES);
		target.setTimeout(TIMEOUT);
		target.setVersion(version);
		return target;
	}
}
