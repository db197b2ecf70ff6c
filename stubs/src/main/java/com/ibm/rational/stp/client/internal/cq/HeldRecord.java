/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.stp.client.internal.cq;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import com.ibm.rational.stp.client.internal.cq.CmStore.Action;
import com.ibm.rational.stp.client.internal.cq.CmStore.Field;
import com.ibm.rational.stp.client.internal.cq.CmStore.Record;
import com.ibm.rational.stp.client.internal.cq.CmStore.UserDb;
import com.ibm.rational.wvcm.stp.cq.CqFieldDefinition.Requiredness;
import com.ibm.rational.wvcm.stp.cq.CqFieldValue.ValueType;

/**
 * A record a provider is editing: the action it runs and a working copy that its record proxies
 * read instead of the committed record until the change is delivered ({@link #validate} then
 * {@link #commit}) or reverted. Kept in {@link CqWsOnlyProvider#held}.
 */
final class HeldRecord {

	/** The committed record, or null for a record being created. */
	final Record original;
	/** The working copy. */
	final Record working;
	/** The action being run. */
	final Action action;
	/** The fields that failed validation at the last deliver (CqFieldValueImpl), empty before. */
	final List<CqFieldValueImpl<?>> invalidFields = new ArrayList<CqFieldValueImpl<?>>();

	HeldRecord(Record original, Record working, Action action) {
		this.original = original;
		this.working = working;
		this.action = action;
	}

	/**
	 * Checks the working copy: every MANDATORY field has a value, and a field with a closed choice
	 * list holds one of its choices. Each failure goes to {@link #invalidFields} with its message.
	 * @param provider the provider the field values are read through
	 * @return true when no field is invalid
	 */
	boolean validate(CqWsOnlyProvider provider) {
		invalidFields.clear();
		for (Field f : working.type.fields.values()) {
			Object v = working.raw(f);
			boolean empty = v == null || "".equals(v) || v instanceof Collection && ((Collection<?>) v).isEmpty();
			String message = null;
			if (f.requiredness == Requiredness.MANDATORY && empty)
				message = "The field " + f.name + " is mandatory.";
			else if (!empty && !f.openChoiceList && !f.choices.isEmpty() && !f.choices.contains(CmStore.asString(v)))
				message = "The value \"" + CmStore.asString(v) + "\" is not in the choice list of the field " + f.name + ".";
			if (message != null) {
				CqFieldValueImpl<Object> invalid = new CqFieldValueImpl<Object>(provider, working, f, f.name);
				invalid.message = message;
				invalidFields.add(invalid);
			}
		}
		return invalidFields.isEmpty();
	}

	/**
	 * Commits the working copy. A new record joins its database with the next dbid and, when its
	 * type has states, a display id of the database name and the dbid's low 24 bits in 8 digits
	 * (33554433 gives SAMPL00000001, as in the sample data); a modified record takes the copy's
	 * values and attachments and its version goes up. New attachments join the database, the state
	 * follows the action's destination, and a type with a journal field gets a history row.
	 * @param user the login name the history row names
	 * @return the committed record
	 */
	Record commit(String user) {
		Record r = original != null ? original : working;
		UserDb db = r.type.db;
		String oldState = original == null ? "no_value" : CmStore.asString(original.state);
		if (original == null) {
			db.add(working);
			if (!working.type.stateless)
				working.id = db.name + String.format("%08d", working.dbid & 0xFFFFFF);
		} else {
			original.values.clear();
			original.values.putAll(working.values);
			original.attachments.clear();
			original.attachments.putAll(working.attachments);
			original.version++;
		}
		for (List<Record> list : r.attachments.values())
			for (Record a : list) {
				a.parent = r;
				if (!a.type.records.containsKey(a.dbid))
					db.add(a);
			}
		if (action.destinationState != null)
			r.state = action.destinationState;
		for (Field f : r.type.fields.values())
			if (f.valueType == ValueType.JOURNAL && db.type("history") != null) {
				Record row = new Record(db.type("history"));
				row.values.put("action_timestamp", new Date());
				row.values.put("user_name", user);
				row.values.put("action_name", action.name);
				row.values.put("old_state", oldState);
				row.values.put("new_state", CmStore.asString(r.state));
				row.parent = r;
				row.parentField = f.name;
				db.add(row);
				r.history.add(row);
				break;
			}
		return r;
	}
}
