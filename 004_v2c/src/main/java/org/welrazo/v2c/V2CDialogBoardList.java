package org.welrazo.v2c;

import java.util.ArrayList;
import java.util.List;

/**
 * Thread list of one board shown inside a dialog (past log warehouse, next thread search). The
 * rows are given by the dialog through setThreads; the list never reads subject.txt itself.
 */
public class V2CDialogBoardList extends V2CBoardList {

	/**
	 * bNextThreadList marks the next thread search list, which shows thread birth times against
	 * the original thread and has no popup menu.
	 */
	public V2CDialogBoardList(V2CBoardItem vBoardItem, boolean bNextThreadList) {
		super(vBoardItem, new V2CThreadListTableModel(true), true);
		this.bNextThreadList = bNextThreadList;
	}

	/**
	 * Shows the threads of the list, in that order.
	 */
	void setThreads(List lThreads) {
		ArrayList alRows = new ArrayList(lThreads.size());
		for (int i = 0; i < lThreads.size(); i++)
			alRows.add(createThreadListRowArray((V2CThreadItem)lThreads.get(i)));
		setThreadList(alRows, true, true);
	}

	/**
	 * Shows the candidate threads in the given order. Birth times older than a day before
	 * ltOriginalBirthday are drawn grey and those after ltRecentTime red.
	 */
	void setThreads(V2CThreadItem[] vThreads, long ltOriginalBirthday, long ltRecentTime) {
		this.ltOriginalBirthday = ltOriginalBirthday;
		this.ltRecentTime = ltRecentTime;
		ArrayList al = new ArrayList(vThreads.length);
		for (int i = 0; i < vThreads.length; i++)
			al.add(vThreads[i]);
		setThreads(al);
	}

	V2CThreadItem getThreadItem(int nRow) {
		return vtlTableModel.getThreadItem(nRow);
	}
}
