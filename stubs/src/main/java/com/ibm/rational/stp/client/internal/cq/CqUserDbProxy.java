/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.stp.client.internal.cq;

import java.util.HashMap;
import java.util.Map;

import javax.wvcm.Feedback;
import javax.wvcm.PropertyNameList.PropertyName;
import javax.wvcm.ResourceList;
import javax.wvcm.WvcmException;

import com.ibm.rational.stp.client.internal.core.CoreResourceList;
import com.ibm.rational.stp.client.internal.cq.CmStore.Record;
import com.ibm.rational.stp.client.internal.cq.CmStore.RecordType;
import com.ibm.rational.stp.client.internal.cq.CmStore.UserDb;
import com.ibm.rational.wvcm.stp.StpLocation;
import com.ibm.rational.wvcm.stp.cq.CqHitSet;
import com.ibm.rational.wvcm.stp.cq.CqQueryFolder;
import com.ibm.rational.wvcm.stp.cq.CqRecord;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;
import com.ibm.rational.wvcm.stp.cq.CqReplica;
import com.ibm.rational.wvcm.stp.cq.CqUserDb;

/** A user database, located by its repository "dbset/db"; any access logs in to the db set. */
final class CqUserDbProxy extends CqProxy implements CqUserDb {

	static final String PROXY_TYPE = "cq-userdb";

	/** Session values set by the caller (e.g. "_CQ_WEB_SESSION"); they change nothing here. */
	private final Map<String, String> namedValues = new HashMap<String, String>();

	CqUserDbProxy(CqWsOnlyProvider provider, CqLocation location, boolean read) {
		super(provider, location, read);
	}

	/** @return a read proxy of the user database at its "dbset/db" location */
	static CqUserDbProxy of(CqWsOnlyProvider p, UserDb db) {
		return new CqUserDbProxy(p, CqWsOnlyProvider.userDbLocation(db), true);
	}

	@Override
	CqProxy copy(boolean asRead) {
		CqUserDbProxy c = new CqUserDbProxy(provider, location, asRead);
		c.namedValues.putAll(namedValues);
		return c;
	}

	@Override
	UserDb target() throws WvcmException {
		return provider.userDb(this);
	}

	@Override
	CqLocation stable() throws WvcmException {
		return CqLocation.of(null, PROXY_TYPE, CqWsOnlyProvider.repo(target()));
	}

	@Override
	CqLocation userFriendly() throws WvcmException {
		return CqWsOnlyProvider.userDbLocation(target());
	}

	@Override
	String displayName() throws WvcmException {
		return target().name;
	}

	@Override
	Object property(PropertyName<?> name) throws WvcmException {
		UserDb db = target();
		if (DATABASE_NAME.equals(name))
			return db.name;
		if (SCHEMA_REV.equals(name))
			return Long.valueOf(db.schemaRev);
		if (DB_SET.equals(name))
			return CqDbSetProxy.of(provider, db.dbSet);
		if (DEFAULT_RECORD_TYPE.equals(name)) {
			RecordType t = db.defaultRecordType == null ? null : db.type(db.defaultRecordType);
			return t == null ? null : CqRecordTypeProxy.of(provider, t);
		}
		if (IS_FULL_TEXT_SEARCH_ENABLED.equals(name))
			return Boolean.valueOf(db.fullTextSearch);
		if (RECORD_TYPE_SET.equals(name)) {
			ResourceList<CqRecordType> list = new CoreResourceList<CqRecordType>(null);
			for (RecordType t : db.types.values())
				list.add(CqRecordTypeProxy.of(provider, t));
			return list;
		}
		if (LOCAL_REPLICA.equals(name))
			return CqReplicaProxy.of(provider, db);
		if (PUBLIC_FOLDER.equals(name) || PERSONAL_FOLDER.equals(name)) {
			CmStore.QueryFolder f = PUBLIC_FOLDER.equals(name) ? db.publicFolder : db.personalFolder;
			return f == null ? null : CqQueryFolderProxy.of(provider, db, f);
		}
		return super.property(name);
	}

	@Override
	public long getSchemaRev() throws WvcmException {
		return getProperty(SCHEMA_REV).longValue();
	}

	@Override
	public CqRecordType getDefaultRecordType() throws WvcmException {
		return getProperty(DEFAULT_RECORD_TYPE);
	}

	@Override
	public boolean getIsFullTextSearchEnabled() throws WvcmException {
		return getProperty(IS_FULL_TEXT_SEARCH_ENABLED).booleanValue();
	}

	@Override
	public ResourceList<CqRecordType> getRecordTypeSet() throws WvcmException {
		return getProperty(RECORD_TYPE_SET);
	}

	@Override
	public CqQueryFolder getPublicFolder() throws WvcmException {
		return getProperty(PUBLIC_FOLDER);
	}

	@Override
	public CqQueryFolder getPersonalFolder() throws WvcmException {
		return getProperty(PERSONAL_FOLDER);
	}

	@Override
	public CqReplica getLocalReplica() throws WvcmException {
		return getProperty(LOCAL_REPLICA);
	}

	@Override
	public void setNamedValue(String name, String value) {
		namedValues.put(name, value);
	}

	/** @return a filter of the terms over all record types (see {@link CqFullTextSearch}) */
	@Override
	public SearchFilter buildSearchFilter(String terms) throws WvcmException {
		if (terms == null)
			throw new WvcmException("No search terms", WvcmException.ReasonCode.BAD_ARGUMENT);
		return new CqFullTextSearch.Filter(terms);
	}

	@Override
	public CqHitSet doFullTextSearch(SearchFilter filter, long[] paging) throws WvcmException {
		synchronized (provider.store) {
			return CqFullTextSearch.search(provider, target(), (CqFullTextSearch.Filter) filter, paging);
		}
	}

	/**
	 * Finds a record by display name among the given record types (all types when null).
	 * @return a read proxy at the record's stable location, or null when there is none
	 */
	@Override
	public CqRecord doFindRecord(String id, FindMode mode, Feedback feedback, StpLocation[] recordTypes)
			throws WvcmException {
		synchronized (provider.store) {
			UserDb db = target();
			if (recordTypes == null) {
				for (RecordType t : db.types.values()) {
					Record r = t.recordByDisplayName(id);
					if (r != null)
						return CqRecordProxy.of(provider, r);
				}
				return null;
			}
			for (StpLocation l : recordTypes) {
				RecordType t = ((CqRecordTypeProxy) provider.cqRecordType(l)).target();
				Record r = t.recordByDisplayName(id);
				if (r != null)
					return CqRecordProxy.of(provider, r);
			}
			return null;
		}
	}

	@Override
	public String proxyType() {
		return PROXY_TYPE;
	}
}
