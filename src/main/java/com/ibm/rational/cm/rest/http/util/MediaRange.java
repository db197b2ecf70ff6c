package com.ibm.rational.cm.rest.http.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One media range of an HTTP Accept header, e.g. <code>text/html</code>,
 * <code>application/*</code> or <code>*&#47;*</code>. Only the bare type is kept: parameters such
 * as <code>q</code> or <code>charset</code> are dropped.
 */
public class MediaRange
{
	private static final String ALL_MEDIA_TYPES = "*/*"; //$NON-NLS-1$

	private final String type;

	/**
	 * @param type the bare, lower-case <code>type/subtype</code>
	 */
	private MediaRange(String type)
	{
		this.type = type;
	}

	/**
	 * Splits an Accept header into its media ranges, in header order (quality values are not used
	 * for ordering). Empty entries are skipped, so a blank header gives an empty array.
	 * 
	 * @param acceptHeader the value of the Accept header, not null
	 * @return the media ranges, never null
	 */
	public static MediaRange[] parse(String acceptHeader)
	{
		List<MediaRange> ranges = new ArrayList<MediaRange>();
		for (String entry : acceptHeader.split(",")) //$NON-NLS-1$
		{
			int semicolon = entry.indexOf(';');
			// For example, " Text/HTML;q=0.9" gives "text/html". Locale.ENGLISH keeps the
			// lower-casing independent of the default locale, such as the Turkish dotless i.
			String type = (semicolon < 0 ? entry : entry.substring(0, semicolon)).trim().toLowerCase(Locale.ENGLISH);
			if (type.length() == 0)
			{
				// Skips the empty entries made by "a,,b" or by a trailing comma.
				continue;
			}
			// Some clients send a bare "*" for any type.
			if (type.equals("*")) //$NON-NLS-1$
			{
				// Normalized so that callers compare against a single form of the full wildcard.
				type = ALL_MEDIA_TYPES;
			}
			ranges.add(new MediaRange(type));
		}
		return ranges.toArray(new MediaRange[ranges.size()]);
	}

	/**
	 * @return the bare <code>type/subtype</code> in lower case, without parameters; a wildcard is
	 *         returned as written (<code>*&#47;*</code>, <code>text/*</code>), never as null
	 */
	public String getType()
	{
		return type;
	}
}
