/*
 * Fetches InfoBlox network records over the WAPI REST interface by running a bundled curl
 * executable, and reports them back to the discovery server as a probe response. run parses the
 * probe JSON, hands the connection settings and restriction columns to getAllInfoBloxNetworks, and
 * wraps the returned JSON array text in a ProbeResponse. getAllInfoBloxNetworks turns the
 * restriction map into a query-string suffix. It then pages through /network results until no
 * next_page_id is returned, using either the probe's own credentials or matching stored INFOBLOX
 * credentials. Every request's argument list comes from createCurlGetCommandForInfoBloxAPI.
 */
package com.sydanor.discoveryagentclient.infoblox;

import com.sydanor.discoveryagentclient.ClientConstants;
import com.sydanor.discoveryagentclient.ClientHome;
import com.sydanor.discoveryagentclient.ClientLogger;
import com.sydanor.discoveryagentclient.ClientUtils;
import com.sydanor.discoveryagentclient.Credential;
import com.sydanor.discoveryagentclient.CredentialUtils;
import com.sydanor.discoveryagentclient.CryptoFacade.EncryptionUtils;
import com.sydanor.discoveryagentclient.ExternalCommandRunnerAgent;
import com.sydanor.discoveryagentclient.probes.Probe;
import com.sydanor.discoveryagentclient.probes.ProbeResponse;
import com.sydanor.discoveryagentclient.sshfacade.CommandResult;

import java.io.File;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance handles one probe message; start() runs run() on a new thread, and both success
 * and failure end in a ProbeResponse sent with the current session id.
 */
public class InfoBloxNetworkThread extends Thread {

    private static final String CLASSNAME = "InfloBloxNetworkThread";

    private static final ClientLogger logger = ClientLogger.getLogger();

    /**
     * Raw probe JSON text, read twice: once as a JSONObject for the parameters and once
     * deserialized into a Probe for the ids echoed back in the response.
     */
    String probeInfo;

    public InfoBloxNetworkThread(String probeInfo) {
        this.probeInfo = probeInfo;

    }
    /**
     * Leaves probeInfo null, so run has nothing to parse unless the field is set before the thread
     * starts.
     */
    public InfoBloxNetworkThread() {

    }

