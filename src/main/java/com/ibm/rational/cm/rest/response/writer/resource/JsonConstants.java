/*
 * Content types and key names for JSON responses. The oslc_cm keys are built by concatenation, so
 * RESULTS is "oslc_cm:results", and a prefix change here renames all of them.
 */
package com.ibm.rational.cm.rest.response.writer.resource;

public interface JsonConstants {

    public static final String JSON_CONTENT_TYPE = "application/json";
    /**
     * A second JSON content type kept beside application/json for query results.
     */
    public static final String OLD_CQ_QUERY_RESULTS_JSON_CONTENT_TYPE = "application/x-cq-query-results+json";
    
    public static final String JSON_FIELD_LABELS = "cq:labels";
    
    /**
     * Same string as the dc:type key that ChoiceListJsonWriter writes as a literal.
     */
    public static final String JSON_RESOURCE_TYPE = "dc:type";
    public static final String TITLE = "dc:title";

    public static final String FIELDS_COLLECTION = "fields";
    
    public static final String OSLC_CM_PREFIX = "oslc_cm";
    public static final String RESULTS = OSLC_CM_PREFIX + ":results";
    public static final String NEXT_PAGE = OSLC_CM_PREFIX + ":next";
    public static final String PREVIOUS_PAGE = OSLC_CM_PREFIX + ":previous";
    
    public static final String ERROR_STATUS_CODE = OSLC_CM_PREFIX + ":statusCode";
    public static final String ERROR_MESSAGE = OSLC_CM_PREFIX + ":message";
    
    public static final String URL = OSLC_CM_PREFIX + ":url";
    public static final String REL  = OSLC_CM_PREFIX + ":rel";
    public static final String HINT_WIDTH  = OSLC_CM_PREFIX + ":hintWidth";
    public static final String HINT_HEIGHT  = OSLC_CM_PREFIX + ":hintHeight";
    
}
