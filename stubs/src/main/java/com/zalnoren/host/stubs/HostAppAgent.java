/* Stand-in for the host platform: written from what the project calls, not the real product. */
package com.zalnoren.host.stubs;

import com.zalnoren.mprm.gateway.appagent.ApplicationManagementAgent;
import com.zalnoren.mprm.gateway.appagent.ApplicationManagementException;
import com.zalnoren.mprm.gateway.appagent.ServiceApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * Application management: an application package is a JAR whose manifest names it with
 * Application-Name; installed applications are kept in memory.
 */
final class HostAppAgent implements ApplicationManagementAgent {
	private final Map apps = new ConcurrentHashMap();
	private final AtomicLong nextId = new AtomicLong();

	public ServiceApplication install(InputStream in, Boolean start) throws ApplicationManagementException {
		String name;
		try {
			Manifest mf = new JarInputStream(in).getManifest();
			name = mf == null ? null : mf.getMainAttributes().getValue("Application-Name");
		} catch (IOException e) {
			throw new ApplicationManagementException("Cannot read the application package", e);
		}
		if (name == null) {
			throw new ApplicationManagementException("The package has no Application-Name", null);
		}
		final String id = "app." + nextId.incrementAndGet();
		final String appName = name;
		ServiceApplication app = new ServiceApplication() {
			public String getServiceID() {
				return id;
			}

			public String getName() {
				return appName;
			}

			public void uninstall(boolean force) {
				apps.remove(id);
			}
		};
		apps.put(id, app);
		return app;
	}

	public ServiceApplication getInstalledApplication(String serviceID) {
		return (ServiceApplication) apps.get(serviceID);
	}

	public ServiceApplication[] getInstalledApplications() {
		return (ServiceApplication[]) apps.values().toArray(new ServiceApplication[0]);
	}
}
