/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.stp.client.internal.cq;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.wvcm.Feedback;
import javax.wvcm.PropertyNameList.PropertyName;
import javax.wvcm.PropertyRequestItem.PropertyRequest;
import javax.wvcm.Resource;
import javax.wvcm.ResourceList;
import javax.wvcm.WvcmException;

import com.ibm.rational.stp.client.internal.cq.CmStore.Action;
import com.ibm.rational.stp.client.internal.cq.CmStore.Field;
import com.ibm.rational.stp.client.internal.cq.CmStore.Record;
import com.ibm.rational.stp.client.internal.cq.CmStore.RecordType;
import com.ibm.rational.wvcm.stp.StpLocation.Namespace;
import com.ibm.rational.wvcm.stp.StpProperty;
import com.ibm.rational.wvcm.stp.cq.CqAction;
import com.ibm.rational.wvcm.stp.cq.CqFieldDefinition.Requiredness;
import com.ibm.rational.wvcm.stp.cq.CqFieldValue;
import com.ibm.rational.wvcm.stp.cq.CqFieldValue.ValueType;
import com.ibm.rational.wvcm.stp.cq.CqProvider;
import com.ibm.rational.wvcm.stp.cq.CqRecord;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;
import com.ibm.rational.wvcm.stp.cq.CqReplica;
import com.ibm.rational.wvcm.stp.cq.CqUserDb;

/**
 * A record, located by type and display name (cq.record:Defect/SAMPL00000001@repo) or by type and
 * record dbid (cq.repo.cq-record:16777224/33554433@repo); a record type location + "new" names a
 * record being created. While the provider holds the record ({@link CqWsOnlyProvider#held}) the
 * proxy reads the held working copy. Field values: String, Long (dbid, INTEGER), Date
 * (DATE_TIME), a record proxy (RESOURCE), a list of record proxies (RESOURCE_LIST), the attachment
 * folder (ATTACHMENT_LIST) and String[] rows "UTC time\tuser\taction\told state\tnew state"
 * (JOURNAL). Editing: setAction, then doWriteProperties or doCreateRecord with HOLD, setField,
 * and doDeliver or doRevert; doUnbindAll with a DELETE action deletes the record.
 */
final class CqRecordProxy extends CqProxy implements CqRecord {

	static final String PROXY_TYPE = "cq-record";

	/** The action set by setAction, run by the next doWriteProperties. */
	private CqAction pendingAction;

	CqRecordProxy(CqWsOnlyProvider provider, CqLocation location, boolean read) {
		super(PROXY_TYPE, provider, location, read);
	}

	/** @return a read proxy of the record at its stable location */
	static CqRecordProxy of(CqWsOnlyProvider p, Record r) {
		return new CqRecordProxy(p, stable(r), true);
	}

	static CqLocation stable(Record r) {
		return CqLocation.of(PROXY_TYPE, r.type.db.repo(), r.type.dbid, r.dbid);
	}

	/** @return the held working copy, else the committed record */
	@Override
	Record target() throws WvcmException {
		HeldRecord h = held();
		return h != null ? h.working : committed();
	}

	/**
	 * Checks that the record exists and that the fields the request names belong to its type
	 * (else PROPERTY_NOT_SUPPORTED_BY_SERVER); returns a read copy.
	 */
	@Override
	public Resource doReadProperties(Feedback feedback) throws WvcmException {
		synchronized (provider.store) {
			checkFields(target().type, feedback);
		}
		return readCopy();
	}

	/** @return the committed record this proxy's location names */
	private Record committed() throws WvcmException {
		return typeMember((t, name) -> t.recordByDisplayName(name), (t, dbid) -> t.records.get(dbid));
	}

	/** @return the entry of the provider's held records for this record, or null */
	private HeldRecord held() throws WvcmException {
		HeldRecord h = provider.held.get(location.toString());
		return h != null ? h : provider.held.get(stable(committed()).toString());
	}

	@Override
	CqLocation stable() throws WvcmException {
		return stable(target());
	}

	@Override
	CqLocation userFriendly() throws WvcmException {
		Record r = target();
		return CqLocation.of(Namespace.RECORD, r.type.db.repo(), r.type.name, r.displayName());
	}

