package com.ibm.rational.cm.rest.utils;

import com.ibm.icu.text.MessageFormat;
import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.query.QueryHelper;
import com.ibm.rational.cm.rest.query.ast.Node;
import com.ibm.rational.cm.rest.query.ast.OperatorKind;
import com.ibm.rational.cm.rest.query.ast.Query;
import com.ibm.rational.cm.rest.query.ast.Term;
import com.ibm.rational.cm.rest.response.NotAcceptableException;
import com.ibm.rational.cm.rest.response.RestException;
import com.ibm.rational.cm.rest.uri.URIUtils;
import com.ibm.rational.wvcm.stp.StpLocation;
import com.ibm.rational.wvcm.stp.cq.CqFieldDefinition;
import com.ibm.rational.wvcm.stp.cq.CqFieldValue;
import com.ibm.rational.wvcm.stp.cq.CqHitSet;
import com.ibm.rational.wvcm.stp.cq.CqProvider;
import com.ibm.rational.wvcm.stp.cq.CqQuery;
import com.ibm.rational.wvcm.stp.cq.CqRecord;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;
import com.ibm.rational.wvcm.stp.cq.CqResultSet;
import com.ibm.rational.wvcm.stp.cq.CqRowData;
import com.ibm.rational.wvcm.stp.cq.CqUserDb;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.wvcm.ResourceList;
import javax.wvcm.WvcmException;

public class QueryUtils {
	public static final String DOTTED_PATH_SEPERATOR_REG_EXP = "[\\./]";
	public static final String DOTTED_PATH_SEPERATOR = ".";
	public static final String DBID_FIELD = "dbid";
	public static final String APPEND_DBID_FIELD = DOTTED_PATH_SEPERATOR + DBID_FIELD;

