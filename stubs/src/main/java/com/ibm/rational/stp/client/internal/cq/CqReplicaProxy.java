/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.stp.client.internal.cq;

import javax.wvcm.WvcmException;

import com.ibm.rational.stp.client.internal.cq.CmStore.UserDb;
import com.ibm.rational.wvcm.stp.cq.CqReplica;

/**
 * The one replica (site) of a user database, located by its name
 * (cq.repo.cq-replica:site1@repo); it masters every record of the database.
 */
final class CqReplicaProxy extends CqProxy implements CqReplica {

	static final String PROXY_TYPE = "cq-replica";

	CqReplicaProxy(CqWsOnlyProvider provider, CqLocation location, boolean read) {
		super(PROXY_TYPE, provider, location, read);
	}

	/** @return a read proxy of the database's local replica */
	static CqReplicaProxy of(CqWsOnlyProvider p, UserDb db) {
		return new CqReplicaProxy(p, CqLocation.of(PROXY_TYPE, db.repo(), db.localReplica), true);
	}

	@Override
	UserDb target() throws WvcmException {
		UserDb db = provider.userDb(this);
		if (location.segments().size() != 1 || !location.segments().get(0).equals(db.localReplica))
			throw notFound();
		return db;
	}

	@Override
	CqLocation stable() throws WvcmException {
		return of(provider, target()).location;
	}

	@Override
	String displayName() throws WvcmException {
		return target().localReplica;
	}
}
