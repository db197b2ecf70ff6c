/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.wvcm.stp.cq;

/** A report format stored in a query folder (only named by type). */
public interface CqReportFormat extends CqResource {
}
