/*
 * Shows the threads stored in a favorites panel as one thread-list tab, one list per panel.
 * openFavorite reuses or creates the list registered for the panel in the shared hmThreadList map,
 * then opens it under the panel's name and icon. Title, icon, saved-tab string and thread items
 * all come from the panel. displayList builds table rows from the panel's thread items, dropping
 * inactive threads unless all are shown. On a routine online refresh it either runs a round or
 * checks for updates and then rebuilds the rows.
 */
package org.welrazo.v2c;

import java.awt.Container;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class V2CFavoriteList extends V2CThreadList {
	static final V2CThreadListDefaultSort vThreadListDefaultSort =
		new V2CThreadListDefaultSort("FavoriteList.", "お気に入りのスレ一覧");

	V2CFavoritePanel vFavoritePanel;

	public static V2CFavoriteList openFavorite(V2CFavoritePanel vFavoritePanel, boolean bNewCache, boolean bActive) {
		return openFavorite(vFavoritePanel, bNewCache, bActive, false, false);
	}

	public static V2CFavoriteList openFavorite(V2CFavoritePanel vFavoritePanel, boolean bNewCache, boolean bActive, boolean bKeyDownLastState) {
		return openFavorite(vFavoritePanel, bNewCache, bActive, bKeyDownLastState, false);
	}

	public static V2CFavoriteList openFavorite(V2CFavoritePanel vFavoritePanel, boolean bNewCache, boolean bActive, boolean bKeyDownLastState, boolean bTabLocked) {
		V2CFavoriteList vFavoriteList;

		// The lookup and registration share one lock so that two callers cannot each create and
		// register a list for the same panel.
		synchronized (hmThreadList) {
			V2CThreadList vThreadList = getThreadList(vFavoritePanel);
			if (vThreadList instanceof V2CFavoriteList)
				vFavoriteList = (V2CFavoriteList)vThreadList;
			else {
				vFavoriteList = new V2CFavoriteList(vFavoritePanel);

				putThreadList(vFavoritePanel, vFavoriteList);
			}
		}

		vFavoriteList.setShowDatOchi();
		// This can only lock the tab; a false argument leaves an existing lock as it is.
		if (bTabLocked)
			vFavoriteList.setLocked(true);
		vFavoriteList.openThreadList(vFavoritePanel.getFavoriteName(),
					     vFavoritePanel.getIcon(),
					     bNewCache, bActive, bKeyDownLastState);
		return vFavoriteList;
	}

	static void closeFavorite(V2CFavoritePanel vFavoritePanel) {
		V2CThreadList vThreadList = getThreadList(vFavoritePanel);
		if (vThreadList instanceof V2CFavoriteList) {
			V2CThreadListPane vTableTabbedPane = V2CMain.getTablePane();

			// The list is removed only while it is actually a tab in the table pane.
			if (vTableTabbedPane.indexOfPanel(vThreadList) >= 0)
				vTableTabbedPane.removePanel(vThreadList);
		}
	}

	// お気に入り名変更に伴う処理
	static void setTabText(V2CFavoritePanel vFavoritePanel, String sOldValue) {
		V2CThreadList vThreadList = getThreadList(vFavoritePanel);
		if (vThreadList == null)
			return;

		Container vParent =
			SwingUtilities.getAncestorOfClass(V2CTabbedPane.class, vThreadList);

		// A list that is not inside a tabbed pane has no tab title to refresh.
		if (vParent == null)
			return;

		((V2CTabbedPane)vParent).titleChanged(vThreadList);
	}

	public V2CFavoriteList(V2CFavoritePanel vFavoritePanel) {
		this.vFavoritePanel = vFavoritePanel;
	}

	public String getSaveTabString() {
		int iIndex = vFavoritePanel.getIndex();
		// A panel index below zero is passed on as a null argument instead of a number.
		return createSaveTabString('F', (iIndex >= 0) ?String.valueOf(iIndex) :null);
	}

	public String getTitleString() {
		return vFavoritePanel.getFavoriteName();
	}

	public Icon getIcon() {
		return vFavoritePanel.getIcon();
	}

	public Icon getDefaultIcon() {
		return vFavoritePanel.getIcon();
	}

	public boolean canLock() {
		return true;
	}

	V2CThreadListDefaultSort getDefaultSort() {
		return vThreadListDefaultSort;
	}

	Object getItem() {
		return vFavoritePanel;
	}

	boolean displayList(boolean bRoutine) {
		return displayList(bRoutine, bDefShowDatOchi);
	}

	boolean displayList(boolean bRoutine, boolean bShowDatOchi) {
		boolean bAna = checkDisplayAll(bRoutine, bShowDatOchi);

		// Fetching happens only on a routine refresh while the application is online.
		boolean bFetch = bRoutine ?(V2CMain.isOnlineMode())	:false;

		// The first build records last response counts only when fetching without a round; after
		// checkUpdate the rows are rebuilt without recording.
		setNewThreadList(createFavoriteList(bAna, bFetch && !bRounding), bAna, true);

		if (bFetch) {
			if (bRounding)
				doRound();
			else {
				checkUpdate();

				setNewThreadList(createFavoriteList(bAna, false), bAna, false);
			}
		} else
			vExcludeBoards = null;
		return true;
	}

	ArrayList getAllThreadItems() {
		return getThreadItems();
	}

	ArrayList getThreadItems() {
		return vFavoritePanel.getThreadItems();
	}

	ArrayList createFavoriteList(boolean bAna, boolean bFetch) {
		// Counts from an earlier fetch are dropped up front, so they are gone even if this pass
		// records none.
		if (bFetch)
			hmLastNRes = null;

		ArrayList vList = vFavoritePanel.getThreadItems();
		int iSize = vList.size();

		// The loop runs only to filter (not showing all) or to record counts; showing all without
		// a fetch keeps the list untouched.
		if ((!bAna || bFetch) && iSize > 0) {
			ArrayList vFilteredList = bAna ?null :new ArrayList(iSize);
			HashMap vLastNRes = bFetch ?new HashMap() :null;

			for (int iIndex = 0; iIndex < iSize; iIndex++) {
				V2CThreadItem vThreadItem = (V2CThreadItem)vList.get(iIndex);

				if (vThreadItem.isActive()) {
					if (vFilteredList != null)
						vFilteredList.add(vThreadItem);

					// Only items whose getNResGet is above zero are recorded, keyed by item with
					// their getNRes value.
					if (!(vLastNRes == null || vThreadItem.getNResGet() <= 0))
						vLastNRes.put(vThreadItem, new Integer(vThreadItem.getNRes()));
				}
			}

			// If filtering leaves no active thread, the unfiltered list is kept, so dead threads
			// still show rather than an empty table.
			if (!(bAna || vFilteredList.size() <= 0))
				vList = vFilteredList;

			if (!(vLastNRes == null || vLastNRes.size() <= 0))
				hmLastNRes = vLastNRes;
		}

		// Each thread item is replaced in place by its row array, back to front, and that same
		// list is returned.
		for (int iIndex = vList.size() - 1; iIndex >= 0; iIndex--)
			vList.set(iIndex, createThreadListRowArray((V2CThreadItem)vList.get(iIndex)));

		return vList;
	}

	void setThreadList(List vList, boolean bAna, boolean bFetch) {
		// With bFetch the model takes the new list and the view scrolls to the top; otherwise the
		// current rows stay and, unless all are shown, inactive threads are pruned.
		if (bFetch)
			vtlTableModel.setNewList(vList);
		else
			// 生きているスレッドのみ(?)
			if (!bAna)
				vtlTableModel.removeInactiveThreads();

		vtlTableModel.initialSort(vThreadListDefaultSort);

		vtlTableModel.fireTableDataChanged();
		if (bFetch)
			scrollToRow(0);
	}

	void deleteThreadFromFavorite(V2CThreadItem vThreadItem) {
		vFavoritePanel.removeThread(vThreadItem);
	}

	void hideDatOchi() {
		displayList(false, false);
	}

	void listAllThread() {
		displayList(false, true);
	}

	void checkBeforePopup(V2CThreadItem[] vThreadList, JPopupMenu vMenu) {
		super.checkBeforePopup(vThreadList, vMenu);

		V2CAbstractAction vAction = V2CAction.getAction("AddToFavoriteM");
		if (vAction == null)
			return;

		if (vThreadList.length == 1) {
			// vThreadList[0] は null のことがある
			V2CThreadItem vThreadItem = vThreadList[0];
			// One selected row: the action is enabled only for a real item not already in this
			// favorite; several rows always enable it.
			vAction.setEnabled(vThreadItem != null && !vFavoritePanel.contains(vThreadItem));
		} else
			vAction.setEnabled(true);
	}

	int getRoundInterval() {
		return 10000;
	}

	boolean isAutoUpdateCheckEnabled() {
		return true;
	}

	String getBaseIconName() {
		return "Favorite";
	}
}
