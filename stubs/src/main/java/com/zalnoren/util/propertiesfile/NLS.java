/* Stand-in for the host platform: written from what the project calls, not the real product. */
package com.zalnoren.util.propertiesfile;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Fills the public static String fields of a messages class from its properties resource, and
 * formats messages with arguments.
 */
public final class NLS {
	private NLS() {
	}

	/**
	 * @param bundleName the resource base name, such as "a.b.messages" for a/b/messages.properties
	 * @param clazz the class whose fields are filled; a field without a message gets its name
	 */
	public static void initializeMessages(String bundleName, Class clazz) {
		Properties messages = new Properties();
		try (InputStream in = clazz.getClassLoader().getResourceAsStream(bundleName.replace('.', '/') + ".properties")) {
			if (in != null) {
				messages.load(in);
			}
		} catch (IOException e) {
			// the fields keep their names as messages
		}
		Field[] fields = clazz.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			int mod = fields[i].getModifiers();
			if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && fields[i].getType() == String.class) {
				try {
					fields[i].setAccessible(true);
					fields[i].set(null, messages.getProperty(fields[i].getName(), fields[i].getName()));
				} catch (IllegalAccessException e) {
					// left unset
				}
			}
		}
	}

	public static String fmt(String message, Object... args) {
		return MessageFormat.format(message, args);
	}
}
