package com.ibm.rational.cm.rest.utils;

import com.ibm.rational.stp.ws.schema.ErrorFault;

public class ExceptionUtils
{
	/**
	 * Return a human-readable message for an arbitrary exception.
	 * @param t A throwable
	 * @return The fault string for an ErrorFault, otherwise the message associated with
	 *         the throwable, or its class name if no message is available.
	 */
	public static String message(Throwable t)
	{
		// ErrorFault carries its text in the fault string, which is preferred over getMessage.
		if (t instanceof ErrorFault)
		{
			ErrorFault errorFault = (ErrorFault) t;
			return errorFault.getFaultString();
		}
		String message = t.getMessage();
		// Falls back to the class name so callers never get a null message.
		if (message == null)
		{
			return t.getClass().getName();
		}
		return message;
	}
}
