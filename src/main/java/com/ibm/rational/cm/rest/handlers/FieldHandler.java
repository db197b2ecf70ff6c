/*
 * Serves REST requests for one field of a CQ record, with the record identified from the request
 * URI. A GET on a resource resolves the record and its record type, runs a paged query for the
 * field's values, and writes either an XML field response or a generic response, depending on the
 * Accept header. A POST on the collection reads a field name and a list of rdf:resource URLs from
 * an XML or JSON body, adds links for the field's current resources, and saves the result through
 * the record action named by the rcm.action parameter. A PUT on a resource sets the field to only
 * the URLs in the request. Both write paths first check that the field is a resource-list type,
 * and URL lists are passed around as one newline-separated string.
 */
package com.ibm.rational.cm.rest.handlers;

import com.ibm.icu.text.MessageFormat;
import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.json.JSONArray;
import com.ibm.rational.cm.rest.json.JSONObject;
import com.ibm.rational.cm.rest.response.RestException;
import com.ibm.rational.cm.rest.uri.URIUtils;
import com.ibm.rational.cm.rest.utils.CmApiUtils;
import com.ibm.rational.cm.rest.utils.PaginationUtils;
import com.ibm.rational.cm.rest.utils.QueryRow;
import com.ibm.rational.cm.rest.utils.QueryUtilsHelper;
import com.ibm.rational.wvcm.stp.cq.CqFieldDefinition;
import com.ibm.rational.wvcm.stp.cq.CqFieldValue;
import com.ibm.rational.wvcm.stp.cq.CqRecord;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.wvcm.PropertyRequestItem;
import javax.wvcm.Resource;
import javax.wvcm.ResourceList;
import javax.wvcm.WvcmException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 
 * Rest handler to handle requests for an individual field of a ClearQuest record.
 * 
 */

public class FieldHandler extends CqRestUriHandler {

    /**
     * Path segment this handler answers to, returned by getUri.
     */
    public static final String URI = "field";
    public static final String RESOURCE_TYPE = "cq-field";
    /**
     * Only GET is listed for an individual field resource.
     */
    public static final RestCall.HttpMethod[] ALLOWED_METHODS_RESOURCE = new RestCall.HttpMethod[]{ RestCall.HttpMethod.GET};
    /**
     * Methods listed for the field collection; doPostCollection is the one that appends
     * references.
     */
    public static final RestCall.HttpMethod[] ALLOWED_METHODS_COLLECTION = new RestCall.HttpMethod[]{ RestCall.HttpMethod.GET, RestCall.HttpMethod.PUT, RestCall.HttpMethod.POST};

    private Log log = LogFactory.getLog(FieldHandler.class);
    
    /**
     * Listing a record's fields is not supported, so every GET on the collection fails with
     * NOT_IMPLEMENTED.
     */
    @Override
    public void doGetCollection(RestCall restCall) throws Exception {
        throw RestException.NOT_IMPLEMENTED;
    }

    /**
     * The record is resolved first, then its record type; a missing type stops the request with
     * 404 before any query runs.
     */
    @Override
    public void doGetResource(RestCall restCall, String resource) throws Exception {
    	// Get CQ Record
    	CqRecord  record = toRecord(restCall);
    	
        // The title is used only by the non-XML response.
        String title = title(record, resource);

        // Get CQ Record Type
        String id = restCall.getResourceIdForHandler(getParentHandler());
        // The record type id comes from the parent handler's segment of the URI, not from the
        // record proxy.
        CqRecordType recordType = CmApiUtils.toRecordType(id, restCall);

        if (recordType == null) {
        	throw new RestException(HttpServletResponse.SC_NOT_FOUND, restCall.clientMessages().getString("FieldHandler.queryRecordTypeNotFound"));
        }
        
        query(record, resource, restCall, recordType, title);
    }
    
