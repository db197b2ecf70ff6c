/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.stp.client.internal.cq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.wvcm.PropertyNameList;
import javax.wvcm.PropertyNameList.PropertyName;
import javax.wvcm.WvcmException;

import com.ibm.rational.stp.client.internal.cq.CmStore.Field;
import com.ibm.rational.stp.client.internal.cq.CmStore.Record;
import com.ibm.rational.stp.client.internal.cq.CmStore.RecordType;
import com.ibm.rational.stp.client.internal.cq.CmStore.UserDb;
import com.ibm.rational.wvcm.stp.StpLocation;
import com.ibm.rational.wvcm.stp.StpLocation.Namespace;
import com.ibm.rational.wvcm.stp.cq.CqFieldValue.ValueType;
import com.ibm.rational.wvcm.stp.cq.CqHit;
import com.ibm.rational.wvcm.stp.cq.CqHitSet;
import com.ibm.rational.wvcm.stp.cq.CqRecord;
import com.ibm.rational.wvcm.stp.cq.CqRecordType;
import com.ibm.rational.wvcm.stp.cq.CqUserDb;

/**
 * Full-text search over the store. The terms are parts joined by " AND ", each of which a record
 * must match: "field:text" matches when the named field's display string contains the text; any
 * other part is split into words, each of which must occur in one of the record's string fields.
 * Matching ignores case. A hit's score is the number of occurrences of the words in its string
 * fields, and its matched fields are those holding a word. Hits come best first (then by dbid).
 * History rows and attachments are part of their records and are not searched themselves.
 */
final class CqFullTextSearch {

	private CqFullTextSearch() {
	}

	/** The terms and the record types searched (all types while none is put). */
	static final class Filter implements CqUserDb.SearchFilter {
		final String terms;
		final Set<RecordType> types = new LinkedHashSet<RecordType>();

		Filter(String terms) {
			this.terms = terms;
		}

		@Override
		public void put(CqRecordType recordType, boolean include) {
			try {
				synchronized (((CqRecordTypeProxy) recordType).provider.store) {
					RecordType t = ((CqRecordTypeProxy) recordType).target();
					if (include)
						types.add(t);
					else
						types.remove(t);
				}
			} catch (WvcmException e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		}
	}

	/**
	 * @param paging {pageSize, startIndex (1-based)}
	 * @return one page of hits, with the number of all hits
	 */
	static CqHitSet search(CqWsOnlyProvider provider, UserDb db, Filter filter, long[] paging) throws WvcmException {
		if (paging == null || paging.length < 2 || paging[0] < 1 || paging[1] < 1)
			throw new WvcmException("Paging must be {pageSize, startIndex}, both positive",
					WvcmException.ReasonCode.BAD_ARGUMENT);
		List<String> parts = new ArrayList<String>();
		for (String part : filter.terms.split(" AND "))
			if (part.trim().length() > 0)
				parts.add(part.trim());
		final List<Hit> hits = new ArrayList<Hit>();
		for (RecordType t : filter.types.isEmpty() ? db.types.values() : filter.types)
			for (Record r : t.records.values())
				if (r.parent == null && !parts.isEmpty()) {
					Hit h = match(r, parts);
					if (h != null)
						hits.add(h);
				}
		Collections.sort(hits, new Comparator<Hit>() {
			@Override
			public int compare(Hit a, Hit b) {
				return a.score != b.score ? Integer.compare(b.score, a.score) : Long.compare(a.dbid, b.dbid);
			}
		});
		final long total = hits.size();
		int from = (int) Math.min(total, paging[1] - 1);
		final List<CqHit> page = new ArrayList<CqHit>(hits.subList(from, (int) Math.min(total, from + paging[0])));
		return new CqHitSet() {
			@Override
			public Iterator<CqHit> iterator() {
				return Collections.unmodifiableList(page).iterator();
			}

			@Override
			public long totalHits() {
				return total;
			}
		};
	}

	/** @return the record's hit, or null when a part does not match */
	private static Hit match(Record r, List<String> parts) {
		List<String> words = new ArrayList<String>();
		for (String part : parts) {
			int colon = part.indexOf(':');
			Field f = colon < 0 ? null : r.type.fields.get(part.substring(0, colon));
			if (f != null) {
				if (!lower(CmStore.asString(r.raw(f))).contains(lower(part.substring(colon + 1))))
					return null;
			} else {
				for (String w : part.split("\\s+"))
					if (w.length() > 0)
						words.add(lower(w));
			}
		}
		Hit hit = new Hit(r);
		for (String w : words) {
			boolean found = false;
			for (Field f : r.type.fields.values()) {
				if (f.valueType != ValueType.SHORT_STRING && f.valueType != ValueType.MULTILINE_STRING)
					continue;
				String value = CmStore.asString(r.raw(f));
				int n = 0;
				for (int i = lower(value).indexOf(w); i >= 0; i = lower(value).indexOf(w, i + w.length()))
					n++;
				if (n > 0) {
					found = true;
					hit.score += n;
					if (!hit.fields.contains(f.name)) {
						hit.fields.add(f.name);
						hit.values.add(value);
					}
				}
			}
			if (!found)
				return null;
		}
		return hit;
	}

	private static String lower(String s) {
		return s.toLowerCase(Locale.ROOT);
	}

	/** A matching record with its score and matched fields. */
	private static final class Hit implements CqHit {
		final long dbid;
		private final StpLocation userFriendly;
		private final StpLocation stable;
		int score;
		final List<String> fields = new ArrayList<String>();
		final List<String> values = new ArrayList<String>();

		Hit(Record r) {
			dbid = r.dbid;
			userFriendly = CqLocation.of(Namespace.RECORD, r.type.db.repo(), r.type.name, r.displayName());
			stable = CqRecordProxy.stable(r);
		}

		@Override
		public StpLocation getUserFriendlyLocation() {
			return userFriendly;
		}

		@Override
		public StpLocation getStableLocation() {
			return stable;
		}

		@Override
		public int getScore() {
			return score;
		}

		@Override
		public PropertyNameList getPropertyNames() {
			PropertyName<?>[] names = new PropertyName<?>[fields.size()];
			for (int i = 0; i < names.length; i++)
				names[i] = new CqRecord.FieldName<String>(fields.get(i));
			return new PropertyNameList(names);
		}

		@Override
		public List<String> getPropertyValues() {
			return Collections.unmodifiableList(values);
		}
	}
}
