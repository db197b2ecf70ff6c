/*
 * Serves the REST link resource for records: a POST adds remote links to a record, a PUT rewrites
 * one link's fields, and a DELETE detaches a link by id, while both GET entry points answer
 * NOT_IMPLEMENTED. getLinksFromRequest reads the body as JSON or XML into Link containers, and
 * createUpdateMapFromLink turns each one into a map of the label, url and creator fields. POST and
 * DELETE first call checkRCMEnabled, which requires the parent record type to have a remote_links
 * field that references a RemoteLink type. POST builds one RemoteLink record per link and attaches
 * it to the parent. DELETE reads the parent's remote_links list with DELETE_PROPERTY_REQUEST,
 * removes the matching entry and writes the shorter list back.
 */
package com.ibm.rational.cm.rest.handlers;

import com.ibm.icu.text.MessageFormat;
import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.json.JSONArray;
import com.ibm.rational.cm.rest.json.JSONObject;
import com.ibm.rational.cm.rest.response.RestException;
import com.ibm.rational.cm.rest.uri.URIUtils;
import com.ibm.rational.cm.rest.utils.CmApiUtils;
import com.ibm.rational.cm.rest.utils.StringUtils;
import com.ibm.rational.wvcm.stp.cq.CqFieldDefinition;
import com.ibm.rational.wvcm.stp.cq.CqRecord;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;
import com.ibm.rational.wvcm.stp.cq.CqResource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;
import javax.wvcm.PropertyRequestItem;
import javax.wvcm.ResourceList;
import javax.wvcm.WvcmException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Handler for link resources
 */
public class LinkHandler extends CqRestUriHandler
{
    /**
     * Path segment for this handler, returned by getUri.
     */
    public final static String URI = "link";
    public final static String RESOURCE_TYPE = "cq-links";
    /**
     * GET is listed for both resource and collection, but doGetResource and doGetCollection answer
     * it with NOT_IMPLEMENTED.
     */
    public final static RestCall.HttpMethod[] ALLOWED_METHODS_RESOURCE = {RestCall.HttpMethod.GET, RestCall.HttpMethod.PUT, RestCall.HttpMethod.DELETE};
    public final static RestCall.HttpMethod[] ALLOWED_METHODS_COLLECTION = {RestCall.HttpMethod.GET, RestCall.HttpMethod.POST};

    private Log log = LogFactory.getLog(LinkHandler.class);

    public static final String LINKS_JSON_KEY = "links";
    public static final String LINK_JSON_KEY = "link";
    
    /**
     * Read set returned by getHandlerProperties: the display name, the record type's name and
     * location, and the same three fields that createUpdateMapFromLink writes.
     */
    public final static PropertyRequestItem[] internalProperties = {
        CqResource.DISPLAY_NAME,
        CqRecord.RECORD_TYPE.nest(CqRecordType.DISPLAY_NAME, CqRecordType.STABLE_LOCATION),
        CmApiUtils.constructFieldNamePropertyRequestItem("label"),
        CmApiUtils.constructFieldNamePropertyRequestItem("url"),
        CmApiUtils.constructFieldNamePropertyRequestItem("creator")
    };

    /**
     * List-valued field on the parent record that holds its link records; POST adds to it and
     * DELETE rewrites it.
     */
    public final static CqRecord.FieldName<ResourceList<? extends CqRecord>> REMOTE_LINKS_FIELD = new CqRecord.FieldName<ResourceList<? extends CqRecord>>("remote_links");
    /**
     * Numeric record id of each link, compared in doDeleteResource against the second part of the
     * resource id.
     */
    public final static CqRecord.FieldName<Long> DBID = new CqRecord.FieldName<Long>("dbid");
    /**
     * Reads the links' dbid nested under remote_links so delete can match by id in one restCall.
     */
    public final static PropertyRequestItem.PropertyRequest DELETE_PROPERTY_REQUEST = new PropertyRequestItem.PropertyRequest(new PropertyRequestItem[]{CqRecord.DISPLAY_NAME, REMOTE_LINKS_FIELD.nest(new PropertyRequestItem[]{DBID})});

    @Override
    public void doGetCollection(RestCall restCall) throws Exception
    {
        // Return NOT_IMPLEMENTED.
        throw RestException.NOT_IMPLEMENTED;
    }

    @Override
    public void doGetResource(RestCall restCall, String resourceId) throws Exception
    {
        // Return NOT_IMPLEMENTED.
        throw RestException.NOT_IMPLEMENTED;
    }

