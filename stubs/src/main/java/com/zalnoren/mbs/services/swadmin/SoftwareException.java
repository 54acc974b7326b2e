/* Stand-in for the host platform: written from what the project calls, not the real product. */
package com.zalnoren.mbs.services.swadmin;

/**
 * A software admin operation failed; the cause is the framework's exception, if any.
 */
public class SoftwareException extends Exception {
	private static final long serialVersionUID = 1L;

	public SoftwareException(String message) {
		super(message);
	}

	public SoftwareException(String message, Throwable cause) {
		super(message, cause);
	}
}
