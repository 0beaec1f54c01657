package org.welrazo.v2c;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class loader for scripts. It refuses the application's own classes by name.
 */
public class V2CScriptClassLoader extends URLClassLoader {
    static V2CScriptClassLoader vScriptClassLoader;
    // No separate script jars; getInstance falls back to the launcher jar.
    private static URL[] getScriptJarURLs() {
        return null;
    }
    /**
     * Created once and shared. The method is synchronized so concurrent callers get the same
     * instance.
     */
    public static synchronized V2CScriptClassLoader getInstance() {
        V2CScriptClassLoader scl = vScriptClassLoader;
        if (scl != null) return scl;
        URL[] scriptJars = getScriptJarURLs();
        if (scriptJars == null || scriptJars.length == 0) {
            scriptJars = new URL[] {
                V2CLauncher.getJarFileURL()
            };
        }
        vScriptClassLoader = scl = new V2CScriptClassLoader(scriptJars);
        return scl;
    }
    public V2CScriptClassLoader(URL[] urls) {
        super(urls);
    }
    /**
     * Rejects "V2C" and every org.welrazo.* name before delegation. All three load paths call
     * this, so scripts cannot reach application classes through this loader.
     */
    void checkV2CMainClassName(String name) throws ClassNotFoundException {
        if (name != null) {
            if (name.equals("V2C") || name.startsWith("org.welrazo.")) {
                throw new ClassNotFoundException(name);
            }
        }
    }
    public Class loadClass(String name) throws ClassNotFoundException {
        checkV2CMainClassName(name);
        return super.loadClass(name);
    }
    protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        checkV2CMainClassName(name);
        return super.loadClass(name, resolve);
    }
    protected Class findClass(String name) throws ClassNotFoundException {
        checkV2CMainClassName(name);
        return super.findClass(name);
    }
}
