package com.ibm.rational.cm.rest.utils;

import com.ibm.icu.text.MessageFormat;
import com.ibm.icu.util.StringTokenizer;
import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.handlers.RecordHandler;
import com.ibm.rational.cm.rest.response.RecordCommitException;
import com.ibm.rational.cm.rest.response.RestException;
import com.ibm.rational.cm.rest.response.writer.resource.IResourceWriter;
import com.ibm.rational.cm.rest.uri.URIUtils;
import com.ibm.rational.wvcm.stp.StpException;
import com.ibm.rational.wvcm.stp.StpLocation;
import com.ibm.rational.wvcm.stp.StpProperty;
import com.ibm.rational.wvcm.stp.StpProvider;
import com.ibm.rational.wvcm.stp.StpResource;
import com.ibm.rational.wvcm.stp.cq.CqAction;
import com.ibm.rational.wvcm.stp.cq.CqAttachment;
import com.ibm.rational.wvcm.stp.cq.CqFieldDefinition;
import com.ibm.rational.wvcm.stp.cq.CqFieldValue;
import com.ibm.rational.wvcm.stp.cq.CqProvider;
import com.ibm.rational.wvcm.stp.cq.CqQuery;
import com.ibm.rational.wvcm.stp.cq.CqRecord;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;
import com.ibm.rational.wvcm.stp.cq.CqReplica;
import com.ibm.rational.wvcm.stp.cq.CqResource;
import com.ibm.rational.wvcm.stp.cq.CqUserDb;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;
import javax.wvcm.Feedback;
import javax.wvcm.Location;
import javax.wvcm.PropertyNameList;
import javax.wvcm.PropertyRequestItem;
import javax.wvcm.Resource;
import javax.wvcm.ResourceList;
import javax.wvcm.WvcmException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("unchecked")
public class CmApiUtils {

    private static final PropertyRequestItem.PropertyRequest ACTION_LIST_PROPERTY_REQUEST =
            new PropertyRequestItem.PropertyRequest(new PropertyRequestItem[] {StpResource.DISPLAY_NAME,
            CqRecordType.ACTION_LIST.nest(new PropertyRequestItem[] {CqAction.TYPE, CqAction.DISPLAY_NAME})});
    public static final String NEW_RECORD_IDENTIFIER = "new";
    private static final String SEGMENT_SEPERATOR = "/";
    public static final String DBID_FIELD_NAME = "dbid";
    public static final String VERSION_FIELD_NAME = "version";

    public static final PropertyRequestItem.PropertyRequest USER_FRIENDLY_LOCATION =
            new PropertyRequestItem.PropertyRequest(new PropertyRequestItem[] {CqResource.USER_FRIENDLY_LOCATION,});

    public static final PropertyRequestItem.PropertyRequest RECORD_ACTION_AND_MASTERSHIP_AND_ACTION_REQUEST =
            new PropertyRequestItem.PropertyRequest(new PropertyRequestItem[] {
                CqRecord.ACTION.nest(new PropertyRequestItem[] {StpResource.DISPLAY_NAME, CqAction.TYPE}),
                CqRecord.CQ_MASTER_REPLICA.nest(new PropertyRequestItem[] {CqReplica.DISPLAY_NAME}),
                CqRecord.USER_DB.nest(new PropertyRequestItem[] {
                        CqUserDb.LOCAL_REPLICA.nest(new PropertyRequestItem[] {StpResource.DISPLAY_NAME})}),
                CqRecord.LEGAL_ACTIONS.nest(new PropertyRequestItem[] {CqAction.DISPLAY_NAME, CqAction.TYPE})});

    public static final PropertyRequestItem.PropertyRequest FIELD_META_WITHOUT_CHOICE_LIST_PROPERTIES =
            new PropertyRequestItem.PropertyRequest(new PropertyRequestItem[] {
                CqFieldValue.REQUIREDNESS,
                CqFieldValue.VALUE.nest(new PropertyRequestItem[] {StpResource.USER_FRIENDLY_LOCATION}),
                CqFieldValue.TYPE,
                CqFieldValue.NAME,
                CqFieldValue.MESSAGE_TEXT,
                CqFieldValue.FIELD_DEFINITION.nest(new PropertyRequestItem[] {
                        CqFieldDefinition.REFERENCED_RECORD_TYPE.nest(new PropertyRequestItem[] {
                                StpResource.USER_FRIENDLY_LOCATION})})
    });

    private final static PropertyRequestItem.PropertyRequest STABLE_LOCATION_PROPS =
            new PropertyRequestItem.PropertyRequest(new PropertyRequestItem[] {CqResource.STABLE_LOCATION});

    private final static PropertyRequestItem.PropertyRequest USER_FRIENDLY_LOCATION_PROPS =
            new PropertyRequestItem.PropertyRequest(new PropertyRequestItem[] {CqResource.USER_FRIENDLY_LOCATION});

    private final static PropertyRequestItem.PropertyRequest INVALID_FIELDS_PROPS =
            new PropertyRequestItem.PropertyRequest(new PropertyRequestItem[] {
                    CqRecord.INVALID_FIELDS.nest(new PropertyRequestItem[] {
                            CqFieldValue.CHOICE_LIST,
                            CqResource.DISPLAY_NAME})
            });



    private static Log log = LogFactory.getLog(CmApiUtils.class);

    /*
     * History field names, hard-coded.
     */
    private final static List<String> historyFieldNames = new ArrayList<String>();
    static {
        historyFieldNames.add("action_timestamp");
        historyFieldNames.add("action_name");
        historyFieldNames.add("old_state");
        historyFieldNames.add("new_state");
        historyFieldNames.add("user_name");
    }

    /*
     * Attachment field names, hard-coded.
     */
    private final static List<String> attachmentFieldNames = new ArrayList<String>();
    static {
        attachmentFieldNames.add("description");
        attachmentFieldNames.add("filename");
        attachmentFieldNames.add("filesize");
    }



    /**
     * Get all field names that are part of the "history" special type children.
     * @return The field names (history view)
     */
    public static Collection<String> getAllHistoryFieldNames() {
        return historyFieldNames;
    }

    /**
     * Get all field names that are part of the "Attachments" special type children.
     * @return The field names (attachment view)
     */
    public static Collection<String> getAllAttachmentFieldNames() {
        return attachmentFieldNames;
    }

