/*
 * Runs SNMPv3 queries for a single host on a shared, fixed-size pool of worker threads, so each
 * caller waits only a bounded time. runSNMPV3WithOID accepts only an active SNMPv3 credential. It
 * creates the static pool on first use, submits a task built from its arguments and waits on the
 * Future for a timeout read from properties. The task's call method either fetches the whole OID
 * list through a client that it starts and then stops, or, when the list is null, fetches only the
 * system description OID. Errors and timeouts are logged, and the caller gets null.
 */
package com.sydanor.discoveryagentclient.SNMPFacade;

import com.sydanor.discoveryagentclient.ClientConstants;
import com.sydanor.discoveryagentclient.ClientLogger;
import com.sydanor.discoveryagentclient.ClientUtils;
import com.sydanor.discoveryagentclient.Credential;
import com.sydanor.discoveryagentclient.CredentialUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.snmp4j.smi.OID;

/**
 * Each instance is one task holding its target and its OIDs; the fields are final, so a submitted
 * task's inputs cannot be reassigned.
 */
public class SNMPV3ThreadPool implements Callable<String> {
    public static final String AN_ERROR_OCCURRED_WHILE_PROCESSING = "An error occurred while processing";
    final String host;
    final int port;
    final Credential credential;
    final List<String> OIDList;
    private static final String CLASSNAME = "SNMPV3ThreadPool";
    private static final ClientLogger logger = ClientLogger.getLogger();

    public SNMPV3ThreadPool(String host, int port, Credential credential, List<String> OIDList) {
        this.host = host;
        this.port = port;
        this.credential = credential;
        this.OIDList = OIDList;
    }

    /**
     * Shared by every caller; it stays null until the first accepted request, which creates it
     * under the class lock.
     */
    public static ExecutorService executorService = null;

    /**
     * Replaces executorService with a new 20-thread pool every time it runs; runSNMPV3WithOID
     * calls it only under the class lock and only when the field is null.
     */
    public static void initializeThreadPool(){
        int numberOfSNMPv3Instances = 20;
        executorService = Executors.newFixedThreadPool(numberOfSNMPv3Instances);

        logger.logInfo(CLASSNAME, "Initialized SNMPv3 thread pool with " + numberOfSNMPv3Instances + " threads");
    }

    @Override
    public String call() {
        if(OIDList != null){
            SNMPV3Client client = SNMPV3Client.getSNMPV3ClientFromCredential(host, port, credential);
            try {
                client.start();
                // The finally block still stops the client after this value is computed and before
                // it is returned.
                return client.getValues(OIDList);
            } catch (Exception e) {
                logger.logError(CLASSNAME,"Exception while running snmpv3 : " + e.getMessage() +", on host : " +host);
                logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING,e);
                // Null tells the waiting caller the query failed, just as a timeout does.
                return null;
            } finally {
                try {
                    if (client != null) {
                        client.stop();
                    }
                } catch (IOException e) {
                    logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING,e);
                }
            }
        }else{
            // Pool threads are reused, so this name stays on the worker for the tasks it runs
            // later.
            Thread.currentThread().setName("SNMPV3ThreadPool");
            SNMPV3Client snmpv3Client = SNMPV3Client.getSNMPV3ClientFromCredential(host, port, credential);
            if(snmpv3Client != null){
                OID oid = new OID(SNMPConstants.SNMPCommonOIDs.SYSTEM_DESCR.toString());
                // This branch neither starts nor stops the client; host and port are passed to
                // getValue.
                return  snmpv3Client.getValue(host, port, oid);
            }else{
                return null;
            }
        }
    }

    public static String runSNMPV3WithOID(String host, int port, Credential credential, List<String> OIDList){
        if(credential.getCredentialType().equals(ClientConstants.CredentialTypes.SNMP_V_3)){
            if(credential.isActive()){
                synchronized (SNMPV3ThreadPool.class) {
                    // The null check sits inside the synchronized block so that two first callers
                    // cannot each create a pool.
                    if(executorService == null){
                        initializeThreadPool();
                    }
                }
                SNMPV3ThreadPool task = new SNMPV3ThreadPool(host, port, credential,OIDList);
                Future<String> future = executorService.submit(task);
                String result = null;
                // Declared outside the try so the timeout message can report the value that was
                // used.
                int timeoutSeconds = 0;
                try {
                    // Get timeout from properties, default to 22 seconds
                    String credentialTryingTimeInSecondsString = ClientUtils.getCommonProperty("snmpv3PerCredentialTimeoutSeconds","22").trim();
                    // A blank property falls back to 22, e.g. "  " trims to "" and gives a
                    // 22-second wait.
                    timeoutSeconds = Integer.parseInt(credentialTryingTimeInSecondsString.isEmpty() ? "22" : credentialTryingTimeInSecondsString);
                    result = future.get(timeoutSeconds, java.util.concurrent.TimeUnit.SECONDS);
                } catch (java.util.concurrent.TimeoutException e) {
                    logger.logError(CLASSNAME, "SNMP v3 operation timed out after " + timeoutSeconds + " seconds for host " + host);
                    // Interrupts the worker if the task is still running; result stays null.
                    future.cancel(true);
                } catch (InterruptedException | java.util.concurrent.ExecutionException e) {
                    logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
                }
                return result;
            }else{
                // An inactive credential is unlinked from the host, nothing is submitted, and the
                // method returns null below.
                CredentialUtils.disAssociateCredentialWithHost(host);
            }
        }
        // Also reached when the credential is not of the SNMPv3 type.
        return null;
    }


}
