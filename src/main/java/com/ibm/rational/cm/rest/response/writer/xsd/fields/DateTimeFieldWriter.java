/*
 * Declares date-time fields as simple elements of type cqf:dateTime.
 */
package com.ibm.rational.cm.rest.response.writer.xsd.fields;

public class DateTimeFieldWriter extends SimpleTypeFieldWriter
{
    @Override
    protected String getXsdType()
    {
        return "cqf:dateTime";
    }
}
