package com.sydanor.discoveryagentclient.SNMPFacade;

import com.sydanor.discoveryagentclient.ClientLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * SNMP capability test of a host for host type detection: the sysObjectID the host answers with one of the
 * SNMP credentials, within an outer time limit over all the credentials tried.
 */
public class SNMPCredentialCheck {

	private static final String CLASSNAME = "SNMPCredentialCheck";
	private static final ClientLogger logger = ClientLogger.getLogger();
	public static final String AN_ERROR_OCCURRED_WHILE_PROCESSING = "An error occurred while processing";

	private SNMPCredentialCheck() {
	}

	/**
	 * @param host             host to test
	 * @param port             its SNMP port
	 * @param snmpOuterTimeout seconds for the whole test (CredentialUtils.calculateSnmpTimeout())
	 * @return the sysObjectID, "" when no SNMP credential is configured for the host, or null when no credential
	 *         worked or the time ran out
	 */
	public static String getSNMPSystemObjectID(String host, int port, int snmpOuterTimeout) {
		// A new single-thread executor is made for each call, so the time limit covers this host
		// only. It is shut down in finally whatever the outcome.
		ExecutorService service = Executors.newSingleThreadExecutor();
		Future<String> future = service.submit(() -> SNMPUtils.getSNMPSystemObjectID(host, port));
		try {
			return future.get(snmpOuterTimeout, TimeUnit.SECONDS);
		} catch (TimeoutException e) {
			logger.logInfo(CLASSNAME, "SNMP test of host " + host + " on port " + port + " did not finish within "
					+ snmpOuterTimeout + " seconds");
			// cancel(true) interrupts the worker. getSNMPCredentialForHost checks the interrupt
			// flag between credentials and then gives up.
			future.cancel(true);
		} catch (InterruptedException e) {
			future.cancel(true);
			// The interrupt flag is set again so that callers still see the interruption.
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
		} finally {
			service.shutdown();
		}
		// A timeout, an interruption and any failure of the worker all end here as null.
		return null;
	}
}
