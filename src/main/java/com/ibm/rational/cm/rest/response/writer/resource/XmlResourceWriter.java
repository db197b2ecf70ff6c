package com.ibm.rational.cm.rest.response.writer.resource;

import com.ibm.icu.util.StringTokenizer;
import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.handlers.AttachmentHandler;
import com.ibm.rational.cm.rest.handlers.RecordHandler;
import com.ibm.rational.cm.rest.response.RestException;
import com.ibm.rational.cm.rest.response.writer.AbstractXmlWriter;
import com.ibm.rational.cm.rest.uri.URIUtils;
import com.ibm.rational.cm.rest.utils.CmApiUtils;
import com.ibm.rational.cm.rest.utils.DateUtils;
import com.ibm.rational.cm.rest.utils.PaginationUtils;
import com.ibm.rational.cm.rest.utils.QueryRow;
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
import com.ibm.rational.wvcm.stp.cq.CqQuery.DisplayField;
import com.ibm.rational.wvcm.stp.cq.CqRecord;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;
import com.ibm.rational.wvcm.stp.cq.CqResource;
import com.ibm.rational.wvcm.stp.cq.CqResultSet;
import com.ibm.rational.wvcm.stp.cq.CqRowData;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletResponse;
import javax.wvcm.PropertyNameList.PropertyName;
import javax.wvcm.PropertyRequestItem;
import javax.wvcm.PropertyRequestItem.NestedPropertyName;
import javax.wvcm.PropertyRequestItem.PropertyRequest;
import javax.wvcm.Resource;
import javax.wvcm.ResourceList;
import javax.wvcm.WvcmException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Internal class used to write response data out in XML format. Internal class
 * -- subject to change.
 * 
 */

public class XmlResourceWriter extends AbstractXmlWriter implements IResourceWriter {

    
    /**
     * Merged into each request built by buildPropertyRequest, through internalProperties, so the
     * display name is read along with whatever the caller asked for; formatInnerResource and the
     * list feed later write a display property as the title.
     */
    private static final PropertyName<?>[] INTERNAL_PROPERTIES = {CqResource.DISPLAY_NAME};
    
    /**
     * Media types this writer reports through getContentTypes; the last one is the type the
     * CqResultSet feed is prepared with.
     */
    public static final String[] XML_MIME_TYPES = {"application/xml", "text/xml", "application/atom+xml", "application/x-cq-query-results+xml"};
    
    /**
     * Writes an Atom id element whose text is the given string; callers pass the request URI for a
     * feed, a resource link for an entry, or a history entry URI.
     */
    protected void atomId(TransformerHandler hd, String id) throws SAXException {
        startElement(hd, "http://www.w3.org/2005/Atom", "id");
        characters(hd, id);
        endElement(hd, "http://www.w3.org/2005/Atom", "id");  
    }

    /**
     * Writes an empty Atom link element that carries only rel and href attributes, for example rel
     * "next" with the URI of the following page.
     */
    protected void atomLink(TransformerHandler hd, String rel, String href) throws SAXException {
        AttributesImpl atts = new AttributesImpl();
        atts.addAttribute("", "", "rel", "", rel);
        atts.addAttribute("", "", "href", "", href);
        startElement(hd, "http://www.w3.org/2005/Atom", "link", atts);
        endElement(hd, "http://www.w3.org/2005/Atom", "link");
    }

    /**
     * The author name comes from the per-request client message bundle, so the feed author text
     * follows the client's locale rather than a fixed string.
     */
    protected void atomAuthor(TransformerHandler hd, RestCall r) throws SAXException {
        atomAuthor(hd, r.clientMessages().getString("ServiceDescriptionXmlWriter.documentContributor"));
    }

    /**
     * Writes author with a nested name element; history entries call this directly with the user
     * who performed the action.
     */
    protected void atomAuthor(TransformerHandler hd, String name) throws SAXException {
        startElement(hd, "http://www.w3.org/2005/Atom", "author");
        startElement(hd, "http://www.w3.org/2005/Atom", "name");
        characters(hd, name);
        endElement(hd, "http://www.w3.org/2005/Atom", "name");
        endElement(hd, "http://www.w3.org/2005/Atom", "author");
    }

    /**
     * The date is written as text formatted by DateUtils.toUtc, so every updated element in a
     * response uses the same UTC form.
     */
    protected void atomUpdated(TransformerHandler hd, Date updated) throws SAXException {
        startElement(hd, "http://www.w3.org/2005/Atom", "updated");
        characters(hd, DateUtils.toUtc(updated));
        endElement(hd, "http://www.w3.org/2005/Atom", "updated");
    }

    /**
     * Opens an Atom entry; every call must be matched by endAtomEntry after the entry's title, id,
     * links, updated and content are written.
     */
    protected void startAtomEntry(TransformerHandler hd) throws SAXException {
        startElement(hd, "http://www.w3.org/2005/Atom", "entry");
    }

    protected void endAtomEntry(TransformerHandler hd) throws SAXException {
        endElement(hd, "http://www.w3.org/2005/Atom", "entry");
    }

    
    /**
     * Overrides the inherited decision only for a GET that names a resource id for its handler and
     * asks for application/atom+xml; for example such a request routed to an attachment handler
     * returns true, while the same request routed to RecordHandler returns false.
     */
    @Override
    public boolean supports(RestCall c, String type) throws RestException {
        if (RestCall.HttpMethod.GET == c.getMethod() 
            && c.getResourceIdForHandler(c.getRequestHandler()) != null
            && "application/atom+xml".equals(type)) {
            
            // A single resource may be served as an Atom feed, except for records.
            return !(c.getRequestHandler() instanceof RecordHandler);
        } 
        
        // Any other HTTP method, media type, or a request with no resource id for its handler is
        // decided by the inherited rule.
        return super.supports(c, type);
    }

    /**
     * Element name for a whole resource: a record uses the display name of its record type, so a
     * record of type "Issue" becomes an element named Issue; anything else uses the type name from
     * ResourceUtils.
     */
    protected String getQName(Resource r) throws WvcmException {
        if (r instanceof CqRecord) {
            final CqRecord rec = (CqRecord) r;
            return rec.getRecordType().getDisplayName();
        }
        
        return ResourceUtils.getResourceType(r);
    }

    /**
     * Binds Atom as the default namespace, then opens the feed and writes its header in a fixed
     * order: title, id, author, optional paging links, self link, updated. Both id and self link
     * are the request URI, and a null title falls back to the localized "feedTitle" message. Must
     * be matched by endAtomFeed.
     */
    protected void startAtomFeed(TransformerHandler hd, RestCall restCall, String title, Date updated, String nextUri, String previousUri) throws SAXException {
        final String requestUri = restCall.getRequestUri();
        final ResourceBundle messages = restCall.clientMessages();
        hd.startPrefixMapping("", "http://www.w3.org/2005/Atom");
        startElement(hd, "http://www.w3.org/2005/Atom", "feed");
        if (title == null) {
            atomTitle(hd, messages.getString("feedTitle"));
        } else {
            atomTitle(hd, title);
        }
        atomId(hd, requestUri);
        atomAuthor(hd, restCall);
        addPageLinks(hd, nextUri, previousUri);
        atomLink(hd, "self", requestUri);
        atomUpdated(hd, updated);
    }
    
    /**
     * Writes a "next" link and then a "previous" link, each only when its URI is non-null; with
     * both null nothing is written. Also used for inlined lists and history, where only a next
     * link is passed.
     */
    private void addPageLinks(TransformerHandler hd, final String nextUri, final String previousUri) throws SAXException {
        if ((nextUri != null) || (previousUri != null)) {
            if (nextUri != null) {
                atomLink(hd, "next", nextUri);
            }
            if (previousUri != null) {
                atomLink(hd, "previous", previousUri);
            }
        }
        
    }
    
    /**
     * Closes the feed and pops the default Atom prefix bound in startAtomFeed; any prefixes opened
     * inside the feed must already be popped.
     */
    protected void endAtomFeed(TransformerHandler hd) throws SAXException {
        endElement(hd, "http://www.w3.org/2005/Atom", "feed");
        hd.endPrefixMapping("");
    }

