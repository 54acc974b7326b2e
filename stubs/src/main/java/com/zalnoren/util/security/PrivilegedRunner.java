/* Stand-in for the host platform: written from what the project calls, not the real product. */
package com.zalnoren.util.security;

/**
 * Runs a dispatcher's action. The Java 17 runtime here has no security manager in force, so the
 * action runs directly.
 */
public final class PrivilegedRunner {
	private PrivilegedRunner() {
	}

	public static Object doPrivileged(Object context, PrivilegedDispatcher dispatcher, int type, Object param) throws Exception {
		return dispatcher.dispatchPrivileged(type, param, null, null, null);
	}
}
