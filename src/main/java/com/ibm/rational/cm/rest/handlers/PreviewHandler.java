package com.ibm.rational.cm.rest.handlers;

import com.ibm.rational.cm.rest.cache.CacheManager;
import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.presentation.FormField;
import com.ibm.rational.cm.rest.presentation.FormXmlParser;
import com.ibm.rational.cm.rest.presentation.RecordTabData;
import com.ibm.rational.cm.rest.response.RestException;
import com.ibm.rational.cm.rest.response.SecurityContextException;
import com.ibm.rational.cm.rest.response.writer.preview.HtmlPreviewWriter;
import com.ibm.rational.cm.rest.response.writer.preview.PreviewData;
import com.ibm.rational.cm.rest.uri.URIUtils;
import com.ibm.rational.cm.rest.utils.CmApiUtils;
import com.ibm.rational.cm.rest.utils.QueryUtils;
import com.ibm.rational.wvcm.stp.cq.CqFieldDefinition;
import com.ibm.rational.wvcm.stp.cq.CqProvider;
import com.ibm.rational.wvcm.stp.cq.CqQuery;
import com.ibm.rational.wvcm.stp.cq.CqRecord;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;
import com.ibm.rational.wvcm.stp.cq.CqResultSet;
import com.ibm.rational.wvcm.stp.cq.CqRowData;
import com.ibm.rational.wvcm.stp.cqex.CqExForm;
import com.ibm.rational.wvcm.stp.cqex.CqExRecordType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;
import javax.wvcm.PropertyRequestItem;
import javax.wvcm.WvcmException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This handler supports fetching the contents of a form as HTML to be presented in a "large preview mode".
 * The URI have the form:
 * <REST resources>/largePreview?rcm.tabIndex=<tabIndex>
 * It is a child of the {@link RecordHandler} class and extends the {@link CqRestUriHandler}.
 * This class uses an {@link HtmlPreviewWriter} to write the response.
 */
public class PreviewHandler extends CqRestUriHandler
{
	/**
	 * The url of this handler.
	 */
	public static final String URI = "largePreview";
	
	public static final String TYPE = "cq-large-preview";
	/**
	 * The empty array allows no methods on single resources, which matches the 404 thrown by
	 * doGetResource and doHeadResource.
	 */
	public static final RestCall.HttpMethod[] ALLOWED_METHODS_RESOURCE = new RestCall.HttpMethod[0];
	public static final RestCall.HttpMethod[] ALLOWED_METHODS_COLLECTION = new RestCall.HttpMethod[] {RestCall.HttpMethod.GET, RestCall.HttpMethod.HEAD};

	/**
	 * Used to fetch the record type's properties:
	 * DISPLAY_NAME and for link to its form fetch MODIFY_FORM and FORM_DATA_AS_XML
	 */
	protected static final PropertyRequestItem.PropertyRequest RECORD_TYPE_PROPERTY_REQUEST = new PropertyRequestItem.PropertyRequest(
		new PropertyRequestItem[] {
			CqRecordType.DISPLAY_NAME,
			CqExRecordType.MODIFY_FORM.nest(CqExForm.FORM_DATA_AS_XML)
		});

	/**
	 * The writer to be used for sending the response.
	 */
	protected static final HtmlPreviewWriter previewWriter = new HtmlPreviewWriter();
	
	/**
	 * The query list options to be used
	 */
	protected static final CqQuery.ListOptions PREVIEW_QUERY_LIST_OPTIONS = new CqQuery.ListOptions(){
		@Override
		public CqQuery.DisplayField[] getValueConversionData() {
			return NO_CONVERSION;
		}
		@Override
		public Boolean getEnableRowCount() {
			// Row counting is enabled so doGetCollection can read getRowCount() and tell an empty
			// result apart from a real one.
			return true;
		}
		@Override
		public PropertyRequestItem.PropertyRequest getQueryPropertyRequest() {
			return null;
		}
		@Override
		public Long getMaxMultiLineTextLength() {
			// Multi-line text values are cut to 80 characters, which is enough for a preview.
			return 80L;
		}
		@Override
		public Long getRowNumberLimit() {
			return null;
		}
	};
	
	/**
	 * @return The record this preview belongs to, fetched through the parent {@link RecordHandler}.
	 */
	protected CqRecord record(RestCall c) throws WvcmException, RestException
	{
		RecordHandler recordHandler = (RecordHandler) getParentHandler();
		String resource = c.getResourceIdForHandler(recordHandler);
		return (CqRecord) recordHandler.fetchCqResource(c, resource);
	}
	
