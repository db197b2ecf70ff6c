/*
 * Runs stored queries and sends their results. A query is found by its user-friendly name from
 * rcm.name on the collection URI, or by its numeric stable id on a resource URI, and both paths
 * meet in executeQuery. That method reads the query's definition, then either runs it with paging
 * and sends the result set, or, for a generated query whose caller does not accept the raw results
 * types, turns its display fields into a nested property map and hands that map and the query's
 * filter to QueryUtilsHelper.
 */
package com.ibm.rational.cm.rest.handlers;

import com.ibm.icu.text.MessageFormat;
import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.response.RestException;
import com.ibm.rational.cm.rest.utils.PaginationUtils;
import com.ibm.rational.cm.rest.utils.QueryUtilsHelper;
import com.ibm.rational.cm.rest.utils.StringUtils;
import com.ibm.rational.stp.client.internal.cq.CqJniSubprovider;
import com.ibm.rational.wvcm.stp.StpLocation;
import com.ibm.rational.wvcm.stp.StpProvider;
import com.ibm.rational.wvcm.stp.cq.CqProvider;
import com.ibm.rational.wvcm.stp.cq.CqQuery;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;
import com.ibm.rational.wvcm.stp.cq.CqResultSet;
import com.ibm.rational.wvcm.stp.cq.CqUserDb;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.wvcm.PropertyRequestItem;
import javax.wvcm.WvcmException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Query:
 * 
 * GET http://localhost:8090/pa/query?rcm.name=<query-name>     execute a query and return its result
 *
 * GET http://localhost:8090/pa/query/<db-id>                   execute a query and return its result
 * GET http://localhost:8090/pa/query?rcm.contentType=application/x-cq-query-results+xml&rcm.name=<query-name> execute a query and return the results without layout
 * GET http://localhost:8090/pa/query/<db-id>?rcm.contentType=application/x-cq-query-results+xml execute a query and return the results without layout

 *
 */
public class QueryHandler extends CqRestUriHandler
{
    
    public static final String URI = "query";
    public static final String RESOURCE_TYPE = "cq-query";
    public static final RestCall.HttpMethod[] ALLOWED_METHODS_RESOURCE = new RestCall.HttpMethod[] {RestCall.HttpMethod.GET};
    public static final RestCall.HttpMethod[] ALLOWED_METHODS_COLLECTION = new RestCall.HttpMethod[] {RestCall.HttpMethod.GET};

    @Override
    public void doGetCollection(RestCall restCall)
        throws Exception
    {
        HttpServletRequest req = restCall.getServletRequest();

        String path = req.getParameter(RcmConstants.RCM_NAME_PARAMETER);
        try
        {
            // An empty name counts the same as a missing one and gives a 400 that names the
            // parameter.
            if (path == null || path.equals(""))
            {
                throw new RestException(HttpServletResponse.SC_BAD_REQUEST, 
                    MessageFormat.format(restCall.clientMessages().getString("parameterNotSpecified"),
                    new String[] {RcmConstants.RCM_NAME_PARAMETER}));
            }
            CqUserDb userDb = restCall.getUserDb();
            CqProvider p = userDb.cqProvider();
            CqQuery cqQuery = p.cqQuery(p.userFriendlySelector(StpProvider.Domain.CLEAR_QUEST, StpLocation.Namespace.QUERY, path, userDb.stpLocation().getRepo()));
            executeQuery(restCall, cqQuery);
        }
        catch (ClassCastException e)
        {
            // A cast failure while resolving the name is logged at debug level and reported as a
            // bad path with status 400.
            log.debug(e.getLocalizedMessage());

            throw new RestException(HttpServletResponse.SC_BAD_REQUEST, restCall.clientMessages().getString("QueryHandler.badPath"));
        }
    }

    @Override
    public void doGetResource(RestCall restCall, String resource)
        throws Exception
    {
        if (resource != null)
        {
            //Get the CqQuery object given the resourceId
            CqQuery cqQuery = (CqQuery)fetchCqResource(restCall, resource);
            
            executeQuery(restCall, cqQuery);
        }
    }

    @Override
    protected Object fetchCqResource(RestCall restCall, String resource)
        throws WvcmException, RestException
    {
        // The id is passed to StringUtils.toLong with the call before use, and the selector is
        // still built from the original string.
        StringUtils.toLong(resource, restCall);
        CqUserDb userDb = restCall.getUserDb();
        CqProvider p = userDb.cqProvider();
        return userDb.cqProvider().cqQuery(
            p.stableSelector(StpProvider.Domain.CLEAR_QUEST, p.proxyType(CqQuery.class), resource, userDb.stpLocation().getRepo()));
    }
    
