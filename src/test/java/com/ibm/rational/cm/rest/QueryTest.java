/*
 * Exercises the record query endpoints over HTTP against the sample database: lookup by name,
 * OSLC-CM queries with sorting and paging, full-text search, raw result rows in two media types,
 * the query-folder tree and saved queries. Each test builds a URL from DB, RECORDS and enc, sends
 * it through getAuth from ServletTestCase, and checks the status code and substrings of the body.
 * Sort order is checked with assertOrder. The last test calls the paging utility directly with a
 * proxied servlet request instead of going over HTTP.
 */
package com.ibm.rational.cm.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.utils.PaginationUtils;

/**
 * Issue 3, its jobs: find a record by id, query records, full-text search, get raw result rows,
 * browse query folders and run saved queries. Other tests may add records, so queries that count are bounded to the sample
 * Defects by dbid, and other checks look at the sample records only.
 */
public class QueryTest extends ServletTestCase {

	/**
	 * Prefix for record queries; it already ends in '?', so callers append parameters directly, as
	 * in RECORDS + "rcm.name=...".
	 */
	static final String RECORDS = DB + "/record?";
	static final String JSON = "application/json";
	/**
	 * Media types for raw result rows rather than record feeds; rawResultRows sends each as
	 * Accept, and the bad-request tests use the XML one to reach the rows path with a start index
	 * past the end.
	 */
	static final String ROWS_XML = "application/x-cq-query-results+xml";
	static final String ROWS_JSON = "application/x-cq-query-results+json";

	/** The open sample Defects by severity: SAMPL00000002 (1-Critical), 01 (2-Major), 03 (4-Minor). */
	static final String OPEN_BY_SEVERITY = "rcm.type=Defect&oslc_cm.properties=Severity&oslc_cm.query="
			+ enc("Owner.login_name in [\"admin\",\"alice\"] and State!=\"Closed\" and dbid<=33554436 /sort=Severity");

	/**
	 * Percent-encodes query text so quotes, spaces, brackets and '/' survive inside a query
	 * parameter.
	 */
	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** Asserts that the texts occur in the body in this order. */
	static void assertOrder(String body, String... texts) {
		// Starting at -1 makes the first search begin at index 0; each later text must start after
		// the previous match's start.
		int at = -1;
		for (String t : texts) {
			// indexOf returns -1 for a missing text, which is never greater than at, so a missing
			// text fails the same assertion as a misplaced one.
			int next = body.indexOf(t, at + 1);
			assertTrue(t + " after position " + at + " in " + body, next > at);
			at = next;
		}
	}

