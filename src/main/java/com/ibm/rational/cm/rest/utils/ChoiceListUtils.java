package com.ibm.rational.cm.rest.utils;

import com.ibm.icu.text.MessageFormat;
import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.response.RestException;
import com.ibm.rational.wvcm.stp.cq.CqFieldDefinition;
import com.ibm.rational.wvcm.stp.cq.CqFieldValue;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.wvcm.WvcmException;

public class ChoiceListUtils
{

	/*
	 * Builds a map of the choice list values of a field. For reference fields the
	 * values are resolved by display name; otherwise each choice maps to "".
	 * Attachment and journal fields yield an empty map.
	 */
	public static Map<String, String> buildChoiceListMap(RestCall restCall, CqFieldValue<Object> fieldValue) throws WvcmException,
	    RestException
	{
		CqFieldDefinition fieldDef = fieldValue.getFieldDefinition();
		// A missing definition means the named field does not exist on the record type, so this is
		// reported to the client as a bad request.
		if (fieldDef == null)
		{
			throw new RestException(HttpServletResponse.SC_BAD_REQUEST, MessageFormat.format(restCall.clientMessages().getString("field.not.found"), (Object[]) new String[] { fieldValue.getName() })); //$NON-NLS-1$
		} else if (fieldDef.getFieldType().equals(CqFieldValue.ValueType.ATTACHMENT_LIST) || fieldDef.getFieldType().equals(CqFieldValue.ValueType.JOURNAL))
		{
			return new HashMap<String, String>();
		} else
		{
			CqRecordType recordType = fieldDef.getReferencedRecordType();
			Map<String, String> choicesMap = null;
			if (recordType == null)
			{
				choicesMap = new HashMap<String, String>();
				for (String choice : fieldValue.getChoiceList())
				{
					choicesMap.put(choice, ""); //$NON-NLS-1$

				}
				return choicesMap;
			} else
			{
				// Reference fields resolve each choice by display name against the referenced
				// record type.
				choicesMap = QueryUtils.findByDisplayName(restCall, recordType, fieldValue.getChoiceList());
				return choicesMap;
			}
		}
	}
}
