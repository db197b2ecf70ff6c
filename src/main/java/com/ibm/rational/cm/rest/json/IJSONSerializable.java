/*
 * Contract for types that write themselves as JSON to a Writer, either compact or, with readable
 * set, formatted, or that return that text as a String.
 */
package com.ibm.rational.cm.rest.json;

import java.io.IOException;
import java.io.Writer;

public interface IJSONSerializable
{
    public abstract void serialize (Writer writer) throws IOException;
    
    public abstract void serialize (Writer writer, boolean readable) throws IOException;
    
    public abstract String toString (boolean readable);
}
