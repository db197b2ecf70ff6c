/*
 * Reads a ClearQuest record type's properties and keeps per-field lookup tables that other code
 * reads through getters. The constructor calls cacheFieldInfo. That method fetches the
 * ALL_FIELD_NAMES properties when they are absent and walks each field definition to fill the
 * type, reference, query, length and stable-location maps. A second batch request then reads
 * choice lists for multiline string fields to tell multivalue fields apart. It also records the
 * record type's locations and submit-form dimensions, and picks title and description fields from
 * configured or default candidate names.
 */
package com.ibm.rational.cm.rest.cache;

import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.presentation.Dimensions;
import com.ibm.rational.cm.rest.presentation.FormXmlParser;
import com.ibm.rational.cm.rest.properties.CMConfiguration;
import com.ibm.rational.cm.rest.response.RestException;
import com.ibm.rational.stp.client.internal.core.CoreResourceList;
import com.ibm.rational.wvcm.stp.cq.CqFieldDefinition;
import com.ibm.rational.wvcm.stp.cq.CqFieldValue.ValueType;
import com.ibm.rational.wvcm.stp.cq.CqProvider;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;
import com.ibm.rational.wvcm.stp.cqex.CqExForm;
import com.ibm.rational.wvcm.stp.cqex.CqExRecordType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.wvcm.PropertyRequestItem.PropertyRequest;
import javax.wvcm.ResourceList;
import javax.wvcm.WvcmException;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Cached data on a RecordType. Stores field definitions and other information...
 * 
 */
public class RecordTypeInfo {
	/**
	 * Pairs the candidate name that matched with the string form of the matched field definition,
	 * which getTitleField and getDescriptionField later turn back into a location.
	 */
	class FieldNameAndDefinition {
		private String fName;
		private String fDefinition;
		
		public FieldNameAndDefinition(String name, String definition) {
			fName = name;
			fDefinition = definition;
		}
		
		public String getName() { return fName; }
		public String getDefinition() { return fDefinition; }
	}
	
	/**
	 * Candidate names tried in order when configuration supplies none; the first one found,
	 * compared case-insensitively, wins.
	 */
	public final static String[] DEFAULT_TITLE_FIELDS = {"headline", "title", "caption", "header", "heading", "summary", "abstract"};
	public final static String[] DEFAULT_DESCRIPTION_FIELDS = {"description", "notes", "comments", "discussion"};
	
	/**
	 * Everything cacheFieldInfo reads, including nested field-definition and
	 * referenced-record-type properties, so the loop can read them from the fetched record type.
	 */
	public static final PropertyRequest ALL_FIELD_NAMES =
            new PropertyRequest(
                CqRecordType.DISPLAY_NAME, CqRecordType.STABLE_LOCATION, CqRecordType.USER_FRIENDLY_LOCATION,
                CqExRecordType.SUBMIT_FORM.nest(CqExForm.FORM_DATA_AS_XML),
                CqRecordType.FIELD_DEFINITIONS.nest(
                		CqFieldDefinition.DISPLAY_NAME, CqFieldDefinition.FIELD_TYPE, CqFieldDefinition.IS_AVAILABLE_FOR_QUERIES, CqFieldDefinition.STABLE_LOCATION, CqFieldDefinition.MAXIMUM_STRING_LENGTH,
                        CqFieldDefinition.REFERENCED_RECORD_TYPE.nest(CqRecordType.USER_FRIENDLY_LOCATION, CqRecordType.STABLE_LOCATION)));

	/**
	 * Keyed by display name; values are ValueType except for multiline fields with choice lists,
	 * which hold the string "cqf:multivalueString", hence Object.
	 */
	protected Map<String,Object> fieldTypes = new HashMap<String,Object>();
	protected Map<String, String> referenceRecordTypeStableLocations = new HashMap<String,String>();
	protected Map<String, String> referenceRecordTypes = new HashMap<String,String>();
	protected Map<String,ValueType> fieldTypesForQuery = new HashMap<String,ValueType>();
	/**
	 * Keys here are lower-cased display names of SHORT_STRING fields, unlike the other maps, which
	 * use the display name as given.
	 */
	protected Map<String, Long> fieldCharacterLimits = new HashMap<String, Long>(); 
	protected Map<String, String> fieldDefStableLocation = new HashMap<String,String>();
	protected String userFriendlyLocation = null;
	protected String stableLocation = null;
	protected Document recordDef = null;
	protected Dimensions submitFormDimensions = null;
	protected FieldNameAndDefinition titleField = null;
	protected FieldNameAndDefinition descriptionField = null;
	
	/**
	 * Wraps the parser and I/O checked exceptions in RuntimeException so callers only handle
	 * WvcmException.
	 */
	public RecordTypeInfo(CqRecordType rec) throws WvcmException {
		try {
			cacheFieldInfo(rec);
		} catch (ParserConfigurationException e) {
			// Should never happen.
			throw new RuntimeException(e);
		} catch (SAXException e) {
			// Should never happen.
			throw new RuntimeException(e);
		} catch (IOException e) {
			// Should never happen
			throw new RuntimeException(e);
		}
	}
	
