/* Stand-in for the host platform: written from what the project calls, not the real product. */
package com.zalnoren.tools.iagent.rpc;

/**
 * Tells the remote agent which capabilities the device has.
 */
public interface RemoteCapabilitiesManager {
	void setCapability(String capability, boolean value);
}
