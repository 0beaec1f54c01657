/*
 * Hosts a set of list panels (thread lists, RSS entry lists, board lists and others) as tabs and
 * layers list-specific behaviour over the base tabbed pane. When the selected tab changes, the
 * selected list moves to the top of the thread-list history and a save of tab state is requested
 * through a static saver shared with V2CThreadListPane. Closing a thread list records its item in
 * a capped closed-list, and a middle click on the pane reopens the newest entry not already open
 * here. Painting adds coloured bars to each tab according to the parent pane's per-position
 * settings.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;

public class V2CSingleThreadListPane extends V2CSingleTabbedPane {
    /**
     * Items of closed thread lists, oldest first and newest last, with no duplicates. Every access
     * synchronizes on the list itself.
     */
    final ArrayList alClosedLists = new ArrayList();

    public V2CSingleThreadListPane(V2CPackedPropValue piv, String sListInfo,
                             V2CTabbedPane vParentPane) {
        super(piv, sListInfo, vParentPane);
    }

    /**
     * Adds a listener to each panel's scroll pane so that a click on the scroll pane moves
     * keyboard focus to the panel inside it.
     */
    JScrollPane createScrollPane(V2CPanel vPanel) {
        JScrollPane vSP = super.createScrollPane(vPanel);
        vSP.addMouseListener(new ClickListener(vPanel));
        return vSP;
    }

    public void stateChanged(ChangeEvent e) {
        super.stateChanged(e);
        // The save is skipped until the UI is initialized and while the application quits, so
        // start-up restoration and shutdown do not request tab-state saves.
        if (V2CMain.isUIInitialized() && !V2CApp.isQuitting()) {
            V2CThreadListPane thlpane = (V2CThreadListPane)vParentPane;
            V2CThreadListPane.vPaneTabStateSaver.requestSave();
        }
    }

    /**
     * History key by panel type: thread and RSS lists use their item, image-cache, text-marker and
     * res-note lists use their class-wide history key, and any other list table uses its title
     * string. Panels that are not list tables get only the base handling.
     */
    void updateHistoryAndProgress() {
        super.updateHistoryAndProgress();
        V2CPanel vPanel = getSelectedPanel();
        if (vPanel != null && vPanel instanceof V2CListTable) {
            V2CListTable.hideObscuredTitlePopup();
            if (vPanel instanceof V2CThreadList) {
                V2CThreadListHistory.moveToHistoryTop(((V2CThreadList)
                                                       vPanel).getItem());
            } else if (vPanel instanceof V2CRSSEntryList) {
                V2CThreadListHistory.moveToHistoryTop(((V2CRSSEntryList)
                                                       vPanel).getItem());
            } else if (vPanel instanceof V2CImageCacheList) {
                V2CThreadListHistory.moveToHistoryTop(V2CImageCacheList.
                                                      oHistoryKey);
            } else if (vPanel instanceof V2CTextMarkerList) {
                V2CThreadListHistory.moveToHistoryTop(V2CTextMarkerList.
                                                      oHistoryKey);
            } else if (vPanel instanceof V2CResNoteList) {
                V2CThreadListHistory.moveToHistoryTop(V2CResNoteList.
                                                      oHistoryKey);
            } else if (vPanel != null) {
                V2CThreadListHistory.moveToHistoryTop(vPanel.getTitleString());
            }
            ((V2CListTable)vPanel).requestFocusInWindow();
            ((V2CListTable)vPanel).setModeButtons();
        }
    }

    /**
     * Only a board's thread list can have a custom tab title; any other panel shows an error
     * dialog instead. A null board item or a cancelled dialog changes nothing, an empty title is
     * rejected, and otherwise the title is stored on the board item and titleChanged refreshes the
     * tab.
     */
    void setTabTitle() {
        V2CPanel vPanel = getSelectedPanel();
        if (!(vPanel instanceof V2CBoardList)) {
            V2CSwingUtil.showMessageDialogLater
                ("板のスレ一覧以外ではタイトルを設定できません。",
                 "タブタイトル設定エラー", JOptionPane.ERROR_MESSAGE);
        } else {
            V2CBoardItem vBoardItem = ((V2CBoardList)vPanel).getBoardItem();
            if (vBoardItem == null) return;
            V2CTabTitleSP vTabTitleSP = new V2CTabTitleSP(vBoardItem);
            if (!vTabTitleSP.showDialog()) return;
            String sTabTitle = vTabTitleSP.getTabText();
            if (sTabTitle.length() == 0) {
                V2CSwingUtil.showErrorMessage("空の文字列は設定できません。");
                return;
            }
            vBoardItem.setTabTitle(sTabTitle);
            titleChanged(vPanel);
        }
    }

    void paintAttributes(Graphics g) {
        int iTabCount = getPanelCount();
        // Nothing is painted when the tab row would be hidden: with one tab, unless single tabs
        // are shown.
        if (iTabCount <= (getTabGeometry().bShowSingleTab ? 0 : 1)) return;
        for (int iLoop = 0; iLoop < iTabCount; iLoop++) {
            V2CPanel vPanel = getPanelAt(iLoop);
            if (!(vPanel instanceof V2CListTable)) continue;

            // Bounds are fetched once per tab, on the first colour that is not null, and reused by
            // the later markers. getBoundsAt returns null for a tab that is not currently visible,
            // and such a tab is skipped.
            Rectangle vBounds = null;
            Color iCol = getTabColor(vPanel, vParentPane.
                                     iTabUnderlineColor);
            if (iCol != null) {
                vBounds = jTabbedPane.getBoundsAt(iLoop);
                if (vBounds != null) {
                    g.setColor(iCol);
                    // Underline: a 3-pixel strip on the bottom edge, inset 2 on the left. For
                    // bounds x=10, y=0, w=80, h=20 it fills (12, 17, 77, 3).
                    g.fillRect(vBounds.x + 2, vBounds.y + vBounds.height - 3,
                               vBounds.width - 3, 3);
                }
            }

            iCol = getTabColor(vPanel, vParentPane.
                               iTabLeftFlagColor);
            if (iCol != null) {
                if (vBounds == null) vBounds = jTabbedPane.getBoundsAt(iLoop);
                if (vBounds != null) {
                    g.setColor(iCol);
                    // Left flag: a 6-pixel-wide bar starting 2 pixels inside the top-left corner.
                    g.fillRect(vBounds.x + 2, vBounds.y + 2,
                               6, vBounds.height - 2);
                }
            }

            iCol = getTabColor(vPanel, vParentPane.
                               iTabOverlineColor);
            if (iCol != null) {
                if (vBounds == null) vBounds = jTabbedPane.getBoundsAt(iLoop);
                if (vBounds != null) {
                    g.setColor(iCol);
                    g.fillRect(vBounds.x + 2, vBounds.y + 1,
                               vBounds.width - 3, 3);
                }
            }

            iCol = getTabColor(vPanel, vParentPane.
                               iTabRightFlagColor);
            if (iCol != null) {
                if (vBounds == null) vBounds = jTabbedPane.getBoundsAt(iLoop);
                if (vBounds != null) {
                    // Right flag: an 8-pixel bar that ends 2 pixels before the right edge. For
                    // x=10, w=80 it gives iX=80, covering 80 to 87.
                    int iX = vBounds.x + vBounds.width - 8 - 2;
                    int iWidth = 8;
                    int iY = vBounds.y + 2;
                    int iHeight = vBounds.height - 4;
                    g.setColor(iCol);
                    g.fillRect(iX, iY, iWidth, iHeight);
                }
            }
        }
        // The base painting runs last, so it draws over these markers.
        super.paintAttributes(g);
    }

    /**
     * Maps the parent pane's setting for one marker position to a colour, where null means no
     * marker. Code 1 uses the item's own colour (the board item's colour or the favorite panel's
     * tab colour) and yields null for other panel types. Code 4 shows update status: a thread list
     * under auto update checking is yellow while updating, red when new responses are waiting and
     * green otherwise. Any other list table is yellow while updating. All other codes give null.
     */
    Color getTabColor(V2CPanel vPanel, int iPrivacy) {
        if (iPrivacy == 0) {
            return null;
        }
        if (iPrivacy == 1) {
            if (vPanel instanceof V2CBoardList) {
                return ((V2CBoardList)vPanel).getBoardItem().getColor(true);
            }
            if (vPanel instanceof V2CFavoriteList) {
                return ((V2CFavoritePanel)((V2CFavoriteList)vPanel).getItem()).
                    getTabColor();
            }
        }
        else if (iPrivacy == 4) {
            if (!(vPanel instanceof V2CListTable)) return null;
            if (vPanel instanceof V2CThreadList) {
                V2CThreadList vTList = (V2CThreadList)vPanel;
                if (vTList.isAutoUpdateChecking()) {
                    if (vTList.isUpdating()) {
                        return Color.YELLOW;
                    } else {
                        return vTList.getNewResToGetExists() ? Color.RED :
                            Color.GREEN;
                    }
                }
            }
            return ((V2CListTable)vPanel).isUpdating() ? Color.YELLOW : null;
        }
        return null;
    }

    boolean removePanel(int iSelection, V2CPanel vPanelToRemove) {
        // Only a panel that the base class actually removed is recorded as closed.
        if (!super.removePanel(iSelection, vPanelToRemove)) return false;
        addToClosedList(vPanelToRemove);
        return true;
    }

    /**
     * Returns true when the click was consumed. A single middle click restores the last closed
     * list only when the parent pane enables it, but not when the click lands on an existing tab
     * in the tab strip.
     */
    boolean paneClicked(MouseEvent e) {
        if (vParentPane.bRestoreTabWithWheelClick &&
            V2CSwingUtil.isSimpleClick(e, MouseEvent.BUTTON2) &&
            e.getClickCount() == 1) {
            if (e.getComponent() instanceof JTabbedPane && nAtPointer >= 0) {
                return false;
            }
            restoreLastClosedThreadList();
            return true;
        }
        return false;
    }

    void addToClosedList(V2CPanel vPanel) {
        // Closures during quitting are ignored so that shutting down does not fill the list. Only
        // V2CThreadList panels are recorded, keyed by their item.
        if (V2CApp.isQuitting() || !(vPanel instanceof V2CThreadList)) return;
        Object oKey = ((V2CThreadList)vPanel).getItem();
        synchronized (alClosedLists) {
            // Removing before adding moves a repeated item to the end, so each item appears once
            // and the end always holds the newest.
            alClosedLists.remove(oKey);
            alClosedLists.add(oKey);
            // Past 300 entries the oldest 100 are dropped: the 301st add leaves 201 entries.
            if (alClosedLists.size() > 300) {
                (alClosedLists.subList(0, 100)).clear();
            }
        }
    }

    /**
     * Walks from the newest entry, removing each one as it is visited. Entries already open in
     * this pane, or of a type not listed below, are discarded and the next older one is tried. The
     * first reopenable entry is opened and the loop stops, so a single call reopens at most one
     * list.
     */
    void restoreLastClosedThreadList() {
        synchronized (alClosedLists) {
            for (int iLoop = alClosedLists.size() - 1; iLoop >= 0; iLoop--) {
                Object oKey = alClosedLists.remove(iLoop);
                //既にこのタブパネルで開いているものは飛ばす
                V2CThreadList vMap = V2CThreadList.getThreadList(oKey);
                if (vMap != null && indexOfPanel(vMap) >= 0) continue;
                if (oKey instanceof V2CBoardItem) {
                    ((V2CBoardItem)oKey).open(false, true);
                } else if (oKey instanceof V2CFavoritePanel) {
                    ((V2CFavoritePanel)oKey).open(false, true);
                } else if (oKey instanceof V2CThreadViewPane) {
                    // A V2CThreadViewPane entry reopens the thread-tab list itself rather than
                    // using the stored object.
                    V2CThreadTabList.openThreadTabList();
                } else if (oKey instanceof V2CThreadViewHistory) {
                    V2CThreadViewHistoryList.
                        openThreadViewHistory((V2CThreadViewHistory)oKey);
                } else if (oKey instanceof V2CWebSearchItem) {
                    V2CWebSearchList.
                        openWebSearchList((V2CWebSearchItem)oKey);
                } else if (oKey instanceof V2CExtCommand) {
                    V2CThreadListByScript.
                        openThreadListByScriptList
                        ((V2CExtCommand)oKey, false, true);
                } else if (oKey == V2CAllLogList.oHistoryKey) {
                    V2CAllLogList.openAllLogs(true);
                } else {
                    continue;
                }
                break;
            }
        }
    }

    /**
     * A middle click on the tab that is already selected refreshes it: thread lists run
     * checkList(true) and RSS lists openList(true). Nothing happens when nAtPointer is negative or
     * names a different tab.
     */
    void clickedOnTab(boolean bOnExisting, int iButton) {
        if (!bOnExisting || iButton != MouseEvent.BUTTON2) return;
        int iSelection = jTabbedPane.getSelectedIndex();
        if (nAtPointer < 0 || nAtPointer != iSelection) return;
        V2CPanel vPanel = getSelectedPanel();
        if (vPanel instanceof V2CThreadList) {
            ((V2CThreadList)vPanel).checkList(true);
        } else if (vPanel instanceof V2CRSSEntryList) {
            ((V2CRSSEntryList)vPanel).openList(true);
        }
    }

    /**
     * Focuses its panel on a click; the cast requires the panel to be a Component.
     */
    private static class ClickListener extends MouseAdapter {
        V2CPanel vPanel;

        ClickListener(V2CPanel vPanel) {
            this.vPanel = vPanel;
        }

        public void mouseClicked(MouseEvent e) {
            ((Component)vPanel).requestFocusInWindow();
        }
    }
}
