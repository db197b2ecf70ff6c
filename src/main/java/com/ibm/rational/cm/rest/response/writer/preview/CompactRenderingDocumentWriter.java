/*
 * Writes one ClearQuest record as a Jazz compact rendering XML document. sendResponse streams SAX
 * events into the handler returned by the inherited prepareResponse. It writes a root element
 * whose rdf:about is the record's URI, then a dc:title, a jp:icon and a jp:largePreview that
 * points at the record URI plus "/largePreview". The title comes from getTitle, which runs a
 * one-record query for the unique key and, when the record type defines one, its title field.
 * Every list, query-result, row and field response form of the writer interface throws
 * NOT_IMPLEMENTED. The supports methods accept only cq-record requests that carry an id.
 */
package com.ibm.rational.cm.rest.response.writer.preview;

import com.ibm.rational.cm.rest.cache.CacheManager;
import com.ibm.rational.cm.rest.cache.RecordTypeInfo;
import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.controller.RestUriHandler;
import com.ibm.rational.cm.rest.properties.CMConfiguration;
import com.ibm.rational.cm.rest.response.RestException;
import com.ibm.rational.cm.rest.response.SecurityContextException;
import com.ibm.rational.cm.rest.response.writer.AbstractXmlWriter;
import com.ibm.rational.cm.rest.response.writer.resource.IResourceWriter;
import com.ibm.rational.cm.rest.uri.URIUtils;
import com.ibm.rational.cm.rest.utils.CmApiUtils;
import com.ibm.rational.cm.rest.utils.QueryRow;
import com.ibm.rational.cm.rest.utils.QueryUtils;
import com.ibm.rational.wvcm.stp.StpException;
import com.ibm.rational.wvcm.stp.StpLocation;
import com.ibm.rational.wvcm.stp.cq.CqFieldDefinition;
import com.ibm.rational.wvcm.stp.cq.CqHitSet;
import com.ibm.rational.wvcm.stp.cq.CqProvider;
import com.ibm.rational.wvcm.stp.cq.CqQuery;
import com.ibm.rational.wvcm.stp.cq.CqRecord;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;
import com.ibm.rational.wvcm.stp.cq.CqResource;
import com.ibm.rational.wvcm.stp.cq.CqResultSet;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.wvcm.PropertyNameList;
import javax.wvcm.PropertyRequestItem;
import javax.wvcm.Resource;
import javax.wvcm.ResourceList;
import javax.wvcm.WvcmException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes the preview as CompactRendering document.
 * 
 */
