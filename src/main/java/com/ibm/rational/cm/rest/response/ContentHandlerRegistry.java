package com.ibm.rational.cm.rest.response;

import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.handlers.IContentHandler;
import com.ibm.rational.cm.rest.http.util.MediaRange;
import com.ibm.rational.cm.rest.response.writer.discovery.IServiceDescriptionWriter;
import com.ibm.rational.cm.rest.response.writer.discovery.IServiceProviderCatalogWriter;
import com.ibm.rational.cm.rest.response.writer.discovery.ServiceDescriptionXmlWriter;
import com.ibm.rational.cm.rest.response.writer.discovery.ServiceProviderCatalogXMLWriter;
import com.ibm.rational.cm.rest.response.writer.error.IErrorWriter;
import com.ibm.rational.cm.rest.response.writer.error.JsonErrorWriter;
import com.ibm.rational.cm.rest.response.writer.error.XmlErrorWriter;
import com.ibm.rational.cm.rest.response.writer.preview.CompactRenderingDocumentWriter;
import com.ibm.rational.cm.rest.response.writer.resource.ChoiceListJsonWriter;
import com.ibm.rational.cm.rest.response.writer.resource.ChoiceListXmlWriter;
import com.ibm.rational.cm.rest.response.writer.resource.IChoiceListWriter;
import com.ibm.rational.cm.rest.response.writer.resource.IResourceWriter;
import com.ibm.rational.cm.rest.response.writer.resource.JsonResourceWriter;
import com.ibm.rational.cm.rest.response.writer.resource.XHtmlResourceWriter;
import com.ibm.rational.cm.rest.response.writer.resource.XmlResourceWriter;
import com.ibm.rational.cm.rest.response.writer.xsd.IXsdWriter;
import com.ibm.rational.cm.rest.response.writer.xsd.fields.AttachmentListFieldWriter;
import com.ibm.rational.cm.rest.response.writer.xsd.fields.DateTimeFieldWriter;
import com.ibm.rational.cm.rest.response.writer.xsd.fields.IntegerFieldWriter;
import com.ibm.rational.cm.rest.response.writer.xsd.fields.JournalFieldWriter;
import com.ibm.rational.cm.rest.response.writer.xsd.fields.MultiLineStringFieldWriter;
import com.ibm.rational.cm.rest.response.writer.xsd.fields.RecordTypeFieldWriter;
import com.ibm.rational.cm.rest.response.writer.xsd.fields.ReferenceFieldWriter;
import com.ibm.rational.cm.rest.response.writer.xsd.fields.ReferenceListFieldWriter;
import com.ibm.rational.cm.rest.response.writer.xsd.fields.ShortStringFieldWriter;
import com.ibm.rational.cm.rest.response.writer.xsd.fields.XsdStringFieldWriter;
import com.ibm.rational.cm.rest.response.writer.xsd.records.RecordXsdWriter;
import com.ibm.rational.cm.rest.transform.OslcChangeRequestXmlWriter;
import com.ibm.rational.wvcm.stp.cq.CqFieldDefinition;
import com.ibm.rational.wvcm.stp.cq.CqFieldValue.ValueType;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Registry for response writers.  Chooses a writer for a request from the
 * rcm.contentType parameter or, failing that, the "Accept" header of the HTTP request.
 */
public class ContentHandlerRegistry {

    private static final String ALL_MEDIA_TYPES = "*/*";
    private static final String ANY_TEXT_MEDIA = "text/*";
    private static final String ANY_APPLICATION_MEDIA = "application/*";
    
    // Singleton
    private static ContentHandlerRegistry instance = null ;
    /**
     * Lazily creates the single registry; synchronized so concurrent first calls cannot build two
     * instances. The public constructor still allows separate registries.
     */
    public static synchronized ContentHandlerRegistry getInstance() {
        if ( instance == null ) {
            instance = new ContentHandlerRegistry() ;
        }
        return instance ;
    }

    private Map<String, IResourceWriter> fResourceWriterRegistry;
    private Map<String, IErrorWriter> fErrorWriterRegistry;
    private Map<String, IServiceDescriptionWriter> fServiceDescriptionWriterRegistry;
    private Map<String, IServiceProviderCatalogWriter>fServiceCatalogWriterRegistry;
    private Map<ValueType, IXsdWriter<CqFieldDefinition>> fFieldXsdWriterRegistry;
    private Map<String,IChoiceListWriter> fChoiceListWriter;
    private IXsdWriter<CqRecordType> fRecordXsdWriter;
    private IErrorWriter fDefaultErrorWriter;
    
