/* Stand-in for the host platform: written from what the project calls, not the real product. */
package com.zalnoren.mbs.services.swadmin;

import java.util.Dictionary;

/**
 * Software at a URL that can be downloaded and installed as components.
 */
public interface SoftwareResource {
	void download(Dictionary params) throws SoftwareException;

	SoftwareComponent[] install(Dictionary params) throws SoftwareException;
}
