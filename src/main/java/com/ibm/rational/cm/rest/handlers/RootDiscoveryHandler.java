/*
 * Answers the discovery root with a document pointing at a schema catalog URL; it needs no
 * authentication and has no single resource. At the top level the URL is the base URL when nested
 * catalogs apply (the default), otherwise the catalog of the configured schema repository. When
 * mounted under a parent handler, the parent's resource id names the repository instead.
 */
package com.ibm.rational.cm.rest.handlers;

import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.controller.RestCall.HttpMethod;
import com.ibm.rational.cm.rest.properties.CMConfiguration;
import com.ibm.rational.cm.rest.response.RestException;
import com.ibm.rational.cm.rest.response.writer.discovery.RootDiscoveryDocumentWriter;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * The root discovery handler - serves the root URL of the RCM server.
 *
 */
@SuppressWarnings("deprecation")
public class RootDiscoveryHandler extends CqRestUriHandler
{
    /**
     * Static, so one writer is shared by every instance.
     */
    protected static RootDiscoveryDocumentWriter docWriter = new RootDiscoveryDocumentWriter();
    public final static String URI = "discovery";
    public final static String TYPE = "cq-discovery-root";
    public final static HttpMethod[] ALLOWED_METHODS_RESOURCE =
    {
        HttpMethod.GET
    };
    
    public final static HttpMethod[] ALLOWED_METHODS_COLLECTION =
    {
        HttpMethod.GET
    };

    private Log log = LogFactory.getLog(RootDiscoveryHandler.class);
    
    @Override
    public void doGetCollection(RestCall restCall) throws Exception
    {
    	// No parent handler means this handler answers at the server root.
    	if(getParentHandler()==null)
    	{
	        // compute the default schema
	        String catalogURL = nestedCatalogs(restCall)? restCall.getBaseUrl(): defaultSchemaCatalog(restCall);
	        docWriter.sendResponse(restCall, catalogURL);
    	}
    	else
    	{
    		// Under a parent, the parent's path id names the schema repository to point at.
    		String schemaRepository = restCall.getResourceIdForHandler(getParentHandler());
    		docWriter.sendResponse(restCall, schemaCatalog(restCall, schemaRepository));
    	}
    }

    /**
     * A single resource is not defined for the discovery root, so doGetResource
     * always reports a bad request.
     */
    @Override
    public void doGetResource(RestCall restCall, String resourceId) throws RestException
    {
        throw new RestException(HttpServletResponse.SC_BAD_REQUEST);
    }
    

    public boolean requiresAuthentication()
    {
        return false;
    }

    @Override
    public HttpMethod[] getAllowedMethodsCollection()
    {
    	return ALLOWED_METHODS_COLLECTION;
    }

    @Override
    public HttpMethod[] getAllowedMethodsResource()
    {
    	return ALLOWED_METHODS_RESOURCE;
    }

    @Override
    public Log getLogger()
    {
        return log;
    }
    
    public String getResourceType()
    {
        return TYPE;
    }

	@Override
	public String getUri()
	{
		return URI;
	}
	
    /**
     * Parses rcm.nestedCatalogs strictly: absent or "true" gives true, and "false" gives false.
     * Any other value, including "TRUE", gives 400.
     */
    protected boolean nestedCatalogs(RestCall c) throws RestException
    {
        String nestedCatalogs = c.getServletRequest().getParameter("rcm.nestedCatalogs");
        if (nestedCatalogs == null)
            return true;
        
        if (nestedCatalogs.equals("true")) // $NON-NLS-1$
            return true;
        
        if (nestedCatalogs.equals("false")) // $NON-NLS-1$
            return false;
        
        throw new RestException(HttpServletResponse.SC_BAD_REQUEST);
    }

    /**
     * Uses the configured schema repository. When none is configured (null or empty), it replies
     * 409 instead of building a URL with an empty segment.
     */
    protected String defaultSchemaCatalog(RestCall c) throws RestException
    {
        String schemaRepository = CMConfiguration.getInstance().getSchema();
        if (schemaRepository == null || schemaRepository.equals(""))
        	throw new RestException(HttpServletResponse.SC_CONFLICT);
        
        return schemaCatalog(c, schemaRepository);
    }

    /**
     * Builds base/repo/name/ with a trailing slash. For example, base "B" and repository "R" give
     * "B/repo/R/".
     */
    private String schemaCatalog(RestCall c, String schemaRepository) throws RestException
    {
    	StringBuffer b =new StringBuffer(c.getBaseUrl());
    	b.append("/");
    	b.append(SchemaRepoHandler.URI);
    	b.append("/");
    	b.append(schemaRepository);
    	b.append("/");
    	return b.toString();
    }
}
