package com.zalnoren.tools.iagent.ext.rpc;

import com.zalnoren.tools.iagent.rpc.RemoteServiceIDProvider;

import java.io.InputStream;

/**
 * This interface is implemented by the proxy to the remote MPRM Application
 * Admin service.
 */
public interface RemoteMPRMAppAdmin extends RemoteServiceIDProvider {
	/**
	 * See <code>ApplicationAdmin.install(InputStream)</code>.
	 */
	Object install(InputStream appPackage, Boolean startIt);

	/**
	 * See <code>ApplicationAdmin.install(Boolean, InputStream)</code>.
	 */
	Object install(Boolean startIt, InputStream appPackage);

	/**
	 * See <code>ApplicationAdmin.uninstall(String)</code>.
	 */
	Object uninstall(String pid);

	/**
	 * See <code>ApplicationAdmin.getInstalledApplications()</code>.
	 */
	Object getInstalledApplications();

	/**
	 * See <code>ApplicationAdmin.getName(String)</code>.
	 */
	Object getName(String pid);
}
