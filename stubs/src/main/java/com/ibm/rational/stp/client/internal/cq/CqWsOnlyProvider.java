/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.stp.client.internal.cq;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.wvcm.Feedback;
import javax.wvcm.ProviderFactory;
import javax.wvcm.ProviderFactory.Callback.Authentication;
import javax.wvcm.Resource;
import javax.wvcm.ResourceList;
import javax.wvcm.WvcmException;

import com.ibm.rational.stp.client.internal.core.CoreResourceList;
import com.ibm.rational.stp.client.internal.cq.CmStore.DbSet;
import com.ibm.rational.stp.client.internal.cq.CmStore.RecordType;
import com.ibm.rational.stp.client.internal.cq.CmStore.UserDb;
import com.ibm.rational.wvcm.stp.StpLocation;
import com.ibm.rational.wvcm.stp.StpLocation.Namespace;
import com.ibm.rational.wvcm.stp.cq.CqAction;
import com.ibm.rational.wvcm.stp.cq.CqAttachment;
import com.ibm.rational.wvcm.stp.cq.CqDbSet;
import com.ibm.rational.wvcm.stp.cq.CqFieldDefinition;
import com.ibm.rational.wvcm.stp.cq.CqProvider;
import com.ibm.rational.wvcm.stp.cq.CqQuery;
import com.ibm.rational.wvcm.stp.cq.CqQueryFolder;
import com.ibm.rational.wvcm.stp.cq.CqRecord;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;
import com.ibm.rational.wvcm.stp.cq.CqReport;
import com.ibm.rational.wvcm.stp.cq.CqReportFormat;
import com.ibm.rational.wvcm.stp.cq.CqUserDb;

/**
 * The provider of the in-memory CM server ({@link CmStore}), both the StpProvider that
 * ProviderFactory creates and its CqProvider. It logs in lazily, once per schema repository: the
 * first access to anything in a db set asks the callback (an StpCallback) for credentials and
 * checks them against the db set's users, retrying with a higher retry count until the callback
 * gives up; a failure is an UNAUTHORIZED WvcmException whose resource is the db set. Each provider
 * also holds the records it is editing ({@link #held}).
 */
public class CqWsOnlyProvider implements CqProvider {

	/** The most rejected logins before the provider gives up by itself. */
	private static final int MAX_RETRIES = 3;

	final CmStore store = CmStore.get();
	private final StpCallback callback;
	/** Accepted credentials per db set name. */
	private final Map<String, Authentication> logins = new HashMap<String, Authentication>();
	/**
	 * Records being edited by this provider, keyed by the string of the location their proxies
	 * use. An entry holds a working copy of the record that the record proxies read instead of the
	 * committed one; doCreateRecord and doWriteProperties (HOLD) add it, doDeliver and doRevert
	 * remove it.
	 */
	final Map<String, HeldRecord> held = new HashMap<String, HeldRecord>();

	/**
	 * @param callback an StpCallback, asked for credentials at the first access to each db set
	 */
	public CqWsOnlyProvider(ProviderFactory.Callback callback) {
		this.callback = (StpCallback) callback;
	}

	/**
	 * Logs in to the db set of a proxy's location unless already logged in.
	 * @param who the proxy whose resource is accessed
	 * @return the db set
	 * @throws WvcmException UNAUTHORIZED (resource = the db set) if the login fails, NOT_FOUND if
	 *             there is no such db set
	 */
	DbSet login(CqProxy who) throws WvcmException {
		List<String> repo = who.location.repoSegments();
		String realm = repo.isEmpty() ? "" : repo.get(0);
		DbSet set = store.dbSets.get(realm);
		if (set == null)
			throw who.notFound();
		synchronized (logins) {
			if (logins.containsKey(realm))
				return set;
			CqDbSetProxy dbSet = CqDbSetProxy.of(this, set);
			WvcmException failure = null;
			for (int retry = 0;; retry++) {
				Authentication auth;
				try {
					auth = callback.getAuthenticationEx(Domain.CLEAR_QUEST, realm, retry, this, failure);
				} catch (WvcmException e) {
					if (e == failure)
						throw e;
					throw new WvcmException(e.getMessage(), dbSet, WvcmException.ReasonCode.UNAUTHORIZED, null);
				}
				if (auth != null && set.accepts(auth.loginName(), auth.password())) {
					logins.put(realm, auth);
					return set;
				}
				failure = new WvcmException("Login to schema repository " + realm + " failed for user "
						+ (auth == null ? null : auth.loginName()), dbSet, WvcmException.ReasonCode.UNAUTHORIZED, null);
				if (retry >= MAX_RETRIES)
					throw failure;
			}
		}
	}

