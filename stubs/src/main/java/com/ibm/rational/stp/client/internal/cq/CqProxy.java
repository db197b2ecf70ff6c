/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.stp.client.internal.cq;

import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.wvcm.Feedback;
import javax.wvcm.Location;
import javax.wvcm.PropertyNameList.PropertyName;
import javax.wvcm.PropertyRequestItem;
import javax.wvcm.Provider;
import javax.wvcm.Resource;
import javax.wvcm.ResourceList;
import javax.wvcm.WvcmException;

import com.ibm.rational.stp.client.internal.core.CoreResourceList;
import com.ibm.rational.stp.client.internal.cq.CmStore.RecordType;
import com.ibm.rational.wvcm.stp.StpLocation;
import com.ibm.rational.wvcm.stp.cq.CqProvider;
import com.ibm.rational.wvcm.stp.cq.CqResource;

/**
 * Base of the stand-in's proxies: a proxy type, a provider, a location and whether properties were
 * read. A proxy resolves its location against the store whenever a property is asked for, so a
 * read proxy answers every property of its kind that the project reads (those it only requests
 * are not answered); {@link #doReadProperties(Feedback)} checks that the resource exists and
 * returns a read copy. Values that are resources come back as read proxies at their
 * stable locations. Proxies are equal when their kind and stable location are.
 */
abstract class CqProxy implements CqResource, Cloneable {

	private final String proxyType;
	final CqWsOnlyProvider provider;
	final CqLocation location;
	private boolean read;

	CqProxy(String proxyType, CqWsOnlyProvider provider, CqLocation location, boolean read) {
		this.proxyType = proxyType;
		this.provider = provider;
		this.location = location;
		this.read = read;
	}

	/** @return a read copy of this proxy, with what was set on it (pending action, description, filter) */
	CqProxy readCopy() {
		try {
			CqProxy c = (CqProxy) clone();
			c.read = true;
			return c;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Resolves the location (logging in first when needed).
	 * @return the store object this proxy stands for
	 * @throws WvcmException NOT_FOUND if there is none
	 */
	abstract Object target() throws WvcmException;

	/** @return the dbid-based location of the resource */
	abstract CqLocation stable() throws WvcmException;

	/** @return the name-based location of the resource; the stable one for a resource without a name */
	CqLocation userFriendly() throws WvcmException {
		return stable();
	}

	/** @return the display name of the resource */
	abstract String displayName() throws WvcmException;

	/**
	 * Resolves a location whose first segment names a record type and whose second names a member
	 * of it (a field, action or record).
	 * @param byName finds the member by name (user-friendly form)
	 * @param byDbid finds the member by dbid (stable form)
	 * @return the member
	 * @throws WvcmException NOT_FOUND if there is none
	 */
	<T> T typeMember(BiFunction<RecordType, String, T> byName, BiFunction<RecordType, Long, T> byDbid)
			throws WvcmException {
		RecordType t = provider.recordType(this);
		List<String> segs = location.segments();
		T member = null;
		if (segs.size() == 2)
			member = location.isUserFriendlySelectorScheme() ? byName.apply(t, segs.get(1))
					: byDbid.apply(t, CqWsOnlyProvider.dbid(segs.get(1)));
		if (member == null)
			throw notFound();
		return member;
	}

	/** @return a new resource list holding the proxy of each item */
	static <S, T extends Resource> ResourceList<T> proxies(Collection<S> items, Function<S, T> proxy) {
		ResourceList<T> list = new CoreResourceList<T>(null);
		for (S item : items)
			list.add(proxy.apply(item));
		return list;
	}

	/**
	 * Answers one property; subclasses handle their own and pass the rest up.
	 * @param name the property
	 * @return its value
	 * @throws WvcmException PROPERTY_NOT_SUPPORTED_BY_SERVER for properties of other kinds
	 */
	Object property(PropertyName<?> name) throws WvcmException {
		if (DISPLAY_NAME.equals(name))
			return displayName();
		if (STABLE_LOCATION.equals(name))
			return stable();
		if (USER_FRIENDLY_LOCATION.equals(name))
			return userFriendly();
		throw new WvcmException("Property " + name.getName() + " is not supported by a " + proxyType(), this,
				WvcmException.ReasonCode.PROPERTY_NOT_SUPPORTED_BY_SERVER, null);
	}

	/** @return a NOT_FOUND failure naming this resource */
	WvcmException notFound() {
		return new WvcmException("Not found: " + location, this, WvcmException.ReasonCode.NOT_FOUND, null);
	}

	@Override
	public Resource doReadProperties(Feedback feedback) throws WvcmException {
		synchronized (provider.store) {
			target();
		}
		return readCopy();
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getProperty(PropertyName<T> name) throws WvcmException {
		synchronized (provider.store) {
			return (T) property(name);
		}
	}

	@Override
	public WvcmException getPropertyException(PropertyName<?> name) {
		if (read)
			return null;
		return new WvcmException("Property " + name.getName() + " was not read", this,
				WvcmException.ReasonCode.BAD_ARGUMENT, null);
	}

	@Override
	public boolean hasProperties(PropertyRequestItem item) {
		return read;
	}

	@Override
	public String getDisplayName() throws WvcmException {
		return getProperty(DISPLAY_NAME);
	}

	@Override
	public StpLocation getStableLocation() throws WvcmException {
		return getProperty(STABLE_LOCATION);
	}

	@Override
	public StpLocation getUserFriendlyLocation() throws WvcmException {
		return getProperty(USER_FRIENDLY_LOCATION);
	}

	@Override
	public Location location() {
		return location;
	}

	@Override
	public StpLocation stpLocation() {
		return location;
	}

	@Override
	public Provider provider() {
		return provider;
	}

	@Override
	public CqProvider cqProvider() {
		return provider;
	}

	@Override
	public final String proxyType() {
		return proxyType;
	}

	/** @return the stable location's string, or this location's when the resource cannot be resolved */
	private String identity() {
		if (!location.isUserFriendlySelectorScheme())
			return location.toString();
		try {
			synchronized (provider.store) {
				return stable().toString();
			}
		} catch (WvcmException | RuntimeException e) {
			return location.toString();
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CqProxy && ((CqProxy) o).proxyType().equals(proxyType())
				&& ((CqProxy) o).identity().equals(identity());
	}

	@Override
	public int hashCode() {
		return identity().hashCode();
	}

	/** @return the location string (callers turn it back into a location) */
	@Override
	public String toString() {
		return location.toString();
	}
}
