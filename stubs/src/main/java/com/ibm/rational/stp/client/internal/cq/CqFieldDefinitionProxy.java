/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.stp.client.internal.cq;

import java.util.List;

import javax.wvcm.PropertyNameList.PropertyName;
import javax.wvcm.WvcmException;

import com.ibm.rational.stp.client.internal.cq.CmStore.Field;
import com.ibm.rational.wvcm.stp.StpLocation.Namespace;
import com.ibm.rational.wvcm.stp.cq.CqFieldDefinition;
import com.ibm.rational.wvcm.stp.cq.CqFieldValue.ValueType;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;

/**
 * A field of a record type, located by names (cq.field:Defect/Headline@repo) or by the type's and
 * the field's dbids (cq.repo.cq-fielddef:16777224/1005@repo). Every field can be queried, and no
 * field has a scripted choice list or controls record security.
 */
final class CqFieldDefinitionProxy extends CqProxy implements CqFieldDefinition {

	static final String PROXY_TYPE = "cq-fielddef";

	CqFieldDefinitionProxy(CqWsOnlyProvider provider, CqLocation location, boolean read) {
		super(PROXY_TYPE, provider, location, read);
	}

	/** @return a read proxy of the field at its stable location */
	static CqFieldDefinitionProxy of(CqWsOnlyProvider p, Field f) {
		return new CqFieldDefinitionProxy(p, CqLocation.of(PROXY_TYPE, f.type.db.repo(), f.type.dbid, f.dbid),
				true);
	}

	@Override
	Field target() throws WvcmException {
		return typeMember((t, name) -> t.fields.get(name), (t, dbid) -> t.field(dbid));
	}

	@Override
	CqLocation stable() throws WvcmException {
		return of(provider, target()).location;
	}

	@Override
	CqLocation userFriendly() throws WvcmException {
		Field f = target();
		return CqLocation.of(Namespace.FIELD_DEFINITION, f.type.db.repo(), f.type.name, f.name);
	}

	@Override
	String displayName() throws WvcmException {
		return target().name;
	}

	@Override
	Object property(PropertyName<?> name) throws WvcmException {
		Field f = target();
		if (FIELD_TYPE.equals(name))
			return f.valueType;
		if (REFERENCED_RECORD_TYPE.equals(name)) {
			boolean reference = f.valueType == ValueType.RESOURCE || f.valueType == ValueType.RESOURCE_LIST;
			return reference && f.targetType() != null ? CqRecordTypeProxy.of(provider, f.targetType()) : null;
		}
		if (CHOICE_LIST.equals(name))
			return CqFieldValueImpl.choices(f);
		if (MAXIMUM_STRING_LENGTH.equals(name))
			return Long.valueOf(f.maxLength);
		if (IS_AVAILABLE_FOR_QUERIES.equals(name))
			return Boolean.TRUE;
		if (IS_SYSTEM_OWNED.equals(name))
			return Boolean.valueOf(f.systemOwned);
		// These answers are fixed in this stub, whatever the field, unlike the vendor's API, where
		// a field's schema decides whether it is a security context or has a choice-list hook.
		if (IS_SECURITY_CONTEXT.equals(name) || HAS_SCRIPTED_CHOICE_LIST.equals(name))
			return Boolean.FALSE;
		if (HAS_OPEN_CHOICE_LIST.equals(name))
			return Boolean.valueOf(f.openChoiceList);
		if (RECORD_TYPE.equals(name))
			return CqRecordTypeProxy.of(provider, f.type);
		return super.property(name);
	}

	@Override
	public ValueType getFieldType() throws WvcmException {
		return getProperty(FIELD_TYPE);
	}

	@Override
	public CqRecordType getReferencedRecordType() throws WvcmException {
		return getProperty(REFERENCED_RECORD_TYPE);
	}

	@Override
	public CqRecordType getRecordType() throws WvcmException {
		return getProperty(RECORD_TYPE);
	}

	@Override
	public List<String> getChoiceList() throws WvcmException {
		return getProperty(CHOICE_LIST);
	}

	@Override
	public long getMaximumStringLength() throws WvcmException {
		return getProperty(MAXIMUM_STRING_LENGTH).longValue();
	}

	@Override
	public boolean getIsAvailableForQueries() throws WvcmException {
		return getProperty(IS_AVAILABLE_FOR_QUERIES).booleanValue();
	}

	@Override
	public boolean getIsSystemOwned() throws WvcmException {
		return getProperty(IS_SYSTEM_OWNED).booleanValue();
	}

	@Override
	public boolean getIsSecurityContext() throws WvcmException {
		return getProperty(IS_SECURITY_CONTEXT).booleanValue();
	}

	@Override
	public boolean getHasScriptedChoiceList() throws WvcmException {
		return getProperty(HAS_SCRIPTED_CHOICE_LIST).booleanValue();
	}

	@Override
	public boolean getHasOpenChoiceList() throws WvcmException {
		return getProperty(HAS_OPEN_CHOICE_LIST).booleanValue();
	}
}
