/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.stp.client.internal.cq;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import com.ibm.rational.wvcm.stp.cq.CqAction;
import com.ibm.rational.wvcm.stp.cq.CqFieldDefinition.Requiredness;
import com.ibm.rational.wvcm.stp.cq.CqFieldValue.ValueType;
import com.ibm.rational.wvcm.stp.cq.CqQuery;

/**
 * The in-memory CM server: schema repositories (db sets) with their users, user databases, record
 * types, fields, actions and records. One store exists per JVM, loaded once from the classpath
 * resource {@link #RESOURCE} by {@link CmDataLoader} and shared by all providers. Readers and
 * writers of the mutable parts (records, their values, history and attachments) synchronize on the
 * store instance.
 */
final class CmStore {

	/** The sample data file, a classpath resource. */
	static final String RESOURCE = "cm-sample-data.xml";

	private static CmStore instance;

	/** Schema repositories by name, in file order. */
	final Map<String, DbSet> dbSets = new LinkedHashMap<String, DbSet>();

	/** @return the store, loading it on first use */
	static synchronized CmStore get() {
		if (instance == null)
			instance = CmDataLoader.load(RESOURCE);
		return instance;
	}

	/** A schema repository: its users and user databases. */
	static final class DbSet {
		final String name;
		/** Login name to password. */
		final Map<String, String> passwords = new LinkedHashMap<String, String>();
		final Map<String, UserDb> userDbs = new LinkedHashMap<String, UserDb>();

		DbSet(String name) {
			this.name = name;
		}

		boolean accepts(String login, String password) {
			return login != null && password != null && password.equals(passwords.get(login));
		}
	}

	/** A user database: its record types and records. */
	static final class UserDb {
		final DbSet dbSet;
		final String name;
		long schemaRev;
		boolean fullTextSearch;
		String defaultRecordType;
		String localReplica;
		final Map<String, RecordType> types = new LinkedHashMap<String, RecordType>();
		/** The next free dbid for records, history rows and attachments. */
		long nextDbid = 1;
		/** The root folders of saved queries, or null when the data file has none. */
		QueryFolder publicFolder, personalFolder;

		UserDb(DbSet dbSet, String name) {
			this.dbSet = dbSet;
			this.name = name;
		}

		/** @return the raw repository segments (db set, user db) of locations in the database */
		List<String> repo() {
			return Arrays.asList(dbSet.name, name);
		}

		RecordType type(String typeName) {
			return types.get(typeName);
		}

		RecordType type(long dbid) {
			for (RecordType t : types.values())
				if (t.dbid == dbid)
					return t;
			return null;
		}

		/** Adds a record to its type; takes the next dbid when it has none. */
		void add(Record r) {
			if (r.dbid == 0)
				r.dbid = nextDbid;
			nextDbid = Math.max(nextDbid, r.dbid + 1);
			r.type.records.put(r.dbid, r);
		}
	}

	/** A record type: fields, actions, key fields, forms and its records. */
	static final class RecordType {
		final UserDb db;
		final long dbid;
		final String name;
		boolean stateless;
		boolean submittable = true;
		final List<Field> keyFields = new ArrayList<Field>();
		final Map<String, Field> fields = new LinkedHashMap<String, Field>();
		final List<Action> actions = new ArrayList<Action>();
		/** Form layout XML, or null when the type has no such form. */
		String submitFormXml, modifyFormXml;
		/** Records of this type by dbid. */
		final Map<Long, Record> records = new LinkedHashMap<Long, Record>();

		RecordType(UserDb db, long dbid, String name) {
			this.db = db;
			this.dbid = dbid;
			this.name = name;
		}

		Field field(long fieldDbid) {
			for (Field f : fields.values())
				if (f.dbid == fieldDbid)
					return f;
			return null;
		}

		Action action(String actionName) {
			for (Action a : actions)
				if (a.name.equals(actionName))
					return a;
			return null;
		}

		Action action(long actionDbid) {
			for (Action a : actions)
				if (a.dbid == actionDbid)
					return a;
			return null;
		}

		/** @return the record with that display name (id, or key values), or null */
		Record recordByDisplayName(String displayName) {
			for (Record r : records.values())
				if (r.displayName().equals(displayName))
					return r;
			return null;
		}

		/** @return the actions a record in that state may run (SUBMIT is never one of them) */
		List<Action> legalActions(String state) {
			List<Action> legal = new ArrayList<Action>();
			for (Action a : actions)
				if (a.kind != CqAction.Type.SUBMIT && (a.sourceStates.isEmpty() || a.sourceStates.contains(state)))
					legal.add(a);
			return legal;
		}
	}

	/** A field of a record type. */
	static final class Field {
		final RecordType type;
		final long dbid;
		final String name;
		final ValueType valueType;
		/** The referenced record type's name (RESOURCE and RESOURCE_LIST fields), else null. */
		String referencedType;
		final List<String> choices = new ArrayList<String>();
		boolean openChoiceList = true;
		Requiredness requiredness = Requiredness.OPTIONAL;
		long maxLength;
		boolean systemOwned;

		Field(RecordType type, long dbid, String name, ValueType valueType) {
			this.type = type;
			this.dbid = dbid;
			this.name = name;
			this.valueType = valueType;
		}

		/** @return true for fields whose value is a list of records */
		boolean isList() {
			return valueType == ValueType.RESOURCE_LIST || valueType == ValueType.JOURNAL
					|| valueType == ValueType.ATTACHMENT_LIST;
		}

