/*
 * Returns the choice lists of the fields named in the comma-separated oslc_cm.properties
 * parameter. If the URI carries a record type id, a new record proxy of that type is used;
 * otherwise a record id and the rcm.action parameter are required, and the record is held under
 * that action through doWriteProperties with HOLD. On both paths each named field's choice list
 * and field definition are requested, merged with the record's display name and record type. Each
 * field's list is then turned into a map by ChoiceListUtils and sent through the choice-list
 * writer, and any record obtained is reverted in a finally block. Only the collection GET does
 * work; a single resource answers as not implemented.
 */
package com.ibm.rational.cm.rest.handlers;

import com.ibm.icu.text.MessageFormat;
import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.controller.RestCall.HttpMethod;
import com.ibm.rational.cm.rest.response.ContentHandlerRegistry;
import com.ibm.rational.cm.rest.response.RestException;
import com.ibm.rational.cm.rest.response.writer.resource.IChoiceListWriter;
import com.ibm.rational.cm.rest.uri.URIUtils;
import com.ibm.rational.cm.rest.utils.ChoiceListUtils;
import com.ibm.rational.cm.rest.utils.CmApiUtils;
import com.ibm.rational.cm.rest.utils.StringUtils;
import com.ibm.rational.wvcm.stp.cq.CqAction;
import com.ibm.rational.wvcm.stp.cq.CqFieldDefinition;
import com.ibm.rational.wvcm.stp.cq.CqFieldValue;
import com.ibm.rational.wvcm.stp.cq.CqProvider;
import com.ibm.rational.wvcm.stp.cq.CqRecord;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;
import com.ibm.rational.wvcm.stp.cq.CqResource;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.wvcm.PropertyRequestItem;
import javax.wvcm.PropertyRequestItem.PropertyRequest;
import javax.wvcm.WvcmException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This handler returns CQ field choice lists.
 */


public class ChoiceListHandler extends CqRestUriHandler {

    public static final String URI = "choice-list";
    public static final String RESOURCE_TYPE = "cq-field-choice-list";
    public static final HttpMethod[] ALLOWED_METHODS_RESOURCE = new HttpMethod[] { HttpMethod.GET };
    public static final HttpMethod[] ALLOWED_METHODS_COLLECTION = new HttpMethod[] { HttpMethod.GET };

    private Log log = LogFactory.getLog(ChoiceListHandler.class);

    /**
     * Merged into every field request, so the record's display name and its type's stable location
     * and display name are read along with the choice lists.
     */
    private static final PropertyRequestItem[] INTERNAL_PROPERTIES = new PropertyRequestItem[] {
        CqResource.DISPLAY_NAME, CqRecord.RECORD_TYPE.nest(
        CqResource.STABLE_LOCATION, CqResource.DISPLAY_NAME) };

    /**
     * Create a record proxy whose request includes the choice lists of the given fields.
     *
     * @param restCall
     *            restCall
     * @param recordTypeId
     *            The {@link CqRecordType} ID.
     * @param fieldNames
     *            The fields from which the choice list will be built.
     * @return A suitable record proxy.
     * @throws WvcmException
     *             error
     * @throws RestException
     *             error
     */
    private CqRecord prepareChoiceListRequestForSubmit(RestCall restCall,
            String recordTypeId, String[] fieldNames) throws WvcmException,
            RestException
    {
        // get the record type from recordTypeId
        CqRecordType type = CmApiUtils.toRecordType(
                StringUtils.toLong(recordTypeId, restCall), restCall);
        // prepareRequest checks every field name against the type before the proxy is created, so
        // an unknown field fails with 400 first.
        PropertyRequest request = prepareRequest(type, fieldNames, restCall);
        return CmApiUtils.createRecordProxy(type, request);
    }

    /**
     * Read the choice lists of the given fields from a record held under the requested action.
     *
     * @param restCall
     *            restCall
     * @param recordId
     *            The {@link CqRecord} ID.
     * @param fieldNames
     *            The fields from which the choice list will be built.
     * @return A suitable record proxy.
     * @throws WvcmException
     *             error
     * @throws RestException
     *             error
     */
    private CqRecord prepareChoiceListRequestForModify(RestCall restCall,
            String recordId, String[] fieldNames) throws WvcmException,
            RestException
    {
        // The action under which the record is held is required here; a missing or empty name
        // gives 400.
        String actionName = restCall.getServletRequest().getParameter(
                "rcm.action");
        if (actionName == null || "".equals(actionName))
        {
            throw new RestException(HttpServletResponse.SC_BAD_REQUEST,
                    restCall.clientMessages().getString("missingActionName"));
        }

        CqRecord record = CmApiUtils.toRecord(recordId, restCall);
        // The record type comes from the same record id and is used to check the requested field
        // names.
        CqRecordType type = CmApiUtils.toRecordType(recordId, restCall);
        CqAction action = CmApiUtils.getCqAction(record, actionName);
        // A name that getCqAction does not resolve returns null and is answered with 400, the name
        // filled into the message.
        if (action == null)
        {
            throw new RestException(HttpServletResponse.SC_BAD_REQUEST,
                    MessageFormat
                            .format(restCall.clientMessages().getString(
                                    "badAction.name"),
                                    new Object[] { actionName }));
        }
        record = record.setAction(action);
        PropertyRequest request = prepareRequest(type, fieldNames, restCall);
        // HOLD leaves the action open on the record after the read, so the caller must revert it,
        // as doGetCollection does in its finally block.
        return (CqRecord) record.doWriteProperties(request, CqProvider.HOLD);
    }

