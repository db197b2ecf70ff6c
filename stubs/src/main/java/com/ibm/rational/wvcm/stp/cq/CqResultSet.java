/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.wvcm.stp.cq;

/** One page of query results; iterate it, or call hasNext/next directly. */
public interface CqResultSet extends Iterable<CqRowData> {

	/** @return the total number of matching rows, not only those of this page */
	long getRowCount();

	/** @return one label per column: the column's dotted field path */
	String[] getColumnLabels();

	/** @return one type per column */
	CqQuery.DisplayField.FieldType[] getColumnTypes();

	/** @return true while rows remain */
	boolean hasNext();

	/** @return the next row */
	CqRowData next();
}
