/*
 * Holds shared string and character constants used to build and split URIs: path and scheme
 * separators, query and parameter delimiters, and a few punctuation values.
 */
package com.ibm.rational.cm.rest.uri;

/**
 * Constants relating to URIs.
 * 
 */
public class URIConstants {

	public static final String EMPTY = ""; //$NON-NLS-1$
	public static final String SPACE = " "; //$NON-NLS-1$
	public static final char PATH_SEPARATOR_CHAR = '/';
	public static final String PATH_SEPARATOR = "/"; //$NON-NLS-1$
	public static final String COLON = ":";
	public static final String SCHEME_SEPARATOR = "://";
	public static final String ANCHOR = "#";
	public static final String QUERY_STRING_SEPARATOR = "?";
	public static final String PARAM_EQUALS = "=";
	public static final String PARAM_SEPARATOR = "&";
	public static final String DOT = ".";
}
