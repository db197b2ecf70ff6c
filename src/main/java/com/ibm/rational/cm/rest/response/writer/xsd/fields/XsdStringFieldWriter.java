/*
 * Declares plain string fields with type string; getInstance creates a shared instance on its
 * first call and returns that same instance afterward.
 */
package com.ibm.rational.cm.rest.response.writer.xsd.fields;

public class XsdStringFieldWriter extends SimpleTypeFieldWriter
{

    public static XsdStringFieldWriter getInstance()
    {
        if(null == INSTANCE)
        {
            INSTANCE = new XsdStringFieldWriter();
        }
        return INSTANCE;
    }
    
    @Override
    protected String getXsdType()
    {
        return "string";
    }
    
    private static XsdStringFieldWriter INSTANCE = null;
}
