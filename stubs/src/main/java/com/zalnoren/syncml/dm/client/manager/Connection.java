/* Stand-in for the host platform: written from what the project calls, not the real product. */
package com.zalnoren.syncml.dm.client.manager;

import java.io.IOException;

/**
 * A DM session with a server.
 */
public interface Connection {
	Server getServer();

	void disconnect() throws IOException;
}
