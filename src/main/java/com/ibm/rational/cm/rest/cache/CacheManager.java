package com.ibm.rational.cm.rest.cache;

import com.ibm.rational.cm.rest.presentation.Dimensions;
import com.ibm.rational.cm.rest.session.ILoginListener;
import com.ibm.rational.cm.rest.session.LoginDispatcher;
import com.ibm.rational.wvcm.stp.StpLocation;
import com.ibm.rational.wvcm.stp.cq.CqFieldDefinition;
import com.ibm.rational.wvcm.stp.cq.CqFieldValue;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;
import com.ibm.rational.wvcm.stp.cq.CqUserDb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.wvcm.PropertyRequestItem;
import javax.wvcm.WvcmException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * Coordinator and Manager for various cached items.
 * 
 */
public class CacheManager {
	
	/**
	 * Map of repository location to CacheManager.
	 */
	private static HashMap<String, CacheManager> userDbCacheManagers = new HashMap<String, CacheManager>();
	
	/**
	 * PropertyRequest used to filter cacheable properties out of CqUserDb.
	 */
	public static final PropertyRequestItem.PropertyRequest USER_DB_REQUEST = new PropertyRequestItem.PropertyRequest(
			new PropertyRequestItem[] { CqUserDb.SCHEMA_REV,
					CqUserDb.STABLE_LOCATION });
	
	/**
	 * schema revision used to determine change in repository state
	 */
	protected long dbVersion = -1;
	
	/**
	 * Each manager has its own log, and the login listener writes through the log of the manager
	 * that created it.
	 */
	private Log log = LogFactory.getLog(CacheManager.class);

	/**
	 * Only one listener exists for all repositories. It is an inner instance of the first manager
	 * created, and compares each login's schema revision with that of the repository's own manager.
	 */
	private static CacheManagerLoginListener listener = null;

	/**
	 * Get the instance of the repository CacheManager.
	 * 
	 * @param userDb CqUserDb used to lookup the proper CacheManager
	 * 
	 * @return CacheManager for the given repository
	 * @throws WvcmException
	 */
	public synchronized static CacheManager getInstance(CqUserDb userDb)
			throws WvcmException {
		// Managers are keyed by the string form of the repository location. For a null userDb this
		// returns null without registering anything.
		if (userDb != null) {
			String loc = userDb.location().toString();
            if (userDbCacheManagers.containsKey(loc)) {
                return userDbCacheManagers.get(loc);
            }
			CacheManager manager = new CacheManager();
			if (listener == null) {
				listener = manager.new CacheManagerLoginListener();
			}
			// The schema revision is fetched from the server only if the given proxy does not
			// already hold it.
			if (!userDb.hasProperties(USER_DB_REQUEST)) {
				userDb = (CqUserDb) userDb.doReadProperties(USER_DB_REQUEST);
			}
			// The manager stores the revision when it is created. The login listener later
			// compares against a revision to decide whether to replace the manager.
			manager.dbVersion = userDb.getSchemaRev();
			userDbCacheManagers.put(loc, manager);
			return manager;
		}
		return null;
	}
	
	/* Caches managed by this CacheManager */
	private ResourceCache<CqRecordType, RecordTypeInfo> m_recordTypeCache;
	private LocationCache m_userFriendlyToStableLocationCache;
	private LocationCache m_stableLocationToUserFriendlyCache;
	private ResourceCache<CqRecordType, Map<String, CqFieldDefinition.Requiredness>> m_requirednessCache;
	/**
	 * This list gathers the caches so they can be handled together. Only the requiredness cache
	 * has a loader.
	 */
	private List<ICache<?, ?>> caches = new ArrayList<ICache<?,?>>();
	
	
	private CacheManager() {
		m_recordTypeCache = new ResourceCache<CqRecordType, RecordTypeInfo>();
		m_userFriendlyToStableLocationCache = new LocationCache();
		m_stableLocationToUserFriendlyCache = new LocationCache();
		// Requiredness is loaded on demand the first time it is looked up.
		m_requirednessCache = new ResourceCache<CqRecordType, Map<String, CqFieldDefinition.Requiredness>>(new FieldRequirednessCacheLoader());
		caches.add(m_recordTypeCache);
		caches.add(m_userFriendlyToStableLocationCache);
		caches.add(m_stableLocationToUserFriendlyCache);
		caches.add(m_requirednessCache);
	}
	
