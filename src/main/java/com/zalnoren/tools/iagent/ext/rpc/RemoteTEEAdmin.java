/*
 * Declares a remote service that receives a test project file and executes it with a
 * configuration, each operation returning a plain Object.
 */
package com.zalnoren.tools.iagent.ext.rpc;

import com.zalnoren.tools.iagent.rpc.RemoteServiceIDProvider;

import java.io.InputStream;
import java.util.Dictionary;

public interface RemoteTEEAdmin extends RemoteServiceIDProvider {
	Object execute(String file, Dictionary config);

	Object sendFile(InputStream in, String ext);
}
