package com.ibm.rational.cm.rest.json;

import com.ibm.icu.text.MessageFormat;
import com.ibm.rational.cm.rest.json.internal.Parser;
import com.ibm.rational.cm.rest.json.internal.Serializer;
import com.ibm.rational.cm.rest.json.internal.SerializerVerbose;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.LinkedHashMap;

/**
 * Generic JSON object, used to model anonymous objects and objects whose
 * properties are dynamic. Membership is a <code>String</code> name/value pair, where the values can only be one of the
 * following: 
 * <ul><li><code>NULL</code></li>
 * <li><code>Boolean</code></li>
 * <li><code>String</code></li>
 * <li><code>JSONArray</code></li>
 * <li><code>JSONObject</code></li>
 * <li>numbers</li></ul>
 */
public class JSONObject extends LinkedHashMap <String, Object> implements IJSONSerializable
{
    /**
     * Needed because LinkedHashMap is Serializable. Insertion order is kept, so serialized member
     * order follows put order.
     */
    private static final long serialVersionUID = 3866478029787217503L;
    
    /**
     * Returns whether a given object can be used as the value in a JSON name/value pair.  Valid values include: 
     * <ul><li><code>NULL</code></li>
     * <li><code>Boolean</code></li>
     * <li><code>String</code></li>
     * <li><code>JSONArray</code></li>
     * <li><code>JSONObject</code></li>
     * <li>numbers</li></ul>
     *  
     * @param object any Object (including <code>null</code>)
     * @return <code>true</code> if the Object can be used as a JSON value. <code>false</code> otherwise.
     */
    public static boolean isValidObject (Object object)
    {
        // NULL is valid
        if (null == object)
        {
            return true;
        }
        // not NULL, so determine validity by class type
        return (isValidType(object.getClass()));
    }

    /**
     * Returns whether a given class can be the type used for a JSON value.  Valid types include numbers, 
     * <code>String</code>, <code>JSONObject</code>, <code>JSONArray</code>, and <code>Boolean</code>.
     * 
     * @param clazz The class type (may not be <code>null</code>).
     * @return <code>true</code> if the type can be used for a JSON value, <code>false</code> otherwise.
     * @throws IllegalArgumentException if the given class is <code>null</code>.
     */
    public static boolean isValidType (Class<?> clazz) 
    {
        if (null == clazz)
        {
            // A null class is rejected outright. A null value is handled by isValidObject before
            // this point.
            throw new IllegalArgumentException ();
        }
        
        // The checks use exact class identity, so subclasses of JSONObject or JSONArray are
        // rejected. Any Number subtype passes, including BigDecimal.
        if (String.class == clazz)
        {
            return true;
        }
 
        if (Boolean.class == clazz)
        {
            return true;
        }
 
        if (JSONObject.class == clazz)
        {
            return true;
        }

        if (JSONArray.class == clazz)
        {
            return true;
        }

        if (Number.class.isAssignableFrom (clazz))
        {
            return true;
        }
        
        return false;
    }

    /**
     * Builds a <code>JSONObject</code> from a character stream. Note: wraps the reader in a buffer, so
     * this should not be called repetitively (e.g., inside a loop looking for the end-of-file).
     * 
     * @param reader The character stream to parse.
     * @return the deserialized <code>JSONObject</code>.
     * @throws IOException if an I/O error occurs while reading or parsing, or if the object encoded is not a
     *                     <code>JSONObject</code>.
     */
    public static JSONObject parse(Reader reader) throws IOException
    {
        // Every call adds a new buffer. Characters buffered but not parsed are lost to the
        // caller's reader.
        reader = new BufferedReader(reader); // wrap the reader in a buffer

        Object object = new Parser(reader).parse();

        if (object instanceof JSONObject)

            return (JSONObject) object;

        // Reached for arrays, scalars and a literal null, whose type is given as "null".
        String msg = MessageFormat.format("The type \"{0}\" was encountered, rather than the expected type \"JSONObject\"", object == null ? "null" : object.getClass() //$NON-NLS-1$
                );

        throw new IOException (msg);
    }

    /**
     * Builds any generic JSON value from a character stream. Note: wraps the reader in a buffer, so
     * this should not be called repetitively (e.g,, inside a loop looking for the EOF).
     * 
     * @param reader The character stream to parse.
     * @return the deserialized JSON value.
     * @throws IOException if an I/O error occurs while reading or parsing.
     */
    public static Object parseAny(Reader reader) throws IOException
    {
        reader = new BufferedReader(reader); // wrap the reader in a buffer

        return new Parser(reader).parse();
    }

    /**
     * Serializes this object in compact form to the given writer.
     * 
     * @param writer the writer
     * @throws IOException if an I/O error occurs writing
     */
    public void serialize(Writer writer) throws IOException
    {
        serialize(writer, false);
    }

    /**
     * Serializes this object to the given writer. In contrast to the shortform,
     * the verbose form contains carriage returns and spaces. However, the result is still valid JSON.
     * 
     * @param writer the writer
     * @param verbose whether the output is verbose or not (pretty-printing non-shortform mode)
     * @throws IOException if an I/O error occurs writing
     */
    public void serialize(Writer writer, boolean verbose) throws IOException
    {
        // The buffered writer is flushed but not closed, so the caller's writer stays open.
        writer = new BufferedWriter(writer);
        Serializer serializer = verbose ? new SerializerVerbose(writer) : new Serializer(writer);
        serializer.writeObject(this).flush();
    }

    @Override
    public String toString() {
        // The default toString is the verbose form. Callers that need compact text call
        // toString(false).
        return toString(true);
    }

    public String toString(boolean verbose) {
        StringWriter writer = new StringWriter();

        try {
            serialize(writer, verbose);
        } catch (IOException e) {
            // not expected when writing to a StringWriter
            return MessageFormat.format("Error serializing JSON object - exception message: {0}", new String[]{e.getMessage()});
        }

        return writer.toString();
    }

    /**
     * Puts a name/value pair, checking that the key is a non-null String and that the value
     * is a JSON data type.
     * 
     * @param key the JSON name
     * @param value a JSON data type (as enforced at runtime via an IllegalArgumentException)
     * @return the previous value associated with key, or null if there was no mapping for key.
     * @throws IllegalArgumentException if the key is null or isn't a String, or the value isn't a JSON data type
     */
    @Override
    public Object put(String key, Object value) 
    {
        if (key == null) 
        {
            throw new IllegalArgumentException("key must not be null");
        } 
        // This check is always true, since a String key cannot fail it. It is kept for callers
        // that use raw types.
        if (!(key instanceof String)) 
        {
            throw new IllegalArgumentException("key must be a String");
        }
        // putAll, and other inherited mutators that do not route through put, may not apply this
        // validation.
        if (!isValidObject(value)) 
        {
            throw new IllegalArgumentException("Invalid type of value.");
        }
        return super.put(key, value);
    }
}
