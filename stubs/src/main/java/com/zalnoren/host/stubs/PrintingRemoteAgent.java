/* Stand-in for the host platform: written from what the project calls, not the real product. */
package com.zalnoren.host.stubs;

import com.zalnoren.tools.iagent.event.EventData;
import com.zalnoren.tools.iagent.event.EventSynchronizer;
import com.zalnoren.tools.iagent.rpc.RemoteCapabilitiesManager;

/**
 * The remote agent's event synchronizer and capabilities manager: prints what it gets.
 */
final class PrintingRemoteAgent implements EventSynchronizer, RemoteCapabilitiesManager {
	public void enqueue(EventData data) {
		System.out.println("EventSynchronizer: " + data);
	}

	public void setCapability(String capability, boolean value) {
		System.out.println("RemoteCapabilitiesManager: " + capability + "=" + value);
	}
}
