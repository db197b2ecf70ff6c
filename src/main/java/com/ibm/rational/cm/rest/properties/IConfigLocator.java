package com.ibm.rational.cm.rest.properties;

/**
 * Supplies where CMConfiguration reads its properties from.
 */
public interface IConfigLocator {
	/**
	 * Get the absolute location of the configuration file that contains the
	 * various properties.
	 * 
	 * @return The absolute path of the configuration file. <code>null</code> if
	 *         not specified.
	 */
	public String getConfigLocation();

}
