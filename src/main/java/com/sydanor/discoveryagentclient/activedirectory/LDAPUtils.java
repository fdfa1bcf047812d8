/*
 * Connects to an LDAP directory through JNDI to check bind settings, turn LDAP error text into
 * short messages, read stored encrypted bind credentials, and import user entries.
 * authenticateConnection binds and runs a one-entry search, and returns either "true" or a
 * "Message : ..., Cause : ..." string that getProperErrorMsg can map to a readable message.
 * getLDAPUsers first loads every group into a token-to-name map, then runs a paged user search.
 * Each page is turned into a JSON array, sent out through ClientUtils, and the method waits on a
 * per-request queue for a reply before asking for the next page. Both directory methods release
 * their context through closeContext in a finally block.
 */
package com.sydanor.discoveryagentclient.activedirectory;

import com.sydanor.discoveryagentclient.Client;
import com.sydanor.discoveryagentclient.ClientHome;
import com.sydanor.discoveryagentclient.ClientLogger;
import com.sydanor.discoveryagentclient.ClientUtils;
import com.sydanor.discoveryagentclient.CryptoFacade.EncryptionUtils;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.json.JSONArray;
import org.json.JSONObject;

public class LDAPUtils {
    private static final String CLASSNAME = "LDAPUtils";
    /**
     * Exact decimal strings of userAccountControl that mark an account DISABLED; a value like
     * "0514" would not match here and falls to the bit test in getLDAPUsers.
     */
    private static final Set<String> USER_ACCOUNT_CONTROLS = Set.of("2", "514", "546", "66050",
            "66082", "262658", "262690", "328194", "328226");
    private static final ClientLogger logger= ClientLogger.getLogger();
    /**
     * Codes for the typeOfImport argument of getLDAPUsers; any value other than EDIT or NEW gets
     * the unfiltered all-users search.
     */
    public static final int TYPE_OF_IMPORT_ALL = 0;
    public static final int TYPE_OF_IMPORT_EDIT = 1;
    public static final int TYPE_OF_IMPORT_NEW = 2;
    /**
     * Log text shared by every catch block in this class.
     */
    public static final String AN_ERROR_OCCURRED_WHILE_PROCESSING = "An error occurred while processing";

