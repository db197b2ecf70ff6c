/*
 * Builds browser links for creating and viewing records. creationDialogURL asks SessionManager
 * which web client is in use. It then builds either a CQWeb submitRecord link or an rcmWeb module
 * link with action=new. Both links pass through encodeFields, which appends initial field values
 * as a URL-encoded JSON array. cqWebURL and cqWebRecordUrl build fixed CQWeb links for a user
 * database and for a record from the configured CQWeb base URL.
 */
package com.ibm.rational.cm.rest.presentation;

import com.ibm.icu.text.MessageFormat;
import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.controller.SessionManager;
import com.ibm.rational.cm.rest.json.JSONArray;
import com.ibm.rational.cm.rest.json.JSONObject;
import com.ibm.rational.cm.rest.response.RestException;
import com.ibm.rational.cm.rest.uri.URIUtils;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;
import com.ibm.rational.wvcm.stp.cq.CqResource;
import com.ibm.rational.wvcm.stp.cq.CqUserDb;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.wvcm.WvcmException;

public class Presentation {

	/**
	 * In both patterns {0} is the URL-encoded location and {1} is the CQWeb base URL, which comes
	 * first in the link.
	 */
	public static final String CREATION_DIALOG = "{1}submitRecord.cq?type={0}"; //$NON-NLS-1$
	public static final String VIEW_RECORD = "{1}viewRecord.cq?resource={0}"; //$NON-NLS-1$
	public static final int MAX_URL_LENGTH = 2083;

	static public String creationDialogURL(RestCall rc, CqRecordType recordType,
			LinkedHashMap<String, String> fieldValues) throws UnsupportedEncodingException, WvcmException, NumberFormatException, MalformedURLException, RestException {
		if (SessionManager.getInstance().useRcmWeb()) {
			return rcmWebCreationDialog(rc, recordType, fieldValues);
		} else {
			return cqWebCreationDialog(rc, recordType, fieldValues);
		}	
	}
	
	private static String cqWebCreationDialog(RestCall rc, CqRecordType recordType,
			LinkedHashMap<String, String> fieldValues) throws WvcmException, UnsupportedEncodingException, NumberFormatException, MalformedURLException, RestException {
		String rtname = recordType.stpLocation().toString();
		// The location is encoded so that its characters cannot break the query string.
		rtname = URLEncoder.encode(rtname, "UTF-8"); //$NON-NLS-1$
		// URLs longer than MAX_URL_LENGTH are rejected with a 403 error
		String link = MessageFormat.format(CREATION_DIALOG, new Object[] {rtname, SessionManager.getInstance().getCqWebURL()});
		link = encodeFields(fieldValues, link); 

		// This check runs after encodeFields, so the appended field values count toward the limit.
		if (link.length() > MAX_URL_LENGTH) {
			throw new RestException(HttpServletResponse.SC_FORBIDDEN);
		}
		
		return link;
	}

	private static String rcmWebCreationDialog(RestCall rc, CqRecordType recordType,
			LinkedHashMap<String, String> fieldValues) throws WvcmException, UnsupportedEncodingException {
		// The query starts with "?" here, and encodeFields relies on that when it appends
		// "&fields=".
		StringBuffer buffer = new StringBuffer(URIUtils.getRcmRecordModuleURI(rc));
		buffer.append("?"); //$NON-NLS-1$
		buffer.append(CqBridgeConstants.ACTION_PARAMETER);
		buffer.append("="); //$NON-NLS-1$
		buffer.append(CqBridgeConstants.NEW_ACTION);
		buffer.append("&"); //$NON-NLS-1$
		buffer.append(CqBridgeConstants.RESOURCE_PARAMETER);
		buffer.append("="); //$NON-NLS-1$
		buffer.append(URIUtils.getLink(rc, recordType));
		return encodeFields(fieldValues, buffer.toString());
	}
	
	static public String cqWebURL(RestCall rc, CqUserDb userDb) throws NumberFormatException, MalformedURLException {
		String cqwebUrl = SessionManager.getInstance().getCqWebURL();
		// Example: a repo named "db" gives "<cqweb URL>restapi/db?format=html". No slash is added
		// between the base URL and restapi.
		StringBuilder cqwebUlBuff = new StringBuilder(String.valueOf(cqwebUrl)).append(CqWebConstants.REST_API_URI_SEGMENT)
				.append("/").append(userDb.stpLocation().getRepo()) //$NON-NLS-1$
				.append("?").append(CqWebConstants.FORMAT_PARAMETER).append("=").append("html");  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
		return cqwebUlBuff.toString();
	}
	
	static public String cqWebRecordUrl(RestCall rc, CqResource record) throws NumberFormatException, MalformedURLException, UnsupportedEncodingException {
		String recordLocation = record.stpLocation().toString();
		recordLocation = URLEncoder.encode(recordLocation, "UTF-8"); //$NON-NLS-1$
		return MessageFormat.format(VIEW_RECORD, new Object[] {recordLocation, SessionManager.getInstance().getCqWebURL()});
	}

	/**
	 * A null map leaves the link unchanged, while an empty map still appends a fields parameter
	 * for an empty array. Entries keep the LinkedHashMap's insertion order.
	 */
	private static String encodeFields(LinkedHashMap<String, String> fieldValues, String link) throws UnsupportedEncodingException {
		JSONArray fields = null;
		if (fieldValues != null) {
			fields = new JSONArray();
			
			for (Map.Entry<String, String> e : fieldValues.entrySet()) {
				// Each entry becomes an object with the keys FieldName and ControlValue.
				JSONObject field = new JSONObject();
				field.put("FieldName", e.getKey()); //$NON-NLS-1$
				field.put("ControlValue", e.getValue()); //$NON-NLS-1$
				fields.add(field);
			}
		}		
		
		if (fields != null) { 
			String fieldString = fields.toString(false);
			fieldString = URLEncoder.encode(fieldString, "UTF-8"); //$NON-NLS-1$			
			// use %20 instead of + for spaces
			fieldString = fieldString.replace("+", "%20"); //$NON-NLS-1$ //$NON-NLS-2$
			link = link + "&fields=" + fieldString; //$NON-NLS-1$
		}
		return link;
	}
}
