/*
 * Reads a JSON request body once into fJsonResource and reuses the parsed object in getRecordType,
 * createRecord and determineFieldValues, so whichever runs first consumes the request reader. The
 * rdf:resource URI inside the dc:type object picks the record type through the base class. Each
 * top-level key without a colon becomes an entry in the shared field map. A missing type is
 * answered with 400 through restCall.sendError, and the method returns null instead of throwing.
 */
package com.ibm.rational.cm.rest.request;

import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.json.JSONArray;
import com.ibm.rational.cm.rest.json.JSONObject;
import com.ibm.rational.cm.rest.response.RestException;
import com.ibm.rational.cm.rest.utils.CmApiUtils;
import com.ibm.rational.wvcm.stp.cq.CqRecord;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;

import java.util.Set;

import javax.servlet.http.HttpServletResponse;
import javax.wvcm.WvcmException;

public class JsonRecordActionHandler extends AbstractRecordActionHandler 
{
  /**
   * The factory registers this handler under these types.
   */
  public static final String[] CONTENT_TYPES = { "application/json" };
  
  protected JSONObject fJsonResource = null;
  
  @Override
  public String[] getContentTypes() {
    return CONTENT_TYPES;
  }
  
  public CqRecordType getRecordType(RestCall restCall) throws Exception {
    
    // The reader is parsed only on the first call, and later calls reuse the same object.
    if (fJsonResource == null)
      fJsonResource = JSONObject.parse(restCall.getServletRequest().getReader());  // parse the JSON string
    
    // dc:type is expected to be an object whose rdf:resource member holds the type URI.
    JSONObject type = (JSONObject)fJsonResource.get("dc:type");
    if (type == null || type.get("rdf:resource") == null) {
      // Unknown record type.
      restCall.sendError(HttpServletResponse.SC_BAD_REQUEST, restCall.clientMessages().getString("RecordActionHandler.badRecordType"));
      // The error has already been sent, so callers must treat null as a finished response.
      return null;
    }
    else {
      determineRecordType(restCall, type);
      return fType;
    }
  }

  @SuppressWarnings("unchecked")
  public CqRecord createRecord(RestCall restCall) throws Exception {
    
    if (fJsonResource == null)
      fJsonResource = JSONObject.parse(restCall.getServletRequest().getReader());  // parse the JSON string
    
    JSONObject type = (JSONObject)fJsonResource.get("dc:type");
    if (type == null || type.get("rdf:resource") == null) {
      // Unknown record type.
      restCall.sendError(HttpServletResponse.SC_BAD_REQUEST, restCall.clientMessages().getString("RecordActionHandler.badRecordType"));
      return null;
    }
    else {
      determineRecordType(restCall, type);
      // Fields are collected only after the type resolves, so a type URI from another host fails
      // with 400 before any field is read.
      determineFieldValues(fJsonResource);
      return CmApiUtils.createRecord(restCall, fType, fFieldValues);
    }
  }
  
  private void determineRecordType(RestCall restCall, JSONObject recordType)
    throws WvcmException, RestException
  {
    String uri = (String)recordType.get("rdf:resource");
    if (uri != null) {
      determineRecordType(restCall, uri);
    }
  }  
  
  @SuppressWarnings("unchecked")
  protected void determineFieldValues(RestCall restCall) throws Exception {
    
    if (fJsonResource == null)
      fJsonResource = JSONObject.parse(restCall.getServletRequest().getReader());  // parse the JSON string

    if (fJsonResource != null) {
      determineFieldValues(fJsonResource);
    }
  }
  
  
  /**
   * Collects the field values of the resource. Keys containing a
   * namespace prefix are ignored.
   * @param resource the parsed JSON resource
   * @throws RestException if the resource contains a "fields" entry
   */
  @SuppressWarnings("unchecked")
  private void determineFieldValues(JSONObject resource) throws RestException {
    // A body with a top-level "fields" key is rejected outright with 400.
    Object fields = resource.get("fields");
    if (fields != null) {
      // a "fields" entry is not supported
      throw new RestException(HttpServletResponse.SC_BAD_REQUEST);
    }
    else {
      Set<String> keys = resource.keySet();
      for (String key : keys) {
        // namespace tokens should be ignored here
        if (!(key.contains(":"))) {
          // Strings, numbers and other non-object values are stored as they are, without
          // conversion.
          Object object = resource.get(key);
          // The elements are joined with a trailing newline each. For example,
          // [{"rdf:resource":"u1"},{"value":"v"}] gives "u1\nv\n". rdf:resource wins over value,
          // and elements that are not objects or have neither key are dropped.
          if (object instanceof JSONArray) {
            // multiple values are joined, each followed by a \n
            StringBuffer buffer = new StringBuffer();
            JSONArray array = (JSONArray)object;
            for (Object o : array) {
              if (o instanceof JSONObject) {
                JSONObject ref = (JSONObject)o;
                String link = (String)ref.get("rdf:resource");
                if (link != null) {
                  buffer.append(link);
                  buffer.append('\n');
                  continue;
                }
                else {
                  String value = (String)ref.get("value");
                  if (value != null) {
                    buffer.append(value);
                    buffer.append('\n');
                  }
                }
              }
            }
            fFieldValues.put(key, buffer.toString());
            continue;
          }
          else if (object instanceof JSONObject) {
            // A single object stores its link, or else its value. When it has neither, the key
            // stays out of the map.
            JSONObject ref = (JSONObject)object;
            String link = (String)ref.get("rdf:resource");
            if (link != null) {
              fFieldValues.put(key, link);
              continue;
            }
            else
            {
              String value = (String)ref.get("value");
              if (value != null) {
                fFieldValues.put(key, value);
              }
            }
          }
          else {
            // It is a String or Number.
            fFieldValues.put(key, object);
          }
        }
      }  
    }
  }

  @Override
  public boolean supports(RestCall c, String type) {
    // Accepts every type it is asked about.
    return true;
  }
  
}
