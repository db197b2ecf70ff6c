/*
 * Turns ClearQuest-style resources, query result sets, full-text hit sets and prebuilt QueryRow
 * maps into JSON bodies that are serialized straight to the servlet response writer. The
 * sendResponse overloads either call the inherited prepareResponse before building a JSONObject
 * tree or delegate to an overload that does. Resource output goes through toJson(resource), which
 * sends each requested property to toJsonValue. toJsonValue picks a conversion by the value's
 * runtime type and recurses when nested properties are requested; inlined collections are capped
 * at the page size and get an oslc_cm:next link. QueryRow output uses its own recursive toJson,
 * which handles plain children by type first and then the sub-field maps.
 */
package com.ibm.rational.cm.rest.response.writer.resource;

import com.ibm.icu.util.StringTokenizer;
import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.handlers.AttachmentHandler;
import com.ibm.rational.cm.rest.json.JSONArray;
import com.ibm.rational.cm.rest.json.JSONObject;
import com.ibm.rational.cm.rest.response.RestException;
import com.ibm.rational.cm.rest.response.writer.AbstractJsonWriter;
import com.ibm.rational.cm.rest.uri.URIUtils;
import com.ibm.rational.cm.rest.utils.CmApiUtils;
import com.ibm.rational.cm.rest.utils.DateUtils;
import com.ibm.rational.cm.rest.utils.PaginationUtils;
import com.ibm.rational.cm.rest.utils.QueryRow;
import com.ibm.rational.cm.rest.utils.QueryRow.Type;
import com.ibm.rational.cm.rest.utils.QueryRowData;
import com.ibm.rational.cm.rest.utils.QueryUtils;
import com.ibm.rational.cm.rest.utils.ResourceUtils;
import com.ibm.rational.wvcm.stp.StpLocation;
import com.ibm.rational.wvcm.stp.cq.CqAttachment;
import com.ibm.rational.wvcm.stp.cq.CqAttachmentFolder;
import com.ibm.rational.wvcm.stp.cq.CqHit;
import com.ibm.rational.wvcm.stp.cq.CqHitSet;
import com.ibm.rational.wvcm.stp.cq.CqProvider;
import com.ibm.rational.wvcm.stp.cq.CqQuery;
import com.ibm.rational.wvcm.stp.cq.CqRecord;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;
import com.ibm.rational.wvcm.stp.cq.CqResource;
import com.ibm.rational.wvcm.stp.cq.CqResultSet;
import com.ibm.rational.wvcm.stp.cq.CqRowData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wvcm.PropertyNameList.PropertyName;
import javax.wvcm.PropertyRequestItem;
import javax.wvcm.PropertyRequestItem.NestedPropertyName;
import javax.wvcm.PropertyRequestItem.PropertyRequest;
import javax.wvcm.Resource;
import javax.wvcm.ResourceList;
import javax.wvcm.WvcmException;

/**
 * Writer that serializes every response body as JSON; the only shared state is the constant set of
 * internal properties.
 */
public class JsonResourceWriter extends AbstractJsonWriter implements IResourceWriter {

    /**
     * Returned by internalProperties and merged by buildPropertyRequest into caller requests, so
     * the display name is asked for alongside whatever the client requested.
     */
    private static final PropertyName<?>[] INTERNAL_PROPERTIES = new PropertyName<?>[]

    { CqResource.DISPLAY_NAME };

    /**
     * Delegates unchanged to QueryUtils; this writer adds no display-field handling of its own.
     */
    public CqQuery.DisplayField[] buildDisplayFields(RestCall restCall, CqProvider provider, StpLocation typeUserFriendlyLocation, String[] properties)
    throws WvcmException, RestException {
        return QueryUtils.buildDisplayFields(restCall, provider, typeUserFriendlyLocation, properties);
    }

    /**
     * Merges the caller's items with internalProperties(), so a subclass that overrides that hook
     * changes which extra properties every built request carries.
     */
    public PropertyRequest buildPropertyRequest(PropertyRequestItem[] properties) {
        return CmApiUtils.mergeRequests(properties, internalProperties());
    }

    /**
     * Passing a null display property makes the title come from CmApiUtils.displayName instead of
     * a chosen property.
     */
    public void sendResponse(RestCall restCall, CqResource resource, PropertyRequestItem[] properties) throws IOException, WvcmException, RestException {
        sendResponse(restCall, resource, properties, null);
    }

