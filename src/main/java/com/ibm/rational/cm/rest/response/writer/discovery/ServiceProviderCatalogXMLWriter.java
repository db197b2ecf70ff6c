/*
 * Writes a discovery catalog as XML through a SAX TransformerHandler. sendResponse opens the
 * document, declares the default discovery namespace plus the dc and rdf prefixes, and emits a
 * root ServiceProviderCatalog whose rdf:about is the request's base URI. It then writes a title
 * and one entry per resource in the list. A CqDbSet becomes a nested sub-catalog entry, a CqUserDb
 * becomes a ServiceProvider entry, and any other resource type is skipped. The private helpers
 * only emit nested events into the shared handler, so they run between the root's start and end
 * elements, and transformer, I/O and SAX failures are passed to fail.
 */
package com.ibm.rational.cm.rest.response.writer.discovery;

import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.controller.SessionManager;
import com.ibm.rational.cm.rest.presentation.Presentation;
import com.ibm.rational.cm.rest.response.writer.AbstractXmlWriter;
import com.ibm.rational.cm.rest.uri.URIUtils;
import com.ibm.rational.wvcm.stp.cq.CqDbSet;
import com.ibm.rational.wvcm.stp.cq.CqResource;
import com.ibm.rational.wvcm.stp.cq.CqUserDb;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Iterator;

import javax.wvcm.PropertyRequestItem;
import javax.wvcm.Resource;
import javax.wvcm.ResourceList;
import javax.wvcm.WvcmException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;

/**
 * This class is used for responses that match
 * application/xml, text/xml, or application/x-oslc-disc-service-provider-catalog+xml
 *
 */
