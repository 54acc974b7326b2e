package com.zalnoren.tools.iagent.ext.rpc.internal;

import com.zalnoren.mbs.services.swadmin.SoftwareAdmin;
import com.zalnoren.mbs.services.swadmin.SoftwareComponent;
import com.zalnoren.mbs.services.swadmin.SoftwareResource;
import com.zalnoren.tools.iagent.rpc.spi.BundleManagerDelegate;
import com.zalnoren.tools.iagent.util.DebugUtils;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.File;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Properties;

import org.osgi.framework.Bundle;

/**
 * Provides support of Software Admin bundle management functionality.
 */
public final class SoftwareAdminBundleDelegate implements BundleManagerDelegate {

    /**
     * System property indicating whether Software Admin bundle support
     * is available.
     */
    private static final String IAGENT_SWADMIN_BUNDLE_SUPPORT
        = "iagent.swadmin.bundle.support";
    
    /** 
     * The MIME type of bundle resource. 
     */
    private static final String BUNDLE_TYPE = "application/vnd.osgi.bundle";
    
    /**
     * <object private>
     * The software admin service that handles the administration of the 
     * bundles.
     */
    private final SoftwareAdmin admin;
    
    /**
     * Constructs a <code>SoftwareAdminBundleDelegate</code> instance. 
     * @param sw The Software Admin service, may be <code>null</code>.
     */
    public SoftwareAdminBundleDelegate(Object sw) {
        System.setProperty(IAGENT_SWADMIN_BUNDLE_SUPPORT
            , sw != null ? "true" : "false");
        admin = (SoftwareAdmin) sw;
    }
    
// javadoc inherited
    public Object install(String location, InputStream bundle) {
        File tmpFile = null;
        try {
            String fileName = Activator.getFileNameFromLocation(location);
            if (!fileName.toLowerCase().endsWith(".jar")) {
                fileName += ".jar";
            }
            tmpFile = Activator.saveFile(bundle, fileName, null);
            Dictionary params = new Hashtable(2, 1);
            params.put("swadmin.ext.bundle.install.location", location);
            params.put("swadmin.ext.bundle.install.start", Boolean.FALSE);
            SoftwareResource sr 
                = admin.openResource(tmpFile.toURL().toExternalForm()
                        , BUNDLE_TYPE, params);
            sr.download(params);
            SoftwareComponent[] swc = sr.install(params);
            return (Bundle) swc[0].getRealComponent();
        } catch (Exception e) { //includes BundleException
            return new com.zalnoren.tools.iagent.Error(-6000, NLSMessages.SoftwareAdminBundleDelegate_FailedToInstallBundle
                    + DebugUtils.toString(e), DebugUtils.getStackTrace(e));
        } finally {
            if (tmpFile != null) {
                tmpFile.delete();
            }
        }
    }
    
// javadoc inherited
    public Object uninstall(Bundle bundle) {
        try {
            SoftwareComponent sc = findSwComponent(admin, bundle);
            if (sc == null) {
                return alreadyUninstalled(bundle);
            } else {
                Dictionary params = new Hashtable(1, 1);
                params.put("swadmin.uninstall.forced", "true");
                sc.uninstall(params);
            }
        } catch (Exception e) {
            if (bundle.getState() == Bundle.UNINSTALLED) {
                return alreadyUninstalled(bundle);
            }
            return new com.zalnoren.tools.iagent.Error(-6000, NLSMessages.SoftwareAdminBundleDelegate_FailedToUnisntallBundle
                    + DebugUtils.toString(e), DebugUtils.getStackTrace(e));
        }
        return null;
    }
    
// javadoc inherited
    public Object update(Bundle bundle, InputStream newupdate) {
        File file = null;
        try {
            file = Activator.saveFile(newupdate, "jar");
            Dictionary params = new Hashtable(1, 1);
            SoftwareResource resource = admin
                .openResource(file.toURL().toExternalForm(), BUNDLE_TYPE, params);
            SoftwareComponent sc = findSwComponent(admin, bundle);
            if (sc != null) {
                sc.update(resource, params);
            } else {
                return alreadyUninstalled(bundle);
            }
        } catch (Exception e) {
            return new com.zalnoren.tools.iagent.Error(-6000, NLSMessages.SoftwareAdminBundleDelegate_FailedToUpdateBundle
                    + DebugUtils.toString(e), DebugUtils.getStackTrace(e));
        } finally {
            if(file != null) {
                file.delete();
            }
        }
        return null;
    }
    
    /**
     * Removes the Software Admin bundle support system property.
     */
    public static void dispose() {
        Properties props = System.getProperties();
        props.remove(IAGENT_SWADMIN_BUNDLE_SUPPORT);
    }
    
    /**
     * <static private>
     * The error returned when the bundle has no software component any more.
     */
    private static com.zalnoren.tools.iagent.Error alreadyUninstalled(Bundle bundle) {
        Long bid = new Long(bundle.getBundleId());
        String errorMessage = NLS.fmt(NLSMessages.SoftwareAdminBundleDelegate_BundlesUninstalled, bid);
        return new com.zalnoren.tools.iagent.Error(-10000, errorMessage);
    }
    
    /**
     * <static private>
     * Returns a <code>SoftwareComponent</code>, which represents the 
     * specified bundle.
     * @param admin The Software Administration service, which provides an
     *              access to the <code>SoftwareComponent</code> 
     * @param bundle The Bundle, which is to be accessed by the result.
     * @return The <code>SoftwareComponent</code>-ancor for the bundle.
     */
    private static SoftwareComponent findSwComponent(SoftwareAdmin admin, Bundle bundle) {
        SoftwareComponent[] scs = admin.getComponents(BUNDLE_TYPE);
        for (int a = 0; scs != null && a < scs.length; ++a) {
            if (scs[a].getRealComponent().equals(bundle)) {
                return scs[a];
            }
        }
        return null;
    }

}
