/* Stand-in for the host platform: written from what the project calls, not the real product. */
package com.zalnoren.util.security;

/**
 * An action that PrivilegedRunner runs, told apart by its type and arguments.
 */
public interface PrivilegedDispatcher {
	Object dispatchPrivileged(int type, Object param, Object param1, Object param2, Object param3) throws Exception;
}