	/**
	 * @param who a proxy whose location names a user database ("dbset/db")
	 * @return that user database, after logging in to its db set
	 * @throws WvcmException UNAUTHORIZED or NOT_FOUND
	 */
	UserDb userDb(CqProxy who) throws WvcmException {
		DbSet set = login(who);
		List<String> repo = who.location.repoSegments();
		UserDb db = repo.size() < 2 ? null : set.userDbs.get(repo.get(1));
		if (db == null)
			throw who.notFound();
		return db;
	}

	/**
	 * @param who a proxy whose location's first segment names a record type (by name in the
	 *            user-friendly form, by dbid in the stable form)
	 * @return the record type
	 * @throws WvcmException UNAUTHORIZED or NOT_FOUND
	 */
	RecordType recordType(CqProxy who) throws WvcmException {
		UserDb db = userDb(who);
		List<String> segs = who.location.segments();
		RecordType t = null;
		if (!segs.isEmpty())
			t = who.location.isUserFriendlySelectorScheme() ? db.type(segs.get(0)) : db.type(dbid(segs.get(0)));
		if (t == null)
			throw who.notFound();
		return t;
	}

	/** @return the segment as a dbid, or -1 when it is not a number */
	static long dbid(String segment) {
		try {
			return Long.parseLong(segment);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** @return the login name this provider logged in to that db set with, or null */
	String loginName(String dbSetName) {
		synchronized (logins) {
			Authentication a = logins.get(dbSetName);
			return a == null ? null : a.loginName();
		}
	}

	@Override
	public CqProvider cqProvider() {
		return this;
	}

	/** CLEAR_QUEST is the only domain: nothing to set. */
	@Override
	public void setDefaultDomain(Domain domain) {
	}

	/** The server is in memory, at no URL: nothing to set. */
	@Override
	public void setServerUrl(String url) {
	}

	/** The in-memory server's messages are in English only: nothing to set. */
	@Override
	public void setUserLocale(Locale locale) {
	}

	/** Forgets the logins and drops the held records. */
	@Override
	public void terminate() throws WvcmException {
		synchronized (logins) {
			logins.clear();
		}
		synchronized (store) {
			held.clear();
		}
	}

	@Override
	public Authentication getAuthentication(Domain domain, String realm) {
		synchronized (logins) {
			return logins.get(realm);
		}
	}

	@Override
	public String encodeSegment(String segment) {
		return CqLocation.encode(segment);
	}

	@Override
	public StpLocation userFriendlySelector(Domain domain, Namespace namespace, String name, String repo)
			throws WvcmException {
		return CqLocation.userFriendly(namespace, name, repo);
	}

	@Override
	public StpLocation stableSelector(Domain domain, String resourceType, String objectId, String repo)
			throws WvcmException {
		return CqLocation.stable(resourceType, objectId, repo);
	}

	@Override
	public StpLocation stpLocation(String location) throws WvcmException {
		return CqLocation.parse(location);
	}

	@Override
	public String proxyType(Class<? extends Resource> type) throws WvcmException {
		if (CqRecordType.class.isAssignableFrom(type))
			return CqRecordTypeProxy.PROXY_TYPE;
		if (CqRecord.class.isAssignableFrom(type))
			return CqRecordProxy.PROXY_TYPE;
		if (CqAction.class.isAssignableFrom(type))
			return CqActionProxy.PROXY_TYPE;
		if (CqAttachment.class.isAssignableFrom(type))
			return CqAttachmentProxy.PROXY_TYPE;
		if (CqQuery.class.isAssignableFrom(type))
			return CqQueryProxy.PROXY_TYPE;
		if (CqQueryFolder.class.isAssignableFrom(type))
			return CqQueryFolderProxy.PROXY_TYPE;
		if (CqReport.class.isAssignableFrom(type))
			return "cq-report";
		if (CqReportFormat.class.isAssignableFrom(type))
			return "cq-reportformat";
		throw new WvcmException("No proxy type for " + type.getName(), WvcmException.ReasonCode.BAD_ARGUMENT);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends Resource> ResourceList<T> resourceList(T... resources) {
		return new CoreResourceList<T>(resources);
	}

	@Override
	public CqRecord cqRecord(StpLocation location) {
		return new CqRecordProxy(this, (CqLocation) location, false);
	}

	@Override
	public CqRecordType cqRecordType(StpLocation location) {
		return new CqRecordTypeProxy(this, (CqLocation) location, false);
	}

	@Override
	public CqUserDb cqUserDb(StpLocation location) {
		return new CqUserDbProxy(this, (CqLocation) location, false);
	}

	@Override
	public CqDbSet cqDbSet(StpLocation location) {
		return new CqDbSetProxy(this, (CqLocation) location, false);
	}

	@Override
	public CqAction cqAction(StpLocation location) {
		return new CqActionProxy(this, (CqLocation) location, false);
	}

	@Override
	public CqAttachment cqAttachment(StpLocation location) {
		return new CqAttachmentProxy(this, (CqLocation) location, false);
	}

	@Override
	public CqFieldDefinition cqFieldDefinition(StpLocation location) {
		return new CqFieldDefinitionProxy(this, (CqLocation) location, false);
	}

	@Override
	public CqQuery cqQuery(StpLocation location) {
		return new CqQueryProxy(this, (CqLocation) location, false);
	}

	@Override
	public CqQueryFolder cqQueryFolder(StpLocation location) {
		return new CqQueryFolderProxy(this, (CqLocation) location, false);
	}

	@Override
	public CqQuery.DisplayField buildDisplayField(CqFieldDefinition[] fieldPath) throws WvcmException {
		synchronized (store) {
			return new CqDisplayField(CqQueryEngine.path(fieldPath));
		}
	}

	@Override
	public CqQuery.FilterLeaf buildFilterLeaf(CqFieldDefinition[] fieldPath, CqQuery.Filter.Operation operation,
			Object[] targets) throws WvcmException {
		if (operation == null || operation == CqQuery.Filter.Operation.CONJUNCTION
				|| operation == CqQuery.Filter.Operation.DISJUNCTION)
			throw new WvcmException("Not a comparison operator: " + operation, WvcmException.ReasonCode.BAD_ARGUMENT);
		synchronized (store) {
			return new CqFilterLeaf(CqQueryEngine.path(fieldPath), operation, targets);
		}
	}

	@Override
	public CqQuery.Filter buildFilterNode(CqQuery.Filter.Operation operation, CqQuery.Filter[] operands)
			throws WvcmException {
		if (operation != CqQuery.Filter.Operation.CONJUNCTION && operation != CqQuery.Filter.Operation.DISJUNCTION)
			throw new WvcmException("Not a combining operator: " + operation, WvcmException.ReasonCode.BAD_ARGUMENT);
		return new CqJniSubprovider.CqFilterNode(operation, operands);
	}

	@Override
	public ResourceList<CqDbSet> doGetDbSetList(Feedback feedback) throws WvcmException {
		return CqProxy.proxies(store.dbSets.values(), set -> CqDbSetProxy.of(this, set));
	}
}
