/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package javax.wvcm;

import java.util.List;

/**
 * A mutable list of resource proxies that can be read from the server in one batch.
 * @param <T> the resource type
 */
public interface ResourceList<T extends Resource> extends List<T> {

	/**
	 * Reads the requested properties of every element.
	 * @param feedback the properties to read (a PropertyRequest)
	 * @return the new proxies, in list order (empty for an empty list)
	 * @throws WvcmException if the read fails
	 */
	ResponseIterator<T> doReadProperties(Feedback feedback) throws WvcmException;

	/**
	 * The results of a batch read.
	 * @param <T> the resource type
	 */
	interface ResponseIterator<T> {

		/** @return true while results remain */
		boolean hasNext();

		/**
		 * @return the next proxy read from the server
		 * @throws WvcmException if reading that resource failed
		 */
		T next() throws WvcmException;
	}
}
