/*
 * Declares a multi-value string field as a complex type whose sequence repeats a value element,
 * each value limited by the field's choice union.
 */
package com.ibm.rational.cm.rest.response.writer.xsd.fields;

import com.ibm.rational.cm.rest.response.writer.xsd.DocumentBuilder;
import com.ibm.rational.wvcm.stp.cq.CqFieldDefinition;

import java.util.List;

import javax.wvcm.WvcmException;

import org.xml.sax.SAXException;

public class MultiValueStringFieldWriter extends ComplexTypeFieldWriter
{
    @Override
    protected String getXsdType()
    {
        return "cqf:multivalueString";
    }

    /**
     * Reached only with non-null choices, since createContent calls it only then; the value
     * element has no type so the union from super nests inside it. minOccurs 0 with maxOccurs
     * unbounded allows any number of values, including none.
     */
    @Override
    protected void createChoiceList(DocumentBuilder db, CqFieldDefinition f, List<String> choices) throws WvcmException, SAXException
    {
        startElement(db, "complexType");
        startElement(db, "sequence");
        XsdAttributes atts = new XsdAttributes();
        atts.addAttribute("maxOccurs", "unbounded"); //$NON-NLS-1$ //$NON-NLS-2$
        atts.addAttribute("minOccurs", "0"); //$NON-NLS-1$ //$NON-NLS-2$
        startXsdElement(db, "value", null, atts); //$NON-NLS-1$
        super.createChoiceList(db, f, choices);
        endXsdElement(db);
        endElement(db, "sequence");
        endElement(db, "complexType");
    }
}
