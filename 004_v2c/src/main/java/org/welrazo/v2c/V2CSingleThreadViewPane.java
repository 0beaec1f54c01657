/*
 * Manages one column of tabs in the thread view. Each tab shows a thread, image, web or other
 * panel. alHistories keeps one back/forward TabHistory per tab in tab order, and addPanel,
 * removePanel, setPanelAt and movePanel keep it in step with the tabs. Closed threads are recorded
 * so a middle click can reopen them. A drop target accepts panel moves from the same parent pane
 * and text drops, and opens any http line in a text drop as a link. While the column has no tabs,
 * a focusable placeholder panel carries the ThreadView key bindings; it is removed when the first
 * tab arrives and put back when the last one closes.
 */
package org.welrazo.v2c;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;

public class V2CSingleThreadViewPane extends V2CSingleTabbedPane {
	/**
	 * Decides on every drag event whether the drag may go on, and carries out the drop.
	 */
	private class DropListener implements DropTargetListener {
		/**
		 * Returns 0 after accepting the drag and -1 to reject it. A panel drag is accepted only as
		 * MOVE, and only when it started in this pane's parent pane. A panel drag from another
		 * parent is rejected without checking for text, because of the else-if.
		 */
		int checkTargetTab(DropTargetDragEvent evt) {
			if ((evt.getSourceActions() & (DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY)) == 0)
				return -1;
			if (evt.isDataFlavorSupported(V2CPanelTransferable.dfPanelFlavor)) {
				if (V2CTabbedPane.vDnDSourcePane == vParentPane) {
					evt.acceptDrag(DnDConstants.ACTION_MOVE);
					return 0;
				}
			} else if (evt.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				evt.acceptDrag(DnDConstants.ACTION_COPY);
				return 0;
			}
			return -1;
		}
		/**
		 * Acceptance is already signalled inside checkTargetTab, so only the reject case is
		 * handled here.
		 */
		void checkDrag(DropTargetDragEvent evt) {
			if (checkTargetTab(evt) < 0) {
				evt.rejectDrag();
			}
		}
		public void dragEnter(DropTargetDragEvent evt) {
			checkDrag(evt);
		}
		public void dragOver(DropTargetDragEvent evt) {
			checkDrag(evt);
		}
		public void dropActionChanged(DropTargetDragEvent evt) {
			checkDrag(evt);
		}
		public void dragExit(DropTargetEvent evt) {}
		public void drop(DropTargetDropEvent evt) {
			// Only transfers made within this JVM are handled.
			if (!evt.isLocalTransfer()) {
				evt.rejectDrop();
				return;
			}
			// Keeps only the actions that both sides allow. For example, source actions MOVE|COPY
			// and drop action MOVE give MOVE.
			int nDropAction = evt.getSourceActions() & evt.getDropAction();
			if ((nDropAction & (DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY)) == 0) {
				evt.rejectDrop();
				return;
			}
			boolean bPanelFlavor;
			boolean bStringFlavor;
			// The panel flavor takes priority; the string flavor is checked only when the panel
			// flavor is absent.
			if (bPanelFlavor = evt.isDataFlavorSupported(V2CPanelTransferable.dfPanelFlavor)) {
				bStringFlavor = false;
			} else {
				bStringFlavor = evt.isDataFlavorSupported(DataFlavor.stringFlavor);
			}
			// A panel may only be moved and text may only be copied; any other pairing, such as a
			// panel dropped with COPY, is rejected.
			if ((bPanelFlavor && nDropAction == DnDConstants.ACTION_MOVE) || (bStringFlavor && nDropAction == DnDConstants.ACTION_COPY)) {
				evt.acceptDrop(nDropAction);
				Transferable trans = evt.getTransferable();
				if (bPanelFlavor) {
					// This is the single pane the drag started from; null means no source pane was
					// recorded, so the drop fails.
					V2CSingleTabbedPane pane = vParentPane.vPressedSingleTabbedPane;
					if (pane == null) {
						evt.dropComplete(false);
						return;
					}
					Object obj;
					try {
						obj = trans.getTransferData(V2CPanelTransferable.dfPanelFlavor);
					} catch (Exception e) {
						evt.dropComplete(false);
						return;
					}
					// The transferred object must be the same instance the parent pane recorded as
					// being dragged. Otherwise the drop is treated as stale.
					if (obj != vParentPane.vDraggedPanel) {
						evt.dropComplete(false);
						return;
					}
					// Moves the source pane's tab at nAtPointer to index 0 of this pane, and
					// reports movePanel's result as the drop outcome.
					evt.dropComplete(vParentPane.movePanel(pane, pane.nAtPointer, V2CSingleThreadViewPane.this, 0));
				} else if (bStringFlavor) {
					ArrayList<String> alData = new ArrayList<String>();
					BufferedReader reader = null;
					try {
						String strData = (String)trans.getTransferData(DataFlavor.stringFlavor);
						if (strData != null) {
							reader = new BufferedReader(new StringReader(strData));
							String line;
							while ((line = reader.readLine()) != null)
								alData.add(line);
						}
					} catch (Exception e) {
						// If reading fails, the lines read before the failure stay in alData and
						// are still processed below.
						V2CLocalFileHandler.closeReader(reader);
					}
					int nCount = alData.size();
					if (nCount < 0) {
						evt.dropComplete(false);
						return;
					}
					String item;
					for (int i = 0; i < nCount; i++) {
						item = (String)alData.get(i);
						if (item.startsWith("http://")) {
							V2CMiscUtil.openUnknownLink(item, true, true, false, false, true);
						}
					}
					// The drop is reported as complete even when no line was a link.
					evt.dropComplete(true);
				} else
					evt.dropComplete(false);
			} else
				evt.rejectDrop();
		}
	}

