/*
 * Turns SyncML session events for a DM connection into server events posted through
 * RemoteServerAdminImpl.sendEvent. Error types reported during a session are collected, newest
 * first and without duplicates, and joined into the message of the disconnect event. The list is
 * cleared on connect and again after the disconnect event is sent, so each event carries only its
 * own session's errors.
 */
package com.zalnoren.tools.iagent.ext.remoteconfig.rpc.internal;

import com.zalnoren.syncml.common.SyncMLEvent;
import com.zalnoren.syncml.dm.client.manager.Connection;
import com.zalnoren.syncml.dm.client.manager.SessionAdvisor;
import com.zalnoren.tools.iagent.ext.rpc.internal.NLSMessages;
import com.zalnoren.tools.iagent.util.DebugUtils;

import java.util.ArrayList;
import java.util.List;

public final class DMSessionAdvisor implements SessionAdvisor {

  private final RemoteServerAdminImpl serverAdmin;

  /**
   * Error Type strings for the current session, with the newest at index 0 and no duplicates.
   */
  private final List errors = new ArrayList();

  public DMSessionAdvisor(final RemoteServerAdminImpl serverAdmin) {
    this.serverAdmin = serverAdmin;
  }

  public void handleEvent(Connection connection, SyncMLEvent se) {
    if (DebugUtils.DEBUG_ENABLED) {
      DebugUtils.debug(this, NLSMessages.DMSessionAdvisor_SyncMLDebug + se.toString());
    }

    switch (se.getEventID()) {
      case SyncMLEvent.ERROR:
        addErrorMessage(se);
        break;
      case SyncMLEvent.CONNECTED:
        errors.clear();
        serverAdmin.sendEvent(connection.getServer(), RemoteServerAdminImpl.SERVER_CONNECTED);
        break;
      // Event IDs 33 and 34 only reach a break and do nothing, the same as any unmatched ID.
      case 33:
      case 34:
        break;
      case SyncMLEvent.DISCONNECTED:
        serverAdmin.sendEvent(connection.getServer(), RemoteServerAdminImpl.SERVER_DISCONNECTED,
                              formatErrorMessage());
        // Clearing only after formatErrorMessage has run keeps this session's errors in the
        // disconnect message.
        errors.clear();
        break;
    }
  }

  /**
   * @see com.zalnoren.syncml.dm.client.manager.SessionAdvisor#begin
   */
  public void begin(int uiMode) {
    //not interested
  }

  /**
   * @see com.zalnoren.syncml.dm.client.manager.SessionAdvisor#end
   */
  public void end() {
    //not interested
  }

  private void addErrorMessage(final SyncMLEvent se) {
    String type = (String) se.getProperty("Type");
    if (type != null) {
      if (!errors.contains(type)) {
        // Inserting at index 0 puts the latest error first; for example, types A then B give the
        // message "B\n\nA".
        errors.add(0, type);
      }
    }
  }

  private String formatErrorMessage() {
    final StringBuffer errorMessages = new StringBuffer();
    for (int i = 0; i < errors.size(); ++i) {
      errorMessages.append(errors.get(i));
      errorMessages.append('\n');
      errorMessages.append('\n');
    }
    String message = errorMessages.toString().trim();
    // Returns null instead of an empty string when no error was recorded, so the disconnect event
    // then has no message field.
    return (message.length() == 0) ? null : message;
  }
}
