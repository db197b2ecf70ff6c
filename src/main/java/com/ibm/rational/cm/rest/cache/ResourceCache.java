package com.ibm.rational.cm.rest.cache;

import java.util.List;

import javax.wvcm.Resource;

/**
 * Used to cache resources. Uses a resource's location as an ETag.
 * 
 * <K> type of resource used as the cache key
 * <V> type of cached value
 */
public class ResourceCache<K extends Resource, V> extends AbstractCache<K,V>{
	
	/**
	 * Instances built without a loader must be filled through store.
	 */
	public ResourceCache() {
    	super();
    }
    
    public ResourceCache(ICacheRule<V> r) {
    	super(r);
    }
    
    public ResourceCache(List<ICacheRule<V>> r) {
    	super(r);
    }
    
    public ResourceCache(ICacheRule<V> r, ICacheLoader<K,V> l) {
    	super(r,l);
    }

    public ResourceCache(ICacheLoader<K,V> l) {
    	super(l);
    }

	@Override
	protected String computeETag(K resource) {
		// The ETag is the resource's location string, so resources at the same location share one
		// entry's ETag.
		return resource.location().string();
	}
}
