/* Stand-in for the host platform: written from what the project calls, not the real product. */
package com.zalnoren.syncml.dm.client.manager;

/**
 * Keeps the DM servers' settings.
 */
public interface ConfigurationRegistry {
	/**
	 * @param uniqueID true when id is a server identifier (getServerId), false when it is the
	 *        unique key (getId)
	 */
	Server getDMServer(String id, boolean uniqueID);

	/** Returns all servers and adds the listener, which is told of later changes. */
	Server[] getAllDMServers(ConfigurationListener listener);

	boolean addConfiguration(Server server);

	boolean updateConfiguration(Server server);

	boolean removeConfiguration(Server server);
}
