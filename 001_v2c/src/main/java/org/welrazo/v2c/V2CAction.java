package org.welrazo.v2c;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import javax.swing.JButton;
import java.awt.Point;
import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.JMenuItem;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.AbstractButton;
import java.awt.Container;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;

// Nested action classes that handle image scaling, adding items to favorites and NG lists,
// and closing tabs or popups.
public class V2CAction 
    implements V2CInputMapConstants, V2CGestureMapConstants {


    private static class SetImageScale extends V2CAbstractAction {

        /**
         * Passed unchanged to setImageScale; AlwaysFitImage uses 4.
         */
        final int nImageScale;

        public void actionPerformed(ActionEvent evt) {
            V2CPanel p = getSourcePanel(evt);
            // Sources that are not image panels are ignored.
            if (p instanceof V2CAbstractImagePanel) {
                ((V2CAbstractImagePanel)p).setImageScale(nImageScale);
            }
        }

        public SetImageScale(int nImageScale) {
            // The 0 is fixed for every subclass. The constructor argument is kept separately in
            // nImageScale, so ToOriginalSize's super(2) is a scale, not this value.
            super(0);
            this.nImageScale = nImageScale;
            nInputMapMask = 2048;
            nGestureMapMask = 512;
        }
    }

    private static final boolean bLateLoad = true;

    /**
     * Button types passed to the V2CAbstractAction constructor.
     */
    static final int TYPE_BUTTON = 0;
    static final int TYPE_TOGGLEBUTTON = 2;
    static final int TYPE_RADIOBUTTON = 3;

    static V2CAbstractAction[][] alInputActions;

    static V2CAbstractAction[][] alGestureActions;

    private static String sLastConfigAction = null;

    static class ActivateMainWindow extends V2CAbstractAction {

	public void  actionPerformed(java.awt.event.ActionEvent evt) {
	    V2CMain.v2cMain.activateToFront(true);
	}

	public ActivateMainWindow() {
	    super(0);
	    nInputMapMask = 2048;
	    nGestureMapMask = 512;
	}

    }

    static class AddCitationMark extends V2CAbstractAction {

        public void actionPerformed(ActionEvent evt) {
            V2CPanel p = getSourcePanel(evt);
            if (p instanceof V2CWriteMessagePanel) {
                ((V2CWriteMessagePanel)p).addCitationMark();
            }
        }

        public AddCitationMark() {
            super(0);
        }

    }
    
    static class AddDefPaneColumn extends PaneColumnAction {

        public AddDefPaneColumn() {
            super("a");
        }

    }

    static class AddDefPaneColumnL extends PaneColumnAction {

        public AddDefPaneColumnL() {
            super("b");
        }

    }

    static class AddSeparator extends V2CAbstractAction {
        
        public void actionPerformed(ActionEvent evt) {
            Component c = getInvoker(evt);
            if (c == null) {
                return;
            }
            // Separators go only to these three invokers; others are ignored.
            if (c instanceof V2CMiscExtCommandSP) {
                ((V2CMiscExtCommandSP)c).addSeparator();
            } else if (c instanceof V2CQuickImageSaveSP) {
                ((V2CQuickImageSaveSP)c).addSeparator();
            } else if (c instanceof V2CShortPhraseSP) {
                ((V2CShortPhraseSP)c).addSeparator();
            }
        }

        public AddSeparator() {
            super(0);
        }

    }

    /**
     * Adds only input and gesture masks (24 is 16 + 8) to AddToFavoriteM, which keeps the defaults
     * from super(0).
     */
    static class AddToFavorite extends AddToFavoriteM {

        public AddToFavorite() {
            nInputMapMask = 24;
            nGestureMapMask = 24;
        }

    }

    static class AddToFavoriteM extends V2CAbstractAction {

	public void actionPerformed(ActionEvent evt) {
	    V2CPanel p = getSourcePanel(evt);
	    // Thread panels and thread lists are used as they are; any other source falls back to the
	    // selected panel of the "ThreadView" default pane.
	    if (p instanceof V2CAbstractThreadPanel 
		|| p instanceof V2CThreadList) {
	    } else {
		V2CTabbedPane pane = V2CMain.getDefaultPane("ThreadView");
		p = pane.getSelectedPanel();
	    }
	    // Nothing is added when the fallback pane has no selected panel.
	    if (p == null) {
		return;
	    }
	    if (p instanceof V2CAbstractThreadPanel) {
		V2CThreadItem item = 
		    ((V2CAbstractThreadPanel)p).getThreadItem();
		// New-thread items are not added to favorites.
		if (item == null || item instanceof V2CNewThreadItem) {
		    return;
		}
		V2CFavoritePanel.addToFavorite(item);
	    } else if (p instanceof V2CThreadList) {
		V2CThreadItem[] items = 
		    ((V2CThreadList)p).getSelectedThreads(); 
		// A null selection returns; an empty array adds nothing.
		if (items == null) { return; }
		for (int i = 0; i < items.length; i++) {
		    V2CThreadItem item = items[i];
                    V2CFavoritePanel.addToFavorite(item);
		}
                return;
	    }
	}

	public AddToFavoriteM() {
	    super(0);
	}

    }

    static class AddToLocalThread extends V2CAbstractAction {

        public void actionPerformed(ActionEvent evt) {
            V2CPanel p = getGestureSourcePanel(evt, "ThreadView");
            if (p instanceof V2CAbstractThreadPanel) {
                V2CAbstractThreadPanel tp = (V2CAbstractThreadPanel)p;
                // A gesture adds from the point where the gesture started; a key or menu action
                // has no point and scraps the thread instead.
                if (evt instanceof V2CGestureActionEvent) {
                    tp.addToLocalThread(
                        ((V2CGestureActionEvent)evt).getStartPoint());
                } else {
                    tp.scrapToLocalThread(true);
                }
            }
        }

        public AddToLocalThread() {
            super(0);
            nGestureMapMask = 16;
        }            

    }

    static class AddToNGFile extends V2CAbstractAction {

        final boolean bSilent;

        /**
         * The panel checks come first; only a source that is none of these panels is tried as a
         * plain component.
         */
        public void actionPerformed(ActionEvent evt) {
            // Read before dispatch because only some targets take the command string.
            String sCommand = evt.getActionCommand();
            V2CPanel p = getSourcePanel(evt);
            if (p instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel)p).addToNGFile(evt, bSilent);
            } else if (p instanceof V2CAbstractImagePanel) {
                ((V2CAbstractImagePanel)p).addToNGFile(bSilent, evt);
            } else if (p instanceof V2CImageCacheList) {
                ((V2CImageCacheList)p).addToNGFile();
            } else {
                Component c = getSourceComponent(evt);
                if (c instanceof V2CImageViewer) {
                    ((V2CImageViewer)c).addToNGFile(sCommand, bSilent);
                } else if (c instanceof V2CSlideShowPanel) {
                    ((V2CSlideShowPanel)c).addToNGFile();
                } else if (c instanceof V2CThumbnailStrip) {
                    ((V2CThumbnailStrip)c).addToNGFile();
                }
            }
        }

        public AddToNGFile() {
            this(false);
        }

        public AddToNGFile(boolean bSilent) {
            super(0);
            this.bSilent = bSilent;
            // 6176 is 4096 + 2048 + 32 and 736 is 512 + 128 + 64 + 32.
            nInputMapMask = 6176;
            nGestureMapMask = 736;
        }

    }

    /**
     * Same targets as AddToNGFile with bSilent true.
     */
    static class AddToNGFileSilent extends AddToNGFile {
        public AddToNGFileSilent() {
            super(true);
        }
    }

    static class AddToNGID extends V2CAbstractAction {

	public void actionPerformed(ActionEvent evt) {
	    V2CPanel p = getSourcePanel(evt);
	    if (p instanceof V2CAbstractThreadPanel) {
		((V2CAbstractThreadPanel)p).addToNGID(true, 
                                                      evt.getActionCommand());
	    }
	}

	public AddToNGID() {
	    super(0);
	}

    }

    static class AddToNGMail extends V2CAbstractAction {

	public void actionPerformed(ActionEvent evt) {
	    V2CPanel p = getSourcePanel(evt);
	    if (p instanceof V2CAbstractThreadPanel) {
		((V2CAbstractThreadPanel)p).addToNGMail(evt.getActionCommand());
	    }
	}

	public AddToNGMail() {
	    super(0);
	}

    }

    static class AddToNGName extends V2CAbstractAction {

	public void actionPerformed(ActionEvent evt) {
	    V2CPanel p = getSourcePanel(evt);
	    if (p instanceof V2CAbstractThreadPanel) {
		((V2CAbstractThreadPanel)p).addToNGName(evt.getActionCommand());
	    }
	}

	public AddToNGName() {
	    super(0);
	}

    }

    static class AddToNGWord extends V2CAbstractAction {

	public void actionPerformed(ActionEvent evt) {
	    V2CPanel p = getSourcePanel(evt);
	    if (p instanceof V2CAbstractThreadPanel) {
		((V2CAbstractThreadPanel)p).addToNGWord(evt.getActionCommand());
	    }
	}

	public AddToNGWord() {
	    super(0);
	}

    }

    static class AddToolBarItemButton extends V2CAbstractAction {

        public void actionPerformed(ActionEvent evt) {
            Component c = getInvoker(evt);
            // Both invokers paste the button.
            if (c instanceof V2CToolBarButtonPanel) {
                ((V2CToolBarButtonPanel)c).pasteButton();
            } else if (c instanceof V2CToolBarItemButton) {
                ((V2CToolBarItemButton)c).pasteButton();
            }
        }

        public AddToolBarItemButton() {
            super(0);
        }

    }

    static class AlwaysFitImage extends SetImageScale {

        public AlwaysFitImage() {
            // 4 is the scale value this action passes to setImageScale.
            super(4);
        }

    }

    static class AutoUpdateCheckAndMail extends V2CAbstractAction {

        public void actionPerformed(ActionEvent evt) {
            // Runs only when a button invokes it; other invokers change nothing.
            if (!(getInvoker(evt) instanceof JButton)) {
                return;
            }
            // The toggle state comes from the event source, so the list follows the button rather
            // than flipping its own setting.
            boolean selected = getButtonState(evt.getSource());
            // Always targets the table pane's selected panel, not the panel the event came from.
            V2CPanel p = V2CMain.getTablePane().getSelectedPanel();
            if (p instanceof V2CThreadList) {
                ((V2CThreadList)p).setAutoUpdateCheckAndMail(selected);
            }
        }

        public AutoUpdateCheckAndMail() {
            super(TYPE_TOGGLEBUTTON);
        }

    }

    static class CenterImagePopup extends V2CAbstractAction {

        public void actionPerformed(ActionEvent evt) {
            V2CPanel p = getSourcePanel(evt);
            if (p instanceof V2CImagePopup) {
                ((V2CImagePopup)p).centerImagePopup();
            } else if (p instanceof V2CImagePanel) {
                ((V2CImagePanel)p).centerImage();
            }
        }

        public CenterImagePopup() {
            super(0);
            nInputMapMask = 2048;
            nGestureMapMask = 512;
        }

    }

    static class ClearAllResCheck extends V2CAbstractAction {

        public void actionPerformed (ActionEvent evt) {
            // Falls back to the "ThreadView" pane when the gesture source is not a thread panel.
            V2CPanel p = getGestureSourcePanel(evt, "ThreadView");
            if (p instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel)p).clearAllResCheck();
            }
        }

        public ClearAllResCheck () {
            super(TYPE_TOGGLEBUTTON);
            nInputMapMask = 16;
            nGestureMapMask = 16;
        }

    }

    static class ClearHistory extends V2CAbstractAction {

	public void actionPerformed(ActionEvent evt) {
	    Object obj = getInvoker(evt);
            if (obj == null) { return; }
	    // Menu items inside a history component climb one parent only; deeper nesting reaches
	    // neither history type.
	    if (!(obj instanceof V2CHistory)) {
		obj = ((Component)obj).getParent();
	    }
	    // Only the thread list history receives the action command.
	    if (obj instanceof V2CThreadListHistory) {
		((V2CThreadListHistory)obj)
                    .clearHistory(evt.getActionCommand());
	    } else if (obj instanceof V2CThreadViewHistory) {
		((V2CThreadViewHistory)obj).clearHistory();
	    }
	}        

	public ClearHistory() {
	    super(0);
	}

    }

    static class ClearWriteMessage extends V2CAbstractAction {

        public void actionPerformed(ActionEvent evt) {
            V2CPanel p = getGestureSourcePanel(evt, true);
            if (p instanceof V2CWriteMessagePanel) {
                ((V2CWriteMessagePanel)p).clearMessage();
            }
        }

        public ClearWriteMessage() {
            super(0);
            nInputMapMask = 64;
            nGestureMapMask = 256;
        }

    }

    static class CloseAllPopups extends V2CAbstractAction {

        public void actionPerformed(ActionEvent evt) {
            V2CPanel p = getSourcePanel(evt, "ThreadView");
            if (p instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel)p).closeAllPopups();
            }
        }

        public CloseAllPopups() {
            super(0);
            nInputMapMask = 16;
        }

    }

    static class CloseAllTabs extends V2CAbstractAction {

        /**
         * Tries targets in a fixed order and stops at the first match: a thread-view single pane
         * from the gesture, the invoker, the focused image viewer panel, then the source or
         * focused tabbed pane. Moving a step changes which pane loses its tabs.
         */
        public void actionPerformed(ActionEvent evt) {
            V2CSingleTabbedPane pane = getGestureSourceSTP(evt, true);
            if (pane instanceof V2CSingleThreadViewPane) {
                pane.removeAllTabs(false);
                return;
            }
            Object src = evt.getSource();
            // An image popup as source ends the action here, so it never falls through to closing
            // tabs in the focused pane behind it.
            if (src instanceof V2CImagePopup) {
                return;
            }
            Component c = getInvoker(evt);
            if (c instanceof V2CSingleTabbedPane) {
                ((V2CSingleTabbedPane)c).removeAllTabs(false);
                return;
            } else if (c instanceof V2CImageViewer) {
                ((V2CImageViewer)c).closeAllTabs();
                return;
            }
            // Keyboard actions have no invoker, so the permanent focus owner stands in for it.
            c = KeyboardFocusManager
                .getCurrentKeyboardFocusManager().getPermanentFocusOwner();
            if (c instanceof V2CImageViewerPanel) {
                ((V2CImageViewerPanel)c).closeAllTabs();
                return;
            }
            V2CTabbedPane p = getSourcePane(evt);
            // Falls back to whichever pane has focus; if neither exists nothing is closed.
            if (p == null) {
                p = V2CTabbedPane.getFocusedPane();
            }
            if (p != null) {
                p.removeAllTabs(false);
            }
        }

        public CloseAllTabs() {
            super(0);
            // 2065 is 2048 + 16 + 1 and 529 is 512 + 16 + 1, the same bits CloseLeftTabs and
            // CloseRightTabs set; CloseOtherTabs leaves out 2048 and 512.
            nInputMapMask = 2065;
            nGestureMapMask = 529;
        }

    }

    static class CloseDeletingLog extends V2CAbstractAction {

        public void actionPerformed(ActionEvent evt) {
            // With no thread panel from the gesture and no active panel, the selected display
            // panel is removed without deleting any log.
            V2CPanel p = getGestureSourcePanel(evt, true);
            V2CThreadPanel tp;
            if (p instanceof V2CThreadPanel) {
                tp = (V2CThreadPanel)p;
            } else {
                tp = V2CThreadPanel.getActivePanel();
                if (tp == null) {
                    V2CThreadViewPane dp = V2CMain.getDisplayPane();
                    p = dp.getSelectedPanel();
                    // An empty display pane leaves nothing to remove.
                    if (p != null) {
                        dp.removePanel(p);
                    }
                    return;
                }
            }
            tp.deleteLog(true);
        }

        public CloseDeletingLog() {
            super(0);
            nInputMapMask = 16;
            nGestureMapMask = 16;
        }

    }

    static class CloseErrorTabs extends V2CAbstractAction {

        public void actionPerformed(ActionEvent evt) {
            Object o = getInvoker(evt);
            // A focused viewer panel is mapped to its parent viewer, since only the viewer closes
            // error tabs.
            if (!(o instanceof V2CImageViewer)) {
                o = KeyboardFocusManager
                    .getCurrentKeyboardFocusManager()
                    .getPermanentFocusOwner();
                if (o instanceof V2CImageViewerPanel) {
                    o = ((V2CImageViewerPanel)o).getParentViewer();
                }
            }
            if (o instanceof V2CImageViewer) {
                ((V2CImageViewer)o).closeErrorTabs();
            }
        }

        public CloseErrorTabs() {
            super(0);
            nInputMapMask = 2048;
            nGestureMapMask = 512;
        }

    }

    static class CloseImagePopup extends V2CAbstractAction {

        public void actionPerformed(ActionEvent evt) {
            V2CPanel p = getSourcePanel(evt);
            if (p instanceof V2CImagePopup) {
                ((V2CImagePopup)p).closePopupWindow();
            } else if (p instanceof V2CImagePanel) {
                // An image shown as a display tab is removed from the display pane rather than
                // closed as a window.
                V2CMain.getDisplayPane().removePanel(p);
            } else if (p instanceof V2CImageViewerPanel) {
                ((V2CImageViewerPanel)p).closeWindow();
            }
        }

        public CloseImagePopup() {
            super(0);
            nInputMapMask = 2048;
            nGestureMapMask = 512;
        }

    }

    static class CloseImageViewer extends V2CAbstractAction {

        public void actionPerformed(ActionEvent evt) {
            // Null when no viewer exists; then the action does nothing.
            V2CImageViewer v = V2CImageViewer.getInstance();
            if (v != null) { v.closeWindow(); }
        }

        public CloseImageViewer() {
            super(0);
            nInputMapMask = 17;
            nGestureMapMask = 17;
        }

    }

    static class CloseImageWindow extends V2CAbstractAction {

        public void actionPerformed(ActionEvent evt) {
            Component c = getSourceComponent(evt);
            if (c instanceof V2CSlideShowPanel) {
                ((V2CSlideShowPanel)c).closeWindow();
            }
        }

        public CloseImageWindow() {
            super(0);
            nInputMapMask = 4096;
        }

    }

    static class CloseLeftTabs extends V2CAbstractAction {

        /**
         * Same lookup order as CloseAllTabs, except an image popup source is not stopped early.
         */
        public void actionPerformed(ActionEvent evt) {
            V2CSingleTabbedPane pane = getGestureSourceSTP(evt, true);
            if (pane instanceof V2CSingleThreadViewPane) {
                pane.removeLeftTabs();
                return;
            }
            Component c = getInvoker(evt);
            if (c instanceof V2CSingleTabbedPane) {
                ((V2CSingleTabbedPane)c).removeLeftTabs();
                return;
            } else if (c instanceof V2CImageViewer) {
                ((V2CImageViewer)c).closeUnselectedTabs(-1);
                return;
            }
            c = KeyboardFocusManager
                .getCurrentKeyboardFocusManager().getPermanentFocusOwner();
            if (c instanceof V2CImageViewerPanel) {
                ((V2CImageViewerPanel)c).closeUnselectedTabs(-1);
                return;
            }
            V2CTabbedPane p = getSourcePane(evt);
            if (p == null) {
                p = V2CTabbedPane.getFocusedPane();
            }
            if (p != null) {
                p.removeLeftTabs();
            }
        }

        public CloseLeftTabs() {
            super(0);
            nInputMapMask = 2065;
            nGestureMapMask = 529;
        }

    }

    static class CloseOnePopup extends V2CAbstractAction {

        public void actionPerformed(ActionEvent evt) {
            V2CPanel p = getSourcePanel(evt, "ThreadView");
            if (p instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel)p).closeOnePopup();
            }
        }

        public CloseOnePopup() {
            super(0);
            nInputMapMask = 16;
            nGestureMapMask = 16;
        }

    }

    static class CloseOtherTabs extends V2CAbstractAction {

        public void actionPerformed(ActionEvent evt) {
            V2CSingleTabbedPane pane = getGestureSourceSTP(evt, true);
            if (pane instanceof V2CSingleThreadViewPane) {
                pane.removeOtherTabs();
                return;
            }
            Component c = getInvoker(evt);
            if (c instanceof V2CSingleTabbedPane) {
                ((V2CSingleTabbedPane)c).removeOtherTabs();
                return;
            } else if (c instanceof V2CImageViewer) {
                ((V2CImageViewer)c).closeUnselectedTabs(0);
                return;
            }
            c = KeyboardFocusManager
                .getCurrentKeyboardFocusManager().getPermanentFocusOwner();
            if (c instanceof V2CImageViewerPanel) {
                ((V2CImageViewerPanel)c).closeUnselectedTabs(0);
                return;
            }
            V2CTabbedPane p = getSourcePane(evt);
            if (p == null) {
                p = V2CTabbedPane.getFocusedPane();
            }
            if (p != null) {
                p.removeOtherTabs();
            }
        }

        public CloseOtherTabs() {
            super(0);
            nInputMapMask = 17;
            nGestureMapMask = 17;
        }

    }

    static class CloseRightTabs extends V2CAbstractAction {

        public void actionPerformed(ActionEvent evt) {
            V2CSingleTabbedPane pane = getGestureSourceSTP(evt, true);
            if (pane instanceof V2CSingleThreadViewPane) {
                pane.removeRightTabs();
                return;
            }
            Component c = getInvoker(evt);
            if (c instanceof V2CSingleTabbedPane) {
                ((V2CSingleTabbedPane)c).removeRightTabs();
                return;
            } else if (c instanceof V2CImageViewer) {
                ((V2CImageViewer)c).closeUnselectedTabs(1);
                return;
            }
            c = KeyboardFocusManager
                .getCurrentKeyboardFocusManager().getPermanentFocusOwner();
            if (c instanceof V2CImageViewerPanel) {
                ((V2CImageViewerPanel)c).closeUnselectedTabs(1);
                return;
            }
            V2CTabbedPane p = getSourcePane(evt);
            if (p == null) {
                p = V2CTabbedPane.getFocusedPane();
            }
            if (p != null) {
                p.removeRightTabs();
            }
        }

        public CloseRightTabs() {
            super(0);
            nInputMapMask = 2065;
            nGestureMapMask = 529;
        }

    }

    //----------------------------------------------------------------------------------------------------
    // 各種アクションの実装
    //----------------------------------------------------------------------------------------------------

    /**
     * Close Tab : タブを閉じる
     */
    static class CloseTab extends V2CAbstractAction {
        /**
         * Resolves the target in a fixed order: gesture tabbed pane, then invoker, then permanent
         * focus owner, then source pane. The first match closes its tab and returns, so one call
         * never closes more than one tab.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            //タブ付きペイン上のジェスチャー?
            V2CSingleTabbedPane singleTabbedPane = getGestureSourceSTP(e, true);
            // A non-null gesture pane wins over every later check, even when an invoker or focus
            // owner is also present.
            if (singleTabbedPane != null) {
                singleTabbedPane.removeSelectedTab();
                return;
            }

            //呼び出し元コンポーネント?
            Component invoker = getInvoker(e);
            if (invoker instanceof V2CSingleTabbedPane) {
                ((V2CSingleTabbedPane)invoker).removeSelectedTab();
                return;
            } else if (invoker instanceof V2CImageViewer) {
                ((V2CImageViewer)invoker).closeSelectedTab();
                return;
            }

            //フォーカスを持つコンポーネント?
            Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
            // The permanent focus owner is consulted only when the invoker was neither a
            // V2CSingleTabbedPane nor a V2CImageViewer.
            if (focusOwner instanceof V2CImageViewerPanel) {
                ((V2CImageViewerPanel)focusOwner).closeTab();
                return;
            }

            //ソースのタブ付きペイン
            V2CTabbedPane tabbedPane = getSourcePane(e, true);
            // When no source pane is found the action does nothing.
            if (tabbedPane != null) tabbedPane.removeSelectedTab();
        }

        /**
         * Input-map and gesture-map masks are set separately after super(0) and differ for this
         * action.
         */
        public CloseTab() {
            super(0);
            nInputMapMask = 2073;
            nGestureMapMask = 537;
        }
    }

    /**
     * Close tab and forget : タブを閉じて履歴を忘れる
     */
    static class CloseTabAndForget extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Only thread list and thread view panes have a history singleton. Any other pane
            // leaves history null and the action does nothing.
            V2CHistory history = null;
            V2CTabbedPane tabbedPane = getSourcePane(e); 
            if (tabbedPane instanceof V2CThreadListPane) {
                history = V2CThreadListHistory.getInstance();
            } else if (tabbedPane instanceof V2CThreadViewPane) {
                history = V2CThreadViewHistory.getInstance();
            }
            if (history != null) {
                // Clearing and tab removal both go through the history singleton, not through the
                // source pane.
                history.clearHistoryAndRemoveTab();
            }
        }

        public CloseTabAndForget() {
            super(0);
            nInputMapMask = 24;
            nGestureMapMask = 24;
        }
    }

    /**
     * Close Tabs without New Response : 新着のないスレのタブを閉じる
     */
    static class CloseTabsWithoutNewRes extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Ignores the event and acts on the whole display pane.
            V2CMain.getDisplayPane().removeThreadPanelsWithoutNewRes();
        }

        public CloseTabsWithoutNewRes() {
            super(0);
            nInputMapMask = 16;
            nGestureMapMask = 16;
        }
    }

    /**
     * Close Thread With No New Link : リンクの新着のないスレを閉じる
     */
    static class CloseThreadWithNoNewLink extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CThreadPanel.closeThreadWithNoNewLink();
        }

        public CloseThreadWithNoNewLink() {
            super(0);
        }
    }

    /**
     * Close Tree Pane window : ツリーペインウィンドウを閉じる
     */
    static class CloseTreePaneWindow extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Ignores the event source and always hides the tree pane frame.
            V2CMain.hideTreePaneFrame(true);
        }

        public CloseTreePaneWindow() {
            super(0);
            // Starts disabled, so components bound to this action stay disabled until it is
            // enabled.
            setEnabled(false);
            nInputMapMask = 1;
            nGestureMapMask = 1;
        }
    }

    /**
     * Convert to HTML : HTMLに変換
     */
    static class ConvertToHTML extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e);
            // Panels that are not thread panels are ignored silently.
            if (panel instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel)panel).convertToHTML();
            }
        }

        public ConvertToHTML() {
            super(0);
        }
    }

    /**
     * Copy: コピー
     */
    static class Copy extends V2CAbstractAction {
        /**
         * The topmost thread popup with selected text takes priority over everything else,
         * gestures included.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            //最前面のスレポップアップの選択テキストをコピー
            if (V2CThreadPanel.copyTopThreadPopupSelText()) return;

            //ジェスチャー以外
            boolean isGesture = e instanceof V2CGestureActionEvent;
            // Gesture events skip invoker dispatch and go straight to the focus owner. Other
            // events stop at the first invoker type that matches.
            if (!isGesture) {
                //ボタンなどのコンポーネントから呼ばれたか?
                Component invoker = getInvoker(e);
                boolean done = true;
                if (invoker instanceof V2CMessageField) {
                    ((V2CMessageField)invoker).copyMessage();
                } else if (invoker instanceof V2CEditOperation) {
                    ((V2CEditOperation)invoker).copy(e.getActionCommand());
                } else if (invoker instanceof V2CAbstractThreadPanel) {
                    ((V2CAbstractThreadPanel)invoker).copySelText();
                } else if (invoker instanceof V2CTextPopup2) {
                    ((V2CTextPopup2)invoker).copyText();
                } else if (invoker instanceof V2CHTMLPane) {
                    ((V2CHTMLPane)invoker).copyText();
                } else if (invoker instanceof JTextComponent) {
                    // V2CTextPopup2 is tested before JTextComponent, so a text field inside a text
                    // popup copies through the popup rather than through the field.
                    // getAncestorOfClass returns null when there is no such ancestor.
                    V2CTextPopup2 textPopup = (V2CTextPopup2)SwingUtilities.getAncestorOfClass(
                        V2CTextPopup2.class, invoker);
                    if (textPopup != null) {
                        textPopup.copyText();
                    } else {
                        ((JTextComponent)invoker).copy();
                    }
                } else {
                    // Only an invoker of an unlisted type falls through to the focus-owner branch.
                    done = false;
                }
                if (done) return;
            }

            //フォーカスを持つコンポーネントのコピー機能を実行
            Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
            if (focusOwner instanceof JTextComponent) {
                ((JTextComponent)focusOwner).copy();
            } else if (focusOwner instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel)focusOwner).copySelText();
            } else {
                // When the focus owner is neither a text component nor a thread panel, the
                // application-wide selection is copied.
                V2CMain.copySelection();
            }
        }

        public Copy() {
            super(0);
            nInputMapMask = 33;
            nGestureMapMask = 129;
        }
    }

    /**
     * Copy: 板カテゴリをコピー
     */
    static class CopyBoardCategoryItem extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The category and the single-board copy both look up the "Board" source panel. Only a
            // V2CBoardTree reacts.
            V2CPanel panel = getSourcePanel(e, "Board");
            if (panel instanceof V2CBoardTree) {
                ((V2CBoardTree)panel).copySelectedBoardCategory();
            }
        }

        public CopyBoardCategoryItem() {
            super(0);
        }
    }

    /**
     * Copy: 板をコピー
     */
    static class CopyBoardItem extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e, "Board");
            if (panel instanceof V2CBoardTree) {
                ((V2CBoardTree)panel).copySelectedBoard();
            }
        }

        public CopyBoardItem() {
            super(0);
        }
    }

    /**
     * Copy: お気に入りアイテムをコピー
     */
    static class CopyFavoriteItem extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e, "Favorite");
            if (panel instanceof V2CFavoritePanel) {
                ((V2CFavoritePanel)panel).copySelectedItem();
            }
        }

        public CopyFavoriteItem() {
            super(0);
        }
    }

    /**
     * Copy: リンク先をコピー
     */
    static class CopyLinkLocation extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            String action = e.getActionCommand();
            V2CPanel panel = getSourcePanel(e);
            if (panel instanceof V2CImageCacheList) {
                ((V2CImageCacheList)panel).copySelectedLinkLocation();
            } else if (panel instanceof V2CAbstractThreadPanel) {
                // A Shift modifier on the event sets the flag passed to both copy variants.
                boolean headingUrl = (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
                // The command "S" limits copying to links in the selected text. A null or any
                // other command copies the link location normally.
                if (action != null && action.equals("S")) {
                    ((V2CAbstractThreadPanel)panel).copyLinkLocationInSelText(headingUrl);                        
                } else {
                    ((V2CAbstractThreadPanel)panel).copyLinkLocation(headingUrl);
                }
            } else if (panel instanceof V2CAbstractImagePanel) {
                ((V2CAbstractImagePanel)panel).copyLinkLocation();
            } else {
                //呼び出し元コンポーネント
                Component invoker = getInvoker(e);
                // Invoker types are checked only when the source panel matched none of the panel
                // types above.
                if (invoker instanceof V2CImageViewer) {
                    ((V2CImageViewer)invoker).copyLinkLocation(action);
                } else if (invoker instanceof V2CSlideShowPanel) {
                    ((V2CSlideShowPanel)invoker).copyLinkLocation();
                } else if (invoker instanceof V2CThumbnailStrip) {
                    ((V2CThumbnailStrip)invoker).copyLinkLocation();
                }
            }
        }

        public CopyLinkLocation() {
            super(0);
        }
    }

    /**
     * Copy: スレのローカルdatパスをコピー
     */
    static class CopyLocalDatPath extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CThreadItem[] items = getThreadItems(e);
            String cmd = e.getActionCommand();
            // The command "F" selects copyLocalDatFile. A null or any other command copies the
            // path.
            if (cmd != null && cmd.equals("F")) {
                V2CThreadItem.copyLocalDatFile(items);
            } else {
                V2CThreadItem.copyLocalDatPath(items);
            }
        }

        public CopyLocalDatPath() {
            super(0);
        }
    }

    /**
     * Copy: RSSアイテムをコピー
     */
    static class CopyRSSItem extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e, "Board");
            if (panel instanceof V2CRSSPanel) {
                ((V2CRSSPanel)panel).copySelectedRSSItem();
            }
        }

        public CopyRSSItem() {
            super(0);
        }
    }

    /**
     * Copy: 該当レスのURLをコピー
     */
    static class CopyResURL extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getGestureSourcePanel(e, "ThreadView");
            if (panel instanceof V2CAbstractThreadPanel) {
                V2CAbstractThreadPanel abstractPanel = (V2CAbstractThreadPanel)panel;
                // Non-gesture invocations (keys, menus) pass a null start point.
                Point startPoint = (e instanceof V2CGestureActionEvent) ? ((V2CGestureActionEvent)e).getStartPoint() : null;
                abstractPanel.copyResURL(startPoint, e.getActionCommand());
            }
        }

        public CopyResURL() {
            super(0);
            nInputMapMask = 16;
            nGestureMapMask = 16;
        }
    }

    /**
     * Copy: このメッセージをコピー
     */
    static class CopyThisMessage extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getGestureSourcePanel(e, "ThreadView");
            if (panel instanceof V2CAbstractThreadPanel) {
                V2CAbstractThreadPanel abstractPanel = (V2CAbstractThreadPanel)panel;
                Point startPoint = (e instanceof V2CGestureActionEvent) ? ((V2CGestureActionEvent)e).getStartPoint() : null;
                abstractPanel.copyThisMessage(startPoint, e.getActionCommand());
            }
        }

        public CopyThisMessage() {
            super(0);
            nInputMapMask = 16;
            nGestureMapMask = 16;
        }
    }

    /**
     * Copy: このレスをコピー(参照マーク付き)
     */
    static class CopyThisMessageWithReferenceMark extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e);
            if (panel instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel)panel).copyThisMessage(true);
            }
        }

        public CopyThisMessageWithReferenceMark() {
            super(0);
        }
    }

    /**
     * Copy: このレスをコピー
     */
    static class CopyThisRes extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getGestureSourcePanel(e, "ThreadView");
            if (panel instanceof V2CAbstractThreadPanel) {
                V2CAbstractThreadPanel abstractPanel = (V2CAbstractThreadPanel)panel;
                Point startPoint = (e instanceof V2CGestureActionEvent) ? ((V2CGestureActionEvent)e).getStartPoint() : null;
                abstractPanel.copyThisRes(startPoint, e.getActionCommand());
            }
        }

        public CopyThisRes() {
            super(0);
            nInputMapMask = 16;
            nGestureMapMask = 16;
        }
    }

    /**
     * Copy: スレアイテムをコピー
     */
    static class CopyThreadItem extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e, "ThreadView");
            if (panel instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel)panel).copyThreadItem();
            }
        }

        public CopyThreadItem() {
            super(0);
        }
    }

    /**
     * Copy: スレのURLをコピー
     */
    static class CopyThreadURL extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CThreadItem[] items = getThreadItems(e);
            // A null item array means nothing is copied. CopyTitle, CopyThreadURL and
            // CopyTitleAndURL differ only in the two boolean flags.
            if (items != null) V2CThreadItem.copyTitleAndURL(items, false, true);
        }

        public CopyThreadURL() {
            super(0);
        }
    }

    /**
     * Copy: スレのタイトルをコピー
     */
    static class CopyTitle extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CThreadItem[] items = getThreadItems(e);
            if (items != null) V2CThreadItem.copyTitleAndURL(items, true, false);
        }

        public CopyTitle() {
            super(0);
        }
    }

    /**
     * Copy: タイトル＋URLをコピー
     */
    static class CopyTitleAndURL extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CThreadItem[] items = getThreadItems(e);
            if (items != null) V2CThreadItem.copyTitleAndURL(items, true, true);
        }

        public CopyTitleAndURL() {
            super(0);
        }
    }

    /**
     * Create a new category: カテゴリを新規作成
     */
    static class CreateNewCategory extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e, "Board");
            // The same action serves both user-defined board trees and RSS panels. Any other panel
            // is ignored.
            if (panel instanceof V2CUserDefinedBoardTree) {
                ((V2CUserDefinedBoardTree)panel).createNewCategory();
            } else if (panel instanceof V2CRSSPanel) {
                ((V2CRSSPanel)panel).createNewCategory();
            }
        }

        public CreateNewCategory() {
            super(0);
        }
    }

    /**
     * Create new Favorite: お気に入りを新規作成
     */
    static class CreateNewFavorite extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CFavoritePanel.createNewFavoritePanel();
        }

        public CreateNewFavorite() {
            super(0);
        }
    }

    /**
     * Create a New Folder: フォルダを新規作成(お気に入り)
     */
    static class CreateNewFolder extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e, "Favorite");
            if (panel instanceof V2CFavoritePanel) {
                ((V2CFavoritePanel)panel).createNewFolder();
            }
        }

        public CreateNewFolder() {
            super(0);
        }
    }

    /**
     * Create a New Thread: スレを新規作成
     */
    static class CreateNewThread extends V2CAbstractAction {
        /**
         * The command "TL" or "TV" targets the currently selected tab of the table pane or display
         * pane, whatever component fired the event. A tab of the wrong type shows an error instead
         * of falling back.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            //アクションコマンドで選択中のスレ一覧/レス表示タブが指定された場合
            String action = e.getActionCommand();
            if (action != null) {
                if (action.equals("TL")) {
                    V2CPanel panel = V2CMain.getTablePane().getSelectedPanel();
                    if (panel instanceof V2CBoardList) {
                        ((V2CBoardList)panel).createNewThread();
                    } else {
                        V2CSwingUtil.showErrorMessage("板のスレ一覧が選択されていません。");
                    }
                    return;
                } else if (action.equals("TV")) {
                    V2CPanel panel = V2CMain.getDisplayPane().getSelectedPanel();
                    if (panel instanceof V2CThreadPanel) {
                        ((V2CThreadPanel)panel).createNewThread(false, null, null);
                    } else {
                        V2CSwingUtil.showErrorMessage("レス表示タブが選択されていません。");
                    }
                    return;
                }
            }

            //ツールバーのボードアイテムに対する新スレ作成
            V2CPanel panel = null;
            Component invoker = getInvoker(e);
            // A toolbar button whose item is not a V2CBoardItem falls through to getSourcePanel
            // with panel still null.
            if (invoker instanceof V2CToolBarItemButton) {
                Object obj = ((V2CToolBarItemButton)invoker).getItem();
                if (obj instanceof V2CBoardItem) {
                    ((V2CBoardItem)obj).createNewThread();
                    return;
                }
            } else if (invoker instanceof V2CSingleThreadListPane) {
                // Uses the list pane's selected tab in preference to the event's source panel.
                panel = ((V2CSingleThreadListPane)invoker).getSelectedPanel(); 
            }

            // Also covers a V2CSingleThreadListPane whose getSelectedPanel returned null.
            if (panel == null) {
                panel = getSourcePanel(e);
            }

            //パネルの種類に応じて新スレ作成
            if (panel instanceof V2CBoardTree) {
                ((V2CBoardTree)panel).createNewThread();
            } else if (panel instanceof V2CFavoritePanel) {
                ((V2CFavoritePanel)panel).createNewThread();
            } else if (panel instanceof V2CBoardList) {
                ((V2CBoardList)panel).getBoardItem().createNewThread();
            } else if (panel instanceof V2CThreadList) {
                ((V2CThreadList)panel).createNewThread();
            } else if (panel instanceof V2CAbstractThreadPanel) {
                // Only this branch passes the gesture start point and the action command on. A
                // command other than "TL" or "TV" reaches here unchanged, and a non-gesture event
                // gives a null start point.
                Point startPoint = (e instanceof V2CGestureActionEvent) ? ((V2CGestureActionEvent)e).getStartPoint() : null;
                ((V2CAbstractThreadPanel)panel).createNewThread(true, startPoint, action);
            }
        }

        public CreateNewThread() {
            super(0);
            nInputMapMask = 16;
            nGestureMapMask = 16;
        }
    }

    /**
     * Create a new user defined board: ユーザ定義板を新規作成
     */
    static class CreateNewUserDefinedBoard extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e, "Board");
            if (panel instanceof V2CUserDefinedBoardTree) {
                ((V2CUserDefinedBoardTree)panel).createNewUserDefinedBoard(e.getActionCommand());
            }
        }

        public CreateNewUserDefinedBoard() {
            super(0);
        }
    }

    /**
     * Cut : 切り取り
     */
    static class Cut extends V2CAbstractAction {

        public void actionPerformed(ActionEvent actionevent) {
            // The event's action command is passed along when the invoking component handles
            // editing itself. The early return keeps the focus-owner fallback below from cutting a
            // second time.
            Component component = V2CAction.getInvoker(actionevent);
            if (component instanceof V2CEditOperation) {
                ((V2CEditOperation)component).cut(actionevent.getActionCommand());
                return;
            }
            // Falls back to the permanent focus owner, which is not replaced by temporary focus
            // holders such as an open popup menu. A null owner or a non-text owner fails the
            // instanceof test, so the action then does nothing.
            component = KeyboardFocusManager.getCurrentKeyboardFocusManager().
                getPermanentFocusOwner();
            if (component instanceof JTextComponent) {
                ((JTextComponent)component).cut();
            }
        }

        public Cut() {
            super(0);
        }
    }

    /**
     * Decrease RCF Threshold : RCF閾値を下げる
     */
    static class DecRCFThreshold extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Only a V2CThreadPanel reacts. The false argument lowers the threshold.
            V2CPanel panel = getGestureSourcePanel(e, true);
            if (panel instanceof V2CThreadPanel) {
                ((V2CThreadPanel)panel).changeRCFThreshold(false);
            }
        }

        public DecRCFThreshold() {
            super(0);
            nInputMapMask = 16;
            nGestureMapMask = 16;
        }
    }

    /**
     * 画像モザイク減少
     */
    static class DecreaseMosaicSize extends IncreaseMosaicSize {
        /**
         * Has no handler of its own; IncreaseMosaicSize's behaviour runs with the flag set to
         * false.
         */
        public DecreaseMosaicSize() {
            super(false);
        }
    }

    /**
     * 参照マークの削除
     */
    static class DelCitationMark extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e);
            if (panel instanceof V2CWriteMessagePanel) {
                ((V2CWriteMessagePanel)panel).deleteCitationMark();
            }
        }

        public DelCitationMark() {
            super(0);
        }
    }

    /**
     * Delete : 削除
     */
    static class Delete extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
            if (focusOwner instanceof JTextComponent) {
                JTextComponent text = (JTextComponent)focusOwner;
                // Only an editable text component is touched, so read-only text is never altered.
                if (text != null && text.isEditable()) {
                    // Delegates to the component's own "delete-next" entry (the Swing
                    // DefaultEditorKit delete-next-character action), passing the same event. If
                    // the map lacks it, nothing happens.
                    Action action = text.getActionMap().get("delete-next");
                    if (action != null) action.actionPerformed(e);
                }
            }
        }

        public Delete() {
            super(0);
            // Only the input-map mask is set here. The gesture-map mask keeps whatever the
            // superclass constructor left.
            nInputMapMask = 1;
        }
    }

    /**
     * Delete: Category
     */
    static class DeleteCategory extends V2CAbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            V2CPanel panel = getSourcePanel(e, "Board");
            if (panel instanceof V2CUserDefinedBoardTree) {
                ((V2CUserDefinedBoardTree)panel).deleteCategory();
            } else if (panel instanceof V2CRSSPanel) {
                ((V2CRSSPanel)panel).deleteCategory();
            }
        }

        public DeleteCategory() {
            super(0);
        }
    }

    /**
     * Delete: Favorite board
     */
    static class DeleteFavoriteBoard extends DeleteFavoriteItem {
        /**
         * Adds nothing, so it behaves exactly like DeleteFavoriteItem.
         */
        public DeleteFavoriteBoard() {}
    }

    /**
     * Delete selected item(s) from the Favorite: お気に入りから選択アイテム(スレ/板)の削除
     */
    static class DeleteFavoriteItem extends V2CAbstractAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Removing from favorites is dispatched on panel type: the selected favorite items,
            // the selected threads in a thread list, or the thread shown in a thread panel.
            V2CPanel panel = getGestureSourcePanel(e, "Favorite");
            if (panel instanceof V2CFavoritePanel) {
                ((V2CFavoritePanel)panel).deleteSelectedItem();
            } else if (panel instanceof V2CThreadList) {
                ((V2CThreadList)panel).deleteSelectedThreadsFromFavorite();
            } else if (panel instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel)panel).removeFromFavorite();
            }
        }

        public DeleteFavoriteItem() {
            super(0);
        }
    }

    /**
     * Delete: Favorite Panel
     */
    static class DeleteFavoritePanel extends V2CAbstractAction {

        public void actionPerformed(ActionEvent actionevent) {
            // getSourcePanel may return any V2CPanel, or null. The instanceof check makes the
            // action a no-op unless the resolved panel is a favorite panel, and null fails the
            // check too.
            V2CPanel v2cpanel = V2CAction.getSourcePanel(actionevent, "Favorite");
            if (v2cpanel instanceof V2CFavoritePanel)
                ((V2CFavoritePanel)v2cpanel).delete();
        }

        public DeleteFavoritePanel() {
            super(0);
        }
    }
  /**
   * Quits the application; quitApp is passed false.
   */
  static class Exit extends V2CAbstractAction
  {

        public void actionPerformed(ActionEvent actionevent) {
            V2CApp.quitApp(false);
        }

    public Exit()
    {
      // On Macintosh the action is disabled and no input or gesture mask is set, so it cannot be
      // triggered from here.
      super(0);
      if (!V2CApp.isMacintosh()) {
	nInputMapMask = 1;
	nGestureMapMask = 1;
      } else {
	setEnabled(false);
      }
    }
  }

  static class DoubleSizeImage extends ZoomImage
  {
    public DoubleSizeImage()
    {
      super(2.0);
    }
  }

  /**
   * Image-scale action that passes 1 to setImageScale.
   */
  static class FitImage extends SetImageScale
  {
    public FitImage()
    {
      super(1);
    }
  }

  /**
   * One class covers both zoom and rotation. A positive dFactor zooms by that factor; zero or less
   * rotates, and bLeft picks the direction.
   */
  private static class ZoomImage extends V2CAbstractAction
  {
    final double dFactor;
    final boolean bLeft;
		/**
		 * A factor above zero zooms by that factor. Zero or less rotates instead, using bLeft for
		 * the direction. The boolean constructor passes 0.0 and so always rotates, while the
		 * factor constructor fixes bLeft to false, so bLeft matters only for rotation.
		 */
		public void actionPerformed(ActionEvent ae) {
			V2CPanel source = V2CAction.getSourcePanel(ae);
			if (source instanceof V2CAbstractImagePanel) {
				if (dFactor > 0) {
					((V2CAbstractImagePanel)source).zoomImage(dFactor);
				} else {
					((V2CAbstractImagePanel)source).rotateImage(bLeft);
				}
			}
		}

	public ZoomImage(boolean left) {
	    // A factor of 0.0 makes this instance a rotation. RotateImageL passes true and
	    // RotateImageR passes false.
	    this(0.0, left);
	}

    /**
     * bLeft is fixed to false. A factor of zero or less given here would rotate right instead of
     * zooming.
     */
    public ZoomImage(double factor)
    {
      this(factor, false);
    }

	/**
	 * Zoom and rotate share this private constructor. Only the rotate path reads bLeft, and only
	 * the zoom path reads dFactor.
	 */
	private ZoomImage(double factor, boolean left) {
	    super(0);
	    dFactor = factor;
	    bLeft = left;
	    nInputMapMask = 2048;
	    nGestureMapMask = 512;
	}
  }

  /**
   * The implicit super() runs DeleteFavoriteItem(), which calls super(0). Only the masks are added
   * here.
   */
  static class DeleteFavoriteThread extends DeleteFavoriteItem
  {
    public DeleteFavoriteThread()
    {
      nInputMapMask = nGestureMapMask = 24;
    }
  }

  /**
   * Same action as DeleteFavoriteThread but sets no masks of its own.
   */
  static class DeleteFavoriteThreadM extends DeleteFavoriteItem
  {
    public DeleteFavoriteThreadM() {}
  }

  /**
   * Tries panel types first. Only when the source panel matches none of them does it fall back to
   * the raw source component, for viewers that are not V2CPanels.
   */
  static class DeleteLinkCache extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      V2CPanel panel = getSourcePanel(e);
      if (panel instanceof V2CAbstractThreadPanel) {
	((V2CAbstractThreadPanel )panel).deleteLinkCache(e);
      } else if (panel instanceof V2CAbstractImagePanel) {
	((V2CAbstractImagePanel )panel).deleteLinkCache();
      } else if (panel instanceof V2CImageCacheList) {
	((V2CImageCacheList )panel).deleteSelectedLinkCache(getGestureOrigin(e));
      } else {
	// Only V2CImageViewer receives the action command; the slide show and thumbnail strip take no
	// argument.
	Component sc = getSourceComponent(e);
	if (sc instanceof V2CImageViewer) {
	  ((V2CImageViewer )sc).deleteLinkCache(e.getActionCommand());
	} else if (sc instanceof V2CSlideShowPanel) {
	  ((V2CSlideShowPanel )sc).deleteLinkCache();
	} else if (sc instanceof V2CThumbnailStrip) {
	  ((V2CThumbnailStrip )sc).deleteLinkCache();
	}
      }
    }

    public DeleteLinkCache()
    {
      super(0);
      nInputMapMask = 6176;
      nGestureMapMask = 736;
    }
  }

  static class DeleteLocalRes extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      // A gesture event passes its start point, so the res under the gesture start is deleted. Any
      // other event deletes through the no-argument call.
      V2CPanel panel = getGestureSourcePanel(e, "ThreadView");
      if (!(panel instanceof V2CThreadPanel))
	return;

      V2CThreadPanel tp = (V2CThreadPanel )panel;
      if (e instanceof V2CGestureActionEvent) {
	V2CGestureActionEvent ev = (V2CGestureActionEvent )e;
	tp.deleteLocalRes(ev.getStartPoint());
      } else {
	tp.deleteLocalRes();
      }
    }

    public DeleteLocalRes()
    {
      super(0);
    }
  }

  static class DeleteLog extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      V2CPanel p = getGestureSourcePanel(e, true);
      if (p instanceof V2CThreadList) {
	((V2CThreadList )p).deleteSelectedLogs();
      } else if (p instanceof V2CThreadPanel) {
	((V2CThreadPanel )p).deleteLog(false);
      }
    }

    public DeleteLog()
    {
      super(0);
      nInputMapMask = nGestureMapMask = 24;
    }
  }

  /**
   * Same action as DeleteLog with both masks cleared, so it has no input or gesture binding of its
   * own.
   */
  static class DeleteLogM extends DeleteLog
  {
    public DeleteLogM()
    {
      nInputMapMask = nGestureMapMask = 0;
    }
  }

  /**
   * Dispatch is by the popup invoker's type; the first match wins. V2CNGFilePanel is the one case
   * that calls deleteSelectedItems. With no invoker, nothing happens.
   */
  static class DeleteSettingTableEntry extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      Component invoker = getInvoker(e);
      if (invoker == null)
	return;

      if (invoker instanceof V2CKeywordPanel) {
	((V2CKeywordPanel )invoker).deleteSelectedEntry();
      } else if (invoker instanceof V2CNGWordSP.IDPanel) {
	((V2CNGWordSP.IDPanel )invoker).deleteSelectedEntry();
      } else if (invoker instanceof V2CNGWordSP.BePanel) {
	((V2CNGWordSP.BePanel )invoker).deleteSelectedEntry();
      } else if (invoker instanceof V2CNGWordSP.NGExPanel) {
	((V2CNGWordSP.NGExPanel )invoker).deleteSelectedEntry();
      } else if (invoker instanceof V2CShortPhraseSP) {
	((V2CShortPhraseSP )invoker).deleteSelectedEntry();
      } else if (invoker instanceof V2CWebSearchSP) {
	((V2CWebSearchSP )invoker).deleteSelectedEntry();
      } else if (invoker instanceof V2CMiscExtCommandSP) {
	((V2CMiscExtCommandSP )invoker).deleteSelectedEntry();
      } else if (invoker instanceof V2CURLCommandSP) {
	((V2CURLCommandSP )invoker).deleteSelectedEntry();
      } else if (invoker instanceof V2CNGUrlSP) {
	((V2CNGUrlSP )invoker).deleteSelectedEntry();
      } else if (invoker instanceof V2CCountHighlightSP) {
	((V2CCountHighlightSP )invoker).deleteSelectedEntry();
      } else if (invoker instanceof V2CQuickImageSaveSP) {
	((V2CQuickImageSaveSP )invoker).deleteSelectedEntry();
      } else if (invoker instanceof V2CReplayList) {
	((V2CReplayList )invoker).deleteSelectedEntry();
      } else if (invoker instanceof V2CNGFilePanel) {
	((V2CNGFilePanel )invoker).deleteSelectedItems();
      }
    }

    public DeleteSettingTableEntry()
    {
      super(0);
    }
  }

  static class DeleteToolBarItemButton extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      Component invoker = getInvoker(e);
      if (invoker instanceof V2CToolBarItemButton)
	((V2CToolBarItemButton )invoker).delete();
    }

    public DeleteToolBarItemButton()
    {
      super(0);
    }
  }

  static class DeleteUserDefinedBoard extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      V2CPanel panel = getSourcePanel(e, "Board");
      if (panel instanceof V2CUserDefinedBoardTree)
	((V2CUserDefinedBoardTree )panel).deleteUserDefinedBoard();
    }

    public DeleteUserDefinedBoard()
    {
      super(0);
    }
  }

  static class DetouchImagePopup extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      V2CPanel panel = getSourcePanel(e);
      if (panel instanceof V2CImagePopup)
	((V2CImagePopup )panel).detouchImagePopup();
    }

    public DetouchImagePopup()
    {
      super(0);
      nInputMapMask = 2048;
      nGestureMapMask = 512;
    }
  }

  static class DisableLinkM extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      V2CPanel panel = getSourcePanel(e);
      if (panel instanceof V2CAbstractThreadPanel) {
	((V2CAbstractThreadPanel )panel).disableLink(e);
      } else if (panel instanceof V2CAbstractImagePanel) {
	((V2CAbstractImagePanel )panel).disableLink();
      } else if (panel instanceof V2CImageCacheList) {
	((V2CImageCacheList )panel).disableSelectedLink(getGestureOrigin(e));
      } else {
	// With no popup invoker, the event source is tried when it is a Component. This differs from
	// DeleteLinkCache, which asks getSourceComponent.
	Component invoker = getInvoker(e);
	if (invoker == null && e.getSource() instanceof Component)
	  invoker = (Component )e.getSource();

	if (invoker instanceof V2CImageViewer) {
	  ((V2CImageViewer )invoker).disableLink(e.getActionCommand());
	} else if (invoker instanceof V2CSlideShowPanel) {
	  ((V2CSlideShowPanel )invoker).disableLink();
	} else if (invoker instanceof V2CThumbnailStrip) {
	  ((V2CThumbnailStrip )invoker).disableLink();
	}
      }
    }

    public DisableLinkM()
    {
      super(0);
    }
  }

  /**
   * Same behaviour as DisableLinkM, plus the masks DeleteLinkCache uses.
   */
  static class DisableLink extends DisableLinkM
  {
    public DisableLink()
    {
      nInputMapMask = 6176;
      nGestureMapMask = 736;
    }
  }

  static class DisplayPaneHistoryMove extends V2CAbstractAction
  {
    final boolean bForward;

    public void actionPerformed(ActionEvent e)
    {
      // A single-tab thread view handles the move itself. The return keeps the default ThreadView
      // pane from moving as well.
      V2CSingleTabbedPane stp = getGestureSourceSTP(e, true);
      if (stp instanceof V2CSingleThreadViewPane) {
	((V2CSingleThreadViewPane )stp).historyMove(bForward);
	return;
      }

      // Fallback when the gesture or source pane is not a V2CSingleThreadViewPane.
      V2CTabbedPane tp = V2CMain.getDefaultPane("ThreadView");
      if (tp instanceof V2CThreadViewPane)
	((V2CThreadViewPane )tp).historyMove(bForward);
    }

    public DisplayPaneHistoryMove(boolean bForward)
    {
      super(0);
      this.bForward = bForward;
      nInputMapMask = 16;
      nGestureMapMask = 16;
    }
  }

  static class DisplayPaneHistoryForward extends DisplayPaneHistoryMove
  {
    public DisplayPaneHistoryForward()
    {
      super(true);
    }
  }

  static class DisplayPaneHistoryBack extends DisplayPaneHistoryMove
  {
    public DisplayPaneHistoryBack()
    {
      super(false);
    }
  }

  static class DownloadImageFromHere extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      // Non-gesture events pass null instead of a start point.
      V2CPanel panel = getGestureSourcePanel(e, "ThreadView");
      if (panel instanceof V2CAbstractThreadPanel) {
	((V2CAbstractThreadPanel )panel).downloadImageFromHere
	  (e instanceof V2CGestureActionEvent ?
	   ((V2CGestureActionEvent )e).getStartPoint() : null);
      }
    }

    public DownloadImageFromHere()
    {
      super(0);
      nGestureMapMask = 16;
    }
  }

  /**
   * Only these five setting panels support editing; any other invoker is ignored.
   */
  static class EditSettingTableEntry extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      Component invoker = getInvoker(e);
      if (invoker == null)
	return;

      if (invoker instanceof V2CWebSearchSP) {
	((V2CWebSearchSP )invoker).editSelectedEntry();
      } else if (invoker instanceof V2CMiscExtCommandSP) {
	((V2CMiscExtCommandSP )invoker).editSelectedEntry();
      } else if (invoker instanceof V2CCountHighlightSP) {
	((V2CCountHighlightSP )invoker).editSelectedEntry();
      } else if (invoker instanceof V2CQuickImageSaveSP) {
	((V2CQuickImageSaveSP )invoker).editSelectedEntry();
      } else if (invoker instanceof V2CShortPhraseSP) {
	((V2CShortPhraseSP )invoker).editSelectedEntry();
      }
    }

    public EditSettingTableEntry()
    {
      super(0);
    }
  }

  static class FavThisTweet extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      // Non-gesture events pass null instead of a start point.
      V2CPanel panel = getGestureSourcePanel(e, "ThreadView");
      if (panel instanceof V2CAbstractThreadPanel) {
	((V2CAbstractThreadPanel )panel).favThisTweet
	  (e instanceof V2CGestureActionEvent ?
	   ((V2CGestureActionEvent )e).getStartPoint() : null);
      }
    }

    public FavThisTweet()
    {
      super(0);
      nInputMapMask = nGestureMapMask = 16;
    }
  }

  static class Filter extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      // Order matters. A mini search source filters itself first, before the source panel is
      // consulted.
      Object source = e.getSource();
      if (source instanceof V2CAbstractMiniSearch) {
	((V2CAbstractMiniSearch )source).filter();
	return;
      }

      V2CPanel panel = getSourcePanel(e);

      // For a thread panel source, the display pane's mini search is used. If there is none,
      // nothing is filtered.
      if (source instanceof V2CThreadPanel) {
	V2CAbstractMiniSearch miniSearch =
	  V2CAbstractMiniSearch.getDisplayPaneMiniSearch();
	if (miniSearch != null)
	  ((V2CThreadPanel )source).filterRes(miniSearch, false, false);
	return;
      }

      // Only menu items acting on a thread panel reach the selected-text filter.
      if (!(source instanceof JMenuItem) ||
	  !(panel instanceof V2CAbstractThreadPanel)) {
	return;
      }

      // Only the command "P" passes true; a null or any other command passes false.
      String cmd = e.getActionCommand();
      ((V2CAbstractThreadPanel )panel).filterResBySelectedText
	(cmd != null && cmd.equals("P"));
    }

    public Filter()
    {
      super(0);
      nInputMapMask = 784;
    }
  }

  static class FilterNextThread extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      V2CPanel panel = getGestureSourcePanel(e, true);
      if (panel instanceof V2CAbstractThreadPanel) {
	((V2CAbstractThreadPanel )panel).filterNextThread(false);
      } else if (panel instanceof V2CFavoritePanel) {
	((V2CFavoritePanel )panel).filterNextThread();
      }
    }

    public FilterNextThread()
    {
      super(0);
      nInputMapMask = nGestureMapMask = 16;
    }
  }

  static class FilterPopup extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      V2CPanel panel = getSourcePanel(e);
      if (panel instanceof V2CAbstractThreadPanel)
	((V2CAbstractThreadPanel )panel).filterResBySelectedText(true);
    }

    public FilterPopup()
    {
      super(0);
      nInputMapMask = 32;
      nGestureMapMask = 128;
    }
  }

  static class FilterResWithKW extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      V2CPanel panel = getGestureSourcePanel(e, true);
      if (panel instanceof V2CThreadPanel)
	((V2CThreadPanel )panel).filterResWithKW();
    }

    public FilterResWithKW()
    {
      super(0);
      nInputMapMask = nGestureMapMask = 16;
    }
  }

  static class FilterResWithLabel extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      V2CPanel panel = getGestureSourcePanel(e, true);
      if (panel instanceof V2CThreadPanel)
	((V2CThreadPanel )panel).filterResWithLabel();
    }

    public FilterResWithLabel()
    {
      super(0);
      nInputMapMask = nGestureMapMask = 16;
    }
  }

  static class CreateNextThread extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      V2CPanel panel = getGestureSourcePanel(e, true);
      if (panel instanceof V2CThreadPanel)
	((V2CThreadPanel )panel).createNextThread();
    }

    public CreateNextThread()
    {
      super(0);
      nInputMapMask = nGestureMapMask = 16;
    }
  }

  static class FilterResWithLink extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      V2CPanel panel = getGestureSourcePanel(e, true);
      if (panel instanceof V2CThreadPanel)
	((V2CThreadPanel )panel).filterResWithLink();
    }

    public FilterResWithLink()
    {
      super(0);
      nInputMapMask = nGestureMapMask = 16;
    }
  }

  static class FilterThreadWithKW extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      V2CPanel panel = getSourcePanel(e);
      if (panel instanceof V2CThreadList)
	((V2CThreadList )panel).filterThreadWithKW();
    }

    public FilterThreadWithKW()
    {
      super(0);
      nInputMapMask = nGestureMapMask = 8;
    }
  }

  static class FilterThreadWithLog extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      V2CPanel panel = getSourcePanel(e);
      if (panel instanceof V2CBoardList)
	((V2CBoardList )panel).filterThreadWithLog();
    }

    public FilterThreadWithLog()
    {
      super(0);
      nInputMapMask = nGestureMapMask = 8;
    }
  }

  static class Find extends V2CAbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      Component comp = KeyboardFocusManager.getCurrentKeyboardFocusManager()
	.getFocusOwner();
      if (comp == null)
	return;

      // The last focused panel's type picks which pane's selected panel is compared with it. A web
      // browser panel ends the action without searching.
      V2CPanel lastPanel = V2CTabbedPane.getLastFocusedPanel();
      V2CPanel focusedPanel = null;

      V2CTabbedPane tp = null;
      if (lastPanel instanceof V2CThreadPanel) {
	tp = V2CMain.getDisplayPane();
      } else if (lastPanel instanceof V2CListTable) {
	tp = V2CMain.getTablePane();
      } else if (lastPanel instanceof V2CTree) {
	tp = V2CMain.getTreePane();
      } else if (lastPanel instanceof V2CWebBrowserPanel) {
	return;
      }
      if (tp != null)
	focusedPanel = tp.getSelectedPanel();

      // If nothing was focused last, or the last panel is no longer its pane's selected panel,
      // fall back in this order: a thread panel in the display pane, then the table pane, then the
      // tree pane.
      if (lastPanel == null || lastPanel != focusedPanel) {
	focusedPanel = V2CMain.getDisplayPane().getSelectedPanel();
	// The display pane may hold non-thread panels; those are skipped so the table pane is tried.
	if (!(focusedPanel instanceof V2CThreadPanel))
	  focusedPanel = null;
	if (focusedPanel == null)
	  focusedPanel = V2CMain.getTablePane().getSelectedPanel();
	if (focusedPanel == null)
	  focusedPanel = V2CMain.getTreePane().getSelectedPanel();
      }

      // A fallback panel of any other type is ignored, and no find starts.
      if (focusedPanel instanceof V2CThreadPanel) {
	((V2CThreadPanel )focusedPanel).find();
      } else if (focusedPanel instanceof V2CListTable) {
	((V2CListTable )focusedPanel).find();
      } else if (focusedPanel instanceof V2CTree) {
	((V2CTree )focusedPanel).find();
      }
    }

    public Find()
    {
      super(0);
      nInputMapMask = 25;
      nGestureMapMask = 1;
    }
  }

  static class FindNext extends V2CAbstractAction
  {

        public void actionPerformed(ActionEvent actionevent) {
            // The target comes from getSource(), unlike Cut, which uses getInvoker(). Only a
            // V2CAbstractMiniSearch source searches within itself.
            Object obj = actionevent.getSource();
            if (obj instanceof V2CAbstractMiniSearch) {
                ((V2CAbstractMiniSearch)obj).findNext(true);
            } else {
                // Any other source, null included, goes to the shared V2CFindPanel.doFind. The
                // argument is true here and false in FindPrevious.
                V2CFindPanel.doFind(true);
            }
        }

    public FindNext()
    {
      super(0);
      nInputMapMask = 921;
      nGestureMapMask = 1;
    }
  }

  static class FindPrevious extends V2CAbstractAction
  {

        public void actionPerformed(ActionEvent actionevent) {
            Object obj = actionevent.getSource();
            if (obj instanceof V2CAbstractMiniSearch) {
                ((V2CAbstractMiniSearch)obj).findNext(false);
            } else {
                // Same routing as FindNext, with false instead of true in both branches.
                V2CFindPanel.doFind(false);
            }
        }

    public FindPrevious()
    {
      super(0);
      nInputMapMask = 921;
      nGestureMapMask = 1;
    }
  }

    static class ResNumPopup extends V2CAbstractAction {

	private final char cPopupAction;

        @Override
        public void actionPerformed(ActionEvent ae) {

            V2CPanel actPanel = getGestureSourcePanel(ae, "ThreadView");
            // Any source that is not a thread panel, including null, is ignored.
            if (!(actPanel instanceof V2CAbstractThreadPanel)) {
                return;
            }

            ((V2CAbstractThreadPanel)actPanel).resPopup(cPopupAction);
        }

	public ResNumPopup() {
	    // The no-argument form uses 'R', and IDPopup passes 'I' through the char constructor.
	    this('R');
	}

        ResNumPopup(char cPopupActionArg) {
            super(0);
            cPopupAction = cPopupActionArg;
            nInputMapMask = 0x10;
        }
    }

    static class FocusDisplaySearch extends V2CAbstractAction {

	public FocusDisplaySearch() {
	    super(0);
	    nInputMapMask = 17;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CAbstractMiniSearch search =
		V2CAbstractMiniSearch.getInstance(2, false);
	    // Focus moves only if the instance exists and is showing. Otherwise the action does
	    // nothing and nothing is created, since false is passed.
	    if (search != null && search.isShowing()) {
		search.requestFocusToTextField();
	    }
	}
    }

    static class FocusTableSearch extends V2CAbstractAction {

	public FocusTableSearch() {
	    super(0);
	    nInputMapMask = 9;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CAbstractMiniSearch search =
		V2CAbstractMiniSearch.getInstance(1, false);
	    // Same rule as FocusDisplaySearch, for the other mini-search instance: it never creates
	    // one and only focuses a visible instance.
	    if (search != null && search.isShowing()) {
		search.requestFocusToTextField();
	    }
	}
    }

    static class GenerateCharacterReference extends V2CAbstractAction {

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CPanel panel = getSourcePanel(ev);
	    if (panel instanceof V2CWriteMessagePanel) {
		((V2CWriteMessagePanel)panel).generateCharacterReference
		    (ev.getActionCommand());
	    } else {
		// Without a write-message panel, the name/mail field that invoked the action gets the same
		// action command.
		Component invoker = getInvoker(ev);
		if (invoker instanceof V2CNameAndMail) {
		    ((V2CNameAndMail)invoker).generateCharacterReference
			(ev.getActionCommand());
		}
	    }
	}

	public GenerateCharacterReference() {
	    super(0);
	}
    }

    static class GetBoardList extends V2CAbstractAction {

        public void actionPerformed(ActionEvent actionevent) {
            // Rebuilds the source panel's board tree with updateTreeModel(false). A panel that is
            // not a V2CBoardTree, or null, makes this a no-op.
            V2CPanel v2cpanel = V2CAction.getSourcePanel(actionevent, "Board");
            if (v2cpanel instanceof V2CBoardTree) {
                ((V2CBoardTree)v2cpanel).updateTreeModel(false);
            }
        }

	public GetBoardList() {
	    super(0);
	}
    }

    static class GetThread extends V2CAbstractAction {

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CPanel panel = getSourcePanel(ev);
	    if (!(panel instanceof V2CThreadPanel)) return;
	    ((V2CThreadPanel)panel).getThread();
	}

	public GetThread() {
	    super(0);
	}
    }

    static class GetThreadWithMoritapo extends V2CAbstractAction {

	@Override
	public void actionPerformed(ActionEvent ev) {
	    Component invoker = getInvoker(ev);
	    // An address-bar invoker takes precedence over any source panel.
	    if (invoker instanceof V2CAddressBar) {
		((V2CAddressBar)invoker).getThreadWithMoritapo();
	    } else {
		Object panel = getSourcePanel(ev);
		boolean bSourceExists = (panel != null);
		// With no source panel, the active thread panel is used instead. bSourceExists tells the
		// panel which of the two it received.
		if (!bSourceExists) panel = V2CThreadPanel.getActivePanel();
		if (!(panel instanceof V2CAbstractThreadPanel)) return;
		((V2CAbstractThreadPanel)panel).getThreadWithMoritapo(bSourceExists);
	    }
	}

	public GetThreadWithMoritapo() {
	    super(0);
	}
    }

    static class GetTweetsFromNext extends V2CAbstractAction {

	public GetTweetsFromNext() {
	    super(0);
	    nGestureMapMask = 16;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CPanel panel = getGestureSourcePanel(ev, "ThreadView");
	    if (!(panel instanceof V2CAbstractThreadPanel)) return;
	    ((V2CAbstractThreadPanel)panel).getTweetsFromNext
		(ev instanceof V2CGestureActionEvent
		 ? ((V2CGestureActionEvent)ev).getStartPoint() : null);
	}
    }

    static class GoToBookMark extends V2CAbstractAction {

	public GoToBookMark() {
	    super(0);
	    nInputMapMask = 16;
	    nGestureMapMask = 16;
	}

        public void actionPerformed(ActionEvent actionevent) {
            // Looked up with getGestureSourcePanel rather than getSourcePanel, under the
            // "ThreadView" key. Any panel that is not a V2CAbstractThreadPanel, or null, is
            // ignored.
            V2CPanel v2cpanel = V2CAction.getGestureSourcePanel(actionevent, "ThreadView");
            if (v2cpanel instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel)v2cpanel).goToBookMark();
            }
        }
    }

    static class GoToInputResNum extends V2CAbstractAction {

	public GoToInputResNum() {
	    super(0);
	    nInputMapMask = 16;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CPanel panel = getGestureSourcePanel(ev, "ThreadView");
	    if (!(panel instanceof V2CAbstractThreadPanel)) return;
	    ((V2CAbstractThreadPanel)panel).goToInputResNum();
	}
    }

    static class GoToMark extends V2CAbstractAction {

	public GoToMark() {
	    super(0);
	    nInputMapMask = 16;
	    nGestureMapMask = 16;
	}

        public void actionPerformed(ActionEvent actionevent) {
            // Same lookup and the same no-op rule as GoToBookMark. Only the method called on the
            // thread panel differs.
            V2CPanel v2cpanel = V2CAction.getGestureSourcePanel(actionevent, "ThreadView");
            if (v2cpanel instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel)v2cpanel).goToMark();
            }
        }
    }

    static class HalfSizeImage extends ZoomImage {
	public HalfSizeImage() {
	    // A fixed factor of 0.5 is positive, so this always zooms and never rotates.
	    super(0.5);
	}
    }

    static class HideAllRes extends V2CAbstractAction {

	public HideAllRes() {
	    super(0);
	    nInputMapMask = 16;
	    nGestureMapMask = 16;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CPanel panel = getGestureSourcePanel(ev, "ThreadView");
	    if (panel instanceof V2CAbstractThreadPanel) {
		((V2CAbstractThreadPanel)panel).hideAllRes(false);
	    }
	}
    }

    static class HideDatOchi extends V2CAbstractAction {

	public HideDatOchi() {
	    super(0);
	    nInputMapMask = 9;
	    nGestureMapMask = 9;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CPanel panel = getSourcePanel(ev, "ThreadList");
	    if (panel instanceof V2CThreadList) {
		((V2CThreadList)panel).hideDatOchi();
	    }
	}
    }

    static class HideSelectedThread extends V2CAbstractAction {

	public HideSelectedThread() {
	    super(0);
	    nInputMapMask = 8;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CPanel panel = getSourcePanel(ev, "ThreadList");
	    if (panel instanceof V2CBoardList) {
		((V2CBoardList)panel).setSelectedThreadVisible(false);
	    }
	}
    }

    static class IDPopup extends ResNumPopup {
	public IDPopup() {
	    super('I');
	}
    }

    /**
     * ISearchBackward shares ISearchForward's source check and only flips the direction.
     */
    static class ISearchBackward extends ISearchForward {
	public ISearchBackward() {
	    super(false, false, 16);
	}
    }

    static class ISearchForward extends V2CAbstractAction {

	final boolean bForward;
	final boolean bMigemo;

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CPanel panel = getSourcePanel(ev);
	    // A V2CListTable source is rejected before the V2CThreadPanel test, so such a panel never
	    // starts an incremental search even if it is also a V2CThreadPanel.
	    if (!(panel instanceof V2CListTable) &&
		panel instanceof V2CThreadPanel) {
		((V2CThreadPanel)panel).startISearch(bForward, bMigemo);
	    }
	}

	public ISearchForward() {
	    this(true, false, 16);
	}

	public ISearchForward(boolean forward, boolean migemo, int inputMapMask) {
	    super(0);
	    bForward = forward;
	    bMigemo = migemo;
	    nInputMapMask = inputMapMask;
	}
    }

    static class ISearchNext extends V2CAbstractAction {

	final boolean bForward;

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CPanel panel = getSourcePanel(ev);
	    // Uses the same exclusion as ISearchForward: a V2CListTable source is skipped even if it
	    // is also a V2CThreadPanel.
	    if (!(panel instanceof V2CListTable) &&
		panel instanceof V2CThreadPanel) {
		((V2CThreadPanel)panel).iSearchNext(bForward);
	    }
	}

	public ISearchNext() {
	    this(true);
	}

	public ISearchNext(boolean forward) {
	    super(0);
	    bForward = forward;
	    nInputMapMask = 512;
	}
    }

    static class ISearchPrev extends ISearchNext {
	public ISearchPrev() {
	    super(false);
	}
    }

    static class Iconify extends V2CAbstractAction {

	public Iconify() {
	    super(0);
	    nInputMapMask = 1;
	    nGestureMapMask = 1;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CMain.iconify();
	}
    }

    static class ImportMessageFromFile extends V2CAbstractAction {

	public ImportMessageFromFile() {
	    super(0);
	    nInputMapMask = 64;
	    nGestureMapMask = 256;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
	    // The tabbed pane is looked up here, not the panel, because V2CWritePanel is checked as a
	    // V2CTabbedPane.
	    V2CTabbedPane panel = getSourcePane(ev);
	    if (panel instanceof V2CWritePanel) {
		 ((V2CWritePanel)panel).importMessageFromFile();
	    }
	}
    }

    static class ImportThreadProperty extends V2CAbstractAction {

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CPanel panel = getSourcePanel(ev);
	    if (!(panel instanceof V2CAbstractThreadPanel)) return;
	    ((V2CAbstractThreadPanel)panel).importThreadProperty();
	}

	public ImportThreadProperty() {
	    super(0);
	}
    }

    static class IncRCFThreshold extends V2CAbstractAction {

	public IncRCFThreshold() {
	    super(0);
	    nInputMapMask = 16;
	    nGestureMapMask = 16;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
	    // The boolean overload is used here rather than a view name.
	    V2CPanel panel = getGestureSourcePanel(ev, true);
	    if (panel instanceof V2CThreadPanel) {
		((V2CThreadPanel)panel).changeRCFThreshold(true);
	    }
	}
    }

    static class IncreaseMosaicSize extends V2CAbstractAction {

	private final boolean bInc;

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CPanel panel = getSourcePanel(ev);
	    // An image panel wins and returns early. Only without one is the raw source component
	    // checked for a slide show or thumbnail strip.
	    if (panel instanceof V2CAbstractImagePanel) {
		((V2CAbstractImagePanel)panel).increaseMosaicTileSize(bInc);
		return;
	    }
	    Component source = getSourceComponent(ev);
	    if (source instanceof V2CSlideShowPanel) {
		((V2CSlideShowPanel)source).increaseMosaicTileSize(bInc);
	    } else if (source instanceof V2CThumbnailStrip) {
		((V2CThumbnailStrip)source).increaseMosaicTileSize(bInc);
	    }
	}

	public IncreaseMosaicSize() {
	    this(true);
	}

	public IncreaseMosaicSize(boolean increase) {
	    super(0);
	    nInputMapMask = 6144;
	    nGestureMapMask = 512;
	    bInc = increase;
	}
    }

    static class InsertBugReportTemplate extends V2CAbstractAction {

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CPanel panel = getSourcePanel(ev);
	    if (panel instanceof V2CWriteMessagePanel) {
		((V2CWriteMessagePanel)panel).insertBugReportTemplate();
	    }
	}

	public InsertBugReportTemplate() {
	    super(0);
	}
    }

    static class InsertFillWidthSpace extends V2CAbstractAction {

	public InsertFillWidthSpace() {
	    super(0);
	    nInputMapMask = 64;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
	    Object source = ev.getSource();
	    // The event source itself is checked here, not the panel found through getSourcePanel, so
	    // it only acts when the write-message panel fires the event directly.
	    if (source instanceof V2CWriteMessagePanel) {
		((V2CWriteMessagePanel)source).insertFullWidthSpace();
	    }
	}
    }

    static class InterruptProgress extends V2CAbstractAction {

	public InterruptProgress() {
	    super(0);
	    nInputMapMask = 1;
	    nGestureMapMask = 1;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CProgressBar.stopProgress();
	}
    }

    static class Keyword2ch extends V2CAbstractAction {

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CThreadItem item = getThreadItem(ev);
	    // A null item means there is no target, and nothing is shown.
	    if (item != null) item.show2chKeyword(false);
	}

	public Keyword2ch() {
	    super(0);
	}
    }

    static class ListAllThread extends V2CAbstractAction {

	public ListAllThread() {
	    super(0);
	    nInputMapMask = 9;
	    nGestureMapMask = 9;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CPanel panel = getSourcePanel(ev, "ThreadList");
	    if (panel instanceof V2CThreadList) {
		((V2CThreadList)panel).listAllThread();
	    }
	}
    }

    static class ListImageCache extends V2CAbstractAction {

	@Override
	public void actionPerformed(ActionEvent ev) {
	    String command = ev.getActionCommand();
	    // The "ClearNew" command only clears the new-cache numbers and skips the listing. The null
	    // check means a null command falls through to the listing.
	    if (command != null && command.equals("ClearNew")) {
		V2CLink.clearNewCacheNums();
		return;
	    }
	    V2CPanel panel = getSourcePanel(ev);
	    V2CAbstractThreadPanel view;
	    if (panel instanceof V2CAbstractThreadPanel) {
		view = (V2CAbstractThreadPanel)panel;
	    } else {
		view = null;
	    }
	    // Holding Shift passes false as the first argument. The view is null whenever the source
	    // is not a thread panel.
	    V2CImageCacheList.listImageCache(!isShiftDown(ev), view, command);
	}

	public ListImageCache() {
	    super(0);
	}
    }

    static class ListPastThread extends V2CAbstractAction {

	public ListPastThread() {
	    super(0);
	    nInputMapMask = 16;
	    nGestureMapMask = 16;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CPanel panel = getGestureSourcePanel(ev, true);
	    if (panel instanceof V2CAbstractThreadPanel) {
		((V2CAbstractThreadPanel)panel).showPastThread();
	    }
	}
    }

    static class LockAllTab extends V2CAbstractAction {

	public LockAllTab() {
	    super(0);
	    nInputMapMask = 17;
	    nGestureMapMask = 17;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CSingleTabbedPane pane = getSourceSinglePane(ev, true);
	    // A null pane means there is no target, so no tab is locked.
	    if (pane != null) pane.setAllTabLock(true);
	}
    }

    static class LogSearch extends V2CAbstractAction {

	public LogSearch() {
	    super(0);
	    nInputMapMask = 9;
	    nGestureMapMask = 9;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
	    String command = ev.getActionCommand();
	    // The "TL" command searches via the thread list and ignores the source panel.
	    if (command != null && command.equals("TL")) {
		V2CThreadList.logSearch();
		return;
	    }
	    V2CPanel panel = getSourcePanel(ev);
	    // With no source panel, the search scope comes from the toolbar button's item. Any other
	    // invoker falls back to V2CBBS.logSearch().
	    if (panel == null) {
		Component invoker = getInvoker(ev);
		if (invoker instanceof V2CToolBarItemButton) {
		    Object item = ((V2CToolBarItemButton)invoker).getItem();
		    if (item instanceof V2CBoardItem) {
			V2CBoardItem boardItem = (V2CBoardItem)item;
			// A single board is searched on its own and titled with its board name.
			V2CLogSearchPanel.showPanel
			    (new V2CBoardItem[] {boardItem},
			     boardItem.getName(), false);
		    } else if (item instanceof V2CFavoritePanel) {
			((V2CFavoritePanel)item).logSearch();
		    } else if (item instanceof V2CBoardCategoryItem) {
			V2CBoardCategoryItem categoryItem =
			    (V2CBoardCategoryItem)item;
			V2CBoardItem[] boardItems =
			    categoryItem.createBoardList();
			// If createBoardList() returns null, nothing is shown and no message is set.
			if (boardItems != null) {
			    V2CLogSearchPanel.showPanel
				(boardItems, categoryItem.getName(), false);
			}
		    }
		} else {
		    V2CBBS.logSearch();
		}
	    } else if (panel instanceof V2CBoardTree) {
		((V2CBoardTree)panel).logSearchInSelectedItem(ev);
	    } else if (panel instanceof V2CFavoritePanel) {
		((V2CFavoritePanel)panel).logSearchInSelectedItem(ev);
	    } else if (panel instanceof V2CThreadList) {
		((V2CThreadList)panel).logSearch(true);
	    } else if (panel instanceof V2CListTable) {
		// Shown for a list table that is not a thread list. Other panel types fall through
		// silently.
		V2CMain.setErrorMessage("スレッド一覧が選択されていません。");
	    }
	}
    }

    static class MarkViewPosition extends V2CAbstractAction {

	public MarkViewPosition() {
	    super(0);
	    nInputMapMask = 16;
	    nGestureMapMask = 16;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CPanel panel = getGestureSourcePanel(ev, "ThreadView");
	    if (panel instanceof V2CThreadPanel) {
		((V2CThreadPanel)panel).markViewPosition();
	    }
	}
    }

    static class MaximizeImage extends SetImageScale {
	public MaximizeImage() {
	    // Reuses SetImageScale with the fixed scale value 3.
	    super(3);
	}
    }

    static class MaximizeWindow extends V2CAbstractAction {

	public MaximizeWindow() {
	    super(0);
	    nInputMapMask = 2049;
	    nGestureMapMask = 513;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CPanel panel = getGestureSourcePanel(ev, true);
	    // Tried in order: the image viewer panel, then an image viewer invoker, and only then the
	    // main window.
	    if (panel instanceof V2CImageViewerPanel) {
		((V2CImageViewerPanel)panel).maximizeWindow();
		return;
	    }
	    Component invoker = getInvoker(ev);
	    if (invoker instanceof V2CImageViewer) {
		((V2CImageViewer)invoker).maximizeWindow();
		return;
	    }
	    V2CMain.maximizeWindow();
	}
    }

    static class MergePaneColumn extends PaneColumnAction {

	public MergePaneColumn() {
	    super("M");
	}
    }

    static class MergePaneColumnL extends PaneColumnAction {

	public MergePaneColumnL() {
	    super("m");
	}
    }

    static class MigemoBackward extends ISearchForward {
	public MigemoBackward() {
	    super(false, true, 16);
	}
    }

    static class MigemoForward extends ISearchForward {
	public MigemoForward() {
	    super(true, true, 16);
	}
    }

    private static class MirrorImage extends V2CAbstractAction {

	public MirrorImage() {
	    super(0);
	    nInputMapMask = 2048;
	    nGestureMapMask = 512;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CPanel panel = getSourcePanel(ev);
	    if (panel instanceof V2CAbstractImagePanel) {
		((V2CAbstractImagePanel)panel).mirrorImage();
	    }
	}
    }

	/**
	 * Handles the menu, key and gesture commands that have no action class of their own, chosen by
	 * the action command string. Commands are either "Tag$param", passed on to the tag's handler,
	 * or a plain name. Targets are resolved from the source panel or the invoker of the event, and
	 * a type mismatch means nothing happens.
	 */
	static class MiscAction extends V2CAbstractAction {

		@Override
		public void actionPerformed(ActionEvent e) {
			String cmd = e.getActionCommand();
			// A null command cannot be dispatched and is ignored.
			if (cmd == null) {
				return;
			}
			e.getSource();
			// Both targets are resolved once before dispatch. Some commands act on the source
			// panel and others on the invoker, so the two checks are not interchangeable.
			V2CPanel sourcePanel = getSourcePanel(e);
			Component invoker = getInvoker(e);

			// commands of the form "Tag$param"
			int separator = cmd.indexOf('$');
			// Only the first '$' splits the command. "Config$a$b" gives tag "Config" and param
			// "a$b", and a trailing '$' gives an empty param. A command with no '$' skips this
			// block and is matched as a whole name further down.
			if (separator >= 0) {
				String tag = cmd.substring(0, separator);
				String param = cmd.substring(separator + 1);
				if (tag.equals("Login")) {
					V2C2chBBS.performLoginAction(param);
				} else if (tag.equals("Config")) {
					performConfigAction(param, e);
				} else if (tag.equals("RldSF")) {
					V2CMain.reloadSettingFile(param);
				} else if (tag.equals("RldSysSc")) {
					// The param is a script name without extension: "RldSysSc$foo" reloads
					// "foo.js".
					V2CSystemScript.reload(param + ".js");
				} else if (tag.equals("RldLclDat")) {
					V2CThreadPanel.reloadLocalDat(param);
				} else if (tag.equals("ID")) {
					if (invoker instanceof V2CAbstractThreadPanel) {
						((V2CAbstractThreadPanel) invoker)
								.performIDAction(param, e);
					}
				} else if (tag.equals("Twitter")) {
					V2CTwitterBBS.performAction(param,
							getSourcePanel(e));
				} else if (tag.equals("Tweet")) {
					if (invoker instanceof V2CAbstractThreadPanel) {
						((V2CAbstractThreadPanel) invoker)
								.performTweetAction(param, e);
					}
				} else if (tag.equals("Help")) {
					V2CMain.performHelpAction(param);
				} else if (tag.equals("Favorite")) {
					if (invoker instanceof V2CFavoritePanel) {
						((V2CFavoritePanel) invoker).performAction(param);
					}
				} else if (tag.equals("TVC")) {
					V2CThreadViewPane pane = V2CMain.getDisplayPane();
					// The single thread view pane is found in one of three ways. The invoker may
					// be the pane itself. A menu bar uses the active pane. A panel is looked up to
					// find the pane that owns it. Any other invoker, or a panel with no owning
					// pane, ends the command.
					V2CSingleThreadViewPane stp = null;
					if (invoker instanceof V2CSingleThreadViewPane) {
						stp = (V2CSingleThreadViewPane) invoker;
					} else if (invoker instanceof JMenuBar) {
						stp = (V2CSingleThreadViewPane) pane
								.getActiveSinglePane();
					} else if (invoker instanceof JPanel) {
						stp = (V2CSingleThreadViewPane) pane.vTabbedPaneCenterPanel
								.getSourceSinglePane((JPanel) invoker);
						if (stp == null) {
							return;
						}
					} else {
						return;
					}
					pane.performColumnAction(stp, param);
				} else if (tag.equals("ImageViewer")) {
					if (invoker instanceof V2CImageViewer) {
						((V2CImageViewer) invoker).performAction(param);
					} else if (invoker instanceof V2CImageViewerPanel) {
						((V2CImageViewerPanel) invoker).performAction(param);
					}
				} else if (tag.equals("Tripper")) {
					if (invoker instanceof V2CTripper) {
						((V2CTripper) invoker).performAction(param);
					}
				} else if (tag.equals("CopyBoard")) {
					// Each kind of invoker exposes its board differently. A thread list pane only
					// has one when its selected panel is a board list. If no item is found,
					// nothing is copied.
					V2CBoardItem item = null;
					if (invoker instanceof V2CBoardTree) {
						item = ((V2CBoardTree) invoker).getSelectedBoardItem();
					} else if (invoker instanceof V2CBoardPropertyPanel) {
						item = ((V2CBoardPropertyPanel) invoker).getBoardItem();
					} else if (invoker instanceof V2CFavoritePanel) {
						item = ((V2CFavoritePanel) invoker)
								.getSelectedBoardItem();
					} else if (invoker instanceof V2CThreadList) {
						item = ((V2CThreadList) invoker).getSelectedBoard();
					} else if (invoker instanceof V2CSingleThreadListPane) {
						V2CPanel panel = ((V2CSingleThreadListPane) invoker)
								.getSelectedPanel();
						if (panel instanceof V2CBoardList) {
							item = ((V2CBoardList) panel).getBoardItem();
						}
					}
					if (item != null) {
						item.copy(param);
					}
				} else if (tag.equals("History")) {
					V2CHistory history = null;
					// The invoker may be a component inside the history view. getAncestorOfClass
					// walks up to the enclosing V2CHistory and returns null when there is none.
					if (invoker instanceof V2CHistory) {
						history = (V2CHistory) invoker;
					} else {
						history = (V2CHistory) SwingUtilities
								.getAncestorOfClass(V2CHistory.class, invoker);
					}
					if (history != null) {
						history.performHistoryAction(param);
					}
				} else if (tag.equals("OpenSelTextAsLink")) {
					if (invoker instanceof V2CAbstractThreadPanel) {
						((V2CAbstractThreadPanel) invoker)
								.openSelTextAsLink(param);
					}
				} else if (tag.equals("ReplayList")) {
					// The thread list is passed as null when the source panel is something else,
					// so performReplayAction must accept null.
					V2CThreadList threadList = (sourcePanel instanceof V2CThreadList) ? ((V2CThreadList) sourcePanel)
							: null;
					V2CThreadList.performReplayAction(param, threadList);
				} else if (tag.equals("ResNote")) {
					// "List" is checked before the invoker type, so it works from any invoker. The
					// other params need a thread panel or a res note list.
					if (param.equals("List")) {
						V2CResNoteList.listResNotes(!isShiftDown(e));
					} else if (invoker instanceof V2CAbstractThreadPanel) {
						((V2CAbstractThreadPanel) invoker).changeResNote(param);
					} else if (invoker instanceof V2CResNoteList) {
						((V2CResNoteList) invoker).performResNoteAction(param);
					}
				} else if (tag.equals("ResCheck")) {
					if (invoker instanceof V2CAbstractThreadPanel) {
						((V2CAbstractThreadPanel) invoker).checkRes(param);
					}
				} else if (tag.equals("SlideShow")) {
					if (invoker instanceof V2CSlideShowPanel) {
						((V2CSlideShowPanel) invoker).performAction(param);
					}
				} else if (tag.equals("TweetFilter")) {
					V2CThreadFilterSelector.changeFilter(param);
				} else if (tag.equals("ColorSel")) {
					if (invoker instanceof V2CColorSelectButton) {
						((V2CColorSelectButton) invoker).performAction(param);
					}
				} else if (tag.equals("NM")) {
					if (invoker instanceof V2CNameAndMail) {
						((V2CNameAndMail) invoker).performEntryAction(param);
					}
				} else if (tag.equals("WMP")) {
					if (invoker instanceof V2CWriteMessagePanel) {
						((V2CWriteMessagePanel) invoker).performAction(param);
					}
				} else if (tag.equals("AutoImgDL")) {
					V2CLink.performAutoImgDLAction(param);
				} else if (tag.equals("KakoLogSoko")) {
					if (invoker instanceof V2CKakoLogWarehouse) {
						((V2CKakoLogWarehouse) invoker).performAction(param, e);
					}
				}

				// Every tagged command stops here, even when no tag matched or the invoker had the
				// wrong type. An unknown tag is silently ignored and is never tried against the
				// plain command names.
				return;
			}

			// Plain commands from a thread panel go first to the panel-specific handlers below.
			// Only a match there returns. Anything unmatched falls through to the general chain at
			// the end, which handles some thread-panel commands itself (SetMosaic, ProtectCache).
			// So adding a name to this list stops it reaching the general chain for thread panels.
			boolean requiresReturn = true;

			if (sourcePanel instanceof V2CAbstractThreadPanel) {
				V2CAbstractThreadPanel atp = (V2CAbstractThreadPanel) sourcePanel;
				if (cmd.equals("CopyVisibleRes")) {
					atp.copyVisibleRes();
				} else if (cmd.equals("CopyResSource")) {
					atp.copyResSource();
				} else if (cmd.equals("CopyInRegForm")) {
					atp.copyInRegForm();
				} else if (cmd.equals("PostBoo2008")) {
					atp.postBoo2008();
				} else if (cmd.equals("CustomCopy")) {
					atp.showCustomCopy();
				} else if (cmd.equals("ScrapToLocalThread")) {
					atp.scrapToLocalThread(false);
				} else if (cmd.equals("ScrapToLocalThreadU")) {
					atp.scrapToLocalThread(true);
				} else if (cmd.equals("SetTLastWrite")) {
					atp.setTLastWriteToThis();
				} else if (cmd.equals("ClearTLastWrite")) {
					atp.clearTLastWrite();
				} else if (cmd.equals("CopyUserName")) {
					// The command name itself is passed on, so copyNMIB picks the field to copy
					// from it. The same applies to CopyName, CopyMail, CopyID and CopyBeID.
					atp.copyNMIB(cmd);
				} else if (cmd.equals("CopyName")) {
					atp.copyNMIB(cmd);
				} else if (cmd.equals("AddToNoName")) {
					atp.addToNoName();
				} else if (cmd.equals("DeleteNoName")) {
					atp.deleteNoName();
				} else if (cmd.equals("ShowNGReason")) {
					atp.showNGReason();
				} else if (cmd.equals("CopyMail")) {
					atp.copyNMIB(cmd);
				} else if (cmd.equals("CopyID")) {
					atp.copyNMIB(cmd);
				} else if (cmd.equals("CopyBeID")) {
					atp.copyNMIB(cmd);
				} else if (cmd.equals("AddBeToLogSearch")) {
					atp.addToLogSearch(true);
				} else if (cmd.equals("DownloadLink")) {
					atp.downloadLink();
				} else if (cmd.equals("ImportImageAsCache")) {
					atp.importImage();
				} else if (cmd.equals("SetNGIDExt")) {
					atp.setNGIDExt();
				} else if (cmd.equals("AddToNGBe")) {
					atp.setBeLabel(true);
				} else if (cmd.equals("SetBeLabel")) {
					atp.setBeLabel(false);
				} else if (cmd.equals("CopyWithTitleAndURL")) {
					atp.copyWithTitleAndURL();
				} else if (cmd.equals("DeleteBeIcon")) {
					atp.deleteBeIcon();
				} else if (cmd.equals("AddToNGFilesTxt")) {
					atp.addToNGFilesTxt(true);
				} else if (cmd.equals("RemoveFromNGFilesTxt")) {
					atp.addToNGFilesTxt(false);
				} else if (cmd.equals("AddToKeyword")) {
					atp.addSelTextToKeyword();
				} else if (cmd.equals("AddToShortPhrase")) {
					atp.addSelTextToShortPhrase();
				} else if (cmd.equals("SelTextDrawMarker")) {
					atp.selTextDrawMarker();
				} else if (cmd.equals("ChangeMarker")) {
					atp.changeMarker();
				} else if (cmd.equals("SelTextDeleteMarker")) {
					atp.deleteMarker(true);
				} else if (cmd.equals("DeleteMarker")) {
					atp.deleteMarker(false);
				} else if (cmd.equals("CreateAllThumbnails")) {
					atp.createAllThumbnails();
				} else if (cmd.equals("CreateThumbnailInSelText")) {
					atp.createThumbnailInSelText();
				} else if (cmd.equals("HideThumbnailInSelText")) {
					atp.deleteThumbnailInSelText(false);
				} else if (cmd.equals("DeleteThumbnailInSelText")) {
					atp.deleteThumbnailInSelText(true);
				} else if (cmd.equals("CopyImageCachePath")) {
					atp.copyImageCachePath();
				} else if (cmd.equals("OpenBTS")) {
					atp.openBTInSelText();
				} else if (sourcePanel instanceof V2CThreadPanel) {
					V2CThreadPanel tp = (V2CThreadPanel) sourcePanel;
					if (cmd.equals("FilterRefRes")) {
						tp.filterRefRes();
					} else if (cmd.equals("FilterResWithResNote")) {
						tp.filterResWithResNote();
					} else if (cmd.equals("FilterResWithMarker")) {
						tp.filterResWithMarker();
					} else if (cmd.equals("ShowFilterDialog")) {
						tp.showFilterDialog();
					} else if (cmd.equals("ShowReplayController")) {
						tp.showReplayController(false);
					} else if (cmd.equals("ToNormalMode")) {
						tp.toNormalMode();
					} else if (cmd.equals("ReplaceLocalRes")) {
						tp.replaceMessage();
					} else if (cmd.equals("MoveLastLocalRes")) {
						tp.moveLastRes();
					} else if (cmd.equals("ChangeLocalThreadTitle")) {
						tp.changeLocalThreadTitle();
					} else {
						requiresReturn = false;
					}
				} else {
					requiresReturn = false;
				}
				if (requiresReturn) {
					return;
				}
			} else if (sourcePanel instanceof V2CRSSPanel) {
				V2CRSSPanel rp = (V2CRSSPanel) sourcePanel;
				if (cmd.equals("CreateNewRSS")) {
					rp.createNewUserDefinedFeed();
				} else if (cmd.equals("RenameRSS")) {
					rp.renameRSS();
				} else if (cmd.equals("DeleteRSS")) {
					rp.deleteUserDefinedRSS();
				}
			}

			// General commands, reached for any source panel except when a thread panel handled
			// the command above. Most of them check the invoker or source panel type themselves
			// and do nothing on a mismatch.
			if (cmd.equals("SetPostViaP2")) {
				V2C2chBBS.setPostViaP2();
			} else if (cmd.equals("DNPC2")) {
				V2CNinjaUtil.discardNinpoCho(false);
			} else if (cmd.equals("DNPCB")) {
				V2CNinjaUtil.discardNinpoCho(true);
			} else if (cmd.equals("DNPCP")) {
				V2C2chBBS.clearP2BBSCookie();
			} else if (cmd.equals("GetThreadWithMoritapo")) {
				V2CAbstractThreadPanel.getThreadWithMoritapo();
			} else if (cmd.equals("ListClosedThreads")) {
				V2CClosedThreadPanel.showList();
			} else if (cmd.equals("ReopenDeletedThread")) {
				V2CDeletedThread.showList();
			} else if (cmd.equals("CheckV2CUpdate")) {
				V2CUpdateSettingPanel.showPanel();
			} else if (cmd.equals("CheckLogFolderConsistency")) {
				// Outside the board tree there is no selection to limit the check, and null is
				// passed instead.
				if (sourcePanel instanceof V2CBoardTree) {
					((V2CBoardTree) sourcePanel).checkConsistencyInSelectedItem();
				} else {
					V2CConsistencyChecker.check(null);
				}
			} else if (cmd.equals("CheckV2CFolderConsistency")) {
				V2CLink.checkImageFolder();
			} else if (cmd.equals("DeleteUnusedTwitterIcons")) {
				V2CThreadPanel.deleteUnusedTwitterUserIcons();
			} else if (cmd.equals("ImportDatFile")) {
				V2CThreadItem.importDatFile();
			} else if (cmd.equals("ImportFromJane")) {
				V2CJaneImporter.importFromJane();
			} else if (cmd.equals("ImportJaneSkin")) {
				V2CJaneSkinImporter.importSkin();
			} else if (cmd.equals("RestoreBackup")) {
				V2CRestoreBackupSP.selectBackup();
			} else if (cmd.equals("OpenThreadTabList")) {
				V2CThreadTabList.openThreadTabList(false, !isShiftDown(e),
						false);
			} else if (cmd.equals("ListAllLogs")) {
				V2CAllLogList.openAllLogs(!isShiftDown(e));
			} else if (cmd.equals("ShowKakoLogWarehouse")) {
				V2CKakoLogWarehouse.showKakoLogWarehouse(invoker);
			} else if (cmd.equals("ReloadResStyle")) {
				V2CThreadPanel.reloadThreadStyle();
			} else if (cmd.equals("ShowResStyleCP")) {
				V2CThreadStyleCP.showController();
			} else if (cmd.equals("RememberWindowConf")) {
				V2CMain.rememberWindowConf();
			} else if (cmd.equals("RestoreWindowConf")) {
				V2CMain.restoreWindowConf();
			} else if (cmd.equals("ShowNetworkLog")) {
				V2CLogger.showLog();
			} else if (cmd.equals("ShowTUSConsole")) {
				V2CTwitterUSConsole.showConsole();
			} else if (cmd.equals("ShowScriptConsole")) {
				V2CScriptConsole.showConsole();
			} else if (cmd.equals("ShowLastError")) {
				V2CMain.showLastError();
			} else if (cmd.equals("GC")) {
				V2CApp.doGC();
			} else if (cmd.equals("ShowMI")) {
				V2CMemorySettingInfo.showInitialInfo(false);
			} else if (cmd.equals("DeleteWindowConf")) {
				V2CMain.deleteWindowConf();
			} else if (cmd.equals("PasteAndGo")) {
				if (invoker instanceof V2CAddressBar) {
					((V2CAddressBar) invoker).pasteAndGo(e);
				}
			} else if (cmd.equals("AddressBarOpenWithCurrentTab")) {
				if (invoker instanceof V2CAddressBar) {
					((V2CAddressBar) invoker).openWithCurrentTab();
				}
			} else if (cmd.equals("OpenLinkAsBoard")) {
				if (invoker instanceof V2CAddressBar) {
					((V2CAddressBar) invoker).openLinkAsBoard();
				}
			} else if (cmd.equals("NewURLButton")) {
				if (invoker instanceof V2CToolBarButtonPanel) {
					((V2CToolBarButtonPanel) invoker).newURLButton(null);
				} else if (invoker instanceof V2CToolBarItemButton) {
					((V2CToolBarItemButton) invoker).newURLButton();
				}
			} else if (cmd.equals("NewCMDButton")) {
				if (invoker instanceof V2CToolBarButtonPanel) {
					((V2CToolBarButtonPanel) invoker).newCMDButton(null);
				} else if (invoker instanceof V2CToolBarItemButton) {
					((V2CToolBarItemButton) invoker).newCMDButton();
				}
			} else if (cmd.equals("StartAutoWebSearch")) {
				if (invoker instanceof V2CToolBarItemButton) {
					V2CToolBarButtonPanel
							.startAutoWebSearch((V2CToolBarItemButton) invoker);
				}
			} else if (cmd.equals("SetBoardColor")) {
				// The board comes from getBoardItem rather than from the invoker type. A null item
				// means there is no board to colour.
				V2CBoardItem item = getBoardItem(e);
				if (item != null) {
					item.setColor();
				}
			} else if (cmd.equals("SetBBSMenuURL")) {
				if (invoker instanceof V2CBoardTree) {
					((V2CBoardTree) invoker).getBBS().setBBSMenuURL();
				}
			} else if (cmd.equals("SetBBSMenuLabel")) {
				if (invoker instanceof V2CBoardTree) {
					((V2CBoardTree) invoker).getBBS().setLabel();
				}
			} else if (cmd.equals("CreateLocalBoard")) {
				if (invoker instanceof V2CUserDefinedBoardTree) {
					((V2CUserDefinedBoardTree) invoker).createNewLocalBoard();
				}
			} else if (cmd.equals("RegAllUnRegBrd")) {
				if (invoker instanceof V2CUserDefinedBoardTree) {
					((V2CUserDefinedBoardTree) invoker).regAllUnRegBrd();
				}
			} else if (cmd.equals("HideUnselectedThread")) {
				if (invoker instanceof V2CThreadList) {
					((V2CThreadList) invoker).hideUnselectedThread();
				}
			} else if (cmd.equals("SetDatOchi")) {
				if (invoker instanceof V2CThreadList) {
					((V2CThreadList) invoker).setDatOchi(true);
				}
			} else if (cmd.equals("ResetDatOchi")) {
				if (invoker instanceof V2CThreadList) {
					((V2CThreadList) invoker).setDatOchi(false);
				}
			} else if (cmd.equals("Tripper")) {
				V2CMain.showTripperWindow();
			} else if (cmd.equals("CloseDatOchiTabs")) {
				V2CMain.getDisplayPane().closeDatOchiTabs(false);
			} else if (cmd.equals("CloseFinishedTabs")) {
				V2CMain.getDisplayPane().closeDatOchiTabs(true);
			} else if (cmd.equals("LockAllTableTabs")) {
				V2CMain.getTablePane().lockAllTabs();
			} else if (cmd.equals("UnlockAllTableTabs")) {
				V2CMain.getTablePane().unlockAllTabs();
			} else if (cmd.equals("LockAllDisplayTabs")) {
				V2CMain.getDisplayPane().lockAllTabs();
			} else if (cmd.equals("UnlockAllDisplayTabs")) {
				V2CMain.getDisplayPane().unlockAllTabs();
			} else if (cmd.equals("SetTabTitle")) {
				if (invoker instanceof V2CSingleThreadListPane) {
					((V2CSingleThreadListPane) invoker).setTabTitle();
				} else if (invoker instanceof V2CSingleThreadViewPane) {
					((V2CSingleThreadViewPane) invoker).setTabTitle();
				}
			} else if (cmd.equals("ManualServerMove")) {
				if (sourcePanel instanceof V2CBoardTree) {
					((V2CBoardTree) sourcePanel).manualServerMove();
				}
			} else if (cmd.equals("UnregisterDatOchi")) {
				if (sourcePanel instanceof V2CFavoritePanel) {
					((V2CFavoritePanel) sourcePanel).deleteDatOchi();
				}
			} else if (cmd.equals("ListNGFiles")) {
				V2CNGFileItem.showList();
			} else if (cmd.equals("SetNGURL")) {
				V2CNGUrlSP.showSettingDialog();
			} else if (cmd.equals("SetImageSaveFolder")) {
				V2CImageSaveDirSP.showSP();
			} else if (cmd.equals("SetQuickImageSaveMenu")) {
				V2CQuickImageSaveMenu.setFolders();
			} else if (cmd.equals("CreateSelectedThumbnail")) {
				if (sourcePanel instanceof V2CImageCacheList) {
					((V2CImageCacheList) sourcePanel)
							.createSelectedThumbnail();
				}
			} else if (cmd.equals("HideSelectedThumbnail")) {
				if (sourcePanel instanceof V2CImageCacheList) {
					((V2CImageCacheList) sourcePanel)
							.deleteSelectedThumbnail(false);
				}
			} else if (cmd.equals("DeleteSelectedThumbnail")) {
				if (sourcePanel instanceof V2CImageCacheList) {
					((V2CImageCacheList) sourcePanel)
							.deleteSelectedThumbnail(true);
				}
			} else if (cmd.equals("ListAllImageCache")) {
				if (sourcePanel instanceof V2CImageCacheList) {
					((V2CImageCacheList) sourcePanel).listAllImageCache();
				}
			} else if (cmd.equals("ListTextMarker")) {
				V2CTextMarkerList.listTextMarkers(!isShiftDown(e));
			} else if (cmd.equals("ChangeMarker")) {
				if (sourcePanel instanceof V2CTextMarkerList) {
					((V2CTextMarkerList) sourcePanel).changeSelectedMarker();
				}
			} else if (cmd.equals("DeleteMarker")) {
				if (sourcePanel instanceof V2CTextMarkerList) {
					((V2CTextMarkerList) sourcePanel).deleteSelectedMarkers();
				}
			} else if (cmd.equals("AddSearchHistoryWithMark")) {
				V2CSearchHistoryItem.addSearchHistoryWithMark(invoker);
			} else if (cmd.equals("DeleteSearchHistory")) {
				V2CSearchHistoryItem.deleteSearchHistory(invoker);
			} else if (cmd.equals("DeleteNormalSearchHistory")) {
				V2CSearchHistoryItem.deleteNormalSearchHistory();
			} else if (cmd.equals("SetThreadSpeedHighlight")) {
				V2CCountHighlight.setThreadSpeedHighlight();
			} else if (cmd.equals("SetRefCountHighlight")) {
				V2CCountHighlight.setRefCountHighlight();
			} else if (cmd.equals("SetIDCountHighlight")) {
				V2CCountHighlight.setIDCountHighlight();
			} else if (cmd.equals("SetMosaic")) {
				// A thread panel reaches this point because SetMosaic is not in its own list
				// above. It applies the change to the selected text, while an image cache list
				// applies it to its selection.
				if (sourcePanel instanceof V2CAbstractThreadPanel) {
					((V2CAbstractThreadPanel) sourcePanel)
							.setMosaicInSelText(true);
				} else if (sourcePanel instanceof V2CImageCacheList) {
					((V2CImageCacheList) sourcePanel).setMosaic(true);
				}
			} else if (cmd.equals("UnsetMosaic")) {
				if (sourcePanel instanceof V2CAbstractThreadPanel) {
					((V2CAbstractThreadPanel) sourcePanel)
							.setMosaicInSelText(false);
				} else if (sourcePanel instanceof V2CImageCacheList) {
					((V2CImageCacheList) sourcePanel).setMosaic(false);
				}
			} else if (cmd.equals("ProtectCache")) {
				// The source panel is checked before the invoker. An image viewer invoker is used
				// only when the source panel is neither a thread panel nor an image cache list.
				if (sourcePanel instanceof V2CAbstractThreadPanel) {
					((V2CAbstractThreadPanel) sourcePanel)
							.setProtectCacheInSelText(true);
				} else if (sourcePanel instanceof V2CImageCacheList) {
					((V2CImageCacheList) sourcePanel).setProtectCache(true);
				} else if (invoker instanceof V2CImageViewer) {
					((V2CImageViewer) invoker).setProtectCache(true);
				}
			} else if (cmd.equals("UnprotectCache")) {
				if (sourcePanel instanceof V2CAbstractThreadPanel) {
					((V2CAbstractThreadPanel) sourcePanel)
							.setProtectCacheInSelText(false);
				} else if (sourcePanel instanceof V2CImageCacheList) {
					((V2CImageCacheList) sourcePanel).setProtectCache(false);
				} else if (invoker instanceof V2CImageViewer) {
					((V2CImageViewer) invoker).setProtectCache(false);
				}
			} else if (cmd.equals("BeBrdDefaultOn")) {
				if (invoker instanceof V2C2chNameAndMail) {
					((V2C2chNameAndMail) invoker).setBeBrdDefault(true);
				}
			} else if (cmd.equals("BeBrdDefaultOff")) {
				if (invoker instanceof V2C2chNameAndMail) {
					((V2C2chNameAndMail) invoker).setBeBrdDefault(false);
				}
			} else if (cmd.equals("ConvertToNBSP")) {
				if (sourcePanel instanceof V2CWriteMessagePanel) {
					((V2CWriteMessagePanel) sourcePanel).convertToNBSP();
				}
			} else if (cmd.equals("SURL")) {
				if (sourcePanel instanceof V2CWriteMessagePanel) {
					((V2CWriteMessagePanel) sourcePanel).shortenURL();
				}
			} else if (cmd.equals("URLEncodeA")) {
				// The suffix picks the charset: A is ASCII, U is UTF-8, S is MS932 and E is
				// EUC-JP.
				if (sourcePanel instanceof V2CWriteMessagePanel) {
					((V2CWriteMessagePanel) sourcePanel).encodeSelText("ASCII");
				}
			} else if (cmd.equals("URLEncodeU")) {
				if (sourcePanel instanceof V2CWriteMessagePanel) {
					((V2CWriteMessagePanel) sourcePanel).encodeSelText("UTF-8");
				}
			} else if (cmd.equals("URLEncodeS")) {
				if (sourcePanel instanceof V2CWriteMessagePanel) {
					((V2CWriteMessagePanel) sourcePanel).encodeSelText("MS932");
				}
			} else if (cmd.equals("URLEncodeE")) {
				if (sourcePanel instanceof V2CWriteMessagePanel) {
					((V2CWriteMessagePanel) sourcePanel).encodeSelText("EUC-JP");
				}
			} else if (cmd.equals("AddToShortPhraseW")) {
				if (sourcePanel instanceof V2CWriteMessagePanel) {
					((V2CWriteMessagePanel) sourcePanel)
							.addSelTextToShortPhrase();
				}
			} else if (cmd.equals("SetDefaultWritePanelHeight")) {
				if (sourcePanel instanceof V2CWriteMessagePanel) {
					((V2CWriteMessagePanel) sourcePanel)
							.setDefaultWritePanelHeight();
				}
			} else if (cmd.equals("ExportKHE")) {
				if (invoker instanceof V2CKeywordPanel) {
					((V2CKeywordPanel) invoker).exportSelectedEntry();
				}
			} else if (cmd.equals("SetNVIDPW")) {
				if (invoker instanceof V2CNVPanel) {
					((V2CNVPanel) invoker).setNVIDPW(false);
				}
			} else if (cmd.equals("Test")) {
			}
		}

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

    /* Set3PaneMode <=> Set2PaneMode */
    static class SetPaneMode extends V2CAbstractAction {
	@Override
	public void actionPerformed(ActionEvent event) {
	    Object source = event.getSource();
	    if (source instanceof AbstractButton) {
		// A button whose state comes back false is put back to selected and the mode is left
		// alone, so clicking the active mode's own button cannot turn that mode off.
		if (getButtonState(source) == false) {
		    setSelected(true);
		    return;
		}
	    } else {
		// A key or gesture that asks for the mode already in effect does nothing, so setPaneMode
		// is not run again for the same mode.
		if (isSelected())
		    return;
	    }

	    setSelected(true);
	    // The two pane mode actions behave as a pair: selecting one clears the other. The lookup
	    // may find nothing, and then only this action's state changes.
	    V2CAbstractAction cmdToggle = getAction(sOtherPaneMode);
	    if (cmdToggle != null)
		cmdToggle.setSelected(false);

	    // The selection states of both actions are updated before the layout switch.
	    V2CMain.setPaneMode(b2PaneMode, null, (char)0);
	}

	boolean b2PaneMode;
	String sOtherPaneMode;

	public SetPaneMode(boolean b2PaneMode, String sOtherPaneMode) {
	    super(2);
	    this.b2PaneMode = b2PaneMode;
	    this.sOtherPaneMode = sOtherPaneMode;
	    // The initial selection follows the mode the main window is in when the action is built,
	    // so only one of the pair starts selected.
	    setSelected(b2PaneMode == V2CMain.is2PaneMode());
	}
    }

    static class Round
	extends RoundM
    {
	public Round() {
	    super();

	    // Round runs the same action as RoundM and differs only in these masks. RoundM keeps
	    // whatever masks the base constructor sets.
	    nInputMapMask = 9;
	    nGestureMapMask = 9;
	}
    }

    static class RoundM
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    // This action works on the table pane's selected panel, not on the event source, so it
	    // acts the same no matter where it was triggered.
	    V2CPanel panel = V2CMain.getTablePane().getSelectedPanel();
	    if (panel instanceof V2CThreadList)
		((V2CThreadList)panel).roundList();
	}

	public RoundM() {
	    super(0);
	}
    }

    static class RoundThreadTabList
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    V2CThreadTabList.openThreadTabList(false, true, true);
	}

	public RoundThreadTabList() {
	    super(0);
	    nInputMapMask = 16;
	    nGestureMapMask = 16;
	}
    }

    static class Set2PaneMode
	extends SetPaneMode
    {
	public Set2PaneMode() {
	    // This string must match the name the partner action is registered under, or the partner
	    // is never deselected.
	    super(true, "Set3PaneMode");
	}
    }

    static class Set3PaneMode
	extends SetPaneMode
    {
	public Set3PaneMode() {
	    super(false, "Set2PaneMode");
	}
    }

    static class SetSamba24Time
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    V2CPanel panel = getSourcePanel(event);
	    if (panel instanceof V2CWriteMessagePanel)
		((V2CWriteMessagePanel)panel).setSamba24Time();
	}

	public SetSamba24Time() {
	    super(0);
	}
    }

    static class SaveImage
	extends V2CAbstractAction
    {
	private final boolean bAsk;

	@Override
	public void actionPerformed(ActionEvent event) {
	    String sCommand = event.getActionCommand();

	    V2CPanel panel;
	    // Panels are tried first, from most to least specific. Only the image cache list receives
	    // the gesture origin.
	    panel = getGestureSourcePanel(event, true);
	    if (panel instanceof V2CImageCacheList) {
		((V2CImageCacheList)panel)
		.saveSelectedImages(null, bAsk, getGestureOrigin(event));
	    } else if (panel instanceof V2CAbstractImagePanel) {
		((V2CAbstractImagePanel)panel).saveImage(null, bAsk);
	    } else if (panel instanceof V2CAbstractThreadPanel) {
		((V2CAbstractThreadPanel)panel).saveImage(event, bAsk);
	    } else {
		// Used only when no panel matched. The image viewer is the only target that receives the
		// action command.
		Component invoker = getInvoker(event);
		if (invoker instanceof V2CImageViewer)
		    ((V2CImageViewer)invoker).saveImage(sCommand, null, bAsk);
		else if (invoker instanceof V2CSlideShowPanel)
		    ((V2CSlideShowPanel)invoker).saveImage(null, bAsk);
		else if (invoker instanceof V2CThumbnailStrip)
		    ((V2CThumbnailStrip)invoker).saveImage(null, bAsk);
	    }
	}

	public SaveImage() {
	    // The public constructor asks before saving. SaveImageSilent passes false to skip the
	    // question.
	    this(true);
	}

	SaveImage(boolean bAsk) {
	    super(0);
	    this.bAsk = bAsk;
	    nInputMapMask = 2080;
	    nGestureMapMask = 752;
	}
    }

    static class SaveImageSilent
	extends SaveImage
    {
	public SaveImageSilent() {
	    super(false);
	}
    }

    static class SaveTabState
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    V2CPanel panel = getSourcePanel(event, "Favorite");
	    if (panel instanceof V2CFavoritePanel)
		((V2CFavoritePanel)panel).saveTabs();
	}

	public SaveTabState() {
	    super(0);
	}
    }

    static class SaveGraph
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    V2CPanel panel = getSourcePanel(event, "ThreadView");
	    if (panel instanceof V2CThreadPanel)
		((V2CThreadPanel)panel).saveGraph();
	}

	public SaveGraph() {
	    super(0);
	}
    }

    static class ReturnToJumpPosition
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    V2CPanel panel = getGestureSourcePanel(event, "ThreadView");
	    if (panel instanceof V2CAbstractThreadPanel)
		((V2CAbstractThreadPanel)panel).returnToJumpPosition();
	}

	public ReturnToJumpPosition() {
	    super(0);
	    nInputMapMask = 16;
	    nGestureMapMask = 16;
	}
    }

    static class SelectResText
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    V2CPanel panel = getSourcePanel(event);
	    if (panel instanceof V2CAbstractThreadPanel)
		((V2CAbstractThreadPanel)panel).selectSelectedRes();
	}

	public SelectResText() {
	    super(0);
	    nInputMapMask = 16;
	}
    }

    static class SelectPrevRes
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    V2CPanel panel = getSourcePanel(event);
	    if (panel instanceof V2CAbstractThreadPanel)
		((V2CAbstractThreadPanel)panel).selectPrevRes(false);
	}

	public SelectPrevRes() {
	    super(0);
	    nInputMapMask = 16;
	}
    }

    static class SelectNextRes
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    V2CPanel panel = getSourcePanel(event);
	    if (panel instanceof V2CAbstractThreadPanel)
		((V2CAbstractThreadPanel)panel).selectNextRes(false);
	}

	public SelectNextRes() {
	    super(0);
	    nInputMapMask = 16;
	}
    }

    /* SelTextFrom(Here) */
    static class SelTextFromHere
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    V2CPanel panel = getGestureSourcePanel(event, "ThreadView");
	    // A gesture passes its start point so the panel can find the response under the stroke.
	    // Any other event passes null.
	    if (panel instanceof V2CAbstractThreadPanel)
		((V2CAbstractThreadPanel)panel)
		.selTextFromThisRes(
				    event instanceof V2CGestureActionEvent ?
				    ((V2CGestureActionEvent)event).getStartPoint() : null,
				    event.getActionCommand());
	}

	public SelTextFromHere() {
	    super(0);
	    nInputMapMask = 16;
	    nGestureMapMask = 16;
	}
    }

    static class RetweetThisTweet
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    // A gesture supplies its start point, and a key or menu event supplies null.
	    V2CPanel panel = getGestureSourcePanel(event, "ThreadView");
	    if (panel instanceof V2CAbstractThreadPanel)
		((V2CAbstractThreadPanel)panel)
		.retweetThisTweet(
				  event instanceof V2CGestureActionEvent ?
				  ((V2CGestureActionEvent)event).getStartPoint() : null);
	}

	public RetweetThisTweet() {
	    super(0);
	    nInputMapMask = 16;
	    nGestureMapMask = 16;
	}
    }

    static class SetNGFile
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    V2CPanel panel = getSourcePanel(event);
	    if (panel instanceof V2CAbstractThreadPanel)
		((V2CAbstractThreadPanel)panel).setNGFile();
	}

	public SetNGFile() {
	    super(0);
	}
    }

    static class SetNewMark
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    V2CPanel panel = getGestureSourcePanel(event, "ThreadView");
	    // The method returns early unless the source is a thread panel, so setNewThreshold only
	    // ever sees a thread panel.
	    if (! (panel instanceof V2CAbstractThreadPanel))
		return;
	    ((V2CAbstractThreadPanel)panel)
		.setNewThreshold(
				 event instanceof V2CGestureActionEvent ?
				 ((V2CGestureActionEvent)event).getStartPoint() : null,
				 event.getActionCommand());
	}

	public SetNewMark() {
	    super(0);
	    nInputMapMask = 16;
	    nGestureMapMask = 16;
	}
    }

    static class SetIDHighlight
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    V2CPanel panel = getGestureSourcePanel(event, "ThreadView");
	    // As with the other thread view actions, the gesture start point is passed when present,
	    // and null otherwise.
	    if (panel instanceof V2CAbstractThreadPanel)
		((V2CAbstractThreadPanel)panel)
		.setIDHighlight(
				event instanceof V2CGestureActionEvent ?
				((V2CGestureActionEvent)event).getStartPoint() : null,
				true);
	}

	public SetIDHighlight() {
	    super(0);
	    nGestureMapMask = 16;
	}
    }

    static class SelectColumn
	extends V2CAbstractAction
    {
	private final boolean bFirst;
	private final boolean bNext;

	@Override
	public void actionPerformed(ActionEvent event) {
	    V2CMain.getDisplayPane().selectColumn(bFirst, bNext);
	}

	/**
	 * The flag pairs used by the subclasses are (true, false) for first, (false, false) for left
	 * and (false, true) for right.
	 */
	public SelectColumn(boolean bFirst, boolean bNext) {
	    super(0);
	    this.bFirst = bFirst;
	    this.bNext = bNext;
	    nInputMapMask = 16;
	    nGestureMapMask = 16;
	}
    }

    static class SelectFirstColumn
	extends SelectColumn
    {
	public SelectFirstColumn() {
	    super(true, false);
	}
    }

    static class SelectLeftColumn
	extends SelectColumn
    {
	public SelectLeftColumn() {
	    super(false, false);
	}
    }

    static class SelectRightColumn
	extends SelectColumn
    {
	public SelectRightColumn() {
	    super(false, true);
	}
    }

    static class SetToolBarComponent
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    Component invoker = V2CAction.getInvoker(event);
	    if (invoker == null)
		return;
	    invoker.getParent();

	    if (invoker instanceof V2CAddressBar)
		V2CAddressBar.setComponentSize();
	    else if (invoker instanceof V2CAbstractMiniSearch)
		((V2CAbstractMiniSearch)invoker).setComponentSize();
	}

	public SetToolBarComponent() {
	    super(0);
	}
    }

    static class SelectAll
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    Component invoker = V2CAction.getInvoker(event);
	    // V2CEditOperation is checked first and is the only target that receives the action
	    // command. The later branches are reached only when the invoker is not an edit operation.
	    if (invoker instanceof V2CEditOperation)
		((V2CEditOperation)invoker).selectAll(event.getActionCommand());
	    else if (invoker instanceof V2CAbstractThreadPanel)
		((V2CAbstractThreadPanel)invoker).selectAll();
	    else if (invoker instanceof V2CThreadList)
		((V2CThreadList)invoker).selectAll();
	    else {
		// fall back to the permanent focus owner
		Component comp =
		    KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
		// A text component that owns focus wins over a thread panel. When neither owns focus,
		// nothing is selected.
		if (comp instanceof JTextComponent)
		    ((JTextComponent)comp).selectAll();
		else if (comp instanceof V2CAbstractThreadPanel)
		    ((V2CAbstractThreadPanel)comp).selectAll();
	    }
	}

	public SelectAll() {
	    super(0);
	    nInputMapMask = 17;
	    nGestureMapMask = 16;
	}
    }

    static class SendToFolder
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    V2CPanel panel = getSourcePanel(event);
	    if (panel instanceof V2CFavoritePanel)
		((V2CFavoritePanel)panel).showSendToFolderMenu();
	    else if (panel instanceof V2CThreadList)
		((V2CThreadList)panel).showSendToFolderMenu();
	    else if (panel instanceof V2CAbstractThreadPanel)
		((V2CAbstractThreadPanel)panel).showSendToFolderMenu();
	    else {
		// Used only when the source panel is none of the three above. From a single thread list
		// pane, only a board list can open the menu.
		Component invoker = getInvoker(event);
		if (invoker instanceof V2CSingleThreadListPane) {
		    V2CPanel panel1 = ((V2CSingleThreadListPane)invoker).getSelectedPanel();
		    if (panel1 instanceof V2CBoardList) {
			V2CBoardItem boardItem = ((V2CBoardList)panel1).getBoardItem();
			// A board list with no board item opens no menu.
			if (boardItem == null)
			    return;
			V2CSendToFolderMenu sendToFolderMenu = new V2CSendToFolderMenu(boardItem);
			V2CPopupListener.showPopup(sendToFolderMenu, null, invoker);
		    }
		}
	    }
	}

	public SendToFolder() {
	    super(0);
	}
    }

    private static
    class SelectMemo
	extends V2CAbstractAction
    {
	final boolean bDirection;

	@Override
	public void actionPerformed(ActionEvent event) {
	    // The event source itself must be the write panel. Unlike most actions here, no source
	    // panel lookup is done, so events from any other component are ignored.
	    Object source = event.getSource();
	    if (source instanceof V2CWriteMessagePanel)
		((V2CWriteMessagePanel)source).selectNextMemo(bDirection);
	}

	public SelectMemo(boolean direction) {
	    super(0);
	    bDirection = direction;
	    nInputMapMask = 64;
	    nGestureMapMask = 256;
	}
    }

    static class SelectNextMemo
	extends SelectMemo
    {
	public SelectNextMemo() {
	    super(true);
	}
    }

    static class SelectPrevMemo
	extends SelectMemo
    {
	public SelectPrevMemo() {
	    super(false);
	}
    }

    static class SelectNextTableRow
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    V2CPanel panel = getSourcePanel(event, "ThreadList");
	    // true moves to the next row. SelectPrevTableRow passes false for the same call.
	    if (panel instanceof V2CListTable)
		((V2CListTable)panel).selectNextRow(true);
	}

	public SelectNextTableRow() {
	    super(0);
	    nInputMapMask = 8;
	}
    }

    static class SelectPrevTableRow
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    V2CPanel panel = getSourcePanel(event, "ThreadList");
	    if (panel instanceof V2CListTable)
		((V2CListTable)panel).selectNextRow(false);
	}

	public SelectPrevTableRow() {
	    super(0);
	    nInputMapMask = 8;
	}
    }

    static class SetLauncher
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    V2CLauncher.setLauncher();
	}

	public SetLauncher() {
	    super(0);

	    // The enabled state is decided once, at construction, from how the application was
	    // started.
	    if (! V2CLauncher.startedByLauncher())
		setEnabled(false);
	}
    }

    static
    class SelEdgeL
	extends V2CAbstractAction
    {
	private final boolean bLeft;

	@Override
	public void actionPerformed(ActionEvent event) {
	    Component invoker = getInvoker(event);
	    // Used when the invoker is not a thread panel. In that case only a focused thread panel
	    // has its selection expanded, and any other focus owner is ignored.
	    if (invoker instanceof V2CAbstractThreadPanel)
		((V2CAbstractThreadPanel)invoker).expandSelection(bLeft);
	    else {
		// fall back to the permanent focus owner
		Component comp =
		    KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
		if (comp instanceof V2CAbstractThreadPanel)
		    ((V2CAbstractThreadPanel)comp).expandSelection(bLeft);
	    }
	}

	public SelEdgeL() {
	    this(true);
	}

	/**
	 * SelEdgeL passes true and SelEdgeR passes false.
	 */
	SelEdgeL(boolean left) {
	    super(0);
	    bLeft = left;
	}
    }

    static class SelEdgeR
	extends SelEdgeL
    {
	public SelEdgeR() {
	    super(false);
	}
    }

    static class SelectNextTabWithUnreadRes
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    V2CMain.getDisplayPane().selectNextTabWithUnreadRes();
	}

	public SelectNextTabWithUnreadRes() {
	    super(0);
	    nInputMapMask = 16;
	    nGestureMapMask = 16;
	}
    }

    static class SelectTab
	extends V2CAbstractAction
    {
	private final boolean bFirst;
	private final boolean bNext;

	@Override
	public void actionPerformed(ActionEvent event) {
	    /* single pane or tabbed pane */
	    V2CSingleTabbedPane singlePane;
	    // A single thread view pane found from the gesture takes priority. After that the order
	    // is: image viewer panel, source single pane, invoker, source tabbed pane, and finally the
	    // focused pane.
	    singlePane = getGestureSourceSTP(event, true);
	    if (singlePane instanceof V2CSingleThreadViewPane)
		singlePane.selectTab(bFirst, bNext);
	    else {
		V2CPanel panel = getSourcePanel(event);
		if (panel instanceof V2CImageViewerPanel)
		    ((V2CImageViewerPanel)panel).selectTab(bFirst, bNext);
		else if (null != (singlePane = getSourceSinglePane(event, true)))
		    singlePane.selectTab(bFirst, bNext);
		else {
		    Component invoker = getInvoker(event);
		    if (invoker instanceof V2CSingleTabbedPane)
			((V2CSingleTabbedPane)invoker).selectTab(bFirst, bNext);
		    else if (invoker instanceof V2CImageViewer)
			((V2CImageViewer)invoker).selectTab(bFirst, bNext, null);
		    else {
			/* tabbedPane */
			V2CTabbedPane tabbedPane = getSourcePane(event);
			// When the event names no tabbed pane, the focused pane is used. If there is none,
			// nothing happens.
			if (tabbedPane == null)
			    tabbedPane = V2CTabbedPane.getFocusedPane();
			if (tabbedPane != null)
			    tabbedPane.selectTab(bFirst, bNext);
		    }
		}
	    }
	}

	public SelectTab(boolean bFirst, boolean bNext) {
	    super(0);
	    this.bFirst = bFirst;
	    this.bNext = bNext;
	    nInputMapMask = 2073;
	    nGestureMapMask = 513;
	}
    }

    static class SelectFirstTab
	extends SelectTab
    {
	public SelectFirstTab() {
	    super(true, false);
	}
    }

    static class SelectLeftTab
	extends SelectTab
    {
	public SelectLeftTab() {
	    super(false, false);
	}
    }

    static class SelectRightTab
	extends SelectTab
    {
	public SelectRightTab() {
	    super(false, true);
	}
    }

    static class ShowAutoReloadController
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    V2CPanel panel = getGestureSourcePanel(event, true);
	    if (panel instanceof V2CThreadPanel)
		((V2CThreadPanel)panel).showAutoReloadController(true);
	}

	public ShowAutoReloadController() {
	    super(0);
	    nInputMapMask = 16;
	    nGestureMapMask = 16;
	}
    }

    static class ShowAutoReloadControllerM
	extends ShowAutoReloadController
    {
	public ShowAutoReloadControllerM() {
	    super();
	    // super() has already set both masks to 16. Zeroing them afterwards is what separates this
	    // variant from ShowAutoReloadController, so the order matters.
	    nInputMapMask = 0;
	    nGestureMapMask = 0;
	}
    }

    static class ShowAnimeController
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    V2CPanel panel = getSourcePanel(event);
	    if (panel instanceof V2CAbstractImagePanel)
		((V2CAbstractImagePanel)panel).showAnimeController();
	    else if (panel instanceof V2CAbstractThreadPanel)
		((V2CAbstractThreadPanel)panel).showAnimeController();
	}

	public ShowAnimeController() {
	    super(0);
	}
    }

    static class RotateImageL
	extends ZoomImage
    {
	public RotateImageL() {
	    super(true);
	}
    }

    static class RotateImageR
	extends ZoomImage
    {
	public RotateImageR() {
	    super(false);
	}
    }

    /**
     * Resolves one board item from a toolbar button, a board list, a tree, favorites or a single
     * selected thread, then shows its properties.
     */
    static class ShowBoardProperty
        extends V2CAbstractAction {

	/**
	 * Each branch only narrows bi. It stays null when nothing matches, and the action then does
	 * nothing.
	 */
	public void actionPerformed(ActionEvent ev) {
            V2CBoardItem bi = null;
            Component o = getInvoker(ev);
            if (o instanceof V2CToolBarItemButton) {
                Object i = ((V2CToolBarItemButton) o).getItem();
                if (i instanceof V2CBoardItem) {
                    bi = (V2CBoardItem) i;
                }
            } else if (o instanceof V2CSingleThreadListPane) {
                V2CPanel p = ((V2CSingleThreadListPane) o).getSelectedPanel();
                if (p instanceof V2CBoardList) {
                    bi = ((V2CBoardList) p).getBoardItem();
                }
            }

            // The invoker is tried before the source panel. A toolbar button or the selected list
            // pane therefore wins over whatever panel the event came from.
            if (bi == null) {
                V2CPanel p = getSourcePanel(ev);
                if (p instanceof V2CBoardTree) {
                    bi = ((V2CBoardTree) p).getSelectedBoardItem();
                } else if (p instanceof V2CFavoritePanel) {
                    bi = ((V2CFavoritePanel) p).getSelectedBoardItem();
                } else if (p instanceof V2CThreadList) {
                    V2CThreadItem[] ti = ((V2CThreadList) p).getSelectedThreads();
                    // Only a single selected thread identifies a board. An empty or multi-row
                    // selection ends the action here, without trying any other source.
                    if (ti == null || ti.length != 1) {
                        return;
                    }
                    bi = ti[0].getBoardItem();
                }
            }

            if (bi != null) {
                bi.showBoardProperty();
            }
	}

        public ShowBoardProperty() {
            super(0);
        }
    }

    static class ShowClearLogPanel
        extends V2CAbstractAction {

        public void actionPerformed(ActionEvent ev) {
            V2CPanel p = getSourcePanel(ev, "Board");
            if (p instanceof V2CBoardTree) {
                ((V2CBoardTree) p).showClearLogPanel();
            } else if (p instanceof V2CFavoritePanel) {
                ((V2CFavoritePanel) p).showClearLogPanel();
            }
        }

        public ShowClearLogPanel() {
            super(0);
        }
    }

    static class ShowDisplayPane
        extends V2CAbstractAction {

	public void actionPerformed(ActionEvent ev) {
	    V2CMain.showDisplayPane(true);
	}

        public ShowDisplayPane() {
            super(0);
            nInputMapMask = 1;
        }
    }

    static class ShowFavoriteItem
        extends V2CAbstractAction {

	public void actionPerformed(ActionEvent ev) {
            V2CPanel p = getSourcePanel(ev);
            if (p instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel) p).showFavoriteItem
                    (ev.getActionCommand());
            }
	}

        public ShowFavoriteItem() {
            super(0);
        }
    }

    static class ShowGraphController
        extends V2CAbstractAction {

        public void actionPerformed(ActionEvent ev) {
            V2CPanel p = getSourcePanel(ev, "ThreadView");
            if (p instanceof V2CThreadPanel) {
                ((V2CThreadPanel) p).showGraphController();
            }
        }

	public ShowGraphController() {
	    super(0);
            nInputMapMask = 16;
	}
    }

    static class ShowIDPM
        extends ShowResNumPM {

	public ShowIDPM() {
	    super("ID");
        }
    }

    static class ShowImageProperty
        extends V2CAbstractAction {

	public void actionPerformed(ActionEvent ev) {
            V2CPanel p = getSourcePanel(ev);
            if (p instanceof V2CAbstractImagePanel) {
                ((V2CAbstractImagePanel) p).showImageProperty();
            } else if (p instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel) p).showImageProperty();
            }
	}

        public ShowImageProperty() {
            super(0);
            nInputMapMask = 2048;
            nGestureMapMask = 576;
        }
    }

    static class ShowImageSource
        extends V2CAbstractAction {

	public void actionPerformed(ActionEvent ev) {
            V2CPanel p = getSourcePanel(ev);
            if (p instanceof V2CImageCacheList) {
                ((V2CImageCacheList) p).showImageSource();
            }
	}

        public ShowImageSource() {
            super(0);
        }
    }

    static class ShowLastConfigDialog
        extends V2CAbstractAction {

        public void actionPerformed(ActionEvent ev) {
            // Repeats the most recent configuration action for this event.
            performConfigAction(sLastConfigAction, ev);
        }

        public ShowLastConfigDialog() {
            super(2);
            nInputMapMask = 1;
            nGestureMapMask = 1;
        }
    }

    static class ShowLocalRule
        extends V2CAbstractAction {

	public void actionPerformed(ActionEvent ev) {
            V2CPanel p = getSourcePanel(ev);
            if (p instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel) p).showLocalRule();
            } else if (p instanceof V2CWriteMessagePanel) {
                ((V2CWriteMessagePanel) p).showLocalRule();
            }
	}

        public ShowLocalRule() {
            super(0);
        }
    }

    static class ShowLog
        extends V2CAbstractAction {

	public void actionPerformed(ActionEvent ev) {
	    V2CMain.showLog();
	}

        public ShowLog() {
            super(0);
            // The redirect flag is read once, at construction. If output is not redirected, the
            // action stays disabled for its whole life.
            if (!V2CApp.bRedirectOutput) {
                setEnabled(false);
            }
        }
    }

    static class ShowMailPM
        extends ShowResNumPM {

	public ShowMailPM() {
	    super("Mail");
        }
    }

    static class ShowNamePM
        extends ShowResNumPM {

	public ShowNamePM() {
	    super("Name");
        }
    }

    static class ShowNextImage
        extends V2CAbstractAction {

	public void actionPerformed(ActionEvent ev) {
            V2CPanel p = getSourcePanel(ev);
            if (p instanceof V2CImageCacheList) {
                ((V2CImageCacheList) p).displayNext(1, false);
            } else if (p instanceof V2CAbstractImagePanel) {
                ((V2CAbstractImagePanel) p).showNextImage(true);
            } else if (p instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel) p).popupNextImage
                    (true, getGestureOrigin(ev));
            } else {
                // A slide-show panel is found through the raw event source, not through
                // getSourcePanel. It is reached only after every panel type above has failed.
                Object s = ev.getSource();
                if (s instanceof V2CSlideShowPanel) {
                    ((V2CSlideShowPanel) s).showNextImage(true, null);
                }
            }
	}

        public ShowNextImage() {
            super(0);
            nInputMapMask = 7184;
            nGestureMapMask = 512;
        }
    }

    static class ShowPopupMenu
        extends V2CAbstractAction {

        /**
         * Finds the V2CKeyPopupMenu to open by trying the event source, the focus owner, then the
         * focus owner's ancestors, in that order.
         */
        void actionPerformed0(ActionEvent ev) {
            Object c = ev.getSource();
            V2CKeyPopupMenu p = null;
            if (c instanceof V2CKeyPopupMenu) {
                p = (V2CKeyPopupMenu) c;
            } else {
                // If the event did not come from the menu itself, the permanent focus owner is
                // used, so a key binding on any child still finds the enclosing V2CKeyPopupMenu.
                // SwingUtilities.getAncestorOfClass returns null for a null component, so having
                // no focus owner simply leaves p null.
                c = KeyboardFocusManager.getCurrentKeyboardFocusManager()
                    .getPermanentFocusOwner();
                if (c instanceof V2CKeyPopupMenu) {
                    p = (V2CKeyPopupMenu) c;
                } else if ((c = SwingUtilities.getAncestorOfClass
                            (V2CKeyPopupMenu.class, (Component) c)) != null) {
                    p = (V2CKeyPopupMenu) c;
                }
            }
            if (p != null) {
                p.showPopupMenuByKB(ev);
            }
	}

        public ShowPopupMenu() {
            super(0);
            nInputMapMask = 17;
        }
    }

    static class ShowPostProvisions
        extends V2CAbstractAction {

	public void actionPerformed(ActionEvent ev) {
            V2CPanel p = getSourcePanel(ev);
            if (p instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel) p).showPostProvisions();
            } else if (p instanceof V2CWriteMessagePanel) {
                ((V2CWriteMessagePanel) p).showPostProvisions();
            }
	}

        public ShowPostProvisions() {
            super(0);
        }
    }

    static class ShowPrevImage
        extends V2CAbstractAction {

	public void actionPerformed(ActionEvent ev) {
            V2CPanel p = getSourcePanel(ev);
            if (p instanceof V2CImageCacheList) {
                ((V2CImageCacheList) p).displayNext(-1, false);
            } else if (p instanceof V2CAbstractImagePanel) {
                ((V2CAbstractImagePanel) p).showNextImage(false);
            } else if (p instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel) p).popupNextImage
                    (false, getGestureOrigin(ev));
            } else {
                // Same fallback as ShowNextImage, stepping backward.
                Object s = ev.getSource();
                if (s instanceof V2CSlideShowPanel) {
                    ((V2CSlideShowPanel) s).showNextImage(false, null);
                }
            }
	}

        public ShowPrevImage() {
            super(0);
            // Keeps the same input and gesture masks as ShowNextImage, so both directions are
            // available in the same contexts.
            nInputMapMask = 7184;
            nGestureMapMask = 512;
        }
    }

    static class ShowQuickImageSaveMenu
        extends V2CAbstractAction {

	public void actionPerformed(ActionEvent ev) {
	    // Declared as Object so it can hold either the source panel or, as a fallback, the invoker
	    // component. If both are null, null is passed on.
	    Object p = getSourcePanel(ev);
            if (p == null) {
                p = getInvoker(ev);
            }
            V2CQuickImageSaveMenu.showQuickImageSavePopupMenu(p, ev);
	}

        public ShowQuickImageSaveMenu() {
            super(0);
            nInputMapMask = 2080;
            nGestureMapMask = 736;
        }
    }

    static class ShowRanking
        extends V2CAbstractAction {

	public void actionPerformed(ActionEvent ev) {
            V2CPanel p = getSourcePanel(ev);
            if (p instanceof V2CThreadPanel) {
                ((V2CThreadPanel) p).showRanking(ev.getActionCommand());
            }
	}

        public ShowRanking() {
            super(0);
        }
    }

    static class ShowRefCountRanking
        extends V2CAbstractAction {

	public void actionPerformed(ActionEvent ev) {
            V2CPanel p = getGestureSourcePanel(ev, true);
            if (p instanceof V2CThreadPanel) {
                ((V2CThreadPanel) p).showRefCountRanking();
            }
	}

        public ShowRefCountRanking() {
            super(0);
            nInputMapMask = 16;
            nGestureMapMask = 16;
        }
    }

    /**
     * The base of the name/ID/mail/number popup actions. Subclasses only supply the popup name.
     * Every variant uses nInputMapMask 16 and needs a V2CAbstractThreadPanel source.
     */
    static class ShowResNumPM
        extends V2CAbstractAction {

        private final String sPMName;

	public void actionPerformed(ActionEvent ev) {
            V2CPanel p = getGestureSourcePanel(ev, "ThreadView");
            // Any other source, including null, is ignored.
            if (!(p instanceof V2CAbstractThreadPanel)) {
                return;
            }

            ((V2CAbstractThreadPanel) p).showPM(sPMName);
        }

        public ShowResNumPM() {
            // "ResNum" is the popup name used when no other is given.
            this("ResNum");
        }

	ShowResNumPM(String pmName) {
	    super(0);
            sPMName = pmName;
            nInputMapMask = 16;
        }
    }

    static class ShowSelectedImage
        extends V2CAbstractAction {

        public void actionPerformed(ActionEvent ev) {
            V2CPanel p = getSourcePanel(ev);
            if (p instanceof V2CImageCacheList) {
                ((V2CImageCacheList) p).displayNext(0, false);
            }
        }

        public ShowSelectedImage() {
            super(0);
            nInputMapMask = 1024;
        }
    }

    static class ShowSelectedThread
        extends V2CAbstractAction {

        public void actionPerformed(ActionEvent ev) {
            V2CPanel p = getSourcePanel(ev, "ThreadList");
            if (p instanceof V2CBoardList) {
                ((V2CBoardList) p).setSelectedThreadVisible(true);
            }
        }

        public ShowSelectedThread() {
            super(0);
        }
    }

    static class ShowSettingTxt
        extends V2CAbstractAction {

	public void actionPerformed(ActionEvent ev) {
            V2CPanel p = getSourcePanel(ev);
            if (p instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel) p).showSettingTxt();
            } else if (p instanceof V2CWriteMessagePanel) {
                ((V2CWriteMessagePanel) p).showSettingTxt();
            }
	}

        public ShowSettingTxt() {
            super(0);
        }
    }

    static class ShowTablePane
        extends V2CAbstractAction {

	public void actionPerformed(ActionEvent ev) {
	    V2CMain.showTablePane(true);
	}

        public ShowTablePane() {
            super(0);
            nInputMapMask = 1;
        }
    }

    static class ShowThreadProperty
        extends V2CAbstractAction {

	public void actionPerformed(ActionEvent ev) {
            V2CPanel p = getGestureSourcePanel(ev, true);
            V2CThreadItem ti = null;
            // Checked in this order, so a favorite panel's selected thread is used before the
            // generic thread-panel test.
            if (p instanceof V2CFavoritePanel) {
                ti = ((V2CFavoritePanel) p).getSelectedThread();
            } else if (p instanceof V2CAbstractThreadPanel) {
                ti = ((V2CAbstractThreadPanel) p).getThreadItem();
            } else if (p instanceof V2CThreadList) {
                V2CThreadItem[] tis = ((V2CThreadList) p).getSelectedThreads();
                // As with board properties, a thread list needs exactly one selected thread;
                // otherwise nothing is shown.
                if (tis != null && tis.length == 1) {
                    ti = tis[0];
                }
            }

            if (ti == null) {
                return;
            }
            ti.showThreadProperty();
	}

        public ShowThreadProperty() {
            super(0);
            nInputMapMask = 16;
            nGestureMapMask = 16;
        }
    }

    static class ShowTitlePicture
        extends V2CAbstractAction {

	public void actionPerformed(ActionEvent ev) {
            V2CPanel p = getSourcePanel(ev);
            if (p instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel) p).showTitlePicture();
            } else if (p instanceof V2CWriteMessagePanel) {
                ((V2CWriteMessagePanel) p).showTitlePicture();
            }
	}

        public ShowTitlePicture() {
            super(0);
        }
    }

    static class ShowToolBarItemButtonProperty
        extends V2CAbstractAction {

	public void actionPerformed(ActionEvent ev) {
            Object o = getInvoker(ev);
            if (o instanceof V2CToolBarItemButton) {
                ((V2CToolBarItemButton) o).showProperty();
            }
	}

        public ShowToolBarItemButtonProperty() {
            super(0);
        }
    }

    static class ShowTreePane
        extends V2CAbstractAction {

	public void actionPerformed(ActionEvent ev) {
	    V2CMain.showTreePane();
	}

        public ShowTreePane() {
            super(0);
            nInputMapMask = 1;
            nGestureMapMask = 1;
        }
    }

    static class SplitPaneColumn
        extends PaneColumnAction {

	public SplitPaneColumn() {
	    super("S");
        }
    }

    static class StartAutoReload
        extends V2CAbstractAction {

	public void actionPerformed(ActionEvent ev) {
            V2CThreadPanel p = null;
            Object o = getGestureSourcePanel(ev, true);
            if (o instanceof V2CThreadPanel) {
                p = (V2CThreadPanel) o;
            } else if (o instanceof V2CWriteMessagePanel) {
                // A write panel forwards to the thread panel it belongs to, so auto-reload can be
                // started while composing a reply.
                p = ((V2CWriteMessagePanel) o).getWritePanel().getThreadPanel();
            }
            if (p != null) {
                p.startAutoReload(true);
            }
	}

        public StartAutoReload() {
            super(0);
            nInputMapMask = 80;
            nGestureMapMask = 16;
        }
    }

    static class StartAutoScroll
        extends V2CAbstractAction {

	public void actionPerformed(ActionEvent ev) {
            V2CPanel p = getSourcePanel(ev, "ThreadView");
            if (p instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel) p).startAutoScroll();
	    }
	}

        public StartAutoScroll() {
            super(0);
        }
    }

    static class StartAutoUpdateCheck
        extends V2CAbstractAction {

	public StartAutoUpdateCheck() {
	    super(2);
	}

	public void actionPerformed(ActionEvent ev) {
	    Component c = getInvoker(ev);
	    // Works only when invoked from a JButton. The new on/off value is read from the button's
	    // state, so a keyboard or gesture trigger does nothing.
	    if (!(c instanceof JButton)) {
		return;
            }
	    boolean b = getButtonState(ev.getSource());
	    // Applies to whichever panel is currently selected in the table pane, not to the event
	    // source. Other panel types are ignored.
	    V2CPanel tp = V2CMain.getTablePane().getSelectedPanel();
	    if (tp instanceof V2CThreadList) {
		((V2CThreadList) tp).setAutoUpdateCheck(b);
            }
        }
    }

    static class StartSlideShow
        extends V2CAbstractAction {

	public void actionPerformed(ActionEvent ev) {
            Component c = getSourceComponent(ev);
            if (c instanceof V2CSlideShowPanel) {
                ((V2CSlideShowPanel) c).startSlideShow(true);
            }
	}

        public StartSlideShow() {
            super(0);
            nInputMapMask = 4096;
        }
    }

    static class StartSlideShowBackward
        extends V2CAbstractAction {

	public void actionPerformed(ActionEvent ev) {
            Component c = getSourceComponent(ev);
            if (c instanceof V2CSlideShowPanel) {
                ((V2CSlideShowPanel) c).startSlideShow(false);
            }
	}

        public StartSlideShowBackward() {
            super(0);
            nInputMapMask = 4096;
        }
    }

    static class StopAutoReload
        extends V2CAbstractAction {

	public void actionPerformed(ActionEvent ev) {
            V2CThreadPanel p = null;
            Object o = getGestureSourcePanel(ev, true);
            if (o instanceof V2CThreadPanel) {
                p = (V2CThreadPanel) o;
            } else if (o instanceof V2CWriteMessagePanel) {
                // Same forwarding as StartAutoReload, so stop and start act on the same thread
                // panel.
                p = ((V2CWriteMessagePanel) o).getWritePanel().getThreadPanel();
            }
            if (p != null) {
                p.stopAutoReloadOrReplay();
	    }
	}

        public StopAutoReload() {
            super(0);
            nInputMapMask = 80;
            nGestureMapMask = 16;
        }
    }

    static class StopReadingLink
        extends V2CAbstractAction {

        public StopReadingLink() {
	    super(0);
	}

	public void actionPerformed(ActionEvent ev) {
            V2CPanel p = getSourcePanel(ev);
            if (p instanceof V2CAbstractThreadPanel) {
                ((V2CAbstractThreadPanel) p).stopDownloadingLink();
            } else if (p instanceof V2CAbstractImagePanel) {
                ((V2CAbstractImagePanel) p).stopDownloadingLink();
            }
	}
    }

    static class StopSlideShow
        extends V2CAbstractAction {

	public void actionPerformed(ActionEvent ev) {
            Component c = getSourceComponent(ev);
            if (c instanceof V2CSlideShowPanel) {
                ((V2CSlideShowPanel) c).stopSlideShow();
            }
	}

        public StopSlideShow() {
            super(0);
            nInputMapMask = 4096;
        }
    }

    static class SwitchPaneMode
        extends V2CAbstractAction {

	/**
	 * Fixed per instance and passed to setPaneMode on every switch.
	 */
	final char cCmd;

	public void actionPerformed(ActionEvent ev) {
	    boolean is2Pane = V2CMain.is2PaneMode();
	    V2CAbstractAction a = getAction("Set2PaneMode");
	    // The two toggle actions are synced to the mode being switched to before the switch.
	    // Set2PaneMode ends selected exactly when the new mode is 2-pane. setSelected is only
	    // called when the state differs, and a missing action is skipped.
	    if (a != null && a.isSelected() == is2Pane) {
		a.setSelected(!is2Pane);
            }
	    a = getAction("Set3PaneMode");
	    // Set3PaneMode is the mirror: selected exactly when leaving 2-pane mode, i.e. when is2Pane
	    // is currently true.
	    if (a != null && a.isSelected() != is2Pane) {
		a.setSelected(is2Pane);
            }
	    // The new mode is always the opposite of the one read at the start. The gesture pane and
	    // cCmd are forwarded unchanged.
	    V2CMain.setPaneMode(!is2Pane, getGestureSourcePane(ev), cCmd);
	}

        public SwitchPaneMode() {
            // '\0' is the command used when no tree-pane action letter is given. SwitchPaneModeD
            // and SwitchPaneModeL pass 'D' and 'L' instead.
            this('\0');
        }

	public SwitchPaneMode(char cTreePaneAction) {
	    super(0);
	    cCmd = cTreePaneAction;
            nInputMapMask = 1;
            nGestureMapMask = 1;
        }
    }

    static class SwitchPaneModeD
        extends SwitchPaneMode {

	public SwitchPaneModeD() {
	    super('D');
	}
    }

    static class SwitchPaneModeL
        extends SwitchPaneMode {

	public SwitchPaneModeL() {
	    super('L');
	}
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
        public void actionPerformed(ActionEvent ae) {
            // This does nothing unless the resolved panel is a thread list.
            V2CPanel p = V2CAction.getSourcePanel(ae);
            if (p instanceof V2CThreadList) {
                V2CThreadList tl = (V2CThreadList) p;
                tl.doSortColumn(iSortColumn, true);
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
    static class ToggleDefault2chMaruPost extends V2CAbstractAction {

        public ToggleDefault2chMaruPost() {
            super(2);
        }

        /**
         * The button state is mirrored into the action and then into the default setting.
         */
        public void actionPerformed(ActionEvent e) {
            boolean selected = getButtonState(e.getSource());
            setSelected(selected);
            V2C2chNameAndMail.setDefault2chMaruPost(selected);
        }
    }

    static class ToggleCloseAfterWriteAR extends V2CAbstractAction {

        public ToggleCloseAfterWriteAR() {
            super(2);
        }

        public void actionPerformed(ActionEvent e) {
            // This updates the auto-reloader's flag, not V2CWritePanel's close-after-write flag.
            boolean selected = getButtonState(e.getSource());
            setSelected(selected);
            V2CAutoReloader.setCloseAfterWrite(selected);
        }
    }

   static class ToggleARKeepInterval extends V2CAbstractAction
   {
      public ToggleARKeepInterval() { super(2); }
      public void actionPerformed(ActionEvent ae) {
         boolean b = getButtonState(ae.getSource());

         setSelected(b);

         V2CAutoReloader.setKeepInterval(b);
      }
   }

   static class ToggleARNextThreadIfAny extends V2CAbstractAction
   {
      public ToggleARNextThreadIfAny() { super(2); }
      public void actionPerformed(ActionEvent ae) {
         boolean b = getButtonState(ae.getSource());

         setSelected(b);

         V2CAutoReloader.setNextThreadIfAny(b);
      }
   }

   static class ToggleStartARImmediately extends V2CAbstractAction
   {
      public ToggleStartARImmediately() { super(2); }
      public void actionPerformed(ActionEvent ae) {
         boolean b = getButtonState(ae.getSource());

         setSelected(b);

         V2CAutoReloader.setStartImmediately(b);
      }
   }

    static class ToggleAutoReloadWithoutFocus extends V2CAbstractAction {
	public ToggleAutoReloadWithoutFocus() { super(2); }
	public void actionPerformed(ActionEvent e) {
	    // Take the state from the clicked button and mirror it into this action before passing it
	    // on, so the action's selection and the reloader setting stay in step.
	    boolean selected = V2CAction.getButtonState(e.getSource());
	    setSelected(selected);
	    V2CAutoReloader.setAutoReloadWithoutFocus(selected);
	}
    }

    static class ToggleARJumpToNewRes extends V2CAbstractAction {
	public ToggleARJumpToNewRes() { super(2); }
	public void actionPerformed(ActionEvent e) {
	    // Same order as the toggle above: copy the button state into the action first, then update
	    // the reloader.
	    boolean selected = V2CAction.getButtonState(e.getSource());
	    setSelected(selected);
	    V2CAutoReloader.setJumpToNewRes(selected);
	}
    }

    static class ToggleARMode extends V2CAbstractAction {

        public ToggleARMode(String sCommand) {
            super(0);
            this.sCommand = sCommand;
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
                V2CTabbedPane mainTabbedPane = ((V2CSingleTabbedPane) component).getParentPane();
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
	// ToggleTab タブの表示/非表示を切り替える
	static class ToggleTab extends V2CAbstractAction {
		public ToggleTab() {
			super(0);
			nInputMapMask = 1;
			nGestureMapMask = 1;
		}
		public void actionPerformed(ActionEvent ae) {
			// The second argument is true here, as in the other tab actions of this class.
			V2CSingleTabbedPane pane = V2CAction.getSourceSinglePane(ae, true);
			if (pane != null)
				pane.toggleHideTab();
		}
	}
	// ToggleTabLayout タブの配置を切り替える
	static class ToggleTabLayout extends V2CAbstractAction {
		public ToggleTabLayout() {
			super(0);
			nInputMapMask = 1;
			nGestureMapMask = 1;
		}
		public void actionPerformed(ActionEvent ae) {
			V2CSingleTabbedPane pane = V2CAction.getSourceSinglePane(ae, true);
			// A thread view pane toggles its own layout. Otherwise the gesture's source pane is
			// used, then the focused pane.
			if (pane instanceof V2CSingleThreadViewPane)
				((V2CSingleThreadViewPane)pane).toggleTabLayout();
			else {
				V2CTabbedPane tabbedPane = V2CAction.getGestureSourcePane(ae);
				if (tabbedPane == null)
					tabbedPane = V2CTabbedPane.getFocusedPane();
				if (tabbedPane != null)
					tabbedPane.toggleTabLayout();
			}
		}
	}
	// ToggleTabLock タブのロックを切り替える
	static class ToggleTabLock extends V2CAbstractAction {
		public ToggleTabLock() {
			super(2);
			nInputMapMask = 17;
			nGestureMapMask = 17;
		}
		public void actionPerformed(ActionEvent ae) {
			V2CSingleTabbedPane pane = V2CAction.getSourceSinglePane(ae, true);
			if (pane != null)
				pane.toggleTabLock();
		}
	}
	// ToggleTabLockM ボタンの状態に合わせてタブをロックする
	static class ToggleTabLockM extends V2CAbstractAction {
		public ToggleTabLockM() {
			super(2);
		}
		public void actionPerformed(ActionEvent ae) {
			// The button's state is copied into this action first, so the action's selection
			// follows the button even if no tab lock is applied.
			boolean selected = V2CAction.getButtonState(ae.getSource());
			setSelected(selected);
			Component source = V2CAction.getInvoker(ae);
			if (source instanceof V2CSingleTabbedPane)
				((V2CSingleTabbedPane)source).setTabLock(selected);
		}
	}
	// ToggleTablePaneBottom テーブルペインを下側に表示
	static class ToggleTablePaneBottom extends V2CAbstractAction {
		public ToggleTablePaneBottom() {
			super(2);
		}
		public void actionPerformed(ActionEvent ae) {
			Object source = ae.getSource();
			setSelected(V2CAction.getButtonState(source));
			V2CMain.setTablePaneBottom(isSelected());
		}
	}
	// ToggleTablePaneHSpan テーブルペインを横幅いっぱいで表示
	static class ToggleTablePaneHSpan extends V2CAbstractAction {
		public ToggleTablePaneHSpan() {
			super(2);
		}
		public void actionPerformed(ActionEvent ae) {
			Object source = ae.getSource();
			setSelected(V2CAction.getButtonState(source));
			V2CMain.setTablePaneHSpan(isSelected());
		}
	}
	// ToggleTablePaneToolBar テーブルペインツールバーを隠す/表示する
	static class ToggleTablePaneToolBar extends ToggleToolBar {
		public ToggleTablePaneToolBar() {
			super("Table", "Top");
		}
	}
	// ToggleTempDisplayNGRes スレッド内のあぼーんレスの一時表示を切り替える
	static class ToggleTempDisplayNGRes extends V2CAbstractAction {
		public ToggleTempDisplayNGRes() {
			super(2);
			nInputMapMask = 16;
			nGestureMapMask = 16;
		}
		public void actionPerformed(ActionEvent ae) {
			V2CPanel source = V2CAction.getGestureSourcePanel(ae, true);
			if (source instanceof V2CThreadPanel)
				((V2CThreadPanel)source).toggleTempShowNGRes();
		}
	}
	// ToggleThreadTransparentHide 一覧の透明あぼーんを隠す
	static class ToggleThreadTransparentHide extends V2CAbstractAction {
		public ToggleThreadTransparentHide() {
			super(2);
		}
		public void actionPerformed(ActionEvent ae) {
			boolean selected = V2CAction.getButtonState(ae.getSource());
			setSelected(selected);
			V2CBoardList.setThreadHideTransparent(selected);
		}
	}
	// ToggleTitleBar タイトルバーを隠す/表示する
	static class ToggleTitleBar extends V2CAbstractAction {
		public ToggleTitleBar() {
			super(0);
			// On Macintosh the action is disabled and gets no key or gesture mapping.
			if (!V2CApp.isMacintosh()) {
				nInputMapMask = 1;
				nGestureMapMask = 1;
			} else
				setEnabled(false);
		}
		public void actionPerformed(ActionEvent ae) {
			V2CMain.toggleHideTitleBar();
		}
	}
	// ToggleTransparentHide 透明あぼーんされたレスを隠す
	static class ToggleTransparentHide extends V2CAbstractAction {
		public ToggleTransparentHide() {
			super(2);
		}
		public void actionPerformed(ActionEvent ae) {
			boolean selected = V2CAction.getButtonState(ae.getSource());
			setSelected(selected);
			V2CNGWordMatrix.setTransparent(selected, true);
		}
	}
	// ToggleTreePane 板一覧ペインを隠す/表示する
	static class ToggleTreePane extends V2CAbstractAction {
		public ToggleTreePane() {
			super(2);
			nInputMapMask = 1;
			nGestureMapMask = 1;
		}
		public void actionPerformed(ActionEvent ae) {
			V2CAction.changeButtonState(this, ae);
			V2CMain.showTreePane(isSelected());
		}
	}
	// ToggleTreePaneRight 板一覧ペインをテーブルペインの右側に表示
	static class ToggleTreePaneRight extends V2CAbstractAction {
		public ToggleTreePaneRight() {
			super(2);
		}
		public void actionPerformed(ActionEvent ae) {
			Object source = ae.getSource();
			setSelected(V2CAction.getButtonState(source));
			V2CMain.setTreePaneRight(isSelected());
		}
	}
	// ToggleTreePaneToolBar 板一覧ペインツールバーを隠す/表示する
	static class ToggleTreePaneToolBar extends ToggleToolBar {
		public ToggleTreePaneToolBar() {
			super("Tree", "Top");
		}
	}
	// ToggleUpdateSelectedTab 更新時に選択されたタブのみを更新する
	static class ToggleUpdateSelectedTab extends V2CAbstractAction {
		public ToggleUpdateSelectedTab() {
			super(2);
		}
		public void actionPerformed(ActionEvent ae) {
			boolean selected = V2CAction.getButtonState(ae.getSource());
			setSelected(selected);
			Component source = V2CAction.getInvoker(ae);
			// The flag is set on V2CThreadPanel as a whole, not per panel. It is applied only when
			// invoked from a thread view pane, while this action's selection changes either way.
			if (source instanceof V2CSingleThreadViewPane)
				V2CThreadPanel.setUpdateSelectedTab(selected);
		}
	}
	// ToggleUseOutsideEditor 外部テキストエディタ使用フラグの変更
	static class ToggleUseOutsideEditor extends V2CAbstractAction {
		public ToggleUseOutsideEditor() {
			super(2);
		}
		public void actionPerformed(ActionEvent ae) {
			V2CTabbedPane source = V2CAction.getSourcePane(ae);
			if (source instanceof V2CWritePanel)
				((V2CWritePanel)source).toggleUseOutsideEditor(this);
		}
	}
	// ToggleUseResHideCache あぼーん判定のキャッシュを使うかどうかを切り替える
	static class ToggleUseResHideCache extends V2CAbstractAction {
		public ToggleUseResHideCache() {
			super(2);
		}
		public void actionPerformed(ActionEvent ae) {
			boolean selected = V2CAction.getButtonState(ae.getSource());
			V2CNGWordMatrix.setUseCache(selected);
		}
	}
	// ToggleWritePreview プレビューエリアの表示/非表示を切り替える
	static class ToggleWritePreview extends V2CAbstractAction {
		public ToggleWritePreview() {
			super(2);
			nInputMapMask = 64;
			nGestureMapMask = 256;
		}
		public void actionPerformed(ActionEvent ae) {
			V2CTabbedPane source = V2CAction.getSourcePane(ae);
			if (source instanceof V2CWritePanel)
				((V2CWritePanel)source).toggleWritePreview();
		}
	}
	// ToggleYTWideMode 幅広モード
	static class ToggleYTWideMode extends V2CAbstractAction {
		public ToggleYTWideMode() {
			super(2);
		}
		public void actionPerformed(ActionEvent ae) {
			boolean selected = V2CAction.getButtonState(ae.getSource());
			setSelected(selected);
			// Only the two YouTube panel types receive the mode. The selection is updated even
			// when the invoker is neither.
			Component source = V2CAction.getInvoker(ae);
			if (source instanceof V2CYTPanel)
				((V2CYTPanel)source).seYTWideMode(selected);
			else if (source instanceof V2CFullPageYTPanel)
				((V2CFullPageYTPanel)source).seYTWideMode(selected);
		}
	}
	// TrimMessage メッセージをtrimする
	static class TrimMessage extends V2CAbstractAction {
		public TrimMessage() {
			super(0);
			nInputMapMask = 64;
			nGestureMapMask = 256;
		}
		public void actionPerformed(ActionEvent ae) {
			String command = ae.getActionCommand();
			Component source = V2CAction.getInvoker(ae);
			if (source instanceof V2CWriteMessagePanel)
				((V2CWriteMessagePanel)source).trimTextComponent(command);
			else {
				V2CPanel writePanel = V2CAction.getGestureSourcePanel(ae, true);
				if (writePanel instanceof V2CWriteMessagePanel) {
					V2CWriteMessagePanel writeMessagePanel = (V2CWriteMessagePanel)writePanel;
					// A gesture trims with the "M" command. A key press with no message panel
					// invoker uses the no-argument trim.
					if (ae instanceof V2CGestureActionEvent)
						writeMessagePanel.trimTextComponent("M");
					else
						writeMessagePanel.trimTextComponent();
				}
			}
		}
	}
	// TwitterSearch Twitter検索
	static class TwitterSearch extends V2CAbstractAction {
		public TwitterSearch() {
			super(0);
			nInputMapMask = 512;
		}
		public void actionPerformed(ActionEvent ae) {
			V2CAbstractMiniSearch minisearch = null;
			Component source = V2CAction.getInvoker(ae);
			if (source instanceof V2CAbstractMiniSearch)
				minisearch = (V2CAbstractMiniSearch)source;
			else {
				Object eventSource = ae.getSource();
				if (eventSource instanceof V2CAbstractMiniSearch)
					minisearch = (V2CAbstractMiniSearch)eventSource;
			}
			if (minisearch != null) {
				// Nothing is searched in Migemo mode, or when the text is empty after trim.
				if (!minisearch.isInMigemoMode()) {
					String string = minisearch.getString().trim();
					if (string.length() > 0)
						V2CTwitterBBS.createSearchThread(V2CTwitterBBS.addSearchFooter(string), true);
				}
			} else {
				// Without a mini search, a search dialog is shown, but only if at least one
				// Twitter user is registered. Otherwise an error message is shown.
				if (V2CTwitterUser.getUsersCount() == 0)
					V2CSwingUtil.showErrorMessage("Twitter検索にはTwitterアカウントを登録する必要があります。");
				else {
					V2CTwitterSearchSP twsearch = new V2CTwitterSearchSP(null);
					twsearch.showDialog();
				}
			}
		}
	}
	// UndoWriteMessage テキスト修正を一つ戻す
	static class UndoWriteMessage extends V2CAbstractAction {
		public UndoWriteMessage() {
			super(0);
			// The action starts disabled.
			setEnabled(false);
			nInputMapMask = 64;
			nGestureMapMask = 256;
		}
		public void actionPerformed(ActionEvent ae) {
			Object source = ae.getSource();
			String command = ae.getActionCommand();
			if (!(source instanceof V2CPanel))
				source = V2CAction.getSourcePanel(ae);
			if (source instanceof V2CWritePanel)
				((V2CWritePanel)source).doUndo(command);
			else if (source instanceof V2CWriteMessagePanel)
				((V2CWriteMessagePanel)source).doUndo(command);
		}
	}
	// UnlockAllTab すべてのタブのロックを解除する
	static class UnlockAllTab extends V2CAbstractAction {
		public UnlockAllTab() {
			super(0);
			nInputMapMask = 17;
			nGestureMapMask = 17;
		}
		public void actionPerformed(ActionEvent ae) {
			V2CSingleTabbedPane pane = V2CAction.getSourceSinglePane(ae, true);
			if (pane != null)
				pane.setAllTabLock(false);
		}
	}
	// Unselect 選択を解除する
	static class Unselect extends V2CAbstractAction {
		public Unselect() {
			super(0);
			nInputMapMask = 32;
		}
		public void actionPerformed(ActionEvent ae) {
			Component source = V2CAction.getInvoker(ae);
			if (source instanceof V2CAbstractThreadPanel)
				((V2CAbstractThreadPanel)source).unselect();
			else {
				// When the invoker is not a thread panel, the permanent focus owner is tried, for
				// example when the action comes from a key press.
				source = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
				if (source instanceof V2CAbstractThreadPanel)
					((V2CAbstractThreadPanel)source).unselect();
			}
		}
	}
	// UpdateAllThreadList すべてのスレッド一覧を更新する
	static class UpdateAllThreadList extends V2CAbstractAction {
		public UpdateAllThreadList() {
			super(0);
			nInputMapMask = 8;
			nGestureMapMask = 8;
		}
		public void actionPerformed(ActionEvent ae) {
			V2CThreadList.updateAllThreadList();
		}
	}
	// UpdateAndRoundList スレッド一覧を更新して巡回する
	static class UpdateAndRoundList extends UpdateAndRoundListM {
		/**
		 * Same behaviour as UpdateAndRoundListM; only the map masks are added here.
		 */
		public UpdateAndRoundList() {
			nInputMapMask = 9;
			nGestureMapMask = 9;
		}
	}
	// UpdateAndRoundListM スレッド一覧を更新して巡回する (キー・ジェスチャー割り当てなし)
	static class UpdateAndRoundListM extends V2CAbstractAction {
		public UpdateAndRoundListM() {
			super(0);
		}
		public void actionPerformed(ActionEvent ae) {
			// Acts on the table pane's selected panel, whatever the event source, and only if it
			// is a V2CThreadList.
			V2CPanel source = V2CMain.getTablePane().getSelectedPanel();
			if (source instanceof V2CThreadList)
				((V2CThreadList)source).updateAndRoundList();
		}
	}
	// UpdateAndRoundThreadTabList スレッドタブ一覧を開いて更新する
	static class UpdateAndRoundThreadTabList extends V2CAbstractAction {
		public UpdateAndRoundThreadTabList() {
			super(0);
			nInputMapMask = 16;
			nGestureMapMask = 16;
		}
		public void actionPerformed(ActionEvent ae) {
			V2CThreadTabList.openThreadTabList(true, true, true);
		}
	}
	// UpdateList スレッド一覧の更新を行う
	static class UpdateList extends V2CAbstractAction {
		public UpdateList() {
			super(0);
			nInputMapMask = 25;
			nGestureMapMask = 25;
		}
		public void actionPerformed(ActionEvent ae) {
			// Events from a JButton are dropped, so only non-button invocations reach the update
			// below.
			boolean isButton = ae.getSource() instanceof JButton;
			if (isButton)
				return;
			V2CPanel source = V2CAction.getSourcePanel(ae);
			// A source that is not a V2CListTable is replaced by the table pane's selected panel.
			if (!(source instanceof V2CListTable))
				source = V2CMain.getTablePane().getSelectedPanel();
			if (source != null) {
				if (source instanceof V2CThreadList) {
					((V2CThreadList)source).checkList(true);
				} else if (source instanceof V2CRSSEntryList) {
					((V2CRSSEntryList)source).openList(true);
				} else if (source instanceof V2CImageCacheList) {
					((V2CImageCacheList)source).openList(false);
				} else if (source instanceof V2CTextMarkerList) {
					((V2CTextMarkerList)source).openList(false);
				}
			} else
				V2CThreadListHistory.openTopItem(ae);
		}
	}
	// UpdateThread スレッドを更新する
	static class UpdateThread extends V2CAbstractAction {
		public UpdateThread() {
			super(0);
			nInputMapMask = 81;
			nGestureMapMask = 272;
		}
		public void actionPerformed(ActionEvent ae) {
			boolean isButton = ae.getSource() instanceof JButton;
			// Button clicks are honoured only when the button sits inside a V2CWritePanel. Any
			// other button press returns without updating.
			if (isButton && SwingUtilities.getAncestorOfClass(V2CWritePanel.class, (Component)ae.getSource()) == null)
				return;
			V2CPanel source = V2CAction.getGestureSourcePanel(ae, "ThreadView");
			if (source != null) {
				if (source instanceof V2CThreadPanel) {
					int ev = ae.getModifiers();
					// On Macintosh a Ctrl-click on the button is ignored. A Shift-click opens the
					// thread tab list for updating instead of updating this thread.
					if (isButton && V2CApp.isMacintosh() && (ev & ActionEvent.CTRL_MASK) != 0)
						return;
					else if (isButton && (ev & ActionEvent.SHIFT_MASK) != 0) {
						V2CThreadTabList.openThreadTabList(true, true, false);
						return;
					} else
						((V2CThreadPanel)source).updateThreadExplicit();
				} else if (source instanceof V2CWebBrowserPanel) {
					((V2CWebBrowserPanel)source).refresh();
				} else {
					// Any other panel type falls back to its enclosing V2CWritePanel, if there is
					// one.
					Container writePanel = SwingUtilities.getAncestorOfClass(V2CWritePanel.class, (Component)source);
					if (writePanel != null)
						((V2CWritePanel)writePanel).updateThread();
				}
			} else
				V2CThreadViewHistory.openTopItem();
		}
	}
	// UpdateThreadTabList すべて更新をかける
	static class UpdateThreadTabList extends V2CAbstractAction {
		public UpdateThreadTabList() {
			super(0);
			nInputMapMask = 16;
			nGestureMapMask = 16;
		}
		public void actionPerformed(ActionEvent ae) {
			V2CThreadTabList.openThreadTabList(true, true, false);
		}
	}
	// UserNameInputAssist 名前欄入力のアシスト
	static class UserNameInputAssist extends V2CAbstractAction {
		public UserNameInputAssist() {
			super(0);
			nInputMapMask = 64;
			nGestureMapMask = 256;
		}
		public void actionPerformed(ActionEvent ae) {
			Object source = ae.getSource();
			boolean isButton = !(source instanceof JMenuItem);
			// Events not coming from a panel are resolved to their source panel. A message panel
			// is then mapped to its write panel.
			if (!(source instanceof V2CPanel))
				source = V2CAction.getSourcePanel(ae);
			if (source instanceof V2CWriteMessagePanel)
				source = ((V2CWriteMessagePanel)source).getWritePanel();
			if (source instanceof V2CWritePanel)
				((V2CWritePanel)source).showUserNameInputAssist();
		}
	}
	// ViewImage ビューアで開く
	static class ViewImage extends V2CAbstractAction {
		public ViewImage() {
			super(0);
			nInputMapMask = 32;
			nGestureMapMask = 224;
		}
		public void actionPerformed(ActionEvent ae) {
			V2CPanel source = V2CAction.getSourcePanel(ae);
			if (source instanceof V2CAbstractThreadPanel) {
				((V2CAbstractThreadPanel)source).viewImage(ae);
			}
		}
	}
	// WebThreadSearch Web上のスレッド検索を行う
	static class WebThreadSearch extends V2CAbstractAction {
		public WebThreadSearch() {
			super(0);
			nInputMapMask = 257;
			nGestureMapMask = 1;
		}
		public void actionPerformed(ActionEvent ae) {
			Object source = ae.getSource();
			// A mini search runs its own web search and skips the selection lookup below.
			if (source instanceof V2CAbstractMiniSearch) {
				((V2CAbstractMiniSearch)source).doWebThreadSearch();
				return;
			}
			String selText = null;
			Component invoker = V2CAction.getInvoker(ae);
			V2CPanel threadPanel = V2CAction.getSourcePanel(ae);
			// Selected text comes from a thread panel if there is one, otherwise from a text
			// component invoker. It stays null when neither applies.
			if (threadPanel instanceof V2CAbstractThreadPanel) {
				selText = ((V2CAbstractThreadPanel)threadPanel).getSelText();
				// Popups of the thread panel are closed first, on UNIX only.
				if (V2CApp.isUNIX())
					((V2CAbstractThreadPanel)threadPanel).closeAllPopups();
			} else if (invoker instanceof JTextComponent)
				selText = ((JTextComponent)invoker).getSelectedText();
			V2CWebThreadSearchPanel.showPanel(selText);
		}
	}
	static class ZoomInImage extends ZoomImage {
		public ZoomInImage() {
			super(1.5);
		}
	}
	/**
	 * 0.6666666666666666 is 1/1.5, so ZoomInImage followed by ZoomOutImage gives 1.5 × 0.666… ≈
	 * 1.0 and returns to the starting scale.
	 */
	static class ZoomOutImage extends ZoomImage {
		public ZoomOutImage() {
			super(0.6666666666666666);
		}
	}
	static class ZoomInImage120 extends ZoomImage {
		public ZoomInImage120() {
			super(1.2);
		}
	}
	/**
	 * 0.8333333333333334 is 1/1.2, so this undoes ZoomInImage120: 1.2 × 0.833… ≈ 1.0.
	 */
	static class ZoomOutImage120 extends ZoomImage {
		public ZoomOutImage120() {
			super(0.8333333333333334);
		}
	}

    /**
     * Builds the whole action registry in one pass. Two forms are mixed: an instance of an action
     * class, or a name with a value from V2CAbstractAction.createSeqNo() and two boolean flags.
     * Each createSeqNo() call runs at its own point in this list, so moving, inserting or removing
     * a name-only line changes which value every later name receives.
     */
    static void createActions() {
        registerAction(new OpenLocation());
        registerAction(new ToggleOnline());
        registerAction(new ToggleAcceptExtRequest());
        registerAction(new Restart());
        registerAction(new Exit());

        registerAction(new ToggleTitleBar());
        registerAction(new Iconify());
        registerAction(new MaximizeWindow());
        registerAction(new ToggleTreePane());
        registerAction(new ToggleTablePaneHSpan());
        registerAction(new ToggleTreePaneRight());
        registerAction(new Set3PaneMode());
        registerAction(new Set2PaneMode());
        registerAction(new SwitchPaneMode());
        // Both names are registered right after SwitchPaneMode. Each one takes its own
        // createSeqNo() value rather than sharing SwitchPaneMode's.
        registerAction("SwitchPaneModeL",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("SwitchPaneModeD",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction(new ToggleRightDividerOrientation());
        registerAction(new ShowTreePane());
        registerAction(new CloseTreePaneWindow());
        registerAction(new ShowTablePane());
        registerAction(new ShowDisplayPane());
        registerAction(new SwitchRightPane());
        registerAction(new ToggleTablePaneBottom());
        registerAction(new ToggleAutoTablePane());
        registerAction(new ShowLog());
        registerAction("ToggleMenuBar",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleTab",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ShowPopupMenu",
                V2CAbstractAction.createSeqNo(), true, false);

        registerAction(new ToggleMainToolBar());
        registerAction(new ToggleStatusBar());
        registerAction(new ToggleTreePaneToolBar());
        registerAction(new ToggleTablePaneToolBar());
        registerAction(new ToggleDisplayPaneToolBar());

        registerAction(new ToggleJavaLAF());
        registerAction(new ToggleIgnoreFontDesktopHints());

        // Cut is registered as a class instance, while "Delete" among these edit actions is
        // registered by name only.
        registerAction(new Cut());
        registerAction(new Copy());
        registerAction(new Paste());
        registerAction("Delete",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction(new SelectAll());

        registerAction("SelEdgeL",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("SelEdgeR",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("Unselect",
                V2CAbstractAction.createSeqNo(), true, false);

        registerAction(new GetBoardList());
        registerAction(new SetLauncher());
        registerAction(new MiscAction());

        registerAction(new OpenURLExt());
        registerAction(new ShowLastConfigDialog());
        registerAction("InterruptProgress",
                V2CAbstractAction.createSeqNo(), true, true);

        registerAction("FocusTableSearch",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("FocusDisplaySearch",
                V2CAbstractAction.createSeqNo(), true, false);

        registerAction(new ToggleNewTabWithSimpleClick());

        registerAction("AddToolBarItemButton",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("DeleteToolBarItemButton",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ShowToolBarItemButtonProperty",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("MoveToolBarItemButton",
                V2CAbstractAction.createSeqNo(), false, false);

        registerAction("OpenThreadTabList",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("OpenThreadTabListNT",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction(new CloseTab());
        registerAction("CloseTabAndForget",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("CloseDeletingLog",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("CloseAllTabs",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("CloseOtherTabs",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("CloseTabsWithoutNewRes",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("CloseLeftTabs",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("CloseRightTabs",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("CloseErrorTabs",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("LockAllTab",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("UnlockAllTab",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleTabLock",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleTabLockM",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleRestoreOpenTabs",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleUpdateSelectedTab",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleTabLayout",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("SelectFirstTab",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("SelectLeftTab",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("SelectRightTab",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("SelectFirstColumn",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("SelectLeftColumn",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("SelectRightColumn",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("AddDefPaneColumn",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("AddDefPaneColumnL",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("MergePaneColumn",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("MergePaneColumnL",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("SplitPaneColumn",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("MoveTabBack",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("MoveTabForward",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("MoveTabBackColumn",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("MoveTabBackColumnN",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("MoveTabForwardColumn",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("MoveTabForwardColumnN",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("RestoreLastClosedThreadList",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("RestoreLastClosedThread",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("OpenBoard",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("OpenBoardOfLink",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("OpenBoardWithNewTab",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("OpenBoardOutside",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ShowTitlePicture",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ShowLocalRule",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ShowSettingTxt",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ShowPostProvisions",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ShowBoardProperty",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("OpenFavoriteItem",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("OpenFavoriteItemWithNewTab",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("OpenFolder",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("OpenFolderWithNewTab",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleEnableSave",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("SaveTabState",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("RestoreTabState",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("CreateNewFolder",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("CopyFavoriteItem",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction(new CreateNewFavorite());
        registerAction(new DeleteFavoritePanel());
        registerAction("CreateNewCategory",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("RenameCategory",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("DeleteCategory",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("CreateNewUserDefinedBoard",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("RenameBoard",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("DeleteUserDefinedBoard",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("PasteFavoriteItem",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("DeleteFavoriteThreadM",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("DeleteFavoriteBoard",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("RenameFavoriteFolder",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("MoveFavoriteItemUp",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("MoveFavoriteItemDown",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleShowCurrRes",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("SelectPrevRes",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("SelectNextRes",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("SelectResText",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("FilterNextThread",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ListPastThread",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("Keyword2ch",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("OpenThread",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("OpenThreadWithNewTab",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("GetThreadWithMoritapo",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("OpenThreadBackground",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("OpenThreadWithNewTabBackground",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("OpenThreadOutside",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("OpenNextThreadWithNewRes",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("OpenNextThreadWithNewResWithNewTab",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("OpenNextThreadWithUnreadRes",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("OpenNextThreadWithUnreadResWithNewTab",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("SelectNextTabWithUnreadRes",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("OpenNextThreadWithUnreadOffline",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("OpenNextThreadWithNewResG",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("OpenNextThreadWithNewResWithNewTabG",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("AddToFavorite",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("AddToFavoriteM",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("DeleteFavoriteThread",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("SendToFolder",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("CreateNewThread",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("OpenRSS",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("OpenRSSWithNewTab",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("OpenRSSInside",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("CopyRSSItem",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("CopyBoardCategoryItem",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("CopyBoardItem",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction(new UpdateList());
        registerAction("UpdateAllThreadList",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("OpenThreadsWithNewResC",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction(new OpenThreadsWithNewRes());
        registerAction(new ResetDisplay());
        registerAction("ToggleInactiveColumn",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("Filter",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("FilterPopup",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("TwitterSearch",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("FilterThreadWithKW",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("FilterThreadWithLog",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ListAllThread",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("HideDatOchi",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleHideDatOchi",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("DeleteLog",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("DeleteLogM",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("HideSelectedThread",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("ShowSelectedThread",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleThreadTransparentHide",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("Round",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("RoundM",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("UpdateAndRoundList",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("UpdateAndRoundListM",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("StartAutoUpdateCheck",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("AutoUpdateCheckAndMail",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("PeriodicRound",
                V2CAbstractAction.createSeqNo(), false, false);

        registerAction("FitImage",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToOriginalSize",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("AlwaysFitImage",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("MaximizeImage",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("DoubleSizeImage",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ZoomInImage",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ZoomInImage120",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ZoomOutImage120",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ZoomOutImage",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("HalfSizeImage",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("RotateImageL",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("RotateImageR",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("MirrorImage",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("CenterImagePopup",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("DetouchImagePopup",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("CloseImagePopup",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleAlwaysPopupImage",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ShowAnimeController",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("SaveImage",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("SaveImageSilent",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ShowImageProperty",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ShowSelectedImage",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("ShowPrevImage",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ShowNextImage",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ShowQuickImageSaveMenu",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction(new ListImageCache());
        registerAction("ShowImageSource",
                V2CAbstractAction.createSeqNo(), false, false);

        registerAction("StartSlideShow",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("StartSlideShowBackward",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("StopSlideShow",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("ToggleImageWindowAlwaysScale",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleImageWindowThumbnail",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("ToggleImageWindowDontWrapTabSel",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleFullScreenImageWindow",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("CloseImageWindow",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("ActivateMainWindow",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction(new OpenImageWindow());
        registerAction(new OpenImageViewer());
        registerAction("CloseImageViewer",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleCheckViewerTab",
                V2CAbstractAction.createSeqNo(), true, true);

        registerAction(new OpenWritePanel());
        registerAction("OpenWritePanelInside",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("OpenWriteWindow",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction(new PostMessage());
        registerAction("PostMessageC",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("PostMessageO",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("PostMessageB",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("PostMessageT",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleFixSage",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleMaru",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleBe",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleP2",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ClearWriteMessage",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleUseOutsideEditor",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("UndoWriteMessage",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("RedoWriteMessage",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("InsertFillWidthSpace",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("GenerateCharacterReference",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("AddCitationMark",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("DelCitationMark",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("TrimMessage",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction(new ToggleWritePreview());
        registerAction(new ImportMessageFromFile());
        registerAction(new ToggleFooter());
        registerAction("InsertBugReportTemplate",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("PopupShortPhraseList",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("UserNameInputAssist",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("SelectPrevMemo",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("SelectNextMemo",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("SetSamba24Time",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleCloseAfterWriteAR",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleDefault2chMaruPost",
                V2CAbstractAction.createSeqNo(), false, false);

        registerAction(new UpdateThread());
        registerAction("UpdateThreadTabList",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("RoundThreadTabList",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("UpdateAndRoundThreadTabList",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("GetThread",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction(new ResetThreadViewDisplay());
        registerAction(new ToggleGraphMode());
        registerAction(new ToggleGalleryMode());
        registerAction("ShowGraphController",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("SaveGraph",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ResNumPopup",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("NamePopup",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("IDPopup",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("ResAnchorPopup",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("ShowResNumPM",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("ShowNamePM",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("ShowMailPM",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("ShowIDPM",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("CopyThisRes",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("CopyThisMessage",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("CopyThisMessageWithReferenceMark",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("CopyResURL",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("CopyTitle",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("CopyThreadURL",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("CopyTitleAndURL",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("CopyLocalDatPath",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("FilterResWithLabel",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("FilterResWithKW",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("FilterResWithLink",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("CreateNextThread",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("RefCountFilter",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("IncRCFThreshold",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("DecRCFThreshold",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("CloseThreadWithNoNewLink",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ConvertToHTML",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("StartAutoScroll",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ShowAutoReloadController",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ShowAutoReloadControllerM",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleARJumpToNewRes",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleAutoReloadWithoutFocus",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleStartARImmediately",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleARNextThreadIfAny",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleARKeepInterval",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("StartAutoReload",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("StopAutoReload",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("TogglePauseAutoReload",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleARPageScrollMode",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleARShortMode",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleARAutoSearchNext",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ResToThisRes",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ResToSelText",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ShowRefCountRanking",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleCheckThisRes",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ClearAllResCheck",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ResToCheckedRes",
                V2CAbstractAction.createSeqNo(), false, true);
        registerAction("ToggleShowThisResA",
                V2CAbstractAction.createSeqNo(), false, true);
        registerAction("ToggleHideThisRes",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleHideThisResTP",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("HideAllRes",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("AddToNGName",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("AddToNGMail",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleFixYearString",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("AddToNGID",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("RemoveNGID",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("AddToNGWord",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ShowRanking",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ShowThreadProperty",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleMailPopup",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleScaleByThumbnailClick",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleJumpToNewRes",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleShowRefCount",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleShowIDNum",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleShowPostDevice",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("SetIDHighlight",
                V2CAbstractAction.createSeqNo(), false, true);
        registerAction("ToggleHighlightRepeatedID",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleRecursiveHide",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleIDRecursiveHide",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleTempDisplayNGRes",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleTransparentHide",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleIgnoreItemTP",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("TogglePopupTPHide",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleUseResHideCache",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleAltFont",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleExpandResAnchor",
                V2CAbstractAction.createSeqNo(), true, true);

        // FindNext and FindPrevious follow Find directly; the incremental and Migemo search
        // entries after them are registered by name only.
        registerAction(new Find());
        registerAction(new FindNext());
        registerAction(new FindPrevious());
        registerAction("ISearchBackward",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("ISearchForward",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("MigemoBackward",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("MigemoForward",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("ISearchPrev",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("ISearchNext",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction(new WebThreadSearch());
        registerAction(new LogSearch());
        registerAction("ShowClearLogPanel",
                V2CAbstractAction.createSeqNo(), false, false);

        registerAction("SelectPrevTableRow",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("SelectNextTableRow",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("TablePageUp",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("TablePageDown",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("TablePageTop",
                V2CAbstractAction.createSeqNo(), false, true);
        registerAction("TablePageBottom",
                V2CAbstractAction.createSeqNo(), false, true);

        registerAction(new ThreadPanelLineUp());
        registerAction(new ThreadPanelLineDown());
        registerAction(new ThreadPanelNextRes());
        registerAction(new ThreadPanelNextResB());
        registerAction(new ThreadPanelTopOfNewRes());
        registerAction(new ThreadPanelPreviousRes());
        registerAction(new ThreadPanelPageUp());
        registerAction(new ThreadPanelPageDown());
        registerAction(new ThreadPanelPageTop());
        registerAction(new ThreadPanelPageBottom());
        registerAction("ThreadPanelZoomReset",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ThreadPanelZoomIn",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ThreadPanelZoomOut",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction(new MarkViewPosition());
        registerAction("RememberFilteredState",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("RestoreFilteredState",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleFloatResPopup",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleFixPopup",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("PopupSourceRes",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("CloseOnePopup",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("CloseAllPopups",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction(new GoToMark());
        registerAction(new ReturnToJumpPosition());
        registerAction("ResetNewThreshold",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("SetNewMark",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleBookmark",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleAARes",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleNoAARes",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction(new GoToBookMark());
        registerAction("GoToInputResNum",
                V2CAbstractAction.createSeqNo(), true, false);
        // Back and Forward are registered one after the other, as separate actions.
        registerAction(new DisplayPaneHistoryBack());
        registerAction(new DisplayPaneHistoryForward());

        registerAction("StopReadingLink",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ImportThreadProperty",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ShowFavoriteItem",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("CopyLinkLocation",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("OpenLink",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("OpenLinkOutside",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("OpenLinkInside",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("SelTextFromHere",
                V2CAbstractAction.createSeqNo(), false, true);
        registerAction("DownloadImageFromHere",
                V2CAbstractAction.createSeqNo(), false, true);
        registerAction("AddToLocalThread",
                V2CAbstractAction.createSeqNo(), false, true);
        registerAction("DeleteLinkCache",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ViewImage",
                V2CAbstractAction.createSeqNo(), true, true);

        registerAction("DisableLink",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("DisableLinkM",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleMosaic",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("IncreaseMosaicSize",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("DecreaseMosaicSize",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleProtectCache",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("AddToNGFile",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("AddToNGFileSilent",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("SetNGFile",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("OpenResWithExtBrowser",
                V2CAbstractAction.createSeqNo(), false, true);
        registerAction("GetTweetsFromNext",
                V2CAbstractAction.createSeqNo(), false, true);
        registerAction("CopyThreadItem",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("DeleteSettingTableEntry",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("AddSeparator",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("EditSettingTableEntry",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("OverwriteSettingTableEntry",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ClearHistory",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction(new OpenThreadViewHistory());
        registerAction(new OpenThreadWriteHistory());
        registerAction("RemoveFromThreadViewHistory",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("SetToolBarComponent",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleMigemo",
                V2CAbstractAction.createSeqNo(), true, false);
        registerAction("ToggleRegExp",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleCaseSens",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleAndFilter",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleOrFilter",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleRealTime",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("ToggleMessageBodyOnly",
                V2CAbstractAction.createSeqNo(), false, false);

        registerAction("ToggleYTWideMode",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("DeleteLocalRes",
                V2CAbstractAction.createSeqNo(), false, false);
        registerAction("FavThisTweet",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("RetweetThisTweet",
                V2CAbstractAction.createSeqNo(), true, true);
        registerAction("ToggleMacFullScreen",
                V2CAbstractAction.createSeqNo(), true, true);

        // Runs once, only after every built-in action above has been registered. An action
        // registered below this line has not been registered yet when restoreActionProperties
        // runs.
        V2CActionMap.restoreActionProperties();
        // External commands are registered last, after both the built-in list and the property
        // restore above.
        V2CExtCommand.registerAction();
    }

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

	/**
	 * 掲示板のタブ項目を返します。
	 *
	 * @param event アクション・イベント・オブジェクト
	 * @param checkCond true - Write Panel を検索するときは親の Thread Panelを優先する
	 */

	static V2CTabbedPane getSourcePane(ActionEvent event, boolean checkCond) {

		V2CTabbedPane pane = getSourcePane(event);

		// Reached only when the default-pane fallback also yields null.
		if (pane == null)
			pane = V2CTabbedPane.getFocusedPane();

		// A write panel sits inside another tabbed pane, so the nearest enclosing one is returned
		// instead; this can be null if no such ancestor exists.
		if (checkCond && (pane instanceof V2CWritePanel))
			pane = (V2CTabbedPane)SwingUtilities.getAncestorOfClass(V2CTabbedPane.class, pane);

		return pane;
	}

	/**
	 * 掲示板のタブ項目を返します。
	 *
	 * @param event アクション・イベント・オブジェクト
	 */

	static V2CTabbedPane getSourcePane(ActionEvent event) {

		return getSourcePane(event, (String)null);
	}

	/**
	 * 掲示板のタブ項目を返します。
	 *
	 * @param event アクション・イベント・オブジェクト
	 */

	static V2CTabbedPane getSourcePane(ActionEvent event, String opt) {

		Object source = null;

		source = event.getSource();

		// ポップアップ・メニューの項目なら、その呼び出し元を調べる
		if (source instanceof JMenuItem) {
			Container cont = ((JMenuItem)source).getParent();
			// A popup menu item's parent is the menu itself, so the component that opened the menu
			// decides the pane.
			if (cont instanceof JPopupMenu)
				source = ((JPopupMenu)cont).getInvoker();
		}

		V2CTabbedPane pane = null;

		// これ以上階層を上がらない
		if (source instanceof V2CTabbedPane) {
			pane = (V2CTabbedPane)source;

		} else if (source instanceof V2CAbstractThreadPanel) {
			// Thread panels are not walked up; they always map to the display pane.
			pane = V2CMain.getDisplayPane();

		} else if (source instanceof Component) {
			pane = (V2CTabbedPane)SwingUtilities.getAncestorOfClass(V2CTabbedPane.class, (Component)source); 
		}

		if (pane == null)
			pane = V2CMain.getDefaultPane(opt);

		return pane;
	}

	/**
	 * 掲示板のアイテムを返します。
	 *
	 * @param event アクション・イベント・オブジェクト
	 */

	private static V2CBoardItem getBoardItem(ActionEvent event) {

		Component invoker = getInvoker(event);
		V2CBoardItem item = null;

		/*** 優先順位
			Hierarchical Tree
			Property Panel
			Favorite List
			Thread List
			Single Thread List -> Board List
		 ***/

		// Hierarchical Tree が focus でなくても尊重する
		if (invoker instanceof V2CBoardTree) {
			item = ((V2CBoardTree)invoker).getSelectedBoardItem();

		} else if (invoker instanceof V2CBoardPropertyPanel) {
			item = ((V2CBoardPropertyPanel)invoker).getBoardItem();

		} else if (invoker instanceof V2CFavoritePanel) {
			item = ((V2CFavoritePanel)invoker).getSelectedBoardItem();

		} else if (invoker instanceof V2CThreadList) {
			item = ((V2CThreadList)invoker).getSelectedBoard();

		} else if (invoker instanceof V2CSingleThreadListPane) {
			V2CPanel comp = ((V2CSingleThreadListPane)invoker).getSelectedPanel();
			// Only a selected board list yields an item here.
			if (comp instanceof V2CBoardList)
				item = ((V2CBoardList)comp).getBoardItem();
		}

		// Null when the invoker matches none of the listed types.
		return item;
	}
}
