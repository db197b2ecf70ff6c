/*
 * Assembles URL strings in two ways. One appends a map of parameters to a base URL as an encoded
 * query string. The other builds a base URL from host, port, path and a secure flag. That second
 * form maps the scheme's default port to -1, so java.net.URL leaves the port out of the text.
 * Names and values are encoded through URIUtils.encode.
 */
package com.ibm.rational.cm.rest.uri;

import static com.ibm.rational.cm.rest.uri.URIConstants.PARAM_EQUALS;
import static com.ibm.rational.cm.rest.uri.URIConstants.PARAM_SEPARATOR;
import static com.ibm.rational.cm.rest.uri.URIConstants.QUERY_STRING_SEPARATOR;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Set;

public class URLBuilder {

	public static final int HTTP_DEFAULT_PORT = 80;
	public static final int HTTPS_DEFAULT_PORT = 443;

	public static String buildURL(final String baseURL, final Map<String, String> parameters) {
		StringBuffer url = new StringBuffer();
		url.append(baseURL);
		Set<String> keys = parameters.keySet();
		boolean first = true;
		// Parameters appear in the map's key iteration order. The first gets '?' and each later
		// one '&', and an empty map returns baseURL unchanged.
		for (String name : keys) {
			if (first) {
				url.append(QUERY_STRING_SEPARATOR);
				first = false;
			} else {
				url.append(PARAM_SEPARATOR);
			}
			try {
				String value = parameters.get(name);
				// A single trailing '=' is dropped because the separator is appended below. For
				// example, key "q=" with value "a b" yields "q=a%20b".
				if (name.endsWith(PARAM_EQUALS)){
					name = name.substring(0,name.length()-1);
				}
				url.append(URIUtils.encode(name));
				url.append(PARAM_EQUALS);
				//Check for null values.
				if (value!=null) {
					url.append(URIUtils.encode(value));
				}
			} catch (UnsupportedEncodingException e) {
				throw new IllegalArgumentException(e);
			}
		}
		return url.toString();
	}

	/**
	 * Build a base URL.
	 * <p>
	 * Example: http://host[:port][path]
	 * 
	 * @param host
	 * @param port
	 * @param path
	 * @param sslEnabled
	 * @return String representation of URL
	 * @throws MalformedURLException
	 */
	public static String buildURL(final String host, int port, final String path, boolean sslEnabled) throws MalformedURLException {
		port = normalizePort(sslEnabled, port);
		URL url = new URL(protocol(sslEnabled), host, port, path);
		return url.toString();
	}

	protected static String protocol(boolean sslEnabled) {
		return sslEnabled ? "https" : "http";
	}

	protected static int normalizePort(boolean sslEnabled, int port) {
		if (sslEnabled) {
			return HTTPS_DEFAULT_PORT == port ? -1 : port;
		}
		return HTTP_DEFAULT_PORT == port ? -1 : port;
	}
}
