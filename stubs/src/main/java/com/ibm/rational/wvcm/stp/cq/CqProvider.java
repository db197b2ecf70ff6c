/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.wvcm.stp.cq;

import javax.wvcm.Feedback;
import javax.wvcm.ResourceList;
import javax.wvcm.WvcmException;

import com.ibm.rational.wvcm.stp.StpLocation;
import com.ibm.rational.wvcm.stp.StpProvider;

/** The CM sub-provider: proxy factories, query builders and delivery modes. */
public interface CqProvider extends StpProvider {

	/** When changes to records are committed. */
	enum DeliveryMode {
		/** Keep the changes held until doDeliver. */
		HOLD,
		/** Commit as part of the operation. */
		AUTO,
		/** Commit everything held, including the operation. */
		DELIVER_ALL
	}

	/** Keep the changes held until doDeliver. */
	DeliveryMode HOLD = DeliveryMode.HOLD;
	/** Commit as part of the operation. */
	DeliveryMode AUTO = DeliveryMode.AUTO;
	/** Commit everything held, including the operation. */
	DeliveryMode DELIVER_ALL = DeliveryMode.DELIVER_ALL;

	/**
	 * @param location a record location (or a record type location + "new")
	 * @return a proxy for it
	 */
	CqRecord cqRecord(StpLocation location);

	/**
	 * @param location a record type location
	 * @return a proxy for it
	 */
	CqRecordType cqRecordType(StpLocation location);

	/**
	 * @param location a user database location
	 * @return a proxy for it
	 */
	CqUserDb cqUserDb(StpLocation location);

	/**
	 * @param location a schema repository location
	 * @return a proxy for it
	 */
	CqDbSet cqDbSet(StpLocation location);

	/**
	 * @param location an action location
	 * @return a proxy for it
	 */
	CqAction cqAction(StpLocation location);

	/**
	 * @param location an attachment location
	 * @return a proxy for it
	 */
	CqAttachment cqAttachment(StpLocation location);

	/**
	 * @param location a field location
	 * @return a proxy for it
	 */
	CqFieldDefinition cqFieldDefinition(StpLocation location);

	/**
	 * @param location a query location
	 * @return a proxy for it
	 */
	CqQuery cqQuery(StpLocation location);

	/**
	 * @param location a query folder location
	 * @return a proxy for it
	 */
	CqQueryFolder cqQueryFolder(StpLocation location);

	/**
	 * @param fieldPath the fields from the queried type to the column's field, or
	 *            CqQuery.UNIQUE_KEY_FIELD_PATH for the record's unique key
	 * @return a result column
	 * @throws WvcmException if the path is not valid
	 */
	CqQuery.DisplayField buildDisplayField(CqFieldDefinition[] fieldPath) throws WvcmException;

	/**
	 * @param fieldPath the fields from the queried type to the compared field
	 * @param operation the comparison
	 * @param targets the values compared with (more may be added with addTarget)
	 * @return a condition on the path
	 * @throws WvcmException if the path or operator is not valid
	 */
	CqQuery.FilterLeaf buildFilterLeaf(CqFieldDefinition[] fieldPath, CqQuery.Filter.Operation operation, Object[] targets) throws WvcmException;

	/**
	 * @param operation CONJUNCTION or DISJUNCTION
	 * @param operands the combined conditions
	 * @return a node combining them (a CqJniSubprovider.CqFilterNode)
	 * @throws WvcmException if the operator is not valid
	 */
	CqQuery.Filter buildFilterNode(CqQuery.Filter.Operation operation, CqQuery.Filter[] operands) throws WvcmException;

	/**
	 * Lists the schema repositories known to the server; needs no login.
	 * @param feedback the properties to read of each, or null
	 * @return the schema repositories
	 * @throws WvcmException if they cannot be listed
	 */
	ResourceList<CqDbSet> doGetDbSetList(Feedback feedback) throws WvcmException;
}
