/*
 * Serves schema repositories: the collection lists them, and a single repository, addressed by
 * name, lists its user databases once the caller's credentials pass validCredentials.
 * requiresAuthentication returns false, so this handler runs its own credential check in
 * doGetResource and fetchCqResource.
 */
package com.ibm.rational.cm.rest.handlers;

import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.controller.RestCall.HttpMethod;
import com.ibm.rational.cm.rest.response.RestException;
import com.ibm.rational.cm.rest.utils.CmApiUtils;
import com.ibm.rational.wvcm.stp.cq.CqResource;

import java.io.IOException;

import javax.wvcm.WvcmException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("deprecation")
public class SchemaRepoHandler extends CqRestUriHandler
{
    public final static String URI = "repo"; //$NON-NLS-1$
    public final static String RESOURCE_TYPE = "cq-dbset"; //$NON-NLS-1$
    public final static HttpMethod[] ALLOWED_METHODS_RESOURCE = {HttpMethod.GET};
    public final static HttpMethod[] ALLOWED_METHODS_COLLECTION = {HttpMethod.GET};
    private Log log = LogFactory.getLog(SchemaRepoHandler.class);

    public void doGetCollection(RestCall restCall) throws Exception
    {
    		sendSchemaReposResponse(restCall);
    }

    public void doGetResource(RestCall restCall, String resource)
    throws Exception
	    {
    		// When validCredentials is false, this method writes no user database list.
    		if (validCredentials(restCall))
    			sendUserDbCollection(restCall, resource);
	    }
    
	public String getUri()
	    {
	        return URI;
	    }

    public String getResourceType()
    {
        return RESOURCE_TYPE;
    }

    public boolean requiresAuthentication()
    {
        return false;
    }

    /**
     * Repositories are identified by display name, the same name fetchCqResource resolves through
     * dbSetLocation.
     */
    public String getUniqueResourceIdentifier(CqResource resource) throws WvcmException
    {
        return CmApiUtils.displayName(resource);
    }

	@Override
	protected CqResource fetchCqResource(RestCall restCall, String resource) throws WvcmException, RestException
	{
		try
        {
            // Returns null instead of a repository when credentials fail; an IOException from the
            // check or the lookup is rethrown as RestException.
            if (!validCredentials(restCall)) {
                return null;
            }
            return restCall.getProvider().cqDbSet(CmApiUtils.dbSetLocation(restCall.getProvider(), resource));
        }
        catch (IOException ex)
        {
            throw new RestException(ex);
        }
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
