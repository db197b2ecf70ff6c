package com.ibm.rational.cm.rest.request;

import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.response.RestException;
import com.ibm.rational.cm.rest.transform.RecordTransformer;
import com.ibm.rational.cm.rest.utils.CmApiUtils;
import com.ibm.rational.wvcm.stp.cq.CqRecord;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;
import javax.wvcm.WvcmException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Handles requests whose body is CQ XML or OSLC CM XML. OSLC documents are transformed to CQ XML
 * first.
 */
public class XmlRecordActionHandler extends AbstractRecordActionHandler {

  public static final String[] CONTENT_TYPES = { "application/xml" };
  
  protected Document fDocument = null;
  
  public CqRecordType getRecordType(RestCall restCall) throws Exception {
    if (fDocument == null)
      fDocument = buildDocument(restCall);
    
    NodeList recordTypeList = fDocument.getElementsByTagNameNS("http://purl.org/dc/terms/", "type");
    // A dc:type element is used only if exactly one exists. Otherwise fType is left as it is.
    if (recordTypeList.getLength() == 1)
      determineRecordType(restCall, recordTypeList.item(0));
    return fType;
  }
  
  public CqRecord createRecord(RestCall restCall) throws Exception {

    if (fDocument == null)
      fDocument = buildDocument(restCall);
    
    // is document OSLC Change Management?
    if (isOslcRecord(fDocument)) { // yes
      if (!RecordTransformer.canTransform(restCall)) { // try to transform
        throw new RestException(HttpServletResponse.SC_BAD_REQUEST,
          restCall.clientMessages().getString("record.transformer.noTransform.error"));
      }
      // On success we have a CQ xml document
      fDocument = RecordTransformer.transformToCq(restCall, fDocument);
    }

    // Create record of the incoming type
    NodeList recordTypeList = fDocument.getElementsByTagNameNS("http://purl.org/dc/terms/", "type");
    // Without exactly one dc:type element, the root element name is taken as the record type name.
    if (recordTypeList.getLength() == 1)
      determineRecordType(restCall, recordTypeList.item(0));
    else {
      // no record type element - determine using the root element
      String nodeName = fDocument.getDocumentElement().getNodeName();
      determineRecordTypeByName(restCall, nodeName);
    }
    if (fType != null) {
      determineFieldValueMap(fDocument);
      return CmApiUtils.createRecord(restCall, fType, fFieldValues);
    }
    else {
      // Unknown record type.
      restCall.sendError(HttpServletResponse.SC_BAD_REQUEST, restCall.clientMessages().getString("RecordActionHandler.badRecordType"));
      return null;
    }
  }

  /*
   * the record type URI is the rdf:resource attribute of <dc:type>
   */
  private void determineRecordType(RestCall restCall, Node recordTypeNode) 
    throws WvcmException, RestException 
  {
    // Without rdf:resource on dc:type the record type stays unknown.
    Node resource = recordTypeNode.getAttributes().getNamedItemNS("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource");
    if (resource != null)
      determineRecordType(restCall, resource.getNodeValue());
  }

  protected void determineFieldValues(RestCall restCall) throws Exception {
    // An empty body is not parsed. An unknown length (-1) is treated the same way.
    if (restCall.getServletRequest().getContentLength() > 0) {
      if (fDocument == null)
        fDocument = buildDocument(restCall);
      determineFieldValueMap(fDocument);
    }
  }

  
  /**
   * Reads only element children of the root that are in the ClearQuest namespace. Elements in
   * other namespaces, or with no namespace, are ignored.
   */
  private void determineFieldValueMap(Document document) throws RestException {
    // The root element, even with comments or processing instructions beside it.
    Node recordNode = document.getDocumentElement();
    if (recordNode != null) {
      NodeList nodes = recordNode.getChildNodes();
      for (int i = 0; i < nodes.getLength(); i++) {
        Node item = nodes.item(i);
        if (item.getNodeType() == Node.ELEMENT_NODE) {
          if (item.getNamespaceURI() == null)
            // do not accept fields without a namespace
            continue;
          else {
            if (item.getNamespaceURI().equals("http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/")) {
              // Multiple values are sent as value elements and joined with new line
              // characters. Without value elements, the field's rdf:resource attribute
              // or its text content is the value.
              Element field = (Element)item;
              NodeList values = field.getElementsByTagName("value");
              if (values != null && values.getLength() != 0) {
                StringBuffer buff = new StringBuffer();
                for (int j = 0; j < values.getLength(); j++) {
                  Element valueElement = (Element)values.item(j);
                  // getAttribute returns "" when the attribute is missing, so the text content is
                  // used then.
                  String value = valueElement.getAttribute("rdf:resource");
                  if (value == null || "".equals(value))
                    value = valueElement.getTextContent();
                  buff.append(value);
                  buff.append('\n');
                }
                // Fields are keyed by the local name, with or without value children.
                fFieldValues.put(item.getLocalName(), buff.toString());
              }
              else {
                // Try the value attribute
                String value = field.getAttribute("rdf:resource");
                if (value == null || "".equals(value))
                  value = field.getTextContent();
                fFieldValues.put(item.getLocalName(), value);
              }
              continue;
            }
          }
        }
      }
    }
  }

  private Document buildDocument(RestCall restCall) 
    throws SAXException, IOException, ParserConfigurationException 
  {
    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
    // Namespace awareness is required for the getElementsByTagNameNS and getNamespaceURI lookups.
    docFactory.setNamespaceAware(true);
    // reject DOCTYPE declarations to prevent external entity expansion
    docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    docFactory.setXIncludeAware(false);
    docFactory.setExpandEntityReferences(false);

    DocumentBuilder builder = docFactory.newDocumentBuilder();
    return builder.parse(restCall.getServletRequest().getInputStream());
  }
  
  
  @Override
  public String[] getContentTypes() {
    return CONTENT_TYPES;
  }

  @Override
  public boolean supports(RestCall c, String type) {
    return true;
  }

  private boolean isOslcRecord(Document record) {
    return ("http://open-services.net/xmlns/cm/1.0/"
      .equals(record.getDocumentElement().getNamespaceURI()));
  }
}
