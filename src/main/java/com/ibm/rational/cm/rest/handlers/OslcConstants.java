/*
 * Defines the shared OSLC change-management vocabulary as constants: prefixes, element and
 * attribute names, query parameter names, media types and namespaces. Element names are formed
 * with the oslc_cm prefix and a colon, and parameter names with the oslc_cm. prefix and a dot.
 */
package com.ibm.rational.cm.rest.handlers;

/**
 * Contains static constants that define various OSLC terms including XML tag
 * names and other values.
 *
 */
public interface OslcConstants
{
	public static final String OSLC_PREFIX = "oslc";
	public static final String OSLC_CM_PREFIX = "oslc_cm";
	/**
	 * The trailing dot separates the prefix from the parameter name, so OSLC_PROPERTIES_PARAMETER
	 * becomes "oslc_cm.properties".
	 */
	public static final String OSLC_CM_PARAMETER_PREFIX = "oslc_cm.";

	public static final String LABEL_ELEMENT = "label";

	public static final String COLLECTION_REFERENCE_NAME = "collref";
	/**
	 * Evaluates to "oslc_cm:collref".
	 */
	public static final String COLLECTION_REFERENCE = OSLC_CM_PREFIX + ":" + COLLECTION_REFERENCE_NAME;
	/**
	 * Evaluates to "oslc_cm:label".
	 */
	public static final String OSLC_CM_LABEL = OSLC_CM_PREFIX + ":" + LABEL_ELEMENT;

	public static final String OSLC_PROPERTIES_PARAMETER = OSLC_CM_PARAMETER_PREFIX +
	                                                       "properties";
        public static final String UTF8_ENCODING = "UTF-8";

        public static final String TOTAL_COUNT_NAME = "totalCount";
        /**
         * Evaluates to "oslc_cm:totalCount".
         */
        public static final String TOTAL_COUNT = OSLC_CM_PREFIX + ":" +
                                                 TOTAL_COUNT_NAME;
        public static final String SCORE_NAME = "score";
        /**
         * Evaluates to "oslc_cm:score".
         */
        public static final String SCORE = OSLC_CM_PREFIX + ":" +
                                           SCORE_NAME;

	/**
	 * The char form of the separator between property names; OSLC_PROPERTY_DELIMETER_STRING is the
	 * same value as a String.
	 */
	public static final char OSLC_PROPERTY_DELIMETER = ',';
	public static final String OSLC_PROPERTY_DELIMETER_STRING = ",";
	/**
	 * Opening brace of an inlined list of nested fields, paired with the closing brace below.
	 */
	public static final char OSLC_PROPERTY_START_INLINED_FIELDS = '{';
	public static final char OSLC_PROPERTY_END_INLINED_FIELDS = '}';
	/**
	 * The wildcard as a char; OSLC_PROPERTY_INLINED_WILDCARD_STRING is the same value as a String.
	 */
	public static final char OSLC_PROPERTY_INLINED_WILDCARD = '*';
	public static final String OSLC_PROPERTY_INLINED_WILDCARD_STRING = "*";

	/**
	 * Uses the colon form, "oslc_cm:searchTerms", unlike the dot-prefixed parameters around it.
	 */
	public static final String OSLC_SEARCH_TERMS_PARAMETER =
	    OSLC_CM_PREFIX + ":searchTerms";

	/**
	 * Evaluates to "oslc_cm:NULL".
	 */
	public static final String OSLC_NULL_PARAMETER =
	    OSLC_CM_PREFIX + ":NULL";

	/**
	 * Evaluates to "oslc_cm.pageSize".
	 */
	public static final String OSLC_PAGE_SIZE_PARAMETER =
	    OSLC_CM_PARAMETER_PREFIX + "pageSize";
	/**
	 * Evaluates to "oslc_cm.query".
	 */
	public static final String OSLC_QUERY_PARAMETER =
			OSLC_CM_PARAMETER_PREFIX + "query";

	public static final String OSLC_DESCRIPTION_CONTENT_TYPE =
	                "application/x-oslc-cm-service-description+xml";

	public static final String OSLC_CATALOG_CONTENT_TYPE =
	                "application/x-oslc-disc-service-provider-catalog+xml";

	public static final String OSLC_CHANGE_REQUEST_XML_CONTENT_TYPE =
	                "application/x-oslc-cm-change-request+xml";

	public static final String OSLC_JSON_CONTENT_TYPE =
		            "application/x-oslc-service-description+json";
	//XML namespaces
	public static final String OSLC_CM_NAMESPACE =
	                "http://open-services.net/xmlns/cm/1.0/";
	/**
	 * The discovery namespace, separate from the CM namespace above it.
	 */
	public static final String OSLC_DISCOVERY_NAMESPACE =
	                "http://open-services.net/xmlns/discovery/1.0/";

	// First level tags
	public static final String SERVICE_DESCRIPTOR_ELEMENT = "ServiceDescriptor";

	// Second level tags
	public static final String CHANGE_REQUESTS_ELEMENT = "changeRequests";
    public static final String HOME_ELEMENT = "home";

	// Parameters
	public static final String VERSION_ATTR = "version";
	/**
	 * Version value, paired with the version attribute name VERSION_ATTR.
	 */
	public static final String CHANGE_REQUESTS_VERSION = "1.0";
	public static final String CHANGE_REQUESTS_DOMAIN_ATTR = "domain";
	/**
	 * Domain value, paired with the domain attribute name CHANGE_REQUESTS_DOMAIN_ATTR.
	 */
	public static final String CHANGE_MANAGEMENT_DOMAIN = "CM";
	
	// Catalog

	public final static String FACTORY_ELEMENT = "factory";
	public final static String URL_ELEMENT = "url";
	public final static String DEFAULT_ATTR = "default";
	public final static String SIMPLE_QUERY_ELEMENT = "simpleQuery";
	public final static String CREATION_DIALOG_ELEMENT = "creationDialog";
	public final static String SELECTION_DIALOG_ELEMENT = "selectionDialog";
	public final static String HINT_WIDTH_ATTRIBUTE = "hintWidth";
	public final static String HINT_HEIGHT_ATTRIBUTE = "hintHeight";
	public final static String SEARCH_TERMS_SUBSTITUTION = "search-terms";
	public final static String ICON_ELEMENT = "icon";
	/**
	 * The literal string "true", for attribute values such as the one named by DEFAULT_ATTR.
	 */
	public final static String TRUE = "true";
	public final static String SERVICE_PROVIDER_CATALOG_ELEMENT = "ServiceProviderCatalog";
	public final static String SERVICE_PROVIDER_ELEMENT = "ServiceProvider";
	public final static String ENTRY_ELEMENT = "entry";
	public final static String SERVICE_ELEMENT = "services";
	public final static String DETAILS_ELEMENT = "details";
	/**
	 * Names of the error element and its status-code and message children.
	 */
	public static final String ERROR_ELEMENT = "Error";
    public static final String ERROR_STATUS_CODE = "statusCode";
    public static final String ERROR_MESSAGE = "message";
    public static final String REL_ATTRIBUTE = "rel";
    public static final String ALTERNATE_URL = "alternate";
}
