package org.welrazo.v2c;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import javax.swing.JButton;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

/**
 * Holds the nested action classes. Each constructor calls super first and then sets its own masks,
 * so the values set here replace the ones from super.
 */
public class V2CAction implements V2CInputMapConstants, V2CGestureMapConstants {

    /**
     * Shared base for the two "with new res" actions. The flag is passed unchanged to
     * openThreadsWithNewRes: true for OpenThreadsWithNewRes, false for OpenThreadsWithNewResC.
     */
    private static class OTWNR extends V2CAbstractAction {

        final boolean bNewTab;

        public OTWNR(boolean _bNewTab) {

            super(0);
            bNewTab = _bNewTab;
            nInputMapMask   = 24;
            nGestureMapMask = 24;
        }

        @Override
        public void actionPerformed(ActionEvent ae) {

            V2CPanel actPanel = getSourcePanel(ae);
            // A source that is not a list table falls back to the table pane's selected panel.
            // Only a thread list reacts; anything else, or no selection, does nothing.
            if (!(actPanel instanceof V2CListTable)) {
                actPanel = V2CMain.getTablePane().getSelectedPanel();
            }
            if (actPanel != null && actPanel instanceof V2CThreadList) {
                ((V2CThreadList)actPanel).openThreadsWithNewRes(bNewTab);
            }
        }
    }

    static class OpenThreadWithNewTab extends OpenThread {

        public OpenThreadWithNewTab() {
            super(true, false);
        }
    }

    static class OpenThreadWithNewTabBackground extends OpenThread {

        public OpenThreadWithNewTabBackground() {
            super(true, true);
            // This replaces the gesture mask the OpenThread constructor set; the input mask stays
            // as inherited.
            nGestureMapMask = 8;
        }
    }

    static class OpenThreadWriteHistory extends V2CAbstractAction {

        public OpenThreadWriteHistory() {
            super(0);
            nInputMapMask = 1;
        }

        @Override
        public void actionPerformed(ActionEvent ae) {

            // Shift inverts the first flag: unshifted passes true, shifted passes false.
            V2CThreadViewHistory.openWriteHistoryAsThreadList(
                                     !isShiftDown(ae), false);
        }
    }

    static class OpenThreadsWithNewRes extends OTWNR {

        public OpenThreadsWithNewRes() {
            super(true);
        }
    }

    static class OpenThreadsWithNewResC extends OTWNR {

        public OpenThreadsWithNewResC() {
            super(false);
        }
    }

    static class OpenURLExt extends V2CAbstractAction {

        public OpenURLExt() {
            super(0);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {

            String sText = ae.getActionCommand();
            if (sText != null && (sText.startsWith("http://") ||
                                  sText.startsWith("file:///"))) {
                V2CMiscUtil.openLinkOutside(sText);
            }
        }
    }

    static class OpenWritePanel extends V2CAbstractAction {

        public OpenWritePanel() {

            super(2);
            nInputMapMask   = 80;
            nGestureMapMask = 16;
            // The action starts disabled.
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {

            V2CPanel actPanel = getGestureSourcePanel(ae, "ThreadView");
            // On a thread panel this toggles the write panel; on a write message panel it only
            // closes it, never opens it.
            if (actPanel instanceof V2CThreadPanel) {
                ((V2CThreadPanel)actPanel).toggleWritePanel();
            } else if (actPanel instanceof V2CWriteMessagePanel) {
                ((V2CWriteMessagePanel)actPanel).closeWritePanel();
            }
        }
    }

    static class OpenWritePanelInside extends V2CAbstractAction {

        public OpenWritePanelInside() {

            super(0);
            nInputMapMask   = 80;
            nGestureMapMask = 16;
            // The action starts disabled.
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {

            V2CPanel actPanel = getGestureSourcePanel(ae, "ThreadView");
            // Unlike OpenWriteWindow, this passes false to both panel types.
            if (actPanel instanceof V2CThreadPanel) {
                ((V2CThreadPanel)actPanel).toggleWritePanel(false);
            } else if (actPanel instanceof V2CWriteMessagePanel) {
                ((V2CWriteMessagePanel)actPanel).toggleWritePanel(false);
            }
        }
    }

