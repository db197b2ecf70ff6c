/*
 * Declares which content types a handler lists and whether it supports a type for a call.
 */
package com.ibm.rational.cm.rest.handlers;

import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.response.RestException;

public interface IContentHandler {
    
    String[] getContentTypes();

    boolean supports(RestCall restCall, String contentType) throws RestException;

}
