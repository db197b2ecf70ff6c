/*
 * Declares short strings as a string restriction whose maxLength is the field's maximum string
 * length.
 */
package com.ibm.rational.cm.rest.response.writer.xsd.fields;

import com.ibm.rational.cm.rest.response.writer.xsd.DocumentBuilder;
import com.ibm.rational.wvcm.stp.cq.CqFieldDefinition;

import javax.wvcm.WvcmException;

import org.xml.sax.SAXException;

public class ShortStringFieldWriter extends XsdStringFieldWriter
{

    /**
     * Always true, so toXSD drops the type attribute and writes the restriction unless choices
     * exist.
     */
    @Override
    protected boolean hasRestriction(CqFieldDefinition f)
    {
        return true;
    }

    /**
     * Example: a maximum length of 254 gives maxLength 254.
     */
    @Override
    protected void addRestrictions(DocumentBuilder db, CqFieldDefinition f) throws WvcmException, SAXException
    {
        addMaxLength(db, Long.toString(f.getMaximumStringLength()));
    }
}
