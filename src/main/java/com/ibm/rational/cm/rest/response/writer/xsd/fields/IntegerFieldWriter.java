/*
 * Declares integer fields with type cqf:integer through one shared instance made at class load;
 * the private constructor blocks creation outside the class.
 */
package com.ibm.rational.cm.rest.response.writer.xsd.fields;

public class IntegerFieldWriter extends SimpleTypeFieldWriter
{
    public static IntegerFieldWriter getInstance()
    {
        return INSTANCE;
    }

    @Override
    protected String getXsdType()
    {
        return "cqf:integer";
    }

    private IntegerFieldWriter()
    {
    }

    private static IntegerFieldWriter INSTANCE = new IntegerFieldWriter();
}
