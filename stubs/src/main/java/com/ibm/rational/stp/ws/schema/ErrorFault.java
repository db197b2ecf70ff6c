/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.stp.ws.schema;

/** A fault reported by the CM web service. */
public class ErrorFault extends Exception {

	private static final long serialVersionUID = 1L;

	private final String faultString;

	/**
	 * @param faultString the fault's text
	 */
	public ErrorFault(String faultString) {
		super(faultString);
		this.faultString = faultString;
	}

	/** @return the fault's text */
	public String getFaultString() {
		return faultString;
	}
}
