/*
 * Lets the remote side subscribe to EventAdmin topics. Each registerEventHandler call registers
 * one EventHandler service for its topic. Every event that handler receives is copied into an
 * EventData and queued on the event synchronizer. register must run first, because it stores the
 * bundle context used for the handler registrations. unregister removes every handler and then the
 * admin service itself.
 */
package com.zalnoren.tools.iagent.ext.rpc.internal;

import com.zalnoren.tools.iagent.event.EventData;
import com.zalnoren.tools.iagent.event.EventSynchronizer;
import com.zalnoren.tools.iagent.ext.rpc.RemoteEventAdmin;
import com.zalnoren.tools.iagent.rpc.AbstractRemoteAdmin;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Forwards the EventAdmin events of the topics that the remote side registers for to the event
 * synchronizer.
 */
public final class RemoteEventAdminImpl extends AbstractRemoteAdmin implements RemoteEventAdmin {

	private static final Class[] CLASSES = new Class[] {RemoteEventAdmin.class};

	/** Handler registrations keyed by topic. */
	private final Map handlers = new HashMap();

	private BundleContext context;

	private ServiceRegistration registration;

	public synchronized void register(BundleContext context) {
		this.context = context;
		registration = context.registerService(RemoteEventAdmin.class.getName(), this, null);
	}

	public synchronized void unregister() {
		for (Iterator it = handlers.values().iterator(); it.hasNext();) {
			((ServiceRegistration) it.next()).unregister();
		}
		// Clearing the map lets a later registerEventHandler call register the same topic again
		// instead of skipping it as a duplicate.
		handlers.clear();
		if (registration != null) {
			registration.unregister();
			registration = null;
		}
	}

	public synchronized void registerEventHandler(final String topic) {
		if (handlers.containsKey(topic)) {
			return;
		}
		Dictionary props = new Hashtable(1, 1f);
		props.put(EventConstants.EVENT_TOPIC, topic);
		EventHandler handler = new EventHandler() {
			public void handleEvent(Event event) {
				forward(topic, event);
			}
		};
		handlers.put(topic, context.registerService(EventHandler.class.getName(), handler, props));
	}

	public synchronized void unregisterEventHandler(String topic) {
		// An unknown topic finds no registration and nothing happens.
		ServiceRegistration reg = (ServiceRegistration) handlers.remove(topic);
		if (reg != null) {
			reg.unregister();
		}
	}

	public Class[] remoteInterfaces() {
		return CLASSES;
	}

	protected synchronized ServiceRegistration getServiceRegistration() {
		return registration;
	}

	/**
	 * Sends the event's properties, with its topic under TOPIC_KEY, as an event of the registered
	 * topic.
	 */
	private static void forward(String topic, Event event) {
		EventSynchronizer synchronizer = Activator.getSynchronizer();
		// Without a synchronizer, the event is dropped.
		if (synchronizer == null) {
			return;
		}
		String[] names = event.getPropertyNames();
		// The capacity is the number of properties plus one for the topic entry, with load factor
		// 1 so all of them fit. For example, an event with 2 properties gets capacity 3.
		Dictionary props = new Hashtable(names.length + 1, 1f);
		for (int i = 0; i < names.length; i++) {
			props.put(names[i], event.getProperty(names[i]));
		}
		props.put(TOPIC_KEY, event.getTopic());
		synchronizer.enqueue(new EventData(props, topic));
	}
}