	public void cacheFieldInfo(CqRecordType rec) throws WvcmException, ParserConfigurationException, SAXException, IOException {
	    
        // Reads properties only when the passed record type lacks some of them; the returned proxy
        // replaces rec for the rest of the method.
        if( !rec.hasProperties(ALL_FIELD_NAMES)) {
            rec = (CqRecordType)rec.doReadProperties(ALL_FIELD_NAMES);
        }
        
        ResourceList<CqFieldDefinition> defs = rec.getFieldDefinitions();
        
		// These four maps are replaced so a repeated call starts fresh; fieldCharacterLimits and
		// fieldDefStableLocation are not replaced, so their entries accumulate across calls.
		fieldTypes = new HashMap<String,Object>();
		referenceRecordTypes = new HashMap<String,String>();
		referenceRecordTypeStableLocations = new HashMap<String,String>();
		fieldTypesForQuery = new HashMap<String,ValueType>();
		
		// Collects MULTILINE_STRING definitions so their choice lists can be read in one batch
		// after the loop.
		ResourceList<CqFieldDefinition> multis = new CoreResourceList<CqFieldDefinition>(new CqFieldDefinition[0]);
		
		// Cache field names
    	// Need to handle field names in a case insensitive manner.
    	Map<String, CqFieldDefinition> lowerCaseFieldNameMap = new HashMap<String, CqFieldDefinition>(defs.size());
		
		  // Each definition is indexed by lower-cased name before the filter below, so findField
		  // can still match a skipped field; a later definition with the same lower-cased name
		  // overwrites an earlier one.
		  for (CqFieldDefinition cqFieldDef : defs) {
			  	lowerCaseFieldNameMap.put(cqFieldDef.getDisplayName().toLowerCase(Locale.ENGLISH), cqFieldDef);
			  
				// Filter out EC history field that is not valid for query (this is a special record type)
				if ((cqFieldDef.getDisplayName().equals("history") && rec.getDisplayName().equals("users")) || ((cqFieldDef.getDisplayName().equals("ratl_mastership") || cqFieldDef.getDisplayName().equals("ratl_keysite")) && rec.getDisplayName().equals("history")))
					continue;
				// multivalue strings don't show up unless they are multipleline strings with choice lists
				// but the choice lists are lazy loaded by the cq provider, so we bypass it until we know whether
				// it is multi-valued.
				if (cqFieldDef.getFieldType() == ValueType.MULTILINE_STRING) 
					multis.add(cqFieldDef);
				else 
					fieldTypes.put(cqFieldDef.getDisplayName(),cqFieldDef.getFieldType());

				// Reference and reference-list fields map the field name to the referenced record
				// type's user-friendly and stable locations.
				if (cqFieldDef.getFieldType() == ValueType.RESOURCE || cqFieldDef.getFieldType() == ValueType.RESOURCE_LIST)  {
					referenceRecordTypes.put(cqFieldDef.getDisplayName(),cqFieldDef.getReferencedRecordType().getUserFriendlyLocation().toString());
					referenceRecordTypeStableLocations.put(cqFieldDef.getDisplayName(), cqFieldDef.getReferencedRecordType().getStableLocation().toString());
				}
				// Query availability is recorded independently, so a multiline field enters this
				// map as MULTILINE_STRING even though fieldTypes only gets its entry after the
				// batch read.
				if(cqFieldDef.getIsAvailableForQueries()) fieldTypesForQuery.put(cqFieldDef.getDisplayName(), cqFieldDef.getFieldType());
				
				fieldDefStableLocation.put(cqFieldDef.getDisplayName(),cqFieldDef.getStableLocation().toString());				

				// Record the maximum length of short string fields
				if (cqFieldDef.getFieldType() == ValueType.SHORT_STRING) {
					fieldCharacterLimits.put(cqFieldDef.getDisplayName().toLowerCase(), cqFieldDef.getMaximumStringLength());
				}
		}

        // One request reads choice list and name for every collected multiline field; a field with
        // three choices becomes "cqf:multivalueString", one with none stays MULTILINE_STRING.
        ResourceList.ResponseIterator<CqFieldDefinition> items =
        		(ResourceList.ResponseIterator<CqFieldDefinition>) multis.doReadProperties(new PropertyRequest(CqFieldDefinition.CHOICE_LIST,CqFieldDefinition.DISPLAY_NAME));
        while(items.hasNext()) {
            CqFieldDefinition def = items.next();
            if(def.getChoiceList().size() > 0) fieldTypes.put(def.getDisplayName(),"cqf:multivalueString"); 
            else fieldTypes.put(def.getDisplayName(),ValueType.MULTILINE_STRING);
        }
        userFriendlyLocation = rec.getUserFriendlyLocation().toString();
        stableLocation = rec.getStableLocation().toString();
        // When there is no submit form, submitFormDimensions keeps its previous value, which is
        // null on a first call.
        CqExForm form = ((CqExRecordType)rec).getSubmitForm();
        if(form != null) submitFormDimensions = FormXmlParser.getDimensions(form);
        
        // Configured names take priority and only null falls back to the defaults, so an empty
        // configured array leaves no title field.
        String[] candidateTitleFields = CMConfiguration.getInstance().getOslcCqTitleFields();
        if (candidateTitleFields == null)
        	candidateTitleFields = DEFAULT_TITLE_FIELDS;
        
        // titleField is null when no candidate matches, which makes both title getters return
        // null.
        titleField = findField(candidateTitleFields, lowerCaseFieldNameMap);
          
        String[]  candidateDescriptionFields = CMConfiguration.getInstance().getOslcCqDescriptionFields();
        if (candidateDescriptionFields == null)
        	candidateDescriptionFields = DEFAULT_DESCRIPTION_FIELDS;
        descriptionField = findField(candidateDescriptionFields, lowerCaseFieldNameMap);
        
	}
	
