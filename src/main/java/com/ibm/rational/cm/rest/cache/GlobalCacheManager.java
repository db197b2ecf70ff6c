package com.ibm.rational.cm.rest.cache;

import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.wvcm.stp.cq.CqUserDb;

import java.util.ArrayList;
import java.util.List;

import javax.wvcm.WvcmException;
import javax.xml.transform.Transformer;

/**
 * Coordinator and Manager for various cached items that are not user data
 * dependent.
 * 
 * 
 */
public class GlobalCacheManager {

	/**
	 * Singleton instance of this class.
	 */
	private static GlobalCacheManager instance = new GlobalCacheManager();

	/**
	 * Get the instance of the GlobalCacheManager.
	 * 
	 * @return the shared GlobalCacheManager
	 */
	public static GlobalCacheManager getInstance() {
		// The instance is created eagerly when the class loads, so every call returns the same
		// object.
		return instance;
	}

	/* Caches managed by this CacheManager */
	private TransformerCache m_transformerCache;
	/**
	 * The service description cache is not added to the caches list, unlike the transformer cache.
	 */
	private ByteArrayCache m_serviceDescriptionCache;
	private List<ICache<?,?>> caches = new ArrayList<ICache<?,?>>();

	private GlobalCacheManager() {
		m_transformerCache = new TransformerCache();
		m_serviceDescriptionCache = new ByteArrayCache();
		caches.add(m_transformerCache);
	}

	/**
	 * Add a Transformer to the transformer cache.
	 * 
	 * @param filePath
	 *            File path for the Transformer
	 * @param xFormer
	 *            Transformer to cache.
	 */
	public void cacheTransformer(String filePath, Transformer xFormer) {
		// The file path is the key.
		m_transformerCache.store(filePath, xFormer);
	}
	
	/**
	 * Return a cached Transformer for the given filePath, or null if one is not
	 * cached.
	 * 
	 * @param filePath
	 *            path used to find the transformer information,
	 * @return cached Transformer object or null if one cannot be found.
	 */
	public Transformer getTransformer(String filePath) {
		Transformer cachedTransformer = null;
		CacheEntry<Transformer> entry = m_transformerCache.get(filePath);
		if (entry != null) {
			cachedTransformer = entry.getObject();
		}
		return cachedTransformer;
	}
	
	/**
	 * Get the cached service description document. If it is not cached,
	 * null will be returned.
	 * 
	 * @param c The rest call that is processing the service document GET
	 * @param userDb CqUserDb object corresponding to the repository for which
	 * 				we are getting the service document
	 * @return The service description document, or null if not cached
	 * @throws WvcmException for network errors
	 */
	public byte[] getServiceDescription(RestCall c, CqUserDb userDb) throws WvcmException {
		// The key includes the schema revision, so a schema change makes the old document
		// unreachable rather than removing it.
		CacheEntry<byte[]> entry = m_serviceDescriptionCache.get(getServiceDescriptionKey(c, userDb));
		if (entry != null)
			return entry.getObject();
		else
			return null;
	}
	
	/**
	 * Get the cached service description document, given its etag
	 * 
	 * @param eTag eTag for the cached byte[] containing the service document
	 * @return cached service document byte[] or null if not found
	 * @throws WvcmException for network errors
	 */
	public byte[] getServiceDescription(String eTag) throws WvcmException {
		if (eTag != null) {
			CacheEntry<byte[]> entry = m_serviceDescriptionCache
					.getByETag(eTag);
			if ( entry != null ) { 
				return entry.getObject();
			}
		}
		return null;
	}
	
	/**
	 * Cache the service description document. 
	 * 
	 * @param c The rest call that is processing the service document GET
	 * @param userDb CqUserDb object corresponding to the repository for which
	 * 				we are getting the service document
	 * @param doc service description document byte[]
	 * @return eTag for the document
	 * @throws WvcmException for network errors
	 */
	public String cacheServiceDescription(RestCall c, CqUserDb userDb, byte[] doc) throws WvcmException {
		return m_serviceDescriptionCache.store(getServiceDescriptionKey(c,
				userDb), doc);
	}
	
	/**
	 * Computes the key used to find the cached service document. The key is:
	 * 
	 * base url + repository location + locale + schemaRev
	 * 
	 * @param c RestCall that requires the key
	 * @param userDb CqUserDb for the repository on which the call is running
	 * @return Unique key for the cached service description byte[]
	 * @throws WvcmException for network errors
	 */
	public String getServiceDescriptionKey(RestCall c, CqUserDb userDb) throws WvcmException {
		// The key has the form baseUrl/location/locale/schemaRev, so for example
		// ".../db/en_US/42". Each locale and each schema revision gets its own document.
		return c.getBaseUrl() + '/' + userDb.stpLocation() + '/'
				+ c.getServletRequest().getLocale().toString() + '/'
				+ userDb.getSchemaRev();
	}
	
	/**
	 * Get a cache eTag for the service document for a rest call and
	 * user db
	 * @param c the rest call
	 * @param userDb the userDb containing the data the call is requesting
	 * @return eTag value for the service document
	 * @throws WvcmException for network errors
	 */
	public String getServiceDescriptionETag(RestCall c, CqUserDb userDb) throws WvcmException {
		// For this cache the ETag is the key itself, so it can be given to clients and later
		// passed back to getServiceDescription(String).
		return m_serviceDescriptionCache.computeETag(getServiceDescriptionKey(c, userDb));
	}
	

}
