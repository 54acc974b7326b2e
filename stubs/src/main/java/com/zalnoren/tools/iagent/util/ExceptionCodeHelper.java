/* Stand-in for the host platform: written from what the project calls, not the real product. */
package com.zalnoren.tools.iagent.util;

/**
 * Maps DeploymentException codes to the remote agent's error codes.
 */
public final class ExceptionCodeHelper {
	/** Base of the deployment error codes: code n becomes -8000 - n. */
	private static final int DEPLOYMENT_ERROR_BASE = -8000;

	private ExceptionCodeHelper() {
	}

	public static int fromDeploymentExceptionCode(int code) {
		return DEPLOYMENT_ERROR_BASE - code;
	}
}
