/*
 * Declares attachment list fields with type cqf:attachmentList and never reads a choice list, so
 * toXSD names the type directly.
 */
package com.ibm.rational.cm.rest.response.writer.xsd.fields;

import com.ibm.rational.wvcm.stp.cq.CqFieldDefinition;

import java.util.List;

import javax.wvcm.WvcmException;

public class AttachmentListFieldWriter extends ComplexTypeFieldWriter
{
    @Override
    protected String getXsdType()
    {
        return "cqf:attachmentList";
    }

    @Override
    protected List<String> getChoices(CqFieldDefinition f) throws WvcmException
    {
        return null;
    }
}
