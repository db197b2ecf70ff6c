/*
 * Holds one shared set of connection properties and derives server names, ports and base URLs from
 * it, with built-in defaults. The properties are read lazily from the URL that an IConfigLocator
 * supplies. Every getter goes through getConnectionProperties, which loads the file on first use
 * under the instance lock and caches the result. configModified tells listeners a change is
 * coming, drops the cache, then tells them it has happened, so the next getter rereads the file.
 */
package com.ibm.rational.cm.rest.properties;

import com.ibm.rational.cm.rest.Activator;
import com.ibm.rational.cm.rest.controller.RestCall;
import com.ibm.rational.cm.rest.controller.SessionManager;
import com.ibm.rational.cm.rest.uri.URLBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CMConfiguration {
	private List<IConfigurationChangeListener> m_propListeners;

	/**
	 * The actual connection properties loaded from a file.
	 * <p>
	 * This will be null until {@link #init()} is called to load it from the
	 * appropriate location.
	 */
	private Properties connectionProperties;

	/**
	 * Prefix for the cqweb and cm server keys below; the oslc keys and the temporary attachment
	 * key are looked up without it.
	 */
	public final static String CM_WEB_COMPONENT_ID = "com.ibm.rational.cm.web.component."; //$NON-NLS-1$

	/* the propertie names for cqweb */
	public final static String CQ_WEB_SERVER_NAME = CM_WEB_COMPONENT_ID + "cqweb.server.name";
	public final static String CQ_WEB_SERVER_NAME_DEFAULT = "localhost";
	public final static String CQ_WEB_SERVER_HTTP_PORT = CM_WEB_COMPONENT_ID + "cqweb.server.http.port";
	public final static String CQ_WEB_SERVER_HTTP_PORT_DEFAULT = "80";
	public final static String CQ_WEB_SERVER_HTTPS_PORT = CM_WEB_COMPONENT_ID + "cqweb.server.https.port";
	public final static String CQ_WEB_SERVER_HTTPS_PORT_DEFAULT = "443";
	public final static String CQ_WEB_SERVER_SSL_ENABLED = CM_WEB_COMPONENT_ID + "cqweb.server.ssl.enabled";
	public final static String CQ_WEB_SERVER_SSL_ENABLED_DEFAULT = "false";
	public final static String CQ_WEB_SCHEMA = CM_WEB_COMPONENT_ID + "cqweb.schema";
	public final static String CQ_WEB_SCHEMA_DEFAULT = "";

	/* properties names for CM Server */
	public final static String CM_SERVER_NAME = CM_WEB_COMPONENT_ID + "cm.server.name";
	public final static String CM_SERVER_NAME_DEFAULT = "localhost";
	public final static String CM_SERVER_PORT = CM_WEB_COMPONENT_ID + "cm.server.port";
	public final static String CM_SERVER_PORT_DEFAULT = "12080";
	public final static String CM_SERVER_SSL_ENABLED = CM_WEB_COMPONENT_ID + "cm.server.ssl.enabled";
	public final static String CM_SERVER_SSL_ENABLED_DEFAULT = "false";
	public final static String CM_SERVER_SSL_PORT = CM_WEB_COMPONENT_ID + "cm.server.ssl.port";
	public final static String CM_SERVER_SSL_PORT_DEFAULT = "12443";
	public final static String CM_SERVER_APP_CONTEXT = "/TeamWeb/services/Team";
	public final static String CQ_WEB_APP_CONTEXT = "/cqweb/";

	public final static String OSLC_XSL_DIR = "oslc.xsl.dir";
	public final static String OSLC_CQ_TITLE_FIELDS = "oslc.cq.title.fields";
	public final static String OSLC_CQ_DESCRIPTION_FIELDS = "oslc.cq.description.fields";

	/**
	 * Logger object for this class.
	 */
	private Log log = LogFactory.getLog(CMConfiguration.class);
	/**
	 * Lazily created on the first getInstance call, which is synchronized, so two threads racing
	 * on the first call get the same instance.
	 */
	private static CMConfiguration INSTANCE = null;
	private IConfigLocator m_configLocator = null;

	/**
	 * The locator is taken from Activator only on the first call and is kept for the life of the
	 * instance.
	 */
	public static synchronized CMConfiguration getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new CMConfiguration(Activator.getDefault().getConfigLocator());
		}
		return INSTANCE;
	}

	private CMConfiguration(IConfigLocator locator) {
		m_configLocator = locator;
		// Copied on each add and remove, so the fire methods may iterate while other threads add or
		// remove listeners.
		m_propListeners = new CopyOnWriteArrayList<IConfigurationChangeListener>();

	}

	/**
	 * Runs after the cache is cleared, so a listener that reads the configuration here triggers a
	 * fresh load.
	 */
	private void fireConfigChanged() {
		for (IConfigurationChangeListener listener : m_propListeners) {
			listener.configChanged(this);
		}

	}

	private void fireConfigAboutToChange() {
		for (IConfigurationChangeListener listener : m_propListeners) {
			listener.configAboutToChange(this);
		}

	}

	/**
	 * Synchronized like configModified, so a reload and a cache reset never interleave; the first
	 * call, and the first after each reset, runs init.
	 */
	private synchronized Properties getConnectionProperties() {
		if (connectionProperties == null) {
			init();
		}
		return connectionProperties;
	}

	/**
	 * On a bad location, an open failure or a read failure, connectionProperties is still left as
	 * an empty or partly filled Properties, so the failure is not retried until configModified
	 * clears it.
	 */
	private void init() {
		try {
			String teamServerPropFile = m_configLocator.getConfigLocation();
			InputStream stream = null;
			if (teamServerPropFile != null) {
				try {
					// A malformed location string throws MalformedURLException, which is an
					// IOException, so it is caught below and treated like an unreadable file.
					final URL configURL = new URL(teamServerPropFile);
					stream = configURL.openStream();
				} catch (IOException e) {
					// fall back to not use the properties
					log.warn(SessionManager.getInstance().serverMessages()
							.getString("SessionManager.failedToOpenConnectionsFile") + teamServerPropFile);
				}

			}
			connectionProperties = new Properties();
			if (stream != null) {
				try {
					connectionProperties.load(stream);
				} finally {
					stream.close();
				}
			} else {
				// A null or unopenable location ends here with an empty set, so getters return
				// their defaults or null.
				log.fatal(SessionManager.getInstance().serverMessages().getString("CMConfiguration.noProperties"));
			}

		} catch (IOException e) {
			log.fatal(SessionManager.getInstance().serverMessages()
					.getString("SessionManager.ioErrorReadingConnectionsFile"), e);
		}
	}

	/**
	 * Listeners run while the instance lock is held, so another thread that reads the
	 * configuration meanwhile waits until configModified returns.
	 */
	public synchronized void configModified() {
		fireConfigAboutToChange();
		connectionProperties = null;
		fireConfigChanged();

	}

	public String getCmServerName() {
		// The null default tells an absent key from a present one: with no CM server name key and
		// a CQ web server name of " cq1 ", the result is "cq1"; with neither key, "localhost".
		String cmServerName = getConnectionProperties().getProperty(CMConfiguration.CM_SERVER_NAME, null);
		if (cmServerName == null)
			cmServerName = getConnectionProperties().getProperty(CMConfiguration.CQ_WEB_SERVER_NAME,
					CMConfiguration.CQ_WEB_SERVER_NAME_DEFAULT).trim();
		else
			cmServerName = cmServerName.trim();

		return cmServerName;
	}

	public String getCmServerURL() throws NumberFormatException, MalformedURLException {
		String cmServerPort = null;
		String cmServerName = getCmServerName();
		// Boolean.parseBoolean is true only for "true" in any case. With SSL off and no port key
		// the port is 12080, with SSL on it is 12443. A non-numeric port makes Integer.parseInt
		// throw to the caller.
		boolean sslEnabled = Boolean.parseBoolean(getConnectionProperties().getProperty(
				CMConfiguration.CM_SERVER_SSL_ENABLED, CMConfiguration.CM_SERVER_SSL_ENABLED_DEFAULT).trim());
		if (sslEnabled)
			cmServerPort = getConnectionProperties().getProperty(CMConfiguration.CM_SERVER_SSL_PORT,
					CMConfiguration.CM_SERVER_SSL_PORT_DEFAULT).trim();
		else
			cmServerPort = getConnectionProperties().getProperty(CMConfiguration.CM_SERVER_PORT,
					CMConfiguration.CM_SERVER_PORT_DEFAULT).trim();
		return URLBuilder.buildURL(cmServerName, Integer.parseInt(cmServerPort), CM_SERVER_APP_CONTEXT, sslEnabled);
	}

	public String getCqWebURL() throws NumberFormatException, MalformedURLException {
		// Same scheme as getCmServerURL but with the CQ web keys: the host defaults to localhost
		// and the port to 80, or to 443 when the SSL flag is true.
		boolean sslEnabled = Boolean.parseBoolean(getConnectionProperties().getProperty(
				CMConfiguration.CQ_WEB_SERVER_SSL_ENABLED, CMConfiguration.CQ_WEB_SERVER_SSL_ENABLED_DEFAULT).trim());
		String cqWebServer = getConnectionProperties()
				.getProperty(CMConfiguration.CQ_WEB_SERVER_NAME, CMConfiguration.CQ_WEB_SERVER_NAME_DEFAULT).trim();
		String cqWebServerPort = null;
		if (sslEnabled)
			cqWebServerPort = getConnectionProperties().getProperty(CMConfiguration.CQ_WEB_SERVER_HTTPS_PORT,
					CMConfiguration.CQ_WEB_SERVER_HTTPS_PORT_DEFAULT).trim();
		else
			cqWebServerPort = getConnectionProperties().getProperty(CMConfiguration.CQ_WEB_SERVER_HTTP_PORT,
					CMConfiguration.CQ_WEB_SERVER_HTTP_PORT_DEFAULT).trim();
		return URLBuilder.buildURL(cqWebServer, Integer.parseInt(cqWebServerPort), CQ_WEB_APP_CONTEXT, sslEnabled);
	}

	public String getJazzContext(RestCall restCall) {
		// The literal key equals CM_WEB_COMPONENT_ID plus "jazz.context"; when it is absent the
		// value is the current request's server URL followed by its servlet context path.
		String jazzContext = getConnectionProperties().getProperty("com.ibm.rational.cm.web.component.jazz.context");
		if (jazzContext == null) {
			jazzContext = restCall.getServerUrl() + restCall.getServletRequest().getContextPath();
		}
		return jazzContext;
	}

	public String getTempAttachmentDir() {
		return getConnectionProperties().getProperty("temporary.attachment.dir");
	}

	public String getOslcXslDir() {
		return getConnectionProperties().getProperty(OSLC_XSL_DIR);
	}
	
	public String[] getOslcCqTitleFields() {
		return split(getConnectionProperties().getProperty(OSLC_CQ_TITLE_FIELDS));
	}

	public String[] getOslcCqDescriptionFields() {
		return split(getConnectionProperties().getProperty(OSLC_CQ_DESCRIPTION_FIELDS));
	}

	/**
	 * Null stays null; other values are cut at each comma without trimming, so "a, b" gives "a"
	 * and " b", and trailing empty pieces, as after "a,b,", are dropped.
	 */
	private String[] split(String property) {
		if (property == null)
			return null;
		return property.split(",");
	}

	public String getSchema() {
		return getConnectionProperties().getProperty(CMConfiguration.CQ_WEB_SCHEMA,
				CMConfiguration.CQ_WEB_SCHEMA_DEFAULT);
	}

	/**
	 * The contains check keeps one registration per equal listener, so a second add of the same
	 * object is ignored.
	 */
	public void addConfigurationChangeListener(IConfigurationChangeListener listener) {
		if (!m_propListeners.contains(listener)) {
			m_propListeners.add(listener);
		}

	}

	public void removeConfigurationChangeListener(IConfigurationChangeListener listener) {
		m_propListeners.remove(listener);

	}
}
