package com.ibm.rational.cm.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;

import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.controller.SessionManager;
import com.ibm.rational.cm.rest.properties.CMConfiguration;
import com.ibm.rational.cm.rest.properties.DefaultConfigLocator;
import com.ibm.rational.cm.rest.properties.IConfigurationChangeListener;
import com.ibm.rational.cm.rest.properties.TeamServerConfigLocator;
import com.ibm.rational.cm.web.proxy.service.IRCMConfigService;
import com.ibm.team.repository.provision.IProvisionService;

/**
 * Issue 7, its jobs: 1. locate the settings file, 2. reload the settings when the configuration
 * service changes, 3. stop tracking the host's services when the bundle stops.
 * <p>
 * Runs the Activator in an embedded Felix framework with the system bundle's context, and registers
 * the host's configuration and provisioning services there.
 */
public class ActivatorTest {

	/**
	 * These system properties are JVM-wide, so each test saves them first and stopActivator
	 * restores them.
	 */
	private static final String CONFIG_URL = "com.ibm.rational.cm.rest.configURL";
	private static final String TEAM_CONFIG_URL = "com.ibm.team.server.configURL";
	private static final String CM_SERVER_NAME = CMConfiguration.CM_SERVER_NAME;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A null value means the property was unset, and stopActivator then clears it rather than
	 * setting it.
	 */
	private final Map<String, String> savedProperties = new HashMap<String, String>();
	private Framework framework;
	private BundleContext context;
	private Activator activator;

	/** A provisioning service whose configuration folder is given (public: it is called by reflection). */
	public static class ProvisionService implements IProvisionService {
		private final String url;

		public ProvisionService(File folder) {
			// For an existing folder, toURI ends in a slash, e.g. "file:/tmp/junit1/conf/", so
			// names resolve inside it.
			url = folder.toURI().toString();
		}

		public String getContextConfigurationUrl() {
			return url;
		}
	}

	/** A configuration service; the Activator reads nothing from it. */
	public static class ConfigService implements IRCMConfigService {
	}

