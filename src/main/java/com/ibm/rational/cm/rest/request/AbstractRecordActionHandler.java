/*
 * Holds the state that the request-body handlers share: the resolved record type, an action name
 * and an insertion-ordered map of field names to values, which subclasses fill from the body.
 * updateRecord fixes the order of the work. It resolves the record, checks If-Match, lets the
 * subclass fill the field values, reads the action name, adds the requested property names as null
 * entries, then passes everything to CmApiUtils.modifyRecord. The two link methods turn the same
 * type and field state into links to a record creation form, and one of them carries the field
 * values as an XML parameter.
 */
package com.ibm.rational.cm.rest.request;

import com.ibm.icu.text.MessageFormat;
import com.ibm.icu.util.StringTokenizer;
import com.ibm.rational.cm.rest.cache.CacheManager;
import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.presentation.AlternateLink;
import com.ibm.rational.cm.rest.presentation.Dimensions;
import com.ibm.rational.cm.rest.response.RestException;
import com.ibm.rational.cm.rest.uri.URIUtils;
import com.ibm.rational.cm.rest.utils.CmApiUtils;
import com.ibm.rational.cm.rest.utils.StringUtils;
import com.ibm.rational.wvcm.stp.StpLocation;
import com.ibm.rational.wvcm.stp.cq.CqRecord;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.wvcm.WvcmException;

