/*
 * Servlet that serves the REST interface. init links URI handlers into a parent/child tree and
 * registers top-level and resource-type handlers in the shared RestUriHandlerRegistry. Every HTTP
 * verb goes through doRestCall. It sets UTF-8 output, then walks the request path through
 * computeHandlers and determineHandlerTree to find the deepest matching handler, recording a
 * resource ID for each handler it passes. It then checks credentials and calls the collection or
 * resource variant of the verb, and maps any exception to an HTTP error response. init must run
 * before requests are served, since handler lookup depends on the registry it fills.
 */
package com.ibm.rational.cm.rest.controller;

import com.ibm.icu.text.MessageFormat;
import com.ibm.rational.cm.rest.controller.RestCall.HttpMethod;
import com.ibm.rational.cm.rest.handlers.ActionHandler;
import com.ibm.rational.cm.rest.handlers.AttachmentHandler;
import com.ibm.rational.cm.rest.handlers.ChoiceListHandler;
import com.ibm.rational.cm.rest.handlers.CqRestUriHandler;
import com.ibm.rational.cm.rest.handlers.CreationDialogHandler;
import com.ibm.rational.cm.rest.handlers.FieldHandler;
import com.ibm.rational.cm.rest.handlers.LinkHandler;
import com.ibm.rational.cm.rest.handlers.PreviewHandler;
import com.ibm.rational.cm.rest.handlers.QueryFolderHandler;
import com.ibm.rational.cm.rest.handlers.QueryHandler;
import com.ibm.rational.cm.rest.handlers.RecordHandler;
import com.ibm.rational.cm.rest.handlers.RecordTypeHandler;
import com.ibm.rational.cm.rest.handlers.RootDiscoveryHandler;
import com.ibm.rational.cm.rest.handlers.SchemaRepoHandler;
import com.ibm.rational.cm.rest.handlers.SessionHandler;
import com.ibm.rational.cm.rest.handlers.UserDbHandler;
import com.ibm.rational.cm.rest.query.InvalidQuerySyntax;
import com.ibm.rational.cm.rest.response.RestException;
import com.ibm.rational.cm.rest.uri.URIUtils;
import com.ibm.rational.cm.rest.uri.URLTokenizer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.wvcm.WvcmException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

public class RestServletController extends HttpServlet {

	private static final long serialVersionUID = 7682212548458373199L;

	/**
	 * Instance logger used when no handler has been resolved yet and for unexpected errors.
	 */
	private Log fLog = LogFactory.getLog(RestServletController.class);

	/**
	 * Run initialisation routines to set up URI/Handler mapping and
	 * Resource type/Handler mapping
	 */
	@Override
    public void init() throws ServletException {
		// The schema repository handler is the root of the tree; it is registered under its own
		// URI and also under the empty key, so an empty first path token resolves to it.
		SchemaRepoHandler schemaRepoHandler = new SchemaRepoHandler();
		RestUriHandlerRegistry.getInstance().registerUriHandler(schemaRepoHandler);
		RestUriHandlerRegistry.getInstance().registerUriHandler("", schemaRepoHandler);
		RestUriHandlerRegistry.getInstance().registerResourceHandler(schemaRepoHandler);

		UserDbHandler dbHandler = new UserDbHandler();
		// setParentHandler also puts this handler into the parent's child map under its getUri
		// value, which is what lets determineHandlerTree step from parent to child; the parent
		// must already be built.
		dbHandler.setParentHandler(schemaRepoHandler);
		// Resource registration is keyed by getResourceType; a later handler with the same type
		// replaces an earlier one in the registry.
		RestUriHandlerRegistry.getInstance().registerResourceHandler(dbHandler);

		CqRestUriHandler recordHandler = new RecordHandler();
		recordHandler.setParentHandler(dbHandler);
		RestUriHandlerRegistry.getInstance().registerResourceHandler(
				recordHandler);

		LinkHandler linkHandler = new LinkHandler();
		linkHandler.setParentHandler(recordHandler);
		RestUriHandlerRegistry.getInstance().registerResourceHandler(
				linkHandler);

		ActionHandler actionHandler = new ActionHandler();
		actionHandler.setParentHandler(recordHandler);
		RestUriHandlerRegistry.getInstance().registerResourceHandler(
				actionHandler);

		FieldHandler fieldHandler = new FieldHandler();
		fieldHandler.setParentHandler(recordHandler);
		RestUriHandlerRegistry.getInstance().registerResourceHandler(
				fieldHandler);

		// This choice-list handler is linked under records only as a sub-context and is not put in
		// the resource registry.
		ChoiceListHandler choiceListHandler = new ChoiceListHandler();
		choiceListHandler.setParentHandler(recordHandler);

		AttachmentHandler attachmentHandler = new AttachmentHandler();
		attachmentHandler.setParentHandler(fieldHandler);
		RestUriHandlerRegistry.getInstance().registerResourceHandler(
				attachmentHandler);

		PreviewHandler previewHandler = new PreviewHandler();
		previewHandler.setParentHandler(recordHandler);
		RestUriHandlerRegistry.getInstance().registerResourceHandler(
				previewHandler);

		RecordTypeHandler rectypeHandler = new RecordTypeHandler();
		rectypeHandler.setParentHandler(dbHandler);
		RestUriHandlerRegistry.getInstance().registerResourceHandler(
				rectypeHandler);

		// A second, separate choice-list instance fills the same role under record types, because
		// a handler has a single parent field while each parent keeps its own child map.
		choiceListHandler = new ChoiceListHandler();
		choiceListHandler.setParentHandler(rectypeHandler);

		CreationDialogHandler cdHandler = new CreationDialogHandler();
		cdHandler.setParentHandler(rectypeHandler);
		RestUriHandlerRegistry.getInstance().registerResourceHandler(
				cdHandler);

		// Handles the /discovery/ URI
		RootDiscoveryHandler discoHandler = new RootDiscoveryHandler();
		RestUriHandlerRegistry.getInstance().registerUriHandler(
				"discovery", discoHandler);
		RestUriHandlerRegistry.getInstance().registerResourceHandler(
				discoHandler);

		// Handles schemarepo/discovery/
		discoHandler = new RootDiscoveryHandler();
		// This second discovery instance is only a child of the schema repository handler; it is
		// not registered at top level or by resource type, so the earlier instance keeps those
		// entries.
		discoHandler.setParentHandler(schemaRepoHandler);

		CqRestUriHandler qHandler = new QueryHandler();
		qHandler.setParentHandler(dbHandler);
		RestUriHandlerRegistry.getInstance().registerResourceHandler(
				qHandler);

		// Reassigning qHandler only changes the local variable; the query handler is already
		// linked and registered, and the folder handler becomes another child of the database
		// handler.
		qHandler = new QueryFolderHandler();
		qHandler.setParentHandler(dbHandler);
		RestUriHandlerRegistry.getInstance().registerResourceHandler(
				qHandler);

		// The session handler is top-level only, keyed by its getUri, with no parent and no
		// resource-type entry.
		RestUriHandlerRegistry.getInstance().registerUriHandler(new SessionHandler());
	}