	@Test
	public void findsARecordById() throws Exception {
		// A lookup by rcm.name together with rcm.type; the JSON must carry the record's id pair
		// and its headline.
		HttpResponse<String> r = getAuth(RECORDS + "rcm.name=SAMPL00000002&rcm.type=Defect", "Accept", JSON);
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("16777224-33554434") && r.body().contains("Login page rejects"));
		// An unknown name, here with no type, is 404 rather than an empty result.
		assertEquals(404, getAuth(RECORDS + "rcm.name=SAMPL00000099").statusCode());
	}

	@Test
	public void queriesRecordsSortedAndPaged() throws Exception {
		// Three matches with pageSize 2: the first page holds two entries and a next link, and
		// sorting by Severity puts SAMPL00000002 (1-Critical) before SAMPL00000001 (2-Major),
		// leaving SAMPL00000003 for the next page.
		HttpResponse<String> first = getAuth(RECORDS + OPEN_BY_SEVERITY + "&oslc_cm.pageSize=2");
		assertEquals(200, first.statusCode());
		assertTrue(first.body(), first.body().contains(">3</oslc_cm:totalCount>") && first.body().contains("rel=\"next\""));
		assertOrder(first.body(), "<title>SAMPL00000002", "<title>SAMPL00000001");
		assertFalse(first.body(), first.body().contains("SAMPL00000003"));

		// rcm.startIndex=3 with pageSize 2 starts at the third match, so this page holds only
		// SAMPL00000003 and links back with previous; the total stays 3 in JSON too.
		HttpResponse<String> last = getAuth(RECORDS + OPEN_BY_SEVERITY + "&oslc_cm.pageSize=2&rcm.startIndex=3",
				"Accept", JSON);
		assertEquals(200, last.statusCode());
		assertTrue(last.body(), last.body().contains("\"oslc_cm:totalCount\":3") && last.body().contains("oslc_cm:previous"));
		assertTrue(last.body(), last.body().contains("SAMPL00000003") && !last.body().contains("SAMPL00000001"));
	}

	@Test
	public void fullTextSearchScoresHitsIgnoringCase() throws Exception {
		// The term is upper case yet still matches, and the hit carries a score of 2;
		// SAMPL00000001 must not be among the hits.
		HttpResponse<String> r = getAuth(RECORDS + "oslc_cm.query=" + enc("oslc_cm:searchTerms=\"PASSWORD\""), "Accept", JSON);
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("\"dc:title\":\"SAMPL00000002\"") && r.body().contains("\"oslc_cm:score\":2"));
		assertFalse(r.body(), r.body().contains("SAMPL00000001"));

		// "the" occurs in SAMPL00000001 (admin's) and SAMPL00000003 (alice's)
		HttpResponse<String> owned = getAuth(RECORDS + "rcm.type=Defect&oslc_cm.query="
				+ enc("oslc_cm:searchTerms=\"the\" and Owner=\"alice\""));
		// A search term joined with an ordinary condition by 'and': of the two records holding
		// "the", the Owner condition keeps only SAMPL00000003.
		assertEquals(200, owned.statusCode());
		assertTrue(owned.body(), owned.body().contains("<title>SAMPL00000003") && !owned.body().contains("SAMPL00000001"));
	}

	@Test
	public void rawResultRows() throws Exception {
		// Of the sample Defects, only 1-Critical and 2-Major satisfy Severity<="2-Major", and with
		// the dbid bound that gives exactly two rows.
		String query = "rcm.type=Defect&oslc_cm.properties=Headline&oslc_cm.query=" + enc("Severity<=\"2-Major\" and dbid<=33554436");
		HttpResponse<String> xml = getAuth(RECORDS + query, "Accept", ROWS_XML);
		assertEquals(200, xml.statusCode());
		// XML rows give each column as an element named by the field with a label attribute; JSON
		// rows give name and value pairs.
		assertTrue(xml.body(), xml.body().contains(">2</oslc_cm:totalCount>")
				&& xml.body().contains("<Headline label=\"Headline\">Crash when saving an empty form</Headline>"));
		HttpResponse<String> json = getAuth(RECORDS + query, "Accept", ROWS_JSON);
		assertEquals(200, json.statusCode());
		assertTrue(json.body(), json.body().contains("\"Headline\":\"Login page rejects valid passwords\""));
	}

	@Test
	public void browsesQueryFolders() throws Exception {
		// The root listing names the personal folder before the public one, then a folder link by
		// numeric id.
		HttpResponse<String> roots = getAuth(DB + "/query-folder", "Accept", JSON);
		assertEquals(200, roots.statusCode());
		assertOrder(roots.body(), "Personal Queries", "Public Queries", "/query-folder/50331649");
		// A folder is looked up by its path name; its listing links to subfolders and to queries.
		HttpResponse<String> pub = getAuth(DB + "/query-folder?rcm.name=" + enc("Public Queries"), "Accept", JSON);
		assertEquals(200, pub.statusCode());
		assertTrue(pub.body(), pub.body().contains("/query-folder/50331650") && pub.body().contains("/query/50331654"));
		// list queries only: the chart is left out
		HttpResponse<String> defects = getAuth(DB + "/query-folder/50331650");
		assertEquals(200, defects.statusCode());
		assertTrue(defects.body(), defects.body().contains("Open Defects") && !defects.body().contains("Defects by State"));
	}

	@Test
	public void runsSavedQueries() throws Exception {
		// A saved query is found by its folder path, and its rows follow the query's own sort:
		// SAMPL00000002, SAMPL00000001, SAMPL00000003, with SAMPL00000004 filtered out.
		HttpResponse<String> rows = getAuth(DB + "/query?rcm.name=" + enc("Public Queries/Defects/Open Defects"),
				"Accept", ROWS_JSON);
		assertEquals(200, rows.statusCode());
		assertOrder(rows.body(), "\"id\":\"SAMPL00000002\"", "\"id\":\"SAMPL00000001\"", "\"id\":\"SAMPL00000003\"");
		assertFalse(rows.body(), rows.body().contains("SAMPL00000004"));

		// With pageSize=1 splitting on "<entry>" yields two pieces, the text before the entry and
		// the entry itself, so exactly one entry came back, plus a next link.
		HttpResponse<String> page = getAuth(DB + "/query/50331651?oslc_cm.pageSize=1");
		assertEquals(200, page.statusCode());
		assertTrue(page.body(), page.body().contains("rel=\"next\"") && page.body().split("<entry>").length == 2);

		// an empty saved filter selects every record
		HttpResponse<String> all = getAuth(DB + "/query/50331652", "Accept", JSON);
		assertEquals(200, all.statusCode());
		assertTrue(all.body(), all.body().contains("SAMPL00000004") && all.body().contains("SAMPL00000001"));

		// a query written as SQL is run by the server as it stands
		HttpResponse<String> sql = getAuth(DB + "/query/50331654", "Accept", JSON);
		assertEquals(200, sql.statusCode());
		// Only 1-Critical rows are returned, so the 4-Minor SAMPL00000003 is absent.
		assertTrue(sql.body(), sql.body().contains("\"Severity\":\"1-Critical\"") && !sql.body().contains("SAMPL00000003"));
	}

	@Test
	public void badRecordQueries() throws Exception {
		// Base for typed Defect queries; each request below breaks one rule and expects a refusal.
		String defects = RECORDS + "rcm.type=Defect&oslc_cm.query=";
		// A string value without quotes is a parse error.
		assertEquals(400, getAuth(defects + enc("State=Closed")).statusCode());
		// A field condition without rcm.type is 403, whereas the untyped full-text search above is
		// accepted.
		assertEquals(403, getAuth(RECORDS + "oslc_cm.query=" + enc("State=\"Closed\"")).statusCode());
		// A page size of 0 is refused.
		assertEquals(400, getAuth(defects + enc("State=\"Closed\"") + "&oslc_cm.pageSize=0").statusCode());
		// A start index past the end is 400 on the raw rows path, although trimListToPage itself
		// returns an empty page for such an index (see the last test).
		assertEquals(400, getAuth(defects + enc("State=\"Closed\"") + "&rcm.startIndex=99", "Accept", ROWS_XML).statusCode());
		// A dotted path on Headline is refused, unlike Owner.login_name in OPEN_BY_SEVERITY.
		assertEquals(400, getAuth(defects + enc("Headline.id=\"x\"")).statusCode());
		// dbid compared with a non-numeric string.
		assertEquals(400, getAuth(defects + enc("dbid>\"abc\"")).statusCode());
		// Sorting by a dotted path is refused, although filtering by one is accepted.
		assertEquals(400, getAuth(defects + enc("State=\"Closed\" /sort=Owner.login_name")).statusCode());
		// Full-text search cannot be combined with /sort.
		assertEquals(400, getAuth(RECORDS + "oslc_cm.query=" + enc("oslc_cm:searchTerms=\"save\" /sort=Headline")).statusCode());
		// "*" needs exactly one rcm.type, also when there is none
		assertEquals(400, getAuth(RECORDS + "rcm.name=SAMPL00000001&oslc_cm.properties=*").statusCode());
	}

	@Test
	public void badQueryFolderAndSavedQueryRequests() throws Exception {
		// A path that does not name a folder gives 400, not 404.
		assertEquals(400, getAuth(DB + "/query-folder?rcm.name=" + enc("Public Queries/Critical or Major")).statusCode());
		// A folder path given to /query, which expects a query.
		assertEquals(400, getAuth(DB + "/query?rcm.name=" + enc("Public Queries/Defects")).statusCode());
		// /query with neither a name nor an id.
		assertEquals(400, getAuth(DB + "/query").statusCode());
		// A non-numeric query id.
		assertEquals(400, getAuth(DB + "/query/abc").statusCode());
		// A start index past the end on a saved query's raw rows.
		assertEquals(400, getAuth(DB + "/query/50331651?rcm.startIndex=99", "Accept", ROWS_XML).statusCode());
	}

	@Test
	public void pageStartingPastTheEndIsEmpty() throws Exception {
		// A dynamic proxy stands in for the servlet request: getParameter answers "5" for
		// rcm.startIndex and null for every other name, and getServerPort returns 0 because a
		// proxy returning null for an int method throws NullPointerException.
		HttpServletRequest get = proxy(HttpServletRequest.class, (r, m, a) -> switch (m.getName()) {
			case "getMethod" -> "GET";
			case "getRequestURL" -> new StringBuffer(base + RECORDS);
			case "getServerPort" -> 0;
			case "getParameter" -> "rcm.startIndex".equals(a[0]) ? "5" : null;
			default -> null;
		});
		// Two rows with a start index of 5 trim to an empty list rather than an error; RestCall
		// receives null as its second argument.
		assertEquals(List.of(), PaginationUtils.trimListToPage(new RestCall(get, null), List.of("row 1", "row 2")));
	}
}