	/**
	 * Add a record definition document to the cache.
	 * 
	 * @param type
	 *            record type that contains the record definition
	 * @param def
	 *            XML document containing the record definition
	 * @return eTag associated with the record definition, for use with
	 *         {@link #getRecordDefinition(String)}
	 * @throws WvcmException for network errors
	 */
	public String cacheRecordDefinition(CqRecordType type, Document def)
			throws WvcmException {
		// Building or fetching the info also caches it under both the stable and the user-friendly
		// form of the type. The definition set here is therefore seen through either key.
		RecordTypeInfo info = buildRecordTypeInfo(type);
		info.setRecordDef(def);
		// The info is also stored under the caller's location, and the returned ETag refers to
		// that entry.
		return m_recordTypeCache.store(type, info);
	}

	/**
	 * Build or get from the cache the RecordTypeInfo for the CqRecordType
	 * @param type Record type for which info is being built.
	 * @return RecordTypeInfo about the CqRecordType supplied
	 * @throws WvcmException for network errors
	 */
	private RecordTypeInfo buildRecordTypeInfo(CqRecordType type)
			throws WvcmException {
		// Both a cache hit and a build give the same shared RecordTypeInfo object, so callers see
		// each other's changes to it.
		CacheEntry<RecordTypeInfo> entry = m_recordTypeCache.get(type);
		RecordTypeInfo info = null;
		if (entry == null) {
			info = new RecordTypeInfo(type);
			// put the stable location in the cache
			CqRecordType stable = type.cqProvider().cqRecordType(
					type.cqProvider().stpLocation(info.getStableLocation()));
			m_recordTypeCache.store(stable, info);
			CqRecordType friendly = type.cqProvider().cqRecordType(
					type.cqProvider().stpLocation(
							info.getUserFriendlyLocation()));
			m_recordTypeCache.store(friendly, info);
		} else {
			info = entry.getObject();
		}
		return info;
	}

	/**
	 * Put the stable and user friendly locations into a cache.
	 * 
	 * @param userFriendly
	 *            StpLocation for the user friendly location
	 * @param stpLocation
	 *            StpLocation for the stable location
	 * @return The eTag associated with the StpLocation
	 */
	public String storeUserFriendlyLocationToStableLocation(StpLocation userFriendly, StpLocation stpLocation) {
		return m_userFriendlyToStableLocationCache.store(userFriendly,
				stpLocation.toString());
	}
	
	/**
	 * Put the stable and user friendly locations into a cache.
	 * 
	 * @param stableLocation
	 *            StpLocation for the stable location
	 * @param userFriendly
	 *            StpLocation for the user friendly location
	 * @return The eTag associated with the StpLocation
	 */
	public String storeStableLocationToUserFriendly(StpLocation stableLocation, StpLocation userFriendly) {
		return m_stableLocationToUserFriendlyCache.store(stableLocation,
				userFriendly.toString());
	}

	/**
	 * Lookup and return the record definition Document for the given CqRecordType.
	 * @param type CqRecordType that describes the record type fields
	 * @return Document representing the record definition
	 * @throws WvcmException for network errors
	 */
	public Document getRecordDefinition(CqRecordType type)
			throws WvcmException {
		RecordTypeInfo info = buildRecordTypeInfo(type);
		return info.getRecordDef();
	}

	/**
	 * Lookup and return the record definition Document for the given eTag.
	 * @param eTag eTag used to look up the record definition
	 * @return Document object representing the record definition for the eTag.
	 */
	public Document getRecordDefinition(String eTag) {
		// A null ETag gives null. An entry that fails validation counts as a miss.
		if (eTag != null) {
			CacheEntry<RecordTypeInfo> entry = m_recordTypeCache
					.getByETag(eTag);
			if ( entry != null ) { 
				return entry.getObject().getRecordDef();
			}
		}
		return null;
	}

	/**
	 * A map of field name to field value type
	 * 
	 * @param recordType Record type that describes the fields.
	 * @return A map of field name to field value type
	 * @throws WvcmException for network errors
	 * @see RecordTypeInfo#getFieldTypes()
	 */
	public Map<String, Object> getFieldValueTypeMap(CqRecordType recordType)
			throws WvcmException {
		RecordTypeInfo info = buildRecordTypeInfo(recordType);
		return info.getFieldTypes();
	}
	
	/**
	 * A map of field name to field value type for queries
	 * 
	 * @param recordType Record type that describes the fields.
	 * @return A map of field name to field value type
	 * @throws WvcmException for network errors
	 * @see RecordTypeInfo#getFieldTypesForQuery()
	 */
	public Map<String, CqFieldValue.ValueType> getFieldValueTypeForQueryMap(CqRecordType recordType)
			throws WvcmException {
		RecordTypeInfo info = buildRecordTypeInfo(recordType);
		return info.getFieldTypesForQuery();
	}
	
