package stubs.ad;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchEntry;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindResult;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;
import com.unboundid.ldif.LDIFReader;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Stand-in for an Active Directory domain controller, for the AD jobs of the discovery client
 * (ActiveDirectoryUtils and its threads). UnboundID's in-memory directory server holds the domain of an LDIF
 * file (corp.ldif beside this file; its first entry is the domain root) and listens on 127.0.0.1 at the ports
 * the client uses, 389 (LDAP) and 3268 (global catalog). It adds what a domain controller does that a plain
 * LDAP server does not:
 * <ul>
 * <li>simple binds as {@code user@domain} (userPrincipalName, or sAMAccountName at the domain's DNS name),
 * besides binds by DN; failed binds answer 49 with AD's text ({@code data 525} no such user, {@code data 52e}
 * wrong password);</li>
 * <li>{@code objectCategory=person} (or group, computer) in a filter means the schema DN AD stores,
 * {@code CN=Person,CN=Schema,CN=Configuration,<domain>};</li>
 * <li>paged results give at most MaxPageSize entries a page, whatever the client asks (AD's LDAP policy,
 * 1000 by default);</li>
 * <li>{@code unicodePwd} is never returned; createTimeStamp, modifyTimeStamp and the directory's own
 * operational attributes only when asked for by name.</li>
 * </ul>
 * Run: {@code java ... stubs.ad.AdServer [ldifFile [maxPageSize [port ...]]]}
 */
public final class AdServer implements AutoCloseable {

	public static final String DEFAULT_LDIF = "stubs/java/stubs/ad/corp.ldif";
	private static final String PASSWORD = "unicodePwd";
	private static final List<String> ONLY_WHEN_ASKED = List.of("createTimestamp", "modifyTimestamp", "entryDN",
			"entryUUID", "subschemaSubentry", "creatorsName", "modifiersName");

	private final InMemoryDirectoryServer directory;
	private final DN domainDn;
	private final String dnsDomain;
	private final int maxPageSize;

	private AdServer(String ldifFile, int maxPageSize, int... ports) throws Exception {
		try (LDIFReader reader = new LDIFReader(ldifFile)) {
			domainDn = reader.readEntry().getParsedDN();
		}
		dnsDomain = Arrays.stream(domainDn.getRDNs()).map(RDN::getAttributeValues).map(v -> v[0])
				.collect(Collectors.joining("."));
		this.maxPageSize = maxPageSize;
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(domainDn);
		config.setSchema(null); // AD's attributes (sAMAccountName, userAccountControl, ...) without its schema
		config.setPasswordAttributes(PASSWORD);
		List<InMemoryListenerConfig> listeners = new ArrayList<>();
		for (int port : ports) {
			listeners.add(InMemoryListenerConfig.createLDAPConfig("port-" + port, InetAddress.getLoopbackAddress(),
					port, null));
		}
		config.setListenerConfigs(listeners);
		config.addInMemoryOperationInterceptor(new DomainControllerBehaviour());
		directory = new InMemoryDirectoryServer(config);
		directory.importFromLDIF(true, ldifFile);
		directory.startListening();
	}

	/** Starts the stand-in with the directory of the LDIF file on the given ports. */
	public static AdServer start(String ldifFile, int maxPageSize, int... ports) throws Exception {
		return new AdServer(ldifFile, maxPageSize, ports);
	}

	public String getDnsDomain() {
		return dnsDomain;
	}

	@Override
	public void close() {
		directory.shutDown(true);
	}

	public static void main(String[] args) throws Exception {
		String ldif = args.length > 0 ? args[0] : DEFAULT_LDIF;
		int maxPageSize = args.length > 1 ? Integer.parseInt(args[1]) : 1000;
		int[] ports = args.length > 2 ? Arrays.stream(args, 2, args.length).mapToInt(Integer::parseInt).toArray()
				: new int[] { 389, 3268 };
		AdServer server = start(ldif, maxPageSize, ports);
		System.out.println("AD stand-in for " + server.getDnsDomain() + " on 127.0.0.1 ports " + Arrays.toString(ports)
				+ ", MaxPageSize " + maxPageSize);
		Thread.currentThread().join();
	}

