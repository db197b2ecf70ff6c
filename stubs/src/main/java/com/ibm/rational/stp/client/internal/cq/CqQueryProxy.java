/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.stp.client.internal.cq;

import javax.wvcm.Feedback;
import javax.wvcm.PropertyNameList.PropertyName;
import javax.wvcm.Resource;
import javax.wvcm.WvcmException;

import com.ibm.rational.stp.client.internal.cq.CmStore.Query;
import com.ibm.rational.wvcm.stp.StpLocation.Namespace;
import com.ibm.rational.wvcm.stp.cq.CqQuery;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;
import com.ibm.rational.wvcm.stp.cq.CqResultSet;

/**
 * A saved query, located by its path from a root folder (cq.query:Public Queries/Defects/Open
 * Defects@repo) or its dbid (cq.repo.cq-query:50331651@repo). Reading a path that names a folder
 * gives a folder proxy. A query written as SQL shows no display fields and no filter. setFiltering
 * changes the condition of this proxy only; doExecute runs the saved columns and the current
 * condition over the store.
 */
final class CqQueryProxy extends CqProxy implements CqQuery {

	static final String PROXY_TYPE = "cq-query";

	/** The condition set by setFiltering, used instead of the saved one when filterSet. */
	private Filter filter;
	private boolean filterSet;

	CqQueryProxy(CqWsOnlyProvider provider, CqLocation location, boolean read) {
		super(PROXY_TYPE, provider, location, read);
	}

	/** Checks that the query exists; a path naming a folder gives a read folder proxy. */
	@Override
	public Resource doReadProperties(Feedback feedback) throws WvcmException {
		synchronized (provider.store) {
			if (!(CqQueryFolderProxy.item(this) instanceof Query))
				return new CqQueryFolderProxy(provider, location, true);
		}
		return readCopy();
	}

	@Override
	Query target() throws WvcmException {
		Object item = CqQueryFolderProxy.item(this);
		if (!(item instanceof Query))
			throw notFound();
		return (Query) item;
	}

	@Override
	CqLocation stable() throws WvcmException {
		return CqLocation.of(PROXY_TYPE, location.repoSegments(), target().dbid);
	}

	@Override
	CqLocation userFriendly() throws WvcmException {
		return CqLocation.of(Namespace.QUERY, location.repoSegments(), CqQueryFolderProxy.path(target()));
	}

	@Override
	String displayName() throws WvcmException {
		return target().name;
	}

	@Override
	Object property(PropertyName<?> name) throws WvcmException {
		if (DISPLAY_FIELDS.equals(name))
			return target().sqlGenerated ? displayFields(target()) : new DisplayField[0];
		if (FILTERING.equals(name))
			return filterSet ? filter : target().sqlGenerated ? target().filter : null;
		if (PRIMARY_RECORD_TYPE.equals(name))
			return CqRecordTypeProxy.of(provider, target().type);
		if (IS_SQL_GENERATED.equals(name))
			return Boolean.valueOf(target().sqlGenerated);
		if (QUERY_TYPE.equals(name))
			return target().queryType;
		return super.property(name);
	}

	/** @return copies of the saved columns, which callers may sort */
	private static DisplayField[] displayFields(Query q) {
		DisplayField[] fields = new DisplayField[q.displayFields.size()];
		for (int i = 0; i < fields.length; i++) {
			CqDisplayField saved = q.displayFields.get(i);
			CqDisplayField f = new CqDisplayField(saved.path);
			f.sortOrder = saved.sortOrder;
			fields[i] = f;
		}
		return fields;
	}

	@Override
	public DisplayField[] getDisplayFields() throws WvcmException {
		return getProperty(DISPLAY_FIELDS);
	}

	@Override
	public Filter getFiltering() throws WvcmException {
		return getProperty(FILTERING);
	}

	@Override
	public void setFiltering(Filter filter) {
		this.filter = filter;
		this.filterSet = true;
	}

	@Override
	public boolean getIsSqlGenerated() throws WvcmException {
		return getProperty(IS_SQL_GENERATED).booleanValue();
	}

	@Override
	public CqRecordType getPrimaryRecordType() throws WvcmException {
		return getProperty(PRIMARY_RECORD_TYPE);
	}

	@Override
	public QueryType getQueryType() throws WvcmException {
		return getProperty(QUERY_TYPE);
	}

	@Override
	public CqResultSet doExecute(long startIndex, long count, ListOptions options, Feedback feedback)
			throws WvcmException {
		synchronized (provider.store) {
			Query q = target();
			return CqQueryEngine.run(provider, q.type, displayFields(q), filterSet ? filter : q.filter, startIndex,
					count, options);
		}
	}
}
