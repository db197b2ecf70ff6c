/*
 * Drives record creation and editing through the servlet with the ADMIN credentials, using send
 * for requests with a body and getAuth or json for reads. Every record a test makes is added to
 * created, either through create or by reading Location directly, and deleteCreated runs the
 * Delete action on each after every test, so edits stay off the sample data. Tests check status
 * codes, the Location, ETag and Allow headers, and body substrings. Two tests call Json2Xml and
 * the XML stack directly, and one runs posts and reads in parallel on a thread pool.
 */
package com.ibm.rational.cm.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import com.ibm.rational.cm.rest.json.JSONObject;
import com.ibm.rational.cm.rest.transform.Json2Xml;

/**
 * Issue 4, its jobs: create a record (from CM XML, JSON or an OSLC-CM change request, which it can
 * be read back as), modify it, run an action on it, delete it, get choice lists, replace and add
 * references in a reference-list field, and add, update and remove remote links. Each test edits only records it creates, and deletes them afterwards.
 */
public class RecordEditTest extends ServletTestCase {

	/**
	 * Namespace of record documents: the default namespace of the XML bodies sent here, and the
	 * one Json2Xml output must declare.
	 */
	static final String CQ = "http://www.ibm.com/xmlns/prod/rational/clearquest/1.0/";
	/**
	 * Type URLs relative to base; bodies prefix them with base to form an absolute rdf:resource.
	 */
	static final String DEFECT_TYPE = DB + "/record-type/16777224";
	static final String LINK_TYPE = DB + "/record-type/16777225";

	/** Records the test created, deleted after it. */
	private final List<String> created = new ArrayList<String>();

	/**
	 * Runs after each test, passed or failed; Delete is sent as an action with an empty JSON body,
	 * and its responses are not checked, so a record a test already deleted does not fail cleanup.
	 */
	@After
	public void deleteCreated() throws Exception {
		for (String record : created)
			send(record + "?rcm.action=Delete", "PUT", "application/json", "{}");
	}

	/** An authenticated request with a body; POST or PUT. */
	HttpResponse<String> send(String path, String method, String type, String body, String... headers)
			throws Exception {
		// Builds on request from ServletTestCase, adding basic auth and the content type; extra
		// headers are passed as alternating names and values.
		return send(request(path, headers).header("Authorization", basic(ADMIN)).header("Content-Type", type)
				.method(method, BodyPublishers.ofString(body)));
	}

	/** Creates a record from JSON fields ("name":value pairs) of the type; returns its URL. */
	String create(String type, String jsonFields) throws Exception {
		// Wraps the fields in an object whose dc:type is the absolute type URL, so
		// create(DEFECT_TYPE, "\"Headline\":\"x\"") posts
		// {"dc:type":{"rdf:resource":"<base><DB>/record-type/16777224"},"Headline":"x"}.
		HttpResponse<String> r = send(DB + "/record", "POST", "application/json",
				"{\"dc:type\":{\"rdf:resource\":\"" + base + type + "\"}," + jsonFields + "}");
		// The body is the assertion message, so a failing create shows the server's reason.
		assertEquals(r.body(), 201, r.statusCode());
		// The URL is added to created before returning, so cleanup still runs if a later assertion
		// in the test fails.
		String location = r.headers().firstValue("Location").get();
		created.add(location);
		return location;
	}

	/**
	 * A GET as JSON that fails the test on any status other than 200.
	 */
	String json(String path) throws Exception {
		HttpResponse<String> r = getAuth(path, "Accept", "application/json");
		assertEquals(r.body(), 200, r.statusCode());
		return r.body();
	}

	/**
	 * Takes the last path segment: ".../record/16777225-33554945" gives "16777225-33554945", which
	 * is used to find a record in a listing.
	 */
	static String id(String recordUrl) {
		return recordUrl.substring(recordUrl.lastIndexOf('/') + 1);
	}

