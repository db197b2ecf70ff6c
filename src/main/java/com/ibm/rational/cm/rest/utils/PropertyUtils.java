package com.ibm.rational.cm.rest.utils;

import com.ibm.icu.text.MessageFormat;
import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.response.RestException;
import com.ibm.rational.wvcm.stp.cq.CqFieldValue;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.wvcm.WvcmException;

public class PropertyUtils
{

	public static final String OSLC_RCM_SPECIAL_INLINE_PROPERTY = "OSLC_RCM_SPECIAL_INLINE_PROPERTY";
	public static final String OSLC_ALL_FIELDS_EXPANSION        = "OSLC_ALL_FIELDS_EXPANSION";

	/**
	 * 
	 * @param restCall
	 *            A RestCall object
	 * @param recordType
	 *            A record type
	 * @param properties
	 *            A string of zero or more properties for which we seek values
	 * @return a map of the fields to be retrieved
	 * @throws RestException
	 * @throws WvcmException
	 */
	public static Map<String, Object> convertPropertiesToCqFields(RestCall restCall, CqRecordType recordType,
	    String properties, boolean includeNotVisibleInQuery) throws RestException, WvcmException
	{

		// Null or empty means no properties were requested, giving an empty map.
		if (properties == null || properties.equals(""))
		{
			return new HashMap<String, Object>();

		}
		// All whitespace is stripped so "a, b{ c }" parses the same as "a,b{c}".
		properties = properties.replaceAll("\\s*", "");
		Map<String, Object> expandedResults = expand(properties);
		return populate(restCall, expandedResults, recordType, includeNotVisibleInQuery, 1);

	}

	/**
	 * @param restCall
	 * @param expandedResults
	 * @param recordType
	 * @param includeNotVisibleInQuery
	 * @param currentLevel
	 * @return the map of fields for this level
	 * @throws WvcmException
	 * @throws RestException
	 */
	private static Map<String, Object> populate(RestCall restCall, Map<String, Object> expandedResults,
	    CqRecordType recordType, boolean includeNotVisibleInQuery, int currentLevel) throws WvcmException, RestException
	{
		Map<String, Object> result = new HashMap<String, Object>();
		// The query-visible map is used unless hidden fields are requested, so "*" expands to
		// different sets.
		@SuppressWarnings("unchecked")
		Map<String, ? extends Object> fieldMap = ((includeNotVisibleInQuery) ? restCall.getCache().getFieldValueTypeMap(recordType) : restCall.getCache().getFieldValueTypeForQueryMap(
		    recordType));

		//Iterate through the expanded results List to populate the result map
		for (String key : expandedResults.keySet())
		{
			//Handle the '*' operator by adding all fields to that level
			if (key == OSLC_ALL_FIELDS_EXPANSION)
			{
				Collection<String> keySet = fieldMap.keySet();
				// Attachment and history types take their field lists from CmApiUtils instead of
				// the cached type map.
				if (recordType.stpLocation().lastSegment().equals("attachments")) {
					keySet = CmApiUtils.getAllAttachmentFieldNames();
				} else if (recordType.stpLocation().lastSegment().equals("history")) {
					keySet = CmApiUtils.getAllHistoryFieldNames();
				}
				for (String fieldName : keySet)
				{
					addField(restCall, expandedResults, recordType, includeNotVisibleInQuery, result, key, fieldName,
					    fieldMap, currentLevel);
				}
			}
			//all other cases, add the field explicitly to the map, unless special inline property.
			else if (key == OSLC_RCM_SPECIAL_INLINE_PROPERTY)
			{
				// Marks a request for the resource itself with no fields, as produced by "{}".
				result.put(OSLC_RCM_SPECIAL_INLINE_PROPERTY, null);
			}
			else
			{
				addField(restCall, expandedResults, recordType, includeNotVisibleInQuery, result, key, key, fieldMap,
				    currentLevel);
			}
		}
		return result;
	}

