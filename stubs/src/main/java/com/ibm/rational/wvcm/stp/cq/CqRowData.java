/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.wvcm.stp.cq;

/** One row of query results. */
public interface CqRowData {

	/** @return the display string of each column */
	String[] getStrings();

	/** @return the typed value of each column (Date for DATE_TIME) */
	Object[] getValues();

	/** @return the row's record */
	CqRecord getRecord();
}
