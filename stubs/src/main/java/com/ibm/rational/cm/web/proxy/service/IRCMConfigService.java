/* Stand-in for a host program's service interface, written for this project's tests: not the vendor's code. */
package com.ibm.rational.cm.web.proxy.service;

/**
 * The host's configuration service. The Activator tracks it by this name only and reads no member
 * of it: a change of its registration tells CMConfiguration to read its settings again.
 */
public interface IRCMConfigService {
}