	/**
	 * Handle a REST call.
	 *
	 * @param req
	 * @param resp
	 * @param httpMethod
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doRestCall(HttpServletRequest req, HttpServletResponse resp,
			HttpMethod httpMethod) throws ServletException, IOException {
		// RestCall wraps request and response and carries per-request state such as the chosen
		// handler and the resource ID recorded for each handler.
		RestCall restCall = new RestCall(req, resp);
		if (fLog.isInfoEnabled()) {
			StringBuilder logMessage = new StringBuilder();
			logMessage.append("ClearQuest REST: ").append(req.getMethod()).append(" ").append(restCall.getRequestUri());
			fLog.info(logMessage.toString());
		}

		// Encoding is set before any handler or error output, so error bodies are UTF-8 as well.
		prepareResponse(restCall);

		// Declared outside the try so the catch can use the handler's own logger when resolution
		// got that far.
		RestUriHandler requestHandler = null;
		try {
			requestHandler = computeHandlers(restCall);
			// When credentials are needed and not valid, the method returns without dispatching
			// and writes nothing further itself.
			if (requestHandler.requiresAuthentication() && !requestHandler.validCredentials(restCall))
				return;

			// The ID recorded for the final handler picks the form: null or empty means
			// collection, anything else a single resource; a path ending on a child-handler token
			// gives null, one ending with an ID after it gives that ID.
			String resId = restCall.getResourceIdForHandler(requestHandler);

			restCall.setRequestHandler(requestHandler);
			if (resId == null || resId.length() == 0) {
				// HttpMethod values other than these five fall through with no handler call.
				if (httpMethod == HttpMethod.GET)
					requestHandler.doGetCollection(restCall);
				else if (httpMethod == HttpMethod.POST)
					requestHandler.doPostCollection(restCall);
				else if (httpMethod == HttpMethod.PUT)
					requestHandler.doPutCollection(restCall);
				else if (httpMethod == HttpMethod.DELETE)
					requestHandler.doDeleteCollection(restCall);
				else if (httpMethod == HttpMethod.HEAD)
					requestHandler.doHeadCollection(restCall);
			} else {
				if (httpMethod == HttpMethod.GET)
					requestHandler.doGetResource(restCall, resId);
				else if (httpMethod == HttpMethod.POST)
					requestHandler.doPostResource(restCall, resId);
				else if (httpMethod == HttpMethod.PUT)
					requestHandler.doPutResource(restCall, resId);
				else if (httpMethod == HttpMethod.DELETE)
					requestHandler.doDeleteResource(restCall, resId);
				else if (httpMethod == HttpMethod.HEAD)
					requestHandler.doHeadResource(restCall, resId);
			}
		} catch (Exception e) {
			Log logger;
			if (requestHandler != null)
				logger = requestHandler.getLogger();
			else
				logger = fLog;
			// Every failure is logged at debug level first; only the unexpected kinds below are
			// also logged as errors.
			logger.debug(e.getMessage(), e);
			// RestException and WvcmException go to their matching RestCall.sendError overloads,
			// SAX parse errors and invalid query syntax become 400, and anything else becomes an
			// internal error.
			if (e instanceof RestException)
				restCall.sendError((RestException)e);
			else if (e instanceof WvcmException) {
				WvcmException we = (WvcmException)e;
				restCall.sendError(we);
			}
			else if (e instanceof SAXException)
				restCall.sendError(HttpServletResponse.SC_BAD_REQUEST, e);
			else if (e instanceof InvalidQuerySyntax)
				restCall.sendError(HttpServletResponse.SC_BAD_REQUEST, e);
			else {
				// This uses the servlet's logger even when a handler was resolved.
				fLog.error(e.getLocalizedMessage(), e);
				restCall.sendInternalError(e);
			}
		}
	}

	/**
	 * Each verb override only tags the request with its HttpMethod; all routing is shared in
	 * doRestCall.
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doRestCall(req, resp, HttpMethod.GET);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doRestCall(req, resp, HttpMethod.POST);
	}

	@Override
	protected void doPut(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doRestCall(req, resp, HttpMethod.PUT);
	}

	@Override
	protected void doDelete(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doRestCall(req, resp, HttpMethod.DELETE);
	}

	/**
	 * HEAD is sent to the handlers' own head methods instead of the HttpServlet default, which
	 * runs doGet.
	 */
	@Override
	protected void doHead(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doRestCall(req, resp, HttpMethod.HEAD);
	}

