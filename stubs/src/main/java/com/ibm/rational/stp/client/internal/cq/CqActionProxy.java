/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.stp.client.internal.cq;

import javax.wvcm.PropertyNameList.PropertyName;
import javax.wvcm.WvcmException;

import com.ibm.rational.stp.client.internal.cq.CmStore.Action;
import com.ibm.rational.wvcm.stp.StpLocation.Namespace;
import com.ibm.rational.wvcm.stp.cq.CqAction;

/**
 * An action of a record type, located by names (cq.action:Defect/Assign@repo) or by the type's and
 * the action's dbids (cq.repo.cq-action:16777224/2003@repo).
 */
final class CqActionProxy extends CqProxy implements CqAction {

	static final String PROXY_TYPE = "cq-action";

	CqActionProxy(CqWsOnlyProvider provider, CqLocation location, boolean read) {
		super(PROXY_TYPE, provider, location, read);
	}

	/** @return a read proxy of the action at its stable location */
	static CqActionProxy of(CqWsOnlyProvider p, Action a) {
		return new CqActionProxy(p, CqLocation.of(PROXY_TYPE, a.type.db.repo(), a.type.dbid, a.dbid), true);
	}

	@Override
	Action target() throws WvcmException {
		return typeMember((t, name) -> t.action(name), (t, dbid) -> t.action(dbid));
	}

	@Override
	CqLocation stable() throws WvcmException {
		return of(provider, target()).location;
	}

	@Override
	CqLocation userFriendly() throws WvcmException {
		Action a = target();
		return CqLocation.of(Namespace.ACTION, a.type.db.repo(), a.type.name, a.name);
	}

	@Override
	String displayName() throws WvcmException {
		return target().name;
	}

	@Override
	Object property(PropertyName<?> name) throws WvcmException {
		Action a = target();
		if (TYPE.equals(name))
			return a.kind;
		if (DESTINATION_STATE.equals(name))
			return a.destinationState;
		return super.property(name);
	}

	@Override
	public Type getType() throws WvcmException {
		return getProperty(TYPE);
	}
}
