/*
 * Maps a request's media type to a new XML or JSON handler. The private constructor fills the
 * registry once from each handler class's CONTENT_TYPES, and getInstance creates the single
 * instance lazily under the class lock. Each createRecordActionHandler call returns a new handler,
 * so state held in handler fields is not shared between calls.
 */
package com.ibm.rational.cm.rest.request;

import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.response.UnsupportedMediaTypeException;

import java.util.HashMap;
import java.util.Map;

public class RecordActionHandlerFactory {
  private enum HandlerType{ XML, JSON };
  private Map<String, HandlerType> registry = new HashMap<String, HandlerType>();
  
  private static RecordActionHandlerFactory instance = null;
  
  /**
   * Singleton factory
   */
  private RecordActionHandlerFactory() {
    for (String xmlContentType : XmlRecordActionHandler.CONTENT_TYPES)
      registry.put(xmlContentType, HandlerType.XML);
    
    // JSON is registered after XML, so a type listed by both classes would map to JSON.
    for (String jsonContentType : JsonRecordActionHandler.CONTENT_TYPES)
      registry.put(jsonContentType, HandlerType.JSON);
  }
  
  /**
   * Get singleton instance of this factory
   * @return singleton instance of this factory
   */
  public static synchronized RecordActionHandlerFactory getInstance() {
    if (instance == null)
      instance = new RecordActionHandlerFactory();
    
    return instance;
  }
  
  public IRecordActionHandler createRecordActionHandler(RestCall restCall) throws UnsupportedMediaTypeException {
    String contentType = restCall.getServletRequest().getContentType();
    // Drops parameters, so "application/json; charset=UTF-8" becomes "application/json" before an
    // exact, case-sensitive lookup.
    if (contentType != null)
      contentType = contentType.split(";",2)[0];
    HandlerType t = null;
    
    // A request with no Content-Type header is treated as XML.
    if (contentType == null)
      // no content type - default to XML
      t = HandlerType.XML;
    else
      t = registry.get(contentType);
    
    if (t != null) {
      switch (t) {
        case XML:
          return new XmlRecordActionHandler();
        case JSON:
          return new JsonRecordActionHandler();
      }
    }
    
    // Reached for any content type not in the registry.
    throw new UnsupportedMediaTypeException(restCall);
  }
}