    /**
     * Writes an Atom title element whose text is the given string, with no type attribute.
     */
    protected void atomTitle(TransformerHandler hd, String title) throws SAXException {
        startElement(hd, "http://www.w3.org/2005/Atom", "title");
        characters(hd, title);
        endElement(hd, "http://www.w3.org/2005/Atom", "title");
    }

    /**
     * The content element declares type application/xml, so readers treat its body as embedded XML
     * rather than text; it is written through the overload without an explicit namespace argument.
     */
    protected void startAtomContent(TransformerHandler hd) throws SAXException {
        AttributesImpl atts = new AttributesImpl();
        atts.addAttribute("", "", "type", "", "application/xml");
        startElement(hd, "content", atts);
    }

    /**
     * Must follow every startAtomContent so the entry closes cleanly.
     */
    protected void endAtomContent(TransformerHandler hd) throws SAXException {
        endElement(hd, "content");
    }

    /* ------------------------------------------------------------------------------------------
     * Send response methods
     * ------------------------------------------------------------------------------------------ */

    public void sendResponse(RestCall restCall, String title, CqHitSet hitSet, String nextUri, String previousUri) throws IOException, WvcmException {

        // One timestamp serves as the feed's updated value and as the updated value of every
        // entry, since hits carry no modification time here.
        Date now = new Date();
        
        try {
            // The handler comes from the base class configured for the Atom media type; all output
            // below is written through it as SAX events.
            TransformerHandler hd = prepareResponse(restCall, "application/atom+xml");
            
            startAtomFeed(hd, restCall, title, now, nextUri, previousUri);
            // The total count is written once, before any entry, as the decimal string of
            // hitSet.totalHits().
            startElement(hd, "http://open-services.net/xmlns/cm/1.0/", "oslc_cm:totalCount");
            characters(hd, Long.toString(hitSet.totalHits()));
            endElement(hd, "http://open-services.net/xmlns/cm/1.0/", "oslc_cm:totalCount");
            
            // Each hit becomes one entry: its title is the last segment of the hit's user-friendly
            // location, and its id and alternate link are the link of the record built from the
            // hit's stable location.
            for (CqHit hit : hitSet) {
                startAtomEntry(hd);
                
                atomTitle(hd, hit.getUserFriendlyLocation().lastSegment());
                
                // The record proxy is created from the hit's stable location so that URIUtils can
                // build a link and formatSearchHit can resolve its record type.
                final CqRecord record = record(restCall, hit);
                final String link = URIUtils.getLink(restCall, record);
                atomId(hd, link);
                atomLink(hd, "alternate", link);
                atomUpdated(hd, now);
                
                startAtomContent(hd);
                    formatSearchHit(restCall, record, hit, hd, link);
                endAtomContent(hd);
                endAtomEntry(hd);
            }
            endAtomFeed(hd);
            hd.endDocument();
            
            // The 200 status is set only after the document has ended; on a SAX or transformer
            // failure control jumps to fail instead.
            restCall.getServletResponse().setStatus(HttpServletResponse.SC_OK);
            
        } catch (TransformerConfigurationException e) {
            fail(restCall, e);
        } catch (SAXException e) {
            fail(restCall, e);
        }
    }

    /**
     * Builds a record proxy from the user database's provider for the hit's stable location; no
     * properties are read here.
     */
    private CqRecord record(RestCall restCall, CqHit hit) {
        return restCall.getUserDb().cqProvider().cqRecord(hit.getStableLocation()); 
    }