    /*
     * User friendly location of a record type given its name.
     */
    public static StpLocation recordTypeLocation(CqUserDb db, String recordTypeName)
            throws WvcmException {
        CqProvider p = db.cqProvider();

        return p.userFriendlySelector(StpProvider.Domain.CLEAR_QUEST,
                StpLocation.Namespace.RECORD, p.encodeSegment(recordTypeName),
                repoId(db));
    }

    /*
     * Stable location of a record type given its dbid.
     */
    public static StpLocation recordTypeLocation(CqUserDb db, long dbid)
            throws WvcmException {
        CqProvider p = db.cqProvider();

        return p.stableSelector(StpProvider.Domain.CLEAR_QUEST,
                p.proxyType(CqRecordType.class),
                p.encodeSegment(Long.toString(dbid)), repoId(db));
    }

    public static StpLocation actionLocation(CqRecordType t, String actionName)
            throws WvcmException {
        // The action location is the record type's user-friendly location moved into the ACTION
        // namespace, with the action name as its child; this reads from the server if needed.
        return (StpLocation) userFriendlyLocation(t, true).recomposeWithNamespace(StpLocation.Namespace.ACTION).child(actionName);
    }

    public static StpLocation recordTypeLocation(StpLocation recordLocation, CqProvider provider)
                    throws StpException, WvcmException {
        // A record location's parent is its record type; stable selectors must also be recast to
        // the record-type resource type.
        StpLocation recordTypeLocation = (StpLocation) recordLocation.parent();
        if (!recordLocation.isUserFriendlySelectorScheme()) {
            recordTypeLocation = recordTypeLocation.recomposeWithResourceType(provider.proxyType(CqRecordType.class));
        }
        return recordTypeLocation;
    }

    /**
     * Pass in a reference record proxy, read RECORD_TYPE only if its not already read.
     * @param r
     * @return
     * @throws StpException
     * @throws WvcmException
     */
    public static CqRecordType recordType(CqRecord r)
            throws StpException, WvcmException {
        // RECORD_TYPE is used only when it has already been read; otherwise the type proxy is
        // built from the record location without going to the server.
        if (testProperty(r, CqRecord.RECORD_TYPE)) return r.getRecordType();
        StpLocation l = CmApiUtils.recordTypeLocation(r.stpLocation(), r.cqProvider());
        return r.cqProvider().cqRecordType(l);
    }

    /*
     * Stable location of a record given the record type and record dbids.
     */
    public static StpLocation
            recordLocation(CqUserDb db, long dbidType, long dbidRecord)
                throws WvcmException {
        CqProvider p = db.cqProvider();
        // Stable record ids are the type dbid and the record dbid, each encoded and joined with
        // "/", for example "16777224/33554433".
        String[] objectIdSegments = new String[] {Long.toString(dbidType),
                Long.toString(dbidRecord)};
        return p.stableSelector(StpProvider.Domain.CLEAR_QUEST,
                p.proxyType(CqRecord.class), joinSegments(p, objectIdSegments),
                CmApiUtils.repoId(db));
    }

    /**
     * Create a stable location for an attachment resource.
     *
     * @param db
     * @param dbidType
     * @param dbidRecord
     * @param dbidAttachmentType
     * @param dbidAttachment
     * @return
     * @throws WvcmException
     */
    public static StpLocation
            attachmentLocation(CqUserDb db, long dbidType, long dbidRecord,
                               long dbidAttachmentType, long dbidAttachment)
                throws WvcmException {
        CqProvider p = db.cqProvider();
        String[] objectIdSegments = new String[] {
                Long.toString(dbidType), Long.toString(dbidRecord),
                Long.toString(dbidAttachmentType), Long.toString(dbidAttachment)};
        return p.stableSelector(StpProvider.Domain.CLEAR_QUEST,
                p.proxyType(CqAttachment.class), joinSegments(p, objectIdSegments),
                CmApiUtils.repoId(db));
    }

    public static StpLocation
            actionLocation(CqUserDb db, long dbidType, long dbidAction)
                throws WvcmException {
        CqProvider p = db.cqProvider();
        String[] objectIdSegments = new String[] {Long.toString(dbidType),
                Long.toString(dbidAction)};
        return p.stableSelector(StpProvider.Domain.CLEAR_QUEST,
                p.proxyType(CqAction.class), joinSegments(p, objectIdSegments),
                CmApiUtils.repoId(db));

    }

    /**
     * Encode each segment and join them with the segment separator.
     *
     * @param p
     * @param segments
     * @return
     */
    public static String joinSegments(StpProvider p, String[] segments) {
        StringBuffer result = new StringBuffer();
        // Each segment is encoded on its own before joining, so a "/" inside a segment is not
        // taken as a separator.
        for (int i = 0; i < segments.length; i++) {
            if (i != 0) result.append(SEGMENT_SEPERATOR);
            result.append(p.encodeSegment(segments[i]));
        }
        return result.toString();

    }

    /*
     * The repository part of the user db location.
     */
    public static String repoId(CqUserDb db) {
        return db.stpLocation().getRepo();
    }

    /*
     * @return The display name, if it does not exist attempts to derive it from the location.
     */
    public static String displayName(CqResource resource) {
        try {
            return displayName(resource, false);
        } catch (WvcmException e) {
            log.error(e.getMessage(), e);
        }
        return null;
    }

    /*
     * @param fetchIfMissing If true then read the user friendly location from the server when missing
     * @return The display name, if it does not exist attempts to derive it from the location.
     */
    public static String displayName(CqResource resource, boolean fetchIfMissing) throws WvcmException {
        // If we do not have a display name read the user friendly location
        if (resource.getPropertyException(CqResource.DISPLAY_NAME) == null)
            return resource.getDisplayName();
        StpLocation l = userFriendlyLocation(resource, fetchIfMissing);
        if (l == null) return null;
        return l.lastSegment();
    }

    /*
     *  @return The stable location, without going to the server
     */
    public static StpLocation stableLocation(CqResource resource) {
        try {
            return stableLocation(resource, false);
        } catch (WvcmException e) {
            log.error(e.getLocalizedMessage(), e);
        }
        return null;
    }