	/**
	 * Map of field name to referenced CqRecordType
	 * 
	 * @param recordType Record type that describes the fields.
	 * @return Map of field name to referenced CqRecordType
	 * @throws WvcmException for network errors
	 * @see RecordTypeInfo#getReferenceRecordTypes()
	 */
	public Map<String, String> getReferencedRecordTypeMap(CqRecordType recordType)
			throws WvcmException {
		RecordTypeInfo info = buildRecordTypeInfo(recordType);
		return info.getReferenceRecordTypes();
	}
	
	/**
	 * Map of field name to referenced CqRecordType stable location eTag
	 * 
	 * @param recordType Record type that describes the fields.
	 * @return Map of field name to referenced CqRecordType stable location eTag
	 * @throws WvcmException for network errors
	 * @see RecordTypeInfo#getReferenceRecordTypeStableLocations()
	 */
	public Map<String, String> getReferencedRecordTypeStableLocationMap(CqRecordType recordType)
			throws WvcmException {
		RecordTypeInfo info = buildRecordTypeInfo(recordType);
		return info.getReferenceRecordTypeStableLocations();
	}
	
	/**
	 * Map of field name to CqFieldDefinition stable location eTag.
	 * 
	 * @param recordType Record type that describes the fields.
	 * @return Map of field name to CqFieldDefinition stable location eTag.
	 * @throws WvcmException for network errors
	 * @see RecordTypeInfo#getFieldDefinitionStableLocations()
	 */
	public Map<String, String> getFieldDefinitionStableLocationsMap(CqRecordType recordType)
			throws WvcmException {
		RecordTypeInfo info = buildRecordTypeInfo(recordType);
		return info.getFieldDefinitionStableLocations();
	}
	
	/**
	 * Dimensions object for the submit form of the supplied record type.
	 * @param recordType Record type to compute dimensions for
	 * @return Dimensions of the submit form for the given record type
	 * @throws WvcmException for network errors
	 */
	public Dimensions getSubmitFormDimensions(CqRecordType recordType) throws WvcmException {
		return buildRecordTypeInfo(recordType).getSubmitFormDimensions();
	}
	
	/**
	 * Add a RecordTypeInfo for the given CqRecordType to the cache.
	 * @param type Record type to cache
	 * @throws WvcmException for network errors
	 */
	public void cacheRecordTypeInfo(CqRecordType type) throws WvcmException {
		// This always builds new info and overwrites any cached entry for this type.
		RecordTypeInfo info = new RecordTypeInfo(type);
		m_recordTypeCache.store(type, info);
	}
	
	/**
	 * Get or add a CacheEntry for the RecordTypeInfo requested.
	 * @param type Record type requested
	 * @return RecordTypeInfo for the record type
	 * @throws WvcmException for network errors
	 */
	public RecordTypeInfo getRecordTypeInfo(CqRecordType type) throws WvcmException {
		CacheEntry<RecordTypeInfo> entry = m_recordTypeCache.get(type);
		// buildRecordTypeInfo has already cached the info under both location forms on a miss, so
		// this extra store also keys it by the caller's location.
		if(entry == null ) {
			RecordTypeInfo info = buildRecordTypeInfo(type);
			m_recordTypeCache.store(type, info);
			return info;
		}
		return entry.getObject();
	}
	
	/**
	 * Get the stable location for the user friendly location.
	 * 
	 * @param recordType
	 *            record type information for the stable location.
	 * @param userFriendlyLocation
	 *            StpLocation for the user friendly location
	 * @return StpLocation for the stable StpLocation or possibly the user
	 *         friendly StpLocation
	 * @throws WvcmException for network errors
	 */
	public StpLocation getUserFriendlyLocationToStableLocation(
			CqRecordType recordType, StpLocation userFriendlyLocation)
			throws WvcmException {
		// A location that is not in the user-friendly scheme is treated as already stable and
		// returned unchanged.
		if (!userFriendlyLocation.isUserFriendlySelectorScheme()) {
			return userFriendlyLocation;
		}
		CacheEntry<String> entry = getUserFriendlyLocationToStableLocationMap(userFriendlyLocation);
		if (entry == null) {
			RecordTypeInfo info = buildRecordTypeInfo(recordType);
			// The stable location is stored under the location asked for, so the next lookup of it
			// hits, and is returned as built, since a disabled cache stores nothing.
			m_userFriendlyToStableLocationCache.store(
					userFriendlyLocation, info.getStableLocation());
			return recordType.cqProvider().stpLocation(info.getStableLocation());
		}
		return recordType.cqProvider().stpLocation(entry.getObject());
	}
	
