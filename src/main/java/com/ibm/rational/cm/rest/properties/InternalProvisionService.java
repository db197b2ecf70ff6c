/*
 * Calls getContextConfigurationUrl on the wrapped service by reflection; any failure is logged by
 * ServiceWrapper.invoke and yields null.
 */
package com.ibm.rational.cm.rest.properties;

public class InternalProvisionService extends ServiceWrapper {

	private static final String GET_CONTEXT_CONFIGURATION_URL_METHOD = "getContextConfigurationUrl";

	public InternalProvisionService(Object service) {
		super(service);
	}

	public String getContextConfigurationUrl() {
		return (String) invoke(GET_CONTEXT_CONFIGURATION_URL_METHOD);
	}

}