	@Test
	public void createsRecordsFromXmlAndJson() throws Exception {
		// An XML create: the root element is in the record namespace, and the type is given as
		// rdf:resource on dc:type.
		HttpResponse<String> r = send(DB + "/record", "POST", "application/xml", "<Defect xmlns='" + CQ
				+ "' xmlns:dc='http://purl.org/dc/terms/' xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'>"
				+ "<dc:type rdf:resource='" + base + DEFECT_TYPE + "'/><Headline>Made from XML</Headline>"
				+ "<Severity>3-Average</Severity></Defect>");
		assertEquals(r.body(), 201, r.statusCode());
		// create is bypassed, so Location is recorded here for cleanup.
		String xml = r.headers().firstValue("Location").get();
		created.add(xml);
		assertTrue(json(xml).contains("\"Headline\":\"Made from XML\""));

		// A JSON create with a reference field given as rdf:resource; the new record starts in
		// Submitted, and the owner reads back by login.
		String fromJson = create(DEFECT_TYPE, "\"Headline\":\"Made from JSON\",\"Owner\":{\"rdf:resource\":\"" + base + DB
				+ "/record/16777218-33554691\"}");
		String body = json(fromJson);
		assertTrue(body, body.contains("Made from JSON") && body.contains("alice") && body.contains("\"State\":\"Submitted\""));
	}

	@Test
	public void invalidCreateNamesTheFieldsAndCreatesNothing() throws Exception {
		// nanoTime makes the Description unique per run, so the count query below can only match a
		// record stored by this request.
		String marker = "never-stored-" + System.nanoTime();
		// rcm.choiceLists=true asks for legal values alongside the errors; the body also lacks the
		// mandatory Headline.
		HttpResponse<String> r = send(DB + "/record?rcm.choiceLists=true", "POST", "application/json", "{\"dc:type\":{\"rdf:resource\":\""
				+ base + DEFECT_TYPE + "\"},\"Description\":\"" + marker + "\",\"Severity\":\"9-Bogus\"}", "Accept", "application/json");
		// 409 with a JSON map from field name to error: Headline is reported as mandatory, and
		// Severity echoes the refused value and lists the legal ones.
		assertEquals(r.body(), 409, r.statusCode());
		assertTrue(r.body(), r.body().contains("\"Headline\":{\"message\"") && r.body().contains("mandatory"));
		assertTrue(r.body(), r.body().contains("\"currentValue\":\"9-Bogus\"") && r.body().contains("{\"value\":\"2-Major\"}"));
		String query = DB + "/record?rcm.type=Defect&oslc_cm.query="
				+ URLEncoder.encode("Description=\"" + marker + "\"", StandardCharsets.UTF_8);
		// A total of 0 shows nothing was stored, even though the Description value itself was
		// acceptable.
		assertTrue(json(query).contains("\"oslc_cm:totalCount\":0"));

		// An unsupported body type is 415.
		assertEquals(415, send(DB + "/record", "POST", "text/plain", "Headline: x").statusCode());
		// a record type without its link
		assertEquals(400, send(DB + "/record", "POST", "application/json", "{\"dc:type\":{},\"Headline\":\"x\"}").statusCode());
		// The XML form of the same case: dc:type without rdf:resource.
		assertEquals(400, send(DB + "/record", "POST", "application/xml",
				"<Defect xmlns:dc='http://purl.org/dc/terms/'><dc:type/></Defect>").statusCode());
	}

	@Test
	public void createsFromAChangeRequestAndReadsOne() throws Exception {
		// An OSLC-CM change request carries the type URL as element text rather than as an
		// attribute, and dc:description lands in Description.
		HttpResponse<String> r = send(DB + "/record", "POST", "application/xml",
				"<oslc_cm:ChangeRequest xmlns:oslc_cm='http://open-services.net/xmlns/cm/1.0/' xmlns:dc='http://purl.org/dc/terms/'>"
						+ "<dc:title>Reported over OSLC</dc:title><dc:description>Steps</dc:description>"
						+ "<dc:type>" + base + DEFECT_TYPE + "</dc:type></oslc_cm:ChangeRequest>");
		assertEquals(r.body(), 201, r.statusCode());
		String record = r.headers().firstValue("Location").get();
		created.add(record);
		assertTrue(json(record).contains("\"Description\":\"Steps\""));

		// Read back in the change-request format, the headline appears as dc:title.
		HttpResponse<String> cr = getAuth(record, "Accept", "application/x-oslc-cm-change-request+xml");
		assertEquals(200, cr.statusCode());
		assertTrue(cr.body(), cr.body().contains("oslc_cm:ChangeRequest") && cr.body().contains("<dc:title>Reported over OSLC</dc:title>"));
	}

