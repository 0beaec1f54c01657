/*
 * Loads menu.js once as a system script and, when that script defines popupMenuCreated, calls it
 * each time a popup menu is built so the script can change the menu. getInstance loads lazily and
 * records the attempt in bLoadTried, so a missing or broken script is not retried until reload
 * clears the flag. createMenuScript compiles the source, runs it once and keeps a flag from that
 * run. checkPopupMenu reads that flag and the instance, and popupMenuCreated reuses the compiled
 * action with a new function name and arguments.
 */
package org.welrazo.v2c;

import java.security.AccessControlContext;
import java.security.PrivilegedExceptionAction;

import javax.swing.JPopupMenu;

/**
 * メニュー作成時のスクリプトを管理
 */
public class V2CMenuScript extends V2CSystemScript {
    private static final String sScriptFileName = "menu.js";
    private static boolean bLoadTried = false;
    private static V2CMenuScript vMenuScript;

    private static boolean bPopupMenuCreated;

    /**
     * Returns null on Java older than 1.6. Only the first call after startup or reload tries to
     * load; a failed load leaves vMenuScript null, and later calls return null without trying
     * again.
     */
    private static V2CMenuScript getInstance() {
        if (!V2CApp.javaVersionEqualOrGreaterThan(1, 6)) return null;
        if (!bLoadTried) {
            bLoadTried = true;
            vMenuScript = (V2CMenuScript)
                V2CScriptUtil.createSystemScript(sScriptFileName);
        }
        return vMenuScript;
    }

    /**
     * The old script is stopped before the flag is reset so getInstance loads afresh, and menus
     * are cleared last so they are rebuilt with the new script.
     */
    static void reload() {
        if (!V2CApp.javaVersionEqualOrGreaterThan(1, 6)) return;
        V2CMenuScript vOldScript = vMenuScript;
        if (vOldScript != null) {
            vOldScript.stop();
            vMenuScript = null;
        }
        V2CScriptUtil.printMessage(sScriptFileName + "を読み込んでいます…");
        bLoadTried = false;
        V2CMenuScript vNewScript = getInstance();
        V2CScriptUtil.printMessage
            (sScriptFileName + "を読み込" +
             ((vNewScript != null) ? "みました。" : "めませんでした。"));
        V2CMain.clearMenus();
    }

    /**
     * メニュー作成時のスクリプトを作成して実行、あとで使うために実行結果をセット。
     * アクションの作成に失敗した場合はエラーメッセージを設定してnullを返す
     */
    static V2CMenuScript createMenuScript(String sSrc, V2CScriptClassLoader vLoader,
                                          AccessControlContext vContext)
    {
        sSrc += createDefCheckScript(new String[]{"popupMenuCreated"});

        PrivilegedExceptionAction vPrivilegedExceptionAction = null;
        String sErrorMessage = null;
        V2CScriptApp vApp = new V2CScriptApp(sScriptFileName);
        try {
            vPrivilegedExceptionAction =
                V2CJSE6Util.createScriptAction("JavaScript", sSrc, vApp, vLoader, vContext, false);
        } catch (Exception e) {
            sErrorMessage = e.getMessage();
        }
        if (vPrivilegedExceptionAction == null) {
            V2CScriptUtil.setErrorMessage
                (sErrorMessage != null ? sErrorMessage :
                 "アクションの作成に失敗しました。");
            return null;
        }
        V2CMenuScript vScript =
            new V2CMenuScript(vPrivilegedExceptionAction, vApp, vLoader, vContext);
        Object o = vScript.exec();
        // Any result other than a boolean array, such as null from a failed run, leaves the hook
        // switched off.
        bPopupMenuCreated =
            (o instanceof boolean[]) ? ((boolean[])o)[0] : false;
        return vScript;
    }

    static void checkPopupMenu(JPopupMenu vPopupMenu, String sID) {
        V2CMenuScript vScript = getInstance();
        if (vScript != null && bPopupMenuCreated)
            vScript.popupMenuCreated(vPopupMenu, sID);
    }

    private V2CMenuScript(PrivilegedExceptionAction vPrivilegedExceptionAction,
                          V2CScriptApp vApp,
                          V2CScriptClassLoader vLoader,
                          AccessControlContext vContext)
    {
        super(vPrivilegedExceptionAction, vApp, vLoader, vContext);
    }

    synchronized void popupMenuCreated(JPopupMenu vPopupMenu, String sID) {
        // Skips the call while a reload is in progress; bReloading comes from the superclass.
        if (bReloading) return;
        V2CJSE6Util.setInvokeFunction
            (vPrivilegedExceptionAction, "popupMenuCreated",
             new Object[]{vPopupMenu, sID});
        exec();
    }
}
