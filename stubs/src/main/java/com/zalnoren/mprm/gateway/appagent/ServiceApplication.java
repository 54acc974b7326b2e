/* Stand-in for the host platform: written from what the project calls, not the real product. */
package com.zalnoren.mprm.gateway.appagent;

/**
 * An installed service application.
 */
public interface ServiceApplication {
	String getServiceID();

	String getName();

	void uninstall(boolean force) throws ApplicationManagementException;
}
