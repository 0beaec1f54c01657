package org.welrazo.v2c;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;

/**
 * Each toggle action is a static nested class. Its constructor sets the superclass argument and,
 * where needed, the input and gesture mask fields.
 */
public class V2CAction implements V2CInputMapConstants, V2CGestureMapConstants {

    static class ToggleARMode extends V2CAbstractAction {
        /**
         * This command is passed unchanged to toggleARMode on every invocation.
         */
        final String sCommand;

        public ToggleARMode(String command) {
            super(0);
            sCommand = command;
            nInputMapMask = 80;
            nGestureMapMask = 16;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            V2CThreadPanel panel = null;
            // When the source is a message-writing panel, the thread panel behind its write panel
            // is used instead, so the mode can also be toggled while composing.
            V2CPanel sourcePanel = getGestureSourcePanel(e, true);
            if( sourcePanel instanceof V2CThreadPanel )
                panel = (V2CThreadPanel) sourcePanel;
            else if( sourcePanel instanceof V2CWriteMessagePanel )
                panel = ((V2CWriteMessagePanel)sourcePanel).getWritePanel().getThreadPanel();
            // Any other source panel, or none at all, leaves the mode unchanged.
            if( panel != null )
                panel.toggleARMode(sCommand);
        }
    }

    static class ToggleToolBar extends V2CAbstractAction {
        String sID;
        String sPos;

        public ToggleToolBar(String id, String pos) {
            super(2);
            sID = id;
            sPos = pos;
            nInputMapMask = nGestureMapMask = 1;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            // A button source supplies its own check state, so that state is copied. Any other
            // source carries no state, so the action's own selected flag is inverted instead.
            if(source instanceof AbstractButton) {
                setSelected(getButtonState(source));
            } else {
                invertSelected();
            }
            boolean state = isSelected();
            // A null or unknown id/position pair is passed through as is; the returned value
            // decides the final selection.
            boolean current = V2CToolBar.setToolBarVisible(sID, sPos, state);
            // setToolBarVisible returns the visibility the bar actually ended up with. If that
            // differs from the requested state, the selection is reset to match, so the toggle
            // never shows a state the bar is not in.
            if( state != current ) setSelected(current);
        }
    }

