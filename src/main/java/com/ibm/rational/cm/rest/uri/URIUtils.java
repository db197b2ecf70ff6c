package com.ibm.rational.cm.rest.uri;

import static com.ibm.rational.cm.rest.uri.URIConstants.EMPTY;
import static com.ibm.rational.cm.rest.uri.URIConstants.PARAM_EQUALS;
import static com.ibm.rational.cm.rest.uri.URIConstants.PARAM_SEPARATOR;
import static com.ibm.rational.cm.rest.uri.URIConstants.PATH_SEPARATOR;
import static com.ibm.rational.cm.rest.uri.URIConstants.PATH_SEPARATOR_CHAR;
import static com.ibm.rational.cm.rest.uri.URIConstants.QUERY_STRING_SEPARATOR;
import static com.ibm.rational.cm.rest.uri.URIConstants.SCHEME_SEPARATOR;

import com.ibm.icu.text.MessageFormat;
import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.controller.RestUriHandler;
import com.ibm.rational.cm.rest.controller.RestUriHandlerRegistry;
import com.ibm.rational.cm.rest.controller.SessionManager;
import com.ibm.rational.cm.rest.handlers.CqRestUriHandler;
import com.ibm.rational.cm.rest.response.RestException;
import com.ibm.rational.wvcm.stp.cq.CqFieldDefinition;
import com.ibm.rational.wvcm.stp.cq.CqRecord;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;
import com.ibm.rational.wvcm.stp.cq.CqResource;
import com.ibm.rational.wvcm.stp.cq.CqUserDb;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletResponse;
import javax.wvcm.Resource;
import javax.wvcm.WvcmException;

/**
 * Builds and parses REST paths with string concatenation; no trailing slash is stripped, so
 * callers must not pass one where a segment follows.
 */
public class URIUtils {