    /**
     * Reads the field's metadata, without its choice list, together with the record's
     * user-friendly location in a single request, and returns the field property;
     * checkResourceExists relies on this read failing when the field cannot be fetched.
     */
    @Override
    protected Object fetchCqResource(RestCall restCall, String resourceId)
            throws WvcmException, RestException {
    	CqRecord  record = toRecord(restCall);
    	
    	// Fetch properties of the field
        CqRecord.FieldName<Object> fieldName = new CqRecord.FieldName<Object>(resourceId);
        PropertyRequestItem.PropertyRequest req = new PropertyRequestItem.PropertyRequest(CqRecord.USER_FRIENDLY_LOCATION,
                fieldName.nest(CmApiUtils.FIELD_META_WITHOUT_CHOICE_LIST_PROPERTIES));
        // The returned proxy carries the requested properties, so it replaces the original before
        // getProperty is called.
        record = (CqRecord) record.doReadProperties(req);
        return record.getProperty(fieldName);
    }
    
  
    /**
     * Joins the name from CmApiUtils.displayName(record, true) with the field name exactly as
     * given in the URI, separated by ": ".
     */
    protected String title(CqRecord  record, String fieldName) throws WvcmException {

        String longName = CmApiUtils.displayName(record, true);

        return longName + ": " + fieldName;
    }


    /**
     * Executes a query for the values of a field and sends the response.
     * 
     * Paging and the oslc_cm.properties parameter are taken from the request.
     */
    void query(CqRecord  record, String fieldName, RestCall restCall, CqRecordType recordType, String title) throws WvcmException, RestException, IOException {
        // XML output is chosen only when the client accepts application/xml; otherwise the generic
        // writer format is used.
        boolean returnXml = restCall.acceptsContentType("application/xml");
        long pageSize = PaginationUtils.getPageSize(restCall);
        long startIndex = PaginationUtils.getStartIndex(restCall);

        QueryUtilsHelper helper = new QueryUtilsHelper();

        String subProperties = restCall.getServletRequest()
                .getParameter("oslc_cm.properties");
        // Wraps any requested sub-properties in the field name: field "Notes" with
        // oslc_cm.properties "a,b" becomes "Notes{a,b}", and without the parameter it becomes
        // "Notes{}".
        subProperties = (subProperties == null) ? (fieldName+"{}") : (fieldName+"{" + subProperties + "}");
        // The query runs over a one-record list, so the map holds at most that record's row, and
        // paging applies to the field's values.
        Map<String, QueryRow> queryResults = helper.query(
                restCall, recordType, Collections.singletonList(record), subProperties, fieldName,
                startIndex, pageSize, false);

        String member = null;
        if (queryResults.isEmpty() == false) {
            // There should only ever be 1 item in the map
            QueryRow row = queryResults.values().iterator().next();

            // Without sub-fields there is nothing to page, and control falls through to the empty
            // response below.
            if (row.hasSubFields()) {
                // The key name from the map is determined by whatever CQ returns, so use equalsIgnoreCase().
                for (String subFieldName : row.getSubFields().keySet()) {
                    // CQ may return the field name in a different case from the URI, so the first
                    // case-insensitive match is taken.
                    if (subFieldName.equalsIgnoreCase(fieldName)) {
                        member = subFieldName;
                        break;
                    }
                }
                // From here on, the name as CQ returned it is used, so the link and the XML
                // element name match the stored field.
                if (member != null) {
                    // User specified field name of 'Comments' but CQ returned a different case so use that.
                    fieldName = member;

                    // Values are keyed by Long index; they are re-keyed as strings in a
                    // LinkedHashMap so the writer receives them in the order this map yields them.
                    Map<Long, QueryRow> map = row.getSubFields(member);
                    Map<String, QueryRow> result = new LinkedHashMap<String, QueryRow>();
                    for (Long key : map.keySet()) {
                        result.put(String.valueOf(key), map.get(key));
                    }

                    // Both writers receive the two links in reverse array order, element 1 first
                    // and then element 0.
                    String[] nextAndPrevious = PaginationUtils.getPreviousNextPageLinks(restCall, helper.getTotalResults());
                    if (returnXml == true) {
                        restCall.getResourceWriter().sendFieldResponse(restCall, fieldName, URIUtils.getFieldLink(restCall, record, fieldName),
                                helper.getTotalResults(), result, nextAndPrevious[1], nextAndPrevious[0]);
                    } else {
                        restCall.getResourceWriter().sendResponse(restCall, title, helper.getTotalResults(), result, nextAndPrevious[1], nextAndPrevious[0]);
                    }
                    // Returning here skips the empty-response fallback.
                    return;
                }
            }
        }
        // Reached when there is no row, no sub-fields, or no case-insensitive match; an empty
        // response is sent with a total of -1 for XML and 0 for the generic writer.
        if (returnXml) {
            restCall.getResourceWriter().sendFieldResponse(restCall, fieldName, URIUtils.getFieldLink(restCall, record, fieldName),
                    -1, null, null, null);
        } else {
            restCall.getResourceWriter().sendResponse(restCall, title, 0L, null, null, null);
        }

    }

