/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.stp.client.internal.cq;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.ibm.rational.stp.client.internal.cq.CmStore.Action;
import com.ibm.rational.stp.client.internal.cq.CmStore.DbSet;
import com.ibm.rational.stp.client.internal.cq.CmStore.Field;
import com.ibm.rational.stp.client.internal.cq.CmStore.Query;
import com.ibm.rational.stp.client.internal.cq.CmStore.QueryFolder;
import com.ibm.rational.stp.client.internal.cq.CmStore.Record;
import com.ibm.rational.stp.client.internal.cq.CmStore.RecordType;
import com.ibm.rational.stp.client.internal.cq.CmStore.UserDb;
import com.ibm.rational.wvcm.stp.cq.CqAction;
import com.ibm.rational.wvcm.stp.cq.CqFieldDefinition.Requiredness;
import com.ibm.rational.wvcm.stp.cq.CqFieldValue.ValueType;
import com.ibm.rational.wvcm.stp.cq.CqQuery;

/**
 * Reads the sample data file (see the comment at its top for its elements) into a {@link CmStore}
 * with the JDK's DOM parser. References between records are written as the referenced record's
 * display name and resolved once every record is loaded. Bad data fails the load.
 */
final class CmDataLoader {

	/** A RESOURCE or RESOURCE_LIST value waiting for every record to be loaded. */
	private static final class PendingRef {
		final Record record;
		final Field field;
		final List<String> names;

		PendingRef(Record record, Field field, List<String> names) {
			this.record = record;
			this.field = field;
			this.names = names;
		}
	}

	private final List<PendingRef> pending = new ArrayList<PendingRef>();
	/** History rows and attachments: numbered once the database's record dbids are known. */
	private final List<Record> unnumbered = new ArrayList<Record>();

	private CmDataLoader() {
	}

	/**
	 * @param resource the classpath resource holding the data
	 * @return the loaded store
	 */
	static CmStore load(String resource) {
		try (InputStream in = CmDataLoader.class.getClassLoader().getResourceAsStream(resource)) {
			if (in == null)
				throw new IllegalStateException("CM sample data not found on the classpath: " + resource);
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			return new CmDataLoader().read(root);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("Cannot load the CM sample data " + resource + ": " + e.getMessage(), e);
		}
	}

	private CmStore read(Element root) throws ParseException {
		CmStore store = new CmStore();
		for (Element s : children(root, "dbset")) {
			DbSet set = new DbSet(attr(s, "name"));
			store.dbSets.put(set.name, set);
			for (Element u : children(s, "user"))
				set.passwords.put(attr(u, "login"), attr(u, "password"));
			for (Element d : children(s, "userdb"))
				readUserDb(set, d);
		}
		for (PendingRef p : pending)
			resolve(p);
		return store;
	}

	private void readUserDb(DbSet set, Element e) throws ParseException {
		UserDb db = new UserDb(set, attr(e, "name"));
		set.userDbs.put(db.name, db);
		db.schemaRev = Long.parseLong(attr(e, "schemaRev", "1"));
		db.fullTextSearch = Boolean.parseBoolean(attr(e, "fullTextSearch", "false"));
		db.defaultRecordType = attr(e, "defaultRecordType", null);
		db.localReplica = attr(e, "localReplica", "local");
		for (Element t : children(e, "recordtype"))
			readType(db, t);
		for (Element r : children(e, "record"))
			readRecord(db, r);
		for (Record r : unnumbered)
			db.add(r);
		unnumbered.clear();
		for (Element f : children(e, "queryfolder"))
			readQueryFolder(db, null, f);
	}

