package com.ibm.rational.cm.rest.handlers;

import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.controller.RestCall.HttpMethod;
import com.ibm.rational.cm.rest.presentation.Presentation;
import com.ibm.rational.cm.rest.response.RestException;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;

import java.util.Enumeration;
import java.util.LinkedHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.wvcm.PropertyRequestItem.PropertyRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Serves the creation dialog of a record type, advertised in the service description as
 * <code>&lt;db&gt;/record-type/&lt;typeDbid&gt;/creationDialog?prefill=1</code>. A GET is redirected
 * to the web client's form for a new record of that type. Request parameters other than
 * <code>prefill</code> and the <code>rcm.*</code> and <code>oslc_cm.*</code> ones are taken as
 * field name and value pairs to prefill the form with, e.g. <code>&amp;Headline=Crash</code>.
 * It is a child of the {@link RecordTypeHandler}; there are no dialog resources below it.
 */
public class CreationDialogHandler extends CqRestUriHandler
{
	public static final String URI = "creationDialog";
	public static final String RESOURCE_TYPE = "cq-creation-dialog";
	/**
	 * The dialog has no resources of its own, so no method is allowed on them.
	 */
	public static final HttpMethod[] ALLOWED_METHODS_RESOURCE = new HttpMethod[0];
	/**
	 * GET only, so HEAD on the collection is answered with 200 by the base class.
	 */
	public static final HttpMethod[] ALLOWED_METHODS_COLLECTION = new HttpMethod[] { HttpMethod.GET };

	/**
	 * The parameter the service description adds to the dialog URL; it names no field.
	 */
	public static final String PREFILL_PARAMETER = "prefill";

	private static final Log log = LogFactory.getLog(CreationDialogHandler.class);

	/**
	 * Redirects to the creation form of the record type named by the parent handler's id.
	 * @param restCall
	 * @throws Exception 404 if there is no such record type
	 */
	@Override
	public void doGetCollection(RestCall restCall) throws Exception
	{
		// The cast holds only while this handler is registered below a RecordTypeHandler; anywhere
		// else it throws ClassCastException.
		RecordTypeHandler recordTypeHandler = (RecordTypeHandler) getParentHandler();
		// The parent's id is the typeDbid segment of .../record-type/<typeDbid>/creationDialog.
		CqRecordType recordType = recordTypeHandler.recordType(restCall, restCall.getResourceIdForHandler(recordTypeHandler));
		// Fails with NOT_FOUND for an unknown type, instead of redirecting to a form that cannot work.
		recordType.doReadProperties(new PropertyRequest(CqRecordType.DISPLAY_NAME));

		restCall.sendRedirect(Presentation.creationDialogURL(restCall, recordType, fieldValues(restCall)));
	}

	/**
	 * @return the field values given as request parameters, in request order, or null if there are
	 *         none; a field given more than once takes its first value
	 */
	private LinkedHashMap<String, String> fieldValues(RestCall restCall)
	{
		HttpServletRequest req = restCall.getServletRequest();
		LinkedHashMap<String, String> fieldValues = new LinkedHashMap<String, String>();
		Enumeration<String> names = req.getParameterNames();
		while (names.hasMoreElements())
		{
			String name = names.nextElement();
			// Excluded names are prefill and anything starting with the rcm or oslc_cm prefixes,
			// such as oslc_cm.properties. Every other name passes, even one that is not a field.
			if (name.equals(PREFILL_PARAMETER) || name.startsWith(RcmConstants.RCM_PREFIX)
				|| name.startsWith(OslcConstants.OSLC_CM_PARAMETER_PREFIX))
				continue;
			// getParameter returns the first value of a repeated parameter, so "?Owner=a&Owner=b"
			// prefills "a".
			fieldValues.put(name, req.getParameter(name));
		}
		// Null rather than an empty map when there is nothing to prefill.
		return fieldValues.isEmpty() ? null : fieldValues;
	}

	/**
	 * There are no dialog resources.
	 * @throws RestException 404
	 */
	@Override
	public void doGetResource(RestCall restCall, String resourceId) throws RestException
	{
		throw new RestException(HttpServletResponse.SC_NOT_FOUND);
	}

	@Override
	public String getUri()
	{
		return URI;
	}

	@Override
	public String getResourceType()
	{
		return RESOURCE_TYPE;
	}

	@Override
	public Log getLogger()
	{
		return log;
	}

	@Override
	public HttpMethod[] getAllowedMethodsCollection()
	{
		return ALLOWED_METHODS_COLLECTION;
	}

	@Override
	public HttpMethod[] getAllowedMethodsResource()
	{
		return ALLOWED_METHODS_RESOURCE;
	}
}
