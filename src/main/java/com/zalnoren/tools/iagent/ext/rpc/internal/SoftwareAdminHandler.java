package com.zalnoren.tools.iagent.ext.rpc.internal;

import com.zalnoren.mbs.services.swadmin.SoftwareAdmin;
import com.zalnoren.tools.iagent.rpc.spi.BundleManagerDelegate;
import com.zalnoren.tools.iagent.rpc.spi.DeploymentManagerDelegate;
import com.zalnoren.tools.iagent.util.DebugUtils;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.util.tracker.ServiceTracker;

/**
 *
 * <p>This class perform listening for software admin events used to delivery RPC
 * extensions regarding the Software Support.
 *
 */
public final class SoftwareAdminHandler {

	/**
	 * <p>Inner class used by this class to hold the state of software admin
	 * specific type registered as a service. Holds the reference of the registered service
	 * and flag identifying if there is registered processor or provider for the respected
	 * service.
	 *
	 */
	private static final class DependencyState {
		/**
		 * Sentinel stored when a type is supported but has no remote admin to register. It keeps
		 * instance non-null, so the type counts as handled and is not retried, and it is never
		 * passed to unregisterRemoteAdmin.
		 */
		public static final Object NO_INSTANCE = new Object();

		/** The registered software component instance. */
		public volatile Object instance;
		/** Keep track if processor or provider is registered for the respected service. */
		private volatile boolean supported;

		public void supported(boolean b) {
			this.supported = b;
		}

		public boolean supported() {
			return this.supported;
		}
	}

	/** Defined MIME Media types specific for software installation and management. */
	private static final String MIME_TYPES[] = new String[] {"application/vnd.osgi.bundle", "application/vnd.osgi.dp"};

	private static final String EVENT_ADMIN_CLASS = "org.osgi.service.event.EventAdmin";

	/** Software administration service reference. */
	private SoftwareAdmin swAdmin;
	/** Local BundleContext reference. */
	BundleContext context;
	/** Reference to the EventHandler registration. */
	private ServiceRegistration eventHandleRegistration;
	/** Software administration provider delegate. */
	private SoftwareAdminBundleDelegate delegate;
	/** Tracks the EventAdmin service. */
	private ServiceTracker eventAdminTrack;
	/** Reference to RemoteSoftwareAdminImpl. */
	private RemoteSoftwareAdminImpl softComponentsAdmin;

	/**
	 * <p>Implementation of EventHandler used to deliver RPC extensions regarding the Software Support.
	 *
	 */
	private final class EventHandler implements org.osgi.service.event.EventHandler, PrivilegedDispatcher {

		/* (non-Javadoc)
		 * @see org.osgi.service.event.EventHandler#handleEvent(org.osgi.service.event.Event)
		 */
		public void handleEvent(Event event) {
			// The event is handed on as the param argument, which dispatchPrivileged casts back to
			// Event. Runtime exceptions reach the caller, but checked exceptions from the dispatch
			// are dropped.
			try {
				PrivilegedRunner.doPrivileged(null, this, -1, event);
			} catch (RuntimeException re) {
				throw re;
			} catch (Exception exc) { }
		}

		/*
		 * (non-Javadoc)
		 * @see com.zalnoren.util.security.PrivilegedDispatcher#dispatchPrivileged(int, java.lang.Object, java.lang.Object, java.lang.Object, java.lang.Object)
		 */
		public Object dispatchPrivileged(int type, Object param, Object param1, Object param2, Object param3) throws Exception {
			handleEvent0((Event)param);
			return null;
		}

