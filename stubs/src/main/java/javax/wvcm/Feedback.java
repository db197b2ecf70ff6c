/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package javax.wvcm;

/** What an operation reports back; a PropertyRequest asks for the properties to return. */
public interface Feedback {
}
