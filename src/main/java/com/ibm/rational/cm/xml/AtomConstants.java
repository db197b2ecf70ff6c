/*
 * Holds the Atom namespace URI, the Atom media type, and the bare local names of Atom elements,
 * attributes and link relation values as compile-time String constants. None of these names
 * carries a namespace prefix.
 */
package com.ibm.rational.cm.xml;

/**
 * Constants for Atom parsing.
 *
 */
public class AtomConstants {

    /**
     * This is the same literal as CqXmlConstants.ATOM_CONTENT_TYPE, so the two compare equal.
     */
    public static final String CONTENT_TYPE = "application/atom+xml"; //$NON-NLS-1$
    
    public static final String NAMESPACE = "http://www.w3.org/2005/Atom"; //$NON-NLS-1$

    public static final String FEED = "feed"; //$NON-NLS-1$
    public static final String ID = "id"; //$NON-NLS-1$

    public static final String TITLE = "title"; //$NON-NLS-1$

    public static final String UPDATED = "updated"; //$NON-NLS-1$

    public static final String LINK = "link"; //$NON-NLS-1$
    /**
     * The link attribute names are bare. LINK_REL_ALTERNATE and LINK_REL_SELF below are possible
     * values of the rel attribute.
     */
    public static final String LINK_REL_ATTR = "rel"; //$NON-NLS-1$
    public static final String LINK_HREF_ATTR = "href"; //$NON-NLS-1$
    public static final String LINK_REL_ALTERNATE = "alternate"; //$NON-NLS-1$
    public static final String LINK_REL_SELF = "self"; //$NON-NLS-1$

    public static final String ENTRY = "entry"; //$NON-NLS-1$
    public static final String CONTENT = "content"; //$NON-NLS-1$

    /**
     * This holds "type", the attribute name, unlike CONTENT_TYPE, which holds a media type string.
     */
    public static final String CONTENT_TYPE_ATTR = "type"; //$NON-NLS-1$

    public static final String AUTHOR = "author"; //$NON-NLS-1$
    public static final String NAME = "name"; //$NON-NLS-1$

}
