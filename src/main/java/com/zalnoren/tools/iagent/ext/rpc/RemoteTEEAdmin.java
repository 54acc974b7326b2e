/*
 * Declares a remote service with a single status query returned as a plain Object.
 */
package com.zalnoren.tools.iagent.ext.rpc;

import org.tigris.mtoolkit.iagent.rpc.RemoteServiceIDProvider;

public interface RemoteTEEAdmin extends RemoteServiceIDProvider {
	Object getStatus();
}
