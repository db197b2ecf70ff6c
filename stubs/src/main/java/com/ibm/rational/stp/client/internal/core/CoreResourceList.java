/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.stp.client.internal.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.wvcm.Feedback;
import javax.wvcm.Resource;
import javax.wvcm.ResourceList;
import javax.wvcm.WvcmException;

/**
 * A mutable resource list whose batch read reads each element through its own doReadProperties.
 * @param <T> the resource type
 */
public class CoreResourceList<T extends Resource> extends ArrayList<T> implements ResourceList<T> {

	private static final long serialVersionUID = 1L;

	/**
	 * @param resources the initial elements (may be null)
	 */
	public CoreResourceList(T[] resources) {
		if (resources != null)
			addAll(Arrays.asList(resources));
	}

	@Override
	public ResponseIterator<T> doReadProperties(final Feedback feedback) throws WvcmException {
		final Iterator<T> elements = new ArrayList<T>(this).iterator();
		return new ResponseIterator<T>() {
			@Override
			public boolean hasNext() {
				return elements.hasNext();
			}

			@Override
			@SuppressWarnings("unchecked")
			public T next() throws WvcmException {
				return (T) elements.next().doReadProperties(feedback);
			}
		};
	}
}
