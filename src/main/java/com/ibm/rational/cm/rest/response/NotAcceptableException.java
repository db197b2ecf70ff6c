package com.ibm.rational.cm.rest.response;

import com.ibm.icu.text.MessageFormat;
import com.ibm.rational.cm.rest.controller.RestCall;

import javax.servlet.http.HttpServletResponse;

/**
 * A rest exception for situations where no suitable response
 * content type could be found to satisfy the request. For example,
 * the rcm.contentType parameter was not recognized.
 */
public class NotAcceptableException extends RestException {

	private static final long serialVersionUID = -6854294775678236554L;
    public NotAcceptableException(RestCall restCall)
    {
        // The message names the rcm.contentType parameter even when the Accept header caused the
        // failure.
        super(HttpServletResponse.SC_NOT_ACCEPTABLE, 
                 MessageFormat.format(restCall.clientMessages().getString("unsupportedResponseContentType"), 
                                      new String[]{ "rcm.contentType" }));
    }
}