    static class OpenWriteWindow extends V2CAbstractAction {

        public OpenWriteWindow() {

            super(0);
            nInputMapMask   = 80;
            nGestureMapMask = 16;
            // The action starts disabled.
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {

            V2CPanel actPanel = getGestureSourcePanel(ae, "ThreadView");
            // Same dispatch as OpenWritePanelInside, but with true.
            if (actPanel instanceof V2CThreadPanel) {
                ((V2CThreadPanel)actPanel).toggleWritePanel(true);
            } else if (actPanel instanceof V2CWriteMessagePanel) {
                ((V2CWriteMessagePanel)actPanel).toggleWritePanel(true);
            }
        }
    }

    static class OverwriteSettingTableEntry extends V2CAbstractAction {

        public OverwriteSettingTableEntry() {
            super(0);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {

            // With no invoker there is no entry to overwrite, so nothing happens.
            Component invoker = getInvoker(ae);
            if (invoker == null) {
                return;
            }

            if (invoker instanceof V2CQuickImageSaveSP) {
                ((V2CQuickImageSaveSP)invoker).overwriteSelectedEntry();
            } else if (invoker instanceof V2CMiscExtCommandSP) {
                ((V2CMiscExtCommandSP)invoker).overwriteSelectedEntry();
            } else if (invoker instanceof V2CShortPhraseSP) {
                ((V2CShortPhraseSP)invoker).overwriteSelectedEntry();
            }
        }
    }

    private static class PaneColumnAction extends V2CAbstractAction {

        final String sColumnAction;

        public PaneColumnAction(String sActionName) {

            super(0);
            sColumnAction = sActionName;
            nInputMapMask   = 16;
            nGestureMapMask = 16;
        }

        @Override
        public void actionPerformed(ActionEvent ae) {

            V2CThreadViewPane display = V2CMain.getDisplayPane();
            Component invoker = getInvoker(ae);

            V2CSingleThreadViewPane activeSinglePane = null;
            // The target pane is resolved in this order: the panel the invoker belongs to, then
            // the source single pane, then the display's active pane. The last one is used only
            // when the invoker is the menu bar.
            if (invoker instanceof JPanel) {
                activeSinglePane = (V2CSingleThreadViewPane)
                     display.vTabbedPaneCenterPanel.getSourceSinglePane(
	                                                    (JPanel)invoker);
            }

            if (activeSinglePane == null) {
                V2CSingleTabbedPane sourceSinglePane =
                                    getSourceSinglePane(ae, true);
                if (sourceSinglePane instanceof V2CSingleThreadViewPane) {
                    activeSinglePane =
                               (V2CSingleThreadViewPane)sourceSinglePane;
                } else if (invoker instanceof JMenuBar) {
                    activeSinglePane = (V2CSingleThreadViewPane)
                                        display.getActiveSinglePane();
                }
            }

            // No column action runs when none of the three lookups found a pane.
            if (activeSinglePane != null) {
                V2CMain.getDisplayPane().performColumnAction(
                                 activeSinglePane, sColumnAction);
            }
        }
    }

    static class Paste extends V2CAbstractAction {

        public Paste() {
            super(0);
            nGestureMapMask = 1;
        }

        @Override
        public void actionPerformed(ActionEvent ae) {

            boolean gesture = ae instanceof V2CGestureActionEvent;
            Component invoker = getInvoker(ae);
            // Gesture events skip the invoker-specific paste, even when the invoker is an edit
            // component, and go straight to the focus fallback.
            if (!gesture) {
                if (invoker instanceof V2CEditOperation) {
                    ((V2CEditOperation)invoker).paste(ae.getActionCommand());
                    return;
                } else if (invoker instanceof V2CNameAndMail) {
                    ((V2CNameAndMail)invoker).doPaste(ae.getActionCommand());
                    return;
                }
            }

            // fall back to pasting into the focused text component
            invoker = KeyboardFocusManager.
                      getCurrentKeyboardFocusManager().
                      getPermanentFocusOwner();
            if (invoker instanceof JTextComponent) {
                ((JTextComponent)invoker).paste();
            }
        }
    }

