/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.wvcm.stp.cq;

/** A replica (site) of a user database; equal when it is the same replica. */
public interface CqReplica extends CqResource {
}
