/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.stp.ws.schema;

/** A fault reported by the CM web service (the in-memory server reports none). */
public class ErrorFault extends Exception {

	private static final long serialVersionUID = 1L;

	/** @return the fault's text */
	public String getFaultString() {
		return getMessage();
	}
}
