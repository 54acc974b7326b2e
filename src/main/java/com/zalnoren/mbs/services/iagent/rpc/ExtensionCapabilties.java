/*
 * Holds string keys naming remote capabilities; the class exposes only constants, and its private
 * constructor stops it from being instantiated.
 */
package com.zalnoren.mbs.services.iagent.rpc;

public final class ExtensionCapabilties {

  public static final String WEB_ADMIN_SUPPORT = "remote.web.admin.support";
  
  public static final String CONFIG_ADMIN_SUPPORT = "remote.config.admin.support";

  public static final String SOFTWARE_COMPONENTS_SUPPORT = "remote.software.components.support";
  
  private ExtensionCapabilties() {
    //cannot be instantiated
  }
}
