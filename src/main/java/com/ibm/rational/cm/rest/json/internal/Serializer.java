package com.ibm.rational.cm.rest.json.internal;

import com.ibm.rational.cm.rest.json.JSONArray;
import com.ibm.rational.cm.rest.json.JSONObject;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * Writes JSON values as compact JSON text (no white space) to a character stream. The write
 * methods return this serializer so calls can be chained, e.g.
 * <code>new Serializer(w).writeObject(o).flush()</code>.
 */
public class Serializer
{
	private static final char[] HEX = "0123456789abcdef".toCharArray(); //$NON-NLS-1$

	/** The stream the JSON text is written to. */
	protected final Writer writer;

	/** Nesting depth of the object or array being written; used by the verbose form. */
	protected int depth = 0;

	/**
	 * @param writer the stream to write to; it is flushed by {@link #flush()} but never closed
	 */
	public Serializer(Writer writer)
	{
		this.writer = writer;
	}

	/**
	 * Flushes the underlying writer.
	 * 
	 * @return this serializer
	 * @throws IOException if the writer fails
	 */
	public Serializer flush() throws IOException
	{
		writer.flush();
		return this;
	}

	/**
	 * Writes an object, its members in the object's iteration order.
	 * 
	 * @param object the object, not null
	 * @return this serializer
	 * @throws IOException if the writer fails or a member is not a JSON value
	 */
	public Serializer writeObject(JSONObject object) throws IOException
	{
		// Empty containers skip the line-break hooks, so the verbose form prints {} on one line.
		if (object.isEmpty())
		{
			writer.write("{}"); //$NON-NLS-1$
			return this;
		}
		writer.write('{');
		depth++;
		boolean first = true;
		for (Map.Entry<String, Object> member : object.entrySet())
		{
			if (!first)
			{
				writer.write(',');
			}
			first = false;
			// Called after depth is raised, so a verbose subclass can indent each member by depth.
			writeLineBreak();
			writeString(member.getKey());
			writeNameSeparator();
			writeValue(member.getValue());
		}
		// Lowered before the closing break, so the bracket lines up with its opening line.
		depth--;
		writeLineBreak();
		writer.write('}');
		return this;
	}

	/**
	 * Writes an array, its members in list order.
	 * 
	 * @param array the array, not null
	 * @return this serializer
	 * @throws IOException if the writer fails or a member is not a JSON value
	 */
	public Serializer writeArray(JSONArray array) throws IOException
	{
		if (array.isEmpty())
		{
			writer.write("[]"); //$NON-NLS-1$
			return this;
		}
		writer.write('[');
		depth++;
		boolean first = true;
		for (Object member : array)
		{
			if (!first)
			{
				writer.write(',');
			}
			first = false;
			writeLineBreak();
			writeValue(member);
		}
		depth--;
		writeLineBreak();
		writer.write(']');
		return this;
	}

	/**
	 * Writes any JSON value: null, Boolean, String, a number, JSONObject or JSONArray.
	 * 
	 * @param value the value
	 * @return this serializer
	 * @throws IOException if the writer fails, or the value is not a JSON value (including a
	 *             number that is NaN or infinite, which JSON cannot represent)
	 */
	protected Serializer writeValue(Object value) throws IOException
	{
		if (value == null)
		{
			writer.write("null"); //$NON-NLS-1$
		}
		else if (value instanceof String)
		{
			writeString((String) value);
		}
		else if (value instanceof Boolean)
		{
			// Boolean.toString gives exactly the JSON literals true and false.
			writer.write(value.toString());
		}
		else if (value instanceof Number)
		{
			writeNumber((Number) value);
		}
		else if (value instanceof JSONObject)
		{
			writeObject((JSONObject) value);
		}
		else if (value instanceof JSONArray)
		{
			writeArray((JSONArray) value);
		}
		else
		{
			// An IOException, so the callers' single throws clause covers wrong types too;
			// JSONArray.toString relies on this.
			throw new IOException("Not a JSON value: " + value.getClass().getName()); //$NON-NLS-1$
		}
		return this;
	}

	/**
	 * Writes a string in double quotes, escaping the quote, the backslash and the control
	 * characters.
	 * 
	 * @param s the string, not null
	 * @return this serializer
	 * @throws IOException if the writer fails
	 */
	protected Serializer writeString(String s) throws IOException
	{
		writer.write('"');
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
			case '"':
				writer.write("\\\""); //$NON-NLS-1$
				break;
			case '\\':
				writer.write("\\\\"); //$NON-NLS-1$
				break;
			case '\b':
				writer.write("\\b"); //$NON-NLS-1$
				break;
			case '\f':
				writer.write("\\f"); //$NON-NLS-1$
				break;
			case '\n':
				writer.write("\\n"); //$NON-NLS-1$
				break;
			case '\r':
				writer.write("\\r"); //$NON-NLS-1$
				break;
			case '\t':
				writer.write("\\t"); //$NON-NLS-1$
				break;
			default:
				if (c < 0x20)
				{
					writer.write("\\u00"); //$NON-NLS-1$
					// c is below 0x20 here, so c >> 4 is 0 or 1.
					writer.write(HEX[c >> 4]);
					writer.write(HEX[c & 0xf]);
				}
				else
				{
					writer.write(c);
				}
			}
		}
		writer.write('"');
		return this;
	}

	/**
	 * Writes a number in its Java text form, which is valid JSON for every finite value.
	 */
	private void writeNumber(Number n) throws IOException
	{
		// Only Double and Float can be NaN or infinite. BigDecimal text such as "1E+3" is still
		// valid JSON.
		if ((n instanceof Double && (((Double) n).isNaN() || ((Double) n).isInfinite()))
				|| (n instanceof Float && (((Float) n).isNaN() || ((Float) n).isInfinite())))
		{
			throw new IOException("JSON cannot represent the number " + n); //$NON-NLS-1$
		}
		writer.write(n.toString());
	}

	/**
	 * Called before each member and before a closing bracket; writes nothing in the compact form.
	 * 
	 * @throws IOException if the writer fails
	 */
	protected void writeLineBreak() throws IOException
	{
		// compact form: no white space
	}

	/**
	 * Writes the separator between a member name and its value.
	 * 
	 * @throws IOException if the writer fails
	 */
	protected void writeNameSeparator() throws IOException
	{
		writer.write(':');
	}
}