	/**
	 * @param restCall
	 * @param expandedResults
	 * @param recordType
	 * @param includeNotVisibleInQuery
	 * @param result
	 * @param parentFieldName
	 * @param fieldName
	 * @param fieldTypeMap
	 * @throws WvcmException
	 * @throws RestException
	 */
	protected static void addField(RestCall restCall, Map<String, Object> expandedResults, CqRecordType recordType,
	    boolean includeNotVisibleInQuery, Map<String, Object> result, String parentFieldName, String fieldName,
	    Map<String, ? extends Object> fieldTypeMap, int currentLevel) throws WvcmException, RestException
	{
		// Unknown fields are rejected rather than ignored.
		if (!fieldTypeMap.containsKey(fieldName))
		{
			throw new RestException(HttpServletResponse.SC_BAD_REQUEST, MessageFormat.format(
			    restCall.clientMessages().getString("field.not.found"), (Object[]) new String[] { fieldName }));
		}
		//A nested expansion was requested and the field can have nesting (e.g. resource, attachment, history)
		else if (expandedResults.get(parentFieldName) != null && allowsNestedProperties(restCall, fieldName, recordType))
		{
			// History can only be expanded at the top level.
			if (currentLevel != 1 && fieldName.equals("history"))
			{
				throw new RestException(HttpServletResponse.SC_BAD_REQUEST,
				    restCall.clientMessages().getString("ResourceUtils.historyNestingNotSupport"));
			}
			CqRecordType referencedRecordType = getReferencedRecordType(restCall, recordType, fieldName);
			if (referencedRecordType == null)
			{
				// Attachment and journal fields have no referenced record type, so their special
				// record types are used.
				if (fieldTypeMap.get(fieldName) == CqFieldValue.ValueType.ATTACHMENT_LIST)
				{
					referencedRecordType = CmApiUtils.getAttachmentRecordType(restCall.getProvider(),
					    recordType.stpLocation().getRepo());
				}
				else if (fieldTypeMap.get(fieldName) == CqFieldValue.ValueType.JOURNAL)
				{
					referencedRecordType = CmApiUtils.getHistoryRecordType(restCall.getProvider(),
					    recordType.stpLocation().getRepo());
				}
			}
			if (referencedRecordType != null)
			{
				// Recurses into the nested property map with the referenced type, one level
				// deeper.
				result
				    .put(
				        fieldName,
				        populate(restCall, (Map<String, Object>) expandedResults.get(parentFieldName),
				            referencedRecordType, includeNotVisibleInQuery, currentLevel + 1));
			}
			else
			{
				//No record type could be resolved for the nested field
				throw new RestException(HttpServletResponse.SC_BAD_REQUEST);
			}

		}
		//If this field has not been added to result
		else if (!result.containsKey(fieldName))
		{
			//This exception will be thrown if the field does not allow nesting and it has a parent
			if (expandedResults.get(parentFieldName) != null && !((Map<String, Object>) expandedResults.get(parentFieldName)).containsKey(OSLC_ALL_FIELDS_EXPANSION) &&
			    !((Map<String, Object>) expandedResults.get(parentFieldName)).containsKey(OSLC_RCM_SPECIAL_INLINE_PROPERTY))
			{
				throw new RestException(HttpServletResponse.SC_BAD_REQUEST, MessageFormat.format(
				    restCall.clientMessages().getString("CqRestUriHandler.fieldDoesNotAllowNesting"),
				    (Object[]) new String[] { fieldName }));
			}
			// A null value means the field is fetched directly with no nesting.
			result.put(fieldName, null);
		}
	}

	public static CqRecordType getReferencedRecordType(RestCall restCall, CqRecordType recordType, String fieldName) throws WvcmException
	{
		@SuppressWarnings("unchecked")
		Map<String, String> refTypeMap = restCall.getCache().getReferencedRecordTypeStableLocationMap(recordType);
		// Null when the field does not reference another record type.
		String location = refTypeMap.get(fieldName);
		if (location != null)
		{
			return restCall.getProvider().cqRecordType(restCall.getProvider().stpLocation(location));
		}
		return null;
	}

