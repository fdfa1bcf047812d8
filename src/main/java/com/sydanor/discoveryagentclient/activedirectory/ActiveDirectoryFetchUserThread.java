/*
 * Runs one Active Directory user import on its own thread from a JSON probe message. run parses
 * the message into a SetADConfig and gets bind credentials either from a stored credential
 * (credentialFrom "application") or from the message itself ("em"). It then authenticates and
 * either passes an ADUserRequest to ActiveDirectoryUtils.getADUsers or reports the failure through
 * ClientUtils.sendADFinishAcknowledgement. The import mode and start point come from whichever
 * timestamp key the ADConfig object holds. Any exception ends the thread after logging, and no
 * acknowledgement is sent in that case.
 */
package com.sydanor.discoveryagentclient.activedirectory;

import com.sydanor.discoveryagentclient.ClientLogger;
import com.sydanor.discoveryagentclient.ClientUtils;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class ActiveDirectoryFetchUserThread extends Thread {

    private static final String CLASSNAME = "ActiveDirectoryFetchUserThread";

    private static final ClientLogger logger = ClientLogger.getLogger();

    /**
     * These are keys looked up in the ADConfig object to choose an incremental import.
     * LDAPFetchUserThread also reads the first two.
     */
    public final static String CREATE_TIME_STAMP = "createTimeStamp";
    public final static String MODIFY_TIME_STAMP = "modifyTimeStamp";
    public final static String MODIFY_ONLY_TIME_STAMP = "modifyOnlyTimeStamp";
    /**
     * Raw probe JSON. It is parsed only inside run, so malformed input shows up as an exception
     * caught there rather than in the constructor.
     */
    final String probeInfo;

    public ActiveDirectoryFetchUserThread(String probeInfo) {
        this.probeInfo = probeInfo;
    }

    @Override
    public void run() {
        try {

            // Parsing happens inside the try block, so a missing key (org.json get throws
            // JSONException) is logged by the generic catch.
            SetADConfig setImportConfig = getSetADConfig();

            FetchBindDNAndPass bindDNAndPass = getFetchBindDNAndPass(setImportConfig);
            String bindDN = bindDNAndPass.bindDN();
            String bindPassword = bindDNAndPass.bindPassword();

            // Both values stay null when credentialFrom is neither "application" nor "em", or when
            // no stored credential exists; that case takes the else branch below.
            if (bindDN != null && bindPassword != null) {


                ADConfig configuration = getAdConfig(setImportConfig.host(), setImportConfig.domain(), setImportConfig.baseDN(), bindDN, bindPassword, setImportConfig.authenticationMethod(), setImportConfig.searchAttribute());

                // getProperErrorMsg maps the raw status to the string "true" on success; any other
                // value is sent back as the failure cause.
                String stat = ActiveDirectoryUtils.authenticateConnection(configuration);
                String errStatus = ActiveDirectoryUtils.getProperErrorMsg(stat);
                logger.logInfo(CLASSNAME, "AD authentication status : " + stat);

                // This request is built first with defaults only to choose the import type and
                // since value. The next line rebuilds it with the full constructor and carries
                // those two values over.
                ADUserRequest request = getAdUserRequest(setImportConfig);
                logger.logInfo(CLASSNAME, "AD Import -> Type : " + request.getTypeOfImport() + ", Since : " + request.getSince());
                request = new ADUserRequest(configuration, setImportConfig.adMapJson(), setImportConfig.adConfigId(), setImportConfig.loggedUserId(), request.getTypeOfImport(), request.getSince(), setImportConfig.scheduleId(), setImportConfig.isActive(), setImportConfig.reflectAccountStatus(), setImportConfig.mailPermission());


                // On failure the rebuilt request is dropped, and the server is told the import
                // finished, with the error text as the reason.
                if (errStatus.equalsIgnoreCase("true")) {
                    ActiveDirectoryUtils.getADUsers(request);
                } else {
                    ClientUtils.sendADFinishAcknowledgement(setImportConfig.clientSessionId(), setImportConfig.adConfigId(), setImportConfig.loggedUserId(), setImportConfig.scheduleId(), errStatus);

                    logger.logInfo(CLASSNAME, "Couldn't authenticate to AD, with conf : " + configuration.getName() + ", Cause : " + errStatus);
                }
            } else {
                String description = "Credential could not found, please test AD configuration from AD Configuration page.";
                ClientUtils.sendADFinishAcknowledgement(setImportConfig.clientSessionId(), setImportConfig.adConfigId(), setImportConfig.loggedUserId(), setImportConfig.scheduleId(), description);
            }

        } catch (InterruptedException e) {
            logger.logErrorPrintStackTrace("An error occurred while processing", e);
            // Throwing InterruptedException clears the thread's interrupt flag, so it is set again
            // here to keep the interruption visible.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            logger.logErrorPrintStackTrace("An error occurred while processing", e);
            logger.logInfo(CLASSNAME, "Error : " + e.getMessage() + " , Cause : " + e.getCause());
        }//end catch
    }

    /**
     * Starts from a full import since 0, then checks createTimeStamp, modifyTimeStamp and
     * modifyOnlyTimeStamp in that order; the first key present sets both the type and since. For
     * example, a config holding modifyTimeStamp 5000 and modifyOnlyTimeStamp 7000 yields
     * TYPE_OF_IMPORT_EDIT since 5000. If none of the keys is present, the defaults stand.
     */
    @NotNull
    private static ADUserRequest getAdUserRequest(SetADConfig setImportConfig) {
        ADUserRequest request = new ADUserRequest();
        request.setTypeOfImport(ActiveDirectoryUtils.TYPE_OF_IMPORT_ALL);
        request.setSince(0L);
        if (setImportConfig.jsonADConfig().has(CREATE_TIME_STAMP) || setImportConfig.jsonADConfig().has(MODIFY_TIME_STAMP) || setImportConfig.jsonADConfig().has(MODIFY_ONLY_TIME_STAMP)) {
            if (setImportConfig.jsonADConfig().has(CREATE_TIME_STAMP)) {
                request.setTypeOfImport(ActiveDirectoryUtils.TYPE_OF_IMPORT_NEW);
                request.setSince((Long) setImportConfig.jsonADConfig().get(CREATE_TIME_STAMP));
            } else if (setImportConfig.jsonADConfig().has(MODIFY_TIME_STAMP)) {
                request.setTypeOfImport(ActiveDirectoryUtils.TYPE_OF_IMPORT_EDIT);
                request.setSince((Long) setImportConfig.jsonADConfig().get(MODIFY_TIME_STAMP));
            } else if (setImportConfig.jsonADConfig().has(MODIFY_ONLY_TIME_STAMP)) {
                request.setTypeOfImport(ActiveDirectoryUtils.TYPE_OF_IMPORT_EDIT_ONLY);
                request.setSince((Long) setImportConfig.jsonADConfig().get(MODIFY_ONLY_TIME_STAMP));
            }
        }
        return request;
    }


    /**
     * Returns the bind DN and password as a pair, comparing type case-insensitively. For
     * "application" it looks up the stored credential by adConfigId narrowed to int, and a null
     * lookup leaves both values null. For "em" it reads both from the ADConfig object, where a
     * missing key throws. Any other type, or null, returns two nulls.
     */
    @NotNull
    private static FetchBindDNAndPass getFetchBindDNAndPass(SetADConfig setImportConfig) throws Exception {
        String bindDN = null;
        String bindPassword = null;
        if (setImportConfig.type() != null && setImportConfig.type().equalsIgnoreCase("application")) {
            String credentialJsonStr = ActiveDirectoryUtils.getADCredentialById(setImportConfig.adConfigId().intValue());
            if (credentialJsonStr != null) {
                JSONObject credentialJson = new JSONObject(credentialJsonStr);
                bindDN = (String) credentialJson.get("bindDN");
                bindPassword = (String) credentialJson.get("bindPassword");
            }
        } else if (setImportConfig.type() != null && setImportConfig.type().equalsIgnoreCase("em")) {
            bindDN = (String) setImportConfig.jsonADConfig().get("bindDN");
            bindPassword = (String) setImportConfig.jsonADConfig().get("bindPassword");
        }
        return new FetchBindDNAndPass(bindDN, bindPassword);
    }

    /**
     * Carries the two credential values out of getFetchBindDNAndPass; either may be null.
     */
    private record FetchBindDNAndPass(String bindDN, String bindPassword) {
    }

    /**
     * Unwraps probeInfo as parameters, then extraParameters, then ADConfig and Properties.
     * extraParameters is passed through toString and parsed again, so it can arrive as a JSON
     * string or as an object. isActive, reflectAccountStatus and mailPermission sit beside
     * ADConfig rather than inside it. Any missing key throws JSONException to the caller.
     */
    @NotNull
    private SetADConfig getSetADConfig() {
        /* Common Parameters */
        String clientSessionId = ClientUtils.getSessionId();

        JSONObject params = new JSONObject(probeInfo);
        JSONObject parameters = (JSONObject) params.get("parameters");
        JSONObject jsonAllConfig = new JSONObject(parameters.get("extraParameters").toString());
        JSONObject jsonADConfig = (JSONObject) jsonAllConfig.get("ADConfig");
        JSONObject adMapJson = (JSONObject) jsonAllConfig.get("Properties");

        /* Is Active */
        String isActive = (String) jsonAllConfig.get("isActive");
        /* Is Reflect Account Status */
        String reflectAccountStatus = (String) jsonAllConfig.get("reflectAccountStatus");
        /* mail Permission */
        String mailPermission = (String) jsonAllConfig.get("mailPermission");

        logger.logDebug(CLASSNAME, "reflectAccountStatus ---> " + reflectAccountStatus);
        logger.logDebug(CLASSNAME, "mailPermission ---> " + mailPermission);

        /* Configuration Parameter */
        Long adConfigId = jsonADConfig.getLong("id");
        String host = jsonADConfig.get("host").toString();
        String domain = jsonADConfig.get("domain").toString();
        String baseDN = jsonADConfig.get("baseDN").toString();
        String authenticationMethod = jsonADConfig.get("authenticationMethod").toString();
        String searchAttribute = jsonADConfig.get("searchAttribute").toString();

        String loggedUserId = jsonADConfig.get("loggedUserId").toString();
        String scheduleId = jsonADConfig.get("scheduleId").toString();
        // credentialFrom must be present, and its value selects the credential source in
        // getFetchBindDNAndPass.
        String type = (String) jsonADConfig.get("credentialFrom");
        return new SetADConfig(clientSessionId, jsonADConfig, adMapJson, isActive, reflectAccountStatus, mailPermission, adConfigId, host, domain, baseDN, authenticationMethod, searchAttribute, loggedUserId, scheduleId, type);
    }


    /**
     * Holds everything parsed from the probe. jsonADConfig is kept whole because getAdUserRequest
     * and the "em" credential path read more keys from it.
     */
    private record SetADConfig(String clientSessionId, JSONObject jsonADConfig,
                               JSONObject adMapJson, String isActive, String reflectAccountStatus, String mailPermission,
                               Long adConfigId, String host, String domain, String baseDN,
                               String authenticationMethod, String searchAttribute, String loggedUserId,
                               String scheduleId, String type) {
    }

    /**
     * Copies the connection settings and the resolved credentials into a new ADConfig. run uses
     * that object both to authenticate and to build the import request.
     */
    @NotNull
    private static ADConfig getAdConfig(String host, String domain, String baseDN, String bindDN, String bindPassword, String authenticationMethod, String searchAttribute) {
        ADConfig configuration = new ADConfig();
        configuration.setHost(host);
        configuration.setDomain(domain);
        configuration.setBaseDn(baseDN);
        configuration.setBindDn(bindDN);
        configuration.setBindPassword(bindPassword);
        configuration.setAuthenticationMethod(authenticationMethod);
        configuration.setSearchAttribute(searchAttribute);
        return configuration;
    }
}
