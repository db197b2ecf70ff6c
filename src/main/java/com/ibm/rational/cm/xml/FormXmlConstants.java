/*
 * XML namespace, element and attribute names that getDimensions looks up in form layout data.
 */
package com.ibm.rational.cm.xml;

public class FormXmlConstants {
	public static final String NAMESPACE = "http://xmlns.rational.com/TEAM/FORM";
	
	public static final String FORM_ELEMENT = "mForm";
	public static final String FORM_WIDTH_ATTRIBUTE = "width";
	public static final String FORM_HEIGHT_ATTRIBUTE = "height";
	
}
