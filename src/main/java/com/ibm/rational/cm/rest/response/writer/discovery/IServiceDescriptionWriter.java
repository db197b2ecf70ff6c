/*
 * Contract for content handlers that render a user database's service description: sendResponse
 * writes the given CqUserDb, and getPropertyRequestItems lists the WVCM properties wanted for it.
 */
package com.ibm.rational.cm.rest.response.writer.discovery;

import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.handlers.IContentHandler;
import com.ibm.rational.wvcm.stp.cq.CqUserDb;

import java.io.IOException;

import javax.wvcm.PropertyRequestItem;
import javax.xml.parsers.ParserConfigurationException;

/*
 * Interface for discovery writer of the service description of a user database.
 */

public interface IServiceDescriptionWriter extends IContentHandler {

	public void sendResponse(RestCall restCall, CqUserDb dataSource) throws IOException, ParserConfigurationException;
	public PropertyRequestItem[] getPropertyRequestItems();

}
