/*
 * Caches byte arrays under string keys, and each key serves unchanged as its own ETag.
 */
package com.ibm.rational.cm.rest.cache;

public class ByteArrayCache extends AbstractCache<String, byte[]> {
	@Override
	protected String computeETag(String key) {
		// So get(key) and getByETag(key) reach the same map entry.
		return key;
	}
}
