/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.wvcm.stp.cq;

import javax.wvcm.Folder;
import javax.wvcm.PropertyNameList.PropertyName;
import javax.wvcm.ResourceList;
import javax.wvcm.WvcmException;

/** The value of an attachment-list field: the attachments of one record field. */
public interface CqAttachmentFolder extends CqResource, Folder {

	/** The attachments. */
	PropertyName<ResourceList<CqAttachment>> ATTACHMENT_LIST = new PropertyName<ResourceList<CqAttachment>>(PropertyName.PROPERTY_NAMESPACE, "attachment-list");

	/**
	 * @return the attachments
	 * @throws WvcmException if the property is not available
	 */
	ResourceList<CqAttachment> getAttachmentList() throws WvcmException;
}
