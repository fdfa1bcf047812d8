package com.sydanor.discoveryagentclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydanor.discoveryagentclient.ClientConstants.CredentialTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CredentialUtilsTest {

	static Credential credential(String id, CredentialTypes type, String ipRange, int priority) {
		return Credential.builder().id(id).name("cred-" + id).userName("u" + id).password("p" + id)
				.credentialType(type).ipRange(ipRange).priority(priority).active(true).build();
	}

	@BeforeEach
	void emptyStore() {
		// The store is static and shared by all tests. It is emptied, and the true flag flushes
		// every association.
		CredentialUtils.deleteAllCredentials();
		CredentialUtils.flushAssociatedCredentials(List.of(), true);
	}

	@Test
	void filtersMatchTypeAndIpRangeAndSkipInactive() {
		CredentialUtils.addCredential(credential("1", CredentialTypes.SSH, "10.0.0.0/30", 2));
		CredentialUtils.addCredential(credential("2", CredentialTypes.SSH, "10.0.0.5-9", 1));
		CredentialUtils.addCredential(credential("3", CredentialTypes.SNMP, "10.0.0.1", 0));
		CredentialUtils.addCredential(credential("4", CredentialTypes.SSH, "", 0));

		// The empty range of credential 4 does not match here, and credential 3 has the wrong
		// type.
		assertEquals(List.of("1"), ids(CredentialUtils.getAllCredentialsMatchingIPAddress("10.0.0.1", CredentialTypes.SSH)));
		assertEquals(List.of("2"), ids(CredentialUtils.getAllCredentialsMatchingIPAddress("10.0.0.7", CredentialTypes.SSH)));
		// No type filter here: SNMP 3 with priority 0 comes before SSH 1 with priority 2, because
		// lower values win.
		assertEquals("3", CredentialUtils.getCredentialsMatchingIPAddress("10.0.0.1").getCredentialProfileId());
		// This lookup counts the empty range of credential 4 as a match.
		assertEquals(List.of("1", "4"), ids(CredentialUtils.getCredentialBasedOnTypeAndIp("SSH", "10.0.0.2")));

		// Deactivated credentials stay in the store, as the count of 4 shows, but every filter
		// skips them.
		CredentialUtils.activateCredential(List.of("1", "4"), false, false, false);
		assertTrue(CredentialUtils.getAllCredentialsMatchingIPAddress("10.0.0.1", CredentialTypes.SSH).isEmpty());
		assertEquals(List.of("2"), ids(CredentialUtils.getAllCredentialsOfType(CredentialTypes.SSH)));
		assertEquals(4, CredentialUtils.getAllCredentials().size());
		// An empty id list with these flags reactivates 1 and 4, so there are three SSH
		// credentials again.
		CredentialUtils.activateCredential(List.of(), true, true, false);
		assertEquals(3, CredentialUtils.getAllCredentialsOfType(CredentialTypes.SSH).size());
	}

	@Test
	void windowsDomainsAndWorkgroupsAreTold() {
		Credential domain = credential("w1", CredentialTypes.WINDOWS, null, 0);
		domain.setDomainName("CORP");
		Credential other = credential("w2", CredentialTypes.WINDOWS, null, 0);
		other.setDomainName("LAB");
		Credential workgroup = credential("w3", CredentialTypes.WINDOWS, null, 0);
		workgroup.setWorkgroup(true);
		List.of(domain, other, workgroup).forEach(CredentialUtils::addCredential);

		// Domain names match without regard to case.
		assertEquals(List.of("w1"), ids(CredentialUtils.getAllCredentialsOfADomain("corp")));
		// The workgroup credential has no domain and counts as neither.
		assertEquals(List.of("w2"), ids(CredentialUtils.getAllCredentialsOfAnotherDomain("CORP")));
		assertEquals(List.of("w3"), ids(CredentialUtils.getAllWorkgroupCredentials()));
	}

	@Test
	void associationFollowsDeactivationAndFlush() {
		CredentialUtils.addCredential(credential("1", CredentialTypes.SSH, null, 0));
		CredentialUtils.addCredential(credential("2", CredentialTypes.SSH, null, 0));
		CredentialUtils.associateCredentialWithHost("h1", "1");
		CredentialUtils.associateCredentialWithHost("h2", "2");
		assertEquals("1", CredentialUtils.getAssociatedCredential("h1").getCredentialProfileId());

		// Deactivating a credential also drops its host associations.
		CredentialUtils.activateCredential(List.of("1"), false, false, false);
		assertNull(CredentialUtils.getAssociatedCredential("h1"));
		// Only associations to credential 2 are flushed.
		CredentialUtils.flushAssociatedCredentials(List.of("2"), false);
		assertNull(CredentialUtils.getAssociatedCredential("h2"));

		CredentialUtils.associateCredentialWithHost("h2", "2");
		CredentialUtils.deleteCredential("2", false);
		assertNull(CredentialUtils.getAssociatedCredential("h2"));
	}

	@Test
	void storeKeepsEveryCredentialAcrossReload() {
		Credential inactive = credential("9", CredentialTypes.VM_WARE, "10.1.1.1", 3);
		inactive.setActive(false);
		CredentialUtils.addCredential(credential("8", CredentialTypes.SSH, null, 0));
		CredentialUtils.addCredential(inactive);
		// The reload reads the store back, including inactive credentials and their type and
		// range.
		CredentialUtils.loadCredentialsFromCredentialStore();
		assertEquals(List.of("8", "9"), ids(CredentialUtils.getAllCredentials()));
		Credential reloaded = CredentialUtils.getCredential("9");
		assertFalse(reloaded.isActive());
		assertEquals(CredentialTypes.VM_WARE, reloaded.getCredentialType());
		assertEquals("10.1.1.1", reloaded.getIpRange());
	}

	@Test
	void changedWindowsRuleDropsWindowsAssociationsOnly() {
		Credential windows = credential("w", CredentialTypes.WINDOWS, null, 0);
		CredentialUtils.addCredential(windows);
		CredentialUtils.addCredential(credential("s", CredentialTypes.SSH, null, 0));
		CredentialUtils.WINDOWS_DOMAIN_CREDENTIAL_CONFIGURATION = "ALL";
		// Sets the baseline, so that the next check sees no change.
		CredentialUtils.checkWindowsADChange();
		CredentialUtils.associateCredentialWithHost("win", "w");
		CredentialUtils.associateCredentialWithHost("lin", "s");

		CredentialUtils.checkWindowsADChange();
		// With an unchanged rule the association stays, as the very same object.
		assertSame(windows, CredentialUtils.getAssociatedCredential("win"));

		CredentialUtils.WINDOWS_DOMAIN_CREDENTIAL_CONFIGURATION = "MATCHING";
		CredentialUtils.checkWindowsADChange();
		assertNull(CredentialUtils.getAssociatedCredential("win"));
		assertEquals("s", CredentialUtils.getAssociatedCredential("lin").getCredentialProfileId());

		CredentialUtils.WINDOWS_DOMAIN_CREDENTIAL_CONFIGURATION = "ALL";
		// The change was written to the file, so the load brings back MATCHING.
		CredentialUtils.loadCredentialConfigurationFromFile();
		assertEquals("MATCHING", CredentialUtils.WINDOWS_DOMAIN_CREDENTIAL_CONFIGURATION);
		// Puts ALL back, in memory and in the file, for the other tests.
		CredentialUtils.WINDOWS_DOMAIN_CREDENTIAL_CONFIGURATION = "ALL";
		CredentialUtils.checkWindowsADChange();
	}

	@Test
	void credentialsSortByPriorityAndHideTheirSecrets() {
		Credential first = credential("a", CredentialTypes.SSH, null, 1);
		List<Credential> sorted = new ArrayList<>(List.of(first, credential("b", CredentialTypes.SSH, null, 1), credential("c", CredentialTypes.SSH, null, 0)));
		Collections.sort(sorted);
		// The lower priority value comes first. The sort is stable, so a comes before b.
		assertEquals(List.of("c", "a", "b"), ids(sorted), "equal priorities keep their order");
		first.setPassword("Secret#1");
		// toString must not show the password.
		assertFalse(first.toString().contains("Secret#1"), first.toString());
	}

	static List<String> ids(List<Credential> credentials) {
		return credentials.stream().map(Credential::getCredentialProfileId).toList();
	}
}
