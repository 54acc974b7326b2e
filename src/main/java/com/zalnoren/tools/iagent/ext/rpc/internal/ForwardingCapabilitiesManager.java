package com.zalnoren.tools.iagent.ext.rpc.internal;

import com.zalnoren.tools.iagent.rpc.RemoteCapabilitiesManager;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Remembers the capabilities that the remote admins set and forwards them to the capabilities
 * manager currently bound, and all of them again to a newly bound one.
 */
public final class ForwardingCapabilitiesManager implements RemoteCapabilitiesManager {

	private final Map capabilities = new LinkedHashMap();

	private RemoteCapabilitiesManager manager;

	public synchronized void setCapability(String capability, boolean value) {
		capabilities.put(capability, Boolean.valueOf(value));
		if (manager != null) {
			manager.setCapability(capability, value);
		}
	}

	/**
	 * @param manager the newly bound capabilities manager, or null when the bound one went away
	 */
	public synchronized void capabilitiesManagerRegistered(RemoteCapabilitiesManager manager) {
		this.manager = manager;
		if (manager == null) {
			return;
		}
		for (Iterator it = capabilities.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			manager.setCapability((String) entry.getKey(), ((Boolean) entry.getValue()).booleanValue());
		}
	}
}
