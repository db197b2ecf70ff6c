package com.ibm.rational.cm.rest.uri;

/**
 * Utility class to parse through URL parts.
 * 
 */
public class URLTokenizer {

	protected int		fIdx	= 0;

	protected int		fSize	= 0;

	protected String	fBaseStr	= null;
	
	protected String[] fParts;
	
	public URLTokenizer(String uri) {
		if (uri == null) {
			// A null URI is treated as an empty one, so there is always at least one part.
			fBaseStr = "";
		} else if ((uri.length() > 0) && (uri.charAt(0) == '/')) {
			fBaseStr = uri.substring(1);
		} else {
			fBaseStr = uri;
		}
		// String.split drops trailing empty strings, so "a/b/" gives two parts, but an inner
		// "a//b" keeps its empty part.
		fParts = fBaseStr.split("/"); //$NON-NLS-1$
		fSize = fParts.length;
	}

	/**
	 * Return the un-parsed portion of the base url
	 * @return remainder of url, '/' delimiters intact
	 */
	public String getStringRemainder() {
		StringBuffer sb	= new StringBuffer(32);
		int cIdx	= fIdx;
		
		while (hasMoreTokens()) {
			sb.append(nextToken());
			if (hasMoreTokens()) {
				sb.append("/"); //$NON-NLS-1$
			}
		}
		// The cursor is put back, so reading the remainder does not consume any tokens.
		fIdx	= cIdx;
		
		return sb.toString();
	}

	/**
	 * Get the next token and advance the cursor.
	 * 
	 * @return next part of url
	 */
	public String nextToken() {
		if (hasMoreTokens()) {
			return fParts[fIdx++];
		}
		return null;
	}

	/**
	 * True if more url parts exist.
	 * 
	 * @return true if more parts exist
	 */
	public boolean hasMoreTokens() {
		if (fIdx < fSize) {
			return true;
		}
		return false;
	}
	
	/**
	 * Return the next token without advancing the cursor.
	 * 
	 * @return next part of url
	 */
	public String peekNextToken() {
		if (hasMoreTokens()) {
			return fParts[fIdx];
		}
		return null;
	}
}
