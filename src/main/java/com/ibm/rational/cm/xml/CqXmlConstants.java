package com.ibm.rational.cm.xml;

/**
 * String constants for ClearQuest XML processing.
 *
 */
public interface CqXmlConstants {

    /**
     * The cq prefix used by the element constants below must be bound to this namespace.
     */
    String CLEAR_QUEST_NAMESPACE = "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/"; //$NON-NLS-1$

    String CMAPI_NAMESPACE = "http://www.ibm.com/xmlns/prod/rational/clearquest/cmapi/1.0"; //$NON-NLS-1$
    
    String CLEARQUEST_PREFIX = "cq"; //$NON-NLS-1$

    String CMAPI_PREFIX = "cmapi"; //$NON-NLS-1$

    String XML_CONTENT_TYPE = "application/xml"; //$NON-NLS-1$

    String TEXT_XML_CONTENT_TYPE = "text/xml"; //$NON-NLS-1$

    String ATOM_CONTENT_TYPE = "application/atom+xml"; //$NON-NLS-1$
    /**
     * Older media type for query results, kept as a separate constant from ATOM_CONTENT_TYPE.
     */
    String OLD_CQ_QUERY_RESULTS_ATOM_CONTENT_TYPE = "application/x-cq-query-results+xml"; //$NON-NLS-1$
 
    String ROW = "row"; //$NON-NLS-1$

    /**
     * Qualified names with the cq prefix written in, unlike ROW, which has none.
     */
    String NAMED_QUERY_ELEMENT = "cq:namedQuery"; //$NON-NLS-1$

    String SCHEMA_ELEMENT = "cq:schema"; //$NON-NLS-1$

    String DEFAULT_RECORD_TYPE_ELEMENT = "cq:defaultRecordType"; //$NON-NLS-1$

    String SUPPORTS_SEARCH_TERMS_ATTR = "cq:supportsOslcSearchTerms"; //$NON-NLS-1$

    String CLEARQUEST_SERVICE_PROVIDER = "ClearQuest"; //$NON-NLS-1$
    
    String CLEARQUEST_SERVICE_PROVIDER_VERSION = "1.0"; //$NON-NLS-1$

    // Code coverage property name
    String RCM_CODE_COVERAGE = "rcm.code.coverage"; //$NON-NLS-1$
    // Code coverage termination property value
    String TERMINATE_COVERAGE = "TERMINATE"; //$NON-NLS-1$
    
    String REASON_CODE_ELEMENT = "cq:reasonCode"; //$NON-NLS-1$
    
    String RESOURCE_ELEMENT = "cq:resource"; //$NON-NLS-1$

    /**
     * Paging links use the oslc_cm prefix, which no constant here binds to a namespace.
     */
    String NEXT_PAGE = "oslc_cm:next"; //$NON-NLS-1$

    String PREVIOUS_PAGE = "oslc_cm:previous"; //$NON-NLS-1$

}
