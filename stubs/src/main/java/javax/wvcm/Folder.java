/* Stand-in for the CM client API, written for this project's build and tests: not the vendor's code. */
package javax.wvcm;

/** A resource that holds other resources (e.g. a record's attachment folder). */
public interface Folder extends Resource {
}
