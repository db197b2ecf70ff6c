package com.ibm.rational.cm.rest.utils;

import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.TimeZone;

import java.text.ParseException;
import java.util.Date;

public class DateUtils
{
	/**
	 * These formats are shared statics, and ICU SimpleDateFormat keeps parse state, so concurrent
	 * callers share one instance.
	 */
	public static final DateFormat UTC_DATE_FORMAT   = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); //$NON-NLS-1$
	/**
	 * HISTORY_FORMAT and QUERY_DATE_FORMAT keep the default time zone; only UTC_DATE_FORMAT is
	 * pinned below.
	 */
	public static final DateFormat HISTORY_FORMAT    = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");        //$NON-NLS-1$
	public final static DateFormat QUERY_DATE_FORMAT = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy"); //$NON-NLS-1$

	static {
		// Without this the literal 'Z' suffix would be written next to a local-time value.
		UTC_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Format a date as a UTC timestamp (yyyy-MM-dd'T'HH:mm:ss'Z').
	 * 
	 * @param d A date
	 * @return A string representing the date in UTC
	 */
	public static String toUtc(Date d)
	{
		
		return UTC_DATE_FORMAT.format(d);
	}

	/**
	 * Parse a UTC timestamp (yyyy-MM-dd'T'HH:mm:ss'Z').
	 * 
	 * @param d A string in UTC timestamp format
	 * @return A date representing the value of the string
	 * @throws ParseException
	 */
	public static Date fromUtc(String d) throws ParseException
	{
		return UTC_DATE_FORMAT.parse(d);
	}

	/**
	 * Parse a history date and time value (yyyy-MM-dd HH:mm:ss).
	 * 
	 * @param d
	 *            A string in history date format
	 * @return A date representing the value of the string
	 * @throws ParseException
	 */
	public static Date fromHistory(String d) throws ParseException
	{
		return HISTORY_FORMAT.parse(d);
	}
}
