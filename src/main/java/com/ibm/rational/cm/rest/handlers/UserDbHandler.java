/*
 * Serves the "db" URI beneath a parent handler whose resource id names the repository. A GET on
 * the collection checks credentials and then sends the user databases of that repository. A GET on
 * a single database resolves it through fetchCqResource, which joins the repository id and the
 * resource id into a location. It then reads the properties that the chosen service-description
 * writer asks for and passes the result to that writer. checkResourceExists also goes through
 * fetchCqResource.
 */
package com.ibm.rational.cm.rest.handlers;

import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.response.ContentHandlerRegistry;
import com.ibm.rational.cm.rest.response.RestException;
import com.ibm.rational.cm.rest.response.writer.discovery.IServiceDescriptionWriter;
import com.ibm.rational.cm.rest.utils.CmApiUtils;
import com.ibm.rational.wvcm.stp.cq.CqProvider;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;
import com.ibm.rational.wvcm.stp.cq.CqResource;
import com.ibm.rational.wvcm.stp.cq.CqUserDb;

import javax.wvcm.PropertyRequestItem;
import javax.wvcm.WvcmException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserDbHandler extends CqRestUriHandler {

	public final static String URI = "db";
	public static final String RESOURCE_TYPE = "cq-userdb";

	public static final RestCall.HttpMethod[] ALLOWED_METHODS_RESOURCE = { RestCall.HttpMethod.GET };

	public static final RestCall.HttpMethod[] ALLOWED_METHODS_COLLECTION = { RestCall.HttpMethod.GET };

	/**
	 * Nested requests: the display name of the database set, and the stable location and display
	 * name of the default record type. Added to these are the full-text-search flag and the
	 * user-friendly location. getHandlerProperties returns this array.
	 */
	private static final PropertyRequestItem[] INTERNAL_PROPERTIES = { CqUserDb.DB_SET.nest(CqUserDb.DISPLAY_NAME), CqUserDb.DEFAULT_RECORD_TYPE.nest(CqRecordType.STABLE_LOCATION, CqRecordType.DISPLAY_NAME),
			CqUserDb.IS_FULL_TEXT_SEARCH_ENABLED, CqUserDb.USER_FRIENDLY_LOCATION };

	private Log log = LogFactory.getLog(UserDbHandler.class);

	@Override
	public void doGetCollection(RestCall restCall) throws Exception {
		// Nothing is sent from here when validCredentials returns false.
		if (validCredentials(restCall)) {
			// The repository id is the path segment owned by the parent handler, so this handler
			// only works when registered beneath one.
			String repo = restCall.getResourceIdForHandler(getParentHandler());
			sendUserDbCollection(restCall, repo);
		}
	}

	@Override
	public void doGetResource(RestCall restCall, String resourceId) throws Exception {
		IServiceDescriptionWriter writer = ContentHandlerRegistry.getInstance().getServiceDescriptionWriter(restCall);

		CqUserDb userDb = (CqUserDb) fetchCqResource(restCall, resourceId);
		// doReadProperties returns a new proxy holding the values it read. It is reassigned so
		// that the writer receives that proxy rather than the empty one.
		userDb = (CqUserDb) userDb.doReadProperties(new PropertyRequestItem.PropertyRequest(writer.getPropertyRequestItems()));
		writer.sendResponse(restCall, userDb);
	}

	public String getUri() {
		return UserDbHandler.URI;
	}

	public String getResourceType() {
		return UserDbHandler.RESOURCE_TYPE;
	}

	@Override
	protected PropertyRequestItem[] getHandlerProperties() {
		return INTERNAL_PROPERTIES;
	}

	@Override
	public String getUniqueResourceIdentifier(CqResource resource) throws WvcmException {
		// Each user database is identified by its display name.
		return CmApiUtils.displayName(resource);
	}

	@Override
	public Log getLogger() {
		return this.log;
	}

	@Override
	public RestCall.HttpMethod[] getAllowedMethodsCollection() {
		return ALLOWED_METHODS_COLLECTION;
	}

	@Override
	public RestCall.HttpMethod[] getAllowedMethodsResource() {
		return ALLOWED_METHODS_RESOURCE;
	}

	@Override
	protected Object fetchCqResource(RestCall restCall, String resourceId) throws WvcmException, RestException {
		String repo = restCall.getResourceIdForHandler(this.getParentHandler());
		CqProvider p = restCall.getProvider();
		// The location is built from the provider, the repository id and the resource id together.
		// Only a proxy is created here; nothing is read yet.
		return p.cqUserDb(CmApiUtils.userDbLocation(p, repo, resourceId));
	}

	@Override
	protected boolean checkResourceExists(RestCall restCall, String resourceId) throws WvcmException, RestException {
		CqUserDb userDb = (CqUserDb) fetchCqResource(restCall, resourceId);

		boolean exists = false;

		// Only a null proxy gives false. Reading DATABASE_NAME makes the database actually be
		// fetched, and any WvcmException it throws goes to the caller instead of a false result.
		if (null != userDb) {
			userDb.doReadProperties(new PropertyRequestItem.PropertyRequest(CqUserDb.DATABASE_NAME));
			exists = true;
		}

		return exists;
	}
}
