/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.wvcm.stp.cq;

import javax.wvcm.PropertyNameList.PropertyName;
import javax.wvcm.ResourceList;
import javax.wvcm.WvcmException;

/** A folder of queries, reports and sub-folders. */
public interface CqQueryFolder extends CqResource {

	/** The folder's items. */
	PropertyName<ResourceList<CqResource>> CHILD_LIST = new PropertyName<ResourceList<CqResource>>(PropertyName.PROPERTY_NAMESPACE, "child-list");

	/**
	 * @return the folder's items
	 * @throws WvcmException if the property is not available
	 */
	ResourceList<CqResource> getChildList() throws WvcmException;
}
