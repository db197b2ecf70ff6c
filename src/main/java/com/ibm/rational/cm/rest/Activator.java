package com.ibm.rational.cm.rest;

import com.ibm.rational.cm.rest.properties.CMConfiguration;
import com.ibm.rational.cm.rest.properties.DefaultConfigLocator;
import com.ibm.rational.cm.rest.properties.IConfigLocator;
import com.ibm.rational.cm.rest.properties.InternalProvisionService;
import com.ibm.rational.cm.rest.properties.TeamServerConfigLocator;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator implements BundleActivator {

	/**
	 * The fully qualified class name for the IRCMConfigService.
	 */
	public static final String RCM_SERVICE_NAME = "com.ibm.rational.cm.web.proxy.service.IRCMConfigService"; //$NON-NLS-1$
	
	/**
	 * The fully qualified class name for the IProvisionService.
	 */
	public static final String PROVISION_SERVICE_NAME = "com.ibm.team.repository.provision.IProvisionService";
	
	/**
	 * The two service objects are held as plain Object, so this bundle names the services only by
	 * the class-name strings above.
	 */
	private BundleContext m_context = null;
	private ServiceTracker m_rcmServiceTracker = null;
	private ServiceTracker m_provisionServiceTracker = null;
	private Object m_rcmConfigService = null;
	private Object m_provisionService = null;
	IConfigLocator m_configLocator = null;

	// The shared instance
	private static Activator INSTANCE = null;
	
	/*
	 * (non-Javadoc)
	 * @see
	 * org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		// The context is saved before the trackers open, because opening a tracker can call
		// addingService at once and that callback reads m_context.
		m_context = context;
		
		// track the IRCMConfigService via a ServiceTracker.
		m_rcmServiceTracker = new ServiceTracker(
				m_context, RCM_SERVICE_NAME,
				createRCMServiceTrackerCustomizer());
		
		m_rcmServiceTracker.open();
		
		// track the IProvisionService via a ServiceTracker.
		m_provisionServiceTracker = new ServiceTracker(
				m_context, PROVISION_SERVICE_NAME,
				createProvisionServiceTrackerCustomizer());
		
		m_provisionServiceTracker.open();
		// INSTANCE is set only after both trackers are open. A getDefault call made earlier makes
		// a separate Activator that has no context and no services.
		INSTANCE = this;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// Closing the provision tracker releases its service and clears it; the cached config
		// service object and INSTANCE stay set after stop.
		m_rcmServiceTracker.close();
		m_provisionServiceTracker.close();
	}

	private ServiceTrackerCustomizer createProvisionServiceTrackerCustomizer() {
		return new ServiceTrackerCustomizer() {

			// The latest provision service replaces the previous one. Returning it non-null tells
			// the tracker to keep tracking the reference.
			public Object addingService(ServiceReference reference) {
					m_provisionService = m_context.getService(reference);
					return m_provisionService;
			}

			public void modifiedService(ServiceReference reference, Object service) {
			}

			// A removed provision service is released; the current one is replaced by another
			// that is still tracked, or by none, so getConfigLocator stops using it.
			public void removedService(ServiceReference reference, Object service) {
				m_context.ungetService(reference);
				if (m_provisionService == service) {
					m_provisionService = m_provisionServiceTracker.getService();
				}
			}
		};
	}
	
	private ServiceTrackerCustomizer createRCMServiceTrackerCustomizer() {

		return new ServiceTrackerCustomizer() {

			// Only the first config service is kept. A later registration is treated as a
			// configuration change, and the tracker still tracks it.
			public Object addingService(ServiceReference reference) {
				if (m_rcmConfigService == null) {
					m_rcmConfigService = m_context.getService(reference);
				} else {
					CMConfiguration.getInstance().configModified();
				}
				return m_rcmConfigService;
			}

			// A change in service properties is passed on as a configuration change.
			public void modifiedService(ServiceReference reference, Object service) {
				CMConfiguration.getInstance().configModified();
			}

			public void removedService(ServiceReference reference, Object service) {
				// not used
			}
		};
	}
	
	/**
	 * Gets the configuration locator for this bundle
	 * 
	 * @return IConfigLocator to locate config files
	 */
	public IConfigLocator getConfigLocator() {
		// A new locator is built on every call, so it follows whether the provision service has
		// arrived yet. Before that, the default locator is used.
		if (m_provisionService != null) {
			m_configLocator = new TeamServerConfigLocator(new InternalProvisionService(m_provisionService));
		} else {
			m_configLocator = new DefaultConfigLocator();
		}
		return m_configLocator;
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		// This is lazy and not synchronized. If called before start, it returns an Activator that
		// is not started, and start later replaces it.
		if (INSTANCE == null) {
			INSTANCE = new Activator();
		}
		return INSTANCE;
	}
}