	@Test
	public void changeRequestsInParallelKeepTheirTargetType() throws Exception {
		// The same body is shared by every parallel post.
		String cr = "<oslc_cm:ChangeRequest xmlns:oslc_cm='http://open-services.net/xmlns/cm/1.0/' xmlns:dc='http://purl.org/dc/terms/'>"
				+ "<dc:title>In parallel</dc:title><dc:type>" + base + DEFECT_TYPE + "</dc:type></oslc_cm:ChangeRequest>";
		// no cookies: each request logs in by itself, as separate users' requests do
		HttpClient plain = HttpClient.newHttpClient();
		// Eight threads run 32 posts interleaved with 32 reads of a sample record, so creates and
		// change-request reads overlap.
		ExecutorService pool = Executors.newFixedThreadPool(8);
		List<Future<HttpResponse<String>>> posts = new ArrayList<Future<HttpResponse<String>>>();
		List<Future<HttpResponse<String>>> reads = new ArrayList<Future<HttpResponse<String>>>();
		for (int i = 0; i < 32; i++) {
			posts.add(pool.submit(() -> plain.send(request(DB + "/record", "Authorization", basic(ADMIN), "Content-Type",
					"application/xml").POST(BodyPublishers.ofString(cr)).build(), BodyHandlers.ofString())));
			reads.add(pool.submit(() -> plain.send(request(RecordReadTest.RECORD, "Authorization", basic(ADMIN), "Accept",
					"application/x-oslc-cm-change-request+xml").build(), BodyHandlers.ofString())));
		}
		// shutdown lets the queued tasks finish, and each get below waits for its own.
		pool.shutdown();
		List<Integer> codes = new ArrayList<Integer>();
		for (Future<HttpResponse<String>> post : posts) {
			// Location is collected before the status is checked, so every record that was made is
			// cleaned up even if some post failed.
			post.get().headers().firstValue("Location").ifPresent(created::add);
			codes.add(post.get().statusCode());
		}
		// Comparing whole lists shows every status code in one failure message.
		assertEquals(Collections.nCopies(posts.size(), 201), codes);
		// Each read must return the sample record's own title, unaffected by the concurrent posts.
		for (Future<HttpResponse<String>> read : reads)
			assertTrue(read.get().body(), read.get().body().contains("<dc:title>Crash when saving an empty form</dc:title>"));
	}