	/**
	 * Rotates an array of {@link CqQuery.DisplayField} objects to a list of values.
	 * For every DisplayField correspond a set of values returned from the query for each record.
	 * @param s The result set of this query
	 * @return A list of values from the first line of this query. Every values set contains
	 * the first value of every DisplayField in this query. Only REFERENCE type fields will
	 * have more than 1 value.
	 */
	protected List<Set<String>> collateResults(CqResultSet s)
	{
		ArrayList<Set<String>> values = new ArrayList<Set<String>>(s.getColumnLabels().length);
		CqQuery.DisplayField.FieldType[] type = s.getColumnTypes();
		boolean firstRow = true;
		// With no rows the returned list is empty, so callers must check the row count before
		// indexing into it.
		for (CqRowData row : s)
		{
			String[] columns = row.getStrings();
			for (int i = 0; i < columns.length; i++)
			{
				if (firstRow)
				{
					Set<String> set = new HashSet<String>();
					// Each column gets its own set, so values.get(i) lines up with column i of the
					// query's display fields.
					values.add(i, set);
					set.add(columns[i]);
				}
				else if (type[i] == CqQuery.DisplayField.FieldType.REFERENCE)
					values.get(i).add(columns[i]);
			}
			firstRow = false; 
		}
		return values;
	}
	
	/**
	 * Builds a new query for the specified {@link FormField} objects as the fieldPaths.
	 */
	protected CqResultSet query(RestCall c, CqRecord r, CqRecordType t,
		Collection<FormField> fields, PreviewData d) throws WvcmException, RestException
	{
		CqProvider p = c.getProvider();
		int i = 0;
		// Two extra slots hold the unique key and the version, ahead of the form fields; 3 form
		// fields give an array of 5.
		CqQuery.DisplayField[] array = new CqQuery.DisplayField[fields.size() + 2];
		// 1st field should be the database id:
		array[i++] = p.buildDisplayField(CqQuery.UNIQUE_KEY_FIELD_PATH);
		// 2nd field is the record's version
		Map<String, String> fieldDefMap = CacheManager.getInstance(c.getUserDb())
			.getFieldDefinitionStableLocationsMap(t);
		// The version field is found through its stable location in the cached field-definition
		// map, looked up under the key "version".
		CqFieldDefinition versionField = p.cqFieldDefinition(p.stpLocation(
			fieldDefMap.get("version")));
		array[i++] = p.buildDisplayField(new CqFieldDefinition[] {versionField});
		// Records where the form fields begin (index 2), so the writer can skip the key and
		// version columns in the collated results.
		d.setDisplayStartIndex(i);
		for (FormField next : fields)
			array[i++] = p.buildDisplayField(next.getFieldPath());
		// The dbid filter limits the result to this single record, so at most one row is expected,
		// with start index 1 and no page cap.
		return t.doQuery(array, CmApiUtils.getDbidFilter(c, t, r), 1, Long.MAX_VALUE, PREVIEW_QUERY_LIST_OPTIONS);
	}
	
	@Override
	public void doGetResource(RestCall c, String resource) throws RestException
	{
		//Not supported:
		throw new RestException(HttpServletResponse.SC_NOT_FOUND);
	}