	/**
	 * Back/forward list of thread items for one tab. A null entry stands for a panel that is not a
	 * thread panel, and nHistoryIndex points at the current entry.
	 */
	private static class TabHistory {
		final ArrayList alHistory = new ArrayList();
		int nHistoryIndex = 0;
		/**
		 * Seeded with one entry so that index 0 is valid from the start.
		 */
		TabHistory(V2CPanel pan) {
			if (pan instanceof V2CThreadPanel)
				alHistory.add(((V2CThreadPanel)pan).getThreadItem());
			else
				alHistory.add(null);
		}
		/**
		 * Walks left from the current entry, skipping nulls and items with no fetched responses.
		 * The index stays at the last entry checked, even when null is returned. For example, with
		 * [A, null, B] at index 2, it skips the null at 1, then returns A at index 0 if A has
		 * responses.
		 */
		V2CThreadItem back() {
			if (nHistoryIndex <= 0)
				return null;
			V2CThreadItem ti;
			while (nHistoryIndex > 0) {
				ti = (V2CThreadItem)alHistory.get(--nHistoryIndex);
				if (ti != null && ti.getNResGet() > 0)
					return ti;
			}
			return null;
		}
		/**
		 * Mirror of back(): walks right, skipping nulls and items with no fetched responses.
		 */
		V2CThreadItem forward() {
			if (nHistoryIndex >= alHistory.size() - 1)
				return null;
			V2CThreadItem ti;
			while (nHistoryIndex < alHistory.size() - 1) {
				ti = (V2CThreadItem)alHistory.get(++nHistoryIndex);
				if (ti != null && ti.getNResGet() > 0)
					return ti;
			}
			return null;
		}
		/**
		 * Makes pan's item the current entry. It does nothing if the item is already current,
		 * drops every entry after the current one, then appends. For example, [A, B, C] at index 0
		 * plus D gives [A, D] at index 1.
		 */
		void add(V2CPanel pan) {
			V2CThreadItem ti = null;
			if (pan instanceof V2CThreadPanel) {
				ti = ((V2CThreadPanel)pan).getThreadItem();
			}
			if (ti == alHistory.get(nHistoryIndex))
				return;
			for (int i = alHistory.size() - 1; i > nHistoryIndex; i--) {
				alHistory.remove(i);
			}
			int count = alHistory.size();
			// After the truncation the last entry is the current one. A null there (a non-thread
			// panel) is replaced rather than kept, so non-thread entries do not pile up.
			if (count > 0) {
				V2CThreadItem tiEnd = (V2CThreadItem)alHistory.get(count - 1);
				if (tiEnd == null)
					alHistory.remove(count - 1);
				else if (ti == tiEnd)
					return;
			}
			alHistory.add(ti);
			nHistoryIndex = alHistory.size() - 1;
		}
		/**
		 * Returns null for an out-of-range index instead of throwing.
		 */
		V2CThreadItem get(int i) {
			if (i < 0 || i >= alHistory.size())
				return null;
			return (V2CThreadItem)alHistory.get(i);
		}
		int size() {
			return alHistory.size();
		}
	}

	/**
	 * Recently closed thread items, newest at the end. The list is guarded by its own lock and
	 * kept at a bounded size by addToClosedThread.
	 */
	final ArrayList alClosedThreads = new ArrayList();
	/**
	 * One TabHistory per tab, aligned with the tab indices; any tab insert, removal or swap must
	 * be mirrored here.
	 */
	final ArrayList alHistories = new ArrayList();
	/**
	 * Transparent placeholder shown while the column is empty, so ThreadView keys still reach a
	 * focus target.
	 */
	final JPanel jpKeyPanel;
	/**
	 * True while super.setPanelAt runs. If removePanel is reached during the replacement, it
	 * returns right after super.removePanel and keeps the tab's history, which setPanelAt then
	 * extends.
	 */
	boolean bInSetPanelAt;
	/**
	 * Records whether the first click on a tab already fetched updates, so the following double
	 * click does not also force an explicit update.
	 */
	boolean bThreadUpdatedOnSingleClick;

