/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.stp.client.internal.cq;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TimeZone;

import javax.wvcm.WvcmException;

import com.ibm.rational.stp.client.internal.cq.CmStore.Field;
import com.ibm.rational.stp.client.internal.cq.CmStore.Record;
import com.ibm.rational.stp.client.internal.cq.CmStore.RecordType;
import com.ibm.rational.wvcm.stp.cq.CqFieldDefinition;
import com.ibm.rational.wvcm.stp.cq.CqFieldValue.ValueType;
import com.ibm.rational.wvcm.stp.cq.CqQuery;
import com.ibm.rational.wvcm.stp.cq.CqRecord;
import com.ibm.rational.wvcm.stp.cq.CqResultSet;
import com.ibm.rational.wvcm.stp.cq.CqRowData;

/**
 * Runs queries over the store like the server's SQL would: the filter is evaluated on each record
 * of the queried type (a path through a list field matches when any element does); each record
 * gives one row per combination of the elements of the list fields its display fields pass
 * through (one row with empty values when a list is empty); rows are sorted by the display fields
 * that carry a sort order (by dbid otherwise), counted, and paged from a 1-based start. Column
 * labels are the dotted field paths, and the key field names for the unique key column. Strings
 * are display forms: dates as "EEE MMM dd HH:mm:ss zzz yyyy" (UTC), references by display name,
 * journal rows as "dbid\tyyyy-MM-dd HH:mm:ss\tuser\taction\told\tnew" (local time) and attachments
 * as "dbid\tfile name\tsize\tdescription". Values are Dates, Longs and Strings. Callers hold the
 * store's lock.
 */
final class CqQueryEngine {

	private CqQueryEngine() {
	}

	/**
	 * @param defs field definitions from a type along references, or CqQuery.UNIQUE_KEY_FIELD_PATH
	 * @return the fields, or null for the unique key
	 * @throws WvcmException BAD_ARGUMENT when the fields do not form a path, NOT_FOUND for an
	 *             unknown field
	 */
	static Field[] path(CqFieldDefinition[] defs) throws WvcmException {
		if (defs == CqQuery.UNIQUE_KEY_FIELD_PATH)
			return null;
		if (defs == null || defs.length == 0)
			throw new WvcmException("Empty field path", WvcmException.ReasonCode.BAD_ARGUMENT);
		Field[] path = new Field[defs.length];
		for (int i = 0; i < defs.length; i++) {
			path[i] = ((CqFieldDefinitionProxy) defs[i]).target();
			if (i > 0 && path[i].type != path[i - 1].targetType())
				throw new WvcmException("Field " + path[i].name + " does not follow " + path[i - 1].name + " in a path",
						WvcmException.ReasonCode.BAD_ARGUMENT);
		}
		return path;
	}

