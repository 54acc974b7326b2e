/* Stand-in for the host platform: written from what the project calls, not the real product. */
package com.zalnoren.syncml.dm.client.manager;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A DM server's settings. getId() is the unique key given when the object is made; getServerId()
 * is the server identifier that the settings name.
 */
public class Server {
	private static final AtomicLong NEXT_ID = new AtomicLong();

	private final String id = "dmserver." + NEXT_ID.incrementAndGet();
	private String name, targetURI, username, password, serverId, serverPass, authType;

	public Server(String name, String targetURI, String username, String password, String serverId, String serverPass, String authType) {
		this.name = name;
		this.targetURI = targetURI;
		this.username = username;
		this.password = password;
		this.serverId = serverId;
		this.serverPass = serverPass;
		this.authType = authType;
	}

	public String getId() { return id; }
	public String getName() { return name; }
	public String getTargetURI() { return targetURI; }
	public String getUsername() { return username; }
	public String getPassword() { return password; }
	public String getServerId() { return serverId; }
	public String getServerPass() { return serverPass; }
	public String getAuthType() { return authType; }

	public void setName(String name) { this.name = name; }
	public void setTargetURI(String targetURI) { this.targetURI = targetURI; }
	public void setUsername(String username) { this.username = username; }
	public void setPassword(String password) { this.password = password; }
	public void setServerId(String serverId) { this.serverId = serverId; }
	public void setServerPass(String serverPass) { this.serverPass = serverPass; }
	public void setAuthType(String authType) { this.authType = authType; }
}
