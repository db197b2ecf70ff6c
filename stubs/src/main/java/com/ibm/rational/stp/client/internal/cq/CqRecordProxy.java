/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.stp.client.internal.cq;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.wvcm.Feedback;
import javax.wvcm.PropertyNameList.PropertyName;
import javax.wvcm.ResourceList;
import javax.wvcm.WvcmException;

import com.ibm.rational.stp.client.internal.core.CoreResourceList;
import com.ibm.rational.stp.client.internal.cq.CmStore.Action;
import com.ibm.rational.stp.client.internal.cq.CmStore.Field;
import com.ibm.rational.stp.client.internal.cq.CmStore.Record;
import com.ibm.rational.stp.client.internal.cq.CmStore.RecordType;
import com.ibm.rational.wvcm.stp.StpLocation.Namespace;
import com.ibm.rational.wvcm.stp.StpProperty;
import com.ibm.rational.wvcm.stp.cq.CqAction;
import com.ibm.rational.wvcm.stp.cq.CqFieldValue;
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
 * (JOURNAL).
 */
final class CqRecordProxy extends CqProxy implements CqRecord {

	static final String PROXY_TYPE = "cq-record";

	/** The action set by setAction, run by the next doWriteProperties. */
	private CqAction pendingAction;

	CqRecordProxy(CqWsOnlyProvider provider, CqLocation location, boolean read) {
		super(provider, location, read);
	}

	/** @return a read proxy of the record at its stable location */
	static CqRecordProxy of(CqWsOnlyProvider p, Record r) {
		return new CqRecordProxy(p, stable(r), true);
	}

	static CqLocation stable(Record r) {
		return CqLocation.of(null, PROXY_TYPE, CqWsOnlyProvider.repo(r.type.db), r.type.dbid, r.dbid);
	}

	@Override
	CqProxy copy(boolean asRead) {
		CqRecordProxy c = new CqRecordProxy(provider, location, asRead);
		c.pendingAction = pendingAction;
		return c;
	}

	/** @return the held working copy, else the committed record */
	@Override
	Record target() throws WvcmException {
		HeldRecord h = provider.held.get(location.toString());
		if (h != null)
			return h.working;
		Record r = committed();
		h = provider.held.get(stable(r).toString());
		return h == null ? r : h.working;
	}

	/** @return the action set by setAction, or null */
	CqAction pendingAction() {
		return pendingAction;
	}

	/** @return the committed record this proxy's location names */
	private Record committed() throws WvcmException {
		RecordType t = provider.recordType(this);
		List<String> segs = location.segments();
		Record r = null;
		if (segs.size() == 2)
			r = location.isUserFriendlySelectorScheme() ? t.recordByDisplayName(segs.get(1))
					: t.db.records.get(CqWsOnlyProvider.dbid(segs.get(1)));
		if (r == null || r.type != t)
			throw notFound();
		return r;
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
		return CqLocation.of(Namespace.RECORD, null, CqWsOnlyProvider.repo(r.type.db), r.type.name, r.displayName());
	}

	@Override
	String displayName() throws WvcmException {
		return target().displayName();
	}

	@Override
	Object property(PropertyName<?> name) throws WvcmException {
		Record r = target();
		if (name instanceof FieldName || FIELDS_NAMESPACE.equals(name.getNamespace())) {
			Field f = r.type.fields.get(name.getName());
			if (f == null)
				throw new WvcmException("Record type " + r.type.name + " has no field " + name.getName(), this,
						WvcmException.ReasonCode.PROPERTY_NOT_SUPPORTED_BY_SERVER, null);
			return value(provider, r, f);
		}
		if (RECORD_TYPE.equals(name))
			return CqRecordTypeProxy.of(provider, r.type);
		if (LEGAL_ACTIONS.equals(name)) {
			ResourceList<CqAction> list = new CoreResourceList<CqAction>(null);
			for (Action a : r.type.legalActions(r.state))
				list.add(CqActionProxy.of(provider, a));
			return list;
		}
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
		if (ALL_FIELD_VALUES.equals(name)) {
			CqFieldValueImpl.PropertyList<CqFieldValue<?>> list = new CqFieldValueImpl.PropertyList<CqFieldValue<?>>();
			for (Field f : r.type.fields.values())
				list.add(new CqFieldValueImpl<Object>(provider, r, f, f.name));
			return list;
		}
		return super.property(name);
	}

	/**
	 * @return the API value of a field of a record (see the class comment)
	 */
	static Object value(CqWsOnlyProvider p, Record r, Field f) {
		Object v = r.raw(f);
		switch (f.valueType) {
		case RESOURCE:
			return v == null ? null : of(p, (Record) v);
		case RESOURCE_LIST: {
			ResourceList<CqRecord> list = new CoreResourceList<CqRecord>(null);
			if (v != null)
				for (Object o : (List<?>) v)
					list.add(of(p, (Record) o));
			return list;
		}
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

	/** @return the field's value and metadata, on the held copy or the committed record */
	@Override
	public <T> CqFieldValue<T> getFieldInfo(FieldName<T> field) throws WvcmException {
		synchronized (provider.store) {
			Record r = target();
			return new CqFieldValueImpl<T>(provider, r, r.type.fields.get(field.getName()), field.getName());
		}
	}

	@Override
	public Object getField(String name) throws WvcmException {
		return getProperty(new FieldName<Object>(name));
	}

	@Override
	public void setField(String name, Object value) throws WvcmException {
		throw later("Setting field values (issue 4)");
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
	 * empty working copy under this location, with the type's SUBMIT action. Only HOLD is
	 * supported here; delivering is issue 4's job.
	 */
	@Override
	public CqRecord doCreateRecord(Feedback feedback, CqProvider.DeliveryMode mode) throws WvcmException {
		if (mode != CqProvider.HOLD)
			throw later("Creating a record with " + mode + " (issue 4)");
		synchronized (provider.store) {
			RecordType t = provider.recordType(this);
			Action submit = null;
			for (Action a : t.actions)
				if (a.kind == CqAction.Type.SUBMIT && submit == null)
					submit = a;
			if (!t.submittable || submit == null)
				throw new WvcmException("Records of type " + t.name + " cannot be submitted", this,
						WvcmException.ReasonCode.FORBIDDEN, null);
			provider.held.put(location.toString(), new HeldRecord(null, new Record(t), submit));
			return (CqRecord) copy(true);
		}
	}

	@Override
	public CqRecord doWriteProperties(Feedback feedback, CqProvider.DeliveryMode mode) throws WvcmException {
		throw later("Writing record properties (issue 4)");
	}

	@Override
	public CqRecord doDeliver(Feedback feedback) throws WvcmException {
		throw later("Delivering record changes (issue 4)");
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

	@Override
	public void doUnbindAll(Feedback feedback, CqProvider.DeliveryMode mode) throws WvcmException {
		throw later("Deleting records (issue 4)");
	}

	@Override
	public String proxyType() {
		return PROXY_TYPE;
	}
}
