/*
 * Base for JSON content handlers: it advertises two JSON media types, accepts every call, and
 * gives subclasses an empty JSONObject after setting the servlet response content type.
 */
package com.ibm.rational.cm.rest.response.writer;

import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.handlers.IContentHandler;
import com.ibm.rational.cm.rest.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractJsonWriter implements IContentHandler {

  protected Log log = LogFactory.getLog(AbstractJsonWriter.class);
  public static final String[] CONTENT_TYPES = {"application/json", "application/x-cq-query-results+json"};



  /**
   * Defaults to plain application/json, so the query-results type is sent only when a subclass
   * passes it explicitly.
   */
  protected JSONObject prepareResponse(RestCall restCall) {
    return prepareResponse(restCall, "application/json");
  }

  protected JSONObject prepareResponse(RestCall restCall, String contentType) {
    restCall.getServletResponse().setContentType(contentType);

    return new JSONObject();
  }
  
  @Override
  public String[] getContentTypes() {
    return CONTENT_TYPES;
  }

  @Override
  public boolean supports(RestCall restCall, String contentType) {
    return true;
  }

}
