/*
 * Signals an HTTP 405 response. Construction also writes the Allow header onto the call's servlet
 * response, so building the exception changes the response even before it is thrown. Both
 * constructors set the status first and then fill that header from the given methods.
 */
package com.ibm.rational.cm.rest.response;

import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.controller.RestCall.HttpMethod;

import javax.servlet.http.HttpServletResponse;

/**
 * RequestException for situations where an HTTP method has not been implemented for the particular
 * resource.  HTTP method 405.
 */
public class MethodNotAllowedException extends RestException {

	private static final long serialVersionUID = 3769993494914437624L;
	
	public MethodNotAllowedException(RestCall restCall, HttpMethod[] allowedMethods) {
        super(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        setAllowResponseHeader(restCall, allowedMethods);
    }
    
    public MethodNotAllowedException(RestCall restCall, String s, HttpMethod[] allowedMethods) {
        super(HttpServletResponse.SC_METHOD_NOT_ALLOWED, s);
        setAllowResponseHeader(restCall, allowedMethods);
    }
    
    /**
     * Joins each method's toString text with ", ". For example, GET and POST give "GET, POST"; an
     * empty array sets an empty Allow header.
     */
    private void setAllowResponseHeader(RestCall restCall, HttpMethod[] allowedMethods)
    {
        StringBuffer content = new StringBuffer();
        boolean bFirst = true;
        for (HttpMethod m : allowedMethods)
        {
            // The flag skips the separator before the first entry only.
            if (bFirst) {
                bFirst = false;
            }
            else {
                content.append(", ");
            }
            content.append(m.toString());
        }
        restCall.getServletResponse().setHeader("Allow", content.toString());
    }
}
