/* Stand-in for the host platform: written from what the project calls, not the real product. */
package com.zalnoren.host.stubs;

import com.zalnoren.mbs.services.swadmin.SoftwareAdmin;
import com.zalnoren.mbs.services.swadmin.SoftwareComponent;
import com.zalnoren.mbs.services.swadmin.SoftwareException;
import com.zalnoren.mbs.services.swadmin.SoftwareResource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.service.deploymentadmin.BundleInfo;
import org.osgi.service.deploymentadmin.DeploymentAdmin;
import org.osgi.service.deploymentadmin.DeploymentPackage;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Software administration of bundles, through the BundleContext, and of deployment packages,
 * through the framework's DeploymentAdmin while there is one. A component's ID is the bundle ID or
 * the deployment package's name. When a type becomes supported or stops being supported, a
 * software event says so.
 */
final class HostSoftwareAdmin implements SoftwareAdmin {
	static final String BUNDLE = "application/vnd.osgi.bundle";
	static final String DP = "application/vnd.osgi.dp";
	private static final String EVENT_PREFIX = "com/zalnoren/mbs/services/swadmin/SoftwareEvent/";

	private final BundleContext context;
	private final ServiceTracker eventAdmin;
	private final ServiceTracker deploymentAdmin;

	private ServiceRegistration registration;

	/**
	 * The software events go through the EventAdmin, so the SoftwareAdmin service is registered
	 * while there is one.
	 */
	HostSoftwareAdmin(BundleContext context) {
		this.context = context;
		deploymentAdmin = new ServiceTracker(context, DeploymentAdmin.class.getName(), null) {
			public Object addingService(ServiceReference ref) {
				Object da = super.addingService(ref);
				post("PROVIDER_SWTYPE_REGISTERED", DP);
				return da;
			}

			public void removedService(ServiceReference ref, Object da) {
				super.removedService(ref, da);
				post("PROVIDER_SWTYPE_UNREGISTERED", DP);
			}
		};
		eventAdmin = new ServiceTracker(context, EventAdmin.class.getName(), null) {
			public Object addingService(ServiceReference ref) {
				Object ea = super.addingService(ref);
				if (registration == null) {
					registration = HostSoftwareAdmin.this.context.registerService(SoftwareAdmin.class.getName(), HostSoftwareAdmin.this, null);
				}
				return ea;
			}

			public void removedService(ServiceReference ref, Object ea) {
				super.removedService(ref, ea);
				if (getService() == null && registration != null) {
					registration.unregister();
					registration = null;
				}
			}
		};
		deploymentAdmin.open();
		eventAdmin.open();
	}

	void close() {
		eventAdmin.close();
		deploymentAdmin.close();
	}

	public String[] getSupportedTypes() {
		return deploymentAdmin.getService() != null ? new String[] {BUNDLE, DP} : new String[] {BUNDLE};
	}

	public String[] getComponentIDs(String type) throws SoftwareException {
		SoftwareComponent[] all = components(type);
		String[] ids = new String[all.length];
		for (int i = 0; i < all.length; i++) {
			ids[i] = ((Component) all[i]).id();
		}
		return ids;
	}

	public SoftwareComponent getComponent(String type, String id) throws SoftwareException {
		SoftwareComponent[] all = components(type);
		for (int i = 0; i < all.length; i++) {
			if (((Component) all[i]).id().equals(id)) {
				return all[i];
			}
		}
		throw new SoftwareException("No " + type + " component " + id);
	}

	/** Returns null for a type that is not supported. */
	public SoftwareComponent[] getComponents(String type) {
		DeploymentAdmin da = DP.equals(type) ? (DeploymentAdmin) deploymentAdmin.getService() : null;
		Object[] real = BUNDLE.equals(type) ? context.getBundles() : da != null ? da.listDeploymentPackages() : null;
		if (real == null) {
			return null;
		}
		SoftwareComponent[] result = new SoftwareComponent[real.length];
		for (int i = 0; i < real.length; i++) {
			result[i] = new Component(real[i]);
		}
		return result;
	}

	/** Properties: swadmin.ext.bundle.install.location and swadmin.ext.bundle.install.start. */
	public SoftwareComponent[] installComponent(String type, InputStream in, Dictionary props) throws SoftwareException {
		try {
			if (!BUNDLE.equals(type)) {
				return new SoftwareComponent[] {new Component(deploymentAdmin(type).installDeploymentPackage(in))};
			}
			Object location = props == null ? null : props.get("swadmin.ext.bundle.install.location");
			Bundle bundle = context.installBundle(location != null ? location.toString() : "remote:" + System.nanoTime(), in);
			if (props != null && Boolean.TRUE.equals(props.get("swadmin.ext.bundle.install.start"))) {
				bundle.start();
			}
			return new SoftwareComponent[] {new Component(bundle)};
		} catch (SoftwareException e) {
			throw e;
		} catch (Exception e) {
			throw new SoftwareException("Failed to install a " + type + " component", e);
		}
	}