    /**
     * authenticateConnection function authenticates user credentials
     * @param config
     * @return The error text as string of format "Message : "+e.getMessage()+", Cause : "+e.getCause()
     * If the authentication is successful, it returns string true
     */
    public static String authenticateConnection(LDAPConfig config) {
        Hashtable env;
        try {
            env = new Hashtable();
            // The same environment keys are built in getLDAPUsers; config values go in as given,
            // so a null host or credential fails when the context is created.
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.PROVIDER_URL, config.getHost());
            env.put(Context.SECURITY_AUTHENTICATION, config.getAuthenticationMethod());
            env.put(Context.SECURITY_PRINCIPAL, config.getBindDn());
            env.put(Context.SECURITY_CREDENTIALS, config.getBindPassword());
        } catch (Exception e1) {
            logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e1);
            return "Message : " + e1.getMessage() + ", Cause : " + e1.getCause();
        }
        DirContext ctx;
        try {
            // The bind happens while the context is built, so unreachable hosts and rejected
            // credentials come back from here with the same message format as search errors.
            ctx = new InitialDirContext(env);
        } catch (Exception e) {
            logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
            return "Message : " + e.getMessage() + ", Cause : " + e.getCause();
        }
        NamingEnumeration<SearchResult> results = null;
        String ldapSearchBase = config.getBaseDn();
        String searchFilter = "(&(objectCategory=person)(objectClass=user))";

        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        // One entry is enough, because the search is only meant to prove the bind and the base DN
        // are accepted.
        searchControls.setCountLimit(1);

        try {
            results = ctx.search(ldapSearchBase, searchFilter, searchControls);
            // The enumeration is closed without being read; reaching this line without a
            // NamingException is what counts as success.
            results.close();
            return "true";
        } catch (NamingException e) {
            logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
            return "Message : " + e.getMessage() + ", Cause : " + e.getCause();
        } finally {
            // Runs on both the success and the search-error path; the earlier returns happen
            // before a context exists.
            closeContext(ctx);
        }
    }

    /**
     * closeContext function closes a directory context; its connection closes once the searches made on it are
     * read to the end or closed
     * @param ctx
     */
    static void closeContext(Context ctx) {
        // Accepts null so callers can call it from finally even when context creation failed.
        if (ctx == null)
            return;
        try {
            // Close errors are logged and swallowed so they never replace the caller's own result
            // or exception.
            ctx.close();
        } catch (NamingException e) {
            logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
        }
    }
    public static String getLDAPCredentialById(int id) throws Exception {
        String credentialJsonStr = null;
        //read credential file
        String content = ClientUtils.readFile(ClientHome.getDCTHome()+File.separator+"LDAP.json");
        // A null file read throws NullPointerException to the caller; an empty file gives a null
        // result.
        if(!Objects.requireNonNull(content).isEmpty()) {
            JSONObject LDAPCJson = new JSONObject(content);
            // Entries are keyed by the id written as a decimal string, e.g. id 7 reads key "7";
            // optJSONObject gives null when the key is missing or not an object.
            JSONObject credentialEncryptJson = LDAPCJson.optJSONObject(String.valueOf(id));
            if(credentialEncryptJson!=null&&!credentialEncryptJson.isEmpty()){
                // get plus the String cast throws if either key is missing or holds a non-string,
                // and the exception goes to the caller.
                String bindDN= (String)credentialEncryptJson.get("userName");
                String bindPassword= (String)credentialEncryptJson.get("password");
                 //decrypt username and pwd
                bindDN= EncryptionUtils.decryptAES(bindDN);
                bindPassword= EncryptionUtils.decryptAES(bindPassword);
                JSONObject credentialJson = new JSONObject();
                credentialJson.put("bindDN",bindDN);
                credentialJson.put("bindPassword",bindPassword);
                // The result holds the decrypted values under "bindDN" and "bindPassword"; null
                // means the file was empty or had no usable entry for this id.
                credentialJsonStr = credentialJson.toString();
            }
        }
        return credentialJsonStr;
    }

    /**
     * getProperErrorMsg function handles the exception and error are shown properly
     * @param authOutput
     * @return string
     */
    public static String getProperErrorMsg(String authOutput) {
        String result = null;
        // Network errors are tested before LDAP codes, because their text carries no "LDAP: error
        // code" part.
        if (authOutput.contains("java.net.ConnectException")) {
            result = "Host could not be connected, check host and connectivity";
        } else if (authOutput.contains("java.net.UnknownHostException")) {
            result = "Host could not be found, check host";
        } else {
            // Example: "Message : [LDAP: error code 32 - No Such Object]" splits into two parts;
            // the second, trimmed, begins "32 - No Such Object".
            String[] temp = authOutput.split("LDAP: error code ");
            if (temp.length > 1) {
                String errorLine = temp[1].trim();
                // The code is the text before the first "-", trimmed, so the example above yields
                // "32" and the result "Base dn not found".
                String errorCode = errorLine.substring(0, errorLine.indexOf("-")).trim();
                switch (errorCode) {
                    case "1":
                        // Code 1 covers several failures, so the full text is searched to tell a
                        // missing bind password from a base DN error.
                        if (authOutput.contains("In order to perform this operation a successful bind must be completed on the connection"))
                            result = "Bind Password required";
                        else if (authOutput.contains("DIR_ERROR"))
                            result = "Error in base dn";
                        else
                            result = "Ldap error occured, Code : " + errorCode + " , Description : " + LDAPErrorCodes.getCodeMap(errorCode);
                        break;
                    case "34":
                        result = "Syntax error in base dn";
                        break;
                    case "32":
                        result = "Base dn not found";
                        break;
                    case "49":
                        result = "Wrong credential";
                        break;
                    default:
                        result = "Ldap error occured, Code : " + errorCode + " , Description : " + LDAPErrorCodes.getCodeMap(errorCode);
                        break;
                }
            }
        }
        // Text with no known pattern, or no LDAP code, is returned unchanged.
        if (result == null)
            result = authOutput;
        return result;
    }

    /**
     * getLDAPUsers function fetch ldap users and send to the em
     * @param configuration
     * @param properties
     * @param tLDAPConfigId
     * @param loggedUserId
     * @param typeOfImport      All=0,Edit=1,New=2
     * @param since             the time from which changes are imported
     * @param scheduleId
     */
    public static void getLDAPUsers(LDAPConfig configuration, JSONObject properties, Long tLDAPConfigId, String loggedUserId, Integer typeOfImport, Long since, String scheduleId, String isActive) {
        // Only the exact string "true" grants access; a null isActive throws here, before the try,
        // so no finish acknowledgement is sent.
        boolean allowAccess = isActive.contentEquals("true");
        String clientSessionId = ClientUtils.getSessionId();
        LdapContext ctx = null;
        try {
            Hashtable env = new Hashtable();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.PROVIDER_URL, configuration.getHost());
            env.put(Context.SECURITY_AUTHENTICATION, configuration.getAuthenticationMethod());
            env.put(Context.SECURITY_PRINCIPAL, configuration.getBindDn());
            String bindPassword = configuration.getBindPassword();
            env.put(Context.SECURITY_CREDENTIALS, bindPassword);

            String ldapSearchBase = configuration.getBaseDn();
            // InitialLdapContext is needed because paging uses request and response controls,
            // which a plain DirContext lacks.
            ctx = new InitialLdapContext(env, null);
            Map<String, String> groupList = new ConcurrentHashMap<>();
            String searchFilterGroup = "(&(objectCategory=Group)(objectClass=group))";
            SearchControls searchControlsGroup = new SearchControls();
            // primaryGroupToken is listed by name because it is not returned by "*" alone; the
            // token is what users' primaryGroupID is matched against.
            searchControlsGroup.setReturningAttributes(new String[]{"*", "primaryGroupID", "primaryGroupToken"});
            searchControlsGroup.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // This group search runs before any paging control is set on the context, so it is a
            // single unpaged search.
            NamingEnumeration groupResults = ctx.search(ldapSearchBase, searchFilterGroup, searchControlsGroup);
            /*Fetches all groups and store in the groupList( a hashMap) as key : primaryGroupToken & value : name*/
            while (groupResults.hasMoreElements()) {
                SearchResult result = (SearchResult) groupResults.nextElement();
                Attributes attr = result.getAttributes();
                // A group lacking name or primaryGroupToken throws here, and the whole import ends
                // through the outer catch with an error acknowledgement.
                String name = (String) attr.get("name").get(0);
                String primaryGroupToken = (String) attr.get("primaryGroupToken").get(0);
                groupList.put(primaryGroupToken, name);
            }
            String searchFilter = "(&(objectCategory=person)(objectClass=user))";
            // Example: since = 86400000 ms becomes "19700102000000.0Z", so an EDIT import asks for
            // users with modifyTimeStamp>=19700102000000.0Z; since is only used for EDIT and NEW.
            switch (typeOfImport) {
                case TYPE_OF_IMPORT_EDIT:
                    searchFilter = "(&(objectCategory=person)(objectClass=user)(modifyTimeStamp>=" + convertToMicrosoftTime(since) + "))";
                    break;
                case TYPE_OF_IMPORT_NEW:
                    searchFilter = "(&(objectCategory=person)(objectClass=user)(createTimeStamp>=" + convertToMicrosoftTime(since) + "))";
                    break;
                default:
                    break;
            }

            SearchControls searchControls = new SearchControls();
            searchControls.setReturningAttributes(new String[]{"*", "createTimeStamp", "modifyTimeStamp", "primaryGroupID", "primaryGroupToken"});
            searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            NamingEnumeration<SearchResult> results = null;

            // The first request asks for 200 entries per page and marks the paging control
            // non-critical.
            int pageSize = 200;
            byte[] cookie = null;
            String description = "Imported successfully";
            ctx.setRequestControls(new Control[]{
                    new PagedResultsControl(pageSize, false)});
            do {
                // Each pass reissues the same search; the cookie in the context's request controls
                // tells the server which page to return.
                results = ctx.search(ldapSearchBase, searchFilter, searchControls);
                // properties maps each user field to the LDAP attribute name to read; a missing
                // key or JSON null gives an empty name, and the field is then filled with "".
                String firstName = properties.isNull("firstName") ? "" : properties.get("firstName").toString();
                String lastName = properties.isNull("lastName") ? "" : properties.get("lastName").toString();
                String displayName = properties.isNull("displayName") ? "" : properties.get("displayName").toString();
                String email = properties.isNull("email") ? "" : properties.get("email").toString();
                String phone = properties.isNull("phone") ? "" : properties.get("phone").toString();
                String address = properties.isNull("address") ? "" : properties.get("address").toString();
                String designation = properties.isNull("designation") ? "" : properties.get("designation").toString();
                String reportTo = properties.isNull("reportTo") ? "" : properties.get("reportTo").toString();
                String groups = properties.isNull("groups") ? "" : properties.get("groups").toString();
                String departments = properties.isNull("departments") ? "" : properties.get("departments").toString();
                String roles = properties.isNull("roles") ? "" : properties.get("roles").toString();
                String location = properties.isNull("location") ? "" : properties.get("location").toString();
                String primaryDepartments = properties.isNull("primaryDepartments") ? "" : properties.get("primaryDepartments").toString();
                // The configured search attribute is both the attribute read for the user name and
                // the key it is stored under in userJson.
                String uid = configuration.getSearchAttribute();
                String distinguishedName = "distinguishedName";
                String primaryGroupID = "primaryGroupID";
                JSONArray usersJsonArray = new JSONArray();
                int fetchedUsers = 0;
                while (results != null && results.hasMore()) {
                    fetchedUsers++;
                    JSONObject userJson = new JSONObject();
                    SearchResult entry = results.next();
                    Attributes attributes = entry.getAttributes();
                    String userName = attributes.get(uid) == null ? "" : attributes.get(uid).get().toString();
                    // Entries without a value for the search attribute are left out of the page
                    // sent onward.
                    if (userName.isEmpty()) {
                        continue;
                    } else {
                        userJson.put(uid, userName);
                    }

                    // Mapped attributes become JSON arrays holding every value; attributes absent
                    // from the entry become "".
                    userJson.put("firstName", (attributes.get(firstName) == null) ? "" : getLDAPValues(firstName, attributes));
                    userJson.put("lastName", (attributes.get(lastName) == null) ? "" : getLDAPValues(lastName, attributes));
                    userJson.put("address", (attributes.get(address) == null) ? "" : getLDAPValues(address, attributes));
                    userJson.put("displayName", (attributes.get(displayName) == null) ? "" : getLDAPValues(displayName, attributes));
                    userJson.put("phone", (attributes.get(phone) == null) ? "" : getLDAPValues(phone, attributes));
                    userJson.put("email", (attributes.get(email) == null) ? "" : getLDAPValues(email, attributes));
                    userJson.put("location", (attributes.get(location) == null) ? "" : getLDAPValues(location, attributes));
                    userJson.put("designation", (attributes.get(designation) == null) ? "" : getLDAPValues(designation, attributes));
                    userJson.put("reportTo", (attributes.get(reportTo) == null) ? "" : getLDAPValues(reportTo, attributes));
                    userJson.put("groups", (attributes.get(groups) == null) ? "" : getLDAPValues(groups, attributes));
                    userJson.put("departments", (attributes.get(departments) == null) ? "" : getLDAPValues(departments, attributes));
                    userJson.put("roles", (attributes.get(roles) == null) ? "" : getLDAPValues(roles, attributes));
                    userJson.put(distinguishedName, (attributes.get(distinguishedName) == null) ? "" : getLDAPValues(distinguishedName, attributes));
                    // primaryGroupID is looked up in the group map built above; when no group has
                    // that token, the value is null and org.json's put leaves the key out of
                    // userJson.
                    userJson.put("primaryGroup", (attributes.get(primaryGroupID) == null) ? "" : groupList.get(attributes.get(primaryGroupID).get(0).toString().trim()));
                    // The same access flag is copied to every user as the string "true" or
                    // "false".
                    userJson.put("allowAccess", allowAccess + "");
                    userJson.put("primaryDepartments", (attributes.get(primaryDepartments) == null) ? "" : getLDAPValues(primaryDepartments, attributes));
                    // accountStatus is set only when userAccountControl is present; a non-numeric
                    // value makes parseInt throw, which ends the import through the outer catch.
                    if (attributes.get("userAccountControl") != null && attributes.get("userAccountControl").get(0) != null) {
                        String userAccountControl = String.valueOf(attributes.get("userAccountControl").get(0));
                        // Example: "514" is in the set, so DISABLED; "512" is not, and 512 & 2 =
                        // 0, so ENABLED; "66048" gives 66048 & 2 = 0, so ENABLED.
                        if (USER_ACCOUNT_CONTROLS.contains(userAccountControl) || (Integer.parseInt(userAccountControl) & 2) != 0) { // or any other with the ACCOUNTDISABLE flag
                            userJson.put("accountStatus", "DISABLED");
                        } else {
                            userJson.put("accountStatus", "ENABLED");
                        }
                    }
                    usersJsonArray.put(userJson);
                }
                System.out.println("usersJsonArray : " + usersJsonArray);
                // Each page gets a fresh requestId, and its queue of capacity one is registered
                // under that id before the page is sent.
                String requestId = ClientUtils.generateNewUUID();
                BlockingQueue<String> blockingQueue = new ArrayBlockingQueue<>(1);
                Client.getLdapUsersAddingToEMQueue().put(requestId, blockingQueue);

                String response = usersJsonArray.toString();
                ClientUtils.sendLDAPUsersToEm(clientSessionId, requestId, tLDAPConfigId, loggedUserId, response, scheduleId);
                String ldapAddedResponse = "Couldn't add";
                // This thread blocks up to 10 seconds per page for the reply placed in that queue.
                int timeoutSecs = 10; //wait for 10 seconds
                try {
                    String polledResponse = blockingQueue.poll(timeoutSecs, TimeUnit.SECONDS);
                    if (polledResponse != null) {
                        ldapAddedResponse = polledResponse;
                    } else {
                        // A missing reply marks the final description as an error, but the loop
                        // still goes on to later pages.
                        description = "Error : EM did not answer a page of users";
                    }
                } catch (InterruptedException e) {
                    logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
                }
                logger.logInfo(CLASSNAME, "Response (from EM) : " + ldapAddedResponse);
                // Response controls are read only after the page has been fully read; the cookie
                // from PagedResultsResponseControl is null once the server has no more entries,
                // which ends the loop.
                Control[] controls = ctx.getResponseControls();
                if (controls != null) {
                    for (Control control : controls) {
                        if (control instanceof PagedResultsResponseControl) {
                            PagedResultsResponseControl prrc =
                                    (PagedResultsResponseControl) control;
                            logger.logInfo(CLASSNAME, "***************** END-OF-PAGE ***************");
                            cookie = prrc.getCookie();
                        }
                    }
                } else {
                    // On the first page, no controls leave the cookie null, so the loop stops
                    // after that one page.
                    logger.logInfo(CLASSNAME, "No controls were sent from the server");
                }
                // Later requests carry the cookie and are marked critical, so a server that cannot
                // keep paging fails the search instead of ignoring the control.
                ctx.setRequestControls(new Control[]{new PagedResultsControl(pageSize, cookie, Control.CRITICAL)});
            } while (cookie != null);
            // Sent once after the last page, with "Imported successfully" or the timeout error
            // text.
            ClientUtils.sendLDAPFinishAcknowledgement(clientSessionId, tLDAPConfigId, loggedUserId, scheduleId, description);
        } catch (Exception e) {
            logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
            // Any failure after the access check ends the import with a single acknowledgement
            // holding the exception message and cause.
            String description = "Error : " + e.getMessage() + " , Cause : " + e.getCause();
            ClientUtils.sendLDAPFinishAcknowledgement(clientSessionId, tLDAPConfigId, loggedUserId, scheduleId, description);
        } finally {
            // Runs after either acknowledgement; ctx is still null if creating the context failed.
            closeContext(ctx);
        }
    }

    /**
     * convertToMicrosoftTime function convert to microsoft date format
     * @param since
     * @return string
     */
    private static String convertToMicrosoftTime(Long since) {
        // Example: since = 0 formats as "19700101000000" in UTC and returns "19700101000000.0Z"; a
        // null since throws when unboxed.
        Timestamp stamp = new Timestamp(since);
        Date date = new Date(stamp.getTime());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String formattedDate = sdf.format(date);
        // The ".0Z" suffix gives the generalized-time form compared against createTimeStamp and
        // modifyTimeStamp in the search filters.
        return formattedDate + ".0Z";
    }

    /**
     * getLDAPValues function for the Given Property Value
     * @param propertyName from the map of user property and LDAP property;
     * @return LDAP property Value as a JSONArray
     */
    private static JSONArray getLDAPValues(String propertyName, Attributes attributes) {
        // Gives an empty array when the attribute is absent.
        JSONArray returnArray = new JSONArray();
        try {
            if (attributes.get(propertyName) != null) {
                int size = attributes.get(propertyName).size();
                for (int i = 0; i < size; i++) {
                    // Values are added in the order the attribute returns them, one array element
                    // per value.
                    returnArray.put(attributes.get(propertyName).get(i));
                }
            }
        } catch (Exception e) {
            // Read errors are logged and whatever values were collected so far are returned, so
            // one bad attribute does not stop the user's import.
            logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
        }
        return returnArray;
    }
}
