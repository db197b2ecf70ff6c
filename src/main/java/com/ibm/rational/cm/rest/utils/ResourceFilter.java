package com.ibm.rational.cm.rest.utils;

import java.util.Iterator;

import javax.wvcm.Resource;
import javax.wvcm.ResourceList;

/**
 * ResourceFilter provides a template for implementing a resource selector for use with CmApi.
 */
public abstract class ResourceFilter implements IResourceFilter
{
    /**
     * Determine whether the specified resource will match provider-specific filtering criteria.
     * 
     * The selection criteria are supplied by a custom class that extends this class and define a boolean
     * <code>select(Resource r)</code> method. Calls to <code>select</code> are made in
     * the order that the object elements occur in the resourcelist.
     * @param r A resource
     * @return true if <code>r</code> will be included in the output
     */
	public abstract boolean select(Resource r);
	
	/**
	 * Filter a ResourceList and return a modified version representing those resources
	 * that match the filtering criteria during the calls to <code>select(Resource r)</code>
	 * 
	 * @param resourceList A resourceList
	 * @return result of elements that the select() method indicates in resourceFilter
	 */
	public final ResourceList<? extends Resource> filter(ResourceList<? extends Resource> resourceList)
	{
		// Filtering removes through the iterator, so the given list is changed and returned; it
		// must support remove.
		Iterator<? extends Resource> resourceIter = resourceList.iterator();
	
		while (resourceIter.hasNext())
		{
			// select is called once per element, in list order.
			if (!select(resourceIter.next())) {
	    		resourceIter.remove();
			}
		}
		return resourceList;
	}
}
