/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.wvcm.stp.cqex;

import javax.wvcm.PropertyNameList.PropertyName;
import javax.wvcm.WvcmException;

import com.ibm.rational.wvcm.stp.cq.CqResource;

/** A record form: its layout as XML. */
public interface CqExForm extends CqResource {

	/** The form layout XML. */
	PropertyName<String> FORM_DATA_AS_XML = new PropertyName<String>(PropertyName.PROPERTY_NAMESPACE, "form-data-as-xml");

	/**
	 * @return the form layout XML
	 * @throws WvcmException if the property is not available
	 */
	String getFormDataAsXml() throws WvcmException;
}
