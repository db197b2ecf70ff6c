/*
 * Query parameter names, values and URI path segments for CQWeb links. Presentation.cqWebURL uses
 * REST_API_URI_SEGMENT and FORMAT_PARAMETER to build "<cqweb URL>restapi/<repo>?format=html".
 */
package com.ibm.rational.cm.rest.presentation;

/**
 * Constants relevant to CQWeb-based rendering
 *
 */
public class CqWebConstants {
	public static final String AUTO_SAVE_PARAMETER = "autoSave";
	public static final String FALSE = "false";
	public static final String FIELDS_XML_PARAMETER = "fieldsXml";
	public static final String FORMAT_PARAMETER = "format";
	public static final String HTML_FORMAT = "HTML";
	public static final String NO_FRAMES_PARAMETER = "noframes";
	public static final String RECORD_TYPE_PARAMETER = "recordType";	
	public static final String RECORD_URI_SEGMENT = "RECORD";
	public static final String REST_API_URI_SEGMENT = "restapi";
	public static final String TRUE = "true";
	public static final String FIELD_URI_SEGMENT = "field";
	public static final String ACTION_URI_SEGMENT = "action";
}