	private static String bindError(String data) {
		return "80090308: LdapErr: DSID-0C09044E, comment: AcceptSecurityContext error, data " + data + ", v4563";
	}

	private final class DomainControllerBehaviour extends InMemoryOperationInterceptor {

		@Override
		public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
			SimpleBindRequest bind = request.getRequest();
			String name = bind.getBindDN();
			if (name.isEmpty() || DN.isValidDN(name)) {
				return; // anonymous or by DN: the directory checks it
			}
			int at = name.lastIndexOf('@');
			Filter byName = Filter.createEqualityFilter("userPrincipalName", name);
			if (at > 0 && name.substring(at + 1).equalsIgnoreCase(dnsDomain)) {
				byName = Filter.createORFilter(byName, Filter.createEqualityFilter("sAMAccountName", name.substring(0, at)));
			}
			List<SearchResultEntry> users = directory.search(domainDn.toString(), SearchScope.SUB, byName, "1.1")
					.getSearchEntries();
			if (users.size() != 1) {
				throw new LDAPException(ResultCode.INVALID_CREDENTIALS, bindError("525"));
			}
			request.setRequest(new SimpleBindRequest(users.get(0).getDN(), bind.getPassword().getValue(),
					bind.getControls()));
		}

		@Override
		public void processSimpleBindResult(InMemoryInterceptedSimpleBindResult result) {
			BindResult answer = result.getResult();
			if (answer.getResultCode() == ResultCode.INVALID_CREDENTIALS
					&& !String.valueOf(answer.getDiagnosticMessage()).startsWith("80090308")) {
				result.setResult(new BindResult(answer.getMessageID(), ResultCode.INVALID_CREDENTIALS, bindError("52e"),
						null, null, null));
			}
		}

		@Override
		public void processSearchRequest(InMemoryInterceptedSearchRequest request) throws LDAPException {
			SearchRequest search = request.getRequest().duplicate();
			search.setFilter(withCategoryDns(search.getFilter()));
			Control paged = search.getControl(SimplePagedResultsControl.PAGED_RESULTS_OID);
			if (paged != null) {
				SimplePagedResultsControl asked = new SimplePagedResultsControl(paged.getOID(), paged.isCritical(),
						paged.getValue());
				if (asked.getSize() > maxPageSize) {
					search.replaceControl(new SimplePagedResultsControl(maxPageSize, asked.getCookie(), paged.isCritical()));
				}
			}
			request.setRequest(search);
		}

		@Override
		public void processSearchEntry(InMemoryInterceptedSearchEntry result) {
			Entry entry = result.getSearchEntry().duplicate();
			List<String> asked = result.getRequest().getAttributeList();
			entry.removeAttribute(PASSWORD);
			for (String attribute : ONLY_WHEN_ASKED) {
				if (asked.stream().noneMatch(attribute::equalsIgnoreCase)) {
					entry.removeAttribute(attribute);
				}
			}
			result.setSearchEntry(entry);
		}

		private Filter withCategoryDns(Filter filter) {
			switch (filter.getFilterType()) {
			case Filter.FILTER_TYPE_AND:
				return Filter.createANDFilter(Arrays.stream(filter.getComponents()).map(this::withCategoryDns).toList());
			case Filter.FILTER_TYPE_OR:
				return Filter.createORFilter(Arrays.stream(filter.getComponents()).map(this::withCategoryDns).toList());
			case Filter.FILTER_TYPE_NOT:
				return Filter.createNOTFilter(withCategoryDns(filter.getNOTComponent()));
			case Filter.FILTER_TYPE_EQUALITY:
				if (filter.getAttributeName().equalsIgnoreCase("objectCategory") && !filter.getAssertionValue().contains("=")) {
					return Filter.createEqualityFilter("objectCategory",
							"CN=" + filter.getAssertionValue() + ",CN=Schema,CN=Configuration," + domainDn);
				}
				return filter;
			default:
				return filter;
			}
		}
	}
}
