/*
 * Tries the system properties first; only if both are unset does it ask the provisioning service
 * for a directory and append teamserver.properties.
 */
package com.ibm.rational.cm.rest.properties;

public class TeamServerConfigLocator extends DefaultConfigLocator {
	private InternalProvisionService m_provisionService = null;
	public static final String DEFAULT_PROPERTIES_NAME = "teamserver.properties";

	public TeamServerConfigLocator(InternalProvisionService provisionService) {
		super();
		this.m_provisionService = provisionService;
	}

	@Override
	public String getConfigLocation() {
		String filePath = super.getConfigLocation();
		if (filePath == null) {
			String configDir = m_provisionService.getContextConfigurationUrl();
			// Joined with no separator, so "file:/conf/" becomes
			// "file:/conf/teamserver.properties".
			if (configDir != null) {
				// found location
				// default properties file location
				filePath = configDir + DEFAULT_PROPERTIES_NAME;
			}
		}
		return filePath;
	}

}
