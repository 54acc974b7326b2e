/* Stand-in for the host platform: written from what the project calls, not the real product. */
package com.zalnoren.tools.iagent.rpc;

import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

/**
 * Base of the remote admins: the service ID comes from the admin's own registration.
 */
public abstract class AbstractRemoteAdmin implements RemoteServiceIDProvider {

	public abstract Class[] remoteInterfaces();

	protected abstract ServiceRegistration getServiceRegistration();

	public long getRemoteServiceID() {
		ServiceRegistration reg = getServiceRegistration();
		return reg == null ? -1 : ((Long) reg.getReference().getProperty(Constants.SERVICE_ID)).longValue();
	}
}