public class CompactRenderingDocumentWriter extends AbstractXmlWriter implements IResourceWriter
   {
   /**
    * Content types this writer answers for, returned by getContentTypes; sendResponse passes the
    * same type to prepareResponse.
    */
   public static final String[] MIME_TYPES =
                                  { JazzPresentationConstants.JAZZ_COMPACT_RENDERING_CONTENT_TYPE };
   /**
    * Preferred size in pixels offered for the large preview, written as the jp:preferred_width and
    * jp:preferred_height attributes of jp:largePreview.
    */
   public static final int LARGE_PREVIEW_PREFERRED_WIDTH = 600;
   public static final int LARGE_PREVIEW_PREFERRED_HEIGHT = 350;

   /**
    * Options for the title query in getTitle: no value conversion, no property request, no row
    * limit, multi-line text limited to 80, and row counting on. getTitle needs the row count
    * because it tests getRowCount() for zero to detect a missing or hidden record.
    */
   protected static final CqQuery.ListOptions QUERY_OPTIONS = new CqQuery.ListOptions()
      {

      @Override
      public CqQuery.DisplayField[] getValueConversionData()
         {
         return NO_CONVERSION;
         }

      @Override
      public PropertyRequestItem.PropertyRequest getQueryPropertyRequest()
         {
         return null;
         }

      @Override
      public Long getRowNumberLimit()
         {
         return null;
         }

      @Override
      public Long getMaxMultiLineTextLength()
         {
         return 80L;
         }

      @Override
      public Boolean getEnableRowCount()
         {
         return true;
         }
      };

   public CompactRenderingDocumentWriter()
      {
      super();
      }

   @Override
   public String[] getContentTypes()
      {
      return MIME_TYPES;
      }

   /**
    * Display fields are not built by this writer; only the single-record sendResponse path is
    * supported.
    */
   @Override
   public CqQuery.DisplayField[] buildDisplayFields(RestCall restCall, CqProvider provider,
            StpLocation typeUserFriendlyLocation, String[] properties) throws WvcmException, RestException
      {
      throw RestException.NOT_IMPLEMENTED;
      }

   /**
    * Merges the caller's items with internalProperties(), which is null in this class and can be
    * supplied by a subclass.
    */
   @Override
   public PropertyRequestItem.PropertyRequest buildPropertyRequest(PropertyRequestItem[] properties)
      {
      return CmApiUtils.mergeRequests(properties, internalProperties());
      }

   @Override
   public void sendResponse(RestCall restCall, CqResource resource, PropertyRequestItem[] propertyRequestItems)
            throws IOException, WvcmException, RestException
      {
      // Delegates to the four-argument form with a null display property.
      sendResponse(restCall, resource, propertyRequestItems, null);
      }

   @Override
   public void sendResponse(RestCall restCall, CqResource resource, PropertyRequestItem[] propertyRequestItems,
            PropertyNameList.PropertyName<?> displayProperty) throws IOException, WvcmException, RestException
      {
      // Only records have a compact rendering; any other resource is refused here, before any
      // output is prepared.
      if (!(resource instanceof CqRecord))
         {
         throw RestException.NOT_IMPLEMENTED;
         }
      // The record URI serves twice: as the rdf:about of the root element and as the base of the
      // large preview link.
      final String resourceUri = URIUtils.getLink(restCall, resource);

      if (!(resource instanceof CqRecord))
         {
         throw new RestException(HttpServletResponse.SC_BAD_REQUEST);
         }
      final CqRecord record = (CqRecord) resource;

      try
         {
         // All later SAX events go to this handler, and endDocument is sent on it after the root
         // element is closed.
         TransformerHandler restWriter = prepareResponse(restCall,
                  JazzPresentationConstants.JAZZ_COMPACT_RENDERING_CONTENT_TYPE);
         // The jp, dc and rdf prefixes are declared before the root element starts so the
         // qualified names below resolve; they are released in reverse order near the end.
         restWriter.startPrefixMapping(JazzPresentationConstants.PREFIX, JazzPresentationConstants.NAMESPACE);
         restWriter.startPrefixMapping("dc", "http://purl.org/dc/terms/");
         restWriter.startPrefixMapping("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");

         AttributesImpl attrs = new AttributesImpl();
         attrs.addAttribute("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "", "rdf:about", "", resourceUri);
         startElement(restWriter, JazzPresentationConstants.COMPACT_RENDERING_ELEMENT, attrs);

         {
         // dc:title 
         startElement(restWriter, "dc:title", new AttributesImpl());
         // The text comes from a fresh query in getTitle, not from the resource object, so it
         // reflects the record's stored key and title field.
         characters(restWriter, getTitle(restCall, record));
         endElement(restWriter, "dc:title");

         }

         {
         // jp:icon
         AttributesImpl iconAttrs = new AttributesImpl();
         // The icon URL is the Jazz context for this call followed by the record image path from
         // HtmlPreviewWriter, so both renderings use the same image.
         iconAttrs.addAttribute("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "", "rdf:resource", "",
                  CMConfiguration.getInstance().getJazzContext(restCall) + HtmlPreviewWriter.RECORD_IMAGE);
         startElement(restWriter, JazzPresentationConstants.ICON_ELEMENT, iconAttrs);
         endElement(restWriter, JazzPresentationConstants.ICON_ELEMENT);
         }

         // large preview
         {
         AttributesImpl iconAttrs = new AttributesImpl();
         // Width and height are written as decimal strings, "600" and "350".
         iconAttrs.addAttribute("", "", JazzPresentationConstants.PREFERRED_WIDTH, "",
                  Integer.toString(LARGE_PREVIEW_PREFERRED_WIDTH));
         iconAttrs.addAttribute("", "", JazzPresentationConstants.PREFERRED_HEIGHT, "",
                  Integer.toString(LARGE_PREVIEW_PREFERRED_HEIGHT));
         // The large preview is addressed as a sub-resource of the record: for a record URI U the
         // link is U/largePreview.
         iconAttrs.addAttribute("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "", "rdf:resource", "", resourceUri
                  + "/" + "largePreview");
         startElement(restWriter, JazzPresentationConstants.LARGE_PREVIEW_ELEMENT, iconAttrs);
         endElement(restWriter, JazzPresentationConstants.LARGE_PREVIEW_ELEMENT);
         }

         restWriter.endPrefixMapping("rdf");
         restWriter.endPrefixMapping("dc");
         restWriter.endPrefixMapping(JazzPresentationConstants.PREFIX);

         endElement(restWriter, JazzPresentationConstants.COMPACT_RENDERING_ELEMENT);
         restWriter.endDocument();
         // Status 200 is set only after the whole document is written; a SAX or transformer error
         // skips it and goes to fail with the call and the exception.
         restCall.getServletResponse().setStatus(HttpServletResponse.SC_OK);
         }
      catch (SAXException e)
         {
         fail(restCall, e);
         }
      catch (TransformerConfigurationException e)
         {
         fail(restCall, e);
         }
      }

   /**
    * Builds the title from the record's unique key and, when the record type defines one, its title field.
    */
   private String getTitle(RestCall restCall, final CqRecord record) throws StpException, WvcmException,
            RestException, SecurityContextException
      {

      CqProvider provider = restCall.getProvider();
      // The unique key is always the first display field, so data[0] below is the key.
      final CqQuery.DisplayField uniqueKeyField = provider.buildDisplayField(CqQuery.UNIQUE_KEY_FIELD_PATH);
      final CqRecordType type = CmApiUtils.recordType(record);
      // Record type details, including the title field, come from the cache kept for the call's
      // user database.
      RecordTypeInfo recordTypeInfo = CacheManager.getInstance(restCall.getUserDb()).getRecordTypeInfo(type);
      // A null title path means the type has no title field, so the query asks for the key alone.
      final CqFieldDefinition[] titleFieldPath = recordTypeInfo.getTitleField(restCall);

      final CqQuery.DisplayField[] displayFields;
      if (titleFieldPath == null)
         {
         displayFields = new CqQuery.DisplayField[]
            { uniqueKeyField };
         }
      else
         {
         CqQuery.DisplayField titleField = provider.buildDisplayField(titleFieldPath);
         displayFields = new CqQuery.DisplayField[]
            { uniqueKeyField, titleField };
         }

      // Filtering on the record's dbid limits the query to this record, and only the first
      // returned row is read.
      final CqQuery.FilterLeaf dbidFilter = CmApiUtils.getDbidFilter(restCall, type, record);
      // Rows from 1 to Long.MAX_VALUE are requested with QUERY_OPTIONS, whose row counting gives
      // getRowCount a value to test.
      final CqResultSet records = type.doQuery(displayFields, dbidFilter, 1L, Long.MAX_VALUE, QUERY_OPTIONS);
      // An empty result has two causes. If QueryUtils.exists still finds the record, this query
      // could not see it, and a SecurityContextException is thrown. Otherwise the record is gone
      // and the answer is 404.
      if (records.getRowCount() == 0)
         {
         if (QueryUtils.exists(restCall, type, record))
            {
            throw new SecurityContextException(restCall);
            }
         else
            {
            throw new RestException(HttpServletResponse.SC_NOT_FOUND);
            }
         }
      else
         {
         StringBuffer buffer = new StringBuffer();
         // Only the first row is used, and its strings follow the display field order.
         String[] data = records.iterator().next().getStrings();
         buffer.append(data[0]);
         // A second string exists only when a title field was queried. For example, key
         // "ABC00000042" and title "Crash on save" give "ABC00000042: Crash on save"; without a
         // title field only the key is returned.
         if (data.length > 1)
            {
            buffer.append(": ");
            buffer.append(data[1]);
            }
         return buffer.toString();
         }
      }

   /**
    * This writer writes no list, query-result, row or field responses; this method and each such
    * form below throw NOT_IMPLEMENTED.
    */
   @Override
   public void sendResponse(RestCall restCall, String title, ResourceList<? extends Resource> listItems,
            PropertyNameList.PropertyName<?>[] properties) throws IOException, WvcmException, RestException
      {
      throw RestException.NOT_IMPLEMENTED;
      }

   @Override
   public void sendResponse(RestCall restCall, String title, ResourceList<? extends Resource> listItems,
            PropertyRequestItem[] properties, PropertyNameList.PropertyName<?> propertyName) throws IOException,
            WvcmException, RestException
      {
      throw RestException.NOT_IMPLEMENTED;
      }

   @Override
   public void sendResponse(RestCall restCall, String title, CqHitSet hitSet, String nextPageUri,
            String previousPageUri) throws IOException, WvcmException, RestException
      {
      throw RestException.NOT_IMPLEMENTED;
      }

   @Override
   public void sendResponse(RestCall restCall, String title, CqResultSet resultSet, CqQuery queryObj)
            throws IOException, WvcmException, RestException
      {
      throw RestException.NOT_IMPLEMENTED;
      }

   /**
    * This class adds no extra properties to requests; a subclass can return names for
    * buildPropertyRequest to merge in.
    */
   protected PropertyNameList.PropertyName<?>[] internalProperties()
      {
      return null;
      }

   @Override
   public void sendResponse(RestCall call, String title, CqResultSet resultSet) throws IOException, WvcmException,
            RestException
      {
      throw RestException.NOT_IMPLEMENTED;
      }

   @Override
   public void sendResponse(RestCall call, String title, CqResultSet resultSet, CqQuery queryObj, String nextURI,
            String previousURI) throws IOException, WvcmException, RestException
      {
      throw RestException.NOT_IMPLEMENTED;
      }

   /**
    * Accepts only the single-record resource type with a non-null id; a cq-record request without
    * an id, or any other type, is refused.
    */
   @Override
   public boolean supports(String resourceType, String resourceId)
      {
      if ("cq-record".equals(resourceType) && resourceId != null)
         return true;
      else
         return false;
      }

   /**
    * The content type is not examined; the answer depends only on the handler's resource type and
    * the resource id resolved for that handler.
    */
   @Override
   public boolean supports(RestCall restCall, String contentType)
      {
      RestUriHandler requestHandler = restCall.getRequestHandler();
      String resourceId = restCall.getResourceIdForHandler(requestHandler);
      return supports(requestHandler.getResourceType(), resourceId);
      }

   @Override
   public void sendResponse(RestCall call, String title, long totalResults, Map<String, QueryRow> entries,
            String nextURI, String previousURI) throws IOException, RestException, WvcmException
      {
      throw RestException.NOT_IMPLEMENTED;
      }

   @Override
   public boolean populateProxy()
      {
      return false;
      }

   @Override
   public void sendResponse(RestCall call, QueryRow item) throws IOException, RestException, WvcmException
      {
      throw RestException.NOT_IMPLEMENTED;
      }

   @Override
   public void sendFieldResponse(RestCall restCall, String fieldName, String uri, int totalResults,
            Map<String, QueryRow> results, String nextResultsURI, String previousResultsURI) throws IOException,
            RestException, WvcmException
      {
      throw RestException.NOT_IMPLEMENTED;
      }
   }
