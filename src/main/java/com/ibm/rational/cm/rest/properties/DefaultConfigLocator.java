/*
 * Finds the configuration URL in JVM system properties, preferring the
 * com.ibm.rational.cm.rest.configURL key over com.ibm.team.server.configURL, and returns null when
 * neither is set.
 */
package com.ibm.rational.cm.rest.properties;

public class DefaultConfigLocator implements IConfigLocator {
	private static final String TEAM_SERVER_CONFIGFILE_PROP_NAME = "com.ibm.team.server.configURL";
	private static final String RCM_SERVER_CONFIGFILE_PROP_NAME = "com.ibm.rational.cm.rest.configURL";

	public DefaultConfigLocator() {
		super();
	}

	public String getConfigLocation() {
		String teamServerPropFile = System.getProperty(RCM_SERVER_CONFIGFILE_PROP_NAME);
		if (teamServerPropFile == null) {
			teamServerPropFile = System.getProperty(TEAM_SERVER_CONFIGFILE_PROP_NAME);
		}
		return teamServerPropFile;
	}

}
