/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.wvcm.stp;

import javax.wvcm.PropertyNameList.PropertyName;
import javax.wvcm.Resource;
import javax.wvcm.WvcmException;

/** A resource of the CM provider, addressed by an {@link StpLocation}. */
public interface StpResource extends Resource {

	/** The dbid-based location, which survives renames. */
	PropertyName<StpLocation> STABLE_LOCATION = new PropertyName<StpLocation>(PropertyName.PROPERTY_NAMESPACE, "stable-location");

	/** The name-based location. */
	PropertyName<StpLocation> USER_FRIENDLY_LOCATION = new PropertyName<StpLocation>(PropertyName.PROPERTY_NAMESPACE, "user-friendly-location");

	/** @return the proxy's own location, in the form it was created with */
	StpLocation stpLocation();

	/**
	 * @return the dbid-based location
	 * @throws WvcmException if the property is not available
	 */
	StpLocation getStableLocation() throws WvcmException;

	/**
	 * @return the name-based location
	 * @throws WvcmException if the property is not available
	 */
	StpLocation getUserFriendlyLocation() throws WvcmException;

	/** @return the resource-type string, e.g. "cq-record" (equal to StpProvider.proxyType of its interface) */
	String proxyType();
}