    public void sendResponse(RestCall restCall, CqResource resource, PropertyRequestItem[] properties, PropertyName<?> displayProperty)
    throws IOException, WvcmException, RestException {
        // prepareResponse runs before anything is written so the response is set up first; its
        // returned object is not used because the body here is the resource JSON itself.
        prepareResponse(restCall);
        JSONObject response = toJson(restCall, resource, properties, displayProperty);
        response.serialize(restCall.getServletResponse().getWriter());
    }

    /**
     * Builds one resource object in one of two shapes: with a non-null properties array it is the
     * full form (rdf:about, dc:type and each visible requested property), with null it is the
     * reference form (rdf:resource plus dc:title only). Attachments take a separate path and
     * return early.
     */
    private JSONObject toJson(RestCall restCall, CqResource resource, PropertyRequestItem[] properties, PropertyName<?> displayProperty)
    throws WvcmException, RestException {
        JSONObject resourceData = new JSONObject();
        // Requested attachment properties are mapped to the short keys toAttachmentJSON
        // understands; for example a request for FILE_NAME and DESCRIPTION gives ["filename",
        // "description"], so the JSON holds those two keys plus dc:type, rdf:about and dc:title.
        if (resource instanceof CqAttachment) {
            List<String> list = new ArrayList<String>();
            for (PropertyRequestItem prop : properties) {
                PropertyName<?> propertyName = CmApiUtils.getPropertyName(prop);
                if (propertyName.equals(CqAttachment.DESCRIPTION))
                    list.add("description");
                if (propertyName.equals(CqAttachment.FILE_NAME))
                    list.add("filename");
                if (propertyName.equals(CqAttachment.FILE_SIZE))
                    list.add("filesize");
            }
            return toAttachmentJSON(restCall, displayProperty, list, (CqAttachment) resource);
        }

        // dc:title falls back to the resource's display name when no display property is given;
        // otherwise it is the raw value of that property.
        if (displayProperty == null) {
            resourceData.put("dc:title", CmApiUtils.displayName(resource));
        } else {
            resourceData.put("dc:title", resource.getProperty(displayProperty));
        }

        // rdf:about marks a fully expanded resource while rdf:resource marks a bare link, and
        // callers such as toJsonValue rely on this split.
        if (properties != null) {
            resourceData.put("rdf:about", URIUtils.getLink(restCall, resource));
            resourceData.put("dc:type", ResourceUtils.getResourceType(resource));
        } else {
            resourceData.put("rdf:resource", URIUtils.getLink(restCall, resource));
        }

        if (properties != null) {
            for (PropertyRequestItem pri : properties) {
                PropertyName<?> property = CmApiUtils.getPropertyName(pri);
                // Hidden properties are left out of the JSON even when they were requested.
                if (!ResourceWriterUtils.isHidden(property))
                    resourceData.put(getJsonPropertyName(property), toJsonValue(restCall, resource, pri));
            }
        }
        return resourceData;
    }

    /**
     * Chooses the JSON key for a property: "record-type" becomes dc:type, a record field keeps its
     * own name, and any other property gets a "cmapi:" prefix, so a non-field property named "foo"
     * would be written as "cmapi:foo".
     */
    private String getJsonPropertyName(PropertyName<?> property) {
        // for field 'record-type' it is used 'dc:type'
        if (property.getName().equals("record-type")) {
            return "dc:type";
        }

        if (CmApiUtils.isCqRecordField(property)) {
            return property.getName();
        }

        StringBuilder sb = new StringBuilder("cmapi:");
        sb.append(property.getName());
        return sb.toString();
    }

