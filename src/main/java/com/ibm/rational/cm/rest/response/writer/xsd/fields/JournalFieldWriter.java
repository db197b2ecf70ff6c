/*
 * Declares journal fields with type cqf:journal and never reads a choice list, so toXSD names the
 * type directly.
 */
package com.ibm.rational.cm.rest.response.writer.xsd.fields;

import com.ibm.rational.wvcm.stp.cq.CqFieldDefinition;

import java.util.List;

import javax.wvcm.WvcmException;

public class JournalFieldWriter extends ComplexTypeFieldWriter
{
    @Override
    protected String getXsdType()
    {
        return "cqf:journal";
    }

    @Override
    protected List<String> getChoices(CqFieldDefinition f) throws WvcmException
    {
        return null;
    }
}
