/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.stp.client.internal.cq;

import javax.wvcm.ResourceList;
import javax.wvcm.WvcmException;

import com.ibm.rational.wvcm.stp.cq.CqQueryFolder;
import com.ibm.rational.wvcm.stp.cq.CqResource;

/**
 * A folder of saved queries, located by its path (cq.query:Public Queries@repo) or dbid
 * (cq.repo.cq-queryfolder:3@repo). Query folders are issue 3's job: the data file has none yet.
 */
final class CqQueryFolderProxy extends CqProxy implements CqQueryFolder {

	static final String PROXY_TYPE = "cq-queryfolder";

	CqQueryFolderProxy(CqWsOnlyProvider provider, CqLocation location, boolean read) {
		super(provider, location, read);
	}

	@Override
	CqProxy copy(boolean asRead) {
		return new CqQueryFolderProxy(provider, location, asRead);
	}

	@Override
	Object target() throws WvcmException {
		throw later("Query folders (issue 3)");
	}

	@Override
	CqLocation stable() throws WvcmException {
		throw later("Query folders (issue 3)");
	}

	@Override
	CqLocation userFriendly() throws WvcmException {
		throw later("Query folders (issue 3)");
	}

	@Override
	String displayName() throws WvcmException {
		throw later("Query folders (issue 3)");
	}

	@Override
	public ResourceList<CqResource> getChildList() throws WvcmException {
		throw later("Query folders (issue 3)");
	}

	@Override
	public String proxyType() {
		return PROXY_TYPE;
	}
}
