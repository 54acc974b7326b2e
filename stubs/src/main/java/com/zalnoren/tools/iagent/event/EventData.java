/* Stand-in for the host platform: written from what the project calls, not the real product. */
package com.zalnoren.tools.iagent.event;

import java.util.Dictionary;

/**
 * An event queued for the remote agent: its properties and its event type.
 */
public class EventData {
	private final Dictionary properties;
	private final String eventType;

	public EventData(Dictionary properties, String eventType) {
		this.properties = properties;
		this.eventType = eventType;
	}

	public String toString() {
		return eventType + " " + properties;
	}
}
