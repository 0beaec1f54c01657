/*
 * Exposes one favorites panel to scripts, turning script-side boards, threads, folders and items
 * into the raw objects the panel stores. Each change first calls
 * V2CScriptFavorites.checkChangeFavorite(), then packs its arguments into a PrivilegedEDTAction
 * whose run() is performed through V2CScriptApp.performPrivilegedEDTAction and whose result comes
 * back from exec(). Reads such as getName, getRoot and contains call the panel directly.
 */
package org.welrazo.v2c;

import java.security.PrivilegedAction;

import javax.swing.tree.DefaultMutableTreeNode;

public final class V2CScriptFavorite {

    /**
     * Returns null for a null panel, so callers can test the result instead of the panel.
     */
    static V2CScriptFavorite createScriptFavorite(
        V2CFavoritePanel vFavoritePanel
    ) {
        return (vFavoritePanel != null)
                ? new V2CScriptFavorite(vFavoritePanel) : null;
    }

    private V2CScriptFavorite(V2CFavoritePanel vFavoritePanel) {
        this.vFavoritePanel = vFavoritePanel;
    }

    private V2CFavoritePanel vFavoritePanel;

    V2CFavoritePanel getFavoritePanel() { return vFavoritePanel; }

    public String getName() { return vFavoritePanel.getTitleString(); }

    public V2CScriptFavoriteItem getRoot() {
        return V2CScriptFavoriteItem.createInstance(vFavoritePanel.getRoot());
    }

    public void removeAll() {
        V2CScriptFavorites.checkChangeFavorite();
        new PrivilegedEDTAction(ACTION_CLEAR).exec();
    }

    public void clearFolder(V2CScriptFavoriteItem vScriptFavoriteItem) {
        // A null folder is ignored without running the permission check.
        if (vScriptFavoriteItem == null)
            return;
        V2CScriptFavorites.checkChangeFavorite();
        PrivilegedEDTAction action =
            new PrivilegedEDTAction(ACTION_CLEARFOLDER);
        action.vScriptFavoriteItem = vScriptFavoriteItem;
        action.exec();
    }

    public V2CScriptFavoriteItem appendFolder(
        V2CScriptFavoriteItem parent, String s
    ) {
        if (parent == null)
            return null;
        // Appending is an insert at the position equal to the current child count.
        return insertFolder(parent, s, parent.getChildCount());
    }

    public V2CScriptFavoriteItem insertFolder(
        V2CScriptFavoriteItem parent, String s, int p
    ) {
        // A null or empty name gives null; newlines and tabs are replaced by spaces so the name
        // stays on one line.
        if (parent == null || s == null || s.length() == 0)
            return null;
        s = V2CMiscUtil.replaceChar(s, '\n', ' ');
        s = V2CMiscUtil.replaceChar(s, '\t', ' ');
        return insertItem(parent, new V2CFavoriteFolder(s), p);
    }

    public V2CScriptFavoriteItem appendItem(
        V2CScriptFavoriteItem parent, Object vTarget
    ) {
        if (parent == null)
            return null;
        return insertItem(parent, vTarget, parent.getChildCount());
    }

    public V2CScriptFavoriteItem insertItem(
        V2CScriptFavoriteItem parent, Object vTarget, int p
    ) {
        // The parent must be a folder and p must lie in 0..childCount; for example a folder with 3
        // children accepts 0 to 3, where 3 appends, and rejects 4.
        if (parent == null || vTarget == null || !parent.isFolder())
            return null;
        int nChild = parent.getChildCount();
        if (p < 0 || p > nChild)
            return null;
        // An object of an unsupported type maps to null and is rejected before the permission
        // check.
        vTarget = getRawItem(vTarget);
        if (vTarget == null)
            return null;
        V2CScriptFavorites.checkChangeFavorite();
        // The node returned by the panel's insert is wrapped as a script item.
        return V2CScriptFavoriteItem.createInstance(
            (DefaultMutableTreeNode)
                new PrivilegedEDTAction(parent, vTarget, p).exec());
    }