	@Override
	String displayName() throws WvcmException {
		return target().displayName();
	}

	@Override
	Object property(PropertyName<?> name) throws WvcmException {
		Record r = target();
		if (FIELDS_NAMESPACE.equals(name.getNamespace()))
			return value(provider, r, field(r.type, name.getName()));
		if (RECORD_TYPE.equals(name))
			return CqRecordTypeProxy.of(provider, r.type);
		if (LEGAL_ACTIONS.equals(name))
			return proxies(r.type.legalActions(r.state), a -> CqActionProxy.of(provider, a));
		if (ACTION.equals(name)) {
			HeldRecord h = held();
			return h == null || h.action == null ? null : CqActionProxy.of(provider, h.action);
		}
		if (CQ_MASTER_REPLICA.equals(name))
			return CqReplicaProxy.of(provider, r.type.db);
		if (USER_DB.equals(name))
			return CqUserDbProxy.of(provider, r.type.db);
		if (INVALID_FIELDS.equals(name)) {
			HeldRecord h = held();
			CqFieldValueImpl.PropertyList<CqFieldValue<?>> list = new CqFieldValueImpl.PropertyList<CqFieldValue<?>>();
			if (h != null)
				list.addAll(h.invalidFields);
			return list;
		}
		return super.property(name);
	}

	/**
	 * @return the API value of a field of a record (see the class comment)
	 */
	@SuppressWarnings("unchecked")
	static Object value(CqWsOnlyProvider p, Record r, Field f) {
		Object v = r.raw(f);
		switch (f.valueType) {
		case RESOURCE:
			return v == null ? null : of(p, (Record) v);
		case RESOURCE_LIST:
			return proxies(v == null ? Collections.<Record>emptyList() : (List<Record>) v, o -> of(p, o));
		case ATTACHMENT_LIST:
			return CqAttachmentFolderProxy.of(p, r, f);
		case JOURNAL: {
			SimpleDateFormat utc = CmStore.utc();
			List<?> rows = (List<?>) v;
			String[] history = new String[rows.size()];
			for (int i = 0; i < history.length; i++) {
				Record h = (Record) rows.get(i);
				history[i] = utc.format((Date) h.values.get("action_timestamp")) + "\t" + h.values.get("user_name") + "\t"
						+ h.values.get("action_name") + "\t" + h.values.get("old_state") + "\t" + h.values.get("new_state");
			}
			return history;
		}
		default:
			return v;
		}
	}

	@Override
	public CqRecordType getRecordType() throws WvcmException {
		return getProperty(RECORD_TYPE);
	}

	/**
	 * @return the field's value and metadata, on the held copy or the committed record; after a
	 *         failed deliver, an invalid field's entry with its message
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T> CqFieldValue<T> getFieldInfo(FieldName<T> field) throws WvcmException {
		synchronized (provider.store) {
			Record r = target();
			HeldRecord h = held();
			if (h != null)
				for (CqFieldValueImpl<?> invalid : h.invalidFields)
					if (invalid.getName().equals(field.getName()))
						return (CqFieldValue<T>) invalid;
			return new CqFieldValueImpl<T>(provider, r, r.type.fields.get(field.getName()), field.getName());
		}
	}

	@Override
	public Object getField(String name) throws WvcmException {
		return getProperty(new FieldName<Object>(name));
	}

	/**
	 * Writes a field of the held working copy. The value is an API value (see the class comment;
	 * null or "" clears the field), a String for INTEGER and DATE_TIME fields, or a CqFieldValue
	 * whose value is taken.
	 * @throws WvcmException CONFLICT when the record is not held or the value does not fit the
	 *             field, PROPERTY_NOT_SUPPORTED_BY_SERVER for a field the type lacks, FORBIDDEN for
	 *             a read-only field, NOT_FOUND for a reference to a missing record
	 */
	@Override
	public void setField(String name, Object value) throws WvcmException {
		if (value instanceof CqFieldValue)
			value = ((CqFieldValue<?>) value).getValue();
		synchronized (provider.store) {
			HeldRecord h = held();
			if (h == null)
				throw conflict("The record is not being edited: " + location);
			Field f = field(h.working.type, name);
			if (f.requiredness == Requiredness.READ_ONLY || f.valueType == ValueType.ATTACHMENT_LIST
					|| f.valueType == ValueType.JOURNAL)
				throw new WvcmException("The field " + name + " cannot be set", this, WvcmException.ReasonCode.FORBIDDEN,
						null);
			Object v = storeValue(f, value);
			if (v == null)
				h.working.values.remove(f.name);
			else
				h.working.values.put(f.name, v);
		}
	}

