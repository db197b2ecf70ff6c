/*
 * Names that Presentation's rcmWeb creation dialog uses to build a query of the form
 * "?action=new&resource=..." after the record module URI.
 */
package com.ibm.rational.cm.rest.presentation;

/**
 * Constants relevant to CQ Bridge-based rendering
 *
 */
public class CqBridgeConstants {
	public static final String AJAX_MODULES_CONTEXT = "_ajax-modules";
	public static final String RECORD_MODULE = "com.ibm.rational.cm.Record";
	public static final String RESOURCE_PARAMETER = "resource";
	public static final String ACTION_PARAMETER = "action";
	public static final String NEW_ACTION = "new";
}
