/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.wvcm.stp.cq;

import com.ibm.rational.wvcm.stp.StpResource;

/** A resource of the CM sub-provider. */
public interface CqResource extends StpResource {

	/** @return the CM provider the proxy belongs to */
	CqProvider cqProvider();
}