	/** @return the field of that name, failing with PROPERTY_NOT_SUPPORTED_BY_SERVER when there is none */
	private Field field(RecordType t, String name) throws WvcmException {
		Field f = t.fields.get(name);
		if (f == null)
			throw new WvcmException("Record type " + t.name + " has no field " + name, this,
					WvcmException.ReasonCode.PROPERTY_NOT_SUPPORTED_BY_SERVER, null);
		return f;
	}

	/** Checks that every field a property request names exists in the type. */
	private void checkFields(RecordType t, Feedback request) throws WvcmException {
		if (request instanceof PropertyRequest)
			for (PropertyName<?> name : ((PropertyRequest) request).toMap().keySet())
				if (FIELDS_NAMESPACE.equals(name.getNamespace()))
					field(t, name.getName());
	}

	/** @return the store value (see {@link Record}) of an API value for that field; null clears it */
	private Object storeValue(Field f, Object v) throws WvcmException {
		if (v == null || "".equals(v))
			return null;
		switch (f.valueType) {
		case RESOURCE:
			return reference(f, v);
		case RESOURCE_LIST: {
			List<Record> list = new ArrayList<Record>();
			for (Object o : v instanceof Collection ? (Collection<?>) v : Collections.singletonList(v)) {
				Record r = reference(f, o);
				if (!list.contains(r))
					list.add(r);
			}
			return list;
		}
		case INTEGER:
			try {
				return v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString().trim());
			} catch (NumberFormatException e) {
				throw conflict("The field " + f.name + " takes an integer, not \"" + v + "\"");
			}
		case DATE_TIME:
			try {
				return v instanceof Date ? v : CmStore.utc().parse(v.toString());
			} catch (ParseException e) {
				throw conflict("The field " + f.name + " takes a UTC time, not \"" + v + "\"");
			}
		default:
			return v.toString();
		}
	}

	/** @return the committed record a reference value names, checked against the field's type */
	private Record reference(Field f, Object v) throws WvcmException {
		Record r = v instanceof CqRecordProxy ? ((CqRecordProxy) v).committed() : null;
		if (r == null || r.type != f.targetType())
			throw conflict("The field " + f.name + " takes " + f.referencedType + " records, not " + v);
		return r;
	}

	/** @return a CONFLICT failure concerning this record */
	private WvcmException conflict(String message) {
		return new WvcmException(message, this, WvcmException.ReasonCode.CONFLICT, null);
	}

	/**
	 * @return the store action of the action set by setAction, checked to be legal for the record
	 * @throws WvcmException CONFLICT when there is none or it is not legal in the record's state
	 */
	private Action legalPendingAction(Record r) throws WvcmException {
		Action a = pendingAction == null ? null : ((CqActionProxy) pendingAction).target();
		if (a == null || !r.type.legalActions(r.state).contains(a))
			throw conflict("The action " + (a == null ? null : a.name) + " is not legal for " + r.displayName()
					+ " in state " + r.state);
		return a;
	}

	/** Marks this proxy with the action the next doWriteProperties runs; returns this proxy. */
	@Override
	public CqRecord setAction(CqAction action) throws WvcmException {
		pendingAction = action;
		return this;
	}

	/** @return the action of the held record, null when the record is not being edited */
	@Override
	public CqAction getAction() throws WvcmException {
		return getProperty(ACTION);
	}

	@Override
	public CqReplica getCqMasterReplica() throws WvcmException {
		return getProperty(CQ_MASTER_REPLICA);
	}

	@Override
	public CqUserDb getUserDb() throws WvcmException {
		return getProperty(USER_DB);
	}

	@Override
	public ResourceList<CqAction> getLegalActions() throws WvcmException {
		return getProperty(LEGAL_ACTIONS);
	}

	@Override
	public StpProperty.List<CqFieldValue<?>> getInvalidFields() throws WvcmException {
		return getProperty(INVALID_FIELDS);
	}

	/**
	 * Starts creating a record of the type this "new" location's first segment names: holds an
	 * empty working copy under this location, with the type's SUBMIT action, whatever the mode
	 * (callers pass HOLD). Fields the request names must exist (else PROPERTY_NOT_SUPPORTED_BY_SERVER).
	 */
	@Override
	public CqRecord doCreateRecord(Feedback feedback, CqProvider.DeliveryMode mode) throws WvcmException {
		synchronized (provider.store) {
			RecordType t = provider.recordType(this);
			checkFields(t, feedback);
			Action submit = null;
			for (Action a : t.actions)
				if (a.kind == CqAction.Type.SUBMIT && submit == null)
					submit = a;
			if (!t.submittable || submit == null)
				throw new WvcmException("Records of type " + t.name + " cannot be submitted", this,
						WvcmException.ReasonCode.FORBIDDEN, null);
			provider.held.put(location.toString(), new HeldRecord(null, new Record(t), submit));
			return (CqRecord) readCopy();
		}
	}

	/**
	 * Holds the record under the action set by setAction, which must be legal in its state: the
	 * provider keeps a working copy that setField writes, whatever the mode (callers pass HOLD).
	 * Fields the request names must exist (else PROPERTY_NOT_SUPPORTED_BY_SERVER).
	 * @return a read proxy of the held record
	 */
	@Override
	public CqRecord doWriteProperties(Feedback feedback, CqProvider.DeliveryMode mode) throws WvcmException {
		synchronized (provider.store) {
			Record r = committed();
			Action a = legalPendingAction(r);
			checkFields(r.type, feedback);
			provider.held.put(stable(r).toString(), new HeldRecord(r, r.copy(), a));
			return (CqRecord) readCopy();
		}
	}

	/**
	 * Validates the held working copy and commits it (see {@link HeldRecord}). When fields are
	 * invalid the record stays held, INVALID_FIELDS lists them with their messages and a
	 * CONFLICT is thrown.
	 * @return a read proxy of the committed record at its stable location
	 */
	@Override
	public CqRecord doDeliver(Feedback feedback) throws WvcmException {
		synchronized (provider.store) {
			HeldRecord h = held();
			if (h == null)
				throw conflict("The record is not being edited: " + location);
			if (!h.validate(provider)) {
				StringBuilder b = new StringBuilder();
				for (CqFieldValueImpl<?> invalid : h.invalidFields)
					b.append(' ').append(invalid.message);
				throw conflict((h.original == null ? "The new " + h.working.type.name + " record" : "The "
						+ h.working.type.name + " record " + h.working.displayName()) + " cannot be delivered:" + b);
			}
			Record r = h.commit(provider.loginName(h.working.type.db.dbSet.name));
			provider.held.remove(location.toString());
			provider.held.remove(stable(r).toString());
			pendingAction = null;
			return of(provider, r);
		}
	}

	/** Drops what the provider holds for this record (nothing held is fine); returns this proxy. */
	@Override
	public CqRecord doRevert(Feedback feedback) throws WvcmException {
		synchronized (provider.store) {
			provider.held.remove(location.toString());
			try {
				provider.held.remove(stable(committed()).toString());
			} catch (WvcmException e) {
				// a record being created, or gone: nothing more is held
			}
			pendingAction = null;
			return this;
		}
	}

	/**
	 * Deletes the record, with its history rows and attachments, under the DELETE action set by
	 * setAction (CONFLICT for any other action or one not legal in the record's state).
	 */
	@Override
	public void doUnbindAll(Feedback feedback, CqProvider.DeliveryMode mode) throws WvcmException {
		synchronized (provider.store) {
			Record r = committed();
			if (legalPendingAction(r).kind != CqAction.Type.DELETE)
				throw conflict("The action " + pendingAction.getDisplayName() + " does not delete records");
			provider.held.remove(stable(r).toString());
			r.type.records.remove(r.dbid);
			for (Record row : r.history)
				row.type.records.remove(row.dbid);
			for (List<Record> list : r.attachments.values())
				for (Record a : list)
					a.type.records.remove(a.dbid);
			pendingAction = null;
		}
	}
}