    @Override
    public void doPutResource(RestCall restCall, String resourceId) throws Exception
    {
        // Its returned parts are ignored here; only the validation matters.
        CmApiUtils.checkResourceId(resourceId, restCall);

        CqRecord resource = CmApiUtils.toRecord(resourceId, restCall);
        // Both body formats give a list here, so a count check is enough to reject a body with no
        // link or with several links.
        List<Link> links = getLinksFromRequest(restCall);
        // we only support updating single links, no multi-links.
        if(links.size() == 1){
            Link updatedLink = links.get(0);
            // The whole map is written, so any key absent from the request is written as an empty
            // string; for example, a JSON body of {"link":{"url":"u"}} sets url to "u" and clears
            // label and creator.
            Map<String, Object> fieldNameValueMap = createUpdateMapFromLink(updatedLink);
            CmApiUtils.modifyRecord(restCall, resource, null, fieldNameValueMap);
        }
        else
            throw new RestException(HttpServletResponse.SC_BAD_REQUEST, restCall.clientMessages().getString("LinkHandler.badLinkCount"));
    }

    /**
     * Maps the three Link fields to the record field names creator, label and url; a Link field
     * never set by the parser keeps its empty-string default.
     */
    private Map<String, Object> createUpdateMapFromLink(Link link) {
        Map<String, Object> fieldNameValueMap = new HashMap<String, Object>();
        fieldNameValueMap.put("creator", link.creator);
        fieldNameValueMap.put("label", link.label);
        fieldNameValueMap.put("url", link.url);
        return fieldNameValueMap;
    }

    @Override
    public void doPostCollection(RestCall restCall) throws Exception
    {
        // The id of the parent record is taken from the request URI, because a collection POST has
        // no resource id argument.
        String resourceId = URIUtils.findResourceId(restCall);
        // check that the resource exists
        CmApiUtils.checkResourceId(resourceId, restCall);
        CqRecord resource = CmApiUtils.toRecord(resourceId, restCall);
        CqRecordType recordType = CmApiUtils.toRecordType(resourceId, restCall);

        // The check runs before the body is read, so a record type without remote links gets 501
        // however valid the body is.
        checkRCMEnabled(restCall, recordType);

        List<Link> links = getLinksFromRequest(restCall);
        // Empty when a JSON body has neither a "links" array nor a "link" object, or when an XML
        // body has no element with the qualified name link.
        if (links.isEmpty())
            throw new RestException(HttpServletResponse.SC_BAD_REQUEST, restCall.clientMessages().getString("LinkHandler.badLinkCount"));
        List<CqRecord> createdLinks = new Vector<CqRecord>();
        for(Link link : links)
        {
            createdLinks.add(createLink(restCall, resource, link));
        }

        // The Location header names the parent's remote_links field, not the link records just
        // created.
        String location = URIUtils.getFieldLink(restCall, resource, "remote_links");
        restCall.setLocationHeader(location);
        restCall.setStatus(HttpServletResponse.SC_CREATED);
    }

    /**
     * Create a remote link on a record based on the information provided in the request
     * @param restCall the rest call
     * @param targetRecord The record that should contain the remote link
     * @param link Link parameters for the remote link
     * @return The remote link
     */
    private CqRecord createLink(RestCall restCall, CqRecord targetRecord, Link link) throws Exception{
        Map<String, Object> fieldNameValueMap = createUpdateMapFromLink(link);

        // The type is looked up by the name RemoteLink in the user's database, the same name
        // checkRCMEnabled requires (case-insensitively) as the field's referenced type.
        CqRecordType cqRecordType = restCall.getProvider().cqRecordType(CmApiUtils.recordTypeLocation(restCall.getUserDb(), "RemoteLink"));
        CqRecord remoteLink = CmApiUtils.createRecord(restCall, cqRecordType, fieldNameValueMap);

        // now we want to add the remote link to the record
        fieldNameValueMap = new HashMap<String, Object>();
        // A second modification passes the new link record as the remote_links value of the target
        // record.
        fieldNameValueMap.put("remote_links", remoteLink);
        CmApiUtils.modifyRecord(restCall, targetRecord, null, fieldNameValueMap);
        return remoteLink;
    }

