/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.stp.client.internal.cq;

import javax.wvcm.PropertyNameList.PropertyName;
import javax.wvcm.ResourceList;
import javax.wvcm.WvcmException;

import com.ibm.rational.stp.client.internal.cq.CmStore.RecordType;
import com.ibm.rational.wvcm.stp.StpLocation.Namespace;
import com.ibm.rational.wvcm.stp.cq.CqAction;
import com.ibm.rational.wvcm.stp.cq.CqFieldDefinition;
import com.ibm.rational.wvcm.stp.cq.CqQuery;
import com.ibm.rational.wvcm.stp.cq.CqResultSet;
import com.ibm.rational.wvcm.stp.cqex.CqExForm;
import com.ibm.rational.wvcm.stp.cqex.CqExRecordType;

/**
 * A record type, located by name (cq.record:Defect@repo) or dbid (cq.repo.cq-rectype:16777224@repo).
 * Every record type is also a CqExRecordType; its forms are null when the data file has none. No
 * record type controls record security.
 */
final class CqRecordTypeProxy extends CqProxy implements CqExRecordType {

	static final String PROXY_TYPE = "cq-rectype";

	CqRecordTypeProxy(CqWsOnlyProvider provider, CqLocation location, boolean read) {
		super(PROXY_TYPE, provider, location, read);
	}

	/** @return a read proxy of the record type at its stable location */
	static CqRecordTypeProxy of(CqWsOnlyProvider p, RecordType t) {
		return new CqRecordTypeProxy(p, stable(t), true);
	}

	static CqLocation stable(RecordType t) {
		return CqLocation.of(PROXY_TYPE, t.db.repo(), t.dbid);
	}

	@Override
	RecordType target() throws WvcmException {
		return provider.recordType(this);
	}

	@Override
	CqLocation stable() throws WvcmException {
		return stable(target());
	}

	@Override
	CqLocation userFriendly() throws WvcmException {
		RecordType t = target();
		return CqLocation.of(Namespace.RECORD, t.db.repo(), t.name);
	}

	@Override
	String displayName() throws WvcmException {
		return target().name;
	}

	@Override
	Object property(PropertyName<?> name) throws WvcmException {
		RecordType t = target();
		if (FIELD_DEFINITIONS.equals(name))
			return proxies(t.fields.values(), f -> CqFieldDefinitionProxy.of(provider, f));
		if (KEY_FIELDS.equals(name))
			return proxies(t.keyFields, f -> CqFieldDefinitionProxy.of(provider, f));
		if (ACTION_LIST.equals(name))
			return proxies(t.actions, a -> CqActionProxy.of(provider, a));
		if (IS_STATELESS.equals(name))
			return Boolean.valueOf(t.stateless);
		if (IS_SUBMITTABLE.equals(name))
			return Boolean.valueOf(t.submittable);
		// Always false in this stub, whatever the schema; the real record type reports true for a
		// type that its schema marks as a security context.
		if (IS_SECURITY_CONTEXT.equals(name))
			return Boolean.FALSE;
		if (USER_DB.equals(name))
			return CqUserDbProxy.of(provider, t.db);
		if (SUBMIT_FORM.equals(name))
			return t.submitFormXml == null ? null : CqExFormProxy.of(provider, t, CqExFormProxy.SUBMIT);
		if (MODIFY_FORM.equals(name))
			return t.modifyFormXml == null ? null : CqExFormProxy.of(provider, t, CqExFormProxy.MODIFY);
		return super.property(name);
	}

	@Override
	public ResourceList<CqFieldDefinition> getFieldDefinitions() throws WvcmException {
		return getProperty(FIELD_DEFINITIONS);
	}

	@Override
	public ResourceList<CqFieldDefinition> getKeyFields() throws WvcmException {
		return getProperty(KEY_FIELDS);
	}

	@Override
	public ResourceList<CqAction> getActionList() throws WvcmException {
		return getProperty(ACTION_LIST);
	}

	@Override
	public boolean getIsSubmittable() throws WvcmException {
		return getProperty(IS_SUBMITTABLE).booleanValue();
	}

	@Override
	public boolean getIsSecurityContext() throws WvcmException {
		return getProperty(IS_SECURITY_CONTEXT).booleanValue();
	}

	@Override
	public CqExForm getSubmitForm() throws WvcmException {
		return getProperty(SUBMIT_FORM);
	}

	@Override
	public CqExForm getModifyForm() throws WvcmException {
		return getProperty(MODIFY_FORM);
	}

	/** Runs a query over the records of this type: see {@link CqQueryEngine}. */
	@Override
	public CqResultSet doQuery(CqQuery.DisplayField[] displayFields, CqQuery.Filter filter, long startIndex,
			long count, CqQuery.ListOptions options) throws WvcmException {
		synchronized (provider.store) {
			return CqQueryEngine.run(provider, target(), displayFields, filter, startIndex, count, options);
		}
	}
}