	/**
	 * Run the query and populate the response.
	 *
	 * @param wsCall The ReST interface call.
	 * @throws RestException This is thrown for non-200 responses.
	 * @throws IOException
	 * @throws WvcmException
	 */
	public static void doRunQueryWithResponse(RestCall wsCall)
			throws RestException, WvcmException, IOException {
		String queryString 		= wsCall.getServletRequest().getParameter("oslc_cm.query");
		CqQuery.Filter filters	= null;
		// A missing or empty oslc_cm.query is a 400; this entry point has no unfiltered query.
		if (queryString == null || queryString.equals("") ) {
			throw new RestException(HttpServletResponse.SC_BAD_REQUEST);
		}
		
		
		QueryHelper queryHelper = new QueryHelper();
		Query query = queryHelper.parseInputQuery(wsCall, queryString);
		
		// Any term on oslc_cm:searchTerms turns the whole request into a full text search, and the
		// other terms are folded into the search string.
		if (query.getDistinctPropertyNames().contains("oslc_cm:searchTerms")) {
			doPerformFullTextSearch(wsCall, query);
			return;
		}
		
		CqRecordType	cqRecordType = getQueryRecordType(wsCall);
		StpLocation recTypeLocation = CmApiUtils.userFriendlyLocation(cqRecordType);
		
		filters = buildQueryNodes(wsCall, recTypeLocation, query);
		/*
		 * Wrap in ANDs if the query has top-level nodes to query
		 */
		if ( filters.getOperation() != CqQuery.Filter.Operation.CONJUNCTION &&
				filters.getOperation() != CqQuery.Filter.Operation.DISJUNCTION) {
			// A single leaf filter is wrapped in a one-element CONJUNCTION so the query always
			// gets a boolean node at the root.
			filters = wsCall.getProvider().buildFilterNode(CqQuery.Filter.Operation.CONJUNCTION , 
					new CqQuery.Filter[] {filters});
		}
		CqResultSet resultSet = doRunQuery(wsCall,filters);
		// The row count is cast to int for the paging links. links[1] is passed as the next link
		// and links[0] as the previous link.
		String[] links = PaginationUtils.getPreviousNextPageLinks(wsCall,(int)resultSet.getRowCount());
		wsCall.getResourceWriter().sendResponse(wsCall,queryString,resultSet,null,links[1],links[0]);
	}
	/**
	 * Run the query. This requires that the query have one record type defined.
	 * @param wsCall		The ReST interface call
	 * @param filters		The parsed query converted into API Filters
	 * @return
	 * @throws RestException 	This is thrown in various non-200 responses.
	 * @throws WvcmException	For general Wvcm problems
	 * @throws IOException		For communication problems.
	 */
	public static CqResultSet doRunQuery(RestCall wsCall,CqQuery.Filter filters) 
			throws RestException, WvcmException, IOException {
		CqRecordType	cqRecordType = getQueryRecordType(wsCall);
		return doRunQuery(wsCall,filters,cqRecordType);
	}
	/**
	 * Run the query. This requires that the query have one record type defined.
	 * @param wsCall		The ReST interface call
	 * @param filters		The parsed query converted into API Filters
	 * @param cqRecordType	This is the type to query.  It must exist.
	 * @return
	 * @throws RestException 	This is thrown in various non-200 responses.
	 * @throws WvcmException	For general Wvcm problems
	 */
	public static CqResultSet doRunQuery(RestCall wsCall,CqQuery.Filter filters,CqRecordType cqRecordType) 
			throws RestException, WvcmException {
		long pageSize 			= PaginationUtils.getPageSize(wsCall);
		long startIndex			= PaginationUtils.getStartIndex(wsCall);
		return doRunQuery(wsCall,filters,cqRecordType,startIndex,pageSize);
	}
	/**
	 * Run the query. This requires that the query have one record type defined.
	 * @param wsCall		The ReST interface call
	 * @param filters		The parsed query converted into API Filters
	 * @param cqRecordType	This is the type to query.  It must exist.
	 * @param startIndex	The starting number of record to return
	 * @param pageSize		Maximum number of records to send back.
	 * @return
	 * @throws RestException 	This is thrown in various non-200 responses, including a forbidden
	 * 							nested error during the query.
	 * @throws WvcmException	For general Wvcm problems
	 */
	public static CqResultSet doRunQuery(RestCall wsCall,CqQuery.Filter filters,CqRecordType cqRecordType,long startIndex,long pageSize) 
			throws RestException, WvcmException {
		CqResultSet resultSet;
		try{
			CqQuery.DisplayField[] displayFields = buildDisplayFields(wsCall,cqRecordType);

			// Rows are fetched from startIndex for at most pageSize rows; COUNT_ROWS makes
			// getRowCount() the total match count rather than the page size, which the range check
			// below and the paging links rely on.
			resultSet = cqRecordType.doQuery(displayFields,filters,startIndex,pageSize,CqQuery.COUNT_ROWS);

		} catch (WvcmException wvcmException ) {
			WvcmException e = wvcmException;
			WvcmException forbidden = e;
			// Walks only the first nested exception at each level. The first FORBIDDEN found
			// becomes a 400 carrying that message; if none is found, the original top-level
			// exception is rethrown unchanged.
			while ( e.getNestedExceptions() != null &&
					e.getNestedExceptions().length > 0 &&
					e.getNestedExceptions()[0] instanceof WvcmException ) {
				if ( ((WvcmException)e.getNestedExceptions()[0]).getReasonCode() == WvcmException.ReasonCode.FORBIDDEN ) {
					forbidden = (WvcmException)e.getNestedExceptions()[0];
					throw new RestException(HttpServletResponse.SC_BAD_REQUEST, forbidden.getMessage());
				}
				e = (WvcmException)e.getNestedExceptions()[0];
			}
			throw forbidden;
		}
		/*
		 * A start index past the row count is an error, except for the first page of an empty result.
		 */
		if ( resultSet.getRowCount() < startIndex && !(resultSet.getRowCount()==0 && startIndex==1)) {
			throw new RestException(HttpServletResponse.SC_BAD_REQUEST,
					MessageFormat.format( wsCall.clientMessages().getString("QueryStartIndexOutofRange") ,
							new String[]{String.valueOf(resultSet.getRowCount()) }));
		}
		return resultSet;
	}
	/**
	 * Build the list of fields to display.
	 * This is the DisplayField[] parameter of the query API.
	 * It does not specify the definitions of each.
	 * This specification in the HTTP method is the 'oslc_cm.properties' parameter.
	 * Each field has to be converted into a path of StpLocations.  Most are simple 1 segment.
	 * But to specific referenced record Ids, the paths can be more than one segment.
	 * @param wsCall			The ReST interface call
	 * @param cqRecordType		The record to get the fields for
	 * @return
	 * @throws WvcmException	Any general API problem
	 * @throws NotAcceptableException 	Force a 406 response, Not Acceptable, for any property in the 'oslc_cm.properties'
	 * 									parameter not part of the OSLC CM Core
	 * @throws RestException	This is thrown in various non-200 responses.
	 */
	public static CqQuery.DisplayField[] buildDisplayFields(RestCall wsCall,CqRecordType cqRecordType) 
			throws WvcmException, NotAcceptableException, RestException {
		String properties = wsCall.getServletRequest().getParameter("oslc_cm.properties");
		Map<String, Object> props = ResourceUtils.expandProperties(wsCall,cqRecordType, properties);
		QueryUtilsHelper helper = new QueryUtilsHelper();
		properties = helper.convertPropertyMapToDottedPath(wsCall,cqRecordType, null,props, true,false);
		StpLocation recTypeLocation = CmApiUtils.userFriendlyLocation(cqRecordType,true);
		
		String[] fields = null;

		if(properties == null || properties.equals(""))
			fields = new String[0];
		else{
			fields = properties.split(",");
		}
        
		return wsCall.getResourceWriter().buildDisplayFields(wsCall,wsCall.getUserDb().cqProvider(),
				recTypeLocation, fields);
	}
	/*
	 * Build the Filter info
	 */
	public static CqQuery.Filter buildQueryNodes(RestCall wsCall,StpLocation typeLocation,Query query) 
			throws RestException, WvcmException {
		List<CqQuery.Filter> 	filters		= new ArrayList<CqQuery.Filter>();
		CqProvider		provider;
		provider = wsCall.getUserDb().cqProvider();
		
		// Every node is cast to Term, so the query must be a flat list of terms. All terms are
		// ANDed together by the node built after the loop.
		for( Node node: query ) {
			Term term = (Term) node;
			CqFieldDefinition fieldPath[] 	= getFieldPath(wsCall,wsCall.getUserDb().cqProvider(),typeLocation,
					term.getPropertyName());
			// An "in" term keeps all of its values, each with one pair of surrounding quotes
			// removed, and becomes one set-membership leaf.
			if ( term.getOperatorKind() == OperatorKind.In ) {
				List<String> 	values	= term.getValues();
				List<String> 	inValues	= new ArrayList<String>();
				for ( String value: values) {
					/*
					 * Strip the quotes.
					 */
					if ( value.startsWith("\"") && value.endsWith("\"") ) {
						value = value.substring(1,value.length()-1);
					}
					inValues.add(value);
				}
				filters.add(provider.buildFilterLeaf(fieldPath, getOperator(term.getOperator()), 
					inValues.toArray( new Object[inValues.size()]) ) 
					);
				continue;
			}

			

			String value = term.getValue();
			/*
			 * Strip the quotes.
			 */
			if ( value.startsWith("\"") && value.endsWith("\"") ) {
				value = value.substring(1,value.length()-1);
			}

			// Only the quote-stripped value is compared, so both oslc_cm:NULL and "oslc_cm:NULL"
			// mean null. It is only valid with = or !=; any other operator is a 400.
			if ( value.equals("oslc_cm:NULL") ) {
				if ( term.getOperatorKind() == OperatorKind.Equal ) {
					filters.add(wsCall.getProvider().buildFilterLeaf(fieldPath,
							CqQuery.Filter.Operation.IS_NULL,
							new Object[0]));
				} else if ( term.getOperatorKind() == OperatorKind.NotEqual ) {
					filters.add(wsCall.getProvider().buildFilterLeaf(fieldPath,
							CqQuery.Filter.Operation.IS_NOT_NULL,
							new Object[0]));
				} else {
					throw new RestException(HttpServletResponse.SC_BAD_REQUEST);
				}
			} else {

				filters.add(wsCall.getUserDb().cqProvider().buildFilterLeaf(fieldPath, 
					getOperator(term.getOperator()), 
					new Object[] {value}) 
					);
			}
		}
		// Even a single term gives a CONJUNCTION node, so the wrapping step in the callers does
		// not change this result.
		return provider.buildFilterNode(CqQuery.Filter.Operation.CONJUNCTION, 
				filters.toArray( new CqQuery.Filter[filters.size()]));
	}
	/**
	 * Convert text operator to API operator.
	 * @param operator
	 * @return
	 */
	public static CqQuery.Filter.Operation getOperator(String operator) {
		if (operator.equals("=")) {
			return CqQuery.Filter.Operation.IS_EQUAL;
		} else if (operator.equals("!=")) {
			return CqQuery.Filter.Operation.IS_NOT_EQUAL;
		} else if (operator.equals("<")) {
			return CqQuery.Filter.Operation.IS_LESS_THAN;
		} else if (operator.equals("<=")) {
			return CqQuery.Filter.Operation.IS_LESS_THAN_OR_EQUAL;
		} else if (operator.equals(">")) {
			return CqQuery.Filter.Operation.IS_GREATER_THAN;
		} else if (operator.equals(">=")) {
			return CqQuery.Filter.Operation.IS_GREATER_THAN_OR_EQUAL;
		} else if (operator.equals("in")) {
			return CqQuery.Filter.Operation.IS_IN_SET;
		}
		// Unrecognised operator text gives null rather than an exception, and that null is passed
		// on to buildFilterLeaf.
		return null;
	}
	/**
	 * Turn a query field name, which is using dots and slashes to join fields, into
	 * an array of field definitions.
	 * @param wsCall		The ReST interface call
	 * @param provider		The API provider
	 * @param typeLoc		The location of type that owns the start of the field path
	 * @param fieldName		This is the field name, or dot seperated traversal, of field names
	 * @return
	 * @throws WvcmException
	 * @throws RestException
	 */
	public static CqFieldDefinition[] getFieldPath(RestCall wsCall,CqProvider provider,StpLocation typeLoc,String fieldName) throws WvcmException, RestException {
		// Dots and slashes both separate segments, so "a.b" and "a/b" resolve to the same path.
		// Each segment except the last must name a reference, attachment list or journal field.
		String[] fieldNames = fieldName.split(DOTTED_PATH_SEPERATOR_REG_EXP);
		// A single segment looks up the whole fieldName directly under typeLoc, with no
		// referenced-type lookup.
		if ( fieldNames.length == 1 ) {
			StpLocation fieldLoc = (StpLocation) typeLoc.child(fieldName);
			fieldLoc = fieldLoc.recomposeWithNamespace(StpLocation.Namespace.FIELD_DEFINITION);
			CqFieldDefinition fieldDef = provider.cqFieldDefinition(fieldLoc);
			return new CqFieldDefinition[] {fieldDef};
		}
		CqFieldDefinition[] fieldDefs = new CqFieldDefinition[fieldNames.length];
		for ( int i = 0; i < fieldNames.length; i++ ) {
			StpLocation fieldLoc = (StpLocation) typeLoc.child(fieldNames[i]);
			fieldLoc = fieldLoc.recomposeWithNamespace(StpLocation.Namespace.FIELD_DEFINITION);
			CqFieldDefinition fieldDef = provider.cqFieldDefinition(fieldLoc);
			fieldDefs[i] = fieldDef;
			// Before the next segment, typeLoc moves to the record type this segment refers to, so
			// each later segment resolves against the type reached so far.
			if ( i+1 < fieldNames.length ) {
				CqRecordType recordType = provider.cqRecordType(typeLoc);
				Map<String,String> typeInfo = wsCall.getCache().getReferencedRecordTypeMap(recordType);
				String recLocation = typeInfo.get(fieldNames[i]);
				/*
				 * The cache doesn't have this field, so may be an attachment or history
				 * TODO This is not efficient
				 */
				if ( recLocation == null ) {
					// Fallback when the reference cache has no entry: the type of segment i is
					// resolved on the record type reached so far. Attachment-list and journal fields
					// lead to the attachment and history record types.
					CqFieldValue.ValueType fieldType = getFieldType(wsCall,recordType,fieldNames,i,i+1);
					if ( fieldType == CqFieldValue.ValueType.ATTACHMENT_LIST ) {
						recLocation = CmApiUtils.getAttachmentRecordTypeLocation(provider,typeLoc.getRepo()).toString();
					} else if ( fieldType == CqFieldValue.ValueType.JOURNAL ) {
						recLocation = CmApiUtils.getHistoryRecordTypeLocation(provider,typeLoc.getRepo()).toString();
					} else {
						/*
						 * Invalid path! Path needs all parts to be references records.
						 */
						throw new RestException(HttpServletResponse.SC_BAD_REQUEST);
					}
				}
				typeLoc = provider.stpLocation(recLocation);
			}
		}
		return fieldDefs;
	}
	/**
	 * Get the field type for the field name traversal.
	 * @param wsCall		The ReST interface call
	 * @param recordType	Record type for where the field path starts
	 * @param fieldPath		The path of fields.
	 * @param start			Starting index to use
	 * @param stop			1 past ending index to use
	 * @return
	 * @throws WvcmException
	 * @throws RestException
	 */
	private static CqFieldValue.ValueType getFieldType(RestCall wsCall,CqRecordType recordType,String[] fieldPath,int start,int stop) 
			throws WvcmException, RestException {
		CqFieldValue.ValueType type = null;
		/*
		 * If this goes traversal through reference, then we need to know the
		 * field type at that point so we can continue on to the next level.
		 */
		for ( int i = start; i < stop; i++ ) {
			Map<String,Object> types	= wsCall.getCache().getFieldValueTypeMap(recordType);
			if ( types != null ) {
				Object obj	= types.get(fieldPath[i]);
				if ( obj instanceof CqFieldValue.ValueType ){
					type = (CqFieldValue.ValueType)obj;
					// A RESOURCE or RESOURCE_LIST field that is not the last path element recurses
					// into the referenced type. The extra i++ skips the element that the recursion
					// already consumed.
					if ( i < fieldPath.length-1 &&
							(type == CqFieldValue.ValueType.RESOURCE || type == CqFieldValue.ValueType.RESOURCE_LIST) ) {
						Map<String,String> refTypes	= wsCall.getCache().getReferencedRecordTypeMap(recordType);
						if ( refTypes != null ) {
							String refLoc	= refTypes.get(fieldPath[i]);
							CqRecordType refType = recordType.cqProvider().cqRecordType(
									recordType.cqProvider().stpLocation(refLoc));
							type = getFieldType(wsCall,refType,fieldPath,i+1,stop);
							i++;
						}
					}
				} else if ( obj != null ) {
					type = CqFieldValue.ValueType.MULTILINE_STRING;
				}
			}
		}
		return type;
	}
	/**
	 * Perform the full text search based on the input string.
	 * @param wsCall
	 * @param query
	 * @throws WvcmException
	 * @throws IOException
	 * @throws RestException
	 */
	private static void doPerformFullTextSearch(RestCall wsCall,Query query) 
			throws WvcmException, IOException, RestException {
		// Full text search cannot be sorted; a sort property gives a 400.
		if ( query.getSortProperty() != null ) {
			throw new RestException(HttpServletResponse.SC_BAD_REQUEST,
					MessageFormat.format( wsCall.clientMessages().getString("QueryUtils.noSortOnFTS") ,
							new String[]{"oslc_cm:searchTerms" }));
		}
		CqUserDb db = wsCall.getUserDb();
		String searchTerms = getFullTextSearchString(wsCall,query);
		CqUserDb.SearchFilter searchFilter = db.buildSearchFilter(searchTerms);
		long pageSize 			= PaginationUtils.getPageSize(wsCall);
		long startIndex			= PaginationUtils.getStartIndex(wsCall);
		/*
		 * Set the types, or give all.
		 */
		StpLocation[] searchTypes = getSearchTypes(wsCall);
		// With no rcm.type, no type is added to the search filter.
		if (searchTypes != null) {
			for (StpLocation typeLocation : searchTypes) {
				searchFilter.put(db.cqProvider().cqRecordType(typeLocation), true);
			}
		}

		// The paging array order is {pageSize, startIndex}, which is the reverse of the order used
		// by doQuery.
		CqHitSet cqHitSet = db.doFullTextSearch(searchFilter, new long[] {pageSize, startIndex});
		String[] links = PaginationUtils.getPreviousNextPageLinks(wsCall,(int)cqHitSet.totalHits());
		
		wsCall.getResourceWriter().sendResponse(wsCall,searchTerms,cqHitSet,links[1],links[0]);
	}
	private static String getFullTextSearchString(RestCall wsCall,Query query) 
			throws RestException {
		StringBuffer buffer	= new StringBuffer();
		Iterator<Node> iterator = query.iterator();
		while ( iterator.hasNext() ) {
			Term term = (Term) iterator.next();
			String value = term.getValue();
			/*
			 * Strip the quotes.
			 */
			if ( value.startsWith("\"") && value.endsWith("\"") ) {
				value = value.substring(1,value.length()-1);
			}
			// Terms other than oslc_cm:searchTerms become "name:value". All parts are joined with
			// " AND ". Example: searchTerms="x", owner="bob" gives "x AND owner:bob".
			if ( !term.getPropertyName().equals("oslc_cm:searchTerms") ) {
				buffer.append(term.getPropertyName()).append(":");
			}
			buffer.append(value);
			if ( iterator.hasNext() ) {
				buffer.append(" AND ");
			}
		}
		return buffer.toString();
	}
	
