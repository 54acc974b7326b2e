/* Stand-in for the host platform: written from what the project calls, not the real product. */
package com.zalnoren.syncml.dm.client.manager;

import com.zalnoren.syncml.common.SyncMLEvent;

/**
 * Told of the events of a DM session.
 */
public interface SessionAdvisor {
	void handleEvent(Connection connection, SyncMLEvent event);

	void begin(int uiMode);

	void end();
}
