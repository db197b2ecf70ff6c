/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.stp.client.internal.cq;

import javax.wvcm.PropertyNameList.PropertyName;
import javax.wvcm.ResourceList;
import javax.wvcm.WvcmException;

import com.ibm.rational.stp.client.internal.core.CoreResourceList;
import com.ibm.rational.stp.client.internal.cq.CmStore.DbSet;
import com.ibm.rational.stp.client.internal.cq.CmStore.UserDb;
import com.ibm.rational.wvcm.stp.cq.CqDbSet;
import com.ibm.rational.wvcm.stp.cq.CqUserDb;

/**
 * A schema repository (db set). Its name and locations need no login (the anonymous repository
 * list shows them); reading it (doReadProperties) and listing its user databases log in.
 */
final class CqDbSetProxy extends CqProxy implements CqDbSet {

	static final String PROXY_TYPE = "cq-dbset";

	CqDbSetProxy(CqWsOnlyProvider provider, CqLocation location, boolean read) {
		super(provider, location, read);
	}

	/** @return a read proxy of the db set */
	static CqDbSetProxy of(CqWsOnlyProvider p, DbSet set) {
		return new CqDbSetProxy(p, CqWsOnlyProvider.dbSetLocation(set), true);
	}

	@Override
	CqProxy copy(boolean asRead) {
		return new CqDbSetProxy(provider, location, asRead);
	}

	@Override
	Object target() throws WvcmException {
		return provider.login(this);
	}

	/** @return the db set, without logging in */
	private DbSet dbSet() throws WvcmException {
		DbSet set = location.repoSegments().isEmpty() ? null : provider.store.dbSets.get(location.repoSegments().get(0));
		if (set == null)
			throw notFound();
		return set;
	}

	@Override
	CqLocation stable() throws WvcmException {
		return CqLocation.of(null, PROXY_TYPE, CqWsOnlyProvider.dbSetLocation(dbSet()).repoSegments());
	}

	@Override
	CqLocation userFriendly() throws WvcmException {
		return CqWsOnlyProvider.dbSetLocation(dbSet());
	}

	@Override
	String displayName() throws WvcmException {
		return dbSet().name;
	}

	@Override
	Object property(PropertyName<?> name) throws WvcmException {
		if (USER_DATABASES.equals(name)) {
			DbSet set = provider.login(this);
			ResourceList<CqUserDb> list = new CoreResourceList<CqUserDb>(null);
			for (UserDb db : set.userDbs.values())
				list.add(CqUserDbProxy.of(provider, db));
			return list;
		}
		return super.property(name);
	}

	@Override
	public ResourceList<CqUserDb> getUserDatabases() throws WvcmException {
		return getProperty(USER_DATABASES);
	}

	@Override
	public String proxyType() {
		return PROXY_TYPE;
	}
}
