/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.wvcm.stp;

/**
 * A property value read from the server, with its metadata.
 * @param <T> the value type
 */
public interface StpProperty<T> {

	/**
	 * A list of property values (e.g. a record's invalid fields).
	 * @param <E> the element type
	 */
	interface List<E> extends java.util.List<E> {
	}
}
