/*
 * Turns a record's per-field choice lists into one JSON object and writes it to the servlet
 * response. sendResponse runs the inherited prepareResponse, then builds the object with toJson
 * and serializes it to the response writer. toJson adds an rdf:about link for records that are not
 * new, a dc:type object describing the record type, and a fieldChoiceLists object keyed by field
 * name. The value for each field comes from toJsonArray.
 */
package com.ibm.rational.cm.rest.response.writer.resource;

import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.json.JSONArray;
import com.ibm.rational.cm.rest.json.JSONObject;
import com.ibm.rational.cm.rest.response.RestException;
import com.ibm.rational.cm.rest.uri.URIUtils;
import com.ibm.rational.cm.rest.utils.CmApiUtils;
import com.ibm.rational.cm.rest.utils.ResourceUtils;
import com.ibm.rational.wvcm.stp.cq.CqRecord;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;

import java.io.IOException;
import java.util.Map;

import javax.wvcm.WvcmException;

public class ChoiceListJsonWriter extends JsonResourceWriter implements IChoiceListWriter
{

    public void sendResponse(RestCall restCall, CqRecord record, Map<String, Map<String, String>> choiceListMap) throws IOException, RestException, WvcmException
    {
        prepareResponse(restCall);
        JSONObject response = toJson(restCall, record, choiceListMap);
        response.serialize(restCall.getServletResponse().getWriter());
    }

    private JSONObject toJson(RestCall restCall, CqRecord record, Map<String, Map<String, String>> choiceListMap) throws WvcmException, RestException
    {
        JSONObject resourceData = new JSONObject();

        CqRecordType recordType = record.getRecordType();
        String typeName = recordType.getDisplayName();
        
        String location = null;
        // A record that CmApiUtils reports as new keeps a null location, so the rdf:about key is
        // left out rather than written as null.
        if (!CmApiUtils.isNewResource(record)) {
            location = URIUtils.getLink(restCall, record);
        }
        if (location != null) {
            resourceData.put("rdf:about", location);
        }

        JSONObject typeObject = new JSONObject();
        typeObject.put("rdf:resource", URIUtils.getLink(restCall, recordType));
        typeObject.put("dc:type", ResourceUtils.getResourceType(recordType));
        typeObject.put("dc:title", typeName);
        resourceData.put("dc:type", typeObject);

        JSONObject fieldChoiceLists = new JSONObject();
        // An empty outer map still produces an empty fieldChoiceLists object, so that key is
        // always present.
        for (String fieldName : choiceListMap.keySet()) {
            Map<String, String> choiceList = choiceListMap.get(fieldName);
            fieldChoiceLists.put(fieldName, toJsonArray(choiceList));
        }

        resourceData.put(CqResourceConstants.FIELD_CHOICE_LISTS, fieldChoiceLists);

        return resourceData;
    }

    @SuppressWarnings("unchecked")
    public JSONArray toJsonArray(Map<String, String> choiceList) {
        JSONArray valuesArray = new JSONArray();
        for(String choice : choiceList.keySet()) {
            JSONObject jChoice = new JSONObject();
            jChoice.put(CqResourceConstants.VALUE, choice);
            String url = choiceList.get(choice);
            if(url != null && !"".equals(url)) {
                jChoice.put("rdf:about", url);
            }
            valuesArray.add(jChoice);
        }
        return valuesArray;
    }


}
