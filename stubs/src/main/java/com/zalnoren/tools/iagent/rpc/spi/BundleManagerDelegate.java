/* Stand-in for the host platform: written from what the project calls, not the real product. */
package com.zalnoren.tools.iagent.rpc.spi;

import java.io.InputStream;

import org.osgi.framework.Bundle;

/**
 * Installs, updates and uninstalls bundles for the remote agent; each returns a result or an Error.
 */
public interface BundleManagerDelegate {
	Object install(String location, InputStream bundle);

	Object update(Bundle bundle, InputStream newupdate);

	Object uninstall(Bundle bundle);
}
