/* Stand-in for the host platform: written from what the project calls, not the real product. */
package com.zalnoren.tools.iagent.event;

/**
 * Queues events for delivery to the remote agent.
 */
public interface EventSynchronizer {
	void enqueue(EventData data);
}
