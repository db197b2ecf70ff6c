/*
 * Checks the presentation endpoints over HTTP: the HTML preview of one record's form tabs with its
 * paging links, ETag and HEAD handling, the compact rendering and its icon, the redirects into the
 * web UI module, and the XML schema of a record type together with the field types schema it
 * imports. Redirects are checked through location, which asserts the 302 before returning the
 * target.
 */
package com.ibm.rational.cm.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.net.URLDecoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.junit.Test;

/**
 * Issue 6, its jobs: preview a record's form tab as HTML, get its compact rendering, open it in the
 * web UI, open a prefilled creation dialog, and serve the static resources they link to.
 */
public class PresentationTest extends ServletTestCase {

	static final String RECORD = RecordReadTest.RECORD;
	static final String TYPE = DB + "/record-type/16777224";

	private HttpResponse<String> head(String path) throws Exception {
		return send(request(path, "Authorization", basic(ADMIN)).method("HEAD", HttpRequest.BodyPublishers.noBody()));
	}

	private String location(HttpResponse<String> r) {
		assertEquals(r.body(), 302, r.statusCode());
		return r.headers().firstValue("Location").get();
	}

	@Test
	public void largePreviewShowsATabOfTheModifyForm() throws Exception {
		HttpResponse<String> first = getAuth(RECORD + "/largePreview");
		assertEquals(200, first.statusCode());
		String html = first.body();
		// Tab 0 of two is shown, with a link to tab 1 and the record's values.
		assertTrue(html, html.contains(">Main<") && html.contains("Page 1 of 2") && html.contains("rcm.tabIndex=1\">")
				&& html.contains("Crash when saving an empty form") && html.contains(">Administrator<"));
		HttpResponse<String> second = getAuth(RECORD + "/largePreview?rcm.tabIndex=1");
		// Tab 1 links back to tab 0 and must not contain text from another part of the form.
		assertTrue(second.body(), second.body().contains(">Notes<") && second.body().contains("rcm.tabIndex=0\">")
				&& second.body().contains("press Save") && !second.body().contains("with an error"));
		String etag = first.headers().firstValue("ETag").get();
		// Sending the first response's ETag back yields 304; a tag that does not match, as in
		// largePreviewFaults, yields the full page.
		assertEquals(304, getAuth(RECORD + "/largePreview", "If-None-Match", etag).statusCode());
		assertEquals(200, head(RECORD + "/largePreview").statusCode());
	}

	@Test
	public void largePreviewFaults() throws Exception {
		// Index 2 is past the last of the two tabs and is refused with 403.
		assertEquals(403, getAuth(RECORD + "/largePreview?rcm.tabIndex=2").statusCode());
		assertEquals(200, getAuth(RECORD + "/largePreview", "If-None-Match", "0").statusCode());
		// An unknown record gives 404 for both HEAD and GET.
		assertEquals(404, head(DB + "/record/16777224-99/largePreview").statusCode());
		assertEquals(404, getAuth(DB + "/record/16777224-99/largePreview").statusCode());
	}

	@Test
	public void compactRendering() throws Exception {
		String accept = "application/x-jazz-compact-rendering";
		HttpResponse<String> r = getAuth(RECORD, "Accept", accept);
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("<dc:title>SAMPL00000001: Crash when saving an empty form</dc:title>")
				&& r.body().contains(base + RECORD + "/largePreview"));
		Matcher icon = Pattern.compile("jp:icon rdf:resource=\"([^\"]+)\"").matcher(r.body());
		assertTrue(r.body(), icon.find());
		// The icon is fetched without credentials and must still be served.
		assertEquals(200, get(icon.group(1)).statusCode());
		// the writer supports single records only, so negotiation fails for a record type
		assertEquals(406, getAuth(DB + "/record-type?rcm.name=Defect", "Accept", accept).statusCode());
	}

	@Test
	public void htmlViewRedirectsToTheRecordModule() throws Exception {
		assertEquals(base + "/_ajax-modules/com.ibm.rational.cm.Record?resource=" + base + RECORD,
				location(getAuth(RECORD, "Accept", "text/html")));
	}

	@Test
	public void creationDialogRedirectsWithPrefilledFields() throws Exception {
		HttpResponse<String> sd = getAuth(DB);
		Matcher link = Pattern.compile("<oslc_cm:url>([^<]*creationDialog[^<]*)</oslc_cm:url>").matcher(sd.body());
		// The service description must offer a creation dialog link and its width hint.
		assertTrue(sd.body(), link.find() && sd.body().contains("oslc_cm:hintWidth=\"760px\""));
		// Query fields appended to the dialog link become prefilled fields; the redirect target is
		// URL-decoded so it can be compared with the literal JSON.
		String to = URLDecoder.decode(location(getAuth(link.group(1) + "&Headline=Crash%20on%20exit")),
				StandardCharsets.UTF_8);
		assertEquals(base + "/_ajax-modules/com.ibm.rational.cm.Record?action=new&resource=" + base + TYPE
				+ "&fields=[{\"FieldName\":\"Headline\",\"ControlValue\":\"Crash on exit\"}]", to);
		// A record type that does not exist gives 404 even with prefill set.
		assertEquals(404, getAuth(DB + "/record-type/99/creationDialog?prefill=1").statusCode());
	}

	@Test
	public void recordTypeSchemaImportsTheServedFieldTypes() throws Exception {
		HttpResponse<String> xsd = getAuth(TYPE, "Accept", "application/xml");
		// The import must use the absolute URL of the served fieldtypes.xsd.
		assertTrue(xsd.body(), xsd.body().contains("schemaLocation=\"" + base + "/_rcm-resources/xsd/fieldtypes.xsd\""));
		// Compiling the schema, with the record type URI as its base, makes the parser load the
		// imported field types schema, so that resource must be reachable.
		Schema schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
				.newSchema(new StreamSource(new StringReader(xsd.body()), base + TYPE));
		String record = getAuth(DB + "/record/16777224-33554434", "Accept", "application/xml").body();
		// validate throws if the record's XML does not match the record type schema.
		schema.newValidator().validate(new StreamSource(new StringReader(record)));
	}
}
