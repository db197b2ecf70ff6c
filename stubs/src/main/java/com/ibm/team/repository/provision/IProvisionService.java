/* Stand-in for a host program's service interface, written for this project's tests: not the vendor's code. */
package com.ibm.team.repository.provision;

/**
 * The host's provisioning service, which InternalProvisionService calls by reflection.
 */
public interface IProvisionService {

	/**
	 * @return the URL of the folder holding the host's configuration files, ending in '/'
	 *         (TeamServerConfigLocator appends the file name to it)
	 */
	String getContextConfigurationUrl();
}