    static class PasteFavoriteItem extends V2CAbstractAction {

        public PasteFavoriteItem() {
            super(0);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {

            V2CPanel actPanel = getSourcePanel(ae, "Favorite");
            if (actPanel instanceof V2CFavoritePanel) {
                ((V2CFavoritePanel)actPanel).pasteItem();
            } else if (actPanel instanceof V2CUserDefinedBoardTree) {
                ((V2CUserDefinedBoardTree)actPanel).pasteItem();
            } else if (actPanel instanceof V2CRSSPanel) {
                ((V2CRSSPanel)actPanel).pasteItem();
            }
        }
    }

    static class PeriodicRound extends V2CAbstractAction {

        public PeriodicRound() {
            super(2);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {

            Component invoker = getInvoker(ae);
            // The new on/off state is read from the source button, so only button invocations are
            // handled. From a menu, key or gesture the action does nothing.
            if (!(invoker instanceof JButton)) {
                return;
            }

            // toggle
            boolean bOn = getButtonState(ae.getSource());

            // The target is always the panel selected in the table pane, not the button's own
            // panel. A non-tab-list selection ignores the toggle.
            V2CPanel actPanel = V2CMain.getTablePane().getSelectedPanel();
            if (actPanel instanceof V2CThreadTabList) {
                ((V2CThreadTabList)actPanel).periodicRound(bOn);
            }
        }
    }

    static class PopupShortPhraseList extends V2CAbstractAction {

        public PopupShortPhraseList() {

            super(0);
            nInputMapMask   = 64;
            nGestureMapMask = 256;
        }

        @Override
        public void actionPerformed(ActionEvent ae) {

            Object o = ae.getSource();
            // This must be computed from the original source before o is replaced below. Only a
            // menu item click gives false; keys, gestures and panels give true.
            boolean bAccel = !(o instanceof JMenuItem);
            if (!(o instanceof V2CPanel)) {
                o = V2CAction.getSourcePanel(ae);
            }

            // A write message panel is not itself the target; its inner write panel gets the
            // popup.
            if (o instanceof V2CWriteMessagePanel) {
                o = ((V2CWriteMessagePanel)o).getWritePanel();
            }

            if (o instanceof V2CWritePanel) {
                ((V2CWritePanel)o).popupShortPhraseList(bAccel, -50);
            }
        }
    }

    static class PopupSourceRes extends V2CAbstractAction {

        public PopupSourceRes() {

            super(0);
            nInputMapMask   = 2048;
            nGestureMapMask = 512;
        }

        @Override
        public void actionPerformed(ActionEvent ae) {

            V2CPanel actPanel = getSourcePanel(ae);
            // Passes null to popupSourceRes; only an image viewer panel reacts.
            if (actPanel instanceof V2CImageViewerPanel) {
                ((V2CImageViewerPanel)actPanel).popupSourceRes(null);
            }
        }
    }

    /**
     * The two codes are passed unchanged to postMessage. The char 0 means "no code", and each
     * subclass sets at most one of them.
     */
    static class PostMessage extends V2CAbstractAction {

        final char cCmd;
        final char cBBS;

        public PostMessage() {
            // With no arguments, both codes are 0.
            this((char)0, (char)0);
        }

        PostMessage(char _cCmd, char _cBBS) {

            super(0);
            cCmd = _cCmd;
            cBBS = _cBBS;
            nInputMapMask = 64;
            nGestureMapMask = 256;
        }

