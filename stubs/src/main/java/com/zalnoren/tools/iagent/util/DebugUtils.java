/* Stand-in for the host platform: written from what the project calls, not the real product. */
package com.zalnoren.tools.iagent.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Dictionary;
import java.util.Enumeration;

/**
 * Logging helpers printing to standard output; debug output is on when the system property
 * iagent.debug is true.
 */
public final class DebugUtils {
	public static final boolean DEBUG_ENABLED = Boolean.getBoolean("iagent.debug");

	private DebugUtils() {
	}

	public static void debug(Object source, String message) {
		debug(source, message, null);
	}

	public static void debug(Object source, String message, Throwable t) {
		log("DEBUG", source, message, t);
	}

	public static void error(Object source, String message, Throwable t) {
		log("ERROR", source, message, t);
	}

	public static String toString(Throwable t) {
		return t.getClass().getName() + ": " + t.getMessage();
	}

	public static String getStackTrace(Throwable t) {
		StringWriter out = new StringWriter();
		t.printStackTrace(new PrintWriter(out));
		return out.toString();
	}

	public static String convertForDebug(Dictionary dict) {
		StringBuilder out = new StringBuilder("{");
		for (Enumeration keys = dict.keys(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			out.append(key).append('=').append(dict.get(key)).append(keys.hasMoreElements() ? ", " : "");
		}
		return out.append('}').toString();
	}

	private static void log(String level, Object source, String message, Throwable t) {
		String name = source == null ? "" : source.getClass().getName();
		System.out.println("[" + level + "] " + name + ": " + message + (t == null ? "" : " " + toString(t)));
	}
}
