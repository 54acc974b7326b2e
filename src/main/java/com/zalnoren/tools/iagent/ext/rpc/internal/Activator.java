/*
 * Tracks a set of platform services and, for each one, creates and registers a remote-facing
 * wrapper when the service appears, then disposes of it when the service leaves. The services are
 * software admin, the application management agent, the TEE manager, the configuration registry,
 * configuration admin, event admin, the capabilities manager and the web console ManagedService.
 * Each service type has its own ServiceTracker, and they all share this class as customizer, so
 * addingService and removedService dispatch on the objectClass names. The usedServices map records
 * which instance each wrapper is bound to, so only that instance's departure tears the wrapper
 * down, after which the tracker's next service is bound. Static helpers expose the event
 * synchronizer, the capabilities manager and temp files in the bundle data area, and they return
 * null until start has set the static context and instance.
 */
package com.zalnoren.tools.iagent.ext.rpc.internal;

import com.zalnoren.mbs.services.iagent.rpc.ExtensionCapabilties;
import com.zalnoren.tools.iagent.event.EventSynchronizer;
import com.zalnoren.tools.iagent.rpc.RemoteCapabilitiesManager;
import com.zalnoren.tools.iagent.util.DebugUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public final class Activator implements BundleActivator, ServiceTrackerCustomizer {	
	private static final String TEMP_FILE_PREFIX = "iagent_";	
	private static final String MBS_COMMS_PROP = "mbs.comms" ;
	private static final String MBS_COMMS_V3	= "comms3" ;
	private static final String CONFIGURATION_ADMIN_CLASS = "org.osgi.service.cm.ConfigurationAdmin" ;
	private static final String EVENT_ADMIN_CLASS = "org.osgi.service.event.EventAdmin" ;
	private static final String MANAGED_SERVICE_CLASS = "org.osgi.service.cm.ManagedService" ;	
	private static final String CAPABILITIES_MANAGER_CLASS = "com.zalnoren.tools.iagent.rpc.RemoteCapabilitiesManager" ;
	private static final String SOFTWARE_ADMIN_CLASS = "com.zalnoren.mbs.services.swadmin.SoftwareAdmin" ;
	private static final String CONFIG_REGISTRY_CLASS = "com.zalnoren.syncml.dm.client.manager.ConfigurationRegistry" ;
	private static final String APPLICATION_MANAGEMENT_AGENT_CLASS = "com.zalnoren.mprm.gateway.appagent.ApplicationManagementAgent" ;
	private static final String TEE_MANAGEMENT_CLASS = "com.zalnoren.tee.execution.manager.TeeManager";
	
	private static final String AGENT_COMMS_LISTENER_CLASS = "com.zalnoren.tools.iagent.ext.rpc.internal.IAgentCommsListener" ;
	private static final String REMOTE_SERVER_ADMIN_CLASS = "com.zalnoren.tools.iagent.ext.remoteconfig.rpc.internal.RemoteServerAdminImpl" ;
	
	private static final String WEB_CONSOLE_PID = "org.apache.felix.webconsole.internal.servlet.OsgiManager";
	private static final String WEB_ADMIN_FILTER = "(&(objectClass=org.osgi.service.cm.ManagedService)(service.pid=org.apache.felix.webconsole.internal.servlet.OsgiManager))";
	
	/**
	 * Set in start and read by the static helpers; stop clears context but leaves instance set.
	 */
	private static BundleContext context ;
	private static Activator instance ;
	
	private ServiceTracker confRegTracker, confAdminTrack, eventAdminTracker, eventSyncTrack, 
		swAdminTrack, appMgmtAgentTrack, teeMgmtTrack, webConsoleTracker, capabilitiesManagerTrack ;
	/**
	 * Both are created reflectively through instantiateService and are torn down only through
	 * Unregisterable.unregister.
	 */
	private Unregisterable serverAdmin, commsListener;
	private ForwardingCapabilitiesManager capabilitiesManager;
	private SoftwareAdminHandler swAdminHandler;
	private RemoteMPRMAppAdminImpl appMgmtAdmin;
	private RemoteTEEAdminImpl teeMgmtAdmin;
	private RemoteConfigAdminImpl configAdmin ;
	private RemoteEventAdminImpl eventAdmin ;
	private RemoteVMAdminImpl vmAdmin ;
	
	/**
	 * Maps a tracked class name to the service object its wrapper is currently bound to; an entry
	 * exists only while that wrapper exists, and Hashtable rejects null keys and values.
	 */
	private final Map usedServices = new Hashtable();

	public void start(BundleContext ctx) throws Exception {
		context = ctx ;
		instance = this ;				
		// No customizer, so getSynchronizer just reads whatever service this tracker currently
		// holds.
		eventSyncTrack = new ServiceTracker(context, EventSynchronizer.class.getName(), null);
		eventSyncTrack.open() ;				
		// Must exist before the capabilities tracker opens, because open calls addingService
		// synchronously for already-registered services, and capabilitiesManagerRegistered
		// dereferences this field.
		capabilitiesManager = new ForwardingCapabilitiesManager();
		capabilitiesManagerTrack = new ServiceTracker(context, CAPABILITIES_MANAGER_CLASS, this);
		capabilitiesManagerTrack.open();		
		this.appMgmtAgentTrack = new ServiceTracker(context, APPLICATION_MANAGEMENT_AGENT_CLASS, this) ;
		this.appMgmtAgentTrack.open() ;
		this.teeMgmtTrack = new ServiceTracker(context, TEE_MANAGEMENT_CLASS, this) ;
		this.teeMgmtTrack.open() ;
		swAdminTrack = new ServiceTracker(context, SOFTWARE_ADMIN_CLASS, this);
		// open(true) tracks services of this class even when they are not class-space compatible
		// with this bundle; the first three trackers use plain open().
		swAdminTrack.open(true);
		
		this.confRegTracker = new ServiceTracker(context, CONFIG_REGISTRY_CLASS, this) ;
		this.confRegTracker.open(true) ;		
		this.confAdminTrack = new ServiceTracker(context, CONFIGURATION_ADMIN_CLASS, this);
		this.confAdminTrack.open(true) ;		
		this.eventAdminTracker = new ServiceTracker(context, EVENT_ADMIN_CLASS, this) ;
		this.eventAdminTracker.open(true) ;
		
		try {
			// Matches only the ManagedService with the web console PID, so the
			// MANAGED_SERVICE_CLASS branches react only to that console.
			Filter filter = FrameworkUtil.createFilter(WEB_ADMIN_FILTER);
			this.webConsoleTracker = new ServiceTracker(context, filter, this);
			this.webConsoleTracker.open(true);
		} catch (InvalidSyntaxException e) {
			DebugUtils.error(this, NLSMessages.Activator_LDAPParseFailed, e);
		}
		
		// The comms listener is created only when the mbs.comms system property equals "comms3";
		// any failure is logged and start carries on.
		if (MBS_COMMS_V3.equals(System.getProperty(MBS_COMMS_PROP))) {
			try {
				commsListener = instantiateService(AGENT_COMMS_LISTENER_CLASS, context, null);
			}
			catch (Throwable t) { 
				DebugUtils.error(this, NLSMessages.Activator_CommsRegFailed, t);
			}
		}
		
		// Registered unconditionally because it depends on no tracked service.
		vmAdmin = new RemoteVMAdminImpl();		
		vmAdmin.register(context);
	}

	/**
	 * Returning the service keeps it tracked, and returning null makes the tracker drop it. The
	 * objectClass names are checked in order and only the first match is dispatched, so a service
	 * registered under two handled names is handled only under the earlier one.
	 */
	public Object addingService(ServiceReference reference) {
		String[] classes = (String[]) (reference.getProperty(Constants.OBJECTCLASS)) ;
		 
		// Null here means the service went away between the tracker event and this call.
		Object svc = context.getService(reference) ;
		if (svc == null) { 
			return null;
		}
		
		boolean used = true ;
		try {
		    String serviceInfo ;
		    	
			for (int i = 0; i < classes.length; i++) {
			    // Reset on each name; only a matching name that breaks out leaves it true.
			    used = true ;
			    serviceInfo = classes[i];
				if (serviceInfo.equals(SOFTWARE_ADMIN_CLASS)) {
					softwareAdminRegistered(svc);
					break;
				} 
				if (serviceInfo.equals(APPLICATION_MANAGEMENT_AGENT_CLASS)) {
					appManagementAgentRegistered(svc);
					break;
				} 
				if (serviceInfo.equals(TEE_MANAGEMENT_CLASS)) {
					teeManagementRegistered(svc);
					break;
				} 
				if (serviceInfo.equals(CONFIG_REGISTRY_CLASS)) {
					configRegistryRegistered(svc);
					break;					
				}			 
				if (serviceInfo.equals(MANAGED_SERVICE_CLASS)) {
				    handleWebAdminSupport(true);
				    break;
				}
				if (serviceInfo.equals(CONFIGURATION_ADMIN_CLASS)) {
					configurationAdminRegistered(svc);
					break;
				} 
				if (serviceInfo.equals(CAPABILITIES_MANAGER_CLASS)) {
					capabilitiesManagerRegistered(svc);
					break;
				}
				if (serviceInfo.equals(EVENT_ADMIN_CLASS)) {
					eventAdminRegistered(svc) ;
					break ;
				}
				
				used = false ;				
			}			
		} finally {
			// No name matched, so the reference taken above is released and null tells the tracker
			// to ignore this service.
			if (!used) {
				svc = null ;
				context.ungetService(reference) ;
			}
		}
		
		return svc;
	}

	/**
	 * Called only for services addingService returned non-null, so the reference is always
	 * released here to balance its getService.
	 */
	public void removedService(ServiceReference reference, Object svc) {
		String[] classes = (String[]) (reference.getProperty(Constants.OBJECTCLASS)) ;
		 
		try {
		    String serviceInfo ;
		    	
			for (int i = 0; i < classes.length; i++) {
				serviceInfo = classes[i];
				if (serviceInfo.equals(SOFTWARE_ADMIN_CLASS)) {
					softwareAdminUnregistered(svc);
					break;
				} 				
				if (serviceInfo.equals(TEE_MANAGEMENT_CLASS)) {
					teeManagementUnregistered(svc);
					break;
				} 
				if (serviceInfo.equals(APPLICATION_MANAGEMENT_AGENT_CLASS)) {
					appManagementAgentUnregistered(svc);
					break;
				} 
			 
				if (serviceInfo.equals(CONFIG_REGISTRY_CLASS)) {
					configRegistryUnregistered(svc) ;
					break ;
				}
			 
				if (serviceInfo.equals(MANAGED_SERVICE_CLASS)) {
				    // The removed service is already out of the tracker, so the capability is
				    // cleared only when no other matching console service remains.
				    if (webConsoleTracker.getService() == null) {
				        handleWebAdminSupport(false);
					}					
				    break;
				}
				if (serviceInfo.equals(CONFIGURATION_ADMIN_CLASS)) {
					configurationAdminUnregistered(svc);
					break;
				}
				if (serviceInfo.equals(CAPABILITIES_MANAGER_CLASS)) {
					capabilitiesManagerUnregistered(svc);
					break;
				}
				if (serviceInfo.equals(EVENT_ADMIN_CLASS)) {
					eventAdminUnregistered(svc) ;
					break ;
				}				 
			}			
		} finally {			
			context.ungetService(reference) ;
		}
	}

	public void modifiedService(ServiceReference reference, Object service) {	    
	}

	/**
	 * Returns null before start, after stop (the tracker field is cleared) or when no
	 * EventSynchronizer is registered.
	 */
	public static EventSynchronizer getSynchronizer() {
		Activator inst = instance ;
		if (inst != null) {
			ServiceTracker tracker = inst.eventSyncTrack ;
			return (EventSynchronizer) (tracker != null ? tracker.getService() : null) ;
		}
		
		return null;
	}
	
	/**
	 * The class is loaded by this bundle's class loader and must have a public (BundleContext,
	 * Object) constructor and implement Unregisterable; a missing class, missing constructor or
	 * throwing constructor surfaces as an exception.
	 */
	private Unregisterable instantiateService(final String clazz, final BundleContext context, final Object servObject) throws Exception {
		Class sClass = this.getClass().getClassLoader().loadClass(clazz) ;
		
		Constructor ct = sClass.getConstructor(new Class[] {BundleContext.class, Object.class} ) ;
	
		return (Unregisterable) ct.newInstance(new Object[] {context, servObject}) ;
	}
	
	/**
	 * Binds only when no handler exists, so further instances of the type stay tracked but idle.
	 * The map entry is written only after construction succeeds, so a failure leaves nothing
	 * bound.
	 */
	private void softwareAdminRegistered(final Object service) {	  
	    if (swAdminHandler != null) {
	        return;
	    }
	    
	    try {
	        swAdminHandler = new SoftwareAdminHandler(service, context);
	        usedServices.put(SOFTWARE_ADMIN_CLASS, service);
	    } catch (Throwable t) {
	    }
	}
	
	private void appManagementAgentRegistered(final Object service) {
		if (this.appMgmtAdmin != null) {
			return ;
		}
		
		try {
			appMgmtAdmin = new RemoteMPRMAppAdminImpl();
			appMgmtAdmin.register(context, service);	
			this.usedServices.put(APPLICATION_MANAGEMENT_AGENT_CLASS, service) ;
		} catch (Throwable t) {
			// The field was assigned before register ran, so it is reset here, letting a later
			// service retry the binding.
			appMgmtAdmin = null;
		}	
	}
	
	private void teeManagementRegistered(final Object service) {
		if (this.teeMgmtAdmin != null) {
			return ;
		}
		
		try {
			this.teeMgmtAdmin = new RemoteTEEAdminImpl();
			this.teeMgmtAdmin.register(context, service);	
			this.usedServices.put(TEE_MANAGEMENT_CLASS, service) ;
		} catch (Throwable t) {
			this.teeMgmtAdmin = null;
		}	
	}
	
	private void configRegistryRegistered(final Object service) {
		if (serverAdmin != null) {
			return ;
		}
		
		try {
			serverAdmin = instantiateService(REMOTE_SERVER_ADMIN_CLASS, context, service) ;
			usedServices.put(CONFIG_REGISTRY_CLASS, service) ;
		} catch (Throwable t) {
			
		}		
	}
	
	/**
	 * The wrapper is registered without the service object, but the service is still recorded so
	 * that a later removal can be matched against it.
	 */
	private void eventAdminRegistered(final Object service) {
		if (eventAdmin != null) {
			return ;
		}
		
		try {
			eventAdmin = new RemoteEventAdminImpl();
			eventAdmin.register(context);	
			usedServices.put(EVENT_ADMIN_CLASS, service) ;
		} catch (Throwable t) {
			eventAdmin = null;
		}		
	}
	
	private void configurationAdminRegistered(final Object service) {			
		if (configAdmin != null) {
		    return;
		}
		
		try {
		    configAdmin = new RemoteConfigAdminImpl(service, context);
			usedServices.put(CONFIGURATION_ADMIN_CLASS, service) ;
		} catch (Throwable t) {
		}		
	}
	
	/**
	 * The forwarding manager always exists, so the binding is detected through usedServices rather
	 * than through a null field.
	 */
	private void capabilitiesManagerRegistered(Object service) {
	    if (usedServices.get(CAPABILITIES_MANAGER_CLASS) != null) {
	    	return;
	    }
	    
	    capabilitiesManager.capabilitiesManagerRegistered((RemoteCapabilitiesManager) service);	    
	    usedServices.put(CAPABILITIES_MANAGER_CLASS, service);
	}
	
	/**
	 * Acts only when the departing instance is the bound one. It then rebinds to the tracker's
	 * current service, which is the highest-ranked one remaining, or stays unbound when none is
	 * left. The other *Unregistered methods follow the same pattern.
	 */
	private void softwareAdminUnregistered(final Object service) {
		if (swAdminHandler != null && service == usedServices.get(SOFTWARE_ADMIN_CLASS)) {
			swAdminHandler.dispose() ;
			swAdminHandler = null;
			usedServices.remove(SOFTWARE_ADMIN_CLASS);
			Object newService = swAdminTrack.getService() ;
			if (newService != null) {
				softwareAdminRegistered(newService) ;
			}		
		}
	}
	
	private void appManagementAgentUnregistered(final Object service) {
		if (appMgmtAdmin != null && service == usedServices.get(APPLICATION_MANAGEMENT_AGENT_CLASS)) {
			appMgmtAdmin.unregister() ;
			appMgmtAdmin = null;
			usedServices.remove(APPLICATION_MANAGEMENT_AGENT_CLASS);
			Object newService = appMgmtAgentTrack.getService() ;
			if (newService != null) {
				appManagementAgentRegistered(newService) ;
			}  
		}
	}
	
	private void teeManagementUnregistered(final Object service) {
		if (this.teeMgmtAdmin != null && service == usedServices.get(TEE_MANAGEMENT_CLASS)) {
			this.teeMgmtAdmin.unregister() ;
			this.teeMgmtAdmin = null;
			usedServices.remove(TEE_MANAGEMENT_CLASS);
			Object newService = this.teeMgmtTrack.getService() ;
			if (newService != null) {
				teeManagementRegistered(newService) ;
			}  
		}
	}
	
	private void configRegistryUnregistered(final Object service) {		
		if (serverAdmin != null && service == usedServices.get(CONFIG_REGISTRY_CLASS)) {
			serverAdmin.unregister() ;
			serverAdmin = null ;
			this.usedServices.remove(CONFIG_REGISTRY_CLASS) ;
			Object newService = confRegTracker.getService() ;
			if (newService != null) {
				configRegistryRegistered(newService) ;
			}  			
		}
	}

	private void eventAdminUnregistered(final Object service) {
		if (eventAdmin != null && service == usedServices.get(EVENT_ADMIN_CLASS)) {
			eventAdmin.unregister() ;
			eventAdmin = null;
			usedServices.remove(EVENT_ADMIN_CLASS) ;
			Object newService = eventAdminTracker.getService() ;
			if (newService != null) {
				eventAdminRegistered(newService) ;
			} 			
		}
	}
	
	private void configurationAdminUnregistered(final Object service) {
		if (configAdmin != null && service == usedServices.get(CONFIGURATION_ADMIN_CLASS)) {
			configAdmin.unregister() ;
			configAdmin = null;
			usedServices.remove(CONFIGURATION_ADMIN_CLASS) ;
			Object newService = confAdminTrack.getService() ;
			if (newService != null) {
				configurationAdminRegistered(newService) ;
			}	
		}
	}
	
	private void capabilitiesManagerUnregistered(Object service) {
	    if (service == usedServices.get(CAPABILITIES_MANAGER_CLASS)) {
	    	// Passing null detaches the forwarding manager from its delegate.
	    	capabilitiesManager.capabilitiesManagerRegistered(null);
	    	usedServices.remove(CAPABILITIES_MANAGER_CLASS);
	    	Object newService = capabilitiesManagerTrack.getService();
	    	if (newService != null) {
	    		capabilitiesManagerRegistered(newService);
	    	}
	    }
	}
	
	/**
	 * Goes through the forwarding manager, so it does nothing before start or after stop.
	 */
	protected static void handleWebAdminSupport(boolean set) {
	    RemoteCapabilitiesManager capabilitiesManager = getCapabilitiesManager();
	    if (capabilitiesManager != null) {	        
            capabilitiesManager.setCapability(ExtensionCapabilties.WEB_ADMIN_SUPPORT, set);	        	        
	    }
	}
	
	/**
	 * Closing a tracker calls removedService for each service it holds, so the wrappers are
	 * unregistered through the paths above. The web console tracker closes before the capabilities
	 * tracker, so the web-admin capability is cleared while a delegate can still be bound.
	 * Trackers are closed before the fields are nulled, because the unregister paths read them.
	 */
	public void stop(BundleContext ctx) throws Exception {		
		if (eventSyncTrack != null) {
			eventSyncTrack.close() ;
			eventSyncTrack = null;
		}
		if (swAdminTrack != null) {
			swAdminTrack.close() ;
			swAdminTrack = null;
		}
		if (appMgmtAgentTrack != null) {
			this.appMgmtAgentTrack.close() ;
			this.appMgmtAgentTrack = null ;
		}
		if (teeMgmtTrack != null) {
			this.teeMgmtTrack.close() ;
			this.teeMgmtTrack = null ;
		}
		if (confRegTracker != null) {
			confRegTracker.close() ;
			confRegTracker = null;
		}
		if (commsListener != null) {
			commsListener.unregister() ;
			commsListener = null ;
		}
		if (vmAdmin != null) {
			vmAdmin.unregister() ;
			vmAdmin = null ;
		}
		if (webConsoleTracker != null) {
		    webConsoleTracker.close() ;
			webConsoleTracker = null;
		}
		if (eventAdminTracker != null) {
			eventAdminTracker.close() ;
			eventAdminTracker = null;
		}
		if (confAdminTrack != null) {
			confAdminTrack.close() ;
			confAdminTrack = null;
		}
	    if (capabilitiesManagerTrack != null) {
	        capabilitiesManagerTrack.close();
			capabilitiesManagerTrack = null;
	    }
	    // Nulling this makes getCapabilitiesManager return null even though instance stays set.
	    capabilitiesManager = null;
	    context = null;
	}

	/**
	 * The file name is fixed, so an existing file with that name is overwritten.
	 */
	public static File saveFile(InputStream is, String prefix,
			String extension) throws IOException {		
		File tempFile = getTempFile(prefix, extension) ;
		return saveFile0(is, tempFile) ;
	}	
	
	/**
	 * Gets a unique name from getTempFile(String), so concurrent saves do not collide.
	 */
	public static File saveFile(InputStream is, String extension) throws IOException {		
		File tempFile = getTempFile(extension) ;		
		return saveFile0(is, tempFile) ;
	}

	/**
	 * Copies in 4 KiB chunks until read returns -1, and the input stream is left open for the
	 * caller. On an IOException the partial file is deleted and the exception rethrown, while a
	 * failure when closing the output is ignored.
	 */
	private static File saveFile0(InputStream is, File tempFile) throws IOException {
		OutputStream fos = null ;
		try {
			fos = new FileOutputStream(tempFile);			
			byte[] readBuf = new byte[4 * 1024];
			int read;
			while ((read = is.read(readBuf)) != -1) {
				fos.write(readBuf, 0, read);
			}
		}
		catch (IOException t) { 
			// if not transferred correctly, delete temp file
			tempFile.delete();
			throw t;
		}
		finally { 
			if (fos != null) {
				try { 
					fos.close();
				} catch (IOException io) {}
			}
		}		
		
		return tempFile ;
	}
	
	/**
	 * Builds the name by appending the extension, adding a dot if it is missing. For example,
	 * prefix "app" with "jar" or ".jar" gives "app.jar", and a null or empty extension gives
	 * "app". The file sits in the bundle data directory, is not created here, and is marked for
	 * deletion when the VM exits.
	 */
	public static File getTempFile(String prefix, String ext) throws IOException {
		if (context != null) {
			if (ext != null && ext.length() > 0) {
				prefix = prefix + (ext.startsWith(".") ? ext : "." + ext);
			} 
			
			File temp = new File(context.getDataFile(""), prefix) ;
			
			temp.deleteOnExit() ;
			return temp ;
		}
		
		return null ;
	}
	
	/**
	 * Unlike the two-argument version, this creates a new empty file with a unique name. For
	 * example, "zip" yields a name like iagent_<random>.zip in the data directory.
	 */
	public static File getTempFile(String ext) throws IOException {
		if (context != null) {
			String prefix = TEMP_FILE_PREFIX ;
			if (ext != null && ext.length() > 0) {
				ext = ext.startsWith(".") ? ext : "." + ext ;
			} else {
				ext = "" ;	
			}
			
			File temp = File.createTempFile(prefix, ext, context.getDataFile("")) ;
			temp.deleteOnExit() ;
			return temp ;
		}
		
		return null ;
	}

	public static RemoteCapabilitiesManager getCapabilitiesManager() {
		Activator inst = instance ;		
		if (inst != null) {
			return inst.capabilitiesManager;
		}
		return null;
	}
	
	/**
	 * Takes the last path segment, strips a leading "remote:" and turns colons and spaces into
	 * underscores. For example, "dir/remote:my app:1.jar" becomes "remote:my app:1.jar", then "my
	 * app:1.jar", then "my_app_1.jar".
	 */
	public static String getFileNameFromLocation(String location) {
	 	if (location == null) {
		    return null;
		 }
	 	
	 	String name = new File(location).getName();
		 String remotePrefix = "remote:";
		 if (name.startsWith(remotePrefix)) {
		     name = name.substring(remotePrefix.length(), name.length());
		 }
		 name = name.replace(':', '_');
		 name = name.replace(' ', '_');
		
		 return name;
	}
}
