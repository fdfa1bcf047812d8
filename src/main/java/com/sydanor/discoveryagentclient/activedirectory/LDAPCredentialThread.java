/*
 * Handles two LDAP probe actions on a worker thread, chosen by the action string compared
 * case-insensitively. SAVE_LDAP_CREDENTIAL encrypts a user name and password with
 * EncryptionUtils.encryptAES and stores them in LDAP.json under the client home, keyed by LDAP
 * config id. AUTHENTICATE_LDAP_CONNECTION resolves bind credentials and tests them through
 * LDAPUtils. Each branch ends by sending its ProbeResponse, success or error, with
 * ClientUtils.sendProbeResponseToServer. Any other action does nothing and sends no response.
 */
package com.sydanor.discoveryagentclient.activedirectory;

import com.sydanor.discoveryagentclient.ClientConstants;
import com.sydanor.discoveryagentclient.ClientHome;
import com.sydanor.discoveryagentclient.ClientLogger;
import com.sydanor.discoveryagentclient.ClientUtils;
import com.sydanor.discoveryagentclient.CryptoFacade.EncryptionUtils;
import com.sydanor.discoveryagentclient.probes.Probe;
import com.sydanor.discoveryagentclient.probes.ProbeResponse;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import org.json.JSONObject;

public class LDAPCredentialThread extends Thread {

    private static final String CLASSNAME = "LDAPCredentialThread";
    private static final ClientLogger logger = ClientLogger.getLogger();

    /**
     * Raw probe JSON; the save branch parses it again directly, and both branches deserialize it
     * into a Probe.
     */
    final String probeInfo;
    /**
     * Selects the branch in run; any value other than the two handled actions is ignored.
     */
    final String action;

    public LDAPCredentialThread(String probeInfo, String action) {
        this.probeInfo = probeInfo;
        this.action = action;
    }

