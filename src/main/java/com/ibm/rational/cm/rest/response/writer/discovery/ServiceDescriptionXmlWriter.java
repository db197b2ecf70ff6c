/*
 * Builds the service description document that tells clients where to find a user database's
 * change-request services, and answers repeat requests from a cache. sendResponse drives the work.
 * It checks the request's If-None-Match ETag against the cache and replies 304 on a hit. Otherwise
 * it reuses the cached bytes, or reads the database properties in DB_PROPS, streams SAX events
 * through a TransformerHandler into a byte buffer, caches the bytes and sends them. The private
 * write methods each emit one child element into the same handler. They must run between the
 * opening and closing ServiceDescriptor events, in the order sendResponse and
 * writeChangeRequestsDescription call them.
 */
package com.ibm.rational.cm.rest.response.writer.discovery;

import com.ibm.icu.text.MessageFormat;
import com.ibm.rational.cm.rest.cache.GlobalCacheManager;
import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.controller.RestUriHandlerRegistry;
import com.ibm.rational.cm.rest.controller.SessionManager;
import com.ibm.rational.cm.rest.handlers.CqRestUriHandler;
import com.ibm.rational.cm.rest.presentation.Dimensions;
import com.ibm.rational.cm.rest.presentation.FormXmlParser;
import com.ibm.rational.cm.rest.presentation.Presentation;
import com.ibm.rational.cm.rest.response.writer.AbstractXmlWriter;
import com.ibm.rational.cm.rest.uri.URIUtils;
import com.ibm.rational.cm.rest.utils.CmApiUtils;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;
import com.ibm.rational.wvcm.stp.cq.CqUserDb;
import com.ibm.rational.wvcm.stp.cqex.CqExForm;
import com.ibm.rational.wvcm.stp.cqex.CqExRecordType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.wvcm.PropertyRequestItem;
import javax.wvcm.WvcmException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class ServiceDescriptionXmlWriter extends AbstractXmlWriter implements IServiceDescriptionWriter {
  
  public static final String IBM_RATIONAL_WEBSITE = "http://www.ibm.com/rational";
  
  public static final String CLEARQUEST_WEBSITE = "http://www.ibm.com/software/awdtools/clearquest/";
  
  public static final String CLEARQUEST_SERVICE_ID = "com.ibm.rational.cm.clearquest";
  
  /**
   * Relative to the server context; writeServiceDescriptionHeader appends it to
   * getServerContextUrl to form the icon link.
   */
  public static final String ICON_URL_BASE = "/_rcm-resources/clearquest.ico";
 
  public static final String URL_ENCODED_EQUALS = "%3D";

  /**
   * Appended to the Jazz context URL when a non-empty one exists, or else to the server context
   * URL, to give the selection dialog link.
   */
  public static final String RECORD_CHOOSER_AJAX_MODULE = "/_ajax-modules/com.ibm.rational.cm.RecordChooser";
  
  private static final String PX = "px";
  
  /**
   * Both selection dialog hints carry the px unit, for example "540px" here and "640px" for the
   * width, because the attribute values are written as plain strings.
   */
  private static final String SELECTION_DIALOG_PREFERRED_HEIGHT = "540" + PX;
  
  private static final String SELECTION_DIALOG_PREFERRED_WIDTH = "640" + PX;
  
  /**
   * Returned by getContentTypes; the response itself is always labelled with the third entry by
   * setResponseHeaders.
   */
  public static final String[] MIME_TYPES = new String[] {"application/xml", "text/xml", "application/x-oslc-cm-service-description+xml"};
  
  /**
   * Returned by getPropertyRequestItems; it holds only the schema revision, unlike the larger
   * DB_PROPS request that sendResponse reads before building a new document.
   */
  private static final PropertyRequestItem[] INTERNAL_PROPS = new PropertyRequestItem[] {
      CqUserDb.SCHEMA_REV
  };
  
  /**
   * Every userDb getter used while writing reads a property requested here: default record type,
   * full text search flag, user-friendly location and record type set. The nested items also fetch
   * each record type's location and display name and its submit form XML. A write method that
   * starts reading a new property should have that property added here.
   */
  private static final PropertyRequestItem.PropertyRequest DB_PROPS = new PropertyRequestItem.PropertyRequest(
      new PropertyRequestItem[] {
        CqUserDb.DEFAULT_RECORD_TYPE.nest(new PropertyRequestItem[] {
          CqRecordType.STABLE_LOCATION,
          CqRecordType.DISPLAY_NAME}),
        CqUserDb.IS_FULL_TEXT_SEARCH_ENABLED,
        CqUserDb.USER_FRIENDLY_LOCATION,
        CqUserDb.SCHEMA_REV,
        CqUserDb.RECORD_TYPE_SET.nest(new PropertyRequestItem[] {
          CqRecordType.STABLE_LOCATION,
          CqRecordType.DISPLAY_NAME,
          CqExRecordType.SUBMIT_FORM.nest(new PropertyRequestItem[] {CqExForm.FORM_DATA_AS_XML})})}
  );
 
  /**
   * The TransformerHandler returned here writes UTF-8 text with indentation into baos. Its result
   * is set before any SAX event is sent, so callers can start the document straight away.
   */
  protected TransformerHandler prepareServiceDescriptionResponse(
      RestCall restCall, ByteArrayOutputStream baos) throws IOException,
      TransformerConfigurationException {
    StreamResult streamResult = new StreamResult( baos );
    TransformerHandler result = getTransformerHandler(restCall);
    Transformer serializer = result.getTransformer();

    serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    serializer.setOutputProperty(OutputKeys.INDENT, "yes");

    result.setResult(streamResult);
    return result;
  }

  /**
   * Called only on the non-304 path, after the cache check, so a 304 reply gets neither this
   * content type nor this encoding.
   */
  private void setResponseHeaders(RestCall restCall) {
    restCall.getServletResponse().setContentType("application/x-oslc-cm-service-description+xml");
    restCall.getServletResponse().setCharacterEncoding("UTF-8");
  }
  
  /**
   * Any failure from the transformer, SAX or the WVCM layer goes to fail. IOException and
   * ParserConfigurationException are passed to the caller.
   */
  public void sendResponse(RestCall restCall, CqUserDb userDb)
      throws IOException, ParserConfigurationException {
    try {
      // A client that already holds a copy sends its ETag here. A non-null cache entry for that
      // ETag counts as a match, and the reply is 304 with the same ETag and no body.
      String etag = restCall.getServletRequest().getHeader("If-None-Match");
      byte[] data = GlobalCacheManager.getInstance().getServiceDescription(etag);
      if (data != null) {
        restCall.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
        restCall.setETag(etag);
        return;
      }
      
      // This second lookup is keyed by the call and database rather than by ETag. It returns null
      // when no description for them is cached yet.
      data = GlobalCacheManager.getInstance().getServiceDescription(restCall, userDb);
      setResponseHeaders(restCall);
      if (data == null) {
          // Replaces the proxy with one that has the DB_PROPS properties loaded. Later steps use
          // the reassigned userDb, including the cache call that stores the result.
          userDb = (CqUserDb) userDb.doReadProperties(DB_PROPS);
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          TransformerHandler result = 
              prepareServiceDescriptionResponse(restCall, baos);
          result.startDocument();
          
          result.startPrefixMapping("oslc_cm", "http://open-services.net/xmlns/cm/1.0/");
          result.startPrefixMapping("oslc_cm", "http://open-services.net/xmlns/cm/1.0/");
          result.startPrefixMapping("dc", "http://purl.org/dc/terms/");
          result.startPrefixMapping("cq", "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/");
          result.startPrefixMapping("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
          
          // Start top-level OSLC ServiceDescriptor element
          startElement(result, "http://open-services.net/xmlns/cm/1.0/", "oslc_cm:ServiceDescriptor",
            createSingleAttribute(result, "rdf:about", restCall.getBaseRequestURI()));
          // The header's title, description and contributor come before the changeRequests block,
          // and both sit inside the ServiceDescriptor element opened just above.
          writeServiceDescriptionHeader(restCall, userDb, result);
          writeChangeRequestsDescription(restCall, userDb, result);
          
          // Write out closing ServiceDescriptor tag
          endElement(result, "oslc_cm:ServiceDescriptor");
          result.endDocument();
          // The buffer is read only after endDocument, once the last closing tags have gone
          // through the handler.
          data = baos.toByteArray();
          // The cache hands back the ETag under which it stored these bytes. That value is what
          // the client receives, so a later If-None-Match with it hits the 304 branch.
          etag = GlobalCacheManager.getInstance().cacheServiceDescription(restCall, userDb, data);
      } else {
        // On a cache hit for these bytes, the stored ETag is fetched separately so the header
        // still matches the body being sent.
        etag = GlobalCacheManager.getInstance().getServiceDescriptionETag(restCall, userDb);
      }
      restCall.setETag(etag);
      restCall.getServletResponse().getOutputStream().write(data);
    } catch (TransformerConfigurationException e) {
      fail(restCall, e);
    } catch (SAXException e) {
      fail(restCall, e);
    } catch (WvcmException e) {
      fail(restCall, e);
    }
  }
  
  /**
   * Wraps every service entry in one changeRequests element tagged version 1.0 and domain CM. The
   * home link goes first, and the default record type entry is written only when the database has
   * one.
   */
  private void writeChangeRequestsDescription(RestCall restCall,
      CqUserDb userDb, TransformerHandler result) throws SAXException,
      WvcmException, ParserConfigurationException, IOException {
    Map<String, String> cr_attrs = new HashMap<String, String>();
    cr_attrs.put("oslc_cm:version", "1.0");
    cr_attrs.put("oslc_cm:domain", "CM");
    startElement(result, "oslc_cm:changeRequests", createAttributes(result, cr_attrs));

    startElement(result, "http://open-services.net/xmlns/cm/1.0/", "oslc_cm:home");
    startElement(result, "http://purl.org/dc/terms/", "dc:title");
    characters(result, restCall.clientMessages().getString("changeRequests"));
    endElement(result, "http://purl.org/dc/terms/", "dc:title");
    startElement(result, "http://open-services.net/xmlns/cm/1.0/", "oslc_cm:url");
    characters(result, Presentation.cqWebURL(restCall, userDb));
    endElement(result, "http://open-services.net/xmlns/cm/1.0/", "oslc_cm:url");
    endElement(result, "http://open-services.net/xmlns/cm/1.0/", "oslc_cm:home");
    
    writeFactory(restCall, userDb, result);
    writeCreationDialogs(restCall, userDb, result);
    writeSimpleQuery(restCall, result, userDb);
    writeSelectionDialog(restCall, result);
    writeNamedQuery(restCall, userDb, result);
    writeSchema(restCall, userDb, result);
    if (null != userDb.getDefaultRecordType()) {
      writeDefaultRecordType(restCall, userDb, result);
    }
    
    endElement(result, "oslc_cm:changeRequests");
  }

  /**
   * Emits the title and a URL built from the default record type's handler path, joined onto the
   * database link by absolutePath.
   */
  private void writeDefaultRecordType(RestCall restCall, CqUserDb userDb,
      TransformerHandler result) throws SAXException, WvcmException {
    startElement(result, "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/", "cq:defaultRecordType");
    startElement(result, "http://purl.org/dc/terms/", "dc:title");
    characters(result, restCall.clientMessages().getString("ServiceDescriptionXmlWriter.defaultRecordType"));
    endElement(result, "http://purl.org/dc/terms/", "dc:title");
    startElement(result, "http://open-services.net/xmlns/cm/1.0/", "oslc_cm:url");
    if (null != userDb.getDefaultRecordType()) {
      characters(result, absolutePath(restCall, userDb, relativePath(userDb.getDefaultRecordType())));
    }
    endElement(result, "oslc_cm:url");
    endElement(result, "cq:defaultRecordType");
  }
  
  private String relativePath(CqRecordType recordType) throws WvcmException {
    CqRestUriHandler rth = (CqRestUriHandler) RestUriHandlerRegistry.getInstance().getResourceHandler(recordType.proxyType());
    StringBuffer path = new StringBuffer();
    path.append('/');
    path.append(rth.getUri());
    path.append('/');
    path.append(rth.getUniqueResourceIdentifier(recordType));
    return path.toString();
  }
  
  /**
   * Joins the database link from URIUtils and a relative URI. A slash is inserted only when
   * neither side supplies one: link "…/db" and "record" give "…/db/record", while "…/db" and
   * "/U/I" give "…/db/U/I". Slashes are never removed.
   */
  private String absolutePath(RestCall restCall, CqUserDb userDb, String relativeUri) throws WvcmException {
    StringBuffer path = new StringBuffer();
    String uri = URIUtils.getLink(restCall, userDb);
    path.append(uri);
    if (!uri.endsWith("/") && !relativeUri.startsWith("/")) {
      path.append("/");
    }
    path.append(relativeUri);
    return path.toString();
  }
  
  /**
   * Writes fixed size hints of 640px by 540px, a localized title and description, and the record
   * chooser module URL.
   */
  private void writeSelectionDialog(RestCall restCall, TransformerHandler result) throws SAXException {
    AttributesImpl attrs = new AttributesImpl();
    attrs.addAttribute(null, null, "oslc_cm:hintWidth", null, SELECTION_DIALOG_PREFERRED_WIDTH);
    attrs.addAttribute(null, null, "oslc_cm:hintHeight", null, SELECTION_DIALOG_PREFERRED_HEIGHT);
    startElement(result, "http://open-services.net/xmlns/cm/1.0/", "oslc_cm:selectionDialog", attrs);
    startElement(result, "http://purl.org/dc/terms/", "dc:title");
    characters(result, restCall.clientMessages().getString("ServiceDescriptionXmlWriter.selectionDialogTitle"));
    endElement(result, "http://purl.org/dc/terms/", "dc:title");
    startElement(result, "http://purl.org/dc/terms/", "dc:description");
    characters(result, restCall.clientMessages().getString("ServiceDescriptionXmlWriter.selectionDialogDescription"));
    endElement(result, "http://purl.org/dc/terms/", "dc:description");
    startElement(result, "http://open-services.net/xmlns/cm/1.0/", "oslc_cm:url");
    String rcmwebURI = SessionManager.getInstance().getJazzContext(restCall);
    // A null or empty Jazz context both fall through to the server context URL, so the dialog link
    // is always absolute to one of the two.
    if ((rcmwebURI != null) && (rcmwebURI.length() > 0)) {
      characters(result, rcmwebURI + RECORD_CHOOSER_AJAX_MODULE);
    } else {
      characters(result, restCall.getServerContextUrl() + RECORD_CHOOSER_AJAX_MODULE);
    }
    endElement(result, "oslc_cm:url");
    endElement(result, "oslc_cm:selectionDialog");
  }
  
  /**
   * Points clients at the "query-folder" path under the database link.
   */
  private void writeNamedQuery(RestCall restCall, CqUserDb userDb, TransformerHandler result)
      throws SAXException, WvcmException {
    startElement(result, "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/", "cq:namedQuery");
    startElement(result, "http://purl.org/dc/terms/", "dc:title");
    characters(result, restCall.clientMessages().getString("ServiceDescriptionXmlWriter.namedQuery"));
    endElement(result, "dc:title");
    startElement(result, "http://open-services.net/xmlns/cm/1.0/", "oslc_cm:url");
    characters(result, absolutePath(restCall, userDb, "query-folder"));
    endElement(result, "oslc_cm:url");
    endElement(result, "cq:namedQuery");
  }
  
  /**
   * Points clients at the "record-type" path under the database link, using the same join rules as
   * the other entries.
   */
  private void writeSchema(RestCall restCall, CqUserDb userDb, TransformerHandler result)
  throws SAXException, WvcmException {
    startElement(result, "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/", "cq:schema");
    startElement(result, "http://purl.org/dc/terms/", "dc:title");
    characters(result, restCall.clientMessages().getString("ServiceDescriptionXmlWriter.schema"));
    endElement(result, "http://purl.org/dc/terms/", "dc:title");
    startElement(result, "http://open-services.net/xmlns/cm/1.0/", "oslc_cm:url");
    characters(result, absolutePath(restCall, userDb, "record-type"));
    endElement(result, "oslc_cm:url");
    endElement(result, "cq:schema");
  }
  
  private void writeSimpleQuery(RestCall restCall, TransformerHandler result,
      CqUserDb userDb) throws SAXException, WvcmException {
    // The attribute is always present, with the text "true" or "false", so clients never have to
    // handle it being missing.
    AttributesImpl attrs = new AttributesImpl();
    // OSLC search terms are reported as supported when full text search is enabled on the database.
    if (userDb.getIsFullTextSearchEnabled()) {
      attrs.addAttribute(null, null, "cq:supportsOslcSearchTerms", null, "true");
    } else {
      attrs.addAttribute(null, null, "cq:supportsOslcSearchTerms", null, "false");
    }
    startElement(result, "http://open-services.net/xmlns/cm/1.0/", "oslc_cm:simpleQuery", attrs);
    startElement(result, "http://purl.org/dc/terms/", "dc:title");
    characters(result, restCall.clientMessages().getString("ServiceDescriptionXmlWriter.simpleQuery"));
    endElement(result, "http://purl.org/dc/terms/", "dc:title");
    startElement(result, "http://open-services.net/xmlns/cm/1.0/", "oslc_cm:url");
    characters(result, absolutePath(restCall, userDb, "record"));
    endElement(result, "oslc_cm:url");
    endElement(result, "oslc_cm:simpleQuery");
  }
  
  /**
   * Shares the "record" URL with the simple query entry. The two entries differ only in element
   * name and title.
   */
  private void writeFactory(RestCall restCall, CqUserDb userDb,
      TransformerHandler result) throws SAXException, WvcmException {
    startElement(result, "http://open-services.net/xmlns/cm/1.0/", "oslc_cm:factory");
    startElement(result, "http://purl.org/dc/terms/", "dc:title");
    characters(result, restCall.clientMessages().getString("ServiceDescriptionXmlWriter.unattendedFactory"));
    endElement(result, "http://purl.org/dc/terms/", "dc:title");
    startElement(result, "http://open-services.net/xmlns/cm/1.0/", "oslc_cm:url");
    characters(result, absolutePath(restCall, userDb, "record"));
    endElement(result, "oslc_cm:url");
    endElement(result, "oslc_cm:factory");
  }
  
  private void writeCreationDialogs(RestCall restCall, CqUserDb userDb,
      TransformerHandler result) throws SAXException, WvcmException,
      ParserConfigurationException, IOException {
    
    // Write 'oslc_cm:creationDialog' element for each RecordType with a submit form.
    // The creationDialog of the user's default RecordType is marked as default.
    CqRecordType defaultRecordType = userDb.getDefaultRecordType();
    
    // Record types whose submit form is null are skipped, so the number of creationDialog elements
    // can be lower than the size of the record type set, down to zero.
    for (CqRecordType recordType : userDb.getRecordTypeSet()) {
      CqExRecordType exRecordType = (CqExRecordType) recordType;
      CqExForm formInfo = exRecordType.getSubmitForm();
      
      if ( null == formInfo) continue;
      
      AttributesImpl attrs = new AttributesImpl();
      String rt_displayName = CmApiUtils.displayName(recordType);
      
      // Only the record type equal to the database default gets oslc_cm:default="true". If the
      // default is null or has no submit form, no dialog is marked.
      if (recordType.equals(defaultRecordType)) {
              attrs.addAttribute(null, null, "oslc_cm:default", null, "true");
      }
      // The size hints come from the submit form's XML layout, with px added. For example, a width
      // of 500 and a height of 300 become "500px" and "300px".
      Dimensions dims = FormXmlParser.getDimensions(formInfo);
      attrs.addAttribute(null, null, "oslc_cm:hintWidth", null, Integer.toString(dims.getWidth()) + PX); 
      attrs.addAttribute(null, null, "oslc_cm:hintHeight", null, Integer.toString(dims.getHeight()) + PX);
                
      startElement(result, "oslc_cm:creationDialog", attrs);
      // The one-element argument array fills placeholder {0} in both the localized title pattern
      // and the description pattern with the record type's display name.
      Object[] messageArgs = new Object[1];
      messageArgs[0] = rt_displayName;

      startElement(result, "http://purl.org/dc/terms/", "dc:title");
      characters(result, MessageFormat.format(restCall.clientMessages().getString("ServiceDescriptionXmlWriter.creationDialogTitle"), messageArgs));
      endElement(result, "http://purl.org/dc/terms/", "dc:title");
      
      startElement(result, "http://purl.org/dc/terms/", "dc:description");
      characters(result, MessageFormat.format(restCall.clientMessages().getString("ServiceDescriptionXmlWriter.creationDialogDescription"), messageArgs));
      endElement(result, "http://purl.org/dc/terms/", "dc:description");

      startElement(result, "http://open-services.net/xmlns/cm/1.0/", "oslc_cm:label");
      characters(result, rt_displayName);
      endElement(result, "http://open-services.net/xmlns/cm/1.0/", "oslc_cm:label");
      startElement(result, "http://open-services.net/xmlns/cm/1.0/", "oslc_cm:url");
      // Unlike the other links, this one is built on the base request URI, not the database link.
      // It adds the record type path, "/creationDialog" and the query "?prefill=1".
      characters(result, restCall.getBaseRequestURI() + relativePath(recordType) + '/'
          + "creationDialog" + "?prefill=1");
      endElement(result, "oslc_cm:url");
      endElement(result, "oslc_cm:creationDialog");
    }
  }

  private void writeServiceDescriptionHeader(RestCall restCall,
      CqUserDb userDb, TransformerHandler result) throws SAXException,
      WvcmException {
    startElement(result, "http://purl.org/dc/terms/", "dc:title");
    characters(result, restCall.clientMessages().getString("ServiceDescriptionXmlWriter.documentTitle"));
    endElement(result, "dc:title");
    
    startElement(result, "http://purl.org/dc/terms/", "dc:description");
    // The location text is cut after its first colon, so "a:b/c" becomes "b/c". If there is no
    // colon, indexOf returns -1 and the whole string is kept. The result fills {0} in the
    // localized description.
    String stableLocation = userDb.getUserFriendlyLocation().toString();
    Object[] msg_args = new Object[1];
    msg_args[0] = stableLocation.substring(stableLocation.indexOf(":") + 1);
    characters(result, MessageFormat.format(restCall.clientMessages().getString("ServiceDescriptionXmlWriter.documentDescription"), msg_args));
    endElement(result, "dc:description");
    
    // The contributor carries a version and an rdf:resource pointing at the product website. Its
    // children are a localized title, the fixed service identifier and the icon URL.
    Map<String, String> dc_contributor_attrs = new HashMap<String, String>();
    dc_contributor_attrs.put("oslc_cm:version", "1.0");
    dc_contributor_attrs.put("rdf:resource", CLEARQUEST_WEBSITE);
    startElement(result, "dc:contributor", createAttributes(result, dc_contributor_attrs));
    startElement(result, "http://purl.org/dc/terms/", "dc:title");
    characters(result, restCall.clientMessages().getString("ServiceDescriptionXmlWriter.documentContributor"));
    endElement(result, "dc:title");
    startElement(result, "http://purl.org/dc/terms/", "dc:identifier");
    characters(result, CLEARQUEST_SERVICE_ID);
    endElement(result, "http://purl.org/dc/terms/", "dc:identifier");
    startElement(result, "http://open-services.net/xmlns/cm/1.0/", "oslc_cm:icon");
    characters(result, restCall.getServerContextUrl() + ICON_URL_BASE);
    endElement(result, "oslc_cm:icon");
    endElement(result, "http://purl.org/dc/terms/", "dc:contributor");
  }

  @Override
  public String[] getContentTypes() {
    // Returns the shared static array itself, so any change a caller makes to an element affects
    // every later call.
    return MIME_TYPES;
  }

  /**
   * Also returns the shared static array, not a copy.
   */
  public PropertyRequestItem[] getPropertyRequestItems() {
    return INTERNAL_PROPS;
  }
}
