package com.zalnoren.tools.iagent.ext.remoteconfig.rpc;

import com.zalnoren.tools.iagent.rpc.RemoteServiceIDProvider;

import java.io.IOException;
import java.util.Dictionary;

public interface RemoteServerAdmin extends RemoteServiceIDProvider {

  public static final String REMOTE_SEVER_EVENT = "remote_server_event";

  public static final String CONFIGURATION_SERVER_SUPPORT = "remote.configuration.server.support";

  public static final String KEY = "$key";
  public static final String SERVER_ID_KEY = "server.id";
  public static final String SERVER_NAME_KEY = "server.name";
  public static final String SERVER_TARGET_KEY = "server.targetURI";
  public static final String SERVER_USERNAME_KEY = "server.username";
  public static final String SERVER_USERPASS_KEY = "server.password";
  public static final String SERVER_PASS_KEY = "server.serverPass";
  public static final String SERVER_AUTH_TYPE_KEY = "server.authType";

  /**
   * List the registered servers as dictionaries
   * @return the list of the currently registered serves as dictionaries
   */
  public abstract Dictionary[] listServers();

  /**
   * Get information for server as a dictionary
   * @param serverID the unique server identifier
   * @return info for the server as a dictionary
   */
  public abstract Dictionary getServer(String serverID);

  /**
   * Get information for server as a dictionary
   * @param serverID the server identifier
   * @param uniqueID server identifier vs. unique server identifier
   * @return info for the server as a dictionary
   */
  public abstract Dictionary getServer(String serverID, boolean uniqueID);

  /**
   * Add info about new DM server
   *
   * @param serverInfo dictionary with properties for the new server
   *        serverInfo CANNOT be null
   * @return unique ID of the server if add was successful, <code>Error</code>
   * object otherwise
   */
  public abstract Object addServer(Dictionary serverInfo);

  /**
   * Remove DM Server
   *
   * @param id the unique ID of the server to remove
   * @return <code>true</code> if remove was successful, <code>Error</code>
   * otherwise
   */
  public abstract Object removeServer(Object id);

  /**
   * Update the server using the specified dictionary.
   * Update is allowed for all parameters of the server. The dictionary must
   * contain all parameters needed to create new server.
   *
   * @param serverInfo dictionary with parameters of the server
   * @return <code>true</code> if update was successful or <code>false</code> otherwise
   */
  public abstract boolean updateServer(Dictionary serverInfo);

  /**
   * Connect to DM Server
   *
   * @param id the unique ID of the DM server to which to connect to
   * @return <code>true</code> if connect is successful, <code>false</code> or <code>Error</code> otherwise
   */
  public abstract Object connect(Object id);

  /**
   * Disconnect from a DM Server
   *
   * @param id the unique ID of the DM server from which to disconnect
   * @return <code>true</code> if disconnect is successful, <code>Error</code>
   * otherwise
   */
  public abstract Object disconnect(Object id) throws IOException;

  /**
   * Returns the unique ID of the server of the currently established connection
   *
   * @return the unique ID of the connected server or <code>null</code>
   */
  public abstract Object getCurrentConnectionServer();
  
  /**
   * Returns device identifier
   *
   * @return the device identifier value that should uniquely identify the device,
   *         or <code>null</code> if it is not available.
   */
  public abstract Object getDeviceId();
}
