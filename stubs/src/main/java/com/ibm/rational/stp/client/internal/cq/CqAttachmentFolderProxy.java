/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.stp.client.internal.cq;

import java.util.List;

import javax.wvcm.PropertyNameList.PropertyName;
import javax.wvcm.ResourceList;
import javax.wvcm.WvcmException;

import com.ibm.rational.stp.client.internal.cq.CmStore.Field;
import com.ibm.rational.stp.client.internal.cq.CmStore.Record;
import com.ibm.rational.wvcm.stp.cq.CqAttachment;
import com.ibm.rational.wvcm.stp.cq.CqAttachmentFolder;
import com.ibm.rational.wvcm.stp.cq.CqFieldValue.ValueType;

/**
 * The value of a record's ATTACHMENT_LIST field, located by the record type's, the record's and the
 * field's dbids (cq.repo.cq-attachment:16777224/33554433/1010@repo), so that a child of its
 * location is an attachment location. It lists the held working copy's attachments while the
 * provider holds the record.
 */
final class CqAttachmentFolderProxy extends CqProxy implements CqAttachmentFolder {

	static final String PROXY_TYPE = "cq-attachmentfolder";

	CqAttachmentFolderProxy(CqWsOnlyProvider provider, CqLocation location, boolean read) {
		super(PROXY_TYPE, provider, location, read);
	}

	/** @return a read proxy of the folder of that record's field */
	static CqAttachmentFolderProxy of(CqWsOnlyProvider p, Record r, Field f) {
		return new CqAttachmentFolderProxy(p, CqLocation.of(CqAttachmentProxy.PROXY_TYPE, r.type.db.repo(),
				r.type.dbid, r.dbid, f.dbid), true);
	}

	/** @return the record (held copy or committed) of the first two segments */
	Record record() throws WvcmException {
		List<String> segs = location.segments();
		if (segs.size() < 3)
			throw notFound();
		return new CqRecordProxy(provider, CqLocation.of(CqRecordProxy.PROXY_TYPE, location.repoSegments(),
				segs.get(0), segs.get(1)), false).target();
	}

	/** @return the attachments of the folder's field in its record (held copy or committed) */
	@SuppressWarnings("unchecked")
	List<Record> attachments() throws WvcmException {
		return (List<Record>) record().raw(target());
	}

	@Override
	Field target() throws WvcmException {
		Field f = record().type.field(CqWsOnlyProvider.dbid(location.segments().get(2)));
		if (f == null || f.valueType != ValueType.ATTACHMENT_LIST)
			throw notFound();
		return f;
	}

	@Override
	CqLocation stable() throws WvcmException {
		target();
		return location;
	}

	@Override
	String displayName() throws WvcmException {
		return target().name;
	}

	@Override
	Object property(PropertyName<?> name) throws WvcmException {
		if (ATTACHMENT_LIST.equals(name))
			return proxies(attachments(), a -> CqAttachmentProxy.of(provider, a));
		return super.property(name);
	}

	@Override
	public ResourceList<CqAttachment> getAttachmentList() throws WvcmException {
		return getProperty(ATTACHMENT_LIST);
	}
}
