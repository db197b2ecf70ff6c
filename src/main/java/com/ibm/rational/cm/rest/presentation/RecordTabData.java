/*
 * Carries one form tab's position, name and labelled fields, as filled in by
 * FormXmlParser.getTabData. The index and the tab count drive hasPrevious and hasNext for moving
 * between tabs.
 */
package com.ibm.rational.cm.rest.presentation;

import java.util.Collection;

public class RecordTabData {
	private int fIndex;
	private String fTabName;
	private Collection<FormField>  fFormFields;
	private int fTabCount;
	
	public int getIndex() {
		return fIndex;
	}
	
	public void setIndex(int index) {
		this.fIndex = index;
	}

	public String getTabName() {		
		return fTabName;
	}

	public void setTabName(String tabName) {
		this.fTabName = tabName;
	}
	
	public boolean hasPrevious() {
		if (fIndex > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * True only when a later tab exists. With 3 tabs and index 2, 2 < 2 is false.
	 */
	public boolean hasNext() {
		if (fIndex < fTabCount -1) {
			return true;
		}
		return false;
	}

	public Collection<FormField> getFormFields() {
		return fFormFields;
	}

	public void setFormFields(Collection<FormField> formFields) {
		this.fFormFields = formFields;
	}

	public int getTabCount() {
		return fTabCount;
	}

	public void setTabCount(int tabCount) {
		this.fTabCount = tabCount;
	}
}
