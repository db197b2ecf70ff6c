package com.ibm.rational.cm.rest.utils;

import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.response.RestException;
import com.ibm.rational.cm.rest.uri.URIUtils;
import com.ibm.rational.wvcm.stp.StpException;
import com.ibm.rational.wvcm.stp.StpLocation;
import com.ibm.rational.wvcm.stp.cq.CqFieldDefinition;
import com.ibm.rational.wvcm.stp.cq.CqFieldValue;
import com.ibm.rational.wvcm.stp.cq.CqFieldValue.ValueType;
import com.ibm.rational.wvcm.stp.cq.CqQuery;
import com.ibm.rational.wvcm.stp.cq.CqQuery.DisplayField;
import com.ibm.rational.wvcm.stp.cq.CqQuery.Filter;
import com.ibm.rational.wvcm.stp.cq.CqRecord;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;
import com.ibm.rational.wvcm.stp.cq.CqResultSet;
import com.ibm.rational.wvcm.stp.cq.CqRowData;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.wvcm.WvcmException;
import javax.wvcm.WvcmException.ReasonCode;

/**
 * Utilities for working with CQ queries.
 * 
 * 
 */
public class QueryUtilsHelper 
{
    /**
     * Used in the query makeup process to recurse down a path to find the appropriate field
     * For example, in the oslc_cm property list there may be multiple levels of property nesting.<br>
     * This instance object will continuously update and cache the found record types so that in later nested
     * calls the CqRecordType doesn't have to be found again when inspecting the next property level down.<br>
     * Note: This object shouldn't be "reset" after use because we may be able to use some of the cached object
     * later on. Use sparingly. <br>Key - Field path <br> Value - CqRecordType
     */
    Map<String, CqRecordType> fieldToRecordType = new HashMap<String, CqRecordType>();
    
    Map<String, QueryRowData> recordTypeData = new HashMap<String, QueryRowData>();
    
    List<String> fieldsIgnoredDueToType = new ArrayList<String>();
    
    Map<CqRecordType, String> recordTypeStableLocationDBID = new HashMap<CqRecordType, String>();
    
    int totalResults = 0;
    
    public QueryUtilsHelper()
    {
    }

    public static final String APPEND_OSLC_RCM_SPECIAL_INLINE_PROPERTY = ".OSLC_RCM_SPECIAL_INLINE_PROPERTY";
	public static final String OSLC_RCM_SPECIAL_INLINE_PROPERTY = "OSLC_RCM_SPECIAL_INLINE_PROPERTY";
    
