package com.ibm.rational.cm.rest.transform;

import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.response.RestException;
import com.ibm.rational.cm.rest.response.writer.resource.XmlResourceWriter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xalan.transformer.TransformerIdentityImpl;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 *
 * This class extends the XmlResourceWriter in order
 * to transform the baseline format with the OSLC CM
 * Change Request XML content-type.
 */
public class OslcChangeRequestXmlWriter extends XmlResourceWriter
{

    /**
     * The single media type this writer answers to.
     */
    public static final String[] CONTENT_TYPES =
    {
        "application/x-oslc-cm-change-request+xml"
    };

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public String[] getContentTypes() {
        return CONTENT_TYPES;
    }


    /**
    *
    * {@inheritDoc}
    */
    @Override
    protected TransformerHandler getTransformerHandler(RestCall call) throws TransformerConfigurationException
    {
    	return new BufferingTransformerHandler(call);
    }

    /**
    *
    * {@inheritDoc}
    */
    @Override
    public boolean supports(RestCall call, String mimeType) throws RestException
    {
        // Never returns false: when no stylesheet exists the call fails with HTTP 400 instead of
        // letting another writer be chosen.
        if (RecordTransformer.canTransform(call))
        {
        	return true;
        }
        else
        {
        	throw new RestException(HttpServletResponse.SC_BAD_REQUEST, call.clientMessages().getString("record.transformer.noTransform.error"));
        }
    }

    /**
     * An IdentityTransformHandler which delegates to a StreamResult and then finally streams
     * to a the actual resulted passed in.
     *
     * This allows us to post-process our streamed xml at the end.
     *
     *
     */
    class BufferingTransformerHandler extends TransformerIdentityImpl
    {

    	/**
    	 * Holds the caller's real target; the base identity handler writes only into the in-memory
    	 * buffer.
    	 */
    	private Result m_actualResult = null;
    	/**
    	 * Each handler gets its own buffer, so one handler serves one document.
    	 */
    	private StreamResult m_delegatingResult = new StreamResult(new ByteArrayOutputStream());
    	private RestCall m_restCall = null;

    	private Log log = LogFactory.getLog(BufferingTransformerHandler.class);

        /**
         *
         * @param call
         */
        public BufferingTransformerHandler(RestCall call)
		{
			super();
			m_restCall = call;
		}

		/**
         *
         * @param useFilters
         */
        public BufferingTransformerHandler(boolean useFilters)
        {
            // This constructor leaves the call null, and transformToOSLC will receive a null call.
            super(useFilters);
        }

        /**
         * After the document is finished we need to transform the output
         * to it's real format.
         */
        @Override
        public void endDocument() throws SAXException
        {
            // write the XML content using the base content type
            super.endDocument();
            // Decoded with the output encoding the buffer was written in.
            String content = new String(((ByteArrayOutputStream)m_delegatingResult.getOutputStream()).toByteArray(), Charset.forName(getOutputProperty(OutputKeys.ENCODING)));
            try
            {
            	// The empty target record name passed on by transformToOSLC means no specific
            	// target type is requested.
            	Document doc = RecordTransformer.transformToOSLC(m_restCall, content);
            	TransformerFactory factory = TransformerFactory.newInstance();
            	// The cast assumes the real result is a StreamResult; any other Result type, like
            	// any transform failure, is logged and thrown on to the writer's caller.
            	factory.newTransformer().transform(new DOMSource(doc), m_actualResult);
            	((StreamResult)m_actualResult).getOutputStream().flush();
            }
            catch (Exception e)
            {
				log.error(e);
				throw new SAXException(e);
			}

        }

        /**
         * Swaps the caller's result for the buffer, so endDocument can transform the buffered
         * content before writing the real output.
         */
        @Override
        public void setResult(Result result) throws IllegalArgumentException
       {

        	m_actualResult = result;
	        super.setResult(m_delegatingResult);
       }


    }


}
