/*
 * Reads through the servlet against the sample database: the service description, a record as XML
 * and JSON with ETag revalidation, record types and their schema, legal actions and content
 * negotiation. Three tests work below HTTP: one on element nesting in the schema DocumentBuilder,
 * one on DateUtils round trips under many threads, and one on cache lookups with caching switched
 * off through reflection.
 */
package com.ibm.rational.cm.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.wvcm.ProviderFactory;

import org.junit.Test;

import com.ibm.rational.cm.rest.cache.AbstractCache;
import com.ibm.rational.cm.rest.cache.ByteArrayCache;
import com.ibm.rational.cm.rest.cache.CacheManager;
import com.ibm.rational.cm.rest.json.JSONObject;
import com.ibm.rational.cm.rest.response.writer.xsd.DocumentBuilder;
import com.ibm.rational.cm.rest.utils.CmApiUtils;
import com.ibm.rational.cm.rest.utils.DateUtils;
import com.ibm.rational.stp.client.internal.cq.CqWsOnlyProvider;
import com.ibm.rational.wvcm.stp.StpLocation;
import com.ibm.rational.wvcm.stp.StpProvider;
import com.ibm.rational.wvcm.stp.cq.CqProvider;
import com.ibm.rational.wvcm.stp.cq.CqUserDb;

/**
 * Issue 2, its jobs: get a database's service description, read a record as XML or JSON, list and
 * look up record types and get a type's schema, list a record's legal actions, and choose the
 * response format.
 */
public class RecordReadTest extends ServletTestCase {

	/** The sample Defect SAMPL00000001, in the Submitted state. */
	static final String RECORD = DB + "/record/16777224-33554433";

