/*
 * Classifies a batch of hosts on its own thread. For each host it calls
 * HostTypeDetection.getHostType and packs the address, host type, probable type and description
 * into a JSON object. It then reports the type to the server unless the host is down, and stores
 * the JSON under the host string in a per-thread map. That map is kept in Client's shared
 * thread-to-result map under threadId and is created on the first host, so other code can collect
 * the results by threadId.
 */
package com.sydanor.discoveryagentclient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONObject;

public class FindHostTypeThread extends Thread{

    ArrayList<String> hosts = null;
    Map<String, Map<String, String>> platformOrderMap;
    String scanId = null;
    String threadId = null;
    boolean isHostNameScan;
    boolean isPowerShellScan;
    boolean scanWithoutPing;
    private static final String CLASSNAME = "FindHostTypeThread";
    private static final ClientLogger logger = ClientLogger.getLogger();

    public FindHostTypeThread(ArrayList<String> hosts, Map<String, Map<String, String>> platformOrderMap, String scanId, String threadId, boolean isHostNameScan, boolean isPowerShellScan, boolean scanWithoutPing) {
        this.hosts = hosts;
        this.platformOrderMap =platformOrderMap;
        this.scanId = scanId;
        this.threadId=threadId;
        this.isHostNameScan=isHostNameScan;
        this.isPowerShellScan = isPowerShellScan;
        this.scanWithoutPing = scanWithoutPing;
    }

    public FindHostTypeThread() {
    }

    public void run() {
        HostDetail hostDetail = null;
        Thread.currentThread().setName("FindHostTypeThread");
        // The SNMP timeout is computed once and reused for every host in the batch.
        int snmpOuterTimeout = CredentialUtils.calculateSnmpTimeout();
        for (Iterator<String> hostIterator = hosts.iterator(); hostIterator.hasNext(); ) {
            String host = hostIterator.next();
            // isInterrupted does not clear the flag, so after a stop request every remaining host
            // is logged and skipped instead of the loop ending.
            if (Thread.currentThread().isInterrupted()) {
               logger.logInfo(CLASSNAME, "Thread has been interrupted by stoping the scan : "+host);
               continue;
           }
            hostDetail = HostTypeDetection.getHostType(host.trim(), platformOrderMap ,isHostNameScan ,isPowerShellScan ,this.scanWithoutPing,this.scanId,snmpOuterTimeout);
            JSONObject hostJSON=new JSONObject();
            hostJSON.put("host", hostDetail.getIpAddress());
            hostJSON.put("hostType", hostDetail.getHostType());
            hostJSON.put("probableHostType",hostDetail.getProbableHostType());
            hostJSON.put("description", hostDetail.getDescription());
            logger.logInfo(CLASSNAME, scanId +" > The Host type for "+host+" is "+hostDetail.getHostType());
            // HostDown results are still stored below but are not sent to the server as status
            // messages; the comparison ignores case.
            if(!hostDetail.getHostType().equalsIgnoreCase("HostDown")) {
                ClientUtils.sendScanStatusToServer(ClientUtils.getSessionId(), scanId, "The Host type for "+host+" is "+hostDetail.getHostType(), false);
            }
            ConcurrentMap<String, JSONObject> findHostResultMap;
            if(Client.getThreadToHostResultMap().get(threadId)!=null)
            {
                findHostResultMap = (ConcurrentMap<String, JSONObject>) Client.getThreadToHostResultMap().get(threadId);
            }
            else
            {
                findHostResultMap = new ConcurrentHashMap<String, JSONObject>();
                Client.getThreadToHostResultMap().put(threadId, findHostResultMap);
            }
            findHostResultMap.put(host, hostJSON);
        }
    }
}
