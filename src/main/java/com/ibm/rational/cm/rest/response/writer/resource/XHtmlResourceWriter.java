/*
 * Answers HTML and XHTML requests for a single ClearQuest record by redirecting the browser to a
 * web client rather than writing markup; buildDisplayFields and every other sendResponse overload
 * throw RestException.NOT_IMPLEMENTED. The session-wide useRcmWeb setting chooses the target. It
 * is either the RCM record module with the record's REST link as a parameter, or a CQ Web record
 * URL built from the user-friendly location. That setting is copied into fUseRcmWeb when the
 * writer is created and drives internalProperties and populateProxy, while the redirect itself
 * reads SessionManager again on each call.
 */
package com.ibm.rational.cm.rest.response.writer.resource;

import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.controller.RestUriHandler;
import com.ibm.rational.cm.rest.controller.SessionManager;
import com.ibm.rational.cm.rest.response.RestException;
import com.ibm.rational.cm.rest.uri.URIUtils;
import com.ibm.rational.cm.rest.uri.URLBuilder;
import com.ibm.rational.cm.rest.utils.CmApiUtils;
import com.ibm.rational.cm.rest.utils.QueryRow;
import com.ibm.rational.wvcm.stp.StpLocation;
import com.ibm.rational.wvcm.stp.cq.CqHitSet;
import com.ibm.rational.wvcm.stp.cq.CqProvider;
import com.ibm.rational.wvcm.stp.cq.CqQuery;
import com.ibm.rational.wvcm.stp.cq.CqRecord;
import com.ibm.rational.wvcm.stp.cq.CqResource;
import com.ibm.rational.wvcm.stp.cq.CqResultSet;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import javax.wvcm.PropertyNameList;
import javax.wvcm.PropertyRequestItem;
import javax.wvcm.Resource;
import javax.wvcm.ResourceList;
import javax.wvcm.WvcmException;

public class XHtmlResourceWriter implements IResourceWriter  {
    
    /**
     * Content types this writer answers, returned as is by getContentTypes.
     */
    public static final String MIME_TYPES[] = {
        "text/html",
        "application/xhtml+xml"
    };
    
    public CqQuery.DisplayField[] buildDisplayFields(RestCall restCall, CqProvider provider, StpLocation typeUserFriendlyLocation, String[] properties) throws WvcmException,
                                                                                                                                                              RestException {
        // This writer produces no query output, so display fields are never built.
        throw RestException.NOT_IMPLEMENTED;
    }

    /**
     * When CQ Web is used, USER_FRIENDLY_LOCATION is merged in so cqWebLocation can read it later;
     * with RCM web the extra argument is null.
     */
    public PropertyRequestItem.PropertyRequest buildPropertyRequest(PropertyRequestItem[] properties) {
        return CmApiUtils.mergeRequests(properties, internalProperties());
    }

    public void sendResponse(RestCall restCall, CqResource resource, PropertyRequestItem[] properties) throws IOException, WvcmException,
                                                                                                                RestException {
       // The four-argument overload never reads the display property, so passing null changes
       // nothing.
       sendResponse(restCall, resource, properties, (PropertyNameList.PropertyName<?>) null);
    }
    
    public void sendResponse(RestCall restCall, CqResource resource, PropertyRequestItem[] properties, PropertyNameList.PropertyName<?> displayProperty) throws IOException, WvcmException,
                                                                                                                RestException {
        // A null resource also fails this instanceof check and gets NOT_IMPLEMENTED.
        if ( !(resource instanceof CqRecord) ) {
            throw RestException.NOT_IMPLEMENTED;
        }
        // Records are shown by redirecting to the web client
        if(SessionManager.getInstance().useRcmWeb()) {
            restCall.sendRedirect(rcmWebLocation(restCall, resource));
        }
        else {
            restCall.sendRedirect(cqWebLocation(restCall, resource));
        }
    }

    /**
     * Appends the last segment of the user-friendly location to the CQ Web record context and
     * passes the parent's last segment as recordType. For a location whose last two segments are
     * Defect and R1, this gives context/R1 with recordType=Defect, format=HTML and noframes=true,
     * joined by URLBuilder. It needs USER_FRIENDLY_LOCATION on the resource, which is why
     * internalProperties asks for it.
     */
    private String cqWebLocation(RestCall restCall, CqResource resource) throws WvcmException, UnsupportedEncodingException, NumberFormatException, MalformedURLException {
        StringBuffer location = new StringBuffer();
      
        location.append(URIUtils.getCqWebRecordContext(restCall));
        location.append('/');
        StpLocation l = resource.getUserFriendlyLocation();
        location.append(l.lastSegment());
        
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("recordType", l.parent().lastSegment());
        parameters.put("format", "HTML");
        parameters.put("noframes", "true");
        
        return URLBuilder.buildURL(location.toString(), parameters);
    }
    
