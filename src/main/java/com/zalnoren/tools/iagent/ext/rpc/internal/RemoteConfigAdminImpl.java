/*
 * Publishes a RemoteConfigAdmin service that answers filter queries against a ConfigurationAdmin.
 * It merges the properties of every matching configuration into one dictionary. The constructor
 * registers the service and turns the config-admin capability on, and unregister withdraws both.
 * getServiceRegistration gives the base class the current registration, or null after unregister.
 */
package com.zalnoren.tools.iagent.ext.rpc.internal;

import com.zalnoren.mbs.services.iagent.rpc.ExtensionCapabilties;
import com.zalnoren.mbs.services.iagent.rpc.RemoteConfigAdmin;
import com.zalnoren.tools.iagent.rpc.AbstractRemoteAdmin;
import com.zalnoren.tools.iagent.rpc.RemoteCapabilitiesManager;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * Remote access to the configuration properties kept by the ConfigurationAdmin service.
 */
public final class RemoteConfigAdminImpl extends AbstractRemoteAdmin implements RemoteConfigAdmin {

	private static final Class[] CLASSES = new Class[] {RemoteConfigAdmin.class};

	private final ConfigurationAdmin configAdmin;

	private ServiceRegistration registration;

	/**
	 * The service argument must be a ConfigurationAdmin, as it is cast to that type. The service
	 * is registered before the capability is set, so a manager only sees the capability once the
	 * service exists.
	 */
	public RemoteConfigAdminImpl(Object service, BundleContext context) {
		this.configAdmin = (ConfigurationAdmin) service;
		registration = context.registerService(RemoteConfigAdmin.class.getName(), this, null);
		setCapability(true);
	}

	/**
	 * The null check makes later calls do nothing, so the capability is reported false just once.
	 */
	public synchronized void unregister() {
		if (registration != null) {
			registration.unregister();
			registration = null;
			setCapability(false);
		}
	}

	/**
	 * Returns the properties of the configurations that the filter selects, as one dictionary, or
	 * null when none matches.
	 */
	public Dictionary getConfigurationProperties(String filter) throws InvalidSyntaxException, IOException {
		Configuration[] configs = configAdmin.listConfigurations(filter);
		if (configs == null) {
			return null;
		}
		// Keys from later configurations overwrite equal keys from earlier ones. For example, if
		// two configurations both hold color, the value from the one listed last is kept.
		Dictionary result = new Hashtable();
		for (int i = 0; i < configs.length; i++) {
			Dictionary props = configs[i].getProperties();
			for (Enumeration keys = props.keys(); keys.hasMoreElements();) {
				Object key = keys.nextElement();
				result.put(key, props.get(key));
			}
		}
		return result;
	}

	public Class[] remoteInterfaces() {
		return CLASSES;
	}

	protected synchronized ServiceRegistration getServiceRegistration() {
		return registration;
	}

	/**
	 * Without a bound capabilities manager, the change is dropped.
	 */
	private static void setCapability(boolean value) {
		RemoteCapabilitiesManager capMan = Activator.getCapabilitiesManager();
		if (capMan != null) {
			capMan.setCapability(ExtensionCapabilties.CONFIG_ADMIN_SUPPORT, value);
		}
	}
}
