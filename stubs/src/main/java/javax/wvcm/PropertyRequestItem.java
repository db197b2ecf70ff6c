/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package javax.wvcm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.wvcm.PropertyNameList.PropertyName;

/** An element of a property request: a property name, a nested name or a whole request. */
public interface PropertyRequestItem {

	/**
	 * A list of properties to read or return. Nested requests are flattened into their items, and
	 * plain names are held as {@link NestedPropertyName}s with an empty nested request.
	 */
	class PropertyRequest implements PropertyRequestItem, Feedback {

		private final List<NestedPropertyName<?>> items = new ArrayList<NestedPropertyName<?>>();

		/**
		 * @param items property names, nested names and requests
		 */
		@SuppressWarnings("unchecked")
		public PropertyRequest(PropertyRequestItem... items) {
			if (items == null)
				return;
			for (PropertyRequestItem item : items) {
				if (item instanceof PropertyRequest)
					this.items.addAll(((PropertyRequest) item).items);
				else if (item instanceof NestedPropertyName)
					this.items.add((NestedPropertyName<?>) item);
				else if (item instanceof PropertyName)
					this.items.add(new NestedPropertyName<Object>((PropertyName<Object>) item));
				else if (item != null)
					throw new IllegalArgumentException("Unknown property request item: " + item);
			}
		}

		/** @return the items, each a name with its (possibly empty) nested request */
		public NestedPropertyName<?>[] toArray() {
			return items.toArray(new NestedPropertyName<?>[items.size()]);
		}

		/** @return the number of items */
		public int size() {
			return items.size();
		}

		/** @return each top-level name mapped to its nested request (merged when a name repeats) */
		public Map<PropertyName<?>, PropertyRequest> toMap() {
			Map<PropertyName<?>, PropertyRequest> map = new LinkedHashMap<PropertyName<?>, PropertyRequest>();
			for (NestedPropertyName<?> item : items) {
				PropertyRequest known = map.get(item.getRoot());
				map.put(item.getRoot(), known == null ? item.getNested() : new PropertyRequest(known, item.getNested()));
			}
			return map;
		}

		@Override
		public String toString() {
			return items.toString();
		}
	}

	/**
	 * A property together with the properties to read of the resource(s) it names.
	 * @param <T> the property's value type
	 */
	class NestedPropertyName<T> implements PropertyRequestItem {

		private final PropertyName<T> root;
		private final PropertyRequest nested;

		/**
		 * @param root the property
		 * @param nested what to read of its value
		 */
		public NestedPropertyName(PropertyName<T> root, PropertyRequestItem... nested) {
			this.root = root;
			this.nested = new PropertyRequest(nested);
		}

		/** @return the property */
		public PropertyName<T> getRoot() {
			return root;
		}

		/** @return what to read of the property's value; empty when nothing is nested */
		public PropertyRequest getNested() {
			return nested;
		}

		@Override
		public String toString() {
			return nested.size() == 0 ? root.toString() : root + nested.toString();
		}
	}
}
