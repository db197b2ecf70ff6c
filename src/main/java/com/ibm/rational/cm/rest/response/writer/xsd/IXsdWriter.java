/*
 * Contract for writers that produce an XML Schema for a resource type R: sendResponse answers a
 * REST call, and toXSD writes schema content into a given DocumentBuilder.
 */
package com.ibm.rational.cm.rest.response.writer.xsd;

import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.response.RestException;

import java.io.IOException;

import javax.wvcm.Resource;
import javax.wvcm.WvcmException;

import org.xml.sax.SAXException;

/**
 * Interface used to write XSD
 *
 */
public interface IXsdWriter<R extends Resource>
{
	public void sendResponse(RestCall restCall, R record) throws IOException, WvcmException, RestException;

	public void toXSD(RestCall restCall, DocumentBuilder xml, R resource) throws WvcmException, SAXException;

}
