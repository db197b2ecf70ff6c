package com.ibm.rational.cm.rest.json.internal;

import com.ibm.rational.cm.rest.json.DeserializationException;
import com.ibm.rational.cm.rest.json.JSONArray;
import com.ibm.rational.cm.rest.json.JSONObject;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;

/**
 * Reads one JSON text (RFC 8259) from a character stream. Objects become {@link JSONObject}
 * (members in document order; a repeated name keeps its last value), arrays {@link JSONArray},
 * strings <code>String</code>, <code>true</code>/<code>false</code> <code>Boolean</code>,
 * <code>null</code> null, integers that fit a long <code>Long</code> and every other number
 * <code>BigDecimal</code>. Input that is not exactly one JSON value, optionally surrounded by
 * white space, is rejected with a {@link DeserializationException}.
 */
public class Parser
{
	/** Deeper nesting is rejected, so hostile input cannot exhaust the stack. */
	private static final int MAX_DEPTH = 512;

	private final Reader reader;

	/** The character read ahead but not yet consumed, or -2 if there is none. */
	private int peeked = -2;

	/** Number of characters consumed so far, for error messages. */
	private long position = 0;

	private int depth = 0;

	/**
	 * @param reader the stream to read; it is read up to its end but not closed
	 */
	public Parser(Reader reader)
	{
		this.reader = reader;
	}

	/**
	 * Reads the JSON value that makes up the whole stream.
	 * 
	 * @return a JSONObject, JSONArray, String, Boolean, Long, BigDecimal or null
	 * @throws DeserializationException if the text is not a single well-formed JSON value
	 * @throws IOException if reading fails
	 */
	public Object parse() throws IOException
	{
		Object value = readValue();
		// Rejects trailing text, e.g. "1 2" or "{}x".
		if (skipWhiteSpace() != -1)
		{
			throw error("unexpected text after the JSON value"); //$NON-NLS-1$
		}
		return value;
	}

