/*
 * Checks InfoBlox connection settings by running a single curl request against the WAPI schema
 * endpoint and reporting the outcome to the discovery server. run parses the probe JSON and passes
 * its extraParameters to validateInfoBlox. A zero-failure curl run returns curl's output as the
 * success payload. A failed run, or any parsing error, becomes a failure ProbeResponse with
 * ERROR_EXECUTING_PROBE.
 */
package com.sydanor.discoveryagentclient.infoblox;

import com.sydanor.discoveryagentclient.ClientConstants;
import com.sydanor.discoveryagentclient.ClientHome;
import com.sydanor.discoveryagentclient.ClientLogger;
import com.sydanor.discoveryagentclient.ClientUtils;
import com.sydanor.discoveryagentclient.CryptoFacade.EncryptionUtils;
import com.sydanor.discoveryagentclient.ExternalCommandRunnerAgent;
import com.sydanor.discoveryagentclient.probes.Probe;
import com.sydanor.discoveryagentclient.probes.ProbeResponse;
import com.sydanor.discoveryagentclient.sshfacade.CommandResult;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

public class ValidateInfoBloxCredentials extends Thread {

    private static final String CLASSNAME = "ValidateInfoBloxCredentials";
    private static final ClientLogger logger = ClientLogger.getLogger();

    /**
     * Raw probe JSON text; the only constructor sets it.
     */
    String probeInfo;

    public ValidateInfoBloxCredentials(String probeInfo) {
        this.probeInfo = probeInfo;

    }

    @Override
    public void run() {
        try{
            JSONObject params = new JSONObject(probeInfo);
            JSONObject parameters = (JSONObject) params.get("parameters");
            // The extraParameters value is re-parsed through toString, and it must hold ipaddress,
            // username and an encrypted password, or get throws into the catch block.
            JSONObject jsonAllConfig = new JSONObject(parameters.get("extraParameters").toString());
            String validationOutput = validateInfoBlox(jsonAllConfig);
            Probe probe = (Probe) ClientUtils.deserializeJsonToObject(probeInfo, Probe.class);
            String host = "127.0.0.1";
            // The payload is curl's raw output, sent with the loopback address as the host.
            ProbeResponse probeResponse = new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(),
                    probe.getProbeId(), true, ClientConstants.ProbeErrorCodes.SUCCESS,
                    "InfoBlox Credential validated successfully", new StringBuilder(validationOutput), probe.getProbeType(),
                    ClientUtils.getSessionId(), host,null, probe.getRequestId());
            ClientUtils.sendProbeResponseToServer(ClientUtils.getSessionId(), probeResponse);
        } catch (Exception e) {
            logger.logErrorPrintStackTrace("An error occurred while processing", e);
            // The probe is deserialized again to echo its ids alongside the error message and an
            // empty payload.
            Probe probe = (Probe) ClientUtils.deserializeJsonToObject(probeInfo, Probe.class);
            ClientUtils.sendProbeResponseToServer(ClientUtils.getSessionId(), new ProbeResponse(probe.getScanId(),
                    probe.getGroupProbeId(), probe.getProbeId(), false, ClientConstants.ProbeErrorCodes.ERROR_EXECUTING_PROBE,
                    "InfoBlox Credential validation failed: " + e.getMessage(), new StringBuilder(), probe.getProbeType(),
                    ClientUtils.getSessionId(), "127.0.0.1", null, probe.getRequestId()));
        }
    }


    /**
     * Decrypts the password, runs one schema request, and returns curl's output. When curl reports
     * failure, it throws an IOException that names the exit code, so run sends a failure response.
     */
    private String validateInfoBlox(JSONObject jsonAllConfig) throws Exception {
        String result = "";
        try{
            String baseUrl = "https://"+jsonAllConfig.get("ipaddress");
            String decryptedPassword = EncryptionUtils.decryptAES(jsonAllConfig.get("password").toString());
            List<String> curlCommand = createCurlGetCommandForInfoBloxAPI(baseUrl, jsonAllConfig.get("username").toString(), decryptedPassword);
            CommandResult curlCommandResult = ExternalCommandRunnerAgent.runCommandAndGetOutput(curlCommand, null, null, 2000L,
                    0L, false);
            result = curlCommandResult.getOutput();
            // The output is captured before this check, but when the check fails it is dropped,
            // because the exception replaces the return value.
            if (!curlCommandResult.getResult()) {
                throw new IOException("curl ended with exit code " + curlCommandResult.getExitCode());
            }

        }
       catch (Exception e) {
          logger.logError(CLASSNAME, "Unexpected parse exception: " + e.getMessage());
          // Rethrown after logging so the caller's catch block still runs.
          throw e;
        }
       return result;

    }


    /**
     * Builds the curl argument list for GET baseUrl + "/wapi/v2.5/?_schema" with basic auth.
     * Unlike the network fetches, it logs nothing.
     */
    private static List<String> createCurlGetCommandForInfoBloxAPI(String baseUrl, String userName, String password) {
        String curlLocation =  ClientHome.getDCTHome() + File.separator + "tools" +
                File.separator + "curl" + File.separator + "curl.exe";
        return List.of(curlLocation, "--tlsv1", "--insecure", "--user", userName + ":" + password, baseUrl+"/wapi/v2.5"+"/?_schema");
    }
}