		private void handleEvent0(Event event) {
			String topic = event.getTopic();
			String[] types = getSoftwareTypes(event);
			String[] supportedTypes = getSupportedTypes();
			if ("com/zalnoren/mbs/services/swadmin/SoftwareEvent/PROCESSOR_SWTYPE_REGISTERED".equals(topic)
					|| "com/zalnoren/mbs/services/swadmin/SoftwareEvent/PROCESSOR_SWTYPE_UNREGISTERED".equals(topic)
					|| "com/zalnoren/mbs/services/swadmin/SoftwareEvent/PROVIDER_SWTYPE_REGISTERED".equals(topic)
					|| "com/zalnoren/mbs/services/swadmin/SoftwareEvent/PROVIDER_SWTYPE_UNREGISTERED".equals(topic)) {
				// Reconciliation runs even when the event carries no type, so the states are still
				// brought in line with the current registrations.
				if (types != null) {
					synchronized (dependencies) {
						for (int i = 0; i < types.length; i++) {
							// Types outside MIME_TYPES have no entry and are ignored.
							if (dependencies.get(types[i]) != null) {
								DependencyState state = (DependencyState) dependencies.get(types[i]);
								boolean supported = false;
								// The flag is recomputed from the admin's current supported types
								// rather than from the topic. A REGISTERED event for a type that
								// is no longer supported still clears it.
								for (int j = 0; j < supportedTypes.length; j++) {
									if (supportedTypes[j].equals(types[i])) {
										state.supported(true);
										supported = true;
										break;
									}
								}
								if (!supported) {
									state.supported(false);
								}
							}
						}
					}
				}
				synchronizeSupportedServices();
			}
		}

		/**
		 * Retrieves the software types of the slots associated with the event or null, if such do not exist.
		 *
		 * @param event
		 * @return the retrieve slot software types
		 */
		private String[] getSoftwareTypes(Event event) {
			String[] types = null;
			// The property may hold one String or a String[]. Any other value, or a missing one,
			// gives null.
			Object obj = event.getProperty("swadmin.software.type");
			if (obj instanceof String[]) {
				types = (String[]) obj;
			} else if (obj instanceof String) {
				types = new String[] {(String) obj};
			}
			return types;
		}
	}

	/** Dependency states keyed by MIME type. */
	private final HashMap dependencies = new HashMap();

	/**
	 * <p>Constructs the instance of the SoftwareAdminHandler.
	 *
	 * @param swAdmin software admin
	 * @param context local bundle context
	 */
	public SoftwareAdminHandler(Object swAdmin, BundleContext context) {
		this.swAdmin = (SoftwareAdmin) swAdmin;
		this.context = context;
		this.eventAdminTrack = new ServiceTracker(context, EVENT_ADMIN_CLASS, null) {

			/* (non-Javadoc)
			 * @see org.osgi.util.tracker.ServiceTracker#addingService(org.osgi.framework.ServiceReference)
			 */
			public Object addingService(ServiceReference ref) {
				// Called for every tracked EventAdmin, but it registers only once because it
				// checks eventHandleRegistration first.
				registerEventHandler();
				return context.getService(ref);
			}

			/* (non-Javadoc)
			 * @see org.osgi.util.tracker.ServiceTracker#modifiedService(org.osgi.framework.ServiceReference, java.lang.Object)
			 */
			public void modifiedService(ServiceReference ref, Object service) {
			}

			/* (non-Javadoc)
			 * @see org.osgi.util.tracker.ServiceTracker#removedService(org.osgi.framework.ServiceReference, java.lang.Object)
			 */
			public void removedService(ServiceReference ref, Object service) {
				// The handler stays registered while at least one other EventAdmin is still
				// tracked.
				if (getService() == null) { // no EventAdmin service is tracked any more
					unregisterEventHandler();
				}
				context.ungetService(ref);
			}
		};
		// With true, the tracker follows EventAdmin services whatever their class loader.
		this.eventAdminTrack.open(true);

		// Each known MIME type gets its entry with the initial supported flag before the first
		// reconciliation registers the matching delegates.
		synchronized (dependencies) {
			String[] supportedTypes = getSupportedTypes();
			for (int i = 0; i < MIME_TYPES.length; i++) {
				DependencyState state = new DependencyState();
				for (int j = 0; j < supportedTypes.length; j++) {
					if (supportedTypes[j].equals(MIME_TYPES[i])) {
						state.supported(true);
						break;
					}
				}
				dependencies.put(MIME_TYPES[i], state);
			}
		}
		synchronizeSupportedServices();
		// Registered after the delegates, and independent of them.
		registerSoftComponentsAdmin(this.swAdmin); // register the RPC wrapper.
	}

