/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.stp.client.internal.cq;

import com.ibm.rational.stp.client.internal.cq.CmStore.Field;
import com.ibm.rational.wvcm.stp.cq.CqQuery;

/** A result column: a field path from the queried type (null for the unique key), optionally sorted (ascending). */
final class CqDisplayField implements CqQuery.DisplayField {

	/** The fields from the queried type to the column's field; null for the record's unique key. */
	final Field[] path;
	int sortOrder;

	CqDisplayField(Field[] path) {
		this.path = path;
	}

	/** @return the dotted field names, "" for the unique key */
	@Override
	public String getPathName() {
		return path == null ? "" : CqQueryEngine.key(path, path.length - 1);
	}

	@Override
	public void setSortOrder(int order) {
		this.sortOrder = order;
	}

	/** Rows are sorted ascending, the only sort type: nothing to record. */
	@Override
	public void setSortType(SortType type) {
	}

	@Override
	public String toString() {
		return getPathName();
	}
}
