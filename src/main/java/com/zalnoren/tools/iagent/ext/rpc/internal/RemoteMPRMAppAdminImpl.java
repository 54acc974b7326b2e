/*
 * Exposes installing, uninstalling, listing and naming service applications to remote callers by
 * passing each call to an ApplicationManagementAgent, and publishes itself in the OSGi framework
 * as the RemoteMPRMAppAdmin service. Each operation returns either its result or an Error object
 * holding a negative code, a message and a stack trace, instead of throwing. register must run
 * first, because it stores the agent; until then agent is null, so any operation hits a
 * NullPointerException, which the outer catch turns into ERROR_MGMT_AGENT_NOT_AVAILABLE.
 */
package com.zalnoren.tools.iagent.ext.rpc.internal;

import com.zalnoren.mprm.gateway.appagent.ApplicationManagementAgent;
import com.zalnoren.mprm.gateway.appagent.ApplicationManagementException;
import com.zalnoren.mprm.gateway.appagent.ServiceApplication;
import com.zalnoren.tools.iagent.ext.rpc.RemoteMPRMAppAdmin;
import com.zalnoren.tools.iagent.rpc.AbstractRemoteAdmin;
import com.zalnoren.tools.iagent.util.DebugUtils;

import java.io.InputStream;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class RemoteMPRMAppAdminImpl extends AbstractRemoteAdmin implements RemoteMPRMAppAdmin
{

    /** the error code for an unavailable Application Management agent */
    private static final int ERROR_MGMT_AGENT_NOT_AVAILABLE = -10000;
    /**
     * Returned when the agent or the application throws ApplicationManagementException during
     * install or uninstall.
     */
    private static final int ERROR_APPLICATION_EXCEPTION = -10001;
    /**
     * Returned when no installed application matches the given service ID.
     */
    private static final int ERROR_APP_NOT_AVAILABLE = -10002;

    /**
     * The single interface that remoteInterfaces reports for this admin.
     */
    private static final Class[] CLASSES = new Class[] {
        RemoteMPRMAppAdmin.class
    };

    private BundleContext bundleContext;
    private ServiceRegistration registration;

    /**
     * Set by register from the service object passed to it; every operation uses it.
     */
    private ApplicationManagementAgent agent;

    /*
     * (non-Javadoc)
     * 
     * @see com.zalnoren.tools.iagent.rpc.AbstractRemoteAdmin#remoteInterfaces()
     */
    public Class[] remoteInterfaces()
    {
        return CLASSES;
    }

    /**
     * Overload that takes the arguments in the other order and delegates to install(Boolean,
     * InputStream).
     */
    public Object install(InputStream is, Boolean start)
    {
        return install(start, is);
    }


    /*
     * (non-Javadoc)
     * 
     * @see com.zalnoren.tools.iagent.ext.rpc.RemoteMPRMAppAdmin#install(java.lang.Boolean, java.io.InputStream)
     */
    public Object install(Boolean start, InputStream is)
    {
        // Nested handlers: the inner one maps agent failures to ERROR_APPLICATION_EXCEPTION, and
        // this outer one maps any other Throwable, such as a null agent, to
        // ERROR_MGMT_AGENT_NOT_AVAILABLE.
        try
        {
            try
            {
                ServiceApplication sa = agent.install(is, start);
                // The caller receives the new application's service ID string, not the
                // ServiceApplication object.
                return sa.getServiceID();
            }
            catch (ApplicationManagementException e)
            {
                return new com.zalnoren.tools.iagent.Error(
                        ERROR_APPLICATION_EXCEPTION, 
                        NLSMessages.RemoteMPRMAppAdminImpl_InstallFailed + DebugUtils.toString(e),
                        DebugUtils.getStackTrace(e));
            }
        }
        catch (Throwable t)
        {
            return new com.zalnoren.tools.iagent.Error(
                    ERROR_MGMT_AGENT_NOT_AVAILABLE, 
                    NLSMessages.RemoteMPRMAppAdminImpl_MgmtAgentNotAvail + DebugUtils.toString(t),
                    DebugUtils.getStackTrace(t));
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalnoren.tools.iagent.ext.rpc.RemoteMPRMAppAdmin#uninstall(java.lang.String)
     */
    public Object uninstall(String id)
    {
        try
        {
            // A null lookup result means the ID is unknown, and it is reported as
            // ERROR_APP_NOT_AVAILABLE rather than as an exception.
            ServiceApplication sa = agent.getInstalledApplication(id);
            if (sa == null)
            {
                return new com.zalnoren.tools.iagent.Error(ERROR_APP_NOT_AVAILABLE, NLSMessages.RemoteMPRMAppAdminImpl_AppNotAvail);
            }
            else
            {
                try
                {
                    sa.uninstall(true);
                }
                catch (ApplicationManagementException e)
                {
                    return new com.zalnoren.tools.iagent.Error(
                            ERROR_APPLICATION_EXCEPTION, 
                            NLSMessages.RemoteMPRMAppAdminImpl_UninstallFailed + DebugUtils.toString(e),
                            DebugUtils.getStackTrace(e));
                }
            }
        }
        catch (Throwable t)
        {
            return new com.zalnoren.tools.iagent.Error(
                    ERROR_MGMT_AGENT_NOT_AVAILABLE, 
                    NLSMessages.RemoteMPRMAppAdminImpl_MgmtAgentNotAvail + DebugUtils.toString(t),
                    DebugUtils.getStackTrace(t));
        }
        // A successful uninstall returns null, so callers can tell success from failure by null
        // versus an Error.
        return null;
    }

    public Object getInstalledApplications()
    {
        try
        {
            ServiceApplication[] sas = agent.getInstalledApplications();
            // A null array and an empty array are both answered with null, so with zero installed
            // applications the caller gets null, not an empty String array.
            if (sas != null && sas.length > 0)
            {
                String[] ids = new String[sas.length];
                for (int i = 0; i < sas.length; i++)
                {
                    ids[i] = sas[i].getServiceID();
                }
                return ids;
            }
            return null;
        }
        catch (Throwable t)
        {
            return new com.zalnoren.tools.iagent.Error(
                    ERROR_MGMT_AGENT_NOT_AVAILABLE, 
                    NLSMessages.RemoteMPRMAppAdminImpl_MgmtAgentNotAvail + DebugUtils.toString(t),
                    DebugUtils.getStackTrace(t));
        }
    }

    public Object getName(String serviceID)
    {
        try
        {
            // Same lookup and not-found handling as in uninstall.
            ServiceApplication sa = agent.getInstalledApplication(serviceID);
            if (sa == null)
            {
                return new com.zalnoren.tools.iagent.Error(ERROR_APP_NOT_AVAILABLE, NLSMessages.RemoteMPRMAppAdminImpl_AppNotAvail);
            }
            else
            {
                return sa.getName();
            }
        }
        catch (Throwable t)
        {
            return new com.zalnoren.tools.iagent.Error(
                    ERROR_MGMT_AGENT_NOT_AVAILABLE, 
                    NLSMessages.RemoteMPRMAppAdminImpl_MgmtAgentNotAvail + DebugUtils.toString(t),
                    DebugUtils.getStackTrace(t));
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalnoren.tools.iagent.rpc.AbstractRemoteAdmin#getServiceRegistration()
     */
    protected ServiceRegistration getServiceRegistration()
    {
        return registration;
    }

    /**
     * Synchronized together with unregister, so setting and clearing registration cannot
     * interleave; a service that is not an ApplicationManagementAgent makes the cast throw to the
     * caller.
     */
    public synchronized void register(BundleContext context, Object service)
    {
        bundleContext = context;

        agent = (ApplicationManagementAgent)service;

        // The registration is stored so that getServiceRegistration and unregister can reach it
        // later.
        registration = bundleContext.registerService(RemoteMPRMAppAdmin.class.getName(), this, null);
    }

    public synchronized void unregister()
    {
        // The null check makes a repeated unregister, or one before register, do nothing.
        if (registration != null)
        {
            registration.unregister();
            registration = null;
        }
    }
}
