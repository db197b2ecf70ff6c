/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.stp.client.internal.cq;

import java.util.ArrayList;
import java.util.List;

import javax.wvcm.Feedback;
import javax.wvcm.PropertyNameList.PropertyName;
import javax.wvcm.Resource;
import javax.wvcm.ResourceList;
import javax.wvcm.WvcmException;

import com.ibm.rational.stp.client.internal.cq.CmStore.Query;
import com.ibm.rational.stp.client.internal.cq.CmStore.QueryFolder;
import com.ibm.rational.stp.client.internal.cq.CmStore.UserDb;
import com.ibm.rational.wvcm.stp.StpLocation.Namespace;
import com.ibm.rational.wvcm.stp.cq.CqQueryFolder;
import com.ibm.rational.wvcm.stp.cq.CqResource;

/**
 * A folder of saved queries, located by its path from a root folder (cq.query:Public
 * Queries/Defects@repo) or its dbid (cq.repo.cq-queryfolder:50331650@repo). Folders and queries
 * share the path namespace: reading a path that names a query gives a query proxy.
 */
final class CqQueryFolderProxy extends CqProxy implements CqQueryFolder {

	static final String PROXY_TYPE = "cq-queryfolder";

	CqQueryFolderProxy(CqWsOnlyProvider provider, CqLocation location, boolean read) {
		super(PROXY_TYPE, provider, location, read);
	}

	/** @return a read proxy of a folder or query at its stable location */
	static CqProxy of(CqWsOnlyProvider p, UserDb db, Object item) {
		if (item instanceof Query)
			return new CqQueryProxy(p, CqLocation.of(CqQueryProxy.PROXY_TYPE, db.repo(), ((Query) item).dbid), true);
		return new CqQueryFolderProxy(p, CqLocation.of(PROXY_TYPE, db.repo(), ((QueryFolder) item).dbid), true);
	}

	/**
	 * Resolves a folder's or query's location: a path from a root folder, or a dbid of the
	 * proxy's own kind.
	 * @return the QueryFolder or Query
	 * @throws WvcmException NOT_FOUND if there is none
	 */
	static Object item(CqProxy who) throws WvcmException {
		UserDb db = who.provider.userDb(who);
		List<Object> level = new ArrayList<Object>();
		if (db.publicFolder != null)
			level.add(db.publicFolder);
		if (db.personalFolder != null)
			level.add(db.personalFolder);
		if (who.location.isUserFriendlySelectorScheme()) {
			Object found = null;
			for (String name : who.location.segments()) {
				found = null;
				for (Object o : level)
					if (name.equals(o instanceof Query ? ((Query) o).name : ((QueryFolder) o).name))
						found = o;
				if (found == null)
					break;
				level = found instanceof QueryFolder ? ((QueryFolder) found).children : new ArrayList<Object>();
			}
			if (found != null)
				return found;
		} else if (who.location.segments().size() == 1) {
			long dbid = CqWsOnlyProvider.dbid(who.location.segments().get(0));
			boolean query = who instanceof CqQueryProxy;
			while (!level.isEmpty()) {
				Object o = level.remove(0);
				if (o instanceof QueryFolder) {
					if (!query && ((QueryFolder) o).dbid == dbid)
						return o;
					level.addAll(((QueryFolder) o).children);
				} else if (query && ((Query) o).dbid == dbid) {
					return o;
				}
			}
		}
		throw who.notFound();
	}

	/** @return the path of a folder or query from its root folder */
	static Object[] path(Object item) {
		List<Object> names = new ArrayList<Object>();
		QueryFolder f = item instanceof Query ? ((Query) item).folder : (QueryFolder) item;
		if (item instanceof Query)
			names.add(((Query) item).name);
		for (; f != null; f = f.parent)
			names.add(0, f.name);
		return names.toArray();
	}

	/** Checks that the folder exists; a path naming a query gives a read query proxy. */
	@Override
	public Resource doReadProperties(Feedback feedback) throws WvcmException {
		synchronized (provider.store) {
			if (item(this) instanceof Query)
				return new CqQueryProxy(provider, location, true);
		}
		return readCopy();
	}

	@Override
	QueryFolder target() throws WvcmException {
		Object item = item(this);
		if (!(item instanceof QueryFolder))
			throw notFound();
		return (QueryFolder) item;
	}

	@Override
	CqLocation stable() throws WvcmException {
		return CqLocation.of(PROXY_TYPE, location.repoSegments(), target().dbid);
	}

	@Override
	CqLocation userFriendly() throws WvcmException {
		return CqLocation.of(Namespace.QUERY, location.repoSegments(), path(target()));
	}

	@Override
	String displayName() throws WvcmException {
		return target().name;
	}

	@Override
	Object property(PropertyName<?> name) throws WvcmException {
		if (CHILD_LIST.equals(name)) {
			UserDb db = provider.userDb(this);
			return proxies(target().children, child -> of(provider, db, child));
		}
		return super.property(name);
	}

	@Override
	public ResourceList<CqResource> getChildList() throws WvcmException {
		return getProperty(CHILD_LIST);
	}
}
