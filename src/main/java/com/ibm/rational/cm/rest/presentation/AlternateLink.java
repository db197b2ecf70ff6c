/*
 * Holds a request URL, its query parameters and optional preferred dimensions, and turns the URL
 * and parameters into a full URL through URLBuilder when buildURL is called. The preferred
 * dimensions start as null and are filled only by setPreferredDimensions.
 */
package com.ibm.rational.cm.rest.presentation;

import com.ibm.rational.cm.rest.uri.URLBuilder;

import java.util.HashMap;
import java.util.Map;

public class AlternateLink {	
	
	private String fRequestURL = null;
	/**
	 * The one-argument constructor starts an empty map here, but the two-argument constructor
	 * keeps the caller's map itself, so later changes to that map show up in buildURL.
	 */
	private Map<String,String> fParameters = null;
	private Dimensions fPreferredDimensions;
	
	public AlternateLink(String href) {		
		fRequestURL = href;
		fParameters = new HashMap<String, String>();
		fPreferredDimensions = null;
	}

	public AlternateLink(String href, Map<String, String> parameters) {		
		fRequestURL = href;
		fParameters = parameters;
		fPreferredDimensions = null;
	}
	
	public String getRequestURL() {
		return fRequestURL;
	}
	
	public void setRequestURL(String requestURL) {
		this.fRequestURL = requestURL;
	}
	
	public Map<String,String> getParameters() {
		return fParameters;
	}	
	
	public void setParameters(Map<String,String> parameters) {
		this.fParameters = parameters;
	}
	
	public String buildURL() {
		return URLBuilder.buildURL(fRequestURL, fParameters);
	}

	public void setPreferredDimensions(Dimensions preferredDimensions) {
		this. fPreferredDimensions = preferredDimensions;
	}

	public Dimensions getPreferredDimensions() {
		return fPreferredDimensions;
	}	
}
