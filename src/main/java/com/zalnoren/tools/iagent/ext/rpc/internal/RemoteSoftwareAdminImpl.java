/*
 * Exposes the SoftwareAdmin service to remote callers. Each public operation calls the same method
 * on the admin given to register and returns its result, or null for operations with no result.
 * Any Exception the admin throws is returned as an Error object with code -6000, so failures reach
 * the caller as a value rather than an exception. register stores the admin, publishes the service
 * and turns the software-components capability on; unregister withdraws the service and turns the
 * capability off.
 */
package com.zalnoren.tools.iagent.ext.rpc.internal;

import com.zalnoren.mbs.services.iagent.rpc.ExtensionCapabilties;
import com.zalnoren.mbs.services.swadmin.SoftwareAdmin;
import com.zalnoren.tools.iagent.ext.rpc.RemoteSoftwareAdmin;
import com.zalnoren.tools.iagent.rpc.AbstractRemoteAdmin;
import com.zalnoren.tools.iagent.rpc.RemoteCapabilitiesManager;
import com.zalnoren.tools.iagent.util.DebugUtils;

import java.io.InputStream;
import java.util.Dictionary;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * RPC wrapper of the SoftwareAdmin service: each call is delegated to it, and a failure comes
 * back as an Error.
 */
public final class RemoteSoftwareAdminImpl extends AbstractRemoteAdmin implements RemoteSoftwareAdmin {

	/** The software admin failed the requested operation. */
	private static final int ERROR_SOFTWARE_ADMIN = -6000;

	private static final Class[] CLASSES = new Class[] {RemoteSoftwareAdmin.class};

	/**
	 * Set only by register and read by every delegating method. A call made before register
	 * reaches a null admin, and the resulting exception is also returned as an Error.
	 */
	private SoftwareAdmin admin;

	private ServiceRegistration registration;

	/**
	 * The admin is stored before the service is published, so any caller that finds the service
	 * already has an admin to reach.
	 */
	public synchronized void register(BundleContext context, SoftwareAdmin admin) {
		this.admin = admin;
		registration = context.registerService(RemoteSoftwareAdmin.class.getName(), this, null);
		setCapability(true);
	}

	/**
	 * The null check makes calls after the first do nothing, so the capability is turned off only
	 * once.
	 */
	public synchronized void unregister(BundleContext context) {
		if (registration != null) {
			registration.unregister();
			registration = null;
			setCapability(false);
		}
	}

	public Object getSupportedTypes() {
		try {
			return admin.getSupportedTypes();
		} catch (Exception e) {
			// Any Exception, checked or runtime, becomes the returned Error. Throwables that are
			// not Exceptions, such as subclasses of java.lang.Error, still propagate.
			return error(e);
		}
	}

	public Object getComponentIDs(String type) {
		try {
			return admin.getComponentIDs(type);
		} catch (Exception e) {
			return error(e);
		}
	}

	public Object getComponent(String type, String id) {
		try {
			return admin.getComponent(type, id);
		} catch (Exception e) {
			return error(e);
		}
	}

	public Object getComponents(String type) {
		try {
			return admin.getComponents(type);
		} catch (Exception e) {
			return error(e);
		}
	}

	public Object installComponent(String type, InputStream component, Dictionary properties) {
		try {
			return admin.installComponent(type, component, properties);
		} catch (Exception e) {
			return error(e);
		}
	}

	public Object installComponent(String type, String location, Dictionary properties) {
		try {
			return admin.installComponent(type, location, properties);
		} catch (Exception e) {
			return error(e);
		}
	}

	public Object getComponentName(String type, String id) {
		try {
			return admin.getComponentName(type, id);
		} catch (Exception e) {
			return error(e);
		}
	}

	public Object getComponentDescription(String type, String id) {
		try {
			return admin.getComponentDescription(type, id);
		} catch (Exception e) {
			return error(e);
		}
	}

