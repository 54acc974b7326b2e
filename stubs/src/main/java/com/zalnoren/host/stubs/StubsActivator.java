/* Stand-in for the host platform: written from what the project calls, not the real product. */
package com.zalnoren.host.stubs;

import com.zalnoren.mprm.gateway.appagent.ApplicationManagementAgent;
import com.zalnoren.syncml.dm.client.manager.ConfigurationRegistry;
import com.zalnoren.syncml.dm.client.manager.ConnectionManager;
import com.zalnoren.tee.execution.manager.TeeManager;
import com.zalnoren.tools.iagent.event.EventSynchronizer;
import com.zalnoren.tools.iagent.rpc.RemoteCapabilitiesManager;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Registers the host platform's services and the remote agent's parts that the product binds to.
 */
public final class StubsActivator implements BundleActivator {
	private HostSoftwareAdmin softwareAdmin;

	public void start(BundleContext context) {
		context.registerService(new String[] {EventSynchronizer.class.getName(), RemoteCapabilitiesManager.class.getName()},
				new PrintingRemoteAgent(), null);
		context.registerService(new String[] {ConfigurationRegistry.class.getName(), ConnectionManager.class.getName()},
				new HostDMClient(), null);
		context.registerService(ApplicationManagementAgent.class.getName(), new HostAppAgent(), null);
		context.registerService(TeeManager.class.getName(), new HostTeeManager(), null);
		softwareAdmin = new HostSoftwareAdmin(context);
	}

	public void stop(BundleContext context) {
		softwareAdmin.close();
	}
}
