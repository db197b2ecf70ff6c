/*
 * Writes the same per-field choice lists as the JSON writer, but as XML pushed through a SAX
 * TransformerHandler. sendResponse gets the handler for application/xml, declares the rdf, oslc_cm
 * and dc prefixes, starts the document and hands off to formatChoiceListMap. That method nests a
 * dc:type element and a fieldChoiceLists element inside a root element named after the record
 * type, and formatChoiceList writes the value elements of one field. SAX and transformer
 * configuration errors are passed to fail instead of escaping.
 */
package com.ibm.rational.cm.rest.response.writer.resource;

import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.response.RestException;
import com.ibm.rational.cm.rest.response.writer.AbstractXmlWriter;
import com.ibm.rational.cm.rest.uri.URIUtils;
import com.ibm.rational.cm.rest.utils.CmApiUtils;
import com.ibm.rational.wvcm.stp.cq.CqRecord;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;

import java.io.IOException;
import java.util.Map;

import javax.wvcm.WvcmException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ChoiceListXmlWriter extends AbstractXmlWriter implements IChoiceListWriter
{
    
    /**
     * Start and end calls must stay balanced: the root, fieldChoiceLists and each field element
     * are closed in reverse order of opening.
     */
    protected void formatChoiceListMap(TransformerHandler hd, RestCall restCall, CqRecord record,
                                       Map<String, Map<String, String>> choiceListMap) throws IOException, RestException, WvcmException,
                                                       TransformerConfigurationException, SAXException
    {
        String location = null;
        if (!CmApiUtils.isNewResource(record)) {
            location = URIUtils.getLink(restCall, record);
        }
        CqRecordType recordType = record.getRecordType();
        String typeName = recordType.getDisplayName();
        
        // Only records that are not new carry rdf:resource on the root; new ones get
        // NO_ATTRIBUTES.
        Attributes atts = NO_ATTRIBUTES;
        if (location != null) {
            atts = this.createSingleAttribute(hd, "rdf:resource", location);
        }
        
        // The record type display name is passed as the qualified name and used as the element
        // name, with an empty local name.
        hd.startElement("http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/", "", typeName, atts);
        
        // <dc:type oslc_cm:label="type name">type location</dc:type>
        this.startElement(hd, "dc:type",
                          this.createSingleAttribute(hd, "oslc_cm:label", typeName));
        this.characters(hd, URIUtils.getLink(restCall, recordType));
        this.endElement(hd, "dc:type");

        // Unlike the root and field elements, this wrapper is written with an empty namespace URI.
        hd.startElement("", "", CqResourceConstants.FIELD_CHOICE_LISTS, NO_ATTRIBUTES);

        for (String fieldName : choiceListMap.keySet()) {

            hd.startElement("http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/", "", fieldName, NO_ATTRIBUTES);
            Map<String, String> choicesMap = choiceListMap.get(fieldName);
            this.formatChoiceList(hd, choicesMap);
            this.endElement(hd, "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/", fieldName);
        }

        this.endElement(hd, CqResourceConstants.FIELD_CHOICE_LISTS);
        // Wrap up.
        this.endElement(hd, "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/", typeName);
    }

    /**
     * For {High -> u1, Low -> null} this writes a High value element with rdf:about=u1, then a Low
     * value element with no attributes. Null and empty links are both skipped, and an empty map
     * writes nothing.
     */
    public void formatChoiceList(TransformerHandler hd, Map<String, String> choicesMap) throws SAXException {
        for(String choice : choicesMap.keySet()) {
            Attributes atts = NO_ATTRIBUTES;
            String url = choicesMap.get(choice);
            
            if(url != null && !"".equals(url)) {
                atts = this.createSingleAttribute(hd, "rdf:about", url);
            }
            
            hd.startElement("http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/", "", CqResourceConstants.VALUE, atts);
            this.characters(hd, choice);
            
            this.endElement(hd, "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/", CqResourceConstants.VALUE);
        }
    }

    public void sendResponse(RestCall restCall, CqRecord cqRecord, Map<String, Map<String, String>> choiceListMap) throws IOException, RestException, WvcmException
    {
        try {
            TransformerHandler hd = this.prepareResponse(restCall, "application/xml");
            hd.startPrefixMapping("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
            hd.startPrefixMapping("oslc_cm", "http://open-services.net/xmlns/cm/1.0/");
            hd.startPrefixMapping("dc", "http://purl.org/dc/terms/");
            hd.startDocument();
            
            this.formatChoiceListMap(hd, restCall, cqRecord, choiceListMap);
            
            hd.endDocument();
            
        } catch (TransformerConfigurationException e) {

            // Both caught types are reported through fail with the current call rather than
            // rethrown from here.
            fail(restCall, e);

        } catch (SAXException e) {

            fail(restCall, e);
        }
    }


}
