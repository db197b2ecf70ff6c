/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.stp.client.internal.cq;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.ibm.rational.stp.client.internal.cq.CmStore.Field;
import com.ibm.rational.wvcm.stp.cq.CqQuery;

/** A condition on one field path (null path: the record's unique key) with its target values. */
final class CqFilterLeaf implements CqQuery.FilterLeaf {

	/** The fields from the queried type to the compared field; null for the unique key. */
	final Field[] path;
	final Operation operation;
	final List<Object> targets = new ArrayList<Object>();

	CqFilterLeaf(Field[] path, Operation operation, Object[] targets) {
		this.path = path;
		this.operation = operation;
		if (targets != null)
			this.targets.addAll(Arrays.asList(targets));
	}

	@Override
	public Operation getOperation() {
		return operation;
	}

	@Override
	public void addTarget(TargetType type, Object value) {
		targets.add(value);
	}

	@Override
	public String toString() {
		return (path == null ? "<unique key>" : CqQueryEngine.key(path, path.length - 1)) + " " + operation + " "
				+ targets;
	}
}
