/*
 * Serves change-management records over REST: GET on the collection finds one record by id or runs
 * a query, GET on one record returns it (or 304 when the client's ETag still matches), POST
 * creates a record and PUT updates one. Create and update go to an action handler that
 * RecordActionHandlerFactory picks for the request. A failed create is reported with an alternate
 * link to a web create form when one can be built. Record ids have the form part-part, built by
 * getUniqueResourceIdentifier, and getDefaultProperties parses the first part back to find the
 * record type whose fields it requests.
 */
package com.ibm.rational.cm.rest.handlers;

import com.ibm.icu.text.MessageFormat;
import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.controller.RestCall.HttpMethod;
import com.ibm.rational.cm.rest.controller.SessionManager;
import com.ibm.rational.cm.rest.presentation.AlternateLink;
import com.ibm.rational.cm.rest.request.IRecordActionHandler;
import com.ibm.rational.cm.rest.request.RecordActionHandlerFactory;
import com.ibm.rational.cm.rest.response.RecordCommitException;
import com.ibm.rational.cm.rest.response.RestException;
import com.ibm.rational.cm.rest.response.writer.resource.IResourceWriter;
import com.ibm.rational.cm.rest.utils.CmApiUtils;
import com.ibm.rational.cm.rest.utils.QueryRow;
import com.ibm.rational.cm.rest.utils.QueryUtils;
import com.ibm.rational.cm.rest.utils.QueryUtilsHelper;
import com.ibm.rational.cm.rest.utils.StringUtils;
import com.ibm.rational.wvcm.stp.StpLocation;
import com.ibm.rational.wvcm.stp.cq.CqFieldDefinition;
import com.ibm.rational.wvcm.stp.cq.CqRecord;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;
import com.ibm.rational.wvcm.stp.cq.CqResource;
import com.ibm.rational.wvcm.stp.cq.CqUserDb;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.wvcm.PropertyRequestItem;
import javax.wvcm.PropertyRequestItem.PropertyRequest;
import javax.wvcm.WvcmException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RecordHandler extends CqRestUriHandler
{
    public final static String URI = "record";
    public final static String RESOURCE_TYPE = "cq-record";

    /**
     * A single record accepts GET (read) and PUT (update through doPutResource); the collection
     * accepts GET (lookup or query) and POST (create through doPostCollection).
     */
    public final static HttpMethod[] ALLOWED_METHODS_RESOURCE = 
    {
        HttpMethod.GET, HttpMethod.PUT
    };
    
    public final static HttpMethod[] ALLOWED_METHODS_COLLECTION =
    {
        HttpMethod.GET, HttpMethod.POST
    };

    // properties this handler always requests: the record type and the version field
    public final static PropertyRequestItem[] internalProperties =
    {
        CqRecord.RECORD_TYPE.nest(new PropertyRequestItem[] { CqRecordType.DISPLAY_NAME, CqRecordType.STABLE_LOCATION }),
        CmApiUtils.constructFieldNamePropertyRequestItem("version")
    };
    
    // properties needed if user wants all fields names
    public final static PropertyRequestItem.PropertyRequest ALL_FIELD_NAMES =
            new PropertyRequest(new PropertyRequestItem[] { 
            CqRecordType.DISPLAY_NAME, 
            CqRecordType.STABLE_LOCATION,
            CqRecordType.FIELD_DEFINITIONS.nest(new PropertyRequestItem[] { CqFieldDefinition.DISPLAY_NAME, CqFieldDefinition.FIELD_TYPE })
            });
    
    private Log log = LogFactory.getLog(RecordHandler.class);


    public String getUri()
    {
        return URI;
    }

    
    /**
     * Chooses one of three retrievals: a lookup by rcm.name, a query answered in the query-results
     * media types, or otherwise QueryUtils.doRunSpecialQuery. Parameters are validated first, so
     * no lookup runs on a bad filter combination.
     */
    public void doGetCollection(RestCall restCall) throws Exception
    {
        HttpServletRequest req = restCall.getServletRequest();

        log.debug(MessageFormat.format(restCall.clientMessages().getString("RecordHandler.doGetCollection"),
                new String[] { req.getQueryString() }));

        checkCollectionParameters(restCall);

        // When present, rcm.name is the record id later passed to doFindRecord.
        String id = req.getParameter("rcm.name");

        // Perform one of several record retrieval options based on
        // availability of parameter values.
        if (id != null)
        {
            // perform query by record id.
        	String pageSize = req.getParameter("oslc_cm.pageSize");
            if (pageSize != null)
            {
                // oslc_cm.pageSize is not supported if query id is requested.
                String msg = MessageFormat.format(
                        restCall.clientMessages().getString("RestHandler.invalidParameter"), new String[] { "oslc_cm.pageSize",
                                restCall.getRequestUri() });
                throw new RestException(HttpServletResponse.SC_BAD_REQUEST, msg);
            }
            // If properties contain '*', then rcmType is required
            StpLocation[] types = QueryUtils.getSearchTypes(restCall);
            String properties = req.getParameter("oslc_cm.properties");
            if ((properties != null) && properties.contains("*") && (types == null || types.length != 1))
            {
                String msg = MessageFormat.format(restCall.clientMessages().getString("parameterNotSpecified"), new String[] {
                        "rcm.type" });
                throw new RestException(HttpServletResponse.SC_BAD_REQUEST, msg);

            }
            
            // findRecord throws 404 when nothing matches, so a response is only built for a found
            // record.
            Map<String, QueryRow> collection = findRecord(restCall, id);
            String title = MessageFormat.format(restCall.clientMessages().getString("RecordHandler.findById"),
                new String[] { id });
            restCall.setETag(null); // null etag for collection
            IResourceWriter ew = restCall.getResourceWriter();
            ew.sendResponse(restCall, title, -1L, collection, null, null);
        }
        else if (restCall.acceptsContentType("application/x-cq-query-results+xml")
                || restCall.acceptsContentType("application/x-cq-query-results+json"))
        {
            // The client accepts raw query results, so the query output is written in that form.
            QueryUtils.doRunQueryWithResponse(restCall);
        }
        else
        {
            QueryUtils.doRunSpecialQuery(restCall);
        }

    }

    //validates the parameters that where passed into RecordHandler.doGetCollection
    private void checkCollectionParameters(RestCall restCall) throws RestException
    {
    	//A query other than a search-terms query requires rcm.type
    	String queryValue = restCall.getServletRequest().getParameter("oslc_cm.query");
    	// For example, oslc_cm.query=status="Open" without rcm.type fails here with 403. A
    	// searchTerms query, or no query at all, is instead checked against the rcm.name and
    	// oslc_cm.query pair, also with 403.
    	if (  queryValue != null && !(queryValue.contains("oslc_cm:searchTerms")))
    		checkForRequiredFilters(new String[]{"rcm.type"}, restCall, HttpServletResponse.SC_FORBIDDEN);
    	else
    		checkForRequiredFilters(new String[]{"rcm.name","oslc_cm.query"}, restCall, HttpServletResponse.SC_FORBIDDEN);

        // compatibility check
        ArrayList<String> list= new ArrayList<String>();
        list.add("rcm.name");
        list.add("oslc_cm.query");      
        // rcm.name and oslc_cm.query are passed together to checkFilterCompatibility.
        checkFilterCompatibility(list.toArray(new String[list.size()]), restCall);
    }

    /**
     * Looks up the record by id with FIND_ANY_RECORD, limited to the types from
     * QueryUtils.getSearchTypes. A missing record gives 404. A found record is turned into
     * string-keyed query rows through QueryUtilsHelper, using the record's own type.
     */
    @SuppressWarnings("deprecation")
	private Map<String, QueryRow> findRecord(RestCall restCall, String id) throws WvcmException, IOException,
            RestException
    {
        CqUserDb db = restCall.getUserDb();
        CqRecord record = db.doFindRecord(id, CqUserDb.FindMode.FIND_ANY_RECORD, null, QueryUtils.getSearchTypes(restCall));
        if (record == null)
            throw new RestException(HttpServletResponse.SC_NOT_FOUND, restCall.clientMessages().getString("resourceNotFound"));
        CqRecordType cqRecordType = CmApiUtils.recordType(record);
        QueryUtilsHelper helper = new QueryUtilsHelper();
        return helper.query(restCall, cqRecordType, record);
    }

    /**
     * True only when the id resolves to a record and QueryUtils.exists confirms it; a null from
     * fetchCqResource yields false rather than an error.
     */
    protected boolean checkResourceExists(RestCall restCall, String resourceId) throws WvcmException, RestException
    {
        CqRecord resource = (CqRecord) fetchCqResource(restCall, resourceId);
        if(resource != null)
        {
        	if(QueryUtils.exists(restCall,resource))
        	{
        		return true;
        	}
            
        }
        return false;
    }

    /**
     * Returns one record. oslc_cm.pageSize is rejected with 400. A matching If-None-Match gives
     * 304 with the same ETag. Otherwise the record is written either through QueryUtilsHelper or
     * directly by the writer.
     */
    public void doGetResource(RestCall restCall, String resource) throws Exception
    {
        log.debug(MessageFormat.format(restCall.serverMessages().getString("RecordHandler.doGetResource"),
                new String[] { resource }));

        // for test purposes only
        if("true".equalsIgnoreCase(System.getProperty("rcm.code.coverage")) && resource.equalsIgnoreCase("TERMINATE"))
        {
        	System.exit(0);
        }
        
        // oslc_cm.pageSize makes no sense in get single record
        String pageSize = restCall.getServletRequest().getParameter("oslc_cm.pageSize");
        if (pageSize != null)
        {
            String msg = MessageFormat.format(restCall.clientMessages().getString("RestHandler.invalidParameter"), new String[] {
                    "oslc_cm.pageSize", restCall.getRequestUri() });
            throw new RestException(HttpServletResponse.SC_BAD_REQUEST, msg);
        }

        // Resolved before the ETag check; the 304 path does not use it.
        CqRecord record = (CqRecord) fetchCqResource(restCall, resource);

        IResourceWriter writer = restCall.getResourceWriter();
        
        // support etags
        String eTag = restCall.getServletRequest().getHeader("If-None-Match");
        
        if(eTag != null)
        {
            // we have an etag, perform the comparison
            if (CmApiUtils.isVersionsEqual(restCall, resource, eTag)) 
            {
                // set the status
                restCall.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                restCall.setETag(eTag);
                // if the eTag matches do not need to sendResponse.
                return;
            }
        }

        // populateProxy decides the path. When true, queryAndRespond reads the record's fields
        // through QueryUtilsHelper and also sends the response; when false, the writer serializes
        // the record as fetched.
        if (writer.populateProxy())
        {
        	CqRecordType cqRecordType =	CmApiUtils.recordType(record);
        	QueryUtilsHelper helper = new QueryUtilsHelper();
    		helper.queryAndRespond(restCall, cqRecordType,record);
        } 
        else
            writer.sendResponse(restCall, record, null);

    }

    /**
     * Resolves an id string to a record through CmApiUtils.toRecord; checkResourceExists and
     * doGetResource both go through this hook.
     */
    protected CqResource fetchCqResource(RestCall restCall, String resource) throws WvcmException, RestException
    {
        return CmApiUtils.toRecord(resource, restCall);
    }

    public String getResourceType()
    {
        return RESOURCE_TYPE;
    }

    /**
     * Builds the public id from the stable location: the parent's last segment, a dash, then the
     * record's own last segment. For example, a location ending in .../A/B gives "A-B", and
     * getDefaultProperties splits on this dash.
     */
    public String getUniqueResourceIdentifier(CqResource resource) throws WvcmException
    {
        StpLocation location = CmApiUtils.stableLocation(resource, true);
        return location.parent().lastSegment() + "-" + location.lastSegment();
    }

	/**
	 * Creates a record through the request's action handler and replies 201 with a Location header
	 * for it. If createRecord returns null, no status or header is set here.
	 */
	@Override
	public void doPostCollection(RestCall restCall) throws Exception
	{
		//Get the correct ActionHandler for the request.
        IRecordActionHandler actionHandler = null;
        try
        {
            // If the factory throws one of the caught exceptions, actionHandler stays null.
            // determineAltLink then throws inside handlePostError, and the error is sent without
            // an alternate link.
            actionHandler = RecordActionHandlerFactory.getInstance().createRecordActionHandler(restCall);
            CqRecord record = actionHandler.createRecord(restCall);
            if (record != null)
            {
            	restCall.setStatus(HttpServletResponse.SC_CREATED);
            	restCall.setLocationHeader(record);
            }
        }
        catch(WvcmException e)
        {
        	// WvcmException is logged with its stack trace and RecordCommitException with its
        	// message only; each goes to its matching handlePostError overload.
        	log.debug(e.getLocalizedMessage(),e);
        	handlePostError(restCall, actionHandler, e);
        }
        catch(RecordCommitException e)
        {
            log.debug(e.getLocalizedMessage());
        	handlePostError(restCall, actionHandler, e);
        }
	}
	
	/**
	 * Sends the commit error together with an alternate link to a create form. If building the
	 * link fails, the failure is logged and the error is sent without the link.
	 */
	private void handlePostError(RestCall restCall, IRecordActionHandler actionHandler, RecordCommitException postError) throws IOException
    {
		try
        {
			AlternateLink altLink = determineAltLink(restCall, actionHandler);
            restCall.sendError(postError, altLink);
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
            restCall.sendError(postError);
        }
    }

    /**
     * Chooses the link form from the session manager's useRcmWeb setting; exceptions propagate to
     * the caller's fallback.
     */
    private AlternateLink determineAltLink(RestCall restCall, IRecordActionHandler actionHandler) throws Exception
    {
        AlternateLink altLink;
        if(SessionManager.getInstance().useRcmWeb()) {
	        altLink = actionHandler.rcmWebCreateRecordLink(restCall);	        
        } else {
	        altLink = actionHandler.cqWebCreateRecordLink(restCall);
        }
        return altLink;
    }
	
	/**
	 * Same link-then-fallback handling as the RecordCommitException overload, applied to provider
	 * errors.
	 */
	private void handlePostError(RestCall restCall, IRecordActionHandler actionHandler, WvcmException postError) throws IOException
	{
		try
		{
            AlternateLink altLink = determineAltLink(restCall, actionHandler);
            restCall.sendError(postError, altLink);
		}
		catch (Exception e)
		{
          	//An exception here is bad.
			log.error(e.getMessage(), e);
        	restCall.sendError(postError);
		}
	}

	/**
	 * Updates a record through the action handler matched to the request. When no handler matches,
	 * it replies 415 and returns before any update.
	 */
	@Override
	public void doPutResource(RestCall restCall, String resource) throws Exception
	{
		//Get RecordActionHandler for create/update record action sequence.
		IRecordActionHandler actionHandler = RecordActionHandlerFactory.getInstance().createRecordActionHandler(restCall);
		if  (actionHandler == null) 
		{
			//Return 415 Unsupported
			restCall.sendErrorUnsupportedContentType();
			return;
		}
		//Call into updateRecord on the ActionHandler.
		actionHandler.updateRecord(restCall, resource);
	}
	
	/**
	 * Supplies internalProperties: the record type's display name and stable location, plus the
	 * version field.
	 */
	@Override
	protected PropertyRequestItem[] getHandlerProperties()
	{
		return internalProperties;
	}

    /**
     * Builds one nested request per field of the addressed record's type, each asking for the
     * field value's display name and stable location. Returns null when the call has no resource
     * id for this handler.
     */
    public PropertyRequestItem[] getDefaultProperties(RestCall restCall) throws Exception
    {
        String resource = restCall.getResourceIdForHandler(this);
        PropertyRequestItem[] props = null;
        
        if(resource != null)
        {
        	CqUserDb udb = restCall.getUserDb();
        	// The id follows getUniqueResourceIdentifier's form, and the part before the first
        	// dash is read as the record type dbid. For example, "100-42" gives s[0] = "100".
        	String[] s = resource.split("-");
        	long typeDbid = StringUtils.toLong(s[0], restCall);
        	CqRecordType recordType = restCall.getUserDb().cqProvider().cqRecordType(CmApiUtils.recordTypeLocation(udb, typeDbid)); 
        	// Field names come from the request cache's map for this type. The array is sized to
        	// the key set, so each field fills exactly one slot.
        	Map<String, Object> map = restCall.getCache().getFieldValueTypeMap(recordType);
        	int i=0;
        	props = new PropertyRequestItem[map.keySet().size()];
        	for(String fieldName : map.keySet())
        	{
        		props[i++]= (new CqRecord.FieldName(fieldName)).nest(new PropertyRequestItem[]{ CqResource.DISPLAY_NAME, CqResource.STABLE_LOCATION });
        	}
        	return props;
        }
        return props;
    }

    public Log getLogger()
    {
        return log; 
    }
    
    public HttpMethod[] getAllowedMethodsCollection()
    {
    	return ALLOWED_METHODS_COLLECTION;
    }

    public HttpMethod[] getAllowedMethodsResource()
    {
    	return ALLOWED_METHODS_RESOURCE;
    }

    

}
