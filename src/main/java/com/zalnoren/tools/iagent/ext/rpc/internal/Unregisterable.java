package com.zalnoren.tools.iagent.ext.rpc.internal;

/**
 * A remote admin that the Activator creates by name and removes again when its service goes.
 */
public interface Unregisterable {
	void unregister();
}
