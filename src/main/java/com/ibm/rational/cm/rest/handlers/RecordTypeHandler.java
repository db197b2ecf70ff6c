/*
 * Exposes record types. The collection returns either one type looked up by name or all types of
 * the user database. When rcm.action asks for creation, that list is narrowed to submittable
 * types. A single type, addressed by numeric dbid, is written as an XSD schema. Both collection
 * paths read with the property list from getProperties, so the submittable flag is already loaded
 * when CreatableFilter checks it.
 */
package com.ibm.rational.cm.rest.handlers;

import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.controller.RestCall.HttpMethod;
import com.ibm.rational.cm.rest.response.ContentHandlerRegistry;
import com.ibm.rational.cm.rest.response.RestException;
import com.ibm.rational.cm.rest.response.writer.xsd.IXsdWriter;
import com.ibm.rational.cm.rest.utils.CmApiUtils;
import com.ibm.rational.cm.rest.utils.IResourceFilter;
import com.ibm.rational.cm.rest.utils.ResourceFilter;
import com.ibm.rational.cm.rest.utils.StringUtils;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;
import com.ibm.rational.wvcm.stp.cq.CqResource;
import com.ibm.rational.wvcm.stp.cq.CqUserDb;

import javax.servlet.http.HttpServletRequest;
import javax.wvcm.PropertyRequestItem;
import javax.wvcm.PropertyRequestItem.PropertyRequest;
import javax.wvcm.Resource;
import javax.wvcm.ResourceList;
import javax.wvcm.WvcmException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("deprecation")
public class RecordTypeHandler extends CqRestUriHandler
{
	//Creatable == Submittable 
	class CreatableFilter extends ResourceFilter
	{

		/** {@inheritDoc}*/
		@Override
		public boolean select(Resource cqResource)
		{
        	if (cqResource instanceof CqRecordType)
        	{
        		try
				{
        		return ((CqRecordType)cqResource).getIsSubmittable();
				} catch (WvcmException e)
				{
					return false;
				}
        	}
        	return false;
		}
		
	}
    public final static String URI = "record-type";
    public final static String RESOURCE_TYPE = "cq-rectype";
    public final static HttpMethod[] ALLOWED_METHODS_RESOURCE = {HttpMethod.GET};
    public final static HttpMethod[] ALLOWED_METHODS_COLLECTION = {HttpMethod.GET};

    /**
     * Read with every record type; IS_SUBMITTABLE is the value CreatableFilter relies on.
     */
    private final static PropertyRequestItem[] INTERNAL_PROPERTIES = new PropertyRequestItem[] {
    	CqRecordType.IS_STATELESS,
    	CqRecordType.IS_SUBMITTABLE,
    	CqRecordType.STABLE_LOCATION, 
    	CqRecordType.USER_DB.nest(new PropertyRequestItem[]{CqUserDb.DISPLAY_NAME})
    };

    private Log	log = LogFactory.getLog(RecordTypeHandler.class);

    /**
     * A non-empty rcm.name selects one record type by name; an absent or empty value lists all
     * types.
     */
    public void doGetCollection(RestCall restCall) throws Exception
    {
       	HttpServletRequest req = restCall.getServletRequest();
        String typeName = req.getParameter("rcm.name");
        if (typeName != null && !typeName.equals(""))
        {
            CqResource recordType = restCall.getProvider().cqRecordType(CmApiUtils.recordTypeLocation(restCall.getUserDb(), typeName));
            PropertyRequestItem[] props = getProperties(restCall, null);
            PropertyRequest pr = restCall.getResourceWriter().buildPropertyRequest(props);
            // Properties are only read when the writer builds a request; otherwise the type is
            // sent as obtained from the provider.
            if (pr != null)
                recordType = (CqRecordType)recordType.doReadProperties(pr);
            
            // Only top-level property names are passed on to the writer.
            restCall.getResourceWriter().sendResponse(restCall, 
            		recordType,
            		CmApiUtils.extractTopLevelPropertyNames(props));
        }
        else
            doGetRecordTypes(restCall);
    }

