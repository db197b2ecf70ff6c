/*
 * Process-wide singleton that creates ClearQuest providers and keeps each in the caller's HTTP
 * session, keyed by schema repository and configured CM server name. connect reuses an
 * authenticated provider found by getProvider, or builds one through createSession with a
 * credentials callback and stores it. getProvider first calls checkSession, which drops entries
 * for the server named before a configuration change. As a configuration listener it records the
 * old server name before a change and clears it afterwards when the name stayed the same. It also
 * supplies locale-matched client messages and values taken from configuration.
 */
package com.ibm.rational.cm.rest.controller;

import com.ibm.icu.text.MessageFormat;
import com.ibm.rational.cm.rest.properties.CMConfiguration;
import com.ibm.rational.cm.rest.properties.IConfigurationChangeListener;
import com.ibm.rational.cm.rest.session.ClearQuestSession;
import com.ibm.rational.wvcm.stp.StpProvider;
import com.ibm.rational.wvcm.stp.cq.CqProvider;

import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.wvcm.ProviderFactory;
import javax.wvcm.WvcmException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SessionManager implements IConfigurationChangeListener {
	private static final String SESSION_KEY_SEGMENT_SEP = ".";
	private static final String CQ_SESSION_KEY_PREFIX = "com.ibm.rational.cm.rest.";
	/**
	 * Every provider key starts with this prefix, which is how terminateCqSessions finds them; the
	 * message-bundle key shares only the outer prefix, so it survives termination.
	 */
	private static final String CQ_PROVIDER_SESSION_KEY_PREFIX = CQ_SESSION_KEY_PREFIX + "provider" + SESSION_KEY_SEGMENT_SEP;
	private static final String MESSAGE_BUNDLE = "com/ibm/rational/cm/rest/controller/messages";
	private static final String MESSAGE_BUNDLE_SESSION_KEY = CQ_SESSION_KEY_PREFIX + "messages";

	public static final String CM_SERVER_HOST_SEP = "@"; //$NON-NLS-1$

	private static SessionManager instance = null;
	/**
	 * Set to the server name in configAboutToChange; configChanged clears it only when the name is
	 * unchanged.
	 */
	private String m_previousCmServer = null;

	private ResourceBundle serverMessageBundle;
	private Log log = LogFactory.getLog(SessionManager.class);

    // Handles Basic Authentication callback
    class LoginCallback implements ProviderFactory.Callback, StpProvider.StpCallback {
    	/**
    	 * Both stay null with the no-credentials constructor, so the Authentication reports a null
    	 * login name and password.
    	 */
    	private String id = null;
    	private String password = null;
    	private HttpServletRequest req = null;

    	// When no authentication is needed (eg. using manual login)
    	public LoginCallback(HttpServletRequest req) {
    		this.req = req;
    	}

    	// When a username/password is supplied
    	public LoginCallback(String[] userAndPass, HttpServletRequest req) {
    		// The array must hold at least two elements: user name first, password second.
    		this.id = userAndPass[0];
			this.password = userAndPass[1];
			this.req = req;
    	}

		public ProviderFactory.Callback.Authentication getAuthentication(String realm, int retryCount)
				throws WvcmException {
			// Credentials are fixed, so any retry means the first attempt was refused; throwing
			// UNAUTHORIZED stops the provider from retrying with the same values.
			if (retryCount > 0) {
				throw new WvcmException(clientMessages(req).getString("loginFailed"),
					WvcmException.ReasonCode.UNAUTHORIZED
				);
			}
			return createAuthentication();
		}

		public ProviderFactory.Callback.Authentication getAuthenticationEx(StpProvider.Domain domain, String realm,
				int retryCount, StpProvider stpProvider, WvcmException failure)
				throws WvcmException {
			// Same rule as getAuthentication, but the provider's own failure is rethrown when one
			// is given, keeping its reason.
			if (retryCount > 0) {
				if (failure == null) {
					throw new WvcmException(clientMessages(req).getString("loginFailed"),
						WvcmException.ReasonCode.UNAUTHORIZED
					);
				}
				throw failure;
			}
			return createAuthentication();
		}

		public ProviderFactory.Callback.Authentication createAuthentication() {
			return new ProviderFactory.Callback.Authentication() {
				public String loginName() {
					return id;
				}
				public String password() {
					return password;
				}
			};
		}
    }

    private SessionManager() {
    	// Server messages load once with the default locale; the listener registration lets this
    	// instance see server name changes.
    	serverMessageBundle = ResourceBundle.getBundle(MESSAGE_BUNDLE);

		// If the server we're pointing to changes, unset everything
		getCmConfig().addConfigurationChangeListener(this);
    }

    public static synchronized SessionManager getInstance() {
    	if (instance == null)
    		instance = new SessionManager();
    	return instance;
    }

	public void configAboutToChange(CMConfiguration config) {
		m_previousCmServer = config.getCmServerName();
	}

	public void configChanged(CMConfiguration config) {
		if ((m_previousCmServer != null) &&
				m_previousCmServer.equals(config.getCmServerName()))
			m_previousCmServer = null;
	}

	public CqProvider connect(RestCall restCall, String[] userAndPass, String schemaRepo) throws Exception {
		// A cached provider is returned only if it is authenticated for this repository; otherwise
		// a new session replaces whatever was stored under the key.
		CqProvider provider = getProvider(restCall, schemaRepo);
		if (provider == null) {
			ClearQuestSession cqSession = createSession(restCall, new LoginCallback(userAndPass, restCall.getServletRequest()));
			provider = cqSession.cqProvider();
			restCall.getServletRequest().getSession().setAttribute(
				cqSessionKey(schemaRepo),
				cqSession
			);
		}
		return provider;
	}

	private CMConfiguration getCmConfig() {
		return CMConfiguration.getInstance();
	}

	private ClearQuestSession createSession(RestCall restCall, LoginCallback callback) throws Exception {
	    // The provider implementation is loaded by class name through the WVCM ProviderFactory,
	    // with the callback supplying credentials when asked.
	    StpProvider stpProvider = (StpProvider) ProviderFactory.createProvider(
	    	"com.ibm.rational.stp.client.internal.cq.CqWsOnlyProvider",
	        callback
	    );
	    CqProvider cqProvider = stpProvider.cqProvider();
	    cqProvider.setDefaultDomain(StpProvider.Domain.CLEAR_QUEST);

		String cmServerUrl = getCmConfig().getCmServerURL();
		// When no URL is configured, setServerUrl is not called.
		if (cmServerUrl != null) {
			log.info(MessageFormat.format(
				restCall.serverMessages().getString("SessionManager.infoCMServerURL"),
				new String[] { cmServerUrl }
			));
			cqProvider.setServerUrl(cmServerUrl);
		}

	    cqProvider.setUserLocale(restCall.getServletRequest().getLocale());

	    return new ClearQuestSession(stpProvider, cqProvider);
	}

	public void terminateCqSessions(RestCall c) {
		HttpSession s = c.getServletRequest().getSession();
		Enumeration<?> keys = s.getAttributeNames();
		while (keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			// Only provider entries are removed, for every repository and server at once; other
			// session attributes stay.
			if (key.startsWith(CQ_PROVIDER_SESSION_KEY_PREFIX))
				s.removeAttribute(key);
		}
	}

	public ClearQuestSession unauthenticatedSession(RestCall restCall) throws Exception {
		// This session is returned to the caller and is not stored in the HTTP session.
		return createSession(restCall, new LoginCallback(restCall.getServletRequest()));
	}

	// Returns the key for getting our ClearQuestSession out of the HTTP session,
    // in the form com.ibm.rational.cm.rest.provider.<schemaRepo>@<cmServerName>
    private String cqSessionKey(String schemaRepo) {

        // The CM server name comes last so that checkSession can match on it.
        StringBuilder sb = new StringBuilder();
        // Example: repository repoA on server hostB gives
        // com.ibm.rational.cm.rest.provider.repoA@hostB.
        sb.append(CQ_PROVIDER_SESSION_KEY_PREFIX)
        	.append(schemaRepo)
        	.append(CM_SERVER_HOST_SEP)
 			.append(getCmConfig().getCmServerName());

        return sb.toString();
    }

	public CqProvider getProvider(RestCall restCall, String schemaRepo) {
		// The purge runs before lookup, so entries left from a previous server are gone first.
		checkSession(restCall, schemaRepo);
    	String key = cqSessionKey(schemaRepo);
    	ClearQuestSession session = (ClearQuestSession)restCall.getServletRequest().getSession().getAttribute(key);
    	if (session != null && session.isAuthenticated(schemaRepo))
    		return session.cqProvider();
    	return null;
	}

	/**
	 * m_previousCmServer is never reset here, so every later request keeps removing sessions that
	 * end with the old name until configChanged clears it; it matches on the suffix written by
	 * cqSessionKey, separator and name, so a new server whose name ends with the old one keeps its
	 * sessions.
	 */
	private void checkSession(RestCall restCall, String schemaRepo) {
		if (m_previousCmServer != null) {
			HttpSession s = restCall.getServletRequest().getSession();
			Enumeration<?> keys = s.getAttributeNames();
			while (keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				// Example: an old server hostB removes every key ending in @hostB, whatever the
				// repository.
				if (key.endsWith(CM_SERVER_HOST_SEP + m_previousCmServer))
					s.removeAttribute(key);
			}
		}
	}

	/**
	 * Bundle of client-facing messages whose language is determined by the
	 * client request.
	 * @param req
	 * @return
	 */
	public ResourceBundle clientMessages(HttpServletRequest req) {
		ResourceBundle b = (ResourceBundle) req.getSession().getAttribute(MESSAGE_BUNDLE_SESSION_KEY);
		// The bundle is cached in the HTTP session and reloaded when its locale differs from the
		// request's locale.
		if (b == null || !b.getLocale().equals(req.getLocale())) {
			b = ResourceBundle.getBundle(MESSAGE_BUNDLE, req.getLocale());
			req.getSession().setAttribute(MESSAGE_BUNDLE_SESSION_KEY, b);
		}
		return b;
	}

	/**
	 * Bundle of messages for server-side logging.
	 * Always uses the default Locale.
	 * @return
	 */
	public ResourceBundle serverMessages() {
		return serverMessageBundle;
	}

    public String getCqWebURL() throws NumberFormatException, MalformedURLException {
        return getCmConfig().getCqWebURL();
    }

    public String getJazzContext(RestCall c) {
    	return getCmConfig().getJazzContext(c);
    }

    public String getTemporaryAttachmentServerDirectory() {
    	String dir = getCmConfig().getTempAttachmentDir();
        // A null or empty configured directory falls back to the JVM temporary directory.
        if (dir == null || dir.equals("")) {
			dir = System.getProperty("java.io.tmpdir");
		}
        return dir;
    }

    /**
     * Whether RCM-specific response handling is used; always true.
     * @return
     */
    public boolean useRcmWeb() {
        return true;
    }

}
