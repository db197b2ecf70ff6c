/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.stp.client.internal.cq;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.wvcm.Feedback;
import javax.wvcm.PropertyNameList.PropertyName;
import javax.wvcm.WvcmException;

import com.ibm.rational.stp.client.internal.cq.CmStore.Field;
import com.ibm.rational.stp.client.internal.cq.CmStore.Record;
import com.ibm.rational.wvcm.stp.cq.CqAttachment;
import com.ibm.rational.wvcm.stp.cq.CqProvider;

/**
 * An attachment, located by the dbids of the record type, the record, the attachment field and the
 * attachment (cq.repo.cq-attachment:16777224/33554433/1010/33554946@repo). An attachment is a
 * record of the "attachments" type owned by the record; its content is held in the store.
 */
final class CqAttachmentProxy extends CqProxy implements CqAttachment {

	static final String PROXY_TYPE = "cq-attachment";

	/** The description given before doCreateAttachment. */
	private String description;

	CqAttachmentProxy(CqWsOnlyProvider provider, CqLocation location, boolean read) {
		super(provider, location, read);
	}

	/** @return a read proxy of an attachment record at its stable location */
	static CqAttachmentProxy of(CqWsOnlyProvider p, Record a) {
		Record r = a.parent;
		Field f = r.type.fields.get(a.parentField);
		return new CqAttachmentProxy(p, CqLocation.of(null, PROXY_TYPE, CqWsOnlyProvider.repo(r.type.db), r.type.dbid,
				r.dbid, f.dbid, a.dbid), true);
	}

	@Override
	CqProxy copy(boolean asRead) {
		CqAttachmentProxy c = new CqAttachmentProxy(provider, location, asRead);
		c.description = description;
		return c;
	}

	@Override
	Record target() throws WvcmException {
		List<String> segs = location.segments();
		if (segs.size() != 4)
			throw notFound();
		CqAttachmentFolderProxy folder = new CqAttachmentFolderProxy(provider, (CqLocation) location.parent(), false);
		Field f = folder.target();
		long dbid = CqWsOnlyProvider.dbid(segs.get(3));
		for (Object a : (List<?>) folder.record().raw(f))
			if (((Record) a).dbid == dbid)
				return (Record) a;
		throw notFound();
	}

	@Override
	CqLocation stable() throws WvcmException {
		return of(provider, target()).location;
	}

	@Override
	CqLocation userFriendly() throws WvcmException {
		return stable();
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

	/** @return the description given by setDescription, or null */
	String pendingDescription() {
		return description;
	}

	@Override
	public CqAttachment doCreateAttachment(String localFilePath, Feedback feedback, CqProvider.DeliveryMode mode)
			throws WvcmException {
		throw later("Adding attachments (issue 5)");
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

	@Override
	public String proxyType() {
		return PROXY_TYPE;
	}
}