        @Override
        public void actionPerformed(ActionEvent ae) {

            V2CPanel actPanel = getSourcePanel(ae);
            if (actPanel instanceof V2CWriteMessagePanel) {
                ((V2CWriteMessagePanel)actPanel).postMessage(cCmd, cBBS);
            }
        }
    }

    static class PostMessageB extends PostMessage {

        public PostMessageB() {
            // Sets only the second code; the first stays 0.
            super((char)0, 'B');
        }
    }

    static class PostMessageC extends PostMessage {

        public PostMessageC() {
            // Sets only the first code; the second stays 0.
            super('C', (char)0);
        }
    }

    static class PostMessageO extends PostMessage {

        public PostMessageO() {
            // Sets only the first code; the second stays 0.
            super('O', (char)0);
        }
    }

    static class PostMessageT extends PostMessage {

        public PostMessageT() {
            // Sets only the second code; the first stays 0.
            super((char)0, 'T');
        }
    }

    static class RedoWriteMessage extends V2CAbstractAction {

        public RedoWriteMessage() {

            super(0);
            // The action starts disabled.
            setEnabled(false);
            nInputMapMask = 64;
            nGestureMapMask = 256;
        }

        @Override
        public void actionPerformed(ActionEvent ae) {

            Object o = ae.getSource();
            String sCommand = ae.getActionCommand();
            // A non-panel source, such as a menu item or button, is mapped to its panel first. The
            // action command is read before that and passed unchanged to doRedo.
            if (!(o instanceof V2CPanel)) {
                o = V2CAction.getSourcePanel(ae);
            }

            // Write panels are checked before write message panels.
            if (o instanceof V2CWritePanel) {
                ((V2CWritePanel)o).doRedo(sCommand);
            } else if (o instanceof V2CWriteMessagePanel) {
                ((V2CWriteMessagePanel)o).doRedo(sCommand);
            }
        }
    }

    static class RefCountFilter extends V2CAbstractAction {

        public RefCountFilter() {

            super(0);
            nInputMapMask   = 16;
            nGestureMapMask = 16;
        }

        @Override
        public void actionPerformed(ActionEvent ae) {

            // Only a thread panel reacts; other panels, or none, are ignored.
            V2CPanel actPanel = getGestureSourcePanel(ae, true);
            if (actPanel instanceof V2CThreadPanel) {
                ((V2CThreadPanel)actPanel).refCountFilter();
            }
        }
    }

    static class RememberFilteredState extends V2CAbstractAction {

        public RememberFilteredState() {

            super(0);
            nInputMapMask   = 16;
            nGestureMapMask = 16;
        }

        @Override
        public void actionPerformed(ActionEvent ae) {

            V2CPanel actPanel = getGestureSourcePanel(ae, "ThreadView");
            if (actPanel instanceof V2CThreadPanel) {
                ((V2CThreadPanel)actPanel).rememberFilteredState();
            }
        }
    }

    static class RemoveFromThreadViewHistory extends V2CAbstractAction {

        public RemoveFromThreadViewHistory() {
            super(0);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {

            V2CPanel actPanel = getSourcePanel(ae, "Favorite");
            if (actPanel instanceof V2CThreadList) {
                ((V2CThreadList)actPanel).removeSelectedThreadsFromHistory();
            }
        }
    }

    static class RemoveNGID extends V2CAbstractAction {

        public RemoveNGID() {
            super(0);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {

            V2CPanel actPanel = getSourcePanel(ae);
            // Passes false and null to addToNGID, which is the removal path of the same call
            // RemoveNGID uses.
            if (actPanel instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel)actPanel).addToNGID(false, null);
            }
        }
    }

    static class RenameBoard extends V2CAbstractAction {

        public RenameBoard() {
            super(0);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {

            V2CPanel actPanel = getSourcePanel(ae, "Board");
            if (actPanel instanceof V2CUserDefinedBoardTree) {
                ((V2CUserDefinedBoardTree)actPanel).renameBoard();
            }
        }
    }

    static class RenameCategory extends V2CAbstractAction {

