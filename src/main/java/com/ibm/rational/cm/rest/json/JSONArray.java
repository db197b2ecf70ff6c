package com.ibm.rational.cm.rest.json;

import com.ibm.icu.text.MessageFormat;
import com.ibm.rational.cm.rest.json.internal.Serializer;
import com.ibm.rational.cm.rest.json.internal.SerializerVerbose;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

/**
 * Generic JSON array: an ordered list whose members are JSON values, that is <code>NULL</code>,
 * <code>Boolean</code>, <code>String</code>, <code>JSONArray</code>, <code>JSONObject</code> or
 * numbers (see {@link JSONObject#isValidObject(Object)}).
 */
public class JSONArray extends ArrayList<Object>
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
		// Checked before insertion, so the list is unchanged when this throws.
		if (!JSONObject.isValidObject(value))
		{
			throw new IllegalArgumentException("Invalid type of value.");
		}
		return super.add(value);
	}

	/**
	 * @param verbose whether the text is indented
	 * @return the JSON text of this array
	 */
	public String toString(boolean verbose)
	{
		// A StringWriter itself never throws, so an IOException here comes from the serializer.
		StringWriter writer = new StringWriter();
		try
		{
			(verbose ? new SerializerVerbose(writer) : new Serializer(writer)).writeArray(this);
		}
		catch (IOException e)
		{
			// Only a member that is not a JSON value can fail when writing to a StringWriter.
			return MessageFormat.format("Error serializing JSON array - exception message: {0}", new Object[] { e.getMessage() });
		}
		return writer.toString();
	}
}
