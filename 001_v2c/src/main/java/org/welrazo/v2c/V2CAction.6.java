package org.welrazo.v2c;

import java.awt.Component;
import java.awt.event.ActionEvent;
import javax.swing.JButton;

/**
 * Each nested action finds its target from the event and does nothing when that target is missing
 * or of another type.
 */
public class V2CAction implements V2CInputMapConstants, V2CGestureMapConstants {

    /**
     * The char is handed to resPopup unchanged. It is 'R' by default and 'N' from NamePopup.
     */
    static class ResNumPopup extends V2CAbstractAction {

        private final char cPopupAction;

        public void actionPerformed(ActionEvent event) {
            V2CPanel panel = V2CAction.getGestureSourcePanel(event, "ThreadView");
            // Anything other than a thread panel, including null, ends the action.
            if (!(panel instanceof V2CAbstractThreadPanel)) return;
            ((V2CAbstractThreadPanel)panel).resPopup(cPopupAction);
        }

        public ResNumPopup() {
            this('R');
        }

        ResNumPopup(char cPopupActionArg) {
            super(0);
            cPopupAction = cPopupActionArg;
            nInputMapMask = 0x10;
        }
    }

    static class MiscAction extends V2CAbstractAction {

        public MiscAction() {
            super(0);
        }
    }

    static class MoveFavoriteItemDown extends V2CAbstractAction {

        public void actionPerformed(ActionEvent event) {
            V2CPanel panel = V2CAction.getSourcePanel(event, "Favorite");
            // Down passes false and Up passes true. Any other panel type is ignored.
            if (panel instanceof V2CFavoritePanel)
                ((V2CFavoritePanel)panel).moveSelectedItem(false);
        }

        public MoveFavoriteItemDown() {
            super(0);
        }
    }

    static class MoveFavoriteItemUp extends V2CAbstractAction {

        public void actionPerformed(ActionEvent event) {
            V2CPanel panel = V2CAction.getSourcePanel(event, "Favorite");
            if (panel instanceof V2CFavoritePanel)
                ((V2CFavoritePanel)panel).moveSelectedItem(true);
        }

        public MoveFavoriteItemUp() {
            super(0);
        }
    }

    static class MoveTab extends V2CAbstractAction {

        private final boolean bForward;

        private final boolean bColumn;

        private final boolean bNewColumn;

        public void actionPerformed(ActionEvent event) {
            // A single tabbed pane found from the event takes precedence, and the instanceof test
            // also rejects null.
            V2CSingleTabbedPane singleTabbedPane = V2CAction.getSourceSinglePane(event, true);
            if (singleTabbedPane instanceof V2CSingleTabbedPane) {
                singleTabbedPane.movePanel(bForward, bColumn, bNewColumn);
            } else {
                // Otherwise the gesture's pane is used, then the focused pane. If neither exists,
                // nothing moves.
                V2CTabbedPane tabbedPane = V2CAction.getGestureSourcePane(event);
                if (tabbedPane == null)
                    tabbedPane = V2CTabbedPane.getFocusedPane();
                if (tabbedPane != null)
                    tabbedPane.movePanel(bForward, bColumn, bNewColumn);
            }
        }

        public MoveTab(boolean bForwardArg) {
            this(bForwardArg, false, false);
        }

        public MoveTab(boolean bForwardArg, boolean bColumnArg, boolean bNewColumnArg) {
            super(0);
            bForward = bForwardArg;
            bColumn = bColumnArg;
            bNewColumn = bNewColumnArg;
            // Column moves set both map masks to 0x10, and in-row moves set them to 1.
            if (bColumnArg) {
                nInputMapMask = 0x10;
                nGestureMapMask = 0x10;
            } else {
                nInputMapMask = 1;
                nGestureMapMask = 1;
            }
        }
    }

    static class MoveTabBack extends MoveTab {

        public MoveTabBack() {
            super(false);
        }
    }

    static class MoveTabBackColumn extends MoveTab {

        public MoveTabBackColumn() {
            super(false, true, false);
        }
    }

    static class MoveTabBackColumnN extends MoveTab {

