package com.ibm.rational.cm.rest.utils;

import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.TimeZone;

import java.text.ParseException;
import java.util.Date;

public class DateUtils
{
	/**
	 * ICU SimpleDateFormat keeps parse and format state, so each thread has its own instance of
	 * these formats.
	 */
	public static final ThreadLocal<DateFormat> UTC_DATE_FORMAT = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); //$NON-NLS-1$
			// Without this the literal 'Z' suffix would be written next to a local-time value.
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			return format;
		}
	};
	/**
	 * HISTORY_FORMAT and QUERY_DATE_FORMAT keep the default time zone; only UTC_DATE_FORMAT is
	 * pinned to UTC.
	 */
	public static final ThreadLocal<DateFormat> HISTORY_FORMAT = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //$NON-NLS-1$
		}
	};
	public final static ThreadLocal<DateFormat> QUERY_DATE_FORMAT = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy"); //$NON-NLS-1$
		}
	};

	/**
	 * Format a date as a UTC timestamp (yyyy-MM-dd'T'HH:mm:ss'Z').
	 * 
	 * @param d A date
	 * @return A string representing the date in UTC
	 */
	public static String toUtc(Date d)
	{
		
		return UTC_DATE_FORMAT.get().format(d);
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
		return UTC_DATE_FORMAT.get().parse(d);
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
		return HISTORY_FORMAT.get().parse(d);
	}
}
