/*
 * A "board history" menu listing the boards found in the thread-list history, grouped into
 * category submenus in board-tree order. updateUI registers the menu as a listener on its own
 * popup. Each time the popup is about to show, createMenu rebuilds the items only when the
 * history's change count differs from the last build. Choosing an item opens that board.
 */
package org.welrazo.v2c;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.tree.DefaultMutableTreeNode;

public class V2CBoardHistoryMenu extends JMenu
    implements ActionListener, PopupMenuListener
{
    /**
     * Change count of the history at the last rebuild. updateUI resets it to 0, so the next popup
     * rebuilds whenever the history count is non-zero.
     */
    int nChangeCount;
    public V2CBoardHistoryMenu() {
        super("板履歴");
    }
    public void updateUI() {
        super.updateUI();
        nChangeCount = 0;
        JPopupMenu jm = getPopupMenu();
        // PopupMenuListenerが未登録なら登録
        PopupMenuListener[] pla = jm.getPopupMenuListeners();
        boolean bIsInstalled = false;
        if (pla != null) {
            for (int n=0; n<pla.length; ++n) {
                if (pla[n] == this) {
                    bIsInstalled = true;
                    break;
                }
            }
        }
        if (bIsInstalled == false) {
            jm.addPopupMenuListener(this);
        }
    }
    static class BoardMenuItem extends JMenuItem {
    V2CBoardItem vBoardItem;
    BoardMenuItem(V2CBoardItem vBoardItem, Icon vIcon) {
            super(vBoardItem.getName(), vIcon);
            this.vBoardItem = vBoardItem;
        }
    }
    /**
     * The menu order follows the board trees, not the history order. Boards are kept in a set and
     * each one found is removed, so it is listed at most once. Boards in the history that are in
     * no tree are not listed.
     */
    void createMenu() {
        V2CThreadListHistory vTH = V2CThreadListHistory.getInstance(true);
        int nChangeCount = vTH.getChangeCount();
        if (nChangeCount == this.nChangeCount) {
            return;
        }
        this.nChangeCount = nChangeCount;
        removeAll();
        boolean bFirst = true;
        Icon vIcon = V2CBoardTree.icFolder;
        Icon vChildIcon = V2CBoardItem.getIcon();
        ArrayList lItems = vTH.getItemList();
        HashSet hsNow = new HashSet();
        int nN, nCnt = lItems.size();
        // 履歴から板アイテムだけ抽出
        for (nN=0; nN<nCnt; ++nN) {
            Object o = lItems.get(nN);
            if (o instanceof V2CBoardItem) {
                hsNow.add(o);
            }
        }
        // The change count is already recorded, so this disabled placeholder stays until the
        // history changes.
        if (hsNow.size() == 0) { // 板がない
            JMenuItem jmi = new JMenuItem("（なし）");
            jmi.setEnabled(false);
            add(jmi);
            return;
        }
        // ツリー順に存在確認しながら、メニュー化していく
        V2CTreeModel[] vtma = V2CBBS.getBBSTreeModels();
        for (int nTmm=0; nTmm<vtma.length; ++nTmm) {
            V2CTreeModel vTM = vtma[nTmm];
            DefaultMutableTreeNode dmn = (DefaultMutableTreeNode)vTM.getRoot();
            int nCatCount = dmn.getChildCount();
            for (int nCat=0 ; nCat<nCatCount ; ++nCat) {
                DefaultMutableTreeNode dmnCategory =
                    (DefaultMutableTreeNode)dmn.getChildAt(nCat);
                V2CBoardCategoryItem vCategoryItem =
                    (V2CBoardCategoryItem)dmnCategory.getUserObject();
                // A category submenu is created only on its first matching board, so categories
                // with no history boards are not shown.
                JMenu jmm = null;
                int nItemCount = dmnCategory.getChildCount();
                for (int nItem=0; nItem<nItemCount; ++nItem) {
                    DefaultMutableTreeNode dmn2 =
                        (DefaultMutableTreeNode)dmnCategory.getChildAt(nItem);
                    V2CBoardItem vBoardItem = (V2CBoardItem)dmn2.getUserObject();
                    if (hsNow.contains(vBoardItem)) {
                        hsNow.remove(vBoardItem);
                        if (jmm == null) {
                            // bFirst is cleared after each tree model, so a separator precedes the
                            // first submenu added for every model after the first. For models A
                            // and B with matches, the menu reads A's categories, a separator, then
                            // B's categories.
                            if (bFirst == false) {
                                bFirst  = true;
                                addSeparator();	
                            }
                            add(jmm = new JMenu(vCategoryItem.getName()));
                            jmm.setIcon(vIcon);
                        }
                        BoardMenuItem vBitem =
                            new BoardMenuItem(vBoardItem, vChildIcon);
                        vBitem.addActionListener(this);
                        jmm.add(vBitem);
                    }
                }
            }
            bFirst = false;
        }
    }
    public void actionPerformed(ActionEvent e) {
        Object o = e.getSource();
        if (o instanceof BoardMenuItem) {
            BoardMenuItem vItem = (BoardMenuItem)o;
            vItem.vBoardItem.open(true, true);
        }
    }
    // ******** ::PopupMenuListener ********
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        createMenu();
    }
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {;}
    public void popupMenuCanceled(PopupMenuEvent e) {;}
}
