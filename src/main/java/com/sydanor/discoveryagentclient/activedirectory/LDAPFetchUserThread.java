/*
 * Runs one LDAP user import on a worker thread from a JSON probe message. run unwraps the
 * LDAPConfig and Properties objects, gets bind credentials from a stored credential or from the
 * message, and authenticates. On success it passes the settings and the import window to
 * LDAPUtils.getLDAPUsers. On failed authentication or missing credentials it sends
 * ClientUtils.sendLDAPFinishAcknowledgement with the reason. Exceptions are only logged, so a
 * malformed message ends the thread without an acknowledgement.
 */
package com.sydanor.discoveryagentclient.activedirectory;

import com.sydanor.discoveryagentclient.ClientLogger;
import com.sydanor.discoveryagentclient.ClientUtils;

import org.json.JSONObject;

public class LDAPFetchUserThread extends Thread{

    private static final String CLASSNAME = "LDAPFetchUserThread";
    private static final ClientLogger logger = ClientLogger.getLogger();
    /**
     * Raw probe JSON, parsed only inside run.
     */
    final String probeInfo;
    public LDAPFetchUserThread(String probeInfo){
        this.probeInfo = probeInfo;
    }

    @Override
    public void run() {
        try {

            /* Common Parameters */
            String clientSessionId = ClientUtils.getSessionId();

            JSONObject params = new JSONObject(probeInfo);
            JSONObject parameters = (JSONObject) params.get("parameters");
            // extraParameters is passed through toString and parsed again, so it can arrive as a
            // JSON string or as an object.
            JSONObject jsonAllConfig = new JSONObject(parameters.get("extraParameters").toString());
            JSONObject jsonLDAPConfig = (JSONObject) jsonAllConfig.get("LDAPConfig");
            JSONObject ldapMapJson = (JSONObject) jsonAllConfig.get("Properties");


            /* Configuration Parameter */
            Long ldapConfigId = jsonLDAPConfig.getLong("id");
            String host = jsonLDAPConfig.get("host").toString();
            String baseDN = jsonLDAPConfig.get("baseDN").toString();
            String authenticationMethod = jsonLDAPConfig.get("authenticationMethod").toString();
            String searchAttribute = jsonLDAPConfig.get("searchAttribute").toString();

            String loggedUserId = jsonLDAPConfig.get("loggedUserId").toString();
            String scheduleId = jsonLDAPConfig.get("scheduleId").toString();
            String type = (String) jsonLDAPConfig.get("credentialFrom");
            String isActive = "";

            // isActive stays "" unless the key exists and is neither "null" nor empty. A JSON null
            // prints as "null", so null and absent values both end up as "".
            if (jsonLDAPConfig.has("isActive") && !jsonLDAPConfig.get("isActive").toString().equalsIgnoreCase("null") && !jsonLDAPConfig.get("isActive").toString().equalsIgnoreCase("")) {
                isActive = (String) jsonLDAPConfig.get("isActive");
            }

            String bindDN = null;
            String bindPassword = null;
            // Same credential rules as the Active Directory import: "application" reads the stored
            // credential for the config id, "em" reads bindDN and bindPassword from the message,
            // and anything else leaves both null.
            if (type != null && type.equalsIgnoreCase("application")) {
                String credentialJsonStr = LDAPUtils.getLDAPCredentialById(ldapConfigId.intValue());
                if (credentialJsonStr != null) {
                    JSONObject credentialJson = new JSONObject(credentialJsonStr);
                    bindDN = (String) credentialJson.get("bindDN");
                    bindPassword = (String) credentialJson.get("bindPassword");
                }
            } else if (type != null && type.equalsIgnoreCase("em")) {
                bindDN = (String) jsonLDAPConfig.get("bindDN");
                bindPassword = (String) jsonLDAPConfig.get("bindPassword");
            }

            if (bindDN != null && bindPassword != null) {


                LDAPConfig configuration = new LDAPConfig();

                configuration.setHost(host);
                configuration.setBaseDn(baseDN);
                configuration.setBindDn(bindDN);
                configuration.setBindPassword(bindPassword);
                configuration.setAuthenticationMethod(authenticationMethod);
                configuration.setSearchAttribute(searchAttribute);

                String stat = LDAPUtils.authenticateConnection(configuration);
                // The raw status goes through ActiveDirectoryUtils.getProperErrorMsg; "true" means
                // authenticated, and any other value is sent back as the cause.
                String errStatus = ActiveDirectoryUtils.getProperErrorMsg(stat);
                logger.logInfo(CLASSNAME, "LDAP authentication status : " + stat);

                // Only createTimeStamp and modifyTimeStamp are checked, with create taking
                // precedence. For example, a config holding create 1000 and modify 2000 imports
                // new entries since 1000; with neither key present, it runs a full import since 0.
                int typeOfImport = LDAPUtils.TYPE_OF_IMPORT_ALL;
                long since = 0;
                if (jsonLDAPConfig.has(ActiveDirectoryFetchUserThread.CREATE_TIME_STAMP) || jsonLDAPConfig.has(ActiveDirectoryFetchUserThread.MODIFY_TIME_STAMP)) {
                    typeOfImport = jsonLDAPConfig.has(ActiveDirectoryFetchUserThread.CREATE_TIME_STAMP) ? LDAPUtils.TYPE_OF_IMPORT_NEW : LDAPUtils.TYPE_OF_IMPORT_EDIT;
                    since = jsonLDAPConfig.has(ActiveDirectoryFetchUserThread.CREATE_TIME_STAMP) ? jsonLDAPConfig.getLong(ActiveDirectoryFetchUserThread.CREATE_TIME_STAMP) : jsonLDAPConfig.getLong(ActiveDirectoryFetchUserThread.MODIFY_TIME_STAMP);
                }
                logger.logInfo(CLASSNAME, "LDAP Import -> Type : " + typeOfImport + ", Since : " + since);

                // The import window is computed and logged whether or not authentication
                // succeeded; only this check decides between importing and acknowledging the
                // failure.
                if (errStatus.equalsIgnoreCase("true")) {
                    LDAPUtils.getLDAPUsers(configuration, ldapMapJson, ldapConfigId, loggedUserId, typeOfImport, since, scheduleId, isActive);
                }
                else {
                    ClientUtils.sendLDAPFinishAcknowledgement(clientSessionId, ldapConfigId, loggedUserId, scheduleId, errStatus);
                    logger.logInfo(CLASSNAME, "Couldn't authenticate to LDAP, with conf : " + configuration.getName() + ", Cause : " + errStatus);
                }
            } else {
                String description = "Credential could not found, please test LDAP configuration from LDAP Configuration page.";
                ClientUtils.sendLDAPFinishAcknowledgement(clientSessionId, ldapConfigId, loggedUserId, scheduleId, description);
            }
        } catch (Exception e) {
            logger.logErrorPrintStackTrace("An error occurred while processing", e);
            logger.logInfo(CLASSNAME, "Error : " + e.getMessage() + " , Cause : " + e.getCause());
        }// end catch
    }
}