    @Override
    public String getResourceType() {
        return RESOURCE_TYPE;
    }

    @Override
    public String getUri() {
        return URI;
    }

    @Override
    public Log getLogger() {
        return log;
    }

    @Override
    public RestCall.HttpMethod[] getAllowedMethodsCollection() {
        return ALLOWED_METHODS_COLLECTION;
    }

    @Override
    public RestCall.HttpMethod[] getAllowedMethodsResource() {
        return ALLOWED_METHODS_RESOURCE;
    }

    /**
     * Existence is shown by fetchCqResource returning normally; failures propagate as exceptions,
     * so false is never returned.
     */
    @Override
    protected boolean checkResourceExists(RestCall restCall, String id)
            throws WvcmException, RestException {
        fetchCqResource(restCall, id);
        return true;
    }
    
    /**
     * HEAD goes through doGetCollection and therefore also fails with NOT_IMPLEMENTED.
     */
    @Override
    public void doHeadCollection(RestCall restCall) throws Exception {
        doGetCollection(restCall);
    }
    
    @Override
    public void doPostCollection(RestCall restCall) throws Exception {		
        String fieldName = null;
        String refUrls = null;
        // Only an exact application/xml type is parsed as XML; any other type is parsed as JSON,
        // and a missing Content-Type gives 400 from getContentType.
        if (isXMLRequest(restCall)) {
            Document doc = toDOM(restCall);
            // The XML root element names the field; getNodeName returns the qualified name, so a
            // prefixed root keeps its prefix.
            fieldName = doc.getDocumentElement().getNodeName();
            refUrls = extractURLValuesFromXML(doc);
        }
        else{
        	JSONObject jObj = toJSON(restCall);
            fieldName = findFieldName(jObj);
            refUrls = extractURLValuesFromJSON(fieldName, jObj);
        }
        
        CqRecord record = toRecord(restCall);
        // Fails with 400 before anything is modified if the field is not a resource list.
        CqFieldValue<Object> fieldInfo = getFieldValueAndCheckType(restCall, record, fieldName);

        Object oldFieldValue = fieldInfo.getValue();
        //If oldFieldValue is of ResourceList type, get the current set of URLs and append to the input refUrls
        if ( oldFieldValue instanceof ResourceList<?> ) {
        	ResourceList<?> resourceList = (ResourceList<?>)oldFieldValue;
        	for (Iterator<?> iterator = resourceList.iterator(); iterator.hasNext();) {
				// Each member of the list is cast to Resource so that its link can be built.
				Resource resource = (Resource) iterator.next();
				refUrls += URIUtils.getLink(restCall, resource) + "\n";
			}
        }
        //Call modifyRecord by passing the current list of URLs and the URLs provided in the request by user
        Map<String, Object> fieldNameValueMap = new HashMap<String, Object>();
        // A single-entry map from the field name to the newline-separated URL string.
        fieldNameValueMap.put(fieldName, refUrls);
        updateRecord(restCall, record, fieldNameValueMap);
    }
    