	/**
	 * Returns a view backed by the current fieldTypes map, not a copy.
	 */
	public Set<String> getFieldNames() {
		return fieldTypes.keySet();
	}
	
	public String getTitleFieldName() {
		if (titleField == null)
			return null;
		return titleField.getName();
	}
	
	/**
	 * Rebuilds a field definition from the stored definition string through the call's provider
	 * and returns it as a one-element array, or null when no title field was found.
	 */
	public CqFieldDefinition[] getTitleField(RestCall c) throws WvcmException, RestException {
		if (titleField == null)
			return null;
		CqProvider p = c.getProvider();
		return new CqFieldDefinition[] { p.cqFieldDefinition(p.stpLocation(titleField.getDefinition())) };
	}

	public String getDescriptionFieldName() {
		if (descriptionField == null)
			return null;
		return descriptionField.getName();
	}
	
	public CqFieldDefinition[] getDescriptionField(RestCall c) throws WvcmException, RestException {
		if (descriptionField == null)
			return null;
		CqProvider p = c.getProvider();
		return new CqFieldDefinition[] { p.cqFieldDefinition(p.stpLocation(descriptionField.getDefinition())) };
	}
	
	/**
	 * Candidates are lower-cased with Locale.ENGLISH to match the map keys; the returned name is
	 * the candidate as written, so candidate "Headline" matching field "headline" yields name
	 * "Headline".
	 */
	private FieldNameAndDefinition findField(String[] candidates, Map<String, CqFieldDefinition> fields) {
		for (String nextCandidate : candidates) {
			CqFieldDefinition def = fields.get(nextCandidate.toLowerCase(Locale.ENGLISH));
			if (def != null) {
				return new FieldNameAndDefinition(nextCandidate, def.toString());
			}
		}
		return null;
	}

	public String getStableLocation() {
		return stableLocation;
	}

	public String getUserFriendlyLocation() {
		return userFriendlyLocation;
	}

	/**
	 * These getters return the internal maps themselves, so a caller's changes alter this cached
	 * info.
	 */
	public Map<String, Object> getFieldTypes() {
		return fieldTypes;
	}
	
	public Map<String,ValueType> getFieldTypesForQuery() {
		return fieldTypesForQuery;
	}

	public Map<String,String> getReferenceRecordTypes() { 
		return referenceRecordTypes;
	}

	public Map<String,String> getFieldDefinitionStableLocations() {
		return fieldDefStableLocation;
	}

	public Map<String, Long> getFieldCharacterLimits() {
		return fieldCharacterLimits;
	}

	public Document getRecordDef() {
		return recordDef;
	}

	public Map<String, String> getReferenceRecordTypeStableLocations() {
		return referenceRecordTypeStableLocations;
	}
	
	/**
	 * recordDef is filled only through this setter; cacheFieldInfo never sets it.
	 */
	public void setRecordDef(Document recordDef) {
		this.recordDef = recordDef;
	}

	public void setReferenceRecordTypes(Map<String,String> referenceRecordTypes) {
		this.referenceRecordTypes = referenceRecordTypes;
	}
	
	public void setReferenceRecordTypeStableLocations(Map<String,String> referenceRecordTypeStableLocations) {
		this.referenceRecordTypeStableLocations = referenceRecordTypeStableLocations;
	}
	
	public void setFieldTypes(Map<String, Object> fieldTypes) {
		this.fieldTypes = fieldTypes;
	}

	public void setFieldTypesForQuery(Map<String, ValueType> fieldTypesForQuery) {
		this.fieldTypesForQuery = fieldTypesForQuery;
	}
	
	public Dimensions getSubmitFormDimensions() {
		return submitFormDimensions;
	}
	
	public void setSubmitFormDimensions(Dimensions dimensions) {
		this.submitFormDimensions = dimensions;
	}
}