    /**
     *
     * @param resource
     * @param fetchIfMissing If true read stable location from server else do not
     * @throws WvcmException
     */
    public static StpLocation stableLocation(CqResource resource, boolean fetchIfMissing)
                throws WvcmException {
        // A location that is already stable is returned as it stands, with no property read.
        if (!resource.stpLocation().isUserFriendlySelectorScheme()) {
            return resource.stpLocation();
        }
         if (resource.getPropertyException(CqResource.STABLE_LOCATION) != null) {
            // If we do not have a stable location and not get it from the server return
            // and return null
            if (!fetchIfMissing) return null;
            // else perform a get property
            resource = (CqResource)resource.doReadProperties(STABLE_LOCATION_PROPS);
        }
        return resource.getStableLocation();
    }

    public static StpLocation userFriendlyLocation(CqResource resource) {
        try {
            return userFriendlyLocation(resource, false);
        } catch (WvcmException e) {
            log.error(e.getLocalizedMessage(), e);
        }
        return null;
    }


    /**
     * Reads the user friendly location from the server if it is missing and the resource
     * has a stable selector.
     *
     * @param resource
     * @param goToServer If true read the user friendly location from the server when missing
     * @return
     * @throws WvcmException
     */
    public static StpLocation userFriendlyLocation(CqResource resource, boolean goToServer)
                throws WvcmException {
        // A location that is already user-friendly is returned as it stands; otherwise, unless
        // goToServer is set, a missing property gives null.
        if (resource.stpLocation().isUserFriendlySelectorScheme()) {
            return resource.stpLocation();
        }
        if (resource.getPropertyException(CqResource.USER_FRIENDLY_LOCATION) != null) {
            // If we do not have a user friendly location and not get it from the server return
            // and return null
            if (!goToServer) return null;
            // else perform a get property
            resource = (CqResource)resource.doReadProperties(USER_FRIENDLY_LOCATION_PROPS);
        }
        return resource.getUserFriendlyLocation();
    }

    /**
     * Resolve a record URL into a record proxy.
     *
     * @param recordProxy
     * @param fieldName
     * @param url
     * @return
     * @throws WvcmException
     * @throws RestException
     */
    private static CqResource resolve(CqRecord recordProxy, String fieldName, String url, RestCall restCall)
                throws WvcmException, RestException {
        String resourceId = URIUtils.findResourceId(restCall, url);
        return toRecord(resourceId, restCall);
    }

    // Splits the resource id into its two parts; 404 if missing, 400 if malformed.
    public static String[] checkResourceId(String resourceId, RestCall restCall)
                throws RestException {
        if (resourceId == null) {
            String message = MessageFormat.format(
                    restCall.clientMessages().getString(
                            "missingResourceId"),
                    new String[] {restCall.getRequestUri()});
            throw new RestException(HttpServletResponse.SC_NOT_FOUND, message);
        }
        String s[];
        // A resource id is "<typeDbid>-<recordDbid>"; for example "16777224-33554433" splits into
        // two parts. Any other count of dashes gives a 400.
        s = resourceId.split("-");
        if (s.length != 2) {
            String message = MessageFormat.format(
                    restCall.clientMessages().getString(
                            "badResourceIdentifier"), new String[] {resourceId});
            throw new RestException(HttpServletResponse.SC_BAD_REQUEST, message);
        }
        return s;

    }

    /**
     * A newline delimited list of resources as URLs to a ResourceList.
     */
    public static ResourceList<? extends Resource>
            toResourceList(CqRecord record, String fieldName, RestCall restCall, String urls)
                throws WvcmException, RestException {

        CqUserDb db = restCall.getUserDb();
        // Blank lines yield no token; a URL that resolves to null is skipped, not added.
        StringTokenizer st = new StringTokenizer(urls, "\n");
        List<CqResource> resources = new Vector<CqResource>();
        while (st.hasMoreElements()) {
            CqResource resource = CmApiUtils.resolve(record, fieldName, st.nextToken(), restCall);
            if (resource != null)
                resources.add(resource);
        }
        return db.cqProvider().resourceList(
                resources.toArray(new CqResource[resources
                        .size()]));

    }

    public static ResourceList<? extends CqResource>
            toResourceList(CqProvider p, CqResource r) {
        // A null resource gives an empty list rather than a list holding null.
        CqResource[] array = (r == null ? new CqResource[0] : new CqResource[] {r});
        return p.resourceList(array);
    }

    public static StpLocation dbSetLocation(CqProvider p, String dbSet)
                throws WvcmException {
        return p.userFriendlySelector(StpProvider.Domain.CLEAR_QUEST,
                StpLocation.Namespace.DB_SET, null, p.encodeSegment(dbSet));
    }

    public static StpLocation userDbLocation(CqProvider p, String dbSet,
                                             String userDb)
                throws WvcmException {
        String repoId = p.encodeSegment(dbSet) + SEGMENT_SEPERATOR +
                p.encodeSegment(userDb);
        return p.userFriendlySelector(StpProvider.Domain.CLEAR_QUEST,
                StpLocation.Namespace.USER_DB, null, repoId);
    }

    public static CqUserDb userDb(CqProvider p, String dbSet, String userDb)
                throws WvcmException {
        CqUserDb userDbProxy =
                p.cqUserDb(CmApiUtils.userDbLocation(p, dbSet, userDb));

        // Set the session only property to true
        userDbProxy.setNamedValue("_CQ_WEB_SESSION", "True");

        return userDbProxy;
    }

    /**
     * Merge two property requests.
     * @param left
     * @param right
     * @return
     */
    public static PropertyRequestItem.PropertyRequest
        mergeRequests(PropertyRequestItem.PropertyRequest left,
                      PropertyRequestItem.PropertyRequest right) {
        // If either are null do not invoke merge.
        if (left == null)
            return right;
        if (right == null)
            return left;
        return mergeRequests(left.toArray(), right.toArray());
    }

    public static PropertyRequestItem.PropertyRequest
            mergeRequests(PropertyRequestItem[] left, PropertyRequestItem[] right) {
        if (left == null)
            return new PropertyRequestItem.PropertyRequest(right);
        if (right == null)
            return new PropertyRequestItem.PropertyRequest(left);
        // Items are concatenated, not de-duplicated; for example, 2 left and 3 right items give 5
        // items, left first.
        PropertyRequestItem[] merged = new PropertyRequestItem[left.length + right.length];
        System.arraycopy(left, 0, merged, 0, left.length);
        System.arraycopy(right, 0, merged, left.length, right.length);
        return new PropertyRequestItem.PropertyRequest(merged);
    }