    /**
     * Renders a resource-list property. An empty list, or a request with no nested fields, yields
     * only an oslc_cm:collref link to the field; otherwise up to one page of members is inlined
     * under oslc_cm:results.
     */
    private Object toJson(RestCall restCall, Resource resource, PropertyRequestItem property, ResourceList<?> resources)
    throws WvcmException, RestException {
        JSONArray array = new JSONArray();
        JSONObject result = new JSONObject();
        PropertyName<?> namedProperty = null;
        // For a nested request only the root property name matters, because it names the field in
        // the collection and next-page links.
        if (property instanceof NestedPropertyName<?>) {
            NestedPropertyName<?> nested = (NestedPropertyName<?>)property;
            namedProperty = nested.getRoot();
        } else {
            namedProperty = (PropertyName<?>)property;
        }

        boolean shouldInline = false;
        PropertyRequest req = null;
        Iterator<?> iter = resources.iterator();
        // Nested fields are collected only for a non-empty list, so an empty list always takes the
        // link-only return below.
        if (resources.size() > 0) {
            req = CmApiUtils.collectNestedFields(property);
            if (req != null && req.size() > 0) {
                shouldInline = true;
            }
        }

        if (!shouldInline) {
            JSONObject jobj = new JSONObject();
            jobj.put("oslc_cm:collref", URIUtils.getFieldLink(restCall, resource, namedProperty.getName()));
            return jobj;
        }

        if (req != null) {
            // limit is the smaller of the list size and the page size; with a page size of 25 and
            // 30 members, 25 are inlined and a next link is built by passing pageSize + 1 and
            // pageSize (26 and 25). The post-increment in the loop test stops it after exactly
            // limit members.
            int pageSize = (int)PaginationUtils.getPageSize(restCall);
            boolean needNextPageLink = resources.size() > pageSize;
            int i = 0, limit = (resources.size() > pageSize) ? pageSize : resources.size();
            while (iter.hasNext() && (i++ < limit)) {
                CqResource rec = (CqResource)iter.next();
                // Each inlined member is rendered in full form with the nested request and its
                // display name as title, which can recurse further for deeper nesting.
                JSONObject jobj = toJson(restCall, rec, req.toArray(), CqResource.DISPLAY_NAME);
                array.add(jobj);
            }
            if (needNextPageLink) {
                String nextLink = PaginationUtils.generateURI(restCall, resource, namedProperty.getName(), pageSize + 1, pageSize);
                result.put("oslc_cm:next", nextLink);
            }
        }

        // The collection link is added in the inlined case too, so clients can always fetch the
        // whole list.
        result.put("oslc_cm:collref", URIUtils.getFieldLink(restCall, resource, namedProperty.getName()));

        // oslc_cm:results is omitted rather than emitted empty.
        if (array.size() > 0) {
            result.put("oslc_cm:results", array);
        }

        return result;
    }

    /**
     * Converts one property value by runtime type. A null value becomes "", dates become UTC
     * strings, String arrays are treated as history, and anything unmatched falls back to
     * toString(). Attachment and attachment-folder values are tested ahead of the general
     * CqResource branch, so they get their own shapes.
     */
    private Object toJsonValue(RestCall restCall, Resource resource, PropertyRequestItem property)
    throws WvcmException, RestException {
        PropertyName<?> namedProperty = CmApiUtils.getPropertyName(property);
        Object propertyValue = resource.getProperty(namedProperty);
        if (propertyValue == null) {
            return "";
        }
        if (propertyValue instanceof CqAttachment) {
            List<String> attachProps = CmApiUtils.getAttachmentProperties(property);
            return toAttachmentJSON(restCall, namedProperty, attachProps, (CqAttachment)propertyValue);
        } else if (propertyValue instanceof CqAttachmentFolder) {
            List<String> properties = CmApiUtils.getAttachmentProperties(property);
            CqAttachmentFolder attachFolder = (CqAttachmentFolder)propertyValue;
            String fieldLink = URIUtils.getFieldLink(restCall, resource, namedProperty.getName());
            if (properties.size() > 0) {
                // The folder is read again with its attachment list nested with
                // AttachmentHandler.ATTACHMENT_PROPERTIES, so each attachment has its fields
                // loaded before toAttachmentJSON checks hasProperties.
                attachFolder = (CqAttachmentFolder)attachFolder.doReadProperties(new PropertyRequest(new PropertyRequestItem[] { CqAttachmentFolder.ATTACHMENT_LIST.nest(AttachmentHandler.ATTACHMENT_PROPERTIES) }));
                JSONObject obj = toAttachmentFolderJSON(restCall, namedProperty, attachFolder.getAttachmentList(), properties);
                obj.put("oslc_cm:collref", fieldLink);
                return obj;
            } else {
                // With no attachment properties requested, the folder is only a link plus its
                // resource type.
                JSONObject resourceData = new JSONObject();
                resourceData.put("oslc_cm:collref", fieldLink);
                resourceData.put("dc:type", ResourceUtils.getResourceType((Resource)propertyValue));
                return resourceData;
            }
        } else if (propertyValue instanceof CqResource) {
            PropertyRequest req = CmApiUtils.collectNestedFields(property);
            CqResource rec = (CqResource)propertyValue;
            JSONObject jobj = null;
            // With nested fields, the referenced resource is expanded in full and titled by its
            // display name; without them it is the reference form. Each branch re-puts the link
            // key already set by toJson.
            if (req != null && req.size() > 0) {
                jobj = toJson(restCall, rec, req.toArray(), CqRecord.DISPLAY_NAME);
                jobj.put("rdf:about", URIUtils.getLink(restCall, rec));
            } else {
                jobj = toJson(restCall, rec, (PropertyRequestItem[])null, (PropertyName<?>)null);
                jobj.put("rdf:resource", URIUtils.getLink(restCall, rec));
            }
            return jobj;
        } else if (propertyValue instanceof ResourceList<?>) {
            return toJson(restCall, resource, property, (ResourceList<?>)propertyValue);
        } else if (propertyValue instanceof Date) {
            return DateUtils.toUtc((Date)propertyValue);
        } else if (propertyValue instanceof String[]) {
            // A String[] value is taken to be encoded history and is expanded by
            // toHistoryValueJSON.
            return toHistoryValueJSON(restCall, resource, property, namedProperty, propertyValue);
        } else {
            return propertyValue.toString();
        }
    }