    public ContentHandlerRegistry() {
        fResourceWriterRegistry = new HashMap<String, IResourceWriter>();
        fErrorWriterRegistry = new HashMap<String, IErrorWriter>();
        fServiceDescriptionWriterRegistry = new HashMap<String, IServiceDescriptionWriter>();
        fServiceCatalogWriterRegistry = new HashMap<String, IServiceProviderCatalogWriter>();
        fFieldXsdWriterRegistry = new HashMap<ValueType, IXsdWriter<CqFieldDefinition>>();
        fChoiceListWriter = new HashMap<String,IChoiceListWriter>();
        // The init methods fill separate maps, so their order does not matter; register calls made
        // after construction add to or replace these defaults.
        initResourceWriterRegistry();
        initErrorWriterRegistry();
        initXsdWriterRegistry();
        initServiceDescriptionWriterRegistry();
        initServiceCatalogWriterRegistry();
        initChoiceListWriterRegistry();
        fRecordXsdWriter = new RecordXsdWriter();
    }

    /**
     * Populate the initial ChoiceList writer registry
     */
    private void initChoiceListWriterRegistry() {
        registerChoiceListWriter(new ChoiceListXmlWriter());
        registerChoiceListWriter(new ChoiceListJsonWriter());

    }

    /**
     * Populate the initial ServiceDescription writer registry
     */
    private void initServiceDescriptionWriterRegistry() {
        registerServiceDescriptionWriter(new ServiceDescriptionXmlWriter());
    }

    /**
     * Populate the initial Service Catalog writer registry
     */
    private void initServiceCatalogWriterRegistry() {
        registerServiceCatalogWriter(new ServiceProviderCatalogXMLWriter());
    }

    /**
     * Populate the initial error writer registry
     */
    private void initErrorWriterRegistry() {
        XmlErrorWriter xmlErrorWriter = new XmlErrorWriter();
        registerErrorWriter(xmlErrorWriter);
        // The XML writer is kept as the fallback before the JSON writer is registered, so
        // getErrorWriter can still answer when negotiation fails.
        fDefaultErrorWriter = xmlErrorWriter;
        registerErrorWriter(new JsonErrorWriter());
    }
    
    /**
     * Populate the initial response writer registry
     */
    private void initResourceWriterRegistry() {
        registerResourceWriter(new XmlResourceWriter());
        registerResourceWriter(new JsonResourceWriter());
        registerResourceWriter(new XHtmlResourceWriter());
        // OSLC
        registerResourceWriter(new OslcChangeRequestXmlWriter());
        registerResourceWriter(new CompactRenderingDocumentWriter());
    }
    
    /**
     * Populate the initial XML Schema writer registry for record fields
     */
    private void initXsdWriterRegistry() {
        registerFieldXsdWriter(ValueType.SHORT_STRING, new ShortStringFieldWriter());
        registerFieldXsdWriter(ValueType.MULTILINE_STRING, new MultiLineStringFieldWriter());
        // Several value types share one writer from getInstance(); DBID uses the integer writer,
        // while ID, STATE and STATE_TYPE use the string writer.
        registerFieldXsdWriter(ValueType.INTEGER, IntegerFieldWriter.getInstance());
        registerFieldXsdWriter(ValueType.DATE_TIME, new DateTimeFieldWriter());
        registerFieldXsdWriter(ValueType.ID, XsdStringFieldWriter.getInstance());
        registerFieldXsdWriter(ValueType.DBID, IntegerFieldWriter.getInstance());
        registerFieldXsdWriter(ValueType.STATE, XsdStringFieldWriter.getInstance());
        registerFieldXsdWriter(ValueType.ATTACHMENT_LIST, new AttachmentListFieldWriter());
        registerFieldXsdWriter(ValueType.JOURNAL, new JournalFieldWriter());
        registerFieldXsdWriter(ValueType.RESOURCE, new ReferenceFieldWriter());
        registerFieldXsdWriter(ValueType.RESOURCE_LIST, new ReferenceListFieldWriter());
        registerFieldXsdWriter(ValueType.RECORD_TYPE, new RecordTypeFieldWriter());
        registerFieldXsdWriter(ValueType.STATE_TYPE, XsdStringFieldWriter.getInstance());
    }