    static class ToggleGalleryMode extends V2CAbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            boolean state = changeButtonState(this, e);
            V2CPanel panel = getGestureSourcePanel(e, "ThreadView");
            if( panel instanceof V2CThreadPanel )
                ((V2CThreadPanel)panel).setGalleryMode(state);
        }

        public ToggleGalleryMode() {
            super(2);
            nInputMapMask = nGestureMapMask = 16;
            // The action starts disabled, so it does nothing until it is enabled.
            setEnabled(false);
        }
    }

    static class ToggleGraphMode extends V2CAbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            boolean state = changeButtonState(this, e);
            V2CPanel panel = getGestureSourcePanel(e, "ThreadView");
            if( panel instanceof V2CThreadPanel )
                ((V2CThreadPanel)panel).setGraphMode(state, false);
        }

        public ToggleGraphMode() {
            super(2);
            nInputMapMask = nGestureMapMask = 16;
            // The action starts disabled, as ToggleGalleryMode does. The false argument is passed
            // on every call.
            setEnabled(false);
        }
    }

    static class ToggleHideDatOchi extends V2CAbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e, "ThreadList");
            if( panel instanceof V2CThreadList )
                ((V2CThreadList)panel).toggleHideDatOchi();
        }

        public ToggleHideDatOchi() {
            super(0);
            nInputMapMask = nGestureMapMask = 9;
        }
    }

    static class ToggleHideThisRes extends V2CAbstractAction {
        final boolean bTP;

        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getGestureSourcePanel(e, "ThreadView");
            if( !(panel instanceof V2CAbstractThreadPanel) )
                return;
            V2CAbstractThreadPanel threadPanel = (V2CAbstractThreadPanel) panel;
            String command = e.getActionCommand();
            // There are three paths. A gesture hides the res at the gesture's start point. A menu
            // item whose command is "M-" applies its check state. Anything else toggles the
            // selected res.
            if( e instanceof V2CGestureActionEvent ) {
                threadPanel.toggleHideThisRes(((V2CGestureActionEvent)e).getStartPoint(), bTP);
            } else if( V2CMiscUtil.isEqual(command, "M-") ) {
                // invoked from a menu item: apply the item's check state
                boolean state = getButtonState(e.getSource());
                // Only the second argument depends on bTP. The TP variant passes the check state
                // for both arguments, while the plain variant always passes false as the second.
                threadPanel.setHideThisRes(state, bTP ? state : false);
            } else {
                threadPanel.toggleHideSelRes(bTP);
            }
        }

        public ToggleHideThisRes() {
            this(false);
        }

        ToggleHideThisRes(boolean tp) {
            super(2);
            bTP = tp;
            nInputMapMask = nGestureMapMask = 16;
        }
    }

    /**
     * This is the same action as ToggleHideThisRes with bTP set to true.
     */
    static class ToggleHideThisResTP extends ToggleHideThisRes {
        public ToggleHideThisResTP() { super(true); }
    }

    static class ToggleHighlightRepeatedID extends V2CAbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            boolean state = getButtonState(e.getSource());
            setSelected(state);
            V2CAbstractThreadPanel.setHighlightRepeatedAux(state, true);
        }

        public ToggleHighlightRepeatedID() { super(2); }
    }

    /**
     * ToggleMainToolBar and ToggleStatusBar share the id "Main" and differ only in position.
     */
    static class ToggleMainToolBar extends ToggleToolBar {
        public ToggleMainToolBar() { super("Main", "Top"); }
    }

    /**
     * The position "Bottom" separates this bar from the "Top" bar of ToggleMainToolBar.
     */
    static class ToggleStatusBar extends ToggleToolBar {
        public ToggleStatusBar() { super("Main", "Bottom"); }
    }

    static class ToggleMenuBar extends V2CAbstractAction {

        public ToggleMenuBar() {
            super(2);
            nInputMapMask = nGestureMapMask = 1;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            V2CMain.toggleMenuBar();
        }
    }

    static class ToggleJumpToNewRes extends V2CAbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            V2CThreadPanel.toggleJumpToNewRes();
        }

        public ToggleJumpToNewRes() {
            super(2);
            nInputMapMask = nGestureMapMask = 16;
        }
    }

    static class ToggleShowCurrRes extends V2CAbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            V2CAbstractThreadPanel.toggleShowSelRes();
        }

        public ToggleShowCurrRes() {
            super(2);
            nInputMapMask = nGestureMapMask = 16;
        }
    }

    static class ToggleP2 extends V2CAbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel sourcePanel = getSourcePanel(e);
            if( sourcePanel instanceof V2CWriteMessagePanel )
                ((V2CWriteMessagePanel)sourcePanel).getWritePanel().toggleP2();
        }

        public ToggleP2() {
            super(0);
            nInputMapMask = 64;
            nGestureMapMask = 256;
        }
    }

    static class ToggleMaru extends V2CAbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel sourcePanel = getSourcePanel(e);
            if( sourcePanel instanceof V2CWriteMessagePanel )
                ((V2CWriteMessagePanel)sourcePanel).getWritePanel().toggleMaru();
        }

        public ToggleMaru() {
            super(0);
            nInputMapMask = 64;
            nGestureMapMask = 256;
        }
    }

    /**
     * This is ToggleARMode with the fixed command "P", and it keeps the parent's input and gesture
     * masks.
     */
    static class TogglePauseAutoReload extends ToggleARMode {

        public TogglePauseAutoReload() {
            super("P");
        }
    }

    static class ToggleIgnoreItemTP extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent paramActionEvent) {
            boolean bool = getButtonState(paramActionEvent.getSource());
            setSelected(bool);
            V2CNGWordMatrix.setIgnoreItemTP(bool, true);
        }

        public ToggleIgnoreItemTP() {
            super(2);
        }
    }

    static class ToggleRegExp extends V2CAbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            Component invoker = getInvoker(e);
            if( invoker instanceof V2CAbstractMiniSearch )
                ((V2CAbstractMiniSearch)invoker).setRegExp(getButtonState(e.getSource()));
        }

        public ToggleRegExp() { super(2); }
    }

    static class ToggleRealTime extends V2CAbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            Component invoker = getInvoker(e);
            if( invoker instanceof V2CAbstractMiniSearch )
                ((V2CAbstractMiniSearch)invoker).setRealTime(getButtonState(e.getSource()));
        }

        public ToggleRealTime() { super(2); }
    }

    static class ToggleMigemo extends V2CAbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            V2CAbstractMiniSearch source = null;
            Component invoker = getInvoker(e);
            // The invoker is preferred. The event source is only a fallback, and the call is
            // skipped when neither one is a mini search.
            if( invoker instanceof V2CAbstractMiniSearch ) {
                source = ((V2CAbstractMiniSearch)invoker);
            } else {
                Object temp = e.getSource();
                if( temp instanceof V2CAbstractMiniSearch ) {
                    source = ((V2CAbstractMiniSearch)temp);
                }
            }
            if( null != source ) source.toggleMigemo();
        }

        public ToggleMigemo() {
            super(2);
            nInputMapMask = 768;
        }
    }

    static class ToggleMessageBodyOnly extends V2CAbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            Component invoker = getInvoker(e);
            if( invoker instanceof V2CAbstractMiniSearch )
                ((V2CAbstractMiniSearch)invoker).setMessageBodyOnly(getButtonState(e.getSource()));
        }

        public ToggleMessageBodyOnly() { super(2); }
    }

    static class ToggleOrFilter extends V2CAbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            Component invoker = getInvoker(e);
            if( invoker instanceof V2CAbstractMiniSearch )
                ((V2CAbstractMiniSearch)invoker).setOr(getButtonState(e.getSource()));
        }

        public ToggleOrFilter() { super(2); }
    }

    static class ToggleImageWindowAlwaysScale extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent paramActionEvent) {
            Component component = V2CAction.getSourceComponent(paramActionEvent);
            if (component instanceof V2CSlideShowPanel) {
                ((V2CSlideShowPanel) component).toggleAlwaysScale();
            }
        }

        public ToggleImageWindowAlwaysScale() {
            super(2);
        }
    }
    static class ToggleImageWindowThumbnail extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent paramActionEvent) {
            Component component = V2CAction.getSourceComponent(paramActionEvent);
            if (component instanceof V2CSlideShowPanel) {
                ((V2CSlideShowPanel) component).toggleThumbnailPanel();
            }
        }

        public ToggleImageWindowThumbnail() {
            super(2);
            nInputMapMask = 4096;
        }
    }
    static class ToggleImageWindowDontWrapTabSel extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent paramActionEvent) {
            Component component = V2CAction.getSourceComponent(paramActionEvent);
            if (component instanceof V2CSlideShowPanel) {
                ((V2CSlideShowPanel) component).toggleDontWrapTabSel();
            }
        }

        public ToggleImageWindowDontWrapTabSel() {
            super(2);
        }
    }
    static class ToggleRestoreOpenTabs extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent paramActionEvent) {
            boolean bool = getButtonState(paramActionEvent.getSource());
            setSelected(bool);
            Component component = V2CAction.getInvoker(paramActionEvent);
            // The selection is updated even when no tabbed pane invoked the action. The setting
            // itself is stored on the parent main pane, not on the single pane.
            if (component instanceof V2CSingleTabbedPane) {
                V2CMainTabbedPane mainTabbedPane = ((V2CSingleTabbedPane) component).getParentPane();
                mainTabbedPane.setRestoreOpenTabs(bool);
            }
        }

        public ToggleRestoreOpenTabs() {
            super(2);
        }
    }

    static class ToggleInactiveColumn extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e, "ThreadList");
            boolean state = getButtonState(e.getSource());
            setSelected(state);
            // The selection follows the button even when the source panel is not a thread list.
            if( panel instanceof V2CThreadList )
                ((V2CThreadList)panel).setInactiveColumn(state);
        }

        public ToggleInactiveColumn() { super(2); }
    }

    static class ToggleMacFullScreen extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Nothing happens unless V2CApp.isMacintosh(7) returns true.
            if( V2CApp.isMacintosh(7) )
                V2CJSE7Util.requestToggleFullScreen(V2CMain.v2cMain);
        }

        public ToggleMacFullScreen() {
            super(0);
            nInputMapMask = nGestureMapMask = 1;
        }
    }

    static class ToggleMailPopup extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            boolean state = getButtonState(e.getSource());
            setSelected(state);
            V2CThreadStyle.setMailPopup(state, true);
        }

        public ToggleMailPopup() { super(2); }
    }

    static class ToggleMosaic extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e);
            // Targets are tried in order: the source panel first (a thread panel or an image
            // panel), then the source component (a slide show or a thumbnail strip). The first
            // match wins, and nothing happens if none matches.
            if( panel instanceof V2CAbstractThreadPanel ) {
                ((V2CAbstractThreadPanel)panel).toggleMosaic();
            } else if( panel instanceof V2CAbstractImagePanel ) {
                ((V2CAbstractImagePanel)panel).toggleMosaic();
            } else {
                Component component = getSourceComponent(e);
                if( component instanceof V2CSlideShowPanel )
                    ((V2CSlideShowPanel)component).toggleMosaic();
                else if( component instanceof V2CThumbnailStrip )
                    ((V2CThumbnailStrip)component).toggleMosaic();
            }
        }

        public ToggleMosaic() {
            super(2);
            nInputMapMask = 6144;
            nGestureMapMask = 512;
        }
    }

    static class ToggleNewTabWithSimpleClick extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            boolean state = getButtonState(e.getSource());
            setSelected(state);
            Object invoker = getInvoker(e);
            // Any invoker that is not a V2CHistory is replaced by its parent component before the
            // type checks below. Only the thread list and thread view history types get a setting;
            // any other invoker changes nothing beyond this action's selection.
            if( !(invoker instanceof V2CHistory) )
                invoker = ((Component)invoker).getParent();
            if( invoker instanceof V2CThreadListHistory )
                V2CThreadListHistory.setNewTabWithSimpleClick(state);
            else if( invoker instanceof V2CThreadViewHistory )
                V2CThreadViewHistory.setNewTabWithSimpleClick(state);
        }

        public ToggleNewTabWithSimpleClick() { super(2); }
    }

    static class ToggleNoAARes extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e, "ThreadView");
            if( panel instanceof V2CThreadPanel )
                ((V2CThreadPanel)panel).setAARes(getButtonState(e.getSource()), false);
        }

        public ToggleNoAARes() { super(2); }
    }

    static class ToggleOnline extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The returned state is not used here; the online state is read back through
            // isSelected below.
            changeButtonState(this, e);
            V2CProgressBar.notifyOnlineStateChange();
            // The progress bar is notified on every change, but the Twitter timers are checked
            // only when switching to online.
            if( isSelected() )
                V2CTwitterUtil.checkTwitterTimers();
        }

        public ToggleOnline() {
            super(2);
            // The initial selection comes from the stored user property "Main.online".
            setSelected(V2CApp.getUserProperty().getBoolean("Main.online"));
            nInputMapMask = nGestureMapMask = 1;
        }
    }

    static class TogglePopupTPHide extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            boolean state = getButtonState(e.getSource());
            setSelected(state);
            V2CNGWordMatrix.setPopupTPHide(state, true);
        }

        public TogglePopupTPHide() { super(2); }
    }

    static class ToggleProtectCache extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e);
            // Only a thread panel receives an explicit state taken from the button. Image panels,
            // slide shows and thumbnail strips flip their own flag, so the button's check state
            // does not reach them.
            if( panel instanceof V2CAbstractThreadPanel ) {
                boolean state = getButtonState(e.getSource());
                ((V2CAbstractThreadPanel)panel).setProtectCache(state);
            } else if( panel instanceof V2CAbstractImagePanel ) {
                ((V2CAbstractImagePanel)panel).toggleProtectCache();
            } else {
                Component component = getSourceComponent(e);
                if( component instanceof V2CSlideShowPanel )
                    ((V2CSlideShowPanel)component).toggleProtectCache();
                else if( component instanceof V2CThumbnailStrip )
                    ((V2CThumbnailStrip)component).toggleProtectCache();
            }
        }

        public ToggleProtectCache() {
            super(2);
            nInputMapMask = 6144;
            nGestureMapMask = 512;
        }
    }

    static class ToggleRightDividerOrientation extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            // This follows the same rule as ToggleToolBar: copy the state from a button source,
            // invert it for any other source.
            if(source instanceof AbstractButton) {
                setSelected(getButtonState(source));
            } else {
                invertSelected();
            }
            // The orientation argument is the inverse of the selection, so a selected action
            // passes false.
            V2CMain.setRightDivderOrientation(!isSelected());
        }

        public ToggleRightDividerOrientation() {
            super(2);
            nInputMapMask = nGestureMapMask = 1;
        }
    }

    static class ToggleScaleByThumbnailClick extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            boolean state = getButtonState(e.getSource());
            setSelected(state);
            V2CAbstractImagePanel.setScaleByThumbnailClick(state);
        }

        public ToggleScaleByThumbnailClick() { super(2); }
    }

    static class ToggleShowRefCount extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent paramActionEvent) {
            boolean bool = getButtonState(paramActionEvent.getSource());
            V2CThreadStyle.setShowRefCount(bool, true);
        }

        public ToggleShowRefCount() {
            super(2);
        }
    }

    static class ToggleRecursiveHide extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent paramActionEvent) {
            boolean bool = getButtonState(paramActionEvent.getSource());
            setSelected(bool);
            V2CNGWordMatrix.setRecursive(bool, true);
        }

        public ToggleRecursiveHide() {
            super(2);
        }
    }

    static class ToggleShowIDNum extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent paramActionEvent) {
            boolean bool = getButtonState(paramActionEvent.getSource());
            V2CThreadStyle.setShowIDNum(bool, true);
        }

        public ToggleShowIDNum() {
            super(2);
        }
    }

    static class ToggleShowPostDevice extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent paramActionEvent) {
            boolean bool = getButtonState(paramActionEvent.getSource());
            V2CThreadStyle.setShowPostDevice(bool, true);
        }

        public ToggleShowPostDevice() {
            super(2);
        }
    }

    static class ToggleIDRecursiveHide extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent paramActionEvent) {
            boolean bool = getButtonState(paramActionEvent.getSource());
            setSelected(bool);
            V2CNGWordMatrix.setIDRecursive(bool, true);
        }

        public ToggleIDRecursiveHide() {
            super(2);
        }
    }

    static class ToggleJavaLAF extends V2CAbstractAction {
        public ToggleJavaLAF() {
            super(2);
            // The action is disabled when a default look and feel is defined or the platform is
            // not a Windows type. The selection is loaded from the stored setting either way.
            if (V2CApp.isDefaultLAFDefined() || !V2CApp.isWinType()) {
                setEnabled(false);
            }
            setSelected(V2CApp.getUseJavaLAF());
        }

        @Override
        public void actionPerformed(ActionEvent paramActionEvent) {
            V2CMain.toggleJavaLAF(this, true);
        }
    }

    static class ToggleIgnoreFontDesktopHints extends V2CAbstractAction {
        public ToggleIgnoreFontDesktopHints() {
            super(2);
            // The setting is offered only on Java 1.6 or later and only while the
            // awt.useSystemAAFontSettings system property is unset. Otherwise the action is
            // disabled and its selection is never loaded from the stored value.
            boolean bool = V2CApp.javaVersionEqualOrGreaterThan(1, 6) && (System.getProperty("awt.useSystemAAFontSettings") == null);
            if (bool) {
                setSelected(V2CApp.getIgnoreFontDesktopHints());
            } else {
                setEnabled(false);
            }
        }

        @Override
        public void actionPerformed(ActionEvent paramActionEvent) {
            boolean bool = getButtonState(paramActionEvent.getSource());
            setSelected(bool);
            V2CApp.setIgnoreFontDesktopHints(bool);
        }
    }

    static class ToggleShowThisResA extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent paramActionEvent) {
            V2CAbstractThreadPanel threadPanel = null;
            V2CPanel panel = getGestureSourcePanel(paramActionEvent, "ThreadView");
            if (panel instanceof V2CAbstractThreadPanel) {
                threadPanel = (V2CAbstractThreadPanel) panel;
            }
            if (threadPanel != null) {
                // A gesture passes its start point to toggleShowThisRes; any other event passes
                // null.
                threadPanel.toggleShowThisRes((paramActionEvent instanceof V2CGestureActionEvent) ? ((V2CGestureActionEvent) paramActionEvent).getStartPoint() : null);
            }
        }

        public ToggleShowThisResA() {
            super(2);
            nGestureMapMask = 16;
        }
    }

}