    /**
     * History is rendered as a page of entries when history properties were requested; otherwise
     * only dc:type "history" is written. oslc_cm:collref is added in both cases.
     */
    private Object toHistoryValueJSON(RestCall restCall, Resource resource, PropertyRequestItem property, PropertyName<?> namedProperty, Object propertyValue)
    throws RestException, WvcmException {
        Collection<String> properties = CmApiUtils.getHistoryProperties(property);
        JSONObject results = new JSONObject();
        String uri = URIUtils.getFieldLink(restCall, resource, namedProperty.getName());
        if (properties.size() > 0) {
            JSONArray array = null;
            List<String[]> data = CmApiUtils.unwrapHistoryResponse((String[])propertyValue);
            int pageSize = (int)PaginationUtils.getPageSize(restCall);
            // needNextPageLink must be computed before trimListToPage, because trimming shrinks
            // the list to at most one page and the size test would then fail.
            boolean needNextPageLink = data.size() > pageSize;
            data = PaginationUtils.trimListToPage(restCall, data);
            array = toHistoryCollectionJSON(data, properties);
            if (needNextPageLink) {
                // The next link is built from the base request URI and the fixed "history"
                // segment, not from the resource's field link.
                String nextLink = PaginationUtils.generateURI(restCall.getBaseRequestURI(), "history", pageSize + 1, pageSize);
                results.put("oslc_cm:next", nextLink);
            }
            results.put("oslc_cm:results", array);
        } else
            results.put("dc:type", "history");
        results.put("oslc_cm:collref", uri);
        return results;
    }

    /**
     * Writes a titled collection whose members are rendered by toJson in full or reference form
     * according to properties; every member is cast to CqResource.
     */
    public void sendResponse(RestCall restCall, String title, ResourceList<? extends Resource> resources, PropertyRequestItem[] properties, PropertyName<?> displayProperty)
    throws IOException, WvcmException, RestException {
        JSONObject response = prepareResponse(restCall);
        JSONArray resourceArray = new JSONArray();
        response.put("dc:title", title);
        response.put("oslc_cm:results", resourceArray);

        for (Resource r : resources) {
            resourceArray.add(toJson(restCall, (CqResource)r, properties, displayProperty));
        }

        response.serialize(restCall.getServletResponse().getWriter());
    }

    public void sendResponse(RestCall restCall, String title, ResourceList<? extends Resource> resources,
            PropertyName<?>[] properties) throws IOException, WvcmException, RestException {
        // The names array is passed as the request items, with no display property, so titles come
        // from each resource's display name.
        sendResponse(restCall, title, resources, properties, null);
    }

