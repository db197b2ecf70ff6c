package com.ibm.rational.cm.rest.response;

import com.ibm.rational.cm.rest.controller.RestCall;

import javax.servlet.http.HttpServletResponse;

/**
 * Thrown when no security context is supplied in a request
 * that uses a connector for retrieval of data (and therefore requires
 * credentials)
 *
 */
public class SecurityContextException extends RestException {

	private static final long serialVersionUID = 4076555765776327110L;

	public SecurityContextException(RestCall restCall) {
		// Status 401 with the localized "QueryUtilsHelper.unauthorized" client message.
		super(HttpServletResponse.SC_UNAUTHORIZED, restCall.clientMessages().getString("QueryUtilsHelper.unauthorized"));
	}

}
