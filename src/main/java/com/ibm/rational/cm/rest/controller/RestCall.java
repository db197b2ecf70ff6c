/*
 * Holds the state of one REST request and builds its responses. The constructor maps the servlet
 * method to HttpMethod and derives three URL prefixes: server, server plus context path, and
 * server plus context and servlet paths. Handlers register resource ids through
 * setResourceIdForHandler, which chains each handler's base URL off its parent's, so the parent
 * must be registered first. Response writers, the accepted media types and the cache manager are
 * looked up on first use and kept for the rest of the request. The error methods map status codes
 * and exception reason codes to HTTP statuses and hand the body to the error writer.
 */
package com.ibm.rational.cm.rest.controller;

import com.ibm.rational.cm.rest.cache.CacheManager;
import com.ibm.rational.cm.rest.http.util.MediaRange;
import com.ibm.rational.cm.rest.presentation.AlternateLink;
import com.ibm.rational.cm.rest.response.ContentHandlerRegistry;
import com.ibm.rational.cm.rest.response.NotAcceptableException;
import com.ibm.rational.cm.rest.response.RecordCommitException;
import com.ibm.rational.cm.rest.response.RestException;
import com.ibm.rational.cm.rest.response.writer.discovery.IServiceDescriptionWriter;
import com.ibm.rational.cm.rest.response.writer.discovery.IServiceProviderCatalogWriter;
import com.ibm.rational.cm.rest.response.writer.error.IErrorWriter;
import com.ibm.rational.cm.rest.response.writer.resource.IResourceWriter;
import com.ibm.rational.cm.rest.uri.URIUtils;
import com.ibm.rational.cm.rest.utils.CmApiUtils;
import com.ibm.rational.cm.rest.utils.ExceptionUtils;
import com.ibm.rational.wvcm.stp.cq.CqProvider;
import com.ibm.rational.wvcm.stp.cq.CqResource;
import com.ibm.rational.wvcm.stp.cq.CqUserDb;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.wvcm.Resource;
import javax.wvcm.WvcmException;

import org.apache.axis.encoding.Base64;

public class RestCall {

	/**
	 * Kept in step with the servlet response by setStatus; starts at 200.
	 */
	protected int fHttpResponseStatus = HttpServletResponse.SC_OK;
	protected HttpServletRequest fReq = null;
	protected HttpServletResponse fResp = null;
	
	private RestUriHandler fRequestHandler = null;
	/**
	 * Resource id each handler registered through setResourceIdForHandler; a null id is never
	 * stored.
	 */
	protected Hashtable<RestUriHandler, String> fResIdMap = new Hashtable<RestUriHandler, String>();
	/**
	 * Base URL of each handler, computed once; a sibling may receive its entry early when another
	 * child of the same parent is registered.
	 */
	protected Hashtable<RestUriHandler, String> fBaseUrlMap = new Hashtable<RestUriHandler, String>();
	
	protected String fBaseURL = null;
	protected String fServerBaseUrl = null;
	/**
	 * Equals fServerBaseUrl without the servlet path.
	 */
	protected String fServerContextUrl = null; // same as fServerBaseUrl w/o servlet path
	
	protected IResourceWriter fResourceWriter = null;
	protected IErrorWriter fErrorWriter = null;
	protected IServiceDescriptionWriter fServiceDescriptionWriter = null;
	protected MediaRange[] fAcceptedContentTypes = null;
	protected IServiceProviderCatalogWriter fServiceCatalogWriter;
	protected CacheManager userDbCacheMgr = null;

	/**
	 * Stays null for any method outside the enum, such as OPTIONS.
	 */
	private HttpMethod method = null;

	public enum HttpMethod {GET, POST, PUT, DELETE, HEAD};
	
	public RestCall(HttpServletRequest req, HttpServletResponse resp)
	{
		fReq = req;
		fResp = resp;

		if (fReq.getMethod().equals("GET")){
			method = HttpMethod.GET;
		} else if (fReq.getMethod().equals("POST")){
			method = HttpMethod.POST;
		} else if (fReq.getMethod().equals("PUT")){
			method = HttpMethod.PUT;
		} else if (fReq.getMethod().equals("DELETE")){
			method = HttpMethod.DELETE;
		} else if (fReq.getMethod().equals("HEAD")){
			method = HttpMethod.HEAD;
		}
		
		// Establish location header prefix for new resources
		fBaseURL = req.getScheme() + "://" + req.getServerName();
		StringBuffer urlBuff = req.getRequestURL();
		int idx = urlBuff.indexOf("://"); // Start of authority
		int sepIdx = idx + "://".length(); // Start of server name[:port] 
		int colon = urlBuff.indexOf(":", sepIdx); // Look for port indicator
		if (colon > -1) { // If there is a colon can be port or part of authority
			if (urlBuff.indexOf("/", sepIdx) > colon) // Name:port
				fBaseURL += ":" + req.getServerPort();
		} else { // No colon - no port
        	if (req.isSecure())
        		fBaseURL += ":" + req.getServerPort();
        }
		
		String sp = req.getServletPath();
		String cp = req.getContextPath();
		
		fServerBaseUrl = fBaseURL;
		// The length test is always true, so any non-null context path is appended, even an empty
		// one.
		if (cp != null && cp.length() >= 0)
			fServerBaseUrl += cp;
		
		fServerContextUrl = fServerBaseUrl;

		if (sp != null && sp.length() >= 0)
			fServerBaseUrl += sp;
	}
	
