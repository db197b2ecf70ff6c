/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package javax.wvcm;

/** A list of property names (e.g. the fields a full-text hit matched). */
public class PropertyNameList {

	private final PropertyName<?>[] names;

	/**
	 * @param names the names
	 */
	public PropertyNameList(PropertyName<?>... names) {
		this.names = names == null ? new PropertyName<?>[0] : names.clone();
	}

	/** @return the names */
	@SuppressWarnings("rawtypes")
	public PropertyName[] getPropertyNames() {
		return names.clone();
	}

	/**
	 * The name of a property, in a namespace. Equal when namespace and name are equal.
	 * @param <T> the property's value type
	 */
	public static class PropertyName<T> implements PropertyRequestItem {

		/** The namespace of the API's own properties. */
		public static final String PROPERTY_NAMESPACE = "http://xmlns.rational.com/TEAM/PROPERTY";

		private final String namespace;
		private final String name;

		/**
		 * @param namespace the namespace
		 * @param name the name
		 */
		public PropertyName(String namespace, String name) {
			this.namespace = namespace;
			this.name = name;
		}

		/** @return the namespace */
		public String getNamespace() {
			return namespace;
		}

		/** @return the name (hyphenated lower case for API properties, the field name for fields) */
		public String getName() {
			return name;
		}

		/**
		 * @param items what to read of this property's value
		 * @return this property with the nested request
		 */
		public NestedPropertyName<T> nest(PropertyRequestItem... items) {
			return new NestedPropertyName<T>(this, items);
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof PropertyName))
				return false;
			PropertyName<?> p = (PropertyName<?>) o;
			return java.util.Objects.equals(namespace, p.namespace) && java.util.Objects.equals(name, p.name);
		}

		@Override
		public int hashCode() {
			return java.util.Objects.hash(namespace, name);
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
