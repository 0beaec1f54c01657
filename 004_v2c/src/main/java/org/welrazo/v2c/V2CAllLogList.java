/*
 * Shows one thread list of every thread, across all boards, that has at least one fetched
 * response. A single instance is shared, registered under oHistoryKey and created on first open.
 * displayList gathers a row per matching thread and shows them; when asked to update while online
 * and not in a round, it checks for updates and shows the same rows again. bHideDatOchi narrows
 * the rows to active threads that mayBeNotDatOchi accepts.
 */
package org.welrazo.v2c;

import java.util.ArrayList;

import javax.swing.Icon;

public class V2CAllLogList
	extends V2CThreadList
{
	static final String sLabel = "全既得ログ";
	static final V2CThreadListDefaultSort vThreadListDefaultSort
	 = new V2CThreadListDefaultSort("AllLogList.", sLabel + "のスレ一覧");
	/**
	 * A fresh empty array is a unique object, so this key matches only itself.
	 */
	static final Object oHistoryKey = new byte[0];

	static void openAllLogs(boolean bShow)
	{
		openAllLogs(bShow, false);
	}
	static void openAllLogs(boolean bShow, boolean bLocked)
	{
		V2CAllLogList vTL;
		V2CThreadList vTLLocal;
		// Lookup and creation share the hmThreadList lock so concurrent callers end up with one
		// instance.
		synchronized (hmThreadList) {
			vTLLocal = getThreadList(oHistoryKey);
			if (vTLLocal instanceof V2CAllLogList) {
				vTL = (V2CAllLogList)vTLLocal;
			} else {
				vTL = new V2CAllLogList();
				putThreadList(oHistoryKey, vTL);
			}
		}
		if (bLocked) vTL.setLocked(true);
		vTL.openThreadList(sLabel, V2CThreadItem.getDefaultIcon(), false, bShow);
	}

	boolean bHideDatOchi;

	public String getSaveTabString() {return createSaveTabString('A', "");}

	public String getTitleString() {return sLabel;}
	public Icon getIcon() {return V2CThreadItem.getDefaultIcon();}
	public Icon getDefaultIcon() {return V2CThreadItem.getDefaultIcon();}

	public boolean canLock() {return true;}

	V2CThreadListDefaultSort getDefaultSort() {return vThreadListDefaultSort;}
	Object getItem() {return oHistoryKey;}

	boolean displayList(boolean bUpdate)
	{
		int i, j, nThreadPos;
		ArrayList alRows = new ArrayList();
		V2CBoardItem[] vaBoard = V2CBBS.getAllBoards();
		if (vaBoard != null) {
			for (i = 0, nThreadPos = 0; i < vaBoard.length; ++i) {
				V2CThreadItem[] vaThread = vaBoard[i].getBoardHashMap().getThreads(false);
				if (vaThread == null) continue;
				for (j = 0; j < vaThread.length; ++j) {
					V2CThreadItem vThread = vaThread[j];
					// Skips empty slots and threads with no fetched responses.
					if (vThread == null || vThread.getNResGet() <= 0) continue;
					// When hiding, a thread must be active and pass mayBeNotDatOchi to stay.
					if (bHideDatOchi && (!vThread.isActive() || !vThread.mayBeNotDatOchi())) continue;
					alRows.add(createThreadListRowArray(vThread));
					++nThreadPos;
				}
			}
			// The count covers only the rows kept after filtering.
			V2CMain.setMessage("既得ログ総数： " + nThreadPos);
		}

	//初回
		setNewThreadList(alRows, true, true);
	//更新
		if (bUpdate && V2CMain.isOnlineMode() && !bRounding) {
			// After the update check, the same row list is shown again with false as the last
			// argument.
			checkUpdate();
			setNewThreadList(alRows, true, false);
		}
		return true;
	}
	/**
	 * Clears the hide flag before the superclass call, so the next listing includes every thread.
	 */
	void listAllThread()
	{
		bHideDatOchi = false;
		super.hideDatOchi();
		bShowAllThreads = true;
	}
	void hideDatOchi()
	{
		bHideDatOchi = true;
		super.hideDatOchi();
	}

	String getBaseIconName() {return "Thread";}
}