	public int getStatus() {
		return fHttpResponseStatus;
	}

	public void setStatus(int httpResponseStatus) {
		fHttpResponseStatus = httpResponseStatus;
		if (fResp != null)
			fResp.setStatus(httpResponseStatus);
	}
	
	public HttpServletRequest getServletRequest(){
		return fReq;
	}
	
	public HttpServletResponse getServletResponse() {
		return fResp;
	}
	
	public String getResourceIdForHandler(RestUriHandler handler)
	{
		return fResIdMap.get(handler);
	}

	public IResourceWriter getResourceWriter() throws NotAcceptableException, RestException {
		if (fResourceWriter == null)
			fResourceWriter = ContentHandlerRegistry.getInstance().getResourceWriter(this);
		return fResourceWriter;
	}
	
	public IServiceDescriptionWriter getServiceDescriptionWriter() throws NotAcceptableException, RestException {
		if (fServiceDescriptionWriter == null)
			fServiceDescriptionWriter = ContentHandlerRegistry.getInstance().getServiceDescriptionWriter(this);
		return fServiceDescriptionWriter;
	}	
	
	public IServiceProviderCatalogWriter getServiceCatalogWriter() throws NotAcceptableException, RestException {
		if (fServiceCatalogWriter == null)
			fServiceCatalogWriter = ContentHandlerRegistry.getInstance().getServiceCatalogWriter(this);
		return fServiceCatalogWriter;
	}	
	
	/**
	 * Unlike the other writer getters, this one declares no NotAcceptableException, so errors can
	 * still be written when no other writer fits.
	 */
	public IErrorWriter getErrorWriter() {
		if (fErrorWriter == null)
			fErrorWriter = ContentHandlerRegistry.getInstance().getErrorWriter(this);
		return fErrorWriter;
	}

	/**
	 * Returns the base URL of the specified handler 
	 * @param handler
	 */
	public String getBaseURLForHandler(RestUriHandler handler)
	{
		return fBaseUrlMap.get(handler);
	}
	
	/**
	 * Sets the 'base resource id' of the specified handler
	 * 
	 * @param resId	the resource id to set
	 * @param handler the handler for which to set
	 */
	public void setResourceIdForHandler(String resId, RestUriHandler handler)
	{
		// A null id leaves any earlier id in place while the base URL is still computed.
		if (resId != null)
			fResIdMap.put(handler, resId);

		// Compute base URL for resource represented by the handler

		String baseUrl = null;
		RestUriHandler parent = handler.getParentHandler();
		
		// The base URL is computed only once per handler; later calls only update the resource id.
		String baseUrlCache = fBaseUrlMap.get(handler);
		if(baseUrlCache == null) {
			if (parent == null)
			{
				baseUrl = fServerBaseUrl;
			}
			else 
			{
				// Requires the parent's base URL to be in the map already, so handlers must be
				// registered from the root down.
				baseUrl = getBaseURLForHandler(parent);
				baseUrl += "/" + parent.getUri();
				String parentResId = getResourceIdForHandler(parent);
				if (parentResId != null)
					baseUrl += "/" + parentResId;
			}

			// Every other child of the same parent that has no base URL yet gets the same one,
			// since siblings share the parent's path.
			if (parent != null && !parent.fChildrenHandlerMap.isEmpty())
			{
				Iterator<RestUriHandler> childHandlers = parent.fChildrenHandlerMap.values().iterator();
				while (childHandlers.hasNext())
				{
					RestUriHandler childHandler = childHandlers.next();
					if (childHandler != handler && fBaseUrlMap.get(childHandler) == null)
					{
						fBaseUrlMap.put(childHandler, baseUrl);
					}
				}
			}

			fBaseUrlMap.put(handler, baseUrl);
		}
	}

	public void setProvider(CqProvider p) {
		// Stored as a request attribute, so any code holding the same servlet request sees it.
		fReq.setAttribute("provider", p);
	}
	
	public CqProvider getProvider() {
		return (CqProvider) fReq.getAttribute("provider");
	}
	
