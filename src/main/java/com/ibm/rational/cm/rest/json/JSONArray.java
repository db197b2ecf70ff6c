package com.ibm.rational.cm.rest.json;

import com.ibm.icu.text.MessageFormat;
import com.ibm.rational.cm.rest.json.internal.Serializer;
import com.ibm.rational.cm.rest.json.internal.SerializerVerbose;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;

/**
 * Generic JSON array: an ordered list whose members are JSON values, that is <code>NULL</code>,
 * <code>Boolean</code>, <code>String</code>, <code>JSONArray</code>, <code>JSONObject</code> or
 * numbers (see {@link JSONObject#isValidObject(Object)}).
 */
public class JSONArray extends ArrayList<Object> implements IJSONSerializable
{
	/**
	 * Needed because ArrayList is Serializable.
	 */
	private static final long serialVersionUID = -2465273541908270358L;

	/**
	 * Appends a member, checking that it is a JSON value.
	 * 
	 * @param value a JSON data type (as enforced at runtime via an IllegalArgumentException)
	 * @return <code>true</code>, as for any list
	 * @throws IllegalArgumentException if the value isn't a JSON data type
	 */
	@Override
	public boolean add(Object value)
	{
		if (!JSONObject.isValidObject(value))
		{
			throw new IllegalArgumentException("Invalid type of value.");
		}
		return super.add(value);
	}

	/**
	 * Serializes this array in compact form to the given writer.
	 * 
	 * @param writer the writer
	 * @throws IOException if an I/O error occurs writing
	 */
	public void serialize(Writer writer) throws IOException
	{
		serialize(writer, false);
	}

	/**
	 * Serializes this array to the given writer, compact or with line breaks and indentation.
	 * 
	 * @param writer the writer
	 * @param verbose whether the output is indented
	 * @throws IOException if an I/O error occurs writing
	 */
	public void serialize(Writer writer, boolean verbose) throws IOException
	{
		// The buffered writer is flushed but not closed, so the caller's writer stays open.
		writer = new BufferedWriter(writer);
		Serializer serializer = verbose ? new SerializerVerbose(writer) : new Serializer(writer);
		serializer.writeArray(this).flush();
	}

	/**
	 * @return the verbose (indented) JSON text of this array
	 */
	@Override
	public String toString()
	{
		return toString(true);
	}

	/**
	 * @param verbose whether the text is indented
	 * @return the JSON text of this array
	 */
	public String toString(boolean verbose)
	{
		StringWriter writer = new StringWriter();
		try
		{
			serialize(writer, verbose);
		}
		catch (IOException e)
		{
			// Only a member that is not a JSON value can fail when writing to a StringWriter.
			return MessageFormat.format("Error serializing JSON array - exception message: {0}", new Object[] { e.getMessage() });
		}
		return writer.toString();
	}
}