	/**
	 * Parse a property expression such as <code>a,b{c,d},*</code> into a nested map.
	 * @param prop
	 * @return a map of field names to null or to the map of their nested fields
	 * @throws RestException
	 */
	public static Map<String, Object> expand(String prop) throws RestException
	{
		//We start by assuming that the field is not record type field type so the value is null.
		HashMap<String, Object> result = new HashMap<String, Object>();
		String currentProperty;
		int lastIndex = 0;

		// Example: "a,b{c,d},*" gives {a=null, b={c=null,d=null}, OSLC_ALL_FIELDS_EXPANSION=null}.
		for (int i = 0; i < prop.length(); i++)
		{
			char currentChar = prop.charAt(i);

			//We found a direct mapping
			//fieldA, fieldB
			if (currentChar == ',')
			{
				currentProperty = prop.substring(lastIndex, i);
				
				if (currentProperty.equals("*")) {
					currentProperty = OSLC_ALL_FIELDS_EXPANSION;
				}
				result.put(currentProperty, null);
				lastIndex = i + 1;
			}
			//We found field with potential direct mapping followed by nested fields
			//a{b,c,d}
			else if (currentChar == '{')
			{
			
				//Find the closing brace index
				int closingBrace = findClosingBrace(prop.substring(i + 1));
				if (closingBrace == -1)
				{
					throw new RestException(HttpServletResponse.SC_BAD_REQUEST);
				}
				// The brace index was found relative to the substring, so it is shifted back into
				// prop.
				closingBrace += i + 1;

				//Here is where we parse the information in the braces
				String inner_fields = prop.substring(i + 1, closingBrace);
				//get the field name from the beginning string up until the {
				String parentField = prop.substring(lastIndex, i);
				// Skips the closing brace and the comma after it; the loop increment then lands on
				// the next name.
				i = closingBrace + 1;
				lastIndex = i + 1;
				if (parentField.equals("*")) {
					parentField = OSLC_ALL_FIELDS_EXPANSION;
				}
				// "x{}" expands its empty inner string to the inline marker.
				result.put(parentField, expand(inner_fields));
			}
			//Last character reached: add the remaining property
			else if (i == prop.length() - 1)
			{
				currentProperty = prop.substring(lastIndex, i + 1);
				if (currentProperty.equals("*")) {
					currentProperty = OSLC_ALL_FIELDS_EXPANSION;
				}
				result.put(currentProperty, null);
				lastIndex = i + 1;
			}
		}
		//Nothing was consumed in the loop, so check
		//for edge cases, empty or "*"
		if (lastIndex == 0) {
			if (prop.equals("")) {
				result.put(OSLC_RCM_SPECIAL_INLINE_PROPERTY, null);
			} else if (prop.equals("*")) {
				result.put(OSLC_ALL_FIELDS_EXPANSION, null);
			} else {
				result.put(prop, null);
			}
		}
		return result;

	}

	/**
	 * @param properties
	 * @return the matching value or -1 if not found
	 */
	private static int findClosingBrace(String properties)
	{
		// The opening brace has already been consumed, so counting starts at one.
		int braces = 1;
		for (int i = 0; i < properties.length(); i++)
		{
			char curr = properties.charAt(i);
			if (curr == '{')
			{
				braces++;
			}
			else if (curr == '}')
			{
				if (--braces == 0)
				{
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Whether the field is of a type that can have nested properties
	 * (attachment list, journal, resource or resource list).
	 * @throws WvcmException 
	 */
	public static boolean allowsNestedProperties(RestCall restCall, String field, CqRecordType recType) throws WvcmException
	{
		@SuppressWarnings("unchecked")
		Map<String,Object> types = restCall.getCache().getFieldValueTypeMap(recType);
		// A null type map is treated as not allowing nesting.
		if (types != null) {
			Object type = types.get(field);
			if ( 
					type == CqFieldValue.ValueType.ATTACHMENT_LIST || 
					type == CqFieldValue.ValueType.JOURNAL ||
					type == CqFieldValue.ValueType.RESOURCE ||
					type == CqFieldValue.ValueType.RESOURCE_LIST)
			{
				return true;
			}
		}
		return false;
		
	}
}
