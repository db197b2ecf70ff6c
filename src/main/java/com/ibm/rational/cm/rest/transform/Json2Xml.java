/*
 * Builds an XML DOM record from a JSON record by sending SAX-style element events to one shared
 * DocumentBuilder. transform reads resource.recordType.name for the root element name and walks
 * resource.fields, and each field becomes a child element. startRecord must open the root before
 * processFields adds children, and endRecord closes it before endDocument. The finished document
 * is printed to standard output and then returned.
 */
package com.ibm.rational.cm.rest.transform;

import com.ibm.rational.cm.rest.json.JSONArray;
import com.ibm.rational.cm.rest.json.JSONObject;
import com.ibm.rational.cm.rest.response.writer.xsd.DocumentBuilder;

import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class Json2Xml
{
   /**
    * Every helper writes to this one builder, so element starts and ends must pair up in call
    * order.
    */
   private DocumentBuilder m_docBuilder = new DocumentBuilder();
   
   private static final String FIELDS_KEY = "fields";
   private static final String TYPE_KEY = "recordType";
   private static final String NAME_KEY = "name";
   private static final String RESOURCE_KEY = "resource";
   private static final String VALUE_KEY = "value";
   private static final String URI_KEY = "uri";

   /**
    * Expects a "resource" object holding a "recordType" object with a string "name" and a "fields"
    * array.
    */
   public Document transform(JSONObject jObject) throws ParserConfigurationException, SAXException
   {
      System.out.println(jObject);
      m_docBuilder.startDocument();
      JSONObject resource = (JSONObject)jObject.get(RESOURCE_KEY);
      JSONObject recordType = (JSONObject)resource.get(TYPE_KEY);
      String typeName = (String)recordType.get(NAME_KEY);
      startRecord(typeName);
      JSONArray fields = (JSONArray)resource.get(FIELDS_KEY);
      processFields(fields);
      endRecord(typeName);
      m_docBuilder.endDocument();
      try
      {
         // A failed print is only logged to stderr, and the built document is still returned.
         m_docBuilder.transform(new StreamResult(System.out));
      }
      catch (TransformerException e)
      {
         e.printStackTrace();
      }
      return m_docBuilder.getDocument();
   }

   private void endRecord(String typeName)
   {
      // The tag must equal the name given to startRecord, or the element events would not pair up.
      m_docBuilder.endElement("","",typeName);
   }

   private void startRecord(String typeName)
   {
      AttributesImpl attributes = new AttributesImpl(); 
      // The empty prefix declares the default namespace, "xmlns".
      addNamespace(attributes, "", "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/");
      addNamespace(attributes, "dc", "http://purl.org/dc/terms/");
      addNamespace(attributes, "rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
      
      m_docBuilder.startElement("", "", typeName, attributes);
   }

   private void processFields(JSONArray array) throws SAXException
   {
      // Entries that are not JSON objects are skipped and emit nothing.
      for (Iterator iterator = array.iterator(); iterator.hasNext();)
      {
         Object obj = iterator.next();
         if (obj instanceof JSONObject)
         {
            JSONObject jObj = (JSONObject)obj;
            String fieldName = (String)jObj.get(NAME_KEY);
            Object fieldValue = jObj.get(VALUE_KEY);
            // Only string and object values produce elements; arrays, numbers, booleans and
            // missing values are dropped, so, for example, {"name":"Headline","value":"Crash"}
            // becomes <Headline>Crash</Headline>.
            if(fieldValue instanceof String)
            {
               addFieldNameValue(fieldName, (String)fieldValue);
            }
            else if(fieldValue instanceof JSONObject)
            {
               JSONObject reference = (JSONObject)fieldValue;
               String uri = (String)reference.get(URI_KEY);
               addReferenceFieldNameValue(fieldName, uri);
            }
            else if(fieldValue instanceof JSONArray)
            {
               // array values are not converted
            }
         }
      }
   }

   private void addReferenceFieldNameValue(String fieldName, String uri)
   {
      AttributesImpl atts = new AttributesImpl();
      // The "rdf" prefix is declared on the record element by startRecord.
      atts.addAttribute("","","rdf:resource","",uri);
      // The result is an empty element that points at the referenced resource, so
      // {"name":"Owner","value":{"uri":"u"}} becomes <Owner rdf:resource="u"/>.
      m_docBuilder.startElement("", "", fieldName, atts);
      m_docBuilder.endElement("","", fieldName);
   }

   private void addFieldNameValue(String fieldName, String fieldValue) throws SAXException
   {
      m_docBuilder.startElement("", "", fieldName, DocumentBuilder.NO_ATTS);
      m_docBuilder.characters(fieldValue.toCharArray());
      m_docBuilder.endElement("","", fieldName);
   }

   private void addNamespace(AttributesImpl attributes, String prefix,String uri)
   {
      // The colon is added only for a non-empty prefix, so "dc" gives "xmlns:dc" and "" gives
      // "xmlns".
      prefix = new StringBuilder("xmlns").append(prefix.length() > 0 ? ":" : "").append(prefix).toString();
       attributes.addAttribute("","",prefix,"",uri);
   } 
}
