/*
 * Maps a WVCM resource to a short type label and wraps the property-expansion parser for two field
 * sets. The label comes from the first ClearQuest interface the resource implements, tested in
 * order; the two expansion helpers differ only in whether fields hidden from queries may be named.
 */
package com.ibm.rational.cm.rest.utils;

import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.response.RestException;
import com.ibm.rational.wvcm.stp.cq.CqAction;
import com.ibm.rational.wvcm.stp.cq.CqAttachment;
import com.ibm.rational.wvcm.stp.cq.CqAttachmentFolder;
import com.ibm.rational.wvcm.stp.cq.CqDbSet;
import com.ibm.rational.wvcm.stp.cq.CqQuery;
import com.ibm.rational.wvcm.stp.cq.CqQueryFolder;
import com.ibm.rational.wvcm.stp.cq.CqRecord;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;
import com.ibm.rational.wvcm.stp.cq.CqResource;
import com.ibm.rational.wvcm.stp.cq.CqUserDb;

import java.util.Map;

import javax.wvcm.Resource;
import javax.wvcm.WvcmException;

public class ResourceUtils
{
	public static String getResourceType(Resource r)
	{

		if (r instanceof CqRecord)
		{
			return "record";
		}
		else if (r instanceof CqRecordType)
		{
			return "recordType";
		}
		else if (r instanceof CqUserDb)
		{
			return "db";
		}
		else if (r instanceof CqDbSet)
		{
			return "repo";
		}
		else if (r instanceof CqQueryFolder)
		{
			return "queryFolder";
		}
		else if (r instanceof CqQuery)
		{
			return "query";
		}
		else if (r instanceof CqAttachmentFolder)
		{
			return "attachment";
		}
		else if (r instanceof CqAttachment)
		{
			return "attachment";
		}
		else if (r instanceof CqAction)
		{
			return "action";
		}
		else
		{
			// Any resource matching none of the tests above must be a CqResource, or this cast
			// throws ClassCastException; its proxy type is returned as is.
			return ((CqResource) r).proxyType();
		}
	}

	public static Map<String, Object> expandPropertiesForQuery(RestCall restCall, CqRecordType recType,  String properties) throws RestException, WvcmException
	{
		// Passing false checks names against the cache's query-visible field map, so naming a
		// field hidden from queries raises a bad-request RestException.
		return PropertyUtils.convertPropertiesToCqFields(restCall, recType, properties, false);
	}
	
	public static Map<String, Object> expandProperties(RestCall restCall, CqRecordType recType,  String properties) throws RestException, WvcmException
	{
		// Passing true checks names against the full field type map instead.
		return PropertyUtils.convertPropertiesToCqFields(restCall, recType, properties, true);
	}

}
