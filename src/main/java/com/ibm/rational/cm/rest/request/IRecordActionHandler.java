/*
 * Contract for a handler of one request-body media type: it creates or updates a record, reports
 * the body's record type, and builds links to creation forms in two web clients.
 */
package com.ibm.rational.cm.rest.request;

import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.handlers.IContentHandler;
import com.ibm.rational.cm.rest.presentation.AlternateLink;
import com.ibm.rational.wvcm.stp.cq.CqRecord;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;

public interface IRecordActionHandler extends IContentHandler {
  CqRecord createRecord(RestCall restCall) throws Exception;

  CqRecord updateRecord(RestCall restCall, String recordId) throws Exception;

  AlternateLink rcmWebCreateRecordLink(RestCall restCall) throws Exception;
  
  AlternateLink cqWebCreateRecordLink(RestCall restCall) throws Exception;
  
  CqRecordType getRecordType(RestCall restCall) throws Exception;
}
