/*
 * Wraps one node of a Swing tree so scripts can read it: its label, its children, and a script
 * view of the node's user object when that object is a board or thread item. createInstance turns
 * a null node into null. getChild builds a new wrapper on each call rather than reusing one.
 */
package org.welrazo.v2c;

import javax.swing.tree.DefaultMutableTreeNode;

public final class V2CScriptFavoriteItem {

    static V2CScriptFavoriteItem createInstance (DefaultMutableTreeNode vNode) {
        return vNode != null ? new V2CScriptFavoriteItem(vNode) : null;
    }


    private final DefaultMutableTreeNode vNode;
    private final Object vObject;
    private V2CScriptFavoriteItem (DefaultMutableTreeNode vNode) {
        this.vNode = vNode;
        // The user object is read once here. A later change to the node's user object is not seen
        // by getLabel, getBoard, getThread or toString.
        vObject = vNode.getUserObject();
    }
    DefaultMutableTreeNode getNode () { return vNode; }


    boolean isFolder () { return vNode.getAllowsChildren(); } // package private

    public String getLabel () { return (vObject != null) ? vObject.toString() : null; }
    /**
     * A non-folder reports -1 rather than 0, so a caller can tell a leaf from an empty folder.
     */
    public int getChildCount () { return isFolder() ? vNode.getChildCount() : -1; }
    /**
     * The index is not range-checked here. DefaultMutableTreeNode.getChildAt throws
     * ArrayIndexOutOfBoundsException for an index outside the children, or when the node has none.
     */
    public V2CScriptFavoriteItem getChild (int iIndex) {
        return new V2CScriptFavoriteItem((DefaultMutableTreeNode)vNode.getChildAt(iIndex));
    }

    public V2CScriptBoard getBoard () {
        return vObject instanceof V2CBoardItem ? V2CScriptBoard.createInstance((V2CBoardItem)vObject) : null;
    }
    public V2CScriptThread getThread () {
        return vObject instanceof V2CThreadItem ? V2CScriptThread.createInstance((V2CThreadItem)vObject) : null;
    }


    public String toString () { return (vObject != null) ? vObject.toString() : "null"; }
}
