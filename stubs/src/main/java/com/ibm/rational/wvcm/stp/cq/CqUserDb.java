/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.wvcm.stp.cq;

import javax.wvcm.Feedback;
import javax.wvcm.PropertyNameList.PropertyName;
import javax.wvcm.ResourceList;
import javax.wvcm.WvcmException;

import com.ibm.rational.wvcm.stp.StpLocation;

/** A user database: the records, record types and queries of one schema. */
public interface CqUserDb extends CqResource {

	/** The schema revision; caches are rebuilt when it changes. */
	PropertyName<Long> SCHEMA_REV = new PropertyName<Long>(PropertyName.PROPERTY_NAMESPACE, "schema-rev");
	/** The schema repository holding the database. */
	PropertyName<CqDbSet> DB_SET = new PropertyName<CqDbSet>(PropertyName.PROPERTY_NAMESPACE, "db-set");
	/** The record type offered by default, or null. */
	PropertyName<CqRecordType> DEFAULT_RECORD_TYPE = new PropertyName<CqRecordType>(PropertyName.PROPERTY_NAMESPACE, "default-record-type");
	/** Whether full-text search is available. */
	PropertyName<Boolean> IS_FULL_TEXT_SEARCH_ENABLED = new PropertyName<Boolean>(PropertyName.PROPERTY_NAMESPACE, "is-full-text-search-enabled");
	/** All record types. */
	PropertyName<ResourceList<CqRecordType>> RECORD_TYPE_SET = new PropertyName<ResourceList<CqRecordType>>(PropertyName.PROPERTY_NAMESPACE, "record-type-set");
	/** The root folder of public queries. */
	PropertyName<CqQueryFolder> PUBLIC_FOLDER = new PropertyName<CqQueryFolder>(PropertyName.PROPERTY_NAMESPACE, "public-folder");
	/** The root folder of the user's own queries. */
	PropertyName<CqQueryFolder> PERSONAL_FOLDER = new PropertyName<CqQueryFolder>(PropertyName.PROPERTY_NAMESPACE, "personal-folder");
	/** The replica this server works on. */
	PropertyName<CqReplica> LOCAL_REPLICA = new PropertyName<CqReplica>(PropertyName.PROPERTY_NAMESPACE, "local-replica");
	/** The database's name. */
	PropertyName<String> DATABASE_NAME = new PropertyName<String>(PropertyName.PROPERTY_NAMESPACE, "database-name");

	/** How doFindRecord matches an id. */
	enum FindMode {
		/** Any record whose display name (id) matches, whatever its type. */
		FIND_ANY_RECORD
	}

	/** Restricts a full-text search to record types. */
	interface SearchFilter {

		/**
		 * @param recordType a record type
		 * @param include whether to search records of that type
		 */
		void put(CqRecordType recordType, boolean include);
	}

	/**
	 * @return the schema revision
	 * @throws WvcmException if the property is not available
	 */
	long getSchemaRev() throws WvcmException;

	/**
	 * @return the default record type, or null
	 * @throws WvcmException if the property is not available
	 */
	CqRecordType getDefaultRecordType() throws WvcmException;

	/**
	 * @return whether full-text search is available
	 * @throws WvcmException if the property is not available
	 */
	boolean getIsFullTextSearchEnabled() throws WvcmException;

	/**
	 * @return all record types
	 * @throws WvcmException if the property is not available
	 */
	ResourceList<CqRecordType> getRecordTypeSet() throws WvcmException;

	/**
	 * @return the root folder of public queries
	 * @throws WvcmException if the property is not available
	 */
	CqQueryFolder getPublicFolder() throws WvcmException;

	/**
	 * @return the root folder of the user's own queries
	 * @throws WvcmException if the property is not available
	 */
	CqQueryFolder getPersonalFolder() throws WvcmException;

	/**
	 * @return the replica this server works on
	 * @throws WvcmException if the property is not available
	 */
	CqReplica getLocalReplica() throws WvcmException;

	/**
	 * Sets a session variable of the database session.
	 * @param name the variable
	 * @param value its value
	 */
	void setNamedValue(String name, String value);

	/**
	 * @param terms full-text terms, e.g. "crash AND owner:bob"
	 * @return a filter searching all record types until restricted with put
	 * @throws WvcmException if the terms cannot be parsed
	 */
	SearchFilter buildSearchFilter(String terms) throws WvcmException;

	/**
	 * @param filter the search
	 * @param paging {pageSize, startIndex (1-based)}
	 * @return one page of hits, best first, with the total number of hits
	 * @throws WvcmException if the search fails
	 */
	CqHitSet doFullTextSearch(SearchFilter filter, long[] paging) throws WvcmException;

	/**
	 * @param id the record's display name (id)
	 * @param mode how to match
	 * @param feedback properties to read, or null
	 * @param recordTypes the record types to look in, or null for all
	 * @return the record, or null when none matches
	 * @throws WvcmException if the lookup fails
	 */
	CqRecord doFindRecord(String id, FindMode mode, Feedback feedback, StpLocation[] recordTypes) throws WvcmException;
}
