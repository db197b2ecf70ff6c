/*
 * Base for XML content handlers that stream SAX events through an identity transformer straight to
 * the servlet output. A subclass calls prepareResponse first, which sets the content type and
 * UTF-8 encoding and binds a new handler to the response stream. It then writes the document
 * through the startElement, characters and endElement helpers. Every startElement overload ends in
 * one private method that passes an empty local name. fail logs an exception and answers with
 * status 500.
 */
package com.ibm.rational.cm.rest.response.writer;

import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.handlers.IContentHandler;
import com.ibm.rational.cm.rest.response.RestException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public abstract class AbstractXmlWriter implements IContentHandler {

  public static final String[] MIME_TYPES = {"application/xml", "text/xml", "application/atom+xml" };

  /**
   * Created once and shared by all subclasses; each response gets its own handler from it.
   */
  private static final SAXTransformerFactory TRANSFORMER_FACTORY =
      (SAXTransformerFactory) SAXTransformerFactory.newInstance();
  /**
   * One empty attribute set shared across all subclasses, so nothing may be added to it.
   */
  protected static final AttributesImpl NO_ATTRIBUTES = new AttributesImpl();

  protected Log log = LogFactory.getLog(AbstractXmlWriter.class);


  /**
   * Content type and encoding are set before the output stream is obtained, and the serializer's
   * encoding and indentation are set before the stream result is bound and any event is written.
   */
  protected TransformerHandler prepareResponse(RestCall restCall, String contentType)
      throws IOException, TransformerConfigurationException {
    restCall.getServletResponse().setContentType(contentType);
    restCall.getServletResponse().setCharacterEncoding("UTF-8");

    final StreamResult streamResult =
        new StreamResult(restCall.getServletResponse().getOutputStream());
    TransformerHandler hd = getTransformerHandler(restCall);
    Transformer serializer = hd.getTransformer();
    serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    serializer.setOutputProperty(OutputKeys.INDENT, "yes");
    hd.setResult(streamResult);

    return hd;
  }

  /**
   * Overridable hook; the default ignores the call and returns a plain identity handler.
   */
  protected TransformerHandler getTransformerHandler(RestCall restCall)
      throws TransformerConfigurationException {
    return TRANSFORMER_FACTORY.newTransformerHandler();
  }

  protected void startElement(TransformerHandler hd, String localName, Attributes atts)
      throws SAXException {
    startElement(hd, "", localName, atts);
  }

  protected void startElement(TransformerHandler hd, String namespace, String qName) throws SAXException {
    startElement(hd, namespace, qName, NO_ATTRIBUTES);
  }

  protected void startElement(TransformerHandler hd, String namespace, String qName,
      Attributes atts) throws SAXException {
    startElement(hd, namespace, "", qName, atts);
  }

  /**
   * The local name is always empty here, so elements are written by their qualified name only.
   */
  private void startElement(TransformerHandler hd, String namespace, String localName, String qName,
      Attributes atts) throws SAXException {
    hd.startElement(namespace, localName, qName, atts);
  }


  protected void endElement(TransformerHandler hd, String namespace, String qName)
      throws SAXException {
    hd.endElement(namespace, "", qName);
  }

  protected void endElement(TransformerHandler hd, String qName) throws SAXException {
    endElement(hd, "", qName);
  }


  /**
   * For example, prefix("dc", "title") gives "dc:title", while a null or empty prefix returns the
   * name unchanged.
   */
  protected String prefix(String nsPrefix, String elementName) {
    if ((nsPrefix == null) || nsPrefix.equals("")) {
      return elementName;
    }

    StringBuffer b = new StringBuffer();
    b.append(nsPrefix);
    b.append(':');
    b.append(elementName);

    return b.toString();
  }

  @Override
  public String[] getContentTypes() {
    return MIME_TYPES;
  }

  @Override
  public boolean supports(RestCall restCall, String contentType) throws RestException {
    return true;
  }

  /**
   * sendError needs an uncommitted response; once output has been flushed, the servlet API throws
   * IllegalStateException instead.
   */
  protected void fail(RestCall restCall, Exception e) throws IOException {
    log.error(e.getMessage(), e);
    restCall.getServletResponse().sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getLocalizedMessage());
  }

  /**
   * Null text is skipped without error, so optional values need no check by the caller.
   */
  protected void characters(TransformerHandler hd, String s) throws SAXException {
    if (s != null) {
      hd.characters(s.toCharArray(), 0, s.length());
    }
  }


  protected Attributes createSingleAttribute(TransformerHandler hd, String name, String value) {
    Map<String, String> map = new HashMap<String, String>();
    map.put(name, value);
    return createAttributes(hd, map);
  }

  /**
   * Each attribute gets only a qualified name and value, with empty namespace, local name and
   * type; HashMap iteration leaves their order unspecified.
   */
  protected Attributes createAttributes(TransformerHandler hd, Map<String, String> attributeMap) {
    AttributesImpl attrs = new AttributesImpl();
    for (String name : attributeMap.keySet()) {
      attrs.addAttribute("", "", name, "", attributeMap.get(name));
    }
    return attrs;
  }

}
