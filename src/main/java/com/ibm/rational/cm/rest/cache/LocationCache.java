package com.ibm.rational.cm.rest.cache;

import com.ibm.rational.wvcm.stp.StpLocation;

import java.util.List;

/**
 * Cache StpLocations with an ETag of the location's string value
 * 
 */
public class LocationCache extends AbstractCache<StpLocation, String>{
	public LocationCache(ICacheRule<String> r) {
		super(r);
	}
	
	public LocationCache(List<ICacheRule<String>> r) {
		super(r);
	}
	
	public LocationCache() {
    	super();
    }


	/**
	 * The ETag is the location's string form, so two locations with the same string share one
	 * ETag.
	 */
	@Override
	protected String computeETag(StpLocation obj) {
		return obj.toString();
	}
}
