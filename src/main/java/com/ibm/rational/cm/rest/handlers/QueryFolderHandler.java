/*
 * Lists the contents of stored query folders. A GET on the collection either resolves a folder by
 * its user-friendly name from the rcm.name parameter or, without that parameter, returns the user
 * database's personal and public folders. A GET on a resource resolves a folder by its stable id.
 * Both folder paths read the folder's display name and child list in one request, then pass the
 * children through WorkspaceFilter, which drops reports, report formats and non-list queries
 * before the resource writer sends the result.
 */
package com.ibm.rational.cm.rest.handlers;

import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.response.RestException;
import com.ibm.rational.cm.rest.utils.ResourceFilter;
import com.ibm.rational.stp.client.internal.core.CoreResourceList;
import com.ibm.rational.wvcm.stp.StpLocation;
import com.ibm.rational.wvcm.stp.StpProvider;
import com.ibm.rational.wvcm.stp.StpResource;
import com.ibm.rational.wvcm.stp.cq.CqProvider;
import com.ibm.rational.wvcm.stp.cq.CqQuery;
import com.ibm.rational.wvcm.stp.cq.CqQueryFolder;
import com.ibm.rational.wvcm.stp.cq.CqReport;
import com.ibm.rational.wvcm.stp.cq.CqReportFormat;
import com.ibm.rational.wvcm.stp.cq.CqResource;
import com.ibm.rational.wvcm.stp.cq.CqUserDb;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.wvcm.PropertyRequestItem;
import javax.wvcm.Resource;
import javax.wvcm.ResourceList;
import javax.wvcm.WvcmException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/***
 * Query Folders:
 * 
 * GET http://localhost:8090/pa/query-folder?rcm.name=<folderName> list child queries and subfoldres
 * GET http://localhost:8090/pa/query-folder/<db-id> list child queries and subfolders
 * 
 *
 */
public class QueryFolderHandler extends CqRestUriHandler
{

    public static final String URI = "query-folder";
    public static final String RESOURCE_TYPE = "cq-queryfolder";
    public static final RestCall.HttpMethod[] ALLOWED_METHODS_RESOURCE = new RestCall.HttpMethod[] {RestCall.HttpMethod.GET};
    public static final RestCall.HttpMethod[] ALLOWED_METHODS_COLLECTION = new RestCall.HttpMethod[] {RestCall.HttpMethod.GET};
    
    /**
     * Proxy type names of queries, reports and report formats, resolved once by {@link WorkspaceFilter}.
     */
    static String queryProxyType = null;
    /**
     * These three static fields are shared by every handler instance and every WorkspaceFilter;
     * they start null and are filled together on first use.
     */
    static String reportProxyType = null;
    static String reportFormatProxyType = null;

    @Override
    public void doGetCollection(RestCall restCall)
        throws Exception
    {
        HttpServletRequest req = restCall.getServletRequest();

        // The parameter holds a folder path in the query namespace; its absence selects the
        // listing of the two root folders.
        String path = req.getParameter(RcmConstants.RCM_NAME_PARAMETER);
        try
        {
            CqUserDb userDb = restCall.getUserDb();
            if (path != null)
            {
                CqProvider p = restCall.getUserDb().cqProvider();
                CqQueryFolder queryFolder = p.cqQueryFolder(p.userFriendlySelector(StpProvider.Domain.CLEAR_QUEST, StpLocation.Namespace.QUERY, path, userDb.stpLocation().getRepo()));
                // The returned resource is cast back to CqQueryFolder; the child list is read here
                // with QUERY_FOLDER_CONTENT_PROPERTIES so that the filter can test each child's
                // query type without another server round trip.
                queryFolder = (CqQueryFolder)queryFolder.doReadProperties(QUERY_FOLDER_CONTENT_PROPERTIES);
                // The raw path string serves as the response title, since this branch never reads
                // the folder's display name.
                restCall.getResourceWriter().sendResponse(restCall, path, new WorkspaceFilter(p).filter(queryFolder.getChildList()), null);
            }
            else
            {
                // Only the two root folders and their display name and location are read, not
                // their children, so this listing is one level deep.
                userDb = (CqUserDb) userDb.doReadProperties(new PropertyRequestItem.PropertyRequest(
                    CqUserDb.PUBLIC_FOLDER.nest(CqQueryFolder.DISPLAY_NAME, CqQueryFolder.USER_FRIENDLY_LOCATION),
                    CqUserDb.PERSONAL_FOLDER.nest(CqQueryFolder.DISPLAY_NAME, CqQueryFolder.USER_FRIENDLY_LOCATION)));
                ResourceList<CqResource> list = (ResourceList<CqResource>) new CoreResourceList(new CqResource[0]);
                // The personal folder is added before the public one, which fixes their order in
                // the response.
                list.add(userDb.getPersonalFolder());
                list.add(userDb.getPublicFolder());
                restCall.getResourceWriter().sendResponse(restCall,
                    restCall.clientMessages().getString("QueryFolderHandler.queryFolderCollection"),
                    list, null);
            }
        }
        catch (ClassCastException e)
        {
            log.debug(e.getLocalizedMessage());

            throw new RestException(HttpServletResponse.SC_BAD_REQUEST,restCall.clientMessages().getString("QueryFolderHandler.badPath"));
        }
    }