	@Test
	public void recordXmlFromJsonDeclaresItsDefaultNamespace() throws Exception {
		// Json2Xml builds a DOM from the resource's type name and its list of fields.
		Document doc = new Json2Xml().transform(JSONObject.parse(new StringReader(
				"{\"resource\":{\"recordType\":{\"name\":\"Defect\"},\"fields\":[{\"name\":\"Headline\",\"value\":\"From JSON\"}]}}")));
		StringWriter xml = new StringWriter();
		// The DOM is serialised and parsed again with namespace awareness, so the check sees the
		// namespace as written in the text and not only as set on the DOM nodes.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xml));
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml.toString()))).getDocumentElement();
		assertEquals(xml.toString(), CQ, root.getNamespaceURI());
		assertEquals("From JSON", root.getElementsByTagNameNS(CQ, "Headline").item(0).getTextContent());
	}

	@Test
	public void modifiesWithXmlAndJsonUnderAVersionCheck() throws Exception {
		String record = create(DEFECT_TYPE, "\"Headline\":\"Before\",\"Description\":\"Old text\"");
		assertEquals(200, send(record, "PUT", "application/json", "{\"Headline\":\"After\"}").statusCode());
		assertEquals(200, send(record, "PUT", "application/xml", "<Defect xmlns='" + CQ + "'><Severity>4-Minor</Severity></Defect>")
				.statusCode());
		HttpResponse<String> r = getAuth(record, "Accept", "application/json");
		// The ETag counts one version per successful write: 1 at create, then 2 and 3 after the
		// two modifies.
		assertEquals("3", r.headers().firstValue("ETag").get());
		assertTrue(r.body(), r.body().contains("\"Headline\":\"After\"") && r.body().contains("\"Severity\":\"4-Minor\""));

		// If-Match with an old version is refused with 412.
		assertEquals(412, send(record, "PUT", "application/json", "{\"Headline\":\"Stale\"}", "If-Match", "1").statusCode());
		// oslc_cm.properties names Description, and the empty body gives no value for it, so it is
		// cleared to "" while Headline stays; the version becomes 4.
		assertEquals(200, send(record + "?oslc_cm.properties=Description", "PUT", "application/json", "{}", "If-Match", "3")
				.statusCode());
		String body = json(record);
		assertTrue(body, body.contains("\"Description\":\"\"") && body.contains("\"Headline\":\"After\"") && body.contains("\"version\":\"4\""));
	}

	@Test
	public void actionsMoveTheStateAndDeleteRemoves() throws Exception {
		String record = create(DEFECT_TYPE, "\"Headline\":\"To be assigned\"");
		// The Assign action moves the record to Assigned and leaves a history entry labelled
		// Assign.
		assertEquals(200, send(record + "?rcm.action=Assign", "PUT", "application/json", "{}").statusCode());
		assertTrue(json(record).contains("\"State\":\"Assigned\""));
		assertTrue(json(record + "/field/history").contains("\"oslc_cm:label\":\"Assign\""));

		// Delete is also sent as an action; afterwards a read gives 404.
		assertEquals(200, send(record + "?rcm.action=Delete", "PUT", "application/json", "{}").statusCode());
		assertEquals(404, getAuth(record).statusCode());
	}

	@Test
	public void editsBreakingTheRulesAreRefused() throws Exception {
		// None of the refused edits below may write, which the final check confirms through a
		// version still at 1.
		String record = create(DEFECT_TYPE, "\"Headline\":\"Kept\"");
		// an action not legal in the Submitted state
		assertEquals(409, send(record + "?rcm.action=Close", "PUT", "application/json", "{}").statusCode());
		// a mandatory field cleared, a value outside a closed choice list, a reference of the wrong type
		assertEquals(409, send(record + "?oslc_cm.properties=Headline", "PUT", "application/json", "{}").statusCode());
		assertEquals(409, send(record, "PUT", "application/json", "{\"Severity\":\"0-Whatever\"}").statusCode());
		// The Owner reference points at a Defect record.
		assertEquals(409, send(record, "PUT", "application/json", "{\"Owner\":{\"rdf:resource\":\"" + base + RecordReadTest.RECORD
				+ "\"}}").statusCode());
		// a field the type lacks, and a read-only one
		assertEquals(400, send(record, "PUT", "application/json", "{\"Nope\":\"x\"}").statusCode());
		assertEquals(403, send(record, "PUT", "application/json", "{\"State\":\"Closed\"}").statusCode());
		String body = json(record);
		// Version 1 after six refused requests shows that none of them stored anything.
		assertTrue(body, body.contains("\"Headline\":\"Kept\"") && body.contains("\"State\":\"Submitted\"") && body.contains("\"version\":\"1\""));
	}

	@Test
	public void choiceLists() throws Exception {
		// A record's choice lists take the properties and the action they apply under; a type's
		// lists take only the properties.
		String forRecord = getAuth(RecordReadTest.RECORD + "/choice-list?oslc_cm.properties=Severity,Owner&rcm.action=Modify",
				"Accept", "application/json").body();
		assertTrue(forRecord, forRecord.contains("1-Critical") && forRecord.contains("alice"));
		String forType = getAuth(DEFECT_TYPE + "/choice-list?oslc_cm.properties=Severity", "Accept", "application/json").body();
		// Only the named property is returned, so Owner is absent.
		assertTrue(forType, forType.contains("4-Minor") && !forType.contains("Owner"));

		// Leaving out oslc_cm.properties is 400, as is an unknown field name.
		assertEquals(400, getAuth(RecordReadTest.RECORD + "/choice-list?rcm.action=Modify").statusCode());
		assertEquals(400, getAuth(DEFECT_TYPE + "/choice-list?oslc_cm.properties=Nope").statusCode());
		HttpResponse<String> post = send(RecordReadTest.RECORD + "/choice-list/x", "POST", "application/json", "{}");
		// Choice lists are read-only: POST gives 405 with an Allow header of GET.
		assertEquals(405, post.statusCode());
		assertEquals("GET", post.headers().firstValue("Allow").get());
	}

	@Test
	public void referenceListFields() throws Exception {
		String record = create(DEFECT_TYPE, "\"Headline\":\"With references\"");
		// Two link records are created as reference targets and cleaned up like the Defect.
		String a = create(LINK_TYPE, "\"url\":\"http://a.example.com/\"");
		String b = create(LINK_TYPE, "\"url\":\"http://b.example.com/\"");
		String field = record + "/field/remote_links";
		// A PUT to the field under Modify replaces its whole list, here with a and b.
		assertEquals(200, send(field + "?rcm.action=Modify", "PUT", "application/json",
				"{\"remote_links\":[{\"rdf:resource\":\"" + a + "\"},{\"rdf:resource\":\"" + b + "\"}]}").statusCode());
		// pageSize=1 over two references gives a alone, plus a next link.
		String page = json(field + "?oslc_cm.pageSize=1");
		assertTrue(page, page.contains("\"oslc_cm:totalCount\":2") && page.contains(id(a)) && !page.contains(id(b))
				&& page.contains("oslc_cm:next"));

		// A POST to the record's field collection adds to the list: a reference to an existing
		// sample link record raises the count to 3.
		assertEquals(200, send(record + "/field?rcm.action=Modify", "POST", "application/xml", "<remote_links xmlns='" + CQ
				+ "' xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'><RemoteLink rdf:resource='" + base + DB
				+ "/record/16777225-33554945'/></remote_links>").statusCode());
		assertTrue(json(field).contains("\"oslc_cm:totalCount\":3"));
		// A PUT replaces the list again, leaving only b.
		assertEquals(200, send(field + "?rcm.action=Modify", "PUT", "application/json",
				"{\"remote_links\":[{\"rdf:resource\":\"" + b + "\"}]}").statusCode());
		page = json(field);
		assertTrue(page, page.contains("\"oslc_cm:totalCount\":1") && page.contains(id(b)));

		// the field, and its value elements, in a prefixed record document
		assertEquals(200, send(record, "PUT", "application/xml", "<cq:Defect xmlns:cq='" + CQ + "' xmlns:rdf="
				+ "'http://www.w3.org/1999/02/22-rdf-syntax-ns#'><cq:remote_links><value rdf:resource='" + a
				+ "'/></cq:remote_links></cq:Defect>").statusCode());
		// The prefixed record document replaced the list with a alone.
		page = json(field);
		assertTrue(page, page.contains(id(a)) && !page.contains(id(b)));

		// A reference list sent to a plain text field is 400.
		assertEquals(400, send(record + "/field/Headline?rcm.action=Modify", "PUT", "application/json",
				"{\"Headline\":[{\"rdf:resource\":\"" + b + "\"}]}").statusCode());
	}

	@Test
	public void remoteLinks() throws Exception {
		String record = create(DEFECT_TYPE, "\"Headline\":\"With remote links\"");
		// A POST to /link creates a link record and adds it to remote_links; Location points at
		// the field, not at the link.
		HttpResponse<String> r = send(record + "/link", "POST", "application/json",
				"{\"links\":[{\"title\":\"Build 7\",\"url\":\"http://ci.example.com/7\",\"creator\":\"admin\"}]}");
		assertEquals(201, r.statusCode());
		assertEquals(record + "/field/remote_links", r.headers().firstValue("Location").get());
		// The new link's id is read from the field listing by the link type's number.
		Matcher m = Pattern.compile("record/(16777225-\\d+)").matcher(json(record + "/field/remote_links"));
		assertTrue(m.find());
		// A second link in XML with its title under dc:title brings the list to two.
		assertEquals(201, send(record + "/link", "POST", "application/xml", "<link xmlns:dc='http://purl.org/dc/terms/'>"
				+ "<url>http://wiki.example.com/spec</url><dc:title>Spec</dc:title><creator>alice</creator></link>").statusCode());
		String links = json(record + "/field/remote_links?oslc_cm.properties=label,url");
		// A link's title reads back as its label.
		assertTrue(links, links.contains("\"label\":\"Build 7\"") && links.contains("\"url\":\"http://wiki.example.com/spec\""));

		String link = record + "/link/" + m.group(1);
		// A PUT on /link/<id> updates the link record itself, as the direct read below shows.
		assertEquals(200, send(link, "PUT", "application/json", "{\"link\":{\"title\":\"Build 8\",\"url\":\"http://ci.example.com/8\"}}")
				.statusCode());
		assertTrue(json(DB + "/record/" + m.group(1)).contains("\"label\":\"Build 8\""));
		// DELETE removes the link from the field, leaving one; a second DELETE is 404.
		assertEquals(200, send(link, "DELETE", "application/json", "").statusCode());
		links = json(record + "/field/remote_links?oslc_cm.properties=label");
		assertTrue(links, links.contains("\"oslc_cm:totalCount\":1") && !links.contains("Build 8"));
		assertEquals(404, send(link, "DELETE", "application/json", "").statusCode());
	}
}