    public static PropertyRequestItem[]
            mergeRequestItems(PropertyRequestItem[] left, PropertyRequestItem[] right) {
        if (left == null)
            return right;
        if (right == null)
            return left;
        PropertyRequestItem[] merged = new PropertyRequestItem[left.length + right.length];
        System.arraycopy(left, 0, merged, 0, left.length);
        System.arraycopy(right, 0, merged, left.length, right.length);
        return merged;
    }


    public static PropertyNameList.PropertyName<?>[]
            extractTopLevelPropertyNames(PropertyRequestItem[] items) {
        return extractTopLevelPropertyNames(new PropertyRequestItem.PropertyRequest(items));
    }

    public static PropertyNameList.PropertyName<?>[]
            extractTopLevelPropertyNames(PropertyRequestItem.PropertyRequest request) {
        Map<PropertyNameList.PropertyName<?>, PropertyRequestItem.PropertyRequest> map =
                request.toMap();
        // Only the root names of the top-level items are kept; nested requests are dropped.
        return map.keySet().toArray(new PropertyNameList.PropertyName[map.keySet().size()]);
    }

    /* Walk to the leaf of the nested request, this should be the real reason for the failure */
    public static WvcmException cause(WvcmException e) {
        // Only the first nested exception is followed at each level; the walk stops at the first
        // entry that is not a WvcmException, or when there are no nested exceptions left.
        while (e.getNestedExceptions() != null &&
               e.getNestedExceptions().length > 0 &&
               e.getNestedExceptions()[0] instanceof WvcmException)
               e = (WvcmException)e.getNestedExceptions()[0];
        return e;
    }

    /**
     * The root property name of a possibly nested property request item.
     * @param pri
     * @return
     */
    public static PropertyNameList.PropertyName< ? > getPropertyName(PropertyRequestItem pri) {
        PropertyNameList.PropertyName< ? > property = null;
        if (pri instanceof PropertyRequestItem.NestedPropertyName) {
            property = ((PropertyRequestItem.NestedPropertyName)pri).getRoot();
        }
        else
            property = (PropertyNameList.PropertyName< ? >)pri;
        return property;
    }

    /**
     * The first repository segment of the resource location.
     * @param r
     * @return
     */
    public static String getSchemaRepositoryName(CqResource r) {
        // This fails if the location has no repository segment.
        return r.stpLocation().getRepoSegments(1)[0];
    }

    /**
     * Test if this CqResource is a resource proxy for a new resource, i.e. there is no actual
     * resource on the server it is just a resource proxy with no persitence (yet).
     *
     * @param resource
     * @return
     */
    public static boolean isNewResource(CqResource resource) {
        // Only proxies created under the "new" child of a record type end in this segment; see
        // createRecordProxy.
        return resource.stpLocation().lastSegment().equals(NEW_RECORD_IDENTIFIER);
    }


    public static ResourceList< ? extends Resource>
        addResource(ResourceList< ? extends Resource> list, Resource newResource) {
        // The array is one longer than the list, so toArray fills it in place and the last slot is
        // left for the new resource.
        Resource[] resources = new Resource[list.size() + 1];
        resources = list.toArray(resources);
        resources[resources.length - 1] = newResource;
        return newResource.provider().resourceList(resources);
    }

    public static ResourceList< ? extends Resource>
        toResourceList(Collection<? extends Resource> c, CqProvider provider) {
        return provider.resourceList(c.toArray(new Resource[c.size()]));
    }
    
    /**
     * Modify a Record using the CQ API and deliver the change to the server
     * 
     * @param restCall
     * @param record
     * @param modifyActionName
     * @param fieldNameValueMap
     * @return
     * @throws WvcmException
     * @throws IOException
     * @throws RestException
     */
    public static CqRecord modifyRecord(RestCall restCall, CqRecord record, String modifyActionName,
            Map<String, Object> fieldNameValueMap) throws WvcmException, IOException, RestException {

        CqAction action = findModifyAction(restCall, record, modifyActionName);
        if (action == null) {
            return null;
        }

        /*
         * Applies the action type to a record resource object
         */
        record = record.setAction(action);
        // A delete action removes the record at once and delivers it, so no field values are
        // written, and callers get null with status 200.
        if (action.getType() == CqAction.Type.DELETE) {
            record.doUnbindAll(null, CqProvider.DELIVER_ALL);
            restCall.setStatus(HttpServletResponse.SC_OK);
            return null;
        }
        
        // The requested fields plus RECORD_TYPE are written under HOLD before values are set, so
        // the field metadata is on the proxy when the values are applied.
        record = prepareWriteProperties(record, fieldNameValueMap);
        
        return writeFieldValuesAndDeliverChanges(restCall, record, fieldNameValueMap);
    }

    /**
     * Prepare to write field values using CQ API
     * @param record
     * @param fieldNameValueMap
     * @return
     * @throws WvcmException
     */
    private static CqRecord prepareWriteProperties(CqRecord record, Map<String, Object> fieldNameValueMap)
            throws WvcmException {
        
        PropertyRequestItem[] items =
                CmApiUtils.getPropertyRequestItemsForFieldNames(fieldNameValueMap.keySet());
        PropertyRequestItem[] finalItems = CmApiUtils.mergeRequestItems(items, new PropertyRequestItem[] {CqRecord.RECORD_TYPE});
        try {
        return (CqRecord) record.doWriteProperties(new PropertyRequestItem.PropertyRequest(finalItems), CqProvider.HOLD);
        } 
        catch (WvcmException ex) {
            // A failed write under HOLD leaves the proxy with pending changes, so it is reverted
            // before the error is rethrown.
            record.doRevert(null);
            throw ex;
        }        
    }
        
