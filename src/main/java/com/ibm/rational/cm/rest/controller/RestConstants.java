/*
 * Media-type strings for response content; XML doubles as the default type, which
 * acceptsContentType uses when no Accept header is sent.
 */
package com.ibm.rational.cm.rest.controller;

public class RestConstants {

	public static final String XML_CONTENT_TYPE = "application/xml";
	public static final String DEFAULT_CONTENT_TYPE = XML_CONTENT_TYPE;
	public static final String TEXT_HTML_CONTENT_TYPE = "text/html";
	public static final String JSON_CONTENT_TYPE = "application/json";
	public static final String TEXT_XML_CONTENT_TYPE = "text/xml";
}
