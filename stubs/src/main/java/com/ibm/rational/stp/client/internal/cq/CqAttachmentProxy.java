/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.stp.client.internal.cq;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.wvcm.Feedback;
import javax.wvcm.PropertyNameList.PropertyName;
import javax.wvcm.WvcmException;

import com.ibm.rational.stp.client.internal.cq.CmStore.Field;
import com.ibm.rational.stp.client.internal.cq.CmStore.Record;
import com.ibm.rational.stp.client.internal.cq.CmStore.UserDb;
import com.ibm.rational.wvcm.stp.cq.CqAttachment;
import com.ibm.rational.wvcm.stp.cq.CqProvider;

/**
 * An attachment, located by the dbids of the record type, the record, the attachment field and the
 * attachment (cq.repo.cq-attachment:16777224/33554433/1010/33554946@repo). An attachment is a
 * record of the "attachments" type owned by the record; its content is held in the store. A new
 * attachment is located by its folder's location and its file name
 * (cq.repo.cq-attachment:16777224/33554433/1010/notes.txt@repo) until doCreateAttachment adds it.
 */
final class CqAttachmentProxy extends CqProxy implements CqAttachment {

	static final String PROXY_TYPE = "cq-attachment";

	/** The description given before doCreateAttachment. */
	private String description;

	CqAttachmentProxy(CqWsOnlyProvider provider, CqLocation location, boolean read) {
		super(PROXY_TYPE, provider, location, read);
	}

	/** @return a read proxy of an attachment record at its stable location */
	static CqAttachmentProxy of(CqWsOnlyProvider p, Record a) {
		Record r = a.parent;
		Field f = r.type.fields.get(a.parentField);
		return new CqAttachmentProxy(p, CqLocation.of(PROXY_TYPE, r.type.db.repo(), r.type.dbid, r.dbid,
				f.dbid, a.dbid), true);
	}

	/** @return the folder of the parent location, that is of the record's attachment field */
	private CqAttachmentFolderProxy folder() throws WvcmException {
		if (location.segments().size() != 4)
			throw notFound();
		return new CqAttachmentFolderProxy(provider, (CqLocation) location.parent(), false);
	}

	@Override
	Record target() throws WvcmException {
		long dbid = CqWsOnlyProvider.dbid(location.lastSegment());
		for (Record a : folder().attachments())
			if (a.dbid == dbid)
				return a;
		throw notFound();
	}

	@Override
	CqLocation stable() throws WvcmException {
		return of(provider, target()).location;
	}

	@Override
	String displayName() throws WvcmException {
		return (String) target().values.get("filename");
	}

	@Override
	Object property(PropertyName<?> name) throws WvcmException {
		Record a = target();
		if (FILE_NAME.equals(name))
			return a.values.get("filename");
		if (FILE_SIZE.equals(name))
			return Long.valueOf(a.content == null ? 0 : a.content.length);
		if (DESCRIPTION.equals(name))
			return a.values.get("description");
		return super.property(name);
	}

	@Override
	public String getFileName() throws WvcmException {
		return getProperty(FILE_NAME);
	}

	@Override
	public long getFileSize() throws WvcmException {
		return getProperty(FILE_SIZE).longValue();
	}

	@Override
	public String getDescription() throws WvcmException {
		return getProperty(DESCRIPTION);
	}

	@Override
	public void setDescription(String newDescription) {
		this.description = newDescription;
	}

	/**
	 * Adds the local file, under this location's last segment as its file name and with the
	 * description given by setDescription, to the attachment field of the record the provider
	 * holds; the attachment takes the database's next dbid and is committed when the record is
	 * delivered.
	 * @return a read proxy of the new attachment at its stable location
	 * @throws WvcmException NOT_FOUND when the file cannot be read or the field does not exist,
	 *             CONFLICT when the record is not being edited
	 */
	@Override
	public CqAttachment doCreateAttachment(String localFilePath, Feedback feedback, CqProvider.DeliveryMode mode)
			throws WvcmException {
		byte[] content;
		try {
			content = Files.readAllBytes(Paths.get(localFilePath));
		} catch (IOException e) {
			throw new WvcmException("Cannot read the file " + localFilePath + ": " + e.getMessage(), this,
					WvcmException.ReasonCode.NOT_FOUND, null);
		}
		synchronized (provider.store) {
			CqAttachmentFolderProxy folder = folder();
			Field f = folder.target();
			Record r = folder.record();
			HeldRecord h = provider.held.get(CqRecordProxy.stable(r).toString());
			if (h == null || h.working != r)
				throw new WvcmException("The record is not being edited: " + location.parent(), this,
						WvcmException.ReasonCode.CONFLICT, null);
			UserDb db = r.type.db;
			Record a = new Record(db.type("attachments"));
			a.dbid = db.nextDbid++;
			a.content = content;
			a.values.put("filename", location.lastSegment());
			a.values.put("filesize", Long.valueOf(content.length));
			a.values.put("description", description == null ? "" : description);
			a.parent = r;
			a.parentField = f.name;
			List<Record> list = r.attachments.get(f.name);
			if (list == null)
				r.attachments.put(f.name, list = new ArrayList<Record>());
			list.add(a);
			return of(provider, a);
		}
	}

	/** Writes the attachment's content to the stream. */
	@Override
	public void doReadContent(OutputStream out, Feedback feedback) throws WvcmException {
		byte[] content;
		synchronized (provider.store) {
			content = target().content;
		}
		try {
			if (content != null)
				out.write(content);
			out.flush();
		} catch (IOException e) {
			throw new WvcmException("Cannot write the content of " + location + ": " + e.getMessage(), this,
					WvcmException.ReasonCode.CONFLICT, null);
		}
	}
}