	/** @return the names of path[0..last] joined by "." */
	static String key(Field[] path, int last) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i <= last; i++)
			b.append(i == 0 ? "" : ".").append(path[i].name);
		return b.toString();
	}

	/**
	 * Runs a query over the records of a type.
	 * @return one page of rows, with the count of all rows
	 * @throws WvcmException BAD_ARGUMENT for foreign filters or paths; a query failure with a
	 *             nested FORBIDDEN for target values that do not fit the field
	 */
	static CqResultSet run(CqWsOnlyProvider provider, RecordType type, CqQuery.DisplayField[] displayFields,
			CqQuery.Filter filter, long startIndex, long count, CqQuery.ListOptions options) throws WvcmException {
		Long maxText = options == null ? null : options.getMaxMultiLineTextLength();
		List<CqDisplayField> fields = new ArrayList<CqDisplayField>();
		for (CqQuery.DisplayField d : displayFields) {
			CqDisplayField f = (CqDisplayField) d;
			checkStart(f.path, type);
			fields.add(f);
		}
		List<Field[]> joins = joins(fields);
		List<Record> records = new ArrayList<Record>(type.records.values());
		Collections.sort(records, new Comparator<Record>() {
			@Override
			public int compare(Record a, Record b) {
				return Long.compare(a.dbid, b.dbid);
			}
		});
		final List<Object[]> rows = new ArrayList<Object[]>();
		final List<Record> rowRecords = new ArrayList<Record>();
		for (Record r : records) {
			if (filter != null && !matches(filter, r, type))
				continue;
			List<Map<String, Record>> bindings = new ArrayList<Map<String, Record>>();
			expand(r, joins, 0, new HashMap<String, Record>(), bindings);
			for (Map<String, Record> env : bindings) {
				Object[] row = new Object[fields.size()];
				for (int i = 0; i < row.length; i++)
					row[i] = column(r, fields.get(i).path, env);
				rows.add(row);
				rowRecords.add(r);
			}
		}
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < rows.size(); i++)
			order.add(i);
		sort(order, rows, fields);
		long from = Math.max(0, startIndex - 1);
		long to = count >= order.size() - from ? order.size() : from + count;
		Result result = new Result(order.size(), labels(fields, type), types(fields));
		for (long i = from; i < to; i++) {
			int n = order.get((int) i);
			result.rows.add(row(provider, rows.get(n), rowRecords.get(n), fields, maxText));
		}
		return result;
	}

	private static void checkStart(Field[] path, RecordType type) throws WvcmException {
		if (path != null && path[0].type != type)
			throw new WvcmException("Field " + path[0].name + " is not a field of " + type.name,
					WvcmException.ReasonCode.BAD_ARGUMENT);
	}

	/** @return the prefixes of display field paths that end in a list field, shortest first */
	private static List<Field[]> joins(List<CqDisplayField> fields) {
		Map<String, Field[]> joins = new LinkedHashMap<String, Field[]>();
		for (CqDisplayField d : fields)
			if (d.path != null)
				for (int i = 0; i < d.path.length; i++)
					if (d.path[i].isList() && !joins.containsKey(key(d.path, i)))
						joins.put(key(d.path, i), Arrays.copyOf(d.path, i + 1));
		List<Field[]> list = new ArrayList<Field[]>(joins.values());
		Collections.sort(list, new Comparator<Field[]>() {
			@Override
			public int compare(Field[] a, Field[] b) {
				return Integer.compare(a.length, b.length);
			}
		});
		return list;
	}

	/** Adds one binding (join prefix to list element, or null) per combination of list elements. */
	private static void expand(Record r, List<Field[]> joins, int index, Map<String, Record> env,
			List<Map<String, Record>> out) {
		if (index == joins.size()) {
			out.add(new HashMap<String, Record>(env));
			return;
		}
		Field[] join = joins.get(index);
		String k = key(join, join.length - 1);
		Object owner = join.length == 1 ? r : column(r, Arrays.copyOf(join, join.length - 1), env);
		List<?> elements = owner instanceof Record ? (List<?>) ((Record) owner).raw(join[join.length - 1]) : null;
		if (elements == null || elements.isEmpty()) {
			env.put(k, null);
			expand(r, joins, index + 1, env, out);
		} else {
			for (Object e : elements) {
				env.put(k, (Record) e);
				expand(r, joins, index + 1, env, out);
			}
		}
		env.remove(k);
	}

	/** @return the value of a path for a record under a binding of its list fields */
	private static Object column(Record r, Field[] path, Map<String, Record> env) {
		if (path == null)
			return r.displayName();
		Object current = r;
		for (int i = 0; i < path.length; i++) {
			if (!(current instanceof Record))
				return null;
			current = path[i].isList() ? env.get(key(path, i)) : ((Record) current).raw(path[i]);
		}
		return current;
	}

	private static boolean matches(CqQuery.Filter filter, Record r, RecordType type) throws WvcmException {
		if (filter instanceof CqJniSubprovider.CqFilterNode) {
			CqJniSubprovider.CqFilterNode node = (CqJniSubprovider.CqFilterNode) filter;
			boolean all = node.getOperation() == CqQuery.Filter.Operation.CONJUNCTION;
			if (node.getOperandCount() == 0)
				return true;
			for (CqQuery.Filter operand : node.getOperands())
				if (matches(operand, r, type) != all)
					return !all;
			return all;
		}
		if (!(filter instanceof CqFilterLeaf))
			throw new WvcmException("Not a filter of this provider: " + filter, WvcmException.ReasonCode.BAD_ARGUMENT);
		CqFilterLeaf leaf = (CqFilterLeaf) filter;
		checkStart(leaf.path, type);
		List<Object> values = new ArrayList<Object>();
		if (leaf.path == null)
			values.add(r.displayName());
		else
			reach(r, leaf.path, 0, values);
		switch (leaf.operation) {
		case IS_NULL:
			return isNull(values);
		case IS_NOT_NULL:
			return !isNull(values);
		case IS_NOT_EQUAL:
			return !anyCompares(values, leaf.targets.subList(0, Math.min(1, leaf.targets.size())), leaf, 0);
		case IS_IN_SET:
			return anyCompares(values, leaf.targets, leaf, 0);
		case IS_EQUAL:
			return anyCompares(values, leaf.targets.subList(0, Math.min(1, leaf.targets.size())), leaf, 0);
		default:
			for (Object v : values)
				for (Object t : leaf.targets.subList(0, Math.min(1, leaf.targets.size()))) {
					if (v == null)
						continue;
					int c = compare(v, t, leaf);
					switch (leaf.operation) {
					case IS_LESS_THAN:
						if (c < 0)
							return true;
						break;
					case IS_LESS_THAN_OR_EQUAL:
						if (c <= 0)
							return true;
						break;
					case IS_GREATER_THAN:
						if (c > 0)
							return true;
						break;
					default:
						if (c >= 0)
							return true;
					}
				}
			return false;
		}
	}

	/** Adds the values reached along the path, one per element of each list passed through. */
	private static void reach(Object current, Field[] path, int i, List<Object> out) {
		if (i == path.length) {
			out.add(current);
			return;
		}
		if (!(current instanceof Record))
			return;
		Object v = ((Record) current).raw(path[i]);
		if (path[i].isList() && v != null) {
			for (Object e : (List<?>) v)
				reach(e, path, i + 1, out);
		} else if (!path[i].isList()) {
			reach(v, path, i + 1, out);
		}
	}

	private static boolean isNull(List<Object> values) {
		for (Object v : values)
			if (v != null && !"".equals(v))
				return false;
		return true;
	}

	private static boolean anyCompares(List<Object> values, List<Object> targets, CqFilterLeaf leaf, int expected)
			throws WvcmException {
		for (Object v : values)
			for (Object t : targets)
				if (v != null && compare(v, t, leaf) == expected)
					return true;
		return false;
	}

	/** Compares a value with a target: numbers and dates by value, everything else as strings. */
	private static int compare(Object v, Object target, CqFilterLeaf leaf) throws WvcmException {
		String t = String.valueOf(target);
		if (v instanceof Long) {
			try {
				return Long.compare((Long) v, Long.parseLong(t.trim()));
			} catch (NumberFormatException e) {
				throw badTarget("Not a number: " + t, leaf);
			}
		}
		if (v instanceof Date)
			return ((Date) v).compareTo(parseDate(t, leaf));
		return CmStore.asString(v).compareTo(t);
	}

	private static Date parseDate(String t, CqFilterLeaf leaf) throws WvcmException {
		String[] patterns = { "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd HH:mm:ss",
				"yyyy-MM-dd" };
		for (String p : patterns) {
			SimpleDateFormat f = new SimpleDateFormat(p, Locale.ENGLISH);
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			f.setLenient(false);
			try {
				return f.parse(t.trim());
			} catch (ParseException e) {
				// try the next form
			}
		}
		throw badTarget("Not a date: " + t, leaf);
	}

	/** @return a query failure whose nested cause is FORBIDDEN, which the callers answer with 400 */
	private static WvcmException badTarget(String message, CqFilterLeaf leaf) {
		return new WvcmException("The query failed", null, WvcmException.ReasonCode.CONFLICT,
				new Throwable[] { new WvcmException(message + " (" + leaf + ")", WvcmException.ReasonCode.FORBIDDEN) });
	}

	/** Sorts row indexes ascending by the sorted display fields, in sort order; stable otherwise. */
	private static void sort(List<Integer> order, final List<Object[]> rows, List<CqDisplayField> fields) {
		final List<Integer> columns = new ArrayList<Integer>();
		for (int i = 0; i < fields.size(); i++)
			if (fields.get(i).sortOrder > 0)
				columns.add(i);
		if (columns.isEmpty())
			return;
		Collections.sort(columns, new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				return Integer.compare(fields.get(a).sortOrder, fields.get(b).sortOrder);
			}
		});
		Collections.sort(order, new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				for (int c : columns) {
					int r = compareValues(rows.get(a)[c], rows.get(b)[c]);
					if (r != 0)
						return r;
				}
				return 0;
			}
		});
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compareValues(Object a, Object b) {
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		if (a.getClass() == b.getClass() && a instanceof Comparable && !(a instanceof String))
			return ((Comparable) a).compareTo(b);
		return CmStore.asString(a).compareTo(CmStore.asString(b));
	}

	private static String[] labels(List<CqDisplayField> fields, RecordType type) {
		String[] labels = new String[fields.size()];
		for (int i = 0; i < labels.length; i++) {
			Field[] path = fields.get(i).path;
			if (path == null) {
				StringBuilder b = new StringBuilder();
				for (Field k : type.keyFields)
					b.append(b.length() == 0 ? "" : ",").append(k.name);
				labels[i] = b.toString();
			} else {
				labels[i] = key(path, path.length - 1);
			}
		}
		return labels;
	}

	/** @return REFERENCE for columns of reference and list fields, STRING for the others */
	private static CqQuery.DisplayField.FieldType[] types(List<CqDisplayField> fields) {
		CqQuery.DisplayField.FieldType[] types = new CqQuery.DisplayField.FieldType[fields.size()];
		for (int i = 0; i < types.length; i++) {
			Field[] path = fields.get(i).path;
			Field last = path == null ? null : path[path.length - 1];
			types[i] = last != null && (last.isList() || last.valueType == ValueType.RESOURCE)
					? CqQuery.DisplayField.FieldType.REFERENCE : CqQuery.DisplayField.FieldType.STRING;
		}
		return types;
	}

	private static Row row(CqWsOnlyProvider provider, Object[] raw, Record record, List<CqDisplayField> fields,
			Long maxText) {
		SimpleDateFormat queryDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
		queryDate.setTimeZone(TimeZone.getTimeZone("UTC"));
		SimpleDateFormat historyDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		String[] strings = new String[raw.length];
		Object[] values = new Object[raw.length];
		for (int i = 0; i < raw.length; i++) {
			Object v = raw[i];
			Field[] path = fields.get(i).path;
			ValueType vt = path == null ? ValueType.SHORT_STRING : path[path.length - 1].valueType;
			if (v == null) {
				strings[i] = "";
			} else if (v instanceof Date) {
				strings[i] = queryDate.format((Date) v);
				values[i] = v;
			} else if (v instanceof Long) {
				strings[i] = v.toString();
				values[i] = v;
			} else if (v instanceof Record && vt == ValueType.JOURNAL) {
				Record h = (Record) v;
				strings[i] = h.dbid + "\t" + historyDate.format((Date) h.values.get("action_timestamp")) + "\t"
						+ h.values.get("user_name") + "\t" + h.values.get("action_name") + "\t" + h.values.get("old_state")
						+ "\t" + h.values.get("new_state");
			} else if (v instanceof Record && vt == ValueType.ATTACHMENT_LIST) {
				Record a = (Record) v;
				strings[i] = a.dbid + "\t" + a.values.get("filename") + "\t" + a.values.get("filesize") + "\t"
						+ a.values.get("description");
			} else {
				strings[i] = CmStore.asString(v);
				if (vt == ValueType.MULTILINE_STRING && maxText != null && strings[i].length() > maxText.longValue())
					strings[i] = strings[i].substring(0, (int) maxText.longValue());
			}
			if (values[i] == null && v != null)
				values[i] = strings[i];
		}
		return new Row(strings, values, CqRecordProxy.of(provider, record));
	}

	/** One result row. */
	private static final class Row implements CqRowData {
		private final String[] strings;
		private final Object[] values;
		private final CqRecord record;

		Row(String[] strings, Object[] values, CqRecord record) {
			this.strings = strings;
			this.values = values;
			this.record = record;
		}

		@Override
		public String[] getStrings() {
			return strings.clone();
		}

		@Override
		public Object[] getValues() {
			return values.clone();
		}

		@Override
		public CqRecord getRecord() {
			return record;
		}
	}

	/** One page of rows with the count of all rows; iterable again and again, and a cursor. */
	private static final class Result implements CqResultSet {
		final List<CqRowData> rows = new ArrayList<CqRowData>();
		private final long rowCount;
		private final String[] labels;
		private final CqQuery.DisplayField.FieldType[] types;
		private int cursor;

		Result(long rowCount, String[] labels, CqQuery.DisplayField.FieldType[] types) {
			this.rowCount = rowCount;
			this.labels = labels;
			this.types = types;
		}

		@Override
		public Iterator<CqRowData> iterator() {
			return Collections.unmodifiableList(rows).iterator();
		}

		@Override
		public long getRowCount() {
			return rowCount;
		}

		@Override
		public String[] getColumnLabels() {
			return labels.clone();
		}

		@Override
		public CqQuery.DisplayField.FieldType[] getColumnTypes() {
			return types.clone();
		}

		@Override
		public boolean hasNext() {
			return cursor < rows.size();
		}

		@Override
		public CqRowData next() {
			if (!hasNext())
				throw new NoSuchElementException();
			return rows.get(cursor++);
		}
	}
}
