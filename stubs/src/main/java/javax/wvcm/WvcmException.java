/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package javax.wvcm;

/**
 * A failure reported by the CM client API. Callers map {@link #getReasonCode()} to an HTTP status,
 * walk {@link #getNestedExceptions()} to the root cause and use {@link #getResource()} to name the
 * resource (or the authentication realm) the failure concerns.
 */
public class WvcmException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Why an operation failed. */
	public enum ReasonCode {
		/** The request names an unknown resource, property or value. */
		BAD_ARGUMENT,
		/** The operation clashes with the resource's current state (e.g. a failed validation). */
		CONFLICT,
		/** The user may not perform the operation. */
		FORBIDDEN,
		/** The resource does not exist. */
		NOT_FOUND,
		/** The requested property is not known to the server. */
		PROPERTY_NOT_SUPPORTED_BY_SERVER,
		/** The credentials are missing or wrong. */
		UNAUTHORIZED
	}

	/**
	 * The real API's ReasonCode enum has many more values than the six this stub declares.
	 */
	private final ReasonCode reasonCode;
	private final transient Resource resource;
	private final Throwable[] nestedExceptions;

	/**
	 * A failure with no resource and no nested causes.
	 * @param message the message
	 * @param reasonCode why it failed
	 */
	public WvcmException(String message, ReasonCode reasonCode) {
		this(message, null, reasonCode, null);
	}

	/**
	 * A failure concerning a resource, with the failures that caused it.
	 * @param message the message
	 * @param resource the resource the failure concerns, or null
	 * @param reasonCode why it failed
	 * @param nestedExceptions the causes, or null
	 */
	public WvcmException(String message, Resource resource, ReasonCode reasonCode, Throwable[] nestedExceptions) {
		super(message, nestedExceptions != null && nestedExceptions.length > 0 ? nestedExceptions[0] : null);
		this.resource = resource;
		this.reasonCode = reasonCode;
		this.nestedExceptions = nestedExceptions == null ? new Throwable[0] : nestedExceptions.clone();
	}

	/** @return why the operation failed */
	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	/** @return the resource the failure concerns, or null */
	public Resource getResource() {
		return resource;
	}

	/** @return the failures that caused this one; empty when there are none */
	public Throwable[] getNestedExceptions() {
		return nestedExceptions.clone();
	}
}