public class ServiceProviderCatalogXMLWriter extends AbstractXmlWriter
	implements IServiceProviderCatalogWriter {
	
    /**
     * Content types this writer answers for; the response itself is prepared with the
     * catalog-specific type whichever of these matched.
     */
    public static final String[] MIME_TYPES = {"application/xml", "text/xml", "application/x-oslc-disc-service-provider-catalog+xml"};
	
    @Override
	public String[] getContentTypes() {
		return MIME_TYPES;
	}	
    
	@SuppressWarnings("unchecked")
	public <T extends Resource> void sendResponse(RestCall restCall, Resource parent, ResourceList<T> dbs)  
            throws IOException, WvcmException {
		try {
            // The catalog-specific type is passed here even when the request matched
            // application/xml or text/xml.
            TransformerHandler hd = prepareResponse(restCall,
            		"application/x-oslc-disc-service-provider-catalog+xml");
            hd.startDocument();
            hd.startPrefixMapping("", "http://open-services.net/xmlns/discovery/1.0/");
            hd.startPrefixMapping("dc", "http://purl.org/dc/terms/");
            hd.startPrefixMapping("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#"); //$NON-NLS-1$
            
            startElement(hd, "http://open-services.net/xmlns/discovery/1.0/", "ServiceProviderCatalog", createSingleAttribute(hd, "rdf:about", restCall.getBaseRequestURI()));
            
            // Passing false selects a localized label. It is the schema-repository label when
            // parent is null or has no display name, otherwise the user-database label, so
            // parent's display name itself never appears at the top level.
            writeCatalogTitle(restCall, hd, parent, false);
            
            //write the service providers
            for (Iterator iterator = dbs.iterator(); iterator.hasNext();) {
				// The raw iterator needs this cast; the instanceof checks below decide which kind
				// of entry, if any, is written.
				Resource res = (Resource) iterator.next();
				if(res instanceof CqDbSet) {
					writeSchemaRepoSubCatalog(restCall, hd, (CqDbSet) res);
				}
				else if(res instanceof CqUserDb) {
					writeUserDbServiceProvider(restCall, hd, (CqUserDb)res);
				}
			}
            
            endElement(hd, "ServiceProviderCatalog");
            
            hd.endDocument();

        } catch (TransformerConfigurationException e) {
            fail(restCall, e);
        } catch (IOException e) {
            fail(restCall, e);
        } catch (SAXException e) {
            fail(restCall,  e);
        }
	}
	
	/**
	 * Emits one dc:title element. With isSubCategory true it writes the resource's display name,
	 * which stays null when resource is null. With false it writes one of two localized labels,
	 * chosen by whether a display name exists.
	 */
	private void writeCatalogTitle(RestCall restCall, TransformerHandler hd, Resource resource, boolean isSubCategory) throws SAXException, WvcmException
	{
        startElement(hd, "http://purl.org/dc/terms/", "dc:title");

        String displayName = null;
        // parent may be null, so the property is only read when there is a resource.
        if(resource != null) {
        	displayName = (String) resource.getProperty(Resource.DISPLAY_NAME);
        }
        
        //show a different title
        if(displayName == null && !isSubCategory) {
        	characters(hd, restCall.clientMessages().getString("CqRestUriHandler.schemaRepositoryShort"));
        }
        else if(isSubCategory) {
        	characters(hd, displayName);
        }
        else {
        	characters(hd, restCall.clientMessages().getString("CqRestUriHandler.userDatabaseShort"));
        }
        endElement(hd, "dc:title");
	}
	
	/**
	 * Emits entry > ServiceProvider with the database's display name as dc:title. It then adds two
	 * empty elements that carry only an rdf:resource attribute: details pointing at the web URL
	 * for this database, and services pointing at its REST link.
	 */
	private void writeUserDbServiceProvider(RestCall restCall, TransformerHandler hd, CqUserDb userDb) throws SAXException, WvcmException, NumberFormatException, MalformedURLException
	{
        startElement(hd, "http://open-services.net/xmlns/discovery/1.0/", "entry");
        startElement(hd, "http://open-services.net/xmlns/discovery/1.0/", "ServiceProvider");
        
        startElement(hd, "http://purl.org/dc/terms/", "dc:title");
        characters(hd, (String) userDb.getProperty(Resource.DISPLAY_NAME));
        endElement(hd, "dc:title");
        
        //details href
        startElement(hd, "http://open-services.net/xmlns/discovery/1.0/", "details", createSingleAttribute(hd, "rdf:resource", Presentation.cqWebURL(restCall, userDb)));        
        endElement(hd, "http://open-services.net/xmlns/discovery/1.0/", "details");
        
        //services
        startElement(hd, "http://open-services.net/xmlns/discovery/1.0/", "services", createSingleAttribute(hd, "rdf:resource", URIUtils.getLink(restCall, userDb)));
        endElement(hd, "services");
        
        endElement(hd, "ServiceProvider");
        endElement(hd, "entry");
	}
	
	/**
	 * Emits entry > ServiceProviderCatalog for one schema repository. Its rdf:about is the
	 * repository's REST link and its title is the repository's display name. The details link
	 * comes from the session manager's single web URL rather than from the repository.
	 */
	private void writeSchemaRepoSubCatalog(RestCall restCall, TransformerHandler hd, CqDbSet repo)throws SAXException, WvcmException, NumberFormatException, MalformedURLException
    {
        startElement(hd, "http://open-services.net/xmlns/discovery/1.0/", "entry");
        startElement(hd, "http://open-services.net/xmlns/discovery/1.0/", "ServiceProviderCatalog", createSingleAttribute(hd, "rdf:about", URIUtils.getLink(restCall, repo)));
        writeCatalogTitle(restCall, hd, repo, true);
        startElement(hd, "http://open-services.net/xmlns/discovery/1.0/", "details", createSingleAttribute(hd, "rdf:resource", SessionManager.getInstance().getCqWebURL()));
        endElement(hd, "http://open-services.net/xmlns/discovery/1.0/", "details");
        endElement(hd, "ServiceProviderCatalog");
        endElement(hd, "entry");
    }
	
    /**
     * Ignores resClass: every resource class gets the same two properties, and the display name
     * they fetch feeds the dc:title values written above.
     */
    public <T extends Resource> PropertyRequestItem[] getPropertyRequestItems(Class<T> resClass)
	{
		return INTERNAL_PROPERTIES;
	}	
    
    private static final PropertyRequestItem[] INTERNAL_PROPERTIES = new PropertyRequestItem[] {
        CqResource.DISPLAY_NAME,
        CqResource.STABLE_LOCATION
    };
}