    /**
     * Add a <code>ResourceWriter</code> for each of its supported MIME types
     */
    public void registerResourceWriter(IResourceWriter writer) {
        // A later writer that claims the same MIME type replaces the earlier one, so registration
        // order decides the winner on duplicates.
        for (String mimeType : writer.getContentTypes()) {
            fResourceWriterRegistry.put(mimeType, writer);
        }
    }
    
    /**
     * Add a <code>ServiceDescriptionWriter</code> for each of its supported MIME types
     */
    public void registerServiceDescriptionWriter(IServiceDescriptionWriter writer) {
        for (String mimeType : writer.getContentTypes())
            fServiceDescriptionWriterRegistry.put(mimeType, writer);
        
    }
    
    /**
     * Add a <code>ServiceCatalogWriter</code> for each of its supported MIME types
     */
    public void registerServiceCatalogWriter(IServiceProviderCatalogWriter writer) {
        for (String mimeType : writer.getContentTypes())
            fServiceCatalogWriterRegistry.put(mimeType, writer);
        
    }
    

    /**
     * Add a <code>ErrorWriter</code> for each of its supported MIME types
     */
    public void registerErrorWriter(IErrorWriter writer) {
        for (String mimeType : writer.getContentTypes()) {
            fErrorWriterRegistry.put(mimeType, writer);
        }
    }

    /**
     * Add a <code>ChoiceListWriter</code> for each of its supported MIME types
     */
    public void registerChoiceListWriter(IChoiceListWriter writer) {
        for (String mimeType : writer.getContentTypes()) {
            fChoiceListWriter.put(mimeType, writer);
        }
    }

    /**
     * Add an <code>IXsdWriter</code> for a field type
     * @param key the type of field
     * @param writer the writer for this field type
     */
    public void registerFieldXsdWriter(ValueType key, IXsdWriter<CqFieldDefinition> writer) {
        fFieldXsdWriterRegistry.put(key, writer);
    }
    
    /**
     * @return The <code>IXsdWriter</code> for a record type
     */
    public IXsdWriter<CqRecordType> getRecordXsdWriter() {
        return fRecordXsdWriter;
    }
    
    /**
     * @param key Field type to create writer
     * @return The <code>IXsdWriter</code> registered for  a field type
     */
    public IXsdWriter<CqFieldDefinition> getFieldXsdWriter(ValueType key) {
        // Returns null for a value type with no registered writer, so callers must handle a null
        // result.
        return fFieldXsdWriterRegistry.get(key);
    }
    
    /**
     * Negotiate the parameter+header+default ContentType for a <code>ServiceDescription</code> 
     * and return the <code>ServiceDescriptionWriter</code> for that media type.
     */
    public IServiceDescriptionWriter getServiceDescriptionWriter(RestCall restCall) throws NotAcceptableException, RestException {
        return negotiateContentType(restCall, fServiceDescriptionWriterRegistry);
    }
    
    /**
     * Negotiate the parameter+header+default ContentType for a service catalog 
     * and return the <code>ServiceCatalogWriter</code> for that media type.
     */
    public IServiceProviderCatalogWriter getServiceCatalogWriter(RestCall restCall) throws NotAcceptableException, RestException {
        return negotiateContentType(restCall, fServiceCatalogWriterRegistry);
    }

    /**
     * Negotiate the parameter+header+default ContentType for a resource
     * and return the <code>ResourceWriter</code> for that media type.
     */
    public IResourceWriter getResourceWriter(RestCall restCall) throws NotAcceptableException, RestException {
        return negotiateContentType(restCall, fResourceWriterRegistry);
    }
    
    /**
     * Negotiate the parameter+header ContentType for an error
     * and return the <code>ErrorWriter</code> for that media type.
     * If no acceptable media types are found, the default error writer is returned.
     */
    public IErrorWriter getErrorWriter(RestCall restCall) {
        // Any RestException during negotiation, including NotAcceptableException, falls back to
        // the XML error writer, so an error response is always written.
        try {
            return negotiateContentType(restCall, fErrorWriterRegistry);
        } catch (RestException ne) {
            return fDefaultErrorWriter;
        }
    }
    