    @Override
    public void run() {

       try {
            logger.logInfo(CLASSNAME,"*************InfloBloxNetworkThread***************");
            // JSONObject.get throws when a key is missing, so an absent parameters,
            // extraParameters or restrictionColumns key lands in the catch block and produces a
            // failure response.
            JSONObject params = new JSONObject(probeInfo);
            JSONObject parameters = (JSONObject) params.get("parameters");
            // Going through toString and re-parsing accepts extraParameters whether it arrives as
            // a nested object or as a string holding JSON.
            JSONObject jsonAllConfig = new JSONObject(parameters.get("extraParameters").toString());
            String scanRestriction =  parameters.get("restrictionColumns").toString();
            String  networkJson = getAllInfoBloxNetworks(jsonAllConfig,scanRestriction);
            Probe probe = (Probe) ClientUtils.deserializeJsonToObject(probeInfo, Probe.class);
            String host = "127.0.0.1";
            // The payload is the JSON array text of every network collected across all pages, and
            // the reported host is the loopback address.
            ProbeResponse probeResponse = new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(),
                   probe.getProbeId(), true, ClientConstants.ProbeErrorCodes.SUCCESS,
                    "InfloBloxNetworkThread executed successfully", new StringBuilder(networkJson), probe.getProbeType(),
                    ClientUtils.getSessionId(), host,null, probe.getRequestId());
            ClientUtils.sendProbeResponseToServer(ClientUtils.getSessionId(), probeResponse);
        } catch (Exception e) {
           logger.logErrorPrintStackTrace("An error occurred while processing", e);
            // The failure path deserializes the probe again to echo its ids, sends
            // ERROR_EXECUTING_PROBE with the exception message, and leaves the payload empty.
            Probe probe = (Probe) ClientUtils.deserializeJsonToObject(probeInfo, Probe.class);
            ClientUtils.sendProbeResponseToServer(ClientUtils.getSessionId(), new ProbeResponse(probe.getScanId(),
                    probe.getGroupProbeId(), probe.getProbeId(), false, ClientConstants.ProbeErrorCodes.ERROR_EXECUTING_PROBE,
                    "InfloBloxNetworkThread failed: " + e.getMessage(), new StringBuilder(), probe.getProbeType(),
                    ClientUtils.getSessionId(), "127.0.0.1", null, probe.getRequestId()));
        }
    }
    /**
     * Builds the restriction suffix, picks credentials, and pages through the WAPI network list,
     * appending each page's result array into one JSONArray whose text is returned. If the
     * fallback branch finds no matching credential, the result is "[]".
     */
    private String getAllInfoBloxNetworks(JSONObject jsonAllConfig,String scanRestriction) throws Exception {
        JSONArray arr=new JSONArray();
        StringBuilder restriction = new StringBuilder();
        try {
                logger.logInfo(CLASSNAME,"\n\n scanRestriction values \n\n "+scanRestriction);
                if(scanRestriction!= null && !scanRestriction.isEmpty()) {
                    // Braces become spaces and each comma-separated key=value pair is joined
                    // without its first '='. For example, "{&k=~=v,&n=x}" yields "&k~=v&nx", so a
                    // value must carry any operator it needs after the first '='.
                    scanRestriction = scanRestriction.replaceAll("[{}]", " ");
                    if (!scanRestriction.trim().isEmpty()){
                        String[] keyValuePairs = scanRestriction.split(",");
                        for (String pair : keyValuePairs) {
                            int i = pair.indexOf("=");
                            // Skips pieces with no '=' (i is -1) or with '=' first (empty key).
                            if (i <= 0) continue;
                            String value = pair.substring(i + 1);
                            String key = pair.substring(0, i);
                            restriction.append(key.trim()).append(value.trim());
                            restriction.toString().trim();
                        }
                    }
                }
                logger.logInfo(CLASSNAME, "restricted values before calling curl command :"+restriction);

                // get throws if "username" is absent, so the stored-credential branch is reached
                // only when the key is present and its text is empty.
                if(jsonAllConfig!=null && jsonAllConfig.get("username")!=null && !jsonAllConfig.get("username").toString().equalsIgnoreCase("")){

                    String baseUrl = "https://"+jsonAllConfig.get("ipaddress");
                    // The password in the config is encrypted and is decrypted once, before the
                    // paging loop starts.
                    String decryptedPassword = EncryptionUtils.decryptAES(jsonAllConfig.get("password").toString());
                    // Pages hold up to 999 records; the first request sends _paging=1 and later
                    // requests send the _page_id returned by the previous page.
                    String pageNo = "1";
                    String maxResults = "999";
                    String nextPageId = "";
                    do {
                        List<String> curlCommand ;
                        if(nextPageId.equalsIgnoreCase("")){
                            curlCommand = createCurlGetCommandForInfoBloxAPI(baseUrl,
                                    "/network?_max_results="+maxResults+"&_paging="+pageNo+"&_return_as_object=1&_return_fields%2B=extattrs"+restriction.toString().trim(),
                                    jsonAllConfig.get("username").toString(), decryptedPassword);

                        }
                        else{
                            curlCommand = createCurlGetCommandForInfoBloxAPI(baseUrl,
                                    "/network?_max_results="+maxResults+"&_page_id="+nextPageId+"&_return_as_object=1&_return_fields%2B=extattrs"+restriction.toString().trim(),
                                    jsonAllConfig.get("username").toString(), decryptedPassword
                            );

                        }

                        // Runs curl as an external process and collects its output as text.
                        CommandResult curlCommandResult = ExternalCommandRunnerAgent.runCommandAndGetOutput(curlCommand, null, null, 2000L,
                                0L, false);
                        String output = curlCommandResult.getOutput();
                        StringBuilder outputBuilder = new StringBuilder(output);

                        // curl's progress meter follows the JSON body in the output
                        int totalIndex = outputBuilder.indexOf("% Total");
                        // Everything from the "% Total" marker onward is dropped; with no marker,
                        // the whole trimmed output is parsed. Output that is not a JSON object
                        // makes the constructor throw and aborts the whole fetch.
                        String jsonData = outputBuilder.substring(0, totalIndex < 0 ? outputBuilder.length() : totalIndex).trim();
                        JSONObject subnetJsonObj = new JSONObject(jsonData);
                        logger.logInfo(CLASSNAME, "\n subnetJson \n :"+output);
                        // opt returns null for a missing key, so paging continues only while the
                        // server supplies a non-empty next_page_id.
                        if( (subnetJsonObj.opt("next_page_id") != null) && (!subnetJsonObj.get("next_page_id").toString().equalsIgnoreCase(""))){
                            nextPageId  = subnetJsonObj.get("next_page_id").toString();
                        }
                        else {
                            nextPageId = "";
                        }
                        // A page without a "result" key throws here, failing the probe rather than
                        // skipping that page.
                        JSONArray jsonArr = new JSONArray(subnetJsonObj.get("result").toString());

                        // Appends this page's records after those of earlier pages, keeping the
                        // server's order.
                        arr.putAll(jsonArr);



                    } while (nextPageId != null && !nextPageId.equalsIgnoreCase(""));
                }
            else{
                    // Fallback when the probe carries an empty username: credentials stored on the
                    // client are searched instead.
                    List<Credential> allCredentials = CredentialUtils.getAllCredentials();
                    for (Credential credential : allCredentials) {
                        if (credential.getCredentialType() != null && credential.getCredentialType().toString().equalsIgnoreCase("INFOBLOX")) {
                            // Matches only INFOBLOX-type credentials (case-insensitive) whose
                            // ipRange string equals the configured ipaddress exactly. Each match
                            // runs a full paging pass into the same array.
                            if (credential.getIpRange()!= null && credential.getIpRange().equals(Objects.requireNonNull(jsonAllConfig).get("ipaddress").toString())) {
                                logger.logInfo(CLASSNAME, "Credential taken from discovery client");
                                String ipAddress = credential.getIpRange();
                                String userName = credential.getUserName();
                                // The stored password is passed to curl as-is, without the
                                // decryptAES step used in the branch above.
                                String password = credential.getPassword();
                                String baseUrl = "https://"+ipAddress;
                                String pageNo = "1";
                                String maxResults = "999";
                                String nextPageId = "";
                                do {
                                    List<String> curlCommand ;
                                    if(nextPageId.equalsIgnoreCase("")){
                                        curlCommand = createCurlGetCommandForInfoBloxAPI(baseUrl, "/network?_max_results="+maxResults+"&_paging="+pageNo+"&_return_as_object=1&_return_fields%2B=extattrs"+restriction.toString().trim(), userName, password);

                                    }
                                    else{
                                        curlCommand = createCurlGetCommandForInfoBloxAPI(baseUrl, "/network?_max_results="+maxResults+"&_page_id="+nextPageId+"&_return_as_object=1&_return_fields%2B=extattrs"+restriction.toString().trim(), userName, password);

                                    }
                                    CommandResult curlCommandResult = ExternalCommandRunnerAgent.runCommandAndGetOutput(curlCommand, null, null, 2000L,
                                            0L, false);
                                    String output = curlCommandResult.getOutput();
                                    // This branch parses curl's output as-is, without cutting at
                                    // the "% Total" marker.
                                    JSONObject subnetJsonObj = new JSONObject(output);

                                    if( (subnetJsonObj.opt("next_page_id") != null) && (!subnetJsonObj.get("next_page_id").toString().equalsIgnoreCase(""))){
                                        nextPageId  = subnetJsonObj.get("next_page_id").toString();
                                    }
                                    else {
                                        nextPageId = "";
                                    }
                                    JSONArray jsonArr = new JSONArray(subnetJsonObj.get("result").toString());

                                    arr.putAll(jsonArr);


                                } while (nextPageId != null && !nextPageId.equalsIgnoreCase(""));
                            }
                        }


                    }
            }

        } catch (Exception e) {
           logger.logErrorPrintStackTrace("An error occurred while processing", e);
            // Rethrown after logging so run sends the failure response.
            throw e;
        }
        return arr.toString();

    }
    /**
     * Builds the curl argument list: the curl.exe under the client home's tools/curl folder, basic
     * auth through --user, and the URL baseUrl + "/wapi/v2.5" + subUrl. List.of returns an
     * immutable list.
     */
    private static List<String> createCurlGetCommandForInfoBloxAPI(String baseUrl, String subUrl, String userName, String password) {
        String curlLocation =  ClientHome.getDCTHome() + File.separator + "tools" +
                File.separator + "curl" + File.separator + "curl.exe";
        List<String> command = List.of(curlLocation, "--tlsv1", "--insecure", "--user", userName + ":" + password, baseUrl+ "/wapi/v2.5" + subUrl);
        // The logged command replaces "user:password" with "user:****", so the password itself is
        // not written to the log.
        logger.logInfo(CLASSNAME, "command :"+String.join(" ", command).replace(userName + ":" + password, userName + ":****"));

        return command;

    }

    /**
     * Standalone console check of the restriction parsing: it prints the trimmed string and, for
     * each comma piece, the '=' index, the value and the key.
     */
    public static void main(String args[]) {
        String scanRestriction = "   {&*OS%20Manual=~=test}   ";
                         // Braces become spaces, so trim() is needed to see the bare pair text.
                         scanRestriction = scanRestriction.replaceAll("[{}]", " ");
        System.out.println(scanRestriction.trim());

        String [] keyValuePairs = scanRestriction.split(",");
        for (String pair : keyValuePairs){
            Integer i =pair.indexOf("=");
            System.out.println(i);

            String value = pair.substring(i+1);
            System.out.println(value.trim());

            String key = pair.substring(0, i);
            System.out.println(key.trim());
        }


    }

}