public abstract class AbstractRecordActionHandler
  implements IRecordActionHandler 
{
  /**
   * Null until determineRecordType or determineRecordTypeByName sets it, and cqWebCreateRecordLink
   * returns no link while it is null.
   */
  protected CqRecordType fType = null;
  protected String fActionName = null;
  /**
   * Insertion order is kept, so the fieldsXml parameter lists fields in the order the body
   * supplied them. Multiple values are held as one String joined with newlines.
   */
  protected Map<String, Object> fFieldValues = new LinkedHashMap<String, Object>();
  
  /**
   * A fieldsXml value of this length or longer is left out of the link entirely, not truncated.
   */
  private static final int FIELDS_XML_PARAMETER_MAX_LENGTH = 1024;
  
  /**
   * The three fixed parameters are set first, but the method still returns null when no record
   * type is known.
   */
  @Override
  public AlternateLink cqWebCreateRecordLink(RestCall restCall) throws Exception {
    Map<String, String> parameters = new HashMap<String, String>();
    parameters.put("format", "HTML");
    parameters.put("autoSave", "false");
    parameters.put("noframes", "true");

    // no record type known - no link
    if (fType == null)
      return null;
    
    parameters.put("recordType", CmApiUtils.displayName(fType, true));
    
    if (!fFieldValues.isEmpty()) {
      // The length is measured after escaping, so characters such as & (which grows to five
      // characters as &amp;) can push a large set of fields over the limit.
      StringBuffer fieldsXml = toFieldsXml();
      if (fieldsXml.length() < FIELDS_XML_PARAMETER_MAX_LENGTH)
        parameters.put("fieldsXml", fieldsXml.toString());
    }
    
    return new AlternateLink(URIUtils.getCqWebRecordContext(restCall), parameters);
  }
  
  
  /**
   * Each map entry becomes one Field element. Its value is split on newlines, and each non-empty
   * line becomes its own Value, so "x\n\ny\n" yields two Values and an all-empty value yields a
   * Field with only a Name.
   */
  private StringBuffer toFieldsXml() {
    
    // XML supplied is <Field><Name>fieldname</Name><Value>value</Value></Field>
    
    StringBuffer fields = new StringBuffer();
    
    for (String key : fFieldValues.keySet()) {
      fields.append("<Field>");
      fields.append("<Name>");
      fields.append(escapeXml(key));
      fields.append("</Name>");
      
      // value is String - can be multi-value (separated by \n)

      String[] lines = fFieldValues.get(key).toString().split("\\n");
      
      for (String line : lines) {
        if (line.equals(""))  // skip empty values
          continue;
      
        fields.append("<Value>");
        fields.append(escapeXml(line));
        fields.append("</Value>");
      }
      
      fields.append("</Field>");
    }
    return fields;
  }
  
  
  /**
   * String escaping routine 
   */
  public static String escapeXml (String s) {
    // Sized for the worst case: every character becoming a six-character entity such as &quot;.
    StringBuffer escaped = new StringBuffer(s.length()*6);
    // With returnDelims set, each of the five special characters comes back as a token of its own,
    // while runs of other text come back whole. For example, "a&b" gives "a", "&", "b" and becomes
    // "a&amp;b". An empty string gives no tokens and returns "".
    for (StringTokenizer t = new StringTokenizer (s, "&<>\"\'", true);
        t.hasMoreTokens();) {
        String token = t.nextToken();
        if (token.equals("&"))
                escaped.append("&amp;");
        else if (token.equals("\""))
                escaped.append("&quot;");
        else if (token.equals("\'"))
                escaped.append("&apos;");
        else if (token.equals("<"))
                escaped.append("&lt;");
        else if (token.equals(">"))
                escaped.append("&gt;");
        else
                escaped.append(token);
    }
    return escaped.toString();
  }
  
  
  
  @Override
  public AlternateLink rcmWebCreateRecordLink(RestCall restCall) throws Exception {
    // Builds the query string by hand as action=new plus the record type's link as resource.
    StringBuffer location = new StringBuffer(URIUtils.getRcmRecordModuleURI(restCall));
    location.append("?");
    location.append("action");
    location.append("=");
    location.append("new");
    location.append("&");
    location.append("resource");
    location.append("=");
    location.append(URIUtils.getLink(restCall, fType));
    
    AlternateLink l = new AlternateLink(location.toString());
    
    // Dimensions come from the user database's cache, and when none are cached the link carries no
    // preferred size.
    Dimensions d = CacheManager.getInstance(restCall.getUserDb())
      .getSubmitFormDimensions(fType);
    
    if (d != null)
      l.setPreferredDimensions(d);
    
    return l;
  }
    
  protected void determineActionName(RestCall restCall) {
    // Null when the request has no rcm.action parameter, and it is passed on unchanged to
    // modifyRecord.
    fActionName = restCall.getServletRequest().getParameter("rcm.action");
  }
  
  /**
   * Accepts only record type URIs on this server. The last path segment must parse as a long dbid,
   * otherwise the request is answered with 400.
   */
  protected void determineRecordType(RestCall restCall, String recordTypeURI) 
    throws WvcmException, RestException 
  {
    // Only the text after the last slash is used as the dbid, so a URI ending in /42 selects
    // record type dbid 42 on the user database.
    if (recordTypeURI.startsWith(restCall.getServerUrl())) { // check server portion of the URI
      int lastSlash = recordTypeURI.lastIndexOf("/");
      long dbid = StringUtils.toLong(recordTypeURI.substring(lastSlash+1), restCall);
      StpLocation recordTypeLocation = CmApiUtils.recordTypeLocation(restCall.getUserDb(), dbid);
      fType = restCall.getProvider().cqRecordType(recordTypeLocation);
    }
    else {
      throw new RestException(HttpServletResponse.SC_BAD_REQUEST,
        MessageFormat.format(restCall.clientMessages().getString("URIUtils.hostNotRecognized"), new String[] { recordTypeURI}));
    }  
  }
  
  protected void determineRecordTypeByName(RestCall restCall, String recordTypeName) 
    throws WvcmException 
  {          
    // Looks up the type by its name, with no server check, as used when the body gives no type
    // URI.
    StpLocation recordTypeLocation = CmApiUtils.recordTypeLocation(restCall.getUserDb(), recordTypeName);
    fType = restCall.getProvider().cqRecordType(recordTypeLocation);
  }
  
  /**
   * Returns an empty list when the parameter is absent or empty. Otherwise it splits on commas
   * without trimming, so "a, b" yields "a" and " b".
   */
  protected List<String> getProperties(RestCall restCall) {
    List<String> propList = new Vector<String>();
    
    HttpServletRequest req = restCall.getServletRequest();
    String propertiesString = req.getParameter("oslc_cm.properties");
    
    if (propertiesString != null && propertiesString.length() > 0) {
      // comma separated list
      propList = Arrays.asList(propertiesString.split(","));
    }
    return propList;  // 'things needing valid values'
  }
  
  protected abstract void determineFieldValues(RestCall restCall) throws Exception;
  
  /**
   * Each requested property that the body did not set is added with a null value. When the type's
   * field map is known, a name not in it is answered with 409. When the map is null, no name is
   * checked.
   */
  private void consolidateFieldMapWithUrlProperties(RestCall restCall, CqRecordType type)
    throws WvcmException, RestException {

    Map<String,String> fieldMap = restCall.getCache().getFieldDefinitionStableLocationsMap(type);
    List<String> urlProperties = getProperties(restCall);
    
    // add 'missing values' to fieldValue
    // but if the field is not in the fieldMap-types then error
    
    for (String property : urlProperties) {
      if (!fFieldValues.containsKey(property)) {
        // must exist - we provide a null value
        // error out if the property name is not a valid field here ...
        if (fieldMap != null && !fieldMap.containsKey(property))
          throw new RestException(HttpServletResponse.SC_CONFLICT,
            MessageFormat.format(restCall.clientMessages().getString("field.not.found"),new String[] { property}));
        
        fFieldValues.put(property, null);
      }  
    }
  }
  
  public CqRecord updateRecord(RestCall restCall, String resourceId) throws Exception {
    // Resolving the record and checking the version both happen before the body is read, so a
    // stale If-Match fails with 412 before any parsing.
    CqRecord record = CmApiUtils.toRecord(resourceId, restCall);
    validateVersion(restCall, resourceId);
    determineFieldValues(restCall);
    determineActionName(restCall);
    
    // The type comes from the resource id, not from fType, which this path does not set.
    CqRecordType type = CmApiUtils.toRecordType(resourceId, restCall);
    consolidateFieldMapWithUrlProperties(restCall, type);
    
    return CmApiUtils.modifyRecord(restCall, record, fActionName, fFieldValues);
  }
  
  private void validateVersion(RestCall restCall, String resourceId) 
    throws RestException, WvcmException
  {
    String eTag = restCall.getServletRequest().getHeader("If-Match");
    // Without an If-Match header the version check is skipped.
    if (eTag != null && !CmApiUtils.isVersionsEqual(restCall, resourceId, eTag))
      throw new RestException(HttpServletResponse.SC_PRECONDITION_FAILED, restCall.clientMessages()
        .getString("record.version.mismatch"));
  }
  
}
