/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.wvcm.stp;

import javax.wvcm.WvcmException;

/** A failure reported by the CM provider itself. */
public class StpException extends WvcmException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message
	 * @param reasonCode why it failed
	 */
	public StpException(String message, ReasonCode reasonCode) {
		super(message, reasonCode);
	}
}
