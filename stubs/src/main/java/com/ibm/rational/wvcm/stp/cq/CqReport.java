/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.wvcm.stp.cq;

/** A report stored in a query folder (only named by type). */
public interface CqReport extends CqResource {
}
