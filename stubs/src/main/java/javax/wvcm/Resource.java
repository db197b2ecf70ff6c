/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package javax.wvcm;

import javax.wvcm.PropertyNameList.PropertyName;

/**
 * A proxy for a resource on the CM server. A proxy only holds the properties that were read into
 * it: {@link #doReadProperties(Feedback)} returns a new proxy holding the requested ones.
 */
public interface Resource {

	/** The resource's display name. */
	PropertyName<String> DISPLAY_NAME = new PropertyName<String>(PropertyName.PROPERTY_NAMESPACE, "display-name");

	/**
	 * Reads properties from the server; fails (NOT_FOUND) when the resource does not exist.
	 * @param feedback the properties to read (a PropertyRequest), or null
	 * @return a new proxy for the same resource, holding the requested properties
	 * @throws WvcmException if the read fails
	 */
	Resource doReadProperties(Feedback feedback) throws WvcmException;

	/**
	 * @return the display name (a record's id, otherwise the resource's name)
	 * @throws WvcmException if the property is not available
	 */
	String getDisplayName() throws WvcmException;

	/**
	 * @param name an API property or a record field name
	 * @param <T> the value type
	 * @return the property's value (null for an empty field)
	 * @throws WvcmException if the property is not available
	 */
	<T> T getProperty(PropertyName<T> name) throws WvcmException;

	/**
	 * @param name a property name
	 * @return null when the property is held by this proxy, otherwise why it is not
	 */
	WvcmException getPropertyException(PropertyName<?> name);

	/**
	 * @param item a property name or a PropertyRequest
	 * @return true when everything requested is already held by this proxy
	 */
	boolean hasProperties(PropertyRequestItem item);

	/** @return the proxy's location */
	Location location();

	/** @return the provider the proxy belongs to */
	Provider provider();
}
