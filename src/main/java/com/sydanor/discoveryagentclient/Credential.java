/*
 * Holds one discovery credential profile: login name and secrets, domain or workgroup settings,
 * target details and SQL Server options. Instances are ordered by priority through both Comparable
 * and Comparator, hashed by id alone, and printed by toString with the password, private key and
 * passphrase masked. They are made with the Lombok builder over the all-argument constructor, or
 * with the no-argument constructor followed by setters.
 */
package com.sydanor.discoveryagentclient;

import java.io.Serializable;
import java.util.Comparator;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Credential implements Serializable, Comparable<Credential>, Comparator<Credential> {
	private static final long serialVersionUID = -1514325017962632322L;

	private String name;
	private String userName;
	private String password;
	/**
	 * Also read and written through the getPrivateKey and setPrivateKey aliases.
	 */
	String sshPrivateKey;
	String passphrase;
	String domainName;
	String workgroupName;
	/**
	 * Also exposed as credentialProfileId, and the only field that feeds hashCode.
	 */
	String id;

	boolean isLocal;
	ClientConstants.CredentialTypes credentialType;
	boolean archive;

	/**
	 * The only sort key used by both compare and compareTo.
	 */
	int priority;
	String ipRange;
	boolean isWorkgroup;
	String dcIp;
	String dcName;
	String port;
	long lastModifiedOn;
	boolean isSqlserverWindowsAuthentication;
	boolean isSqlserverLinuxOS;
	String instanceName;
	boolean active;
	String credConfiguration;
	String siteCode;

	@Override
	public String toString() {
		// The secrets go through mask, so a log shows ***** for a set value and null for an unset
		// one; id is printed under the label credentialProfileId.
		return "Credential [name=" + name + ", userName=" + userName + ", password=" + mask(password) + ", privateKey="
				+ mask(sshPrivateKey) + ", passphrase=" + mask(passphrase) + ", domainName=" + domainName + ", workgroupName="
				+ workgroupName + ", credentialProfileId=" + id + ", isLocal=" + isLocal + ", credentialType="
				+ credentialType + ", archive=" + archive + ", priority=" + priority + ", ipRange=" + ipRange
				+ ", dcIp=" + dcIp + ", port=" + port + ",instanceName=" + instanceName+", isSqlserverWindowsAuthentication="+isSqlserverWindowsAuthentication+", isSqlserverLinuxOS="+isSqlserverLinuxOS+", active="
				+ active + ", credConfiguration=" + credConfiguration + ", siteCode=" + siteCode + "]";
	}

	/**
	 * A fixed five asterisks hides both the content and the length of the secret, while null stays
	 * null so a reader can tell an unset secret from a set one.
	 */
	private static String mask(String secret) {
		return secret == null ? null : "*****";
	}

	@Override
	public int compare(Credential o1, Credential o2) {
		// Compares the two arguments and ignores this instance. Integer.compare avoids the
		// overflow that subtraction could cause; priorities 1 and 3 give a negative result, so 1
		// sorts first.
		return Integer.compare(o1.priority, o2.priority);
	}

	public String getPrivateKey() {
		return sshPrivateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.sshPrivateKey = privateKey;
	}

	public String getCredentialProfileId() {
		return id;
	}

	public void setCredentialProfileId(String credentialProfileId) {
		this.id = credentialProfileId;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public boolean isWorkgroup() {
		return isWorkgroup;
	}

	public void setWorkgroup(boolean isWorkgroup) {
		this.isWorkgroup = isWorkgroup;
	}

	/**
	 * Boxes the primitive field. The setter below unboxes its argument, so passing null to
	 * setLastModifiedOn throws NullPointerException.
	 */
	public Long getLastModifiedOn() {
		return lastModifiedOn;
	}

	public void setLastModifiedOn(Long lastModifiedOn) {
		this.lastModifiedOn = lastModifiedOn;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null id contributes 0, so the result is 31 * 1 + 0 = 31; every credential with the
		// same id gets the same hash whatever its other fields hold.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public int compareTo(Credential o) {

		// Gives the same ascending priority order as compare, so sorting with either interface
		// yields the same sequence.
		return Integer.compare(priority, o.priority);
	}

	public boolean isSqlserverWindowsAuthentication() {
		return isSqlserverWindowsAuthentication;
	}

	public void setSqlserverWindowsAuthentication(boolean isSqlserverWindowsAuthentication) {
		this.isSqlserverWindowsAuthentication = isSqlserverWindowsAuthentication;
	}

	public boolean isSqlserverLinuxOS() {
		return isSqlserverLinuxOS;
	}

	public void setSqlserverLinuxOS(boolean isSqlserverLinuxOS) {
		this.isSqlserverLinuxOS = isSqlserverLinuxOS;
	}

	/**
	 * Lombok generates a builder from this constructor, whose methods are named after the
	 * parameters, for example isWorkgroup and siteCode.
	 */
	@Builder
	public Credential(String name, String userName, String password, String sshPrivateKey, String passphrase,
			String domainName, String workgroupName, String id, boolean isLocal,
			ClientConstants.CredentialTypes credentialType, boolean archive, int priority, String ipRange,
			boolean isWorkgroup, String dcIp, String dcName, String port, long lastModifiedOn,
			boolean isSqlserverWindowsAuthentication, boolean isSqlserverLinuxOS, String instanceName,  boolean active,String credConfiguration,String siteCode) {
		super();
		this.name = name;
		this.userName = userName;
		this.password = password;
		this.sshPrivateKey = sshPrivateKey;
		this.passphrase = passphrase;
		this.domainName = domainName;
		this.workgroupName = workgroupName;
		this.id = id;
		this.isLocal = isLocal;
		this.credentialType = credentialType;
		this.archive = archive;
		this.priority = priority;
		this.ipRange = ipRange;
		this.isWorkgroup = isWorkgroup;
		this.dcIp = dcIp;
		this.dcName = dcName;
		this.port = port;
		this.lastModifiedOn = lastModifiedOn;
		this.isSqlserverWindowsAuthentication = isSqlserverWindowsAuthentication;
		this.isSqlserverLinuxOS = isSqlserverLinuxOS;
		this.instanceName = instanceName;
		this.active = active;
		this.credConfiguration = credConfiguration;
		this.siteCode=siteCode;

	}

	/**
	 * Leaves every reference null, every flag false and every number zero until the setters are
	 * called.
	 */
	public Credential() {

	}
}
