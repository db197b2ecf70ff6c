/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.stp.client.internal.cq;

import java.util.ArrayList;
import java.util.List;

import com.ibm.rational.stp.client.internal.cq.CmStore.Action;
import com.ibm.rational.stp.client.internal.cq.CmStore.Record;

/**
 * A record a provider is editing: the action it runs and a working copy that its record proxies
 * read instead of the committed record until the change is delivered or reverted. Kept in
 * {@link CqWsOnlyProvider#held}; creating, writing and delivering are issue 4's job.
 */
final class HeldRecord {

	/** The committed record, or null for a record being created. */
	final Record original;
	/** The working copy. */
	final Record working;
	/** The action being run. */
	final Action action;
	/** The fields that failed validation at the last deliver (CqFieldValueImpl), empty before. */
	final List<CqFieldValueImpl<?>> invalidFields = new ArrayList<CqFieldValueImpl<?>>();

	HeldRecord(Record original, Record working, Action action) {
		this.original = original;
		this.working = working;
		this.action = action;
	}
}
