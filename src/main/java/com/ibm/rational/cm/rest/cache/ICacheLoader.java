package com.ibm.rational.cm.rest.cache;

/**
 * Interface for functions that determine how to load an object into a cache.
 *
 * @param <K> used to lookup a value in the cache.
 * @param <V> the loaded value
 */
public interface ICacheLoader<K,V> {
	/**
	 * Generate the value corresponding to the provided key. Used to populate caches.
	 * 
	 * @param key the object to construct a value for
	 * @return the value corresponding to the key
	 */
	V load(K key);
}