    /**
     * Write field values into a CqRecord proxy and deliver the changes to the server.
     * The record is reverted on failure.
     * @param recordProxy
     * @param fieldNameValueMap
     * @return
     * @throws WvcmException
     * @throws IOException
     * @throws RestException
     */
    private static CqRecord writeFieldValuesAndDeliverChanges(RestCall restCall, CqRecord recordProxy, 
            Map<String, Object> fieldNameValueMap) throws WvcmException, IOException, RestException {
        try {
            for (String fieldName : fieldNameValueMap.keySet()) {                
                Object newValue = fieldNameValueMap.get(fieldName);
                // set the new value and update the field
                CqRecord.FieldName<Object> field = new CqRecord.FieldName<Object>(fieldName);
                CqFieldValue<Object> fieldValue = recordProxy.getFieldInfo(field);

                // The field type read from the server decides how the raw value from the request
                // is converted before it is initialised.
                switch(fieldValue.getFieldType()) {
                case DATE_TIME:
                    try {
                        // DATE_TIME values are expected as UTC strings; anything that cannot be
                        // parsed becomes a 400 rather than a server error.
                        newValue = DateUtils.fromUtc((String) newValue);
                    } catch (ParseException ex) {
                        log.debug(ex);
                        throw new RestException(HttpServletResponse.SC_BAD_REQUEST, ex);
                    }
                    break;

                case RESOURCE:
                    // For a reference field, an empty string clears the reference; any other
                    // string is taken as a record URL and resolved to a record proxy.
                    if (newValue instanceof String) { 
                        String sValue = (String) newValue;
                        // An empty value clears the reference
                        if (sValue == null || "".equals(sValue)) newValue = null;
                        else newValue = resolve(recordProxy, fieldName, (String)newValue, restCall);
                    }
                    break;

                case RESOURCE_LIST:
                    // A single Resource is appended to the field's current list rather than
                    // replacing it; if the current value is not a ResourceList, the resource is
                    // set as it stands.
                    if (newValue instanceof Resource) {
                        Object currentValue = fieldValue.getValue();
                        if (currentValue instanceof ResourceList) {
                            newValue = CmApiUtils.addResource((ResourceList<? extends Resource>)currentValue, (Resource)newValue);
                        }
                        break;
                    }                                           
                    // A string for a list field holds newline-separated record URLs, and it
                    // replaces the whole list.
                    if (newValue instanceof String) newValue = CmApiUtils.toResourceList(recordProxy, fieldName, restCall, (String)newValue);
                    break;
                    
                case ATTACHMENT_LIST:
                    // Attachment fields cannot be set through this path; the 403 is thrown inside
                    // the try, so the proxy is reverted first.
                    throw new RestException(HttpServletResponse.SC_FORBIDDEN,
                            restCall.clientMessages().getString("attachmentsNotSupported"));                                            

                // Every other field type turns null into an empty string before initialize.
                default:
                    /*
                     * A null value is sent as an empty string.
                     */
                    if (newValue == null)
                        newValue = "";
                    break;
                }

                ((CqFieldValue)fieldValue).initialize(newValue);
                recordProxy.setField(fieldName, fieldValue);
            }
            
            try {
                return (CqRecord) recordProxy.doDeliver(null);
            }
            catch (WvcmException ex) {
                // Invalid fields are only read after a deliver has failed; a RecordCommitException
                // is raised only when the server names at least one invalid field, and otherwise
                // the original error is rethrown.
                List<CqFieldValue<Object>> invalidFields = CmApiUtils.requestInvalidFields(recordProxy);
                if (!invalidFields.isEmpty()) {
                    RecordCommitException rce = new RecordCommitException(ex);
                    rce.setInvalidFields(invalidFields);
                    throw rce;
                }
                throw ex;
            }
        }
        catch (WvcmException ex) {
            // Any failure, whether during conversion or during deliver, reverts the proxy so no
            // held changes stay attached to it.
            recordProxy.doRevert(null);
            throw ex;
        }
        catch (RestException ex) {
            recordProxy.doRevert(null);
            throw ex;
        }
    }

    /**
     * Called in the event that a Deliver failed which indicates that fields were given
     * bad values.
     *
     * @param recordProxy
     * @return
     * @throws WvcmException
     */
    static private List<CqFieldValue<Object>>
        requestInvalidFields(CqRecord recordProxy) throws WvcmException {

        List<CqFieldValue<Object>> invalidList;
        invalidList = new Vector<CqFieldValue<Object>>();

        CqRecord invalid = (CqRecord)recordProxy.doReadProperties(INVALID_FIELDS_PROPS);
        StpProperty.List< CqFieldValue< ? > > invalidFields =
                invalid.getInvalidFields();

        /*
         * For each invalid field read CHOICE_LIST, MESSAGE_TEXT, VALUE and
         * FIELD_DEFINITION.REFERENCED_RECORD_TYPE.KEY_FIELDS
         */
        PropertyRequestItem[] reqItems = new PropertyRequestItem[invalidFields.size()];
        // Each invalid field gets its own nested request, so choice list, message, value and key
        // fields come back for all of them in one read.
        for (int i = 0; i < invalidFields.size(); ++i) {
            CqFieldValue<?> fieldValue = invalidFields.get(i);
            reqItems[i] = new CqRecord.FieldName<Object>(fieldValue.getName()).nest(
                    new PropertyRequestItem[] {
                    CqResource.DISPLAY_NAME,
                    CqFieldValue.CHOICE_LIST,
                    CqFieldValue.MESSAGE_TEXT,
                    CqFieldValue.VALUE,
                    CqFieldValue.FIELD_DEFINITION.nest(new PropertyRequestItem[] {
                            CqFieldDefinition.FIELD_TYPE,
                            CqFieldDefinition.REFERENCED_RECORD_TYPE.nest(new PropertyRequestItem[] {
                                    CqRecordType.KEY_FIELDS,
                            })
                    })
            });
        }

        invalid = (CqRecord)recordProxy.doReadProperties(
                new PropertyRequestItem.PropertyRequest(reqItems));

        // Field names are taken back from the request items rather than from the first read, so
        // the list keeps the order of reqItems.
        for (PropertyRequestItem item:  reqItems) {
            PropertyNameList.PropertyName<?> next = CmApiUtils.getPropertyName(item);
            String fieldName = next.getName();
            CqFieldValue<Object> fieldValue = (CqFieldValue<Object>)invalid.getFieldInfo(new CqRecord.FieldName<Object>(fieldName));
            invalidList.add(fieldValue);
        }

        return invalidList;
    }
    