	@Before
	public void startActivator() throws Exception {
		for (String name : new String[] { CONFIG_URL, TEAM_CONFIG_URL })
			savedProperties.put(name, System.getProperty(name));
		// Fixes the singleton's locator, if no earlier test has, before any provisioning service
		// of this test is there to be caught in it for the rest of the JVM.
		CMConfiguration.getInstance();
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, tmp.newFolder("felix").getPath());
		// Each test gets its own storage folder, emptied on first init, so no bundle state carries
		// over between tests.
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		framework = new FrameworkFactory().newFramework(config);
		framework.start();
		context = framework.getBundleContext();
		activator = new Activator();
		// The Activator is started directly rather than installed as a bundle. It therefore shares
		// its classes and singletons, such as CMConfiguration, with the test.
		activator.start(context);
	}

	@After
	public void stopActivator() throws Exception {
		// Stops the Activator before the framework; it may already be stopped by the test.
		activator.stop(context);
		framework.stop();
		framework.waitForStop(10000);
		for (Map.Entry<String, String> p : savedProperties.entrySet()) {
			if (p.getValue() == null)
				System.clearProperty(p.getKey());
			else
				System.setProperty(p.getKey(), p.getValue());
		}
		// The first call reads the restored settings again; the second leaves SessionManager with
		// no mark of a changed server, so later tests keep their sessions.
		CMConfiguration.getInstance().configModified();
		CMConfiguration.getInstance().configModified();
	}

	/** Job 1: the system property until a provisioning service comes, then its teamserver.properties. */
	@Test
	public void locatorFollowsProvisionService() throws Exception {
		System.setProperty(CONFIG_URL, "file:/elsewhere/teamserver.properties");
		assertEquals(DefaultConfigLocator.class, activator.getConfigLocator().getClass());
		assertEquals("file:/elsewhere/teamserver.properties", activator.getConfigLocator().getConfigLocation());

		// Both properties are cleared so the location can only come from the provisioning service.
		System.clearProperty(CONFIG_URL);
		System.clearProperty(TEAM_CONFIG_URL);
		File folder = tmp.newFolder("conf");
		File file = writeSettings(new File(folder, "teamserver.properties"), "cm-provisioned.example");
		// The test relies on the Activator seeing the registration before registerService returns.
		context.registerService(IProvisionService.class.getName(), new ProvisionService(folder), null);

		String location = activator.getConfigLocator().getConfigLocation();
		assertTrue(activator.getConfigLocator() instanceof TeamServerConfigLocator);
		assertEquals(file.toURI().toURL(), new URL(location));
	}

	/** Job 1: a provisioning service that is unregistered, or was tracked until stop, is no longer used. */
	@Test
	public void locatorDropsRemovedProvisionService() throws Exception {
		// Only the locator's class is checked here, so the folder needs no settings file.
		ServiceRegistration<?> provision = context.registerService(IProvisionService.class.getName(), new ProvisionService(tmp.getRoot()), null);
		assertTrue(activator.getConfigLocator() instanceof TeamServerConfigLocator);
		provision.unregister();
		assertEquals(DefaultConfigLocator.class, activator.getConfigLocator().getClass());

		// This service is still registered when the Activator stops, and it must be dropped all
		// the same.
		context.registerService(IProvisionService.class.getName(), new ProvisionService(tmp.getRoot()), null);
		activator.stop(context);
		assertEquals(DefaultConfigLocator.class, activator.getConfigLocator().getClass());
	}

	/**
	 * Job 2: a modified or second configuration service makes CMConfiguration read its file again,
	 * and SessionManager then drops the sessions of the old CM server on the next request.
	 */
	@Test
	public void configServiceChangeReloadsSettings() throws Exception {
		CMConfiguration config = CMConfiguration.getInstance();
		// Reads the settings now, so the property set below takes effect only on a reload.
		config.getCmServerName(); // the settings are read once and kept until configModified()
		File file = writeSettings(tmp.newFile("teamserver.properties"), "cm-old.example");
		System.setProperty(CONFIG_URL, file.toURI().toString());
		SessionManager sessions = SessionManager.getInstance();
		Map<String, Object> attributes = new HashMap<String, Object>();
		RestCall call = new RestCall(request(attributes), null);
		// Session attribute of a provider at cm-old.example. It must stay while that is the server
		// and go once the server changes.
		String oldSession = "com.ibm.rational.cm.rest.provider.OTHER@cm-old.example";

		ServiceRegistration<?> first = context.registerService(IRCMConfigService.class.getName(), new ConfigService(), null);
		// Modifying the service's properties, not registering it, is what reloads the file here.
		first.setProperties(new Hashtable<String, Object>(Collections.singletonMap("changed", "1")));
		assertEquals("cm-old.example", config.getCmServerName());
		attributes.put(oldSession, "a stored session");
		// The request only prunes stale sessions. While cm-old.example is the server, the
		// attribute survives.
		assertNull(sessions.getProvider(call, "CMREPO"));
		assertTrue(attributes.containsKey(oldSession));

		// The file is rewritten before the second service registers, so the reload reads
		// cm-new.example.
		writeSettings(file, "cm-new.example");
		context.registerService(IRCMConfigService.class.getName(), new ConfigService(), null);
		assertEquals("cm-new.example", config.getCmServerName());
		assertNull(sessions.getProvider(call, "CMREPO"));
		assertFalse(attributes.containsKey(oldSession));
	}

	/** Job 3: after stop neither service is tracked. */
	@Test
	public void stopClosesTrackers() throws Exception {
		System.clearProperty(CONFIG_URL);
		System.clearProperty(TEAM_CONFIG_URL);
		// Registered before stop, so its later modification checks that the configuration tracker
		// is closed.
		ServiceRegistration<?> configService = context.registerService(IRCMConfigService.class.getName(), new ConfigService(), null);
		final AtomicInteger changes = new AtomicInteger();
		IConfigurationChangeListener listener = new IConfigurationChangeListener() {
			public void configChanged(CMConfiguration source) {
				changes.incrementAndGet();
			}

			public void configAboutToChange(CMConfiguration source) {
			}
		};
		// Counts reloads: 0 after stop proves no service event reached CMConfiguration. Removed in
		// finally because the singleton outlives the test.
		CMConfiguration.getInstance().addConfigurationChangeListener(listener);
		try {
			// stopActivator calls stop again afterwards, so a second stop must be tolerated.
			activator.stop(context);
			configService.setProperties(new Hashtable<String, Object>(Collections.singletonMap("changed", "1")));
			context.registerService(IProvisionService.class.getName(), new ProvisionService(tmp.getRoot()), null);
			assertEquals(0, changes.get());
			assertEquals(DefaultConfigLocator.class, activator.getConfigLocator().getClass());
		} finally {
			CMConfiguration.getInstance().removeConfigurationChangeListener(listener);
		}
	}

	private static File writeSettings(File file, String cmServerName) throws IOException {
		// Overwrites the whole file with the single line "name=value".
		try (FileWriter w = new FileWriter(file)) {
			w.write(CM_SERVER_NAME + "=" + cmServerName + "\n");
		}
		return file;
	}

	/** A GET request whose HTTP session keeps its attributes in the given map. */
	private static HttpServletRequest request(Map<String, Object> attributes) {
		// Only the attribute methods are backed by the map; any other session method answers null.
		HttpSession session = ServletTestCase.proxy(HttpSession.class, (p, m, a) -> switch (m.getName()) {
			case "getAttribute" -> attributes.get(a[0]);
			case "setAttribute" -> attributes.put((String) a[0], a[1]);
			case "removeAttribute" -> attributes.remove(a[0]);
			// Copies the keys, so removing attributes while enumerating them cannot disturb the
			// map.
			case "getAttributeNames" -> Collections.enumeration(new ArrayList<String>(attributes.keySet()));
			default -> null;
		});
		// A proxy returning null from a method with a primitive return type throws on unboxing, so
		// isSecure answers false explicitly.
		return ServletTestCase.proxy(HttpServletRequest.class, (p, m, a) -> switch (m.getName()) {
			case "getMethod" -> "GET";
			case "getScheme" -> "http";
			case "getServerName" -> "localhost";
			// getRequestURL is declared to return a StringBuffer, so a String would fail the
			// proxy's cast.
			case "getRequestURL" -> new StringBuffer("http://localhost/oslc/repo/CMREPO");
			case "isSecure" -> false;
			case "getSession" -> session;
			default -> null;
		});
	}
}
