/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package javax.wvcm;

/** A connection to a CM server that creates proxies and resource lists. */
public interface Provider {

	/**
	 * @param resources the resources to hold
	 * @param <T> the resource type
	 * @return a mutable list of the given resources
	 */
	@SuppressWarnings("unchecked")
	<T extends Resource> ResourceList<T> resourceList(T... resources);
}
