/*
 * Runs one Active Directory operation per thread, chosen by an action string, and reports the
 * outcome to the server as a ProbeResponse. The probe JSON is deserialized into a Probe, which
 * supplies the identifiers echoed back in every response, while its extraParameters entry is
 * parsed as JSON for the operation's inputs. Saving and deleting share ADC.json under the DCT
 * home, a JSON object keyed by configuration id whose values hold AES-encrypted userName and
 * password; both read, modify and rewrite it while holding the class lock. The two authenticate
 * actions build an ADConfig and delegate to ActiveDirectoryUtils, taking bind credentials from the
 * request or from getADCredentialById. Exceptions caught inside each branch become failed
 * responses, and an action matching none of the four branches does nothing.
 */
package com.sydanor.discoveryagentclient.activedirectory;

import com.google.gson.Gson;
import com.sydanor.discoveryagentclient.ClientConstants;
import com.sydanor.discoveryagentclient.ClientHome;
import com.sydanor.discoveryagentclient.ClientLogger;
import com.sydanor.discoveryagentclient.ClientUtils;
import com.sydanor.discoveryagentclient.CryptoFacade.EncryptionUtils;
import com.sydanor.discoveryagentclient.probes.Probe;
import com.sydanor.discoveryagentclient.probes.ProbeResponse;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class ActiveDirectoryCredentialThread extends Thread{
	/**
	 * Tag passed to logDebug and logInfo so these log lines can be told apart from other classes.
	 */
	private static final String CLASSNAME = "AciveDirectoryCredentialThread";
	private static final ClientLogger logger = ClientLogger.getLogger();
	public static final String AN_ERROR_OCCURRED_WHILE_PROCESSING = "An error occurred while processing";
	public static final String EXTRA_PARAMETERS = "extraParameters";
	/**
	 * Raw probe JSON. Each branch parses it again, once into a Probe and once or more as a
	 * JSONObject.
	 */
	final String probeInfo;
	/**
	 * Compared case-insensitively in run against four fixed action names.
	 */
	final String action;
	
	/**
	 * Constructor for ActiveDirectoryCredentialThread class
	 * @param probeInfo - probe info object in string format
	 * @param action - AD Operation type 
	 */
	public ActiveDirectoryCredentialThread(String probeInfo, String action) {
		this.probeInfo = probeInfo;
		this.action = action;
	}
	
	@Override
	public void run() {
		
		// Stores the credential for one AD configuration id, encrypted, in ADC.json.
		if(action.equalsIgnoreCase("SAVE_AD_CREDENTIAL")) {
			
			ProbeResponse probeResponse;
			// Deserialized before the try block because the catch block reads probe's ids. If this
			// call throws, run ends without sending any response.
			Probe probe = (Probe) ClientUtils.deserializeJsonToObject(probeInfo, Probe.class);
			// Save responses always carry the loopback address as host, while the other branches
			// report the host from the request.
			String host = "127.0.0.1";
			try {
				JSONObject params = new JSONObject(probeInfo);
				JSONObject parameters = params.getJSONObject("parameters");
				// Converting extraParameters to a string and parsing it again works whether it
				// arrived as a nested object or as a JSON string.
				JSONObject credentialJson = new JSONObject(parameters.get(EXTRA_PARAMETERS).toString());
				String userName = credentialJson.getString("userName");
				String password = credentialJson.getString("password");
				
				// Read as a long and narrowed to int; the int value only becomes the map key, so
				// id 80 is stored under "80".
				Long adConfigIdLong = credentialJson.getLong("adConfigId");
				int adConfigId = adConfigIdLong.intValue();
				
				// Encrypting before entering the synchronized block keeps the lock held only for
				// the file read and write.
				userName = EncryptionUtils.encryptAES(userName);
				password = EncryptionUtils.encryptAES(password);
				
				File file = new File(ClientHome.getDCTHome() + File.separator + "ADC.json");
				// Throws SecurityException when the canonical path leaves the DCT home; the catch
				// below turns that into a failed response before the file is touched.
				checkPathTraversal(file);
				synchronized (ActiveDirectoryCredentialThread.class) { // one save or delete at a time reads and rewrites ADC.json
				if(!file.exists()) {
					// A newly created file reads back as empty content, which the check below
					// turns into a fresh empty JSON object.
					file.createNewFile();
				}
				String content = ClientUtils.readFile(file.getAbsolutePath());
				JSONObject ADCJson;
				// If readFile returns null, requireNonNull throws and the catch block reports the
				// failure.
				if(Objects.requireNonNull(content).isEmpty()) {
					ADCJson = new JSONObject();
				}else {
					ADCJson = new JSONObject(content);
				}
				JSONObject credJson = new JSONObject();
				credJson.put("userName", userName);
				credJson.put("password", password);
				
				
				// put replaces any entry already stored for this id, so saving twice overwrites
				// the old credential while entries for other ids are kept.
				ADCJson.put(String.valueOf(adConfigId), credJson);
				
				// A non-null status from writeTextToFile is taken as a successful write; null is
				// reported as a write failure.
				String status = ClientUtils.writeTextToFile(ADCJson.toString(), file.getAbsolutePath());
				if(status != null) {
					String response = "AD Credential added successfully";
					probeResponse = new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), true, ClientConstants.ProbeErrorCodes.SUCCESS, "AD Credential added successfully",new StringBuilder(response), probe.getProbeType(), ClientUtils.getSessionId(), host, null, probe.getRequestId());
				}else {
					String response = "Error while writing AD credential to ADC.json";
					probeResponse = new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ClientConstants.ProbeErrorCodes.ERROR_EXECUTING_PROBE, "Error while writing AD credential to ADC.json",new StringBuilder(response), probe.getProbeType(), ClientUtils.getSessionId(), host, null, probe.getRequestId());
				}
				}
			}catch(Exception e) {
				logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
				logger.logDebug(CLASSNAME, "Error : "+e.getMessage()+", Cause : "+e.getCause());
				// The message and cause are sent back to the server as the response body as well
				// as the description.
				String response = "Error : "+e.getMessage()+", Cause : "+e.getCause();
				probeResponse = new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ClientConstants.ProbeErrorCodes.ERROR_EXECUTING_PROBE, "Error : "+e.getMessage()+", Cause : "+e.getCause(),new StringBuilder(response), probe.getProbeType(), ClientUtils.getSessionId(), host, null, probe.getRequestId());
			}
		
			// Sent outside the try block; every path above assigns probeResponse, including the
			// catch.
			ClientUtils.sendProbeResponseToServer(ClientUtils.getSessionId(), probeResponse);
		}else if(action.equalsIgnoreCase("DELETE_AD_CONFIG_CREDENTIAL_ASSOCIATION")) {
			
			// Stays null when ADC.json is missing or empty, which the check after the lock turns
			// into a "No AD Credential stored" success.
			ProbeResponse probeResponse = null;
			Probe probe = (Probe) ClientUtils.deserializeJsonToObject(probeInfo, Probe.class);
			String host = "";
			try {
				// Here extraParameters is read through the deserialized Probe's parameter map
				// rather than from the raw JSON as the save branch does.
				JSONObject ADJson = new JSONObject(probe.getParameters().get(EXTRA_PARAMETERS));
				// With no "id" key the Long is null and String.valueOf gives "null", so the remove
				// below finds no such key and the file is rewritten unchanged.
				Long adConfigId = ADJson.has("id") ? ADJson.getLong("id") : null;
				// host is assigned early so that responses built after this point, including the
				// catch, report it; if getString throws, host stays empty.
				host = ADJson.getString("host");
				File file = new File(ClientHome.getDCTHome() + File.separator + "ADC.json");
				checkPathTraversal(file);
				synchronized (ActiveDirectoryCredentialThread.class) {
				if(file.exists()) {
					String content = ClientUtils.readFile(file.getAbsolutePath());
					if(!Objects.requireNonNull(content).isEmpty()) {
						JSONObject ADCJson = new JSONObject(content);
						// Removing an id that is not stored is a no-op on the JSON object.
						ADCJson.remove(String.valueOf(adConfigId));
						
						String status = ClientUtils.writeTextToFile(ADCJson.toString(), file.getAbsolutePath());
						if(status != null) {
							String response = "AD Credential added successfully";
							probeResponse = new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), true, ClientConstants.ProbeErrorCodes.SUCCESS, "AD Credential added successfully",new StringBuilder(response), probe.getProbeType(), ClientUtils.getSessionId(), host, null, probe.getRequestId());
						}else {
							String response = "Error while writing AD credential to ADC.json";
							probeResponse = new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ClientConstants.ProbeErrorCodes.ERROR_EXECUTING_PROBE, "Error while writing AD credential to ADC.json",new StringBuilder(response), probe.getProbeType(), ClientUtils.getSessionId(), host, null, probe.getRequestId());
						}
					}
					
				}
				
				}
				if(probeResponse == null) { // nothing stored (no ADC.json, or an empty one): nothing to delete
					String response = "No AD Credential stored";
					probeResponse = new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), true, ClientConstants.ProbeErrorCodes.SUCCESS, "No AD Credential stored",new StringBuilder(response), probe.getProbeType(), ClientUtils.getSessionId(), host, null, probe.getRequestId());
				}
			}catch(Exception e) {
				logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
				probeResponse = new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ClientConstants.ProbeErrorCodes.ERROR_EXECUTING_PROBE, "Error : "+e.getMessage()+" , Cause : "+e.getCause(),new StringBuilder("Error : "+e.getMessage()+" , Cause : "+e.getCause()), probe.getProbeType(), ClientUtils.getSessionId(), host, null, probe.getRequestId());
			}
			// requireNonNull cannot fail here, since the null check after the lock and the catch
			// block both assign a response.
			ClientUtils.sendProbeResponseToServer(ClientUtils.getSessionId(), Objects.requireNonNull(probeResponse));
		
		}else if(action.equalsIgnoreCase("AUTHENTICATE_AD_CONNECTION")) {
			ProbeResponse probeResponse;
			Probe probe = (Probe) ClientUtils.deserializeJsonToObject(probeInfo, Probe.class);
			String host = "";
			
			try {
				JSONObject ADJson = new JSONObject(probe.getParameters().get(EXTRA_PARAMETERS));
				Long adConfigId = ADJson.has("id") ? ADJson.getLong("id") : null;
				host = ADJson.getString("host");
				String domain = ADJson.getString("domain");
				String baseDN = ADJson.getString("baseDN");
				String authenticationMethod = ADJson.getString("authenticationMethod");
				// credentialFrom picks the bind credential source: "application" reads the stored
				// credential for the id, "em" takes it from the request, and anything else,
				// including absence, leaves both values null.
				String type = ADJson.has("credentialFrom") ? ADJson.getString("credentialFrom") : null;
				
				String bindDN = null;
				String bindPassword = null;
				if(type != null && type.equalsIgnoreCase("application")) {
					// An "application" request without an id makes requireNonNull throw, which the
					// catch reports as an error.
					String credentialJsonStr = ActiveDirectoryUtils.getADCredentialById(Objects.requireNonNull(adConfigId).intValue());
					if(credentialJsonStr != null) {
						
						JSONObject credentialJson = new JSONObject(credentialJsonStr);
						bindDN = credentialJson.getString("bindDN");
						bindPassword = credentialJson.getString("bindPassword");
						
					}
				}else if(type != null && type.equalsIgnoreCase("em")) {
					bindDN = ADJson.getString("bindDN");
					bindPassword = ADJson.getString("bindPassword");
				}
				// Checks run in a fixed order: missing credential first, then an empty bind DN,
				// then an empty bind password, each with its own response text.
				if(bindDN != null && bindPassword != null) {
					if(!bindDN.isEmpty()) {
						if(!bindPassword.isEmpty()) {
							ADConfig configuration = new ADConfig();
							configuration.setHost(host);
							configuration.setDomain(domain);
							configuration.setBaseDn(baseDN);
							configuration.setBindDn(bindDN);
							configuration.setBindPassword(bindPassword);
							configuration.setAuthenticationMethod(authenticationMethod);
							
							String stat = ActiveDirectoryUtils.authenticateConnection(configuration);
							// getProperErrorMsg maps the raw status; the literal "true" means
							// success, and then the raw status becomes the response body,
							// otherwise the mapped message does.
							String errStatus = ActiveDirectoryUtils.getProperErrorMsg(stat);
							if(errStatus.equalsIgnoreCase("true")) {
								logger.logInfo(CLASSNAME,"AD Authentication status : "+stat);
								probeResponse = new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), true, ClientConstants.ProbeErrorCodes.SUCCESS,"AD connection authenticated successfully", new StringBuilder(stat) ,probe.getProbeType(),ClientUtils.getSessionId(), host, null, probe.getRequestId());
							}else {
								probeResponse = new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ClientConstants.ProbeErrorCodes.INVALID_CREDENTIAL, "Error while authenticating AD", new StringBuilder(errStatus) ,probe.getProbeType(),ClientUtils.getSessionId(), host, null, probe.getRequestId());
							}
							
						}else {
							probeResponse = new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ClientConstants.ProbeErrorCodes.INVALID_CREDENTIAL, "Error while authenticating AD", new StringBuilder("Bind Password required") ,probe.getProbeType(),ClientUtils.getSessionId(), host, null, probe.getRequestId());
						}
					}else {
						probeResponse = new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ClientConstants.ProbeErrorCodes.INVALID_CREDENTIAL, "Error while authenticating AD", new StringBuilder("Bind DN required") ,probe.getProbeType(),ClientUtils.getSessionId(), host, null, probe.getRequestId());
					}
				}else {
					String description = "Credential could not found";
					probeResponse = new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ClientConstants.ProbeErrorCodes.INVALID_CREDENTIAL, "Error while authenticating AD", new StringBuilder(description) ,probe.getProbeType(),ClientUtils.getSessionId(), host, null, probe.getRequestId());
				}

				
			}catch(Exception e) {
				logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
				// Every exception in this branch is reported with INVALID_CREDENTIAL, whereas save
				// and delete use ERROR_EXECUTING_PROBE.
				probeResponse = new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ClientConstants.ProbeErrorCodes.INVALID_CREDENTIAL, "Error : "+e.getMessage()+" , Cause : "+e.getCause(),new StringBuilder("Error : "+e.getMessage()+" , Cause : "+e.getCause()), probe.getProbeType(), ClientUtils.getSessionId(), host, null, probe.getRequestId());
				logger.logInfo(CLASSNAME,"Error : "+e.getMessage()+" , Cause : "+e.getCause());
			}
			ClientUtils.sendProbeResponseToServer(ClientUtils.getSessionId(), probeResponse);
		}else if(action.equalsIgnoreCase("AUTHENTICATE_AD_USER")){
			ProbeResponse probeResponse;
			Probe probe = (Probe) ClientUtils.deserializeJsonToObject(probeInfo, Probe.class);
			String host = "";
			
			try {
				String bindDN = null;
				String bindPassword = null;
				JSONObject ADJson = new JSONObject (probe.getParameters().get(EXTRA_PARAMETERS));
				Long adConfigId = ADJson.has("id") ? ADJson.getLong("id") : null;
				host = ADJson.getString("host");
				String domain = ADJson.getString("domain");
				String baseDN = ADJson.getString("baseDN");
				String searchAttribute = ADJson.getString("searchAttribute");
				String authenticationMethod = ADJson.getString("authenticationMethod");
				// The request's bindDN and bindPassword are the user credentials under test and go
				// into the config; the server's own bind credentials are loaded separately below.
				String userName = ADJson.getString("bindDN");
				String userPassword = ADJson.getString("bindPassword");
				
				ADConfig configuration = new ADConfig();
				configuration.setHost(host);
				configuration.setDomain(domain);
				configuration.setBaseDn(baseDN);
				configuration.setBindDn(userName);
				configuration.setBindPassword(userPassword);
				configuration.setAuthenticationMethod(authenticationMethod);
				configuration.setSearchAttribute(searchAttribute);
				
				// The id is required here; without it requireNonNull throws and the catch sends a
				// failed response.
				String credentialJsonStr = ActiveDirectoryUtils.getADCredentialById(Objects.requireNonNull(adConfigId).intValue());
				if(credentialJsonStr != null) {
					
					JSONObject credentialJson = new JSONObject(credentialJsonStr);
					bindDN = (String)credentialJson.get("bindDN");
					bindPassword = (String)credentialJson.get("bindPassword");
					
				}else {
					// When no stored credential exists, bindDN and bindPassword stay null and are
					// still passed to the existence check below.
					logger.logInfo(CLASSNAME,"Error while fetching AD server credential");
				}
				// The user must first be found with the stored server credentials;
				// authenticateUser runs only when this returns true.
				boolean userExists = ActiveDirectoryUtils.checkADUserExistsOnServer(configuration, bindDN, bindPassword);
				if(userExists) {
					
					// Gson fills the raw Map from every field of the request object, id and host
					// included, and authenticateUser receives all of them.
					Map<String, String> properties = new Gson().fromJson(ADJson.toString(), Map.class);
					
					String response = ActiveDirectoryUtils.authenticateUser(configuration, properties, searchAttribute);
					// A null or empty result from authenticateUser counts as a failed
					// authentication.
					if(response != null && !response.isEmpty()) {
						
						probeResponse = new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), true, ClientConstants.ProbeErrorCodes.SUCCESS,"AD user authenticated successfully", new StringBuilder(response) ,probe.getProbeType(),ClientUtils.getSessionId(), host, null, probe.getRequestId());
					
					}else {
						String description = "Could not be authenticated";
						probeResponse = new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ClientConstants.ProbeErrorCodes.INVALID_CREDENTIAL, "Error while authenticating AD", new StringBuilder(description) ,probe.getProbeType(),ClientUtils.getSessionId(), host, null, probe.getRequestId());
					}
				}else {
					String description = "AD User not found in AD Server";
					probeResponse = new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ClientConstants.ProbeErrorCodes.INVALID_CREDENTIAL, "AD User not found in AD Server", new StringBuilder(description) ,probe.getProbeType(),ClientUtils.getSessionId(), host, null, probe.getRequestId());
				}
				
			}catch(Exception e) {
				logger.logErrorPrintStackTrace(AN_ERROR_OCCURRED_WHILE_PROCESSING, e);
				probeResponse = new ProbeResponse(probe.getScanId(), probe.getGroupProbeId(), probe.getProbeId(), false, ClientConstants.ProbeErrorCodes.INVALID_CREDENTIAL, "Error : "+e.getMessage()+" , Cause : "+e.getCause(),new StringBuilder("Error : "+e.getMessage()+" , Cause : "+e.getCause()), probe.getProbeType(), ClientUtils.getSessionId(), host, null, probe.getRequestId());
				logger.logInfo(CLASSNAME,"Error : "+e.getMessage()+" , Cause : "+e.getCause());
			}
			ClientUtils.sendProbeResponseToServer(ClientUtils.getSessionId(), probeResponse);
		}
	}
	
	
	/**
	 * Reads ADC.json and decrypts the entry stored under a fixed id, reversing the save branch,
	 * and prints the result to standard output.
	 */
	public static void main(String[] args) throws Exception {
		
		int id = 80;
		String path = ClientHome.getDCTHome() + File.separator + "ADC.json";
		System.out.println(path);
		String content = ClientUtils.readFile(path);
		if(!Objects.requireNonNull(content).isEmpty()) {
			JSONObject ADCJson = new JSONObject(content);
			// org.json's get throws when no entry exists for the id, and that exception leaves
			// main; an entry that is present but empty reaches the else branch below.
			JSONObject credentialEncryptJson = (JSONObject) ADCJson.get(String.valueOf(id));
			if(credentialEncryptJson != null && !credentialEncryptJson.isEmpty()) {
				String bindDN = (String)credentialEncryptJson.get("userName");
				String bindPassword = (String)credentialEncryptJson.get("password");
				
				// decryptAES reverses the encryptAES calls made when the credential was saved.
				bindDN = EncryptionUtils.decryptAES(bindDN);
				bindPassword = EncryptionUtils.decryptAES(bindPassword);
				System.out.println("User : "+bindDN+" , Password : "+bindPassword);
			}else {
				System.out.println("No credential found for "+id);
			}
		}else {
			System.out.println("No content in ADC.json");
		}
		
	}
	
	/**
	 * Resolves both the DCT home and the given file to canonical paths, so "." and ".." segments
	 * and symbolic links are resolved, and throws SecurityException unless the file's path begins
	 * with the home's path. For example, with home /opt/dct, the file /opt/dct/../etc/x becomes
	 * /opt/etc/x and is rejected. An IOException from either resolution is rethrown as a
	 * RuntimeException, which the callers in run catch as a generic error.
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
}
