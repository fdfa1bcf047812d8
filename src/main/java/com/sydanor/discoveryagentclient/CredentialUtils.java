package com.sydanor.discoveryagentclient;

import com.google.gson.reflect.TypeToken;
import com.sydanor.discoveryagentclient.ClientConstants.CredentialTypes;
import com.sydanor.discoveryagentclient.cyberark.CyberArkCredential;
import com.sydanor.discoveryagentclient.cyberark.CyberArkUtils;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.json.JSONObject;

/**
 * The credential store: every credential EM sends, active or not, kept in memory and in DCT_HOME/cat.json
 * ({"Credentials": "[...]"}); the filters the facades choose credentials with (they return active ones only); the
 * association of a host with the credential that worked on it; and which credentials a scan may try (ALL, or only
 * MATCHING the host's IP range / domain), as EM configures it.
 */
public class CredentialUtils {

	private static final String CLASSNAME = "CredentialUtils";
	private static final ClientLogger logger = ClientLogger.getLogger();
	private static final String CREDENTIALS_KEY = "Credentials";
	private static final String ALL = "ALL";

	/** newest agent build number found in the install home's agent update folders */
	public static Integer LATEST_AGENT_VERSION_AVAILABLE = null;
	/** whether the client updates old agents by itself (setting agentAutoUpdateFromAppEnabled) */
	public static boolean AGENT_AUTO_UPDATE_FROMAPP_ENBLED = Boolean.parseBoolean(
			ClientUtils.getCommonProperty("agentAutoUpdateFromAppEnabled", "false").trim());
	public static boolean SCAN_THROUGH_AGENT_ENABLED = false;
	public static String LINUX_CREDENTIAL_CONFIGURATION = ALL;
	public static String WINDOWS_DOMAIN_CREDENTIAL_CONFIGURATION = ALL;
	public static String WINDOWS_WORKGROUP_CREDENTIAL_CONFIGURATION = ALL;
	public static String NETWORK_DEVICE_CREDENTIAL_CONFIGURATION = ALL;

	/**
	 * Keyed by credential profile id and guarded by locking on the map itself. Insertion order is
	 * file order; re-adding an existing id replaces the credential but keeps its place.
	 */
	private static final Map<String, Credential> credentials = new LinkedHashMap<>();
	/**
	 * Read and written without the store lock; a null host, id or configuration name throws
	 * NullPointerException.
	 */
	private static final Map<String, String> hostToCredentialId = new ConcurrentHashMap<>();
	private static final Map<String, String> hostToConfigurationName = new ConcurrentHashMap<>();

	private CredentialUtils() {
	}

	// ---------------------------------------------------------------- the store

	public static void addCredential(Credential credential) {
		// The file is rewritten while the lock is held, so the last write always holds the latest
		// contents.
		synchronized (credentials) {
			credentials.put(credential.getCredentialProfileId(), credential);
			saveCredentialStore();
		}
	}

	/** Deletes the credential; with isDeleteCyberArk, a CyberArk credential's vault entry goes too. */
	public static void deleteCredential(String credentialProfileId, boolean isDeleteCyberArk) {
		Credential removed;
		synchronized (credentials) {
			removed = credentials.remove(credentialProfileId);
			saveCredentialStore();
		}
		// Hosts using this id lose their association even when the id was not in the store.
		hostToCredentialId.values().removeIf(credentialProfileId::equals);
		if (isDeleteCyberArk && removed != null && removed.getCredentialType() == CredentialTypes.CYBER_ARK) {
			synchronized (CyberArkUtils.allCyberArkCredentials) {
				// Ids are compared as text, so the vault entry's id must print exactly as the
				// profile id.
				CyberArkUtils.allCyberArkCredentials.removeIf(c -> String.valueOf(c.getId()).equals(credentialProfileId));
				saveCyberArkCredentials();
			}
		}
	}

	/** Adds the vault entry EM sends, or replaces the one with its id; kept in DCT_HOME/cyberark.json. */
	public static void addOrUpdateCyberArkCredential(JSONObject cyberarkCredentialJson) {
		CyberArkCredential cyberArkCredential = CyberArkUtils.formCredentialStructure(cyberarkCredentialJson);
		synchronized (CyberArkUtils.allCyberArkCredentials) {
			CyberArkUtils.allCyberArkCredentials.removeIf(c -> c.getId() == cyberArkCredential.getId());
			CyberArkUtils.allCyberArkCredentials.add(cyberArkCredential);
			saveCyberArkCredentials();
		}
	}

