/*
 * Looks up host credentials from a vault web service and tests them against hosts during
 * discovery. checkCyberArkCredential first revalidates a credential cached for the host's
 * ip-platform key. Otherwise it builds a new instance that loads client and trust stores, walks
 * the configured vault-type credentials in priority order, and queries the vault's Accounts API
 * for each one that matches the host. It turns each JSON answer into a temporary Credential and
 * validates it over Windows, SSH or SNMP. Working credentials are cached in two static maps
 * reached through the synchronized dispatcher synchronisedCyberArkMethod. Instance fields carry
 * state from URL building through the HTTP call to credential forming, so one instance holds one
 * test run.
 */
package com.sydanor.discoveryagentclient.cyberark;

import com.jcraft.jsch.Session;
import com.sydanor.discoveryagentclient.Client;
import com.sydanor.discoveryagentclient.ClientConstants;
import com.sydanor.discoveryagentclient.ClientHome;
import com.sydanor.discoveryagentclient.ClientLogger;
import com.sydanor.discoveryagentclient.ClientUtils;
import com.sydanor.discoveryagentclient.Credential;
import com.sydanor.discoveryagentclient.CredentialResponse;
import com.sydanor.discoveryagentclient.CredentialUtils;
import com.sydanor.discoveryagentclient.Print;
import com.sydanor.discoveryagentclient.SNMPFacade.SNMPUtils;
import com.sydanor.discoveryagentclient.sshfacade.SSHCredentialValidator;
import com.sydanor.discoveryagentclient.windowsFacade.WindowsAdapter;
import com.sydanor.keystore.DAKeyStoreManager;

