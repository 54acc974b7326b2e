/* Stand-in for the host platform: written from what the project calls, not the real product. */
package com.zalnoren.syncml.common;

import java.util.Map;

import org.osgi.service.event.Event;

/**
 * An event of a DM session: 1 error (its "Type" property says which), 32 connected,
 * 35 disconnected.
 */
public class SyncMLEvent extends Event {
	public static final int ERROR = 1;
	public static final int CONNECTED = 32;
	public static final int DISCONNECTED = 35;

	private final int eventID;

	public SyncMLEvent(int eventID, Map properties) {
		super("com/zalnoren/syncml/SyncMLEvent/" + eventID, properties);
		this.eventID = eventID;
	}

	public int getEventID() {
		return eventID;
	}
}
