/* Stand-in for the host platform: written from what the project calls, not the real product. */
package com.zalnoren.tools.iagent;

/**
 * The result of a remote call that failed: a code, a message and optional details.
 */
public class Error {
	private final int code;
	private final String message;
	private final String details;

	public Error(int code, String message) {
		this(code, message, null);
	}

	public Error(int code, String message, String details) {
		this.code = code;
		this.message = message;
		this.details = details;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public String getDetails() {
		return details;
	}

	public String toString() {
		return "Error[" + code + "] " + message;
	}
}
