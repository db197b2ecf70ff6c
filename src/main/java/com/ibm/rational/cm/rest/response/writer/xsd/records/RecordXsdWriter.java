/*
 * Builds and sends an XML Schema describing one record type. sendResponse first checks that the
 * client accepts application/xml, then asks the cache twice: by the client's If-None-Match tag,
 * answering 304 on a hit, and then by record type. Only when both lookups miss does it build a new
 * document by calling startDocument, toXSD and endDocument in that order; endDocument stores the
 * result in the cache and returns its ETag. toXSD reads all needed properties in one request, and
 * start then writes one element per record type, handing each field to a writer chosen by field
 * type. sendDocument writes the DOM to the response as indented UTF-8.
 */
package com.ibm.rational.cm.rest.response.writer.xsd.records;

import com.ibm.icu.text.MessageFormat;
import com.ibm.rational.cm.rest.cache.CacheManager;
import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.controller.SessionManager;
import com.ibm.rational.cm.rest.response.ContentHandlerRegistry;
import com.ibm.rational.cm.rest.response.NotAcceptableException;
import com.ibm.rational.cm.rest.response.writer.xsd.DocumentBuilder;
import com.ibm.rational.cm.rest.response.writer.xsd.IXsdWriter;
import com.ibm.rational.cm.rest.response.writer.xsd.XsdWriter;
import com.ibm.rational.cm.rest.response.writer.xsd.fields.IMultiCastFieldWriter;
import com.ibm.rational.cm.rest.response.writer.xsd.fields.SimpleTypeFieldWriter;
import com.ibm.rational.wvcm.stp.cq.CqFieldDefinition;
import com.ibm.rational.wvcm.stp.cq.CqFieldValue;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;
import com.ibm.rational.wvcm.stp.cq.CqResource;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;
import javax.wvcm.PropertyRequestItem;
import javax.wvcm.Resource;
import javax.wvcm.ResourceList;
import javax.wvcm.WvcmException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class RecordXsdWriter extends XsdWriter<CqRecordType> {
    /**
     * One property request for the record type. The nested items also fetch each field's own
     * record type name, which shouldWriteField compares, and the referenced record type's details,
     * which field writers can use.
     */
    private static final PropertyRequestItem[] RECORD_TYPE_PROPS = { CqRecordType.IS_STATELESS,
            CqResource.DISPLAY_NAME,
            CqResource.STABLE_LOCATION,
            CqRecordType.IS_SECURITY_CONTEXT,
            CqRecordType.FIELD_DEFINITIONS.nest( new PropertyRequestItem[] {
                    CqFieldDefinition.DISPLAY_NAME,
                    CqFieldDefinition.FIELD_TYPE,
                    CqResource.DISPLAY_NAME,
                    CqFieldDefinition.MAXIMUM_STRING_LENGTH,
                    CqFieldDefinition.REFERENCED_RECORD_TYPE,
                    CqFieldDefinition.REQUIREDNESS_BY_STATE,
                    CqFieldDefinition.HAS_SCRIPTED_CHOICE_LIST,
                    CqFieldDefinition.HAS_OPEN_CHOICE_LIST,
                    CqFieldDefinition.IS_SYSTEM_OWNED,
                    CqFieldDefinition.IS_SECURITY_CONTEXT,
                    CqFieldDefinition.IS_AVAILABLE_FOR_QUERIES,
                    CqFieldDefinition.RECORD_TYPE.nest( new PropertyRequestItem[] { CqResource.DISPLAY_NAME }),
                    CqFieldDefinition.REFERENCED_RECORD_TYPE.nest(
                            new PropertyRequestItem[] {
                                    CqRecordType.DB_SET,
                                    CqRecordType.AUTHENTICATION_REALM,
                                    CqResource.DISPLAY_NAME,
                                    CqRecordType.CREATOR_LOGIN_NAME }) } ) };
    
    /**
     * The record type returned by doReadProperties replaces the argument, so the getters in start
     * read the copy that holds the requested properties. The builder must already be started, as
     * sendResponse does through startDocument.
     */
    public void toXSD( RestCall restCall, DocumentBuilder db, CqRecordType recordType) throws WvcmException, SAXException {
        
        // fetch the required data
        recordType = (CqRecordType) recordType.doReadProperties( new PropertyRequestItem.PropertyRequest( RECORD_TYPE_PROPS));
        // write the record type element and its fields
        start( restCall, db, recordType);
    }
    
    private void start( RestCall restCall, DocumentBuilder db, CqRecordType recordType) throws WvcmException, SAXException {
        XsdAttributes atts = new XsdAttributes();
        // The attribute is written only when the value is true, so an absent attribute means
        // false.
        if( recordType.getIsSecurityContext()) {
            atts.addAttribute( "cq:securityContext", Boolean.TRUE.toString());
        }
        startXsdElement( db, recordType.getDisplayName(),null,atts);
        ResourceList<CqFieldDefinition> fields = recordType.getFieldDefinitions();
        
        // start of complex type
        startElement(db,"complexType");
        
        // With minOccurs 0 and maxOccurs unbounded, the field elements and Dublin Core elements
        // may appear in any order, any number of times, or not at all, so the schema does not
        // limit how often each field occurs.
        XsdAttributes choiceAtts = new XsdAttributes();
        choiceAtts.addAttribute("minOccurs","0");
        choiceAtts.addAttribute("maxOccurs","unbounded");
        startElement( db, "choice", choiceAtts);
            // allow any Dublin Core terms element
        insertAnyElement( db, "http://purl.org/dc/terms/");             
            writeFields( restCall, db, fields);
        endElement(db,"choice");
        
        // The any-attribute follows the choice because XSD requires attribute declarations to come
        // after the content model inside a complexType.
        insertAnyAttribute( db, "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
            
        // end of complex type
        endElement(db,"complexType");
        
        // Closes the element opened by startXsdElement, so each start call above must be matched
        // by an end call.
        endXsdElement( db);
     }
 
    @Override
    protected void addAdditonalNamespaces( AttributesImpl attributes){
        // The parent's namespaces come first. The cqf prefix must match the namespace imported in
        // importSchemas and the cqf:unknown type. The cq prefix matches the target namespace set
        // in addTargetNamespace.
        super.addAdditonalNamespaces(attributes);

        // add these while we're at it
        addNamespace( attributes, "oslc_cm", "http://open-services.net/xmlns/cm/1.0/");
        addNamespace( attributes, "cqf", "http://www.ibm.com/Rational/ClearQuest/XMLSchema/FieldTypes");
        addNamespace( attributes, "cq", "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/");
    }

    @Override
    protected void importSchemas(DocumentBuilder db) throws SAXException {
        // The schema location comes from the request's base URL, so base B gives
        // B/_rcm-resources/xsd/fieldtypes.xsd.
        importSchema( db, "http://www.ibm.com/Rational/ClearQuest/XMLSchema/FieldTypes",
                        db.getBaseURL()+"/" + "_rcm-resources/xsd" + "/fieldtypes.xsd");
    }

    private void writeFields(RestCall restCall, DocumentBuilder db, ResourceList<CqFieldDefinition> fieldList) throws WvcmException, SAXException {
        for( CqFieldDefinition field: fieldList) {
            // The type is used here only for the warning message; the lookup below reads
            // getFieldType again.
            CqFieldValue.ValueType type = field.getFieldType();
            if(shouldWriteField(field)){
                // A null result means no writer is registered for this field type.
                IXsdWriter<CqFieldDefinition> writer = ContentHandlerRegistry.getInstance().getFieldXsdWriter( field.getFieldType());
                if( writer == null) {
                    // fall back to unknown
                    writer = UNKNOWN_FIELD_FORMATTER;
                    // ...and warn!
                    log.warn(MessageFormat.format( SessionManager.getInstance().serverMessages().getString("RecordXsdWriter.missingWriterForType"), //$NON-NLS-1$
                                new String[] {type.name(), new Integer( type.ordinal()).toString(), field.getDisplayName()}));
                }
                // A multi-cast writer picks the concrete writer for this field definition. If it
                // returns null, the check below skips the field without a warning.
                if( writer instanceof IMultiCastFieldWriter) {
                    writer = ( (IMultiCastFieldWriter) writer).getWriter( field);
    
                }

                if (writer != null)
                    writer.toXSD( restCall, db, field);     
            }
        }
    }
    
    private boolean shouldWriteField(CqFieldDefinition field) throws WvcmException
    {
        // The record type's display name comes from the nested request in RECORD_TYPE_PROPS.
        CqRecordType type = field.getRecordType();
        // skip the "history" field of the "users" record type
        if (field.getDisplayName().equals("history")&& type.getDisplayName().equals("users")){
            return false;
        }
        return true;
    }
    
    @Override
    protected XsdElementType getElementType() {
        return XsdElementType.COMPLEX_TYPE;
    }

    
    /**
     * Each RecordXsdWriter has one fallback writer, shared by all fields that have no registered
     * writer.
     */
    private final UnknownFieldWriter UNKNOWN_FIELD_FORMATTER = new UnknownFieldWriter(); 
    
    @SuppressWarnings("serial")
    class UnknownFieldWriter extends SimpleTypeFieldWriter{
        public UnknownFieldWriter(){
            super();
        }
        @Override
        protected String getXsdType() {
            // This type resolves through the cqf prefix declared in addAdditonalNamespaces.
            return "cqf:unknown";    //$NON-NLS-1$
        }
    }


    @Override
    public void sendResponse( RestCall restCall, CqRecordType recordType) throws IOException, WvcmException, NotAcceptableException {
        // Content negotiation fails before any cache lookup or rendering work is done.
        if(!restCall.acceptsContentType("application/xml")) {
            throw new NotAcceptableException( restCall);
        }
        
        try {
            String eTag;
            CacheManager manager = restCall.getCache();
            // The header is null when the client sends no If-None-Match. The cache lookup below
            // then receives null.
            eTag = restCall.getServletRequest().getHeader( "If-None-Match");
            
            Document doc = manager.getRecordDefinition( eTag);
            // Any cached document under the client's tag means the client's copy is current, so
            // only the status and the tag are sent, with no body.
            if( doc != null) {
                // wow. that was easy
                restCall.setStatus( HttpServletResponse.SC_NOT_MODIFIED);
                restCall.setETag( eTag);
                return;
            }

            // Second lookup, by record type. On a hit, the ETag is the record type's location
            // string.
            doc = manager.getRecordDefinition( recordType);
            if( doc != null) {
                eTag = recordType.location().toString();
            }
            else {
                // On a cache miss the schema is built fresh. endDocument caches it and supplies
                // the tag sent with it.
                DocumentBuilder builder = startDocument( restCall);
                toXSD( restCall, builder, recordType);
                eTag = endDocument( restCall, builder, recordType);
                doc = builder.getDocument(); 
            }
            
            sendDocument( doc, restCall, "application/xml", eTag); //$NON-NLS-1$
        } catch (SAXException ex) {
            fail( restCall, ex);
        } catch (ParserConfigurationException ex) {
            fail(restCall, ex);
        }
    }

    /**
     * The content type, encoding, ETag and status are set before the output stream is obtained and
     * written, because servlet headers cannot change once the response is committed.
     */
    protected final void sendDocument(Document document, RestCall restCall, String contentType, String eTag) throws IOException {
        restCall.getServletResponse().setContentType(contentType); 
        restCall.getServletResponse().setCharacterEncoding("UTF-8"); //$NON-NLS-1$
        // A null or empty tag sends no ETag header.
        if(eTag!=null && eTag.length() > 0) {
            restCall.setETag(eTag);
        }
        HttpServletResponse response = restCall.getServletResponse();
        response.setStatus( HttpServletResponse.SC_OK);
        StreamResult result = new StreamResult( response.getOutputStream());
        DOMSource source = new DOMSource( document);
        try {
            // A new transformer is created on each call. The "indent" and "encoding" output
            // properties make the serialized XML human-readable UTF-8.
            Transformer xformer = TransformerFactory.newInstance().newTransformer(); 
            xformer.setOutputProperty("encoding", "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
            xformer.setOutputProperty("indent", "yes"); //$NON-NLS-1$ //$NON-NLS-2$
            xformer.transform( source, result);
        } catch( TransformerException ex) {
            fail( restCall, ex);
        }
    }

    protected final String endDocument(RestCall restCall, DocumentBuilder builder, Resource resource) throws WvcmException {
        // The cast requires the resource to be a CqRecordType. Caching happens here, and the value
        // returned by the cache becomes the ETag.
        return restCall.getCache().cacheRecordDefinition( (CqRecordType) resource, builder.getDocument());
    }


    @Override
    public void addTargetNamespace( AttributesImpl attributes) {
        // Uses the same URI as the cq prefix, so the elements declared in this schema fall under
        // cq.
        attributes.addAttribute("", "", "targetNamespace", "", "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/");
    }

}
