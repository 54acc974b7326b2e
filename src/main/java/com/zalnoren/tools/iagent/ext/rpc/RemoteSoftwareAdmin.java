package com.zalnoren.tools.iagent.ext.rpc;

import com.zalnoren.tools.iagent.rpc.RemoteServiceIDProvider;

import java.io.InputStream;
import java.util.Dictionary;

/**
 * This interface is implemented by the proxy to the remote software administration service.
 */
public interface RemoteSoftwareAdmin extends RemoteServiceIDProvider 
{
    /**
     * See {@link com.zalnoren.mbs.services.swadmin.SoftwareAdmin#getSupportedTypes()}.
     */    
    Object getSupportedTypes() ;

    /**
     * See {@link com.zalnoren.mbs.services.swadmin.SoftwareAdmin#getComponentIDs(String)}.
     */    
    Object getComponentIDs(String type) ;

    /**
     * See {@link com.zalnoren.mbs.services.swadmin.SoftwareAdmin#getComponent(String, String)}.
     */    
    Object getComponent(String type, String id) ;

    /**
     * See {@link com.zalnoren.mbs.services.swadmin.SoftwareAdmin#getComponents(String)}.
     */    
    Object getComponents(String type) ;

    /**
     * See {@link com.zalnoren.mbs.services.swadmin.SoftwareAdmin#installComponent(String, InputStream, Dictionary)}.
     */    
    Object installComponent(String type, InputStream component, Dictionary properties);

    /**
     * See {@link com.zalnoren.mbs.services.swadmin.SoftwareAdmin#installComponent(String, String, Dictionary)}.
     */    
    Object installComponent(String type, String location, Dictionary properties);

    /**
     * See {@link com.zalnoren.mbs.services.swadmin.SoftwareAdmin#getComponentName(String, String)}.
     */    
    Object getComponentName(String type, String id) ;

    /**
     * See {@link com.zalnoren.mbs.services.swadmin.SoftwareAdmin#getComponentDescription(String, String)}.
     */    
    Object getComponentDescription(String type, String id) ;

    /**
     * See {@link com.zalnoren.mbs.services.swadmin.SoftwareAdmin#getComponentVendor(String, String)}.
     */    
    Object getComponentVendor(String type, String id) ;

    /**
     * See {@link com.zalnoren.mbs.services.swadmin.SoftwareAdmin#getComponentVersion(String, String)}.
     */    
    Object getComponentVersion(String type, String id) ;

    /**
     * See {@link com.zalnoren.mbs.services.swadmin.SoftwareAdmin#getComponentProperties(String, String)}.
     */    
    Object getComponentProperties(String type, String id) ;

    /**
     * See {@link com.zalnoren.mbs.services.swadmin.SoftwareAdmin#getIncomingReferences(String, String, String, Dictionary)}.
     */    
    Object getIncomingReferences(String type, String id, String archiveRepo, Dictionary options);

    /**
     * See {@link com.zalnoren.mbs.services.swadmin.SoftwareAdmin#getOutgoingReferences(String, String, String, Dictionary)}.
     */    
    Object getOutgoingReferences(String type, String id, String archiveRepo, Dictionary options);

    /**
     * See {@link com.zalnoren.mbs.services.swadmin.SoftwareAdmin#isComponentEnabled(String, String)}.
     */    
    Object isComponentEnabled(String type, String id);

    /**
     * See {@link com.zalnoren.mbs.services.swadmin.SoftwareAdmin#setComponentEnabled(String, String, Boolean)}.
     */    
    Object setComponentEnabled(String type, String id, Boolean enabled) ;

    /**
     * See {@link com.zalnoren.mbs.services.swadmin.SoftwareAdmin#activateComponent(String, String, Dictionary)}.
     */    
    Object activateComponent(String type, String id, Dictionary properties);

    /**
     * See {@link com.zalnoren.mbs.services.swadmin.SoftwareAdmin#deactivateComponent(String, String, String, Dictionary)}.
     */    
    Object deactivateComponent(String type, String id, String condition, Dictionary properties);

    /**
     * See {@link com.zalnoren.mbs.services.swadmin.SoftwareAdmin#getComponentInstances(String, String)}.
     */    
    Object getComponentInstances(String type, String id) ;

    /**
     * See {@link com.zalnoren.mbs.services.swadmin.SoftwareAdmin#updateComponent(String, String, Dictionary, InputStream)} .
     */    
    Object updateComponent(String type, String id, Dictionary properties, InputStream component) ;
    
    /**
     * See {@link com.zalnoren.mbs.services.swadmin.SoftwareAdmin#updateComponent(String, String, Dictionary, String)} .
     */    
    Object updateComponent(String type, String id, Dictionary properties, String location) ;

    /**
     * See {@link com.zalnoren.mbs.services.swadmin.SoftwareAdmin#uninstallComponent(String, String, Dictionary)}.
     */    
    Object uninstallComponent(String type, String id, Dictionary properties);
}
