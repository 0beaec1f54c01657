/*
 * Gives scripts access to the favorite panels. Counting and fetching panels needs no permission.
 * Creating one first passes checkChangeFavorite and then runs the creation as an action handed to
 * V2CScriptApp.performPrivilegedEDTAction. The inner action class receives its inputs through
 * fields set after construction, and its run method picks the work by an action code.
 */
package org.welrazo.v2c;

import java.security.PrivilegedAction;

public final class V2CScriptFavorites {

    /**
     * The check applies only when a security manager is installed, and a denied permission throws
     * SecurityException from checkPermission. Without a security manager any caller may change
     * favorites.
     */
    static void checkChangeFavorite () {
        SecurityManager vSecMgr = System.getSecurityManager();
        if (vSecMgr != null) vSecMgr.checkPermission(new V2CRuntimePermission("changeFavorite"));
    }


    private static final int ACTION_CREATE = 1;
    private static final int ACTION_MOVE = 2;
    /**
     * The fields needed by the chosen action must be filled in before exec is called: sName for
     * create, vFavoritePanel and iPos for move. run reads only the fields its code needs.
     */
    private class PrivilegedEDTAction implements PrivilegedAction {
        final int iAction;
        PrivilegedEDTAction (int iAction) { this.iAction = iAction; }

        String sName;
        V2CFavoritePanel vFavoritePanel;
        int iPos;

        /**
         * Returns whatever run produced, as handed back by
         * V2CScriptApp.performPrivilegedEDTAction.
         */
        Object exec () { return V2CScriptApp.performPrivilegedEDTAction(this); }

        public Object run () {
            switch (iAction) {
                case ACTION_CREATE:
                    return V2CFavoritePanel.createNewFavoritePanel(sName);
                case ACTION_MOVE:
                    return V2CFavoritePanel.movePanel(vFavoritePanel, iPos);
                // An unknown action code yields null.
                default:
                    return null;
            }
        }
    }


    V2CScriptFavorites () { ; }


    public int getCount () {
        return V2CFavoritePanel.getFavoriteCount();
    }
    public V2CScriptFavorite getFavorite (int i) {
        V2CFavoritePanel vFavoritePanel = V2CFavoritePanel.getFavoritePanel(i);
        return vFavoritePanel != null ? V2CScriptFavorite.createScriptFavorite(vFavoritePanel) : null;
    }

    /**
     * The permission check comes before any work. The result is null when panel creation gives no
     * panel.
     */
    public V2CScriptFavorite createFavorite (String sName) {
        checkChangeFavorite();

        PrivilegedEDTAction vAction = new PrivilegedEDTAction(ACTION_CREATE);
        vAction.sName = sName;
        V2CFavoritePanel vFavoritePanel = (V2CFavoritePanel)vAction.exec();
        return vFavoritePanel != null ? V2CScriptFavorite.createScriptFavorite(vFavoritePanel) : null;
    }
}