    /**
     * Reads only the field's type, rejects any field that is not RESOURCE_LIST with 400, and
     * returns the field info so that callers can read its current value.
     */
    private CqFieldValue<Object> getFieldValueAndCheckType(RestCall restCall, 
    		CqRecord record, String fieldName) throws WvcmException, RestException {
    	//Fetch the field type of the given field from the CQ record
    	CqRecord.FieldName<Object> fieldNameObj = new CqRecord.FieldName<Object>(fieldName);
        PropertyRequestItem.PropertyRequest req = new PropertyRequestItem.PropertyRequest(
        		  fieldNameObj.nest(CqFieldDefinition.FIELD_TYPE)
        		);
    	// The returned proxy holds the requested field type, so it replaces the original before
    	// getFieldInfo is called.
    	record = (CqRecord) record.doReadProperties(req);
    	
    	// Get the field info of the given field
        CqFieldValue<Object> fieldInfo = record.getFieldInfo(fieldNameObj);

        //If field type is not reference list (ie an incorrect field name is passed) throw Rest exception
    	if (!fieldInfo.getFieldType().equals(CqFieldValue.ValueType.RESOURCE_LIST)) {
    		// The client message is formatted with the field name and returned with status 400.
    		String msg = MessageFormat.format(
        			restCall.clientMessages().getString("FieldHandler.notReferenceList"),
        			fieldName);
    		throw new RestException(HttpServletResponse.SC_BAD_REQUEST, msg);
    	}
    	return fieldInfo;
    }

    private boolean isJSONRequest(RestCall restCall) throws RestException{
    	// The comparison is exact and case-sensitive, after getContentType has removed any
    	// parameters.
    	return getContentType(restCall).equals("application/json");
    }
    
    private boolean isXMLRequest(RestCall restCall) throws RestException{
    	return getContentType(restCall).equals("application/xml");
    }
    
    /**
     * Strips parameters, so "application/json; charset=UTF-8" becomes "application/json"; a
     * request without a Content-Type header fails with 400.
     */
    private String getContentType(RestCall restCall) throws RestException{
    	String contentType = restCall.getServletRequest().getContentType();
        if (contentType != null) { 
        	contentType = contentType.split(";", 2)[0];    //get only before the ';' char  
        }                                
        else {
        	throw new RestException(HttpServletResponse.SC_BAD_REQUEST, restCall.clientMessages().getString("unsupportedRequestContentType"));    
        }
        return contentType;
    }
    
    /**
     * Used by PUT: the body is parsed as JSON only for application/json, and any other type is
     * parsed as XML.
     */
    private String extractURLValuesFromRequest(RestCall restCall) throws SAXException, IOException, RestException, ParserConfigurationException{
    	String refUrls = null;
        
    	if ( isJSONRequest(restCall) ) {
    		refUrls = extractURLValuesFromJSON(toJSON(restCall));
    	}
    	else {
    		 refUrls = extractURLValuesFromXML(toDOM(restCall));
    	}
    	
    	return refUrls;
    }

	/**
	 * Only an explicit length of zero is rejected; an unknown length, which the servlet API
	 * reports as -1, passes through.
	 */
	private void checkContentLength(RestCall restCall) throws RestException {
		int contentLength = restCall.getServletRequest().getContentLength();
        if (contentLength == 0) {
            throw new RestException(HttpServletResponse.SC_BAD_REQUEST, restCall.clientMessages().getString("Content.expected"));
        }
	}
	
    private JSONObject toJSON(RestCall restCall) throws RestException, IOException {
    	checkContentLength(restCall);    
    	// Reads the whole body through the request's character reader.
    	return JSONObject.parse(restCall.getServletRequest().getReader());
    }
    
    private Document toDOM(RestCall restCall) throws RestException, SAXException, IOException, ParserConfigurationException {
    	// Check for Content Length
    	checkContentLength(restCall);
        
    	// Parse the XML Request
    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed so that getNamespaceURI and getAttributeNS in
        // extractURLValuesFromXML see the namespaces.
        factory.setNamespaceAware(true);
        // Reject DOCTYPE declarations so no external entities are resolved
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder().parse(restCall.getServletRequest().getInputStream());
    }

