/*
 * Talks to Active Directory over LDAP through JNDI: it lists attribute names found on user
 * entries, tests binds, reads one user's profile or chosen attribute values, checks that an
 * account exists, decrypts stored credentials and runs the paged user import. The import maps each
 * group's primaryGroupToken to its name on port 3268, then pages through users on port 389, turns
 * each page into JSON through a property mapping, sends it to EM, waits on a per-request queue for
 * the reply, and ends with one finish acknowledgement. Shared state is only constants and the
 * logger; LDAP methods build their own contexts. Most failures are logged and returned as "",
 * null, false or message text.
 */
package com.sydanor.discoveryagentclient.activedirectory;

import com.sydanor.discoveryagentclient.Client;
import com.sydanor.discoveryagentclient.ClientHome;
import com.sydanor.discoveryagentclient.ClientLogger;
import com.sydanor.discoveryagentclient.ClientUtils;
import com.sydanor.discoveryagentclient.CryptoFacade.EncryptionUtils;

import java.io.File;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActiveDirectoryUtils {
  private static final String CLASSNAME = "ActiveDirectoryUtils";

  /**
   * userAccountControl values, held as decimal strings, that setAccountStatus treats as disabled
   * by exact string match on the attribute's first value, before it falls back to its bit test.
   */
  private static final Set<String> userAccountControls = Set.of(
          "2", "514", "546",
          "66050", "66082",
          "262658", "262690",
          "328194", "328226");

  private static final ClientLogger logger = ClientLogger.getLogger();
  private static final String LDAP_CTX_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
  private static final String LDAP_URL_PREFIX = "ldap://";
  /**
   * Import modes read by getSearchFilter: ALL has no case there and keeps the plain person/user
   * filter, while the other three add time-stamp bounds built from since.
   */
  public static final int TYPE_OF_IMPORT_ALL = 0;
  public static final int TYPE_OF_IMPORT_EDIT = 1;
  public static final int TYPE_OF_IMPORT_NEW = 2;
  public static final int TYPE_OF_IMPORT_EDIT_ONLY = 3;

  /**
   * Fixed text passed to logErrorPrintStackTrace by the catch blocks below.
   */
  public static final String AN_ERROR_OCCURRED_WHILE_PROCESSING = "An error occurred while processing";
  /**
   * Output keys of the user JSON built by the import and by authenticateUser; FIRST_NAME through
   * PRIMARY_DEPARTMENTS are also the keys read from the property-mapping JSON in getAdUserRequest.
   */
  public static final String FIRST_NAME = "firstName";
  public static final String LAST_NAME = "lastName";
  public static final String DISPLAY_NAME = "displayName";
  public static final String EMAIL = "email";
  public static final String PHONE = "phone";
  public static final String ADDRESS = "address";
  public static final String DESIGNATION = "designation";
  public static final String REPORT_TO = "reportTo";
  public static final String GROUPS = "groups";
  public static final String DEPARTMENTS = "departments";
  public static final String ROLES = "roles";
  public static final String LOCATION = "location";
  public static final String PRIMARY_DEPARTMENTS = "primaryDepartments";
  /**
   * Directory attribute names rather than output keys: userAccountControl drives accountStatus,
   * and a user's primaryGroupID is matched against a group's primaryGroupToken to name the primary
   * group.
   */
  public static final String USER_ACCOUNT_CONTROL = "userAccountControl";
  public static final String PRIMARY_GROUP_ID = "primaryGroupID";
  /**
   * Prefix of the error strings handed back to callers, e.g. "Message : <message>, Cause :
   * <cause>".
   */
  public static final String MESSAGE = "Message : ";
  public static final String PRIMARY_GROUP_TOKEN = "primaryGroupToken";

  /**
   * Every member is static, so the constructor is private and never called.
   */
  private ActiveDirectoryUtils() {
  }

  /**
   * Binds with simple authentication on port 389 as bindDN@domain with the decrypted password,
   * searches all user entries under baseDN, and returns {"attributes":[...]} holding the union of
   * attribute names found on any of them. Returns "" when decryption, binding, searching or
   * reading attributes fails.
   */
  public static String getAttributeKeys(String host, String domain, String baseDN, String bindDN, String bindPassword) {

    ADConfig ad = new ADConfig();
    ad.setHost(host);
    ad.setDomain(domain);
    ad.setBaseDn(baseDN);
    ad.setBindDn(bindDN);
    try {
      // The incoming password is turned into bytes and decrypted through CommonService; a failure
      // returns "" before any connection is attempted.
      bindPassword = new String(CommonService.decryptPassword(CommonService.stringToByteArray(bindPassword)));
    } catch (Exception e) {
      logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
      return "";
    }
    ad.setBindPassword(bindPassword);

    Hashtable<String, String> env = new Hashtable<>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CTX_FACTORY);
    env.put(Context.PROVIDER_URL, LDAP_URL_PREFIX + ad.getHost() + ":389");
    env.put(Context.SECURITY_AUTHENTICATION, "simple");
    env.put(Context.SECURITY_PRINCIPAL, ad.getBindDn() + "@" + ad.getDomain());
    env.put(Context.SECURITY_CREDENTIALS, ad.getBindPassword());


    NamingEnumeration<SearchResult> results = null;

    String ldapSearchBase = ad.getBaseDn();
    DirContext ctx;

    try {
      ctx = new InitialDirContext(env);
    } catch (Exception e) {
      logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
      return "";
    }

    // Specify the search filter to match
    String searchFilter = "(&(objectClass=user))";

    // Create a basic search control to define the search scope
    SearchControls searchControls = new SearchControls();
    searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

    try {
      // No returning-attribute list and no count limit are set, so every attribute of every
      // matching entry comes back.
      results = ctx.search(ldapSearchBase, searchFilter, searchControls);

    } catch (Exception e) {
      logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
      return "";
    } finally {
      LDAPUtils.closeContext(ctx);
    }

    // A HashSet collapses names repeated across users, so each name appears once and the output
    // order is not fixed.
    Set<String> set = new HashSet<>();
    while (results.hasMoreElements()) {
      SearchResult searchResult = results.nextElement();
      Attributes attributes = searchResult.getAttributes();
      NamingEnumeration<? extends Attribute> allAttributes = attributes.getAll();
      try {
        while (allAttributes.hasMore()) {
          Attribute a = allAttributes.next();
          set.add(a.toString().split(":")[0]);
        }

      } catch (Exception e) {
        // A failure while walking one entry's attributes abandons the whole result with "" and is
        // not logged.
        return "";
      }
    }
    JSONObject attributesJson = new JSONObject();
    attributesJson.put("attributes", set);
    return attributesJson.toString();
  }

  /**
   * Runs one import for a configuration and reports only through messages to EM: one batch per
   * page of users, then a single finish acknowledgement carrying the success text or an error
   * description. Any exception ends the import through sendADException, which sends that
   * acknowledgement with the error instead; the context is closed in finally on every path.
   */
  public static void getADUsers(ADUserRequest request) {
    ADConfig configuration = request.getConfiguration();
    JSONObject properties = request.getAdMapJson();
    Long tAdConfigId = request.getAdConfigId();
    String loggedUserId = request.getLoggedUserId();
    Integer typeOfImport = request.getTypeOfImport();
    Long since = request.getSince();
    String scheduleId = request.getScheduleId();
    String isActive = request.getIsActive();
    String reflectAccountStatus = request.getReflectAccountStatus();
    String mailPermission = request.getMailPermission();

    String clientSessionId = ClientUtils.getSessionId();
    LdapContext ctx = null;
    try {
      // The first connection uses port 3268 and the config's authentication method; credentials
      // are added on the next line because getGlobalCatalogEnv leaves them out.
      Hashtable<String, String> env = getGlobalCatalogEnv(configuration);
      env.put(Context.SECURITY_CREDENTIALS, configuration.getBindPassword());
      // Maps primaryGroupToken to group name so getJsonObject can turn a user's numeric
      // primaryGroupID into a name; a repeated token keeps the last name read.
      Map<String, String> groupList = new ConcurrentHashMap<>();

      String ldapSearchBase = configuration.getBaseDn();
      ctx = new InitialLdapContext(env, null);
      //To get the group information
      NamingEnumeration<SearchResult> groupResults = getSearchResultNamingEnumeration(ctx, ldapSearchBase);

      while (groupResults.hasMoreElements()) {
        Attributes attr = groupResults.nextElement().getAttributes();
        // A group lacking name or primaryGroupToken makes attr.get return null, and the resulting
        // NullPointerException ends the import through the outer catch.
        String name = (String) attr.get("name").get(0);
        String primaryGroupToken = (String) attr.get(PRIMARY_GROUP_TOKEN).get(0);
        groupList.put(primaryGroupToken, name);
      }

      //Applicable for user/ users together having subdns
      String searchFilter = "(&(objectCategory=person)(objectClass=user))";
      //comment this below for user to get all AD users get without MappingProperties or ModifyTimestamp
      searchFilter = getSearchFilter(typeOfImport, since, searchFilter);

      // Built once and reused for every page, since only the request controls change between
      // pages.
      SearchControls searchControls = getUserSearchControls();

      // The group connection is closed and users are paged over a new port-389 connection that
      // follows referrals; the group map is complete by now.
      ctx.close();
      ctx = getLdapContext(configuration);

      // Paging starts with no cookie; each later pass sends back the cookie the server returned,
      // and the loop stops once the server returns none.
      int pageSize = 200;
      byte[] cookie = null;
      String description = "Imported successfully";
      do {

        // Controls are set again on every pass so each search carries the current cookie; CRITICAL
        // makes a server that cannot page reject the search instead of ignoring the control.
        ctx.setRequestControls(new Control[]{new PagedResultsControl(pageSize, cookie, Control.CRITICAL)});
        // A fresh array per page, so each batch sent to EM holds only that page's users.
        JSONArray usersJsonArray = new JSONArray();

        int fetchedUsers = 0;

        NamingEnumeration<SearchResult> results = ctx.search(ldapSearchBase, searchFilter, searchControls);
        String uid = configuration.getSearchAttribute();

        // Rebuilt from the same properties on every page; its content does not change between
        // pages.
        ADUserRequest propertyMapping = getAdUserRequest(properties);

        // fetchedUsers restarts at zero per page and counts every entry read, including those
        // skipped for a missing uid, so the log below reads added/fetched, e.g. 198/200 when two
        // entries lacked the search attribute.
        fetchedUsers = getFetchedUsersArray(results, fetchedUsers, uid, propertyMapping, groupList, usersJsonArray);
        logger.logDebug(CLASSNAME,"usersJsonArray 3268 SIZE : "+usersJsonArray.length());
        logger.logDebug(CLASSNAME,"usersJsonArray 3268 : "+usersJsonArray);


        logger.logInfo(CLASSNAME, "No. of AD users fetched : " + usersJsonArray.length() + "/" + fetchedUsers);

        //Here send AD users to EM
        String requestId = ClientUtils.generateNewUUID();
        String response = usersJsonArray.toString();
        // One-slot queue registered under a new requestId before the page is sent;
        // getAdAddedResponse then waits on it for the reply to this page.
        BlockingQueue<String> blockingQueue = new ArrayBlockingQueue<>(1);
        Client.getAdUsersAddingToEMQueue().put(requestId, blockingQueue);

        ClientUtils.sendAdUsersToEm(clientSessionId, requestId, tAdConfigId, loggedUserId, response, scheduleId, isActive, reflectAccountStatus, mailPermission);

        // If the wait is interrupted this "Couldn't put" text comes back unchanged, so only a
        // timeout gives null and marks the import as failed.
        String adAddedResponse = "Couldn't put";
        adAddedResponse = getAdAddedResponse(blockingQueue, adAddedResponse);
        logger.logInfo(CLASSNAME, "Response (from EM) : " + adAddedResponse);
        // Once set, the error description stays for all later pages and is what the final
        // acknowledgement reports; paging still carries on.
        if (adAddedResponse == null) {
          description = "Error : EM did not answer a page of users";
        }

        // Examine the paged results control response
        Control[] controls = ctx.getResponseControls();
        if (controls != null) {
          for (Control control : controls) {
            if (control instanceof PagedResultsResponseControl prrc) {
              logger.logInfo(CLASSNAME, "***************** END-OF-PAGE ***************");
              // getCookie gives null after the last page, which ends the do-while.
              cookie = prrc.getCookie();
            }
          }
        } else {
          logger.logInfo(CLASSNAME, "No controls were sent from the server");
        }
        // Re-activate paged results
      } while (cookie != null);

      //AD User Import finish acknowledgement
      ClientUtils.sendADFinishAcknowledgement(clientSessionId, tAdConfigId, loggedUserId, scheduleId, description);
    } catch (Exception e) {
      sendADException(e, clientSessionId, tAdConfigId, loggedUserId, scheduleId);
    } finally {
      LDAPUtils.closeContext(ctx);
    }
  }

  /**
   * Waits up to 10 seconds for the reply to one page and returns it, or null on timeout. On
   * interruption it logs, restores the thread's interrupt flag so callers can still see it, and
   * returns the passed-in default.
   */
  @Nullable
  private static String getAdAddedResponse(BlockingQueue<String> blockingQueue, String adAddedResponse) {
    int timeoutSecs = 10;
    try {
      adAddedResponse = blockingQueue.poll(timeoutSecs, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
      Thread.currentThread().interrupt();
    }
    return adAddedResponse;
  }

  /**
   * Logs the failure and sends it to EM as the finish acknowledgement with text like "Error :
   * <message> , Cause : <cause>"; the exception built here is caught at once and its getMessage()
   * is what is sent.
   */
  private static void sendADException(Exception e, String clientSessionId, Long tAdConfigId, String loggedUserId, String scheduleId) {
    logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
    String description = "Error : " + e.getMessage() + " , Cause : " + e.getCause();
    try {
      throw new ActiveDirectoryException(description, e);
    } catch (ActiveDirectoryException adEx) {
      ClientUtils.sendADFinishAcknowledgement(clientSessionId, tAdConfigId, loggedUserId, scheduleId, adEx.getMessage());
    }
  }

  /**
   * Reads the mapping from output field to AD attribute name; org.json's isNull is true for both a
   * missing key and a JSON null, and either case gives "".
   */
  @NotNull
  private static ADUserRequest getAdUserRequest(JSONObject properties) {
    String firstName = properties.isNull(FIRST_NAME) ? "" : properties.get(FIRST_NAME).toString();
    String lastName = properties.isNull(LAST_NAME) ? "" : properties.get(LAST_NAME).toString();
    String displayName = properties.isNull(DISPLAY_NAME) ? "" : properties.get(DISPLAY_NAME).toString();
    String email = properties.isNull(EMAIL) ? "" : properties.get(EMAIL).toString();
    String phone = properties.isNull(PHONE) ? "" : properties.get(PHONE).toString();
    String address = properties.isNull(ADDRESS) ? "" : properties.get(ADDRESS).toString();
    String designation = properties.isNull(DESIGNATION) ? "" : properties.get(DESIGNATION).toString();
    String reportTo = properties.isNull(REPORT_TO) ? "" : properties.get(REPORT_TO).toString();
    String groups = properties.isNull(GROUPS) ? "" : properties.get(GROUPS).toString();
    String departments = properties.isNull(DEPARTMENTS) ? "" : properties.get(DEPARTMENTS).toString();
    String roles = properties.isNull(ROLES) ? "" : properties.get(ROLES).toString();
    String location = properties.isNull(LOCATION) ? "" : properties.get(LOCATION).toString();
    String primaryDepartments = properties.isNull(PRIMARY_DEPARTMENTS) ? "" : properties.get(PRIMARY_DEPARTMENTS).toString();

    return new ADUserRequest(firstName, lastName, address, displayName, phone, email, location, designation, reportTo, groups, departments, roles, primaryDepartments);
  }

  /**
   * Names the time stamps and group ids next to "*" because "*" covers only user attributes by
   * LDAP rules, not operational ones; subtree scope and no count limit.
   */
  @NotNull
  private static SearchControls getUserSearchControls() {
    SearchControls searchControls = new SearchControls();
    String[] attributeFilter = {"*", "createTimeStamp", "modifyTimeStamp", PRIMARY_GROUP_ID, PRIMARY_GROUP_TOKEN};
    searchControls.setReturningAttributes(attributeFilter);
    searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
    return searchControls;
  }

  /**
   * Searches every group under the base on the given connection; getADUsers uses it to fill the
   * token-to-name map.
   */
  private static NamingEnumeration<SearchResult> getSearchResultNamingEnumeration(LdapContext ctx,
                                                                                  String ldapSearchBase) throws NamingException {
    String searchFilterGroup = "(&(objectCategory=Group)(objectClass=group))";
    SearchControls searchControlsGroup = getGroupSearchControls();

    return ctx.search(ldapSearchBase, searchFilterGroup, searchControlsGroup);
  }

  /**
   * primaryGroupToken is requested by name beside "*", as it is not returned by "*" alone.
   */
  @NotNull
  private static SearchControls getGroupSearchControls() {
    SearchControls searchControlsGroup = new SearchControls();
    String[] groupFilter = {"*", PRIMARY_GROUP_ID, PRIMARY_GROUP_TOKEN};
    searchControlsGroup.setReturningAttributes(groupFilter);
    searchControlsGroup.setSearchScope(SearchControls.SUBTREE_SCOPE);
    return searchControlsGroup;
  }

  /**
   * Appends one JSON object per entry that has a non-empty uid value and returns fetchedUsers
   * raised by the number of entries read. A PartialResultException stops reading but keeps the
   * users already added; other naming errors and a NumberFormatException from setAccountStatus
   * propagate to getADUsers.
   */
  private static int getFetchedUsersArray(NamingEnumeration<SearchResult> results, int fetchedUsers, String uid,
                                          ADUserRequest request, Map<String, String> groupList, JSONArray usersJsonArray) throws NamingException {
    String distinguishedName = "distinguishedName";
    try {
      while (results != null && results.hasMore()) {
        fetchedUsers++;

        SearchResult entry = results.next();

        Attributes attributes = entry.getAttributes();

        // Only the first value of the uid attribute is used as the user's key.
        String userName = attributes.get(uid) == null ? "" : attributes.get(uid).get().toString();
        if (userName.isEmpty()) {
          // without uid we can't add the user
          continue;
        }

        // getJsonObject fills the mapped fields and setAccountStatus then adds accountStatus to
        // the same object.
        JSONObject userJson = getJsonObject(uid, request, distinguishedName, groupList, userName, attributes);

        setAccountStatus(attributes, userJson);

        usersJsonArray.put(userJson);
      }
    } catch (PartialResultException e) {
      logger.logErrorPrintStackTrace(CLASSNAME, e);
      logger.logError(CLASSNAME, e.getMessage());
      logger.logDebug(CLASSNAME, e.getMessage());
    }
    return fetchedUsers;
  }

  /**
   * Builds one user's JSON: the uid key holds the name, each mapped field holds a JSONArray of all
   * values of its mapped attribute or "" when the user lacks it, plus distinguishedName and
   * primaryGroup. The key is the AD attribute name itself, e.g. uid "sAMAccountName" gives
   * {"sAMAccountName":"jdoe",...}.
   */
  @NotNull
  private static JSONObject getJsonObject(String uid, ADUserRequest request, String distinguishedName, Map<String, String> groupList, String userName, Attributes attributes) throws NamingException {
    JSONObject userJson = new JSONObject();
    userJson.put(uid, userName);
    userJson.put(FIRST_NAME, attributes.get(request.getFirstName()) == null ? "" : getADValues(request.getFirstName(), attributes));
    userJson.put(LAST_NAME, attributes.get(request.getLastName()) == null ? "" : getADValues(request.getLastName(), attributes));
    userJson.put(ADDRESS, attributes.get(request.getAddress()) == null ? "" : getADValues(request.getAddress(), attributes));
    userJson.put(DISPLAY_NAME, attributes.get(request.getDisplayName()) == null ? "" : getADValues(request.getDisplayName(), attributes));
    userJson.put(PHONE, attributes.get(request.getPhone()) == null ? "" : getADValues(request.getPhone(), attributes));
    userJson.put(EMAIL, attributes.get(request.getEmail()) == null ? "" : getADValues(request.getEmail(), attributes));
    userJson.put(LOCATION, attributes.get(request.getLocation()) == null ? "" : getADValues(request.getLocation(), attributes));
    userJson.put(DESIGNATION, attributes.get(request.getDesignation()) == null ? "" : getADValues(request.getDesignation(), attributes));
    userJson.put(REPORT_TO, attributes.get(request.getReportTo()) == null ? "" : getADValues(request.getReportTo(), attributes));
    userJson.put(GROUPS, attributes.get(request.getGroups()) == null ? "" : getADValues(request.getGroups(), attributes));
    userJson.put(DEPARTMENTS, attributes.get(request.getDepartments()) == null ? "" : getADValues(request.getDepartments(), attributes));
    userJson.put(ROLES, attributes.get(request.getRoles()) == null ? "" : getADValues(request.getRoles(), attributes));
    userJson.put(distinguishedName, attributes.get(distinguishedName) == null ? "" : getADValues(distinguishedName, attributes));
    // primaryGroup is the name of the group whose token equals the trimmed primaryGroupID; when no
    // group has that token, groupList.get gives null and JSONObject.put with null leaves the key
    // out.
    userJson.put("primaryGroup", attributes.get(PRIMARY_GROUP_ID) == null ? "" : groupList.get(attributes.get(PRIMARY_GROUP_ID).get(0).toString().trim()));
    userJson.put(PRIMARY_DEPARTMENTS, attributes.get(request.getPrimaryDepartments()) == null ? "" : getADValues(request.getPrimaryDepartments(), attributes));
    return userJson;
  }

  /**
   * Writes accountStatus only when userAccountControl has a value; otherwise the key is absent.
   * Example: "514" is in the set and gives DISABLED; "512" is not, and 512 & 2 is 0, so ENABLED. A
   * value outside the set that is not a decimal integer makes parseInt throw
   * NumberFormatException.
   */
  private static void setAccountStatus(Attributes attributes, JSONObject userJson) throws NamingException {
    if (attributes.get(USER_ACCOUNT_CONTROL) != null && attributes.get(USER_ACCOUNT_CONTROL).get(0) != null) {
      String userAccountControl = String.valueOf(attributes.get(USER_ACCOUNT_CONTROL).get(0));
      // Every listed userAccountControl value has the ACCOUNTDISABLE flag (2) set; so has any other disabled account
      if (userAccountControls.contains(userAccountControl) || (Integer.parseInt(userAccountControl) & 2) != 0) {
        userJson.put("accountStatus", "DISABLED");
      } else {
        userJson.put("accountStatus", "ENABLED");
      }
    }
  }

  /**
   * Runs a search on a fresh port-389 connection and merges each result into users already in
   * usersJsonArray. A result is merged into every stored user whose uid value contains its uid as
   * a substring, e.g. "ann" matches both "ann" and "joanne". Errors are logged and not rethrown;
   * the connection is closed in finally.
   */
  private static void getUsers(ADConfig configuration, String ldapSearchBase, String searchFilter, SearchControls searchControls, String uid, JSONArray usersJsonArray, ADUserRequest propertyMapping) throws NamingException {
    LdapContext ctx = getLdapContext(configuration);
    try {
      NamingEnumeration<SearchResult> subResult = ctx.search(ldapSearchBase, searchFilter, searchControls);


      while (subResult != null && subResult.hasMore()) {

        SearchResult subEntry = subResult.next();
        Attributes subAttribute = subEntry.getAttributes();
        String uidReference = subAttribute.get(uid) == null ? "" : subAttribute.get(uid).get().toString();
        if (uidReference.isEmpty()) {
          // without uid we can't add the user
          continue;
        }

        for (int i = 0; i < usersJsonArray.length(); i++) {
          // tempUser and subUser are the same object from index i, so getTempUser reads and writes
          // one JSON object.
          JSONObject tempUser = (JSONObject) usersJsonArray.get(i);
          JSONObject subUser = (JSONObject) usersJsonArray.get(i);

          if (!tempUser.get(uid).toString().contains(uidReference)) {
            continue;
          }

          getTempUser(tempUser, subUser, subAttribute, propertyMapping, usersJsonArray, i);
        }
      }

      logger.logDebug(CLASSNAME,"usersJsonArray 389 : "+usersJsonArray.length());
      logger.logDebug(CLASSNAME,"usersJsonArray 389 Size : "+usersJsonArray);


    } catch (Exception e) {

      logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
    } finally {
      LDAPUtils.closeContext(ctx);
    }
  }

  /**
   * For each mapped field, keeps the stored value when it is non-empty and the new entry lacks the
   * mapped attribute; otherwise writes the new entry's values, an empty JSONArray if it lacks the
   * attribute too. distinguishedName, primaryGroup and accountStatus are left as they are, and the
   * object is stored back at index i.
   */
  private static void getTempUser(JSONObject tempUser, JSONObject subUser, Attributes subAttribute, ADUserRequest request, JSONArray usersJsonArray, int i) {
    tempUser.put(FIRST_NAME, isABoolean(subUser, FIRST_NAME, subAttribute, request.getFirstName()) ? subUser.get(FIRST_NAME) : getADValues(request.getFirstName(), subAttribute));
    tempUser.put(LAST_NAME, isABoolean(subUser, LAST_NAME, subAttribute, request.getLastName()) ? subUser.get(LAST_NAME) : getADValues(request.getLastName(), subAttribute));
    tempUser.put(ADDRESS, isABoolean(subUser, ADDRESS, subAttribute, request.getAddress()) ? subUser.get(ADDRESS) : getADValues(request.getAddress(), subAttribute));
    tempUser.put(DISPLAY_NAME, isABoolean(subUser, DISPLAY_NAME, subAttribute, request.getDisplayName()) ? subUser.get(DISPLAY_NAME) : getADValues(request.getDisplayName(), subAttribute));
    tempUser.put(PHONE, isABoolean(subUser, PHONE, subAttribute, request.getPhone()) ? subUser.get(PHONE) : getADValues(request.getPhone(), subAttribute));
    tempUser.put(EMAIL, isABoolean(subUser, EMAIL, subAttribute, request.getEmail()) ? subUser.get(EMAIL) : getADValues(request.getEmail(), subAttribute));
    tempUser.put(LOCATION, isABoolean(subUser, LOCATION, subAttribute, request.getLocation()) ? subUser.get(LOCATION) : getADValues(request.getLocation(), subAttribute));
    tempUser.put(DESIGNATION, isABoolean(subUser, DESIGNATION, subAttribute, request.getDesignation()) ? subUser.get(DESIGNATION) : getADValues(request.getDesignation(), subAttribute));
    tempUser.put(REPORT_TO, isABoolean(subUser, REPORT_TO, subAttribute, request.getReportTo()) ? subUser.get(REPORT_TO) : getADValues(request.getReportTo(), subAttribute));
    tempUser.put(GROUPS, isABoolean(subUser, GROUPS, subAttribute, request.getGroups()) ? subUser.get(GROUPS) : getADValues(request.getGroups(), subAttribute));
    tempUser.put(DEPARTMENTS, isABoolean(subUser, DEPARTMENTS, subAttribute, request.getDepartments()) ? subUser.get(DEPARTMENTS) : getADValues(request.getDepartments(), subAttribute));
    tempUser.put(ROLES, isABoolean(subUser, ROLES, subAttribute, request.getRoles()) ? subUser.get(ROLES) : getADValues(request.getRoles(), subAttribute));
    tempUser.put(PRIMARY_DEPARTMENTS, isABoolean(subUser, PRIMARY_DEPARTMENTS, subAttribute, request.getPrimaryDepartments()) ? subUser.get(PRIMARY_DEPARTMENTS) : getADValues(request.getPrimaryDepartments(), subAttribute));
    usersJsonArray.put(i, tempUser);

  }

  /**
   * True when the stored field's string form is non-empty and subAttribute has no attribute named
   * by request; a stored empty JSONArray prints as "[]" and so counts as non-empty. subUser.get
   * throws JSONException if the key is absent.
   */
  private static boolean isABoolean(JSONObject subUser, String firstName, Attributes subAttribute, String request) {
    return subUser.get(firstName) != null && !subUser.get(firstName).toString().isEmpty() && subAttribute.get(request) == null;
  }

  /**
   * Opens a port-389 connection as bindDn@domain with the config's authentication method and its
   * bind password as held, following referrals so entries on other servers are reached; the caller
   * must close it.
   */
  @NotNull
  private static LdapContext getLdapContext(ADConfig configuration) throws NamingException {
    Hashtable<String, String> env1 = new Hashtable<>();
    env1.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CTX_FACTORY);
    env1.put(Context.PROVIDER_URL, LDAP_URL_PREFIX + configuration.getHost() + ":389");
    env1.put(Context.SECURITY_AUTHENTICATION, configuration.getAuthenticationMethod());
    env1.put(Context.SECURITY_PRINCIPAL, configuration.getBindDn() + "@" + configuration.getDomain());
    env1.put(Context.SECURITY_CREDENTIALS, configuration.getBindPassword());
    env1.put(Context.REFERRAL, "follow");
    return new InitialLdapContext(env1, null);
  }

  /**
   * Returns the filter for the import mode. Example with since = 0 and EDIT:
   * "(&(objectCategory=person)(objectClass=user)(modifyTimeStamp>=19700101000000.0Z))". EDIT_ONLY
   * also requires createTimeStamp<= since, picking users modified since then but created before.
   * typeOfImport is unboxed for the switch, so null throws NullPointerException; since must be
   * non-null in the three filtering modes.
   */
  private static String getSearchFilter(Integer typeOfImport, Long since, String searchFilter) {
    switch (typeOfImport) {
      case TYPE_OF_IMPORT_EDIT:
        //Import only modified user from since
        searchFilter = "(&(objectCategory=person)(objectClass=user)(" + "modifyTimeStamp" + ">=" + convertToMicrosoftTime(since) + "))";
        break;
      case TYPE_OF_IMPORT_NEW:
        //Import only new users created after since
        searchFilter = "(&(objectCategory=person)(objectClass=user)(" + "createTimeStamp" + ">=" + convertToMicrosoftTime(since) + "))";
        break;
      case TYPE_OF_IMPORT_EDIT_ONLY:
        //Import only modified user from since
        searchFilter = "(&(objectCategory=person)(objectClass=user)(" + "modifyTimeStamp" + ">=" + convertToMicrosoftTime(since)
                + ")" + "(" + "createTimeStamp" + "<=" + convertToMicrosoftTime(since) + "))";
        break;
    }
    return searchFilter;
  }

  /**
   * Environment for port 3268 with principal bindDn@domain but no SECURITY_CREDENTIALS, which the
   * caller must add before creating a context.
   */
  @NotNull
  private static Hashtable<String, String> getGlobalCatalogEnv(ADConfig configuration) {
    Hashtable<String, String> env = new Hashtable<>();
    // Env variables contains the information of LDAP Server location
    env.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CTX_FACTORY);
    env.put(Context.PROVIDER_URL, LDAP_URL_PREFIX + configuration.getHost() + ":3268");
    env.put(Context.SECURITY_AUTHENTICATION, configuration.getAuthenticationMethod());
    env.put(Context.SECURITY_PRINCIPAL, configuration.getBindDn() + "@" + configuration.getDomain());
    return env;
  }

  /**
   * Formats epoch milliseconds as a UTC generalized-time string with a fixed ".0Z" suffix, e.g. 0
   * gives "19700101000000.0Z" and 1500 gives "19700101000001.0Z", as milliseconds are dropped. A
   * new SimpleDateFormat per call means no formatter is shared between threads; since must not be
   * null.
   */
  private static String convertToMicrosoftTime(Long since) {
    Timestamp stamp = new Timestamp(since);

    Date date = new Date(stamp.getTime());

    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    String formattedDate = sdf.format(date);
    return formattedDate + ".0Z";
  }

  /**
   * Returns all values of the named attribute in the attribute's order; an absent attribute gives
   * an empty array, and an error while reading logs and returns the values gathered so far.
   */
  private static JSONArray getADValues(String propertyName, Attributes attributes) {
    JSONArray returnArray = new JSONArray();
    try {
      if (attributes.get(propertyName) != null) {
        int size = attributes.get(propertyName).size();
        for (int i = 0; i < size; i++)
          returnArray.put(attributes.get(propertyName).get(i));
      }
    } catch (Exception e) {
      logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
    }
    return returnArray;
  }

  /**
   * Runs a caller-supplied filter and returns the string form of each requested attribute of each
   * matching entry, flattened into one array. search needs "attributes" (a JSON array of names)
   * and "searchFilter" (a string). Returns null if the search itself fails; otherwise an array,
   * which stays empty when anything throws.
   */
  public static JSONArray getADValueByAttribute(ADConfig adConfig, JSONObject search) {
    JSONArray result = new JSONArray();

    try {
      Hashtable<String, String> env = new Hashtable<>();
      env.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CTX_FACTORY);
      env.put(Context.PROVIDER_URL, LDAP_URL_PREFIX + adConfig.getHost());
      env.put(Context.SECURITY_AUTHENTICATION, adConfig.getAuthenticationMethod());
      env.put(Context.SECURITY_PRINCIPAL, adConfig.getBindDn() + "@" + adConfig.getDomain());
      String bindPassword = adConfig.getBindPassword();
      // The stored password is decrypted here before binding, as in getAttributeKeys;
      // authenticateConnection and the import use the config's password as held.
      bindPassword = new String(CommonService.decryptPassword(CommonService.stringToByteArray(bindPassword)));
      env.put(Context.SECURITY_CREDENTIALS, bindPassword);

      String ldapSearchBase = adConfig.getBaseDn();
      DirContext ctx = getCtx(env);

      JSONArray attributesArray = (JSONArray) search.get("attributes");
      String filter = (String) search.get("searchFilter");

      // The filter is wrapped in an AND, e.g. "(cn=x)" becomes "(&(cn=x))".
      String searchFilter = "(&" + filter + ")";

      SearchControls searchControls = new SearchControls();
      searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

      // If getCtx returned null, requireNonNull throws and the catch below logs it, leaving the
      // empty array as the result.
      NamingEnumeration<SearchResult> results = getSearchResultNamingEnumeration(Objects.requireNonNull(ctx), ldapSearchBase, searchFilter, searchControls);
      LDAPUtils.closeContext(ctx);
      if (results == null) {
        return null;
      }

      while (results.hasMoreElements()) {
        SearchResult searchResult = results.nextElement();

        Attributes attributes = searchResult.getAttributes();

        // With no attribute names requested every entry is skipped and the result stays empty.
        if (attributesArray.isEmpty()) {
          logger.logDebug(CLASSNAME, "Empty attributes recieved.");
          continue;
        }

        for (int i = 0; i < attributesArray.length(); i++) {
          String attributeName = (String) attributesArray.get(i);
          if (attributes.get(attributeName) != null)
            result.put(attributes.get(attributeName).toString());
        }
      }
    } catch (Exception e) {
      logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
    }
    logger.logInfo(CLASSNAME,"OUTPUT :: " + result);
    return result;
  }

  /**
   * Logs a NamingException and returns null instead of throwing, so the caller checks for null.
   */
  @Nullable
  private static NamingEnumeration<SearchResult> getSearchResultNamingEnumeration(DirContext ctx,
                                                                                  String ldapSearchBase,
                                                                                  String searchFilter,
                                                                                  SearchControls searchControls) {
    NamingEnumeration<SearchResult> results;
    try {
      results = ctx.search(ldapSearchBase, searchFilter, searchControls);
    } catch (NamingException e) {
      logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
      return null;
    }
    return results;
  }

  /**
   * Returns null when the bind fails, after logging.
   */
  @Nullable
  private static DirContext getCtx(Hashtable<String, String> env) {
    DirContext ctx = null;
    try {
      ctx = new InitialDirContext(env);
    } catch (NamingException e) {
      logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
    }
    return ctx;
  }


  /**
   * Tests a configuration by binding as bindDn@domain on the default port and running a one-result
   * person/user search under baseDn. Returns the string "true" on success, otherwise "Message :
   * <message>, Cause : <cause>" from the failing step; getProperErrorMsg can turn that text into a
   * short message.
   */
  public static String authenticateConnection(ADConfig configuration) {
    DirContext ctx;
    Hashtable<String, String> env;
    try {
      env = new Hashtable<>();
      env.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CTX_FACTORY);
      env.put(Context.PROVIDER_URL, LDAP_URL_PREFIX + configuration.getHost());
      env.put(Context.SECURITY_AUTHENTICATION, configuration.getAuthenticationMethod());
      env.put(Context.SECURITY_PRINCIPAL, configuration.getBindDn() + "@" + configuration.getDomain());
      String bindPassword = configuration.getBindPassword();

      env.put(Context.SECURITY_CREDENTIALS, bindPassword);
    } catch (Exception e1) {
      logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e1);
      return getErrRes(e1);
    }

    try {
      ctx = new InitialDirContext(env);
    } catch (Exception e) {
      logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
      return getErrRes(e);
    }

    String ldapSearchBase = configuration.getBaseDn();

    // Specify the search filter to match
    String searchFilter = "(&(objectCategory=person)(objectClass=user))";

    // Create a basic search control to define the search scope
    SearchControls searchControls = getSearchControls();

    try {
      // Only reaching the server and completing the search count; the enumeration is closed
      // unread, so an empty result is still success.
      ctx.search(ldapSearchBase, searchFilter, searchControls).close();
      return "true";

    } catch (NamingException e) {
      logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
      return MESSAGE
              + e.getMessage()
              + ", Cause : "
              + e.getCause();
    } finally {
      LDAPUtils.closeContext(ctx);
    }
  }

  /**
   * Builds the same "Message : ..., Cause : ..." text used for the search failure below.
   */
  @NotNull
  private static String getErrRes(Exception e1) {
    return MESSAGE
            + e1.getMessage()
            + ", Cause : "
            + e1.getCause();
  }

  public static String authenticateUser(ADConfig config, Map<String, String> properties, String searchAttribute) {
    Hashtable<String, String> env = new Hashtable<>();

    getEnvForAuthenticateUser(config, env);

    env.put(Context.SECURITY_CREDENTIALS, config.getBindPassword());

    String ldapSearchBase = config.getBaseDn();

    DirContext ctx = getContext(env);
    if (ctx == null) return null;
    // Specify the search filter to match
    String searchFilter = "(&(objectClass=user)(" + searchAttribute + "=" + escapeLdapFilterValue(config.getBindDn()) + "))";

    // Create a basic search control to define the search scope
    SearchControls searchControls = getSearchControls();


    // getSearchControls caps the search at one entry, so only the first match can be read.
    NamingEnumeration<SearchResult> results = getSearchResults(ctx, ldapSearchBase, searchFilter, searchControls);
    LDAPUtils.closeContext(ctx);
    if (results == null) return null;

    String firstName = properties.get("First Name") == null ? "" : properties.get("First Name");
    String lastName = properties.get("Last Name") == null ? "" : properties.get("Last Name");
    String displayName = properties.get("Display Name") == null ? "" : properties.get("Display Name");
    String email = properties.get("E-mail") == null ? "" : properties.get("E-mail");
    String phone = properties.get("Phone") == null ? "" : properties.get("Phone");
    String address = properties.get("Address") == null ? "" : properties.get("Address");

    // Only the first entry is read, and only the first value of each mapped attribute goes into
    // the JSON.
    if (results.hasMoreElements()) {
      Attributes attributes = getAttributes(results);
      try {
        results.close();
        return getString(attributes, firstName, lastName, address, displayName, phone, email);
      } catch (NamingException e) {
        logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
        return null;
      }

    }
    return null;
  }

  /**
   * Uses get() for the first value of each attribute; a field whose attribute the entry lacks is
   * written as "".
   */
  private static String getString(Attributes attributes, String firstName, String lastName, String address, String displayName, String phone, String email) throws NamingException {
    JSONObject obj = new JSONObject();
    obj.put(FIRST_NAME, attributes.get(firstName) != null ? attributes.get(firstName).get().toString() : "");
    obj.put(LAST_NAME, attributes.get(lastName) != null ? attributes.get(lastName).get().toString() : "");
    obj.put(ADDRESS, attributes.get(address) != null ? attributes.get(address).get().toString() : "");
    obj.put(DISPLAY_NAME, attributes.get(displayName) != null ? attributes.get(displayName).get().toString() : "");
    obj.put(PHONE, attributes.get(phone) != null ? attributes.get(phone).get().toString() : "");
    obj.put(EMAIL, attributes.get(email) != null ? attributes.get(email).get().toString() : "");

    return obj.toString();
  }

  /**
   * Consumes the next entry; the caller checks hasMoreElements first.
   */
  private static Attributes getAttributes(NamingEnumeration<SearchResult> results) {
    SearchResult searchResult = results.nextElement();
    return searchResult.getAttributes();
  }

  @Nullable
  private static NamingEnumeration<SearchResult> getSearchResults(DirContext ctx, String ldapSearchBase, String searchFilter, SearchControls searchControls) {
    try {
      return ctx.search(ldapSearchBase, searchFilter, searchControls);
    } catch (NamingException e) {
      logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
      return null;
    }
  }

  @Nullable
  private static DirContext getContext(Hashtable<String, String> env) {
    try {
      return new InitialDirContext(env);
    } catch (NamingException e) {
      logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
      logger.logDebug(CLASSNAME, MESSAGE + e.getMessage() + " , Cause : " + e.getCause());

    }
    return null;
  }

  /**
   * Fills env in place without credentials; the principal is the bind DN alone and the URL carries
   * no port.
   */
  private static void getEnvForAuthenticateUser(ADConfig config, Hashtable<String, String> env) {
    env.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CTX_FACTORY);
    env.put(Context.PROVIDER_URL, LDAP_URL_PREFIX + config.getHost());
    env.put(Context.SECURITY_AUTHENTICATION, config.getAuthenticationMethod());
    String userToLogin = config.getBindDn();

    env.put(Context.SECURITY_PRINCIPAL, userToLogin);
  }

  /**
   * Turns an error string, such as one from authenticateConnection, into a short message:
   * connection and unknown-host exceptions are matched by class name first, then the number after
   * "LDAP: error code " up to the first hyphen picks the text. Example: "...[LDAP: error code 49 -
   * invalid credentials]" splits to "49 - invalid credentials]", the code is "49", giving "Wrong
   * credential". Input without that marker comes back unchanged; a hyphen must follow the code for
   * substring.
   */
  public static String getProperErrorMsg(String authOutput) {
    String result = null;

    if (authOutput.contains("java.net.ConnectException")) {
      result = "Host could not be connected, check host and connectivity";
    } else if (authOutput.contains("java.net.UnknownHostException")) {
      result = "Host could not be found, check host";
    } else {
      String[] temp = authOutput.split("LDAP: error code ");
      if (temp.length > 1) {
        String errorLine = temp[1].trim();
        String errorCode = errorLine.substring(0, errorLine.indexOf("-")).trim();
        switch (errorCode) {
          // Code 1 is refined by message text; it and codes without their own case are described
          // through LDAPErrorCodes.getCodeMap.
          case "1" -> {
            if (authOutput.contains("In order to perform this operation a successful bind must be completed on the connection")) {
              result = "Bind Password required";
            } else if (authOutput.contains("DIR_ERROR")) {
              result = "Error in base dn";
            } else {
              result = "Ldap error occured, Code : " + errorCode + " , Description : " + LDAPErrorCodes.getCodeMap(errorCode);
            }
          }
          case "32" -> result = "Base dn not found";
          case "34" -> result = "Syntax error in base dn";
          case "49" -> result = "Wrong credential";
          //DefaultLdapErr
          default -> result = "Ldap error occured, Code : " + errorCode + " , Description : " + LDAPErrorCodes.getCodeMap(errorCode);
        }
      }
    }
    if (result == null) {
      result = authOutput;
    }
    return result;
  }

  //Reads the stored AD credential for the given config id and returns the decrypted bindDN and bindPassword
  public static String getADCredentialById(int id) throws ActiveDirectoryException {
    String credentialJsonStr = null;
    // ADC.json under the DCT home holds one entry per config id, keyed by the id as a string.
    // Returns null when the file is empty, the id has no entry or the entry is empty;
    // requireNonNull throws if readFile gives null.
    String content = ClientUtils.readFile(ClientHome.getDCTHome() + File.separator + "ADC.json");
    if (!Objects.requireNonNull(content).isEmpty()) {
      JSONObject adcJson = new JSONObject(content);
      JSONObject credentialEncryptJson = adcJson.optJSONObject(String.valueOf(id));

      if (credentialEncryptJson != null && !credentialEncryptJson.isEmpty()) {
        // Both values must be present strings; a missing key makes get throw JSONException.
        String bindDN = (String) credentialEncryptJson.get("userName");
        String bindPassword = (String) credentialEncryptJson.get("password");

        try {
          bindDN = EncryptionUtils.decryptAES(bindDN);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
          // Any decryption failure is raised as ActiveDirectoryException, so callers handle one
          // checked type.
          throw new ActiveDirectoryException("Encryption error occurred", e);
        }

        try {
          bindPassword = EncryptionUtils.decryptAES(bindPassword);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
          throw new ActiveDirectoryException("Encryption error occurred", e);
        }

        JSONObject credentialJson = new JSONObject();
        credentialJson.put("bindDN", bindDN);
        credentialJson.put("bindPassword", bindPassword);

        credentialJsonStr = credentialJson.toString();
      }
    }
    return credentialJsonStr;
  }

  /**
   * Binds on port 3268 as the given bindDN@domain with the given password and reports whether a
   * person/user entry exists whose search attribute equals config.getBindDn(), not the bindDN
   * argument. Any failure, whether bind, search or other exception, gives false after logging, so
   * false does not tell a missing user from an unreachable server.
   */
  public static boolean checkADUserExistsOnServer(ADConfig config, String bindDN, String bindPassword) {
    try {
      Hashtable<String, String> env = new Hashtable<>();
      // Env variables contains the information of LDAP Server location
      env.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CTX_FACTORY);
      env.put(Context.PROVIDER_URL, LDAP_URL_PREFIX + config.getHost() + ":3268");
      env.put(Context.SECURITY_AUTHENTICATION, config.getAuthenticationMethod());
      env.put(Context.SECURITY_PRINCIPAL, bindDN + "@" + config.getDomain());
      env.put(Context.SECURITY_CREDENTIALS, bindPassword);

      String ldapSearchBase = config.getBaseDn();

      // Create Directory Context First
      DirContext dirContext = getDirContext(env);
      if (dirContext == null) return false;

      // Specify the search filter to match
      String searchFilter = getSearchFilter(config);

      // Create a basic search control to define the search scope
      SearchControls searchControls = getSearchControls();

      NamingEnumeration<SearchResult> userResults = getNamingEnumeration(dirContext, ldapSearchBase, searchFilter, searchControls);
      LDAPUtils.closeContext(dirContext);
      if (userResults == null) return false;

      // The count limit of 1 keeps the search to one entry, enough to answer yes or no.
      if (userResults.hasMoreElements()) {
        userResults.close();
        logger.logInfo(CLASSNAME, "AD User present in AD Server");
        return true;
      } else {
        logger.logInfo(CLASSNAME, "AD User not found in AD Server");
        return false;
      }
    } catch (Exception e) {
      logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
      return false;
    }

  }

  /**
   * Same escaping as authenticateUser, e.g. attribute "sAMAccountName" and bind DN "a(b" give
   * "(&(objectCategory=person)(objectClass=user)(sAMAccountName=a\28b))".
   */
  @NotNull
  private static String getSearchFilter(ADConfig config) {
    return "(&(objectCategory=person)(objectClass=user)(" + config.getSearchAttribute() + "=" + escapeLdapFilterValue(config.getBindDn()) + "))";
  }

  // Escapes characters that have a special meaning inside an LDAP search filter value
  private static String escapeLdapFilterValue(String value) {
    // Null passes through, and string concatenation then puts the text "null" into the filter.
    if (value == null) {
      return null;
    }
    // Each backslash, *, (, ) and NUL becomes a backslash and its two-digit hex code, e.g. "a*b"
    // becomes "a\2ab"; every other character is copied unchanged. Each input character is visited
    // once, so backslashes added here are never escaped again.
    StringBuilder sb = new StringBuilder();
    for (char c : value.toCharArray()) {
      switch (c) {
        case '\\' -> sb.append("\\5c");
        case '*' -> sb.append("\\2a");
        case '(' -> sb.append("\\28");
        case ')' -> sb.append("\\29");
        case '\0' -> sb.append("\\00");
        default -> sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Subtree search capped at one result, shared by the authentication and existence checks, which
   * need at most one match.
   */
  @NotNull
  private static SearchControls getSearchControls() {
    SearchControls searchControls = new SearchControls();
    searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
    searchControls.setCountLimit(1);
    return searchControls;
  }

  /**
   * Logs and returns null on a failed search so checkADUserExistsOnServer can answer false.
   */
  @Nullable
  private static NamingEnumeration<SearchResult> getNamingEnumeration(DirContext dirContext, String ldapSearchBase, String searchFilter, SearchControls searchControls) {
    try {
      return dirContext.search(ldapSearchBase, searchFilter, searchControls);
    } catch (NamingException e) {
      logger.logInfo(CLASSNAME, "failed to execute AD-Query to check User exists or not");
      logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
      return null;
    }
  }

  /**
   * Logs and returns null when the bind fails, so the caller answers false without a search.
   */
  @Nullable
  private static DirContext getDirContext(Hashtable<String, String> env) {
    try {
      DirContext dirContext = new InitialDirContext(env);
      logger.logInfo(CLASSNAME, "AD-CTX created");
      return dirContext;
    } catch (NamingException e) {
      logger.logInfo(CLASSNAME, "failed to Create AD-ctx");
      logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
      return null;
    }
  }

}