    /**
     * Writes full-text search hits with the total hit count. Each hit gets its title, record link,
     * score and a nested record-type object, then its own property values.
     */
    public void sendResponse(RestCall restCall, String title, CqHitSet hitSet, String nextURI, String previousURI) throws IOException, WvcmException, RestException {
        JSONObject response = prepareResponse(restCall);
        response.put("dc:title", title);
        response.put("oslc_cm:totalCount", Long.valueOf(hitSet.totalHits()));
        JSONArray hitSetArray = new JSONArray();
        response.put("oslc_cm:results", hitSetArray);
        for (CqHit hit : hitSet) {
            JSONObject hitData = new JSONObject();
            hitSetArray.add(hitData);
            hitData.put("dc:title", hit.getUserFriendlyLocation().lastSegment());
            // The record is looked up by the hit's stable location, so both the record link and
            // its record type can be derived from it.
            CqRecord r = restCall.getProvider().cqRecord(hit.getStableLocation());
            CqRecordType recordType = CmApiUtils.recordType(r);
            // The cache maps the record type's stable location to its user-friendly one, and the
            // last segment of that location becomes the type object's title.
            StpLocation userFriendlyLocation = restCall.getCache().getStableLocationToUserFriendlyLocation(recordType, recordType.stpLocation());
            hitData.put("rdf:about", URIUtils.getLink(restCall, r));
            hitData.put("oslc_cm:score", Integer.valueOf(hit.getScore()));
            JSONObject typeObject = new JSONObject();
            hitData.put("dc:type", typeObject);
            typeObject.put("dc:title", userFriendlyLocation.lastSegment());
            typeObject.put("dc:type", "recordType");
            typeObject.put("rdf:resource", URIUtils.getLink(restCall, recordType));
            PropertyName[] names = hit.getPropertyNames().getPropertyNames();
            List<String> values = hit.getPropertyValues();
            // Values are paired with names by position and the loop is bounded by the value count;
            // names [A, B] with values ["1", "2"] give A: "1" and B: "2".
            for (int i = 0; i < values.size(); i++) {
                hitData.put(names[i].getName(), values.get(i));
            }
        }
        // Paging links are written only when non-null and non-empty.
        if (nextURI != null && nextURI.length() > 0) {
            response.put("oslc_cm:next", nextURI);
        }
        if (previousURI != null && previousURI.length() > 0) {
            response.put("oslc_cm:previous", previousURI);
        }
        response.serialize(restCall.getServletResponse().getWriter());
    }

    public void sendResponse(RestCall restCall, String title, CqResultSet resultSet, CqQuery cqQuery)
    throws IOException, WvcmException, RestException {
        sendResponse(restCall, title, resultSet, cqQuery, null, null);
    }

    /**
     * Subclasses can override this to change which properties buildPropertyRequest always adds.
     */
    protected PropertyName<?>[] internalProperties() {
        return INTERNAL_PROPERTIES;
    }

    public void sendResponse(RestCall restCall, String title, CqResultSet resultSet) throws IOException, WvcmException, RestException {
        sendResponse(restCall, title, resultSet, null);
    }

    /**
     * Writes query results with a dedicated content type. Column 0 holds the row title, and data
     * columns start at startIdx; when the query has display fields, column labels are also emitted
     * under cq:labels keyed by field path.
     */
    public void sendResponse(RestCall restCall, String title, CqResultSet resultSet, CqQuery cqQuery, String nextURI, String previousURI)
    throws IOException, WvcmException, RestException {
        JSONObject response = prepareResponse(restCall, "application/x-cq-query-results+json");
        response.put("dc:title", title);
        response.put("oslc_cm:totalCount", Long.valueOf(resultSet.getRowCount()));
        JSONArray array = new JSONArray();
        response.put("oslc_cm:results", array);

        String[] labels = resultSet.getColumnLabels();
        CqQuery.DisplayField[] displayFields = null;
        if (cqQuery != null && (cqQuery.getDisplayFields().length > 0)) {
            displayFields = cqQuery.getDisplayFields();

            JSONObject obj = new JSONObject();
            // Labels start at column 2 and label i is keyed by display field i - 1; with labels
            // [t, id, "Headline", "State"], "Headline" is keyed by displayFields[1] and "State" by
            // displayFields[2].
            for (int i = 2; i < labels.length; i++) {
                obj.put(displayFields[i - 1].getPathName(), labels[i]);
            }
            response.put("cq:labels", obj);
        }

        // Data columns start at 0 only when the query reports IS_SQL_GENERATED and that flag is
        // false; when the flag is true or not loaded, or there is no query, they start at 2.
        int startIdx = ((cqQuery != null) && cqQuery.hasProperties(CqQuery.IS_SQL_GENERATED)) ? ((!cqQuery.getIsSqlGenerated()) ? 0 : 2) : 2;

        for (CqRowData data : resultSet) {
            Object[] values = data.getValues();
            JSONObject row = new JSONObject();
            array.add(row);

            // The first string column is the row title and the row's record gives its link.
            row.put("dc:title", data.getStrings()[0]);
            row.put("rdf:about", URIUtils.getLink(restCall, data.getRecord()));

            for (int i = startIdx; i < values.length; i++) {
                String fieldPath = null;
                // With display fields the key is the field path at i - 1, matching the cq:labels
                // mapping; without them the raw column label is used.
                if ((displayFields != null) && (displayFields.length > 0)) {
                    fieldPath = displayFields[i - 1].getPathName();
                } else {
                    fieldPath = labels[i];
                }
                String value = null;
                // Dates are rendered as UTC strings and null cells as "", so every field key is
                // present in each row.
                if (values[i] instanceof Date)
                    value = DateUtils.toUtc((Date)values[i]);
                else {
                    value = (values[i] == null) ? "" : values[i].toString();
                }
                row.put(fieldPath, value);
            }
        }

        if (nextURI != null && nextURI.length() > 0) {
            response.put("oslc_cm:next", nextURI);
        }
        if (previousURI != null && previousURI.length() > 0) {
            response.put("oslc_cm:previous", previousURI);
        }
        response.serialize(restCall.getServletResponse().getWriter());
    }

