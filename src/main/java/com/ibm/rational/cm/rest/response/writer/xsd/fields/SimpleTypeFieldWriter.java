/*
 * Marks subclasses as simple types, the element type name used when writing restrictions.
 */
package com.ibm.rational.cm.rest.response.writer.xsd.fields;

public abstract class SimpleTypeFieldWriter extends AbstractFieldWriter
{
    @Override
    protected XsdElementType getElementType()
    {
        return XsdElementType.SIMPLE_TYPE;
    }
}
