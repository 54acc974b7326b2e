package com.zalnoren.tools.iagent.ext.remoteconfig.rpc.internal;

import com.zalnoren.syncml.dm.client.manager.ConfigurationListener;
import com.zalnoren.syncml.dm.client.manager.ConfigurationRegistry;
import com.zalnoren.syncml.dm.client.manager.Connection;
import com.zalnoren.syncml.dm.client.manager.ConnectionManager;
import com.zalnoren.syncml.dm.client.manager.Server;
import com.zalnoren.tools.iagent.event.EventData;
import com.zalnoren.tools.iagent.event.EventSynchronizer;
import com.zalnoren.tools.iagent.ext.remoteconfig.rpc.RemoteServerAdmin;
import com.zalnoren.tools.iagent.ext.rpc.internal.Activator;
import com.zalnoren.tools.iagent.ext.rpc.internal.NLSMessages;
import com.zalnoren.tools.iagent.ext.rpc.internal.Unregisterable;
import com.zalnoren.tools.iagent.rpc.AbstractRemoteAdmin;
import com.zalnoren.tools.iagent.rpc.RemoteCapabilitiesManager;
import com.zalnoren.tools.iagent.util.DebugUtils;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.IOException;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

public final class RemoteServerAdminImpl extends AbstractRemoteAdmin
    implements RemoteServerAdmin, ConfigurationListener, Unregisterable {

  /**
   * Name of the type field in the event. This field is always available.
   */
  private static final String EVENT_TYPE_KEY = "type";

  /**
   * Name of the server id field in the event. This field is absent if no server is given.
   *
   * @see #sendEvent(Server, int)
   */
  private static final String EVENT_SERVER_ID = "server.id";
  
  /**
   * Name of the message field in the event. This field is absent if no message is
   * provided.
   *
   * @see #sendEvent(Server, int, String)
   */
  private static final String EVENT_MESSAGE_KEY = "message";

  private static final int NO_SUCH_SERVER_CODE = -30001;

  private static final int CONNECTION_ERROR_CODE = -30002;

  private static final int OPERATION_FAILED_CODE = -30003;

  protected static final int SERVER_ADDED = 1;

  protected static final int SERVER_UPDATED = 2;

  protected static final int SERVER_REMOVED = 4;

  protected static final int SERVER_CONNECTED = 8;

  protected static final int SERVER_DISCONNECTED = 16;

  private static final Class[] CLASSES = new Class[] {RemoteServerAdmin.class};

  private final HashMap dmServersMap = new HashMap();

  private final BundleContext context;

  private ConfigurationRegistry configRegistry;

  private final ServiceTracker connManagerTrack;

  private ServiceRegistration registration;

  private DMSessionAdvisor sessionAdvisor;

  public Class[] remoteInterfaces() {
    return CLASSES;
  }

  public RemoteServerAdminImpl(final BundleContext bc, final Object servObject) {
    if (DebugUtils.DEBUG_ENABLED) {
      DebugUtils.debug(this, NLSMessages.RemoteServerAdminImpl_RegRemoteAdmin);
    }

    if (bc == null) {
      throw new NullPointerException("bc");
    }

    if (servObject == null) {
      throw new NullPointerException("servObject");
    }

    this.context = bc;
    this.configRegistry = (ConfigurationRegistry)servObject;

    this.connManagerTrack = new ServiceTracker(bc, ConnectionManager.class.getName(), null);
    this.connManagerTrack.open();
        
    synchronized (dmServersMap) {
      registration = context.registerService(RemoteServerAdmin.class.getName(), this, null);
      if (DebugUtils.DEBUG_ENABLED) {
        DebugUtils.debug(this, NLSMessages.RemoteServerAdminImpl_RemoteAdminRegDone);
      }
      this.sessionAdvisor = new DMSessionAdvisor(this);
      initServersMap();
    }

    RemoteCapabilitiesManager capMan = Activator.getCapabilitiesManager();
    if (capMan != null) { // Update remote capabilities
      capMan.setCapability(CONFIGURATION_SERVER_SUPPORT, true);
    }
  }

  public synchronized void unregister() {
    if (DebugUtils.DEBUG_ENABLED) {
      DebugUtils.debug(this, NLSMessages.RemoteServerAdminImpl_UnregRemoteAdmin);
    }

    if (registration != null) {
      registration.unregister();
      registration = null;
    }

    if (connManagerTrack != null) {
      connManagerTrack.close();
    }

    this.configRegistry = null;

    RemoteCapabilitiesManager capMan = Activator.getCapabilitiesManager();
    if (capMan != null) { // Update remote capabilities
      capMan.setCapability(CONFIGURATION_SERVER_SUPPORT, false);
    }

    if (DebugUtils.DEBUG_ENABLED) {
      DebugUtils.debug(this, NLSMessages.RemoteServerAdminImpl_UnregRemoteAdminDone);
    }
  }

  /**
   * List the registered servers as dictionaries
   *
   * @return the list of the currently registered serves as dictionaries
   */
  public Dictionary[] listServers() {
    if (dmServersMap.size() == 0) {
      return null;
    } else {
      synchronized (dmServersMap) {
        Collection dmServers = dmServersMap.values();
        Dictionary[] result = new Dictionary[dmServers.size()];
        int i = 0;
        for (Iterator iterator = dmServers.iterator(); iterator.hasNext();) {
          Server dmServer = (Server)iterator.next();
          result[i++] = getServerInfo(dmServer);
        }
        return result;
      }
    }
  }

  /**
   * Get information for server as a dictionary
   *
   * @param serverID
   *          the unique server identifier
   * @return info for the server as a dictionary
   */
  public Dictionary getServer(final String serverID) {
    return getServer(serverID, false);
  }

  /**
   * Get information for server as a dictionary.
   *
   * @param serverID
   *          the server identifier
   * @param uniqueID
   *          server identifier vs. unique server identifier
   * @return info for the server as a dictionary
   */
  public Dictionary getServer(String serverID, boolean uniqueID) {
    Server dmServer = null;
    if (uniqueID) {
      synchronized (dmServersMap) {
        final Collection servers = dmServersMap.values();
        for (final Iterator iterator = servers.iterator(); iterator.hasNext();) {
          final Server nextServer = (Server)iterator.next();
          if (serverID.equals(nextServer.getServerId())) {
            dmServer = nextServer;
            break;
          }
        }
      }
    }

    if (dmServer == null) {
      dmServer = getConfigRegistry().getDMServer(serverID, uniqueID);
    }

    return getServerInfo(dmServer);
  }

  /**
   * Add info about new DM server
   *
   * @param serverData
   *          dictionary with properties for the new server <code>serverData</code> CANNOT be null
   * @return unique ID of the server if add was successful, <code>Error</code> object otherwise
   */
  public Object addServer(Dictionary serverData) {
    if (DebugUtils.DEBUG_ENABLED) {
      DebugUtils.debug(this, NLSMessages.RemoteServerAdminImpl_AddDebug);
    }

    final Server dmServer = createServer(serverData);
    final boolean result = getConfigRegistry().addConfiguration(dmServer);

    if (DebugUtils.DEBUG_ENABLED) {
      DebugUtils.debug(this, NLS.fmt(NLSMessages.RemoteServerAdminImpl_ResultDebug, Boolean.valueOf(result)));
    }

    return result ? dmServer.getId() : new com.zalnoren.tools.iagent.Error(OPERATION_FAILED_CODE,
                                                 NLS.fmt(NLSMessages.RemoteServerAdminImpl_AddFailed, dmServer.getServerId()));
  }

  /**
   * Remove DM Server
   *
   * @param serverId the unique ID of the server to remove
   * @return <code>true</code> if remove was successful, <code>Error</code> otherwise
   */
  public Object removeServer(final Object serverId) {
    if (DebugUtils.DEBUG_ENABLED) {
      DebugUtils.debug(this, NLSMessages.RemoteServerAdminImpl_RemoveDebug);
    }

    final Server server = (Server)dmServersMap.get(serverId);
    if (server == null) {
      final String errorMessage = NLS.fmt(NLSMessages.RemoteServerAdminImpl_NoServerWithId, serverId);
      if (DebugUtils.DEBUG_ENABLED) {
        DebugUtils.debug(this, errorMessage);
      }
      return new com.zalnoren.tools.iagent.Error(NO_SUCH_SERVER_CODE, errorMessage);
    }

    final boolean result = getConfigRegistry().removeConfiguration(server);
    if (DebugUtils.DEBUG_ENABLED) {
      DebugUtils.debug(this, NLS.fmt(NLSMessages.RemoteServerAdminImpl_ResultDebug, Boolean.valueOf(result)));
    }

    if (result) {
      removeServerMapping(server);
      return Boolean.TRUE;
    } else {
      return new com.zalnoren.tools.iagent.Error(OPERATION_FAILED_CODE,
                       NLS.fmt(NLSMessages.RemoteServerAdminImpl_RemoveFailed, server.getServerId()));
    }
  }

  /**
   * Update the server using the specified dictionary. Update is allowed for all parameters of the
   * server. The dictionary must contain all parameters needed to create new server.
   *
   * @param serverData
   *          the dictionary with parameters of the server
   * @return <code>true</code> if update was successful or <code>false</code> otherwise
   */
  public boolean updateServer(final Dictionary serverData) {
    if (DebugUtils.DEBUG_ENABLED) {
      DebugUtils.debug(this, NLSMessages.RemoteServerAdminImpl_UpdateDebug);
    }

    Server server = (Server)dmServersMap.get(serverData.get(KEY));
    if (server == null) {
      return false;
    }
    server = setServerData(server, serverData);
    boolean result = getConfigRegistry().updateConfiguration(server);

    if (DebugUtils.DEBUG_ENABLED) {
      DebugUtils.debug(this, NLS.fmt(NLSMessages.RemoteServerAdminImpl_ResultDebug, Boolean.valueOf(result)));
    }

    return result;
  }

  /**
   * Connect to DM Server
   *
   * @param id
   *          the unique ID of the DM server to which to connect to
   * @return <code>true</code> if connect is successful, <code>false</code> or <code>Error</code> otherwise
   */
  public Object connect(final Object id) {
    if (DebugUtils.DEBUG_ENABLED) {
      DebugUtils.debug(this, NLSMessages.RemoteServerAdminImpl_ConnectDebug);
    }

    final Server server = (Server)dmServersMap.get(id);
    if (server == null) {
      final String errorMessage = NLS.fmt(NLSMessages.RemoteServerAdminImpl_NoServerWithId, id);
      if (DebugUtils.DEBUG_ENABLED) {
        DebugUtils.debug(this, errorMessage);
      }
      return new com.zalnoren.tools.iagent.Error(NO_SUCH_SERVER_CODE, errorMessage);
    }

    final boolean connect = getConnectionManager().connect(server, sessionAdvisor) != null;
    return connect ? Boolean.TRUE : Boolean.FALSE;
  }

  /**
   * Disconnect from a DM Server
   *
   * @param id
   *          the unique ID of the DM server from which to disconnect
   * @return <code>true</code> if disconnect is successful, <code>Error</code> otherwise
   */
  public Object disconnect(final Object id) {
    if (DebugUtils.DEBUG_ENABLED) {
      DebugUtils.debug(this, NLSMessages.RemoteServerAdminImpl_DisconnectDebug);
    }

    final Connection connection = getConnectionManager().getCurrentConnection();
    final Server server = (Server)dmServersMap.get(id);
    if (connection == null) {
      final String errorMessage = NLS.fmt(NLSMessages.RemoteServerAdminImpl_NoServerWithId, id);
      if (DebugUtils.DEBUG_ENABLED) {
        DebugUtils.debug(this, errorMessage);
      }
      return new com.zalnoren.tools.iagent.Error(NO_SUCH_SERVER_CODE, errorMessage);
    }

    if (server != null && server.getId().equals(connection.getServer().getId())) {
      try {
        connection.disconnect();
      } catch (final IOException e) {
        if (DebugUtils.DEBUG_ENABLED) {
          DebugUtils.debug(this, NLSMessages.RemoteServerAdminImpl_DisconnectDebug + e.getLocalizedMessage());
        }
        return new com.zalnoren.tools.iagent.Error(CONNECTION_ERROR_CODE, NLS.fmt(NLSMessages.RemoteServerAdminImpl_ErrorTryingToDisconnect,
                                                        server.getServerId()), e.getLocalizedMessage());
      }
      return Boolean.TRUE;
    } else {
      final String errorMessage = NLS.fmt(NLSMessages.RemoteServerAdminImpl_NoConnectionForServer, id);
      if (DebugUtils.DEBUG_ENABLED) {
        DebugUtils.debug(this, errorMessage);
      }
      return new com.zalnoren.tools.iagent.Error(NO_SUCH_SERVER_CODE, errorMessage);
    }
  }

  /**
   * Returns the unique ID of the server of the currently established connection
   *
   * @return the unique ID of the connected server or <code>null</code>
   */
  public Object getCurrentConnectionServer() {
    if (DebugUtils.DEBUG_ENABLED) {
      DebugUtils.debug(this, NLSMessages.RemoteServerAdminImpl_GetCurrConDebug);
    }

    final Connection connection = getConnectionManager().getCurrentConnection();
    if (connection != null) {
      final Server connectedServer = connection.getServer();
      return connectedServer.getId();
    }
    return null;
  }

  /**
   * @see RemoteServerAdmin#getDeviceId()
   */
  public Object getDeviceId() {
    return System.getProperty("syncml.dm.device.devid");
  }

  /**
   * Notify that a new server was added. Used to send <code>REMOTE_SEVER_EVENT</code> event.
   *
   * @param aServer
   *          the new added server
   */
  public void added(final Server aServer) {
    if (DebugUtils.DEBUG_ENABLED) {
      DebugUtils.debug(this, NLS.fmt(NLSMessages.RemoteServerAdminImpl_ServerAddedEvent, aServer.getServerId()));
    }
    addServerMapping(aServer);
    sendEvent(aServer, SERVER_ADDED);
  }

  /**
   * Notify that a server was removed. Used to send <code>REMOTE_SEVER_EVENT</code> event.
   *
   * @param aServer
   *          the removed server
   */
  public void removed(final Server aServer) {
    if (DebugUtils.DEBUG_ENABLED) {
      DebugUtils.debug(this, NLS.fmt(NLSMessages.RemoteServerAdminImpl_ServerRemoved, aServer.getServerId()));
    }
    removeServerMapping(aServer);
    sendEvent(aServer, SERVER_REMOVED);
  }

  /**
   * Notify that a server was updated. Used to send <code>REMOTE_SEVER_EVENT</code> event.
   *
   * @param aServer
   *          the updated server
   */
  public void updated(final Server aServer) {
    if (DebugUtils.DEBUG_ENABLED) {
      DebugUtils.debug(this, NLSMessages.RemoteServerAdminImpl_ServerUpdated + aServer.getServerId());
    }
    addServerMapping(aServer);
    sendEvent(aServer, SERVER_UPDATED);
  }

  protected synchronized ServiceRegistration getServiceRegistration() {
    return registration;
  }

  /**
   * Send event of the specified <code>type</code> related to the given <code>aServer</code>.
   *
   * @param aServer
   *          the server for which the event should be sent
   * @param type
   *          the type of the event
   */
  protected void sendEvent(final Server aServer, final int type) {
    sendEvent(aServer, type, null);
  }

  /**
   * Send event of the specified <code>type</code> related to the given <code>aServer</code>.
   *
   * @param aServer
   *          the server for which the event should be sent
   * @param type
   *          the type of the event
   * @param aMessage
   *          the message of the event (can be <tt>null</tt>)
   */
  protected void sendEvent(final Server aServer, final int type, final String aMessage) {
    EventSynchronizer synchronizer = Activator.getSynchronizer();

    if (synchronizer != null) {
      Dictionary convertedServerEvent = createServerEvent(aServer, type, aMessage);
      if (DebugUtils.DEBUG_ENABLED) {
        DebugUtils.debug(this, NLS.fmt(NLSMessages.RemoteServerAdminImpl_PostEvent,
                            DebugUtils.convertForDebug(convertedServerEvent), REMOTE_SEVER_EVENT));
      }

      synchronizer.enqueue(new EventData(convertedServerEvent, REMOTE_SEVER_EVENT));
    } else {
      if (DebugUtils.DEBUG_ENABLED) {
        DebugUtils.debug(this, NLSMessages.RemoteServerAdminImpl_EventSyncDisabled);
      }
    }
  }

  private synchronized ConfigurationRegistry getConfigRegistry() {
    if (this.configRegistry != null) {
      return configRegistry;
    } else {
      if (DebugUtils.DEBUG_ENABLED) {
        DebugUtils.debug(this, NLSMessages.RemoteServerAdminImpl_RemoteAdminUnregDone);
      }
      throw new IllegalStateException(NLSMessages.RemoteServerAdminImpl_RemoteAdminUnregDone);
    }
  }

  private ConnectionManager getConnectionManager() {
    ConnectionManager connManager = (ConnectionManager)connManagerTrack.getService();

    if (connManager != null) {
      return connManager;
    } else {
      if (DebugUtils.DEBUG_ENABLED) {
        DebugUtils.debug(this, NLSMessages.RemoteServerAdminImpl_ConnectionManagerNotAvail);
      }
      throw new IllegalStateException(NLSMessages.RemoteServerAdminImpl_ConnectionManagerNotAvail);
    }
  }

  private void initServersMap() {
    final Server[] dmServers = getConfigRegistry().getAllDMServers(this);
    if (dmServers == null || dmServers.length == 0) {
      return;
    }

    for (int i = 0; i < dmServers.length; i++) {
      Server dmServer = dmServers[i];
      addServerMapping(dmServer);
    }
  }

  private static Dictionary getServerInfo(Server server) {
    if (server == null) {
      return null;
    }

    Dictionary info = new Hashtable(8, 1.0f);
    info.put(KEY, server.getId());
    info.put(SERVER_ID_KEY, server.getServerId());
    info.put(SERVER_NAME_KEY, server.getName());
    info.put(SERVER_TARGET_KEY, server.getTargetURI());
    info.put(SERVER_USERNAME_KEY, server.getUsername());
    info.put(SERVER_USERPASS_KEY, server.getPassword());
    info.put(SERVER_PASS_KEY, server.getServerPass());
    info.put(SERVER_AUTH_TYPE_KEY, server.getAuthType());

    return info;
  }

  private static Server createServer(Dictionary serverData) {
    String name = (String)serverData.get(SERVER_NAME_KEY);
    String targetURI = (String)serverData.get(SERVER_TARGET_KEY);
    String username = (String)serverData.get(SERVER_USERNAME_KEY);
    String password = (String)serverData.get(SERVER_USERPASS_KEY);
    String serverId = (String)serverData.get(SERVER_ID_KEY);
    String serverPass = (String)serverData.get(SERVER_PASS_KEY);
    String authType = (String)serverData.get(SERVER_AUTH_TYPE_KEY);

    return new Server(name, targetURI, username, password, serverId, serverPass, authType);
  }

  private static Server setServerData(Server server, Dictionary serverData) {
    server.setName((String)serverData.get(SERVER_NAME_KEY));
    server.setTargetURI((String)serverData.get(SERVER_TARGET_KEY));
    server.setUsername((String)serverData.get(SERVER_USERNAME_KEY));
    server.setPassword((String)serverData.get(SERVER_USERPASS_KEY));
    server.setServerId((String)serverData.get(SERVER_ID_KEY));
    server.setServerPass((String)serverData.get(SERVER_PASS_KEY));
    server.setAuthType((String)serverData.get(SERVER_AUTH_TYPE_KEY));
    return server;
  }

  private static Dictionary createServerEvent(Server aServer, int type, String aMessage) {
    Dictionary props = new Hashtable(3, 1.0f);
    props.put(EVENT_TYPE_KEY, new Integer(type));

    if (aServer != null) {
      props.put(EVENT_SERVER_ID, aServer.getId());
    } 
    
    if (aMessage != null) {
      props.put(EVENT_MESSAGE_KEY, aMessage);
    }

    return props;
  }

  private Object addServerMapping(final Server server) {
    final Object key = server.getId();
    synchronized (dmServersMap) {
      dmServersMap.put(key, server);
    }
    return key;
  }
  
  private void removeServerMapping(final Server server) {
    synchronized (dmServersMap) {
      this.dmServersMap.remove(server.getId());
    }
  }
  
}