    public static CqAction findModifyAction(RestCall restCall, CqRecord record, String modifyActionName)
            throws WvcmException, IOException, RestException {
        CqAction action = null;
        // A null or empty action name means exactly one MODIFY action must be found among the
        // legal actions; a named action is looked up on the record type instead.
        if (modifyActionName == null || modifyActionName.equals("")) {
            record = (CqRecord) record.doReadProperties(CmApiUtils.RECORD_ACTION_AND_MASTERSHIP_AND_ACTION_REQUEST);
            /*
             * No action given: first test that the record does not have an action pending,
             * otherwise the record is busy.
             */
            if (record.getAction() != null) {
                throw new RestException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, restCall.clientMessages()
                        .getString("RecordActionHandler.resourceBusy"));
            }
            /*
             * Record Ownership: Test that the record is not remotely mastered.
             */
            if (!record.getCqMasterReplica().equals(record.getUserDb().getLocalReplica())) {
                throw new RestException(HttpServletResponse.SC_FORBIDDEN, MessageFormat.format(
                        restCall.clientMessages().getString(
                                "RecordActionHandler.resourceIsRemotelyMastered"),
                        new String[] { record.getCqMasterReplica().getDisplayName(),
                                record.getUserDb().getLocalReplica().getDisplayName() }));
            }

            /*
             * Browse the legal actions for a single modify action, if more than one is found
             * an Exception is thrown.
             */
            ResourceList<CqAction> legalActions = record.getLegalActions();
            for (CqAction cqAction : legalActions) {
                // Finding a second MODIFY action is a 409 because it cannot be decided which one
                // to use.
                if (action == null && cqAction.getType() == CqAction.Type.MODIFY) {
                    action = cqAction;
                } else if (action != null && cqAction.getType() == CqAction.Type.MODIFY) {
                    throw new RestException(HttpServletResponse.SC_CONFLICT, restCall.clientMessages()
                            .getString("RecordActionHandler.moreThanOneModifyAction"));
                }
            }
            /*
             * Found legal actions with no Modify action
             */
            if (action == null) {
                throw new RestException(HttpServletResponse.SC_BAD_REQUEST, restCall.clientMessages()
                        .getString("RecordActionHandler.noModifyAction"));
            }
        } else {
            // This path may return null when no action matches the name; modifyRecord then returns
            // null without writing anything.
            action = getCqAction(record, modifyActionName);
        }
        return action;
        
    }

    public static CqAction getCqAction(CqRecord record, String actionName) throws WvcmException {
        CqRecordType t = recordType(record);

        // Find the action of the record type by display name, ignoring case
        t = (CqRecordType)t.doReadProperties(CmApiUtils.ACTION_LIST_PROPERTY_REQUEST);
        // Action names are matched by display name ignoring case, and the first match wins.
        for (CqAction cqAction : t.getActionList()) {                     
        	if (cqAction.getDisplayName().equalsIgnoreCase(actionName)) {
        		return cqAction;
        	}
        }
        return null;
    }
    
    public static PropertyRequestItem[] getPropertyRequestItemsForFieldNames(Collection<String> fields) {
        PropertyRequestItem[] items = new PropertyRequestItem[fields.size()];
        int i = 0;
        for (String name : fields) {
            items[i] = constructFieldNamePropertyRequestItem(name);
            i++;
        }
        return items;
    }
    
    public static PropertyRequestItem constructFieldNamePropertyRequestItem(String fieldName) {
        return (new CqRecord.FieldName<Object>(fieldName)).nest(new PropertyRequestItem[] {
                CmApiUtils.FIELD_META_WITHOUT_CHOICE_LIST_PROPERTIES});
    }

   /**
    * Create a Record using the CQ API and deliver it to the server
    * 
    * @param restCall
    * @param type
    * @param fieldNameValueMap
    * @return
    * @throws WvcmException
    * @throws IOException
    * @throws RestException
    */
    public static CqRecord createRecord(RestCall restCall, CqRecordType type, Map<String, Object> fieldNameValueMap) 
            throws WvcmException, IOException, RestException {

        PropertyRequestItem[] items = getPropertyRequestItemsForFieldNames(fieldNameValueMap.keySet());
        PropertyRequestItem[] finalItems = mergeRequestItems(items, 
                new PropertyRequestItem[] {CqRecord.RECORD_TYPE});
    
        /*
         * Creates the new record proxy, held until delivered
         */
        CqRecord recordProxy = CmApiUtils.createRecordProxy(type, new PropertyRequestItem.PropertyRequest(finalItems));
        return writeFieldValuesAndDeliverChanges(restCall, recordProxy, fieldNameValueMap);
    }

    public static CqRecord
    createRecordProxy(CqRecordType recordType, PropertyRequestItem.PropertyRequest request)
            throws WvcmException {
        CqProvider cqProvider = recordType.cqProvider();

        // New records are addressed as the "new" child of their record type and held, not
        // delivered, until writeFieldValuesAndDeliverChanges delivers them.
        StpLocation selector = (StpLocation)recordType.location().child(CmApiUtils.NEW_RECORD_IDENTIFIER);
        CqRecord record = cqProvider.cqRecord(selector);
        try {
            return (CqRecord)record.doCreateRecord(request, CqProvider.HOLD);
        } catch (WvcmException ex) {
            record.doRevert(null);
            throw ex;
        }
    }

    public static boolean
            testProperty(CqResource resource,
                         PropertyNameList.PropertyName< ? > propertyName) {
        if (resource.getPropertyException(propertyName) == null) {
            return true;
        }
        return false;
    }

    public static void setFieldValue(RestCall restCall, CqRecord record,
            String fieldName, Object value, Feedback feedback) throws WvcmException, IOException, RestException {
        Map<String, Object> fieldNameValueMap = new HashMap<String, Object>();
        fieldNameValueMap.put(fieldName, value);
        // A null action name means the single MODIFY action is looked up among the record's legal
        // actions.
        modifyRecord(restCall, record, null, fieldNameValueMap);
    }

    /**
     * Test that for a record request any property is in the field namespace
     * @param properties
     * @return true if use field namespace
     */
    public static boolean useFieldNS(Resource r, PropertyNameList.PropertyName< ? >[] properties) {

        if (properties == null || !(r instanceof CqRecord))
            return false;

        for (PropertyNameList.PropertyName< ? > p: properties) {
            if (CmApiUtils.isCqRecordField(p)) return true;
        }
        return false;
    }

    /**
     * Test that for a request that any field are in the cmapi namespace, note
     * that record-type is not counted.
     *
     * @param properties
     * @return true if at leas one property is in the cmapi namespace.
     */
    public static boolean useCmapiNS(Resource r, PropertyRequestItem[] properties) {

        if (properties == null)
            return false;

        for (PropertyRequestItem pri: properties) {
            PropertyNameList.PropertyName< ? > p = null;

            if (pri instanceof PropertyRequestItem.NestedPropertyName)
                p = ((PropertyRequestItem.NestedPropertyName< ? >)pri).getRoot();
            else
                p = (PropertyNameList.PropertyName< ? >)pri;
            // The record-type property does not count toward the cmapi namespace, even though it
            // is not a record field.
            if (!CmApiUtils.isCqRecordField(p) &&
                !p.getName().equals("record-type"))
                return true;
        }
        return false;
    }

    public static boolean isCqRecordField(PropertyNameList.PropertyName< ? > property) {
        String namespace = property.getNamespace();
        if (namespace != null && namespace.equals("http://xmlns.rational.com/TEAM/FIELDS")) {
            return true;
        }
        return false;
    }

    /**
     * Test if the property requested is record-type
     * @param property
     * @return true if property is record-type
     */
    public static boolean isRecordType(PropertyNameList.PropertyName< ? > property) {
        String namespace = property.getNamespace();
        if (namespace != null && namespace.equals("http://xmlns.rational.com/TEAM/PROPERTY") &&
            property.getName().equals("record-type")) {
            return true;
        }
        return false;
    }

    public static CqRecordType toRecordType(String recordId, RestCall restCall)
            throws WvcmException, RestException {
        CqUserDb db = restCall.getUserDb();
        String[] s = checkResourceId(recordId, restCall);
        Long dbidType = StringUtils.toLong(s[0], restCall);
        return db.cqProvider().cqRecordType(recordTypeLocation(db, dbidType.longValue()));
    }

    public static CqRecord toRecord(String id, RestCall restCall)
            throws WvcmException, RestException {
        CqUserDb db = restCall.getUserDb();

        CqRecord record = null;
        String[] s = checkResourceId(id, restCall);
        // A part that is not numeric is reported as a bad request by StringUtils.toLong.
        record = db.cqProvider().cqRecord(
                CmApiUtils.recordLocation(db, StringUtils.toLong(s[0], restCall), StringUtils.toLong(s[1], restCall)));
        // If no existing record in db with the specified id return 404 NOT_FOUND
        if (record == null) {
            String message = MessageFormat.format(
                    restCall.clientMessages().getString(
                            "recordNotFound"), new String[] {id});
            throw new RestException(HttpServletResponse.SC_NOT_FOUND, message);
        }
        return record;
    }


    /**
     * Return all values property requests. As a side-effect, also makes
     * an additional CqRecordType query.
     * @param restCall
     * @param rec
     * @return
     * @throws WvcmException
     */
    static public PropertyRequestItem[]
                getAllFieldsPropertyRequest(RestCall restCall, CqRecord rec)
        throws WvcmException {
        CqRecordType t = recordType(rec);

        @SuppressWarnings("rawtypes")
        Map<?, ?> map = restCall.getCache().getFieldValueTypeMap(t);

        int j = 0;
        // One slot more than the number of cached fields leaves room for the record-type request,
        // which always takes the last index.
        PropertyRequestItem[] valuesProperties = new PropertyRequestItem[map.keySet().size() + 1];
        for (final Object fieldName : map.keySet()) {
            valuesProperties[j++] = (new CqRecord.FieldName<Object>((String)fieldName)).nest(
                    new PropertyRequestItem[] {
                    CqResource.DISPLAY_NAME,
                    CqResource.STABLE_LOCATION});
        }

        // Add record-type request
        valuesProperties[j] = CqRecord.RECORD_TYPE.nest(new PropertyRequestItem[] {
                CqRecordType.DISPLAY_NAME,
                CqRecordType.STABLE_LOCATION});

        return valuesProperties;
    }


    /**
     * Read all field properties for the resources in the list, limited to at most pageSize
     * resources.
     * @param restCall The rest call used for the cache and the provider
     * @param writer Builds the final property request
     * @return
     * @throws WvcmException
     * @throws RestException
     */
    @SuppressWarnings("rawtypes")
    static public ResourceList.ResponseIterator< ? >
            readReferenceListWildcard(RestCall restCall, ResourceList< ? > rlist,
                                      IResourceWriter writer, long pageSize)
                throws WvcmException, RestException {

        // Only the first resource is read to build the request, so every resource in the list is
        // assumed to share its record type; an empty list fails here on get(0).
        CqRecord rec = (CqRecord)rlist.get(0);
        PropertyRequestItem[] valuesProperties = getAllFieldsPropertyRequest(restCall, rec);
        // The internal record properties are appended after the per-field requests, so both sets
        // are read in the single round trip below.
        PropertyRequestItem.PropertyRequest req = mergeRequests(valuesProperties, RecordHandler.internalProperties);

        // ... merge in the internal PR so that its built consistently later
        req = writer.buildPropertyRequest(req.toArray());

        // Limit the resource list that we will do a RL.doReadProperties on to
        if (rlist.size() > pageSize)
            rlist = restCall.getProvider().resourceList(
                    rlist.subList(0, (int)pageSize).toArray(new CqResource[(int)pageSize]));

        return rlist.doReadProperties(req);
    }

    /**
     * Given a nested PropertyRequestItem return a property request holding only the nested
     * record fields.
     *
     * @param pri The PropertyRequestItem which is possibly a nested record property like fields.
     * @return The nested record field requests, or null if the item is not nested
     */
    public static PropertyRequestItem.PropertyRequest collectNestedFields(PropertyRequestItem pri) {
        PropertyRequestItem.PropertyRequest nested = null;
        if (pri instanceof PropertyRequestItem.NestedPropertyName<?>) {
            nested = ((PropertyRequestItem.NestedPropertyName<?>)pri).getNested();
            Map<PropertyNameList.PropertyName<?>, PropertyRequestItem.PropertyRequest> map = nested.toMap();
            List<PropertyRequestItem> list = new ArrayList<PropertyRequestItem>();
            for (PropertyNameList.PropertyName prop: map.keySet()) {
                if (isCqRecordField(prop)) {
                    // Only record-field entries are kept, each rewrapped with its own nested
                    // request.
                    list.add(new PropertyRequestItem.NestedPropertyName(prop, new PropertyRequestItem[] {map.get(prop)}));
                }
            }
            nested = new PropertyRequestItem.PropertyRequest(list.toArray(new PropertyRequestItem[list.size()]));
        }
        return nested;
    }

    /**
     * Examines the nested portion of the property request item to see if the
     * record-type property is being requested.
     *
     * @param pri The PropertyRequestItem which is possibly a nested record
     *            property like fields.
     * @return true if record-type is part of the property
     */
    public static boolean includesRecordType(PropertyRequestItem pri) {
        PropertyRequestItem.PropertyRequest nested = null;
        if (pri instanceof PropertyRequestItem.NestedPropertyName<?>) {
            nested = ((PropertyRequestItem.NestedPropertyName<?>)pri).getNested();
            Map<PropertyNameList.PropertyName<?>, PropertyRequestItem.PropertyRequest> map = nested.toMap();
            for (PropertyNameList.PropertyName prop: map.keySet()) {
                if (isRecordType(prop)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static List<String[]> unwrapHistoryResponse(String[] historyResponse) {
        List<String[]> history = new ArrayList<String[]>();
        for (String row:  historyResponse) {
            // Each history row is split on tab characters into its columns.
            String[] rowData = row.split("\\t");
            history.add(rowData);
        }
        return history;
    }

    /**
     * Return the properties that are part of history. If RECORD-TYPE
     * is one of the properties, then all the history fields are included.
     *
     * @param pri
     * @return List of string fieldnames
     */
    public static List<String> getHistoryProperties(PropertyRequestItem pri) {
        return getSpecialProperties(pri, getAllHistoryFieldNames());
    }

    /**
     * Return the properties that are part of attachments. If RECORD-TYPE
     * is one of the properties, then all the attachment fields are included.
     *
     * @param pri
     * @return List of string propertynames
     */
    public static List<String> getAttachmentProperties(PropertyRequestItem pri) {
        return getSpecialProperties(pri, getAllAttachmentFieldNames());
    }

    /**
     * Return the properties that are part of the special type. If RECORD-TYPE
     * is one of the properties, then all the special type fields are included.
     *
     * @param pri
     * @return List of string propertynames
     */
    private static List<String> getSpecialProperties(PropertyRequestItem pri, Collection<String>propertyList) {
        PropertyRequestItem.PropertyRequest nested = collectNestedFields(pri);
        List<String> properties = new ArrayList<String>();
        // Named nested fields are filtered to the special list; when there are no record fields
        // but record-type is asked for, the whole list is returned.
        if (nested != null && nested.size() > 0) {
            for (PropertyRequestItem.NestedPropertyName< ? > prop: nested.toArray()) {
                if (propertyList.contains(prop.getRoot().getName())) {
                    properties.add(prop.getRoot().getName());
                }
            }
        } else if (CmApiUtils.includesRecordType(pri)) {
            properties.addAll(propertyList);
        }
        return properties;
    }

    public static CqRecordType toRecordType(long recordTypeDbid, RestCall restCall)
                    throws WvcmException, RestException {
        CqUserDb db = restCall.getUserDb();
        return db.cqProvider().cqRecordType(recordTypeLocation(db, recordTypeDbid));
    }

    public static StpLocation getAttachmentRecordTypeLocation(CqProvider provider, String repoInfo) throws WvcmException {
        return provider.userFriendlySelector(StpProvider.Domain.CLEAR_QUEST,
                StpLocation.Namespace.RECORD, provider.encodeSegment("attachments"),
                        repoInfo);
    }

    public static CqRecordType getAttachmentRecordType(CqProvider provider, String repoInfo) throws WvcmException {
        return provider.cqRecordType(getAttachmentRecordTypeLocation(provider, repoInfo));
    }

    public static StpLocation getHistoryRecordTypeLocation(CqProvider provider, String repoInfo) throws WvcmException {
        return provider.userFriendlySelector(StpProvider.Domain.CLEAR_QUEST,
                StpLocation.Namespace.RECORD, provider.encodeSegment("history"),
                        repoInfo);
    }

    public static CqRecordType getHistoryRecordType(CqProvider provider, String repoInfo) throws WvcmException {
        return provider.cqRecordType(getHistoryRecordTypeLocation(provider, repoInfo));
    }

    public static boolean isVersionsEqual(RestCall restCall, String resourceId, String version)
            throws WvcmException, RestException {

        String currentVersion = "";

        CqRecord record = toRecord(resourceId, restCall);
        CqRecord.FieldName<String> field = new CqRecord.FieldName<String>(CmApiUtils.VERSION_FIELD_NAME);

        // If the version field has not been read, it is fetched by a query on the record's type
        // dbid, taken from the part before the dash.
        if (!record.hasProperties(field)) {
            currentVersion = QueryUtils.queryOnField(restCall, record,
                    Long.parseLong(resourceId.split("-")[0]),
                    CmApiUtils.VERSION_FIELD_NAME);

        } else {
            currentVersion =  record.getField(CmApiUtils.VERSION_FIELD_NAME).toString();
        }

        // A null current version never compares equal, even when the given version is null.
        if (currentVersion != null)
            return currentVersion.equals(version);

        return false;
    }

    public static Location bestLocation(Resource resource) throws WvcmException {
        if (resource instanceof CqResource) {

            CqResource r = (CqResource)resource;

            /*
             * Use the stable location if it has been read
             */
            if (testProperty(r, CqResource.STABLE_LOCATION)) {
                return r.getStableLocation();
            }
        }

        return resource.location();
    }

    public static boolean fieldExists(RestCall restCall, CqRecordType type,  String fieldName) throws WvcmException {
        Map<String, String> locMap = restCall.getCache().getFieldDefinitionStableLocationsMap(type);
        // With no cached definitions, every field is assumed to exist.
        if (locMap != null)
            return locMap.containsKey(fieldName);
        return true;
    }

    /**
     * @return A default filter that tests for resource ID's exclusively in the dbid column
     */
    public static CqQuery.FilterLeaf 
            getDbidFilter(RestCall c, CqRecordType t, CqRecord r) throws WvcmException, RestException {
        CqProvider p = c.getProvider();
        StpLocation friendlyLocation = c.getCache().getStableLocationToUserFriendlyLocation(t, t.stpLocation());
        CqFieldDefinition[] dbid = 
            QueryUtils.getFieldPath(c, p, friendlyLocation, "dbid");
        // The filter starts with no targets and is then given one constant, the last segment of
        // the record's location.
        CqQuery.FilterLeaf filter = r.cqProvider().buildFilterLeaf(dbid, CqQuery.Filter.Operation.IS_IN_SET, new Object[0]);
        // Convert the resource id's into constants
        filter.addTarget(CqQuery.FilterLeaf.TargetType.CONSTANT, r.location().lastSegment());
        return filter;
    }
    
}