	/**
	 * Sends the preview HTML into the response.
	 * If an "If-None-Match" header exists and the version equals the supplied eTag, a
	 * "Not Modified" response will be sent back. Otherwise, the ETag of the record will be set 
	 * in the response.
	 * @param c The http request
	 */
	@Override
	public void doGetCollection(RestCall c) throws Exception
	{
		RecordHandler recordHandler = (RecordHandler) getParentHandler();
		String resource = c.getResourceIdForHandler(recordHandler);
		CqRecord r = (CqRecord) recordHandler.fetchCqResource(c, resource);
		String eTag = c.getServletRequest().getHeader("If-None-Match");
		// A matching If-None-Match echoes the same tag back with 304 and skips the query and the
		// writer entirely.
		if (eTag != null && CmApiUtils.isVersionsEqual(c, resource, eTag))
		{
			c.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			c.setETag(eTag);
		}
		else
		{
			// Gather the needed data for the preview
			PreviewData previewData = new PreviewData();
			previewData.setRecordUri(URIUtils.getLink(c, r));
			CqRecordType t = CmApiUtils.recordType(r);
			CqExRecordType exType = (CqExRecordType) t.doReadProperties(RECORD_TYPE_PROPERTY_REQUEST);
			previewData.setTypeName(exType.getDisplayName());
			if (exType.getModifyForm() == null)
			{
				// No form can be retrieved for this record type
				c.setStatus(HttpServletResponse.SC_FORBIDDEN);
			}
			else
			{
				String indexParameter = c.getServletRequest().getParameter(RcmConstants.RCM_TAB_INDEX);
				// A missing tab index means the first tab. A non-numeric value is a bad request.
				int index;
				try
				{
					index = (indexParameter == null) ? 0 : Integer.parseInt(indexParameter);
				}
				catch (NumberFormatException e)
				{
					throw new RestException(HttpServletResponse.SC_BAD_REQUEST, e);
				}
				
				RecordTabData tab = FormXmlParser.getTabData(exType.getModifyForm(), index);
				if (tab == null)
					// Invalid index or no fields in this form. Send 403
					c.setStatus(HttpServletResponse.SC_FORBIDDEN);
				else
				{
					previewData.setTabData(tab);
					// Create the next and previous links:
					previewData.setPreviousLink(navigationLink(c, index - 1));
					previewData.setNextLink(navigationLink(c, index + 1));
					CqResultSet s = query(c, r, t, tab.getFormFields(), previewData);
					// Zero rows means either no read access or no record. An existing record
					// yields a security-context error, otherwise the response is 404.
					if (s.getRowCount() == 0)
					{
						if (QueryUtils.exists(c, t, r))
							throw new SecurityContextException(c);
						else
						{
							c.setStatus(HttpServletResponse.SC_NOT_FOUND);
							return;
						}
					}
					// Set the record's version:
					List<Set<String>> collatedResults = collateResults(s);
					// Column 1 is the version column from query(), so its first value becomes the
					// ETag that is compared on later If-None-Match requests.
					c.setETag(collatedResults.get(1).iterator().next());
					// Get the raw results and the record name which is the 1st display field
					previewData.setResults(collatedResults);
					// Column 0 is the unique key field, which is used as the record name.
					previewData.setRecordName(collatedResults.get(0).iterator().next());
					previewWriter.sendResponse(c, previewData);
				}
			}
		}
	}
	
	/**
	 * @param index The index of the desired tab in the form
	 * @return A preview with the specified index link target.
	 */
	private String navigationLink(RestCall c, int index)
	{
		return c.getBaseRequestURI() + '?' + RcmConstants.RCM_TAB_INDEX + '=' + index;
	}
	
	@Override
	public void doHeadResource(RestCall restCall, String resourceId)
		throws Exception
	{
		// Not supported:
		throw new RestException(HttpServletResponse.SC_NOT_FOUND); 
	}

	/**
	 * Sets the status in the response to indicate the Preview exists and sets the content type.
	 * @param c The HTTP request to process.
	 */
	@Override
	public void doHeadCollection(RestCall c) throws Exception
	{
		RecordHandler recordHandler = (RecordHandler) getParentHandler();
		String resourceId = c.getResourceIdForHandler(recordHandler);
		// Only the parent record's existence is checked here; no preview body is built for HEAD.
		if (!recordHandler.checkResourceExists(c, resourceId))
			throw new RestException(HttpServletResponse.SC_NOT_FOUND);
		else
		{
			previewWriter.setContentType(c);
			c.setStatus(HttpServletResponse.SC_OK);
		}
	}

	@Override
	public RestCall.HttpMethod[] getAllowedMethodsCollection()
	{
		return ALLOWED_METHODS_COLLECTION;
	}

	@Override
	public RestCall.HttpMethod[] getAllowedMethodsResource()
	{
		return ALLOWED_METHODS_RESOURCE;
	}

	@Override
	public Log getLogger()
	{
		return log;
	}
	private Log log = LogFactory.getLog(PreviewHandler.class);

	@Override
	public String getResourceType()
	{
		return TYPE;
	}

	@Override
	public String getUri()
	{
		return URI;
	}

	@Override
	protected boolean checkResourceExists(RestCall restCall, String resourceId) 
		throws WvcmException, RestException
	{
		// The preview has no resources of its own, so existence checks by id always fail. HEAD
		// checks the parent record instead.
		return false;
	}
}
