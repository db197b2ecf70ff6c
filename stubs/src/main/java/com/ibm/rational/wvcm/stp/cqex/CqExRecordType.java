/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.wvcm.stp.cqex;

import javax.wvcm.PropertyNameList.PropertyName;
import javax.wvcm.WvcmException;

import com.ibm.rational.wvcm.stp.cq.CqRecordType;

/** A record type with its forms; every record-type proxy is one. */
public interface CqExRecordType extends CqRecordType {

	/** The form used to submit records. */
	PropertyName<CqExForm> SUBMIT_FORM = new PropertyName<CqExForm>(PropertyName.PROPERTY_NAMESPACE, "submit-form");
	/** The form used to modify records. */
	PropertyName<CqExForm> MODIFY_FORM = new PropertyName<CqExForm>(PropertyName.PROPERTY_NAMESPACE, "modify-form");

	/**
	 * @return the submit form, or null when there is none
	 * @throws WvcmException if the property is not available
	 */
	CqExForm getSubmitForm() throws WvcmException;

	/**
	 * @return the modify form, or null when there is none
	 * @throws WvcmException if the property is not available
	 */
	CqExForm getModifyForm() throws WvcmException;
}
