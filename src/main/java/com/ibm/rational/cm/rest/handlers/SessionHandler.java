/*
 * Serves the "session" URI. A GET on the collection is rejected as not allowed, and a GET on any
 * single session answers 404. A DELETE on the collection ends the caller's Cq sessions through the
 * SessionManager singleton and then answers 200. requiresAuthentication reports false.
 */
package com.ibm.rational.cm.rest.handlers;

import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.controller.SessionManager;
import com.ibm.rational.cm.rest.response.MethodNotAllowedException;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SessionHandler extends CqRestUriHandler {

	public final static String URI = "session";
	public static final String RESOURCE_TYPE = "cq-session";

	public static final RestCall.HttpMethod[] ALLOWED_METHODS_RESOURCE = { RestCall.HttpMethod.GET };

	public static final RestCall.HttpMethod[] ALLOWED_METHODS_COLLECTION = { RestCall.HttpMethod.DELETE };

	private Log log = LogFactory.getLog(SessionHandler.class);

	@Override
	public RestCall.HttpMethod[] getAllowedMethodsCollection() {
		return ALLOWED_METHODS_COLLECTION;
	}

	@Override
	public RestCall.HttpMethod[] getAllowedMethodsResource() {
		return ALLOWED_METHODS_RESOURCE;
	}

	@Override
	public Log getLogger() {
		return this.log;
	}

	@Override
	public String getResourceType() {
		return RESOURCE_TYPE;
	}

	@Override
	public String getUri() {
		return URI;
	}

	@Override
	public void doGetCollection(RestCall restCall) throws Exception {
		// GET is not in ALLOWED_METHODS_COLLECTION, so it is refused with an exception that
		// carries the permitted list, which holds only DELETE.
		throw new MethodNotAllowedException(restCall, ALLOWED_METHODS_COLLECTION);
	}

	@Override
	public void doGetResource(RestCall restCall, String resourceId) throws Exception {
		// No lookup is made: every resourceId gets 404, and no body is written.
		restCall.setStatus(HttpServletResponse.SC_NOT_FOUND);
	}

	@Override
	public void doDeleteCollection(RestCall restCall) throws Exception {
		// Termination runs before the status is set, so if terminateCqSessions throws, the 200 is
		// never set.
		SessionManager.getInstance().terminateCqSessions(restCall);
		restCall.setStatus(HttpServletResponse.SC_OK);
	}

	@Override
	public boolean requiresAuthentication() {
		return false;
	}

}