    /**
     * Writes one hit as an element named after the last segment of its record type's user-friendly
     * location, looked up through the request cache. Inside it come dc:title with the hit's name,
     * dc:type linking to the record type with rdf:resource, oslc_cm:score, and one element per
     * returned property value. Three prefixes are bound for the duration and popped at the end.
     */
    private void formatSearchHit(RestCall restCall, CqRecord record, CqHit hit, TransformerHandler hd, String aboutLink) throws SAXException, WvcmException {
        final CqRecordType recordType = CmApiUtils.recordType(record);
        final StpLocation userFriendlyLocation = restCall.getCache().getStableLocationToUserFriendlyLocation(recordType, recordType.stpLocation());
        hd.startPrefixMapping("", "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/");
        hd.startPrefixMapping("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
        hd.startPrefixMapping("dc", "http://purl.org/dc/terms/");
        
        // The rdf:about attribute on the outer element carries the record link passed in by
        // sendResponse, which is also the entry's id.
        startElement(hd, "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/", userFriendlyLocation.lastSegment(), createSingleAttribute(hd, "rdf:about", aboutLink));
            startElement(hd, "dc:title", NO_ATTRIBUTES);
                characters(hd, hit.getUserFriendlyLocation().lastSegment());
            endElement(hd, "dc:title");
            
            startElement(hd, "dc:type", createSingleAttribute(hd, "rdf:resource", URIUtils.getLink(restCall, recordType)));
                characters(hd, userFriendlyLocation.lastSegment());
            endElement(hd, "dc:type");
            
            
            startElement(hd, "http://open-services.net/xmlns/cm/1.0/", "oslc_cm:score");
                characters(hd, Integer.toString(hit.getScore()));
            endElement(hd, "oslc_cm:score");
            
            // Names and values are paired by position: value i is written under the name at index
            // i, so the name list must be at least as long as the value list.
            final PropertyName[] names = hit.getPropertyNames().getPropertyNames();
            final List<String> values = hit.getPropertyValues();
            for (int i = 0; i < values.size(); i++) {
                startElement(hd, "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/", names[i].getName());
                    characters(hd, values.get(i));
                endElement(hd, names[i].getName());
            }
        endElement(hd, userFriendlyLocation.lastSegment());
        hd.endPrefixMapping("");
        hd.endPrefixMapping("dc");
        hd.endPrefixMapping("rdf");
    }
    
    /**
     * Convenience form with no next or previous paging links.
     */
    public void sendResponse(RestCall restCall, String title, CqResultSet resultSet,CqQuery cqQuery) throws IOException, WvcmException {
        
        sendResponse(restCall, title, resultSet, cqQuery, null, null);
    }
    
    /**
     * Writes a query result set as an Atom feed prepared with the query-results media type;
     * totalCount is the result set's row count and each row becomes one entry.
     */
    public void sendResponse(RestCall restCall, String title, CqResultSet resultSet, CqQuery cqQuery, String nextUri, String previousUri) throws IOException, WvcmException{
        Date now = new Date();
        try {
            TransformerHandler hd = prepareResponse(restCall, "application/x-cq-query-results+xml");
            startAtomFeed(hd, restCall, title, now, nextUri, previousUri);
            
            // The count element is started directly on the handler with an empty local name,
            // unlike the hit feed, which goes through the startElement helper.
            hd.startElement("http://open-services.net/xmlns/cm/1.0/", "", "oslc_cm:totalCount", NO_ATTRIBUTES);
            characters(hd, Long.toString(resultSet.getRowCount()));
            hd.endElement("http://open-services.net/xmlns/cm/1.0/", "", "oslc_cm:totalCount");
            
            // Each row's record supplies the entry link used as both id and alternate link.
            for (CqRowData row : resultSet) {
                startAtomEntry(hd);
                final CqResource resource = row.getRecord();
                
                // The entry title is the first string column of the row, so every row must have at
                // least one column.
                atomTitle(hd, row.getStrings()[0]);
                final String link = URIUtils.getLink(restCall, resource);
                atomId(hd, link);
                atomLink(hd, "alternate", link);
                atomUpdated(hd, now);
                
                startAtomContent(hd);    
                // With a query, its display fields drive element names; without one, only column
                // labels are available and the labels-only overload is used.
                if (cqQuery != null) {
                    // When the query has IS_SQL_GENERATED loaded, isSQL is the negation of
                    // getIsSqlGenerated, so a query whose SQL was not generated yields true; if
                    // the property is not loaded, isSQL is false and the first two columns are
                    // skipped.
                    boolean isSQL = cqQuery.hasProperties(CqQuery.IS_SQL_GENERATED)? !cqQuery.getIsSqlGenerated() : false;
                    formatRowData(restCall, resultSet.getColumnLabels(), cqQuery.getDisplayFields(), isSQL, row, hd);
                }
                else {
                    formatRowData(restCall, resultSet.getColumnLabels(), row, hd);
                }
                endAtomContent(hd);
                endAtomEntry(hd);
            }
            endAtomFeed(hd);
            hd.endDocument();
            
            restCall.getServletResponse().setStatus(HttpServletResponse.SC_OK);
            
        } catch (TransformerConfigurationException e) {
            fail(restCall, e);
        } catch (SAXException e) {
            fail(restCall, e);
        }
    }
    
    /**
     * Writes one result row as a record element in the default namespace. For each value from the
     * start index, a dotted field path becomes nested elements holding the value. For example a
     * path "Owner.login_name" with label "Owner" and value "abc" becomes Owner (with label
     * attribute "Owner") containing login_name with text "abc".
     */
    private void formatRowData (RestCall restCall, String[] labels, DisplayField[] columns, boolean isSQL, CqRowData row, TransformerHandler hd) throws SAXException, WvcmException {
        hd.startPrefixMapping("", "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/");
        
        startElement(hd, "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/", "record");
        //Write the record data including type and value.
        // Unless the query is SQL, the first two columns are skipped
        int startIdx = isSQL? 0 :2;
        final Object[] values = row.getValues();
        for (int i=startIdx; i<values.length; i++ ){
            //get the field path
            String fieldPath = null;
            // With display fields, value i is matched to display field i-1 and uses its path name;
            // without display fields the column label at index i is used as the path.
            if (columns != null && columns.length > 0)
                fieldPath = columns[i-1].getPathName();
            else
                fieldPath = labels[i]; //column label
           
            // The split is on literal dots, so a path with no dot yields a single element named
            // after the whole path.
            final String[] fieldPathItems = fieldPath.split("\\.");
            // The label attribute always holds the column label, even when the element names come
            // from a display field path.
            final AttributesImpl attrs = new AttributesImpl();
            attrs.addAttribute("", "", "label", "", labels[i]);
            if ((fieldPathItems != null) && (fieldPathItems.length > 0)) {
                //write the parsed field path 
                for (int j = 0; j < fieldPathItems.length; j++) {
                    // Only the outermost path element carries the label attribute; inner ones get
                    // null attributes. The value is then written once: dates via DateUtils.toUtc,
                    // null as an empty string, anything else by toString.
                    startElement(hd, fieldPathItems[j], j == 0 ? attrs : null);
                }
                //write the field value
                if (values[i] instanceof Date) {
                    characters(hd, DateUtils.toUtc((Date) values[i]));
                } else {
                    characters(hd, values[i] == null ? "" : values[i].toString());
                }
                //close the parsed field path
                for (int j = fieldPathItems.length - 1; j > -1; j--) {
                    // Closing from the innermost path item outward mirrors the opening loop,
                    // keeping the nested elements well formed.
                    endElement(hd, fieldPathItems[j]);
                }
            }
        }
        
        endElement(hd, "record");
        hd.endPrefixMapping("");
        
        
    }
    /**
     * Write the record data including type and value, without display fields
     * @param restCall
     * @param fields
     * @param row
     * @param hd
     * @throws org.xml.sax.SAXException
     * @throws javax.wvcm.WvcmException
     */
    private void formatRowData(RestCall restCall, String[] fields, CqRowData row, TransformerHandler hd) throws SAXException, WvcmException {
        // Passes no display fields and isSQL false, so labels name the elements and the first two
        // columns are skipped.
        formatRowData(restCall, fields, null, false, row, hd);
    }
    
    /**
     * Delegates to QueryUtils; kept on the writer so callers can build display fields through the
     * IResourceWriter they already hold.
     */
    public DisplayField[] buildDisplayFields (RestCall restCall, CqProvider p, StpLocation typeUserFriendlyLocation, String[] properties) throws WvcmException, RestException {
        return QueryUtils.buildDisplayFields(restCall, p, typeUserFriendlyLocation, properties);
    }
    
    /**
     * Adds the properties from internalProperties to the caller's items, so a subclass that
     * overrides internalProperties changes what every request also reads.
     */
    public PropertyRequest buildPropertyRequest (PropertyRequestItem[] properties) {
        return CmApiUtils.mergeRequests(properties, internalProperties());
    }
    
    /**
     * Uses Resource.DISPLAY_NAME as the title property when the caller names none.
     */
    public void sendResponse(RestCall restCall, CqResource resource, PropertyRequestItem[] properties) throws IOException, WvcmException, RestException {
        sendResponse(restCall, resource, properties, Resource.DISPLAY_NAME);
    }
    
    /**
     * Writes one resource as a plain XML document rather than an Atom feed; this variant starts
     * the document itself and sets no status.
     */
    public void sendResponse(RestCall restCall, CqResource resource, PropertyRequestItem[] properties, PropertyName<?> displayProperty) throws IOException, WvcmException, RestException {
        try {
            TransformerHandler hd = prepareResponse(restCall, "application/xml");
            hd.startDocument();
            formatResource(restCall, resource, properties, displayProperty, hd);
            hd.endDocument();
        } catch (TransformerConfigurationException e) {
            fail(restCall, e);
        } catch (SAXException e) {
            fail(restCall, e);
        }
    }
    

    /**
     * Writes a list of resources as an Atom feed with no paging links. Each entry title is the
     * toString of the resource's display property, so that property must have been read for every
     * resource; entry ids and alternate links are resource links.
     */
    public void sendResponse(RestCall restCall, String title, ResourceList<? extends Resource> resources, PropertyRequestItem[] properties, PropertyName<?> displayProperty) throws IOException, WvcmException, RestException {
        try {
            final Date now = new Date();
            final TransformerHandler hd = prepareResponse(restCall, "application/atom+xml");
            
            startAtomFeed(hd, restCall, title, now, null, null);
            for (Resource r : resources) {
                startAtomEntry(hd);
                atomTitle(hd, r.getProperty(displayProperty).toString());
                final String link = URIUtils.getLink(restCall, r);
                atomId(hd, link);
                atomLink(hd, "alternate", link);
                atomUpdated(hd, now);
                
                startAtomContent(hd);
                if (r instanceof CqAttachment) {
                    // Attachments are written through formatAttachment, which understands only
                    // three lower-case names, so requested attachment properties are translated
                    // here and any other requested property is dropped.
                    List<String> list = new ArrayList<String>();
                
                    // The list follows request order, for example FILE_NAME then DESCRIPTION gives
                    // "filename", "description"; formatAttachment still writes them in its own
                    // fixed order.
                    for (PropertyRequestItem item : properties) {
                        PropertyName<?> propertyName = CmApiUtils.getPropertyName(item);
                        
                        if (propertyName.equals(CqAttachment.DESCRIPTION)) {
                            list.add("description");
                        }
                        if (propertyName.equals(CqAttachment.FILE_NAME)) {
                            list.add("filename"); 
                        }
                        if (propertyName.equals(CqAttachment.FILE_SIZE)) {
                            list.add("filesize");
                        }
                        
                    }
                    formatAttachment(restCall, hd, (CqAttachment)r, list, NO_ATTRIBUTES);
                } else {
                    // Non-attachments get the full resource body, including the prefix bindings
                    // from formatResource, inside this entry's content.
                    formatResource(restCall, r, properties, displayProperty, hd);
                }
                endAtomContent(hd);
                endAtomEntry(hd);
            }
            
            endAtomFeed(hd);
            hd.endDocument();
        } catch (TransformerConfigurationException e) {
            fail(restCall, e);
        } catch (SAXException e) {
            fail(restCall, e);
        }
    }
    
    /**
     * A PropertyName array is passed on as request items, with the display name as the title
     * property.
     */
    public void sendResponse(RestCall restCall, String title, ResourceList<? extends Resource> resources, PropertyName<?>[] properties) throws IOException, WvcmException, RestException {
        sendResponse(restCall, title, resources, properties, Resource.DISPLAY_NAME);
    }
    
    /* ------------------------------------------------------------------------------------------
     * Formatting methods
     * ------------------------------------------------------------------------------------------ */

    /**
     * Format the properties in the response. This method also checks for the
     * properties to be hidden. The ResourceWriterUtils.isHidden method is responsible
     * for checking whether or not to hide any properties.
     * 
     * @param resource
     * @param properties
     * @param hd
     * @throws WvcmException
     * @throws SAXException
     * @throws IOException
     * @throws RestException
     */
    protected void formatProperties(RestCall restCall, Resource resource, PropertyRequestItem[] properties, TransformerHandler hd) throws WvcmException, SAXException, IOException, RestException {
        
        // A null property array writes nothing; the element around the properties is still written
        // by the caller.
        if (properties != null) {
            for (PropertyRequestItem pri : properties) {
                
                final PropertyName<?> next = CmApiUtils.getPropertyName(pri);
                // Properties reported as hidden by ResourceWriterUtils are skipped before their
                // value is read.
                if (!ResourceWriterUtils.isHidden(next)) {
                    
                    final Object value = resource.getProperty(next);
                    
                    
                    // The folder test comes before the general CqResource test, so a folder value
                    // that is also a CqResource reaches formatAttachmentFolder and is not written
                    // as a plain reference.
                    if (value instanceof CqAttachmentFolder) {
                        
                        formatAttachmentFolder(restCall, hd, pri, resource, (CqAttachmentFolder) value);

                        
                    } else if (value instanceof CqResource) {
                        
                        formatReference(restCall, hd, pri, (CqResource) value);
                        
                    } else if (value instanceof ResourceList<?>) {
                        
                        // Any ResourceList value is treated as a list of CqResource references and
                        // written as a collection element.
                        formatReferenceList(restCall, hd, pri, resource, (ResourceList<? extends CqResource>) value);
                        
                    } else if (next.getName().equals("history")) {   // Must check for history field and output the response differently.
                        if (value instanceof String[]) {
                            formatHistory(restCall, hd, pri, resource, (String[]) value);
                        } else {
                            formatHistory(restCall, hd, pri, resource, new String[] {((String) value)});
                        }
                    } else {
                         
                        // Every other value is written as a single element named by getQName; a
                        // null value yields an empty element.
                        final NamespaceAndQualifiedNameElement nsElement = getQName(next);
                        
                        startElement(hd, nsElement.getNamespace(), nsElement.getQualifiedName());
                        
                        if (value != null) {
                            if (value instanceof Date) {
                                characters(hd, DateUtils.toUtc((Date) value));
                            } else if (value instanceof String && resource instanceof CqRecord) {
                                final CqRecord rec = (CqRecord) resource;
                                
                                final Map<String, Object> typeMap = restCall.getCache().getFieldValueTypeMap(rec.getRecordType());
                                if (typeMap != null) {
                                    // A multi-value string field is split on newlines into
                                    // repeated value child elements, so "a\nb" becomes two value
                                    // elements holding "a" and "b".
                                    if ("cqf:multivalueString".equals(typeMap.get(next.getName()))) {
                                        final String strValue = (String) value;
                                        
                                        for (StringTokenizer tokens = new StringTokenizer(strValue, "\n"); tokens.hasMoreTokens();) {

                                            startElement(hd, "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/", "value");
                                            characters(hd, tokens.nextToken());
                                            endElement(hd, "value");
                                        }
                                        
                                    } else {
                                        characters(hd, (String) value);
                                    }
                                } else {
                                    characters(hd, (String) value);
                                }
                                
                            } else {
                                // Values that are neither dates nor strings, such as numbers, are
                                // written through toString.
                                characters(hd, value.toString());
                            }
                        }
                        endElement(hd, nsElement.getNamespace(), nsElement.getQualifiedName());
                    }
                }
            }
        }
    }

    /**
     * Writes an attachment element with up to three children, in the fixed order filename,
     * filesize, description. A child appears only when its name is in the collection and the
     * attachment has that property loaded; an empty collection yields an empty attachment element
     * carrying only the given attributes.
     */
    private void formatAttachment(RestCall restCall, TransformerHandler hd, CqAttachment value, Collection<String> properties, Attributes attrs) throws SAXException, WvcmException {
        startElement(hd, "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/", "attachment", attrs);
        
        if (properties.contains("filename")) {
            if (value.hasProperties(CqAttachment.FILE_NAME)) {
                startElement(hd, "filename", NO_ATTRIBUTES);
                characters(hd, value.getFileName());
                endElement(hd, "filename");
            }
        }
        if (properties.contains("filesize")) {
            if (value.hasProperties(CqAttachment.FILE_SIZE)) {
                startElement(hd, "filesize", NO_ATTRIBUTES);
                // The file size is turned into its decimal string by concatenation.
                characters(hd, value.getFileSize() + "");
                endElement(hd, "filesize");
            }
        }
        if (properties.contains("description")) {
            if (value.hasProperties(CqAttachment.DESCRIPTION)) {
                startElement(hd, "description", NO_ATTRIBUTES);
                characters(hd, value.getDescription());
                endElement(hd, "description");
            }
        }
        
        endElement(hd, "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/", "attachment");
    }

    /**
     * Writes an attachment-folder field as an element whose oslc_cm:collref points at the field's
     * own URI.
     */
    private void formatAttachmentFolder(RestCall restCall, TransformerHandler hd, PropertyRequestItem pri, Resource resource, CqAttachmentFolder value) throws WvcmException, SAXException, RestException, IOException {
        final PropertyName<?> prop = CmApiUtils.getPropertyName(pri);
        final String fieldLink = URIUtils.getFieldLink(restCall, resource, prop.getName());
        final List<String> properties = CmApiUtils.getAttachmentProperties(pri);
        
        final AttributesImpl atts = new AttributesImpl();
        atts.addAttribute("", "", "oslc_cm:collref", "", fieldLink);
        
        NamespaceAndQualifiedNameElement nsElement = getQName(prop);
        startElement(hd, nsElement.getNamespace(), nsElement.getQualifiedName(), atts);
        
        // Only when the request names attachment properties is the folder re-read with its
        // attachment list nested with AttachmentHandler.ATTACHMENT_PROPERTIES; the attachments are
        // then inlined, paged, with the requested names. With no names the element stays empty
        // apart from the collref.
        if (properties.size() > 0) {
            final CqAttachmentFolder copy = (CqAttachmentFolder)value.doReadProperties(new PropertyRequestItem.PropertyRequest(
                new PropertyRequestItem[] {
                    CqAttachmentFolder.ATTACHMENT_LIST.nest(AttachmentHandler.ATTACHMENT_PROPERTIES)
                })); 
               
            // The property names are passed as plain strings, so formatInlinedResources routes
            // each attachment to formatAttachment and does not call formatProperties.
            formatInlinedResources(restCall, hd, resource, copy.getAttachmentList(), prop, properties);   
        }
        
        endElement(hd, nsElement.getNamespace(), nsElement.getQualifiedName());
    }

    /**
     * Writes a history field. Its URI is the parent link plus "/field/" plus the property name,
     * for example a record link ending in "/record/7" with property history gives
     * ".../record/7/field/history".
     */
    private void formatHistory(RestCall restCall, TransformerHandler hd, PropertyRequestItem pri, Resource parent, String[] value) throws WvcmException, SAXException, RestException {
        String baseRequestURI = URIUtils.getLink(restCall, parent);

        final PropertyName<?> property = CmApiUtils.getPropertyName(pri);
        final Collection<String> properties = CmApiUtils.getHistoryProperties(pri);

        StringBuffer buff = new StringBuffer(baseRequestURI);
        buff.append("/");
        buff.append("field");
        buff.append("/");
        buff.append(property.getName());

        baseRequestURI = buff.toString();

        AttributesImpl atts = new AttributesImpl();
        // rdf:about marks that history entries follow inline; with no history sub-properties
        // requested, rdf:resource only points at the field URI and the element stays empty.
        if (properties.size() > 0) {
            atts.addAttribute("", "", "rdf:about", "", baseRequestURI);
        } else {
            atts.addAttribute("", "", "rdf:resource", "", baseRequestURI);
        }

        NamespaceAndQualifiedNameElement nsElement = getQName(property);
        startElement(hd, nsElement.getNamespace(), nsElement.getQualifiedName(), atts);

        // Each raw history string is unwrapped into rows of fields, then paged and written as Atom
        // entries inside the field element.
        if (properties.size() > 0) {
            // Send the custom history response with the requested history fields.
            List<String[]> data = CmApiUtils.unwrapHistoryResponse(value);
            
            try {
                // The page size is narrowed from long to int for comparison with list sizes.
                int pageSize = (int)PaginationUtils.getPageSize(restCall);
                
                //Check if a "next" link is required.
                boolean needNextPageLink = data.size() > pageSize;
                
                // The "more rows" test is made on the full list before it is trimmed to the
                // current page; after trimming the size could no longer show it.
                data = PaginationUtils.trimListToPage(restCall, data);
                
                String nextLink = null;
                if (needNextPageLink) {
                    // The next link restarts at pageSize + 1 with the same page size; with a page
                    // size of 25 and 40 rows it starts at 26 and asks for 25.
                    nextLink = PaginationUtils.generateURI(restCall.getBaseRequestURI(), "history", (pageSize+1), pageSize);                
                }
                addPageLinks(hd, nextLink, null);
                sendHistoryInnerResponse(restCall, data, hd, properties, baseRequestURI);
            } catch (ParseException ex) {
              // A timestamp that cannot be parsed while writing entries surfaces as a
              // RestException.
              throw new RestException(ex);
            }
            

        }

        endElement(hd, nsElement.getNamespace(), nsElement.getQualifiedName());
    }
    
    /**
     * Chooses the namespace and qualified name for a property element in three cases. Record
     * fields use their bare name with no namespace URI. "record-type" becomes dc:type in the
     * Dublin Core terms namespace. Any other property is placed in the cmapi namespace with
     * hyphens replaced by underscores, so "display-name" is written as display_name under the
     * cmapi prefix.
     */
    private NamespaceAndQualifiedNameElement getQName(PropertyName<?> property) {
        String nameSpace = "";
        String qName = "";

        if (CmApiUtils.isCqRecordField(property)) {
            qName = property.getName();

        } else if (property.getName().equals("record-type")) {
            nameSpace = "http://purl.org/dc/terms/";
            qName = prefix("dc", "type");

        } else {
            nameSpace = "http://www.ibm.com/xmlns/prod/rational/clearquest/cmapi/1.0";
            qName = prefix("cmapi", property.getName().replaceAll("-", "_"));
        }

        return new NamespaceAndQualifiedNameElement (nameSpace, qName);
    }
    
    /**
     * Writes a reference list as one element whose oslc_cm:collref is the field URI, inlining the
     * referenced resources only when the request nests properties under this field.
     */
    protected void formatReferenceList(RestCall restCall, TransformerHandler hd, PropertyRequestItem pri, Resource parent, ResourceList<? extends CqResource> referenceList) throws SAXException, WvcmException, RestException, IOException {
        final AttributesImpl atts = new AttributesImpl();
        final PropertyName<?> property = CmApiUtils.getPropertyName(pri);
        NamespaceAndQualifiedNameElement nsElement = getQName(property);
        String namespace = nsElement.getNamespace();
        String qName = nsElement.getQualifiedName();
        
        // Nested fields are collected from the request item; a plain, unnested property yields
        // none, which leaves the list as a bare collref.
        final PropertyRequest nested = CmApiUtils.collectNestedFields(pri);
        
        // inline any resources when the resources and PropertyRequest 
        // have > 0 items
        boolean shouldInline = false;
        // An empty list is never inlined, even when nested fields were requested.
        if (referenceList.size() > 0) {
            shouldInline =  nested != null && nested.size() > 0; 
        }
        
        String baseRequestURI = URIUtils.getFieldLink(restCall, parent, property.getName());
        atts.addAttribute("", "", "oslc_cm:collref", "", baseRequestURI);
        startElement(hd, namespace, qName, atts);
        
        if (shouldInline && nested != null) {
            // Just inline the resources for this list
            List<Object> plist = new ArrayList<Object>();
            // The nested names are handed on as NestedPropertyName objects; formatInlinedResources
            // checks the first element's type to decide that formatProperties should be called for
            // each record.
            for (final NestedPropertyName<?> npn : nested.toArray()) {
                plist.add(npn);
            }
            formatInlinedResources(restCall, hd, parent, referenceList, property, plist);
        }
        endElement(hd, namespace, qName);
        
    }

    /**
     * Format the specified list of resources inline within the current Atom document.
     * 
     * @param restCall Current call
     * @param hd input transformer handler document.
     * @param parent Parent resource, used to lookup link
     * @param list the resources to inline
     * @param property property that was requested.
     * @param nested the collection of fields describing the nested fields and nested fields of nested fields.
     * @throws RestException
     * @throws WvcmException
     * @throws SAXException
     * @throws IOException
     */
    private void formatInlinedResources(RestCall restCall, TransformerHandler hd, final Resource parent, 
        final List<? extends CqResource> list, final PropertyName<?> property, final List<?> nested) 
    throws RestException, WvcmException, SAXException, IOException {
        // Writes up to one page of resources inside the current element, preceded by a next link
        // when the list is longer than the page. With 30 items and a page size of 25, the first 25
        // are written and the next link starts at 26.
        Iterator<? extends CqResource> iter;// Just inline the resources for this list
        int pageSize = (int)PaginationUtils.getPageSize(restCall);
        boolean needNextPageLink = (list.size() > pageSize);
        // With no paging needed, the limit is the whole list size, so every item is written.
        int limit = list.size();
        String nextLink = null;
        if (needNextPageLink) {
            //trim the children in question list so it has at most pageSize children.
            limit = pageSize;
            if (needNextPageLink) {
                nextLink = PaginationUtils.generateURI(restCall.getBaseRequestURI(), property.getName(), (pageSize + 1), pageSize);
            }
        }
        addPageLinks(hd, nextLink, null);

            iter = list.iterator();


        // Top x number of children only.
        for (int i = 0;iter.hasNext() && i < limit;) {
            i++;
            CqResource resource = iter.next();
            AttributesImpl attrs = new AttributesImpl();
            String link = URIUtils.getLink(restCall, resource);
            if (link != null) {
                // Resources get rdf:about when nested properties follow inline, and rdf:resource
                // when they are only referenced.
                if (nested != null && nested.size() > 0) {
                    attrs.addAttribute("", "", "rdf:about", "", URIUtils.getLink(restCall, resource));
                } else {
                    attrs.addAttribute("", "", "rdf:resource", "", URIUtils
                            .getLink(restCall, resource));
                }
            }
            // As soon as one resource has no link, or an empty one, the whole method returns and
            // the remaining items are not written.
            if (link == null || link.length() == 0) {
                // we don't know how to generate a link for this object. 
                return;
            }
            // A resource with its record type loaded is written as an element named after that
            // type's display name; its nested properties are written only when the list holds
            // NestedPropertyName items.
            if (resource.hasProperties(CqRecord.RECORD_TYPE)) {
                startElement(hd, "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/", ((CqRecordType) resource.getProperty(CqRecord.RECORD_TYPE)).getDisplayName(), attrs);
                if (nested != null && nested.size() > 0
                    && nested.get(0) instanceof PropertyRequestItem.NestedPropertyName) {
                    formatProperties(restCall, resource, nested.toArray(new PropertyRequestItem.NestedPropertyName<?>[nested.size()]), hd);
                }
                endElement(hd, "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/", ((CqRecordType) resource.getProperty(CqRecord.RECORD_TYPE)).getDisplayName());
            } else if (resource instanceof CqAttachment) {
                // it is asking for properties
                if (nested != null && nested.size() > 0) {
                    // Attachments receive the list as string names, as built by
                    // formatAttachmentFolder; with no names nothing is written for the attachment.
                    formatAttachment(restCall, hd, (CqAttachment)resource, (Collection<String>)nested, attrs);
                }
            }
        }
    }

    /**
     * Writes a single referenced resource either as an inline record with nested properties or as
     * one element whose text is the resource's display name.
     */
    protected void formatReference(RestCall restCall, TransformerHandler hd, PropertyRequestItem pri, CqResource referencedResource) throws WvcmException, SAXException, IOException, RestException {
        
        final PropertyName<?> property = CmApiUtils.getPropertyName(pri);

        final PropertyRequest nested = CmApiUtils.collectNestedFields(pri);
        
        NamespaceAndQualifiedNameElement nsElement = getQName(property);
        
        Attributes atts = null;
        
        // Without a link the element gets no attributes at all.
        String link = URIUtils.getLink(restCall, referencedResource);
        if (link != null ) {
            // getQName yields dc:type only together with the Dublin Core namespace, so this picks
            // rdf:resource for a record-type reference and rdf:about for every other linked
            // reference.
            if ((nested != null && nested.size() > 0) && !"http://purl.org/dc/terms/".equals(nsElement.getNamespace()) || !"dc:type".equals(nsElement.getQualifiedName())) {
               atts = createSingleAttribute(hd, "rdf:about", link);
            } else {
               atts = createSingleAttribute(hd, "rdf:resource", link);
            }
        }
        
        // With nested properties, the referenced resource is cast to CqRecord and pri to
        // NestedPropertyName; the element is named after the root property of that nested name and
        // its contents come from a recursive formatProperties call.
        if (nested != null && nested.size() > 0 ) {
            // use embedded record when nested property is requested
            final CqRecord rec = (CqRecord) referencedResource;
            
            startElement(hd, "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/", ((NestedPropertyName<?>)pri).getRoot().getName(), atts);
            formatProperties(restCall, rec, nested.toArray(), hd);
            endElement(hd, "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/",((NestedPropertyName<?>)pri).getRoot().getName());
        } else {
            String namespace = nsElement.getNamespace();
            String qName = nsElement.getQualifiedName();
            
            startElement(hd, namespace, qName, atts);
            // Without nested properties, the element's text is the referenced resource's display
            // name as given by CmApiUtils.
            characters(hd, CmApiUtils.displayName(referencedResource));
            endElement(hd, namespace,qName);
        }
    }

    /**
     * Binds the default, Dublin Core, OSLC CM and RDF prefixes around one resource element, and
     * the cmapi prefix only when CmApiUtils reports that the resource or its properties need it.
     * The cmapi pop below is guarded by the same flag, so bindings and pops stay balanced.
     */
    protected void formatResource(RestCall restCall, Resource resource, PropertyRequestItem[] properties, PropertyName<?> displayProperty, TransformerHandler hd) throws SAXException, WvcmException, IOException, RestException {
        
        hd.startPrefixMapping("", "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/");
        
        final boolean useCmApiNS = CmApiUtils.useCmapiNS(resource, properties);
        
        if (useCmApiNS) {
            hd.startPrefixMapping("cmapi", "http://www.ibm.com/xmlns/prod/rational/clearquest/cmapi/1.0");
        }
        
        hd.startPrefixMapping("dc", "http://purl.org/dc/terms/");
        hd.startPrefixMapping("oslc_cm", "http://open-services.net/xmlns/cm/1.0/");
        hd.startPrefixMapping("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
        
        final String resourceQName = getQName(resource);
        // The outer resource always gets rdf:about when it has a link, since useAbout is true
        // here.
        formatInnerResource(restCall, resource, properties, displayProperty, hd, resourceQName,true);
        
        hd.endPrefixMapping("dc");
        hd.endPrefixMapping("rdf");
        hd.endPrefixMapping("oslc_cm");
        if (useCmApiNS) {
            hd.endPrefixMapping("cmapi");
        }
        
        hd.endPrefixMapping("");
    }
    
    /**
     * Writes the resource element, a dc:title holding the display property's value, then the
     * requested properties. The display property must be readable on the resource, because its
     * toString becomes the title.
     */
    private void formatInnerResource(RestCall restCall, Resource resource, PropertyRequestItem[] properties, PropertyName<?> displayProperty, TransformerHandler hd,String resourceQName, boolean useAbout)
            throws SAXException, WvcmException, IOException, RestException {
        
        Attributes attrs = null;
        String link = URIUtils.getLink(restCall, resource);
        // rdf:about is added only when a link exists and useAbout is set; otherwise the element
        // has no attributes.
        if (link != null && useAbout) {
           attrs = createSingleAttribute(hd, "rdf:about", link);
        }
        startElement(hd, "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/", resourceQName, attrs);
        startElement(hd, "http://purl.org/dc/terms/", "dc:title");
        characters(hd, resource.getProperty(displayProperty).toString());
        endElement(hd, "dc:title");
        formatProperties(restCall, resource, properties, hd);
        
        endElement(hd, resourceQName);
    }
    
    private void sendHistoryInnerResponse(RestCall restCall, List<String[]> data, TransformerHandler hd, Collection<String> historyFieldsToShow, String historyFieldUri) throws SAXException, ParseException, RestException {
        // Each history row must have exactly five fields (timestamp, user, action, old state, new
        // state); rows of any other length are skipped and write no entry.
        for (final String[] r : data) {
            if (r.length != 5) {
                continue;
            }
            
            startAtomEntry(hd);
            
            // Format: [timestamp, user, action, old_state, new_state]
            String timeStamp = r[0];
            String user = r[1];
            String action = r[2];
            String oldState = r[3];
            String newState = r[4];
            
            // The raw timestamp is parsed with DateUtils.fromUtc; a ParseException propagates to
            // formatHistory, which wraps it in a RestException.
            final Date time = DateUtils.fromUtc(timeStamp);
            
            // The entry id is the history field URI followed by "/#" and the raw timestamp, so
            // entries are told apart by their timestamps.
            StringBuffer buff = new StringBuffer();
            buff.append(historyFieldUri);
            buff.append('/');
            buff.append('#');
            buff.append(timeStamp);
            
            // Each entry's title is the action name, its author is the user, and its updated value
            // is the parsed time.
            atomTitle(hd, action);
            atomId(hd, buff.toString());
            atomAuthor(hd, user);
            atomUpdated(hd, time);
            
            startAtomContent(hd);
                hd.startPrefixMapping("", "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/");
                startElement(hd, "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/", "history", NO_ATTRIBUTES);
                    // Child elements appear only when named in historyFieldsToShow, always in the
                    // order action_timestamp, user_name, action_name, new_state, old_state; the
                    // timestamp is written again from the parsed date, in UTC form.
                    if (historyFieldsToShow != null && historyFieldsToShow.contains("action_timestamp")) { 
                        startElement(hd, "action_timestamp", NO_ATTRIBUTES);
                            characters(hd, DateUtils.toUtc(time));
                        endElement(hd, "action_timestamp");
                    }
                    if (historyFieldsToShow != null && historyFieldsToShow.contains("user_name")) {
                        startElement(hd, "user_name", NO_ATTRIBUTES);
                        characters(hd, user);
                    endElement(hd, "user_name");
                    }
                    if (historyFieldsToShow != null && historyFieldsToShow.contains("action_name")) {
                        startElement(hd, "action_name", NO_ATTRIBUTES);
                        characters(hd, action);
                        endElement(hd, "action_name");
                    }
                    if (historyFieldsToShow != null && historyFieldsToShow.contains("new_state")) {
                        startElement(hd, "new_state", NO_ATTRIBUTES);
                        characters(hd, newState);
                        endElement(hd, "new_state");
                    }
                    if (historyFieldsToShow != null && historyFieldsToShow.contains("old_state")) {
                        startElement(hd, "old_state", NO_ATTRIBUTES);
                        characters(hd, oldState);
                        endElement(hd, "old_state");
                    }
                    
                endElement(hd, "history");
                hd.endPrefixMapping("");
            endAtomContent(hd);
            
            endAtomEntry(hd);
      }
    }

    /**
     * Override this method if a subclass requires a custom set of internal properties to be requested.
     * 
     * @return an array of PropertyName describing which properties to request.
     */
    protected PropertyName<?>[] internalProperties() {
        // Returns the shared static array; a subclass overrides this to change the properties
        // buildPropertyRequest adds.
        return INTERNAL_PROPERTIES;
    }

    /* ------------------------------------------------------------------------------------------
     * Internal interfaces and classes
     * ------------------------------------------------------------------------------------------ */

    /**
     * Holds the namespace and the qualified name of a PropertyName
     */
    class NamespaceAndQualifiedNameElement {

        protected String nameSpace = "";

        protected String qName = "";

        /**
         * Pairs the namespace URI with the qualified name so startElement and endElement receive
         * the same values for one property element.
         */
        public NamespaceAndQualifiedNameElement(String namespace, String qName) {
            nameSpace = namespace;
            this.qName = qName;
        }

        public String getNamespace() {
            return nameSpace;
        }

        public String getQualifiedName() {
            return qName;
        }
    }

    /**
     * With no query, rows are formatted from column labels alone, with the first two columns
     * skipped and no paging links.
     */
    public void sendResponse(RestCall restCall, String title, CqResultSet resultSet) throws IOException, WvcmException, RestException {
        sendResponse(restCall, title, resultSet, null);
    }
    
    /**
     * Returns true for any resource type and resource.
     */
    public boolean supports (String resourceType, String resource) {
        return true;
    }

    /**
     * Writes pre-built query rows as an Atom feed. The RDF prefix is bound before the feed opens
     * and popped after it closes, so rows can carry rdf attributes. A result size of -1 leaves out
     * oslc_cm:totalCount.
     */
    public void sendResponse(RestCall restCall, String title, long resultSize, Map<String, QueryRow> results, String nextUri, String previousUri) throws IOException, RestException, WvcmException {
        Date now = new Date();
        try {
            final TransformerHandler hd = prepareResponse(restCall, "application/atom+xml");
            hd.startPrefixMapping("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
            startAtomFeed(hd, restCall, title, now, nextUri, previousUri);
            if (resultSize != -1) {
                hd.startElement("http://open-services.net/xmlns/cm/1.0/", "", "oslc_cm:totalCount", NO_ATTRIBUTES);
                characters(hd, Long.toString(resultSize));
                hd.endElement("http://open-services.net/xmlns/cm/1.0/", "", "oslc_cm:totalCount");
            }
            
            if (results != null) {
                // Entries follow the iteration order of the results map's key set; each row's URI
                // serves as both id and alternate link.
                for (String uniqueKey : results.keySet()) {
                    final QueryRow row = results.get(uniqueKey);
                    startAtomEntry(hd);

                    atomTitle(hd, row.getTitle());
                    atomId(hd, row.getUri());
                    atomLink(hd, "alternate", row.getUri());
                    // A row timestamp is parsed with the shared UTC_DATE_FORMAT; a missing or
                    // unparseable timestamp falls back to the feed's own time.
                    if (row.getTimeStamp() != null) {
                        try {
                            atomUpdated(hd, DateUtils.UTC_DATE_FORMAT.get().parse(row.getTimeStamp()));
                        } catch (ParseException e) {
                            atomUpdated(hd, now);
                        }
                    } else {
                        atomUpdated(hd, now);
                    }

                    // Rows with neither children nor sub-fields get an entry with no content
                    // element.
                    if (row.hasChildren() || row.hasSubFields()) {
                        startAtomContent(hd);
                        formatQueryRow(hd, row, false);
                        endAtomContent(hd);
                    }
                    endAtomEntry(hd);
                }
            }
            endAtomFeed(hd);
            hd.endPrefixMapping("rdf");    
            hd.endDocument();
            restCall.getServletResponse().setStatus(HttpServletResponse.SC_OK);
        } catch (TransformerConfigurationException e) {
            fail(restCall, e);
        } catch (SAXException e) {
            fail(restCall, e);
        }
    }

    /**
     * Writes one field's rows as plain XML under an element named fieldName, which gets an
     * oslc_cm:collref when a URI is given. Paging URIs are written as oslc_cm:next and
     * oslc_cm:previous text elements, not Atom links, and the status is set on the RestCall.
     */
    public void sendFieldResponse(RestCall restCall, String fieldName, String uri, int totalResults, Map<String, QueryRow> results, String nextURI, String previousURI) throws IOException, RestException, WvcmException {
        try {
            TransformerHandler hd = prepareResponse(restCall, "application/xml");
            hd.startPrefixMapping("oslc_cm", "http://open-services.net/xmlns/cm/1.0/");
            hd.startPrefixMapping("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
            hd.startPrefixMapping("", "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/");

            AttributesImpl atts = new AttributesImpl();
            if (uri != null) {
                atts.addAttribute("", "", "oslc_cm:collref", "", uri);
            }
            startElement(hd, fieldName, atts);

            if (results != null) {
                // The total count is written only when there is at least one row and the count is
                // not -1.
                if (!results.isEmpty() && (totalResults != -1)) {
                    startElement(hd, "oslc_cm:totalCount", NO_ATTRIBUTES);
                    characters(hd, String.valueOf(totalResults));
                    endElement(hd, "oslc_cm:totalCount");
                }
                for (String key : results.keySet()) {
                    final QueryRow row = results.get(key);
                    // A row is fully formatted when it has children other than the special inline
                    // marker, or has sub-fields; otherwise it is written as an empty reference
                    // element named after its type info value, or "record", carrying rdf:resource
                    // and oslc_cm:label.
                    if ((row.hasChildren() && !row.getChidren().containsKey("OSLC_RCM_SPECIAL_INLINE_PROPERTY")) || row.hasSubFields()) {
                        formatQueryRow(hd, row, false);
                    } else {
                        final QueryRowData rowType = row.getResourceTypeInfo();
                        String elementName =  "record";
                        if (rowType != null){
                            elementName = rowType.getValue();
                        }
                        atts = new AttributesImpl();
                        atts.addAttribute("", "", "rdf:resource", "", row.getUri());
                        atts.addAttribute("", "", "oslc_cm:label", "", row.getTitle());
                        startElement(hd,  elementName, atts);
                        endElement(hd, elementName);
                    }
                }
            }

            if (nextURI != null) {
                startElement(hd, "oslc_cm:next", NO_ATTRIBUTES);
                characters(hd, nextURI);
                endElement(hd, "oslc_cm:next");
            }
            if (previousURI != null) {
                startElement(hd, "oslc_cm:previous", NO_ATTRIBUTES);
                characters(hd, previousURI);
                endElement(hd, "oslc_cm:previous");
            }
            endElement(hd, fieldName);
            hd.endPrefixMapping("");
            hd.endPrefixMapping("oslc_cm");
            hd.endPrefixMapping("rdf");
            hd.endDocument();
            restCall.setStatus(HttpServletResponse.SC_OK);
        } catch (TransformerConfigurationException e) {
            fail(restCall, e);
        } catch (SAXException e) {
            fail(restCall, e);
        }
    }

    public void sendResponse(RestCall restCall, QueryRow row) throws IOException, RestException, WvcmException {
        try {
            TransformerHandler hd = prepareResponse(restCall, "application/xml");
            hd.startPrefixMapping("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
            // The single-row form asks formatQueryRow for xsi:schemaLocation; the feed and field
            // forms do not.
            formatQueryRow(hd, row, true);
            hd.endPrefixMapping("rdf");
            hd.endDocument();
            restCall.getServletResponse().setStatus(HttpServletResponse.SC_OK);
        } catch (TransformerConfigurationException e) {
            fail(restCall, e);
        } catch (SAXException e) {
            fail(restCall, e);
        }
    }
    
    /**
     * Writes a QueryRow and, recursively, its sub-rows. Rows of type RESOURCE write their contents
     * straight into the element the caller has opened; every other type opens its own wrapper
     * element, named by its type info value or "record", with its prefixes.
     */
    private void formatQueryRow(TransformerHandler hd, QueryRow row, boolean includeSchemaLocation) throws SAXException {
        if (row.getType() != QueryRow.Type.RESOURCE) {
            hd.startPrefixMapping("", "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/");
            hd.startPrefixMapping("dc", "http://purl.org/dc/terms/");
            hd.startPrefixMapping("oslc_cm", "http://open-services.net/xmlns/cm/1.0/");
            hd.startPrefixMapping("xsi", "http://www.w3.org/2001/XMLSchema-instance");
            
            AttributesImpl a = new AttributesImpl();
            // schemaLocation pairs the default namespace URI and the row type's URI, separated by
            // one space, and is added only when both type info and the flag are present.
            if (row.getResourceTypeInfo() != null && includeSchemaLocation) {
                a.addAttribute("http://www.w3.org/2001/XMLSchema-instance", "", "xsi:schemaLocation", "", "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/" + " " + row.getResourceTypeInfo().getUri());
            }
            if (row.getUri() != null) {
                a.addAttribute("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "", "rdf:about", "", row.getUri());
            }
            if (row.getResourceTypeInfo() != null) {
                startElement(hd, "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/", row.getResourceTypeInfo().getValue(), a);
            } else {
                startElement(hd, "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/", "record", a);
            }
        }
        
        //Attach Dublin Core type
        if (row.getResourceTypeInfo() != null) {
            // The Dublin Core type links to the type's URI and holds its display value.
            final QueryRowData resourceTypeInfo = row.getResourceTypeInfo();
            startElement(hd, "dc:type", createSingleAttribute(hd, "rdf:resource", resourceTypeInfo.getUri()));
            characters(hd, resourceTypeInfo.getValue());
            endElement(hd, "dc:type");
        }

        if (row.getTitle() != null) {
            startElement(hd, "dc:title", NO_ATTRIBUTES);
            characters(hd, row.getTitle());
            endElement(hd, "dc:title");
        }
        
        //Output children first if there are any...
        final Map<String, QueryRowData> chidren = row.getChidren();
        for (final String fieldName : chidren.keySet()) {
            // Children that also appear as sub-fields are left for the sub-field pass below, so no
            // field is written twice; null child entries are skipped.
            if (!row.getSubFields().containsKey(fieldName)) {
                if (chidren.get(fieldName) != null) {
                    QueryRowData data = chidren.get(fieldName);
                    AttributesImpl atts = new AttributesImpl();
                    if (data.getUri() != null) {
                        // A resource-list child points at its collection with oslc_cm:collref; any
                        // other child with a URI gets rdf:resource.
                        atts.addAttribute("", "", (data.getType() == QueryRow.Type.RESOURCE_LIST) ? "oslc_cm:collref" : "rdf:resource", "", data.getUri());
                    }
                    // Resource and record-type children put a non-empty value into the
                    // oslc_cm:label attribute; their element has no text.
                    if (data.getType() != QueryRow.Type.MULTI_VALUE_STRING && 
                        (data.getType() == QueryRow.Type.RESOURCE || data.getType() == QueryRow.Type.RECORD_TYPE) &&
                        data.getValue() != null && !data.getValue().equals("")){
                        atts.addAttribute("", "", "oslc_cm:label", "", data.getValue());
                    }
                    startElement(hd, fieldName, atts);
                    // Multi-value strings are split on newlines into value elements; other
                    // children with a non-empty value are written as element text, and empty
                    // values give an empty element.
                    if (data.getType() == QueryRow.Type.MULTI_VALUE_STRING) {
                        if (data.getValue() != null && !data.getValue().equals("")) {
                            for (StringTokenizer tokenizer = new StringTokenizer(data.getValue(), "\n"); tokenizer.hasMoreTokens();) {
                                startElement(hd, "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/", "value");
                                characters(hd, tokenizer.nextToken());
                                endElement(hd, "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/", "value");
                            }
                        }
                    } else if (data.getType() != QueryRow.Type.RESOURCE && data.getType() != QueryRow.Type.RECORD_TYPE && data.getValue() != null && !data.getValue().equals("")) {
                        characters(hd, data.getValue());
                    }
                    endElement(hd, fieldName);
                }
            }
        }
        //Then output any sub field/element
        final Map<String, Map<Long, QueryRow>> subFields = row.getSubFields();
        // Sub-fields are written after all plain children, one field element per field name.
        for (final String fieldName : subFields.keySet()) {
           boolean firstTime = true;
           final Map<Long, QueryRow> map = subFields.get(fieldName);
           for (final Iterator iterator = map.keySet().iterator(); iterator.hasNext();) {
               final Long id = (Long) iterator.next(); 
               final QueryRow subRow = map.get(id);
               // All resource-list sub-rows of one field share a single field element, opened at
               // the first such row with a collref to the parent URI when one exists.
               if (subRow.getType() == QueryRow.Type.RESOURCE_LIST) {
                   if (firstTime) {
                       AttributesImpl atts = null;
                       if (subRow.getParentURI() != null) {
                           atts = new AttributesImpl();
                           atts.addAttribute("", "", "oslc_cm:collref", "", subRow.getParentURI());
                       }
                       startElement(hd, fieldName, atts);
                       firstTime = false;
                   }
                   Map<String, QueryRowData> subChildren = subRow.getChidren();
                   // A sub-row carrying the inline marker is written as an empty reference element
                   // with rdf:resource and oslc_cm:label; other resource-list sub-rows are
                   // formatted recursively with their own wrapper.
                   if (subChildren.keySet().contains("OSLC_RCM_SPECIAL_INLINE_PROPERTY")) {
                       final QueryRowData subRowType= subRow.getResourceTypeInfo();
                       String elementName =  "record";
                       if (subRowType != null){
                           elementName = subRowType.getValue();
                       }
                       AttributesImpl atts = new AttributesImpl();
                       atts.addAttribute("", "", "rdf:resource", "", subRow.getUri());
                       atts.addAttribute("", "", "oslc_cm:label", "", subRow.getTitle());
                       startElement(hd,  elementName, atts);
                       endElement(hd, elementName);
                   } else { //Nested resource list columns...
                       formatQueryRow(hd, subRow, false);
                   }
               } else {
                   // A non-list sub-row opens a field element, with rdf:about when it has a URI,
                   // and formats its contents inside it.
                   AttributesImpl atts = null;
                   if (subRow.getUri() != null) {
                       atts = new AttributesImpl();
                       atts.addAttribute("", "", "rdf:about", "", subRow.getUri());
                   }
                   firstTime = false;
                   startElement(hd, fieldName, atts);
                   formatQueryRow(hd, subRow, false);
               }
           } 
           // When no sub-row opened the field element, for example an empty map, an empty one is
           // opened here so the closing endElement below is matched.
           if (firstTime) {
               startElement(hd, fieldName, (Attributes)null);
           }
           endElement(hd, fieldName);
        }
        
        // The wrapper opened at the start for non-RESOURCE rows is closed with the same name it
        // was opened with.
        if (row.getType() != QueryRow.Type.RESOURCE) {
            if (row.getResourceTypeInfo() != null) {
                endElement(hd, row.getResourceTypeInfo().getValue());
            } else {
                endElement(hd, "record");
            }
            hd.endPrefixMapping("");
            hd.endPrefixMapping("dc");
            hd.endPrefixMapping("oslc_cm");
        }
    }

    @Override
    public String[] getContentTypes() {
        // Returns the shared static array itself.
        return XML_MIME_TYPES;
    }
    
    /**
     * Returns true unconditionally.
     */
    public boolean populateProxy() {
        return true;
    }
}
