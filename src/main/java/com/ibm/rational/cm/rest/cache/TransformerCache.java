/*
 * Caches XSL Transformer objects under string keys, using each key unchanged as its ETag, so a key
 * and its ETag are the same string; constructors pass any cache rules on to AbstractCache.
 */
package com.ibm.rational.cm.rest.cache;

import java.util.Collection;
import java.util.List;

import javax.xml.transform.Transformer;

/**
 * A cache for XSL transforms, keyed and tagged by a string.
 *
 */
public class TransformerCache extends AbstractCache<String, Transformer>{
    public TransformerCache(List<ICacheRule<Transformer>> rules) {
    	super(rules);
    }
    public TransformerCache(ICacheRule<Transformer> rule) {
    	super(rule);
    }
    public TransformerCache() {
    	super();
    }

	@Override
	protected String computeETag(String key) {
		return key;
	}

	public Collection<CacheEntry<Transformer>> getAllCacheEntries() {
		return null;
	}
}