	/**
	 * Given a resource which is related to a rest handler, return its uri
	 * 
	 * @param resource
	 * @return
	 * @throws WvcmException
	 */
	public static String getLink(RestCall restCall, Resource resource) throws WvcmException {
		try {
			// Throws ClassCastException if the resource is not a CqResource or its handler is not
			// a CqRestUriHandler.
			CqRestUriHandler crc = (CqRestUriHandler) RestUriHandlerRegistry.getInstance().getResourceHandler(((CqResource) resource).proxyType());
			if (crc == null) {
				// not a resource with a rest handler
				return ""; //$NON-NLS-1$
			}
			
			StringBuffer baseUrl = null;
			String baseUrlStr = restCall.getBaseURLForHandler(crc);
			if (baseUrlStr != null) {
				baseUrl = new StringBuffer(baseUrlStr);
			} else {
				baseUrl = new StringBuffer(restCall.getBaseRequestURI());
			}
			String context = crc.getUri();
			String resourceIdentifier = crc.getUniqueResourceIdentifier((CqResource) resource);
			if (baseUrl.lastIndexOf(PATH_SEPARATOR) != baseUrl.length() - 1) {
				baseUrl.append(PATH_SEPARATOR);
			}
			baseUrl.append(context);
			baseUrl.append(PATH_SEPARATOR);
			// With a null identifier the link ends in "context/", not in an identifier.
			if (resourceIdentifier != null) {
				baseUrl.append(encode(resourceIdentifier));
			}
			return baseUrl.toString();
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static String getCqWebRecordContext(RestCall restCall) throws UnsupportedEncodingException, NumberFormatException, MalformedURLException {
		StringBuffer location = new StringBuffer();
		String cqWebBaseUri = SessionManager.getInstance().getCqWebURL();
		location.append(cqWebBaseUri);
		// Throws NullPointerException if no web URL is configured.
		if (!cqWebBaseUri.endsWith(PATH_SEPARATOR)) {
			location.append(PATH_SEPARATOR_CHAR);
		}
		location.append("restapi"); //$NON-NLS-1$
		location.append(PATH_SEPARATOR_CHAR);
		CqUserDb db = restCall.getUserDb();
		// Only the first two repository segments are used; they are encoded separately so that a
		// slash inside one stays escaped.
		String[] repo = db.stpLocation().getRepoSegments(2);
		location.append(encode(repo[0]));
		location.append(PATH_SEPARATOR_CHAR);
		location.append(encode(repo[1]));
		location.append(PATH_SEPARATOR_CHAR);
		location.append("RECORD"); //$NON-NLS-1$
		return location.toString();
	}

	public static String getJazzContext(RestCall restCall) {
		StringBuffer location = new StringBuffer();
		String rcmUri = SessionManager.getInstance().getJazzContext(restCall);
		location.append(rcmUri);
		if (!rcmUri.endsWith(PATH_SEPARATOR)) {
			location.append(PATH_SEPARATOR_CHAR);
		}
		return location.toString();
	}

	public static String getRcmRecordModuleURI(RestCall restCall) throws UnsupportedEncodingException {
		StringBuffer location = new StringBuffer();
		String jazzContext = SessionManager.getInstance().getJazzContext(restCall);
		// An empty context is treated like a missing one and replaced by the server context URL.
		if (jazzContext == null || jazzContext.length() == 0) {
			jazzContext = restCall.getServerContextUrl();
		}
		location.append(jazzContext);
		if (!jazzContext.endsWith(PATH_SEPARATOR)) {
			location.append(PATH_SEPARATOR_CHAR);
		}
		location.append("_ajax-modules"); //$NON-NLS-1$
		location.append(PATH_SEPARATOR_CHAR);
		location.append("com.ibm.rational.cm.Record"); //$NON-NLS-1$
		return location.toString();
	}

	/**
	 * Find the resource id (eg, record db id) for the uri and host for this call
	 * 
	 * @param restCall
	 * @return
	 * @throws RestException
	 */
	public static String findResourceId(RestCall restCall) throws RestException {
		String url = restCall.getRequestUri();
		return findResourceId(restCall, url);
	}

	/**
	 * find the resource id for the given rest URI
	 * 
	 * @param restCall
	 * @param url
	 * @return
	 * @throws RestException
	 */
	public static String findResourceId(RestCall restCall, String url) throws RestException {
		// Plain prefix match: a URL on another host, or with a different scheme or port, gives a
		// 400 error.
		if (url.startsWith(restCall.getServerUrl())) {
			return getUrlValue(url, "record"); //$NON-NLS-1$
		} else {
			throw new RestException(HttpServletResponse.SC_BAD_REQUEST, MessageFormat.format(restCall.clientMessages().getString("URIUtils.hostNotRecognized"), new String[] { url })); //$NON-NLS-1$
		}
	}

	/**
	 * Find the field name for this rest call uri
	 * 
	 * @param restCall
	 * @return
	 */
	public static String findFieldName(RestCall restCall) {
		return getUrlValue(restCall.getBaseRequestURI(), "field"); //$NON-NLS-1$
	}

	/**
	 * Find the record type name for this rest call uri
	 * 
	 * @param restCall
	 * @return
	 */
	public static String findRecordTypeId(RestCall restCall) {
		return getUrlValue(restCall.getBaseRequestURI(), "record-type"); //$NON-NLS-1$
	}

	/**
	 * Get the last uri segment from the request url
	 * 
	 * @param restCall
	 * @return
	 */
	public static String lastURISegment(RestCall restCall) {
		// getPathInfo may return null; the tokenizer then sees an empty string.
		return lastURISegment(restCall.getServletRequest().getPathInfo());
	}

	/**
	 * Get the last uri segment from a url string
	 * 
	 * @param uri
	 * @return
	 */
	public static String lastURISegment(String uri) {
		URLTokenizer tokenizer = new URLTokenizer(uri);
		// An empty path still splits into one empty part, so this returns "" rather than null for
		// "" or "/".
		if (tokenizer.fSize > 0) {
			return tokenizer.fParts[tokenizer.fSize - 1];
		}
		return null;
	}

	/**
	 * Get the URI for the given record typeId and dbid
	 * 
	 * @param restCall
	 * @param typeDBID
	 * @param dbid
	 * @return
	 */
	public static String getRecordLink(RestCall restCall, String typeDBID, String dbid) {
		RestUriHandler recordHandler = RestUriHandlerRegistry.getInstance().getResourceHandler("cq-record"); //$NON-NLS-1$

		if (recordHandler != null) {
			String url = restCall.getBaseURLForHandler(recordHandler);
			StringBuffer baseUrl = new StringBuffer();
			if (url != null) {
				baseUrl.append(url);
				// Same trailing-slash rule as in getLink, so the base never ends up with a doubled
				// slash.
				if (baseUrl.lastIndexOf(PATH_SEPARATOR) != baseUrl.length() - 1) {
					baseUrl.append(PATH_SEPARATOR);
				}

				baseUrl.append("record"); //$NON-NLS-1$
				baseUrl.append(PATH_SEPARATOR);

				// Identifiers are joined as "typeDBID-dbid" and are not encoded, e.g.
				// "16777224-33554437".
				baseUrl.append(typeDBID);
				baseUrl.append("-"); //$NON-NLS-1$
				baseUrl.append(dbid);

				return baseUrl.toString();
			}
		}
		return null;
	}

	/**
	 * Get the field URI for the given record type and dbid, and the field locator value
	 * 
	 * @param restCall
	 * @param typeDBID
	 * @param dbid
	 * @param locatorValue
	 * @return
	 */
	public static String getFieldLink(RestCall restCall, String typeDBID, String dbid, String locatorValue) {
		// getRecordLink returns null when no "cq-record" handler or base URL exists, and the
		// buffer constructor then throws NullPointerException.
		String resourceURI = getRecordLink(restCall, typeDBID, dbid);

		StringBuffer buff = new StringBuffer(resourceURI);
		buff.append(PATH_SEPARATOR);
		buff.append("field"); //$NON-NLS-1$
		buff.append(PATH_SEPARATOR);
		// The locator value is appended without encoding, unlike the identifier in getLink.
		buff.append(locatorValue);
		return buff.toString();
	}

	public static String getFieldLink(RestCall restCall, Resource record, String locatorValue) throws WvcmException {
		String resourceURI = getLink(restCall, record);
		StringBuffer buff = new StringBuffer(resourceURI);
		buff.append(PATH_SEPARATOR);
		buff.append("field"); //$NON-NLS-1$
		buff.append(PATH_SEPARATOR);
		buff.append(locatorValue);
		return buff.toString();
	}

	/**
	 * Get the attachment URI for the given record, field locator value and attachment dbid
	 * 
	 * @param restCall
	 * @param record
	 * @param fieldName
	 * @param fieldDBID
	 * @param attachmentDBID
	 * @return
	 * @throws WvcmException
	 */
	public static String getAttachmentLink(RestCall restCall, Resource record, String fieldName, String fieldDBID, String attachmentDBID)
			throws WvcmException {
		String fieldLink = getFieldLink(restCall, record, fieldName);
		StringBuffer buffer = new StringBuffer(fieldLink);
		buffer.append(PATH_SEPARATOR);
		buffer.append("attachment"); //$NON-NLS-1$
		buffer.append(PATH_SEPARATOR);
		buffer.append(fieldDBID);
		buffer.append("-"); //$NON-NLS-1$
		buffer.append(attachmentDBID);
		return buffer.toString();
	}

	public static String addParameter(String baseURI, String name, String value) {
		StringBuffer buff = new StringBuffer(baseURI);
		// Always prefixes "&", so the base must already hold a "?" and at least one parameter.
		buff.append(PARAM_SEPARATOR);
		buff.append(name);
		buff.append(PARAM_EQUALS);
		buff.append(value);
		return buff.toString();
	}

	public static String getRepoName(RestCall restCall) {
		return getUrlValue(restCall.getRequestUri(), "repo"); //$NON-NLS-1$
	}

	public static String getUserDatabaseName(RestCall restCall) {
		return getUrlValue(restCall.getRequestUri(), "db"); //$NON-NLS-1$
	}

	/**
	 * Return the value for the given label in a uri path
	 * 
	 * @param uri
	 * @param label
	 * @return
	 */
	public static String getUrlValue(String uri, String label) {
		URLTokenizer tokenizer = new URLTokenizer(uri);

		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			// Returns the segment that follows the first matching label; a label that is the final
			// segment is skipped and the search goes on.
			if (token.equals(label) && tokenizer.hasMoreTokens()) {
				return tokenizer.nextToken();
			}
		}

		return null;
	}

	/**
	 * Encode a string according to the CQ encoding rules (UTF-8).
	 * 
	 * @param str
	 *            The string to be encoded. It can not be null.
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static String encode(String str) throws UnsupportedEncodingException {
		if (str == null) {
			throw new IllegalArgumentException("str must not be null"); //$NON-NLS-1$
		}

		String newStr = URLEncoder.encode(str, "UTF-8"); //$NON-NLS-1$

		// URLEncoder applies form encoding, which turns spaces into "+"; this turns them into
		// "%20", the path-style encoding, so "a b" becomes "a%20b". A literal "+" is already "%2B"
		// and is left as is.
		newStr = newStr.replaceAll("\\+", "%20"); //$NON-NLS-1$ //$NON-NLS-2$

		return newStr;
	}

	public static String getChoiceListLink(RestCall restCall, CqFieldDefinition field) throws WvcmException {
		return getChoiceListLink(restCall, field.getRecordType(), field.getDisplayName());
	}

	public static String getChoiceListLink(RestCall restCall, CqRecordType type, String field) throws WvcmException {
		String url = getLink(restCall, type);
		StringBuffer buffer = new StringBuffer(url);
		buffer.append(PATH_SEPARATOR);
		buffer.append("choice-list");
		buffer.append(PATH_SEPARATOR);
		// The query follows a trailing slash, giving ".../choice-list/?oslc_cm.properties=field";
		// the field name is not encoded.
		buffer.append(QUERY_STRING_SEPARATOR);
		buffer.append("oslc_cm.properties");
		buffer.append(PARAM_EQUALS);
		buffer.append(field);
		return buffer.toString();
	}

	public static String getChoiceListLink(RestCall restCall, CqRecord record, String actionName, String field) throws WvcmException {
		String url = getLink(restCall, record);
		StringBuffer buffer = new StringBuffer(url);
		buffer.append(PATH_SEPARATOR);
		buffer.append("choice-list");
		buffer.append(PATH_SEPARATOR);
		buffer.append(QUERY_STRING_SEPARATOR);
		buffer.append("oslc_cm.properties");
		buffer.append(PARAM_EQUALS);
		buffer.append(field);
		buffer.append(PARAM_SEPARATOR);
		buffer.append("rcm.action");
		buffer.append(PARAM_EQUALS);
		buffer.append(actionName);
		return buffer.toString();
	}

	public static String normalizeUri(String url) {
		if (url == null) {
			return null;
		}
		
		int index = url.indexOf(SCHEME_SEPARATOR);
		String left = EMPTY;
		String right = url;
		if (index > -1) {
			left = url.substring(0, index + 2);
			right = url.substring(index + 2, url.length());
		}
		
		// collapse repeated path separators after the scheme
		right = right.replaceAll("//+", PATH_SEPARATOR); //$NON-NLS-1$
		StringBuilder builder = new StringBuilder(left);
		builder.append(right);
		return builder.toString();
	}

} // URIUtils