    /**
     * This writer accepts every resource type and resource.
     */
    public boolean supports(String resourceType, String resource) {
        return true;
    }

    /**
     * Each history row must have exactly five columns in the order timestamp, user, action, old
     * state, new state; rows of any other length are dropped. Only requested columns are written,
     * while dc:type and dc:title (the action) are always added.
     */
    private JSONArray toHistoryCollectionJSON(List<String[]> data,
            Collection<String> historyFieldsToShow) {
        JSONArray histories = new JSONArray();
        for (String[] row : data) {
            if (row.length != 5)
                continue;
            JSONObject history = new JSONObject();
            histories.add(history);
            String timeStamp = row[0];
            String user = row[1];
            String action = row[2];
            String oldState = row[3];
            String newState = row[4];
            if (historyFieldsToShow != null && historyFieldsToShow.contains("new_state")) {
                history.put("new_state", newState);
            }
            if (historyFieldsToShow != null && historyFieldsToShow.contains("old_state")) {
                history.put("old_state", oldState);
            }
            if (historyFieldsToShow != null && historyFieldsToShow.contains("action_name")) {
                history.put("action_name", action);
            }
            if (historyFieldsToShow != null && historyFieldsToShow.contains("user_name")) {
                history.put("user_name", user);
            }
            if (historyFieldsToShow != null && historyFieldsToShow.contains("action_timestamp")) {
                history.put("action_timestamp", timeStamp);
            }
            history.put("dc:type", "history");
            history.put("dc:title", action);
        }
        return histories;
    }

    /**
     * Renders each attachment with the same requested keys; an empty attachment list leaves out
     * oslc_cm:results.
     */
    private JSONObject toAttachmentFolderJSON(RestCall restCall, PropertyName<?> namedProperty, List<CqAttachment> values, Collection<String> properties) throws WvcmException {
        JSONArray array = new JSONArray();
        JSONObject result = new JSONObject();
        for (CqAttachment value : values) {
            JSONObject obj = toAttachmentJSON(restCall, namedProperty, properties, value);
            array.add(obj);
        }

        if (array.size() > 0) {
            result.put("oslc_cm:results", array);
        }

        return result;
    }

    /**
     * A field is written only when it was requested and is actually loaded on the attachment, so
     * an unread field is silently left out. A non-empty request gives rdf:about and an empty one
     * gives rdf:resource.
     */
    private JSONObject toAttachmentJSON(RestCall restCall, PropertyName<?> namedProperty, Collection<String> properties, CqAttachment value)
    throws WvcmException {
        JSONObject obj = new JSONObject();
        if (properties.contains("filename") && value.hasProperties(CqAttachment.FILE_NAME))
            obj.put("filename", value.getFileName());
        if (properties.contains("filesize") && value.hasProperties(CqAttachment.FILE_SIZE))
            obj.put("filesize", Long.valueOf(value.getFileSize()));
        if (properties.contains("description") && value.hasProperties(CqAttachment.DESCRIPTION))
            obj.put("description", value.getDescription());
        obj.put("dc:type", "attachment");

        if (properties != null && properties.size() > 0) {
            obj.put("rdf:about", URIUtils.getLink(restCall, value));
        } else {
            obj.put("rdf:resource", URIUtils.getLink(restCall, value));
        }
        obj.put("dc:title", value.getFileName());
        return obj;
    }

