/*
 * Declares a remote-callable service with one operation that returns configuration properties as a
 * Dictionary for a given format string, or fails with InvalidSyntaxException or IOException.
 */
package com.zalnoren.mbs.services.iagent.rpc;

import java.io.IOException;
import java.util.Dictionary;

import org.osgi.framework.InvalidSyntaxException;
import com.zalnoren.tools.iagent.rpc.RemoteServiceIDProvider;

/**
 * Admin service for iAgent Remote Configuration extension
 */
public interface RemoteConfigAdmin extends RemoteServiceIDProvider {

	Dictionary getConfigurationProperties(String format) throws InvalidSyntaxException, IOException;
}
