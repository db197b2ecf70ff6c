/*
 * Lets a writer pick a different writer for a given field, based on that field's definition.
 */
package com.ibm.rational.cm.rest.response.writer.xsd.fields;

import com.ibm.rational.cm.rest.response.writer.xsd.IXsdWriter;
import com.ibm.rational.wvcm.stp.cq.CqFieldDefinition;

import javax.wvcm.WvcmException;

public interface IMultiCastFieldWriter
{
    IXsdWriter<CqFieldDefinition> getWriter(CqFieldDefinition f) throws WvcmException;
}