        public RenameCategory() {
            super(0);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {

            V2CPanel actPanel = getSourcePanel(ae, "Board");
            if (actPanel instanceof V2CUserDefinedBoardTree) {
                ((V2CUserDefinedBoardTree)actPanel).renameCategory();
            } else if (actPanel instanceof V2CRSSPanel) {
                ((V2CRSSPanel)actPanel).renameCategory();
            }
        }
    }

    static class RenameFavoriteFolder extends V2CAbstractAction {

        public RenameFavoriteFolder() {
            super(0);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {

            V2CPanel actPanel = getSourcePanel(ae, "Favorite");
            if (actPanel instanceof V2CFavoritePanel) {
                ((V2CFavoritePanel)actPanel).renameFolder();
            }
        }
    }

    static class ResAnchorPopup extends ResNumPopup {

        public ResAnchorPopup() {
            super('A');
        }
    }

    /**
     * Passes a single action char to resPopup: 'R' by default, 'A' from ResAnchorPopup. Only the
     * input mask is set here, so the gesture mask keeps the super(0) value.
     */
    static class ResNumPopup extends V2CAbstractAction {

        private final char cPopupAction;

        public ResNumPopup() {
            this('R');
        }

        ResNumPopup(char cAction) {

            super(0);
            cPopupAction  = cAction;
            nInputMapMask = 16;
        }

        @Override
        public void actionPerformed(ActionEvent ae) {

            V2CPanel actPanel = getGestureSourcePanel(ae, "ThreadView");
            // Any source that is not a thread panel, including null, is ignored.
            if (!(actPanel instanceof V2CAbstractThreadPanel)) {
                return;
            }

            ((V2CAbstractThreadPanel)actPanel).resPopup(cPopupAction);
        }
    }

    static class ResToCheckedRes extends V2CAbstractAction {

        public ResToCheckedRes() {
            super(0);
            nGestureMapMask = 16;
        }

        @Override
        public void actionPerformed(ActionEvent ae) {

            // The "ResTo" key is passed as is to checkRes; other thread panel types also qualify
            // here.
            V2CPanel actPanel = getGestureSourcePanel(ae, true);
            if (actPanel instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel)actPanel).checkRes("ResTo");
            }
        }
    }

    static class ResToSelText extends V2CAbstractAction {

        public ResToSelText() {

            super(0);
            nInputMapMask = 32;
            nGestureMapMask = 128;
        }

        @Override
        public void actionPerformed(ActionEvent ae) {

            V2CPanel actPanel = getSourcePanel(ae);
            if (actPanel instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel)actPanel).resToSelText();
            }
        }
    }

    static class ResToThisRes extends V2CAbstractAction {

        public ResToThisRes() {

            super(0);
            nInputMapMask = 16;
            nGestureMapMask = 16;
        }

        @Override
        public void actionPerformed(ActionEvent ae) {

            V2CPanel actPanel = getGestureSourcePanel(ae, "ThreadView");
            if (!(actPanel instanceof V2CAbstractThreadPanel)) {
                return;
            }

            String command = ae.getActionCommand();
            V2CAbstractThreadPanel dpanel =
                                   (V2CAbstractThreadPanel)actPanel;
            // A gesture always takes this branch and passes its start point, whatever its action
            // command says.
            if (ae instanceof V2CGestureActionEvent) {
                dpanel.resToThisRes(
                       ((V2CGestureActionEvent)ae).getStartPoint(), false);
            } else if (command != null && command.length() == 2 &&
                                          command.charAt(0) == 'M') {
                dpanel.resToThisRes(
                       (Point)null, command != null && command.equals("MC"));
            } else {
                dpanel.resToSelRes();
            }
        }
    }

    static class ResetDisplay extends V2CAbstractAction {

        public ResetDisplay() {

            super(0);
            nInputMapMask   = 792;
            nGestureMapMask = 24;
        }

