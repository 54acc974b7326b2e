package com.zalnoren.tools.iagent.ext.rpc.internal;

import com.zalnoren.tools.iagent.ext.rpc.RemoteVMAdmin;
import com.zalnoren.tools.iagent.rpc.AbstractRemoteAdmin;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Remote administration of the Virtual Machine.
 */
public final class RemoteVMAdminImpl extends AbstractRemoteAdmin implements RemoteVMAdmin {
    
    /**
     * The name of the base init file.
     */
    private static final String DEFAULT_PRS = "default.prs";
    
    /**
     * The accepted prefix of a configurable.
     */
    private static final String CONFIGURABLE_PREFIX = "addon";
    

    /**
     * The name of the startup script.
     */
    private final static String STARTUP_SCRIPT_WIN = "server.bat";

    /**
     * The name of the startup script.
     */
    private final static String STARTUP_SCRIPT_LIN = "server.sh";

    /**
     * The name of the environment variable, which specifies the
     * extensions files - i.e. 'EXT_FILES'.
     */
    private final static String EXT_FILES_VAR = "EXT_FILES";

    /** 
     * The separator, used between the different extension files.
     */
    private final static String EXT_FILES_SEPARATOR = " ";

    /**
     * <object private>
     * Flag indicating whether the virtual machine is started under 
     * Windows or not.
     */
    private static boolean isWindows = System.getProperty("os.name", "windows")
            .toLowerCase().indexOf("win") != -1;

    /**
     * <object private>
     * This field stores the service registrartion.
     */
    protected ServiceRegistration registration;

    
// javadoc inherited
    public Class[] remoteInterfaces() {
        return new Class[] {RemoteVMAdmin.class};
    }

// javadoc inherited
    public void register(BundleContext bc) {
        registration = bc.registerService(RemoteVMAdmin.class.getName(), this, null);
    }

// javadoc inherited
    public void unregister() {
        if(registration != null) {
            registration.unregister();
            registration = null;
        }
    }

// javadoc inherited
    public Object listConfigurables(Map props) {
        List result = new ArrayList();
        File curDir = new File("").getAbsoluteFile();
        File defaultPrs = new File(curDir, DEFAULT_PRS);
        if (defaultPrs.exists()) {
            result.add(defaultPrs.getName());
        }
        File[] files = curDir.listFiles();
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            if (name.startsWith(CONFIGURABLE_PREFIX)) {
                result.add(name);
            }
        }
        return result;
    }

// javadoc inherited
    public Object readConfigurable(String key, Map props) {
        try {
            checkAccess(key);
            File curDir = new File("").getAbsoluteFile();
            File file = new File(curDir, key);
            return new FileInputStream(file);
        } catch (IOException e) {
            return new com.zalnoren.tools.iagent.Error(-1, NLS.fmt(NLSMessages.RemoteVMAdminImpl_CannotRead, key, e.getMessage()));
        }
    }

// javadoc inherited
    public Object writeConfigurable(String key, InputStream data, Map props) {
        OutputStream fos = null;
        try {
            checkAccess(key);
            File curDir = new File("").getAbsoluteFile();
            File file = new File(curDir, key);
            fos = new FileOutputStream(file);
            byte[] buf = new byte[4096];
            int count = 0;
            while ((count = data.read(buf)) != -1) {
                fos.write(buf, 0, count);
            }
            fos.flush();
            return null;
        } catch (IOException e) {
            return new com.zalnoren.tools.iagent.Error(-1, NLS.fmt(NLSMessages.RemoteVMAdminImpl_CannotWrite, key, e.getMessage()));
        } finally {
            if (data != null) {
                try {
                    data.close();
                } catch (IOException e) {}
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {}
            }
        }
    }

// javadoc inherited
    public Object isAddonEnabled(String key, Map props) {
        BufferedReader br = null;
        try {
            checkAccess(key);
            File startupScript = getStartupScript();
            br = new BufferedReader(new FileReader(startupScript));
            String tmp = null;
            while ((tmp = br.readLine()) != null) {
                if (isVarSetupLine(tmp, EXT_FILES_VAR) && isAddonSet(tmp, key)) {
                    return Boolean.TRUE;
                }
            }
        } catch (IOException e) {
            return new com.zalnoren.tools.iagent.Error(-1, e.getMessage());
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ignored) {}
            }
        }
        return Boolean.FALSE;
    }

