/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.stp.client.internal.cq;

import java.util.ArrayList;

import javax.wvcm.WvcmException;

import com.ibm.rational.stp.client.internal.cq.CmStore.Field;
import com.ibm.rational.stp.client.internal.cq.CmStore.Record;
import com.ibm.rational.stp.client.internal.cq.CmStore.RecordType;
import com.ibm.rational.wvcm.stp.StpProperty;
import com.ibm.rational.wvcm.stp.cq.CqFieldDefinition;
import com.ibm.rational.wvcm.stp.cq.CqFieldValue;

/**
 * A field's value and metadata as getFieldInfo returns it, bound to a record (the held working
 * copy or the committed record). For a name the record type lacks, the definition, type and
 * requiredness are null. initialize() sets the value this object reports; the record's setField
 * writes it to the held working copy.
 * @param <T> the value type
 */
final class CqFieldValueImpl<T> implements CqFieldValue<T> {

	/** A plain list of property values. */
	static final class PropertyList<E> extends ArrayList<E> implements StpProperty.List<E> {
		private static final long serialVersionUID = 1L;
	}

	private final CqWsOnlyProvider provider;
	final Record record;
	/** Null when the record type has no such field. */
	final Field field;
	private final String name;
	private T value;
	private boolean initialized;
	/** The validation message, set by a failed deliver. */
	String message;

	CqFieldValueImpl(CqWsOnlyProvider provider, Record record, Field field, String name) {
		this.provider = provider;
		this.record = record;
		this.field = field;
		this.name = name;
	}

	/** @return the value given to initialize, else the record's value of the field */
	@Override
	@SuppressWarnings("unchecked")
	public T getValue() throws WvcmException {
		if (initialized || field == null)
			return value;
		synchronized (provider.store) {
			return (T) CqRecordProxy.value(provider, record, field);
		}
	}

	@Override
	public void initialize(T newValue) throws WvcmException {
		this.value = newValue;
		this.initialized = true;
	}

	@Override
	public ValueType getFieldType() throws WvcmException {
		return field == null ? null : field.valueType;
	}

	@Override
	public String getName() throws WvcmException {
		return name;
	}

	@Override
	public String getMessageText() throws WvcmException {
		return message;
	}

	@Override
	public CqFieldDefinition.Requiredness getRequiredness() throws WvcmException {
		return field == null ? null : field.requiredness;
	}

	@Override
	public StpProperty.List<String> getChoiceList() throws WvcmException {
		synchronized (provider.store) {
			return choices(field);
		}
	}

	@Override
	public CqFieldDefinition getFieldDefinition() throws WvcmException {
		return field == null ? null : CqFieldDefinitionProxy.of(provider, field);
	}

	/**
	 * @return a field's choices: the display names of the referenced type's records for reference
	 *         fields, else the choice list of the data file (empty for none or a null field)
	 */
	static PropertyList<String> choices(Field f) {
		PropertyList<String> list = new PropertyList<String>();
		if (f == null)
			return list;
		RecordType target = f.referencedType == null ? null : f.targetType();
		if (target != null)
			for (Record r : target.records.values())
				list.add(r.displayName());
		else
			list.addAll(f.choices);
		return list;
	}

	@Override
	public String toString() {
		return name;
	}
}
