package com.ibm.rational.cm.rest.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The ETag and the cache time are kept as strings in the data map, next to any other string data
 * that callers attach.
 */
public class CacheEntry<T> {
	/**
	 * Key for the ETag of the cache entry.
	 */
	public static final String ETAG_KEY = "eTag"; //$NON-NLS-1$
	
	/**
	 * Key for the time the cache entry was added to the cache.
	 */
	public static final String CACHE_TIME_KEY = "cacheTime"; //$NON-NLS-1$
	
	private T m_cachedObject = null;
	private Map<String, String> m_data = Collections
			.synchronizedMap(new HashMap<String, String>());
	
	/**
	 * Constructor.
	 * 
	 * @param object
	 *            item to be cached.
	 * @param eTag
	 *            saved eTag for the cachedObject.
	 * @param entryTime Time the cache entry was added to the cache
	 */
	public CacheEntry(T object, String eTag, long entryTime) {
		m_cachedObject = object;
		setData(ETAG_KEY, eTag);
		// The time is stored as decimal text. For example, 1000 is stored as "1000", and getTime
		// parses it back.
		setData(CACHE_TIME_KEY, Long.toString(entryTime));
	}

	/**
	 * Retrieves the etag associated with the cachedObject.
	 * 
	 * @return eTag for the associated cachedObject.
	 */
	public String getETag() {
		return getData(ETAG_KEY); 
	}
	
	/**
	 * Retrieves the cached object.
	 * 
	 * @return cachedObject of interest.
	 */
	public T getObject() {
		return m_cachedObject;
	}
	
	/**
	 * Get the time the cache entry was added to the cache
	 * 
	 * @return long The time in ms since Jan 1 1970 00:00:00 UTC
	 */
	public long getTime() {
		// This throws NumberFormatException if CACHE_TIME_KEY has been overwritten through setData
		// with something that is not a number.
		return Long.parseLong(getData(CACHE_TIME_KEY));
	}

	/**
	 * Get data from the cache config object using the supplied key.
	 * 
	 * @param key The data to get.
	 * 
	 * @return The requested data.
	 */
	public String getData(String key) {
		return m_data.get(key);
	}

	/**
	 * Set data for a cache entry
	 * 
	 * @param key The data key
	 * @param value The value for the data key
	 */
	public void setData(String key, String value) {
		// Overwriting ETAG_KEY or CACHE_TIME_KEY here changes what getETag and getTime return.
		m_data.put(key, value);
	}
}
