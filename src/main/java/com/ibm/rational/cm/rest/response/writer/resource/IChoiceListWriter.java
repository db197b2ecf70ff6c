/*
 * Contract shared by the JSON and XML choice-list writers: sendResponse renders one record's
 * choice lists from a map of field name to a map of choice value to optional link.
 */
package com.ibm.rational.cm.rest.response.writer.resource;

import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.handlers.IContentHandler;
import com.ibm.rational.cm.rest.response.RestException;
import com.ibm.rational.wvcm.stp.cq.CqRecord;

import java.io.IOException;
import java.util.Map;

import javax.wvcm.WvcmException;

public interface IChoiceListWriter extends IContentHandler
{
    public void sendResponse(RestCall restCall, CqRecord cqRecord, Map<String, Map<String, String>> choiceListMap) throws IOException, RestException, WvcmException;
}
