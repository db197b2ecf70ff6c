package com.ibm.rational.cm.xml;

/**
 * Constants for Calm and preview parsing and serialization.
 *
 */
public class CalmConstants {

    public static final String NAMESPACE = "http://jazz.net/xmlns/prod/jazz/calm/1.0/"; //$NON-NLS-1$

    public static final String PREFIX = "calm"; //$NON-NLS-1$

    /* Attributes */

    public static final String ID_ATTRIBUTE = PREFIX + ":id"; //$NON-NLS-1$

    /**
     * Prefixed names like these only resolve when PREFIX is bound to NAMESPACE in the document.
     */
    public static final String PREFERRED_WIDTH_ATTRIBUTE = PREFIX + ":preferred_width"; //$NON-NLS-1$

    public static final String PREFERRED_HEIGHT_ATTRIBUTE = PREFIX + ":preferred_height"; //$NON-NLS-1$

}
