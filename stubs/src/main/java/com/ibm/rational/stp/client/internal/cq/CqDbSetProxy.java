/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.stp.client.internal.cq;

import java.util.Arrays;

import javax.wvcm.PropertyNameList.PropertyName;
import javax.wvcm.ResourceList;
import javax.wvcm.WvcmException;

import com.ibm.rational.stp.client.internal.cq.CmStore.DbSet;
import com.ibm.rational.wvcm.stp.StpLocation.Namespace;
import com.ibm.rational.wvcm.stp.cq.CqDbSet;
import com.ibm.rational.wvcm.stp.cq.CqUserDb;

/**
 * A schema repository (db set). Its name and locations need no login (the anonymous repository
 * list shows them); reading it (doReadProperties) and listing its user databases log in.
 */
final class CqDbSetProxy extends CqProxy implements CqDbSet {

	static final String PROXY_TYPE = "cq-dbset";

	CqDbSetProxy(CqWsOnlyProvider provider, CqLocation location, boolean read) {
		super(PROXY_TYPE, provider, location, read);
	}

	/** @return a read proxy of the db set */
	static CqDbSetProxy of(CqWsOnlyProvider p, DbSet set) {
		return new CqDbSetProxy(p, CqLocation.of(Namespace.DB_SET, Arrays.asList(set.name)), true);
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
		return CqLocation.of(PROXY_TYPE, Arrays.asList(dbSet().name));
	}

	@Override
	CqLocation userFriendly() throws WvcmException {
		return of(provider, dbSet()).location;
	}

	@Override
	String displayName() throws WvcmException {
		return dbSet().name;
	}

	@Override
	Object property(PropertyName<?> name) throws WvcmException {
		if (USER_DATABASES.equals(name))
			return proxies(provider.login(this).userDbs.values(), db -> CqUserDbProxy.of(provider, db));
		return super.property(name);
	}

	@Override
	public ResourceList<CqUserDb> getUserDatabases() throws WvcmException {
		return getProperty(USER_DATABASES);
	}
}
