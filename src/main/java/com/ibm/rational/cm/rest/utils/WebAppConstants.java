package com.ibm.rational.cm.rest.utils;

public interface WebAppConstants
{
	/**
	 * The context name under which static resources are served
	 */
	public static final String STATIC_CONTENT_CONTEXT = "_rcm-resources";
	/**
	 * The path in the webapp to where static content (HTML, CSS*, client JS to files) lives
	 */
	public static final String WEB_CONTENT_ROOT = "/WebContent";
}