// javadoc inherited
    public Object setAddonEnabled(String key, boolean enable, Map props) {
        BufferedReader br = null;
        PrintWriter pw = null;
        try {
            checkAccess(key);
            checkScriptValue(key);
            File startupScript = getStartupScript();
            br = new BufferedReader(new FileReader(startupScript));

            List lines = new ArrayList();
            String tmp = null;
            while ((tmp = br.readLine()) != null) {
                lines.add(tmp);
            }
            br.close();
            br = null;

            final boolean changed = setAddonEnabled0(lines, key, enable);
            if (!changed) {
                return null;
            }
            pw = new PrintWriter(new FileOutputStream(startupScript));
            for (Iterator it = lines.iterator(); it.hasNext();) {
                tmp = (String) it.next();
                pw.println(tmp);
            }
            if (pw.checkError()) {
                return new com.zalnoren.tools.iagent.Error(-1, NLS.fmt(NLSMessages.RemoteVMAdminImpl_CannotWrite, startupScript.getName(), key));
            }
            return null;
        } catch (IOException e) {
            return new com.zalnoren.tools.iagent.Error(-1, e.getMessage());
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ignored) {}
            }
            if (pw != null) {
                pw.close();
            }
        }
    }

    
// javadoc inherited
    protected ServiceRegistration getServiceRegistration() {
        return registration;
    }
    
    /**
     * <static private>
     * Checks whether the related operation is allowed for 
     * the specified key.
     * @param key The key of the check.
     * @throws IOException If the check operation turns unsuccessful.
     */
    private static void checkAccess(String key) throws IOException {
        if (DEFAULT_PRS.equals(key)) {
            return;
        } else if (key.startsWith(CONFIGURABLE_PREFIX)
                && key.indexOf('/') == -1 && key.indexOf('\\') == -1) {
            // only plain file names in the working directory are accepted
            return;
        }
        throw new IOException(NLS.fmt(NLSMessages.RemoteVMAdminImpl_NoPermissions, key));
    }

    /**
     * <static private>
     * Checks whether the specified key consists only of file name characters,
     * which can be placed as a value in the startup script.
     * @param key The key of the check.
     * @throws IOException If the key contains other characters.
     */
    private static void checkScriptValue(String key) throws IOException {
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (!Character.isLetterOrDigit(c) && "._-+".indexOf(c) == -1) {
                throw new IOException(NLS.fmt(NLSMessages.RemoteVMAdminImpl_NoPermissions, key));
            }
        }
    }
    
    /**
     * <static private>
     * Provides a file, representing the startup script, under
     * the current working directory.
     * @return The startup script file.
     * @throws FileNotFoundException If there is no startup script.
     */
    private static File getStartupScript() throws FileNotFoundException {
        File curDir = new File("").getAbsoluteFile();
        File script = null;
        if (isWindows) {
            script = new File(curDir, STARTUP_SCRIPT_WIN);
        } else {
            script = new File(curDir, STARTUP_SCRIPT_LIN);
        }
        if (!script.exists()) {
            throw new FileNotFoundException(NLSMessages.RemoteVMAdminImpl_StartupScriptNotFound);
        }
        return script;
    }
    
    /**
     * <static private>
     * Processes the environment variable setups and makes appropriate 
     * changes in it - i.e. either removes the specified 'key' from the 
     * specified environment variable, appends it to the first setup line
     * of the variable or adds 'key' as a completely new value of the concrete 
     * environment variable.<br>
     * The returned value indicates whether the specified environment variable
     * setups list has been changed.
     * @param lines The lines, containing the environment variables setups.
     * @param key Specifies the addon, which needs to be added or removed -
     *            i.e. this is the file name of the addon.
     * @param enable A flag indicating whether the addon needs to be enabled 
     *               or disabled.
     * @return A flag indicating whether the environment variable setups list
     *               has been changed.
     */
    private static boolean setAddonEnabled0(List lines, String key, boolean enable) {
        int position = 0;
        int firstFound = -1;
        int setFound = -1;
        for (final Iterator it = lines.iterator(); it.hasNext(); ++position) {
            final String tmp = (String) it.next();
            if (setFound != -1) {
                continue;
            } else if (isVarSetupLine(tmp, EXT_FILES_VAR)) {
                if (isAddonSet(tmp, key)) {
                    if (enable) {
                        return false;
                    }
                    setFound = position;
                }
                if (firstFound == -1) {
                    firstFound = position;
                }
            }
        }//end-for
        
        if (enable) {
            if (firstFound != -1) {
                String tmp = (String) lines.get(firstFound);
                tmp = addAddon(tmp, key);
                lines.set(firstFound, tmp);
            } else {
                int pos = 0;
                if (isWindows) {
                    // insert right after the 'setlocal' line, or at the end
                    for (final Iterator it = lines.iterator();
                                it.hasNext(); ++pos) {
                        final String tmp = (String) it.next();
                        if ("setlocal".equals(tmp)) {
                            ++pos;
                            break;
                        }
                    }
                } else if (lines.size() > 0) {
                    pos = 1;
                }
                String line = createVarSetupLine(EXT_FILES_VAR, key);
                lines.add(pos, line);
                if (!isWindows) {
                    line = "export EXT_FILES";
                    lines.add(pos + 1, line);
                }
            }
        } else {
            if (setFound != -1) {
                String tmp = (String) lines.get(setFound);
                tmp = removeAddon(tmp, key);
                lines.set(setFound, tmp);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * <static private>
     * Provides a flag indicating whether the specified line contains setup 
     * operation for the specified variable. The line is compared 
     * to the following expression: 'VAR=' (on Windows 'set VAR=') where
     * 'VAR' is a placeholder for the argument value.
     * @param line The line, containing the setup operation.
     * @param key The variable, which is setup by the setup operation in the 
     *            specified line.
     * @return A flag indicating whether the specified line contains setup 
     *         operation for the specified variable.
     */
    private static boolean isVarSetupLine(String line, String key) {
        int eqPos = line.indexOf("=");
        if (eqPos == -1) {
            return false;
        }
        String export = line.substring(0, eqPos).trim();
        if (isWindows) {
            if (!export.toLowerCase().startsWith("set")) {
                return false;
            }
            export = export.substring("set".length());
            if (export.length() == 0 || !Character.isWhitespace(export.charAt(0))) {
                return false;
            }
            export = export.trim();
        }
        return export.equals(key);
    }

    /**
     * <static private>
     * Provides a flag indicating whether the specified key has been set up 
     * for the specified variable setup line.
     * @param line The variable setup line to be checked.
     * @param key The key to be checked against the line.
     * @return A flag indicating whether the specified key has been set up 
     *         for the specified variable setup line.
     */
    private static boolean isAddonSet(String line, String key) {
        int eqPos = line.indexOf("=");
        if (eqPos == -1) {
            return false;
        }
        String addOnsStr = line.substring(eqPos + 1).trim();
        if (!isWindows) {
            if (addOnsStr.startsWith("\"")) {
                addOnsStr = addOnsStr.substring(1).trim();
            }
            if (addOnsStr.endsWith("\"")) {
                addOnsStr = addOnsStr.substring(0, addOnsStr.length() - 1).trim();
            }
        }
        int beg = 0;
        int length = addOnsStr.length();
        while (beg < length) {
            int eq = addOnsStr.indexOf(EXT_FILES_SEPARATOR, beg);
            eq = eq == -1 ? length : eq;
            String addon = addOnsStr.substring(beg, eq);
            if (addon.equals(key)) {
                return true;
            }
            beg = eq + 1;
        }
        return false;
    }

    /**
     * <static private>
     * Creates the setup line for the specified setup variable and adds 
     * the specified key to its list of values.
     * @param variable The name of the variable.
     * @param key The key to be added to the list of its values.
     * @return The setup command.
     */
    private static String createVarSetupLine(String variable, String key) {
        if (isWindows) {
            return "set " + variable + "=" + key;
        } else {
            return variable + "=\"" + key + "\"";
        }
    }

    /**
     * <static private>
     * Adds the specified key to the specified variable setup line.
     * @param varSetupLine The variable setup line to be changed.
     * @param key The key, which needs to be added.
     * @return The new variable setup line.
     */
    private static String addAddon(String varSetupLine, String key) {
        int index = varSetupLine.length();
        if (!isWindows && varSetupLine.endsWith("\"")) {
            index -= 1;
        }
        String before = key;
        if (index > 0) {
            String str = varSetupLine.substring(index - 1, index);
            if (!EXT_FILES_SEPARATOR.equals(str)
                    && !"=".equals(str)
                    && !"\"".equals(str)) {
                before = EXT_FILES_SEPARATOR + before;
            }
        }
        return varSetupLine.substring(0, index)
            + before + varSetupLine.substring(index);
    }
    
    /**
     * <static private>
     * Removes the specified key from the specified variable setup line.
     * @param varSetupLine The line to be changed.
     * @param key The key, which needs to be removed.
     * @return The new varibale setup line.
     */
    private static String removeAddon(String varSetupLine, String key) {
        int index = 0;
        int eqPos = varSetupLine.indexOf("=");
        if (eqPos != -1) {
            index = eqPos + 1;
        }
        int length = varSetupLine.length();
        int keyLength = key.length();
        while (index < length) {
            int keyStartPos = varSetupLine.indexOf(key, index);
            if (keyStartPos == -1) {
                break;
            }
            int delBeg = keyStartPos;
            int delCount = keyLength;
            if (keyStartPos > 0) {
                String before = varSetupLine.substring(keyStartPos - 1, keyStartPos);
                if (EXT_FILES_SEPARATOR.equals(before)) {
                    delBeg -= 1;
                    delCount += 1;
                } else if (!"=".equals(before) && !"\"".equals(before)) {
                    index = keyStartPos + keyLength;
                    continue;
                }
            }
            if (keyStartPos + keyLength < length) {
                String after = varSetupLine.substring(keyStartPos + keyLength
                        , keyStartPos + keyLength + 1);
                if (!EXT_FILES_SEPARATOR.equals(after) && !"\"".equals(after)) {
                    index = keyStartPos + keyLength;
                    continue;
                }
            }
            return varSetupLine.substring(0, delBeg)
                    + varSetupLine.substring(delBeg + delCount);
        }
        return varSetupLine;
    }

}
