package com.ibm.rational.cm.rest.cache;

/**
 * Any implementation of this interface is responsible for validating that a cache entry is to be used and evaluating 
 * whether an object should be cached.
 * 
 * <T> type of cached object this rule applies to.
 */
public interface ICacheRule<T>{
	/**
	 * Check to see if the cache is valid
	 * @param ce a cache entry to check
	 * @return false if the cache entry should be invalidated.
	 */
	boolean validate(CacheEntry<T> ce);
	/**
	 * Check to see if the data should be cached
	 * @param c a cache entry to check
	 * @return true if the entry should be cached
	 */
	boolean aboutToCache(CacheEntry<T> c);
}
