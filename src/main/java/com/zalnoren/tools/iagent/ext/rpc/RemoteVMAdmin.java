/*
 * Declares remote operations that list, read and write configurables and query or toggle add-ons
 * by id, each taking a Map of extra properties and returning a plain Object.
 */
package com.zalnoren.tools.iagent.ext.rpc;

import java.io.InputStream;
import java.util.Map;

import com.zalnoren.tools.iagent.rpc.RemoteServiceIDProvider;

public interface RemoteVMAdmin extends RemoteServiceIDProvider {
	Object listConfigurables(Map properties);

	Object readConfigurable(String id, Map properties);

	Object writeConfigurable(String id, InputStream data, Map properties);

	Object isAddonEnabled(String id, Map properties);

	Object setAddonEnabled(String id, boolean enable, Map properties);
}
