/*
 * Works out the record type name for incoming record XML from the record's dc:type URL.
 */
package com.ibm.rational.cm.rest.transform;

import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.response.RestException;
import com.ibm.rational.cm.rest.uri.URIUtils;
import com.ibm.rational.cm.rest.utils.CmApiUtils;
import com.ibm.rational.cm.rest.utils.StringUtils;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;
import com.ibm.rational.wvcm.stp.cq.CqResource;

import javax.wvcm.PropertyRequestItem;
import javax.wvcm.WvcmException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class TransformUtils
{
   
   /**
    * Gets the target record type by looking inspecting the incoming XML.
    * @param call
    * @param recordXml
    * @return
    * @throws WvcmException
    */
   public static String getTargetRecordType(RestCall call, Document recordXml) throws WvcmException
   {
      NodeList list = recordXml.getElementsByTagNameNS("http://purl.org/dc/terms/", "type");
      String typeURL = null;
      // Only a single match is read, so with none or several the URL stays null before its last
      // segment is taken.
      if(list.getLength() == 1)
      {
         typeURL = list.item(0).getTextContent();
      }
      String typeId = URIUtils.lastURISegment(typeURL);
      CqRecordType type = null;
      String recordTypeName = null;
      try
      {
         // The last segment is read as a numeric id, for example ".../42" gives 42, and its record
         // type's display name is then read.
         Long typeDbid = StringUtils.toLong(typeId, call);
         type = CmApiUtils.toRecordType(typeDbid.longValue(), call);
         type = (CqRecordType)type.doReadProperties(new PropertyRequestItem.PropertyRequest(new PropertyRequestItem[] {CqResource.DISPLAY_NAME}));   
         recordTypeName = type.getDisplayName();
      }
      catch(RestException e)
      {
         // If this call raises a RestException, the raw segment is returned as the type name;
         // WvcmException still propagates.
         recordTypeName = typeId;
      }
      return recordTypeName;
   }
}