	/**
	 * Registers the drop target and builds the key placeholder. A click on the pane first tries a
	 * wheel-click restore, and only otherwise moves focus to the placeholder.
	 */
	public V2CSingleThreadViewPane(V2CPackedPropValue p, String strTabName, V2CTabbedPane vp) {
		super(p, strTabName, vp);
		// The DropTarget constructor binds itself to this component, so no reference to it needs
		// to be kept.
		new DropTarget(V2CSingleThreadViewPane.this, DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY, new DropListener());
		JPanel jp = new JPanel();
		jp.setOpaque(false);
		jpKeyPanel = jp;
		jp.setFocusable(true);
		// Input methods are turned off so key strokes reach the bindings instead of text
		// composition.
		jp.enableInputMethods(false);
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				if (paneClicked(evt))
					return;
				jpKeyPanel.requestFocusInWindow();
			}
		});
		V2CInputMap.setKeyBind(jp, JComponent.WHEN_FOCUSED, "ThreadView");
		add(jp, BorderLayout.CENTER);
	}

	String getPopupMenuName() { return "ThreadViewColumn"; }

	/**
	 * Mode buttons follow the focused panel and are disabled for panels that are not thread
	 * panels. History and progress are refreshed here only when the parent has more than one child
	 * pane.
	 */
	void setFocusedPanel(V2CPanel focused) {
		super.setFocusedPanel(focused);
		if (focused instanceof V2CThreadPanel)
			((V2CThreadPanel)focused).setModeButtons();
		else
			V2CThreadViewPane.disableModeButtons();
		if (vParentPane.getChildPaneCount() > 1) {
			updateHistoryAndProgress();
		}
	}

	/**
	 * Always passes false to super; this class handles the placeholder itself, and only when the
	 * column has no panels.
	 */
	boolean requestFocusToPanel(boolean bRequestToKeyPanel, boolean bSkipTemp) {
		boolean bRet = super.requestFocusToPanel(false, bSkipTemp);
		if (bRequestToKeyPanel && getPanelCount() <= 0) {
			jpKeyPanel.requestFocusInWindow();
		}
		return bRet;
	}

	/**
	 * Without its own tab geometry, this column defers to the parent pane. Otherwise it flips
	 * between scroll and wrap layout for this column only, after checkTabConfig approves the new
	 * combination, and saves the column config before applying it.
	 */
	void toggleTabLayout() {
		if (vTabGeometry == null) {
			vParentPane.toggleTabLayout();
			return;
		}
		boolean bScrollTabLayout = !vTabGeometry.bScrollTabLayout;
		if (!V2CTabbedPane.bTabLayoutChangeable || !V2CTabbedPane.checkTabConfig(vTabGeometry.nTabPosition, vTabGeometry.bFlatTab, bScrollTabLayout, vTabGeometry.nLimitTabWidth)) {
			return;
		}
		vTabGeometry.bScrollTabLayout = bScrollTabLayout;
		vParentPane.saveColumnConf();
		jTabbedPane.setTabLayoutPolicy(bScrollTabLayout ? JTabbedPane.SCROLL_TAB_LAYOUT : JTabbedPane.WRAP_TAB_LAYOUT);
	}

	/**
	 * Steps back through the tab's history. It skips the panel's current item and any item already
	 * open in a panel of the parent pane, then opens the first remaining item in the background at
	 * this tab index. Returns false when the history runs out.
	 */
	boolean goBackHistory(V2CThreadPanel pan) {
		int index = indexOfPanel(pan);
		if (index < 0)
			return false;
		TabHistory th = (TabHistory)alHistories.get(index);
		if (th == null)
			return false;
		V2CThreadItem init = pan.getThreadItem();
		V2CThreadItem ti;
		do {
			ti = th.back();
			if (ti == null)
				return false;
		} while (ti == init || ((pan = V2CThreadPanel.getOpenPanel(ti)) != null && vParentPane.indexOfPanel(pan) >= 0));
		V2CThreadOpenRequest req = new V2CThreadOpenRequest();
		req.setNotForceDisplayPane(true);
		req.setOpenBackground(true);
		req.setTabIndex(index);
		ti.open(false, false, req);
		return true;
	}

	/**
	 * Notifies the selection listeners, then picks a key for the thread-view history and the title
	 * bar by panel type. The key is the thread item, the shared image-panel Class object, the web
	 * panel's key object, or the title string.
	 */
	void updateHistoryAndProgress() {
		super.updateHistoryAndProgress();
		V2CPanel panSelected = getSelectedPanel();
		if (panSelected == null) {
				// With no selection, the title bar is cleared and no listeners are notified.
				V2CMain.setNameOnTitleBar(null);
			return;
		}
		ArrayList alSelectionListeners = ((V2CThreadViewPane)vParentPane).alSelectionListeners;
		for (int i = 0; i < alSelectionListeners.size(); i++) {
			((V2CTabSelectionListener)alSelectionListeners.get(i)).tabSelected(panSelected);
		}
		Object objThreadItem = null;
		if (panSelected instanceof V2CThreadPanel) {
			objThreadItem = ((V2CThreadPanel)panSelected).getThreadItem();
		} else if (panSelected instanceof V2CImagePanel) {
			objThreadItem = imagePanelClass == null ? (imagePanelClass = classForName("org.welrazo.v2c.V2CImagePanel")) : imagePanelClass;
		} else if (panSelected instanceof V2CWebBrowserPanel) {
			objThreadItem = ((V2CWebBrowserPanel)panSelected).getKeyObject();
			V2CThreadViewPane.disableModeButtons();
			((V2CThreadViewPane)vParentPane).vpLastPainted = null;
			((Component)panSelected).requestFocusInWindow();
		} else if (panSelected != null) {
			objThreadItem = panSelected.getTitleString();
		}
		if (objThreadItem != null) {
			V2CThreadViewHistory.moveToHistoryTop(objThreadItem);
		}
		V2CMain.setNameOnTitleBar(objThreadItem);
	}

	/**
	 * A web panel uses its own history first. Forward always counts as moved, while back counts
	 * only when isBackEnabled is true. Locked panels are not moved through the tab history.
	 */
	boolean historyMove(boolean bForward) {
		V2CPanel pan = getSelectedPanel();
		if (pan instanceof V2CWebBrowserPanel) {
			V2CWebBrowserPanel wbp = (V2CWebBrowserPanel)pan;
			boolean bMoved;
			if (bForward) {
				bMoved = true;
				wbp.forward();
			} else if (wbp.isBackEnabled()) {
				bMoved = true;
				wbp.back();
			} else
				bMoved = false;
			if (bMoved)
				return true;
		}
		if (pan != null && pan.isLocked())
			return false;
		int nIndex = getSelectedIndex();
		if (nIndex < 0)
			return false;
		return historyMove(nIndex, bForward, vParentPane.indexOfPanel(pan));
	}

	/**
	 * Steps the history of tab nIndex and opens the resulting item with nMoveDestination as its
	 * tab index. Returns false when there is no history or nowhere to step.
	 */
	private boolean historyMove(int nIndex, boolean bForward, int nMoveDestination) {
		TabHistory th = (TabHistory)alHistories.get(nIndex);
		if (th == null)
			return false;
		V2CThreadItem ti = bForward ? th.forward() : th.back();
		if (ti == null)
			return false;
		V2CThreadOpenRequest req = new V2CThreadOpenRequest();
		req.setTabIndex(nMoveDestination);
		ti.open(false, false, req);
		return true;
	}

	/**
	 * Turns focusability on while the first tab is added, or while a single child is set, and
	 * removes the placeholder for the first tab. If no position is given, grouping applies: the
	 * new thread goes right after the last tab of the same board. For example, tabs [A(b1), B(b2),
	 * C(b1)] plus a b1 thread give nInsertAt 3.
	 */
	int addPanel(V2CPanel pan, int nPaneIndex, int nInsertAt) {
		int nCount = getPanelCount();
		boolean bFirstTab = nCount == 0;
		boolean bMakeComponentFocusable = bFirstTab || bSingleChildSet;
		if (bMakeComponentFocusable) {
			setFocusable(true);
			if (bFirstTab) {
				remove(jpKeyPanel);
			}
		}
		V2CThreadPanel vtp = pan instanceof V2CThreadPanel ? (V2CThreadPanel)pan : null;
		try {
			if (pan instanceof V2CWebBrowserPanel)
				V2CMain.saveCurrentState();
			int nLimit;
			// The grouping applies only after UI init, with no explicit position, a thread panel,
			// nAddTabPositionC set to 0 and at least one existing tab; if no tab matches the
			// board, nInsertAt stays negative.
			if (V2CMain.isUIInitialized() && nInsertAt < 0 && vtp != null && vParentPane.nAddTabPositionC == 0 && (nLimit = getPanelCount() - 1) >= 0) {
				V2CBoardItem bi = vtp.getThreadItem().getBoardItem();
				for (int i = nLimit; i >= 0; i--) {
					V2CPanel pan2 = getPanelAt(i);
					if (pan2 instanceof V2CThreadPanel && bi == ((V2CThreadPanel)pan2).getThreadItem().getBoardItem()) {
						nInsertAt = i + 1;
						break;
					}
				}
			}
			nInsertAt = super.addPanel(pan, nPaneIndex, nInsertAt);
		} finally {
			// Restored in finally so focusability is reset even if super.addPanel throws.
			if (bMakeComponentFocusable) {
				setFocusable(false);
			}
		}
		// 履歴への登録
		alHistories.add(nInsertAt, new TabHistory(pan));
		// Twitter
		if (vtp != null && V2CTwitterUtil.isFilterStreamType(vtp.getThreadItem())) {
			V2CTwitterUserStream.restartFilterLater();
		}
		return nInsertAt;
	}

	/**
	 * Captures the selection and focus before removing. bUpdateSelected is false during
	 * setPanelAt, during a multi-tab close, or when the global flag is off. When it is true and a
	 * different thread panel ends up selected, that panel's uncached responses are fetched.
	 */
	boolean removePanel(int nIndex, V2CPanel pan) {
		V2CPanel panFocusOwnerCandidate = getSelectedPanel();
		boolean bFocusOwnerIsInside = panFocusOwnerCandidate != null && ((Component)panFocusOwnerCandidate).isFocusOwner();
		boolean bActiveSingleTabbedPane = vParentPane.getActiveSinglePane() == this;
		if (!V2CApp.isQuitting() && pan instanceof V2CWebBrowserPanel)
			V2CMain.saveCurrentState();
		boolean bUpdateSelected = !bInSetPanelAt && !bClosingMultipleTabs && V2CThreadPanel.bUpdateSelectedTab;
		V2CPanel panSelectedOld = bUpdateSelected ? panFocusOwnerCandidate : null;
		int nInitialCount = getPanelCount();
		// Focusability is turned on when the column will drop to zero tabs, or to a single tab
		// whose tab strip is hidden.
		boolean bMakeComponentFocusable = nInitialCount == 1 || (nInitialCount == 2 && !getTabGeometry().bShowSingleTab);
		if (bMakeComponentFocusable) {
			setFocusable(true);
		}
		int nCount;
		try {
			if (!super.removePanel(nIndex, pan))
				return false;
			if (bInSetPanelAt)
				return true;
			// 履歴から削除
			if (nIndex >= 0 && (nCount = getPanelCount()) == nInitialCount - 1) {
				alHistories.remove(nIndex);
			} else
				nCount = getPanelCount();
			// Once the last tab is gone, shared painting and image state is cleared and the
			// placeholder is put back. Focus moves to it only if the removed panel held focus.
			if (nCount == 0) {
				((V2CThreadViewPane)vParentPane).vpLastPainted = null;
				V2CThreadPanel.clearImgOwner();
				if (vParentPane.getActiveSinglePane() == this) {
					V2CThreadViewPane.disableModeButtons();
				}
				V2CMain.notifyAllDisplayTabClosed();
				add(jpKeyPanel, BorderLayout.CENTER);
				if (bFocusOwnerIsInside) {
					jpKeyPanel.requestFocusInWindow();
				}
			} else if (bSingleChildSet && bFocusOwnerIsInside) {
				cmpSingleChild.requestFocusInWindow();
			}
		} finally {
			if (bMakeComponentFocusable) {
				setFocusable(false);
			}
		}
		// If the tab that slid into the removed slot is selected, its thread moves to the top of
		// the view history.
		if (nCount > 0 && nIndex < nCount && nIndex == getSelectedIndex()) {
			V2CPanel panNext = getPanelAt(nIndex);
			if (panNext instanceof V2CThreadPanel) {
				V2CThreadViewHistory.moveToHistoryTop(((V2CThreadPanel)panNext).getThreadItem());
			}
		}
		addToClosedThread(pan);
		if (bUpdateSelected) {
			V2CPanel panSelectedNew = getSelectedPanel();
			if (panSelectedNew instanceof V2CThreadPanel && panSelectedNew != panSelectedOld) {
				updateResNotCached((V2CThreadPanel)panSelectedNew);
			}
		}
		return true;
	}

	/**
	 * Records the outgoing panel as closed, replaces it, then extends the existing tab history
	 * instead of starting a new one, so back can return to the previous thread.
	 */
	public int setPanelAt(int nIndex, V2CPanel pan) {
		addToClosedThread(getPanelAt(nIndex));
		bInSetPanelAt = true;
		int i = super.setPanelAt(nIndex, pan);
		bInSetPanelAt = false;
		TabHistory th = (TabHistory)alHistories.get(i);
		if (th != null) {
			th.add(pan);
		}
		return i;
	}

	/**
	 * Once the tab move succeeds, the history entries at the two indices are swapped.
	 */
	boolean movePanel(int nPanelIndexA, int nPanelIndexB) {
		if (!super.movePanel(nPanelIndexA, nPanelIndexB))
			return false;
		Object objA = alHistories.get(nPanelIndexA);
		Object objB = alHistories.get(nPanelIndexB);
		alHistories.set(nPanelIndexA, objB);
		alHistories.set(nPanelIndexB, objA);
		return true;
	}

	/**
	 * Closes thread tabs that are not new threads, have nothing fetched or nothing left to get,
	 * and are not unread. bClosingMultipleTabs suppresses per-tab selection updates and is reset
	 * on every exit. Removal runs from the last collected panel back to the first.
	 */
	void removeThreadPanelsWithoutNewRes() {
		int nCount = getPanelCount();
		if (nCount == 0)
			return;
		bClosingMultipleTabs = true;
		V2CPanel panSelectedInitial = getSelectedPanel();
		ArrayList al = new ArrayList();
		V2CPanel pan;
		V2CThreadPanel vtp;
		V2CThreadItem ti;
		for (int i = 0; i < nCount; i++) {
			pan = getPanelAt(i);
			if (pan instanceof V2CThreadPanel && !(vtp = (V2CThreadPanel)pan).isNewThread() &&
					((ti = vtp.getThreadItem()).getNResGet() <= 0 || ti.getNResToGet() <= 0) && !ti.getUnread()) {
				al.add(pan);
			}
		}
		nCount = al.size();
		if (nCount == 0) {
			bClosingMultipleTabs = false;
			return;
		}
		// Confirmation, showing the tab count, is asked for only when warnings are enabled and
		// more than one tab would close.
		if (vParentPane.bWarnBeforeClosingTabs && nCount > 1) {
			if (!V2CSwingUtil.showOKCancelWarningDialog((new StringBuffer()).append(nCount).append(" 個のタブを閉じようとしています。").toString())) {
				bClosingMultipleTabs = false;
				return;
			}
		}
		for (int i = nCount - 1; i >= 0; i--) {
			removePanel((V2CPanel)al.get(i));
		}
		// A locked tab that was selected before stays selected.
		if (panSelectedInitial != null && panSelectedInitial.isLocked()) {
			setSelectedPanel(panSelectedInitial);
		}
		bClosingMultipleTabs = false;
		repaint();
	}

	// リンク状態の客観通知
	void linkStateChanged(V2CLink link) {
		V2CPanel panSelected = getSelectedPanel();
		if (panSelected instanceof V2CThreadPanel)
			((V2CThreadPanel)panSelected).linkStateChanged(link);
	}

	// サムネイル画像の作成完了通知
	void imageThumbnailCreated(V2CLink link) {
		V2CPanel panSelected = getSelectedPanel();
		if (panSelected instanceof V2CThreadPanel)
			((V2CThreadPanel)panSelected).imageThumbnailCreated(link);
	}

	// サムネイル画像の状態更新に伴う通知
	boolean imageThumbnailUpdated(V2CImageSet imgset) {
		// Returns false when the selected panel is not a thread panel.
		V2CPanel panSelected = getSelectedPanel();
		if (panSelected instanceof V2CThreadPanel)
			return ((V2CThreadPanel)panSelected).imageThumbnailUpdated(imgset);
		return false;
	}

	/**
	 * Requests a save of the tab state, except before UI init or while the app is quitting.
	 */
	public void stateChanged(ChangeEvent e) {
		super.stateChanged(e);
		if (!V2CMain.isUIInitialized() || V2CApp.isQuitting())
			return;
		((V2CThreadViewPane)vParentPane).vPaneTabStateSaver.requestSave();
	}

	/**
	 * Opens the tab-title dialog for the selected saved thread; the tab is refreshed only if the
	 * item reports a change.
	 */
	void setTabTitle() {
		V2CPanel pan = getSelectedPanel();
		if (!(pan instanceof V2CThreadPanel))
			return;
		V2CThreadItem ti = ((V2CThreadPanel)pan).getThreadItem();
		if (ti == null || ti instanceof V2CNewThreadItem)
			return;
		V2CTabTitleSP tts = new V2CTabTitleSP(ti);
		if (!tts.showDialog())
			return;
		if (ti.setTabTitle(tts))
			titleChanged(pan);
	}

	/**
	 * Nothing is painted unless tabs are visible: more than one tab, or at least one when single
	 * tabs are shown. Each thread tab's bounds are fetched once, only when first needed. For
	 * bounds x=100, y=0, w=80, h=20, the underline is (102, 17, 77, 3) and the right flag is (170,
	 * 2, 8, 16).
	 */
	void paintAttributes(Graphics g) {
		V2CTabGeometry vtg = getTabGeometry();
		int nCount = getPanelCount();
		if (nCount <= (vtg.bShowSingleTab ? 0 : 1))
			return;
		Color col;
		Rectangle rcTab;
		V2CPanel pan;
		V2CThreadItem ti;
		String strValue;
		for (int i = 0; i < nCount; i++) {
			pan = getPanelAt(i);
			if (!(pan instanceof V2CThreadPanel))
				continue;
			rcTab = null;
			if ((col = getTabColor(pan, vParentPane.iTabUnderlineColor)) != null) {
				if ((rcTab = jTabbedPane.getBoundsAt(i)) != null) {
					g.setColor(col);
					g.fillRect(rcTab.x + 2, rcTab.y + rcTab.height - 3, rcTab.width - 3, 3);
				}
			}
			if ((col = getTabColor(pan, vParentPane.iTabLeftFlagColor)) != null) {
				if (rcTab == null)
					rcTab = jTabbedPane.getBoundsAt(i);
				if (rcTab != null) {
					g.setColor(col);
					g.fillRect(rcTab.x + 2, rcTab.y + 2, 6, rcTab.height - 2);
				}
			}
			if ((col = getTabColor(pan, vParentPane.iTabOverlineColor)) != null) {
				if (rcTab == null)
					rcTab = jTabbedPane.getBoundsAt(i);
				if (rcTab != null) {
					g.setColor(col);
					g.fillRect(rcTab.x + 2, rcTab.y + 1, rcTab.width - 3, 3);
				}
			}
			if ((col = getTabColor(pan, vParentPane.iTabRightFlagColor)) != null) {
				if (rcTab == null)
					rcTab = jTabbedPane.getBoundsAt(i);
				if (rcTab != null) {
					int X = rcTab.x + rcTab.width - 8 - 2;
					int width = 8;
					int Y = rcTab.y + 2;
					int height = rcTab.height - 4;
					g.setColor(col);
					g.fillRect(X, Y, width, height);
				}
			}
			if (((V2CThreadPanel)pan).hasTabImage()) {
				if (rcTab == null)
					rcTab = jTabbedPane.getBoundsAt(i);
				((V2CThreadPanel)pan).paintTabImage((Graphics2D)g, rcTab);
			}
			// The count is first drawn in the background colour at x-1 and x+2 as a halo, then in
			// the count colour at x and x+1 for weight. It is shifted 12 pixels right when icons
			// are shown.
			if (vParentPane.bShowResToGet && (strValue = (ti = ((V2CThreadPanel)pan).getThreadItem()).getResNumToGetForLabel()) != null) {
				if (rcTab == null)
					rcTab = jTabbedPane.getBoundsAt(i);
				if (rcTab != null) {
					int x = rcTab.x + (vtg.bShowIcon ? 12 : 0);
					int y = rcTab.y + g.getFont().getSize();
					g.setColor(getBackground());
					g.drawString(strValue, x + 2, y);
					g.drawString(strValue, x - 1, y);
					col = V2CTabbedPane.vResToGetColor;
					g.setColor(col != null ? col : ti.getStateColor0());
					g.drawString(strValue, x, y);
					g.drawString(strValue, x + 1, y);
				}
			}
		}
		super.paintAttributes(g);
	}

	/**
	 * Kind 0, any panel that is not a thread panel, and unknown kinds give null. Kind 1 gives the
	 * board colour, 2 the label colour, 3 the label colour falling back to the board colour, 4 the
	 * state colour, and 5 the reply background.
	 */
	Color getTabColor(V2CPanel pan, int nKind) {
		if (nKind == 0)
			return null;
		if (!(pan instanceof V2CThreadPanel))
			return null;
		V2CThreadItem ti = ((V2CThreadPanel)pan).getThreadItem();
		switch (nKind) {
			case 1:
				return ti.getBoardItem().getColor(true);
			case 2:
				V2CThreadLabel th = ti.getThreadLabel();
				return th != null ? th.getColor() : null;
			case 3:
				Color col;
				th = ti.getThreadLabel();
				col = th != null ? th.getColor() : null;
				return col != null ? col :
					ti.getBoardItem().getColor(true);
			case 4:
				return ti.getStateColor();
			case 5:
				return ((V2CThreadPanel)pan).getTabBGColorWithReply();
			default:
		}
		return null;
	}

	// ホイールクリックで閉じたタブを復元した場合、trueを返す。
	boolean paneClicked(MouseEvent evt) {
		// A single middle click over a tab of the JTabbedPane is left to tab handling. Anywhere
		// else it attempts a restore and returns true even if nothing was reopened.
		if (vParentPane.bRestoreTabWithWheelClick && V2CSwingUtil.isSimpleClick(evt, MouseEvent.BUTTON2) && evt.getClickCount() == 1) {
			if (evt.getComponent() instanceof JTabbedPane && nAtPointer >= 0) {
				return false;
			}
			restoreLastClosedThreadPanel();
			return true;
		}
		return false;
	}

	/**
	 * Moves the item to the end without duplicating it, keeping only items with fetched responses.
	 * Above 300 entries the oldest 100 are dropped, so 301 becomes 201. The parent pane's list is
	 * told regardless of the response count.
	 */
	void addToClosedThread(V2CPanel pan) {
		if (!(pan instanceof V2CThreadPanel) || pan instanceof V2CNewThreadPanel)
			return;
		V2CThreadItem ti = ((V2CThreadPanel)pan).getThreadItem();
		if (ti == null)
			return;
		synchronized (alClosedThreads) {
			alClosedThreads.remove(ti);
			if (ti.getNResGet() > 0)
				alClosedThreads.add(ti);
			if (alClosedThreads.size() > 300) {
				alClosedThreads.subList(0, 100).clear();
			}
		}
		((V2CThreadViewPane)vParentPane).addToClosedThreads(ti);
	}

	/**
	 * Scans from newest to oldest, pruning items with no responses or already open, and opens the
	 * first remaining one. A pane index is requested only when this column is not the first pane.
	 */
	void restoreLastClosedThreadPanel() {
		synchronized (alClosedThreads) {
			for (int i = alClosedThreads.size() - 1; i >= 0; i--) {
				V2CThreadItem ti = (V2CThreadItem)alClosedThreads.get(i);
				if (ti.getNResGet() <= 0 || V2CThreadPanel.getOpenPanel(ti, true) != null) {
					alClosedThreads.remove(i);
					continue;
				}
				V2CThreadOpenRequest req = null;
				int nPaneIndex = vParentPane.getSinglePaneIndex(this);
				if (nPaneIndex > 0) {
					req = new V2CThreadOpenRequest();
					req.setPaneIndex(nPaneIndex);
				}
				V2CThreadPanel.open(ti, false, true, req);
				break;
			}
		}
	}

	/**
	 * Fetches updates only when the item has responses not yet cached.
	 */
	private static void updateResNotCached(V2CThreadPanel vtp) {
		if (vtp.getThreadItem().getNResNotCached(true) > 0)
			vtp.updateThread();
	}

	/**
	 * Bulk tab removals share one pattern: remember the selection, remove, then fetch uncached
	 * responses if a different thread panel became selected.
	 */
	void removeAllTabs(boolean bIncludeLockedTabs) {
		boolean bVpaneUpdateSelectedTab = V2CThreadPanel.bUpdateSelectedTab;
		V2CPanel panSelectedOld = bVpaneUpdateSelectedTab ? getSelectedPanel() : null;
		super.removeAllTabs(bIncludeLockedTabs);
		if (!bVpaneUpdateSelectedTab)
			return;
		V2CPanel panSelectedNew = getSelectedPanel();
		if (panSelectedNew instanceof V2CThreadPanel && panSelectedNew != panSelectedOld) {
			updateResNotCached((V2CThreadPanel)panSelectedNew);
		}
	}

	/**
	 * The refresh applies only when bothSides is true.
	 */
	void removeLeftTabs(boolean bothSides) {
		boolean bVpaneUpdateSelectedTab = bothSides && V2CThreadPanel.bUpdateSelectedTab;
		V2CPanel panSelectedOld = bVpaneUpdateSelectedTab ? getSelectedPanel() : null;
		super.removeLeftTabs(bothSides);
		if (!bVpaneUpdateSelectedTab)
			return;
		V2CPanel panSelectedNew = getSelectedPanel();
		if (panSelectedNew instanceof V2CThreadPanel && panSelectedNew != panSelectedOld) {
			updateResNotCached((V2CThreadPanel)panSelectedNew);
		}
	}

	void removeRightTabs(boolean leftAndRightTabs) {
		boolean bVpaneUpdateSelectedTab = leftAndRightTabs && V2CThreadPanel.bUpdateSelectedTab;
		V2CPanel panSelectedOld = bVpaneUpdateSelectedTab ? getSelectedPanel() : null;
		super.removeRightTabs(leftAndRightTabs);
		if (!bVpaneUpdateSelectedTab)
			return;
		V2CPanel panSelectedNew = getSelectedPanel();
		if (panSelectedNew instanceof V2CThreadPanel && panSelectedNew != panSelectedOld) {
			updateResNotCached((V2CThreadPanel)panSelectedNew);
		}
	}

	void removeOtherTabs() {
		boolean bVpaneUpdateSelectedTab = V2CThreadPanel.bUpdateSelectedTab;
		V2CPanel panSelectedOld = bVpaneUpdateSelectedTab ? getSelectedPanel() : null;
		super.removeOtherTabs();
		if (!bVpaneUpdateSelectedTab)
			return;
		V2CPanel panSelectedNew = getSelectedPanel();
		if (panSelectedNew instanceof V2CThreadPanel && panSelectedNew != panSelectedOld) {
			updateResNotCached((V2CThreadPanel)panSelectedNew);
		}
	}

	/**
	 * ns is the newly selected index after rotation; a negative value means there is nothing to
	 * refresh.
	 */
	int rotatePanel(int nRotateCount) {
		int ns = super.rotatePanel(nRotateCount);
		if (ns < 0 || !V2CThreadPanel.bUpdateSelectedTab)
			return ns;
		V2CPanel panSelectedNew = getPanelAt(ns);
		if (!(panSelectedNew instanceof V2CThreadPanel))
			return ns;
		V2CThreadPanel vpanSelectedNew = (V2CThreadPanel)panSelectedNew;
		if (vpanSelectedNew.getThreadItem().getNResNotCached(true) > 0) {
			vpanSelectedNew.updateThread();
		}
		return ns;
	}

	/**
	 * Acts only when the click landed on the tab that is now selected. A single click fetches
	 * updates if any are uncached; a double click forces an explicit update only when the first
	 * click did not fetch.
	 */
	void clickedOnTab(boolean bClickedOnTab, int nClickCount) {
		if (!bClickedOnTab)
			return;
		int newSelectedIndex = jTabbedPane.getSelectedIndex();
		if (nAtPointer < 0 || nAtPointer != newSelectedIndex)
			return;
		V2CPanel panSelectedNew = getSelectedPanel();
		if (!(panSelectedNew instanceof V2CThreadPanel))
			return;
		V2CThreadPanel vpanSelectedNew = (V2CThreadPanel)panSelectedNew;
		if (nClickCount <= 1) {
			bThreadUpdatedOnSingleClick = V2CThreadPanel.bUpdateSelectedTab && vpanSelectedNew.getThreadItem().getNResNotCached(true) > 0;
			if (bThreadUpdatedOnSingleClick) {
				vpanSelectedNew.updateThread();
			}
		} else if (nClickCount == 2 && !bThreadUpdatedOnSingleClick)
			vpanSelectedNew.updateThreadExplicit();
	}

	/**
	 * Cached lazily by updateHistoryAndProgress and used as a key shared by all image panels.
	 */
	static Class imagePanelClass;
	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, keeping it
	 * as the cause.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
		}
	}
}