	public Object getComponentVendor(String type, String id) {
		try {
			return admin.getComponentVendor(type, id);
		} catch (Exception e) {
			return error(e);
		}
	}

	public Object getComponentVersion(String type, String id) {
		try {
			return admin.getComponentVersion(type, id);
		} catch (Exception e) {
			return error(e);
		}
	}

	public Object getComponentProperties(String type, String id) {
		try {
			return admin.getComponentProperties(type, id);
		} catch (Exception e) {
			return error(e);
		}
	}

	public Object getIncomingReferences(String type, String id, String archiveRepo, Dictionary options) {
		try {
			return admin.getIncomingReferences(type, id, archiveRepo, options);
		} catch (Exception e) {
			return error(e);
		}
	}

	public Object getOutgoingReferences(String type, String id, String archiveRepo, Dictionary options) {
		try {
			return admin.getOutgoingReferences(type, id, archiveRepo, options);
		} catch (Exception e) {
			return error(e);
		}
	}

	public Object isComponentEnabled(String type, String id) {
		try {
			// The boolean is boxed because every operation returns Object. A caller checks the
			// type to tell a Boolean answer from an Error.
			return Boolean.valueOf(admin.isComponentEnabled(type, id));
		} catch (Exception e) {
			return error(e);
		}
	}

	public Object setComponentEnabled(String type, String id, Boolean enabled) {
		try {
			admin.setComponentEnabled(type, id, enabled);
			// Null means success for operations with no result. A failure always returns a
			// non-null Error, so a null result alone shows the call worked.
			return null;
		} catch (Exception e) {
			return error(e);
		}
	}

	public Object activateComponent(String type, String id, Dictionary properties) {
		try {
			admin.activateComponent(type, id, properties);
			return null;
		} catch (Exception e) {
			return error(e);
		}
	}

	public Object deactivateComponent(String type, String id, String condition, Dictionary properties) {
		try {
			admin.deactivateComponent(type, id, condition, properties);
			return null;
		} catch (Exception e) {
			return error(e);
		}
	}

	public Object getComponentInstances(String type, String id) {
		try {
			return admin.getComponentInstances(type, id);
		} catch (Exception e) {
			return error(e);
		}
	}

	public Object updateComponent(String type, String id, Dictionary properties, InputStream component) {
		try {
			admin.updateComponent(type, id, properties, component);
			return null;
		} catch (Exception e) {
			return error(e);
		}
	}

	public Object updateComponent(String type, String id, Dictionary properties, String location) {
		try {
			admin.updateComponent(type, id, properties, location);
			return null;
		} catch (Exception e) {
			return error(e);
		}
	}

	public Object uninstallComponent(String type, String id, Dictionary properties) {
		try {
			admin.uninstallComponent(type, id, properties);
			return null;
		} catch (Exception e) {
			return error(e);
		}
	}

	public Class[] remoteInterfaces() {
		return CLASSES;
	}

	protected synchronized ServiceRegistration getServiceRegistration() {
		return registration;
	}

	private static Object error(Exception e) {
		// The message is the operation-failed prefix followed by DebugUtils' text for the
		// exception, and the stack trace travels as a separate field. The fully qualified class
		// name is needed because a bare Error would resolve to java.lang.Error.
		return new com.zalnoren.tools.iagent.Error(ERROR_SOFTWARE_ADMIN,
				NLSMessages.RemoteSoftwareAdminImpl_OperationFailed + DebugUtils.toString(e), DebugUtils.getStackTrace(e));
	}

	/**
	 * Without a bound capabilities manager, the change is dropped, and nothing here reports it
	 * later.
	 */
	private static void setCapability(boolean value) {
		RemoteCapabilitiesManager capMan = Activator.getCapabilitiesManager();
		if (capMan != null) {
			capMan.setCapability(ExtensionCapabilties.SOFTWARE_COMPONENTS_SUPPORT, value);
		}
	}
}
