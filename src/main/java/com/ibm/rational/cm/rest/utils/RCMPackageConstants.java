package com.ibm.rational.cm.rest.utils;

/**
 * CM REST provider and operations package constants
 */
public interface RCMPackageConstants {

	/**
	 * Names of the record type and fields used for remote links.
	 */
	public static final String REMOTE_LINK_RECORD_TYPE = "RemoteLink"; //$NON-NLS-1$
	public static final String REMOTE_LINK_LABEL = "label"; //$NON-NLS-1$
	public static final String REMOTE_LINK_URL = "url"; //$NON-NLS-1$
	public static final String REMOTE_LINK_CREATOR = "creator"; //$NON-NLS-1$
	public static final String REMOTE_LINKS_FIELD = "remote_links"; //$NON-NLS-1$
}