    /**
     * Uses only the last segment of the stable location, unlike RecordHandler's two-part id.
     */
    public String getUniqueResourceIdentifier(CqResource resource) throws WvcmException
    {
        return CmApiUtils.stableLocation(resource, true).lastSegment();
    }

    
    /**
     * Reads the whole record type set in one nested request instead of one read per type. Each
     * filter is then applied in turn to the previous result.
     */
    private void doGetRecordTypes(RestCall restCall) throws Exception
    {	    
        CqUserDb userDb = restCall.getUserDb();        
        
	    // getProperties return all InternalProperties and the properties that the user specifies as input parameter 
	    PropertyRequestItem[] props = getProperties(restCall, null);
        // Read the record type set from the user db
        userDb = (CqUserDb)userDb.doReadProperties(new PropertyRequest(new PropertyRequestItem[] {
                        CqUserDb.RECORD_TYPE_SET.nest(new PropertyRequestItem[]{
                        	// Read the record types with the combined properties so
                        	// that the filter can work properly.
                    		(restCall.getResourceWriter().buildPropertyRequest(props))} )
            } ));

        ResourceList<? extends Resource> recordTypeList = userDb.getRecordTypeSet();
        
        // run filter(s), matching what the filter is aiming for the result will be different
        IResourceFilter[] filters = getResourceFilters(restCall);
        // With no filters, the set is sent unchanged.
        if (filters.length > 0)
        {
            // Apply the filter to the collection of record types.
            for (IResourceFilter filter : filters)
            	recordTypeList = filter.filter(recordTypeList);
        }
        
        restCall.getResourceWriter().sendResponse(restCall, 
        		restCall.clientMessages().getString("RecordTypeHandler.recordTypeCollection"),
        		recordTypeList,
        		CmApiUtils.extractTopLevelPropertyNames(props));
    }

    /**
     * A single record type is only served as XSD; without a registered XSD writer the reply is
     * 415.
     */
    public void doGetResource(RestCall restCall, String resource)
    	throws Exception
    {
        IXsdWriter<CqRecordType> writer = ContentHandlerRegistry.getInstance().getRecordXsdWriter();
        if (writer == null)
        {
            restCall.sendErrorUnsupportedContentType();
            return;
        }
        // Get the desired record type and pass it to the response writer.
        writer.sendResponse(restCall, fetchRecordType(restCall, resource));
    }
    
    /**
     * Public typed accessor over fetchCqResource.
     */
    public CqRecordType recordType(RestCall restCall, String resource) throws WvcmException, RestException
    {
    	return (CqRecordType)fetchCqResource(restCall, resource);
    }

    protected CqResource fetchCqResource(RestCall restCall, String resourceId) throws WvcmException, RestException
    {
    	return fetchRecordType(restCall, resourceId);
    }
    
    /**
     * Parses the path id as a long dbid with StringUtils.toLong and builds the type location in
     * the current user database. For example, id "42" is looked up as dbid 42.
     */
    protected CqRecordType fetchRecordType(RestCall restCall, String resourceId) throws WvcmException, RestException
    {
    	long dbid = StringUtils.toLong(resourceId, restCall);
    	CqUserDb db = restCall.getUserDb();
        return db.cqProvider().cqRecordType(CmApiUtils.recordTypeLocation(db, dbid));
    }

    public String getUri()
    {
        return URI;
    }

    public String getResourceType()
    {
        return RESOURCE_TYPE;
    }
    
    /**
     * The properties that should always be accessed from the provider
     * @return The properties protected by this URI handler
     */
    @Override
	protected PropertyRequestItem[] getHandlerProperties()
	{
		return INTERNAL_PROPERTIES;
	}
    
    /**
     * If any resource filters are requested, build them here.
     */
    private IResourceFilter[] getResourceFilters(RestCall restCall)
    {
        // Only an rcm.action equal to the CREATE action name adds CreatableFilter. Any other
        // value, or none, yields an empty filter array.
        String actionType = restCall.getServletRequest().getParameter("rcm.action");
        if (actionType != null && actionType.length() > 0)
        {
        	if (ActionType.CREATE.getName().equals(actionType))
        		return new IResourceFilter[]{new CreatableFilter()};
        }
        return new IResourceFilter[0];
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
	
	/**
	 * Sets the XML content type before delegating, so the HEAD reply carries application/xml.
	 */
	@Override
	public void doHeadResource(RestCall restCall, String resourceId) throws Exception
	{
		restCall.getServletResponse().setContentType("application/xml");
		super.doHeadResource(restCall, resourceId);
	}
}