	/**
	 * <p>Disposes the instance of the SoftwareAdminHandler.
	 *
	 */
	public void dispose() {
		if (eventAdminTrack != null) {
			// The tracker is closed before the delegates and the RPC wrapper are torn down.
			eventAdminTrack.close();
		}
		unregisterSoftComponentsAdmin();
		unregisterRemoteAdmins();
	}

	/**
	 * Retrieves all supported software component types.
	 *
	 * @return the supported software component types
	 */
	private String[] getSupportedTypes() {
		return swAdmin.getSupportedTypes();
	}

	/**
	 * Synchronizes the dependencies states with the supported software component types.
	 */
	private void synchronizeSupportedServices() {
		synchronized (dependencies) {
			for (Iterator entries = dependencies.entrySet().iterator(); entries.hasNext();) {
				Map.Entry entry = (Map.Entry) entries.next();
				DependencyState state = (DependencyState) entry.getValue();
				synchronizeSupportedService((String) entry.getKey(), state);
			}
		}
	}

	/**
	 * <p>Synchronizes dependencies for a registered service with the specific software component
	 * type that have been supported by the registered service.
	 *
	 * @param mimeType software component type
	 * @param state {@link DependencyState}
	 */
	private void synchronizeSupportedService(String mimeType, DependencyState state) {
		// There are four cases. Supported and registered, or unsupported and unregistered, need no
		// change. Supported but unregistered gets a registration. Unsupported but registered gets
		// an unregistration.
		if (state.supported() && state.instance != null) {
			return;
		}
		if (!state.supported() && state.instance == null) {
			return;
		}

		if (state.supported()) {
			// registerRemoteAdmin returns null for any MIME type it does not know.
			state.instance = registerRemoteAdmin(mimeType, swAdmin);
			if (state.instance == null) {
				state.instance = DependencyState.NO_INSTANCE;
			}
	    } else {
			// A NO_INSTANCE placeholder has no registration behind it, so only real registrations
			// are unregistered.
			if (state.instance != DependencyState.NO_INSTANCE) {
				unregisterRemoteAdmin(mimeType, state.instance);
			}
			state.instance = null;
	    }
	}

	/**
	 * <p>Unregister all the registered remote admins specific for each registered service
	 * by respect of the supported software component types.
	 *
	 */
	private void unregisterRemoteAdmins() {
		synchronized (dependencies) {
			for (Iterator entries = dependencies.entrySet().iterator(); entries.hasNext();) {
				Map.Entry entry = (Map.Entry) entries.next();
				DependencyState state = (DependencyState) entry.getValue();
				// Forcing the flag to false makes synchronizeSupportedService take the unregister
				// branch for every registered delegate and reset instance to null.
				state.supported = false;
				synchronizeSupportedService((String) entry.getKey(), state);
			}
		}
	}

	/**
	 * <p>Registers the remote admin service specific to the supported input MIME type.
	 *
	 * @param mimeType software component type
	 * @param swAdmin software admin
	 *
	 * @return the service registration or <code>null</code>
	 */
	private Object registerRemoteAdmin(String mimeType, SoftwareAdmin swAdmin) {
		if ("application/vnd.osgi.bundle".equals(mimeType)) {
			return registerBundleDelegate(swAdmin);
		}
		if ("application/vnd.osgi.dp".equals(mimeType)) {
			return registerDeploymentDelegate(swAdmin);
		}
		return null;
	}

	/**
	 * <p>Unregister the remote admin service specific to the MIME type.
	 *
	 * @param mimeType MIME type
	 * @param serviceInstance service registration of the remote admin
	 */
	private void unregisterRemoteAdmin(String mimeType, Object serviceInstance) {
		if ("application/vnd.osgi.bundle".equals(mimeType)) {
			unregisterBundleDelegate(serviceInstance);
		}
		if ("application/vnd.osgi.dp".equals(mimeType)) {
			unregisterDeploymentDelegate(serviceInstance);
		}
	}

