package com.ibm.rational.cm.rest.response;

import com.ibm.rational.cm.rest.utils.CmApiUtils;
import com.ibm.rational.wvcm.stp.cq.CqFieldValue;

import java.util.List;

import javax.wvcm.WvcmException;

/**
 * Specialized <RestException> for record commit operations.  Allows
 * the list of invalid fields to be accessed, so that the response
 * handling code can generate a nested errors data structure.
 * The WvcmException which caused this call to fail is also held,
 * and the message of its cause is used.
 */

public class RecordCommitException extends RestException {

	/**
	 * Stays null until setInvalidFields is called, so callers must handle null.
	 */
	private List<CqFieldValue<Object>> m_invalidFields = null;
	 
	private static final long serialVersionUID = -8907836786128437905L;

	public RecordCommitException(WvcmException ex) {
		super(ex);
	}
	
	public void setInvalidFields(List<CqFieldValue<Object>> invalidFields) {
		m_invalidFields = invalidFields;
	}
	
	public List<CqFieldValue<Object>> getInvalidFields() {
		return m_invalidFields;
	}
	
	public String getMessage() {
		// Both messages come from the cause found by CmApiUtils.cause, not from the message stored
		// when this exception was built.
		return CmApiUtils.cause(getWvcmException()).getMessage();
	}
	
	public String getLocalizedMessage() {
		return CmApiUtils.cause(getWvcmException()).getLocalizedMessage();
	}
	
	public WvcmException getWvcmException() {
		// The cast holds only while the nested exception is still the WvcmException from the
		// constructor; replacing it with setNestedException breaks this.
		return (WvcmException)getNestedException();
	}
}
