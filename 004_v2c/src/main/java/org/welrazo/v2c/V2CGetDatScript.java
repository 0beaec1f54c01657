/*
 * Loads the system script getdat.js at most once per reload on Java 1.6 or later, and keeps the
 * single resulting instance. Thread requests go through the static getDat, which wraps the panel
 * and calls the script's getDat function. getInstance does the lazy load. reload stops the current
 * instance and forces a fresh load. createGetDatScript is the factory that builds the script
 * action and runs it once.
 */
package org.welrazo.v2c;

import java.security.AccessControlContext;
import java.security.PrivilegedExceptionAction;

public class V2CGetDatScript extends V2CSystemScript {
    
    static final String sScriptFileName = "getdat.js";
    /**
     * Set on the first getInstance call whether or not loading succeeds, so a failed load keeps
     * returning null without retrying; only reload clears it.
     */
    private static boolean bLoadTried;
    /**
     * 唯一のインスタンス。最初の要求時に作成される。
     */
    private static V2CGetDatScript vGetDatScript;
    
    private static V2CGetDatScript getInstance() {
        // Before Java 1.6 there is no script engine support, so callers always get null.
        if (!V2CApp.javaVersionEqualOrGreaterThan(1, 6)) return null;
        if (!bLoadTried) {
            // The flag is raised before createSystemScript so that a load that returns null is not
            // attempted again on the next request.
            bLoadTried = true;
            V2CGetDatScript vGetDatScript =
                (V2CGetDatScript)V2CScriptUtil.createSystemScript(sScriptFileName);
            V2CGetDatScript.vGetDatScript = vGetDatScript;
        }
        return vGetDatScript;
    }
    
    static void reload() {
        if (!V2CApp.javaVersionEqualOrGreaterThan(1, 6)) return;
        V2CGetDatScript vGetDatScript = V2CGetDatScript.vGetDatScript;
        if (vGetDatScript != null) {
            // The old instance is stopped before its reference is dropped, so two script instances
            // never run side by side.
            vGetDatScript.stop();
            V2CGetDatScript.vGetDatScript = null;
        }
        V2CScriptUtil.printMessage(sScriptFileName + "を読み込んでいます…");
        // Clearing the flag makes the following getInstance call attempt a new load instead of
        // returning the cached null.
        bLoadTried = false;
        vGetDatScript = getInstance();
        V2CScriptUtil.printMessage(sScriptFileName +
                                   "を読み込" + (vGetDatScript != null ? "みました。" : "めませんでした。"));
    }
    
    static V2CGetDatScript createGetDatScript(String script,
                                              V2CScriptClassLoader classLoader,
                                              AccessControlContext accessControlContext) {
        V2CScriptApp scriptApp = new V2CScriptApp(sScriptFileName);
        String errMsg = null;
        PrivilegedExceptionAction action = null;
        try {
            // Asks for the "JavaScript" engine; a thrown exception is kept only as its message for
            // the error report below.
            action = V2CJSE6Util.createScriptAction("JavaScript",
                                                    script,
                                                    scriptApp,
                                                    classLoader,
                                                    accessControlContext,
                                                    false);
        } catch (Exception e) {
            errMsg = e.getMessage();
        }
        // A null action covers both an exception and a null return; the fallback text is used when
        // the exception carried no message.
        if (action == null) {
            V2CScriptUtil.setErrorMessage(errMsg != null ? errMsg
                                          : "アクションの作成に失敗しました。");
            return null;
        }
        V2CGetDatScript getDatScript =
            new V2CGetDatScript(action, scriptApp, classLoader, accessControlContext);
        // exec runs once here, before any getDat call has set an invoke function on the action.
        getDatScript.exec();
        return getDatScript;
    }
    
    static Object getDat(V2CThreadPanel vThreadPanel) {
        if (vThreadPanel == null) return null;
        V2CGetDatScript getDatScript = getInstance();
        if (getDatScript == null) return null;
        return getDatScript.getDat(V2CScriptThread.createScriptThread(vThreadPanel));
    }
    
    private V2CGetDatScript(PrivilegedExceptionAction action,
                            V2CScriptApp scriptApp,
                            V2CScriptClassLoader classLoader,
                            AccessControlContext accessControlContext) {
        super(action, scriptApp, classLoader, accessControlContext);
    }
    
    synchronized Object getDat(V2CScriptThread vThreadObject) {
        // While the inherited bReloading flag is set, requests return null instead of touching the
        // script.
        if (bReloading) return null;
        // Points the action at the script's getDat function with the thread wrapper as its only
        // argument, then exec runs it; synchronized so concurrent callers cannot swap each other's
        // invoke target between these two steps.
        V2CJSE6Util.setInvokeFunction(vPrivilegedExceptionAction,
                                      "getDat",
                                      new Object[] { vThreadObject });
        return exec();
    }
}