	/**
	 * Get the user friendly StpLocation for a stable StpLocation.
	 * 
	 * @param recordType
	 *            context of the request, used to extract the stable StpLocation
	 *            from the cached RecordTypeInfo object in the case of a cache
	 *            miss.
	 * @param stableLocation
	 *            StpLocation for the stable location of the record.
	 * @return StpLocation for the corresponding user friendly StpLocation or
	 *         the stable location if the stable location is the user friendly
	 *         location
	 * @throws WvcmException for network errors
	 */
	public StpLocation getStableLocationToUserFriendlyLocation(
			CqRecordType recordType, StpLocation stableLocation)
			throws WvcmException {
		// A user-friendly location is returned as it is. Only stable locations are looked up.
		if (stableLocation.isUserFriendlySelectorScheme()) {
			return stableLocation;
		}
		CacheEntry<String> entry = getStableLocationToUserFriendlyLocationMap(stableLocation);
		if (entry == null) {
			// cacheRecord Type Info for this record type so that we get the
			// user friendly and stable locations cached.
			RecordTypeInfo info = buildRecordTypeInfo(recordType);
			// The entry is keyed by the location asked for, so the next lookup of it hits; the
			// value is returned as built, since a disabled cache stores nothing.
			m_stableLocationToUserFriendlyCache.store(
					stableLocation, info.getUserFriendlyLocation());
			return recordType.cqProvider().stpLocation(info.getUserFriendlyLocation());
		}
		return recordType.cqProvider().stpLocation(entry.getObject());
	}
	
	/**
	 * Get the cached user friendly StpLocation for a stable StpLocation.
	 * 
	 * @param stableLocation
	 *            StpLocation for the stable location of the record.
	 * @return CacheEntry containing the user friendly StpLocation eTag for the
	 *         given stable StpLocation
	 */
	public CacheEntry<String> getStableLocationToUserFriendlyLocationMap(
			StpLocation stableLocation) {
		return m_stableLocationToUserFriendlyCache.get(stableLocation);
	}
	
	/**
	 * Get the cached stable StpLocation for a user friendly StpLocation.
	 * 
	 * @param userLocation
	 *            StpLocation for the user friendly location of the record.
	 * @return CacheEntry containing the stable StpLocation eTag for the given
	 *         user friendly StpLocation.
	 */
	public CacheEntry<String> getUserFriendlyLocationToStableLocationMap(
			StpLocation userLocation) {
		return m_userFriendlyToStableLocationCache.get(userLocation);
	}
	
	/**
	 * Get the Requiredness for a field in the given record type.
	 * @param type Record type in which the field resides
	 * @param fieldName Name of the field.
	 * @return Requiredness for the given field.
	 */
	public CqFieldDefinition.Requiredness getRequiredness(CqRecordType type, String fieldName) {
		CqFieldDefinition.Requiredness req = null;
		// The loader fills a miss. A load failure, or a refused store, gives null here, and the
		// result is then null.
		CacheEntry<Map<String, CqFieldDefinition.Requiredness>> entry =  m_requirednessCache.get(type);
		if (entry != null) {
			Map<String, CqFieldDefinition.Requiredness> reqMap = entry.getObject();
			if (reqMap != null) {
				req = reqMap.get(fieldName);
			}
		}
		return req;
	}

	/**
	 * Login listener used to replace the CacheManager of a repository when
	 * its schema revision changes.
	 */
	private class CacheManagerLoginListener implements ILoginListener {

		/**
		 * Constructor. Registers login listener.
		 */
		public CacheManagerLoginListener() {
			// Creating the listener registers it with the dispatcher, so getInstance creates it
			// only once.
			LoginDispatcher.getInstance().addLoginListener(this);
		}

		/* (non-Javadoc)
		 * @see com.ibm.rational.cm.rest.session.ILoginListener#loginPerformed(com.ibm.rational.wvcm.stp.cq.CqUserDb)
		 */
		public void loginPerformed(CqUserDb cqdb) {
			try {
				// On a schema change, the location's manager is replaced with a fresh one that has
				// empty caches and the new revision. The map is changed under getInstance's lock.
				synchronized (CacheManager.class) {
					String loc = cqdb.location().toString();
					CacheManager manager = userDbCacheManagers.get(loc);
					if (manager != null && cqdb.getSchemaRev() != manager.dbVersion) {
						userDbCacheManagers.remove(loc);
						manager = new CacheManager();
						manager.dbVersion = cqdb.getSchemaRev();
						userDbCacheManagers.put(loc, manager);
					}
				}
			} catch (WvcmException ex) {
				log.debug(
						"Failure checking CqUserDb schema revision during loginPerformed event",
						ex);
			}
		}
	}
}
