package com.ibm.rational.cm.rest.handlers;

/**
 * RCM application specific values.
 */
public class RcmConstants
{
	/**
	 * This is the prefix for any rcm specific query string parameter.
	 */
	public static final String  RCM_PREFIX="rcm.";
	
	/**
	 * HTTP parameter key for a resource name filter.
	 */
	public static final String RCM_NAME_PARAMETER = RCM_PREFIX+"name";

	/**
	 * HTTP parameter key for a resource type filter.
	 */
	public static final String RCM_TYPE_PARAMETER = RCM_PREFIX+"type";

	/**
	 * HTTP parameter key for a simplified setting for a change to be applied to a resource.
	 */
	public static final String RCM_ACTION_PARAMETER = RCM_PREFIX+"action";

	/**
	 * HTTP parameter key for a starting index when retrieving a resource in multiple fragments.
	 */
	public static final String RCM_START_INDEX_PARAMETER = RCM_PREFIX+"startIndex";

	/**
	 * HTTP parameter key for a Content Type filter.
	 */
	public static final String RCM_CONTENT_TYPE_PARAMETER = RCM_PREFIX+"contentType";
	
	/**
	 * HTTP parameter key for a flag indicating whether nested catalogs should be traversed 
	 * when fetching database descendant resources.
	 */
	public static final String RCM_NESTED_CATALOGS_PARAMETER = RCM_PREFIX+"nestedCatalogs";

	/**
	 * HTTP parameter key for a flag indicating whether choice lists should be fetched as part of the request
	 */
	public static final String RCM_CHOICE_LISTS = RCM_PREFIX+"choiceLists";

	/**
	 * HTTP parameter value corresponding to "true"
	 */
	public static final String TRUE_PARAMETER_VALUE = "true";

	/**
	 * HTTP parameter value corresponding to "false"
	 */
	public static final String FALSE_PARAMETER_VALUE = "false";
	
	/**
	 * HTTP parameter key for tab index when retrieving a preview.
	 */
	public static final String RCM_TAB_INDEX = RCM_PREFIX + "tabIndex";
}