	public void setUserDb(CqUserDb db) {
		fReq.setAttribute("db", db);
	}
	
	public CqUserDb getUserDb() {
		return (CqUserDb) fReq.getAttribute("db");
	}
	
	/**
	 * return the URI of the request with query parameters being appended if they present
	 */
	public String getRequestUri(){
		StringBuffer uri = new StringBuffer(getBaseRequestURI());
		if (fReq.getQueryString() != null){
			uri.append("?");
			uri.append(fReq.getQueryString());
		}
		// The query string is appended before normalizing, so normalization sees the full URI.
		return URIUtils.normalizeUri(uri.toString()); 
	}
	
	public void sendError(int status, String message) throws IOException {
		setStatus(status);
		// With a null message only the status is set and no body is written.
		if (message != null)
			getErrorWriter().sendResponse(this, message);
	}
	
	public void sendErrorUnsupportedContentType() throws IOException {
		sendError(HttpServletResponse.SC_BAD_REQUEST, clientMessages().getString("unsupportedContentType"));
	}
	
	public ResourceBundle clientMessages() {
		return SessionManager.getInstance().clientMessages(fReq);
	}
	
	public ResourceBundle serverMessages() {
		return SessionManager.getInstance().serverMessages();
	}

	public void sendError(RestException e) throws IOException {
		// Commit failures go through the overload that derives the status from the wrapped cause,
		// ignoring e.getStatus().
		if (e instanceof RecordCommitException) {
			RecordCommitException rce = (RecordCommitException) e;
			sendError(rce, null);
		} else {
			sendError(e.getStatus(), e.getMessage());
		}
	}
	
	public void sendError(RecordCommitException ex, AlternateLink alternateLink) throws IOException {
		// The status comes from the innermost cause, but the writer receives the whole exception.
		WvcmException cause = CmApiUtils.cause(ex.getWvcmException());
		setStatus(statusCode(cause));		
		getErrorWriter().sendResponse(this, ex, alternateLink);			
	}
	
	public void sendError(WvcmException e) throws IOException {
		sendError(e, null);
	}
	
	public void sendError(WvcmException e, AlternateLink alternateLink) throws IOException {
		WvcmException cause = CmApiUtils.cause(e);
		// An UNAUTHORIZED cause becomes a 401 with a Basic challenge instead of a body from the
		// error writer.
		if (cause.getReasonCode() == WvcmException.ReasonCode.UNAUTHORIZED) {
			sendErrorUnauthorized(cause, getWvcmMessage(e));
		} else {
			setStatus(statusCode(cause));		
			getErrorWriter().sendResponse(this, e, alternateLink);			
		}
	}
	
	private int statusCode(WvcmException e) {
		// Reason codes not listed here all become 500.
		switch (e.getReasonCode()) {
			case PROPERTY_NOT_SUPPORTED_BY_SERVER:
				return HttpServletResponse.SC_BAD_REQUEST;
			case FORBIDDEN:
				return HttpServletResponse.SC_FORBIDDEN;
			case NOT_FOUND:
				return HttpServletResponse.SC_NOT_FOUND;
			case CONFLICT:
				return HttpServletResponse.SC_CONFLICT;
		}
		return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;		
	}
	
	public void sendError(int statusCode, Exception e) throws IOException {
		setStatus(statusCode);
		getErrorWriter().sendResponse(this, e);
	}
	
	public void sendInternalError(Exception e) throws IOException {
		sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
	}
	
	private void sendErrorUnauthorized(WvcmException e, String message) throws IOException {
		if (e.getResource() != null && e.getResource() instanceof CqResource) {	
			CqResource r = (CqResource) e.getResource();
			// The realm names the first repository segment of the failing resource's location.
			String schemaRepo = r.stpLocation().getRepoSegments(1)[0]; 
			sendErrorUnauthorized(schemaRepo, message);
		} else {
			// Without a resource to name, a plain 401 is written through the error writer, with no
			// challenge header.
			sendError(HttpServletResponse.SC_UNAUTHORIZED, message);
		}
	}
	
	private String getWvcmMessage(WvcmException e) {
		StringBuffer messageBuffer = new StringBuffer();
		
		// With nested exceptions, each non-null message is followed by a newline; otherwise only
		// the top message is used.
		if (hasNestedExceptions(e)) {
			Throwable[] nestedExceptions = e.getNestedExceptions();
			
			for (Throwable associatedNestedException : nestedExceptions) {
				String nextMessage = ExceptionUtils.message(associatedNestedException);
				if (nextMessage != null) {
					messageBuffer.append(nextMessage);
					messageBuffer.append('\n');
				}
			}
		} else {
			messageBuffer.append(e.getMessage());
		}
		
		return messageBuffer.toString();
	}
	
