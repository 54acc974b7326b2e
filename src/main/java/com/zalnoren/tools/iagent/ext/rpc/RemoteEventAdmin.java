/*
 * Declares a remote service that registers and unregisters event handling per topic string, plus a
 * shared property key constant.
 */
package com.zalnoren.tools.iagent.ext.rpc;

import com.zalnoren.tools.iagent.rpc.RemoteServiceIDProvider;

/**
 * EventAdmin service for RPC call Proxy:
 */
public interface RemoteEventAdmin extends RemoteServiceIDProvider {

	String TOPIC_KEY = "topic.key"; //$NON-NLS-1$
	
	void registerEventHandler(String topic);
	
	void unregisterEventHandler(String topic);

}
