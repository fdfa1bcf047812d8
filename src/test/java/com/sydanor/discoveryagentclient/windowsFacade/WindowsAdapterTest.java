package com.sydanor.discoveryagentclient.windowsFacade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydanor.discoveryagentclient.ClientConstants.CredentialTypes;
import com.sydanor.discoveryagentclient.Credential;
import com.sydanor.discoveryagentclient.CredentialResponse;
import com.sydanor.discoveryagentclient.CredentialUtils;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The order WindowsAdapter tries credentials in, against the PAExec stand-in's host win1. */
class WindowsAdapterTest {

	/**
	 * A null domain makes a workgroup credential. The id is also the name, and the tests read it
	 * back as the credential's profile id.
	 */
	static Credential windows(String id, String domain, String user, String password, int priority) {
		return Credential.builder().id(id).name(id).userName(user).password(password).domainName(domain)
				.isWorkgroup(domain == null).credentialType(CredentialTypes.WINDOWS).priority(priority).active(true).build();
	}

	@BeforeEach
	void hostWin1() throws Exception {
		CredentialUtils.deleteAllCredentials();
		CredentialUtils.flushAssociatedCredentials(List.of(), true);
		PAExecStandIn.install("win1 WIN1 CORP alice pw-a yes", "win1 WIN1 CORP carol pw-c yes", "win1 WIN1 WORKGROUP bob pw-b no");
	}

	@AfterEach
	void cleanUp() throws Exception {
		PAExecStandIn.remove();
		CredentialUtils.deleteAllCredentials();
		CredentialUtils.flushAssociatedCredentials(List.of(), true);
		// A test sets this static setting to MATCHING. Putting ALL back keeps later tests from
		// inheriting it.
		CredentialUtils.WINDOWS_DOMAIN_CREDENTIAL_CONFIGURATION = "ALL";
	}

	@Test
	void associatedCredentialFirstThenTheHostsCredentialsByPriorityEachProvedAdministrator() throws Exception {
		Credential erin = windows("erin", "LAB", "erin", "pw-e", 0);
		erin.setIpRange("win1");
		List.of(erin, windows("dave", "CORP", "dave", "old", 0), windows("alice", "CORP", "alice", "pw-a", 2),
				windows("carol", "CORP", "carol", "wrong", 1)).forEach(CredentialUtils::addCredential);
		CredentialUtils.associateCredentialWithHost("win1", "dave");

		CredentialResponse response = WindowsAdapter.getWorkingCredentialForWindowsMachine("win1", "CORP");

		assertTrue(response.getStatus());
		assertEquals("alice", response.getCredential().getCredentialProfileId());
		assertEquals("alice", CredentialUtils.getAssociatedCredential("win1").getCredentialProfileId());
		// The associated dave is tried first, then carol (priority 1) before alice (priority 2).
		// Erin is never tried. Each attempt runs hostname, and only the credential that logs on
		// then runs netstat -bno.
		assertEquals(List.of("win1|CORP\\dave|hostname", "win1|CORP\\carol|hostname", "win1|CORP\\alice|hostname",
				"win1|CORP\\alice|netstat -bno"), PAExecStandIn.calls());
	}

	@Test
	void lowPrivilegeCredentialIsTheLastResortAndMatchingStopsAtTheHostsDomain() throws Exception {
		CredentialUtils.addCredential(windows("carol", "CORP", "carol", "wrong", 0));
		CredentialUtils.addCredential(windows("bob", null, "bob", "pw-b", 0));
		CredentialResponse lowPrivilege = WindowsAdapter.getWorkingCredentialForWindowsMachine("win1", "WORKGROUP");
		assertTrue(lowPrivilege.getStatus());
		assertEquals("bob", lowPrivilege.getCredential().getCredentialProfileId());
		assertEquals("bob", CredentialUtils.getAssociatedCredential("win1").getCredentialProfileId());
		// Bob has no domain, so he logs on without a domain prefix. He is chosen only after carol
		// fails.
		assertEquals(List.of("win1|CORP\\carol|hostname", "win1|bob|hostname", "win1|bob|netstat -bno"), PAExecStandIn.calls());

		// Dropping the association to bob keeps the second lookup from starting with him.
		CredentialUtils.flushAssociatedCredentials(List.of(), true);
		CredentialUtils.WINDOWS_DOMAIN_CREDENTIAL_CONFIGURATION = "MATCHING";
		CredentialUtils.addCredential(windows("alice", "LAB", "alice", "pw-a", 0));
		CredentialResponse matching = WindowsAdapter.getWorkingCredentialForWindowsMachine("win1", "CORP");
		assertFalse(matching.getStatus());
		assertNull(matching.getCredential());
		assertEquals("Logon failure: unknown user name or bad password", matching.getResponse());
		// Under MATCHING with host domain CORP, only carol is tried; alice in LAB and the
		// workgroup bob are not. The reported reason is carol's logon failure.
		assertEquals(List.of("win1|CORP\\carol|hostname"), PAExecStandIn.calls());
	}
}
