/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package javax.wvcm;

/** The address of a resource. Its {@link #toString()} equals {@link #string()}. */
public interface Location {

	/**
	 * @param segment the child's name
	 * @return the location of a child of this location
	 */
	Location child(String segment);

	/** @return the location without its last segment */
	Location parent();

	/** @return the last segment (a name or a dbid) */
	String lastSegment();

	/** @return the canonical string form */
	String string();
}
