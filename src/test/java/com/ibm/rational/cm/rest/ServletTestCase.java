package com.ibm.rational.cm.rest;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Before;
import org.junit.BeforeClass;

import com.ibm.rational.cm.rest.controller.RestServletController;
import com.ibm.rational.wvcm.stp.StpLocation;
import com.ibm.rational.wvcm.stp.cq.CqUserDb;

/**
 * Base of the HTTP tests: the servlet runs in an embedded Jetty on a loopback port, mapped at
 * /oslc/* as in web.xml, and each test sends it real requests with a client of its own.
 */
public abstract class ServletTestCase {

	/** The sample data's schema repository, user database and login. */
	protected static final String REPO = "CMREPO";
	protected static final String DB = "/oslc/repo/CMREPO/db/SAMPL";
	protected static final String ADMIN = "admin:secret";

	private static Server server;
	protected static String base;

	/** A client with its own cookie store, so each test has its own HTTP session. */
	protected HttpClient client;

	@BeforeClass
	public static void startServer() throws Exception {
		// The server is static and started once per JVM, so later test classes reuse the one
		// already running.
		if (server != null)
			return;
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		// Port 0 lets the system pick a free port; the port actually bound is read after start.
		connector.setPort(0);
		server.addConnector(connector);
		// SESSIONS gives the context a session handler, so the servlet can keep per-client HTTP
		// sessions.
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		context.addServlet(RestServletController.class, "/oslc/*");
		// the web app's static files (/_rcm-resources/...), as the container serves them
		context.setResourceBase("src/main/webapp");
		context.addServlet(DefaultServlet.class, "/");
		server.setHandler(context);
		server.start();
		// Only valid after start(): before the connector binds, getLocalPort gives no usable port.
		base = "http://127.0.0.1:" + connector.getLocalPort();
	}

	@Before
	public void newClient() {
		// Redirects are not followed, so tests see the 3xx status and Location header themselves.
		client = HttpClient.newBuilder().cookieHandler(new CookieManager())
				.followRedirects(HttpClient.Redirect.NEVER).build();
	}

	/** A request to the given path (relative to the server) with header name/value pairs. */
	protected HttpRequest.Builder request(String path, String... headers) {
		// A full URL, such as one taken from a Location header, is used as it stands.
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : base + path));
		// Headers come in name/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < headers.length; i += 2)
			b.header(headers[i], headers[i + 1]);
		return b;
	}

	protected HttpResponse<String> send(HttpRequest.Builder b) throws Exception {
		return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	protected HttpResponse<String> get(String path, String... headers) throws Exception {
		return send(request(path, headers).GET());
	}

	/** A GET with the sample administrator's Basic credentials. */
	protected HttpResponse<String> getAuth(String path, String... headers) throws Exception {
		return send(request(path, headers).header("Authorization", basic(ADMIN)).GET());
	}

	protected static String basic(String userAndPassword) {
		return "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes(StandardCharsets.UTF_8));
	}

	/** A user database that only has a location (its string is the name) and a schema revision. */
	protected static CqUserDb userDb(String name, long schemaRev) {
		// Every other method answers with the name, so only methods returning String or Object may
		// be called.
		return proxy(CqUserDb.class, (db, m, args) -> switch (m.getName()) {
			case "location" -> proxy(StpLocation.class, (l, lm, la) -> name);
			case "hasProperties" -> true;
			case "getSchemaRev" -> schemaRev;
			default -> name;
		});
	}

	/** An object of the interface whose calls the handler answers. */
	static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return type.cast(Proxy.newProxyInstance(ServletTestCase.class.getClassLoader(), new Class<?>[] { type }, handler));
	}
}
