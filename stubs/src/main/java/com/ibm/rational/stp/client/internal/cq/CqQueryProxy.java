/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.stp.client.internal.cq;

import javax.wvcm.Feedback;
import javax.wvcm.WvcmException;

import com.ibm.rational.wvcm.stp.cq.CqQuery;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;
import com.ibm.rational.wvcm.stp.cq.CqResultSet;

/**
 * A saved query, located by its folder path (cq.query:Public Queries/All Defects@repo) or dbid
 * (cq.repo.cq-query:5@repo). Saved queries are issue 3's job: the data file has none yet.
 */
final class CqQueryProxy extends CqProxy implements CqQuery {

	static final String PROXY_TYPE = "cq-query";

	CqQueryProxy(CqWsOnlyProvider provider, CqLocation location, boolean read) {
		super(provider, location, read);
	}

	@Override
	CqProxy copy(boolean asRead) {
		return new CqQueryProxy(provider, location, asRead);
	}

	@Override
	Object target() throws WvcmException {
		throw later("Saved queries (issue 3)");
	}

	@Override
	CqLocation stable() throws WvcmException {
		throw later("Saved queries (issue 3)");
	}

	@Override
	CqLocation userFriendly() throws WvcmException {
		throw later("Saved queries (issue 3)");
	}

	@Override
	String displayName() throws WvcmException {
		throw later("Saved queries (issue 3)");
	}

	@Override
	public DisplayField[] getDisplayFields() throws WvcmException {
		throw later("Saved queries (issue 3)");
	}

	@Override
	public Filter getFiltering() throws WvcmException {
		throw later("Saved queries (issue 3)");
	}

	@Override
	public void setFiltering(Filter filter) {
		throw later("Saved queries (issue 3)");
	}

	@Override
	public boolean getIsSqlGenerated() throws WvcmException {
		throw later("Saved queries (issue 3)");
	}

	@Override
	public CqRecordType getPrimaryRecordType() throws WvcmException {
		throw later("Saved queries (issue 3)");
	}

	@Override
	public QueryType getQueryType() throws WvcmException {
		throw later("Saved queries (issue 3)");
	}

	@Override
	public CqResultSet doExecute(long startIndex, long count, ListOptions options, Feedback feedback)
			throws WvcmException {
		throw later("Saved queries (issue 3)");
	}

	@Override
	public String proxyType() {
		return PROXY_TYPE;
	}
}
