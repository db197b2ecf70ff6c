/*
 * Declares reference fields as cqf:reference with a cq:refURI attribute linking to the referenced
 * record type.
 */
package com.ibm.rational.cm.rest.response.writer.xsd.fields;

import com.ibm.rational.cm.rest.response.writer.xsd.DocumentBuilder;
import com.ibm.rational.cm.rest.uri.URIUtils;
import com.ibm.rational.wvcm.stp.cq.CqFieldDefinition;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;

import java.util.List;

import javax.wvcm.WvcmException;

public class ReferenceFieldWriter extends ComplexTypeFieldWriter
{

    /**
     * Runs as the toXSD hook before start, so the link joins the other attributes on the opening
     * element.
     */
    @Override
    protected void addAdditionalElementAttributes(DocumentBuilder db, CqFieldDefinition f, XsdAttributes attributes) throws WvcmException
    {
        CqRecordType recordType = f.getReferencedRecordType();
        attributes.addAttribute("cq:refURI", URIUtils.getLink(db.getRestCall(), recordType));
    }

    @Override
    protected String getXsdType()
    {
        return "cqf:reference";
    }
    
    /**
     * Returns null without reading the field, so no choice list is fetched or written.
     */
    @Override
    protected List<String> getChoices(CqFieldDefinition f)
    {
        return null;
    }
}