    public void removeItem(Object vTarget) {
        vTarget = getRawItem(vTarget);
        if (vTarget == null)
            return;
        V2CScriptFavorites.checkChangeFavorite();
        PrivilegedEDTAction action =
            new PrivilegedEDTAction(ACTION_REMOVEITEM);
        action.vTargetItem = vTarget;
        action.exec();
    }

    /**
     * Only boards and threads are tested; any other object, including null, gives false.
     */
    public boolean contains(Object vTarget) {
        if (vTarget instanceof V2CScriptBoard) {
            return vFavoritePanel.contains(
                        ((V2CScriptBoard)vTarget).getBoardItem());
        } else
        if (vTarget instanceof V2CScriptThread) {
            return vFavoritePanel.contains(
                        ((V2CScriptThread)vTarget).getThreadItem());
        }
        return false;
    }

    /**
     * Folders pass through unchanged, script boards and threads yield their underlying items, and
     * script favorite items yield their tree node.
     */
    private static Object getRawItem(Object vTarget) {
        if (vTarget instanceof V2CFavoriteFolder) {
            return vTarget;
        } else
        if (vTarget instanceof V2CScriptBoard) {
            return ((V2CScriptBoard)vTarget).getBoardItem();
        } else
        if (vTarget instanceof V2CScriptThread) {
            return ((V2CScriptThread)vTarget).getThreadItem();
        } else
        if (vTarget instanceof V2CScriptFavoriteItem) {
            return ((V2CScriptFavoriteItem)vTarget).getNode();
        } else
            return null;
    }

    private static final int ACTION_OPENLIST        = 1;
    private static final int ACTION_CLEAR           = 2;
    private static final int ACTION_CLEARFOLDER     = 3;
    private static final int ACTION_INSERTITEM      = 4;
    private static final int ACTION_REMOVEITEM      = 5;

    /**
     * One action type serves every change: iAction selects the case in run(), and only the fields
     * noted for that case are read.
     */
    private class PrivilegedEDTAction implements PrivilegedAction {

        final int iAction;

        //--- for ACTION_OPENLIST

        boolean bUpdate, bNewTab, bBackground;

        //--- for ACTION_CLEARFOLDER, ACTION_INSERTITEM

        V2CScriptFavoriteItem vScriptFavoriteItem;

        //--- for ACTION_INSERTITEM, ACTION_REMOVEITEM

        Object vTargetItem;
        int iPos;

        PrivilegedEDTAction(int iAction) {
            this.iAction = iAction;
        }

        PrivilegedEDTAction(
            boolean bUpdate, boolean bNewTab, boolean bBackground
        ) {
            iAction = ACTION_OPENLIST;
            this.bUpdate = bUpdate;
            this.bNewTab = bNewTab;
            this.bBackground = bBackground;
        }

        PrivilegedEDTAction(
            V2CScriptFavoriteItem vScriptFavoriteItem,
            Object vTargetItem,
            int iPos
        ) {
            iAction = ACTION_INSERTITEM;
            this.vScriptFavoriteItem = vScriptFavoriteItem;
            this.vTargetItem = vTargetItem;
            this.iPos = iPos;
        }

        Object exec() {
            // Delegates to V2CScriptApp, which performs this action and returns the value from
            // run().
            return V2CScriptApp.performPrivilegedEDTAction(this);
        }

        public Object run() {
            Object returnValue = null;
            DefaultMutableTreeNode vNode = null;
            switch (iAction) {

                case ACTION_CLEAR:
                    vFavoritePanel.removeAllItems();
                    break;

                case ACTION_CLEARFOLDER:
                    // A null item leaves vNode null, which is passed to the panel as is.
                    if (vScriptFavoriteItem != null)
                        vNode = vScriptFavoriteItem.getNode();
                    vFavoritePanel.clearFolder(vNode);
                    break;

                case ACTION_INSERTITEM:
                    if (vScriptFavoriteItem != null)
                        vNode = vScriptFavoriteItem.getNode();
                    // The final false argument is passed to the panel's insertItem; the inserted
                    // node is returned to insertItem above through exec().
                    returnValue = vFavoritePanel.insertItem(
                                    vTargetItem, vNode, iPos, false);
                    break;

                case ACTION_REMOVEITEM:
                    vFavoritePanel.removeItem(vTargetItem);
                    break;

            }
            return returnValue;
        }
    }
}
