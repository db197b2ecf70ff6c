package com.ibm.rational.cm.rest.json.internal;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes the same JSON text as {@link Serializer}, but with each member on its own line, indented
 * by two spaces per nesting level, and a space after each member name's colon.
 */
public class SerializerVerbose extends Serializer
{
	/**
	 * Two spaces per nesting level; at depth 3 a member starts after a newline and six spaces.
	 */
	private static final String INDENT = "  "; //$NON-NLS-1$

	/**
	 * @param writer the stream to write to; it is flushed by {@link #flush()} but never closed
	 */
	public SerializerVerbose(Writer writer)
	{
		super(writer);
	}

	/**
	 * Starts a new line indented to the current depth.
	 */
	@Override
	protected void writeLineBreak() throws IOException
	{
		// Writes the newline first and then the indentation, so nothing trails at the end of a
		// line.
		writer.write('\n');
		for (int i = 0; i < depth; i++)
		{
			writer.write(INDENT);
		}
	}

	/**
	 * Writes ": " between a member name and its value.
	 */
	@Override
	protected void writeNameSeparator() throws IOException
	{
		writer.write(": "); //$NON-NLS-1$
	}
}
