package org.welrazo.v2c;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

/**
 * Holds the nested action classes. Each one resolves its target from the event and does nothing
 * when the target is of an unexpected type.
 */
public class V2CAction
    implements V2CInputMapConstants, V2CGestureMapConstants {

    /**
     * Static, so every ShowLastConfigDialog instance replays the same value. It is passed to
     * performConfigAction as it stands, including null.
     */
    private static String sLastConfigAction;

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
}