	/**
	 * Get the record type specified by the rcm.type parameter.
	 * This is required for a query and must resolve to a single type.
	 * @param wsCall		The ReST interface call.
	 * @return
	 * @throws WvcmException
	 * @throws RestException	This is thrown in various non-200 responses.
	 */
	private static CqRecordType getQueryRecordType(RestCall wsCall) throws WvcmException, RestException {
		String parm = wsCall.getServletRequest().getParameter("rcm.type");
		if ( parm == null ) {
			throw new RestException(HttpServletResponse.SC_BAD_REQUEST,
					MessageFormat.format( wsCall.clientMessages().getString("parameterNotSpecified") , 
							new String[]{"rcm.type" }));
		}
		StpLocation[] searchTypes = getSearchTypes(wsCall );
		/*
		 * Queries require only one type!
		 */
		if ( searchTypes.length > 1 ) {
			throw new RestException(HttpServletResponse.SC_BAD_REQUEST,
					MessageFormat.format( wsCall.clientMessages().getString("parameterNotSpecified") , 
							new String[]{"rcm.type" }));
		}
		return wsCall.getProvider().cqRecordType(searchTypes[0]);
	}
	/**
	 * Get all the types to search for full text search.
	 * @param wsCall		The ReST interface call.
	 * @return
	 * @throws WvcmException
	 */
	public static StpLocation[] getSearchTypes(RestCall wsCall ) 
			throws WvcmException {
		String parm = wsCall.getServletRequest().getParameter("rcm.type");
		if ( parm == null ) {
			// Null, not an empty array, means rcm.type was absent; getQueryRecordType checks for
			// this before it indexes the result.
			return null;
		}
		CqUserDb db = wsCall.getUserDb();
		int index = 0;
		String[] types = parm.split(",");

		StpLocation[] searchTypes	= new StpLocation[types.length];
		
		for (String next : types ) {
			searchTypes[index++] = CmApiUtils.recordTypeLocation(db,next);
			
		}
		return searchTypes;
	}
	/**
	 * Build up the proper API filter nodes to perform the query
	 */
	public static CqQuery.Filter buildQueryNodes(RestCall wsCall,Map<String,String> queryFilters,CqProvider provider,StpLocation typeLoc) throws WvcmException, RestException {
		// No filters gives null rather than an empty CONJUNCTION, so callers must handle null.
		if ( queryFilters.isEmpty() ) {
			return null;
		}
		int index = 0;
		CqQuery.Filter[] filters = new CqQuery.Filter[queryFilters.size()];
		// The order of leaves follows the map's iteration order. Each value is a single-element
		// set test, which acts as equality.
		for ( String filterField: queryFilters.keySet() ) {
			String filterValue = queryFilters.get(filterField);
			CqFieldDefinition fieldPath[] 	= getFieldPath(wsCall,provider,typeLoc,filterField);
			filters[index++] = provider.buildFilterLeaf(fieldPath, CqQuery.Filter.Operation.IS_IN_SET, 
					new Object[] {filterValue} ) ;
		}
		return provider.buildFilterNode(CqQuery.Filter.Operation.CONJUNCTION, filters);
	}
	/**
	 * @param wsCall						The ReST interface call.
	 * @param provider							The API provider
	 * @param recordTypeUserFriendlyLocation	This is the type to display the fields for
	 * @param fieldNames						These are the field names to display
	 * @throws RestException	This is thrown in various non-200 responses.
	 */
	public static CqQuery.DisplayField[] buildDisplayFields(RestCall wsCall, CqProvider provider,StpLocation recordTypeUserFriendlyLocation,String[] fieldNames) 
			throws WvcmException, RestException {
		return buildDisplayFields(wsCall, provider,recordTypeUserFriendlyLocation,fieldNames,null);
	}
	
