/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.stp.client.internal.cq;

import java.util.List;

import javax.wvcm.PropertyNameList.PropertyName;
import javax.wvcm.WvcmException;

import com.ibm.rational.stp.client.internal.cq.CmStore.RecordType;
import com.ibm.rational.wvcm.stp.cqex.CqExForm;

/**
 * The submit or modify form of a record type, located by the type's dbid and the form's kind
 * (cq.repo.cq-form:16777224/submit@repo); its layout XML comes from the data file.
 */
final class CqExFormProxy extends CqProxy implements CqExForm {

	static final String PROXY_TYPE = "cq-form";
	static final String SUBMIT = "submit";
	static final String MODIFY = "modify";

	CqExFormProxy(CqWsOnlyProvider provider, CqLocation location, boolean read) {
		super(PROXY_TYPE, provider, location, read);
	}

	/** @return a read proxy of a form (SUBMIT or MODIFY) of the type */
	static CqExFormProxy of(CqWsOnlyProvider p, RecordType t, String kind) {
		return new CqExFormProxy(p, CqLocation.of(PROXY_TYPE, t.db.repo(), t.dbid, kind), true);
	}

	/** @return the form's layout XML */
	@Override
	String target() throws WvcmException {
		RecordType t = provider.recordType(this);
		List<String> segs = location.segments();
		String xml = segs.size() != 2 ? null
				: SUBMIT.equals(segs.get(1)) ? t.submitFormXml : MODIFY.equals(segs.get(1)) ? t.modifyFormXml : null;
		if (xml == null)
			throw notFound();
		return xml;
	}

	@Override
	CqLocation stable() throws WvcmException {
		target();
		return location;
	}

	@Override
	String displayName() throws WvcmException {
		target();
		return location.lastSegment();
	}

	@Override
	Object property(PropertyName<?> name) throws WvcmException {
		if (FORM_DATA_AS_XML.equals(name))
			return target();
		return super.property(name);
	}

	@Override
	public String getFormDataAsXml() throws WvcmException {
		return getProperty(FORM_DATA_AS_XML);
	}
}
