/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.wvcm.stp;

import javax.wvcm.Location;

/**
 * A CM location: a namespace (name-based form) or resource type (dbid-based form), segments,
 * and the repository "dbset/userdb". {@link #toString()} round-trips through StpProvider.stpLocation.
 */
public interface StpLocation extends Location {

	/** The kinds of name-based locations. */
	enum Namespace {
		/** A record type or a record. */
		RECORD,
		/** A schema repository. */
		DB_SET,
		/** A user database. */
		USER_DB,
		/** A query or query folder, by path. */
		QUERY,
		/** A field of a record type. */
		FIELD_DEFINITION,
		/** An action of a record type. */
		ACTION
	}

	/** @return true for the name-based form, false for the dbid-based form */
	boolean isUserFriendlySelectorScheme();

	/** @return the repository, "dbset" or "dbset/userdb" */
	String getRepo();

	/**
	 * @param count how many repository segments to return
	 * @return the first count segments of the repository ([0] is the db set)
	 */
	String[] getRepoSegments(int count);

	/**
	 * @param namespace the new namespace
	 * @return the same segments in another namespace (name-based form)
	 */
	StpLocation recomposeWithNamespace(Namespace namespace);

	/**
	 * @param resourceType a proxy type, e.g. "cq-rectype"
	 * @return the same segments as a dbid-based location of that resource type
	 */
	StpLocation recomposeWithResourceType(String resourceType);
}