	/**
	 * Common response settings such as Character Encoding
	 * @param c
	 */
	protected void prepareResponse(RestCall c) {
		// The outgoing encoding is always UTF-8.
		c.getServletResponse().setCharacterEncoding("UTF-8");
	}

	/**
	 * Determine the URIHandler tree required to satisfy the request
	 * represented by RestCall
	 * @param call RestCall instance
	 * @return the UriHandler for the end resource (or collection) requested
	 * @throws RestException
	 */
	protected RestUriHandler computeHandlers(RestCall call)
			throws RestException {

		// The path info is normalised first, and its first token selects the top-level handler
		// from the registry's URI table.
		String pathInfo = URIUtils.normalizeUri(call.getServletRequest()
				.getPathInfo());
		URLTokenizer ut = new URLTokenizer(pathInfo);
		String restContext = ut.nextToken();

		RestUriHandler requestHandler = RestUriHandlerRegistry.getInstance()
				.getUriHandler(restContext);
		// An unknown first token is a client error: 400 with the localized noHandler message
		// naming the token.
		if (requestHandler == null)
			throw new RestException(HttpServletResponse.SC_BAD_REQUEST, MessageFormat.format(call
					.clientMessages().getString("noHandler"),
					new String[] { restContext }));

		// The remaining tokens go to the recursive walk, which returns the deepest matching
		// handler.
		requestHandler = determineHandlerTree(call, requestHandler, ut);
		return requestHandler;
	}

	/**
	 * Determine the requested resource (or collection) and which UriHandler
	 * is responsible for processing the request
	 * @param call RestCall instance
	 * @param handler The current UriHandler being processed
	 * @param ut URLTokenizer used to locate the resource
	 * @return  the UriHandler for the end resource (or collection) requested
	 */
	protected RestUriHandler determineHandlerTree(RestCall call,
			RestUriHandler handler, URLTokenizer ut) {
		// This next token is either a resource, the name of a child
		// handler, or the end of the URL

		String resId = ut.nextToken();
		// If it is the end of the URL, the resource id is unspecified
		if (resId == null) {
			// The handler is still recorded, with a null ID, so doRestCall treats the request as a
			// collection call.
			call.setResourceIdForHandler(null, handler);
			return handler;
		}

		// Peeking instead of consuming lets the token act as a child name or, if no child matches,
		// as part of this handler's resource ID.
		String subContext = ut.peekNextToken();
		RestUriHandler subContextHandler = null;
		if (subContext != null) {
			subContextHandler = handler.getSubContextHandler(subContext);
		}

		// Example: with tokens id1 then other, where other is not a child name, the walk ends here
		// and this handler gets the getStringRemainder result instead of id1.
		if (subContextHandler == null) {
			if (subContext != null)
				// The following token is not a known sub-context, so the
				// rest of the URL is the resource id for the current handler.
				resId = ut.getStringRemainder();

			// There is no sub-context handler, so this token is our resource ID.
			call.setResourceIdForHandler(resId, handler);
			return handler;
		}

		// The ID is recorded before descending, so each handler on the path keeps its own; with
		// tokens id1, child, id2 the current handler gets id1 and the child handler gets id2.
		call.setResourceIdForHandler(resId, handler);
		// Consume this token.  We already have it in subContext
		ut.nextToken();
		// Recursion depth equals the number of child hops, ending when tokens run out or no child
		// matches.
		return determineHandlerTree(call, subContextHandler, ut);
	}
}
