/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.wvcm.stp.cq;

import java.util.List;

import javax.wvcm.PropertyNameList.PropertyName;
import javax.wvcm.WvcmException;

import com.ibm.rational.wvcm.stp.StpProperty;

/**
 * A record field's value with its metadata (type, requiredness, choices, validation message).
 * @param <T> the value type
 */
public interface CqFieldValue<T> extends StpProperty<T> {

	/** The requiredness in the record's current state. */
	PropertyName<CqFieldDefinition.Requiredness> REQUIREDNESS = new PropertyName<CqFieldDefinition.Requiredness>(PropertyName.PROPERTY_NAMESPACE, "requiredness");
	/** The value. */
	PropertyName<Object> VALUE = new PropertyName<Object>(PropertyName.PROPERTY_NAMESPACE, "value");
	/** The value type. */
	PropertyName<ValueType> TYPE = new PropertyName<ValueType>(PropertyName.PROPERTY_NAMESPACE, "type");
	/** The field name. */
	PropertyName<String> NAME = new PropertyName<String>(PropertyName.PROPERTY_NAMESPACE, "name");
	/** The validation message; null when the value is valid. */
	PropertyName<String> MESSAGE_TEXT = new PropertyName<String>(PropertyName.PROPERTY_NAMESPACE, "message-text");
	/** The allowed values. */
	PropertyName<List<String>> CHOICE_LIST = new PropertyName<List<String>>(PropertyName.PROPERTY_NAMESPACE, "choice-list");
	/** The field's definition. */
	PropertyName<CqFieldDefinition> FIELD_DEFINITION = new PropertyName<CqFieldDefinition>(PropertyName.PROPERTY_NAMESPACE, "field-definition");

	/** The types of field values. */
	enum ValueType {
		/** A single-line string. */
		SHORT_STRING,
		/** A multi-line string. */
		MULTILINE_STRING,
		/** An integer. */
		INTEGER,
		/** A date and time. */
		DATE_TIME,
		/** The record's id. */
		ID,
		/** A database id. */
		DBID,
		/** The record's state. */
		STATE,
		/** The kind of the record's state. */
		STATE_TYPE,
		/** A reference to one record. */
		RESOURCE,
		/** References to records. */
		RESOURCE_LIST,
		/** The record's attachments. */
		ATTACHMENT_LIST,
		/** The record's history. */
		JOURNAL,
		/** The record's type. */
		RECORD_TYPE
	}

	/**
	 * Sets the value to store when passed to CqRecord.setField.
	 * @param value the new value
	 * @throws WvcmException if the value does not suit the field
	 */
	void initialize(T value) throws WvcmException;

	/**
	 * @return the value (null when empty)
	 * @throws WvcmException if the value is not available
	 */
	T getValue() throws WvcmException;

	/**
	 * @return the value type
	 * @throws WvcmException if the property is not available
	 */
	ValueType getFieldType() throws WvcmException;

	/**
	 * @return the field name
	 * @throws WvcmException if the property is not available
	 */
	String getName() throws WvcmException;

	/**
	 * @return the validation message, or null when valid
	 * @throws WvcmException if the property is not available
	 */
	String getMessageText() throws WvcmException;

	/**
	 * @return the requiredness in the record's current state
	 * @throws WvcmException if the property is not available
	 */
	CqFieldDefinition.Requiredness getRequiredness() throws WvcmException;

	/**
	 * @return the allowed values (empty when not restricted)
	 * @throws WvcmException if the property is not available
	 */
	List<String> getChoiceList() throws WvcmException;

	/**
	 * @return the field's definition; null when the record type has no such field
	 * @throws WvcmException if the property is not available
	 */
	CqFieldDefinition getFieldDefinition() throws WvcmException;
}