    /**
     * Negotiate the parameter+header ContentType for a choice list
     * and return the <code>ChoiceListWriter</code> for that media type.
     */
    public IChoiceListWriter getChoiceListWriter(RestCall restCall) throws NotAcceptableException, RestException {
        return negotiateContentType(restCall, fChoiceListWriter);
    }
    
    /**
     * Returns 'true' if the <code>RestCall</code> has said it accepts the
     * <code>contentType</code>, including any rcm.contentType parameter.
     */
    public boolean canAccept(RestCall restCall, String contentType) {
        List<String> acceptedContentTypes = computeAcceptedContentTypeHeirarchy(restCall);
        return acceptedContentTypes.contains(contentType);
    }
    
    private String lookupContentType(RestCall restCall, Map<String, ? extends IContentHandler> registry) throws NotAcceptableException, RestException {        
        List<String> acceptedContentTypes = computeAcceptedContentTypeHeirarchy(restCall);
        
        // Accepted types are tried in list order, so the first one with a registered handler that
        // also supports this call wins, not the highest quality value.
        for(String s : acceptedContentTypes) {
            IContentHandler handler = registry.get(s);
            if (handler != null && handler.supports(restCall, s)) {
                return s;
            }
        }
        // Thrown only after every accepted type has been tried, including when the list holds no
        // types.
        throw new NotAcceptableException(restCall);
    }

    /**
     * Finds a ContentType which is accepted by the client and supported
     * by the IResourceWriter. The rcm.contentType parameter and the Accept
     * header are searched.
     * @param restCall
     * @return The acceptable content type.
     * @throws NotAcceptableException if no acceptable content type is found
     */
    public String findAcceptableContentTypeForResource(RestCall restCall) throws NotAcceptableException,
            RestException {        
        return lookupContentType(restCall, fResourceWriterRegistry);
    }

    /**
     * Compute a list of ContentType's present in the <code>restCall</code>'s query string
     * rcm.contentType parameter and/or accept HTTP header.
     */
    private List<String> computeAcceptedContentTypeHeirarchy(RestCall restCall) {
        List<String> t = new Vector<String>();

	    // An explicit rcm.contentType parameter replaces the Accept header completely, so the list
	    // has that single value even if no writer is registered for it.
	    String rcmCT = restCall.getServletRequest().getParameter("rcm.contentType");
	    
	    if ( rcmCT != null ) {
	    	t.add(rcmCT);
	    } else {
	        
	        MediaRange accepted[] = restCall.getAcceptedContentTypes();
	        
	        // No Accept header information defaults to XML.
	        if (accepted == null)
	            t.add("application/xml");
	        else {
	            for ( MediaRange mediaRange : accepted ) {
	                
	                // Handle '*/*'
	                String currentMediaType = mediaRange.getType();
	                if ( currentMediaType.equals(ALL_MEDIA_TYPES) || 
                            currentMediaType.equals(ANY_TEXT_MEDIA)) { // Handle 'text/*'
	                    t.add("text/html");
	                    t.add("application/xml");
	                    t.add("application/json");
	                    
	                } else if (currentMediaType.equals(ANY_APPLICATION_MEDIA)) // Handle 'application/*'
	                {
	                    t.add("application/xml");
	                    t.add("application/json");
	                }	
	                else	    
	                    t.add(currentMediaType);
	            }
	        }
	    }
	    return t;
	}

    protected <T extends IContentHandler> T negotiateContentType(RestCall restCall, Map<String, T> registry) throws NotAcceptableException, RestException {
	    
        // The type returned by lookupContentType always has a non-null handler in this registry,
        // so the result here is never null.
        return registry.get(lookupContentType(restCall, registry));
	    
    }

    protected boolean supported(IContentHandler t, String resourceType, String resource) {
    	// See if there is a writer for this type
    	if ( t == null )
    	    return false;
    	
    	// Writer found - see if it supports the desired format
    	if ( resourceType == null || !(t instanceof IResourceWriter ))
    		return true;
    	else {
    		IResourceWriter w = (IResourceWriter)t;
    		return w.supports(resourceType, resource);
    	}
    }
 }