    @Override
    public void doDeleteResource(RestCall restCall, String resourceId) throws Exception
    {
        // resourceId names the link; its second part must parse as a long and is the dbid to
        // remove.
        String parts[] = CmApiUtils.checkResourceId(resourceId, restCall);
        long linkDbId = StringUtils.toLong(parts[1], restCall);
        // The parent record comes from the URI, not from resourceId, which identifies the link
        // inside it.
        CqRecord resource = CmApiUtils.toRecord(URIUtils.findResourceId(restCall), restCall);
        CqRecordType recordType = CmApiUtils.toRecordType(URIUtils.findResourceId(restCall), restCall);

        checkRCMEnabled(restCall, recordType);

        // A single read fetches the display name and every link's dbid, so the loop below needs no
        // further reads per link.
        resource = (CqRecord) resource.doReadProperties(DELETE_PROPERTY_REQUEST);
        ResourceList<? extends CqRecord> linksList = resource.getProperty(REMOTE_LINKS_FIELD);
        // Lets remove the id from the list
        for(Iterator<? extends CqRecord> linkIterator = linksList.iterator(); linkIterator.hasNext(); ){
            CqRecord link = linkIterator.next();
            Long dbid = link.getProperty(DBID);
            if (dbid.longValue() == linkDbId){
                linkIterator.remove();
                CmApiUtils.setFieldValue(restCall, resource, "remote_links", linksList, new PropertyRequestItem.PropertyRequest(getProperties(restCall, recordType)));
                // Success
                restCall.setStatus(HttpServletResponse.SC_OK);
                return;
            }
        }

        // No dbid matched, so the answer is 404, and the message quotes the whole resourceId.
        String notFoundMessage = MessageFormat.format(restCall.clientMessages().getString("recordNotFound"), new String[] { resourceId });
        log.debug(notFoundMessage);
        throw new RestException(HttpServletResponse.SC_NOT_FOUND,notFoundMessage);
    }

    /**
     * Never returns null, because both readers start from a new empty list.
     */
    private List<Link> getLinksFromRequest(RestCall restCall) throws IOException, RestException, SAXException, ParserConfigurationException
    {
        // The part before the first semicolon is the bare media type, so "application/json;
        // charset=UTF-8" still matches; every other type, or none, is parsed as XML.
        String contentType = restCall.getServletRequest().getContentType();
        List<Link> links = null;
        if (contentType != null && contentType.split(";", 2)[0].equals("application/json")) // ignore everything from ; on
        {
            links = getLinksFromRequestJson(restCall);
        }
        else
        {
            links = getLinksFromRequestXML(restCall);
        }
        return links;
    }

    /**
     * Read remote links from XML
     */
    private List<Link> getLinksFromRequestXML(RestCall restCall)
                    throws SAXException, IOException, ParserConfigurationException
    {
        List<Link> links = new Vector<Link>();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness makes getNamespaceURI and getLocalName return values; without it no
        // title child would ever match the namespace test in createLinkFromElement.
        factory.setNamespaceAware(true);
        // reject DTDs so that no external entities are resolved
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setXIncludeAware(false);
        Document doc = factory.newDocumentBuilder().parse(restCall.getServletRequest().getInputStream());
        // Matches elements whose qualified name is exactly link at any depth, so a prefixed
        // element such as x:link is not collected.
        NodeList list = doc.getElementsByTagName("link");
        for (int i = 0; i < list.getLength(); i++)
        {
            Element linkElement = (Element) list.item(i);
            links.add(createLinkFromElement(linkElement));
        }
        return links;
    }

    /**
     * Read remote links from JSON
     */
    private List<Link> getLinksFromRequestJson(RestCall restCall) throws IOException, RestException
    {
        List<Link> links = new Vector<Link>();
        // A "links" array takes priority; the single "link" object is read only when "links" is
        // missing or is not an array.
        JSONObject jObj = JSONObject.parse(restCall.getServletRequest().getReader());
        Object field = jObj.get(LINKS_JSON_KEY);
        if (field instanceof JSONArray)
        {
            JSONArray array = (JSONArray) field;
            for (Object obj : array)
            {
                // Array entries that are not objects are skipped silently; for example,
                // [{"url":"a"},3] yields one Link.
                if (obj instanceof JSONObject)
                {
                    links.add(createLinkFromJSONObject((JSONObject) obj));
                }
            }
        }
        else
        {
            field = jObj.get(LINK_JSON_KEY); //maybe it is just a single link
            if (field instanceof JSONObject)
            {
                JSONObject linkObj = (JSONObject) field;
                links.add(createLinkFromJSONObject(linkObj));
            }
        }
        return links;
    }

    /**
     * Helper method to create Link object from JSONObject
     * Returns Link Object
     */
    private Link createLinkFromJSONObject(JSONObject jObject)
    {
        Link link = new Link();
        Object obj;
        // A non-string value (a number, null or an object) leaves the default empty string in
        // place.
        obj = jObject.get("title"); // we change this to label
        if (obj instanceof String)
        {
            link.label = (String) obj;
        }
        obj = jObject.get("url");
        if (obj instanceof String)
        {
            link.url = (String) obj;
        }
        obj = jObject.get("creator");
        if (obj instanceof String)
        {
            link.creator = (String) obj;
        }
        return link;
    }