    /**
     * Executes the query and sends its results.
     */
    private void executeQuery(RestCall restCall, CqQuery cqQuery)
        throws Exception
    {
        // Read pagination parameters
        long pageSize = PaginationUtils.getPageSize(restCall);
        // These two values are handed to doQuery or doExecute and are checked against the row
        // count once the query has run.
        long startIndex = PaginationUtils.getStartIndex(restCall);

        // Determine if the query SQL Generated
        cqQuery = (CqQuery)cqQuery.doReadProperties(new PropertyRequestItem.PropertyRequest(
            CqQuery.DISPLAY_NAME, CqQuery.DISPLAY_FIELDS, CqQuery.PRIMARY_RECORD_TYPE.nest(CqRecordType.USER_FRIENDLY_LOCATION), CqQuery.IS_SQL_GENERATED, CqQuery.FILTERING));

        CqResultSet results = null;
        // Every query without generated SQL takes this branch, and a generated query takes it only
        // when the call accepts one of the two query-results content types.
        if (!cqQuery.getIsSqlGenerated() || restCall.acceptsContentType("application/x-cq-query-results+xml")
            || restCall.acceptsContentType("application/x-cq-query-results+json"))
        {
            if (cqQuery.getIsSqlGenerated())
            {
                // Prepend the unique key field to the query's display fields
                CqQuery.DisplayField uniqueKeyField = cqQuery.cqProvider().buildDisplayField(CqQuery.UNIQUE_KEY_FIELD_PATH);
                // The array is one longer than the display fields so the unique key sits at index
                // 0 and the query's own fields shift up by one, for example three fields give an
                // array of four.
                CqQuery.DisplayField[] fields = new CqQuery.DisplayField[cqQuery.getDisplayFields().length + 1];
                fields[0] = uniqueKeyField;
                System.arraycopy(cqQuery.getDisplayFields(), 0, fields, 1, cqQuery.getDisplayFields().length);
                results = cqQuery.getPrimaryRecordType().doQuery(fields, cqQuery.getFiltering(),
                    startIndex, pageSize, CqQuery.COUNT_ROWS);
            }
            else
                results = cqQuery.doExecute(startIndex, pageSize, CqQuery.COUNT_ROWS, null);
            // A start past the last row is rejected: 50 rows with startIndex 51 gives 400, and 0
            // rows with startIndex 2 gives 400, but 0 rows with startIndex 1 is allowed so that an
            // empty query still returns an empty first page.
            if (results.getRowCount() < startIndex && (results.getRowCount() != 0 || startIndex != 1))
            {
                throw new RestException(HttpServletResponse.SC_BAD_REQUEST,  MessageFormat.format(
                    restCall.clientMessages().getString("QueryStartIndexOutofRange"), new String[] {String.valueOf(results.getRowCount())}));
            }
            // The link pair is derived from the total row count, which COUNT_ROWS asks the query
            // to fill in.
            String[] links = PaginationUtils.getPreviousNextPageLinks(restCall, (int)results.getRowCount());
            restCall.getResourceWriter().sendResponse(restCall, cqQuery.getDisplayName(),
                results, cqQuery, links[1], links[0]);
        }
        else
        if (cqQuery.getIsSqlGenerated())
        {
            // This map becomes a tree of field names in which every leaf is null and every inner
            // node is a map for a reference step.
            Map<String, Object> propertyMap = new HashMap<String, Object>();
            CqQuery.DisplayField[] displayFields = cqQuery.getDisplayFields();
            for (int i = 0; i < displayFields.length; i++)
            {
                Map<String, Object> map = propertyMap;
                // Paths are split on dots or slashes, so "Owner.login_name" and "Owner.fullname"
                // give {Owner={login_name=null, fullname=null}} and "Headline" gives
                // {Headline=null}.
                String[] path = displayFields[i].getPathName().split("[\\./]");

                for (int j = 0; j < path.length; j++)
                {
                    Map<String, Object> subMap = (Map<String, Object>)map.get(path[j]);
                    if (j != (path.length - 1))
                    {
                        // Inner steps reuse an existing map, and a step whose value is a null leaf
                        // is replaced by a new map, so "Owner" followed by "Owner.login_name"
                        // still ends with Owner mapped to a map.
                        if (subMap == null)
                        {
                            subMap = new HashMap<String, Object>();
                            map.put(path[j], subMap);
                        }
                        map = subMap;
                    }
                    else
                    {
                        // A leaf never overwrites an existing key, so "Owner.login_name" followed
                        // by "Owner" keeps the submap under Owner.
                        if (!map.containsKey(path[j]))
                            map.put(path[j], null);
                    }
                }
            }
            QueryUtilsHelper helper = new QueryUtilsHelper();
            // The filter is cast to the JNI filter node type so its operation and operand count
            // can be read.
            CqJniSubprovider.CqFilterNode node = (CqJniSubprovider.CqFilterNode)cqQuery.getFiltering();
            // invalid filtering
            if (node != null && 
                (node.getOperation() == CqQuery.Filter.Operation.CONJUNCTION || 
                 node.getOperation() == CqQuery.Filter.Operation.DISJUNCTION) && 
                 node.getOperandCount() < 1)
            {
                // An AND or OR node with no operands is replaced by no filter at all before the
                // query is handed on, so the helper runs the query unfiltered.
                cqQuery.setFiltering(null);
            }
            helper.queryAndRespond(restCall, cqQuery.getDisplayName(), propertyMap, cqQuery.getFiltering(), cqQuery.getPrimaryRecordType().getUserFriendlyLocation(),
                cqQuery.getPrimaryRecordType());
        }
    }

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

    @Override
    public Log getLogger()
    {
        return log;
    }
    private Log log = LogFactory.getLog(QueryHandler.class);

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