	public SoftwareComponent[] installComponent(String type, String location, Dictionary props) throws SoftwareException {
		return installComponent(type, open(location), props);
	}

	public String getComponentName(String type, String id) throws SoftwareException {
		return header(type, id, "Name");
	}

	public String getComponentDescription(String type, String id) throws SoftwareException {
		return header(type, id, "Description");
	}

	public String getComponentVendor(String type, String id) throws SoftwareException {
		return header(type, id, "Vendor");
	}

	public String getComponentVersion(String type, String id) throws SoftwareException {
		return header(type, id, "Version");
	}

	public Dictionary getComponentProperties(String type, String id) throws SoftwareException {
		Object real = getComponent(type, id).getRealComponent();
		if (real instanceof Bundle) {
			return ((Bundle) real).getHeaders();
		}
		DeploymentPackage dp = (DeploymentPackage) real;
		Dictionary props = new Hashtable();
		props.put("DeploymentPackage-SymbolicName", dp.getName());
		props.put("DeploymentPackage-Version", dp.getVersion().toString());
		return props;
	}

	/** The IDs of the bundles wired to the component's bundle(s). */
	public String[] getIncomingReferences(String type, String id, String archiveRepo, Dictionary options) throws SoftwareException {
		return references(type, id, true);
	}

	/** The IDs of the bundles the component's bundle(s) are wired to. */
	public String[] getOutgoingReferences(String type, String id, String archiveRepo, Dictionary options) throws SoftwareException {
		return references(type, id, false);
	}

	public boolean isComponentEnabled(String type, String id) throws SoftwareException {
		Object real = getComponent(type, id).getRealComponent();
		return real instanceof Bundle ? ((Bundle) real).getState() == Bundle.ACTIVE : !((DeploymentPackage) real).isStale();
	}

	public void setComponentEnabled(String type, String id, Boolean enabled) throws SoftwareException {
		if (Boolean.TRUE.equals(enabled)) {
			activateComponent(type, id, null);
		} else {
			deactivateComponent(type, id, null, null);
		}
	}

	public void activateComponent(String type, String id, Dictionary props) throws SoftwareException {
		try {
			bundle(type, id).start();
		} catch (org.osgi.framework.BundleException e) {
			throw new SoftwareException("Failed to start bundle " + id, e);
		}
	}

	public void deactivateComponent(String type, String id, String condition, Dictionary props) throws SoftwareException {
		try {
			bundle(type, id).stop();
		} catch (org.osgi.framework.BundleException e) {
			throw new SoftwareException("Failed to stop bundle " + id, e);
		}
	}

	/** The IDs of the services that the bundle registered. */
	public String[] getComponentInstances(String type, String id) throws SoftwareException {
		ServiceReference[] refs = bundle(type, id).getRegisteredServices();
		String[] ids = new String[refs == null ? 0 : refs.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = String.valueOf(refs[i].getProperty("service.id"));
		}
		return ids;
	}

	public void updateComponent(String type, String id, Dictionary props, InputStream in) throws SoftwareException {
		getComponent(type, id).update(new Resource(null, type, in), props);
	}

	public void updateComponent(String type, String id, Dictionary props, String location) throws SoftwareException {
		updateComponent(type, id, props, open(location));
	}

	public void uninstallComponent(String type, String id, Dictionary props) throws SoftwareException {
		getComponent(type, id).uninstall(props);
	}

	public SoftwareResource openResource(String url, String type, Dictionary params) throws SoftwareException {
		components(type); // fails for a type that is not supported
		return new Resource(url, type, null);
	}

	private SoftwareComponent[] components(String type) throws SoftwareException {
		SoftwareComponent[] all = getComponents(type);
		if (all == null) {
			throw new SoftwareException("Unsupported software type " + type);
		}
		return all;
	}

	private DeploymentAdmin deploymentAdmin(String type) throws SoftwareException {
		DeploymentAdmin da = DP.equals(type) ? (DeploymentAdmin) deploymentAdmin.getService() : null;
		if (da == null) {
			throw new SoftwareException("Unsupported software type " + type);
		}
		return da;
	}