	/** Loads the vault entries kept in the install home. */
	public static void loadCyberArkCredentialsFromFile() {
		String content = ClientUtils.readFile(CyberArkUtils.getCyberArkCredentialsFilePath()).trim();
		// An empty or blank file leaves the entries in memory as they are.
		if (content.isEmpty()) {
			return;
		}
		Type listType = new TypeToken<Collection<CyberArkCredential>>() {}.getType();
		List<CyberArkCredential> stored = (List<CyberArkCredential>) ClientUtils.deserializeJsonToObject(content, listType);
		synchronized (CyberArkUtils.allCyberArkCredentials) {
			// Cleared and refilled under one lock, so readers never see a partial list.
			CyberArkUtils.allCyberArkCredentials.clear();
			CyberArkUtils.allCyberArkCredentials.addAll(stored);
		}
	}

	private static void saveCyberArkCredentials() {
		ClientUtils.writeTextToFile(ClientUtils.serializeObjectToJson(CyberArkUtils.allCyberArkCredentials),
				CyberArkUtils.getCyberArkCredentialsFilePath());
	}

	public static void deleteAllCredentials() {
		synchronized (credentials) {
			credentials.clear();
			saveCredentialStore();
		}
		hostToCredentialId.clear();
	}

	/**
	 * Activates or deactivates the listed credentials, or every credential when bulk. A deactivated credential is
	 * no longer associated with any host.
	 */
	public static void activateCredential(List<String> idList, boolean isActivate, boolean isBulk, boolean flag) {
		// With isBulk, idList is never read and may be null.
		synchronized (credentials) {
			for (Credential credential : credentials.values()) {
				if (isBulk || idList.contains(credential.getCredentialProfileId())) {
					credential.setActive(isActivate);
					if (!isActivate) {
						// Deactivation also drops this credential's host associations.
						hostToCredentialId.values().removeIf(credential.getCredentialProfileId()::equals);
					}
				}
			}
			saveCredentialStore();
		}
	}

	/** Forgets which hosts the listed credentials (every credential when bulk) worked on. */
	public static void flushAssociatedCredentials(List<String> idList, boolean isBulk) {
		if (isBulk) {
			hostToCredentialId.clear();
			// Only the bulk flush clears configuration names; flushing listed ids keeps them.
			hostToConfigurationName.clear();
		} else {
			hostToCredentialId.values().removeIf(idList::contains);
		}
	}

	/** Loads the credentials kept in the install home, replacing those in memory. */
	public static void loadCredentialsFromCredentialStore() {
		String content = ClientUtils.readFile(storeFile()).trim();
		if (content.isEmpty()) {
			return;
		}
		Type listType = new TypeToken<Collection<Credential>>() {}.getType();
		// The Credentials value is a JSON string holding the array, not an array, matching how
		// saveCredentialStore writes it.
		List<Credential> stored = (List<Credential>) ClientUtils.deserializeJsonToObject(
				new JSONObject(content).getString(CREDENTIALS_KEY), listType);
		synchronized (credentials) {
			// Host associations are left as they are; with duplicate ids in the file, the last
			// entry's values win.
			credentials.clear();
			for (Credential credential : stored) {
				credentials.put(credential.getCredentialProfileId(), credential);
			}
		}
		logger.logInfo(CLASSNAME, "Loaded " + stored.size() + " credentials from the credential store");
	}

	private static void saveCredentialStore() {
		JSONObject store = new JSONObject();
		store.put(CREDENTIALS_KEY, ClientUtils.serializeObjectToJson(new ArrayList<>(credentials.values())));
		ClientUtils.writeTextToFile(store.toString(), storeFile());
	}

	private static String storeFile() {
		return ClientHome.getDCTHome() + File.separator + "cat.json";
	}

	// ---------------------------------------------------------------- the ALL / MATCHING configuration

	/** Sets the configuration kept in the install home (until EM sends its own). */
	public static void loadCredentialConfigurationFromFile() {
		String content = ClientUtils.readFile(configurationFile()).trim();
		if (content.isEmpty()) {
			return;
		}
		CredentialConfiguration configuration = (CredentialConfiguration) ClientUtils.deserializeJsonToObject(content,
				CredentialConfiguration.class);
		// A kind missing from the file becomes ALL, not its previous value; a missing
		// scanAgentCheck reads as false.
		LINUX_CREDENTIAL_CONFIGURATION = orAll(configuration.getLinux());
		WINDOWS_DOMAIN_CREDENTIAL_CONFIGURATION = orAll(configuration.getWindowsDomain());
		WINDOWS_WORKGROUP_CREDENTIAL_CONFIGURATION = orAll(configuration.getWindowsWorkGroup());
		NETWORK_DEVICE_CREDENTIAL_CONFIGURATION = orAll(configuration.getSnmp());
		SCAN_THROUGH_AGENT_ENABLED = configuration.isScanAgentCheck();
	}

