/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.wvcm.stp.cq;

import javax.wvcm.Feedback;
import javax.wvcm.PropertyNameList.PropertyName;
import javax.wvcm.ResourceList;
import javax.wvcm.WvcmException;

import com.ibm.rational.wvcm.stp.StpProperty;

/**
 * A record. Changes follow setAction, then doCreateRecord or doWriteProperties with HOLD (which
 * hold a working copy), then setField, then doDeliver (commit) or doRevert (discard).
 */
public interface CqRecord extends CqResource {

	/** The namespace of record field names. */
	String FIELDS_NAMESPACE = "http://xmlns.rational.com/TEAM/FIELDS";

	/** The record's type. */
	PropertyName<CqRecordType> RECORD_TYPE = new PropertyName<CqRecordType>(PropertyName.PROPERTY_NAMESPACE, "record-type");
	/** The actions legal in the record's current state. */
	PropertyName<ResourceList<CqAction>> LEGAL_ACTIONS = new PropertyName<ResourceList<CqAction>>(PropertyName.PROPERTY_NAMESPACE, "legal-actions");
	/** The pending action, or null. */
	PropertyName<CqAction> ACTION = new PropertyName<CqAction>(PropertyName.PROPERTY_NAMESPACE, "action");
	/** The replica that masters the record. */
	PropertyName<CqReplica> CQ_MASTER_REPLICA = new PropertyName<CqReplica>(PropertyName.PROPERTY_NAMESPACE, "cq-master-replica");
	/** The database holding the record. */
	PropertyName<CqUserDb> USER_DB = new PropertyName<CqUserDb>(PropertyName.PROPERTY_NAMESPACE, "user-db");
	/** The fields that failed validation in the last doDeliver. */
	PropertyName<StpProperty.List<CqFieldValue<?>>> INVALID_FIELDS = new PropertyName<StpProperty.List<CqFieldValue<?>>>(PropertyName.PROPERTY_NAMESPACE, "invalid-fields");
	/** Every field's value with its metadata. */
	PropertyName<StpProperty.List<CqFieldValue<?>>> ALL_FIELD_VALUES = new PropertyName<StpProperty.List<CqFieldValue<?>>>(PropertyName.PROPERTY_NAMESPACE, "all-field-values");

	/**
	 * The name of a record field, used as a property name of the record.
	 * @param <T> the field value's type
	 */
	class FieldName<T> extends PropertyName<T> {

		/**
		 * @param fieldName the field's name
		 */
		public FieldName(String fieldName) {
			super(FIELDS_NAMESPACE, fieldName);
		}
	}

	/**
	 * @return the record's type
	 * @throws WvcmException if the property is not available
	 */
	CqRecordType getRecordType() throws WvcmException;

	/**
	 * @param field the field
	 * @param <T> the value type
	 * @return the field's value and metadata (a definition-less value for an unknown field)
	 * @throws WvcmException if the field is not available
	 */
	<T> CqFieldValue<T> getFieldInfo(FieldName<T> field) throws WvcmException;

	/**
	 * @param name the field's name
	 * @return the field's value
	 * @throws WvcmException if the field is not available
	 */
	Object getField(String name) throws WvcmException;

	/**
	 * Sets a field of the held working copy.
	 * @param name the field's name
	 * @param value the new value, or a CqFieldValue holding it
	 * @throws WvcmException if the field cannot be set
	 */
	void setField(String name, Object value) throws WvcmException;

	/**
	 * @param action the action the next doWriteProperties or doUnbindAll performs
	 * @return this record
	 * @throws WvcmException if the action cannot be used
	 */
	CqRecord setAction(CqAction action) throws WvcmException;

	/**
	 * @return the pending action, or null when none is
	 * @throws WvcmException if the property is not available
	 */
	CqAction getAction() throws WvcmException;

	/**
	 * @return the replica that masters the record
	 * @throws WvcmException if the property is not available
	 */
	CqReplica getCqMasterReplica() throws WvcmException;

	/**
	 * @return the database holding the record
	 * @throws WvcmException if the property is not available
	 */
	CqUserDb getUserDb() throws WvcmException;

	/**
	 * @return the actions legal in the current state
	 * @throws WvcmException if the property is not available
	 */
	ResourceList<CqAction> getLegalActions() throws WvcmException;

	/**
	 * @return the fields that failed validation in the last doDeliver
	 * @throws WvcmException if the property is not available
	 */
	StpProperty.List<CqFieldValue<?>> getInvalidFields() throws WvcmException;

	/**
	 * Creates a held, uncommitted record of the type whose location is this proxy's parent.
	 * @param feedback the properties to return
	 * @param mode when to deliver (HOLD)
	 * @return the new record
	 * @throws WvcmException if it cannot be created
	 */
	CqRecord doCreateRecord(Feedback feedback, CqProvider.DeliveryMode mode) throws WvcmException;

	/**
	 * Starts the action set by setAction on a held working copy.
	 * @param feedback the properties to return
	 * @param mode when to deliver (HOLD)
	 * @return the held record
	 * @throws WvcmException if the action cannot start
	 */
	CqRecord doWriteProperties(Feedback feedback, CqProvider.DeliveryMode mode) throws WvcmException;

	/**
	 * Validates and commits the held working copy.
	 * @param feedback the properties to return, or null
	 * @return the committed record
	 * @throws WvcmException if validation fails (see INVALID_FIELDS) or the commit fails
	 */
	CqRecord doDeliver(Feedback feedback) throws WvcmException;

	/**
	 * Discards the held working copy and the pending action; does nothing when none is held.
	 * @param feedback the properties to return, or null
	 * @return the record
	 * @throws WvcmException if the record cannot be reverted
	 */
	CqRecord doRevert(Feedback feedback) throws WvcmException;

	/**
	 * Deletes the record (after setAction with a DELETE action).
	 * @param feedback ignored, may be null
	 * @param mode when to deliver (DELIVER_ALL)
	 * @throws WvcmException if it cannot be deleted
	 */
	void doUnbindAll(Feedback feedback, CqProvider.DeliveryMode mode) throws WvcmException;
}
