/*
 * Pairs a label taken from a form item's caption with the chain of field definitions that locates
 * the field's value. FormXmlParser builds one for each displayable item on a tab.
 */
package com.ibm.rational.cm.rest.presentation;

import com.ibm.rational.wvcm.stp.cq.CqFieldDefinition;

public class FormField {
	
	private String fFormLabel = null;
	private CqFieldDefinition[] fFieldPath = null;
	
	/**
	 * Wraps the single definition in a one-element path, so this constructor always leaves an
	 * array in place.
	 */
	public FormField(String formLabel, CqFieldDefinition fieldPath) {
		fFormLabel = formLabel;
		setFieldPath(fieldPath);
	}
	
	/**
	 * Constructor for a field that has a path of CqFieldDefinitions
	 */
	public FormField(String formLabel, CqFieldDefinition[] fieldPath) {
		fFormLabel = formLabel;
		// Keeps the caller's array itself rather than a copy.
		fFieldPath = fieldPath;
	}

	public String getFormLabel() {
		return fFormLabel;
	}

	public void setFormLabel(String formLabel) {
		this.fFormLabel = formLabel;
	}

	public CqFieldDefinition[] getFieldPath() {		
		return fFieldPath;
	}

	public void setFieldPath(final CqFieldDefinition[] fieldPath) {
		this.fFieldPath = fieldPath;
	}

	/**
	 * Replaces any existing path with a new one-element array holding fieldDefinition.
	 */
	public void setFieldPath(CqFieldDefinition fieldDefinition) {
		fFieldPath = new CqFieldDefinition[1];
		fFieldPath[0] = fieldDefinition;		
	}

}