    /**
     * Writes a page of prebuilt query rows keyed by a unique key, with the total count given by
     * the caller. The key serves as a fallback title for expanded rows.
     */
    public void sendResponse(RestCall restCall, String title, long resultSize, Map<String, QueryRow> results, String nextURI, String previousURI)
    throws IOException, RestException, WvcmException {
        JSONObject response = prepareResponse(restCall);
        response.put("dc:title", title);
        response.put("oslc_cm:totalCount", Long.valueOf(resultSize));
        JSONArray array = new JSONArray();
        response.put("oslc_cm:results", array);

        if (results != null) {
            for (String uniqueKey : results.keySet()) {
                QueryRow queryRow = results.get(uniqueKey);

                JSONObject row = null;
                // A row is expanded when it has children that do not include the
                // OSLC_RCM_SPECIAL_INLINE_PROPERTY marker, or when it has sub-fields; otherwise it
                // is written as a link with a label.
                if ((queryRow.hasChildren() && !queryRow.getChidren().containsKey("OSLC_RCM_SPECIAL_INLINE_PROPERTY")) || queryRow.hasSubFields()) {
                    row = toJson(restCall, queryRow);
                    row.put("rdf:about", queryRow.getUri());
                    if (!row.containsKey("dc:title")) {
                        row.put("dc:title", uniqueKey);
                    }
                } else {
                    row = new JSONObject();
                    row.put("rdf:resource", queryRow.getUri());
                    row.put("oslc_cm:label", queryRow.getTitle());
                }
                if (row != null) {
                    array.add(row);
                }
            }
        }

        if (nextURI != null && nextURI.length() > 0) {
            response.put("oslc_cm:next", nextURI);
        }
        if (previousURI != null && previousURI.length() > 0) {
            response.put("oslc_cm:previous", previousURI);
        }
        response.serialize(restCall.getServletResponse().getWriter());
    }

    public void sendFieldResponse(RestCall restCall, String fieldName, String uri, int totalResults, Map<String, QueryRow> results, String nextURI,
            String previousURI)
    throws IOException, RestException, WvcmException {
        throw RestException.NOT_IMPLEMENTED;
    }

    /**
     * Writes a single query row expanded in full, with its URI as rdf:about.
     */
    public void sendResponse(RestCall restCall, QueryRow queryRow) throws IOException, RestException, WvcmException {
        prepareResponse(restCall);
        JSONObject response = toJson(restCall, queryRow);
        response.put("rdf:about", queryRow.getUri());
        response.serialize(restCall.getServletResponse().getWriter());
    }

