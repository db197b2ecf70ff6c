/*
 * Holds the RDF syntax namespace, the "rdf" prefix, the RDF/XML media type, and the about and
 * resource attribute names in bare and rdf-prefixed forms.
 */
package com.ibm.rational.cm.xml;

/**
 * Common constants for RDF/XML processing.
 *
 */
public interface RdfConstants {

    public static final String PREFIX = "rdf"; //$NON-NLS-1$

    public static final String NAMESPACE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#"; //$NON-NLS-1$

    public static final String CONTENT_TYPE = "application/rdf+xml"; //$NON-NLS-1$

    public static final String ABOUT_ATTR_NAME = "about"; //$NON-NLS-1$
    /**
     * This evaluates to "rdf:about". RESOURCE_ATTR likewise gives "rdf:resource".
     */
    public static final String ABOUT_ATTR = PREFIX + ":" + ABOUT_ATTR_NAME; //$NON-NLS-1$

    public static final String RESOURCE_ATTR_NAME = "resource"; //$NON-NLS-1$
    public static final String RESOURCE_ATTR = PREFIX + ":" + RESOURCE_ATTR_NAME; //$NON-NLS-1$


}
