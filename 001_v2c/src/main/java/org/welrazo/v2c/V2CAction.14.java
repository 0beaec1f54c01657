package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

public class V2CAction implements V2CInputMapConstants, V2CGestureMapConstants {

    static V2CAbstractAction[][] alInputActions;
    static V2CAbstractAction[][] alGestureActions;

    /**
     * The action's name is the part of its class name after the last "$", so only nested classes
     * can register. For example, "org.welrazo.v2c.V2CAction$TLSort" is registered as "TLSort". A
     * top-level class has no "$", so it is reported and never put in the map.
     */
    static void registerAction(V2CAbstractAction action) {
        String cn = action.getClass().getName();
        int dp = cn.lastIndexOf("$");
        if (dp < 0) {
            System.out.println("Class name error: " + cn);
            return;
        }
        cn = cn.substring(dp + 1);
        action.setName(cn);
        V2CActionMap.putAction(cn, action);
    }

    /**
     * Unlike the overload above, this creates no action instance; it only records the name and
     * flags with V2CActionMap.
     */
    static void registerAction(String cn, int im, boolean ig, boolean c) {
        V2CActionMap.putActionsToLoad(cn, im, ig, c);
    }

    /**
     * An unknown name only prints a message. No exception is thrown, so callers continue.
     */
    static void setSelected(String cn, boolean s) {
        V2CAbstractAction action = getAction(cn);
        if (action != null) {
            action.setSelected(s);
        } else {
            System.out.println("No Action of Name: " + cn);
        }
    }
    
    static void setEnabled(String cn, boolean s) {
        V2CAbstractAction action = getAction(cn);
        if (action != null) {
            action.setEnabled(s);
        } else {
            System.out.println("No Action of Name: " + cn);
        }
    }

    /**
     * The icon is checked on every lookup, not only at registration.
     */
    static V2CAbstractAction getAction(String cn) {
        V2CAbstractAction action = (V2CAbstractAction) V2CActionMap.getAction(cn);
        if (action != null) action.checkIcon();
        return action;
    }

    /**
     * Dropping both caches makes the next getInputActionsToConfigure or
     * getGestureActionsToConfigure call rebuild its array from V2CActionMap.
     */
    static void clearActionsToConfigure() {
        alGestureActions = null;
        alInputActions = null;
    }

    /**
     * The array is built lazily on first use. The index is not range-checked, so an out-of-range
     * index throws ArrayIndexOutOfBoundsException.
     */
    static V2CAbstractAction[] getInputActionsToConfigure(int index) {
        if (alInputActions == null)
            alInputActions = V2CActionMap.createInputActions();
        return alInputActions[index];
    }

    static V2CAbstractAction[] getGestureActionsToConfigure(int index) {
        if (alGestureActions == null)
            alGestureActions = V2CActionMap.createGestureActions();
        return alGestureActions[index];
    }

    // Button
    
    static boolean getButtonState(Object et) {
        // A source with no selection state, such as a key binding or gesture event, reads as
        // unselected.
        return (et instanceof AbstractButton)
                ? ((AbstractButton) et).isSelected() : false;
    }

    static private String sLastConfigAction;