    /**
     * Helper method to create Link object from an XML element
     * Returns Link Object
     */
    private Link createLinkFromElement(Element linkElement)
    {
        // Only direct children are examined. url and creator are matched by qualified node name,
        // so a prefixed form such as x:url does not match. title must be in the DC terms namespace
        // and is matched by local name, so a bare title with no namespace is ignored. When a child
        // repeats, the later one overwrites the earlier one.
        Link link = new Link();
        NodeList children = linkElement.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node child = children.item(i);
            // We only support children of all the same namespace, or no namespace
            if (child.getNodeType() == Node.ELEMENT_NODE)
            {
                Element childElement = (Element) child;
                if (childElement.getNodeName().equals("url"))
                {
                    // getTextContent joins all descendant text, so any markup inside the element
                    // is flattened.
                    link.url = childElement.getTextContent();
                }
                else if ("http://purl.org/dc/terms/".equals(childElement.getNamespaceURI())
                            && childElement.getLocalName().equals("title"))
                {
                    link.label = childElement.getTextContent();
                }
                else if (childElement.getNodeName().equals("creator"))
                {
                    link.creator = childElement.getTextContent();
                }
            }
        }
        return link;
    }

    /**
     * Checks whether remote link entities are allowed for this record type
     * @param restCall
     * @param recordType
     * @throws WvcmException 
     * @throws RestException - thrown if the request is not allowed to proceed
     */
    private void checkRCMEnabled(RestCall restCall, CqRecordType recordType) throws WvcmException, RestException
    {
        // load only the needed properties of each field definition
        recordType = (CqRecordType)recordType.doReadProperties(new PropertyRequestItem.PropertyRequest(
                        new PropertyRequestItem[]{CqRecordType.FIELD_DEFINITIONS.nest(
                            new PropertyRequestItem[]{CqFieldDefinition.REFERENCED_RECORD_TYPE.nest(CqResource.DISPLAY_NAME), CqResource.DISPLAY_NAME, CqFieldDefinition.FIELD_TYPE})}));
        // Passes only when a field named exactly remote_links references a type whose name equals
        // RemoteLink ignoring case; for example, a reference to remotelink is accepted.
        for (CqFieldDefinition field : recordType.getFieldDefinitions())
        {
            if (field.getDisplayName().equals("remote_links"))
            {
                CqRecordType refType = field.getReferencedRecordType();
                if (refType.getDisplayName().equalsIgnoreCase("RemoteLink"))
                {
                    return;
                }
            }
        }
        // The client message and the logged message come from two different bundles (client and
        // server) under the same key.
        String message = MessageFormat.format(restCall.clientMessages().getString("LinkHandler.recordTypeNotRCMEnabled"), recordType.getDisplayName());
        log.error(MessageFormat.format(restCall.serverMessages().getString("LinkHandler.recordTypeNotRCMEnabled"), recordType.getDisplayName()));

        // A record type without remote-link support is reported as 501, not 400.
        throw new RestException(HttpServletResponse.SC_NOT_IMPLEMENTED, message);
    }

    /**
     * Internal data container class for links
     * Contains all link data
     */
    class Link
    {
        /**
         * Every field defaults to an empty string, not null, so values the parser never sets still
         * go into the update map as "".
         */
        public String linkRecordUrl = "";
        public String url = "";
        public String label = "";
        public String creator = "";

        public Link(String url, String label, String creator)
        {
            this.url = url;
            this.label = label;
            this.creator = creator;
        }

        public Link()
        {
        }
    }

    /**
     * Returns the shared static array itself.
     */
    @Override
    protected PropertyRequestItem[] getHandlerProperties()
    {
        return internalProperties;
    }

    /* (non-Javadoc)
     * @see com.ibm.rational.cm.rest.handlers.CqRestUriHandler#getUri()
     */
    @Override
    public String getUri()
    {
        // Returns the constant "link".
        return URI;
    }

    /* (non-Javadoc)
     * @see com.ibm.rational.cm.rest.handlers.CqRestUriHandler#getResourceType()
     */
    @Override
    public String getResourceType()
    {
        // Returns the constant "cq-links".
        return RESOURCE_TYPE;
    }

    /* (non-Javadoc)
     * @see com.ibm.rational.cm.rest.handlers.CqRestUriHandler#getLogger()
     */
    @Override
    public Log getLogger()
    {
        // Returns the logger that this handler also uses for the not-found and not-enabled
        // messages.
        return log;
    }

    /* (non-Javadoc)
     * @see com.ibm.rational.cm.rest.handlers.CqRestUriHandler#getAllowedMethodsCollection()
     */
    @Override
    public RestCall.HttpMethod[] getAllowedMethodsCollection()
    {
        // GET and POST; a collection GET then ends in doGetCollection's NOT_IMPLEMENTED.
        return ALLOWED_METHODS_COLLECTION;
    }

    /* (non-Javadoc)
     * @see com.ibm.rational.cm.rest.handlers.CqRestUriHandler#getAllowedMethodsResource()
     */
    @Override
    public RestCall.HttpMethod[] getAllowedMethodsResource()
    {
        // GET, PUT and DELETE; a resource GET ends in doGetResource's NOT_IMPLEMENTED.
        return ALLOWED_METHODS_RESOURCE;
    }

}