	/**
	 * Called when EM has set the configuration: when the Windows domain or workgroup rule changed, the Windows
	 * hosts' credential associations are dropped so that their credentials are chosen again under the new rule.
	 * The configuration is then kept in the install home.
	 */
	public static void checkWindowsADChange() {
		// The old file must be read before the new configuration overwrites it below; otherwise
		// the comparison would always find them equal. With no old file nothing is dropped.
		String previous = ClientUtils.readFile(configurationFile()).trim();
		JSONObject current = new JSONObject();
		current.put("linux", LINUX_CREDENTIAL_CONFIGURATION);
		current.put("windowsDomain", WINDOWS_DOMAIN_CREDENTIAL_CONFIGURATION);
		current.put("windowsWorkGroup", WINDOWS_WORKGROUP_CREDENTIAL_CONFIGURATION);
		current.put("snmp", NETWORK_DEVICE_CREDENTIAL_CONFIGURATION);
		current.put("scanAgentCheck", SCAN_THROUGH_AGENT_ENABLED);
		if (!previous.isEmpty()) {
			JSONObject before = new JSONObject(previous);
			// Compared ignoring case; a rule absent from the old file counts as ALL. Linux and
			// SNMP changes never drop associations.
			if (!before.optString("windowsDomain", ALL).equalsIgnoreCase(WINDOWS_DOMAIN_CREDENTIAL_CONFIGURATION)
					|| !before.optString("windowsWorkGroup", ALL).equalsIgnoreCase(WINDOWS_WORKGROUP_CREDENTIAL_CONFIGURATION)) {
				logger.logInfo(CLASSNAME, "Windows credential configuration changed, dropping Windows host associations");
				hostToCredentialId.entrySet().removeIf(entry -> {
					Credential credential = getCredential(entry.getValue());
					// Associations whose credential no longer exists are dropped too.
					return credential == null || isWindows(credential);
				});
				// Every configuration name goes, not only those of Windows hosts.
				hostToConfigurationName.clear();
			}
		}
		ClientUtils.writeTextToFile(current.toString(), configurationFile());
	}

	private static String configurationFile() {
		return ClientHome.getDCTHome() + File.separator + "credentialConfiguration.json";
	}

	private static String orAll(String value) {
		return value == null ? ALL : value;
	}

	/**
	 * Seconds to allow for finding out whether a host answers SNMP: a few seconds per v1/v2c community, and the
	 * per-credential v3 timeout (setting snmpv3PerCredentialTimeoutSeconds) per v3 credential.
	 */
	public static int calculateSnmpTimeout() {
		// A non-numeric setting throws NumberFormatException.
		int perV3 = Integer.parseInt(ClientUtils.getCommonProperty("snmpv3PerCredentialTimeoutSeconds", "22").trim());
		int timeout = 0;
		for (Credential credential : getAllSNMPCredentails()) {
			// Example: two v1/v2c communities and one v3 credential at the default 22 give 3 + 3 +
			// 22 = 28 seconds. Inactive credentials are not counted.
			timeout += credential.getCredentialType() == CredentialTypes.SNMP_V_3 ? perV3 : 3;
		}
		// With no active SNMP credentials the sum is 0, so at least 5 seconds are allowed.
		return Math.max(timeout, 5);
	}

	// ---------------------------------------------------------------- filters (active credentials only)

	private static ArrayList<Credential> active(Predicate<Credential> filter) {
		// A new list per call, filled under the lock, so callers may sort or change it.
		ArrayList<Credential> result = new ArrayList<>();
		synchronized (credentials) {
			for (Credential credential : credentials.values()) {
				if (credential.isActive() && filter.test(credential)) {
					result.add(credential);
				}
			}
		}
		return result;
	}

	/** every credential, active or not */
	public static List<Credential> getAllCredentials() {
		synchronized (credentials) {
			return new ArrayList<>(credentials.values());
		}
	}

	public static Credential getCredential(String credentialProfileId) {
		synchronized (credentials) {
			return credentialProfileId == null ? null : credentials.get(credentialProfileId);
		}
	}

	public static ArrayList<Credential> getAllCredentialsOfType(CredentialTypes type) {
		return active(credential -> credential.getCredentialType() == type);
	}

