package org.welrazo.v2c;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;

/**
 * Holds the individual actions as static nested classes. Each sets nInputMapMask and
 * nGestureMapMask in its constructor, and one that leaves a mask unassigned keeps whatever value
 * V2CAbstractAction gives it.
 */
public class V2CAction implements V2CInputMapConstants, V2CGestureMapConstants {

    /**
     * Applies a fixed image scale to the source panel. Any other panel type is ignored without
     * error.
     */
    private static class SetImageScale extends V2CAbstractAction {

        public SetImageScale(int nImageScale) {
            // The 0 is fixed for every subclass. The constructor argument is kept separately in
            // nImageScale, so ToOriginalSize's super(2) is a scale, not this value.
            super(0);
            this.nImageScale = nImageScale;
            nInputMapMask = 2048;
            nGestureMapMask = 512;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e);
            if (panel instanceof V2CAbstractImagePanel) {
                ((V2CAbstractImagePanel) panel).setImageScale(nImageScale);
            }
        }

        final int nImageScale;
    }

    /**
     * Shows or hides the toolbar named by sID at position sPos, and keeps the action's selected
     * state matching the real visibility.
     */
    static class ToggleToolBar extends V2CAbstractAction {

        public ToggleToolBar(String sID, String sPos) {
            super(2);
            this.sID = sID;
            this.sPos = sPos;
            nInputMapMask = 1;
            nGestureMapMask = 1;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            // A button has already changed its own state, so it is read from the button. Keys and
            // gestures carry no state, so the current state is flipped instead.
            if (source instanceof AbstractButton) {
                setSelected(getButtonState(source));
            } else {
                invertSelected();
            }
            boolean bVisible = isSelected();
            // setToolBarVisible returns the visibility it actually reached, which can differ from
            // the request.
            boolean bVisibleAfter = V2CToolBar.setToolBarVisible(sID, sPos, bVisible);
            // Without this re-sync, a refused request would leave menu check marks showing a state
            // the toolbar is not in.
            if (bVisible != bVisibleAfter) {
                setSelected(bVisibleAfter);
            }
        }

        String sID;
        String sPos;
    }

    static class SwitchRightPane extends V2CAbstractAction {

        /**
         * Created disabled, so bound buttons and key bindings stay inactive until setEnabled(true)
         * is called on this action.
         */
        public SwitchRightPane() {
            super(0);
            setEnabled(false);
            nInputMapMask = 1;
            nGestureMapMask = 1;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            V2CMain.switchRightPane();
        }
    }

    static class TLSort extends V2CAbstractAction {

        public TLSort(int iSortColumn) {
            super(0);
            this.iSortColumn = iSortColumn;
            nInputMapMask = 8;
            nGestureMapMask = 8;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e);
            if (panel instanceof V2CThreadList) {
                ((V2CThreadList) panel).doSortColumn(iSortColumn, true);
            }
        }

        private final int iSortColumn;
    }

    /**
     * Jumps to the end. Only the gesture mask is set, because bLocalFocused is false and
     * bAppFocused is true.
     */
    static class TablePageBottom extends TablePageScroll {

        public TablePageBottom() {
            super(true, true, false, true);
        }
    }

    /**
     * Moves one page down. Only the input mask is set, because bLocalFocused is true and
     * bAppFocused is false.
     */
    static class TablePageDown extends TablePageScroll {

        public TablePageDown() {
            super(true, false, true, false);
        }
    }

    /**
     * Shared page-scroll action for list tables. bForward picks the direction, and bToEdge jumps
     * all the way instead of one page.
     */
    static class TablePageScroll extends V2CAbstractAction {

        public TablePageScroll(boolean bForward, boolean bToEdge, boolean bLocalFocused, boolean bAppFocused) {
            super(0);
            this.bForward = bForward;
            this.bToEdge = bToEdge;
            // Each mask is assigned only when its flag is true. A false flag leaves that mask at
            // its inherited value rather than clearing it.
            if (bLocalFocused) {
                nInputMapMask = 8;
            }
            if (bAppFocused) {
                nGestureMapMask = 8;
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The panel is looked up under "ThreadList". Anything that is not a V2CListTable is
            // ignored.
            V2CPanel panel = getSourcePanel(e, "ThreadList");
            if (panel instanceof V2CListTable) {
                ((V2CListTable) panel).pageScroll(bForward, bToEdge, e);
            }
        }

        final boolean bForward;
        final boolean bToEdge;
    }

    /**
     * Mirror of TablePageBottom for the start of the table: gesture mask only.
     */
    static class TablePageTop extends TablePageScroll {

        public TablePageTop() {
            super(false, true, false, true);
        }
    }

    /**
     * Mirror of TablePageDown going backwards: input mask only.
     */
    static class TablePageUp extends TablePageScroll {

        public TablePageUp() {
            super(false, false, true, false);
        }
    }

    /**
     * The thread-view navigation actions below share the same masks. The input mask 17 is 16 | 1,
     * so it adds bit 1 to the gesture mask of 16.
     */
    static class ThreadPanelLineDown extends V2CAbstractAction {

        public ThreadPanelLineDown() {
            super(0);
            nInputMapMask = 17;
            nGestureMapMask = 16;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The panel comes from the gesture-aware lookup under "ThreadView", so a gesture acts
            // on the panel it was drawn over. A non-thread panel is ignored.
            V2CPanel panel = getGestureSourcePanel(e, "ThreadView");
            if (panel instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel) panel).unitDown(false);
            }
        }
    }

    static class ThreadPanelLineUp extends V2CAbstractAction {

        public ThreadPanelLineUp() {
            super(0);
            nInputMapMask = 17;
            nGestureMapMask = 16;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getGestureSourcePanel(e, "ThreadView");
            if (panel instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel) panel).unitUp(false);
            }
        }
    }

    static class ThreadPanelNextRes extends V2CAbstractAction {

        public ThreadPanelNextRes() {
            super(0);
            nInputMapMask = 17;
            nGestureMapMask = 16;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getGestureSourcePanel(e, "ThreadView");
            if (panel instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel) panel).goToNextRes(false);
            }
        }
    }

    static class ThreadPanelNextResB extends V2CAbstractAction {

        public ThreadPanelNextResB() {
            super(0);
            nInputMapMask = 17;
            nGestureMapMask = 16;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getGestureSourcePanel(e, "ThreadView");
            if (panel instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel) panel).goToNextResB(false);
            }
        }
    }

    static class ThreadPanelPageBottom extends V2CAbstractAction {

        public ThreadPanelPageBottom() {
            super(0);
            nInputMapMask = 17;
            nGestureMapMask = 16;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getGestureSourcePanel(e, "ThreadView");
            if (panel instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel) panel).goToPageBottom(false);
            }
        }
    }

    static class ThreadPanelPageDown extends V2CAbstractAction {

        public ThreadPanelPageDown() {
            super(0);
            nInputMapMask = 17;
            nGestureMapMask = 16;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getGestureSourcePanel(e, "ThreadView");
            if (panel instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel) panel).pageDown(false);
            }
        }
    }

    static class ThreadPanelPageTop extends V2CAbstractAction {

        public ThreadPanelPageTop() {
            super(0);
            nInputMapMask = 17;
            nGestureMapMask = 16;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getGestureSourcePanel(e, "ThreadView");
            if (panel instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel) panel).goToPageTop(false);
            }
        }
    }

    static class ThreadPanelPageUp extends V2CAbstractAction {

        public ThreadPanelPageUp() {
            super(0);
            nInputMapMask = 17;
            nGestureMapMask = 16;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getGestureSourcePanel(e, "ThreadView");
            if (panel instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel) panel).pageUp(false);
            }
        }
    }

    static class ThreadPanelPreviousRes extends V2CAbstractAction {

        public ThreadPanelPreviousRes() {
            super(0);
            nInputMapMask = 17;
            nGestureMapMask = 16;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getGestureSourcePanel(e, "ThreadView");
            if (panel instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel) panel).goToPreviousRes(false);
            }
        }
    }

    static class ThreadPanelTopOfNewRes extends V2CAbstractAction {

        public ThreadPanelTopOfNewRes() {
            super(0);
            nInputMapMask = 17;
            nGestureMapMask = 16;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getGestureSourcePanel(e, "ThreadView");
            if (panel instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel) panel).goToTopOfNewRes(false);
            }
        }
    }

    /**
     * The zoom actions use mask 16 for both maps, without bit 1. They act only on V2CThreadPanel,
     * not on every V2CAbstractThreadPanel.
     */
    static class ThreadPanelZoomIn extends V2CAbstractAction {

        public ThreadPanelZoomIn() {
            super(0);
            nInputMapMask = 16;
            nGestureMapMask = 16;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getGestureSourcePanel(e, "ThreadView");
            if (panel instanceof V2CThreadPanel) {
                ((V2CThreadPanel) panel).changeScale(1);
            }
        }
    }

    static class ThreadPanelZoomOut extends V2CAbstractAction {

        public ThreadPanelZoomOut() {
            super(0);
            nInputMapMask = 16;
            nGestureMapMask = 16;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getGestureSourcePanel(e, "ThreadView");
            if (panel instanceof V2CThreadPanel) {
                ((V2CThreadPanel) panel).changeScale(-1);
            }
        }
    }

    static class ThreadPanelZoomReset extends V2CAbstractAction {

        public ThreadPanelZoomReset() {
            super(0);
            nInputMapMask = 16;
            nGestureMapMask = 16;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getGestureSourcePanel(e, "ThreadView");
            if (panel instanceof V2CThreadPanel) {
                ((V2CThreadPanel) panel).changeScale(0);
            }
        }
    }

    /**
     * Passes 2 as nImageScale to SetImageScale.
     */
    static class ToOriginalSize extends SetImageScale {

        public ToOriginalSize() {
            super(2);
        }
    }

    static class ToggleAARes extends V2CAbstractAction {

        public ToggleAARes() {
            super(2);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The new state comes from the triggering button. Nothing here updates the action's
            // own selected state.
            V2CPanel panel = getSourcePanel(e, "ThreadView");
            if (panel instanceof V2CThreadPanel) {
                ((V2CThreadPanel) panel).setAARes(getButtonState(e.getSource()), true);
            }
        }
    }

    static class ToggleARAutoSearchNext extends ToggleARMode {

        public ToggleARAutoSearchNext() {
            super("AN");
        }
    }

    /**
     * Sends sCommand to the thread panel's toggleARMode. The input mask 80 is 64 | 16.
     */
    static class ToggleARMode extends V2CAbstractAction {

        public ToggleARMode(String sCommand) {
            super(0);
            this.sCommand = sCommand;
            nInputMapMask = 80;
            nGestureMapMask = 16;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            V2CThreadPanel threadPanel = null;
            V2CPanel panel = getGestureSourcePanel(e, true);
            if (panel instanceof V2CThreadPanel) {
                threadPanel = (V2CThreadPanel) panel;
            } else if (panel instanceof V2CWriteMessagePanel) {
                threadPanel = ((V2CWriteMessagePanel) panel).getWritePanel().getThreadPanel();
            }
            // threadPanel stays null for any other source, and then the event is dropped.
            if (threadPanel != null) {
                threadPanel.toggleARMode(sCommand);
            }
        }

        final String sCommand;
    }

    static class ToggleARPageScrollMode extends ToggleARMode {

        public ToggleARPageScrollMode() {
            super("PS");
        }
    }

    static class ToggleARShortMode extends ToggleARMode {

        public ToggleARShortMode() {
            super("SH");
        }
    }

    static class ToggleAcceptExtRequest extends V2CAbstractAction {

        public ToggleAcceptExtRequest() {
            super(2);
            // On Macintosh the action is disabled and its selected state is never initialised from
            // V2CApp.
            if (V2CApp.isMacintosh()) {
                setEnabled(false);
            } else {
                setSelected(V2CApp.acceptExtRequest());
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            boolean newValue = getButtonState(e.getSource());
            // The action's state is set before the application setting, so every control bound to
            // this action reflects the change.
            setSelected(newValue);
            V2CApp.setAcceptExtRequest(newValue);
        }
    }

    static class ToggleAltFont extends V2CAbstractAction {

        public ToggleAltFont() {
            super(2);
            nInputMapMask = 16;
            nGestureMapMask = 16;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getGestureSourcePanel(e, true);
            if (panel instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel) panel).toggleAltFont();
            }
        }
    }

    static class ToggleAlwaysPopupImage extends V2CAbstractAction {

        public ToggleAlwaysPopupImage() {
            super(2);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            V2CImageCacheList.setAlwaysPopup(getButtonState(e.getSource()));
        }
    }

    static class ToggleAndFilter extends V2CAbstractAction {

        public ToggleAndFilter() {
            super(2);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // These search toggles act on the component that invoked the menu, not on the focused
            // panel.
            Component c = getInvoker(e);
            if (c instanceof V2CAbstractMiniSearch) {
                ((V2CAbstractMiniSearch) c).setAnd(getButtonState(e.getSource()));
            }
        }
    }

    static class ToggleAutoTablePane extends V2CAbstractAction {

        public ToggleAutoTablePane() {
            super(2);
            setSelected(V2CMain.bAutoTablePane);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            boolean newValue = getButtonState(e.getSource());
            setSelected(newValue);
            V2CMain.setAutoTablePane(newValue);
        }
    }

    static class ToggleBe extends V2CAbstractAction {

        public ToggleBe() {
            super(0);
            nInputMapMask = 64;
            nGestureMapMask = 256;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e);
            if (panel instanceof V2CWriteMessagePanel) {
                ((V2CWriteMessagePanel) panel).getWritePanel().toggleBe();
            }
        }
    }

    static class ToggleBookmark extends V2CAbstractAction {

        public ToggleBookmark() {
            super(2);
            nInputMapMask = 16;
            nGestureMapMask = 16;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getGestureSourcePanel(e, "ThreadView");
            if (!(panel instanceof V2CAbstractThreadPanel)) {
                return;
            }
            V2CAbstractThreadPanel threadPanel = (V2CAbstractThreadPanel) panel;
            String command = e.getActionCommand();
            // A gesture toggles the bookmark at the gesture's start point. Otherwise the "M-"
            // command sets the state from the clicked button, and any other command toggles the
            // selected responses.
            if (e instanceof V2CGestureActionEvent) {
                threadPanel.toggleBookmark(((V2CGestureActionEvent) e).getStartPoint());
            } else {
                if (V2CMiscUtil.isEqual(command, "M-")) {
                    threadPanel.setBookmark(getButtonState(e.getSource()));
                } else {
                    threadPanel.toggleBookmarkSelRes();
                }
            }
        }
    }

    static class ToggleCaseSens extends V2CAbstractAction {

        public ToggleCaseSens() {
            super(2);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Component c = getInvoker(e);
            if (c instanceof V2CAbstractMiniSearch) {
                ((V2CAbstractMiniSearch) c).setCaseSensitive(getButtonState(e.getSource()));
            }
        }
    }

    static class ToggleCheckThisRes extends V2CAbstractAction {

        public ToggleCheckThisRes() {
            super(2);
            nInputMapMask = 16;
            nGestureMapMask = 16;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getGestureSourcePanel(e, "ThreadView");
            if (!(panel instanceof V2CAbstractThreadPanel)) {
                return;
            }
            V2CAbstractThreadPanel threadPanel = (V2CAbstractThreadPanel) panel;
            String command = e.getActionCommand();
            // Same dispatch as ToggleBookmark: gesture start point, then "M-" with the button
            // state, then the selected responses.
            if (e instanceof V2CGestureActionEvent) {
                threadPanel.toggleCheckThisRes(((V2CGestureActionEvent) e).getStartPoint());
            } else {
                if (V2CMiscUtil.isEqual(command, "M-")) {
                    threadPanel.checkThisRes(getButtonState(e.getSource()));
                } else {
                    threadPanel.toggleCheckSelRes();
                }
            }
        }
    }

    static class ToggleCheckViewerTab extends V2CAbstractAction {

        public ToggleCheckViewerTab() {
            super(2);
            nInputMapMask = 2048;
            nGestureMapMask = 512;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Falls back to the invoking component when the source panel is not an image viewer
            // panel.
            V2CPanel panel = getSourcePanel(e);
            if (panel instanceof V2CImageViewerPanel) {
                ((V2CImageViewerPanel) panel).toggleCheckSelectedTab();
            } else {
                Component c = getInvoker(e);
                if (c instanceof V2CImageViewer) {
                    ((V2CImageViewer) c).toggleCheckSelectedTab();
                }
            }
        }
    }

    static class ToggleDisplayPaneToolBar extends ToggleToolBar {

        public ToggleDisplayPaneToolBar() {
            super("Display", "Top");
        }
    }

    static class ToggleEnableSave extends V2CAbstractAction {

        public ToggleEnableSave() {
            super(2);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The selected state changes even when no V2CFavoritePanel is found under "Favorite".
            boolean newValue = getButtonState(e.getSource());
            setSelected(newValue);
            V2CPanel panel = getSourcePanel(e, "Favorite");
            if (panel instanceof V2CFavoritePanel) {
                ((V2CFavoritePanel) panel).setEnableSaveTabs(newValue);
            }
        }
    }

    static class ToggleExpandResAnchor extends V2CAbstractAction {

        public ToggleExpandResAnchor() {
            super(2);
            nInputMapMask = 16;
            nGestureMapMask = 16;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getGestureSourcePanel(e, true);
            if (panel instanceof V2CThreadPanel) {
                ((V2CThreadPanel) panel).toggleExpandResAnchor();
            }
        }
    }

    static class ToggleFixPopup extends V2CAbstractAction {

        public ToggleFixPopup() {
            // Only the input mask is set, and toggleFixPopup is called without any panel lookup.
            super(2);
            nInputMapMask = 16;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            V2CThreadPopup.toggleFixPopup();
        }
    }

    static class ToggleFixSage extends V2CAbstractAction {

        public ToggleFixSage() {
            super(0);
            nInputMapMask = 64;
            nGestureMapMask = 256;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e);
            if (panel instanceof V2CWriteMessagePanel) {
                ((V2CWriteMessagePanel) panel).getWritePanel().toggleFixSage();
            }
        }
    }

    static class ToggleFixYearString extends V2CAbstractAction {

        public ToggleFixYearString() {
            super(2);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            boolean newValue = getButtonState(e.getSource());
            setSelected(newValue);
            V2CAbstractThreadPanel.setFixYearString(newValue);
        }
    }

    static class ToggleFloatResPopup extends V2CAbstractAction {

        public ToggleFloatResPopup() {
            super(2);
            nInputMapMask = 16;
            nGestureMapMask = 16;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Component c = getInvoker(e);
            // A popup that invoked the menu is handled first. The return prevents also toggling a
            // panel found by the lookup.
            if (c instanceof V2CThreadPopup) {
                ((V2CThreadPopup) c).toggleFloating(false);
                return;
            }
            V2CPanel panel = getGestureSourcePanel(e, true);
            if (panel instanceof V2CThreadPanel) {
                ((V2CThreadPanel) panel).toggleFloating();
            } else if (panel instanceof V2CThreadPopup) {
                ((V2CThreadPopup) panel).toggleFloating(true);
            }
        }
    }

    static class ToggleFooter extends V2CAbstractAction {

        public ToggleFooter() {
            super(0);
            nInputMapMask = 64;
            nGestureMapMask = 256;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // This uses the source tabbed pane rather than a panel, and only a V2CWritePanel
            // responds.
            V2CTabbedPane pane = getSourcePane(e);
            if (pane instanceof V2CWritePanel) {
                ((V2CWritePanel) pane).toggleFooter();
            }
        }
    }

    static class ToggleFullScreenImageWindow extends V2CAbstractAction {

        public ToggleFullScreenImageWindow() {
            super(2);
            // Only the input mask is set. The target is the source component, and only a
            // V2CSlideShowPanel responds.
            nInputMapMask = 4096;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Component c = getSourceComponent(e);
            if (c instanceof V2CSlideShowPanel) {
                ((V2CSlideShowPanel) c).toggleFullScreenMode();
            }
        }
    }
}
