/* Stand-in for the host platform: written from what the project calls, not the real product. */
package com.zalnoren.mprm.gateway.appagent;

import java.io.InputStream;

/**
 * Installs and keeps service applications.
 */
public interface ApplicationManagementAgent {
	ServiceApplication install(InputStream in, Boolean start) throws ApplicationManagementException;

	ServiceApplication getInstalledApplication(String serviceID);

	ServiceApplication[] getInstalledApplications();
}