	public static ArrayList<Credential> getAllSNMPCredentails() {
		return active(credential -> credential.getCredentialType() == CredentialTypes.SNMP
				|| credential.getCredentialType() == CredentialTypes.SNMP_V_3);
	}

	public static List<Credential> getAllWorkgroupCredentials() {
		return active(credential -> credential.getCredentialType() == CredentialTypes.WINDOWS && credential.isWorkgroup());
	}

	public static List<Credential> getAllCredentialsOfADomain(String domain) {
		// A null domain matches nothing; names compare ignoring case.
		return active(credential -> isDomainCredential(credential) && domain != null
				&& domain.equalsIgnoreCase(credential.getDomainName()));
	}

	public static List<Credential> getAllCredentialsOfAnotherDomain(String domain) {
		// Credentials without a domain name never match; with a null domain, every domain
		// credential that has a name matches.
		return active(credential -> isDomainCredential(credential) && credential.getDomainName() != null
				&& !credential.getDomainName().equalsIgnoreCase(domain));
	}

	/** active credentials of this type whose IP range holds the host */
	public static List<Credential> getAllCredentialsMatchingIPAddress(String host, CredentialTypes type) {
		return active(credential -> credential.getCredentialType() == type && inIpRange(credential, host));
	}

	/** the first active credential, of the lowest priority number, whose IP range holds the host */
	public static Credential getCredentialsMatchingIPAddress(String host) {
		ArrayList<Credential> matching = active(credential -> inIpRange(credential, host));
		// The sort is stable, so among equal priorities the first in store order wins.
		matching.sort(Comparator.comparingInt(Credential::getPriority));
		return matching.isEmpty() ? null : matching.get(0);
	}

	/** active credentials of this type whose IP range holds the host, or that have no IP range */
	public static List<Credential> getCredentialBasedOnTypeAndIp(String credentialType, String host) {
		// The type is matched by its enum name ignoring case; a blank IP range matches every host,
		// unlike inIpRange.
		return active(credential -> credential.getCredentialType() != null
				&& credential.getCredentialType().toString().equalsIgnoreCase(credentialType)
				&& (isBlank(credential.getIpRange()) || inIpRange(credential, host)));
	}

	public static String getCredentialDisplayableIDFromCredential(Credential credential) {
		return credential == null ? "" : credential.getName() + " (" + credential.getCredentialProfileId() + ")";
	}

	private static boolean inIpRange(Credential credential, String host) {
		// A blank range or a null host never matches.
		if (isBlank(credential.getIpRange()) || host == null) {
			return false;
		}
		try {
			return ClientUtils.getIPAddressesFromRange(credential.getIpRange()).contains(host.trim());
		} catch (RuntimeException e) {
			logger.logInfo(CLASSNAME, "Invalid IP range " + credential.getIpRange() + " of credential " + credential.getName());
			return false;
		}
	}

	private static boolean isWindows(Credential credential) {
		return credential.getCredentialType() == CredentialTypes.WINDOWS
				|| credential.getCredentialType() == CredentialTypes.WINDOWS_AD_DOMAIN_CONTROLLER;
	}

	private static boolean isDomainCredential(Credential credential) {
		// Workgroup credentials never count as domain ones; domain controller credentials do.
		return isWindows(credential) && !credential.isWorkgroup();
	}

	private static boolean isBlank(String value) {
		return value == null || value.trim().isEmpty();
	}

	// ---------------------------------------------------------------- host associations

	/** the credential that last worked on the host, if it is still active */
	public static Credential getAssociatedCredential(String host) {
		Credential credential = getCredential(hostToCredentialId.get(host));
		// An inactive or deleted credential yields null, but the association itself stays.
		return credential != null && credential.isActive() ? credential : null;
	}

	public static void associateCredentialWithHost(String host, String credentialProfileId) {
		hostToCredentialId.put(host, credentialProfileId);
	}

	public static void disAssociateCredentialWithHost(String host) {
		hostToCredentialId.remove(host);
	}

	/** the PowerShell session configuration that last worked on the host */
	public static String getAssociatedCredentialConfiguration(String host) {
		return hostToConfigurationName.get(host);
	}

	/** "add" associates the configuration with the host, "remove" drops the host's configuration */
	public static void credentialConfiguration(String action, String host, String configurationName) {
		// An add with a null name, or any other action, changes nothing.
		if ("add".equalsIgnoreCase(action) && configurationName != null) {
			hostToConfigurationName.put(host, configurationName);
		} else if ("remove".equalsIgnoreCase(action)) {
			hostToConfigurationName.remove(host);
		}
	}
}