        public MoveTabBackColumnN() {
            super(false, true, true);
        }
    }

    static class MoveTabForward extends MoveTab {

        public MoveTabForward() {
            super(true);
        }
    }

    static class MoveTabForwardColumn extends MoveTab {

        public MoveTabForwardColumn() {
            super(true, true, false);
        }
    }

    static class MoveTabForwardColumnN extends MoveTab {

        public MoveTabForwardColumnN() {
            super(true, true, true);
        }
    }

    static class MoveToolBarItemButton extends V2CAbstractAction {

        public void actionPerformed(ActionEvent event) {
            Component invoker = V2CAction.getInvoker(event);
            // The action command is passed to move unchanged.
            if (invoker instanceof V2CToolBarItemButton)
                ((V2CToolBarItemButton)invoker).move(event.getActionCommand());
        }

        public MoveToolBarItemButton() {
            super(0);
        }
    }

    static class NamePopup extends ResNumPopup {

        public NamePopup() {
            super('N');
        }
    }

    private static class OTWNR extends V2CAbstractAction {

        final boolean bNewTab;

        public void actionPerformed(ActionEvent event) {
            V2CPanel panel = V2CAction.getSourcePanel(event);
            // Any source other than a list table is replaced by the table pane's selected panel.
            // Only a thread list then acts.
            if (!(panel instanceof V2CListTable))
                panel = V2CMain.getTablePane().getSelectedPanel();
            if (panel != null && panel instanceof V2CThreadList)
                ((V2CThreadList)panel).openThreadsWithNewRes(bNewTab);
        }

        public OTWNR(boolean bNewTabArg) {
            super(0);
            bNewTab = bNewTabArg;
            nInputMapMask = 0x18;
            nGestureMapMask = 0x18;
        }
    }

    static class OpenBoard extends V2CAbstractAction {

        boolean bNewTab;

