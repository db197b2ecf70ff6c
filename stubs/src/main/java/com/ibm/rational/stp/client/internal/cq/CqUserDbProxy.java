/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.stp.client.internal.cq;

import java.util.ArrayList;
import java.util.Collection;

import javax.wvcm.Feedback;
import javax.wvcm.PropertyNameList.PropertyName;
import javax.wvcm.ResourceList;
import javax.wvcm.WvcmException;

import com.ibm.rational.stp.client.internal.cq.CmStore.Record;
import com.ibm.rational.stp.client.internal.cq.CmStore.RecordType;
import com.ibm.rational.stp.client.internal.cq.CmStore.UserDb;
import com.ibm.rational.wvcm.stp.StpLocation;
import com.ibm.rational.wvcm.stp.StpLocation.Namespace;
import com.ibm.rational.wvcm.stp.cq.CqHitSet;
import com.ibm.rational.wvcm.stp.cq.CqQueryFolder;
import com.ibm.rational.wvcm.stp.cq.CqRecord;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;
import com.ibm.rational.wvcm.stp.cq.CqReplica;
import com.ibm.rational.wvcm.stp.cq.CqUserDb;

/** A user database, located by its repository "dbset/db"; any access logs in to the db set. */
final class CqUserDbProxy extends CqProxy implements CqUserDb {

	static final String PROXY_TYPE = "cq-userdb";

	CqUserDbProxy(CqWsOnlyProvider provider, CqLocation location, boolean read) {
		super(PROXY_TYPE, provider, location, read);
	}

	/** @return a read proxy of the user database at its "dbset/db" location */
	static CqUserDbProxy of(CqWsOnlyProvider p, UserDb db) {
		return new CqUserDbProxy(p, location(db), true);
	}

	private static CqLocation location(UserDb db) {
		return CqLocation.of(Namespace.USER_DB, db.repo());
	}

	@Override
	UserDb target() throws WvcmException {
		return provider.userDb(this);
	}

	@Override
	CqLocation stable() throws WvcmException {
		return CqLocation.of(PROXY_TYPE, target().repo());
	}

	@Override
	CqLocation userFriendly() throws WvcmException {
		return location(target());
	}

	@Override
	String displayName() throws WvcmException {
		return target().name;
	}

	@Override
	Object property(PropertyName<?> name) throws WvcmException {
		UserDb db = target();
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
		if (RECORD_TYPE_SET.equals(name))
			return proxies(db.types.values(), t -> CqRecordTypeProxy.of(provider, t));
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

	/** The in-memory server runs no scripts that could read session values: nothing to set. */
	@Override
	public void setNamedValue(String name, String value) {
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
			Collection<RecordType> types = target().types.values();
			if (recordTypes != null) {
				types = new ArrayList<RecordType>();
				for (StpLocation l : recordTypes)
					types.add(((CqRecordTypeProxy) provider.cqRecordType(l)).target());
			}
			for (RecordType t : types) {
				Record r = t.recordByDisplayName(id);
				if (r != null)
					return CqRecordProxy.of(provider, r);
			}
			return null;
		}
	}
}
