package com.ibm.rational.cm.rest.transform;

import com.ibm.rational.cm.rest.cache.GlobalCacheManager;
import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.properties.CMConfiguration;
import com.ibm.rational.cm.rest.uri.URIUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.wvcm.WvcmException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class implements various methods to help transform one record type
 * to another using XSL stylesheets.
 */
public class RecordTransformer
{
    // ---------- Constants ----------
   
   static private TransformerFactory X_FACTORY = null;
   /**
    * Read once at class load; a later change to the configured directory is not seen.
    */
   static private String BASE_XSL_DIR =  CMConfiguration.getInstance().getOslcXslDir();
   public static final String TRANSFORMER_FILENAME = "transformer.xsl";
   public final static String TARGET_RECORD_TYPE_NAME_PARM = "targetRecordTypeName";


    static
    {
       // One factory shared by every call; compiled transformers are cached per stylesheet path.
       X_FACTORY = TransformerFactory.newInstance();
    }

    private static Log log = LogFactory.getLog(RecordTransformer.class);
   
   //this is only for transforming the xml into a document
   private static DocumentBuilderFactory DOC_FACTORY = null;
   static {
	   DOC_FACTORY = DocumentBuilderFactory.newInstance();
	   // Namespace awareness is required so lookups such as getElementsByTagNameNS on the dc
	   // namespace match.
	   DOC_FACTORY.setNamespaceAware(true);
   }


    /**
     * Default private constructor to keep this utility
     * class non-instantiable.
     */
    private RecordTransformer()
    {
    }

    /**
     * Convenience method to get a Transformer from the shared
     * TransformerFactory given the source of an XSL stylesheet.
     * @param xslSrc
     * @return
     */
    private static Transformer newTransformer(Source xslSrc) throws TransformerConfigurationException
    {
       return X_FACTORY.newTransformer(xslSrc);
    }

    /**
     * Transforms an incoming record from OSLC style xml format to native xml.
     * @param call the current rest call
     * @param recordXml the source document representing the OSLC resource xml
     * @return an equivalent representation of the source xml in the Native xml format.
     * @throws WvcmException for CQ/WVCM problems
     * @throws TransformerException when XSL transform fails or cannot be applied
     * @throws ParserConfigurationException
     * @throws IOException
     * @throws SAXException
     */
    public static Document transformToCq(RestCall call, Document recordXml) throws WvcmException, TransformerException, SAXException, IOException, ParserConfigurationException
    {
       String targetRecordName = TransformUtils.getTargetRecordType(call, recordXml);
       // Without a usable type name the input document comes back unchanged rather than failing.
       if(targetRecordName != null && !"".equals(targetRecordName))
       {
          return doTransform(call, targetRecordName, recordXml);
       }
       else
         log.warn("There is not a valid target record type name.  Cannot perform a transform.");
       return recordXml;
    }

    /**
     * Transforms an incoming record from native cq style xml format to OSLC xml.
     * @param xml the source document representing the native CQ resource xml
     * @return an equivalent representation of the source xml in the OSLC xml format.
     * @throws TransformerException when XSL transform fails or cannot be applied
     * @throws ParserConfigurationException
     * @throws IOException
     * @throws SAXException
     * @throws WvcmException
     */
    public static Document transformToOSLC(RestCall call, String xml) throws WvcmException, TransformerException, SAXException, IOException, ParserConfigurationException
    {
      Document recordXml = DOC_FACTORY.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
      return doTransform(call, "", recordXml);
    }


    /**
     * Gets the path to an XSL stylesheet based on the call's repository and user database.
     *
     * This method first checks for the existence of the transformer in the schema's repository location
     * e.g. {BASE_XSL_DIR}/{repoName}/{dbName}/transformer.xsl
     *
     * If it does not exist it will then check to see if an xsl sheet defined globally exists:
     * e.g. {BASE_XSL_DIR}/transformer.xsl
     *
     * @param call
     * @return the path of the stylesheet, or null if none exists
     */
    private static String getXslFile(RestCall call)
    {

      String userDb = URIUtils.getUserDatabaseName(call);
      String repo = URIUtils.getRepoName(call);
      // The per-repository, per-database stylesheet takes precedence over the global one under
      // BASE_XSL_DIR.
      String file = BASE_XSL_DIR + File.separator + repo + File.separator + userDb + File.separator + TRANSFORMER_FILENAME;
      if (new File(file).exists())
      {
         return file;
      }
      log.debug("Could not find a transformer in: " + file);
      file = BASE_XSL_DIR + File.separator + TRANSFORMER_FILENAME;
      if(new File(file).exists())
         return file;
      log.debug("Could not find a global xsl file in: " + file);
      return null;
   }

    /**
     * Returns whether or not an XSL transformer is available for the given call.
     * @param call the current rest call
     * @return true if it has an XSL file registered, false otherwise.
     */
    public static boolean canTransform(RestCall call)
    {
      if(getXslFile(call) != null){
         return true;
      }
         return false;
    }

    /**
     * Transforms a DOM document based on the given record name to its corresponding type.
     * @param call
     * @param targetRecordName
     * @param doc
     * @return
     * @throws WvcmException
     * @throws TransformerException
     * @throws SAXException
     * @throws IOException
     * @throws ParserConfigurationException
     */
    private static Document doTransform(RestCall call, String targetRecordName, Document doc) throws WvcmException, TransformerException, SAXException, IOException, ParserConfigurationException
    {
       String fileName = getXslFile(call);
      if(fileName != null)
      {
        Transformer xFormer = null;
          // The cached Transformer is shared across calls and is not thread-safe, so the parameter
          // set and the transform below hold its lock.
          xFormer = GlobalCacheManager.getInstance().getTransformer(fileName); 
          if(xFormer == null)
          {
            InputStream styleStream = new FileInputStream(fileName);
            // The constructor either returns a stream or throws, so this test is always true.
            if (styleStream != null)
            {
               try
               {
                  xFormer = newTransformer(new StreamSource(styleStream));
               }
               finally
               {
                  styleStream.close();
               }
               // Cached only after a successful compile; a compile error propagates and nothing is
               // stored.
               GlobalCacheManager.getInstance().cacheTransformer(fileName, xFormer);
            }
          }
         if(xFormer != null)
         {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            synchronized (xFormer)
            {
               xFormer.setParameter(TARGET_RECORD_TYPE_NAME_PARM, targetRecordName);
               xFormer.transform(new DOMSource(doc), new StreamResult(out)); //returns the transformed document
            }
               // The output is serialized and then parsed again to get a namespace-aware DOM, with
               // the bytes decoded in the output encoding the stylesheet wrote them in.
               return    DOC_FACTORY.newDocumentBuilder().parse(new InputSource(new StringReader(new String(out.toByteArray(), xFormer.getOutputProperty(OutputKeys.ENCODING)))));
         }
        else
            log.error("Could not find an xsl sheet anywhere!.  The document cannot be transformed.");
      }

      // Reached when no stylesheet file exists, so the caller gets back its own document.
      return doc;
    }

}
