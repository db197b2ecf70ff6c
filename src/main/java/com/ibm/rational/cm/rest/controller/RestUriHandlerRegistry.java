/*
 * Process-wide singleton that maps top-level URI tokens and resource types to handlers in two
 * separate tables; the servlet fills both in init and reads the URI table on each request.
 */
package com.ibm.rational.cm.rest.controller;

import java.util.Hashtable;

/**
 * Singleton storage for registered RestUriHandlers
 *
 */
public class RestUriHandlerRegistry {
	private static RestUriHandlerRegistry instance;

	private Hashtable<String, RestUriHandler> registry = new Hashtable<String, RestUriHandler>();
	private Hashtable<String, RestUriHandler> resourceRegistry = new Hashtable<String, RestUriHandler>();

	private RestUriHandlerRegistry() {
	}

	/**
	 * Created lazily; synchronized so concurrent first calls share one instance.
	 */
	public static synchronized RestUriHandlerRegistry getInstance() {
		if (instance == null) {
			instance = new RestUriHandlerRegistry();
		}
		return instance;
	}

	public void registerUriHandler(RestUriHandler handler) {
		// Keyed by getUri; a second handler with the same key replaces the first.
		registry.put(handler.getUri(), handler);
	}

	public void registerUriHandler(String uri, RestUriHandler handler) {
		registry.put(uri, handler);
	}

	public void registerResourceHandler(RestUriHandler handler) {
		resourceRegistry.put(handler.getResourceType(), handler);
	}

	public RestUriHandler getResourceHandler(String resourceType) {
		return resourceRegistry.get(resourceType);
	}

	public RestUriHandler getUriHandler(String uri) {
		return registry.get(uri);
	}

}
