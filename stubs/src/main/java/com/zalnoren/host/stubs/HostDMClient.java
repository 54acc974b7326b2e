/* Stand-in for the host platform: written from what the project calls, not the real product. */
package com.zalnoren.host.stubs;

import com.zalnoren.syncml.common.SyncMLEvent;
import com.zalnoren.syncml.dm.client.manager.ConfigurationListener;
import com.zalnoren.syncml.dm.client.manager.ConfigurationRegistry;
import com.zalnoren.syncml.dm.client.manager.Connection;
import com.zalnoren.syncml.dm.client.manager.ConnectionManager;
import com.zalnoren.syncml.dm.client.manager.Server;
import com.zalnoren.syncml.dm.client.manager.SessionAdvisor;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The DM client: DM servers kept in memory, and sessions with them. A session opens to any
 * registered server; no network is used.
 */
final class HostDMClient implements ConfigurationRegistry, ConnectionManager {
	private final List servers = new CopyOnWriteArrayList();
	private final List listeners = new CopyOnWriteArrayList();
	private volatile Connection current;

	public Server getDMServer(String id, boolean uniqueID) {
		for (Object o : servers) {
			Server s = (Server) o;
			if (id.equals(uniqueID ? s.getServerId() : s.getId())) {
				return s;
			}
		}
		return null;
	}

	public Server[] getAllDMServers(ConfigurationListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
		return (Server[]) servers.toArray(new Server[0]);
	}

	/** A server whose server identifier is already taken is refused. */
	public boolean addConfiguration(Server server) {
		if (server.getServerId() == null || getDMServer(server.getServerId(), true) != null) {
			return false;
		}
		servers.add(server);
		for (Object l : listeners) {
			((ConfigurationListener) l).added(server);
		}
		return true;
	}

	public boolean updateConfiguration(Server server) {
		if (!servers.contains(server)) {
			return false;
		}
		for (Object l : listeners) {
			((ConfigurationListener) l).updated(server);
		}
		return true;
	}

	public boolean removeConfiguration(Server server) {
		if (!servers.remove(server)) {
			return false;
		}
		for (Object l : listeners) {
			((ConfigurationListener) l).removed(server);
		}
		return true;
	}

	public Connection connect(final Server server, final SessionAdvisor advisor) {
		Connection connection = new Connection() {
			public Server getServer() {
				return server;
			}

			public void disconnect() {
				if (current == this) {
					current = null;
				}
				advisor.handleEvent(this, event(SyncMLEvent.DISCONNECTED, null));
				advisor.end();
			}
		};
		advisor.begin(0);
		if (!servers.contains(server)) {
			advisor.handleEvent(connection, event(SyncMLEvent.ERROR, "Unknown server " + server.getServerId()));
			advisor.handleEvent(connection, event(SyncMLEvent.DISCONNECTED, null));
			advisor.end();
			return null;
		}
		Connection previous = current;
		if (previous != null) {
			try {
				previous.disconnect();
			} catch (java.io.IOException e) {
				// the previous session is dropped anyway
			}
		}
		current = connection;
		advisor.handleEvent(connection, event(SyncMLEvent.CONNECTED, null));
		return connection;
	}

	public Connection getCurrentConnection() {
		return current;
	}

	private static SyncMLEvent event(int id, String type) {
		Map props = type == null ? Collections.emptyMap() : Collections.singletonMap("Type", type);
		return new SyncMLEvent(id, props);
	}
}