	/** Reads a folder of saved queries with its sub-folders and queries, in file order. */
	private void readQueryFolder(UserDb db, QueryFolder parent, Element e) {
		QueryFolder folder = new QueryFolder(Long.parseLong(attr(e, "dbid")), attr(e, "name"), parent);
		if (parent != null)
			parent.children.add(folder);
		else if ("public".equals(attr(e, "kind")))
			db.publicFolder = folder;
		else if ("personal".equals(attr(e, "kind")))
			db.personalFolder = folder;
		else
			throw new IllegalStateException("CM sample data: unknown query folder kind " + attr(e, "kind"));
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals("queryfolder"))
				readQueryFolder(db, folder, (Element) n);
			else if (n instanceof Element && n.getNodeName().equals("query"))
				folder.children.add(readQuery(db, folder, (Element) n));
		}
	}

	private Query readQuery(UserDb db, QueryFolder folder, Element e) {
		RecordType t = required(db.type(attr(e, "type")), "record type " + attr(e, "type"));
		Query q = new Query(Long.parseLong(attr(e, "dbid")), attr(e, "name"), folder, t);
		q.queryType = CqQuery.QueryType.valueOf(attr(e, "queryType", "LIST"));
		q.sqlGenerated = Boolean.parseBoolean(attr(e, "sqlGenerated", "true"));
		for (Element d : children(e, "display")) {
			CqDisplayField f = new CqDisplayField(fieldPath(t, attr(d, "path")));
			f.sortOrder = Integer.parseInt(attr(d, "sort", "0"));
			q.displayFields.add(f);
		}
		for (Element f : children(e, "filter"))
			q.filter = readFilter(t, f);
		return q;
	}

	/** @return a leaf, or a CqFilterNode of the nested filters and leaves */
	private static CqQuery.Filter readFilter(RecordType t, Element e) {
		CqQuery.Filter.Operation operation = CqQuery.Filter.Operation.valueOf(attr(e, "operation"));
		List<Object> items = new ArrayList<Object>();
		if (e.getNodeName().equals("leaf")) {
			for (Element v : children(e, "target"))
				items.add(v.getTextContent());
			return new CqFilterLeaf(fieldPath(t, attr(e, "path")), operation, items.toArray());
		}
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (n.getNodeName().equals("filter") || n.getNodeName().equals("leaf")))
				items.add(readFilter(t, (Element) n));
		return new CqJniSubprovider.CqFilterNode(operation, items.toArray(new CqQuery.Filter[0]));
	}

	/** @return the fields along a dotted path, each after the first in the type the one before refers to */
	private static Field[] fieldPath(RecordType t, String dotted) {
		String[] names = dotted.split("\\.");
		Field[] path = new Field[names.length];
		for (int i = 0; i < names.length; i++) {
			path[i] = required(t == null ? null : t.fields.get(names[i]), "field path " + dotted);
			t = path[i].targetType();
		}
		return path;
	}

	private void readType(UserDb db, Element e) {
		RecordType t = new RecordType(db, Long.parseLong(attr(e, "dbid")), attr(e, "name"));
		db.types.put(t.name, t);
		t.stateless = Boolean.parseBoolean(attr(e, "stateless", "false"));
		t.submittable = Boolean.parseBoolean(attr(e, "submittable", "true"));
		for (Element f : children(e, "field"))
			readField(t, f);
		for (String k : list(attr(e, "keyFields")))
			t.keyFields.add(required(t.fields.get(k), "key field " + k + " of " + t.name));
		for (Element a : children(e, "action")) {
			Action action = new Action(t, Long.parseLong(attr(a, "dbid")), attr(a, "name"),
					CqAction.Type.valueOf(attr(a, "type")));
			action.sourceStates.addAll(list(attr(a, "from", "")));
			action.destinationState = attr(a, "to", null);
			t.actions.add(action);
		}
		for (Element f : children(e, "submitForm"))
			t.submitFormXml = f.getTextContent().trim();
		for (Element f : children(e, "modifyForm"))
			t.modifyFormXml = f.getTextContent().trim();
	}

	private void readField(RecordType t, Element e) {
		ValueType vt = ValueType.valueOf(attr(e, "type"));
		Field f = new Field(t, Long.parseLong(attr(e, "dbid")), attr(e, "name"), vt);
		t.fields.put(f.name, f);
		f.referencedType = attr(e, "references", null);
		f.choices.addAll(list(attr(e, "choices", "")));
		f.openChoiceList = Boolean.parseBoolean(attr(e, "openChoiceList", "true"));
		f.systemOwned = Boolean.parseBoolean(attr(e, "system", "false"));
		f.requiredness = Requiredness.valueOf(attr(e, "requiredness", f.systemOwned ? "READ_ONLY" : "OPTIONAL"));
		f.maxLength = Long.parseLong(attr(e, "maxLength", vt == ValueType.SHORT_STRING ? "254" : "0"));
	}

	private void readRecord(UserDb db, Element e) throws ParseException {
		RecordType t = required(db.type(attr(e, "type")), "record type " + attr(e, "type"));
		Record r = new Record(t);
		r.dbid = Long.parseLong(attr(e, "dbid"));
		r.id = attr(e, "id", null);
		r.state = attr(e, "state", null);
		r.version = Long.parseLong(attr(e, "version", "1"));
		for (Element v : children(e, "value")) {
			Field f = required(t.fields.get(attr(v, "field")), "field " + attr(v, "field") + " of " + t.name);
			switch (f.valueType) {
			case RESOURCE:
				pending.add(new PendingRef(r, f, Arrays.asList(v.getTextContent().trim())));
				break;
			case RESOURCE_LIST:
				List<String> names = new ArrayList<String>();
				for (Element ref : children(v, "ref"))
					names.add(ref.getTextContent().trim());
				pending.add(new PendingRef(r, f, names));
				break;
			case INTEGER:
				r.values.put(f.name, Long.valueOf(v.getTextContent().trim()));
				break;
			case DATE_TIME:
				r.values.put(f.name, CmStore.utc().parse(v.getTextContent().trim()));
				break;
			default:
				r.values.put(f.name, v.getTextContent().trim());
			}
		}
		db.add(r);
		for (Element h : children(e, "history")) {
			Record row = new Record(required(db.type("history"), "record type history"));
			row.values.put("action_timestamp", CmStore.utc().parse(attr(h, "timestamp")));
			row.values.put("user_name", attr(h, "user"));
			row.values.put("action_name", attr(h, "action"));
			row.values.put("old_state", attr(h, "oldState", ""));
			row.values.put("new_state", attr(h, "newState", ""));
			addChild(r, "history", row);
			r.history.add(row);
		}
		for (Element a : children(e, "attachment")) {
			Record att = new Record(required(db.type("attachments"), "record type attachments"));
			att.content = a.getTextContent().trim().getBytes(StandardCharsets.UTF_8);
			att.values.put("filename", attr(a, "filename"));
			att.values.put("filesize", Long.valueOf(att.content.length));
			att.values.put("description", attr(a, "description", ""));
			String field = attr(a, "field");
			required(t.fields.get(field), "attachment field " + field + " of " + t.name);
			addChild(r, field, att);
			List<Record> list = r.attachments.get(field);
			if (list == null)
				r.attachments.put(field, list = new ArrayList<Record>());
			list.add(att);
		}
	}

	private void addChild(Record parent, String field, Record child) {
		child.parent = parent;
		child.parentField = field;
		unnumbered.add(child);
	}

	private static void resolve(PendingRef p) {
		RecordType target = required(p.field.targetType(), "referenced type of " + p.field.name);
		List<Record> found = new ArrayList<Record>();
		for (String name : p.names)
			if (name.length() > 0)
				found.add(required(target.recordByDisplayName(name), target.name + " record " + name));
		if (p.field.valueType == ValueType.RESOURCE)
			p.record.values.put(p.field.name, found.isEmpty() ? null : found.get(0));
		else
			p.record.values.put(p.field.name, found);
	}

	private static <T> T required(T value, String what) {
		if (value == null)
			throw new IllegalStateException("CM sample data: unknown " + what);
		return value;
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && n.getNodeName().equals(name))
				list.add((Element) n);
		return list;
	}

	private static String attr(Element e, String name) {
		return required(attr(e, name, null), "attribute " + name + " of <" + e.getNodeName() + ">");
	}

	private static String attr(Element e, String name, String dflt) {
		return e.hasAttribute(name) ? e.getAttribute(name) : dflt;
	}

	private static List<String> list(String commaSeparated) {
		List<String> list = new ArrayList<String>();
		for (String s : commaSeparated.split(","))
			if (s.trim().length() > 0)
				list.add(s.trim());
		return list;
	}
}