	/**
	 * @param wsCall            The REST interface call
	 * @param provider                          The API provider
	 * @param recordTypeUserFriendlyLocation    The location of the record type to display the fields for
	 * @param fieldNames        These are the project specific field name
	 * @param sortField         The field to sort ascending on, or null for no sorting
	 * @throws RestException    This is thrown in various non-200 responses.
	 */
	public static CqQuery.DisplayField[] buildDisplayFields(RestCall wsCall, CqProvider provider,StpLocation recordTypeUserFriendlyLocation,String[] fieldNames,String sortField) 
			throws WvcmException, RestException {
		if ( fieldNames == null ) {
			fieldNames = new String[0];
		}
		// The unique key comes first and dbid second. findByDisplayName reads strings[0] as the
		// key, and queryOnField expects the requested field at index 1.
		List<CqQuery.DisplayField> displayFields	= new ArrayList<CqQuery.DisplayField>();
		/*
		 * First fields are the unique key field and the dbid
		 */
		displayFields.add(provider.buildDisplayField(CqQuery.UNIQUE_KEY_FIELD_PATH));
		displayFields.add(provider.buildDisplayField(QueryUtils.getFieldPath(wsCall,provider,recordTypeUserFriendlyLocation,DBID_FIELD)));

		for (String next : fieldNames ) {
			// Null or empty names, such as those from ",," in a comma list, are skipped.
			if ( next == null || next.equals("") ) {
				continue;
			}
			CqQuery.DisplayField field = provider.buildDisplayField(QueryUtils.getFieldPath(wsCall,provider,recordTypeUserFriendlyLocation,next));
			/*
			 * This assumes there can be only one field to sort on.
			 */
			if ( sortField != null && sortField.equals(next) ) {
				/*
				 * Hardcode this to be primary sort on Field of highest sorting order.
				 */
				field.setSortOrder(1);
				field.setSortType(CqQuery.DisplayField.SortType.ASCENDING);
				// Only the first matching field gets the sort, even if the name appears again.
				sortField = null; // no need to look for this anymore
			}

			displayFields.add(field);
		}
		return displayFields.toArray(new CqQuery.DisplayField[displayFields.size()]);
	}
	/**
	 * Return whether a record exists.
	 * @param wsCall  The REST interface call.
	 * @param record
	 * @return
	 * @throws WvcmException
	 * @throws RestException
	 */
	public static boolean exists(RestCall wsCall,CqRecord record) 
			throws WvcmException, RestException {
		return exists(wsCall,CmApiUtils.recordType(record),record);
	}
	
