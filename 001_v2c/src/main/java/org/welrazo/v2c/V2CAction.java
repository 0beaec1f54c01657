package org.welrazo.v2c;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import javax.swing.JButton;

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

        public SetImageScale(int nScale) {
            // 0 is the same value as TYPE_BUTTON.
            super(0);
            nImageScale = nScale;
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

}
