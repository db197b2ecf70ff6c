package com.ibm.rational.cm.rest.utils;

import javax.wvcm.Resource;
import javax.wvcm.ResourceList;

/**
 * Implementations may return the same list they were given, changed in place.
 */
public interface IResourceFilter
{
	/**
     * Filter a resource list based on implementation-defined criteria.
     * 
     * @param resourceList A resourceList
     * @return The <code>resourceList</code>, modified to include only those resources
     *         the filter chooses.
	 */
	public ResourceList<? extends Resource> filter(ResourceList<? extends Resource> resourceList);
}
