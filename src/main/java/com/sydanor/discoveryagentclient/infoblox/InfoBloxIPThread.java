/*
 * Looks up InfoBlox IPv4 address records for the single address in the config's "ip" field and
 * sends the merged records to the server as a probe response. run parses the probe JSON, takes the
 * connection config from parameters.extraParameters and passes it to getAllIP. getAllIP runs curl
 * page by page against the WAPI ipv4address endpoint, filtered by ip_address. Login comes either
 * from the config, with an AES-decrypted password, or, when the configured username is empty, from
 * each stored INFOBLOX credential whose ip range equals the config's ipaddress. Any exception
 * becomes a failed response that carries the exception message.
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

public class InfoBloxIPThread extends Thread {

    private final static String CLASSNAME = "InfoBloxIPThread";

    private static final ClientLogger logger = ClientLogger.getLogger();
    /**
     * Raw probe JSON consumed by run; it stays null when the no-argument constructor is used.
     */
    String probeInfo;

    public InfoBloxIPThread(String probeInfo) {
        this.probeInfo = probeInfo;
    }

    public InfoBloxIPThread() {
    }

    @Override
    public void run() {
        try {

            logger.logInfo(CLASSNAME, "*************InfoBloxIPThread***************");

            JSONObject params = new JSONObject(probeInfo);
            JSONObject parameters = (JSONObject) params.get("parameters");
            // extraParameters is turned into a string and parsed again, so it can hold either a
            // JSON object or a JSON-encoded string.
            JSONObject jsonAllConfig = new JSONObject(parameters.get("extraParameters").toString());

            // Unlike the subnet variant, no separate key is read here; the target address comes
            // from "ip" inside the config.
            String ipsJson = getAllIP(jsonAllConfig);

            // The Probe object only supplies the ids that the response must echo back.
            Probe probe = (Probe) ClientUtils.deserializeJsonToObject(probeInfo,
                    Probe.class);

            String host = "127.0.0.1";
            // A successful response reports loopback as the host and the merged array as its data.
            ProbeResponse probeResponse = new ProbeResponse(probe.getScanId(),
                    probe.getGroupProbeId(), probe.getProbeId(), true, ClientConstants.ProbeErrorCodes.SUCCESS,
                    "InfoBloxIPThread executed successfully", new StringBuilder(ipsJson),
                    probe.getProbeType(), ClientUtils.getSessionId(), host, null,
                    probe.getRequestId());
            ClientUtils.sendProbeResponseToServer(ClientUtils.getSessionId(),
                    probeResponse);

        } catch (Exception e) {
            logger.logErrorPrintStackTrace("An error occurred while processing", e);
            // On failure the probe is deserialized again, because the try block's variable is not
            // visible here.
            Probe probe = (Probe) ClientUtils.deserializeJsonToObject(probeInfo, Probe.class);
            ClientUtils.sendProbeResponseToServer(ClientUtils.getSessionId(), new ProbeResponse(probe.getScanId(),
                    probe.getGroupProbeId(), probe.getProbeId(), false, ClientConstants.ProbeErrorCodes.ERROR_EXECUTING_PROBE,
                    "InfoBloxIPThread failed: " + e.getMessage(), new StringBuilder(), probe.getProbeType(),
                    ClientUtils.getSessionId(), "127.0.0.1", null, probe.getRequestId()));
        }

    }

    /**
     * Returns the JSON text of every record from every page, or "[]" when no stored credential
     * matches. With several matching credentials, their results are appended one after another
     * without merging duplicates.
     */
    private String getAllIP(JSONObject jsonAllConfig) throws Exception {

        JSONArray arr = new JSONArray();

        try {

            // A missing "username" key makes get throw; an empty username switches to stored
            // credentials.
            if (jsonAllConfig != null && jsonAllConfig.get("username") != null
                    && !jsonAllConfig.get("username").toString().equalsIgnoreCase("")) {

                String baseUrl = "https://" + jsonAllConfig.get("ipaddress");
                String decryptedPassword = EncryptionUtils.decryptAES(jsonAllConfig.get("password").toString());

                // pageNo is never changed, so _paging=1 is sent only on the first request; up to
                // 999 records are asked for per page.
                String pageNo = "1";
                String maxResults = "999";
                String nextPageId = "";
                List<String> curlCommand;
                String commandOutput;
                CommandResult curlCommandResult;
                JSONObject subnetJsonObj;
                JSONArray jsonArr;

                do {

                    if (nextPageId.equalsIgnoreCase("")) {
                        // "ip" is read from the config on every request, so a missing key fails on
                        // the first page.
                        curlCommand = createCurlGetCommandForInfoBloxAPI(baseUrl,
                                "&_max_results=" + maxResults + "&_paging=" + pageNo + "&_return_as_object=1&_return_fields%2B=extattrs", jsonAllConfig.get("username").toString(), decryptedPassword, jsonAllConfig.get("ip").toString());
                    } else {
                        curlCommand = createCurlGetCommandForInfoBloxAPI(baseUrl,
                                "&_max_results=" + maxResults + "&_page_id=" + nextPageId + "&_return_as_object=1&_return_fields%2B=extattrs", jsonAllConfig.get("username").toString(), decryptedPassword, jsonAllConfig.get("ip").toString());
                    }

                    // curl runs as an external process and its output is then read as one string.
                    curlCommandResult = ExternalCommandRunnerAgent.runCommandAndGetOutput(curlCommand, null, null,
                            2000L, 0L, false);

                    commandOutput = curlCommandResult.getOutput();

                    // The whole output must be one JSON object; no trailing text is cut off here,
                    // so any extra text makes this constructor throw.
                    subnetJsonObj = new JSONObject(commandOutput);

                    // The loop stops once a page has no next_page_id or an empty one; otherwise
                    // that id is sent as _page_id on the next request.
                    if (subnetJsonObj.opt("next_page_id") != null
                            && !subnetJsonObj.get("next_page_id").toString().equalsIgnoreCase("")) {

                        nextPageId = subnetJsonObj.get("next_page_id").toString();
                    } else {
                        nextPageId = "";
                    }

                    // Each page's "result" array is required and is appended to the running array
                    // in order.
                    jsonArr = new JSONArray(subnetJsonObj.get("result").toString());

                    arr.putAll(jsonArr);

                } while (!(nextPageId == null || nextPageId.equalsIgnoreCase("")));

            } else {

                List<Credential> allCredentials = CredentialUtils.getAllCredentials();

                for (Credential credential : allCredentials) {

                    // Only credentials whose type prints as INFOBLOX, ignoring case, and whose ip
                    // range string equals the config's ipaddress are used.
                    if (credential.getCredentialType() != null
                            && credential.getCredentialType().toString().equalsIgnoreCase("INFOBLOX")
                            && credential.getIpRange() != null
                            && credential.getIpRange().equals(Objects.requireNonNull(jsonAllConfig).get("ipaddress").toString())) {

                        logger.logInfo(CLASSNAME, "Credential taken from discovery client");

                        String ipAddress = credential.getIpRange();
                        String userName = credential.getUserName();
                        String password = credential.getPassword();

                        String baseUrl = "https://" + ipAddress;
                        String pageNo = "1";
                        String maxResults = "999";
                        String nextPageId = "";
                        List<String> curlCommand;
                        String commandOutput;
                        CommandResult curlCommandResult;
                        JSONObject subnetJsonObj;
                        JSONArray jsonArr;

                        do {

                            if (nextPageId.equalsIgnoreCase("")) {
                                // Stored credentials use their own ip range as the host, but the
                                // queried address still comes from the config's "ip".
                                curlCommand = createCurlGetCommandForInfoBloxAPI(baseUrl,
                                        "&_max_results=" + maxResults + "&_paging=" + pageNo + "&_return_as_object=1&_return_fields%2B=extattrs", userName, password, jsonAllConfig.get("ip").toString());
                            } else {
                                curlCommand = createCurlGetCommandForInfoBloxAPI(baseUrl,
                                        "&_max_results=" + maxResults + "&_page_id=" + nextPageId + "&_return_as_object=1&_return_fields%2B=extattrs", userName, password, jsonAllConfig.get("ip").toString());
                            }

                            curlCommandResult = ExternalCommandRunnerAgent.runCommandAndGetOutput(curlCommand, null,
                                    null, 2000L, 0L, false);

                            commandOutput = curlCommandResult.getOutput();

                            // A non-JSON reply, such as an error page, throws here and ends the
                            // whole lookup.
                            subnetJsonObj = new JSONObject(commandOutput);

                            if (subnetJsonObj.opt("next_page_id") != null
                                    && !subnetJsonObj.get("next_page_id").toString().equalsIgnoreCase("")) {

                                nextPageId = subnetJsonObj.get("next_page_id").toString();
                            } else {
                                nextPageId = "";
                            }

                            jsonArr = new JSONArray(subnetJsonObj.get("result").toString());

                            arr.putAll(jsonArr);

                        } while (!(nextPageId == null || nextPageId.equalsIgnoreCase("")));

                    }

                }

            }

        } catch (Exception e) {

            // Only the message is logged here; rethrowing lets run send a failure response.
            logger.logError(CLASSNAME, "Unexpected parse exception: " + e.getMessage());
            throw e;
        }

        return arr.toString();

    }

    /**
     * Builds the curl argument list for an ipv4address query filtered by ip_address, with the
     * paging and return-field options in subUrl appended. User name and password are joined as
     * "user:password" for --user.
     */
    private static List<String> createCurlGetCommandForInfoBloxAPI(String baseUrl, String subUrl, String userName,
                                                           String password, String ipAddress) {
        String curlLocation = ClientHome.getDCTHome() + File.separator + "tools" + File.separator + "curl"
                + File.separator + "curl.exe";
        return List.of(curlLocation, "--tlsv1", "--insecure", "--user", userName + ":" + password,
                baseUrl + "/wapi/v2.5/ipv4address?ip_address=" + ipAddress
                + "&_return_fields%2B=discovered_data" + subUrl);
    }

}