    /**
     * Joins the RCM record module URI and the record's REST link as a single resource query
     * parameter: module URI M and link L give M?resource=L, with the link appended as returned.
     */
    private String rcmWebLocation(RestCall restCall, CqResource resource) throws WvcmException, UnsupportedEncodingException{
        StringBuffer location = new StringBuffer(URIUtils.getRcmRecordModuleURI(restCall));
        location.append("?");
        location.append("resource");
        location.append("=");
        location.append(URIUtils.getLink(restCall, resource));
        return location.toString();
    }
    

    public void sendResponse(RestCall restCall, String title, ResourceList<? extends Resource> resources, PropertyNameList.PropertyName<?>[] properties) throws IOException, WvcmException,
                                                                                                                                             RestException {
        throw RestException.NOT_IMPLEMENTED;
    }

    public void sendResponse(RestCall restCall, String title, ResourceList<? extends Resource> resources, PropertyRequestItem[] properties, PropertyNameList.PropertyName<?> displayProperty) throws IOException, WvcmException,
                                                                                                                                                                                     RestException {
        throw RestException.NOT_IMPLEMENTED;
    }

    public void sendResponse(RestCall restCall, String title, CqHitSet hitSet, String nextURI, String previousURI) throws IOException, WvcmException, RestException {
        throw RestException.NOT_IMPLEMENTED;
    }

    public void sendResponse(RestCall restCall, String title, CqResultSet resultSet, CqQuery cqQuery) throws IOException, WvcmException,
                                                                                                              RestException {
        throw RestException.NOT_IMPLEMENTED;
    }
    
    public String[] getContentTypes() {
        return MIME_TYPES;
    }

    /**
     * Read once per instance by the field initializer, so a later change to the session setting
     * does not reach this writer's internalProperties or populateProxy.
     */
    private boolean fUseRcmWeb = SessionManager.getInstance().useRcmWeb();
    
    /**
     * Override this when internal properties apply.
     * 
     * @return array of any internal properties, or <code>null</code> none.
     */
    protected PropertyNameList.PropertyName<?>[] internalProperties() {
        // The RCM redirect uses only the REST link, so no extra property is requested.
        if(fUseRcmWeb) {
            return null;
        }
        else {
            return INTERNAL_PROPERTIES;
        }
    }
    
    /**
     * Internal properties which are not written out but are needed
     * to build the redirect location.
     */
    private static final PropertyNameList.PropertyName<?>[] INTERNAL_PROPERTIES = { CqResource.USER_FRIENDLY_LOCATION };

    @Override
    public void sendResponse(RestCall restCall, String title, CqResultSet cqResultSet) throws IOException, WvcmException, RestException {
        throw RestException.NOT_IMPLEMENTED;
    }

    @Override
    public void sendResponse(RestCall restCall, String title, CqResultSet cqResultSet, CqQuery query, String nextURI, String previousURI) throws IOException, WvcmException, RestException {
        throw RestException.NOT_IMPLEMENTED;
    }
    
    /**
     * True only for resource type "cq-record" with a non-null resource. Both ("cq-record", null)
     * and any other type give false, and a null type is handled because the literal is on the
     * left.
     */
    public boolean supports (String resourceType, String resource){
        if ( "cq-record".equals(resourceType) ) {
            if(resource != null){
                return true;
            }
        } 
        return false;                               
    }
    
    /**
     * Same rule, taken from the call's request handler: its resource type must be "cq-record" and
     * the call must have a resource id for it; the resource argument is not read.
     */
    public boolean supports (RestCall restCall, String resource){
        RestUriHandler h = restCall.getRequestHandler();
        String resourceId = restCall.getResourceIdForHandler( h );
        if( (resourceId != null) && ( "cq-record".equals(h.getResourceType()) ) ) {
            return true;
        }
        return false;
    }

    public void sendResponse(RestCall restCall, String title, long resultSize, Map<String, QueryRow> results, String nextURI, String previousURI) throws IOException,
                                                                                                                                                        RestException, WvcmException {
        throw RestException.NOT_IMPLEMENTED;
    }
    
    /**
     * A proxy is needed only for the CQ Web redirect, which reads the resource's user-friendly
     * location.
     */
    public boolean populateProxy(){
        return !fUseRcmWeb;
    }
    
    public void sendResponse(RestCall restCall, QueryRow queryRow) throws IOException, RestException, WvcmException {
        throw RestException.NOT_IMPLEMENTED;
        
    }

    public void sendFieldResponse(RestCall restCall, String fieldName, String uri, int totalResults, Map<String, QueryRow> results, String nextURI, String previousURI) throws IOException, RestException, WvcmException {
        throw RestException.NOT_IMPLEMENTED;
    }
}
