/* Stand-in for the host platform: written from what the project calls, not the real product. */
package com.zalnoren.tools.iagent.rpc.spi;

import java.io.InputStream;

import org.osgi.service.deploymentadmin.DeploymentPackage;

/**
 * Installs and uninstalls deployment packages for the remote agent; each returns a result or an Error.
 */
public interface DeploymentManagerDelegate {
	Object installDeploymentPackage(InputStream in);

	Object uninstallDeploymentPackage(DeploymentPackage dp, boolean force);
}
