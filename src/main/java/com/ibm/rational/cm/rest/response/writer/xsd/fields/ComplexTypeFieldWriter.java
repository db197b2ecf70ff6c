/*
 * Marks subclasses as complex types, the element type name used when writing restrictions.
 */
package com.ibm.rational.cm.rest.response.writer.xsd.fields;

public abstract class ComplexTypeFieldWriter extends AbstractFieldWriter
{

    protected XsdElementType getElementType()
    {
        return XsdElementType.COMPLEX_TYPE;
    }
}
