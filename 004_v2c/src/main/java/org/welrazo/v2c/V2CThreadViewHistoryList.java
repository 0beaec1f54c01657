/*
 * Shows a thread-list tab built from a thread view history, in either a viewed-threads mode or a
 * written-threads mode chosen by bWriteList. openThreadViewHistory reuses the list registered for
 * the history under the hmThreadList lock, or creates and registers one. It then applies the mode
 * and lock options before opening the tab. displayList filters the history's items into rows and
 * may then start an update check. The mode also selects the default sort settings, the saved tab
 * code and the default ordered column.
 */
package org.welrazo.v2c;

import java.util.ArrayList;

import javax.swing.Icon;

public class V2CThreadViewHistoryList extends V2CThreadList {

	/**
	 * Values for nListType: UNCHANGED keeps the list's current mode, which matters when an
	 * existing list is reused.
	 */
	static final int UNCHANGED = 0, ALL = 1, WRITELIST = 2;

	static final V2CThreadListDefaultSort vViewHistoryDefaultSort =
	  new V2CThreadListDefaultSort(
	  "ThreadViewHistoryList.", "履歴のスレ一覧");

	static final V2CThreadListDefaultSort vWriteHistoryDefaultSort =
	  new V2CThreadListDefaultSort(
	  "ThreadWriteHistoryList.", "書き込み履歴のスレ一覧");

	V2CThreadViewHistory vtvHistory;
	boolean bWriteList;

	static void openThreadViewHistory(V2CThreadViewHistory vtvHistory) {
		openThreadViewHistory(vtvHistory, true, UNCHANGED, false);
	}

	static void openThreadViewHistory(V2CThreadViewHistory vtvHistory,
	  boolean bDisplay, int nListType, boolean bLock) {
		V2CThreadViewHistoryList list;
		// The lookup and registration share one lock, so two concurrent calls cannot register two
		// lists for the same history.
		synchronized (hmThreadList) {
			V2CThreadList threadList = getThreadList(vtvHistory);
			if (threadList instanceof V2CThreadViewHistoryList) {
				list = (V2CThreadViewHistoryList)threadList;
			} else {
				list = new V2CThreadViewHistoryList(vtvHistory);
				putThreadList(vtvHistory, list);
			}
		}
		list.setShowDatOchi();
		if (nListType != UNCHANGED) {
			list.bWriteList = nListType == WRITELIST;
		}
		if (bLock) {
			list.setLocked(true);
		}
		list.openThreadList("スレ履歴",
		  V2CThreadViewHistory.getDefaultIcon(), false, bDisplay);
	}

	public V2CThreadViewHistoryList(V2CThreadViewHistory vtvHistory) {
		this.vtvHistory = vtvHistory;
	}

	public String getSaveTabString() {
		// The tab code records the mode, 'W' for writes and 'H' for views, so a restored tab
		// reopens in the same mode.
		return createSaveTabString(bWriteList ? 'W' : 'H', "");
	}

	public String getTitleString() {
		return "スレ履歴";
	}

	public Icon getIcon() {
		return V2CThreadViewHistory.getDefaultIcon();
	}

	public Icon getDefaultIcon() {
		return V2CThreadViewHistory.getDefaultIcon();
	}

	public boolean canLock() {
		return true;
	}

	V2CThreadListDefaultSort getDefaultSort() {
		return bWriteList ? vWriteHistoryDefaultSort : vViewHistoryDefaultSort;
	}

	Object getItem() {
		return vtvHistory;
	}

	boolean displayList(boolean bCheckUpdate) {
		return displayList(bCheckUpdate, bDefShowDatOchi);
	}

	boolean displayList(boolean bCheckUpdate, boolean bShowDatOchi) {
		// When bListAll is true, the activity and writability filters below are skipped.
		boolean bListAll = checkDisplayAll(bCheckUpdate, bShowDatOchi);
		ArrayList itemList = vtvHistory.getThreadItems();
		int size = itemList.size();
		ArrayList aList = new ArrayList();
		for (int i = 0; i < size; i++) {
			V2CThreadItem item = (V2CThreadItem)itemList.get(i);
			if (bWriteList) {
				// In write mode, items with no write time are always excluded, even when listing
				// everything.
				if (item.getTLastWrite() <= 0) {
					continue;
				}
				if (!bListAll && (!item.maybeActive() || !item.isWritable())) {
					continue;
				}
			} else {
				if (!bListAll && (!item.isActive() || !item.mayBeNotDatOchi())) {
					continue;
				}
			}
			aList.add(createThreadListRowArray(item));
		}
		// Rows are shown immediately; after checkUpdate the same rows are set again with a
		// different final argument.
		setNewThreadList(aList, true, true);
		if (bCheckUpdate && V2CMain.isOnlineMode()) {
			if (bRounding) {
				doRound();
			} else {
				checkUpdate();
				setNewThreadList(aList, true, false);
			}
		}
		return true;
	}

	/**
	 * Write mode orders by column 8 by default; -1 is returned in view mode.
	 */
	int defaultOrderedColumn() {
		return bWriteList ? 8 : -1;
	}

	void hideDatOchi() {
		displayList(false, false);
	}

	void listAllThread() {
		displayList(false, true);
	}

	int getRoundInterval() {
		return 1000;
	}

	boolean isAutoUpdateCheckEnabled() {
		return true;
	}

	String getBaseIconName() {
		return "History";
	}
}
