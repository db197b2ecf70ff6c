/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.wvcm.stp.cq;

import javax.wvcm.PropertyNameList.PropertyName;
import javax.wvcm.ResourceList;
import javax.wvcm.WvcmException;

/** A schema repository: a set of user databases sharing one login realm. */
public interface CqDbSet extends CqResource {

	/** The user databases of the repository. */
	PropertyName<ResourceList<CqUserDb>> USER_DATABASES = new PropertyName<ResourceList<CqUserDb>>(PropertyName.PROPERTY_NAMESPACE, "user-databases");

	/**
	 * @return the user databases of the repository
	 * @throws WvcmException if they cannot be listed
	 */
	ResourceList<CqUserDb> getUserDatabases() throws WvcmException;
}