        /**
         * Query the specified record using its user-friendly location value as search value for the dbid
         *   and send the response.
         * @param restCall the REST call we are processing
         * @param requestedRecordType the record type the query will be performed against
         * @param recordLocations the record looking for
         * @throws IOException 
         */
        public void queryAndRespond(
                RestCall        restCall,
                CqRecordType	requestedRecordType,
                CqRecord        recordLocations)
            throws
                StpException,
                WvcmException, RestException, IOException {

            Map<String, QueryRow> collatedResults = query(restCall, requestedRecordType, recordLocations);        
            if (!collatedResults.isEmpty()) {
                // A single-record request answers with the first collated row only.
                restCall.getResourceWriter().sendResponse(restCall, collatedResults.values().iterator().next());
            } else {
                // Did the record exist but have some property forbidden by ACLs?  If so, return a 401; else return a 404.
                if (QueryUtils.exists(restCall, requestedRecordType, recordLocations)) {
                    throw new RestException(
                        HttpServletResponse.SC_UNAUTHORIZED,
                        restCall.clientMessages().getString("QueryUtilsHelper.unauthorized"));
                }
                else {
                    restCall.setStatus(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }
            }
        }   
        
        public void queryAndRespond(
                RestCall        restCall,
                CqRecordType    requestedRecordType,
                List<CqRecord>  recordsLocations,
                String          responseTitle)
                throws
                StpException,
                WvcmException, RestException, IOException {
            Map<String, QueryRow> collatedResults =  query(restCall, requestedRecordType, recordsLocations);
            if (!collatedResults.isEmpty()) {
                // -1 is passed as the total count, and there are no paging links for a fixed list
                // of records.
                restCall.getResourceWriter().sendResponse(restCall, responseTitle, -1L, collatedResults, null, null);
            } else {
                restCall.setStatus(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
        }
        
        public Map<String, QueryRow> query(
                RestCall        restCall,
                CqRecordType    requestedRecordType,
                CqRecord        recordLocations)
                throws
                WvcmException, RestException {
            return query(restCall, requestedRecordType, Collections.singletonList(recordLocations));
        }
        
        public Map<String, QueryRow> query(
                RestCall        restCall,
                CqRecordType    requestedRecordType,
                List<CqRecord>  recordsLocations)
            throws
                WvcmException, RestException
        {            
            String inclusionProperties =
                    restCall.getServletRequest().getParameter("oslc_cm.properties");
            
            //If no properties are given, request all properties
            if (inclusionProperties == null || inclusionProperties.length() == 0) {
            	// "*" asks expandProperties for every property of the record type.
            	inclusionProperties = "*";
            }
            return query(restCall, requestedRecordType, recordsLocations, inclusionProperties,
            		null, 1 /*start index*/, Long.MAX_VALUE, true /* set ETag*/);
        }
        
    public Map<String, QueryRow> query(
            RestCall restCall,
            CqRecordType requestedRecordType,
            List<CqRecord> recordsLocations,
            String inclusionProperties,
            String sortBy,
        	long startIndex, long pageSize,
            boolean setETag)
        throws
            WvcmException, RestException
    {   
        try {
            StpLocation userFriendlyLoc =
                    restCall.getCache().getStableLocationToUserFriendlyLocation(
                            requestedRecordType,
                            requestedRecordType.stpLocation());
            
            // The record type is re-resolved from its user-friendly location so that field paths
            // and display fields use those names.
            requestedRecordType =
                    restCall.getProvider().cqRecordType(userFriendlyLoc);            

            Map<String, Object> propertyMap =
                    ResourceUtils.expandProperties(
                            restCall,
                            requestedRecordType,
                            inclusionProperties);

            CqFieldDefinition[] fields =
                    QueryUtils.getFieldPath(
                            restCall,
                            restCall.getProvider(),
                            userFriendlyLoc,
                            "dbid");
            
            CqQuery.FilterLeaf uniqueKeysFilter =
                    restCall.getProvider().buildFilterLeaf(
                        fields,
                        CqQuery.Filter.Operation.IS_IN_SET,
                        new Object[0]);
            
            for (CqRecord record : recordsLocations) {
                uniqueKeysFilter.addTarget(
                    CqQuery.FilterLeaf.TargetType.CONSTANT, record.location().lastSegment());
            }
            
            //flatten the property map, adding the extra dbid fields the query needs
            inclusionProperties = convertPropertyMapToDottedPath(restCall, requestedRecordType, null, propertyMap, false, true);
             
            // The version column is added only for the query, not to requestedProperties, so it is
            // used for the ETag but never written into the row data.
            if (setETag)
            	inclusionProperties = inclusionProperties + ",version";  //include the etag
             
            //note that we don't want the manually added inclusion fields we just did for the record type call (extra .dbid fields) 
            //we need to limit the filter section of the property to straight properties for inclusion filters
            String requestedProperties = convertPropertyMapToDottedPath(restCall, requestedRecordType, null, propertyMap, true, false);
            
            List<String> requestedPropertiesList = 
            		Arrays.asList(requestedProperties.split(","));
            
            CqQuery.DisplayField[] displayFields =
                    QueryUtils.buildDisplayFields(
                            restCall,
                            restCall.getProvider(),
                            userFriendlyLoc,
                            inclusionProperties.split(","),
                            sortBy);
            CqResultSet results =
                    requestedRecordType.doQuery(
                            displayFields,
                            uniqueKeysFilter,
                            startIndex,
                            pageSize,
                            CqQuery.COUNT_ROWS);
            
            // Row count of the last query; instances are reused across calls, so getTotalResults
            // reflects only the most recent query.
            totalResults = (int)results.getRowCount();
            
            Map<String, QueryRow> foundRecords = new HashMap<String, QueryRow>();  //Direct Key - Unique Key 
            String[] labels = results.getColumnLabels();

            Map<String, Object> typeMap = new HashMap<String, Object>();
            for (int i = 0; i < labels.length; ++i) {
                // Field types are resolved once per column label, not per row; both "." and "/"
                // count as path separators.
                typeMap.put(labels[i], getFieldType(restCall, requestedRecordType, labels[i].split("[\\./]"), 0));
            }

            String etag = null;
            for (CqRowData rowData : results) {
                String[] strings =
                        rowData.getStrings();
                
                // The first column is assumed to be the record's unique key; several result rows
                // can share it when list fields expand the join, so rows are merged per key.
                String uniqueKey = strings[0];
                
                QueryRow data = foundRecords.get(uniqueKey);
                if (data == null) {
                    data = new QueryRow();
                    //The ResourceType is always the requestedRecordType
                    data.setResourceTypeInfo(
                    		createRecordTypeInformation(restCall, requestedRecordType, "dbid", null));
                    data.setTitle(uniqueKey);
                    foundRecords.put(uniqueKey, data);
                }
                
                Map<String, String> result = convertResultToMap(labels, strings);

                // The ETag is taken from the first row only.
                if (etag == null && setETag) 
                	etag = result.get("version");
                
                // Fields skipped as list types are not in the column list; they come from
                // fieldsIgnoredDueToType, which this instance fills while flattening.
                populateRecord(restCall, requestedPropertiesList, requestedRecordType, typeMap, data, result);
            }
            
            if (etag != null)
            	restCall.setETag(etag);
            
            return foundRecords;
        }  catch (WvcmException e) {
            //A FORBIDDEN exception nested at the front of the chain is reported as a bad request
        	 WvcmException finalE = e;
        	 // Walks only the first nested exception at each level; the first FORBIDDEN found
        	 // becomes a 400 with its message. If none is found the original top-level exception
        	 // is rethrown, since finalE is only reassigned just before throwing.
        	 while(e.getNestedExceptions() != null && e.getNestedExceptions().length > 0 && 
        	        	          e.getNestedExceptions()[0] instanceof WvcmException) {	
        	        		if (((WvcmException)e.getNestedExceptions()[0]).getReasonCode() == ReasonCode.FORBIDDEN) {
        				         finalE = (WvcmException)e.getNestedExceptions()[0];
        				         throw new RestException(HttpServletResponse.SC_BAD_REQUEST, finalE.getMessage());
        	        	} else {
        	        		e = (WvcmException)e.getNestedExceptions()[0];
        	        	}        	        	        	
        	 }        	
        	throw finalE;    	        	
        } 
    }
    
	public void queryAndRespond(
            RestCall restCall, 
            String title, 
            Map<String, Object> properties,
            Filter filter,
            StpLocation userFriendlyLoc,
            CqRecordType cqRecordType)
            throws WvcmException, RestException, IOException {		
		queryAndRespond(restCall, title, properties, filter, userFriendlyLoc, cqRecordType, null);
	}

	       /**
	 * Query with the specified filter and send the matching records with the requested properties as the response.
	 * 
	 * @param restCall
	 * @param title
	 *            the resource title in the response
	 * @param properties
	 *            the requested properties of each record
	 * @param filter
	 *            the filter selecting the records
	 * @param userFriendlyRecTypeLoc
	 *            the user-friendly location of the record type
	 * @param recType
	 *            the record type queried
	 * @param sortBy
	 *            the field to sort by, may be null
	 * @throws IOException
	 */
	public void queryAndRespond(
			RestCall restCall, 
			String title,
			Map<String, Object> properties,
			Filter filter,
			StpLocation userFriendlyRecTypeLoc,
			CqRecordType recType,
			String sortBy) throws WvcmException, RestException, IOException {
			try {			
				DisplayField[] displayFields = null;
				if (sortBy != null && sortBy.length() > 0) {
					// Only a field directly on the record type can be a sort key; "a.b" or "a/b"
					// is rejected.
					String[] fieldPath = sortBy.split("[\\./]");
	                if (fieldPath.length > 1)
	                {
	                	throw new RestException(HttpServletResponse.SC_BAD_REQUEST, 
	                			restCall.clientMessages().getString("QueryUtilsHelper.sortFieldPathNotSupported"));
	                }
	                Object fieldType = getFieldType(restCall, recType, fieldPath, 0);
	                // List-valued fields have no single value per record, so they cannot be sorted
	                // on.
	                if (fieldType == ValueType.ATTACHMENT_LIST || 
	                		fieldType == ValueType.JOURNAL ||
	                		fieldType == ValueType.RESOURCE_LIST) {
	                	throw new RestException(HttpServletResponse.SC_BAD_REQUEST, 
	                			restCall.clientMessages().getString("QueryUtilsHelper.sortFieldPathNotSupported"));
	                }
	                
					displayFields =
						QueryUtils.buildDisplayFields(
								restCall,
								restCall.getProvider(),
								userFriendlyRecTypeLoc,
								new String[] { sortBy }, sortBy);
				} else {
					displayFields =
					QueryUtils.buildDisplayFields(
							restCall,
							restCall.getProvider(),
							userFriendlyRecTypeLoc,
							new String[0]);
				}

				long pageSize = PaginationUtils.getPageSize(restCall);					
				long startIndex = PaginationUtils.getStartIndex(restCall);
				CqResultSet rs = recType.doQuery(
							displayFields, filter,
							startIndex, pageSize,
							CqQuery.COUNT_ROWS);

				List<String> order = new ArrayList<String>();

				for (CqRowData rowData : rs) {
					// This first pass only collects unique keys in sorted, paged order; the
					// requested properties are fetched for just these keys in a second query.
					order.add(rowData.getStrings()[0]);					
				}

				if (!order.isEmpty()) {
					Map<String, QueryRow> data = fetchRecordProperties(
							restCall, 
							properties, 
							userFriendlyRecTypeLoc, 
							recType, order);

					// The row count covers all matches, not just this page, so the paging links
					// can tell whether previous and next pages exist.
					String[] pagingLinks = PaginationUtils.getPreviousNextPageLinks(restCall, (int) rs.getRowCount());
					restCall.getResourceWriter().sendResponse(restCall, title, rs.getRowCount(), data,
							pagingLinks[1], pagingLinks[0]);
				} else {
					// An empty page still answers with the total count instead of a 404.
					restCall.getResourceWriter().sendResponse(restCall, title, rs.getRowCount(), null, null, null);
				}

			} catch (WvcmException e) {
				// A FORBIDDEN exception nested at the front of the chain is reported as a bad request
				WvcmException finalE = e;
				// Same unwrapping as in query(): the first FORBIDDEN found along the chain of
				// first nested causes becomes a 400, otherwise the original exception is rethrown.
				while (e.getNestedExceptions() != null && e.getNestedExceptions().length > 0
						&& e.getNestedExceptions()[0] instanceof WvcmException) {
					if (((WvcmException) e.getNestedExceptions()[0]).getReasonCode() == ReasonCode.FORBIDDEN) {
						finalE = (WvcmException) e.getNestedExceptions()[0];
						throw new RestException(HttpServletResponse.SC_BAD_REQUEST, finalE.getMessage());
					} else {
						e = (WvcmException) e.getNestedExceptions()[0];
					}
				}
				throw finalE;
			}
	}
    
	/**
	 * Fetches the records from CQ for the properties and returns the result as map of queryRows.
	 * 
	 * @param restCall
	 * @param properties
	 * @param userFriendlyRecTypeLoc
	 * @param requestedRecordType
	 * @param uniqueKeyFilterStrings
	 * @return
	 * @throws WvcmException
	 * @throws RestException
	 */
	public Map<String, QueryRow> fetchRecordProperties(
			RestCall restCall,
			Map<String, Object> properties,
			StpLocation userFriendlyRecTypeLoc,
			CqRecordType requestedRecordType,
			List<String> uniqueKeyFilterStrings) throws WvcmException, RestException {
		CqQuery.FilterLeaf uniqueKeysFilter =
				restCall.getProvider().buildFilterLeaf(
						CqQuery.UNIQUE_KEY_FIELD_PATH,
						CqQuery.Filter.Operation.IS_IN_SET,
						uniqueKeyFilterStrings.toArray());

		Filter filter = restCall.getProvider().buildFilterNode(
				CqQuery.Filter.Operation.CONJUNCTION,
				new CqQuery.FilterLeaf[] { uniqueKeysFilter });

		//flatten the property map, adding the extra dbid fields the query needs
        String inclusionProperties = convertPropertyMapToDottedPath(restCall, requestedRecordType, null, properties, false, true);
         
        //note that we don't want the manually added inclusion fields we just did for the record type call (extra .dbid fields) 
        //we need to limit the filter section of the property to straight properties for inclusion filters
        String requestedProperties = convertPropertyMapToDottedPath(restCall, requestedRecordType, null, properties, true, false);
        
        List<String> requestedPropertiesList = 
        		Arrays.asList(requestedProperties.split(","));
		
		CqQuery.DisplayField[] displayFields =
				QueryUtils.buildDisplayFields(
						restCall,
						restCall.getProvider(),
						userFriendlyRecTypeLoc,
						inclusionProperties.split(","));


		CqResultSet results =
		        requestedRecordType.doQuery(
		                displayFields,
		                filter,
		                1,
		                Long.MAX_VALUE,
		                CqQuery.COUNT_ROWS);
		
		Map<String, QueryRow> collatedResults = new HashMap<String, QueryRow>();
		String[] labels = results.getColumnLabels();
		
		Map<String, Object> typeMap = new HashMap<String, Object>();
		for(int i=0; i<labels.length; ++i) {
			typeMap.put(labels[i], getFieldType(restCall, requestedRecordType, labels[i].split("[\\./]"), 0));
		}

		for (CqRowData rowData : results) {
		    String[] strings =
		            rowData.getStrings();
		    
		    // Several result rows per record are possible (one per list element), so rows are
		    // collated by the first-column unique key.
		    String uniqueKey = strings[0];	
		    if (collatedResults.get (uniqueKey) == null) {	
		        QueryRow data = new QueryRow();
		        data.setResourceTypeInfo(
						createRecordTypeInformation(restCall, requestedRecordType, "dbid", null));			        	        
		        data.setTitle (uniqueKey);			       
		        collatedResults.put (uniqueKey, data);		        
		    }
		    
		    Map<String, String> result = convertResultToMap (labels, strings);
		    		    
		    populateRecord(restCall, requestedPropertiesList, requestedRecordType, typeMap, collatedResults.get(uniqueKey), result);

		}
		
		// Rebuilds the map in the order of the keys passed in, so the response keeps the paging
		// query's order; keys with no result rows are left out.
		Map<String, QueryRow> sortedData = new LinkedHashMap<String, QueryRow>();
		for(String key : uniqueKeyFilterStrings) {			
			if (collatedResults.get(key) != null)
				sortedData.put(key, collatedResults.get(key));			
		}

		return sortedData;
	}
	
	/**	 
	 * @param restCall
	 * @param requestedProperties - List of requested properties for inclusion
	 * @param recordType - the current record type we're dealing with
	 * @param typeMap
	 * @param data - the QueryRow data object
	 * @param result
	 * @throws WvcmException
	 * @throws RestException
	 */
	private void populateRecord(
			RestCall             restCall,
			List<String>         requestedProperties,
			CqRecordType         recordType,
			Map<String, Object>  typeMap,
			QueryRow             data,			
			Map<String, String>  result)
	throws                        
	    WvcmException,
	    RestException
{		
		//Fill in the URL for the rowdata, we are done with that after this if code section
		if(data.getUri() == null) {

			//We need to have a master recordtype URI
			//The all-record queries will get a URI with any record type - not necessarily the "master" for
			//the hierarchy of queried properties. Therefore the getLink call in 
			//createRecordTypeInformation() may produce an unstable location link.
			//This will stabilize that based upon the actual record type we are querying
			CqRecordType stableURIRecType = 
				getRecordTypeWithStableLocation(restCall, recordType);

			data.setUri(getURIForResource(restCall, stableURIRecType, null, "dbid", result));
		}

	    // Only columns the caller asked for become output; injected .dbid columns are used only to
	    // build nesting and URIs.
	    for (String fieldName : result.keySet())
            {
	            	String[] nameComponents = fieldName.split("[\\./]");
                    //If we're not searching for a specific property that was queried, skip it
	            	if(requestedProperties.contains(fieldName)) {
	                    String fieldValue = result.get(fieldName) != null ? result.get(fieldName).trim() : null;
	                    QueryRow queryData = figureOutNesting(restCall, recordType, typeMap, nameComponents, result, data);
	                    if(queryData != null) {
	                    	QueryRowData newData = createAndSetData(restCall, recordType, typeMap, result, fieldName,
									nameComponents, fieldValue);                    	                   	
	                    	queryData.addChildren(extractFieldName(fieldName), newData);
	                    }
	            	} else if(requestedProperties.contains(fieldName + APPEND_OSLC_RCM_SPECIAL_INLINE_PROPERTY)) {
	            		//we need to handle this, for rowdata we'll need to produce an entry to tell the jsons that
	            		//this field had it's data requested for inline results, but actually because of the way
	            		//we handle resource/resource lists we don't actually populate further in
	            		if(typeMap.get(fieldName) == CqFieldValue.ValueType.RESOURCE_LIST || 
	            				typeMap.get(fieldName) == CqFieldValue.ValueType.ATTACHMENT_LIST || 
	            				typeMap.get(fieldName) == CqFieldValue.ValueType.JOURNAL) {
	            			String[] nameComponentsSpecial = (fieldName + APPEND_OSLC_RCM_SPECIAL_INLINE_PROPERTY).split("[\\./]");
	                    	QueryRow queryData = figureOutNesting(restCall, recordType, typeMap, nameComponentsSpecial, result, data);
	                    	if(queryData != null) {
	                    		queryData.addChildren(OSLC_RCM_SPECIAL_INLINE_PROPERTY, null);
	                    	}
	            		} else { 
	            			//we handle as normal
		            		QueryRow queryData = figureOutNesting(restCall, recordType, typeMap, nameComponents, result, data);
		            		String fieldValue = result.get(fieldName) != null ? result.get(fieldName).trim() : null;            		
		                   if(queryData != null) {
		                    	QueryRowData newData = createAndSetData(restCall, recordType, typeMap, result, fieldName,
										nameComponents, fieldValue);
		                    	queryData.addChildren(extractFieldName(fieldName), newData);
		                   }
	            		}    
	            	}
            }       
	     
	    //for special fields that are resource lists that need be just display, we simply create the attribute with a URI and no other data
	    for (String fieldName : fieldsIgnoredDueToType) {
	    	String[] nameComponents = fieldName.split("[\\./]");
	    	QueryRow queryData = figureOutNesting(restCall, recordType, typeMap, nameComponents, result, data);
	    	if (queryData != null) {
	    		QueryRowData newRowData = new QueryRowData(extractFieldName(fieldName), null);
	    		newRowData.setUri(getURIForResourceList(restCall, recordType, nameComponents, fieldName, result));
    			newRowData.setType(QueryRow.Type.RESOURCE_LIST);
	    		queryData.addChildren(extractFieldName(fieldName), newRowData);
	    	}    	
	    }
}

private QueryRowData createAndSetData(RestCall restCall, CqRecordType recordType, Map<String, Object> typeMap,
		Map<String, String> result, String fieldName, String[] nameComponents,
		String fieldValue) throws WvcmException, RestException {
	QueryRowData newData;
	Object type = typeMap.get(fieldName);
	// List-valued fields carry no value, only a URI to the list resource.
	if(type == CqFieldValue.ValueType.RESOURCE_LIST || type == CqFieldValue.ValueType.JOURNAL ||
			type == CqFieldValue.ValueType.ATTACHMENT_LIST) {
		newData = new QueryRowData();
		newData.setFieldName(extractFieldName(fieldName));
		newData.setUri(getURIForResourceList(restCall, recordType, nameComponents, fieldName, result));
		newData.setType(QueryRow.Type.RESOURCE_LIST);
	} else if (type == CqFieldValue.ValueType.RESOURCE){
		newData = new QueryRowData(extractFieldName(fieldName), fieldValue);
		// If this is a null resource or an empty string, do not get URI, set to null
		if (fieldValue != null && ! fieldValue.equals(""))
			newData.setUri(getURIForResource(restCall, recordType, type, fieldName, result));
		newData.setType(QueryRow.Type.RESOURCE);
	} else if (type == CqFieldValue.ValueType.RECORD_TYPE) {
		newData = createRecordTypeInformation(restCall, recordType, fieldName, type);
	} else if (type == CqFieldValue.ValueType.DATE_TIME) {
		String date = null;
		try {
			// Query dates are converted to UTC; an empty value becomes "" rather than null, and a
			// bad date turns into a 500.
			if (fieldValue != null && fieldValue.length() > 0)
				date = DateUtils.toUtc(DateUtils.QUERY_DATE_FORMAT.get().parse(fieldValue));
			else
				date = "";
		} catch (ParseException e) {
			throw new RestException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
		}
		newData = new QueryRowData(extractFieldName(fieldName), date);
 	} else if (type instanceof String && type.equals("cqf:multivalueString") ) {
 		newData = new QueryRowData (extractFieldName(fieldName), fieldValue);
 		newData.setType(QueryRow.Type.MULTI_VALUE_STRING);                    		
 	} else {
		newData = new QueryRowData(extractFieldName(fieldName), fieldValue);
	}
	return newData;
}

	private QueryRowData createRecordTypeInformation(
			RestCall restCall,
			CqRecordType recordType,
			String fieldName,
			Object type)
	throws
	WvcmException
	{
		
		// Cached per field name for the life of this instance, since the referenced type is the
		// same for every row.
		if (recordTypeData.containsKey(fieldName)) {
			return recordTypeData.get(fieldName);
		} else {
			
			//Determine the referenced record type
			String parentFieldName =
					getParentField(fieldName);
			String[] nameComponents =
					parentFieldName.split("[\\./]");

			CqRecordType referencedType =
					getReferencedType(restCall, recordType, nameComponents, parentFieldName, type);
			
			//resolve the user-friendly record type location
			StpLocation referencedTypeLoc = referencedType.stpLocation();

			referencedTypeLoc =
					restCall.getCache().getStableLocationToUserFriendlyLocation(referencedType, referencedTypeLoc);
			
			//code for displaying we want is in the lastSegment
			QueryRowData newData =
					new QueryRowData(
							extractFieldName(fieldName),
							referencedTypeLoc.lastSegment());
		
			//URI points to the record type with a stable location
		
			newData.setUri(getURIForRecordType(restCall, referencedType));
			newData.setType(QueryRow.Type.RECORD_TYPE);
			
			//cache this for later use
			recordTypeData.put(fieldName, newData);
			return newData;
		}
	}
	
	private String getURIForRecordType(RestCall restCall, CqRecordType referencedType) throws WvcmException {
		CqRecordType recType = 
				getRecordTypeWithStableLocation(restCall, referencedType);

		return URIUtils.getLink(restCall, recType);
	}

	/**
	 * Gets the record type with stable location. 
	 * If it already has a stable location, we return it. 
	 * If it does not have a stable location,
	 * We resolve a recordType with stable location and return it.
	 * @param restCall
	 * @param recType
	 * @return
	 * @throws WvcmException 
	 */
	private CqRecordType getRecordTypeWithStableLocation(RestCall restCall, CqRecordType recType) throws WvcmException {
		StpLocation loc = recType.stpLocation();
		StpLocation stableLoc = restCall.getCache().getUserFriendlyLocationToStableLocation(recType, loc);
		// Reference comparison: the instance is returned as is only when the cache hands back the
		// same location object.
		if(stableLoc == recType.stpLocation()) {
			return recType;
		} else {
			// With no stable location known, the passed type is returned unchanged.
			if(stableLoc != null)
				recType = recType.cqProvider().cqRecordType(stableLoc);
			
			return recType;
		}
	}
	
	//Gets the current level of the field name, for example, 1.2.3 would return 3
	private String extractFieldName(String fieldName) {
		// A name without a dot is returned whole; the result is always trimmed.
		int loc = fieldName.lastIndexOf(".");
		if(loc != -1) {
			return fieldName.substring(loc+1).trim();
		}
		return fieldName.trim();
	}

	private String getURIForResourceList(
			RestCall restCall,
			CqRecordType cqRecordType,
			String[] fieldNames,
			String fieldName,
			Map<String, String> result)
	throws WvcmException
	{
		String link = null;
		// A top-level list links from the queried record's own dbid, using the stable dbid of its
		// record type, cached per type.
		if(fieldNames.length == 1) {
			String cmrtDBID = recordTypeStableLocationDBID.get(cqRecordType);
			if (cmrtDBID == null) {
				StpLocation stableLocation = restCall.getCache().getUserFriendlyLocationToStableLocation(cqRecordType, cqRecordType.stpLocation());
				cmrtDBID = stableLocation.lastSegment();
				recordTypeStableLocationDBID.put(cqRecordType, cmrtDBID);
			}
				
			link = URIUtils.getFieldLink(restCall, cmrtDBID, result.get("dbid"), fieldNames[0]);
		} else {	
			String parentFieldName = getParentField(fieldName);
			if(!fieldToRecordType.containsKey(parentFieldName)){
				String fieldPath = null;
				for(int i=0; i<fieldNames.length-1; ++i) {
	    				// Each intermediate segment moves to its referenced record type; segments
	    				// with no entry in the map leave the type unchanged and are not added to
	    				// the cache key.
	    				Map<String, String> referencedTypes = restCall.getCache().getReferencedRecordTypeStableLocationMap(cqRecordType);
	    				if(referencedTypes != null) {
	    					String recordTypeDBID = referencedTypes.get(fieldNames[i]);
	    					cqRecordType =
	    							restCall.getProvider().cqRecordType(restCall.getProvider().stpLocation(recordTypeDBID));
	    					fieldPath = fieldPath != null ? (fieldPath + "." + fieldNames[i]) : fieldNames[i];	    					
	    				}
				}
				fieldToRecordType.put(fieldPath, cqRecordType);
			} else {
				cqRecordType = fieldToRecordType.get(parentFieldName);
			}
			String parentResourceDbid = result.get(parentFieldName + ".dbid");
			// With no parent dbid, or a parent dbid of "0" or "", there is no parent record, so
			// there is no link.
			if(parentResourceDbid == null)
				return null;

			if (parentResourceDbid.equals("0") || parentResourceDbid.equals("")) {
				return null;
			} else {
				String cmrtDBID = recordTypeStableLocationDBID.get(cqRecordType);
				if (cmrtDBID == null) {
					cmrtDBID = cqRecordType.stpLocation().lastSegment();
					recordTypeStableLocationDBID.put(cqRecordType, cmrtDBID);
				}
							
				link = URIUtils.getFieldLink(restCall, cmrtDBID, parentResourceDbid, 
						fieldNames[fieldNames.length-1].trim());
			}
		}
		return link;
	}
	
	private String getURIForResource(
			RestCall restCall,
			CqRecordType cqRecordType,
			Object fieldType,
			String fieldName,
			Map<String, String> result)
	throws WvcmException, RestException
	{
		// The record type a field path resolves to is cached per path in fieldToRecordType, shared
		// with getReferencedType and getURIForResourceList.
		CqRecordType parentCqRecordType = fieldToRecordType.get(fieldName);
		String[] fieldNames = fieldName.split("[\\./]");
		String loc = null;
		if(parentCqRecordType == null) {
			
			parentCqRecordType = cqRecordType;
			// Walks every segment to the type the path refers to; journals go to the history type
			// and attachments to the stable form of the current type.
			for(int i=0; i<fieldNames.length; ++i) {
    				Map<String, String> referencedTypes = restCall.getCache().getReferencedRecordTypeStableLocationMap(parentCqRecordType);
    				String recordTypeDBID = referencedTypes.get(fieldNames[i]);
    				if (recordTypeDBID != null)
    					parentCqRecordType =
    							restCall.getProvider().cqRecordType(restCall.getProvider().stpLocation(recordTypeDBID));
    				else if (fieldType == CqFieldValue.ValueType.JOURNAL) {
    					parentCqRecordType = CmApiUtils.getHistoryRecordType(restCall.getProvider(), restCall.getUserDb().stpLocation().getRepo());
    					parentCqRecordType = getRecordTypeWithStableLocation(restCall, parentCqRecordType);
    				} else if (fieldType == CqFieldValue.ValueType.ATTACHMENT_LIST) {
    					parentCqRecordType = getRecordTypeWithStableLocation(restCall, parentCqRecordType);
    				}
			}
			fieldToRecordType.put(fieldName, parentCqRecordType);
		}		
		
		String resourceDbid = null;  
		
		// Skip if looking up dbid, as that will result in duplicate dbid lookup
		if (! fieldName.equals("dbid")&& fieldName != null)
			resourceDbid = result.get(fieldName + ".dbid");
		else
			resourceDbid = result.get("dbid");
			
		if(resourceDbid == null)
			return null;

		// A dbid of "0" or "" means an empty reference, so there is no URI.
		if (resourceDbid.equals("0") || resourceDbid.equals("")) {
			return null;
		} else {
			
			if (fieldType == CqFieldValue.ValueType.ATTACHMENT_LIST) {
	    		// An attachment link needs the owning record, from the row's dbid at top level or
	    		// else from the parent path's .dbid column, and the stable id of the attachment
	    		// field.
	    		String parentField = getParentField(fieldName);
	    		String parentResourceDbid = "";
	    		if (parentField.equals(""))
	    			parentResourceDbid = result.get("dbid");
	    		else
	    			parentResourceDbid = result.get(parentField + ".dbid");
	    		Map <String, String> map =
						restCall.getCache().getFieldDefinitionStableLocationsMap(parentCqRecordType);
	    		loc = map.get(fieldNames[fieldNames.length - 1]);
	    		if (loc != null)
	    			loc = restCall.getProvider().stpLocation(loc).lastSegment();
	    		
	    		CqRecord record = restCall.getProvider().cqRecord(CmApiUtils.recordLocation(restCall.getUserDb(), 
	    						Long.valueOf(parentCqRecordType.stpLocation().lastSegment()), Long.valueOf(parentResourceDbid)));
	    		return URIUtils.getAttachmentLink(restCall, record,  fieldNames[fieldNames.length - 1], loc, resourceDbid);
	    	}			
			
			String cmrtDBID = recordTypeStableLocationDBID.get(parentCqRecordType);
			if (cmrtDBID == null) {
				cmrtDBID = parentCqRecordType.stpLocation().lastSegment();
				recordTypeStableLocationDBID.put(parentCqRecordType, cmrtDBID);
			}
				
	    	return URIUtils.getRecordLink(restCall, cmrtDBID, resourceDbid);
		}
	}

	/**
	 * Returns "" for a top-level name, e.g. "a.b.c" gives "a.b".
	 */
	private String getParentField(String fieldName) {
		int lastIndexOf = fieldName.lastIndexOf('.');
		if (lastIndexOf == -1) {
			return "";
		}
		return fieldName.substring(0, lastIndexOf);
	}
	
	private QueryRow figureOutNesting(RestCall restCall, CqRecordType type, Map<String, Object> typeMap, 
			String[] fieldNames, Map<String, String> result, QueryRow dataProxy) throws WvcmException, RestException {
		QueryRow data = dataProxy;
		Iterator<String> i = Arrays.asList(fieldNames).iterator();
		String runningFieldName = null;
		while(i.hasNext()) {
			String fieldName = i.next();
			runningFieldName = runningFieldName == null ? fieldName : runningFieldName + "." + fieldName;
			//If this isn't the last field name, we expect it should be point to some object
			//We shouldn't go down a level for the dbid of the last object
			if(i.hasNext()) { 
				try {
					String dbid = runningFieldName + ".dbid";
					String dbidVal = result.get(dbid);
					
					Map<Long, QueryRow> subFields = data.getSubFields(fieldName);					
					if(subFields == null) {
						// LinkedHashMap keeps child rows in the order their dbids first appear in
						// the result set.
						subFields = new LinkedHashMap<Long, QueryRow>();
						data.addSubFields(fieldName, subFields);	
					}

					// A parent whose dbid column is missing or not numeric makes parseLong throw,
					// so the whole field is dropped (null) rather than attached to a wrong parent.
					// A dbid of "0" means no referenced record: the lookup still runs but no child
					// row is created, so the field attaches to whatever the map already held for
					// 0; if that is nothing, the field is dropped as well.
					data = subFields.get (Long.parseLong (dbidVal));				
					if (!dbidVal.equals("0"))
					{
						if(data == null) {
							data = new QueryRow();
							Object fieldType = typeMap.get(runningFieldName);
							if(fieldType == CqFieldValue.ValueType.RESOURCE_LIST ||
									fieldType == CqFieldValue.ValueType.ATTACHMENT_LIST || 
									fieldType == CqFieldValue.ValueType.JOURNAL)
								data.setType(QueryRow.Type.RESOURCE_LIST);
							else if(fieldType == CqFieldValue.ValueType.RESOURCE)
								data.setType(QueryRow.Type.RESOURCE);
							data.setUri(getURIForResource(restCall, type, fieldType, runningFieldName, result));
							if (fieldType == CqFieldValue.ValueType.ATTACHMENT_LIST) {
								// Attachment list values are tab-separated; the second part
								// becomes the title, so a value without a tab throws
								// ArrayIndexOutOfBoundsException here.
								String [] strs = result.get(runningFieldName).split("\t");
								data.setTitle(strs[1]);	
							} else if (fieldType == CqFieldValue.ValueType.JOURNAL) {
								// Journal values are tab-separated with at least four parts: the
								// fourth is the title and the second the history timestamp.
								String [] strs = result.get(runningFieldName).split("\t");
								data.setTitle(strs[3]);
								// An unparseable history timestamp only leaves the time stamp
								// unset; the row is still built.
								try {
									data.setTimeStamp(DateUtils.toUtc(DateUtils.fromHistory(strs[1])));
								} catch (ParseException e) {									
								}
							} else {
								data.setTitle(result.get(runningFieldName));
							}
							data.setParentURI (getURIForResourceList (restCall, type, runningFieldName.split("[\\./]"), runningFieldName, result));
														
							data.setResourceTypeInfo(createRecordTypeInformation (restCall, type, dbid, fieldType));
							subFields.put(Long.parseLong(dbidVal), data);
						}					
					}					
					if (data == null)
						return null;
				} catch (java.lang.NumberFormatException e) {
					return null;
				}
			}			
		}
		return data;
	}	
	
	/**
	 * 
	 * @param labels
	 * @param strings
	 * @return
	 */
	private Map<String, String> convertResultToMap(
			String[]  labels,
			String[]  strings)
	{
		// Assumes labels has at least as many entries as strings; the labels come from the same
		// result set.
		Map<String, String> result = new HashMap<String, String>();
		for (int i = 0; i < strings.length; ++i)
	        {
	                result.put (labels[i], strings[i]);
	        }
		return result;
	}

	private Object getFieldType(
            RestCall		restCall,
            CqRecordType	recordType,
            String[]		fieldNames,
			int start)
	throws WvcmException, RestException
	{
		Object type = null;
		// Walks a dotted path: for "owner.name" the type of owner is RESOURCE, so the lookup
		// continues on the referenced record type from "name" onward. The last resolved type wins,
		// and null means nothing along the path is known.
		for(int i=start; i<fieldNames.length; ++i) {
			Map<String, Object> typeMap =
					restCall.getCache().getFieldValueTypeMap(recordType);
			Object o = typeMap.get(fieldNames[i]);
			if(o instanceof CqFieldValue.ValueType) {
			    type = o;
			
				if(i < fieldNames.length - 1 &&
					(type == CqFieldValue.ValueType.RESOURCE || type == CqFieldValue.ValueType.RESOURCE_LIST)) {
					Map<String, String> referencedTypes = restCall.getCache().getReferencedRecordTypeMap(recordType);
					String recordTypeDBID = referencedTypes.get(fieldNames[i]);
					CqRecordType referencedType = recordType.cqProvider().cqRecordType(recordType.cqProvider().stpLocation(recordTypeDBID));
					// The recursive call has already handled the rest of the path, so the loop
					// ends here.
					type = getFieldType(restCall, referencedType, fieldNames, i+1);
					break;
				} else if (i < fieldNames.length - 1 &&
							type == CqFieldValue.ValueType.ATTACHMENT_LIST) {
		    			CqRecordType referencedType = CmApiUtils.getAttachmentRecordType(recordType.cqProvider(), recordType.stpLocation().getRepo());
		    			type = getFieldType(restCall, referencedType, fieldNames, i+1);
		    			break;
				} else if (i < fieldNames.length - 1 &&
						type == CqFieldValue.ValueType.JOURNAL) {
					CqRecordType referencedType = CmApiUtils.getHistoryRecordType(recordType.cqProvider(), recordType.stpLocation().getRepo());
					type = getFieldType(restCall, referencedType, fieldNames, i+1);
					break;
	            } 
			}else if (o != null) {
                type = o;
            }
		}
		return type;
	}
	
	private CqRecordType getReferencedType(
	        RestCall		restCall,
	        CqRecordType	recordType,
	        String[]		fieldNames,
	        String          parentFieldName,
	        Object          fieldType)
    throws
        WvcmException
	{
	    // A cached path result is used first; it can come from getURIForResourceList or
	    // getURIForResource for the same path.
	    if(fieldToRecordType.containsKey(parentFieldName)){
	        recordType = fieldToRecordType.get(parentFieldName);
	    }else {
	        // An empty path means the field sits directly on the given record type.
	        if(fieldNames.length == 0)
	            return recordType;
	        
	        for(int i=0; i<fieldNames.length; ++i) {
	            Map<String, String> referencedTypes = restCall.getCache().getReferencedRecordTypeMap(recordType);
	            if(referencedTypes != null) {
	                String recordTypeDBID = referencedTypes.get(fieldNames[i]);
	                if(recordTypeDBID != null) {
	                    recordType = recordType.cqProvider().cqRecordType(recordType.cqProvider().stpLocation(recordTypeDBID));	                    
	                } else if (fieldType == CqFieldValue.ValueType.ATTACHMENT_LIST) {
	        			recordType = CmApiUtils.getAttachmentRecordType(recordType.cqProvider(), recordType.stpLocation().getRepo());
	                } else if (fieldType == CqFieldValue.ValueType.JOURNAL) {
	                    recordType = CmApiUtils.getHistoryRecordType(recordType.cqProvider(), recordType.stpLocation().getRepo());
	                }
	            }
	        }
	           
	        fieldToRecordType.put(parentFieldName, recordType);
	        return recordType;
	    }
	    return recordType;
	}
	
	/**
	 * Returns the flattened paths comma-joined, or "" when there are none; callers split it again
	 * on ",".
	 */
	public String convertPropertyMapToDottedPath(RestCall restCall, CqRecordType recType, String fieldName, Map<String, Object> properties, boolean preserveFieldsIgnoredDueToTypes, boolean injectAdditionalNeededProperties) throws WvcmException, RestException {
		List<String> flatList = new ArrayList<String>();
		flattenFieldMap (restCall, flatList, recType, fieldName, properties, preserveFieldsIgnoredDueToTypes, injectAdditionalNeededProperties);
		
		StringBuffer stringBuffer = new StringBuffer();
		for (String string : flatList) 
		{
			stringBuffer.append(string);
			stringBuffer.append(',');
		}
		
		if(stringBuffer.length() != 0) { 
			return stringBuffer.substring (0, stringBuffer.length() - 1);
		} //remove last comma
		else {	
			return "";
		}		
	}
	
	/**
	 * 
	 * @param restCall
	 * @param flatList - Collects the flattened list of paths
	 * @param properties - The current property mapping from the user
	 * @param injectAdditionalNeededProperties - Whether additional dbid fields are injected into the inputted properties
	 * @throws WvcmException 
	 * @throws RestException 
	 */

	public void flattenFieldMap(RestCall restCall, List<String> flatList, CqRecordType recType, String fieldName, Map<String, Object> properties, boolean preserveFieldsIgnoredDueToTypes, boolean injectAdditionalNeededProperties) throws WvcmException, RestException {
				
		// A non-null value is a nested property map; a null value marks a leaf property.
		for(String key: properties.keySet()) {
			if(properties.get(key) != null) { //Non-leaf
				String currentField = 
					fieldName != null && !fieldName.equals("") ?
						(fieldName + "." + key) : key;
						
				Object fieldType = 
					getFieldType (restCall, recType, currentField.split("[\\./]"), 0);				
				
				if ((fieldType == CqFieldValue.ValueType.RESOURCE ||
						fieldType == CqFieldValue.ValueType.RESOURCE_LIST || 
						fieldType == CqFieldValue.ValueType.ATTACHMENT_LIST ||
						fieldType == CqFieldValue.ValueType.JOURNAL) && 
						injectAdditionalNeededProperties) {		
					// Reference and list fields also get their ".dbid" column when columns are
					// injected, so nesting and URIs can be built per row.
					flatList.add(currentField + ".dbid");
				}
				
				Map<String, Object> subProperties = (Map<String, Object>)properties.get(key);
				// The inline marker stops the recursion: for the query it adds the bare field,
				// otherwise the field with the marker suffix so populateRecord can recognise it.
				if (subProperties.containsKey(OSLC_RCM_SPECIAL_INLINE_PROPERTY) && injectAdditionalNeededProperties) {
					flatList.add(currentField);
				} else if (subProperties.containsKey(OSLC_RCM_SPECIAL_INLINE_PROPERTY) && !injectAdditionalNeededProperties) {
					flatList.add(currentField + APPEND_OSLC_RCM_SPECIAL_INLINE_PROPERTY);
				} else {	
					flatList.add(currentField);
					flattenFieldMap (restCall, flatList, recType, currentField, subProperties, preserveFieldsIgnoredDueToTypes, injectAdditionalNeededProperties);
				}
			} else {
				String fieldToAdd = 
						fieldName != null && !fieldName.equals("") ?
							(fieldName + "." + key) : key;
				Object fieldType = 
						getFieldType (restCall, recType, fieldToAdd.split("[\\./]"), 0);
				
				if (fieldType == CqFieldValue.ValueType.RESOURCE) {
					if (injectAdditionalNeededProperties) {
						flatList.add(fieldToAdd + ".dbid");
					}
					flatList.add(fieldToAdd);
				} else if(fieldType == CqFieldValue.ValueType.RESOURCE_LIST || 
						fieldType == CqFieldValue.ValueType.ATTACHMENT_LIST ||
						fieldType == CqFieldValue.ValueType.JOURNAL) {										
					// Unless they are kept, list-type leaves are left out of the query and
					// recorded in fieldsIgnoredDueToType, which keeps growing for this instance,
					// so a later populateRecord emits them as bare links.
					if (preserveFieldsIgnoredDueToTypes){
							flatList.add(fieldToAdd);
					} else {						
						fieldsIgnoredDueToType.add(fieldToAdd);
					}
				} else {
					flatList.add(fieldToAdd);
				}
			}
		}
	}

	public int getTotalResults() {		
		return totalResults;
	}
}
