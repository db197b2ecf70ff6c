/*
 * Starts an embedded Felix framework whose system bundle exports the two host service packages,
 * installs the packaged war named by the war system property as a bundle, and drives its Activator
 * by reflection, because the bundle loads its own copies of the Activator and configuration
 * classes. The test registers provisioning and configuration services on the system bundle's
 * context and checks which locator class the Activator reports and which CM server name the
 * bundle's CMConfiguration reads. Finally it stops the bundle and checks that a later registration
 * changes nothing.
 */
package com.ibm.rational.cm.rest;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

import com.ibm.rational.cm.rest.properties.CMConfiguration;
import com.ibm.rational.cm.rest.properties.DefaultConfigLocator;
import com.ibm.rational.cm.rest.properties.TeamServerConfigLocator;
import com.ibm.rational.cm.web.proxy.service.IRCMConfigService;
import com.ibm.team.repository.provision.IProvisionService;

/**
 * Issue 10, its job: an OSGi framework that exports the host's two service packages installs the
 * packaged war as a bundle and starts its Activator, which then tracks the host's services.
 * <p>
 * Runs after the war is packaged (maven-failsafe-plugin); the bundle's classes are reached through
 * the bundle, by reflection.
 */
public class BundleIT {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void frameworkStartsWarAndActivatorTracksHostServices() throws Exception {
		Map<String, String> settings = new HashMap<String, String>();
		settings.put(Constants.FRAMEWORK_STORAGE, tmp.newFolder("felix").getPath());
		settings.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// The service interfaces come from the test class path; exporting their packages lets the
		// bundle resolve its imports and see the services registered here as the same types.
		settings.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA,
				IRCMConfigService.class.getPackage().getName() + "," + IProvisionService.class.getPackage().getName());
		Framework framework = new FrameworkFactory().newFramework(settings);
		framework.start();
		try {
			BundleContext context = framework.getBundleContext();
			Bundle bundle = context.installBundle(new File(System.getProperty("war")).toURI().toString());
			bundle.start();
			// Classes are compared through bundle.loadClass, since the copies on the test class
			// path are different Class objects.
			Object activator = bundle.loadClass(Activator.class.getName()).getMethod("getDefault").invoke(null);
			Method getConfigLocator = activator.getClass().getMethod("getConfigLocator");
			assertEquals(bundle.loadClass(DefaultConfigLocator.class.getName()), getConfigLocator.invoke(activator).getClass());

			File folder = tmp.newFolder("conf");
			File file = writeSettings(new File(folder, "teamserver.properties"), "cm-provisioned.example");
			context.registerService(IProvisionService.class.getName(), new ActivatorTest.ProvisionService(folder), null);
			Object locator = getConfigLocator.invoke(activator);
			assertEquals(bundle.loadClass(TeamServerConfigLocator.class.getName()), locator.getClass());
			assertEquals(file.toURI().toURL(), new URL((String) locator.getClass().getMethod("getConfigLocation").invoke(locator)));
			// The bundle's own CMConfiguration singleton, not the one on the test class path.
			Object config = bundle.loadClass(CMConfiguration.class.getName()).getMethod("getInstance").invoke(null);
			Method getCmServerName = config.getClass().getMethod("getCmServerName");
			assertEquals("cm-provisioned.example", getCmServerName.invoke(config));

			// The first configuration service keeps the settings; a second one reloads them.
			writeSettings(file, "cm-changed.example");
			context.registerService(IRCMConfigService.class.getName(), new ActivatorTest.ConfigService(), null);
			assertEquals("cm-provisioned.example", getCmServerName.invoke(config));
			context.registerService(IRCMConfigService.class.getName(), new ActivatorTest.ConfigService(), null);
			assertEquals("cm-changed.example", getCmServerName.invoke(config));

			// A stopped bundle tracks nothing.
			bundle.stop();
			writeSettings(file, "cm-after-stop.example");
			context.registerService(IRCMConfigService.class.getName(), new ActivatorTest.ConfigService(), null);
			// The name read before the stop is kept: the last file contents and registration reach
			// no tracker.
			assertEquals("cm-changed.example", getCmServerName.invoke(config));
		} finally {
			// The framework is stopped even when an assertion fails; waitForStop waits at most 10
			// seconds.
			framework.stop();
			framework.waitForStop(10000);
		}
	}

	private static File writeSettings(File file, String cmServerName) throws Exception {
		// Overwrites the file with one key=value line naming the CM server.
		Files.writeString(file.toPath(), CMConfiguration.CM_SERVER_NAME + "=" + cmServerName + "\n");
		return file;
	}
}
