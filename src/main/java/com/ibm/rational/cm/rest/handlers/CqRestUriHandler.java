package com.ibm.rational.cm.rest.handlers;

import com.ibm.icu.text.MessageFormat;
import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.controller.RestCall.HttpMethod;
import com.ibm.rational.cm.rest.controller.RestUriHandler;
import com.ibm.rational.cm.rest.controller.SessionManager;
import com.ibm.rational.cm.rest.response.MethodNotAllowedException;
import com.ibm.rational.cm.rest.response.RestException;
import com.ibm.rational.cm.rest.response.writer.discovery.IServiceProviderCatalogWriter;
import com.ibm.rational.cm.rest.session.ClearQuestSession;
import com.ibm.rational.cm.rest.session.LoginDispatcher;
import com.ibm.rational.cm.rest.utils.CmApiUtils;
import com.ibm.rational.cm.rest.utils.PropertyUtils;
import com.ibm.rational.cm.rest.utils.ResourceUtils;
import com.ibm.rational.wvcm.stp.cq.CqDbSet;
import com.ibm.rational.wvcm.stp.cq.CqProvider;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;
import com.ibm.rational.wvcm.stp.cq.CqResource;
import com.ibm.rational.wvcm.stp.cq.CqUserDb;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.wvcm.PropertyRequestItem;
import javax.wvcm.PropertyRequestItem.PropertyRequest;
import javax.wvcm.Resource;
import javax.wvcm.ResourceList;
import javax.wvcm.WvcmException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class of the handlers that serve CM resources. It supplies the defaults the concrete
 * handlers share: methods a handler does not support are answered with 405 and its Allow list,
 * HEAD checks that the addressed resource exists, and every handler needs a CM login unless it
 * says otherwise.
 * <p>
 * The login is done by {@link #validCredentials(RestCall)}: the session's provider for the schema
 * repository named in the URI is reused, or a new one is logged in with the request's Basic
 * credentials. It also puts the provider, and the user database named in the URI, into the
 * RestCall for the handlers to use.
 */
public abstract class CqRestUriHandler extends RestUriHandler
{
	private static final Log log = LogFactory.getLog(CqRestUriHandler.class);

	/**
	 * No properties beyond those a request asks for.
	 */
	private static final PropertyRequestItem[] NO_PROPERTIES = new PropertyRequestItem[0];

	/**
	 * Read right after a new login, to make the provider log in to the schema repository at once;
	 * for a user database these are also the properties the login listeners need.
	 */
	private static final PropertyRequest LOGIN_PROPERTIES = new PropertyRequest(
		CqUserDb.DISPLAY_NAME,
		CqUserDb.SCHEMA_REV,
		CqUserDb.USER_FRIENDLY_LOCATION,
		CqUserDb.STABLE_LOCATION);

	/**
	 * Rejects a POST on the collection with 405, naming the methods the collection allows.
	 * @param restCall
	 * @throws Exception
	 */
	public void doPostCollection(RestCall restCall) throws Exception
	{
		throw new MethodNotAllowedException(
			restCall,
			restCall.clientMessages().getString("CqRestUriHandler.postCollection"),
			getAllowedMethodsCollection());
	}

	/**
	 * Rejects a PUT on a resource with 405, naming the methods a resource allows.
	 * @param restCall
	 * @param resId
	 * @throws Exception
	 */
	public void doPutResource(RestCall restCall, String resId) throws Exception
	{
		throw new MethodNotAllowedException(
			restCall,
			restCall.clientMessages().getString("CqRestUriHandler.putResource"),
			getAllowedMethodsResource());
	}

	/**
	 * Rejects a DELETE on a resource with 405, naming the methods a resource allows.
	 * @param restCall
	 * @param resId
	 * @throws Exception
	 */
	public void doDeleteResource(RestCall restCall, String resId) throws Exception
	{
		throw new MethodNotAllowedException(
			restCall,
			restCall.clientMessages().getString("CqRestUriHandler.deleteResource"),
			getAllowedMethodsResource());
	}

	/**
	 * Answers 200 with no body when the resource exists, as checked by
	 * {@link #checkResourceExists(RestCall, String)}, and 404 otherwise.
	 * @param restCall
	 * @param resId
	 * @throws Exception
	 */
	public void doHeadResource(RestCall restCall, String resId) throws Exception
	{
		// A handler that keeps the default fetchCqResource always answers HEAD with 404.
		if (!checkResourceExists(restCall, resId))
			throw new RestException(HttpServletResponse.SC_NOT_FOUND);
		restCall.setStatus(HttpServletResponse.SC_OK);
	}

	/**
	 * Answers 200 with no body when the collection can be read with GET, and 405 otherwise.
	 * @param restCall
	 * @throws Exception
	 */
	public void doHeadCollection(RestCall restCall) throws Exception
	{
		// HEAD on the collection is allowed exactly when GET is listed, and the server is not
		// contacted.
		HttpMethod[] methods = getAllowedMethodsCollection();
		if (!Arrays.asList(methods).contains(HttpMethod.GET))
			throw new MethodNotAllowedException(
				restCall,
				restCall.clientMessages().getString("CqRestUriHandler.headCollection"),
				methods);
		restCall.setStatus(HttpServletResponse.SC_OK);
	}

	/**
	 * CM handlers need a login unless they override this.
	 * @return true
	 */
	public boolean requiresAuthentication()
	{
		return true;
	}

	/**
	 * Makes sure the request can reach the CM server as a logged-in user. The schema repository
	 * is the one named in the URI. The session's provider for it is reused when it is logged in;
	 * otherwise a provider is logged in with the request's Basic credentials and kept in the
	 * session. The provider is set in the RestCall and, when the URI names a user database, so is
	 * that database. A new login to a user database is announced to the login listeners.
	 * <p>
	 * When false is returned the response has been sent: 401 with a challenge for the schema
	 * repository when there are no or wrong credentials, or the status of any other failure.
	 * Calling this again in the same request reuses the session, so it does not log in twice.
	 * @param c
	 * @return true if the provider (and user database) are set
	 * @throws IOException if the error response cannot be written
	 */
	public boolean validCredentials(RestCall c) throws IOException
	{
		// The schema repository id is taken from the nearest SchemaRepoHandler up the parent
		// chain. A handler outside such a chain gets null here, and the request ends with 404.
		String repo = uriResourceId(SchemaRepoHandler.class, c);
		if (repo == null || repo.length() == 0)
		{
			c.sendError(HttpServletResponse.SC_NOT_FOUND, MessageFormat.format(
				c.clientMessages().getString("missingResourceId"), new Object[] { c.getRequestUri() }));
			return false;
		}
		// Null or empty when the URI stops at the schema repository; then no user database is set.
		String db = uriResourceId(UserDbHandler.class, c);

		try
		{
			SessionManager sm = SessionManager.getInstance();
			CqProvider p = sm.getProvider(c, repo);
			// A null provider means the session holds none for this repository, so the request's
			// own credentials have to be used.
			boolean newLogin = (p == null);
			if (newLogin)
			{
				String[] userAndPass = credentials(c);
				if (userAndPass == null)
				{
					// This 401 carries a challenge naming the repository, so the client can ask
					// the user and retry.
					c.sendErrorUnauthorized(repo);
					return false;
				}
				p = sm.connect(c, userAndPass, repo);
			}
			c.setProvider(p);

			CqUserDb userDb = null;
			if (db != null && db.length() > 0)
			{
				// Looked up for a reused provider too, since the user database is taken from each
				// request's URI.
				userDb = CmApiUtils.userDb(p, repo, db);
				c.setUserDb(userDb);
			}

			if (newLogin)
			{
				// The provider logs in at its first server access; this read makes that happen now,
				// so wrong credentials are reported here and the stored session is logged in.
				if (userDb != null)
				{
					// The listeners get the read result rather than the proxy, because only the
					// result holds LOGIN_PROPERTIES.
					CqUserDb loggedIn = (CqUserDb) userDb.doReadProperties(LOGIN_PROPERTIES);
					LoginDispatcher.getInstance().fireLoginEvent(loggedIn);
				}
				else
					p.cqDbSet(CmApiUtils.dbSetLocation(p, repo)).doReadProperties(
						new PropertyRequest(CqDbSet.DISPLAY_NAME));
			}
			return true;
		}
		catch (WvcmException e)
		{
			// Logged at debug level only, because bad credentials or unknown names are client
			// errors; sendError answers with the status the exception carries.
			log.debug(e.getLocalizedMessage(), e);
			c.sendError(e);
			return false;
		}
		catch (IOException e)
		{
			// Rethrown before the generic catch below, so a failed response write is not followed
			// by a second write attempt.
			throw e;
		}
		catch (Exception e)
		{
			// The provider could not be created.
			log.error(e.getLocalizedMessage(), e);
			c.sendInternalError(e);
			return false;
		}
	}

	/**
	 * @return the Basic credentials of the request as user and password, or null if there are none
	 *         or the Authorization header cannot be read as Basic credentials
	 */
	private String[] credentials(RestCall c)
	{
		try
		{
			// A malformed Authorization header is treated like no credentials. The client then
			// gets the 401 challenge instead of a 500.
			return c.readAuthHeaders();
		}
		catch (RuntimeException e)
		{
			log.debug(e.getLocalizedMessage(), e);
			return null;
		}
	}

	/**
	 * @return the resource id given in the URI to the nearest handler of the given class, this one
	 *         or one of its parents; null if there is none
	 */
	private String uriResourceId(Class<? extends RestUriHandler> handlerClass, RestCall c)
	{
		// Walks from this handler up through its parents and stops at the first match. A child
		// handler can therefore read the ids its ancestors took from the URI.
		for (RestUriHandler h = this; h != null; h = h.getParentHandler())
		{
			if (handlerClass.isInstance(h))
				return c.getResourceIdForHandler(h);
		}
		return null;
	}

	/**
	 * Looks up the CM resource the URI names, without reading it from the server. Handlers that
	 * address resources by id override this; the default has no such resources.
	 * @param restCall
	 * @param resourceId the resource id from the URI
	 * @return the resource proxy (or field value), or null if the handler has no resources
	 * @throws WvcmException
	 * @throws RestException if the id is malformed
	 */
	protected Object fetchCqResource(RestCall restCall, String resourceId) throws WvcmException, RestException
	{
		return null;
	}

	/**
	 * Whether the resource the URI names exists: it is fetched with
	 * {@link #fetchCqResource(RestCall, String)} and its display name read from the server.
	 * @param restCall
	 * @param resourceId the resource id from the URI
	 * @return false if there is no such resource
	 * @throws WvcmException if the read fails for another reason than a missing resource
	 * @throws RestException if the id is malformed
	 */
	protected boolean checkResourceExists(RestCall restCall, String resourceId) throws WvcmException, RestException
	{
		Object resource = fetchCqResource(restCall, resourceId);
		// Anything that is not a Resource counts as missing: null from the default fetch, and also
		// a field value.
		if (!(resource instanceof Resource))
			return false;
		try
		{
			((Resource) resource).doReadProperties(new PropertyRequest(Resource.DISPLAY_NAME));
			return true;
		}
		catch (WvcmException e)
		{
			// Only NOT_FOUND on the exception returned by CmApiUtils.cause means the resource is
			// absent. Any other failure, such as a lost login, propagates.
			if (CmApiUtils.cause(e).getReasonCode() == WvcmException.ReasonCode.NOT_FOUND)
				return false;
			throw e;
		}
	}

	/**
	 * The properties this handler always reads, whatever the request asks for.
	 * @return none by default
	 */
	protected PropertyRequestItem[] getHandlerProperties()
	{
		// The array has zero length, so one instance can be shared by every call.
		return NO_PROPERTIES;
	}

	/**
	 * The id that stands for the resource in this handler's URIs; it must be what
	 * {@link #fetchCqResource(RestCall, String)} accepts. By default it is the last segment of the
	 * stable location, i.e. the dbid.
	 * @param resource
	 * @return the id
	 * @throws WvcmException if the stable location cannot be read
	 */
	public String getUniqueResourceIdentifier(CqResource resource) throws WvcmException
	{
		// For example, a stable location whose last segment is 16777224 gives the id 16777224.
		return CmApiUtils.stableLocation(resource, true).lastSegment();
	}

	/**
	 * The properties to read for a request: the handler's own properties followed by the record
	 * fields named in the request's oslc_cm.properties parameter. Without a record type the
	 * parameter cannot be resolved to fields, so only the handler's properties are returned.
	 * @param restCall
	 * @param recordType the type whose fields the parameter names, or null
	 * @return the property request items
	 * @throws WvcmException
	 * @throws RestException 400 if the parameter names an unknown field or is malformed
	 */
	protected PropertyRequestItem[] getProperties(RestCall restCall, CqRecordType recordType) throws WvcmException, RestException
	{
		PropertyRequestItem[] handlerProperties = getHandlerProperties();
		if (recordType == null)
			return handlerProperties;

		String properties = restCall.getServletRequest().getParameter(OslcConstants.OSLC_PROPERTIES_PARAMETER);
		Map<String, Object> fields = ResourceUtils.expandProperties(restCall, recordType, properties);
		// "{}" asks for the resource itself, which is not a field.
		fields.remove(PropertyUtils.OSLC_RCM_SPECIAL_INLINE_PROPERTY);
		return CmApiUtils.mergeRequestItems(handlerProperties, CmApiUtils.getPropertyRequestItemsForFieldNames(fields.keySet()));
	}

	/**
	 * Rejects the request unless it has at least one of the given parameters with a value.
	 * @param params the parameter names
	 * @param restCall
	 * @param status the status to answer with
	 * @throws RestException with that status if none of them is given
	 */
	protected void checkForRequiredFilters(String[] params, RestCall restCall, int status) throws RestException
	{
		// An empty value counts as not given, so "?owner=" does not satisfy the requirement.
		if (!givenParameters(params, restCall).isEmpty())
			return;
		String message;
		// A single parameter gets the general message naming it. Several are listed comma
		// separated, e.g. "owner, state".
		if (params.length == 1)
			message = MessageFormat.format(restCall.clientMessages().getString("parameterNotSpecified"), new Object[] { params[0] });
		else
			message = MessageFormat.format(restCall.clientMessages().getString("CqRestUriHandler.requiredFilterMissing"),
				new Object[] { String.join(", ", params) });
		throw new RestException(status, message);
	}

	/**
	 * Rejects the request if it gives more than one of the given parameters, which exclude each
	 * other.
	 * @param params the parameter names
	 * @param restCall
	 * @throws RestException 400 if more than one of them is given
	 */
	protected void checkFilterCompatibility(String[] params, RestCall restCall) throws RestException
	{
		List<String> given = givenParameters(params, restCall);
		// With params {owner, state}, "?owner=a&state=b" is rejected naming "owner, state". A
		// parameter with an empty value is ignored.
		if (given.size() > 1)
			throw new RestException(HttpServletResponse.SC_BAD_REQUEST, MessageFormat.format(
				restCall.clientMessages().getString("CqRestUriHandler.incompatibleFilters"),
				new Object[] { String.join(", ", given) }));
	}

	/**
	 * @return the names among params that the request gives a non-empty value
	 */
	private List<String> givenParameters(String[] params, RestCall restCall)
	{
		List<String> given = new ArrayList<String>();
		for (String param : params)
		{
			String value = restCall.getServletRequest().getParameter(param);
			if (value != null && value.length() > 0)
				given.add(param);
		}
		return given;
	}

	/**
	 * Sends the catalog of a schema repository's user databases; the RestCall must hold a
	 * provider logged in to it.
	 * @param restCall
	 * @param repo the schema repository name
	 * @throws Exception
	 */
	protected void sendUserDbCollection(RestCall restCall, String repo) throws Exception
	{
		IServiceProviderCatalogWriter writer = restCall.getServiceCatalogWriter();
		CqProvider p = restCall.getProvider();
		CqDbSet dbSet = p.cqDbSet(CmApiUtils.dbSetLocation(p, repo));
		// The user databases are read nested in the same request, with the properties the writer
		// needs.
		dbSet = (CqDbSet) dbSet.doReadProperties(new PropertyRequest(
			CqDbSet.DISPLAY_NAME,
			CqDbSet.USER_DATABASES.nest(writer.getPropertyRequestItems(CqUserDb.class))));
		// The read result is passed, not the proxy made above, because only the result holds the
		// properties.
		writer.sendResponse(restCall, dbSet, dbSet.getUserDatabases());
	}

	/**
	 * Sends the catalog of the schema repositories known to the CM server. No login is needed:
	 * they are listed with a provider that has no credentials, which is ended afterwards.
	 * @param restCall
	 * @throws Exception
	 */
	protected void sendSchemaReposResponse(RestCall restCall) throws Exception
	{
		IServiceProviderCatalogWriter writer = restCall.getServiceCatalogWriter();
		// The writer takes its titles from the message bundle kept in the HTTP session, which can
		// no longer be made once the response is committed.
		restCall.getServletRequest().getSession();
		// This session has no credentials. The finally block ends it even when listing or writing
		// fails.
		ClearQuestSession session = SessionManager.getInstance().unauthenticatedSession(restCall);
		try
		{
			ResourceList<CqDbSet> dbSets = session.cqProvider().doGetDbSetList(
				new PropertyRequest(writer.getPropertyRequestItems(CqDbSet.class)));
			writer.sendResponse(restCall, null, dbSets);
		}
		finally
		{
			session.terminate();
		}
	}
}