	private Bundle bundle(String type, String id) throws SoftwareException {
		Object real = getComponent(type, id).getRealComponent();
		if (!(real instanceof Bundle)) {
			throw new SoftwareException("Not supported for " + type);
		}
		return (Bundle) real;
	}

	private String header(String type, String id, String name) throws SoftwareException {
		Object real = getComponent(type, id).getRealComponent();
		return real instanceof Bundle ? ((Bundle) real).getHeaders().get("Bundle-" + name)
				: ((DeploymentPackage) real).getHeader("DeploymentPackage-" + name);
	}

	private String[] references(String type, String id, boolean incoming) throws SoftwareException {
		Object real = getComponent(type, id).getRealComponent();
		List bundles = new ArrayList();
		if (real instanceof Bundle) {
			bundles.add(real);
		} else {
			BundleInfo[] infos = ((DeploymentPackage) real).getBundleInfos();
			for (int i = 0; i < infos.length; i++) {
				bundles.add(((DeploymentPackage) real).getBundle(infos[i].getSymbolicName()));
			}
		}
		List ids = new ArrayList();
		for (Object o : bundles) {
			BundleWiring wiring = o == null ? null : ((Bundle) o).adapt(BundleWiring.class);
			List wires = wiring == null ? new ArrayList() : incoming ? wiring.getProvidedWires(null) : wiring.getRequiredWires(null);
			for (Object w : wires) {
				Bundle other = incoming ? ((BundleWire) w).getRequirer().getBundle() : ((BundleWire) w).getProvider().getBundle();
				String otherId = String.valueOf(other.getBundleId());
				if (other != o && !ids.contains(otherId)) {
					ids.add(otherId);
				}
			}
		}
		return (String[]) ids.toArray(new String[0]);
	}

	private void post(String event, String type) {
		EventAdmin ea = (EventAdmin) eventAdmin.getService();
		if (ea != null) {
			Hashtable props = new Hashtable();
			props.put("swadmin.software.type", type);
			ea.postEvent(new Event(EVENT_PREFIX + event, (Dictionary) props));
		}
	}

	private static InputStream open(String location) throws SoftwareException {
		try {
			return new URL(location).openStream();
		} catch (IOException e) {
			throw new SoftwareException("Cannot read " + location, e);
		}
	}

	/** Software at a URL, or already in a stream; download reads it into memory. */
	private final class Resource implements SoftwareResource {
		private final String url;
		private final String type;
		private InputStream content;

		Resource(String url, String type, InputStream content) {
			this.url = url;
			this.type = type;
			this.content = content;
		}

		public void download(Dictionary params) throws SoftwareException {
			try (InputStream in = open(url)) {
				content = new ByteArrayInputStream(in.readAllBytes());
			} catch (IOException e) {
				throw new SoftwareException("Cannot read " + url, e);
			}
		}

		public SoftwareComponent[] install(Dictionary params) throws SoftwareException {
			return installComponent(type, stream(), params);
		}

		InputStream stream() throws SoftwareException {
			return content != null ? content : open(url);
		}
	}

	/** A bundle or a deployment package. */
	private final class Component implements SoftwareComponent {
		private final Object real;

		Component(Object real) {
			this.real = real;
		}

		String id() {
			return real instanceof Bundle ? String.valueOf(((Bundle) real).getBundleId()) : ((DeploymentPackage) real).getName();
		}

		public Object getRealComponent() {
			return real;
		}

		public void update(SoftwareResource resource, Dictionary params) throws SoftwareException {
			try {
				if (real instanceof Bundle) {
					((Bundle) real).update(((Resource) resource).stream());
				} else {
					deploymentAdmin(DP).installDeploymentPackage(((Resource) resource).stream());
				}
			} catch (SoftwareException e) {
				throw e;
			} catch (Exception e) {
				throw new SoftwareException("Failed to update " + id(), e);
			}
		}

		/** Param swadmin.uninstall.forced "true" forces a deployment package out. */
		public void uninstall(Dictionary params) throws SoftwareException {
			try {
				if (real instanceof Bundle) {
					((Bundle) real).uninstall();
				} else if (params != null && "true".equals(params.get("swadmin.uninstall.forced"))) {
					((DeploymentPackage) real).uninstallForced();
				} else {
					((DeploymentPackage) real).uninstall();
				}
			} catch (Exception e) {
				throw new SoftwareException("Failed to uninstall " + id(), e);
			}
		}

		public String toString() {
			return real instanceof Bundle ? "bundle " + id() : "deployment package " + id();
		}
	}
}
