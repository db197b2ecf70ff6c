/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.wvcm.stp.cq;

import java.util.List;
import java.util.Map;

import javax.wvcm.PropertyNameList.PropertyName;
import javax.wvcm.WvcmException;

/** A field of a record type. */
public interface CqFieldDefinition extends CqResource {

	/** The value type. */
	PropertyName<CqFieldValue.ValueType> FIELD_TYPE = new PropertyName<CqFieldValue.ValueType>(PropertyName.PROPERTY_NAMESPACE, "field-type");
	/** The type a reference field points to. */
	PropertyName<CqRecordType> REFERENCED_RECORD_TYPE = new PropertyName<CqRecordType>(PropertyName.PROPERTY_NAMESPACE, "referenced-record-type");
	/** The allowed values. */
	PropertyName<List<String>> CHOICE_LIST = new PropertyName<List<String>>(PropertyName.PROPERTY_NAMESPACE, "choice-list");
	/** The maximum length of a short string. */
	PropertyName<Long> MAXIMUM_STRING_LENGTH = new PropertyName<Long>(PropertyName.PROPERTY_NAMESPACE, "maximum-string-length");
	/** Whether the field may be queried. */
	PropertyName<Boolean> IS_AVAILABLE_FOR_QUERIES = new PropertyName<Boolean>(PropertyName.PROPERTY_NAMESPACE, "is-available-for-queries");
	/** Whether only the system sets the field. */
	PropertyName<Boolean> IS_SYSTEM_OWNED = new PropertyName<Boolean>(PropertyName.PROPERTY_NAMESPACE, "is-system-owned");
	/** Whether the field controls record security. */
	PropertyName<Boolean> IS_SECURITY_CONTEXT = new PropertyName<Boolean>(PropertyName.PROPERTY_NAMESPACE, "is-security-context");
	/** Whether a script computes the choice list. */
	PropertyName<Boolean> HAS_SCRIPTED_CHOICE_LIST = new PropertyName<Boolean>(PropertyName.PROPERTY_NAMESPACE, "has-scripted-choice-list");
	/** Whether values outside the choice list are allowed. */
	PropertyName<Boolean> HAS_OPEN_CHOICE_LIST = new PropertyName<Boolean>(PropertyName.PROPERTY_NAMESPACE, "has-open-choice-list");
	/** The type owning the field. */
	PropertyName<CqRecordType> RECORD_TYPE = new PropertyName<CqRecordType>(PropertyName.PROPERTY_NAMESPACE, "record-type");
	/** The requiredness in each state, by state name. */
	PropertyName<Map<String, Requiredness>> REQUIREDNESS_BY_STATE = new PropertyName<Map<String, Requiredness>>(PropertyName.PROPERTY_NAMESPACE, "requiredness-by-state");

	/** Whether a field must, may or cannot be set. */
	enum Requiredness {
		/** The field must have a value. */
		MANDATORY,
		/** The field may have a value. */
		OPTIONAL,
		/** The field cannot be changed. */
		READ_ONLY
	}

	/**
	 * @return the value type
	 * @throws WvcmException if the property is not available
	 */
	CqFieldValue.ValueType getFieldType() throws WvcmException;

	/**
	 * @return the type a reference field points to; null for other fields
	 * @throws WvcmException if the property is not available
	 */
	CqRecordType getReferencedRecordType() throws WvcmException;

	/**
	 * @return the type owning the field
	 * @throws WvcmException if the property is not available
	 */
	CqRecordType getRecordType() throws WvcmException;

	/**
	 * @return the allowed values (empty when not restricted)
	 * @throws WvcmException if the property is not available
	 */
	List<String> getChoiceList() throws WvcmException;

	/**
	 * @return the maximum length of a short string
	 * @throws WvcmException if the property is not available
	 */
	long getMaximumStringLength() throws WvcmException;

	/**
	 * @return whether the field may be queried
	 * @throws WvcmException if the property is not available
	 */
	boolean getIsAvailableForQueries() throws WvcmException;

	/**
	 * @return whether only the system sets the field
	 * @throws WvcmException if the property is not available
	 */
	boolean getIsSystemOwned() throws WvcmException;

	/**
	 * @return whether the field controls record security
	 * @throws WvcmException if the property is not available
	 */
	boolean getIsSecurityContext() throws WvcmException;

	/**
	 * @return whether a script computes the choice list
	 * @throws WvcmException if the property is not available
	 */
	boolean getHasScriptedChoiceList() throws WvcmException;

	/**
	 * @return whether values outside the choice list are allowed
	 * @throws WvcmException if the property is not available
	 */
	boolean getHasOpenChoiceList() throws WvcmException;
}