import io.netty.handler.codec.http.FullHttpRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class CyberArkUtils {

    private static final String CLASSNAME = "CyberArkUtils";
    private static final ClientLogger logger = ClientLogger.getLogger();
    public static final String AN_ERROR_OCCURRED_WHILE_PROCESSING = "An error occurred while processing";
    /**
     * Vault records, matched by numeric id in getCyberArkCredential. This class never adds to the
     * list, so lookups return null until something fills it with the matching record.
     */
    public static final List<CyberArkCredential> allCyberArkCredentials = new ArrayList<CyberArkCredential>();
    public static String cyberArkParametersForDropdown = null;
    /**
     * Read in this class only to log them in checkCyberArkCredential; the message in
     * requestAllCyberArkCredentialsFromServer says the server request is what supplies these two
     * flags.
     */
    public static boolean SHOULD_CYBERARK_CREDENTIAL_CHECK = false;
    public static boolean CYBERARK_CREDENTIAL_CHECK_AT_START = false;

    /**
     * Set in cyberArkCredentialTest from the JRE home, first under lib/security and on a retry
     * under jre/lib/security; installSslContext loads the trust store from it.
     */
    private String cacertPath = null;
    private String cacertPassword = null;
    /**
     * Fixed to appKeystore/cyberark.p12 under the home's config/ssl directory; installSslContext
     * refuses it if it normalizes to a path outside config/ssl.
     */
    private String cyberarkCertificateFilePath = null;
    private String cyberarkCertificatePassword = null;
    /**
     * urlToConnect and address are written by formBasicUrl and read by getCyberArkResponse, so
     * formBasicUrl must run first for each vault record.
     */
    private String urlToConnect = null;
    private String address = null;
    /**
     * Holds the last parsed vault answer. formTemporaryCredentialObject reads it, and only after
     * getCyberArkResponse has returned true for the current record.
     */
    private JSONObject cyberarkCredentialJson = null;
    /**
     * Cache of working vault credentials: key ip-platformType (see getKey) maps to a credential
     * name, which nameToCredentialMap maps to the Credential object. A failure removes only the
     * host key; names stay until clearAll.
     */
    public static final Map<String, String> ipToCredentialNameMap = new HashMap<String, String>();
    /**
     * The first Credential stored under a name is kept; addWorkingCyberArk does not overwrite it,
     * so later hosts mapped to that name share the stored object.
     */
    public static final Map<String, Credential> nameToCredentialMap = new HashMap<String, Credential>();
    /**
     * Set by getCyberArkResponse on every false return; cleared before each record's API check.
     * checkCyberArkApiForHost reads it to turn a failure into the CYBERARK_API_UNREACHABLE marker.
     */
    private boolean networkFailure;

    /**
     * Marker response text; callers compare getResponse() with it to tell an unreachable vault
     * from a rejected credential, and checkCyberArkCredential returns on it without updating the
     * cache.
     */
    private static final String CYBERARK_API_UNREACHABLE = "CYBERARK_API_UNREACHABLE";

    public static final Map<String, String> ipToHostNameMap = new HashMap<String, String>();

    /**
     * Reads both passwords from the application keystore on every call and fixes the client store
     * path; it must run before installSslContext, which needs all three. cacertPath is not set
     * here.
     */
    private void initializeCertificateBaseValues() {
        cacertPassword = DAKeyStoreManager.getKeystoreValue("cacertPassword");
        cyberarkCertificateFilePath = ClientHome.getDCTHome() + File.separator + "config" + File.separator + "ssl" + File.separator + "appKeystore" + File.separator + "cyberark.p12";
        cyberarkCertificatePassword = DAKeyStoreManager.getKeystoreValue("cyberarkCertificatePassword");
    }

    /**
     * Builds a TLS context with the vault client certificate as key material and the JRE cacerts
     * as trust. It then installs the context as the JVM-wide default socket factory for
     * HttpsURLConnection, which is how getCyberArkResponse picks it up without further setup.
     */
    private void installSslContext() throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, KeyManagementException {
        KeyStore clientStore = KeyStore.getInstance("PKCS12");
        Path certBaseDirectory = Paths.get(ClientHome.getDCTHome(), "config", "ssl").normalize();
        Path cyberarkCertPath = Paths.get(cyberarkCertificateFilePath).normalize();
        // Both paths are normalized before startsWith, so a path using .. to leave config/ssl is
        // rejected. The SecurityException is a RuntimeException and reaches the retry catch in
        // cyberArkCredentialTest.
        if (!cyberarkCertPath.startsWith(certBaseDirectory)) {
            throw new SecurityException("Path traversal detected in certificate path.");
        }
        // One password opens the PKCS12 store here and also unlocks its private key in kmf.init
        // below.
        clientStore.load(Files.newInputStream(cyberarkCertPath), cyberarkCertificatePassword.toCharArray());


        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(clientStore, cyberarkCertificatePassword.toCharArray());
        KeyManager[] kms = kmf.getKeyManagers();


        KeyStore trustStore = KeyStore.getInstance("JKS");
        // A missing or unreadable cacerts fails here. cyberArkCredentialTest retries once with the
        // jre/lib/security layout when the exception message mentions cacerts.
        trustStore.load(Files.newInputStream(Paths.get(cacertPath)), cacertPassword.toCharArray());


        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);
        TrustManager[] tms = tmf.getTrustManagers();

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kms, tms, new SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }





    /**
     * Joins every line with no separator, so line breaks are dropped. The JSON parser and the log
     * excerpts receive the body as one line.
     */
    private String readAll(BufferedReader br) throws IOException {
        String strCurrentLine;
        StringBuilder output = new StringBuilder();
        while ((strCurrentLine = br.readLine()) != null) {
            output.append(strCurrentLine);
        }
        return output.toString();
    }

    /**
     * Copies each present key into a new CyberArkCredential as text, leaving absent keys at the
     * object's defaults. One try covers every key, so an id that fails to parse is logged, the
     * fields after it stay unset, and the partly filled object is still returned.
     */
    public static CyberArkCredential formCredentialStructure(JSONObject json) {
        CyberArkCredential cyberArkCredential = new CyberArkCredential();
        try {
            if (json.opt("id") != null) {
                cyberArkCredential.setId(getIntegerFromString(json, "id"));
            }
            if (json.opt("endPoint") != null) {
                cyberArkCredential.setEndPoint(json.get("endPoint").toString());
            }
            if (json.opt("port") != null) {
                cyberArkCredential.setPort(json.get("port").toString());
            }
            if (json.opt("platformType") != null) {
                cyberArkCredential.setPlatformType(json.get("platformType").toString());
            }
            if (json.opt("applicationId") != null) {
                cyberArkCredential.setApplicationId(json.get("applicationId").toString());
            }
            if (json.opt("safe") != null) {
                cyberArkCredential.setSafe(json.get("safe").toString());
            }
            if (json.opt("cyberArkSideMap") != null) {
                cyberArkCredential.setCyberArkSideMap(json.get("cyberArkSideMap").toString());
            }
            if (json.opt("sydanorMap") != null) {
                cyberArkCredential.setSydanorMap(json.get("sydanorMap").toString());
            }
            if (json.opt("value") != null) {
                cyberArkCredential.setValue(json.get("value").toString());
            }
        } catch (Exception e) {
            logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
        }
        return cyberArkCredential;
    }

    /**
     * Parses through float, so 7, 7.0 and the string 7.9 are all accepted. The value is floored:
     * 7.9 gives 7 and -1.5 gives -2. A missing key or non-numeric text throws to the caller.
     */
    public static int getIntegerFromString(JSONObject jsonObject, String key) {
        float floatVal = Float.parseFloat(jsonObject.get(key).toString());
        return (int) Math.floor(floatVal);
    }

    /**
     * Only writes the request on the shared server channel and returns at once; nothing is read
     * back or awaited here.
     */
    public static void requestAllCyberArkCredentialsFromServer(String sessionId) {
        System.out.println(CLASSNAME + " requestAllCyberArkCredentialsFromServer GET_ALL_CYBERARK_CREDENTIALS");
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("sessionid", sessionId);
        Print.print(CLASSNAME, "requestAllCyberArkCredentialsFromServer", "/getAllCyberarkCredentials : This Request will not fetch CyberArk Credentials. It will frtch only SHOULD_CYBERARK_CREDENTIAL_CHECK and CYBERARK_CREDENTIAL_CHECK_AT_START");
        FullHttpRequest fullrequest = ClientUtils.createHttpRequest(Client.getServerUrl(), "/getAllCyberarkCredentials", paramsMap, sessionId);
        Client.getServerChannel().write(fullrequest);

    }

    /**
     * Like the request above, it only writes the attributes request with the session id and does
     * not wait for the reply.
     */
    public static void getDropDownValuesForCyberArk(String sessionId) {
        System.out.println(CLASSNAME + " getDropDownValuesForCyberArk GET_CYBERARK_ATTRIBUTES");
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("sessionid", sessionId);
        Print.print(CLASSNAME, "getDropDownValuesForCyberArk", "/getCyberArkAttributes : This Request will fetch CyberArk Parameters");
        FullHttpRequest fullrequest = ClientUtils.createHttpRequest(Client.getServerUrl(), "/getCyberArkAttributes", paramsMap, sessionId);
        Client.getServerChannel().write(fullrequest);

    }

    /**
     * Returns cyberark.json directly under the home directory, built with the platform separator.
     */
    public static String getCyberArkCredentialsFilePath() {
        return ClientHome.getDCTHome() + File.separator + "cyberark.json";
    }

    /**
     * Two-stage check: first the cached credential for ip-platformType, then a fresh scan of vault
     * records. It returns a successful response, the CYBERARK_API_UNREACHABLE marker or null. The
     * caller's triedCredentials and lowPrivilegeCredential lists may be appended to along the way.
     */
    public static CredentialResponse checkCyberArkCredential(String ip, String platformType, int port, ArrayList<String> triedCredentials, ArrayList<Credential> lowPrivilegeCredential, String domainName) {
        Print.print(CLASSNAME, "checkCyberArkCredential1", "[" + ip + " : " + platformType + "]SHOULD_CYBERARK_CREDENTIAL_CHECK : " + SHOULD_CYBERARK_CREDENTIAL_CHECK + " , CYBERARK_CREDENTIAL_CHECK_AT_START : " + CYBERARK_CREDENTIAL_CHECK_AT_START);
        Print.print(CLASSNAME, "checkCyberArkCredential1", "[" + ip + " : " + platformType + "]CyberArk check at" + (CYBERARK_CREDENTIAL_CHECK_AT_START ? " begining " : " ending ") + "started.");
        Print.print(CLASSNAME, "checkCyberArkCredential1", "[" + ip + " : " + platformType + "]Going to check for Working CyberArk Credentials");
        CredentialResponse credentialResponse;
        //Getting a temporary CyberArk Credential if CyberArk Credential is working in Map.
        Credential credential = CyberArkUtils.synchronisedCyberArkMethod("get", ip, platformType, null);
        //If We have CyberArk Temporary Credential
        if (credential != null) {
            // The cached credential is revalidated against the host rather than reused blindly.
            // updateWorkingCyberArkCredential then keeps it on success or drops the host key on
            // failure before the scan runs.
            credentialResponse = checkExistingWorkingCyberArkCredential(ip, platformType, lowPrivilegeCredential, port, credential);
            Print.print(CLASSNAME, "checkCyberArkCredential1", "[" + ip + " : " + platformType + "] CyberArk Temporary Credential present in working CyberArk Credential worked for key : " + CyberArkUtils.getKey(ip, platformType));
            credentialResponse = updateWorkingCyberArkCredential(ip, platformType, credentialResponse);
            if (credentialResponse != null) {
                //Credential worked
                return credentialResponse;
            }
        }
        Print.print(CLASSNAME, "checkCyberArkCredential1", "[" + ip + " : " + platformType + "] CyberArk Temporary Credential not present in working CyberArk Credential for host : " + CyberArkUtils.getKey(ip, platformType));
        // A fresh instance is needed because the URL, host and last JSON answer live in instance
        // fields.
        CyberArkUtils cyberArkUtils = new CyberArkUtils();
        credentialResponse = cyberArkUtils.cyberArkCredentialTest(ip, platformType, triedCredentials, lowPrivilegeCredential, port, domainName);
        // The unreachable marker is returned as it is, so this path makes no further cache change
        // and the caller can tell an outage from a rejected credential.
        if (credentialResponse != null && credentialResponse.getResponse().equals(CYBERARK_API_UNREACHABLE)) {
            return credentialResponse;
        }
        // A null scan result also passes through here, which removes any remaining host key.
        credentialResponse = updateWorkingCyberArkCredential(ip, platformType, credentialResponse);
        if (credentialResponse != null) {
            return credentialResponse;
        }
        Print.print(CLASSNAME, "checkCyberArkCredential1", "[" + ip + " : " + platformType + "] CyberArk check didn't work.");
        return null;
    }

    /**
     * Returns the response only when it succeeded with a vault-type credential, after pointing the
     * ip-platform key at that credential's name. In every other case it removes the key and
     * returns null. Example: the key maps to name A and a new success carries name B, so the key
     * is removed and re-added pointing to B; if the name is still A, nothing changes.
     */
    private static CredentialResponse updateWorkingCyberArkCredential(String ip, String platformType, CredentialResponse credentialResponse) {
        if (credentialResponse != null) {
            Print.print(CLASSNAME, "updateWorkingCyberArkCredential", "[" + ip + " : " + platformType + "] CyberArk Credential Status : " + credentialResponse.getStatus());
            if (credentialResponse.getStatus()) {
                // A successful response with a non-vault credential type is treated as a failure
                // here: the key is removed and null returned.
                if (credentialResponse.getCredential() != null && credentialResponse.getCredential().getCredentialType() == ClientConstants.CredentialTypes.CYBER_ARK) {
                    Credential credential = CyberArkUtils.synchronisedCyberArkMethod("get", ip, platformType, null);
                    if (credential != null) {
                        if (!credential.getName().equals(credentialResponse.getCredential().getName())) {
                            // Remove comes before add because addWorkingCyberArk only inserts a
                            // key that is absent.
                            CyberArkUtils.synchronisedCyberArkMethod("remove", ip, platformType, null);
                            CyberArkUtils.synchronisedCyberArkMethod("add", ip, platformType, credentialResponse.getCredential());
                            Print.print(CLASSNAME, "updateWorkingCyberArkCredential", "[" + ip + " : " + platformType + "] Replaced Old CyberArk Temp Credential with New for " + CyberArkUtils.getKey(ip, platformType));
                        }
                        else {
                            Print.print(CLASSNAME, "updateWorkingCyberArkCredential", "[" + ip + " : " + platformType + "] CyberArk working Credential present in map so ignoring.");
                        }
                    }
                    else {
                        CyberArkUtils.synchronisedCyberArkMethod("add", ip, platformType, credentialResponse.getCredential());
                        Print.print(CLASSNAME, "updateWorkingCyberArkCredential", "[" + ip + " : " + platformType + "] Adding CyberArk Temp Credential to " + CyberArkUtils.getKey(ip, platformType));
                    }
                    return credentialResponse;
                }
                else {
                    Print.print(CLASSNAME, "updateWorkingCyberArkCredential", "[" + ip + " : " + platformType + "] Get a non CyberArk Credential so ignoring");
                }
            }
        }
        //Remove if already Present.
        CyberArkUtils.synchronisedCyberArkMethod("remove", ip, platformType, null);
        return null;
    }

    /**
     * Single synchronized entry point to the cache, so get, add, remove and clearAll calls through
     * it run one at a time on the class lock. Only get returns a value; the other types and any
     * unknown string return null.
     */
    public static synchronized Credential synchronisedCyberArkMethod(String type, String ip, String platformType, Credential credential) {
        switch (type) {
            case "get":
                return getWorkingCyberArkFromMap(ip, platformType);
            case "add":
                addWorkingCyberArk(ip, platformType, credential);
                break;
            case "remove":
                removeworkingCyberArkIp(ip, platformType);
                break;
            case "clearAll":
                clearWorkingCyberArkMaps();
                break;
        }
        return null;
    }

    /**
     * Two-step lookup; returns null when the key is unmapped or when its name has no Credential in
     * nameToCredentialMap.
     */
    private static Credential getWorkingCyberArkFromMap(String ip, String platformType) {
        Credential credential = null;
        if (ipToCredentialNameMap.get(getKey(ip, platformType)) != null) {
            String name = ipToCredentialNameMap.get(getKey(ip, platformType));
            credential = nameToCredentialMap.get(name);
        }
        return credential;
    }

    /**
     * Neither map is overwritten: an existing host key and a Credential already stored under the
     * same name are both kept. The credential must be non-null, because its name is read first.
     */
    private static void addWorkingCyberArk(String ip, String platformType, Credential credential) {
        if (ipToCredentialNameMap.get(getKey(ip, platformType)) == null) {
            ipToCredentialNameMap.put(getKey(ip, platformType), credential.getName());
            Print.print(CLASSNAME, "addWorkingCyberArks", "[" + ip + " : " + platformType + "] Added host into CyberArk Credential Mapping.");
        }
        if (nameToCredentialMap.get(credential.getName()) == null) {
            nameToCredentialMap.put(credential.getName(), credential);
            Print.print(CLASSNAME, "addWorkingCyberArks", "[" + ip + " : " + platformType + "] Added " + credential.getName() + " CyberArk Credential to CyberArk Mapping.");
        }
    }

    /**
     * Only the host key is removed; the Credential stays in nameToCredentialMap for other hosts
     * mapped to the same name.
     */
    private static void removeworkingCyberArkIp(String ip, String platformType) {
        if (ipToCredentialNameMap.get(getKey(ip, platformType)) != null) {
            ipToCredentialNameMap.remove(getKey(ip, platformType));
            Print.print(CLASSNAME, "removeworkingCyberArkIp", "[" + ip + " : " + platformType + "] Removing CyberArk Credential Mapping.");
        }
        else {
            Print.print(CLASSNAME, "removeworkingCyberArkIp", "[" + ip + " : " + platformType + "] Nothing to Remove from CyberArk Credential Mapping.");
        }
    }

    /**
     * Empties both maps, logging only for a map that held entries.
     */
    public static void clearWorkingCyberArkMaps() {
        if (!ipToCredentialNameMap.isEmpty()) {
            Print.print(CLASSNAME, "clearCyberArkMaps", "*********************************Cleared ipToCredentialNameMap Map*********************************");
        }
        ipToCredentialNameMap.clear();
        if (!nameToCredentialMap.isEmpty()) {
            Print.print(CLASSNAME, "clearCyberArkMaps", "*********************************Cleared nameToCredentialMap Map*********************************");
        }
        nameToCredentialMap.clear();
    }

    private static String getKey(String ip, String platformType) {
        StringJoiner stringJoiner = new StringJoiner("-");
        stringJoiner.add(ip);
        stringJoiner.add(platformType);
        return stringJoiner.toString();
    }

    /**
     * Scans every vault-type credential for one that matches the host and works, and returns the
     * first success. Otherwise it returns the unreachable marker if the last record checked hit
     * it, or null. The outer loop runs at most twice so the trust store can fall back from
     * lib/security to jre/lib/security; a setup failure on the second pass is rethrown as
     * RuntimeException.
     */
    public CredentialResponse cyberArkCredentialTest(String ip, String platformType, ArrayList<String> triedCredentials, ArrayList<Credential> lowPrivilegeCredential, int port, String domainName) {
        Print.print(CLASSNAME, "cyberArkCredentialTest", "[" + ip + " : " + platformType + "] Started CyberArk Credential check.");

        CredentialResponse lastCredentialResponse = null;
        List<Credential> credentials = CredentialUtils.getAllCredentialsOfType(ClientConstants.CredentialTypes.CYBER_ARK);
        if (!credentials.isEmpty()) {
            CredentialResponse credentialResponse;
            // Only lists with two or more entries are reordered, through
            // WindowsAdapter.sortCredentials; a single credential keeps its place.
            if (credentials.size() > 1) {
                Print.print(CLASSNAME, "cyberArkCredentialTest", "[" + ip + " : " + platformType + "] More than 1 CyberArk Credential found so sorting according to priority.");
                credentials = WindowsAdapter.sortCredentials(credentials);
            }
            // jrehome.dat holds the JRE path, possibly quoted. Quotes and surrounding spaces are
            // stripped, and a null read throws NullPointerException here, before the retry loop
            // can catch it.
            String javaHome = ClientUtils.readFile(ClientHome.getDCTHome() + File.separator + "jrehome.dat");
            javaHome = Objects.requireNonNull(javaHome).replace("\"", "").trim();
            cacertPath = javaHome + File.separator + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts";
            for (int i = 0; i < 2; i++) {
                try {
                    // Both SSL steps run inside the loop so the second pass reloads with the
                    // changed cacertPath.
                    initializeCertificateBaseValues();
                    installSslContext();
                    for (Credential credential : credentials) {
                        try {
                            // For unix hosts triedCredentials is neither read nor added to, so
                            // every record is checked; other platforms skip profile ids that
                            // earlier checks already tried.
                            if (platformType.equals("unix") || !triedCredentials.contains(credential.getCredentialProfileId())) {
                                // Links the generic Credential to its vault record by id. A
                                // non-integer id throws and is logged by the inner catch, which
                                // skips only that credential.
                                CyberArkCredential cyberArkCredential = CyberArkUtils.getCyberArkCredential(credential.getId());
                                if (cyberArkCredential != null) {
                                    Print.print(CLASSNAME, "cyberArkCredentialTest", "[" + ip + " : " + platformType + "] Checking Credential id : " + credential.getId() + ", Platform Typre : " + cyberArkCredential.getPlatformType() + ", Sydanor Mapping : " + cyberArkCredential.getSydanorMap() + ", cyberArk Mapping : " + cyberArkCredential.getCyberArkSideMap() + ", Value : " + cyberArkCredential.getValue());
                                    //Credential platform must fit the host's platform type
                                    if (cyberArkCredential.getPlatformType().equalsIgnoreCase("windows") && (platformType.equalsIgnoreCase("windows") || platformType.equalsIgnoreCase("networkDevice")) || cyberArkCredential.getPlatformType().equalsIgnoreCase("ssh") && (platformType.equalsIgnoreCase("unix") || platformType.equalsIgnoreCase("networkDevice"))) {
                                        // Reached only when the record's platform fits the host:
                                        // windows records for windows or networkDevice hosts, ssh
                                        // records for unix or networkDevice hosts.
                                        // proceedWithCredential then checks the host against the
                                        // record's mapping.
                                        if (proceedWithCredential(cyberArkCredential, ip, domainName)) {
                                            Print.print(CLASSNAME, "cyberArkCredentialTest", "[" + ip + " : " + platformType + "] Matching Credential Found with Credential id : " + credential.getId() + ", Sydanor Mapping : " + cyberArkCredential.getSydanorMap() + ", cyberArk Mapping : " + cyberArkCredential.getCyberArkSideMap() + ", Value : " + cyberArkCredential.getValue());
                                            // Reset for each record so a failure flag left by an
                                            // earlier record does not mark this one unreachable.
                                            networkFailure = false;
                                            credentialResponse = checkCyberArkApiForHost(ip, platformType, triedCredentials, lowPrivilegeCredential, port, cyberArkCredential);
                                            lastCredentialResponse = credentialResponse;
                                            if (credentialResponse != null) {
                                                // An unreachable vault moves the scan on to the next
                                                // record; lastCredentialResponse keeps the marker in
                                                // case nothing later succeeds.
                                                if (credentialResponse.getResponse().equals(CYBERARK_API_UNREACHABLE)) {
                                                    continue;
                                                }
                                                return credentialResponse;
                                            }
                                            else {
                                                if (!platformType.equals("unix")) {
                                                    // Recording the profile id makes later checks for
                                                    // this host skip it, including the guards in
                                                    // windowsIfNotTried and networkDeviceIfNotTried.
                                                    triedCredentials.add(credential.getCredentialProfileId());
                                                }
                                            }
                                        }
                                    }
                                }
                                else {
                                    Print.print(CLASSNAME, "cyberArkCredentialTest", "[" + ip + " : " + platformType + "] CyberArk main Credential available with id : " + credential.getId() + " but CyberArk credential isn't available for the same");
                                }
                            }
                        } catch (Exception e) {
                            // A failure with one credential is logged and the scan continues with
                            // the next.
                            logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
                        }
                    }
                    // Ends the retry loop after one full pass; only setup exceptions from the key
                    // store or SSL steps reach the outer catch.
                    break;
                } catch (Exception e) {
                    logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
                    // On the second pass any setup failure ends the scan by throwing, and the
                    // exception also leaves checkCyberArkCredential.
                    if (i == 1) {
                        throw new RuntimeException(e);
                    }
                    // Only a message naming cacerts switches the path; any other first-pass
                    // failure retries with the same settings.
                    if (e.getMessage().contains("cacerts")) {
                        cacertPath = javaHome + File.separator + "jre" + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts";
                        Print.print(CLASSNAME, "cyberArkCredentialTest", "[" + ip + " : " + platformType + "] App cacert path didn't work so trying with different Path for Cacert assumming old App.");
                    }
                }
            }
        }
        else {
            Print.print(CLASSNAME, "cyberArkCredentialTest", "[" + ip + " : " + platformType + "] No CyberArk Credentials available");
        }
        if (lastCredentialResponse != null && lastCredentialResponse.getResponse().equals(CYBERARK_API_UNREACHABLE)) {
            return lastCredentialResponse;
        }
        return null;
    }

    /**
     * Decides whether a record applies to this host. A record whose vault-side map is Object with
     * a non-empty value matches every host. Otherwise the local mapping decides: Domain needs an
     * exact, case-sensitive match with a non-null domainName; IP Address needs the exact ip or *;
     * Subnet needs a valid CIDR whose expanded addresses contain the ip. Any other mapping text
     * returns false.
     */
    private boolean proceedWithCredential(CyberArkCredential cyberArkCredential, String ip, String domainName) {
        boolean proceed = false;

        if (cyberArkCredential.getCyberArkSideMap() != null && cyberArkCredential.getCyberArkSideMap().equalsIgnoreCase("Object") && !cyberArkCredential.getValue().equalsIgnoreCase("")) {
            return true;
        }
        switch (cyberArkCredential.getSydanorMap()) {
            case "Domain":

                if (domainName != null) {
                    proceed = cyberArkCredential.getValue().equals(domainName);
                }
                break;
            case "IP Address":
                if (cyberArkCredential.getValue().equals(ip) || cyberArkCredential.getValue().equals("*")) {
                    proceed = true;
                }
                break;
            case "Subnet":
                boolean isValidSubnet = isValidSubnet(cyberArkCredential.getValue());
                proceed = isValidSubnet && ClientUtils.getIPAddressesFromRange(cyberArkCredential.getValue()).contains(ip);
                break;
        }
        return proceed;
    }

    /**
     * Linear search by id that returns null when no record matches. Integer.parseInt throws for a
     * non-numeric id, and cyberArkCredentialTest's inner catch logs it.
     */
    public static CyberArkCredential getCyberArkCredential(String id) {
        return allCyberArkCredentials.stream().filter(tempCyberArkCredential -> tempCyberArkCredential.getId() == Integer.parseInt(id)).findFirst().orElse(null);
    }

    /**
     * A success passes through. A failure with networkFailure set becomes a response with no
     * credential, status false and the CYBERARK_API_UNREACHABLE text. A failure while the flag is
     * clear, such as a rejected login after a good API answer, gives null.
     */
    private CredentialResponse checkCyberArkApiForHost(String ip, String platformType, ArrayList<String> triedCredentials, ArrayList<Credential> lowPrivilegeCredential, int port, CyberArkCredential cyberArkCredential) {
        Print.print(CLASSNAME, "checkCyberArkApiForHost", "[" + ip + " : " + platformType + "][CyberArk Credential Id : " + cyberArkCredential.getId() + "] found cyberArk Credential will check.");
        CredentialResponse credentialResponse;
        credentialResponse = getCredentialResponseForWorkingCyberArk(ip, platformType, triedCredentials, lowPrivilegeCredential, port, cyberArkCredential);
        if (credentialResponse != null) {
            return credentialResponse;
        }
        if (networkFailure) {
            Print.print(CLASSNAME, "checkCyberArkApiForHost", "[" + ip + " : " + platformType + "][CyberArk Credential Id : " + cyberArkCredential.getId() + "][host : " + ip + "] Skipping the credential maybe " + CYBERARK_API_UNREACHABLE);
            return new CredentialResponse(null, CYBERARK_API_UNREACHABLE, false);
        }
        return null;
    }

    /**
     * Calls the vault, builds a temporary Credential from the answer and validates it for the
     * host's platform. Only a successful response whose credential is vault-typed is returned. An
     * unknown platformType, a failed API call or a failed validation gives null.
     */
    private CredentialResponse getCredentialResponseForWorkingCyberArk(String ip, String platformType, ArrayList<String> triedCredentials, ArrayList<Credential> lowPrivilegeCredential, int port, CyberArkCredential cyberArkCredential) {
        CredentialResponse credentialResponse = null;
        boolean isAPIResponseAvailable = testCyberArkApi(ip, platformType, cyberArkCredential);
        Print.print(CLASSNAME, "getCredentialResponseForWorkingCyberArk", "[" + ip + " : " + platformType + "][CyberArk Credential Id : " + cyberArkCredential.getId() + "] >> is API Response Available : " + isAPIResponseAvailable);
        if (isAPIResponseAvailable) {
            Credential tempCredential = formTemporaryCredentialObject(cyberArkCredential);
            Print.print(CLASSNAME, "getCredentialResponseForWorkingCyberArk", "[" + ip + " : " + platformType + "][CyberArk Credential Id : " + cyberArkCredential.getId() + "] >> Formed Temporary Credential");
            switch (platformType) {
                case "windows":
                    credentialResponse = windowsIfNotTried(ip, tempCredential, triedCredentials, lowPrivilegeCredential);
                    break;

                case "unix":
                    // Unix does not use triedCredentials here, in line with the scan loop, which
                    // never records unix tries.
                    credentialResponse = CyberArkUtils.unix(ip, tempCredential);
                    break;

                case "networkDevice":
                    credentialResponse = networkDeviceIfNotTried(ip, tempCredential, triedCredentials, port);
                    break;
            }
        }
        if (credentialResponse != null && credentialResponse.getStatus() && credentialResponse.getCredential() != null && credentialResponse.getCredential().getCredentialType() == ClientConstants.CredentialTypes.CYBER_ARK) {
            return credentialResponse;
        }
        else {
            Print.print(CLASSNAME, "getCredentialResponseForWorkingCyberArk", "[" + ip + " : " + platformType + "][CyberArk Credential Id : " + cyberArkCredential.getId() + "] Failure.");
            return null;
        }
    }

    /**
     * formBasicUrl must run before the call because getCyberArkResponse reads the fields it sets.
     */
    private boolean testCyberArkApi(String ip, String platformType, CyberArkCredential cyberArkCredential) {
        formBasicUrl(cyberArkCredential, ip);
        boolean success = getCyberArkResponse();
        if (!success) {
            Print.print(CLASSNAME, "testCyberArkApi", "[" + ip + " : " + platformType + "][CyberArk Credential Id : " + cyberArkCredential.getId() + "] Credential Object could not be formed.");
        }
        return success;
    }

    private void formBasicUrl(CyberArkCredential cyberArkCredential, String ip) {
        if (cyberArkCredential.getApplicationId() == null) {
            // This exception leaves testCyberArkApi unhandled, and cyberArkCredentialTest's
            // per-credential catch logs it.
            throw new RuntimeException("ApplicationId cannot be null");
        }

        StringBuilder urlBuilder = new StringBuilder();

        // Build base URL
        urlBuilder.append(cyberArkCredential.getEndPoint());

        // Add port if valid
        if (cyberArkCredential.getPort() != null && !cyberArkCredential.getPort().trim().isEmpty()) {
            urlBuilder.append(":").append(cyberArkCredential.getPort());
        }

        // Append API path and required parameters
        urlBuilder.append("/AIMWebService/api/Accounts?");

        // Add Application ID (required parameter)
        try {
            urlBuilder.append("AppID=").append(URLEncoder.encode(cyberArkCredential.getApplicationId(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException("Error encoding URL parameters", e);
        }
        // Add Safe name if specified
        if (cyberArkCredential.getSafe() != null && !cyberArkCredential.getSafe().trim().isEmpty()) {
            try {
                urlBuilder.append("&safe=").append(URLEncoder.encode(cyberArkCredential.getSafe(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException("Error encoding URL parameters", e);
            }
        }

        // Add the mapping parameter if specified; an IP Address wildcard is replaced by the host
        if (cyberArkCredential.getCyberArkSideMap() != null && !cyberArkCredential.getCyberArkSideMap().trim().isEmpty() && !cyberArkCredential.getValue().equalsIgnoreCase("")) {

            try {
                String valueToAppend = cyberArkCredential.getValue();
                // A * value becomes the host ip only under an IP Address mapping; in any other
                // case * is sent as it is.
                if ("*".equals(valueToAppend) && "IP Address".equalsIgnoreCase(cyberArkCredential.getSydanorMap())) {
                    valueToAppend = ip;
                }
                urlBuilder.append("&").append(URLEncoder.encode(cyberArkCredential.getCyberArkSideMap(), StandardCharsets.UTF_8)).append("=").append(URLEncoder.encode(valueToAppend, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException("Error encoding URL parameters", e);
            }
        }

        this.urlToConnect = urlBuilder.toString();
        this.address = ip;

        Print.print(CLASSNAME, "formBasicUrl", "[" + address + "] URL : " + urlToConnect);
    }

    /**
     * Returns true for an HTTP 200 body that parses as JSON and stores the parsed object. Every
     * false return also sets networkFailure, so an HTTP 401 or 404 is reported upstream as
     * CYBERARK_API_UNREACHABLE just as a dropped connection is, and the scan moves on to the next
     * record.
     */
    private boolean getCyberArkResponse() {
        boolean success = false;

        try {
            URL url = URI.create(urlToConnect).toURL();
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

            BufferedReader br = null;
            try {
                // getInputStream throws for HTTP error statuses. The body is then read from the
                // error stream for logging, and success stays false.
                br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                success = true;
            } catch (Exception e) {
                if (connection.getErrorStream() != null) {
                    br = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                } else {
                    // No error stream means no HTTP answer arrived at all, such as a refused
                    // connection or a failed TLS handshake.
                    Print.print(CLASSNAME, "getCyberArkResponse", "[" + address + "] Could not connect to CyberArk Endpoint [" + urlToConnect + "] may be Internet issue or CyberArk VM's could be suspended.");
                    logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
                    networkFailure = true;
                }
            }

            if (br != null) {
                String stringResult = readAll(br);

                // Handle HTTP response code checking
                int responseCode = -1;
                try {
                    responseCode = connection.getResponseCode();
                    Print.print(CLASSNAME, "getCyberArkResponse", "[" + address + "] HTTP Response Code: " + responseCode);
                } catch (Exception ex) {
                    Print.print(CLASSNAME, "getCyberArkResponse", "[" + address + "] Could not retrieve HTTP response code: " + ex.getMessage());
                }

                // More granular error handling
                if (responseCode == 200 && success) {
                    try {
                        // Response is successful, parse JSON safely
                        cyberarkCredentialJson = new JSONObject(stringResult);
                        Print.print(CLASSNAME, "getCyberArkResponse", "[" + address + "] Successfully retrieved credentials from CyberArk API.");
                    } catch (JSONException jsonEx) {
                        // Response was 200 but not valid JSON
                        Print.print(CLASSNAME, "getCyberArkResponse", "[" + address + "] HTTP 200 but invalid JSON response: " + (stringResult.length() > 500 ? stringResult.substring(0, 500) + "..." : stringResult));
                        logger.logErrorPrintStackTrace("JSON parsing failed for CyberArk response", jsonEx);
                        cyberarkCredentialJson = null;
                        networkFailure = true;
                        success = false;
                    }
                } else if (responseCode == -1) {
                    // Couldn't get response code, log the content and treat it as a failure
                    Print.print(CLASSNAME, "getCyberArkResponse", "[" + address + "] Response code unavailable. Response content: " + (stringResult.length() > 500 ? stringResult.substring(0, 500) + "..." : stringResult));
                    cyberarkCredentialJson = null;
                    networkFailure = true;
                } else {
                    // Log different types of errors with specific messages
                    String errorMsg;
                    // The switch only picks the log text; every branch clears the stored JSON and
                    // sets networkFailure the same way.
                    switch (responseCode) {
                        case 401:
                            errorMsg = "Authentication failed - check Application ID and permissions";
                            break;
                        case 403:
                            errorMsg = "Access forbidden - check CyberArk permissions and Safe access";
                            break;
                        case 404:
                            errorMsg = "Resource not found - check Safe name, Object name, or endpoint URL";
                            break;
                        case 500:
                            errorMsg = "CyberArk server error - check CyberArk server logs";
                            break;
                        default:
                            errorMsg = "Unexpected error response";
                            break;
                    }

                    Print.print(CLASSNAME, "getCyberArkResponse", "[" + address + "] " + errorMsg + " (HTTP " + responseCode + "). Response: " + (stringResult.length() > 500 ? stringResult.substring(0, 500) + "..." : stringResult));
                    cyberarkCredentialJson = null;
                    networkFailure = true;
                }
            }
        } catch (Exception e) {
            Print.print(CLASSNAME, "getCyberArkResponse", "[" + address + "] Exception occurred while processing CyberArk API response: " + e.getMessage());
            logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
            networkFailure = true;
            cyberarkCredentialJson = null;
        }

        return success;
    }

    /**
     * Maps the vault JSON keys Name, UserName, PolicyID and Content onto a new active Credential
     * whose id and profile id are the record id as text. UnixSSH puts Content in the password,
     * UnixSSHKeys puts it in the private key, and any other policy puts it in the password with
     * workgroup set. A Domain mapping then sets the domain and clears workgroup. JSONObject.get
     * throws on a missing key, so such an answer surfaces as a RuntimeException.
     */
    private Credential formTemporaryCredentialObject(CyberArkCredential cyberArkCredential) {
        try {

            Credential credential = new Credential();
            credential.setId(String.valueOf(cyberArkCredential.getId()));
            credential.setCredentialProfileId(String.valueOf(cyberArkCredential.getId()));
            credential.setCredentialType(ClientConstants.CredentialTypes.CYBER_ARK);
            credential.setWorkgroup(false);
            credential.setActive(true);

            if (cyberarkCredentialJson.get("Name") != null) {
                credential.setName(cyberarkCredentialJson.get("Name").toString().trim());
            }

            if (cyberarkCredentialJson.get("UserName") != null) {
                credential.setUserName(cyberarkCredentialJson.get("UserName").toString().trim());
            }
            if (cyberarkCredentialJson.get("PolicyID") != null && cyberarkCredentialJson.get("Content") != null) {
                String policyId = (String) cyberarkCredentialJson.get("PolicyID");
                String content = cyberarkCredentialJson.get("Content").toString().trim();
                switch (policyId) {
                    case "UnixSSH":
                        credential.setPassword(content);
                        break;
                    case "UnixSSHKeys":
                        credential.setPrivateKey(content);
                        break;
                    default:
                        credential.setPassword(content);
                        credential.setWorkgroup(true);// other policies are treated as workgroup users unless a domain is mapped below.
                        break;
                }
            }

            if (cyberArkCredential.getSydanorMap().equals("Domain")) {
                credential.setDomainName(cyberArkCredential.getValue());
                credential.setWorkgroup(false);//as it is a domain user it is not a workgroup user.
            }
            return credential;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Revalidates a cached credential without checking triedCredentials. An unknown platformType
     * gives null, which the caller treats as failure.
     */
    private static CredentialResponse checkExistingWorkingCyberArkCredential(String ip, String platformType, ArrayList<Credential> lowPrivilegeCredential, int port, Credential credential) {
        Print.print(CLASSNAME, "checkExistingWorkingCyberArkCredential", "[" + ip + " : " + platformType + "] got an old Working CyberArk Credential from Map so verifying : " + credential.getName());
        CredentialResponse credentialResponse;
        switch (platformType) {
            case "windows":
                credentialResponse = CyberArkUtils.windows(ip, credential, lowPrivilegeCredential);
                break;
            case "unix":
                credentialResponse = CyberArkUtils.unix(ip, credential);
                break;
            case "networkDevice":
                credentialResponse = CyberArkUtils.networkDevice(ip, credential, port);
                break;
            default:
                credentialResponse = null;
                break;
        }
        return credentialResponse;
    }

    /**
     * A profile id already in triedCredentials returns null without contacting the host.
     */
    private CredentialResponse windowsIfNotTried(String ip, Credential credential, ArrayList<String> triedCredentials, ArrayList<Credential> lowPrivilegeCredential) {
        CredentialResponse credentialResponse = null;
        if (!triedCredentials.contains(credential.getCredentialProfileId())) {
            credentialResponse = CyberArkUtils.windows(ip, credential, lowPrivilegeCredential);
        }
        else {
            Print.print(CLASSNAME, "windows1", "[" + ip + "] [Credential " + credential.getCredentialProfileId() + "] already tried on " + ip);
        }
        return credentialResponse;
    }

    /**
     * Validation success is returned whether or not the credential is privileged. The netstat exit
     * code only lets non-vault credentials be associated with the host; a vault credential always
     * lands in lowPrivilegeCredential, even when the command exits 0, because the second test
     * fails.
     */
    private static CredentialResponse windows(String ip, Credential credential, ArrayList<Credential> lowPrivilegeCredential) {
        Print.print(CLASSNAME, "windows2", "[" + ip + "] Validate Windows Credential started for Credential Id : " + credential.getCredentialProfileId());
        CredentialResponse credentialResponse = WindowsAdapter.validateCredentialResponseForHost(credential, ip, null);
        if (credentialResponse != null && credentialResponse.getStatus()) {
            logger.logInfo(CLASSNAME, "Credential " + credentialResponse.getCredential().getCredentialProfileId() + " worked for host " + ip);
            logger.logInfo(CLASSNAME, "Checking for privilege " + credentialResponse.getCredential().getCredentialProfileId() + " " + ip);
            if (WindowsAdapter.runCommandAndGetExitCode(credential, ip, "netstat -bno") == 0 && !credential.getCredentialType().equals(ClientConstants.CredentialTypes.CYBER_ARK)) {
                CredentialUtils.associateCredentialWithHost(ip, credential.getCredentialProfileId());
            }
            else {
                lowPrivilegeCredential.add(credentialResponse.getCredential());
                logger.logInfo(CLASSNAME, "Credential " + credentialResponse.getCredential().getCredentialProfileId() + " has low privilege " + ip);
            }
        }
        return credentialResponse;
    }

    /**
     * Opens an SSH session to test login and privilege, then disconnects. If the first privilege
     * check fails, the host's credential association is dropped and isSSHPrivileged(ip, false)
     * decides instead. Returns a success response with an empty message only when one of the two
     * checks reports privilege, and null otherwise.
     */
    private static CredentialResponse unix(String ip, Credential credential) {
        Print.print(CLASSNAME, "unix", "Validate Unix Credential started for Credential Id : " + credential.getCredentialProfileId());
        Session session = SSHCredentialValidator.getSessionForThisCredential(credential, ip);
        if (session != null) {

            Print.print(CLASSNAME, "checkCyberArkCredential2", "[" + ip + "] Credential : " + credential.getCredentialProfileId() + "] obtained a session for " + ip);
            boolean privileged = SSHCredentialValidator.checkSSHPrivilegeForHost();
            Print.print(CLASSNAME, "checkCyberArkCredential2", "[" + ip + "] [Credential : " + credential.getCredentialProfileId() + "] is Privileged " + privileged);
            // The session is closed before the fallback check, which is given only the ip.
            session.disconnect();
            if (!privileged) {
                CredentialUtils.disAssociateCredentialWithHost(ip);
                privileged = SSHCredentialValidator.isSSHPrivileged(ip, false);
                Print.print(CLASSNAME, "checkCyberArkCredential2", "[" + ip + "] [Credential " + credential.getCredentialProfileId() + "][is Privileged before : " + privileged + "][is Privileged after : " + privileged + "]");
            }
            if (privileged) {
                CredentialResponse credentialResponse = new CredentialResponse(credential, "", true);
                logger.logInfo(CLASSNAME, "Credential " + credentialResponse.getCredential().getCredentialProfileId() + " worked for host " + ip);
                logger.logInfo(CLASSNAME, "Checking for privilege " + credentialResponse.getCredential().getCredentialProfileId() + " " + ip);
                Print.print(CLASSNAME, "checkCyberArkCredential2", "[" + ip + "] [Credential : " + credential.getCredentialProfileId() + "] CyberArk Credential worked for host " + ip);
                return credentialResponse;
            }
        }
        else {
            Print.print(CLASSNAME, "checkCyberArkCredential2", "[" + ip + "] [Credential " + credential.getCredentialProfileId() + "] could not obtain session for " + ip);
        }
        return null;
    }

    /**
     * Same tried-list guard as windowsIfNotTried, applied before the SNMP check.
     */
    private CredentialResponse networkDeviceIfNotTried(String ip, Credential credential, ArrayList<String> triedCredentials, int port) {
        CredentialResponse credentialResponse = null;
        if (!triedCredentials.contains(credential.getCredentialProfileId())) {
            credentialResponse = CyberArkUtils.networkDevice(ip, credential, port);
        }
        else {
            Print.print(CLASSNAME, "networkDevice1", "[" + ip + "] [Credential " + credential.getCredentialProfileId() + "] already tried on " + ip);
        }
        return credentialResponse;
    }

    /**
     * Success means SNMPUtils accepted the credential on the given port. The response carries an
     * empty message, and no privilege step follows.
     */
    private static CredentialResponse networkDevice(String ip, Credential credential, int port) {
        CredentialResponse credentialResponse = null;
        Print.print(CLASSNAME, "networkDevice2", "Validate Network Device Credential started for Credential Id : " + credential.getCredentialProfileId());
        boolean isOpen = SNMPUtils.isSNMPCredentialWorking(ip, port, credential);
        if (isOpen) {
            credentialResponse = new CredentialResponse(credential, "", true);
            logger.logInfo(CLASSNAME, "Credential " + credentialResponse.getCredential().getCredentialProfileId() + " worked for host " + ip);
            Print.print(CLASSNAME, "networkDevice2", "[" + ip + "] [Credential : " + credential.getCredentialProfileId() + "] CyberArk Credential worked for host " + ip);
        }
        else {
            Print.print(CLASSNAME, "networkDevice2", "[" + ip + "] [Credential " + credential.getCredentialProfileId() + "] did not work for " + ip);
        }
        return credentialResponse;
    }

    public static boolean isValidSubnet(String subnet) {
        try {
            String[] parts = subnet.split("/");
            if (parts.length != 2) return false;

            InetAddress.getByName(parts[0]);
            int prefix = Integer.parseInt(parts[1]); // must be 0 to 32
            return prefix >= 0 && prefix <= 32;
        } catch (UnknownHostException | NumberFormatException e) {
            return false;
        }
    }


}
