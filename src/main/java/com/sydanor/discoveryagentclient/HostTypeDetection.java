/*
 * Classifies one host for discovery by combining three sources: agent registrations held by
 * ProbeService, the open TCP ports that scanHosts stores per resolved IP in the scan's port map,
 * and credential trials over WMI, PowerShell remoting, SSH, Telnet, SNMP and the HTTP storage
 * checks. getHostType delegates to getHostTypeMethodUsingUserConfiguration. That method walks the
 * ranks of platformOrderMap (keys "1" to "n", each holding a "platformType" and a comma-separated
 * "port" value) and returns a HostDetail as soon as a platform's credentials work. When none work,
 * flags set during the walk choose an UnknownHost or Unknown Device result, after the storage
 * checks get a chance. Successful checks write the chosen port into static ClientConstants fields
 * and Client's IP-to-open-port cache, state that outlives the call.
 */
package com.sydanor.discoveryagentclient;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.sydanor.discoveryagentclient.SNMPFacade.SNMPCredentialCheck;
import com.sydanor.discoveryagentclient.nutanixFacade.HttpConnector;
import com.sydanor.discoveryagentclient.nutanixFacade.NutanixServiceExecutor;
import com.sydanor.discoveryagentclient.probes.ProbeService;
import com.sydanor.discoveryagentclient.probes.ProbeServices;
import com.sydanor.discoveryagentclient.sshfacade.CommandResult;
import com.sydanor.discoveryagentclient.sshfacade.SSHCredentialValidator;
import com.sydanor.discoveryagentclient.telnetfacade.TelnetExecuter;
import com.sydanor.discoveryagentclient.windowsFacade.PowerShellWindowsAdapter;
import com.sydanor.discoveryagentclient.windowsFacade.WindowsAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class HostTypeDetection
{
    private static final String CLASSNAME = "HostTypeDetection";
    private static final ClientLogger logger = ClientLogger.getLogger();
    /**
     * Variable class constants
     */
    public static final String PLATFORM_TYPE = "platformType";
    /**
     * Text fragments shared by log lines and HostDetail error messages;
     * NO_WORKING_CREDENTIAL_FOUND_FOR_THIS_HOST is also the error text returned whenever no
     * credential works.
     */
    public static final String POWERSHELL_SCAN_HENCE_CHECKING = "powershell scan. hence checking ";
    public static final String NO_WORKING_CREDENTIAL_FOUND_FOR_THIS_HOST = "No working credential found for this host";
    public static final String CREDENTIAL_TEST_FAILED_FOR_HOST = " credential test failed for host ";
    public static final String HOST = "Host ";
    /**
     * JSON key under which getIpFromHostnameAndCheckIfAgentIsLive stores the resolved address.
     */
    public static final String IP_ADDRESS = "ipAddress";
    public static final String SETTING_HOST = "Setting host ";
    public static final String SNMP_DEVICE = "SNMP device ";
    public static final String WITH_ENTERPRISE_ID = " with enterprise id ";
    public static final String AN_ERROR_OCCURRED_WHILE_PROCESSING = "An error occurred while processing";

    /**
     * to get the host type.
     * */
    public static HostDetail getHostType(String host, Map<String, Map<String, String>> platformOrderMap, boolean isHostNameScan, boolean isPowerShellScan, boolean scanWithoutPing, String scanId, int snmpOuterTimeout) {
        long startTime = System.currentTimeMillis();
        HostDetail hostDetail = HostTypeDetection.getHostTypeMethodUsingUserConfiguration(host, platformOrderMap, isHostNameScan, isPowerShellScan, scanWithoutPing, scanId, snmpOuterTimeout);
        // requireNonNull does not throw here: the delegate returns a newly built or null-checked
        // HostDetail on every path, including its catch-all fallback.
        logger.logInfo(CLASSNAME, "Find host type for host " + host + " as " + Objects.requireNonNull(hostDetail).getHostType() + " took " + (System.currentTimeMillis() - startTime) + " ms");
        return hostDetail;
    }

    /**
     * Returns the first classification a check confirms, in this order: agent registration; then,
     * for non-hostname scans of hosts with no stored open ports, SNMP on 161 and the storage
     * checks; then the agent-install path when the scan is flagged for it; then the ranked
     * platform walk; and finally a verdict from which platform checks ran and failed. Exceptions
     * are logged and end in an Unknown Device result.
     */
    public static HostDetail getHostTypeMethodUsingUserConfiguration( String host, Map<String, Map<String, String>> platformOrderMap, boolean isHostNameScan, boolean isPowerShellScan, boolean scanWithoutPing, String scanId, int snmpOuterTimeout) {
        try
        {
            // Keys in this map are the textual IP addresses stored by scanHosts, which is why host
            // is turned into its IP form before any lookup.
            Map<String, List<Integer>> portMap = ProbeServices.getOrCreatePortMap(scanId);
            // A failed resolution yields an empty string rather than an exception, and the next
            // check turns that into an Unknown Device result.
            host = HostTypeDetection.resolveIpfromHostName(host);

            if (host.isEmpty())
            {
                String error = "Couldn't identify the exact host";
                return new HostDetail(host, "Unknown Device", "", error);
            }

            // agentId, agentHost and agentOS are overwritten for every entry examined, so after a
            // loop with no match they hold the last entry's values; checkLive records whether a
            // match actually happened.
            String agentId="";
            String agentHost = "";
            String agentOS = "";
            boolean checkLive = false;
            JSONObject jsonObj = new JSONObject();
            logger.logInfo(CLASSNAME,"SCAN_THROUGH_AGENT_ENABLED -> "+ CredentialUtils.SCAN_THROUGH_AGENT_ENABLED );
            // The agent list is shared across detections, and a matching entry is removed, so each
            // registration is consumed by at most one detection.
            if(CredentialUtils.SCAN_THROUGH_AGENT_ENABLED && !ProbeService.getJsonArrayForAgentScan().isEmpty())
            {
                // Reading and removing happen under the list's own lock, so detections that also
                // lock it do not shift indices between get and remove; the break right after
                // remove means no shifted index is read.
                synchronized (ProbeService.getJsonArrayForAgentScan()) {
                for(int i=0;i<= ProbeService.getJsonArrayForAgentScan().length()-1;i++)
                {
                     jsonObj =  (JSONObject) ProbeService.getJsonArrayForAgentScan().get(i);
                    logger.logInfo(CLASSNAME,"jsonObj of agent id and host:" + jsonObj);
                     agentId = (String) jsonObj.get("agentId");
                     agentHost = (String) jsonObj.get("host");
                     agentOS = (String) jsonObj.get("os");
                     // In hostname scans host has already been resolved to an IP, so the entry's
                     // "ip" field is compared instead of its "host" field.
                     if(isHostNameScan) {
                         agentHost = (String) jsonObj.get("ip");
                     }
                        if (agentHost.trim().equalsIgnoreCase(host.trim()))
                        {
                            ProbeService.getJsonArrayForAgentScan().remove(i);
                             checkLive  = true;
                            break;
                        }
                }
                }
                logger.logInfo(CLASSNAME,"agent id : "+agentId+" json:"+ jsonObj+ " agentHost : "+ agentHost);
            }
            if (isHostNameScan )
            {
                // Hostname scans return Windows for a live agent without consulting agentOS, and
                // report the entry's "ip" value as the address.
                if(ClientUtils.isLiveAgent(agentId) && CredentialUtils.SCAN_THROUGH_AGENT_ENABLED && agentHost.equalsIgnoreCase(host))
                {
                    return new HostDetail(jsonObj.get("ip").toString(), "Windows", "", "");
                }
            }else {
                 // checkLive guards against the values left over from a loop that found no match;
                 // the OS follows from whether the agent's "os" text contains "Windows".
                 if(checkLive && ClientUtils.isLiveAgent(agentId) && CredentialUtils.SCAN_THROUGH_AGENT_ENABLED && agentHost.trim().equalsIgnoreCase(host.trim())) {
                    if (agentOS.contains("Windows"))
                        return new HostDetail(host, "Windows", "", "");
                    else
                        return new HostDetail(host, "Unix/Linux", "", "");
                }
                else if(!portMap.containsKey(host)) {
                    // A non-empty sysObjectID from port 161 is enough to call the host a network
                    // device; null and empty both mean no SNMP answer.
                    String systemObjectOID = HostTypeDetection.isSNMPScannableMachine(host, 161, snmpOuterTimeout);
                    if (systemObjectOID != null && !systemObjectOID.isEmpty())
                        return new HostDetail(host, "NetworkDevice", "", "");
                    // Check for Nutanix platform on any system if port 9440 is open
                    InetAddress address = InetAddress.getByName(host);
                    // Same order as checkStoragePlatforms: port 9440 gates the first check, and
                    // port 443 gates two checks tried in turn; each probe is a 2000 ms TCP
                    // connect.
                    if (HostTypeDetection.isPortOpen(address, 9440, 2000)) {
                        HostDetail nutanixResult = HostTypeDetection.checkNutanixPlatform(host);
                        if (nutanixResult != null) {
                            return nutanixResult;
                        }
                    }

                    // Check for HP MSA platform if port 443 is open
                    if (HostTypeDetection.isPortOpen(address, 443, 2000)) {
                        HostDetail hpMsaResult = HostTypeDetection.checkHPMSAPlatform(host);
                        if (hpMsaResult != null) {
                            return hpMsaResult;
                        }

                        // Also check for NetApp on the same port
                        HostDetail netappResult = HostTypeDetection.checkNetAppPlatform(host);
                        if (netappResult != null) {
                            return netappResult;
                        }
                    }

                    return new HostDetail(host, "Unknown Device", "", "All Ports are Closed");
                }
            }
            //From the configuration get the scanning order by Order

            if (platformOrderMap == null)
            {
                // The null check sits after the agent and no-open-port branches because those
                // return without reading the rank configuration.
                logger.logInfo(CLASSNAME,"Platform order is not defined");
                return new HostDetail(host, "Unknown Device", "", "Platform order is not defined");
            }

            //Execute the scanning based on the Order
            boolean unixPortOpen = false;
            // These flags record which platform checks ran and failed, and after the walk they
            // choose between the UnknownHost and Unknown Device results. unixPortOpen is shared by
            // the Unix/Linux and Telnet checks, and the SNMP path can also set windowsPortOpen.
            boolean windowsPortOpen = false;
            boolean snmpPortOpen = false;
            // Holds the message of the last failed Windows trial in the SNMP path; it is reported
            // instead of the generic text when Windows is the final guess.
            String windowsError = null;
            // Platform names whose credential checks already failed; the SNMP path consults it so
            // Windows or Unix/Linux credentials are not tried twice.
            List<String> checkedPlatforms = new ArrayList<>();
            // Ranks are read as keys "1" through size(), so the keys must run from 1 without gaps;
            // a missing key makes getCheckRanks throw, which ends in the catch-all Unknown Device
            // result.
            int numberOfRanks = platformOrderMap.size();
            // Filled by getCheckRanks with every configured port, Windows ports filtered by scan
            // mode, and read only for the closed-ports message.
            LinkedList<Integer> platformPort = new LinkedList<>();

            // These start values go into getCheckRanks by value; the ports it finds come back only
            // through the returned record, so these locals keep their start values.
            int userGivenWindowsPort = 0;
            String unixPortsCommaSeparated = "";
            String powershellPortsCommaSeparated = "";
            // When the scan is flagged in the paexec check map, detection switches to
            // checkPortForAgentScan, which tests credentials for installing an agent instead of
            // walking the ranks.
            if (ProbeService.getScanIdPaexecCheckMap().containsKey(scanId) && Boolean.TRUE.equals(ProbeService.getScanIdPaexecCheckMap().get(scanId)))
            {
                logger.logDebug(CLASSNAME,"credential check for install Agent");
                return checkPortForAgentScan(host,scanId, platformOrderMap,numberOfRanks,isPowerShellScan);
            }
            // Runs before the walk because the SNMP path needs every rank's Windows and Unix/Linux
            // ports, not just those of ranks already visited.
            HostTypeDetection.CheckRanks configuredPorts = getCheckRanks(platformOrderMap, isPowerShellScan, numberOfRanks, unixPortsCommaSeparated, userGivenWindowsPort, powershellPortsCommaSeparated, platformPort);
            for (int i = 1; i < numberOfRanks + 1; i++)
            {

                try
                {
                    Map<String, String> currentPlatformDetails = platformOrderMap
                            .get(String.valueOf(i));
                    // Set once any port of this rank maps to NetworkDevice and not reset for later
                    // ports of the rank, because SNMP answers never appear in the TCP-based
                    // open-port list.
                    boolean udpFlag = false;

                    // Hostname scans can reach here for a host with no entry, and the empty
                    // default makes every TCP platform look closed.
                    List<Integer> lsOfPortsWorked = portMap.getOrDefault(host, List.of());
                    List<Integer> openPortsForPlatform = new LinkedList<>();
                    String portStr = currentPlatformDetails.get("port");
                    // Entries are trimmed before parsing, so "135, 5985" works; a non-numeric
                    // entry throws NumberFormatException, which the per-rank catch logs before
                    // moving to the next rank.
                    List<Integer> portList = Arrays.stream(portStr.split(","))
                            .map(String::trim)
                            .map(Integer::parseInt)
                            .toList();

                    for (Integer port : portList) {
                        // The platform comes from whichever rank, in the map's iteration order,
                        // lists this port first, so a port listed under two ranks gets one
                        // platform for both.
                        String platform = HostTypeDetection.getPlatformTypeFromPort(port, platformOrderMap);
                        if (platform.equalsIgnoreCase("NetworkDevice")) {
                            udpFlag= true;
                        }
                        logger.logInfo(CLASSNAME,"checking platform "+platform+ " ---- "+currentPlatformDetails+ " for host "+host);
                        String openedPortsForPlatform = "";
                        String open = "open ports";
                        // Collects the rank's ports that scanHosts found open; for a NetworkDevice
                        // rank the first configured port is added whatever the scan saw and the
                        // loop stops. Example: for "161,1161" the list becomes [161] and the log
                        // reads "161 port is open".
                        for (Integer configuredPort : portList) { // Check if any in range is open
                            if (lsOfPortsWorked.contains(configuredPort)) {
                                openPortsForPlatform.add(configuredPort);
                                openedPortsForPlatform = openedPortsForPlatform + configuredPort + ",";
                            }
                            if (platform.equalsIgnoreCase("NetworkDevice")) {
                                openPortsForPlatform.add(configuredPort);
                                openedPortsForPlatform = "161 port is open";
                                break; }
                        }
                        // With no open port in this rank the log shows the full configured list
                        // instead.
                        if(openedPortsForPlatform.isEmpty()){
                            open ="";
                            openedPortsForPlatform = "no ports were open "+ portList;
                        }
                        logger.logInfo(CLASSNAME, open+" "+platform+" "+openedPortsForPlatform);
                        // Example: a Windows rank "135,5985" with only 5985 open skips port 135
                        // and handles 5985; a NetworkDevice rank passes on udpFlag alone.
                        if (openPortsForPlatform.contains(port) || udpFlag)
                        {
                            logger.logInfo(CLASSNAME, "Port "+openPortsForPlatform+" ("+ platform +") is opened in host "+host);
                            //Check if direct login works in the detected platform
                            if (platform.equalsIgnoreCase("Windows") || platform.equalsIgnoreCase("Unix/Linux") || platform.equalsIgnoreCase("NetworkDevice") || platform.equalsIgnoreCase("Telnet")) {// Known Exiting Platforms

                                // windowsPortOpen doubles as a done marker, so Windows credentials
                                // are tried once per detection even if several ranks map to
                                // Windows.
                                if (platform.equalsIgnoreCase("Windows") && !windowsPortOpen) {
                                    System.out.println("*****************strating to chek platform type for windows***************");
                                    windowsPortOpen = true;
                                    // PowerShell mode drops 135 and WMI mode keeps only 135; for
                                    // example, open [135, 5985] becomes [5985] or [135]. A list
                                    // emptied this way makes checkWindowsPorts return null.
                                    if (isPowerShellScan) {
                                        if (openPortsForPlatform.contains(135))
                                            openPortsForPlatform.remove(Integer.valueOf(135));
                                    }
                                    if (!isPowerShellScan)
                                        openPortsForPlatform.removeIf(p -> !p.equals(135));
                                    HostDetail hostDetail = HostTypeDetection.checkWindowsPorts(host, isPowerShellScan, openPortsForPlatform, platform);
                                    if(hostDetail!= null)
                                        return hostDetail;
                                    // Recorded so the SNMP enterprise-id path below does not retry
                                    // Windows credentials.
                                    checkedPlatforms.add("Windows");
                                    System.out.println("*****************end to chek platform type for windows***************");
                                }

                                // checkSSHPorts appends Unix/Linux to checkedPlatforms on each
                                // failed port, which keeps the SNMP path from retrying SSH.
                                if (platform.equalsIgnoreCase("Unix/Linux") && !unixPortOpen) {//Linux/Unix Check
                                    unixPortOpen = true;
                                    HostDetail hostDetail = HostTypeDetection.checkSSHPorts(host, openPortsForPlatform, platform, checkedPlatforms);
                                    if(hostDetail!= null)
                                        return hostDetail;
                                }

                                // Telnet and Unix/Linux share unixPortOpen, so whichever of those
                                // ranks comes first is the only one checked, and a failed Telnet
                                // check later reports the host as a Unix/Linux guess.
                                if (platform.equalsIgnoreCase("Telnet") && !unixPortOpen) {//Telnet Check
                                    unixPortOpen = true;
                                    HostDetail hostDetail = checkTelnetScannable(host, currentPlatformDetails, platform, checkedPlatforms);
                                    if(hostDetail!= null)
                                        return hostDetail;
                                }
                                if (platform.equalsIgnoreCase("NetworkDevice"))
                                { // Network Devices Check with SNMP Port
                                    // Set while the SNMP probes run and reset below when none
                                    // answers, so it stays true only if an exception leaves this
                                    // block early.
                                    snmpPortOpen = true;
                                    String sysObjectID = "";
                                    // Every candidate port is probed, and sysObjectID keeps only
                                    // the last probe's answer, which alone decides the
                                    // NetworkDevice result after the loop.
                                    for (Integer portWorked : openPortsForPlatform) {
                                        logger.logInfo(CLASSNAME, "checking snmp port : " + portWorked);
                                        sysObjectID = HostTypeDetection.isSNMPScannableMachine(host, portWorked, snmpOuterTimeout);
                                        if (sysObjectID != null && !sysObjectID.isEmpty()) {
                                            // Static field, so the answering port outlives this
                                            // call and is overwritten by later detections.
                                            ClientConstants.NETWORK_DEVICES_PORT_USERDEFINED = portWorked;
                                            // The id is matched against
                                            // ClientConstants.SNMP_ENTERPRISE_ID_WINDOWS and
                                            // SNMP_ENTERPRISE_ID_UNIX to pick which credential
                                            // check to try.
                                            String enterpriseID = HostTypeDetection.getEntepriseIDFromSystemObjectID(sysObjectID);
                                            if(!checkedPlatforms.contains("Windows"))
                                            {
                                                if (Arrays.asList(ClientConstants.SNMP_ENTERPRISE_ID_WINDOWS).contains(enterpriseID))
                                                {
                                                    // Set before the trial; if every port fails, a
                                                    // non-empty last sysObjectID still makes this block
                                                    // return NetworkDevice.
                                                    windowsPortOpen = true;
                                                    logger.logInfo(CLASSNAME, "Skipped port open test for windows, since we dont need " + configuredPorts.userGivenWindowsPort() + " port for Windows discovery. Checking Windows credential now");
                                                    CredentialResponse winCred = new CredentialResponse();
                                                    // Each port of the Windows rank is tried in turn; in
                                                    // PowerShell mode the port is installed as the
                                                    // remoting port first, while in WMI mode the check
                                                    // ignores it and only the recorded port differs.
                                                    for (String powershellPort : configuredPorts.powershellPortsCommaSeparated().split(",")) {
                                                        winCred = getWinCred(host, isPowerShellScan, powershellPort, winCred);

                                                        // getStatus is a Boolean that may be null, and null
                                                        // counts as failure.
                                                        if (winCred.getStatus() != null && winCred.getStatus()) {
                                                            ClientConstants.WINDOWS_HOST_PORT_USERDEFINED = Integer.parseInt(powershellPort);
                                                            logger.logInfo(CLASSNAME, SETTING_HOST + host + " as Windows");
                                                            return new HostDetail(host, "Windows", "", "");
                                                        } else {
                                                            // Only the last failure message survives, and it
                                                            // becomes the error text if the host ends up as a
                                                            // Windows guess.
                                                            windowsError = winCred.getResponse();
                                                            logger.logInfo(CLASSNAME, "Windows credential test failed for host " + host);
                                                        }
                                                    }
                                                } else {
                                                    logger.logInfo(CLASSNAME, SNMP_DEVICE + host + WITH_ENTERPRISE_ID + enterpriseID + " is not a windows machine");
                                                }
                                            }

                                            if(!checkedPlatforms.contains("Unix/Linux"))
                                            {
                                                if (Arrays.asList(ClientConstants.SNMP_ENTERPRISE_ID_UNIX).contains(enterpriseID)) {
                                                    // Each port of the Unix/Linux rank is tried, but SSH
                                                    // credentials are checked only when the port scan
                                                    // saw that port open.
                                                    for (String singleUnixPort : configuredPorts.unixPortsCommaSeparated().split(",")) {
                                                        int userGivenUnixPort = Integer.parseInt(singleUnixPort);
                                                        logger.logInfo(CLASSNAME, SNMP_DEVICE + host + WITH_ENTERPRISE_ID + enterpriseID + " is a unix machine. Checking port open or not.");
                                                        if (lsOfPortsWorked.contains(userGivenUnixPort)) { // Only check unix host if the configured unix port is open
                                                            // The cache entry is written before the credential
                                                            // test, so a failed test still leaves this port
                                                            // cached for the host.
                                                            Client.getIpToOpenPortCache().put(host, userGivenUnixPort);
                                                            unixPortOpen = true;
                                                            logger.logInfo(CLASSNAME, "Port "+userGivenUnixPort+" (Unix/Linux) is opened in host " + host);
                                                            HostDetail hostDetail = HostTypeDetection.getHostDetailSNMPssh(host, userGivenUnixPort);
                                                            if(hostDetail!= null)
                                                                return hostDetail;
                                                        } else {
                                                            logger.logInfo(CLASSNAME, "Unix/Linux port " + userGivenUnixPort + " not opened in host " + host);
                                                        }
                                                    }
                                                } else {
                                                    logger.logInfo(CLASSNAME, SNMP_DEVICE + host + WITH_ENTERPRISE_ID + enterpriseID + " is not a unix machine");
                                                }
                                            }
                                        }
                                    }
                                    if (sysObjectID != null && !sysObjectID.isEmpty()) {
                                        return new HostDetail(host, "NetworkDevice", "", "");
                                    } else {
                                        logger.logInfo(CLASSNAME, "sysObjectID is null. Continuing to the next platform check.");
                                        snmpPortOpen = false;
                                        // continue moves to the next port of this rank; udpFlag
                                        // stays set, so that port is handled even if the scan did
                                        // not see it open.
                                        continue;
                                    }
                                }
                            }
                            else {
                                // Unknown Platform
                                // Don't check more ports, since we are not able to differentiate more platforms
                                logger.logInfo(CLASSNAME, "*Setting host " + host + " as " + platform);
                                // Any other platform name is returned as the host type as soon as
                                // one of its ports is open, without a credential check.
                                return new HostDetail(host, platform, "", "");
                            }
                            // Once one open port of a rank has been handled and its check failed,
                            // the rank's remaining ports are skipped and the walk moves to the
                            // next rank.
                            break;
                        }
                    }
                } catch (Exception e)
                {
                    // A failure inside one rank is logged and the walk goes on with the next rank.
                    logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
                }
            }
            // Credentials failed on both families, so the storage checks get a chance before the
            // host is reported as UnknownHost with no OS guess.
            if (windowsPortOpen && unixPortOpen)
            {
                logger.logInfo(CLASSNAME,"All credentials didn't match. " +
                        "Checking for Nutanix/NetApp/HPMSA platforms...");
                InetAddress address = InetAddress.getByName(host);
                HostDetail platform = HostTypeDetection.checkStoragePlatforms(address, host);
                if (platform != null) return platform;
                logger.logInfo(CLASSNAME,HOST+ host +" Detected As Basic Network Device Since Both 135 and 22 Are Open");
                String error = "Couldn't identify the exact host as both ports 135 and 22 are open and none of the Credentials worked";
                return new HostDetail(host, "UnknownHost", "UnknownHost", error);
            }
            // Windows ports answered but no Windows credential worked; after the storage checks
            // the result names Windows as the guessed OS and carries the last recorded Windows
            // error, if any.
            if (windowsPortOpen)
            {
                InetAddress address = InetAddress.getByName(host);
                logger.logInfo(CLASSNAME,"Windows credentials didn't match. " +
                        "Checking for Nutanix/NetApp/HPMSA platforms...");
                HostDetail platform = HostTypeDetection.checkStoragePlatforms(address, host);
                if (platform != null) return platform;
                String error;
                if (windowsError == null || windowsError.trim().isEmpty()) {
                    error = NO_WORKING_CREDENTIAL_FOUND_FOR_THIS_HOST;
                } else {
                    error = windowsError;
                }
                logger.logInfo(CLASSNAME,HOST+ host +" detected as Windows. "+error);
                return new HostDetail(host, "UnknownHost", "Windows", error);
            }
            // Reached for a failed Unix/Linux or Telnet check, since both set unixPortOpen.
            if (unixPortOpen)
            {
                InetAddress address = InetAddress.getByName(host);
                logger.logInfo(CLASSNAME,"Host "+ host +" detected as Unix. But no working credential found");
                logger.logInfo(CLASSNAME,"Unix credentials didn't match. " +
                        "Checking for Nutanix/NetApp/HPMSA platforms...");
                HostDetail platform = HostTypeDetection.checkStoragePlatforms(address, host);
                if (platform != null) return platform;
                return new HostDetail(host, "UnknownHost", "Unix/Linux", NO_WORKING_CREDENTIAL_FOUND_FOR_THIS_HOST);
            }


            if (snmpPortOpen) {
                logger.logInfo(CLASSNAME, HOST+ host + " detected as Network Device.");
                return new HostDetail(host, "NetworkDevice", "", "");
            }
            // Each flag that was true has already returned above, so this result covers hosts
            // where no Windows, Unix/Linux or Telnet port was open and no SNMP probe answered.
            if (!windowsPortOpen && !unixPortOpen && !snmpPortOpen)
            {
                logger.logInfo(CLASSNAME, "Classification Decision: Host "+host+" is pingable but all main discovery ports (Windows, Unix, SNMP) are closed. " +
                        "Classifying as Unknown Device. Reasoning: Device responds to ping but none of the main discovery protocols " +
                        "(Windows port, SSH port, SNMP port) are accessible.");
                
                String error = "Device is pingable but all main discovery ports (Windows, Unix, SNMP) are closed - classified as Unknown Device";
                return new HostDetail(host, "Unknown Device", "", error);
            }
            else
            {
                logger.logInfo(CLASSNAME,"Ports " + platformPort + " are closed in host " + host);
                String error = "Couldn't identify the exact host since ports " + platformPort + " are closed";
                return new HostDetail(host, "Unknown Device", "", error);
            }
        } catch(Exception e)
        {
            // Covers failures outside the per-rank catch, such as getCheckRanks or the address
            // lookups before the storage checks; host is the resolved IP if resolution already
            // ran.
            logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
        }
        return new HostDetail(host, "Unknown Device", "", "Couldn't identify the exact host");
    }

    /**
     * Used by the SNMP path once the enterprise id points to Unix; returns null on failure so the
     * caller keeps trying other ports. The port only reaches a log line, since
     * isSSHScannableMachine validates by host.
     */
    private static HostDetail getHostDetailSNMPssh(String host, int userGivenUnixPort) {
        if(HostTypeDetection.isSSHScannableMachine(host, userGivenUnixPort)) {
            logger.logInfo(CLASSNAME, SETTING_HOST + host + " as Unix/Linux");
            return new HostDetail(host, "Unix/Linux", "", "");
        } else {
            logger.logInfo(CLASSNAME, "Unix/Linux" + CREDENTIAL_TEST_FAILED_FOR_HOST + host);
        }
        return null;
    }

    /**
     * In PowerShell mode the port is written to the static remoting-port field before the check,
     * and an empty port string returns winCred unchanged; in WMI mode the port plays no part.
     */
    private static CredentialResponse getWinCred(String host, boolean isPowerShellScan, String powershellPort, CredentialResponse winCred) {
        if (isPowerShellScan) {
            if (!powershellPort.isEmpty()) {
                logger.logInfo(CLASSNAME, "trying powershell port " + powershellPort + " on host " + host);
                ClientConstants.WINDOWS_HOST_POWERSHELL_REMOTING_PORT_USERDEFINED = Integer.parseInt(powershellPort);
                winCred = HostTypeDetection.isPowerShellScannableMachine(host);
            }
        } else {
            winCred = HostTypeDetection.isWMIScannableMachine(host);
        }
        return winCred;
    }

    /**
     * Walks every rank and returns the last Unix/Linux rank's port list, plus the first port and
     * full port list of the last Windows rank; platformPort is filled through getPortsForScan as a
     * side effect. Platform names are compared with case here. A missing rank or a non-numeric
     * first port throws to the caller.
     */
    private static HostTypeDetection.CheckRanks getCheckRanks(Map<String, Map<String, String>> platformOrderMap, boolean isPowerShellScan, int numberOfRanks, String unixPortsCommaSeparated, int userGivenWindowsPort, String powershellPortsCommaSeparated, LinkedList<Integer> platformPort) {
        for (int i = 1; i < numberOfRanks + 1; i++)
        {
            Map<String, String> currentPlatformDetails = platformOrderMap
                    .get(String.valueOf(i));
            String platform = currentPlatformDetails.get(PLATFORM_TYPE);

            if (platform.equals("Unix/Linux")) {
                unixPortsCommaSeparated = HostTypeDetection.getUnixPortsCommaSeparated(currentPlatformDetails);
            }
            if (platform.equals("Windows")) {
                userGivenWindowsPort = Integer.parseInt(currentPlatformDetails.get("port").split(",")[0]);
                powershellPortsCommaSeparated = currentPlatformDetails.get("port");
            }

            if(platform.equals("NetworkDevice"))
                Integer.parseInt(currentPlatformDetails.get("port").split(",")[0]);

            HostTypeDetection.getPortsForScan(isPowerShellScan, currentPlatformDetails, platform, platformPort);
        }
        return new HostTypeDetection.CheckRanks(userGivenWindowsPort, unixPortsCommaSeparated, powershellPortsCommaSeparated);
    }


    /**
     * Carries the Windows and Unix/Linux port settings out of getCheckRanks for the SNMP path;
     * powershellPortsCommaSeparated holds the whole Windows rank port list and is read in WMI mode
     * as well.
     */
    private record CheckRanks(int userGivenWindowsPort, String unixPortsCommaSeparated,
                              String powershellPortsCommaSeparated) {
    }

    /**
     * Tries each port in order and returns Windows on the first working credential, or null when
     * the list is empty or every trial fails. A zero port falls through to WMI even in PowerShell
     * mode. Static port fields change as side effects: the remoting port before each PowerShell
     * trial, and the WMI port only after a WMI success.
     */
    private static HostDetail checkWindowsPorts(String host, boolean isPowerShellScan, List<Integer> lsOfPortsWorked, String platform)  {
        for (Integer ports : lsOfPortsWorked) // Try credentials on each open windows port
        {System.out.println("ports:" +ports);
            try {
                logger.logInfo(CLASSNAME,"isPowerShellScan >> "+isPowerShellScan +" ports: "+ports+" for host "+host);
               CredentialResponse winCred;
                if (isPowerShellScan && ports != 0) // checking if is class to check powershell
                {
                    logger.logInfo(CLASSNAME, "powershell check -> " + ports);
                    ClientConstants.WINDOWS_HOST_POWERSHELL_REMOTING_PORT_USERDEFINED = ports;
                    winCred = HostTypeDetection.isPowerShellScannableMachine(host);

                } else {
                    logger.logInfo(CLASSNAME, "NON powershell check -> " + ports);
                    winCred = HostTypeDetection.isWMIScannableMachine(host);
                    if (HostTypeDetection.isCredentialValid(winCred)) {
                        ClientConstants.WINDOWS_HOST_PORT_USERDEFINED = ports;
                    }
                }

                if (!HostTypeDetection.isCredentialValid(winCred)) {
                    logger.logInfo(CLASSNAME, "Windows credentials did not work");
                } else {
                    logger.logInfo(CLASSNAME,SETTING_HOST + host +" as "+platform);
                    return new HostDetail(host, "Windows", "", "");
                }
            } catch (Exception e) {
                logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
            }
        }
        return null;
    }

    /**
     * Integer.parseInt receives the rank's whole port value, so a Telnet rank must hold exactly
     * one port; a comma list throws NumberFormatException to the caller's per-rank catch.
     */
    private static HostDetail checkTelnetScannable(String host, Map<String, String> currentPlatformDetails,  String platform, List<String> checkedPlatforms) {
        if(HostTypeDetection.isTelnetScannableMachine(host, Integer.parseInt(currentPlatformDetails.get("port")))){ //Check telnet connection
            logger.logInfo(CLASSNAME,SETTING_HOST + host +" as "+platform);
            return new HostDetail(host, "Telnet", "", "");
        }else {
            logger.logInfo(CLASSNAME,platform+ CREDENTIAL_TEST_FAILED_FOR_HOST + host);
            checkedPlatforms.add("Telnet"); } return null;
    }

    /**
     * Every open port is cached for the host before its trial, so after total failure the cache
     * holds the last port tried. Unix/Linux is appended to checkedPlatforms after each failed
     * port, so it can appear several times; the list is only read with contains.
     */
    private static HostDetail checkSSHPorts(String host, List<Integer> lsOfPortsWorked,
                                            String platform, List<String> checkedPlatforms)  {
        for (Integer portWorked : lsOfPortsWorked) // Try credentials on each open unix port
        {
            try {
                Client.getIpToOpenPortCache().put(host, portWorked);
               HostDetail hostDetail = getHostDetailForSSH(host, portWorked, platform);
                if(hostDetail!= null)
                    return hostDetail;
            }catch (Exception e){
                logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
            }
            checkedPlatforms.add("Unix/Linux");
        }
        return null;
    }

    /**
     * isSSHScannableMachine checks by host alone; the port only decides what is cached on success
     * and what is logged.
     */
    private static HostDetail getHostDetailForSSH(String host, Integer portWorked, String platform) {
        logger.logInfo(CLASSNAME, "checking credentials for port :  "+portWorked+" on host "+host);
        if (HostTypeDetection.isSSHScannableMachine(host, portWorked)){
            Client.getIpToOpenPortCache().put(host, portWorked);
            logger.logInfo(CLASSNAME, SETTING_HOST + host + " as " + platform);
            return new HostDetail(host, "Unix/Linux", "", "");
        } else {
            logger.logInfo(CLASSNAME, platform + CREDENTIAL_TEST_FAILED_FOR_HOST + host + "for port " + portWorked);
        }
        return null;
    }

    /**
     * A comma list goes through the mode filter for Windows ranks and through fetchMacLinuxPorts
     * otherwise.
     */
    private static void getPortsForScan(boolean isPowerShellScan, Map<String, String> currentPlatformDetails, String platform, LinkedList<Integer> platformPort) {
        if (currentPlatformDetails.get("port").contains(",")){
            for (String splitPortString : currentPlatformDetails.get("port").split(",")) {
                if (platform.equals("Windows")) {
                    HostTypeDetection.fetchWindowsHostPorts(isPowerShellScan, splitPortString, platformPort);
                } else {
                    HostTypeDetection.fetchMacLinuxPorts(currentPlatformDetails, platformPort);
                }
            }
        }
        else {
            // The single-port case skips the Windows mode filter, so a Windows rank of just "135"
            // is added in PowerShell mode too.
            platformPort.add(Integer.parseInt(currentPlatformDetails.get("port")));
        }
    }

    /**
     * Entries are parsed without trimming, so a list with spaces such as "22, 2222" throws
     * NumberFormatException.
     */
    private static void fetchMacLinuxPorts(Map<String, String> currentPlatformDetails,
                                           LinkedList<Integer> platformPort) {
        for(String splitPort: currentPlatformDetails.get("port").split(",")){
            platformPort.add(Integer.parseInt(splitPort));
        }
    }

    /**
     * Keeps the ports that fit the scan mode: PowerShell drops 135 and WMI drops 5985. Example:
     * "135,5985,5986" gives [5985, 5986] in PowerShell mode and [135, 5986] in WMI mode.
     */
    private static void fetchWindowsHostPorts(boolean isPowerShellScan, String splitPortString,
                                              LinkedList<Integer> platformPort) {
        // check if its powerShell scan or normal wmi
        if (isPowerShellScan) {
            if (!splitPortString.equals("135")) // 135 is not a powershell port
            {
                platformPort.add(Integer.parseInt(splitPortString));
            } else {
                logger.logInfo(CLASSNAME,splitPortString + " not powershell port ");
            }
        } else {
            if (!splitPortString.equals("5985")) {
                platformPort.add(Integer.parseInt(splitPortString));
            }
        }
    }

    /**
     * Returns the Unix/Linux rank's whole port string; parsing the first entry makes a non-numeric
     * start throw NumberFormatException in the caller.
     */
    private static String getUnixPortsCommaSeparated(Map<String, String> currentPlatformDetails) {
        Integer.parseInt(currentPlatformDetails.get("port").split(",")[0]);
        return currentPlatformDetails.get("port");
    }

    /**
     * Classifies for agent installation by the first open port that maps to Unix/Linux or Windows,
     * putting the install transport ("ssh", "powershell" or "paexec") in the last HostDetail
     * field. A Windows port returns on its first attempt whichever way the credentials go, so
     * later open ports are not tried after a WMI failure.
     */
    public static HostDetail checkPortForAgentScan(String host, String scanId, Map<String,Map<String,String>> platformOrderMap, int numberOfRanks, boolean isPowerShellScan) {
        int port=0;
        logger.logDebug(CLASSNAME,"checkPortForAgentScan");
        Map<String, List<Integer>> portMap = ProbeServices.getOrCreatePortMap(scanId);
        for (int i = 1; i < numberOfRanks + 1; i++)
        {   System.out.println("numberOfRanks "+i);
            Map<String, String> currentPlatformDetails = platformOrderMap
                    .get(String.valueOf(i));
            List<Integer> lsOfPortsWorked = portMap.getOrDefault(host, List.of());
            for (Integer openPort : lsOfPortsWorked)
            {
                String platform = HostTypeDetection.getPlatformTypeFromPort(openPort, platformOrderMap);
                System.out.println("platform ::: "+platform);
                if(platform.equalsIgnoreCase("Unix/Linux"))
                {
                    port = openPort;
                    if(port!=0)
                    {
                        try {
                                logger.logInfo(CLASSNAME, "Checking credentials for port: " + port + " on host " + host);
                                // After the SSH credential check, uname -a runs with the host's
                                // associated credential; any non-null output, even empty, means
                                // installation over SSH is possible.
                                if (HostTypeDetection.isSSHScannableMachine(host, port)) {
                                    Credential credential = CredentialUtils.getAssociatedCredential(host);
                                    String unameResult = executeUnameCommand(host, port, credential.getUserName(), credential.getPassword());
                                    System.out.println("unameResult "+unameResult);
                                    // A null result, which executeUnameCommand gives on any SSH
                                    // error, marks the host as Unix/Linux but not installable.
                                    if(unameResult != null){
                                        Client.getIpToOpenPortCache().put(host, port);
                                        logger.logInfo(CLASSNAME,SETTING_HOST + host +" as "+platform);
                                        return new HostDetail(host, "Unix/Linux", "", "ssh");
                                    }else {
                                        return  new HostDetail(host, "", "Unix/Linux", "Agent Install not Possible");
                                    }

                                } else {
                                    logger.logInfo(CLASSNAME,platform+ CREDENTIAL_TEST_FAILED_FOR_HOST + host +" for port "+port);
                                }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                if(platform.equalsIgnoreCase("Windows"))
                {
                    System.out.println("WINDOWS_HOST");
                    port = openPort;
                    if(port!=0) {
                        CredentialResponse winCred = null;
                        // PowerShell is tried first when enabled and the port is not 135; if it
                        // fails, WMI is tried for the same port.
                        if(isPowerShellScan && port != 135){
                                    logger.logInfo(CLASSNAME, POWERSHELL_SCAN_HENCE_CHECKING + port);
                                    ClientConstants.WINDOWS_HOST_POWERSHELL_REMOTING_PORT_USERDEFINED = port;
                                    winCred = HostTypeDetection.isPowerShellScannableMachine(host);

                                    if (isCredentialValid(winCred)) {
                                        logger.logDebug(CLASSNAME,"powershell credential check for install Agent");
                                        return new HostDetail(host, "Windows", "","powershell");
                                    }
                        }

                        winCred = HostTypeDetection.isWMIScannableMachine(host);
                            // A failed WMI check returns at once with the Windows guess and the
                            // no-credential text.
                            if (HostTypeDetection.isCredentialValid(winCred)) {
                                logger.logDebug(CLASSNAME,"paexec credential check for install Agent");
                                return new HostDetail(host, "Windows", "", "paexec");
                            }
                        else return new HostDetail(host, "UnknownHost", "Windows", NO_WORKING_CREDENTIAL_FOUND_FOR_THIS_HOST);
                    }
                }
            }
        }

        // Reached when no open port maps to Unix/Linux or Windows, or when every Unix/Linux SSH
        // check failed.
        return new HostDetail(host,"UnknownHost","", NO_WORKING_CREDENTIAL_FOUND_FOR_THIS_HOST );
    }

    /**
     * Runs uname -a over a fresh JSch session and returns the trimmed output, or null on any
     * exception. The reader is taken from the channel before connect so that no output is missed.
     */
    private static String executeUnameCommand(String host, int port, String user, String password) {
        try {
            JSch jsch = new JSch();
            Session session = jsch.getSession(user,host,port);
            session.setPassword(password);
            session.setConfig("StrictHostKeyChecking","no");
            session.connect();

            ChannelExec channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand("uname -a");

            BufferedReader reader = new BufferedReader(new InputStreamReader(channel.getInputStream()));
            channel.connect();

            StringBuilder output = new StringBuilder();
            String line;
            // Reads until the remote command closes its output stream.
            while ((line = reader.readLine()) != null)
            {
                output.append(line).append("\n");
            }

            channel.disconnect();
            session.disconnect();

            return output.toString().trim();
        }catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * True when the agent id is in Client's live connection list.
     */
    public static boolean isAgentRunningOnHost(String agentId) {
        if(Client.getLiveConnectionAgentIdList().contains(agentId))
        {
            return true;
        }else
            return false;
    }

    /**
     * Resolves a host name by running ping -4 and reading the address from the second output line.
     * Returns null for a null or empty name; otherwise a JSON object that always has "hostname"
     * and gains the address and isLive only when a valid IPv4 address was found.
     */
    public static JSONObject getIpFromHostnameAndCheckIfAgentIsLive(String hostName) {
        JSONObject obj = null;
        try {
            if (hostName == null || hostName.isEmpty()) {
                logger.logInfo(CLASSNAME,"Invalid hostname.");
                return obj;
            }
            obj = new JSONObject();
            obj.put("hostname", hostName);
            CommandResult commandResult = ExternalCommandRunnerAgent.runCommandAndGetOutput("ping -4 " + hostName, null, null, 1000, 10, false);
            // Each early exit still returns the object with only "hostname" set.
            if (!commandResult.getResult()) {
                logger.logInfo(CLASSNAME,"Ping command failed.");
                return obj;
            }
            String output = commandResult.getOutput();

            if (output == null || output.isEmpty()) {
                logger.logInfo(CLASSNAME,"Ping command returned empty or null output.");
                return obj;
            }
            String[] outputLines = output.split("\n");
            if (outputLines.length <= 1) {
                logger.logInfo(CLASSNAME,"Ping output does not have the expected format.");
                return obj;
            }
            try {
                String ipAddress = outputLines[1].split(" ")[2];
                ipAddress = ipAddress.replaceAll("[\\[\\]\\(\\)]", "").trim();
                // An IPv6 form returns without an address, since only IPv4 is accepted.
                if(ipAddress.contains("::")){
                    return obj;
                }
                if (isValidIPv4(ipAddress)) {
                    obj.put(IP_ADDRESS, ipAddress);
                    obj.put("isLive",ClientUtils.isLiveAgent(ipAddress));
                    return obj;
                } else {
                    logger.logInfo(CLASSNAME,"Invalid hostname.");
                    return obj;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                logger.logInfo(CLASSNAME,"Unexpected output format or missing IP address in the ping response.");
                return obj;
            }
        } catch (Exception e) {
            logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
            return obj;
        }
    }
    /**
     * Accepts only text that is already a dotted IPv4 address: a host name may resolve, but its
     * text differs from getHostAddress and fails the equals test.
     */
    private static boolean isValidIPv4(String ip) {
        try {
            InetAddress inet = InetAddress.getByName(ip);
            return inet instanceof Inet4Address && ip.equals(inet.getHostAddress());
        } catch (UnknownHostException e) {
            return false;
        }
    }
    /**
     * Plain TCP connect check with the timeout given in seconds, so 3 becomes 3000 ms; with isSNMP
     * set it returns false without probing.
     */
    public static boolean isPortOpenedOnHost(int port, String host, int timeout, boolean isSNMP)
    {
        boolean open = false;
        if (!isSNMP)
        {
            try
            {
                logger.logInfo(CLASSNAME, " Checking port using java socket connection");
                try (Socket s = new Socket())
                {
                    s.setReuseAddress(true);
                    SocketAddress sa = new InetSocketAddress(host, port);
                    s.connect(sa, timeout * 1000);
                }
                open = true;
            }
            catch (IOException e)
            {
                e.getMessage();
            }
        }
        return open;
    }

    /**
     * Any exception from the credential search becomes a failed response carrying the
     * no-credential text, so callers only check the status.
     */
    public static CredentialResponse isWMIScannableMachine(String host) {

        try {
            return WindowsAdapter.getWorkingCredentialForWindowsMachine(host,null);
        } catch (Exception e) {
            logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
        }

        return new CredentialResponse(null,NO_WORKING_CREDENTIAL_FOUND_FOR_THIS_HOST,false);
    }

    /**
     * The port is logged but not passed on; SSHCredentialValidator checks the host alone, and
     * exceptions become false.
     */
    public static boolean isSSHScannableMachine( String host, int port) {

        try
        {
            logger.logInfo(CLASSNAME,"Checking SSH Credentials for " + host + " on  port " + port);
            return SSHCredentialValidator.checkCredentialPrivilege(host);
        } catch (Exception e)
        {
            logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
        }
        return false;
    }

    /**
     * Exceptions from the Telnet credential search become false.
     */
    public static boolean isTelnetScannableMachine(String host, int port) {
        try {
            return TelnetExecuter.findOutWorkingCredential(host, port,false);
        } catch (Exception e) {
            logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
        }
        return false;
    }

    /**
     * Returns the sysObjectID text from SNMPCredentialCheck, or null on an exception; callers
     * treat null and empty alike as no SNMP answer.
     */
    public static String isSNMPScannableMachine( String host, int port, int snmpOuterTimeout) {

        try
        {
            logger.logInfo(CLASSNAME,"Checking machine " + host + " has snmp capability or not on port " + port);
            String response = SNMPCredentialCheck.getSNMPSystemObjectID(host, port, snmpOuterTimeout);
            logger.logInfo(CLASSNAME,"SNMP capability test response for " + host + " is : " + response);
            return response;
        } catch (Exception e)
        {
            logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
        }
        return null;
    }

    /**
     * The enterprise id is the number right after the private enterprise prefix 1.3.6.1.4.1.
     * <p>
     * Example: for the systemObjectID "1.3.6.1.4.1.9.1.516" the enterprise id is "9".
     * <p>
     * Returns an empty string for a null id or when no further segment follows the enterprise number.
     */
    public static String getEntepriseIDFromSystemObjectID(String systemObjectID)
    {
        if (systemObjectID == null)
            return "";
        // replace strips every occurrence of the prefix, and an id without it is split as is, so
        // "1.3.6.1.2.1.1" gives "1".
        String str = systemObjectID.replace("1.3.6.1.4.1.", "");
        String[] spl = str.split("[.]");
        if (spl.length > 1)
            return spl[0];
        else
            return "";
    }

    /**
     * Runs TelnetClientExample on its own thread and waits up to 10 seconds for a Boolean on a
     * one-slot queue registered in Client under a fresh request id; a timeout, false or an
     * interrupt gives false.
     */
    private static Boolean telnetAndCheck(String host, int port) {
        String requestId = ClientUtils.generateNewUUID();
        try
        {

            BlockingQueue<Boolean> blockingQueue = new ArrayBlockingQueue<>(1);
            Client.getHostTelnetBlockingQueue().put(requestId, blockingQueue);
            Thread t = new Thread(new TelnetClientExample(host, port, requestId));
            t.start();
            // poll returns null when the 10 seconds pass with no value.
            Boolean isSSH = blockingQueue.poll(10, TimeUnit.SECONDS);
            if (isSSH != null && isSSH)
                return true;
        } catch (InterruptedException e)
        {
            logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
        } finally
        {
            // The registration is removed whether or not a value arrived.
            Client.getHostTelnetBlockingQueue().remove(requestId);
        }
        return false;
    }


    /**
     * Mirrors isWMIScannableMachine for PowerShell remoting: exceptions become a failed response
     * with the no-credential text.
     */
    public static CredentialResponse isPowerShellScannableMachine(String host) {
        try {
            logger.logInfo(CLASSNAME,"in isPowerShellScannableMachine host: "+host);
            return PowerShellWindowsAdapter.getWorkingCredentialForWindowsMachine(host,null);
        } catch (Exception e) {
            logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
        }
        return new CredentialResponse(null,NO_WORKING_CREDENTIAL_FOUND_FOR_THIS_HOST,false);
    }

    private static boolean isCredentialValid(CredentialResponse response) {
        // A null response or a null status counts as invalid, so the Boolean is never unboxed from
        // null.
        return response != null && response.getStatus() != null && response.getStatus();
    }


    /**
     * Flattens every rank's ports in rank order, trimming each entry and keeping duplicates.
     * Example: rank "1" with "135, 5985" and rank "2" with "22" give [135, 5985, 22]. Ranks must
     * be keyed "1" to size() without gaps, or the lookup yields null and throws.
     */
    public static int[] getPortsFromPlatformPort(Map<String,Map<String,String>> platformOrderMap) {
        System.out.println("getPortsFromPlatformPort:::::::::::::::::::::::");
        int numberOfRanks = platformOrderMap.keySet().size();
        List<Integer> portsList = new ArrayList<>();
        for (int i = 1; i <= numberOfRanks; i++) {
            Map<String, String> currentPlatformDetails = platformOrderMap.get(String.valueOf(i));
            String portStr = currentPlatformDetails.get("port");
            if (portStr.contains(",")) {
                String[] portArray = portStr.split(",");
                for (String port : portArray) {
                    portsList.add(Integer.parseInt(port.trim()));
                }
            } else {
                portsList.add(Integer.parseInt(portStr.trim()));
            }
        }
        return portsList.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Linear search over all ranks in the map's iteration order; the first rank whose list
     * contains the port wins, and null comes back when none does.
     */
    private static String getPlatformTypeFromPort(int port,Map<String, Map<String, String>> platformOrderMap) {
        for (Map<String, String> platformDetails : platformOrderMap.values()) {
            String[] ports = platformDetails.get("port").split(",");
            for (String configuredPort : ports) {
                if (Integer.parseInt(configuredPort.trim()) == port) {
                    return platformDetails.get("platformType");
                }
            }
        }
        return null;
    }

    /**
     * Tries each credential of this type whose IP range, if set, contains the host: a JSON login
     * POST, then a GET of the system resource with the returned token as a bearer header. A 200
     * system response holding one of the listed text pairs counts as a match and associates the
     * credential with the host. Per-credential failures move to the next credential; null means no
     * match.
     */
    private static HostDetail checkHPMSAPlatform(String host) {
        try {
            ArrayList<Credential> hpmsaCredentials = CredentialUtils.getAllCredentialsOfType(ClientConstants.CredentialTypes.HP_MSA);
            if(hpmsaCredentials.isEmpty()) {
                logger.logInfo(CLASSNAME,"HP MSA authentication failed - No HP MSA credentials configured in the system for host: " + host + ". Forwarding with next platform check.");
                return null;
            }

            logger.logInfo(CLASSNAME,"Found " + hpmsaCredentials.size() + " HP MSA credentials. Attempting to authenticate to host: " + host);

            for(Credential credential : hpmsaCredentials) {
                logger.logInfo(CLASSNAME,"Testing HP MSA credential: '" + credential.getName() + "' for host: " + host);

                // Check IP range if specified
                if (credential.getIpRange() != null && !credential.getIpRange().isEmpty()) {
                    // Range expansion runs outside the per-credential try, so an exception here
                    // ends the whole check through the outer catch.
                    Set<String> ipAddressesInRange = ClientUtils.getIPAddressesFromRange(credential.getIpRange());
                    if (!ipAddressesInRange.contains(host)) {
                        logger.logInfo(CLASSNAME,"Skipping HP MSA credential '" + credential.getName() + "' - host " + host + " not in IP range: " + credential.getIpRange());
                        continue;
                    }
                }

                try {
                    int port = 443;
                    String loginUrl = String.format("http://%s:%d/v2/login", host, port);
                    String systemUrl = String.format("http://%s:%d/v2/system", host, port);

                    logger.logDebug(CLASSNAME,"Making login API call to: " + loginUrl + " with credential: " + credential.getName());

                    String loginPayload = new JSONObject()
                            .put("username", credential.getUserName())
                            .put("password", credential.getPassword())
                            .toString();

                    // A new client per credential with a 10 s connect timeout; each request below
                    // also has its own 20 s overall timeout.
                    HttpClient client = HttpClient.newBuilder()
                            .connectTimeout(Duration.ofSeconds(10))
                            .build();

                    HttpRequest loginRequest = HttpRequest.newBuilder()
                            .uri(URI.create(loginUrl))
                            .header("Content-Type", "application/json")
                            .header("Accept", "application/json")
                            .timeout(Duration.ofSeconds(20))
                            .POST(HttpRequest.BodyPublishers.ofString(loginPayload))
                            .build();

                    HttpResponse<String> loginResponse = client.send(loginRequest, HttpResponse.BodyHandlers.ofString());

                    // Status 200 or 201 counts as a successful login; other codes move on to the
                    // next credential.
                    if (loginResponse.statusCode() == 200 || loginResponse.statusCode() == 201) {
                        String token = null;
                        String loginResponseBody = loginResponse.body();

                        // The token is cut from the raw text, not parsed as JSON. Example: in
                        // {"token":"abc","expires":60} the value starts after the colon and ends
                        // at the next comma, and "\"abc\"" loses its quotes to give "abc"; when
                        // the token is the last field, the closing brace ends it.
                        if (loginResponseBody != null && loginResponseBody.contains("token")) {
                            int tokenStart = loginResponseBody.indexOf("\"token\"");
                            if (tokenStart != -1) {
                                int valueStart = loginResponseBody.indexOf(":", tokenStart) + 1;
                                int valueEnd = loginResponseBody.indexOf(",", valueStart);
                                if (valueEnd == -1) {
                                    valueEnd = loginResponseBody.indexOf("}", valueStart);
                                }
                                if (valueStart != -1 && valueEnd != -1) {
                                    token = loginResponseBody.substring(valueStart, valueEnd).trim().replaceAll("\"", "");
                                }
                            }
                        }

                        if (token != null && !token.isEmpty()) {
                            logger.logDebug(CLASSNAME,"Successfully authenticated, making system API call to: " + systemUrl + " with token");

                            HttpRequest systemRequest = HttpRequest.newBuilder()
                                    .uri(URI.create(systemUrl))
                                    .header("Authorization", "Bearer " + token)
                                    .header("Accept", "application/json")
                                    .timeout(Duration.ofSeconds(20))
                                    .GET()
                                    .build();

                            HttpResponse<String> systemResponse = client.send(systemRequest, HttpResponse.BodyHandlers.ofString());
                            int statusCode = systemResponse.statusCode();
                            String responseBody = systemResponse.body();

                            logger.logDebug(CLASSNAME,"HP MSA System API Response for credential '" + credential.getName() + "': Status=" + statusCode);

                            if (statusCode == 200) {
                                // Any one of these substring pairs is enough; the test looks at
                                // raw text, not at specific JSON fields.
                                if (responseBody != null && (
                                        (responseBody.contains("product-id") && responseBody.contains("MSA")) ||
                                                (responseBody.contains("scsi-vendor-id") && responseBody.contains("HPE")) ||
                                                (responseBody.contains("product-brand") && responseBody.contains("HPE MSA")) ||
                                                (responseBody.contains("scsi-product-id") && responseBody.contains("MSA")) ||
                                                (responseBody.contains("system-name") && responseBody.contains("MSA"))
                                )) {
                                    logger.logInfo(CLASSNAME,"Host " + host + " detected as HP MSA using credential: '" + credential.getName());
                                    // Records the working credential's profile against the host in
                                    // CredentialUtils.
                                    CredentialUtils.associateCredentialWithHost(host, credential.getCredentialProfileId());
                                    return new HostDetail(host, "HP_MSA", "HP MSA", "");
                                } else {
                                    logger.logInfo(CLASSNAME,"HP MSA credential '" + credential.getName() + "' - HTTP 200 but response doesn't contain expected HP MSA system content for host: " + host + ". Trying next credential.");
                                }
                            } else {
                                logger.logInfo(CLASSNAME,"HP MSA credential '" + credential.getName() + "' system API failed for host: " + host + ". Status code: " + statusCode + ", Response: " + responseBody + ". Trying next credential.");
                            }
                        } else {
                            logger.logInfo(CLASSNAME,"HP MSA credential '" + credential.getName() + "' - Could not extract token from login response for host: " + host + ". Trying next credential.");
                        }
                    } else {
                        logger.logInfo(CLASSNAME,"HP MSA credential '" + credential.getName() + "' login failed for host: " + host + ". Status code: " + loginResponse.statusCode() + ". Trying next credential.");
                    }
                } catch (ConnectException e) {
                    logger.logInfo(CLASSNAME,"HP MSA credential '" + credential.getName() + "' - Connection failed for host: " + host + ". Error: " + e.getMessage() + ". Trying next credential.");
                } catch (HttpTimeoutException e) {
                    logger.logInfo(CLASSNAME,"HP MSA credential '" + credential.getName() + "' - Request timeout for host: " + host + ". Error: " + e.getMessage() + ". Trying next credential.");
                } catch (Exception e) {
                    logger.logInfo(CLASSNAME,"HP MSA credential '" + credential.getName() + "' - Unexpected error for host: " + host + ". Error: " + e.getMessage() + ". Trying next credential.");
                }
            }

            logger.logInfo(CLASSNAME,"HP MSA authentication failed - All " + hpmsaCredentials.size() + " HP MSA credentials failed API tests for host: " + host + ". Forwarding with next platform check.");
            return null;

        } catch (Exception e) {
            logger.logErrorPrintStackTrace(CLASSNAME, e);
            logger.logInfo(CLASSNAME,"HP MSA authentication failed due to exception for host: " + host + ". Forwarding with next platform check.");
            return null;
        }
    }

    /**
     * Same flow as checkHPMSAPlatform against the cluster-token and cluster endpoints, with the
     * same token cutting, range filter and per-credential error handling.
     */
    private static HostDetail checkNetAppPlatform(String host) {
        try {
            ArrayList<Credential> netappCredentials = CredentialUtils.getAllCredentialsOfType(ClientConstants.CredentialTypes.NETAPP);
            if(netappCredentials.isEmpty()) {
                logger.logInfo(CLASSNAME,"NetApp authentication failed - No NetApp credentials configured in the system for host: " + host + ". Forwarding with next platform check.");
                return null;
            }

            logger.logInfo(CLASSNAME,"Found " + netappCredentials.size() + " NetApp credentials. Attempting to authenticate to host: " + host);

            for(Credential credential : netappCredentials) {
                logger.logInfo(CLASSNAME,"Testing NetApp credential: '" + credential.getName() + "' for host: " + host);

                // Check IP range if specified
                if (credential.getIpRange() != null && !credential.getIpRange().isEmpty()) {
                    Set<String> ipAddressesInRange = ClientUtils.getIPAddressesFromRange(credential.getIpRange());
                    if (!ipAddressesInRange.contains(host)) {
                        logger.logInfo(CLASSNAME,"Skipping NetApp credential '" + credential.getName() + "' - host " + host + " not in IP range: " + credential.getIpRange());
                        continue;
                    }
                }

                try {
                    // Step 1: Authentication API call
                    int port = 443;
                    String authUrl = String.format("http://%s:%d/api/security/authentication/cluster-tokens", host, port);
                    String clusterUrl = String.format("http://%s:%d/api/cluster", host, port);

                    logger.logDebug(CLASSNAME,"Making authentication API call to: " + authUrl + " with credential: " + credential.getName());

                    String authPayload = new JSONObject()
                            .put("username", credential.getUserName())
                            .put("password", credential.getPassword())
                            .toString();

                    HttpClient client = HttpClient.newBuilder()
                            .connectTimeout(Duration.ofSeconds(10))
                            .build();

                    HttpRequest authRequest = HttpRequest.newBuilder()
                            .uri(URI.create(authUrl))
                            .header("Content-Type", "application/json")
                            .header("Accept", "application/json")
                            .timeout(Duration.ofSeconds(20))
                            .POST(HttpRequest.BodyPublishers.ofString(authPayload))
                            .build();

                    HttpResponse<String> authResponse = client.send(authRequest, HttpResponse.BodyHandlers.ofString());

                    if (authResponse.statusCode() == 200 || authResponse.statusCode() == 201) {
                        // Extract token from authentication response
                        String token = null;
                        String authResponseBody = authResponse.body();

                        if (authResponseBody != null && authResponseBody.contains("token")) {
                            // Extract token from JSON response
                            int tokenStart = authResponseBody.indexOf("\"token\"");
                            if (tokenStart != -1) {
                                int valueStart = authResponseBody.indexOf(":", tokenStart) + 1;
                                int valueEnd = authResponseBody.indexOf(",", valueStart);
                                if (valueEnd == -1) {
                                    valueEnd = authResponseBody.indexOf("}", valueStart);
                                }
                                if (valueStart != -1 && valueEnd != -1) {
                                    token = authResponseBody.substring(valueStart, valueEnd).trim().replaceAll("\"", "");
                                }
                            }
                        }

                        if (token != null && !token.isEmpty()) {
                            // Step 2: Cluster API call with token
                            logger.logDebug(CLASSNAME,"Successfully authenticated, making cluster API call to: " + clusterUrl + " with token");

                            HttpRequest clusterRequest = HttpRequest.newBuilder()
                                    .uri(URI.create(clusterUrl))
                                    .header("Authorization", "Bearer " + token)
                                    .header("Accept", "application/json")
                                    .timeout(Duration.ofSeconds(20))
                                    .GET()
                                    .build();

                            HttpResponse<String> clusterResponse = client.send(clusterRequest, HttpResponse.BodyHandlers.ofString());
                            int statusCode = clusterResponse.statusCode();
                            String responseBody = clusterResponse.body();

                            logger.logDebug(CLASSNAME,"NetApp Cluster API Response for credential '" + credential.getName() + "': Status=" + statusCode + ", Body=" + responseBody);

                            if (statusCode == 200) {
                                // Matches when any one of these lowercase words appears anywhere
                                // in the body.
                                if (responseBody != null && (
                                        responseBody.contains("cluster") || responseBody.contains("netapp") ||
                                                responseBody.contains("ontap") || responseBody.contains("storage") ||
                                                responseBody.contains("aggregate") || responseBody.contains("volume") || responseBody.contains("qtree") || responseBody.contains("lun") || responseBody.contains("snapshot") || responseBody.contains("vserver")
                                )) {
                                    logger.logInfo(CLASSNAME,"Host " + host + " detected as NetApp using credential: '" + credential.getName() + "'. Cluster API Response: " + responseBody);
                                    CredentialUtils.associateCredentialWithHost(host, credential.getCredentialProfileId());
                                    return new HostDetail(host, "NETAPP", "NetApp", "");
                                } else {
                                    logger.logInfo(CLASSNAME,"NetApp credential '" + credential.getName() + "' - HTTP 200 but response doesn't contain expected NetApp API content for host: " + host + ". Trying next credential.");
                                }
                            } else {
                                logger.logInfo(CLASSNAME,"NetApp credential '" + credential.getName() + "' cluster API failed for host: " + host + ". Status code: " + statusCode + ", Response: " + responseBody + ". Trying next credential.");
                            }
                        } else {
                            logger.logInfo(CLASSNAME,"NetApp credential '" + credential.getName() + "' - Could not extract token from authentication response for host: " + host + ". Trying next credential.");
                        }
                    } else {
                        logger.logInfo(CLASSNAME,"NetApp credential '" + credential.getName() + "' authentication failed for host: " + host + ". Status code: " + authResponse.statusCode() + ". Trying next credential.");
                    }
                } catch (ConnectException e) {
                    logger.logInfo(CLASSNAME,"NetApp credential '" + credential.getName() + "' - Connection failed for host: " + host + ". Error: " + e.getMessage() + ". Trying next credential.");
                } catch (HttpTimeoutException e) {
                    logger.logInfo(CLASSNAME,"NetApp credential '" + credential.getName() + "' - Request timeout for host: " + host + ". Error: " + e.getMessage() + ". Trying next credential.");
                } catch (Exception e) {
                    logger.logInfo(CLASSNAME,"NetApp credential '" + credential.getName() + "' - Unexpected error for host: " + host + ". Error: " + e.getMessage() + ". Trying next credential.");
                }
            }

            logger.logInfo(CLASSNAME,"NetApp authentication failed - All " + netappCredentials.size() + " NetApp credentials failed API tests for host: " + host + ". Forwarding with next platform check.");
            return null;

        } catch (Exception e) {
            logger.logErrorPrintStackTrace(CLASSNAME, e);
            logger.logInfo(CLASSNAME,"NetApp authentication failed due to exception for host: " + host + ". Forwarding with next platform check.");
            return null;
        }
    }

    /**
     * For each credential in range, tries the v3 cluster-list POST and then the v2.0 clusters GET
     * with a Basic header; the first confirmed answer associates the credential and returns, and
     * the third HostDetail field tells the two endpoints apart. All failures, exceptions included,
     * give null so the caller keeps going.
     */
    private static HostDetail checkNutanixPlatform(String host) {
        try {
            ArrayList<Credential> nutanixCredentials = CredentialUtils.getAllCredentialsOfType(ClientConstants.CredentialTypes.NUTANIX);

            if (nutanixCredentials.isEmpty()) {
                logger.logInfo(CLASSNAME, "Nutanix authentication failed - No Nutanix credentials configured in the system for host: " + host + ". Forwarding with next platform check.");
                return null; // IMPORTANT: Return null, not throw exception
            }

            logger.logInfo(CLASSNAME, "Found " + nutanixCredentials.size() + " Nutanix credentials. Attempting to authenticate to host: " + host);

            for (Credential credential : nutanixCredentials) {
                logger.logInfo(CLASSNAME, "Testing Nutanix credential: '" + credential.getName() + "' for host: " + host);

                if (credential.getIpRange() != null && !credential.getIpRange().isEmpty()) {
                    Set<String> ipAddressesInRange = ClientUtils.getIPAddressesFromRange(credential.getIpRange());
                    if (!ipAddressesInRange.contains(host)) {
                        logger.logInfo(CLASSNAME, "Skipping Nutanix credential '" + credential.getName() + "' - host " + host + " not in IP range: " + credential.getIpRange());
                        continue;
                    }
                }

                // 1. First try Prism Central (v3)
                int port = 9440;
                logger.logDebug(CLASSNAME, "Checking Prism Central v3 for host: " + host);
                String pc_url = String.format("http://%s:%d/api/nutanix/v3/clusters/list", host, port);
                // HttpConnector returns a map; success needs a "status" of Boolean TRUE and a
                // "data" body containing one of the marker words.
                HashMap<String, Object> response = (HashMap<String, Object>) HttpConnector.post(
                        pc_url,
                        credential.getUserName(),
                        credential.getPassword(),
                        "{ \"kind\": \"cluster\" }",
                        NutanixServiceExecutor.CLUSTER_TIMEOUT
                );
                logger.logDebug(CLASSNAME, "Prism Central API Response: " + response);

                if (response != null && response.containsKey("status") && Boolean.TRUE.equals(response.get("status"))) {
                    String responseBody = (String) response.get("data");
                    if (responseBody != null && (responseBody.contains("api_version") || responseBody.contains("cluster"))) {
                        logger.logInfo(CLASSNAME, "Host " + host + " detected as Nutanix Prism Central using credential: '" + credential.getName() + "'");
                        CredentialUtils.associateCredentialWithHost(host, credential.getCredentialProfileId());
                        return new HostDetail(host, "Nutanix", "Nutanix Prism Central", "");
                    }
                }

                // 2. If Prism Central fails, try Prism Element (v2.0)
                logger.logDebug(CLASSNAME, "Prism Central failed, trying Prism Element v2.0 for host: " + host);
                String pe_url = String.format("http://%s:%d/PrismGateway/services/rest/v2.0/clusters", host, port);
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");

                // Basic credentials are "user:password" encoded with Base64 over the bytes from
                // the default charset of getBytes.
                String auth = credential.getUserName() + ":" + credential.getPassword();
                String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes());
                headers.put("Authorization", "Basic " + encodedAuth);

                response = (HashMap<String, Object>) HttpConnector.get(pe_url, headers, NutanixServiceExecutor.CLUSTER_TIMEOUT);
                logger.logDebug(CLASSNAME, "Prism Element API Response: " + response);

                if (response != null && response.containsKey("status") && Boolean.TRUE.equals(response.get("status"))) {
                    // The v2.0 body is read from the "response" key, not from "data" as for v3.
                    String responseBody = (String) response.get("response");
                    if (responseBody != null && (responseBody.contains("name") || responseBody.contains("cluster"))) {
                        logger.logInfo(CLASSNAME, "Host " + host + " detected as Nutanix Prism Element using credential: '" + credential.getName() + "'");
                        CredentialUtils.associateCredentialWithHost(host, credential.getCredentialProfileId());
                        logger.logInfo(CLASSNAME,"Nutanix prism central");
                        return new HostDetail(host, "Nutanix", "Nutanix CLuster", "");
                    }
                }

                // If we get here, both attempts failed
                int statusCode = response != null && response.containsKey("statusCode") ? (int)response.get("statusCode") : 0;
                // statusCode and error come from the v2.0 response, the last one held; a null map
                // gives 0 and "Unknown error".
                String error = response != null && response.containsKey("error") ? (String)response.get("error") : "Unknown error";
                logger.logInfo(CLASSNAME, "Both Prism Central and Prism Element failed for credential '" + credential.getName() + "' on host: " + host + ". Status code: " + statusCode + ", Error: " + error + ". Trying next credential.");
            }

            logger.logInfo(CLASSNAME, "Nutanix authentication failed - All " + nutanixCredentials.size() + " Nutanix credentials failed API tests for host: " + host + ". Forwarding with next platform check.");

        } catch (Exception e) {
            logger.logErrorPrintStackTrace(CLASSNAME, e);
            logger.logInfo(CLASSNAME, "Nutanix authentication failed due to exception for host: " + host + ". Forwarding with next platform check.");
        }

        return null; // Return null to continue with other platform checks
    }

    /**
     * Fills the scan's port map: each host is resolved once, every port is TCP-probed with a 2000
     * ms connect, and the open ones are stored under the host's textual IP in the order of ports.
     * Up to 10 hosts run at once, each with up to 5 port probes. An empty hosts set gives a pool
     * size of 0, so newFixedThreadPool throws IllegalArgumentException to the caller.
     */
    public static void scanHosts(Set<String> hosts, int[] ports, String scanId) {
        logger.logInfo(CLASSNAME,"Doing port check");
        ExecutorService executor = Executors.newFixedThreadPool(Math.min(10, hosts.size()));
        List<Future<?>> futures = new ArrayList<>();

        Map<String, List<Integer>> portMap = ProbeServices.getOrCreatePortMap(scanId);

        for (String host : hosts) {
            futures.add(executor.submit(() -> {
                try {
                    // Resolve IP once per host
                    InetAddress resolvedAddress = InetAddress.getByName(host);
                    String ip = resolvedAddress.getHostAddress();

                    // Create a concurrent map for storing the port status
                    Map<Integer, Boolean> portStatus = new ConcurrentHashMap<>();

                    // Use an executor for batching port checks to avoid overloading
                    ExecutorService portScanner = Executors.newFixedThreadPool(Math.min(5, ports.length));
                    List<Future<?>> portFutures = new ArrayList<>();

                    // Submit port scanning tasks
                    for (int port : ports) {
                        portFutures.add(portScanner.submit(() -> {
                            try {
                                // Simplified port check - don't log each port attempt
                                if (isPortOpen(resolvedAddress, port, 2000)) {
                                    portStatus.put(port, true);
                                }
                            } catch (Exception e) {
                                logger.logDebug(CLASSNAME, "Port " + port + " scan failed for " + host + ": " + e.getMessage());
                            }
                        }));
                    }

                    // Wait for each port check with its own timeout
                    for (Future<?> future : portFutures) {
                        try {
                            future.get(1, TimeUnit.SECONDS); // Individual port timeout
                        } catch (TimeoutException ignored) {
                            // Port check timed out - treated as closed
                        } catch (Exception e) {
                            logger.logDebug(CLASSNAME, "Port scan failed for " + host + ": " + e.getMessage());
                        }
                    }

                    // shutdown lets queued and running probes finish in the background without
                    // waiting; results are read right after.
                    portScanner.shutdown();

                    // Process results only if we have open ports
                    List<Integer> openPorts = new ArrayList<>();
                    // Iterating ports rather than the map keeps the stored list in the configured
                    // order and skips ports whose probe never reported.
                    for (int port : ports) {
                        if (Boolean.TRUE.equals(portStatus.get(port))) {
                            openPorts.add(port);
                        }
                    }

                    // Only hosts with at least one open port get an entry, and
                    // getHostTypeMethodUsingUserConfiguration relies on that to send port-less
                    // hosts to the direct SNMP and storage probes.
                    if (!openPorts.isEmpty()) {
                        synchronized (portMap) {
                            // Keys use getHostAddress, the same form resolveIpfromHostName
                            // produces at lookup; a rescan of the same IP replaces its list.
                            portMap.put(ip, openPorts);
                        }
                    }
                } catch (UnknownHostException e) {
                    logger.logError(CLASSNAME, "Could not resolve host: " + host);
                }
            }));
        }

        // Wait for each host scan with its own timeout
        try {
            for (Future<?> future : futures) {
                try {
                    // Futures are awaited one after another, each up to 30 s; a host that times
                    // out is logged and left running.
                    future.get(30, TimeUnit.SECONDS); // Per-host timeout
                } catch (TimeoutException e) {
                    logger.logError(CLASSNAME, "Host scan timeout: " + e.getMessage());
                } catch (Exception e) {
                    logger.logError(CLASSNAME, "Host scan failed: " + e.getMessage());
                }
            }
        } finally {
            // Waits up to another 30 s for running host scans, then interrupts them; if this
            // thread is interrupted meanwhile, it forces shutdown and restores its own interrupt
            // flag.
            executor.shutdown();
            try {
                if (!executor.awaitTermination(30, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Port connectivity check without ping.
     */
    public static boolean isPortOpen(InetAddress address, int port, int timeout) {
        // The timeout is in milliseconds; a refused or timed-out connect counts as closed.
        try (Socket socket = new Socket()) {
            socket.setReuseAddress(true);
            socket.setSoTimeout(timeout); // Set read timeout to prevent hanging connections.
            socket.connect(new InetSocketAddress(address, port), timeout);
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Returns the textual address of the host, echoing an IP literal, or an empty string when
     * resolution fails.
     */
    public static String resolveIpfromHostName(String host) {

        String hostName = "";
        try
        {
            hostName = InetAddress.getByName(host).getHostAddress();
        } catch (UnknownHostException e)
        {
            logger.logInfo(CLASSNAME,"Couldn't identify the exact host");
        }
        return hostName;
    }

    /**
     * Port 9440 gates the first check and port 443 gates the other two, tried in order; the first
     * non-null HostDetail wins and null means none matched. Each port probe can take up to 2000
     * ms.
     */
    private static HostDetail checkStoragePlatforms(InetAddress address, String host) {
        if (HostTypeDetection.isPortOpen(address, 9440, 2000)) {
            HostDetail nutanixResult = HostTypeDetection.checkNutanixPlatform(host);
            logger.logInfo(CLASSNAME, "nutanixResult: " + (nutanixResult != null ? nutanixResult.getHostType() : "null"));
            if (nutanixResult != null) {
                return nutanixResult;
            }
        } else {
            logger.logInfo(CLASSNAME, "Port 9440 not open. Skipping Nutanix check.");
        }

        if (HostTypeDetection.isPortOpen(address, 443, 2000)) {
            HostDetail hpMsaResult = HostTypeDetection.checkHPMSAPlatform(host);
            logger.logInfo(CLASSNAME, "HP MSA result: " + (hpMsaResult != null ? hpMsaResult.getHostType() : "null"));
            if (hpMsaResult != null) {
                return hpMsaResult;
            }

            HostDetail netappResult = HostTypeDetection.checkNetAppPlatform(host);
            logger.logInfo(CLASSNAME, "NetApp result: " + (netappResult != null ? netappResult.getHostType() : "null"));
            if (netappResult != null) {
                return netappResult;
            }
        } else {
            logger.logInfo(CLASSNAME, "Port 443 not open. Skipping HPMSA/NetApp checks.");
        }

        return null;
    }
}
