/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package com.ibm.rational.wvcm.stp;

import java.util.Locale;

import javax.wvcm.Provider;
import javax.wvcm.ProviderFactory;
import javax.wvcm.Resource;
import javax.wvcm.WvcmException;

import com.ibm.rational.wvcm.stp.cq.CqProvider;

/** The provider created by ProviderFactory: builds locations and gives the CM sub-provider. */
public interface StpProvider extends Provider {

	/** The product domains a location can belong to. */
	enum Domain {
		/** The change-management domain. */
		CLEAR_QUEST
	}

	/** The callback a provider asks for credentials, told the failure of the previous login attempt. */
	interface StpCallback extends ProviderFactory.Callback {

		/**
		 * @param domain the domain
		 * @param realm the realm (schema repository name)
		 * @param retryCount 0 on the first attempt
		 * @param provider the provider logging in
		 * @param failure why the previous attempt failed, or null
		 * @return the credentials to use
		 * @throws WvcmException to give up the login
		 */
		ProviderFactory.Callback.Authentication getAuthenticationEx(Domain domain, String realm, int retryCount, StpProvider provider, WvcmException failure) throws WvcmException;
	}

	/** @return the CM sub-provider */
	CqProvider cqProvider();

	/** @param domain the domain of locations that name none */
	void setDefaultDomain(Domain domain);

	/** @param url the CM server's URL */
	void setServerUrl(String url);

	/** @param locale the language of server messages */
	void setUserLocale(Locale locale);

	/**
	 * Ends the provider's sessions.
	 * @throws WvcmException if logging out fails
	 */
	void terminate() throws WvcmException;

	/**
	 * @param domain the domain
	 * @param realm the realm (schema repository name)
	 * @return the credentials of the current login to that realm, or null when not logged in
	 */
	ProviderFactory.Callback.Authentication getAuthentication(Domain domain, String realm);

	/**
	 * @param segment a raw name
	 * @return the name escaped for use as one location segment
	 */
	String encodeSegment(String segment);

	/**
	 * @param domain the domain
	 * @param namespace the kind of resource
	 * @param name the (encoded) name path, or null for db sets and user dbs
	 * @param repo "dbset" or "dbset/userdb"
	 * @return a name-based location
	 * @throws WvcmException if the parts do not form a location
	 */
	StpLocation userFriendlySelector(Domain domain, StpLocation.Namespace namespace, String name, String repo) throws WvcmException;

	/**
	 * @param domain the domain
	 * @param resourceType a proxy type, e.g. "cq-record"
	 * @param objectId a dbid, or dbids joined by "/"
	 * @param repo "dbset/userdb"
	 * @return a dbid-based location
	 * @throws WvcmException if the parts do not form a location
	 */
	StpLocation stableSelector(Domain domain, String resourceType, String objectId, String repo) throws WvcmException;

	/**
	 * @param location a string produced by StpLocation.toString()
	 * @return the parsed location
	 * @throws WvcmException if the string is not a location
	 */
	StpLocation stpLocation(String location) throws WvcmException;

	/**
	 * @param type a resource interface, e.g. CqRecord.class
	 * @return its resource-type string, e.g. "cq-record"
	 * @throws WvcmException if the type is unknown
	 */
	String proxyType(Class<? extends Resource> type) throws WvcmException;
}
