package com.ibm.rational.cm.rest.cache;

import java.util.List;

/**
 * The common methods for Change Management meta-data cache implementations.
 * 
 * <K> the cache key
 * <V> the value type
 * 
 */
public interface ICache<K,V> {
	/**
	 * store data in a cache entry and return its ETag. The key provided is not necessarily directly paired with the 
	 * generated ETag.
	 * 
	 * @param key the object to store in the cache
	 * @param data the value to store
	 * @return the etag that was stored
	 */
	String store(K key, V data);
	
	/**
	 * Get a cache entry for the provided key
	 * 
	 * @param val the key for which a cache entry is retrieved
	 * @return the cache entry for this key, or null if there is not a corresponding cache entry
	 */
	CacheEntry<V> get(K val);
	
	/**
	 * Get a cache entry by its ETag
	 * 
	 * @param etag the ETag of a cache entry
	 * @return the cache entry referred to by the provided etag, or null if it doesn't exist.
	 */
	CacheEntry<V> getByETag(String etag);
	
	/**
	 * Get the list of cache rules
	 * @return a list of IRules for this cache.
	 */
	List<ICacheRule<V>> getCacheRules();
	
	/**
	 * mark the cache as invalid.
	 */
	void invalidate();
}
