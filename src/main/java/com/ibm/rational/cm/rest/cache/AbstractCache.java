package com.ibm.rational.cm.rest.cache;

import com.ibm.icu.util.Calendar;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Entries are keyed by the ETag computed from K, not by K itself. Rules can veto storing an entry
 * and can evict it when it is read.
 */
public abstract class AbstractCache<K,V> implements ICache<K,V> {
	protected Map<String, CacheEntry<V>> m_cacheMap = new Hashtable<String, CacheEntry<V>>();
	protected List<ICacheRule<V>> m_cacheRules = new Vector<ICacheRule<V>>();
	
	private ICacheLoader<K, V> m_cacheLoader = null;
	
	/**
	 * System property for disabling the record type cache.
	 */
	public static final String CACHE_ENABLE_PROPERTY = "record.type.cache.enabled"; //$NON-NLS-1$
	
	/**
	 * This is read once, when the class loads. With -Drecord.type.cache.enabled=false, store does
	 * nothing and returns null, so every get falls through to the loader.
	 */
	private static boolean useCache = true;
	
	static {
		String cacheEnabled = System.getProperty(CACHE_ENABLE_PROPERTY,
				Boolean.TRUE.toString());
		useCache = Boolean.parseBoolean(cacheEnabled);
		
	}
	
	/**
	 * Constructor.
	 * 
	 * @param rules
	 *            ICacheRules for this Cache.
	 */
	public AbstractCache(List<ICacheRule<V>> rules) {
		// The rules are copied into this cache's own Vector, so later changes to the caller's list
		// are not seen.
		m_cacheRules.addAll(rules);
	}

	/**
	 * Constructor.
	 * 
	 * @param rule
	 *            ICacheRule for this Cache to validate the cache.
	 */
	public AbstractCache(ICacheRule<V> rule) {
		this(Collections.singletonList(rule));
	}

	/**
	 * Constructor.
	 * 
	 * @param rule
	 *            ICacheRule for this Cache to validate the cache.
	 * @param loader
	 *            ICacheLoader used to load missing entries.
	 */
	public AbstractCache(ICacheRule<V> rule, ICacheLoader<K, V> loader) {
		this(Collections.singletonList(rule));
		m_cacheLoader = loader;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param loader
	 *            ICacheLoader used to load missing entries.
	 */
	public AbstractCache(ICacheLoader<K, V> loader) {
		m_cacheLoader = loader;
	}
	
	/**
	 * Constructor.
	 */
	public AbstractCache() {
	}
	
	/** {@inheritDoc} */
	public synchronized CacheEntry<V> get(K key) {
		// The cache is checked first. The loader is used only on a miss, including a miss caused
		// by a rule evicting the entry.
		String eTag = computeETag(key);
		CacheEntry<V> entry = getByETag(eTag);
		
		// try to build the object
		if(entry == null && m_cacheLoader != null) {
			ICacheLoader<K, V> loader = getCacheLoader();
			 if(loader != null) {
				 V loadedObject = loader.load(key);
				 if(loadedObject != null) {
					 // store returns null when caching is disabled; the loaded object is then
					 // returned in an entry that is not kept. If a rule refuses the entry, the
					 // second lookup finds nothing and the result is null.
					 eTag = store(key, loadedObject);
					 if(eTag != null) {
						 return getByETag(eTag);
					 }
					 return new CacheEntry<V>(loadedObject, computeETag(key), Calendar.getInstance().getTimeInMillis());
				 }
			 }
		}
		return entry;
	}
	
	public List<ICacheRule<V>> getCacheRules() {
		return m_cacheRules;
	}
	
	/** {@inheritDoc} */
	public synchronized String store(K key, V value) {
		// A null ETag means nothing was stored.
		String eTag = null;
		if (useCache) {
			 eTag = computeETag(key);
			storeByETag(eTag, value);
		}
		return eTag;
	}
	
	/** {@inheritDoc} */
	public synchronized void storeByETag(String eTag, V value) {
		if (useCache) {
			long time = Calendar.getInstance().getTimeInMillis();
			CacheEntry<V> cacheEntry = new CacheEntry<V>(value, eTag, time);
			boolean shouldAdd = true;
			// ask cache rules if should cache the entry
			for(Iterator<ICacheRule<V>> ii = getCacheRules().iterator(); ii.hasNext() && shouldAdd;) {
				shouldAdd = ii.next().aboutToCache(cacheEntry);
			}
			if(shouldAdd){
				// An existing entry with the same ETag is replaced, and its cache time is reset.
				m_cacheMap.put(eTag, cacheEntry);
			}
		}
	}
	
	/** {@inheritDoc} */
	public CacheEntry<V> getByETag(String eTag) {
		CacheEntry<V> entry = m_cacheMap.get(eTag);
		
		if (entry != null) {
			// ask cache rules if the entry is still valid
			ICacheRule<V> rule;
			// The entry must pass every rule. The first rule that fails removes it from the map.
			for(Iterator<ICacheRule<V>> ii = getCacheRules().iterator(); ii.hasNext();) {
				rule = ii.next();
				if (!rule.validate(entry)) {
					m_cacheMap.remove(eTag);
					entry = null;
					break;
				}
			}
		}
		return entry;
	}
	
	/**
	 * Compute an ETag given the cache object key
	 * 
	 * @param key The key to the cache object
	 * @return The ETag for that object.
	 */
	protected abstract String computeETag(K key);
	
	/** {@inheritDoc} */
	public void invalidate() {
		// This clears the stored entries only. The rules and the loader are kept.
		m_cacheMap.clear();
	}
	
	/**
     * @param loader the m_cacheLoader to set
     */
    protected void setCacheLoader(ICacheLoader<K, V> loader) {
        m_cacheLoader = loader;
    }
    
    /**
     * @return the m_cacheLoader
     */
    protected ICacheLoader<K, V> getCacheLoader() {
        return m_cacheLoader;
    }
}
