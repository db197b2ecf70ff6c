package com.ibm.rational.cm.rest.response;

import com.ibm.rational.cm.rest.controller.RestCall;

import javax.servlet.http.HttpServletResponse;

/**
 * A rest exception for situations where the content type of the
 * request is not supported.  HTTP status 415.
 */
public class UnsupportedMediaTypeException extends RestException {
    private static final long serialVersionUID = -6930439754903444379L;

    public UnsupportedMediaTypeException(RestCall restCall)
    {
        // Status 415 applies to the request body's content type, unlike 406, which applies to the
        // response type.
        super(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE, restCall.clientMessages().getString("unsupportedRequestContentType")); //$NON-NLS-1$
    }
}
