/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package javax.wvcm;

import java.lang.reflect.InvocationTargetException;

/** Creates providers by class name. */
public final class ProviderFactory {

	private ProviderFactory() {
	}

	/**
	 * Loads the named provider class and calls its public constructor taking a {@link Callback}.
	 * @param providerClassName the provider's class name
	 * @param callback asked for credentials whenever the provider must log in
	 * @return the new provider
	 * @throws Exception if the class cannot be loaded or constructed
	 */
	public static Provider createProvider(String providerClassName, Callback callback) throws Exception {
		Class<?> c = Class.forName(providerClassName, true, ProviderFactory.class.getClassLoader());
		try {
			return (Provider) c.getConstructor(Callback.class).newInstance(callback);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof Exception)
				throw (Exception) cause;
			throw e;
		}
	}

	/** Supplies the credentials a provider logs in with (see StpProvider.StpCallback). */
	public interface Callback {

		/** A login name and password; both null for an unauthenticated session. */
		interface Authentication {

			/** @return the login name */
			String loginName();

			/** @return the password */
			String password();
		}
	}
}
