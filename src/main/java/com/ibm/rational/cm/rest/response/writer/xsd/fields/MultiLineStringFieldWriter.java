/*
 * Declares multi-line string fields as cqf:multilineString, but hands fields with static choices
 * to a multi-value writer.
 */
package com.ibm.rational.cm.rest.response.writer.xsd.fields;

import com.ibm.rational.cm.rest.response.writer.xsd.XsdWriter;
import com.ibm.rational.wvcm.stp.cq.CqFieldDefinition;

import javax.wvcm.WvcmException;

public class MultiLineStringFieldWriter extends SimpleTypeFieldWriter implements IMultiCastFieldWriter
{
    @Override
    protected String getXsdType()
    {
        return "cqf:multilineString";
    }

    @Override
    public XsdWriter<CqFieldDefinition> getWriter(CqFieldDefinition f) throws WvcmException
    {
        // getChoices reads the choice list here; a scripted or empty list keeps this writer,
        // otherwise a new writer is made for the field.
        return (null == getChoices(f)) ? this : new MultiValueStringFieldWriter();
    }
}