	private Object readValue() throws IOException
	{
		int c = skipWhiteSpace();
		switch (c)
		{
		case '{':
			return readObject();
		case '[':
			return readArray();
		case '"':
			// The opening quote is consumed here because readString expects it gone.
			next();
			return readString();
		case 't':
			readLiteral("true"); //$NON-NLS-1$
			return Boolean.TRUE;
		case 'f':
			readLiteral("false"); //$NON-NLS-1$
			return Boolean.FALSE;
		case 'n':
			readLiteral("null"); //$NON-NLS-1$
			return null;
		case -1:
			throw error("unexpected end of input"); //$NON-NLS-1$
		default:
			if (c == '-' || (c >= '0' && c <= '9'))
			{
				return readNumber();
			}
			throw error("unexpected character '" + (char) c + "'"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private JSONObject readObject() throws IOException
	{
		next(); // '{'
		// Depth is counted after the bracket is consumed. Every normal exit below undoes it; a
		// thrown error leaves it raised.
		enter();
		JSONObject object = new JSONObject();
		if (skipWhiteSpace() == '}')
		{
			next();
			depth--;
			return object;
		}
		while (true)
		{
			if (skipWhiteSpace() != '"')
			{
				throw error("expected a member name in double quotes"); //$NON-NLS-1$
			}
			next();
			String name = readString();
			if (skipWhiteSpace() != ':')
			{
				throw error("expected ':' after a member name"); //$NON-NLS-1$
			}
			next();
			object.put(name, readValue());
			int c = skipWhiteSpace();
			// The character is consumed before the check, so an error position counts it.
			next();
			if (c == '}')
			{
				depth--;
				return object;
			}
			if (c != ',')
			{
				throw error("expected ',' or '}' in an object"); //$NON-NLS-1$
			}
		}
	}

	private JSONArray readArray() throws IOException
	{
		next(); // '['
		enter();
		JSONArray array = new JSONArray();
		if (skipWhiteSpace() == ']')
		{
			next();
			depth--;
			return array;
		}
		while (true)
		{
			// A trailing comma, as in "[1,]", reaches readValue with ']' and is rejected as an
			// unexpected character.
			array.add(readValue());
			int c = skipWhiteSpace();
			next();
			if (c == ']')
			{
				depth--;
				return array;
			}
			if (c != ',')
			{
				throw error("expected ',' or ']' in an array"); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Reads the rest of a string whose opening quote has been consumed.
	 */
	private String readString() throws IOException
	{
		StringBuilder s = new StringBuilder();
		while (true)
		{
			int c = next();
			if (c == '"')
			{
				return s.toString();
			}
			if (c == -1)
			{
				throw error("unterminated string"); //$NON-NLS-1$
			}
			// Raw characters below 0x20 must be escaped in JSON text, so they are rejected here.
			if (c < 0x20)
			{
				throw error("control character in a string"); //$NON-NLS-1$
			}
			if (c != '\\')
			{
				s.append((char) c);
				continue;
			}
			c = next();
			switch (c)
			{
			case '"':
			case '\\':
			case '/':
				s.append((char) c);
				break;
			case 'b':
				s.append('\b');
				break;
			case 'f':
				s.append('\f');
				break;
			case 'n':
				s.append('\n');
				break;
			case 'r':
				s.append('\r');
				break;
			case 't':
				s.append('\t');
				break;
			case 'u':
				int code = 0;
				for (int i = 0; i < 4; i++)
				{
					// Character.digit returns -1 for end of input (-1), so input that ends inside
					// the escape is reported as a bad escape.
					int digit = Character.digit(next(), 16);
					if (digit < 0)
					{
						throw error("bad \\u escape"); //$NON-NLS-1$
					}
					code = code * 16 + digit;
				}
				// Each escape gives one UTF-16 unit. A surrogate pair arrives as two escapes and
				// is joined by appending both.
				s.append((char) code);
				break;
			default:
				throw error("bad escape sequence"); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Reads a number: -?(0|[1-9][0-9]*)(.[0-9]+)?([eE][+-]?[0-9]+)?
	 */
	private Number readNumber() throws IOException
	{
		StringBuilder s = new StringBuilder();
		boolean integer = true;
		if (peek() == '-')
		{
			s.append((char) next());
		}
		// A leading 0 takes no more digits. In "01" the 1 is left over and rejected by the caller.
		if (peek() == '0')
		{
			s.append((char) next());
		}
		else
		{
			readDigits(s);
		}
		if (peek() == '.')
		{
			integer = false;
			s.append((char) next());
			readDigits(s);
		}
		if (peek() == 'e' || peek() == 'E')
		{
			integer = false;
			s.append((char) next());
			if (peek() == '+' || peek() == '-')
			{
				s.append((char) next());
			}
			readDigits(s);
		}
		String text = s.toString();
		if (integer)
		{
			try
			{
				// 9223372036854775807 fits a Long; 9223372036854775808 fails here and becomes a
				// BigDecimal. "-0" becomes Long 0, losing its sign.
				return Long.valueOf(text);
			}
			catch (NumberFormatException e)
			{
				// too large for a long: kept exactly below
			}
		}
		// "1.50" keeps its scale, and "1e400" is held exactly instead of overflowing to infinity.
		return new BigDecimal(text);
	}

	/**
	 * Reads one or more decimal digits.
	 */
	private void readDigits(StringBuilder s) throws IOException
	{
		// Input like "-", "1." or "1e" fails here.
		if (peek() < '0' || peek() > '9')
		{
			throw error("expected a digit"); //$NON-NLS-1$
		}
		while (peek() >= '0' && peek() <= '9')
		{
			s.append((char) next());
		}
	}

	private void readLiteral(String literal) throws IOException
	{
		for (int i = 0; i < literal.length(); i++)
		{
			if (next() != literal.charAt(i))
			{
				throw error("unknown literal, expected " + literal); //$NON-NLS-1$
			}
		}
	}

	private void enter() throws DeserializationException
	{
		// Counts open objects and arrays, so the 513th nested level fails.
		if (++depth > MAX_DEPTH)
		{
			throw error("nesting too deep"); //$NON-NLS-1$
		}
	}

	/**
	 * Skips white space and returns the next character without consuming it (-1 at the end).
	 */
	private int skipWhiteSpace() throws IOException
	{
		int c = peek();
		// Only the four white space characters JSON allows are skipped. Any other, such as a form
		// feed, is rejected where a value is expected.
		while (c == ' ' || c == '\t' || c == '\n' || c == '\r')
		{
			next();
			c = peek();
		}
		return c;
	}

	private int peek() throws IOException
	{
		// -2 means nothing is read ahead. It cannot be -1, because -1 is the reader's
		// end-of-stream value and is kept like any other character.
		if (peeked == -2)
		{
			peeked = reader.read();
		}
		return peeked;
	}

	private int next() throws IOException
	{
		int c = peek();
		peeked = -2;
		if (c != -1)
		{
			// End of input does not advance the position, so errors there report how many
			// characters were read.
			position++;
		}
		return c;
	}

	private DeserializationException error(String what)
	{
		return new DeserializationException("Malformed JSON at character " + position + ": " + what); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
