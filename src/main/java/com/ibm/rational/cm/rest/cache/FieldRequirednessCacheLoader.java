package com.ibm.rational.cm.rest.cache;

import com.ibm.rational.cm.rest.utils.CmApiUtils;
import com.ibm.rational.wvcm.stp.cq.CqFieldDefinition;
import com.ibm.rational.wvcm.stp.cq.CqFieldValue;
import com.ibm.rational.wvcm.stp.cq.CqRecord;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.wvcm.PropertyRequestItem;
import javax.wvcm.WvcmException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Cache loader for field Requiredness.
 * 
 */
public class FieldRequirednessCacheLoader implements
		ICacheLoader<CqRecordType, Map<String, CqFieldDefinition.Requiredness>> {

	/**
	 * Property request for the special record to get field definition
	 * information.
	 */
	private static final PropertyRequestItem[] RECORD_PROPERTIES = {
			CqRecord.RECORD_TYPE
					.nest(CqRecordType.FIELD_DEFINITIONS
							.nest(CqFieldDefinition.DISPLAY_NAME,
									CqFieldDefinition.FIELD_TYPE,
									CqFieldDefinition.IS_SYSTEM_OWNED)),
			CqRecord.ALL_FIELD_VALUES.nest(CqFieldValue.REQUIREDNESS) };
	
	/**
	 * Load failures are logged here and never thrown, so the cache sees them only as a null
	 * result.
	 */
	Log log = LogFactory.getLog(FieldRequirednessCacheLoader.class);
	/*
	 * (non-Javadoc)
	 * @see com.ibm.rational.cm.rest.cache.ICacheLoader#load(com.ibm.rational.wvcm.stp.cq.CqRecordType)
	 */
	public Map<String, CqFieldDefinition.Requiredness> load(CqRecordType cacheKey) {
		Map<String, CqFieldDefinition.Requiredness> loadedObject = null;
		try {
			// If a WvcmException reaches this point, the result is null, so nothing is cached and
			// the next lookup tries again.
			loadedObject = buildRequirednessMap(cacheKey);
		} catch (WvcmException e) {
			log.error("Could not cache field requiredness due to error",e);
		}
		return loadedObject;
	}

	/**
	 * Build the field Requiredness map for a record type.
	 * 
	 * @param type
	 *            CqRecordType for which to build the field Requiredness map.
	 * @return Field Requiredness map of field name to Requiredness
	 * @throws WvcmException for network errors and Proxy implementation exceptions
	 */
	private Map<String, CqFieldDefinition.Requiredness> buildRequirednessMap(CqRecordType type)
			throws WvcmException {
		CqRecord record = null;
		Map<String, CqFieldDefinition.Requiredness> fieldToReqMap = null;
		try {
			fieldToReqMap = new HashMap<String, CqFieldDefinition.Requiredness>();
			// create a record proxy from which the field requiredness
			// can be read; failures leave the map empty.
			try {
				record = CmApiUtils.createRecordProxy(type,
						new PropertyRequestItem.PropertyRequest(
								RECORD_PROPERTIES));
			} catch (WvcmException ex) {
			}

			if (record != null) {
				// The values are read once for all field definitions together, and not one request
				// per field.
				CqRecord reqRecord = (CqRecord) record
						.doReadProperties(new PropertyRequestItem.PropertyRequest(
								getPropertyRequestItemsForFieldDefinitions(record
										.getRecordType().getFieldDefinitions())));
				CqFieldValue<?> value = null;
				for (CqFieldDefinition field : record.getRecordType()
						.getFieldDefinitions()) {
					value = reqRecord
							.getFieldInfo(new CqRecord.FieldName(field.getDisplayName()));
					// This assumes that every defined field returns field info. If a field's info
					// is null, this throws NullPointerException.
					CqFieldDefinition.Requiredness req = value.getRequiredness();
					fieldToReqMap.put(field.getDisplayName(), req);
				}
			}
			return fieldToReqMap;
		} finally {
			// The proxy record is reverted on every path, so the temporary record is never
			// committed.
			if (record != null) {
				record.doRevert(null);
			}
		}
	}

	/**
	 * Get PropertyRequestItems for the list of supplied CqFieldDefinitions.
	 * 
	 * @param fieldDefs
	 *            List of CqFieldDefinitions
	 * @return PropertyRequestItems for the given CqFieldDefinitions
	 * @throws WvcmException for network errors and Proxy implementation exceptions
	 */
	private PropertyRequestItem[] getPropertyRequestItemsForFieldDefinitions(
			List<CqFieldDefinition> fieldDefs) throws WvcmException {

		// The result has one request item per field definition, in list order. An empty list gives
		// an empty array.
		PropertyRequestItem[] items = new PropertyRequestItem[fieldDefs.size()];
		int i = 0;
		for (CqFieldDefinition defs : fieldDefs) {
			String fieldName = defs.getDisplayName();
			items[i] = CmApiUtils.constructFieldNamePropertyRequestItem(fieldName);
			i++;
		}
		return items;
	}
}
