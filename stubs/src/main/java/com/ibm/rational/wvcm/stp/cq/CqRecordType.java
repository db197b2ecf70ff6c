/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.wvcm.stp.cq;

import javax.wvcm.PropertyNameList.PropertyName;
import javax.wvcm.ResourceList;
import javax.wvcm.WvcmException;

/** A record type of a user database: its fields, actions and key. */
public interface CqRecordType extends CqResource {

	/** All fields. */
	PropertyName<ResourceList<CqFieldDefinition>> FIELD_DEFINITIONS = new PropertyName<ResourceList<CqFieldDefinition>>(PropertyName.PROPERTY_NAMESPACE, "field-definitions");
	/** The fields forming the unique key (display name) of records. */
	PropertyName<ResourceList<CqFieldDefinition>> KEY_FIELDS = new PropertyName<ResourceList<CqFieldDefinition>>(PropertyName.PROPERTY_NAMESPACE, "key-fields");
	/** All actions. */
	PropertyName<ResourceList<CqAction>> ACTION_LIST = new PropertyName<ResourceList<CqAction>>(PropertyName.PROPERTY_NAMESPACE, "action-list");
	/** Whether records have no state. */
	PropertyName<Boolean> IS_STATELESS = new PropertyName<Boolean>(PropertyName.PROPERTY_NAMESPACE, "is-stateless");
	/** Whether users may submit records of the type. */
	PropertyName<Boolean> IS_SUBMITTABLE = new PropertyName<Boolean>(PropertyName.PROPERTY_NAMESPACE, "is-submittable");
	/** Whether the type controls record security. */
	PropertyName<Boolean> IS_SECURITY_CONTEXT = new PropertyName<Boolean>(PropertyName.PROPERTY_NAMESPACE, "is-security-context");
	/** The database holding the type. */
	PropertyName<CqUserDb> USER_DB = new PropertyName<CqUserDb>(PropertyName.PROPERTY_NAMESPACE, "user-db");
	/** The schema repository holding the type. */
	PropertyName<CqDbSet> DB_SET = new PropertyName<CqDbSet>(PropertyName.PROPERTY_NAMESPACE, "db-set");
	/** The login realm. */
	PropertyName<String> AUTHENTICATION_REALM = new PropertyName<String>(PropertyName.PROPERTY_NAMESPACE, "authentication-realm");
	/** The login name of the current user. */
	PropertyName<String> CREATOR_LOGIN_NAME = new PropertyName<String>(PropertyName.PROPERTY_NAMESPACE, "creator-login-name");

	/**
	 * @return all fields
	 * @throws WvcmException if the property is not available
	 */
	ResourceList<CqFieldDefinition> getFieldDefinitions() throws WvcmException;

	/**
	 * @return the fields forming the unique key
	 * @throws WvcmException if the property is not available
	 */
	ResourceList<CqFieldDefinition> getKeyFields() throws WvcmException;

	/**
	 * @return all actions
	 * @throws WvcmException if the property is not available
	 */
	ResourceList<CqAction> getActionList() throws WvcmException;

	/**
	 * @return whether users may submit records of the type
	 * @throws WvcmException if the property is not available
	 */
	boolean getIsSubmittable() throws WvcmException;

	/**
	 * @return whether the type controls record security
	 * @throws WvcmException if the property is not available
	 */
	boolean getIsSecurityContext() throws WvcmException;

	/**
	 * Queries the records of this type.
	 * @param displayFields the result columns
	 * @param filter the condition, or null for all records
	 * @param startIndex the first row to return, 1-based
	 * @param count the page size (Long.MAX_VALUE for all)
	 * @param options row counting etc.; with row counting getRowCount() is the total match count
	 * @return one page of rows
	 * @throws WvcmException if the query fails
	 */
	CqResultSet doQuery(CqQuery.DisplayField[] displayFields, CqQuery.Filter filter, long startIndex, long count, CqQuery.ListOptions options) throws WvcmException;
}
