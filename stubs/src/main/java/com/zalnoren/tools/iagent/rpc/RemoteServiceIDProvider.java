/* Stand-in for the host platform: written from what the project calls, not the real product. */
package com.zalnoren.tools.iagent.rpc;

/**
 * A service that the remote agent can call; it is known there by its service ID.
 */
public interface RemoteServiceIDProvider {
	long getRemoteServiceID();
}
