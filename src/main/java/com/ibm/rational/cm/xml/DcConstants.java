/*
 * Holds the Dublin Core terms namespace URI and its "dc" prefix. Each term has a pair of
 * constants: the bare local name, and a prefixed form built as PREFIX + ":" + local name.
 */
package com.ibm.rational.cm.xml;

/**
 * Constants for Dublin Core parsing and serialization.
 *
 */
public class DcConstants {

    /**
     * The prefixed forms below match an element name only where "dc" is bound to this URI.
     */
    public static final String NAMESPACE = "http://purl.org/dc/terms/"; //$NON-NLS-1$

    public static final String PREFIX = "dc"; //$NON-NLS-1$

    /* Tags */

    public static final String TITLE_NAME = "title"; //$NON-NLS-1$
    /**
     * Worked example: "dc" + ":" + "title" gives "dc:title". Because every operand is a constant,
     * the result is a compile-time constant and is interned.
     */
    public static final String TITLE = PREFIX + ":" + TITLE_NAME; //$NON-NLS-1$

    public static final String NAME_NAME = "name"; //$NON-NLS-1$
    public static final String NAME = PREFIX + ":" + NAME_NAME; //$NON-NLS-1$

    public static final String IDENTIFIER_NAME = "identifier"; //$NON-NLS-1$
    public static final String IDENTIFIER = PREFIX + ":" + IDENTIFIER_NAME; //$NON-NLS-1$

    public static final String DESCRIPTION_NAME = "description"; //$NON-NLS-1$
    public static final String DESCRIPTION = PREFIX + ":" + DESCRIPTION_NAME; //$NON-NLS-1$

    public static final String CONTRIBUTOR_NAME = "contributor"; //$NON-NLS-1$
    public static final String CONTRIBUTOR = PREFIX + ":" + CONTRIBUTOR_NAME; //$NON-NLS-1$

    public static final String TYPE_NAME = "type"; //$NON-NLS-1$
    /**
     * This yields "dc:type". The same pattern gives dc:name, dc:identifier, dc:description and
     * dc:contributor above.
     */
    public static final String TYPE = PREFIX + ":" + TYPE_NAME; //$NON-NLS-1$
}