		/** @return the type of the records this field's value holds, or null for plain values */
		RecordType targetType() {
			switch (valueType) {
			case RESOURCE:
			case RESOURCE_LIST:
				return type.db.type(referencedType);
			case JOURNAL:
				return type.db.type("history");
			case ATTACHMENT_LIST:
				return type.db.type("attachments");
			default:
				return null;
			}
		}
	}

	/** An action of a record type. */
	static final class Action {
		final RecordType type;
		final long dbid;
		final String name;
		final CqAction.Type kind;
		/** The states the action may start from; empty means any state. */
		final List<String> sourceStates = new ArrayList<String>();
		/** The state after the action, or null when the state does not change. */
		String destinationState;

		Action(RecordType type, long dbid, String name, CqAction.Type kind) {
			this.type = type;
			this.dbid = dbid;
			this.name = name;
			this.kind = kind;
		}
	}

	/**
	 * A record. History rows and attachments are records of the "history" and "attachments" types
	 * that belong to a parent record. Field values are Strings, Longs, Dates, Records (RESOURCE) and
	 * Lists of Records (RESOURCE_LIST); dbid, id, State, version, the journal and the attachment
	 * lists are held in their own members.
	 */
	static final class Record {
		final RecordType type;
		long dbid;
		/** The display id of a stateful record (e.g. SAMPL00000001), null for stateless ones. */
		String id;
		String state;
		long version = 1;
		final Map<String, Object> values = new LinkedHashMap<String, Object>();
		/** History rows, oldest first. */
		final List<Record> history = new ArrayList<Record>();
		/** Attachment records per ATTACHMENT_LIST field name. */
		final Map<String, List<Record>> attachments = new LinkedHashMap<String, List<Record>>();
		/** For history rows and attachments: the owning record and field. */
		Record parent;
		String parentField;
		/** For attachments: the file content. */
		byte[] content;

		Record(RecordType type) {
			this.type = type;
		}

		/** @return the id of a stateful record, else the key field values joined by blanks */
		String displayName() {
			if (id != null)
				return id;
			StringBuilder b = new StringBuilder();
			for (Field k : type.keyFields) {
				if (b.length() > 0)
					b.append(' ');
				b.append(asString(raw(k)));
			}
			return b.toString();
		}

		/** @return the value of a field: see the class comment for the value classes */
		Object raw(Field f) {
			switch (f.valueType) {
			case DBID:
				return Long.valueOf(dbid);
			case ID:
				return id;
			case STATE:
				return state;
			case JOURNAL:
				return history;
			case ATTACHMENT_LIST:
				List<Record> list = attachments.get(f.name);
				return list == null ? new ArrayList<Record>() : list;
			default:
				if ("version".equals(f.name))
					return Long.valueOf(version);
				return values.get(f.name);
			}
		}

		/** @return a working copy: own value map and lists, same dbid, id, state and version */
		Record copy() {
			Record c = new Record(type);
			c.dbid = dbid;
			c.id = id;
			c.state = state;
			c.version = version;
			c.parent = parent;
			c.parentField = parentField;
			c.content = content;
			for (Map.Entry<String, Object> e : values.entrySet()) {
				Object v = e.getValue();
				c.values.put(e.getKey(), v instanceof List ? new ArrayList<Object>((List<?>) v) : v);
			}
			c.history.addAll(history);
			for (Map.Entry<String, List<Record>> e : attachments.entrySet())
				c.attachments.put(e.getKey(), new ArrayList<Record>(e.getValue()));
			return c;
		}
	}

	/** A folder of saved queries: its sub-folders and queries, in file order. */
	static final class QueryFolder {
		final long dbid;
		final String name;
		/** The enclosing folder, null for a root folder. */
		final QueryFolder parent;
		/** QueryFolders and Queries. */
		final List<Object> children = new ArrayList<Object>();

		QueryFolder(long dbid, String name, QueryFolder parent) {
			this.dbid = dbid;
			this.name = name;
			this.parent = parent;
		}
	}

	/**
	 * A saved query: the record type it queries, its columns and its condition, held as the
	 * provider builds them (the condition and column objects are shared, not to be changed).
	 */
	static final class Query {
		final long dbid;
		final String name;
		final QueryFolder folder;
		final RecordType type;
		CqQuery.QueryType queryType = CqQuery.QueryType.LIST;
		/** False for a query written as SQL; the stand-in still runs its columns and condition. */
		boolean sqlGenerated = true;
		final List<CqDisplayField> displayFields = new ArrayList<CqDisplayField>();
		/** The condition, a CqJniSubprovider.CqFilterNode, or null. */
		CqQuery.Filter filter;

		Query(long dbid, String name, QueryFolder folder, RecordType type) {
			this.dbid = dbid;
			this.name = name;
			this.folder = folder;
			this.type = type;
		}
	}

	/** @return a display string for a value: records by display name, dates in UTC */
	static String asString(Object v) {
		if (v == null)
			return "";
		if (v instanceof Record)
			return ((Record) v).displayName();
		if (v instanceof Date)
			return utc().format((Date) v);
		return v.toString();
	}

	/** @return a new formatter of the UTC form yyyy-MM-dd'T'HH:mm:ss'Z' used in the data file */
	static SimpleDateFormat utc() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}
}
