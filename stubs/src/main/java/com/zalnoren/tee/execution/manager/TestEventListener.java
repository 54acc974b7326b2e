/* Stand-in for the host platform: written from what the project calls, not the real product. */
package com.zalnoren.tee.execution.manager;

/**
 * Told of test events.
 */
public interface TestEventListener {
	void handleEvent(TestEvent event);
}
