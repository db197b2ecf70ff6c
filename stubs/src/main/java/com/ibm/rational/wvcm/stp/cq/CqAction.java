/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.wvcm.stp.cq;

import javax.wvcm.PropertyNameList.PropertyName;
import javax.wvcm.WvcmException;

/** An action of a record type (submit, modify, change state, delete). */
public interface CqAction extends CqResource {

	/** The kind of action. */
	PropertyName<Type> TYPE = new PropertyName<Type>(PropertyName.PROPERTY_NAMESPACE, "type");
	/** The state a record enters; null when the state does not change. */
	PropertyName<String> DESTINATION_STATE = new PropertyName<String>(PropertyName.PROPERTY_NAMESPACE, "destination-state");

	/** The kinds of actions. */
	enum Type {
		/** Creates a record. */
		SUBMIT,
		/** Changes fields without changing the state. */
		MODIFY,
		/** Moves a record to another state. */
		CHANGE_STATE,
		/** Deletes a record. */
		DELETE
	}

	/**
	 * @return the kind of action
	 * @throws WvcmException if the property is not available
	 */
	Type getType() throws WvcmException;
}