    @Override
    public void doGetCollection(RestCall restCall) throws Exception
    {

        String recordTypeId = URIUtils.findRecordTypeId(restCall);
        CqRecord record = null;
        // Field names are parsed before the try block, so a missing parameter fails with 400
        // before any record is touched.
        String[] fieldNames = getPropertiesFromRequest(restCall);
        try
        {
            // A record type id takes precedence; the record id is consulted only when the URI has
            // no record type id.
            if (recordTypeId != null)
            {
                record = prepareChoiceListRequestForSubmit(restCall,
                        recordTypeId, fieldNames);
            }
            else
            {
                String recordId = URIUtils.findResourceId(restCall);
                if (recordId == null)
                {
                    // neither a record type nor a record id in the request
                    throw new RestException(HttpServletResponse.SC_BAD_REQUEST,
                            MessageFormat.format(
                                    restCall.clientMessages().getString(
                                            "missingResourceId"),
                                    new Object[] { restCall.getRequestUri() }));
                }
                record = prepareChoiceListRequestForModify(restCall, recordId,
                        fieldNames);
            }
            if (record != null)
            {
                Map<String, Map<String, String>> choiceListMap = new HashMap<String, Map<String, String>>();
                for (String fieldName : fieldNames)
                {
                    CqFieldValue<Object> fieldValue = record
                            .getFieldInfo(new CqRecord.FieldName(fieldName));
                    // Keys are the names as requested, so a repeated name such as "Owner,Owner"
                    // leaves one entry, the later value replacing the earlier.
                    choiceListMap.put(fieldName,
                            ChoiceListUtils.buildChoiceListMap(restCall,
                                    fieldValue));
                }
                // write the choice lists
                IChoiceListWriter writer = ContentHandlerRegistry
                        .getInstance().getChoiceListWriter(restCall);
                writer.sendResponse(restCall, record, choiceListMap);
            }
        }
        finally
        {
            // Reverting releases the action held by the modify path, also when building or writing
            // the lists throws. If a prepare method throws, record is still null and nothing is
            // reverted.
            if (record != null)
            {
                record.doRevert(null);
            }
        }
    }

    private String[] getPropertiesFromRequest(RestCall restCall)
            throws RestException
    {
        String properties = restCall.getServletRequest().getParameter(
                "oslc_cm.properties");
        if (properties == null || "".equals(properties))
        {
            throw new RestException(HttpServletResponse.SC_BAD_REQUEST,
                    restCall.clientMessages()
                            .getString("oslc.properties.required"));
        }
        // String.split drops trailing empty parts and does not trim: "Owner,State," gives
        // ["Owner", "State"], while "Owner, State" gives "Owner" and " State", and each is later
        // checked against the record type as it stands.
        return properties.split(",");
    }

    private PropertyRequest prepareRequest(CqRecordType type,
            String[] fieldNames, RestCall restCall) throws RestException,
            WvcmException
    {
        // One request item per field, in the order the names were given.
        PropertyRequestItem[] reqItems = new PropertyRequestItem[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++)
        {
            String fieldName = fieldNames[i];
            if (!CmApiUtils.fieldExists(restCall, type, fieldName))
            {
                throw new RestException(HttpServletResponse.SC_BAD_REQUEST,
                        MessageFormat.format(restCall.clientMessages()
                                .getString("field.not.found"),
                                new String[] { fieldName }));
            }

            // Each field asks for its choice list and its definition, with the field type and the
            // key fields of any referenced record type.
            reqItems[i] = new CqRecord.FieldName(fieldName).nest(
                    CqFieldValue.CHOICE_LIST,
                    CqFieldValue.FIELD_DEFINITION.nest(
                            CqFieldDefinition.FIELD_TYPE,
                            CqFieldDefinition.REFERENCED_RECORD_TYPE
                                    .nest(CqRecordType.KEY_FIELDS)));

        }
        // The per-field items are combined with the record's display name and record type
        // properties into one request.
        return CmApiUtils.mergeRequests(reqItems, INTERNAL_PROPERTIES);
    }

    @Override
    public void doGetResource(RestCall restCall, String resource)
            throws Exception
    {
        // Single choice-list resources are not served; only the collection GET does work.
        throw RestException.NOT_IMPLEMENTED;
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

}
