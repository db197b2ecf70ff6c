/*
 * Serializes error responses as JSON objects with oslc_cm-prefixed keys written to the servlet
 * response's writer. toJson turns a Throwable into message and statusCode entries, and a
 * WvcmException also gets a reasonCode plus a recursively built nestedExceptions array. An
 * optional alternate link adds oslc_cm:url, and a RecordCommitException adds a details object
 * describing each invalid field. The statusCode value is whatever status is already set on the
 * RestCall when sendResponse runs.
 */
package com.ibm.rational.cm.rest.response.writer.error;

import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.json.JSONArray;
import com.ibm.rational.cm.rest.json.JSONObject;
import com.ibm.rational.cm.rest.presentation.AlternateLink;
import com.ibm.rational.cm.rest.presentation.Dimensions;
import com.ibm.rational.cm.rest.response.RecordCommitException;
import com.ibm.rational.cm.rest.response.RestException;
import com.ibm.rational.cm.rest.response.writer.AbstractJsonWriter;
import com.ibm.rational.cm.rest.response.writer.resource.ChoiceListJsonWriter;
import com.ibm.rational.cm.rest.utils.ChoiceListUtils;
import com.ibm.rational.cm.rest.utils.ExceptionUtils;
import com.ibm.rational.wvcm.stp.cq.CqFieldValue;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.wvcm.WvcmException;

public class JsonErrorWriter extends AbstractJsonWriter implements IErrorWriter {
	
	/**
	 * Turns the choice map built for an invalid field into the JSON array stored under
	 * validValues.
	 */
	ChoiceListJsonWriter m_choiceListWriter = new ChoiceListJsonWriter();
    
	public void sendResponse(RestCall restCall, Throwable error) throws IOException {
		// A null link means no oslc_cm:url key is written.
		sendResponse(restCall, error, null);
	}	

    public void sendResponse(RestCall restCall, String message) throws IOException {
        JSONObject response = prepareResponse(restCall);
        response.put("oslc_cm:message", message);
        // The status is written as a string, so a status of 404 becomes "404".
        response.put("oslc_cm:statusCode", new Integer(restCall.getStatus()).toString());
        response.serialize(restCall.getServletResponse().getWriter());
    }

	public void sendResponse(RestCall restCall, Throwable error, AlternateLink alternateLink) throws IOException {
		JSONObject response = prepareResponse(restCall);
		// The object from toJson replaces the one from prepareResponse; only its keys and those
		// added below are serialized.
		response = toJson(restCall, error);
		if (alternateLink!=null) {
			response.put("oslc_cm:url", toJson(alternateLink));
		}
		// Any failure while building details is logged and the error response is still sent, just
		// without a details key.
		try{
			JSONObject details = addDetails(restCall, error);
			if (details!=null)
				response.put("details", details);
        } catch (Exception ex) {
        	//details not required in response
            log.error(ex);
        }
		response.serialize(restCall.getServletResponse().getWriter());
	}
	
	/**
	 * Returns null for anything other than a RecordCommitException, and the caller then omits
	 * details. Otherwise it builds {"invalidFields": {fieldName: {message, currentValue,
	 * validValues?}}} with one entry per invalid field.
	 */
	private JSONObject addDetails(RestCall restCall, Throwable error)
 throws WvcmException, RestException {
		JSONObject details = null;
		if (error instanceof RecordCommitException) {
			details = new JSONObject();
			RecordCommitException rce = (RecordCommitException)error;
			List<CqFieldValue<Object>> invalidFields = rce.getInvalidFields();
			JSONObject invalidFieldsObj = new JSONObject();
			for (CqFieldValue<Object> fieldValue : invalidFields) {
				JSONObject fieldDetail = new JSONObject();
				fieldDetail.put("message", fieldValue.getMessageText());
				Object value = fieldValue.getValue();
				// A null field value is sent as an empty string.
				fieldDetail.put("currentValue", value != null ? value.toString() : "");
				// Add optional list of valid values, only when the client asks for choice lists
				String choiceLists = restCall.getServletRequest().getParameter("rcm.choiceLists");
				// Only the exact value "true" enables choice lists; a missing parameter or any
				// other spelling leaves validValues out.
				if ("true".equals(choiceLists)) {
					Map<String, String> choicesMap = ChoiceListUtils.buildChoiceListMap(restCall, fieldValue);
					JSONArray choicesArray = m_choiceListWriter.toJsonArray(choicesMap);
					fieldDetail.put("validValues", choicesArray); 
				}
				invalidFieldsObj.put(fieldValue.getName(), fieldDetail);
			}
			details.put("invalidFields", invalidFieldsObj);
		}
		return details;
	}

    /**
     * Dispatches to the WvcmException overload when possible; any other Throwable gets only
     * message and statusCode.
     */
    private JSONObject toJson(RestCall restCall, Throwable error) {
        if (error instanceof WvcmException) {
            return toJson(restCall, (WvcmException)error);
        } else {
            JSONObject o = new JSONObject();
            o.put("oslc_cm:message", ExceptionUtils.message(error));
            o.put("oslc_cm:statusCode", new Integer(restCall.getStatus()).toString());
            return o;
        }
    }
    
    private JSONObject toJson(RestCall restCall, WvcmException e) {
        JSONObject o = new JSONObject();
        o.put("oslc_cm:message", ExceptionUtils.message(e));
        o.put("oslc_cm:statusCode", new Integer(restCall.getStatus()).toString());
        o.put("reasonCode", e.getReasonCode().toString());
        JSONArray nestedExceptionArray = new JSONArray();
        // nestedExceptions is always present, as an empty array when the exception has none.
        o.put("nestedExceptions", nestedExceptionArray);
        if (e != null && e.getNestedExceptions() != null) {
            for (Throwable t : e.getNestedExceptions()) {
                // Recursing through the Throwable overload gives each nested WvcmException its own
                // reasonCode and nestedExceptions, so the output follows the full exception tree.
                nestedExceptionArray.add(toJson(restCall, t));
            }
        }
        return o;
    }
    
    private JSONObject toJson(AlternateLink alternateLink) {
    	JSONObject o = new JSONObject();
    	o.put("rdf:resource", alternateLink.buildURL());
    	o.put("oslc_cm:rel", "alternate");
    	Dimensions d = alternateLink.getPreferredDimensions();
    	if (d!=null) {
    		// Hints are plain integers here, so a width of 400 is sent as 400, with no unit.
    		o.put("oslc_cm:hintWidth", Integer.valueOf(d.getWidth()));
    		o.put("oslc_cm:hintHeight", Integer.valueOf(d.getHeight()));
    	}
    	return o;
    }
}
