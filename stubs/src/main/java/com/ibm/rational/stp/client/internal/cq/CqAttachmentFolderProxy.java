/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.stp.client.internal.cq;

import java.util.List;

import javax.wvcm.PropertyNameList.PropertyName;
import javax.wvcm.ResourceList;
import javax.wvcm.WvcmException;

import com.ibm.rational.stp.client.internal.core.CoreResourceList;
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
		super(provider, location, read);
	}

	/** @return a read proxy of the folder of that record's field */
	static CqAttachmentFolderProxy of(CqWsOnlyProvider p, Record r, Field f) {
		return new CqAttachmentFolderProxy(p, CqLocation.of(null, CqAttachmentProxy.PROXY_TYPE,
				CqWsOnlyProvider.repo(r.type.db), r.type.dbid, r.dbid, f.dbid), true);
	}

	@Override
	CqProxy copy(boolean asRead) {
		return new CqAttachmentFolderProxy(provider, location, asRead);
	}

	/** @return the record (held copy or committed) of the first two segments */
	Record record() throws WvcmException {
		List<String> segs = location.segments();
		if (segs.size() < 3)
			throw notFound();
		return ((CqRecordProxy) provider.cqRecord(CqLocation.of(null, CqRecordProxy.PROXY_TYPE,
				location.repoSegments(), segs.get(0), segs.get(1)))).target();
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
		if (ATTACHMENT_LIST.equals(name)) {
			Field f = target();
			ResourceList<CqAttachment> list = new CoreResourceList<CqAttachment>(null);
			for (Object a : (List<?>) record().raw(f))
				list.add(CqAttachmentProxy.of(provider, (Record) a));
			return list;
		}
		return super.property(name);
	}

	@Override
	public ResourceList<CqAttachment> getAttachmentList() throws WvcmException {
		return getProperty(ATTACHMENT_LIST);
	}

	@Override
	public String proxyType() {
		return PROXY_TYPE;
	}
}
