/*
 * Holds the bundle's message texts as public static strings that other classes read directly, such
 * as the prefix RemoteSoftwareAdminImpl puts before a failure text. A static initializer hands the
 * bundle name and this class to NLS.initializeMessages once, when the class is first used. Because
 * of that, the fields hold their texts before any caller can read them.
 */
package com.zalnoren.tools.iagent.ext.rpc.internal;

import com.zalnoren.util.propertiesfile.NLS;

/**
 * The bundle's messages, filled from messages.properties beside this class.
 */
public final class NLSMessages {
	/**
	 * Base name given to the initializer; it shares this class's package, so the message file is
	 * found next to the class. It is written without a file extension.
	 */
	private static final String BUNDLE_NAME = "com.zalnoren.tools.iagent.ext.rpc.internal.messages"; //$NON-NLS-1$

	/**
	 * None of these fields is assigned in this class, so they stay public, static and non-final
	 * for the initializer to set. A field it leaves unset keeps the default null, and string
	 * concatenation would print that as the text null.
	 */
	public static String Activator_CommsRegFailed;
	public static String Activator_LDAPParseFailed;
	public static String DMSessionAdvisor_SyncMLDebug;
	public static String RemoteMPRMAppAdminImpl_AppNotAvail;
	public static String RemoteMPRMAppAdminImpl_InstallFailed;
	public static String RemoteMPRMAppAdminImpl_MgmtAgentNotAvail;
	public static String RemoteMPRMAppAdminImpl_UninstallFailed;
	public static String RemoteServerAdminImpl_AddDebug;
	public static String RemoteServerAdminImpl_AddFailed;
	public static String RemoteServerAdminImpl_ConnectDebug;
	public static String RemoteServerAdminImpl_ConnectionManagerNotAvail;
	public static String RemoteServerAdminImpl_DisconnectDebug;
	public static String RemoteServerAdminImpl_ErrorTryingToDisconnect;
	public static String RemoteServerAdminImpl_EventSyncDisabled;
	public static String RemoteServerAdminImpl_GetCurrConDebug;
	public static String RemoteServerAdminImpl_NoConnectionForServer;
	public static String RemoteServerAdminImpl_NoServerWithId;
	public static String RemoteServerAdminImpl_PostEvent;
	public static String RemoteServerAdminImpl_RegRemoteAdmin;
	public static String RemoteServerAdminImpl_RemoteAdminRegDone;
	public static String RemoteServerAdminImpl_RemoteAdminUnregDone;
	public static String RemoteServerAdminImpl_RemoveDebug;
	public static String RemoteServerAdminImpl_RemoveFailed;
	public static String RemoteServerAdminImpl_ResultDebug;
	public static String RemoteServerAdminImpl_ServerAddedEvent;
	public static String RemoteServerAdminImpl_ServerRemoved;
	public static String RemoteServerAdminImpl_ServerUpdated;
	public static String RemoteServerAdminImpl_UnregRemoteAdmin;
	public static String RemoteServerAdminImpl_UnregRemoteAdminDone;
	public static String RemoteServerAdminImpl_UpdateDebug;
	public static String RemoteSoftwareAdminImpl_OperationFailed;
	public static String RemoteTEEAdminImpl_EventSynchronizedDisabled;
	public static String RemoteTEEAdminImpl_IOError;
	public static String RemoteTEEAdminImpl_TEEError;
	public static String RemoteVMAdminImpl_CannotRead;
	public static String RemoteVMAdminImpl_CannotWrite;
	public static String RemoteVMAdminImpl_NoPermissions;
	public static String RemoteVMAdminImpl_StartupScriptNotFound;
	public static String SoftwareAdminBundleDelegate_BundlesUninstalled;
	public static String SoftwareAdminBundleDelegate_FailedToInstallBundle;
	public static String SoftwareAdminBundleDelegate_FailedToUnisntallBundle;
	public static String SoftwareAdminBundleDelegate_FailedToUpdateBundle;
	public static String SoftwareAdminHandler_RegEventHandler;
	public static String SoftwareAdminHandler_RegEventHandlerDone;
	public static String SoftwareAdminHandler_UnregHandler;
	public static String SoftwareAdminHandler_UnregHandlerDone;

	static {
		// Runs once, during class initialization, before any static field can be read from
		// outside.
		NLS.initializeMessages(BUNDLE_NAME, NLSMessages.class);
	}

	/**
	 * Private and empty: the class only carries static fields and is never instantiated.
	 */
	private NLSMessages() {
	}
}
