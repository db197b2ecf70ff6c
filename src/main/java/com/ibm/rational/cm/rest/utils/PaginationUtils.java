package com.ibm.rational.cm.rest.utils;

import com.ibm.icu.text.MessageFormat;
import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.response.RestException;
import com.ibm.rational.cm.rest.uri.URIUtils;

import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.wvcm.Resource;
import javax.wvcm.WvcmException;

public class PaginationUtils
{

	/**
	 * Used when the request has no oslc_cm.pageSize parameter.
	 */
	public static final long		DEFAULT_PAGE_SIZE			= 50;

	/**
	 * Row indexes are 1-based; used when rcm.startIndex is absent.
	 */
	public static final long		DEFAULT_SEARCH_START_ROW		= 1;


	
	/**
	 * @param restCall
	 * @param r
	 * @param fieldName
	 * @param startIdx - must be 1 or greater. 
	 * @param pageSize - must be >=0
	 * @return the field URI with pagination parameters
	 * @throws WvcmException
	 */
	public static String generateURI(RestCall restCall, Resource r, String fieldName, int startIdx, int pageSize) throws WvcmException
	{
		String link = URIUtils.getLink(restCall, r);
		// The field name and values are appended as is, with no URL encoding.
		link += "/field/" + fieldName + "?" + "rcm.startIndex" + "="+ startIdx + "&" + "oslc_cm.pageSize" + "=" + pageSize; //$NON-NLS-1$
		return link;
	}
	
	public static String generateURI(String uri, String fieldName, int startIdx, int pageSize)
	{
		uri += "/field/" + fieldName + "?" + "rcm.startIndex" + "="+ startIdx + "&" + "oslc_cm.pageSize" + "=" + pageSize; //$NON-NLS-1$
		return uri;
	}
	

	/**
	 * 
	 * @return positive long
	 * @throws RestException an exception to indicate an invalid (negative) startIndex value
	 */
	public static long getStartIndex(RestCall restCall) throws RestException
	{
		String startIndexParm = restCall.getServletRequest().getParameter("rcm.startIndex");
		long startIndex = PaginationUtils.DEFAULT_SEARCH_START_ROW;
		if (startIndexParm != null)
		{
			// A non-numeric value is handled by StringUtils.toLong; the range check below still
			// applies.
			startIndex = StringUtils.toLong(startIndexParm, restCall);
		}
		if (startIndex < 1)
		{
			throw new RestException(HttpServletResponse.SC_BAD_REQUEST, restCall.clientMessages().getString("startIndexLessThanOne")); //$NON-NLS-1$
		}
		return startIndex;
	}


	/**
	 * Retrieve the oslc_cm.pageSize parameter (having the default value if not supplied)
	 * @param restCall a RestCall object
	 * @return the page size, greater than 0
	 * @throws RestException This exception indicates a bad parameter
	 */
	public static long getPageSize(RestCall restCall) throws RestException
	{
		String pageSizeParm = restCall.getServletRequest().getParameter("oslc_cm.pageSize");
		long pageSize = PaginationUtils.DEFAULT_PAGE_SIZE;
		if (pageSizeParm != null)
		{
			pageSize = StringUtils.toLong(pageSizeParm, restCall);
		}
		// Zero is rejected as well as negatives, so later divisions by page size cannot divide by
		// zero.
		if (pageSize <= 0)
		{
			throw new RestException(HttpServletResponse.SC_BAD_REQUEST, MessageFormat.format(restCall.clientMessages().getString("queryPageSizeErrorMessage"), (Object[]) new String[] { "oslc_cm.pageSize" })); //$NON-NLS-1$
		}
		return pageSize;
	}

	
	
	
	/**
	 * Rebuilds the current request URI with every other parameter copied and the two paging
	 * parameters replaced, so each appears once.
	 */
	public static String changeIndex(RestCall restCall, int startIdx, int pageSize)
	{
			String baseURL = restCall.getBaseRequestURI();
			baseURL += "?";
			Enumeration<String> names = restCall.getServletRequest().getParameterNames();
			while (names.hasMoreElements())
			{
				String parmName = names.nextElement();
				if (!(parmName.equals("rcm.startIndex") || parmName.equals("oslc_cm.pageSize")))
				{
					// Only the first value of a repeated parameter is carried over.
					baseURL = URIUtils.addParameter(baseURL, parmName, restCall.getServletRequest().getParameter(parmName));
				}
			}
			baseURL = URIUtils.addParameter(baseURL, "rcm.startIndex", Integer.toString(startIdx));
			baseURL = URIUtils.addParameter(baseURL, "oslc_cm.pageSize", Integer.toString(pageSize));
			return baseURL;
	}
	

	/**
	 * Generate the previous and next links for pagination. Returns a two-element array.
	 * @param restCall a RestCall object
	 * @param totalSize the total number of rows
	 * @return a pair of Strings, containing the previous page link at index zero and the next page link
	 *         at index one. Either may be null.
	 * @throws RestException
	 */
	public static String[] getPreviousNextPageLinks(RestCall restCall, int totalSize) throws RestException
	{
		// Values are narrowed from long to int; both have already been checked as positive.
		int pageSize = (int)getPageSize(restCall);
		int startIdx = (int)getStartIndex(restCall);
		
		// Example: 120 rows with page size 50 gives 3 pages; start 51 gives page 2, so both links
		// are produced.
		int numPages = (int) Math.ceil((double)totalSize / pageSize);
		int pageNum = (int) Math.ceil((double)startIdx / pageSize);
		String nextURL = null;
		String prevURL = null;
		if (pageNum > 1)
		{
			int previousStart = startIdx - pageSize;
			// A start that is not on a page boundary is clamped to 1 rather than going to zero or
			// below.
			prevURL = PaginationUtils.changeIndex(restCall, (previousStart) <= 0 ? 1 : previousStart, pageSize);
		}
		// With zero rows numPages is 0, so no next link is produced.
		if (pageNum < numPages)
		{
			int nextStart = startIdx + pageSize;
			nextURL = PaginationUtils.changeIndex(restCall, nextStart, pageSize);
		}
		return new String[] { prevURL, nextURL };		
	}

	
	/**
	 * Trim the result list to match pagination parameters
	 * @param restCall a RestCall object
	 * @param data the list of results for this query
	 * @return A modified list, conforming to pagination parameters
	 * @throws RestException This exception indicates a bad parameter
	 */
	public static <E> List<E> trimListToPage(RestCall restCall, List<E> data) throws RestException
	{
		// Converts the 1-based start index to a 0-based list offset; a start past the end of the
		// list gives an empty page.
		int start = (int) Math.min(getStartIndex(restCall) - 1, data.size());
		
		long size = getPageSize(restCall);
		
		// The end is capped at the list size.
		data = data.subList(start, size < data.size() - start ? start + (int) size : data.size());
		return data;
	}
	
}
