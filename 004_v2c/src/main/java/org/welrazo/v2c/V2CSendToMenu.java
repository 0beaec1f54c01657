/*
 * Builds a "send to" menu whose items pass one target object either to a favorite panel or to a
 * toolbar button panel. The static oItem is shared by every instance and by both nested item
 * classes. setItemAndPoint must store the object before the menu opens, because menuSelected
 * enables each item for oItem and each item's action sends oItem. Favorite items sit at the top,
 * followed by a separator and one item per toolbar button panel from V2CToolBar.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class V2CSendToMenu extends JMenu
implements MenuListener {

    static Point pPopup;
    /**
     * Object last passed to setItemAndPoint; being static, it is read by all instances and by the
     * nested items both when they are enabled and when they act.
     */
    static Object oItem;

    static void favoriteChanged() {
        V2CMain.clearMenus();
    }

    static void setItemAndPoint(Object item, Point p) {
        oItem = item;
        pPopup = p;
    }

    public V2CSendToMenu(String name) {
        super(name);
        addMenuListener(this);
        // Favorites are inserted first at indexes 0..n-1 and toolbar items are appended after a
        // separator, so the favorites end up above the separator.
        checkFavoriteMenuItem();
        addToolBarButtonItems();
        V2CScrollablePopupMenu.addMWListener(this);
    }

    //----------------------------------------------------------------------

    void addToolBarButtonItems() {
        ArrayList list = V2CToolBar.getButtonPanels();
        int cnt = list.size();
        // With no toolbar panels no separator is added, so the menu holds only favorites.
        if (cnt > 0) {
            addSeparator();
            for (int i = 0; i < cnt; i ++)
                add(new ToolBarButtonMenuItem((V2CToolBarButtonPanel)list.get(i)));
        }
    }

    void checkFavoriteMenuItem() {

        int cnt = getItemCount();

        // Removal runs from the end backwards so that removing item i does not shift indexes still
        // to be visited; ascending order would skip the item after each removed one.
        for (int i = cnt - 1; i >= 0; i --)
            if (getMenuComponent(i) instanceof FavoriteMenuItem)
                remove(i);

        cnt = V2CFavoritePanel.getFavoriteCount();

        // Inserting each favorite at index i keeps the favorites in panel order at the top, ahead
        // of the separator and toolbar items.
        for (int i = 0; i < cnt; i ++)
            insert(new FavoriteMenuItem(V2CFavoritePanel.getFavoritePanel(i)), i);
    }

    void checkItem() {
        // One check decides every toolbar item at once, while each favorite item checks oItem
        // against its own panel.
        boolean b = V2CToolBarButtonPanel.checkItem(oItem);
        int cnt = getItemCount();
        for (int i = 0; i < cnt; i ++) {
            Component comp = getMenuComponent(i);
            if (comp instanceof ToolBarButtonMenuItem)
                comp.setEnabled(b);
            else if (comp instanceof FavoriteMenuItem)
                ((FavoriteMenuItem)comp).checkItem(oItem);
        }
    }

    // implements MenuListener start.
    public void menuSelected(MenuEvent e) {
        // Enabled states are refreshed each time the menu opens, so they follow the oItem stored
        // most recently by setItemAndPoint.
        checkItem();
    }
    public void menuDeselected(MenuEvent e) {
    }
    public void menuCanceled(MenuEvent e) {
    }
    // implements MenuListener end.

    //----------------------------------------------------------------------

    private static class FavoriteMenuItem extends JMenuItem
    implements ActionListener {

        V2CFavoritePanel vFavoritePanel;

        FavoriteMenuItem(V2CFavoritePanel favoritePanel) {
            super(favoritePanel.getFavoriteName(), favoritePanel.getDefaultIcon());
            vFavoritePanel = favoritePanel;
            addActionListener(this);
        }

        // implements ActionListener start.
        public void actionPerformed(ActionEvent e) {
            // Reads the shared oItem at click time rather than when the item was built, since one
            // item serves every object the menu is opened for.
            V2CFavoritePanel.addToFavorite(vFavoritePanel, oItem);
        }
        // implements ActionListener end.

        void checkItem(Object item) {
            setEnabled(vFavoritePanel.isAddable(item));
        }
    }

    private static class ToolBarButtonMenuItem extends JMenuItem
    implements ActionListener {

        V2CToolBarButtonPanel vToolBarButtonPanel;

        static String getLabelString(String name) {
            // Only the first character of the panel name picks the label, and an empty name would
            // make charAt throw StringIndexOutOfBoundsException; any first letter other than M, T
            // or D gives the fallback label.
            char c = name.charAt(0);
            if (c == 'M')
                return "メインツールバー";
            else if (c == 'T')
                return "スレ一覧ツールバー";
            else if (c == 'D')
                return "レス表示ツールバー";
            else
                return "??????????";
        }

        ToolBarButtonMenuItem(V2CToolBarButtonPanel buttonPanel) {
            super(getLabelString(buttonPanel.getName()));
            vToolBarButtonPanel = buttonPanel;
            addActionListener(this);
        }

        // implements ActionListener start.
        public void actionPerformed(ActionEvent e) {
            // Sends the shared oItem to the toolbar panel this item was built for.
            vToolBarButtonPanel.insertButton(oItem, true);
        }
        // implements ActionListener end.
    }
}
