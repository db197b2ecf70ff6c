/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.wvcm.stp.cq;

import javax.wvcm.Feedback;
import javax.wvcm.PropertyNameList.PropertyName;
import javax.wvcm.PropertyRequestItem;
import javax.wvcm.WvcmException;

/** A saved query, and the types that describe any query (filters, display fields, options). */
public interface CqQuery extends CqResource {

	/** The result columns. */
	PropertyName<DisplayField[]> DISPLAY_FIELDS = new PropertyName<DisplayField[]>(PropertyName.PROPERTY_NAMESPACE, "display-fields");
	/** The condition, or null. */
	PropertyName<Filter> FILTERING = new PropertyName<Filter>(PropertyName.PROPERTY_NAMESPACE, "filtering");
	/** The record type queried. */
	PropertyName<CqRecordType> PRIMARY_RECORD_TYPE = new PropertyName<CqRecordType>(PropertyName.PROPERTY_NAMESPACE, "primary-record-type");
	/** Whether the query's SQL was generated from its filter (false: the query was written as SQL). */
	PropertyName<Boolean> IS_SQL_GENERATED = new PropertyName<Boolean>(PropertyName.PROPERTY_NAMESPACE, "is-sql-generated");
	/** The kind of query. */
	PropertyName<QueryType> QUERY_TYPE = new PropertyName<QueryType>(PropertyName.PROPERTY_NAMESPACE, "query-type");

	/**
	 * The field path naming a record's unique key (display name) column; recognised by identity.
	 */
	CqFieldDefinition[] UNIQUE_KEY_FIELD_PATH = new CqFieldDefinition[0];

	/** Options that turn on row counting, so getRowCount() gives the total number of matches. */
	ListOptions COUNT_ROWS = new ListOptions() {
		@Override
		public DisplayField[] getValueConversionData() {
			return NO_CONVERSION;
		}

		@Override
		public Boolean getEnableRowCount() {
			return Boolean.TRUE;
		}

		@Override
		public PropertyRequestItem.PropertyRequest getQueryPropertyRequest() {
			return null;
		}

		@Override
		public Long getMaxMultiLineTextLength() {
			return null;
		}

		@Override
		public Long getRowNumberLimit() {
			return null;
		}
	};

	/** The kinds of saved queries. */
	enum QueryType {
		/** A list of records. */
		LIST,
		/** A chart. */
		CHART
	}

	/** A query condition: a leaf on one field path, or a node combining conditions. */
	interface Filter {

		/** Comparison and combination operators. */
		enum Operation {
			/** All operands hold. */
			CONJUNCTION,
			/** Any operand holds. */
			DISJUNCTION,
			/** Equal to the target. */
			IS_EQUAL,
			/** Not equal to the target. */
			IS_NOT_EQUAL,
			/** Less than the target. */
			IS_LESS_THAN,
			/** Less than or equal to the target. */
			IS_LESS_THAN_OR_EQUAL,
			/** Greater than the target. */
			IS_GREATER_THAN,
			/** Greater than or equal to the target. */
			IS_GREATER_THAN_OR_EQUAL,
			/** Equal to one of the targets. */
			IS_IN_SET,
			/** Empty. */
			IS_NULL,
			/** Not empty. */
			IS_NOT_NULL
		}

		/** @return the operator */
		Operation getOperation();
	}

	/** A condition on one field path. */
	interface FilterLeaf extends Filter {

		/** The kinds of targets. */
		enum TargetType {
			/** A constant value. */
			CONSTANT
		}

		/**
		 * @param type the kind of target
		 * @param value the target (a String)
		 */
		void addTarget(TargetType type, Object value);
	}

	/** A result column: a field path, optionally sorted. */
	interface DisplayField {

		/** The kinds of column values. */
		enum FieldType {
			/** One value (text, number, date or id) shown as a string. */
			STRING,
			/** A reference to records; a record may produce one row per referenced record. */
			REFERENCE
		}

		/** Sort directions. */
		enum SortType {
			/** Smallest first. */
			ASCENDING
		}

		/** @return the dotted field path, e.g. "Owner.login_name" */
		String getPathName();

		/** @param order the sort priority, 1 = primary; 0 = unsorted */
		void setSortOrder(int order);

		/** @param type the sort direction */
		void setSortType(SortType type);
	}

	/** Options of a query run. Implementations provide all five values. */
	interface ListOptions {

		/** No value conversion. */
		DisplayField[] NO_CONVERSION = new DisplayField[0];

		/** @return the columns whose values are converted, or NO_CONVERSION */
		DisplayField[] getValueConversionData();

		/** @return true to count all matching rows */
		Boolean getEnableRowCount();

		/** @return properties to read of each row's record, or null */
		PropertyRequestItem.PropertyRequest getQueryPropertyRequest();

		/** @return the length multi-line values are cut to, or null */
		Long getMaxMultiLineTextLength();

		/** @return the most rows to return, or null */
		Long getRowNumberLimit();
	}

	/**
	 * @return the result columns
	 * @throws WvcmException if the property is not available
	 */
	DisplayField[] getDisplayFields() throws WvcmException;

	/**
	 * @return the condition (a CqJniSubprovider.CqFilterNode), or null
	 * @throws WvcmException if the property is not available
	 */
	Filter getFiltering() throws WvcmException;

	/**
	 * @param filter the new condition, or null for none
	 */
	void setFiltering(Filter filter);

	/**
	 * @return whether the query's SQL was generated from its filter (false: written as SQL)
	 * @throws WvcmException if the property is not available
	 */
	boolean getIsSqlGenerated() throws WvcmException;

	/**
	 * @return the record type queried
	 * @throws WvcmException if the property is not available
	 */
	CqRecordType getPrimaryRecordType() throws WvcmException;

	/**
	 * @return the kind of query
	 * @throws WvcmException if the property is not available
	 */
	QueryType getQueryType() throws WvcmException;

	/**
	 * Runs the saved query.
	 * @param startIndex the first row, 1-based
	 * @param count the page size
	 * @param options row counting etc.
	 * @param feedback ignored, may be null
	 * @return one page of rows
	 * @throws WvcmException if the query fails
	 */
	CqResultSet doExecute(long startIndex, long count, ListOptions options, Feedback feedback) throws WvcmException;
}