    /**
     * The action to run comes from the rcm.action query parameter; if it is null or empty, the
     * request fails with 400 before modifyRecord is called.
     */
    private void updateRecord(RestCall restCall, CqRecord  record, Map<String, Object> fieldNameValueMap) throws RestException, WvcmException, IOException {
    	// Get the Action Name from the query parameters
        String actionName = restCall.getServletRequest().getParameter("rcm.action");            
        if (!(actionName != null && !"".equals(actionName))) {
        	throw new RestException(HttpServletResponse.SC_BAD_REQUEST, restCall.clientMessages().getString("missingActionName"));
        }
        // perform the modifyRecord operation
        CmApiUtils.modifyRecord(restCall, record, actionName, fieldNameValueMap );   	
    }
    
    /**
     * Collects the RDF resource attribute of each direct child element in the namespace named
     * here, one per line; other children are ignored, and a child without the attribute still adds
     * a line.
     */
    private String extractURLValuesFromXML(Document doc)
			throws SAXException, IOException {
		// Extracting the attributes and values 
        NodeList nodeList = doc.getDocumentElement().getChildNodes();
        String refUrls = "";
        for ( int i = 0 ; i < nodeList.getLength(); i++ ) {
            Node node = nodeList.item(i);
            if ( ( node.getNodeType() == Node.ELEMENT_NODE ) && ( "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/".equals(node.getNamespaceURI()) ) ) {
                Element elem = ((Element) node);
                String urlValue = elem.getAttributeNS("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource");
                refUrls += urlValue + "\n";
            }
        }
		return refUrls;
	}

    /**
     * Returns the first key without a ':' in the object's iteration order, or null when the object
     * is empty or every key contains a colon.
     */
    private String findFieldName(JSONObject jObj) {
    	// Extracting the attributes and values
    	String fieldName = null;
    	
    	final Iterator<Map.Entry<String, Object>> iter = jObj.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Object> entry = iter.next();
			String keyName = entry.getKey();
			if ( keyName.indexOf(':') > -1  ) // Skip prefixed keys such as namespace declarations.
				continue;
			else {
				fieldName = keyName;
				break;
			}
		}
		return fieldName;
	}

	private String extractURLValuesFromJSON(JSONObject jObj) throws SAXException, IOException {
		// Used by the PUT path, which has no field name from the URI body, so the name is found
		// from the object's keys.
		return extractURLValuesFromJSON( findFieldName(jObj), jObj);
    }
    
	/**
	 * Returns an empty string when the field's value is not a JSON array; non-object members and
	 * members without rdf:resource are skipped, so {"Children":[{"rdf:resource":"u1"},{"x":1}]}
	 * gives "u1\n".
	 */
	private String extractURLValuesFromJSON( String fieldName, JSONObject jObj) throws SAXException, IOException {
		String refUrls = "";
    	JSONArray jsonArray = null;
    	Object obj = jObj.get(fieldName);
		if (obj instanceof JSONArray)
			jsonArray = (JSONArray) obj;
		else
			return refUrls;
		for (Object object : jsonArray) {
			if (object instanceof JSONObject) {
				JSONObject jso = (JSONObject)object;
				//Collect the rdf:resource value of each member, if present
				Object resourceUrl = jso.get("rdf:resource");
				if ( resourceUrl != null )
					refUrls += resourceUrl.toString() + "\n";
			}
		}
		return refUrls;
	}
    
    /**
     * Unlike POST, which appends existing references, PUT sets the field to only the request's
     * URLs; the type check's return value is discarded.
     */
    @Override
    public void doPutResource(RestCall restCall, String resourceId) throws Exception {
    	CqRecord record = toRecord(restCall);

    	//Check to ensure the field type is a reference field and if not throw application exception
        getFieldValueAndCheckType(restCall, record, resourceId);
       
        Map<String, Object> fieldNameValueMap = new HashMap<String, Object>();
        fieldNameValueMap.put(resourceId, extractURLValuesFromRequest(restCall));
       
        updateRecord(restCall, record, fieldNameValueMap);
    }

	private CqRecord toRecord(RestCall restCall) throws WvcmException,
			RestException {
		// The record id is taken from the request URI by URIUtils.findResourceId.
		return CmApiUtils.toRecord(URIUtils.findResourceId(restCall), restCall);
	}
}
