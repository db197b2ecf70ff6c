/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.stp.client.internal.cq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.wvcm.Location;
import javax.wvcm.WvcmException;

import com.ibm.rational.wvcm.stp.StpLocation;

/**
 * The one location type of the stand-in, immutable. Its string form is
 * {@code scheme:seg/seg@repo/repo}, where the scheme is {@code cq.<namespace>} for the
 * user-friendly (name) form, e.g. {@code cq.record:Defect/SAMPL00000001@CMREPO/SAMPL}, and
 * {@code cq.repo.<resource type>} for the stable (dbid) form, e.g.
 * {@code cq.repo.cq-record:16777224/33554433@CMREPO/SAMPL}. Without segments the "@" is left out
 * ({@code cq.dbset:CMREPO}, {@code cq.userdb:CMREPO/SAMPL}). Segments are held raw and escaped in
 * the string form by {@link #encode(String)}; equality is by string form.
 */
final class CqLocation implements StpLocation {

	private static final String STABLE_PREFIX = "cq.repo.";

	/** Null for the stable form. */
	private final Namespace namespace;
	/** Null for the user-friendly form. */
	private final String resourceType;
	private final List<String> segments;
	private final List<String> repo;
	private final String string;

	private CqLocation(Namespace namespace, String resourceType, List<String> segments, List<String> repo) {
		this.namespace = namespace;
		this.resourceType = resourceType;
		this.segments = Collections.unmodifiableList(new ArrayList<String>(segments));
		this.repo = Collections.unmodifiableList(new ArrayList<String>(repo));
		StringBuilder b = new StringBuilder(namespace != null ? scheme(namespace) : STABLE_PREFIX + resourceType);
		b.append(':');
		if (!segments.isEmpty())
			b.append(join(segments)).append('@');
		b.append(join(repo));
		this.string = b.toString();
	}

	/**
	 * @param ns the namespace
	 * @param name the encoded name path ("a/b"), or null
	 * @param repo the encoded repository ("dbset" or "dbset/db")
	 * @return a user-friendly location
	 */
	static CqLocation userFriendly(Namespace ns, String name, String repo) {
		return new CqLocation(ns, null, split(name), split(repo));
	}

	/**
	 * @param resourceType a proxy type
	 * @param objectId the encoded dbid path ("1/2")
	 * @param repo the encoded repository
	 * @return a stable location
	 */
	static CqLocation stable(String resourceType, String objectId, String repo) {
		return new CqLocation(null, resourceType, split(objectId), split(repo));
	}

	/**
	 * @param resourceType the proxy type
	 * @param repo the raw repository segments
	 * @param dbids the dbid segments
	 * @return a stable location
	 */
	static CqLocation of(String resourceType, List<String> repo, Object... dbids) {
		return new CqLocation(null, resourceType, strings(dbids), repo);
	}

	/**
	 * @param ns the namespace
	 * @param repo the raw repository segments
	 * @param names the raw name segments
	 * @return a user-friendly location
	 */
	static CqLocation of(Namespace ns, List<String> repo, Object... names) {
		return new CqLocation(ns, null, strings(names), repo);
	}

	private static List<String> strings(Object[] segments) {
		List<String> segs = new ArrayList<String>();
		for (Object s : segments)
			segs.add(String.valueOf(s));
		return segs;
	}

	/**
	 * @param s a string made by toString()
	 * @return the location
	 * @throws WvcmException BAD_ARGUMENT if the string is not a location
	 */
	static CqLocation parse(String s) throws WvcmException {
		int colon = s == null ? -1 : s.indexOf(':');
		if (colon < 0)
			throw new WvcmException("Not a location: " + s, WvcmException.ReasonCode.BAD_ARGUMENT);
		String scheme = s.substring(0, colon);
		String rest = s.substring(colon + 1);
		int at = rest.indexOf('@');
		String names = at < 0 ? null : rest.substring(0, at);
		String repo = at < 0 ? rest : rest.substring(at + 1);
		if (scheme.startsWith(STABLE_PREFIX))
			return stable(scheme.substring(STABLE_PREFIX.length()), names, repo);
		for (Namespace ns : Namespace.values())
			if (scheme(ns).equals(scheme))
				return userFriendly(ns, names, repo);
		throw new WvcmException("Not a location: " + s, WvcmException.ReasonCode.BAD_ARGUMENT);
	}

	/** @return the raw segment escaped: "%", "/" and "@" become %25, %2F and %40 */
	static String encode(String raw) {
		return raw.replace("%", "%25").replace("/", "%2F").replace("@", "%40");
	}

	private static String decode(String segment) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < segment.length(); i++) {
			char c = segment.charAt(i);
			if (c == '%' && i + 2 < segment.length() && Character.digit(segment.charAt(i + 1), 16) >= 0
					&& Character.digit(segment.charAt(i + 2), 16) >= 0) {
				b.append((char) Integer.parseInt(segment.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}

	private static List<String> split(String encoded) {
		List<String> list = new ArrayList<String>();
		if (encoded != null && encoded.length() > 0)
			for (String s : encoded.split("/", -1))
				list.add(decode(s));
		return list;
	}

	private static String join(List<String> raw) {
		return raw.stream().map(CqLocation::encode).collect(Collectors.joining("/"));
	}

	private static String scheme(Namespace ns) {
		switch (ns) {
		case DB_SET:
			return "cq.dbset";
		case USER_DB:
			return "cq.userdb";
		case FIELD_DEFINITION:
			return "cq.field";
		default:
			return "cq." + ns.name().toLowerCase();
		}
	}

	/** @return the raw name or dbid segments */
	List<String> segments() {
		return segments;
	}

	/** @return the raw repository segments (db set, user db) */
	List<String> repoSegments() {
		return repo;
	}

	@Override
	public Location child(String segment) {
		List<String> segs = new ArrayList<String>(segments);
		segs.add(segment);
		return new CqLocation(namespace, resourceType, segs, repo);
	}

	@Override
	public Location parent() {
		return new CqLocation(namespace, resourceType, segments.subList(0, segments.size() - 1), repo);
	}

	/** Without segments, the last repository segment (a db set's or user db's name). */
	@Override
	public String lastSegment() {
		if (!segments.isEmpty())
			return segments.get(segments.size() - 1);
		return repo.isEmpty() ? "" : repo.get(repo.size() - 1);
	}

	@Override
	public String string() {
		return string;
	}

	@Override
	public boolean isUserFriendlySelectorScheme() {
		return namespace != null;
	}

	@Override
	public String getRepo() {
		return join(repo);
	}

	@Override
	public String[] getRepoSegments(int count) {
		return repo.subList(0, Math.min(count, repo.size())).toArray(new String[0]);
	}

	@Override
	public StpLocation recomposeWithNamespace(Namespace ns) {
		return new CqLocation(ns, null, segments, repo);
	}

	@Override
	public StpLocation recomposeWithResourceType(String type) {
		return new CqLocation(null, type, segments, repo);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CqLocation && string.equals(((CqLocation) o).string);
	}

	@Override
	public int hashCode() {
		return string.hashCode();
	}

	@Override
	public String toString() {
		return string;
	}
}
