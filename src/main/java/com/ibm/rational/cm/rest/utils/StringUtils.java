package com.ibm.rational.cm.rest.utils;

import com.ibm.icu.text.MessageFormat;
import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.request.AbstractRecordActionHandler;
import com.ibm.rational.cm.rest.response.RestException;

import javax.servlet.http.HttpServletResponse;

/**
 * String conversions shared by the handlers and writers.
 */
public class StringUtils
{
	/**
	 * Parses a decimal long, such as a database id from a URI segment or a paging parameter.
	 * 
	 * @param s the text to parse: decimal digits with an optional sign, no white space
	 * @param restCall the call, for the client's message bundle
	 * @return the value
	 * @throws RestException 400 (message <code>StringUtils.notANumber</code>) if the text is null
	 *             or not a number that fits a long
	 */
	public static long toLong(String s, RestCall restCall) throws RestException
	{
		try
		{
			// Null text skips parsing and falls through to the same 400 as unparseable text.
			if (s != null)
			{
				// Accepts a leading '+' or '-'. Text such as " 12", "1e3" or "9223372036854775808"
				// throws and is reported as 400.
				return Long.parseLong(s);
			}
		}
		catch (NumberFormatException e)
		{
			// reported below
		}
		throw new RestException(HttpServletResponse.SC_BAD_REQUEST, MessageFormat.format(
			restCall.clientMessages().getString("StringUtils.notANumber"), new Object[] { s })); //$NON-NLS-1$
	}

	/**
	 * Escapes text for HTML content and attribute values with the request handlers' XML escaping.
	 * 
	 * @param s the text, may be null
	 * @return the escaped text; "" for null
	 */
	public static String escapeHTML(String s)
	{
		// Null becomes "" here, so escapeXml is never called with null.
		return s == null ? "" : AbstractRecordActionHandler.escapeXml(s); //$NON-NLS-1$
	}
}
