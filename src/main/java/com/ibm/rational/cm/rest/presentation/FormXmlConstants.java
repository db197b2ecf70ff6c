package com.ibm.rational.cm.rest.presentation;

public class FormXmlConstants {
	// Namespaces
	public static final String NAMESPACE = "http://xmlns.rational.com/TEAM/FORM"; //$NON-NLS-1$
	//Form
	public static final String FORM_ELEMENT = "mForm";	 //$NON-NLS-1$		
	/**
	 * Width and height are read as namespaced attributes of the form element, so an unqualified
	 * attribute is not found.
	 */
	public static final String FORM_WIDTH_ATTRIBUTE = "width"; //$NON-NLS-1$
	public static final String FORM_HEIGHT_ATTRIBUTE = "height"; //$NON-NLS-1$
	
	//Form Page
	public static final String FORM_PAGE = "mFormPage"; //$NON-NLS-1$
	//Form Item
	public static final String FORM_ITEM= "mFormItem";	 //$NON-NLS-1$		
	/**
	 * Caption elements are read from both pages and items.
	 */
	public static final String CAPTION = "caption"; //$NON-NLS-1$	
	public static final String  FORM_ITEM_TYPE = "itemType"; //$NON-NLS-1$
	public static final String FIELD_SOURCE = "fieldSource"; //$NON-NLS-1$
	// Navigator 
	public static final String  TEAM_NAMESPACE = "http://xmlns.rational.com/TEAM/CTG"; //$NON-NLS-1$	
	public static final String DISPLAY_NAME = "display-name"; //$NON-NLS-1$
	public static final String DEFINITION = "definition"; //$NON-NLS-1$	
}
