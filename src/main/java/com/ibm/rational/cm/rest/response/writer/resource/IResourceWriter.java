/*
 * Declares what a resource writer for one set of content types must provide, on top of
 * IContentHandler. Callers shape the fetch through buildPropertyRequest or buildDisplayFields and
 * use populateProxy. They then pick the sendResponse overload that fits the result: a single
 * resource, a resource list, a hit set, a result set, precomputed query rows, or one row.
 * HIDDEN_PROPERTIES is shared state read by ResourceWriterUtils.isHidden, which matches entries
 * with equals.
 */
package com.ibm.rational.cm.rest.response.writer.resource;

import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.handlers.IContentHandler;
import com.ibm.rational.cm.rest.response.RestException;
import com.ibm.rational.cm.rest.utils.QueryRow;
import com.ibm.rational.wvcm.stp.StpLocation;
import com.ibm.rational.wvcm.stp.cq.CqHitSet;
import com.ibm.rational.wvcm.stp.cq.CqProvider;
import com.ibm.rational.wvcm.stp.cq.CqQuery;
import com.ibm.rational.wvcm.stp.cq.CqResource;
import com.ibm.rational.wvcm.stp.cq.CqResultSet;

import java.io.IOException;
import java.util.Map;

import javax.wvcm.PropertyNameList;
import javax.wvcm.PropertyRequestItem;
import javax.wvcm.Resource;
import javax.wvcm.ResourceList;
import javax.wvcm.WvcmException;

public interface IResourceWriter extends IContentHandler {

    /**
     *  Properties which should never be returned,
     *  even if specified (e.g., in a "select" query).
     */
    public static final PropertyNameList.PropertyName<?>[] HIDDEN_PROPERTIES = {
        CqResource.USER_FRIENDLY_LOCATION,
        CqResource.STABLE_LOCATION
    };

    /**
     * Returns the property request to fetch; XHtmlResourceWriter builds it by merging the caller's
     * items with its own internal properties.
     */
    public abstract PropertyRequestItem.PropertyRequest buildPropertyRequest(
        PropertyRequestItem[] properties);

    /**
     * Turns requested property names into query display fields for the record type at the given
     * user-friendly location.
     */
    public abstract CqQuery.DisplayField[] buildDisplayFields(RestCall restCall,
                                                      CqProvider provider, StpLocation typeUserFriendlyLocation,
                                                      String[] properties) throws WvcmException, RestException;

    /**
     *	True iff this writer requires that a proxy for the response
     *  resource is populated.
     */
    public abstract boolean populateProxy();

    /**
     * Writes one resource; this form carries no display property.
     */
    public abstract void sendResponse(RestCall restCall, CqResource resource,
                                      PropertyRequestItem[] properties) throws IOException,
                                                      WvcmException, RestException;

    /**
     * As above, with a display property; XHtmlResourceWriter redirects for records and never reads
     * the display property.
     */
    public abstract void sendResponse(RestCall restCall, CqResource resource,
                                      PropertyRequestItem[] properties,
                                      PropertyNameList.PropertyName<?> displayProperty) throws IOException,
                                                      WvcmException, RestException;

    /**
     * Writes a titled list of resources, selecting plain property names.
     */
    public abstract void sendResponse(RestCall restCall, String title,
                                      ResourceList<? extends Resource> resources,
                                      PropertyNameList.PropertyName<?>[] properties) throws IOException,
                                                      WvcmException, RestException;

    public abstract void sendResponse(RestCall restCall, String title,
                                      ResourceList<? extends Resource> resources,
                                      PropertyRequestItem[] properties,
                                      PropertyNameList.PropertyName<?> displayProperty) throws IOException,
                                                      WvcmException, RestException;

    /**
     * Writes a hit set as one page, with next and previous page URIs.
     */
    public abstract void sendResponse(RestCall restCall, String title,
                                      CqHitSet hitSet, String nextURI,
                                      String previousURI) throws IOException,
                                                      WvcmException, RestException;

    /**
     * Result-set forms: with the query that produced it, with paging URIs added, or with the
     * result set alone.
     */
    public abstract void sendResponse(RestCall restCall, String title,
                                      CqResultSet resultSet, CqQuery cqQuery) throws IOException,
                                                      WvcmException, RestException;

    public abstract void sendResponse(RestCall restCall, String title,
                                      CqResultSet resultSet, CqQuery query,
                                      String nextURI, String previousURI) throws IOException,
                                                      WvcmException, RestException;
    
    public abstract void sendResponse(RestCall restCall, String title,
                                      CqResultSet resultSet) throws IOException,
                                                      WvcmException, RestException;

    /**
     * Writes rows already gathered into a map, with resultSize as the total count, plus paging
     * URIs.
     */
    public void sendResponse(RestCall restCall, String title,
                             long resultSize, Map<String, QueryRow> results,
                             String nextURI, String previousURI) throws IOException,
                                             RestException, WvcmException;

    /**
     * Decides by resource type string and resource identifier; XHtmlResourceWriter accepts only
     * "cq-record" with a non-null identifier.
     */
    public boolean supports(String resourceType, String resource);

    /**
     * Writes a single query row.
     */
    public void sendResponse(RestCall restCall, QueryRow queryRow)
        throws IOException, RestException, WvcmException;
    
    /**
     * Sends a page of values for one field, with uri as the field's link and totalResults as the total.
     */
    public void sendFieldResponse(RestCall restCall, String fieldName, String uri, int totalResults, Map<String, QueryRow> results, String nextURI, String previousURI) throws IOException,
                                                  RestException, WvcmException;
}
