/* Stand-in for the host platform: written from what the project calls, not the real product. */
package com.zalnoren.syncml.dm.client.manager;

/**
 * Opens DM sessions; one connection is current at a time.
 */
public interface ConnectionManager {
	/** Returns the new connection, or null when it could not be made. */
	Connection connect(Server server, SessionAdvisor advisor);

	Connection getCurrentConnection();
}