    /**
     * Recursively converts a query row. It writes its link, record type and title first, then each
     * plain child by its type, then each sub-field map; sub-field entries win because they are
     * processed last and overwrite earlier keys.
     */
    private JSONObject toJson(RestCall restCall, QueryRow queryRow) {
        JSONObject response = new JSONObject();

        // Only resource and resource-list rows that have a URI get rdf:about here.
        if ((queryRow.getType() == Type.RESOURCE || queryRow.getType() == Type.RESOURCE_LIST) && queryRow.getUri() != null) {
            response.put("rdf:about", queryRow.getUri());
        }

        // record type
        if (queryRow.getResourceTypeInfo() != null) {
            QueryRowData resourceTypeInfo = queryRow.getResourceTypeInfo();
            // The record type is written as a nested object with its title, a fixed dc:type of
            // "recordType" and a link.
            JSONObject typeResponse = new JSONObject();
            response.put("dc:type", typeResponse);
            typeResponse.put("dc:title", resourceTypeInfo.getValue());
            typeResponse.put("dc:type", "recordType");
            typeResponse.put("rdf:resource", resourceTypeInfo.getUri());
        }

        // title
        if (queryRow.getTitle() != null) {
            response.put("dc:title", queryRow.getTitle());
        }

        Map<String, QueryRowData> children = queryRow.getChidren();
        for (String fieldName : children.keySet()) {
            // Children that also appear as sub-fields are skipped, because the sub-field pass
            // below writes those keys.
            if (queryRow.getSubFields().containsKey(fieldName)) {
                // ignore subfields as we will handle them later on
                continue;
            }
            if (children.get(fieldName) == null) {
                // skip fields without data
                continue;
            }

            QueryRowData data = children.get(fieldName);
            if (data.getType() == Type.RESOURCE) {
                // A resource child without a URI or a value is written as "" instead of a link
                // object.
                if ((data.getUri() == null) || (data.getValue() == null)) {
                    response.put(fieldName, "");
                    continue;
                }
                JSONObject subResponse = new JSONObject();
                response.put(fieldName, subResponse);
                subResponse.put("oslc_cm:label", data.getValue());
                subResponse.put("rdf:resource", data.getUri());
            } else if (data.getType() == Type.RECORD_TYPE) {
                JSONObject subResponse = new JSONObject();
                response.put(fieldName, subResponse);
                subResponse.put("oslc_cm:label", data.getValue());
                subResponse.put("rdf:resource", data.getUri());
                subResponse.put("dc:type", "recordType");
            } else if (data.getType() == Type.RESOURCE_LIST) {
                JSONObject subResponse = new JSONObject();
                response.put(fieldName, subResponse);
                subResponse.put("oslc_cm:collref", data.getUri());
            } else if (data.getType() == Type.MULTI_VALUE_STRING) {
                // Multi-value strings are split on newlines into objects holding one value each;
                // for example "a\nb" becomes [{"value":"a"},{"value":"b"}], and a null or empty
                // value gives an empty array.
                JSONArray array = new JSONArray();
                response.put(fieldName, array);
                if (data.getValue() != null && !data.getValue().equals("")) {
                    StringTokenizer tokenizer = new StringTokenizer(data.getValue(), "\n");
                    while (tokenizer.hasMoreTokens()) {
                        JSONObject jChoice = new JSONObject();
                        jChoice.put("value", tokenizer.nextToken());
                        array.add(jChoice);
                    }
                }
            } else {
                response.put(fieldName, data.getValue());
            }
        }

        // Each sub-field maps ids to nested rows. On the first resource-list entry, one object
        // holding a results array and the parent's collection link is created; each later list
        // entry with a URI is appended to that array. A non-list entry replaces the field with its
        // own JSON, or "" when it has no URI.
        Map<String, Map<Long, QueryRow>> subFields = queryRow.getSubFields();
        for (String fieldName : subFields.keySet()) {
            boolean firstTime = true;
            Map<Long, QueryRow> map = subFields.get(fieldName);
            JSONArray subArray = new JSONArray();

            for (Iterator iterator = map.keySet().iterator(); iterator.hasNext();) {
                Long id = (Long)iterator.next();
                QueryRow subRow = map.get(id);
                if (subRow.getType() == Type.RESOURCE_LIST) {
                    if (firstTime) {
                        JSONObject subResponse = new JSONObject();
                        response.put(fieldName, subResponse);
                        subResponse.put("oslc_cm:results", subArray);
                        subResponse.put("oslc_cm:collref", subRow.getParentURI());
                        firstTime = false;
                    }
                    if (subRow.getUri() != null) {
                        // Rows carrying the inline marker are written as label-and-link references
                        // rather than expanded recursively.
                        if (subRow.getChidren().containsKey("OSLC_RCM_SPECIAL_INLINE_PROPERTY")) {
                            JSONObject subResponse = new JSONObject();
                            subResponse.put("oslc_cm:label", subRow.getTitle());
                            subResponse.put("rdf:resource", subRow.getUri());
                            subArray.add(subResponse);
                        } else
                            subArray.add(toJson(restCall, subRow));
                    }
                } else {
                    firstTime = false;
                    if (subRow.getUri() != null) {
                        response.put(fieldName, toJson(restCall, subRow));
                    } else {
                        response.put(fieldName, "");
                    }
                }
            }
            // firstTime is still true only when the map had no entries, so the field is written as
            // "".
            if (firstTime) {
                response.put(fieldName, "");
            }
        }

        return response;
    }

    public boolean populateProxy() {
        return true;
    }
}
