/*
 * Serves read-only GET requests for the actions of a record: the collection lists the record's
 * legal actions, and a single resource is one action addressed by its numeric id within the
 * record's type. doGetCollection resolves the record from the URI's resource id, reads its display
 * name and its legal actions with the three action properties nested, and passes them to the
 * call's resource writer with a localized title. doGetResource gets a proxy from fetchCqResource
 * and reads the same three properties before writing them.
 */
package com.ibm.rational.cm.rest.handlers;

import com.ibm.icu.text.MessageFormat;
import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.controller.RestCall.HttpMethod;
import com.ibm.rational.cm.rest.response.RestException;
import com.ibm.rational.cm.rest.uri.URIUtils;
import com.ibm.rational.cm.rest.utils.CmApiUtils;
import com.ibm.rational.cm.rest.utils.StringUtils;
import com.ibm.rational.wvcm.stp.StpLocation;
import com.ibm.rational.wvcm.stp.cq.CqAction;
import com.ibm.rational.wvcm.stp.cq.CqRecord;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;

import javax.wvcm.PropertyNameList.PropertyName;
import javax.wvcm.PropertyRequestItem.PropertyRequest;
import javax.wvcm.Resource;
import javax.wvcm.ResourceList;
import javax.wvcm.WvcmException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActionHandler extends CqRestUriHandler
{
    public static final String URI = "action";
    public static final String RESOURCE_TYPE = "cq-action";
    public static final HttpMethod [] ALLOWED_METHODS_RESOURCE = new HttpMethod[] {HttpMethod.GET };
    public static final HttpMethod [] ALLOWED_METHODS_COLLECTION = new HttpMethod[] {HttpMethod.GET };

    /**
     * The same three properties are nested under the legal actions for the collection, requested
     * directly for a single action, and handed to the writer as the properties to render.
     */
    private static final PropertyName<?>[] ACTION_PROPERTIES = {CqAction.TYPE, Resource.DISPLAY_NAME, CqAction.DESTINATION_STATE };

    private Log log            = LogFactory.getLog(ActionHandler.class);

    /**
     * Constructs the action handler
     */
    public ActionHandler()
    {
        super();
    }

    @Override
    public void doGetCollection(RestCall restCall) throws Exception
    {
        String recordId = URIUtils.findResourceId(restCall);
        CqRecord record = CmApiUtils.toRecord(recordId, restCall);

        PropertyRequest request = new PropertyRequest(CqRecord.DISPLAY_NAME,
                CqRecord.LEGAL_ACTIONS.nest(ACTION_PROPERTIES) );

        // doReadProperties returns a proxy holding the requested values, so the result must
        // replace the old proxy before getLegalActions reads from it.
        record = (CqRecord) record.doReadProperties(request);

        ResourceList<CqAction> legalActions = record.getLegalActions();
        restCall.getResourceWriter().sendResponse(restCall, getTitle(restCall, record), legalActions, ACTION_PROPERTIES);
    }

    protected String getTitle(RestCall restCall, CqRecord record)
            throws WvcmException
    {
        String [] args = {CmApiUtils.displayName(record)};
        // The record's display name fills the first placeholder of the localized title pattern.
        return MessageFormat.format(restCall.clientMessages().getString("ActionHandler.collectionTitle"), args);
    }

    @Override
    public void doGetResource(RestCall restCall, String resource) throws Exception
    {
        CqAction cqAction = (CqAction) fetchCqResource(restCall, resource);

        PropertyRequest request = new PropertyRequest(ACTION_PROPERTIES);

        cqAction = (CqAction) cqAction.doReadProperties(request);

        restCall.getResourceWriter().sendResponse(restCall, cqAction, ACTION_PROPERTIES);
    }

    @Override
    public Log getLogger()
    {
        return log;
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
    public RestCall.HttpMethod[] getAllowedMethodsCollection() {
        return ALLOWED_METHODS_COLLECTION;
    }

    @Override
    public RestCall.HttpMethod[] getAllowedMethodsResource() {
        return ALLOWED_METHODS_RESOURCE;
    }

    @Override
    protected Object fetchCqResource(RestCall restCall, String resource) throws WvcmException, RestException
    {
        String recordId = URIUtils.findResourceId(restCall);

        CqRecordType recordType = CmApiUtils.toRecordType(recordId, restCall);
        // The record type's last location segment is used as its numeric id; both it and the
        // action id from the URI must parse as longs.
        String recordTypeId     = recordType.stpLocation().lastSegment();

        long actionDbid         = StringUtils.toLong(resource, restCall);
        long recordTypeDbid     = StringUtils.toLong(recordTypeId, restCall);

        StpLocation actionLocation = CmApiUtils.actionLocation(restCall.getUserDb(), recordTypeDbid, actionDbid );

        // Only a proxy is returned here; the caller reads the action's properties.
        return restCall.getProvider().cqAction(actionLocation);
    }
}