	public String[] readAuthHeaders() {
		// Returns null when the header is absent; otherwise the array holds the user, then the
		// password.
		String header = fReq.getHeader("Authorization");
		if (header == null) {
			return null;
		}
		String[] userAndPass = new String[2];
		// Drops the first six characters, the length of a "Basic " prefix, and decodes the rest.
		// The text is split at the first colon, so a password may itself contain colons.
		String decodedHeader = new String(Base64.decode(header.substring(6)));
		userAndPass[0] = decodedHeader.substring(0, decodedHeader.indexOf(":"));
		userAndPass[1] = decodedHeader.substring(decodedHeader.indexOf(":") + 1);
		return userAndPass;
	}
	
	/**
	 * Sends a 401 response with a Basic authentication challenge for the schema repository.
	 */
	public void sendErrorUnauthorized(String schemaRepo) throws IOException {
		sendErrorUnauthorized(schemaRepo, "");
	}	
	
	/**
	 * Sends a 401 response with a Basic authentication challenge for the schema repository.
	 */
	public void sendErrorUnauthorized(String schemaRepo, String message) throws IOException {
		// Writes through the servlet's own sendError, not the error writer, so fHttpResponseStatus
		// is left unchanged.
		fResp.setHeader("WWW-Authenticate", "Basic realm=\"ClearQuest: " + schemaRepo + "\"");
		fResp.sendError(HttpServletResponse.SC_UNAUTHORIZED, message);
	}
	
	private boolean hasNestedExceptions(WvcmException e) {
		//verify that there are nested exceptions
		if (e.getNestedExceptions() != null && e.getNestedExceptions().length > 0) {			
			return true;
		}
		return false;				
	}
	
	public void sendRedirect(String location) throws IOException {
		fResp.sendRedirect(location);
	}
	
	public String getServerUrl() {
		return fBaseURL;
	}
	
	/*
	 * Set resource's ETag
	 */
	public void setETag(String eTag) {
		this.getServletResponse().setHeader("ETag", eTag);
	}	
	
	/**
	 * @return uri of the current request.
	 */
	public String getBaseRequestURI() {
		// Path info is normalized before it is appended; with no path info the REST base URL alone
		// is returned.
		String path = URIUtils.normalizeUri(getServletRequest().getPathInfo());
		if (path != null)
	    	return fServerBaseUrl + path;
	    return fServerBaseUrl;
	}
	
	/**
	 * @return Content-Types to be received by the client.
	 */
	public MediaRange[] getAcceptedContentTypes() {
		// A missing Accept header is not cached, so the header is read again on each call and null
		// is returned.
		if (fAcceptedContentTypes == null) {
			String acceptHeader = fReq.getHeader("Accept");
			if (acceptHeader != null) {
				fAcceptedContentTypes = MediaRange.parse(acceptHeader);
			}
		}
		return fAcceptedContentTypes;
	}
	
	/**
	 * @param contentType
	 * @return true if contentType is accepted
	 */
	public boolean acceptsContentType(String contentType) {
		// A "rcm.contentType" query parameter overrides the Accept header and must match exactly.
		String rcmContentType = fReq.getParameter("rcm.contentType");
		if (rcmContentType != null) {
			return rcmContentType.equals(contentType);
		}
		MediaRange[] accepted = getAcceptedContentTypes();
		if (accepted == null) {
			// With no Accept header only the default XML type is accepted.
			return "application/xml".equals(contentType);
		}

		for (MediaRange entry : accepted) {
			String type = entry.getType();
			// A range with a null type accepts any content type.
			if (type == null) {
				return true;
			} else if (type.equals(contentType)) {
				return true;
			}
		}
		return false;
	}
	
	/*
	 * Sets the handler for the current request.
	 */
	public void setRequestHandler(RestUriHandler requestHandler) {
		fRequestHandler = requestHandler;
	}
	
	public RestUriHandler getRequestHandler() {
		return fRequestHandler;
	}
	
	/**
	 * @return base URL of the REST API
	 */
	public String getBaseUrl()
	{
		return fServerBaseUrl;
	}
	
	/**
	 * @return base URL of the server including the context path
	 */
	public String getServerContextUrl() {
		return fServerContextUrl;
	}
	
	public void setLocationHeader(Resource resource) throws WvcmException {
		String uri = URIUtils.getLink(this, resource);
		setLocationHeader(uri);
	}
	
	public void setLocationHeader(String locationUri) throws WvcmException {
		fResp.setHeader("Location", locationUri);	
	}
	
	public CacheManager getCache() throws WvcmException {
		if (userDbCacheMgr == null) {
			// Created from the user database stored on the request, so setUserDb must be called
			// first.
			userDbCacheMgr = CacheManager.getInstance(getUserDb());
		}
		return userDbCacheMgr;
	}
	
	public HttpMethod getMethod() {
		return method;
	}


}