	/**
	 * Return whether a record exists.
	 * @param wsCall The REST interface call.
	 * @param recordType
	 * @param record
	 * @return
	 * @throws WvcmException
	 * @throws RestException
	 */
	public static boolean exists(RestCall wsCall,CqRecordType recordType,CqRecord record) 
			throws WvcmException, RestException {
		StpLocation userFriendlyLocation = wsCall.getCache().getStableLocationToUserFriendlyLocation(recordType,recordType.stpLocation());
		CqFieldDefinition[] dbid = getFieldPath(wsCall,wsCall.getProvider(),userFriendlyLocation,DBID_FIELD);
		CqQuery.FilterLeaf dbidFilter = wsCall.getProvider().buildFilterLeaf(dbid,CqQuery.Filter.Operation.IS_IN_SET,
				new Object[0]);
		// The record's dbid comes from the last segment of its location and is added as the only
		// constant of the set test.
		dbidFilter.addTarget(CqQuery.FilterLeaf.TargetType.CONSTANT, record.location().lastSegment());
		CqQuery.DisplayField dbidField = wsCall.getProvider().buildDisplayField(dbid);
		// A page of at most one row is enough, because COUNT_ROWS still reports how many rows
		// matched.
		CqResultSet results = recordType.doQuery(new CqQuery.DisplayField[] {dbidField},dbidFilter,1,1,CqQuery.COUNT_ROWS);
		if ( results.getRowCount() > 0) {
			return true;
		}
		return false;
	}
	public static Map<String,String> findByDisplayName( RestCall wsCall,CqRecordType type,List<String> displayNames) 
			throws WvcmException, RestException {
		Map<String,String> displayNameToStableLocationMap = new HashMap<String,String>();
		CqProvider provider = wsCall.getProvider();
		StpLocation recTypeLocation = CmApiUtils.userFriendlyLocation(type,true);
		ResourceList<CqFieldDefinition> keyFields = type.getKeyFields();
		CqFieldDefinition[] uniqueKey = keyFields.toArray(new CqFieldDefinition[keyFields.size()]);
		// The filter starts with no targets, and each display name is added as a constant. An
		// empty list leaves an empty set.
		CqQuery.FilterLeaf uniqueKeyFilter = provider.buildFilterLeaf( uniqueKey,CqQuery.Filter.Operation.IS_IN_SET,new Object[0]);
		for ( String displayName : displayNames) {
			uniqueKeyFilter.addTarget(CqQuery.FilterLeaf.TargetType.CONSTANT,displayName);
		}
		CqQuery.DisplayField uniqueDisplayField = provider.buildDisplayField(CqQuery.UNIQUE_KEY_FIELD_PATH);
		CqFieldDefinition[] dbid = QueryUtils.getFieldPath(wsCall,provider, recTypeLocation, DBID_FIELD);
		CqQuery.DisplayField dbidField = provider.buildDisplayField(dbid);
		
		/*
		 * All matches are fetched in a single page.
		 */
		CqResultSet rs = type.doQuery(new CqQuery.DisplayField[] {uniqueDisplayField,dbidField},
				uniqueKeyFilter,1,Long.MAX_VALUE,CqQuery.COUNT_ROWS);

		while ( rs.hasNext() ) {
			CqRowData rowData = (CqRowData) rs.next();
			String[] strings = rowData.getStrings();
			// Duplicate key strings keep the last row seen.
			displayNameToStableLocationMap.put(strings[0], URIUtils.getLink(wsCall, rowData.getRecord()));
		}
		
		return displayNameToStableLocationMap;
	}

	
	/**
	 * Run the query and populate the response.
	 * 
	 * @param wsCall
	 *            The ReST interface call.
	 * @throws RestException
	 *             This is thrown for non-200 responses.
	 * @throws IOException
	 * @throws WvcmException
	 */
	public static void doRunSpecialQuery(RestCall wsCall) throws Exception {
		String queryString = wsCall.getServletRequest().getParameter(
				"oslc_cm.query");
		CqQuery.Filter filters = null;
		Query query = null;
		// The search check runs before any record-type lookup, so a full text search does not need
		// rcm.type to name a single type.
		if (queryString != null && !queryString.equals("")) {
			QueryHelper queryHelper = new QueryHelper();
			query = queryHelper.parseInputQuery(wsCall, queryString);
			if (query.getDistinctPropertyNames().contains(
					"oslc_cm:searchTerms")) {
				doPerformFullTextSearch(wsCall, query);
				return;
			}
		}

		if (queryString != null && !queryString.equals("")) {
			QueryUtilsHelper helper = new QueryUtilsHelper();
			CqRecordType cqRecordType = getQueryRecordType(wsCall);
			StpLocation recTypeLocation = CmApiUtils.userFriendlyLocation(cqRecordType);
			Map<String, Object> propertyMap = ResourceUtils.expandPropertiesForQuery(
					wsCall, cqRecordType, wsCall.getServletRequest()
					.getParameter("oslc_cm.properties"));

			filters = buildQueryNodes(wsCall, recTypeLocation, query);
			/*
			 * Wrap in ANDs if the query has top-level nodes to query
			 */
			if (filters.getOperation() != CqQuery.Filter.Operation.CONJUNCTION
					&& filters.getOperation() != CqQuery.Filter.Operation.DISJUNCTION) {
				filters = wsCall
						.getProvider()
						.buildFilterNode(CqQuery.Filter.Operation.CONJUNCTION,
								new CqQuery.Filter[] { filters });
			}
			// Query is never null inside this branch, so the sort-aware overload is the one always
			// used.
			if(query != null){
				helper.queryAndRespond(wsCall, queryString, propertyMap,filters, recTypeLocation,cqRecordType,query.getSortProperty());
			}else{
				helper.queryAndRespond(wsCall, queryString, propertyMap,filters, recTypeLocation,cqRecordType);
			}
			return;
		}
		// Reached only when oslc_cm.query is missing or empty.
		throw new RestException(HttpServletResponse.SC_BAD_REQUEST);
	}
	/**
	 * Perform a query on a record for the sole purpose of getting the value of
	 * one field.
	 *
	 * @param wsCall	 The ReST interface call.
	 * @param record
	 * @param recordTypeDbid This is the type id
	 * @param fieldName
	 * @return The data as a string, or null if non found.
	 * @throws WvcmException
	 * @throws RestException
	 */
	public static String queryOnField(RestCall wsCall,CqRecord record,
			long recordTypeDbid, String fieldName) throws WvcmException,
			RestException {
		StpLocation loc = CmApiUtils.recordTypeLocation(wsCall.getUserDb(),
				recordTypeDbid);
		CqRecordType type = CmApiUtils.recordType(record);
		// The type location is converted to the user-friendly form because getFieldPath looks
		// fields up as children of that location.
		loc = wsCall.getCache().getStableLocationToUserFriendlyLocation(
				type, loc);
		CqProvider provider = wsCall.getProvider();
		CqFieldDefinition[] dbid = getFieldPath(wsCall,provider, loc,
				DBID_FIELD);
		CqFieldDefinition[] field = getFieldPath(wsCall,provider, loc, fieldName);
		CqQuery.FilterLeaf dbidFilter = provider.buildFilterLeaf(dbid,
				CqQuery.Filter.Operation.IS_IN_SET, new Object[] { record.location()
						.lastSegment() });
		CqQuery.DisplayField dbidField = provider.buildDisplayField(dbid);
		CqQuery.DisplayField newField = provider.buildDisplayField(field);
		CqResultSet rs = type.doQuery(new CqQuery.DisplayField[] { dbidField,
				newField }, dbidFilter, 1, Long.MAX_VALUE, CqQuery.COUNT_ROWS);
		if (rs.hasNext()) {
			String values[] = ((CqRowData) rs.next()).getStrings();
			// A row holds dbid then the field; any other shape returns null.
			if (values.length == 2) {
				return values[1];
			}
		}
		return null;
	}
}
