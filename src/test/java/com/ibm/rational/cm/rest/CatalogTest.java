/*
 * Exercises the catalog, discovery and session endpoints with plain HTTP calls, and checks
 * in-process that login events leave the cache of each unchanged user database in place.
 */
package com.ibm.rational.cm.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.Test;

import com.ibm.rational.cm.rest.cache.CacheManager;
import com.ibm.rational.cm.rest.session.LoginDispatcher;
import com.ibm.rational.wvcm.stp.cq.CqUserDb;

/**
 * Issue 2, its jobs: list the schema repositories, discover the catalog, log in (listing a
 * repository's user databases) and log out.
 */
public class CatalogTest extends ServletTestCase {

	@Test
	public void listsSchemaRepositoriesWithoutLogin() throws Exception {
		HttpResponse<String> r = get("/oslc/repo");
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("ServiceProviderCatalog") && r.body().contains(REPO));
	}

	@Test
	public void discoveryPointsAtTheCatalog() throws Exception {
		HttpResponse<String> root = get("/oslc/discovery");
		assertEquals(200, root.statusCode());
		assertTrue(root.body(), root.body().contains("cmServiceProviders"));
		HttpResponse<String> repo = get("/oslc/repo/" + REPO + "/discovery");
		assertEquals(200, repo.statusCode());
		assertTrue(repo.body(), repo.body().contains("/oslc/repo/" + REPO + "/"));
		// A nestedCatalogs value that is not a valid flag is refused with 400.
		assertEquals(400, get("/oslc/discovery?rcm.nestedCatalogs=maybe").statusCode());
	}

	@Test
	public void loginListsUserDatabasesAndIsKeptInTheSession() throws Exception {
		HttpResponse<String> anonymous = get("/oslc/repo/" + REPO);
		assertEquals(401, anonymous.statusCode());
		assertNotNull(anonymous.headers().firstValue("WWW-Authenticate").orElse(null));
		// A wrong password is refused the same way as no credentials.
		assertEquals(401, get("/oslc/repo/" + REPO, "Authorization", basic("admin:wrong")).statusCode());

		HttpResponse<String> r = getAuth("/oslc/repo/" + REPO);
		assertEquals(200, r.statusCode());
		assertTrue(r.body(), r.body().contains("SAMPL"));
		// The same request without credentials now succeeds, because the login above is kept in
		// the session.
		assertEquals(200, get("/oslc/repo/" + REPO).statusCode());
	}

	@Test
	public void logoutEndsTheSessions() throws Exception {
		assertEquals(200, getAuth(DB).statusCode());
		// DELETE on the session resource logs out, so the next unauthenticated read is refused;
		// GET on it is not allowed (405).
		assertEquals(200, send(request("/oslc/session").DELETE()).statusCode());
		assertEquals(401, get(DB).statusCode());
		assertEquals(405, get("/oslc/session").statusCode());
	}

	@Test
	public void loginsKeepTheCachesOfUnchangedDatabases() throws Exception {
		// Two user databases with distinct names; the logins are fired in the opposite order to
		// the creation of their caches.
		CqUserDb one = userDb("cq.userdb:CMREPO/REV1", 1), two = userDb("cq.userdb:CMREPO/REV2", 2);
		CacheManager first = CacheManager.getInstance(one), second = CacheManager.getInstance(two);
		LoginDispatcher.getInstance().fireLoginEvent(two);
		LoginDispatcher.getInstance().fireLoginEvent(one);
		// assertSame proves each login kept the existing cache instance rather than creating a new
		// one.
		assertSame(first, CacheManager.getInstance(one));
		assertSame(second, CacheManager.getInstance(two));
	}
}
