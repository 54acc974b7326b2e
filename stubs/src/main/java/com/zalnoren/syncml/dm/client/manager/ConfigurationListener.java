/* Stand-in for the host platform: written from what the project calls, not the real product. */
package com.zalnoren.syncml.dm.client.manager;

/**
 * Told when DM servers are added to, removed from or updated in the configuration registry.
 */
public interface ConfigurationListener {
	void added(Server server);

	void removed(Server server);

	void updated(Server server);
}
