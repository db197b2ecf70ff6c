package com.ibm.rational.cm.rest.json;

import java.io.IOException;

/**
 * An IOException subtype, so parse failures travel through the same throws IOException paths as
 * read errors.
 */
public class DeserializationException extends IOException
{
    /**
     * Constructs a deserialization exception.
     * 
     * @param msg the error message.
     */
    public DeserializationException (String msg)
    {
        super (msg);
    }
}
