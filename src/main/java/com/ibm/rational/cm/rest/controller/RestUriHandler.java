package com.ibm.rational.cm.rest.controller;

import com.ibm.rational.cm.rest.controller.RestCall.HttpMethod;
import com.ibm.rational.cm.rest.response.MethodNotAllowedException;

import java.io.IOException;
import java.util.Hashtable;

import org.apache.commons.logging.Log;

/**
 * Base class for defining the URIs supported via the REST service.
 *
 */

public abstract class RestUriHandler {
	/**
	 * Base class for nodes of the URI tree; each node knows its parent and the child handlers
	 * reachable by the next path token.
	 */
	protected RestUriHandler fParentHandler = null;
	protected Hashtable<String, RestUriHandler> fChildrenHandlerMap = new Hashtable<String, RestUriHandler>();

    /**
     * Process a GET request when only the collection is supplied.
     * @param restCall
     * @throws Exception
     */
	public abstract void doGetCollection(RestCall restCall) throws Exception;
    /**
     * Process a GET request when the collection and resource are supplied.
     * @param restCall
     * @param resId
     * @throws Exception
     */
	public abstract void doGetResource(RestCall restCall, String resId) throws Exception;
    /**
     * Process a POST request when only the collection is supplied.
     * @param restCall
     * @throws Exception
     */
	public abstract void doPostCollection(RestCall restCall) throws Exception;
	/**
	 * Used to fill the Allow list when a default method implementation rejects a request.
	 */
	public abstract HttpMethod [] getAllowedMethodsResource();
	public abstract HttpMethod [] getAllowedMethodsCollection();

    /**
     * Process a POST request when the collection and resource are supplied.
     * @param restCall
     * @param resId
     * @throws Exception
     */
    public void doPostResource(RestCall restCall, String resId) throws Exception {
    	// Default for handlers that do not accept POST on a single resource; the thrown exception
    	// carries the allowed resource methods.
    	throw new MethodNotAllowedException(
			restCall,
			restCall.clientMessages().getString("RestUriHandler.postResource"),
			getAllowedMethodsResource()
		);
    }

    /**
     * Process a PUT request when only the collection is supplied.
     * @param restCall
     * @throws Exception
     */
    public void doPutCollection(RestCall restCall) throws Exception {
    	// Default rejection; handlers that accept PUT on a collection must override this.
    	throw new MethodNotAllowedException(
			restCall,
			restCall.clientMessages().getString("RestUriHandler.putCollection"),
			getAllowedMethodsCollection()
		);
    }

    /**
     * Process a PUT request when the collection and resource are supplied.
     * @param restCall
     * @param resId
     * @throws Exception
     */
	public abstract void doPutResource(RestCall restCall, String resId) throws Exception;

    /**
     * Process a DELETE request when only the collection is supplied.
     * @param restCall
     * @throws Exception
     */
	public void doDeleteCollection(RestCall restCall) throws Exception {
    	// Default rejection; handlers that accept DELETE on a collection must override this.
    	throw new MethodNotAllowedException(
			restCall,
			restCall.clientMessages().getString("RestUriHandler.deleteCollection"),
			getAllowedMethodsCollection()
		);
	}

	/**
	 * Process a DELETE request when the collection and resource are supplied.
	 * @param restCall
	 * @param resId
	 * @throws Exception
	 */
	public abstract void doDeleteResource(RestCall restCall, String resId) throws Exception;

    /**
     * Get this handler's parent handler
     * @return
     */
	public RestUriHandler getParentHandler() {
		return fParentHandler;
	}

	/**
	 * Set about the parent handler and add this handler as a possible
	 * sub-context
	 * @param hndlr
	 */
	public void setParentHandler(RestUriHandler hndlr) {
		fParentHandler = hndlr;
		// Requires a non-null parent. A later child with the same URI under the same parent
		// replaces the earlier one in the map.
		fParentHandler.fChildrenHandlerMap.put(getUri(), this);
	}

	/**
	 * Adds an extra path name under which the parent routes to this handler; setParentHandler must
	 * have been called first or fParentHandler is null.
	 */
	public void addParentContext(String uri) {
		fParentHandler.fChildrenHandlerMap.put(uri, this);
	}

	/**
	 * Return the possible context handler represented by subContext
	 * @param subContext Possible sub-context
	 * @return a RestUriHandler for the subContext or null if there is not one
	 */
	public RestUriHandler getSubContextHandler(String subContext) {
		// Null means the token is not a child name, and the caller then treats it as part of a
		// resource id.
		return fChildrenHandlerMap.get(subContext);
	}

	/**
	 * Return the identifier (URI) used to map the URL to this handler
	 * @return
	 */
	public abstract String getUri();

	/**
	 * Return the resource type for this handler. Used when creating relation
	 * links.
	 * @return
	 */
	public abstract String getResourceType();

	/**
	 * Return true if by default this UriHandler requires authentication
	 * (has some actions that require authentication)
	 *
	 * @return
	 */
	public abstract boolean requiresAuthentication();

	/**
	 * Return true if credentials are being presented and they are valid
	 * @param c
	 * @return
	 */
	public abstract boolean validCredentials(RestCall c) throws IOException;

	/**
	 * Return a logger for this handler in the case of exceptions being thrown
	 * @return
	 */
	public abstract Log getLogger();

    /**
     * Process a HEAD request when the collection and resource are supplied.
     * @param restCall
     * @param resId
     * @throws Exception
     */
	public abstract void doHeadResource(RestCall restCall, String resId) throws Exception;

    /**
     * Process a HEAD request when only the collection is supplied.
     * @param restCall
     * @throws Exception
     */
	public abstract void doHeadCollection(RestCall restCall) throws Exception;

}