        public void actionPerformed(ActionEvent event) {
            String command = event.getActionCommand();
            // A URL command bypasses panel selection entirely, and the method returns whether or
            // not a board item was found. Holding Shift passes false as the second argument to
            // open.
            if (command != null && (command.startsWith("http") || command.startsWith("https"))) {
                V2CBoardItem boardItem = V2CBoardItem.getBoardItem(command);
                if (boardItem != null)
                    boardItem.open(true, !V2CAction.isShiftDown(event));
                return;
            }
            V2CPanel panel;
            // A gesture event must carry the panel as its source. Any other source ends the action
            // instead of falling back to getSourcePanel.
            if (event instanceof V2CGestureActionEvent) {
                Object source = event.getSource();
                if (source instanceof V2CPanel) {
                    panel = (V2CPanel)source;
                } else {
                    return;
                }
            } else {
                panel = V2CAction.getSourcePanel(event);
            }
            if (panel instanceof V2CBoardTree) {
                ((V2CBoardTree)panel).openSelectedBoard(bNewTab);
            } else if (panel instanceof V2CFavoritePanel) {
                ((V2CFavoritePanel)panel).openSelectedItem(true, bNewTab);
            } else if (panel instanceof V2CRSSPanel) {
                ((V2CRSSPanel)panel).openSelectedItem(bNewTab, false);
            } else if (panel instanceof V2CThreadList) {
                // For a gesture, the row comes from the gesture start point rather than from the
                // current selection.
                if (event instanceof V2CGestureActionEvent) {
                    ((V2CThreadList)panel).selectAndOpenBoard(true, bNewTab, ((V2CGestureActionEvent)event).getStartPoint());
                } else {
                    ((V2CThreadList)panel).openBoardOfSelectedThreads(true, bNewTab);
                }
            } else if (panel instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel)panel).openBoard(bNewTab);
            }
        }

        public OpenBoard() {
            super(0);
            nInputMapMask = 0x1a;
            nGestureMapMask = 0x18;
        }
    }

    static class OpenBoardOfLink extends V2CAbstractAction {

        public void actionPerformed(ActionEvent event) {
            V2CPanel panel = V2CAction.getSourcePanel(event);
            String command = event.getActionCommand();
            // A new tab is used when the command is "NewTab" or Shift is not held. Only Shift
            // without that command keeps the current tab.
            boolean bNewTab = (command != null && command.equals("NewTab")) || (event.getModifiers() & ActionEvent.SHIFT_MASK) == 0;
            if (panel instanceof V2CAbstractThreadPanel)
                ((V2CAbstractThreadPanel)panel).openBoardOfLink(bNewTab);
        }

        public OpenBoardOfLink() {
            super(0);
        }
    }

    static class OpenBoardOutside extends V2CAbstractAction {

        public void actionPerformed(ActionEvent event) {
            V2CPanel panel = null;
            Component invoker = V2CAction.getInvoker(event);
            // A toolbar button handles the action itself, and no panel lookup follows.
            if (invoker instanceof V2CToolBarItemButton) {
                ((V2CToolBarItemButton)invoker).openItemOutside();
                return;
            }
            // The selected panel of a single thread-list pane wins over the event source. The
            // "Board" lookup is the fallback when there is no such pane or its selection is null.
            if (invoker instanceof V2CSingleThreadListPane)
                panel = ((V2CSingleThreadListPane)invoker).getSelectedPanel();
            if (panel == null)
                panel = V2CAction.getSourcePanel(event, "Board");
            if (panel instanceof V2CBoardTree) {
                ((V2CBoardTree)panel).openSelectedBoardOutside();
            } else if (panel instanceof V2CFavoritePanel) {
                ((V2CFavoritePanel)panel).openSelectedItemOutside();
            } else if (panel instanceof V2CBoardList) {
                // This opens the list's own board URL, not a selected item.
                V2CMiscUtil.openLinkOutside(((V2CBoardList)panel).getBoardItem().getURLString());
            } else if (panel instanceof V2CThreadList) {
                ((V2CThreadList)panel).openSelectedBoardOutside();
            } else if (panel instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel)panel).openBoardOutside();
            }
        }

        public OpenBoardOutside() {
            super(0);
        }
    }

    static class OpenBoardWithNewTab extends OpenBoard {

        public OpenBoardWithNewTab() {
            // This runs after OpenBoard's constructor, so the masks set there are kept and only
            // the tab flag changes. The same holds for the other subclasses that set a flag in
            // their constructor.
            bNewTab = true;
        }
    }

    static class OpenFavoriteItem extends V2CAbstractAction {

        boolean bNewTab;

        public void actionPerformed(ActionEvent event) {
            V2CPanel panel = V2CAction.getSourcePanel(event, "Favorite");
            if (panel instanceof V2CFavoritePanel)
                ((V2CFavoritePanel)panel).openSelectedItem(true, bNewTab);
        }

        public OpenFavoriteItem() {
            super(0);
            nInputMapMask = 4;
        }
    }

    static class OpenFavoriteItemWithNewTab extends OpenFavoriteItem {

        public OpenFavoriteItemWithNewTab() {
            bNewTab = true;
        }
    }

    static class OpenFolder extends V2CAbstractAction {

        public void actionPerformed(ActionEvent event) {
            V2CPanel panel = V2CAction.getGestureSourcePanel(event, "Favorite");
            if (panel instanceof V2CFavoritePanel) {
                ((V2CFavoritePanel)panel).openSelectedFolder(false);
            } else {
                // Without a favorite panel, the favorites are opened through the static entry
                // point instead.
                V2CFavoritePanel.openFavorite(false);
            }
        }

        public OpenFolder() {
            super(0);
            nInputMapMask = 5;
            nGestureMapMask = 5;
        }
    }

    static class OpenFolderWithNewTab extends V2CAbstractAction {

        public void actionPerformed(ActionEvent event) {
            V2CPanel panel = V2CAction.getGestureSourcePanel(event, "Favorite");
            if (panel instanceof V2CFavoritePanel) {
                ((V2CFavoritePanel)panel).openSelectedFolder(true);
            } else {
                V2CFavoritePanel.openFavorite(true);
            }
        }

        public OpenFolderWithNewTab() {
            super(0);
            nInputMapMask = 5;
            nGestureMapMask = 5;
        }
    }

    static class OpenImageViewer extends V2CAbstractAction {

        public void actionPerformed(ActionEvent event) {
            V2CImageViewer.showWindow();
        }

        public OpenImageViewer() {
            super(0);
            nInputMapMask = 0x11;
            nGestureMapMask = 0x11;
        }
    }

    static class OpenImageWindow extends V2CAbstractAction {

        public void actionPerformed(ActionEvent event) {
            V2CPanel panel = V2CAction.getGestureSourcePanel(event, "ThreadView");
            if (panel instanceof V2CThreadPanel)
                ((V2CThreadPanel)panel).openSlideShowWindow();
        }

        public OpenImageWindow() {
            super(0);
            nInputMapMask = 0x10;
            nGestureMapMask = 0x10;
        }
    }

    static class OpenLink extends V2CAbstractAction {

        public void actionPerformed(ActionEvent event) {
            V2CPanel panel = V2CAction.getSourcePanel(event);
            // On an image viewer panel, the same action retries the image download instead of
            // opening a link.
            if (panel instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel)panel).openLinkInSelText(event);
            } else if (panel instanceof V2CImageViewerPanel) {
                ((V2CImageViewerPanel)panel).tryDownloadImageAgain();
            }
        }

        public OpenLink() {
            super(0);
            nInputMapMask = 0x820;
            nGestureMapMask = 0x280;
        }
    }

    static class OpenLinkInside extends V2CAbstractAction {

        public void actionPerformed(ActionEvent event) {
            V2CPanel panel = V2CAction.getSourcePanel(event);
            // An RSS entry list takes precedence, and the invoker is consulted only when the
            // source panel is something else.
            if (panel instanceof V2CRSSEntryList) {
                ((V2CRSSEntryList)panel).openSelectedLink(false, true, false);
            } else {
                Component invoker = V2CAction.getInvoker(event);
                if (invoker instanceof V2CAddressBar) {
                    ((V2CAddressBar)invoker).openLinkInside();
                } else if (invoker instanceof V2CMoviePanel) {
                    ((V2CMoviePanel)invoker).openLinkInside();
                }
            }
        }

        public OpenLinkInside() {
            super(0);
        }
    }

    static class OpenLinkOutside extends V2CAbstractAction {

        public void actionPerformed(ActionEvent event) {
            V2CPanel panel = V2CAction.getSourcePanel(event);
            // In the RSS entry branch, holding Shift makes the first argument true.
            if (panel instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel)panel).openLinkOutside();
            } else if (panel instanceof V2CRSSEntryList) {
                ((V2CRSSEntryList)panel).openSelectedLink((event.getModifiers() & ActionEvent.SHIFT_MASK) != 0, false, true);
            } else if (panel instanceof V2CAbstractImagePanel) {
                ((V2CAbstractImagePanel)panel).openLinkOutside();
            } else {
                Component invoker = V2CAction.getInvoker(event);
                if (invoker instanceof V2CAddressBar) {
                    ((V2CAddressBar)invoker).openLinkOutside();
                } else if (invoker instanceof V2CMoviePanel) {
                    ((V2CMoviePanel)invoker).openLinkOutside();
                } else if (invoker instanceof V2CSlideShowPanel) {
                    ((V2CSlideShowPanel)invoker).openLinkOutside();
                } else if (invoker instanceof V2CThumbnailStrip) {
                    ((V2CThumbnailStrip)invoker).openLinkOutside();
                }
            }
        }

        public OpenLinkOutside() {
            super(0);
        }
    }

    static class OpenLocation extends V2CAbstractAction {

        public void actionPerformed(ActionEvent event) {
            V2CAddressBar.openLocation();
        }

        public OpenLocation() {
            super(0);
            nInputMapMask = 1;
        }
    }

    static class OpenNextThreadWithNewRes extends V2CAbstractAction {

        final boolean bNewTab;

        final boolean bUnread;

        final boolean bAll;

        final boolean bOffline;

        public void actionPerformed(ActionEvent event) {
            // The thread list is always the selected "ThreadList" panel, never the event's source.
            // The event only supplies the tabbed pane that is passed along.
            V2CSingleTabbedPane singleTabbedPane = V2CAction.getGestureSourceSTP(event, true);
            V2CPanel panel = V2CAction.getSelectedPanel("ThreadList");
            if (panel instanceof V2CThreadList)
                ((V2CThreadList)panel).openNextThreadWithNewRes(bNewTab, bUnread, bAll, bOffline, singleTabbedPane);
        }

        public OpenNextThreadWithNewRes() {
            this(false, false, false, false);
        }

        /**
         * The flag order is new tab, unread, all, offline. The subclasses differ only in these
         * four values.
         */
        public OpenNextThreadWithNewRes(boolean argbNewTab, boolean argbUnread, boolean argbAll, boolean argbOffline) {
            super(0);
            bNewTab = argbNewTab;
            bUnread = argbUnread;
            bAll = argbAll;
            bOffline = argbOffline;
            nInputMapMask = 0x18;
            nGestureMapMask = 0x18;
        }
    }

    static class OpenNextThreadWithNewResG extends OpenNextThreadWithNewRes {

        public OpenNextThreadWithNewResG() {
            super(false, false, true, false);
        }
    }

    static class OpenNextThreadWithNewResWithNewTab extends OpenNextThreadWithNewRes {

        public OpenNextThreadWithNewResWithNewTab() {
            super(true, false, false, false);
        }
    }

    static class OpenNextThreadWithNewResWithNewTabG extends OpenNextThreadWithNewRes {

        public OpenNextThreadWithNewResWithNewTabG() {
            super(true, false, true, false);
        }
    }

    static class OpenNextThreadWithUnreadOffline extends OpenNextThreadWithNewRes {

        public OpenNextThreadWithUnreadOffline() {
            super(false, true, false, true);
        }
    }

    static class OpenNextThreadWithUnreadRes extends OpenNextThreadWithNewRes {

        public OpenNextThreadWithUnreadRes() {
            super(false, true, false, false);
        }
    }

    static class OpenNextThreadWithUnreadResWithNewTab extends OpenNextThreadWithNewRes {

        public OpenNextThreadWithUnreadResWithNewTab() {
            super(true, true, false, false);
        }
    }

    static class OpenRSS extends V2CAbstractAction {

        boolean bNewTab;

        boolean bInside;

        public void actionPerformed(ActionEvent event) {
            V2CPanel panel = V2CAction.getSourcePanel(event, "Board");
            // In the RSS entry branch the last two flags are always opposite, so exactly one of
            // inside or outside is requested.
            if (panel instanceof V2CRSSPanel) {
                ((V2CRSSPanel)panel).openSelectedItem(bNewTab, bInside);
            } else if (panel instanceof V2CFavoritePanel) {
                ((V2CFavoritePanel)panel).openSelectedItem(true, bNewTab, bInside);
            } else if (panel instanceof V2CRSSEntryList) {
                ((V2CRSSEntryList)panel).openSelectedLink(bNewTab, bInside, !bInside);
            }
        }

        public OpenRSS() {
            super(0);
        }
    }

    static class OpenRSSInside extends OpenRSS {

        public OpenRSSInside() {
            bInside = true;
        }
    }

    static class OpenRSSWithNewTab extends OpenRSS {

        public OpenRSSWithNewTab() {
            bNewTab = true;
        }
    }

    static class OpenResWithExtBrowser extends V2CAbstractAction {

        public void actionPerformed(ActionEvent event) {
            V2CPanel panel = V2CAction.getGestureSourcePanel(event, "ThreadView");
            // Only gesture events supply a start point, and every other event passes null.
            if (panel instanceof V2CAbstractThreadPanel)
                ((V2CAbstractThreadPanel)panel).openResWithExtBrowser(event instanceof V2CGestureActionEvent ? ((V2CGestureActionEvent)event).getStartPoint() : null);
        }

        public OpenResWithExtBrowser() {
            super(0);
            nGestureMapMask = 0x10;
        }
    }

    static class OpenThread extends V2CAbstractAction {

        boolean bNewTab;

        boolean bBackground;

        public void actionPerformed(ActionEvent event) {
            if (event.getSource() instanceof JButton) {
                // the command holds the board URL, then "dat/", then the thread key
                String command = event.getActionCommand();
                // The last "dat/" is the split point, so an earlier "dat/" stays inside the board
                // part. A command without one opens nothing.
                int index = command.lastIndexOf("dat/");
                if (index < 0) return;
                // The four characters of "dat/" belong to neither part. For "abc/dat/123" the
                // index is 4, the board part is "abc/" and the key is "123".
                V2CThreadItem threadItem = V2CThreadItem.getThreadItem(command.substring(0, index), command.substring(index + 4));
                if (threadItem != null)
                    threadItem.open(true, bNewTab);
                return;
            }
            V2CPanel panel = V2CAction.getSourcePanel(event);
            if (panel instanceof V2CThreadList) {
                if (event instanceof V2CGestureActionEvent) {
                    ((V2CThreadList)panel).selectAndOpenThread(true, bNewTab, bBackground, ((V2CGestureActionEvent)event).getStartPoint());
                } else {
                    ((V2CThreadList)panel).openSelectedThreads(true, bNewTab, bBackground);
                }
            } else if (panel instanceof V2CRSSEntryList) {
                ((V2CRSSEntryList)panel).openSelectedLink(bNewTab, true, true);
            } else if (panel instanceof V2CFavoritePanel) {
                ((V2CFavoritePanel)panel).openSelectedItem(true, bNewTab);
            }
            // This check is not part of the chain above. It runs after any panel branch, so both
            // may act on one event.
            Component invoker = V2CAction.getInvoker(event);
            if (invoker instanceof V2CReplayList)
                ((V2CReplayList)invoker).openSelectedThread();
        }

        public OpenThread() {
            this(false, false);
        }

        public OpenThread(boolean argbNewTab, boolean argbBackground) {
            super(0);
            nInputMapMask = 8;
            bNewTab = argbNewTab;
            bBackground = argbBackground;
        }
    }

    static class OpenThreadBackground extends OpenThread {

        public OpenThreadBackground() {
            super(false, true);
            // Unlike OpenThread's constructor, this one also sets the gesture map mask, after
            // super has set the input mask.
            nGestureMapMask = 8;
        }
    }

    static class OpenThreadOutside extends V2CAbstractAction {

        public void actionPerformed(ActionEvent event) {
            V2CPanel panel = V2CAction.getSourcePanel(event);
            if (panel instanceof V2CThreadList) {
                ((V2CThreadList)panel).openSelectedThreadOutside();
            } else if (panel instanceof V2CFavoritePanel) {
                ((V2CFavoritePanel)panel).openSelectedItemOutside();
            } else if (panel instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel)panel).openThreadOutside();
            }
        }

        public OpenThreadOutside() {
            super(0);
        }
    }

    static class OpenThreadTabList extends V2CAbstractAction {

        public void actionPerformed(ActionEvent event) {
            V2CThreadTabList.openThreadTabList(false, false, false);
        }

        public OpenThreadTabList() {
            super(0);
            nInputMapMask = 0x19;
            nGestureMapMask = 0x19;
        }
    }

    static class OpenThreadTabListNT extends V2CAbstractAction {

        public void actionPerformed(ActionEvent event) {
            // This differs from OpenThreadTabList only in passing true as the second argument.
            V2CThreadTabList.openThreadTabList(false, true, false);
        }

        public OpenThreadTabListNT() {
            super(0);
            nInputMapMask = 0x19;
            nGestureMapMask = 0x19;
        }
    }

    static class OpenThreadViewHistory extends V2CAbstractAction {

        public void actionPerformed(ActionEvent event) {
            // Holding Shift makes the first argument false.
            V2CThreadViewHistory.openAsThreadList(!V2CAction.isShiftDown(event), false);
        }

        public OpenThreadViewHistory() {
            super(0);
        }
    }
}