    @Override
    public void doGetResource(RestCall restCall, String resource)
        throws Exception
    {
        // A null id leaves the method without writing anything to the response.
        if (resource != null)
        {
            CqProvider p = restCall.getUserDb().cqProvider();
            CqUserDb userDb = restCall.getUserDb();
            CqQueryFolder queryFolder = p.cqQueryFolder(
                p.stableSelector(StpProvider.Domain.CLEAR_QUEST, p.proxyType(CqQueryFolder.class), resource, userDb.stpLocation().getRepo()));
            queryFolder = (CqQueryFolder)queryFolder.doReadProperties(QUERY_FOLDER_CONTENT_PROPERTIES);
            restCall.getResourceWriter().sendResponse(restCall,  queryFolder.getDisplayName(),
                new WorkspaceFilter(p).filter(
                queryFolder.getChildList()), null);
        }
    }

    /**
     * QUERY_TYPE is nested into the child list because WorkspaceFilter.select calls getQueryType
     * on every child that is a query.
     */
    private static final PropertyRequestItem.PropertyRequest QUERY_FOLDER_CONTENT_PROPERTIES = new PropertyRequestItem.PropertyRequest(
        CqQueryFolder.DISPLAY_NAME, CqQueryFolder.CHILD_LIST.nest(
            StpResource.USER_FRIENDLY_LOCATION, StpResource.DISPLAY_NAME, CqQuery.QUERY_TYPE));
    
    @Override
    public String getResourceType()
    {
        return RESOURCE_TYPE;
    }

    @Override
    public String getUri()
    {
        return URI;
    }

    private class WorkspaceFilter extends ResourceFilter
    {
        public WorkspaceFilter(CqProvider p)
        {
            try
            {
                // The lookup repeats while any of the three names is still null, so a failed
                // attempt is retried by the next filter instance.
                if (queryProxyType == null || reportProxyType == null || reportFormatProxyType == null)
                {
                    queryProxyType = p.proxyType(CqQuery.class);
                    reportProxyType = p.proxyType(CqReport.class);
                    reportFormatProxyType = p.proxyType(CqReportFormat.class);
                }
            }
            catch (WvcmException e)
            {
            }
        }
        @Override
        public boolean select(Resource resource)
        {
            CqResource cqResource = (CqResource)resource;
            try
            {
                // Queries are kept only when their type is LIST; reports and report formats are
                // always dropped; any other child, such as a subfolder, is kept.
                if (cqResource.proxyType().equals(queryProxyType))
                {
                    CqQuery query = (CqQuery)resource;
                    if (!query.getQueryType().equals(CqQuery.QueryType.LIST))
                        return false;
                    else
                        return true;
                }
                else if (cqResource.proxyType().equals(reportProxyType) ||
                    cqResource.proxyType().equals(reportFormatProxyType))
                    return false;
                else
                    return true;
            }
            catch (WvcmException e)
            {
                // A child whose proxy type or query type cannot be read is kept rather than
                // dropped.
                return true;
            }
        }
    }

    @Override
    public Log getLogger()
    {
        return log;
    }
    private Log log = LogFactory.getLog(QueryFolderHandler.class);

    @Override
    public RestCall.HttpMethod[] getAllowedMethodsCollection()
    {
        return ALLOWED_METHODS_COLLECTION;
    }

    @Override
    public RestCall.HttpMethod[] getAllowedMethodsResource()
    {
        return ALLOWED_METHODS_RESOURCE;
    }
}