        @Override
        public void actionPerformed(ActionEvent ae) {

            Object o = ae.getSource();
            // A mini search source resets only itself and returns, so the panel behind it is left
            // untouched.
            if (o instanceof V2CAbstractMiniSearch) {
                ((V2CAbstractMiniSearch)o).resetDisplay();
                return;
            }

            // List tables are checked before thread panels; a panel of any other type is ignored.
            V2CPanel actPanel = getGestureSourcePanel(ae, true);
            if (actPanel instanceof V2CListTable) {
                ((V2CListTable)actPanel).resetDisplay();
            } else if (actPanel instanceof V2CThreadPanel) {
                ((V2CThreadPanel)actPanel).resetDisplay();
            }
        }
    }

    static class ResetNewThreshold extends V2CAbstractAction {

        public ResetNewThreshold() {
            super(0);
            nInputMapMask   = 16;
            nGestureMapMask = 16;
        }

        @Override
        public void actionPerformed(ActionEvent ae) {

            V2CPanel actPanel = getSourcePanel(ae, "ThreadView");
            if (actPanel instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel)actPanel).resetNewThreshold();
            }
        }
    }

    static class ResetThreadViewDisplay extends V2CAbstractAction {

        public ResetThreadViewDisplay() {
            super(0);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {

            V2CPanel actPanel = getSourcePanel(ae);
            if (actPanel instanceof V2CThreadPanel) {
                ((V2CThreadPanel)actPanel).resetDisplay();
            }
        }
    }

    static class Restart extends V2CAbstractAction {

        public Restart () {

            super(0);
            // The masks are set only on Windows; elsewhere they keep whatever super(0) left.
            if (V2CApp.isWinType()) {
                nInputMapMask = 1;
                nGestureMapMask = 1;
            }
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            V2CApp.restartV2C();
        }
    }

    static class RestoreFilteredState extends V2CAbstractAction {

        public RestoreFilteredState() {

            super(0);
            nInputMapMask   = 16;
            nGestureMapMask = 16;
        }

        @Override
        public void actionPerformed(ActionEvent ae) {

            V2CPanel actPanel = getGestureSourcePanel(ae, "ThreadView");
            if (actPanel instanceof V2CThreadPanel) {
                ((V2CThreadPanel)actPanel).restoreFilteredState();
            }
        }
    }

    static class RestoreLastClosedThread extends V2CAbstractAction {

        public RestoreLastClosedThread() {

            super(0);
            nInputMapMask = 16;
            nGestureMapMask = 16;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
           // A source that is not a thread view pane, or no source pane at all, falls back to the
           // display pane's own restore.
           V2CSingleTabbedPane actSinglePane =
                         V2CAction.getSourceSinglePane(e, true);
           if (actSinglePane instanceof V2CSingleThreadViewPane) {
               ((V2CSingleThreadViewPane)actSinglePane).
                        restoreLastClosedThreadPanel();
            } else {
               V2CMain.getDisplayPane().restoreLastClosedThreadPanel();
            }
        }
    }

    static class RestoreLastClosedThreadList extends V2CAbstractAction {

        public RestoreLastClosedThreadList() {

            super(0);
            nInputMapMask   = 8;
            nGestureMapMask = 8;
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            // A source that is not a thread list pane, or no source pane at all, falls back to the
            // table pane's own restore.
            V2CSingleTabbedPane actSinglePane =
                                getSourceSinglePane(ae, true);
            if (actSinglePane instanceof V2CSingleThreadListPane) {
                ((V2CSingleThreadListPane)actSinglePane).
                           restoreLastClosedThreadList();
            } else {
                V2CMain.getTablePane().
                        restoreLastClosedThreadList();
            }
        }
    }

    static class RestoreTabState extends V2CAbstractAction {

        public RestoreTabState() {
            super(0);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {

            V2CPanel actPanel = getSourcePanel(ae, "Favorite");
            if (actPanel instanceof V2CFavoritePanel) {
                ((V2CFavoritePanel)actPanel).restoreTabs();
            }
        }
    }

}
