/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.wvcm.stp.cq;

import java.io.OutputStream;

import javax.wvcm.Feedback;
import javax.wvcm.PropertyNameList.PropertyName;
import javax.wvcm.WvcmException;

/** A file attached to a record field. */
public interface CqAttachment extends CqResource {

	/** The file name. */
	PropertyName<String> FILE_NAME = new PropertyName<String>(PropertyName.PROPERTY_NAMESPACE, "file-name");
	/** The size in bytes. */
	PropertyName<Long> FILE_SIZE = new PropertyName<Long>(PropertyName.PROPERTY_NAMESPACE, "file-size");
	/** The description. */
	PropertyName<String> DESCRIPTION = new PropertyName<String>(PropertyName.PROPERTY_NAMESPACE, "description");

	/**
	 * @return the file name
	 * @throws WvcmException if the property is not available
	 */
	String getFileName() throws WvcmException;

	/**
	 * @return the size in bytes
	 * @throws WvcmException if the property is not available
	 */
	long getFileSize() throws WvcmException;

	/**
	 * @return the description
	 * @throws WvcmException if the property is not available
	 */
	String getDescription() throws WvcmException;

	/**
	 * Sets the description a later doCreateAttachment stores.
	 * @param description the description
	 */
	void setDescription(String description);

	/**
	 * Adds the local file to the held record at this proxy's location (folder location + file name).
	 * @param localFilePath the absolute path of the file to upload
	 * @param feedback the properties to return
	 * @param mode when to deliver
	 * @return the new attachment
	 * @throws WvcmException if the upload fails
	 */
	CqAttachment doCreateAttachment(String localFilePath, Feedback feedback, CqProvider.DeliveryMode mode) throws WvcmException;

	/**
	 * @param out where to write the content
	 * @param feedback ignored, may be null
	 * @throws WvcmException if the content cannot be read or written
	 */
	void doReadContent(OutputStream out, Feedback feedback) throws WvcmException;
}