    /**
     * Resolves both the client home and the given file to canonical paths, which removes ".."
     * segments and follows links, then requires the file's path to start with the home path. For
     * example, with home /opt/dct, the file /opt/dct/../etc/x resolves to /opt/etc/x and throws
     * SecurityException. An IOException from either step is rethrown as an unchecked
     * RuntimeException.
     */
    public static void checkPathTraversal(File f) {
        File baseDir;
        try {
            baseDir = new File(ClientHome.getDCTHome()).getCanonicalFile();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        File targetFile;
        try {
            targetFile = f.getCanonicalFile();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (!targetFile.getPath().startsWith(baseDir.getPath())) {
            throw new SecurityException("Unauthorized file access attempt. File must be within the designated directory.");
        }
    }

    @Override
    public void run() {

        if (action.equalsIgnoreCase("SAVE_LDAP_CREDENTIAL")) {
            // Deserialized before the try block; its ids are copied into whichever response is
            // built, including the error response in the catch.
            Probe probe = (Probe) ClientUtils.deserializeJsonToObject(probeInfo, Probe.class);
            // The save branch only touches local storage, so its response always reports the
            // loopback host.
            String host = "127.0.0.1";
            ProbeResponse probeResponse = null;
            try {
                JSONObject params = new JSONObject(probeInfo);
                JSONObject parameters = (JSONObject) params.get("parameters");
                JSONObject credentialJson = new JSONObject(parameters.get("extraParameters").toString());
                String userName = (String) credentialJson.get("userName");
                String password = (String) credentialJson.get("password");
                Long ldapConfigIdLong = credentialJson.getLong("ldapConfigId");
                int ldapConfigId = ldapConfigIdLong.intValue();

                // Only the encrypted forms are written to disk.
                userName = EncryptionUtils.encryptAES(userName);
                password = EncryptionUtils.encryptAES(password);

                File file = new File(ClientHome.getDCTHome() + File.separator + "LDAP.json");
                // The check runs before the lock is taken and before the file can be created, so
                // nothing is created outside the client home.
                checkPathTraversal(file);
                synchronized (LDAPCredentialThread.class) { // one save at a time reads and rewrites LDAP.json

                // A newly created file is empty, so the read below returns empty content and a new
                // JSON object is started.
                if (!file.exists()) {
                    file.createNewFile();
                }
                String content = ClientUtils.readFile(file.getAbsolutePath());
                JSONObject LDAPJson;
                // requireNonNull turns a null read into a NullPointerException, which the catch
                // reports as an error response.
                if (Objects.requireNonNull(content).isEmpty()) {
                    LDAPJson = new JSONObject();
                } else {
                    LDAPJson = new JSONObject(content);
                }

                JSONObject credJson = new JSONObject();
                credJson.put("userName", userName);
                credJson.put("password", password);
                // The config id is the key, so saving the same id again replaces its entry and
                // leaves the others. For example, a file holding key "3" plus a save for id 5 ends
                // with keys "3" and "5".
                LDAPJson.put(String.valueOf(ldapConfigId), credJson);

                String status = ClientUtils.writeTextToFile(LDAPJson.toString(), file.getAbsolutePath());
                // A non-null status from writeTextToFile counts as success.
                if (status != null) {
                    String response = "LDAP Credential added successfully";
                    probeResponse = new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), true, ClientConstants.ProbeErrorCodes.SUCCESS, "LDAP Credential added successfully", new StringBuilder(response), probe.getProbeType(), ClientUtils.getSessionId(), host, null, probe.getRequestId());
                } else {
                    String response = "Error while writing LDAP credential to LDAP.json";
                    probeResponse = new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ClientConstants.ProbeErrorCodes.ERROR_EXECUTING_PROBE, "Error while writing LDAP credential to LDAP.json", new StringBuilder(response), probe.getProbeType(), ClientUtils.getSessionId(), host, null, probe.getRequestId());
                }
                }
            } catch (Exception e) {
                logger.logErrorPrintStackTrace("An error occurred while processing", e);
                logger.logDebug(CLASSNAME, "Error : " + e.getMessage() + ", Cause : " + e.getCause());
                String response = "Error : " + e.getMessage() + ", Cause : " + e.getCause();
                probeResponse = new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ClientConstants.ProbeErrorCodes.ERROR_EXECUTING_PROBE, "Error : " + e.getMessage() + ", Cause : " + e.getCause(), new StringBuilder(response), probe.getProbeType(), ClientUtils.getSessionId(), host, null, probe.getRequestId());
            }
            // Sent outside the try block, so the server gets a reply whether the save succeeded or
            // failed.
            ClientUtils.sendProbeResponseToServer(ClientUtils.getSessionId(), probeResponse);
        } else if (action.equalsIgnoreCase("AUTHENTICATE_LDAP_CONNECTION")) {

            Probe probe = (Probe) ClientUtils.deserializeJsonToObject(probeInfo, Probe.class);
            // Starts empty and is set from the config, so an exception before that assignment
            // reports an empty host.
            String host = "";
            ProbeResponse probeResponse = null;
            try {
                // Here extraParameters is read from the deserialized Probe's parameter map, not by
                // parsing probeInfo again as the save branch does.
                JSONObject LDAPJson = new JSONObject(probe.getParameters().get("extraParameters"));
                // id is optional in the message, but the "application" path needs it:
                // requireNonNull throws, and the catch reports INVALID_CREDENTIAL.
                Long LDAPConfigId = LDAPJson.has("id") ? LDAPJson.getLong("id") : null;
                host = (String) LDAPJson.get("host");
                String baseDN = (String) LDAPJson.get("baseDN");
                String authenticationMethod = (String) LDAPJson.get("authenticationMethod");
                String type = LDAPJson.has("credentialFrom") ? (String) LDAPJson.get("credentialFrom") : null;
                String bindDN = null;
                String bindPassword = null;
                if (type != null && type.equalsIgnoreCase("application")) {
                    // A null lookup leaves both values null, which leads to the "Credential could
                    // not found" response below.
                    String credentialJsonStr = LDAPUtils.getLDAPCredentialById(Objects.requireNonNull(LDAPConfigId).intValue());
                    if (credentialJsonStr != null) {
                        JSONObject credentialJson = new JSONObject(credentialJsonStr);
                        bindDN = (String) credentialJson.get("bindDN");
                        bindPassword = (String) credentialJson.get("bindPassword");
                    }
                } else if (type != null && type.equalsIgnoreCase("em")) {
                    bindDN = (String) LDAPJson.get("bindDN");
                    bindPassword = (String) LDAPJson.get("bindPassword");
                }

                // The checks run in order: missing credentials, then an empty bind DN, then an
                // empty password. Each failure returns INVALID_CREDENTIAL with its own text, and
                // only a pair with both values non-empty reaches authenticateConnection.
                if (bindDN != null && bindPassword != null) {
                    if (!bindDN.isEmpty()) {
                        if (!bindPassword.isEmpty()) {
                            LDAPConfig configuration = new LDAPConfig();

                            configuration.setHost(host);
                            configuration.setBaseDn(baseDN);
                            configuration.setBindDn(bindDN);
                            configuration.setBindPassword(bindPassword);
                            configuration.setAuthenticationMethod(authenticationMethod);

                            String stat = LDAPUtils.authenticateConnection(configuration);
                            // A status of "true" counts as success, and the raw stat is sent back
                            // as the body; any other value is itself the error text returned.
                            String errStatus = LDAPUtils.getProperErrorMsg(stat);

                            if (errStatus.equalsIgnoreCase("true")) {
                                logger.logInfo(CLASSNAME, "LDAP Authentication status : " + stat);
                                probeResponse = new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), true, ClientConstants.ProbeErrorCodes.SUCCESS, "LDAP connection authenticated successfully", new StringBuilder(stat), probe.getProbeType(), ClientUtils.getSessionId(), host, null, probe.getRequestId());
                            } else {
                                probeResponse = new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ClientConstants.ProbeErrorCodes.INVALID_CREDENTIAL, "Error while authenticating LDAP", new StringBuilder(errStatus), probe.getProbeType(), ClientUtils.getSessionId(), host, null, probe.getRequestId());
                            }
                        } else {
                            probeResponse = new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ClientConstants.ProbeErrorCodes.INVALID_CREDENTIAL, "Error while authenticating LDAP", new StringBuilder("Bind Password required"), probe.getProbeType(), ClientUtils.getSessionId(), host, null, probe.getRequestId());
                        }
                    } else {
                        probeResponse = new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ClientConstants.ProbeErrorCodes.INVALID_CREDENTIAL, "Error while authenticating LDAP", new StringBuilder("Bind DN required"), probe.getProbeType(), ClientUtils.getSessionId(), host, null, probe.getRequestId());
                    }
                } else {
                    String description = "Credential could not found";
                    probeResponse = new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ClientConstants.ProbeErrorCodes.INVALID_CREDENTIAL, "Error while authenticating LDAP", new StringBuilder(description), probe.getProbeType(), ClientUtils.getSessionId(), host, null, probe.getRequestId());
                }
            } catch (Exception e) {
                // Unlike the save branch, which reports exceptions as ERROR_EXECUTING_PROBE, this
                // branch reports them as INVALID_CREDENTIAL.
                logger.logErrorPrintStackTrace("An error occurred while processing", e);
                probeResponse = new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ClientConstants.ProbeErrorCodes.INVALID_CREDENTIAL, "Error : " + e.getMessage() + " , Cause : " + e.getCause(), new StringBuilder("Error : " + e.getMessage() + " , Cause : " + e.getCause()), probe.getProbeType(), ClientUtils.getSessionId(), host, null, probe.getRequestId());
                logger.logInfo(CLASSNAME, "Error : " + e.getMessage() + " , Cause : " + e.getCause());
            }
            ClientUtils.sendProbeResponseToServer(ClientUtils.getSessionId(), probeResponse);
        }
    }
}