    static void performConfigAction(String acn, ActionEvent e) {
        // A null name returns before sLastConfigAction is updated. An unknown name falls through
        // every branch but is still recorded below.
        if (acn == null) return;

        V2CProperty prop = V2CApp.getUserProperty();
        // The new config dialog is the default when the property is unset. Entries without a page
        // label below ignore this flag.
        boolean neo = prop.getBoolean("UseNeoConfig", true);
        if (acn.equals("General")) {
            if (neo)
                V2CNeoConfig.showNeoConfig(" 一般");
            else
                V2CMain.setGeneralConfig();
        } else if (acn.equals("NeoConfig")) {
            // This opens the new config dialog with no page preselected, whatever the UseNeoConfig
            // flag says.
            V2CNeoConfig.showNeoConfig(null);
        } else if (acn.equals("ToolBar")) {
            if (neo)
                V2CNeoConfig.showNeoConfig(" ツールバー");
            else
                V2CToolBar.setToolBar();
        } else if (acn.equals("Tab")) {
            if (neo)
                V2CNeoConfig.showNeoConfig(" タブ");
            else
                V2CTabbedPane.configureTab(V2CAction.getInvoker(e));
        } else if (acn.equals("Alarm")) {
            V2CAlarm.config();
        } else if (acn.equals("ThreadStateColor")) {
            V2CThreadItem.setStateColor();
        } else if (acn.equals("Font")) {
            // Shift only changes the font dialog's behaviour on non-Windows platforms.
            V2CBaseFont.changeFont(!V2CApp.isWinType()
                    && (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0);
        } else if (acn.equals("Color")) {
            if (neo)
                V2CNeoConfig.showNeoConfig(" 色");
            else
                V2CColorSP.showPanel();
        } else if (acn.equals("Sound")) {
            if (neo)
                V2CNeoConfig.showNeoConfig(" 音");
            else
                V2CSoundUtil.setSound();
        } else if (acn.equals("Highlight")) {
            if (neo)
                V2CNeoConfig.showNeoConfig(" ハイライト定義");
            else
                V2CHighlightStyle.setHighlight();
        } else if (acn.equals("InputMap")) {
            if (neo)
                V2CNeoConfig.showNeoConfig(" キーバインド");
            else
                V2CInputMap.showSettingPanel();
        } else if (acn.equals("Mouse")) {
            if (neo)
                V2CNeoConfig.showNeoConfig(" マウス");
            else
                V2CGestureMap.showSettingPanel();
        } else if (acn.equals("Tree")) {
            if (neo)
                V2CNeoConfig.showNeoConfig(" 板・お気に入り");
            else
                V2CTreeSP.showSP();
        } else if (acn.equals("ThreadList")) {
            if (neo)
                V2CNeoConfig.showNeoConfig(" スレ一覧");
            else
                V2CThreadListSP.setThreadList();
        } else if (acn.equals("SortColumn")) {
            Component invoker = V2CAction.getInvoker(e);
            JTable table;
            if (invoker instanceof JTableHeader
                    && ((table = ((JTableHeader) invoker).getTable()) instanceof V2CThreadList)) {
                ((V2CThreadList) table).setDefaultSortColumn();
            }
        } else if (acn.equals("Twitter")) {
            if (neo)
                V2CNeoConfig.showNeoConfig(" Twitter");
            else
                V2CTwitterBBS.performAction("Config", V2CAction.getSourcePanel(e));
        } else if (acn.equals("TTNGWord")) {
            if (neo)
                V2CNeoConfig.showNeoConfig(" スレタイNG・KW");
            else
                V2CThreadNGWordSet.setNGWord(V2CAction.guessBoardItem(e));
        } else if (acn.equals("ThreadView")) {
            if (neo)
                V2CNeoConfig.showNeoConfig(" レス表示");
            else
                V2CThreadViewSP.setThreadView();
        } else if (acn.equals("ThreadViewGeneral")) {
            V2CThreadPopup.configThreadViewGeneral();
        } else if (acn.equals("ThreadStyle")) {
            if (neo)
                V2CNeoConfig.showNeoConfig(" レス表示スタイル");
            else
                V2CThreadStyle.selectStyle();
        } else if (acn.equals("NGWord")) {
            if (neo)
                V2CNeoConfig.showNeoConfig(" レスNG・KW");
            else {
                // This prefers the thread panel the menu or gesture came from, then the selected
                // panel of the display pane. If neither is a V2CThreadPanel, setNGWord receives
                // null.
                Component sp = (Component) V2CAction.getSourcePanel(e, "ThreadView");
                if (!(sp instanceof V2CThreadPanel))
                    sp = (Component) V2CMain.getDisplayPane().getSelectedPanel();
                V2CThreadPanel tp = null;
                if (sp instanceof V2CThreadPanel)
                    tp = (V2CThreadPanel) sp;
                V2CNGWordMatrix.setNGWord(tp);
            }
        } else if (acn.equals("Link")) {
            if (neo)
                V2CNeoConfig.showNeoConfig(" リンク・画像");
            else
                V2CLink.showGeneralSettingPanel();
        } else if (acn.equals("Post")) {
            if (neo)
                V2CNeoConfig.showNeoConfig(" 書き込み");
            else
                V2CWritePanel.setPostConf();
        } else if (acn.equals("PostName")) {
            V2CPostNameSP.setDefaultName(true);
        } else if (acn.equals("PostMail")) {
            V2CPostNameSP.setDefaultName(false);
        } else if (acn.equals("AutoPostLabel")) {
            V2CPanel wmp = V2CAction.getSourcePanel(e);
            if (wmp instanceof V2CWriteMessagePanel)
                ((V2CWriteMessagePanel) wmp).setAutoPostLabel();
        } else if (acn.equals("NinjaStatus")) {
            V2CNinjaUtil.config();
        } else if (acn.equals("ShortPhrase")) {
            if (neo)
                V2CNeoConfig.showNeoConfig(" 短文");
            else
                V2CShortPhraseMenu.setShortPhrase();
        } else if (acn.equals("WebSearch")) {
            if (neo)
                V2CNeoConfig.showNeoConfig(" Webスレッド検索");
            else
                V2CWebSearchEntry.setWebSearchEntry();
        } else if (acn.equals("ExtCommand")) {
            if (neo)
                V2CNeoConfig.showNeoConfig(" 外部コマンド");
            else
                V2CExtCommandSP.setExtCommand();
        } else if (acn.equals("Network")) {
            if (neo)
                V2CNeoConfig.showNeoConfig(" ネットワーク");
            else
                V2CProxySetting.showSettingPanel();
        } else if (acn.equals("BGImage")) {
            if (neo)
                V2CNeoConfig.showNeoConfig(" 背景画像");
            else {
                Object cpo = (Component) V2CAction.getSourcePanel(e, "ThreadView");
                if (!(cpo instanceof V2CThreadPanel))
                    cpo = (Component) V2CMain.getDefaultPane("ThreadView").getSelectedPanel();
                Component defParent;
                V2CProperty tp = null;
                // A thread panel supplies both the per-thread property and the dialog parent.
                // Otherwise the user-wide property is edited with the main window as parent.
                if (cpo instanceof V2CThreadPanel) {
                    defParent = (Component) cpo;
                    tp = ((V2CThreadPanel) defParent).getThreadItem().getProperty();
                } else {
                    tp = V2CApp.getUserProperty();
                    defParent = V2CMain.v2cMain;
                }
                V2CBackgroundImageSP.showPanel(defParent, tp);
            }
        } else if (acn.equals("AnimeTT")) {
            V2CSKHAnimeProg.setAnimeTT();
        } else if (acn.equals("Workaround")) {
            if (neo)
                V2CNeoConfig.showNeoConfig(" 問題回避");
            else
                V2CWorkaroundSP.setWorkaround();
        } else if (acn.equals("ListHistory")) {
            V2CThreadListHistory.configHistory();
        } else if (acn.equals("ViewHistory")) {
            V2CThreadViewHistory.configHistory();
        } else if (acn.equals("ResLabel")) {
            V2CResLabel.setResLabel();
        } else if (acn.equals("ThreadLabel")) {
            V2CThreadLabel.setThreadLabel();
        } else if (acn.equals("Movie")) {
            V2CMovieUtil.setMovie();
        }

        // This is recorded after dispatch, so it holds the last name requested even when no branch
        // matched.
        sLastConfigAction = acn;
    }

    static boolean changeButtonState(V2CAbstractAction action, ActionEvent e) {
        Object et = e.getSource();
        // A plain button or a non-button source carries no toggle state, so the action flips its
        // own flag. Toggle buttons and check-box menu items have already changed state, so their
        // state is copied instead.
        if ((et instanceof JButton) || !(et instanceof AbstractButton))
            action.invertSelected();
        else
            action.setSelected(V2CAction.getButtonState(et));
        return action.isSelected();
    }

    private static V2CThreadItem getThreadItem(ActionEvent e) {
        V2CThreadItem[] tis = getThreadItems(e);
        // This returns null unless exactly one thread is selected, which rules out multiple
        // selections as well as none.
        return (tis != null && tis.length == 1) ? tis[0] : null;
    }

    private static V2CThreadItem[] getThreadItems(ActionEvent e) {
        Component c = null;
        // The component under a gesture takes priority over a popup-menu invoker.
        if (e instanceof V2CGestureActionEvent)
            c = ((V2CGestureActionEvent) e).getComponent();
        if (c == null)
            c = getInvoker(e);
        if (c instanceof V2CThreadList)
            return ((V2CThreadList) c).getSelectedThreads();
        V2CThreadItem ti = null;
        if (c instanceof V2CFavoritePanel)
            ti = ((V2CFavoritePanel) c).getSelectedThread();
        else if (c instanceof V2CAbstractThreadPanel)
            ti = ((V2CAbstractThreadPanel) c).getThreadItem();
        // Non-list sources give at most one thread. A null item becomes a null array, not an empty
        // one.
        return (ti == null) ? null : new V2CThreadItem[] { ti };
    }

    static V2CBoardItem guessBoardItem(ActionEvent e) {
        Component lp = null;
        if (e != null)
            lp = (Component) getSourcePanel(e, "ThreadList");
        // The panel the event came from is used first. Otherwise the selected panel of the
        // thread-list pane is used.
        if (!(lp instanceof V2CBoardList)) {
            V2CThreadListPane tlp = V2CMain.getTablePane();
            lp = (Component) tlp.getSelectedPanel();
        }
        V2CBoardItem bi = null;
        if (lp instanceof V2CBoardList)
            bi = (V2CBoardItem) ((V2CBoardList) lp).getItem();
        // History is consulted only when there is no panel at all. A selected panel that is not a
        // board list yields null.
        if (bi == null && lp == null)
            bi = V2CThreadListHistory.getTopBoardItem();
        return bi;
    }

    private static V2CThreadItem guessThreadItem(ActionEvent e) {
        Component tp = (Component) getSourcePanel(e, "ThreadView");
        if (!(tp instanceof V2CAbstractThreadPanel)) {
            V2CThreadViewPane tvp = V2CMain.getDisplayPane();
            tp = (Component) tvp.getSelectedPanel();
        }
        V2CThreadItem ti = null;
        if (tp instanceof V2CAbstractThreadPanel)
            ti = ((V2CAbstractThreadPanel) tp).getThreadItem();
        // As in guessBoardItem, history is used only when no panel exists. Any other panel type
        // yields null.
        if (ti == null && tp == null)
            ti = V2CThreadViewHistory.getTopThreadItem();
        return ti;
    }

    static V2CAbstractAction createTLSortAction(int col) {
        return new TLSort(col);

    }
    
    static class TLSort extends V2CAbstractAction {

        private final int iSortColumn;

        @Override
        public void actionPerformed(ActionEvent ae) {
            // This does nothing unless the resolved panel is a thread list.
            V2CPanel p = V2CAction.getSourcePanel(ae);
            if (p instanceof V2CThreadList) {
                V2CThreadList tl = (V2CThreadList) p;
                tl.doSortColumn(iSortColumn, true);
            }
        }

        public TLSort(int col) {
            super(0);
            iSortColumn = col;

            nInputMapMask = 8;
            nGestureMapMask = 8;
        }
    }

    static Point getGestureOrigin(ActionEvent e) {
        return (e instanceof V2CGestureActionEvent)
                ? ((V2CGestureActionEvent) e).getStartPoint() : null;
    }

    static V2CPanel getGestureSourcePanel(ActionEvent e, boolean alt) {
        return getGestureSourcePanel(e, alt, null);
    }

    static V2CPanel getGestureSourcePanel(ActionEvent e, String dck) {
        return getGestureSourcePanel(e, true, dck);
    }

    /**
     * With alt set, an event whose gesture component is not a V2CPanel, or a non-gesture event,
     * falls back to getSourcePanel using the given default pane key.
     */
    static V2CPanel getGestureSourcePanel(ActionEvent e, boolean alt, String dck) {
        V2CPanel p = null;
        if (e instanceof V2CGestureActionEvent) {
            Component c = ((V2CGestureActionEvent) e).getComponent();
            if (c instanceof V2CPanel)
                p = (V2CPanel) c;
        }
        if (alt && p == null)
            p = getSourcePanel(e, dck);
        return p;
    }

    static V2CTabbedPane getGestureSourcePane(ActionEvent e) {
        V2CSingleTabbedPane stp = getGestureSourceSTP(e, false);
        return (stp != null) ? (V2CTabbedPane) SwingUtilities
                .getAncestorOfClass(V2CTabbedPane.class, stp)
                : null;
    }

    static V2CSingleTabbedPane getGestureSourceSTP(ActionEvent e, boolean cw) {
        // Only gesture events carry a component, so any other event yields null.
        if (!(e instanceof V2CGestureActionEvent))
            return null;
        V2CSingleTabbedPane stp = null;
        Component c = ((V2CGestureActionEvent) e).getComponent();
        if (c instanceof V2CSingleTabbedPane)
            stp = (V2CSingleTabbedPane) c;
        else
            stp = (V2CSingleTabbedPane) SwingUtilities
                    .getAncestorOfClass(V2CSingleTabbedPane.class, c);
        // With cw set, a pane nested inside a write panel is replaced by the single tabbed pane
        // that encloses that write panel.
        if (cw && stp != null) {
            V2CTabbedPane pp = stp.getParentPane();
            if (pp instanceof V2CWritePanel)
                stp = (V2CSingleTabbedPane) SwingUtilities
                        .getAncestorOfClass(V2CSingleTabbedPane.class, pp);
        }
        return stp;
    }

    static boolean isShiftDown(ActionEvent e) {
        return ((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0);
    }

    static Component getSourceComponent(ActionEvent e) {
        Component c = getInvoker(e);
        if (c != null)
            return c;
        Object et = e.getSource();
        return (et instanceof Component) ? (Component) et : null;
    }

    static Component getInvoker(ActionEvent e) {
        Object et = e.getSource();
        // Only popup menu items are traced back. Items in a menu bar, or any other source, yield
        // null.
        if (!(et instanceof JMenuItem))
            return null;
        Container p = ((JMenuItem) et).getParent();
        return (p instanceof JPopupMenu)
                ? getInvoker((JPopupMenu) p) : null;
    }

    // Walks up nested popup menus to the component that opened the outermost one.
    static Component getInvoker(JPopupMenu p) {
        // A submenu's invoker is its JMenu, whose parent is the outer popup, so the loop keeps
        // climbing until it reaches a non-popup component. A popup with no invoker ends the walk
        // with null.
        for (;;) {
            Object i = p.getInvoker();
            if (i == null)
                break;
            if (i instanceof JMenuItem)
                i = ((JMenuItem) i).getParent();
            if (!(i instanceof JPopupMenu))
                return (Component) i;
            p = (JPopupMenu) i;
        }
        return null;
    }

    static V2CPanel getSelectedPanel(String dck) {
        if (dck == null)
            return null;
        V2CTabbedPane stp = V2CMain.getDefaultPane(dck);
        if (stp == null)
            return null;
        return stp.getSelectedPanel();
    }

    static V2CPanel getSourcePanel(ActionEvent e) {
        return getSourcePanel(e, null);
    }

    /**
     * The order is the source itself, then the popup invoker, then the enclosing V2CTabbedPane,
     * then an image viewer wrapped as the only child, then the default pane named by dck. A null
     * event skips straight to the dck lookup.
     */
    static V2CPanel getSourcePanel(ActionEvent e, String dck) {
        V2CTabbedPane stp = null;

        Object co = e == null ? null : e.getSource();
        if (co instanceof V2CPanel)
            return (V2CPanel) co;
        if (co instanceof JMenuItem) {
            Container p = ((JMenuItem) co).getParent();
            if (p instanceof JPopupMenu) {
                Component c = getInvoker((JPopupMenu) p);
                // An invoker that is not a V2CPanel does not stop the search. It leaves stp null,
                // so the later fallbacks still apply.
                if (c instanceof V2CPanel)
                    return (V2CPanel) c;
            }
        } else if (co instanceof Component) {
            stp = (V2CTabbedPane) SwingUtilities.getAncestorOfClass(V2CTabbedPane.class, (Component) co);
        }
        if (stp == null && co instanceof Container) {
            Container c = (Container) co;
            // A container with exactly one child that is an image viewer delegates to that
            // viewer's selected panel.
            if (c.getComponentCount() == 1) {
                Component cc = c.getComponent(0);
                if (cc instanceof V2CImageViewer)
                    return ((V2CImageViewer) cc).getSelectedPanel();
            }
        }
        if (stp == null && dck != null)
            stp = V2CMain.getDefaultPane(dck);
        return (stp != null) ? stp.getSelectedPanel() : null;
    }

    static V2CPanel getFocusedPanel() {
        Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        // The focus owner must itself be a V2CPanel. Focus on a child component inside a panel
        // gives null.
        return (c instanceof V2CPanel) ? (V2CPanel) c : null;
    }

    static V2CSingleTabbedPane getSourceSinglePane(ActionEvent e, boolean cw) {
        // The gesture target is tried first, then a popup invoker that is itself a single pane,
        // then the active single pane of the source pane.
        V2CSingleTabbedPane stp = getGestureSourceSTP(e, false);
        if (stp == null) {
            Component c = getInvoker(e);
            if (c instanceof V2CSingleTabbedPane)
                stp = (V2CSingleTabbedPane) c;
        }
        if (stp == null) {
            V2CTabbedPane pp = getSourcePane(e, cw);
            if (pp != null)
                stp = pp.getActiveSinglePane();
        }
        // This applies the same write-panel climb as getGestureSourceSTP, after whichever lookup
        // succeeded.
        if (cw && stp != null) {
            V2CTabbedPane pp = stp.getParentPane();
            if (pp instanceof V2CWritePanel)
                stp = (V2CSingleTabbedPane) SwingUtilities
                        .getAncestorOfClass(V2CSingleTabbedPane.class, pp);
        }
        return stp;
    }
}
