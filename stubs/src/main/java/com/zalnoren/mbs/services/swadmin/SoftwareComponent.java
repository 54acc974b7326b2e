/* Stand-in for the host platform: written from what the project calls, not the real product. */
package com.zalnoren.mbs.services.swadmin;

import java.util.Dictionary;

/**
 * An installed software component; its real component is the Bundle or DeploymentPackage.
 */
public interface SoftwareComponent {
	Object getRealComponent();

	void update(SoftwareResource resource, Dictionary params) throws SoftwareException;

	void uninstall(Dictionary params) throws SoftwareException;
}
