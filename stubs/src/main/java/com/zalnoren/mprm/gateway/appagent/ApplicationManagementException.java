/* Stand-in for the host platform: written from what the project calls, not the real product. */
package com.zalnoren.mprm.gateway.appagent;

/**
 * An application could not be installed or uninstalled.
 */
public class ApplicationManagementException extends Exception {
	private static final long serialVersionUID = 1L;

	public ApplicationManagementException(String message, Throwable cause) {
		super(message, cause);
	}
}