	/**
	 * <p>Registers software received events listener.
	 *
	 * @return <code>true</code> if the event listener has been registered now, and <code>false</code> if it was already registered.
	 */
	final boolean registerEventHandler() {
		if (eventHandleRegistration == null) {
			if (DebugUtils.DEBUG_ENABLED) {
				DebugUtils.debug(this, NLSMessages.SoftwareAdminHandler_RegEventHandler);
			}
			// Capacity 1 with load factor 1 fits the single topic entry.
			Dictionary dict = new Hashtable(1, 1f);
			dict.put(EventConstants.EVENT_TOPIC, new String[] {
					"com/zalnoren/mbs/services/swadmin/SoftwareEvent/PROCESSOR_SWTYPE_REGISTERED",
					"com/zalnoren/mbs/services/swadmin/SoftwareEvent/PROCESSOR_SWTYPE_UNREGISTERED",
					"com/zalnoren/mbs/services/swadmin/SoftwareEvent/PROVIDER_SWTYPE_REGISTERED",
					"com/zalnoren/mbs/services/swadmin/SoftwareEvent/PROVIDER_SWTYPE_UNREGISTERED"});
			eventHandleRegistration = context.registerService(org.osgi.service.event.EventHandler.class.getName(), new EventHandler(), dict);
			if (DebugUtils.DEBUG_ENABLED) {
				DebugUtils.debug(this, NLSMessages.SoftwareAdminHandler_RegEventHandlerDone);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * <p>Unregisters the software events listener.
	 *
	 */
	final void unregisterEventHandler() {
		if (eventHandleRegistration != null) {
			if (DebugUtils.DEBUG_ENABLED) {
				DebugUtils.debug(this, NLSMessages.SoftwareAdminHandler_UnregHandler);
			}
			eventHandleRegistration.unregister();
			eventHandleRegistration = null;
			if (DebugUtils.DEBUG_ENABLED) {
				DebugUtils.debug(this, NLSMessages.SoftwareAdminHandler_UnregHandlerDone);
			}
		}
	}


	/**
	 * <p>Registers software admin bundle delegate service.
	 *
	 * @param swAdmin software admin service
	 *
	 * @return registered remote admin service registration
	 */
	private Object registerBundleDelegate(SoftwareAdmin swAdmin) {
		this.delegate = new SoftwareAdminBundleDelegate(swAdmin);
		return context.registerService(BundleManagerDelegate.class.getName(), this.delegate, null);
	}

	/**
	 * <p>Registers software admin deployment package delegate service.
	 *
	 * @param swAdmin software admin service
	 *
	 * @return registered remote admin service registration
	 */
	private Object registerDeploymentDelegate(SoftwareAdmin swAdmin) {
		return context.registerService(DeploymentManagerDelegate.class.getName(), new SoftwareAdminDeploymentDelegate(swAdmin), null);
	}

	/**
	 * Register the RPC wrapper of SoftwareAdmin.
	 *
	 * @param swAdmin software admin
	 */
	private void registerSoftComponentsAdmin(SoftwareAdmin swAdmin) {
		// Any earlier wrapper is removed first, so at most one is registered. A null admin leaves
		// none.
		unregisterSoftComponentsAdmin();
		if (swAdmin == null) {
			return;
		}
		softComponentsAdmin = new RemoteSoftwareAdminImpl();
		softComponentsAdmin.register(context, swAdmin);
	}

	/**
	 * <p>Unregister the registered bundle delegate.
	 *
	 * @param serviceInstance service registration
	 */
	private void unregisterBundleDelegate(Object serviceInstance) {
		// ServiceRegistration.unregister throws IllegalStateException if the registration was
		// already removed. That case is ignored, and the delegate is still disposed in finally.
		try {
			((ServiceRegistration) serviceInstance).unregister();
		} catch (java.lang.IllegalStateException e) {
		} finally {
			// dispose delegate
			if (delegate != null) {
				SoftwareAdminBundleDelegate.dispose();
				delegate = null;
			}
		}
	}

	/**
	 * <p>Unregister the registered deployment package delegate.
	 *
	 * @param serviceInstance service registration
	 */
	private void unregisterDeploymentDelegate(Object serviceInstance) {
		try {
			((ServiceRegistration) serviceInstance).unregister();
		} catch (java.lang.IllegalStateException e) {
		}
	}

	/**
	 * Unregister the RPC wrapper of SoftwareAdmin.
	 */
	private void unregisterSoftComponentsAdmin() {
		if (softComponentsAdmin != null) {
			softComponentsAdmin.unregister(context);
			softComponentsAdmin = null;
		}
	}
}