	@Test
	public void serviceDescriptionWithETag() throws Exception {
		HttpResponse<String> r = getAuth(DB);
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("ServiceDescriptor") && r.body().contains(DB + "/record"));
		// Sending the description's ETag back as If-None-Match gives 304.
		String etag = r.headers().firstValue("ETag").get();
		assertEquals(304, getAuth(DB, "If-None-Match", etag).statusCode());
	}

	@Test
	public void readsARecordAsXmlAndJson() throws Exception {
		HttpResponse<String> xml = getAuth(RECORD);
		assertEquals(200, xml.statusCode());
		assertTrue(xml.body(), xml.body().contains("Crash when saving an empty form"));
		// ETag revalidation works for a record as it does for the description.
		String etag = xml.headers().firstValue("ETag").get();
		assertEquals(304, getAuth(RECORD, "If-None-Match", etag).statusCode());

		// Limited to Headline, the JSON must parse and must not contain the text "press Save".
		HttpResponse<String> json = getAuth(RECORD + "?oslc_cm.properties=Headline", "Accept", "application/json");
		assertEquals(200, json.statusCode());
		JSONObject o = JSONObject.parse(new java.io.StringReader(json.body()));
		assertTrue(json.body(), o.toString().contains("Crash when saving an empty form"));
		assertFalse(json.body(), json.body().contains("press Save"));
	}

	@Test
	public void unknownOrMalformedRecord() throws Exception {
		// A well-formed id with an unknown number is 404; a non-numeric id is 400.
		assertEquals(404, getAuth(DB + "/record/16777224-99").statusCode());
		assertEquals(400, getAuth(DB + "/record/abc").statusCode());
	}

	@Test
	public void recordTypes() throws Exception {
		HttpResponse<String> feed = getAuth(DB + "/record-type");
		assertEquals(200, feed.statusCode());
		assertTrue(feed.body(), feed.body().contains("Defect") && feed.body().contains("history"));
		// rcm.action=create keeps only the types that can be created, so history drops out of this
		// list.
		HttpResponse<String> creatable = getAuth(DB + "/record-type?rcm.action=create", "Accept", "application/json");
		assertTrue(creatable.body(), creatable.body().contains("Defect") && !creatable.body().contains("\"history\""));
		HttpResponse<String> byName = getAuth(DB + "/record-type?rcm.name=Defect");
		assertEquals(200, byName.statusCode());
		assertTrue(byName.body(), byName.body().contains("16777224"));
		// A type URL returns its XSD, which lists fields such as Headline.
		HttpResponse<String> xsd = getAuth(DB + "/record-type/16777224");
		assertEquals(200, xsd.statusCode());
		assertTrue(xsd.body(), xsd.body().contains("schema") && xsd.body().contains("Headline"));
	}

	@Test
	public void schemaBuilderEndsNamespacedElements() throws Exception {
		// Builds a DOM from SAX-style events: after the namespaced element a ends, b must become a
		// child of schema, not of a.
		DocumentBuilder db = new DocumentBuilder();
		db.startDocument();
		db.startElement("", "", "schema", DocumentBuilder.NO_ATTS);
		db.startElement("urn:x", "a", "x:a", DocumentBuilder.NO_ATTS);
		db.endElement("urn:x", "a", "x:a");
		db.startElement("", "", "b", DocumentBuilder.NO_ATTS);
		assertEquals("schema", db.getDocument().getElementsByTagName("b").item(0).getParentNode().getNodeName());
	}

	@Test
	public void legalActionsFollowTheState() throws Exception {
		HttpResponse<String> actions = getAuth(RECORD + "/action");
		assertEquals(200, actions.statusCode());
		// In Submitted, Assign is legal and Resolve is not; action 2003 mentions Assigned.
		assertTrue(actions.body(), actions.body().contains("Assign") && !actions.body().contains("Resolve"));
		HttpResponse<String> one = getAuth(RECORD + "/action/2003");
		assertEquals(200, one.statusCode());
		assertTrue(one.body(), one.body().contains("Assigned"));
	}

	@Test
	public void contentNegotiation() throws Exception {
		// rcm.contentType in the query selects JSON without an Accept header, and an Accept type
		// the server cannot produce gives 406.
		HttpResponse<String> json = getAuth(RECORD + "?rcm.contentType=application/json");
		assertEquals(200, json.statusCode());
		assertTrue(json.body(), json.body().trim().startsWith("{"));
		assertEquals(406, getAuth(RECORD, "Accept", "image/png").statusCode());
	}

	@Test
	public void datesFromManyThreadsAtOnce() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(8);
		List<Future<?>> runs = new ArrayList<Future<?>>();
		for (int t = 0; t < 8; t++) {
			// Each of eight threads checks 5000 consecutive seconds from starting points
			// 40,000,000 seconds apart (thread 1 starts at 1740000000), so different instants are
			// converted at the same time.
			long from = 1700000000L + t * 40000000L;
			runs.add(pool.submit((Callable<?>) () -> {
				for (long s = from; s < from + 5000; s++) {
					// toUtc must match Instant's ISO-8601 text for a whole second, and fromUtc
					// must parse that text back to the same milliseconds.
					assertEquals(Instant.ofEpochSecond(s).toString(), DateUtils.toUtc(new Date(s * 1000)));
					assertEquals(s * 1000, DateUtils.fromUtc(Instant.ofEpochSecond(s).toString()).getTime());
				}
				return null;
			}));
		}
		// get rethrows a worker's assertion failure as ExecutionException, which fails the test.
		for (Future<?> run : runs)
			run.get();
		pool.shutdown();
	}

	/** With record.type.cache.enabled=false nothing is kept, yet loaded and built values are returned. */
	@Test
	public void lookupsWithTheCacheDisabled() throws Exception {
		// useCache is a private static flag: it is read through reflection, switched off, and
		// restored in finally so later tests see its old value.
		Field useCache = AbstractCache.class.getDeclaredField("useCache");
		useCache.setAccessible(true);
		Object enabled = useCache.get(null);
		useCache.set(null, false);
		try {
			// The anonymous subclass sets a loader that turns the key into its bytes; with caching
			// off, get must still return the loaded value.
			ByteArrayCache loaded = new ByteArrayCache() {
				{
					setCacheLoader(key -> key.getBytes());
				}
			};
			assertEquals("key", new String(loaded.get("key").getObject()));

			ProviderFactory.Callback.Authentication admin = new ProviderFactory.Callback.Authentication() {
				public String loginName() {
					return "admin";
				}

				public String password() {
					return "secret";
				}
			};
			// The callback answers every authentication request with the credentials above.
			CqProvider p = new CqWsOnlyProvider((StpProvider.StpCallback) (domain, realm, retry, provider, failure) -> admin);
			CqUserDb db = CmApiUtils.userDb(p, REPO, "SAMPL");
			// Two locations for one record type, by number and by name.
			StpLocation stable = CmApiUtils.recordTypeLocation(db, 16777224), named = CmApiUtils.recordTypeLocation(db, "Defect");
			// A CacheManager for a user database name of its own.
			CacheManager cache = CacheManager.getInstance(userDb("cq.userdb:CMREPO/UNCACHED", 1));
			// Both directions of the mapping between stable and user-friendly locations must still
			// produce results when nothing is cached.
			assertEquals(named.toString(), cache.getStableLocationToUserFriendlyLocation(p.cqRecordType(stable), stable).toString());
			assertEquals(stable.toString(), cache.getUserFriendlyLocationToStableLocation(p.cqRecordType(named), named).toString());
		} finally {
			useCache.set(null, enabled);
		}
	}
}
