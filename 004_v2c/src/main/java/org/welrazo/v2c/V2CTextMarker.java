/*
 * Keeps text markers, which are highlighted ranges over a thread's responses, as a packed value in
 * each thread's property under one key, and also keeps a shared list file of markers for all
 * threads. An instance is built from one thread item and holds its markers newest first. Each add,
 * change, delete or shift calls saveItems, which rewrites the property. On a thread's first
 * change, saveItems also records the thread in a static set and appends its key to a temp file.
 * saveMarkerList merges the queued threads into the list file, restoreTempFile refills the set
 * after an unclean exit, and createMarkerList builds rows for every saved marker sorted newest
 * first.
 */
package org.welrazo.v2c;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;

public class V2CTextMarker {
	/**
	 * The list file holds a version line "1", then one "boardURL|datName,packedValue" line per
	 * thread. The temp file holds one "boardURL|datName" key per line.
	 */
	private static final String sSaveFile = "txmarker.txt", sTmpFile = "txmkrtmp.txt";
	private static final String sSaveKey = "ThreadView.TextMarker:";
	/**
	 * Threads whose markers changed since the last merge, shared by every instance and the static
	 * methods. Entries are V2CThreadItem objects.
	 */
	private static final HashSet hsChangedThreads = new HashSet();

	static {
		restoreTempFile(); // 前回終了時に保存されていなかった場合のための復旧
	}

	// 変更されたスレのマーカーを一覧ファイルに反映する
	static void saveMarkerList() {
		// With nothing queued, the method returns before touching either file, so the temp file is
		// also kept.
		int iChanged = hsChangedThreads.size(), n = 0;
		if (iChanged == 0) return;
		V2CThreadItem vThreadItem;
		Map vmChangedThreads = new HashMap();
		Iterator iterator = hsChangedThreads.iterator();
		while (iterator.hasNext()) {
			vThreadItem = (V2CThreadItem) iterator.next();
			// The key is built exactly like the text before the first comma of a list-file line,
			// so the copy loop below can find and drop stale lines.
			vmChangedThreads.put(
				new StringBuffer().append(vThreadItem.getBoardURLString()).append('|').append(vThreadItem.getDatName()).toString(), vThreadItem);
		}

		// ファイルをリネームしてから新たに書き込む
		File vFile = V2CLocalFileHandler.getListFile(sSaveFile);
		// The current list is moved to this temp location and read back from there while the new
		// list is written at the original path. After a successful pass it stays there until the
		// next call deletes it on the line below.
		File vFileOld = V2CLocalFileHandler.getTempFile(sSaveFile);
		if (vFileOld.exists()) vFileOld.delete(); // 残っていたらおそらく前回保存時にエラーがあったので削除
		BufferedReader brin = null;
		BufferedWriter brout = null;
		int iSaved = 0;
		boolean bRenamed = false, bNewExist = false;
		// The loop runs once; it exists so the catch can break out. A return inside the try still
		// runs the finally, and it also skips the temp-file removal at the end.
		while (true) {
			try {
				// 失敗した場合は一時ファイルを残したまま戻る
				if (vFile.exists()) {
					bRenamed = vFile.renameTo(vFileOld);
					if (! bRenamed) return;
					brin = V2CLocalFileHandler.getBufferedReader(vFileOld, "UTF-8");
					if (brin == null) return;
					brout = V2CLocalFileHandler.getBufferedWriter(vFile, false, "UTF-8");
					if (brout == null) return;
					bNewExist = true;
					brout.write('1'); // Version 1
					brout.newLine();

					// A version other than "1" aborts. The finally then deletes the new file and
					// moves the old one back.
					if (! "1".equals(brin.readLine())) return;

					String sLine;
					int iResult;
					while (true) {
						sLine = brin.readLine();
						if (sLine == null) break;
						iResult = sLine.indexOf(',');
						// Lines without a comma, or with an empty key, are dropped. Lines of
						// queued threads are also dropped, because they are rewritten below from
						// current properties.
						if (iResult > 0 && ! vmChangedThreads.containsKey(sLine.substring(0, iResult))) {
							brout.write(sLine);
							brout.newLine();
							iSaved++;
						}
					}
				}
				if (brout == null) {
					brout = V2CLocalFileHandler.getBufferedWriter(vFile, false, "UTF-8");
					if (brout == null) return;
					bNewExist = true;
					brout.write('1'); // Version 1
					brout.newLine();
				}
				Set vkeys = vmChangedThreads.keySet();
				Iterator iter = vkeys.iterator();
				String sOrg;
				String sValue;
				while (iter.hasNext()) {
					sOrg = (String) iter.next();
					vThreadItem = (V2CThreadItem) vmChangedThreads.get(sOrg);
					// Threads with no fetched responses or with an empty marker value get no line,
					// so removing a thread's last marker removes its line.
					if (vThreadItem.getNResGet() <= 0) continue;
					sValue = (String) vThreadItem.getProperty().get(sSaveKey);
					if (sValue == null || sValue.length() <= 0) continue;
					brout.write(sOrg);
					brout.write(',');
					brout.write(sValue);
					brout.newLine();
					iSaved++;
				}
				// Success flag read by the finally; it is still 0 after an IOException or an early
				// return.
				n = 1;
			} catch (IOException e) {
				break;
			} finally {
				V2CLocalFileHandler.closeWriter(brout);
				V2CLocalFileHandler.closeReader(brin);
				if (n != 0) {
					// Only the version line was written, for example when every queued thread lost
					// its markers and no other lines existed.
					if (iSaved == 0) vFile.delete(); // 空のファイル
				} else {
					// Rollback: drop the partly written list and restore the renamed original.
					if (bNewExist) vFile.delete();
					if (bRenamed) vFileOld.renameTo(vFile);
				}
			}
			break;
		}
		// Reached after a successful pass or after an IOException; the early returns above skip
		// this removal.
		vFile = V2CLocalFileHandler.getListFile(sTmpFile);
		if (vFile.exists()) vFile.delete(); // 成功して不要になったか、次回起動時に復旧の必要がない
	}

	// 次回起動時に呼ぶ
	static void restoreTempFile() {
		// Each line is a key written by saveItems and resolved through V2CMain.getThreadItem.
		// Threads with no fetched responses are not queued, and an IOException keeps whatever was
		// read before it.
		File vFile = V2CLocalFileHandler.getListFile(sTmpFile);
		if (! vFile.exists()) return; // 異常終了していないのでファイルは存在しない
		String sLine;
		V2CThreadItem vThreadItem;
		BufferedReader brin = null;
		try {
			brin = V2CLocalFileHandler.getBufferedReader(vFile, "UTF-8");
			if (brin == null) return;
			while (true) {
				sLine = brin.readLine();
				if (sLine == null) break;
				vThreadItem = V2CMain.getThreadItem(sLine);
				if (vThreadItem != null && vThreadItem.getNResGet() > 0) hsChangedThreads.add(vThreadItem);
			}
		} catch (IOException e) {
		} finally {
			V2CLocalFileHandler.closeReader(brin);
		}
	}

	// 保存済みと変更中のマーカーを新しい順に並べた一覧を作る
	static ArrayList createMarkerList() {
		// Maps each thread item to its packed marker string. null is returned if the file cannot
		// be opened or its version line is not "1".
		Map vmMarkList = new HashMap();
		File vFile = V2CLocalFileHandler.getListFile(sSaveFile);
		if (vFile.exists()) {
			BufferedReader brin = null;
			try {
				brin = V2CLocalFileHandler.getBufferedReader(vFile, "UTF-8");
				if (brin == null) return null;
				String sLine;
				int iResult;
				V2CThreadItem vThreadItem;
				if (! "1".equals(brin.readLine())) return null;
				while (true) {
					sLine = brin.readLine();
					if (sLine == null) break;
					iResult = sLine.indexOf(',');
					if (iResult > 0) {
						vThreadItem = V2CMain.getThreadItem(sLine.substring(0, iResult));
						if (vThreadItem != null && vThreadItem.getNResGet() > 0) vmMarkList.put(vThreadItem, sLine.substring(iResult + 1));
					}
				}
			} catch (IOException e) {
			} finally {
				V2CLocalFileHandler.closeReader(brin);
			}
		}
		V2CThreadItem vThreadItem;
		String sValue;
		// Queued threads override the file: their current property value replaces the saved one,
		// and threads with no fetched responses are removed.
		if (hsChangedThreads.size() != 0) {
			Iterator iter = hsChangedThreads.iterator();
			while (iter.hasNext()) {
				vThreadItem = (V2CThreadItem) iter.next();
				if (vThreadItem.getNResGet() > 0) {
					sValue = (String) vThreadItem.getProperty().get(sSaveKey);
					vmMarkList.put(vThreadItem, sValue);
				} else {
					vmMarkList.remove(vThreadItem);
				}
			}
		}

		if (vmMarkList.size() == 0) return null;
		// Row layout: [0] formatted time, left null when the time is 0 or less; [1] comment; [2]
		// 1-based start response, so iResStart 4 gives "5"; [3] title; [4] board name; [5] the
		// marker item; [6] the thread item.
		SimpleDateFormat vDateFormat = new SimpleDateFormat("yy/MM/dd HH:mm");
		ArrayList vlDataList = new ArrayList();
		Object[] voData;
		long lTime;
		int i;
		V2CPackedPropValue[] vpvData;
		V2CTextMarkerItem vitem;
		Iterator iter = vmMarkList.keySet().iterator();
		while (iter.hasNext()) {
			vThreadItem = (V2CThreadItem) iter.next();
			sValue = (String) vmMarkList.get(vThreadItem);
			vpvData = V2CPackedPropValue.createPackedValueArray(sValue);
			if (vpvData != null) {
				for (i = 0; i < vpvData.length; i++) {
					vitem = new V2CTextMarkerItem(vpvData[i]);
					voData = new Object[7];
					lTime = vitem.getTime();
					if (lTime > 0L) {
						voData[0] = vDateFormat.format(new Date(lTime));
					}
					voData[1] = vitem.getComment();
					voData[2] = String.valueOf(vitem.iResStart + 1);
					voData[3] = vThreadItem.getTitle();
					voData[4] = vThreadItem.getBoardItem().getName();
					voData[5] = vitem;
					voData[6] = vThreadItem;
					vlDataList.add(voData);
				}
			}
		}
		int count = vlDataList.size();
		Object[] voData2 = vlDataList.toArray();
		// Sorts newest first. It returns the sign of the long difference instead of casting it to
		// int, which could overflow. With o1 at 1000 and o2 at 3000, l is 2000, so 1 is returned
		// and o1 goes after o2.
		Arrays.sort(voData2, new Comparator() {
			public int compare(Object o1, Object o2) {
				long l = ((V2CTextMarkerItem) ((Object[]) o2)[5]).getTime() - ((V2CTextMarkerItem) ((Object[]) o1)[5]).getTime();
				if (l < 0L) return -1;
				if (l > 0L) return 1;
				return 0;
			}
		});
		// Puts the sorted rows back into the same list.
		vlDataList.clear();
		for (i = 0 ; i < count; i++) vlDataList.add(voData2[i]);
		return vlDataList;
	}

	// マーカーがあるスレを変更済みとして登録する
	static void threadLogDeleted(V2CThreadItem vThreadItem) {
		// Only threads with a stored marker value are queued. Unlike saveItems, no temp-file line
		// is written here.
		if (vThreadItem.getProperty().get(sSaveKey) == null) return;
		if (! hsChangedThreads.contains(vThreadItem)) hsChangedThreads.add(vThreadItem);
	}

	/**
	 * vlItems is either null or non-empty: the constructor assigns it only for a count above 0,
	 * and deleteItem sets it to null when the last marker goes. Index 0 is the most recently added
	 * marker and has top priority.
	 */
	V2CThreadItem vThreadItem;
	V2CTextMarkerItem[] vlItems;

	public V2CTextMarker(V2CThreadItem vThreadItem) {
		this.vThreadItem = vThreadItem;
		V2CPackedPropValue[] vitems = vThreadItem.getProperty().getPackedValueArray(sSaveKey);
		if (vitems == null) return;
		ArrayList vlData = new ArrayList();
		for (int i = 0; i < vitems.length; i++) {
			vlData.add(new V2CTextMarkerItem(vitems[i]));
		}
		if (vlData.size() > 0) vlItems = (V2CTextMarkerItem[]) vlData.toArray(new V2CTextMarkerItem[vlData.size()]);
	}

	int getMarkerCount() {
		if (vlItems != null)
			return vlItems.length;
		else
			return 0;
	}

	V2CTextMarkerItem[] getMarkerItems() {
		return vlItems;

	}

	/**
	 * Flags every response index covered by any marker. For example, a marker over 2..4 with
	 * iLength 6 gives F,F,T,T,T,F. iLength must exceed every iResEnd.
	 */
	boolean[] createMatchArray(int iLength) {
		if (iLength <= 0 || vlItems == null || vlItems.length == 0) return null;
		boolean[] mtemp = new boolean[iLength];
		int i, j;
		V2CTextMarkerItem vt1;
		for (i = 0; i < vlItems.length; i++) {
			vt1 = vlItems[i];
			for (j = vt1.iResStart; j <= vt1.iResEnd; j++) mtemp[j] = true;
		}
		return mtemp;
	}

	/**
	 * Stops at the first marker whose rangeMatches reports true.
	 */
	boolean checkMatch(int iResStart, int iCharStart, int iResEnd, int iCharEnd) {
		if (vlItems == null) return false;
		boolean bResult = false;
		for (int i = 0; i < vlItems.length; i++) {
			if (vlItems[i].rangeMatches(iResStart, iCharStart, iResEnd, iCharEnd)) {
				bResult = true;
				break;
			}

		}
		return bResult;
	}

	void addItem(int iResStart, int iCharStart, int iResEnd, int iCharEnd, long lTime, V2CTextMarkerSP panelSPData) {
		// The new marker goes to index 0, ahead of the older ones.
		V2CTextMarkerItem vitemNew = new V2CTextMarkerItem(iResStart, iCharStart, iResEnd, iCharEnd, lTime, panelSPData);
		if (vlItems != null) {
			V2CTextMarkerItem[] vitemxs = new V2CTextMarkerItem[vlItems.length + 1];
			// 優先順位は新しく追加したものが一番上になる
			System.arraycopy(vlItems, 0, vitemxs, 1, vlItems.length);
			vitemxs[0] = vitemNew;
			vlItems = vitemxs;
		} else {
			vlItems = new V2CTextMarkerItem[1];
			vlItems[0] = vitemNew;
		}
		// 設定情報を保存
		saveItems();
	}

	// ダイアログを表示し、変更があったかを戻り値で答える
	static boolean changeMarker(V2CThreadItem vThreadItem, V2CTextMarkerItem vitemData) {
		V2CThreadPanel vPanel;
		V2CTextMarker vSelf = null;
		// An open panel's own marker object is used so that the on-screen markers and the property
		// stay in step. Otherwise a temporary instance is built from the property.
		vPanel = V2CThreadPanel.getOpenPanel(vThreadItem);
		if (vPanel != null) {
			vSelf = vPanel.getTextMarker();
		} else {
			vSelf = new V2CTextMarker(vThreadItem);
		}
		// The caller's item is looked up by range through matchRange. After a change, the caller's
		// copy takes the new settings by copyFrom.
		V2CTextMarkerItem vitem = vSelf.getMatchedTextMarkerItem(vitemData);
		boolean bChanged = false;
		if (vitem != null) {
			bChanged = vSelf.doChangeMarker(vitem, vPanel);
			if (bChanged) {
				vitemData.copyFrom(vitem);
				if (vPanel != null) vPanel.repaintDrawingArea();
			}
		} else {
			V2CSwingUtil.showErrorMessage("一致するマーカーが存在しません。");
		}
		return bChanged;
	}

	// ダイアログを表示し、変更があったかを戻り値で答える
	boolean changeMarker(int iLine, int iChar, V2CAbstractThreadPanel vPanel) {
		// The change goes ahead only when exactly one marker lies at the position; with none,
		// nothing happens.
		ArrayList vlArray = getTextMarkerItemAt(iLine, iChar);
		if (vlArray == null)
			return false;
		else if (vlArray.size() > 1) {
			V2CSwingUtil.showErrorMessage("一度に複数のマーカーを変更することはできません。");
			return false;
		}
		return doChangeMarker((V2CTextMarkerItem) vlArray.get(0), vPanel);
	}

	// ダイアログを表示し、変更があったかを戻り値で答える
	private boolean doChangeMarker(V2CTextMarkerItem vitemData, V2CAbstractThreadPanel vPanel) {
		V2CTextMarkerSP panelSPData = new V2CTextMarkerSP(vitemData);
		// When the dialog returns false, nothing is changed or saved.
		if (! panelSPData.showDialog()) return false;
		// ハイライトを再設定する
		vitemData.setHighlight(panelSPData);
		// The end argument is one past the marker's last response.
		if (vPanel != null) vPanel.clearKeywordHighlight(vitemData.iResStart, vitemData.iResEnd + 1);
		// 設定情報を保存
		saveItems();
		return true;
	}

	static boolean deleteMarker(V2CThreadItem vThreadItem, V2CTextMarkerItem vitemOne) {
		V2CThreadPanel vPanel;
		V2CTextMarker vSelf = null;
		boolean bDeleted = false;
		vPanel = V2CThreadPanel.getOpenPanel(vThreadItem);
		if (vPanel != null) {
			vSelf = vPanel.getTextMarker();
		} else {
			vSelf = new V2CTextMarker(vThreadItem);
		}
		V2CTextMarkerItem vitem = vSelf.getMatchedTextMarkerItem(vitemOne);
		if (vitem != null) {
			// 1個なので確認ダイアログは出さない
			ArrayList alist = new ArrayList();
			alist.add(vitem);
			bDeleted = vSelf.deleteMarkers(vitem.iResStart, vitem.iResEnd, alist, vPanel);
			if (bDeleted && vPanel != null) vPanel.repaintDrawingArea();
		}
		return bDeleted;
	}

	/**
	 * The clicked line is passed as both bounds; deleteMarkers widens the refresh range to the
	 * deleted markers.
	 */
	boolean deleteAt(int iLine, int iChar, V2CAbstractThreadPanel vPanel) {
		ArrayList vlArray = getTextMarkerItemAt(iLine, iChar);
		return deleteMarkers(iLine, iLine, vlArray, vPanel);
	}

	boolean deleteRange(int iLineStart, int iCharStart, int iLineEnd, int iCharEnd, V2CAbstractThreadPanel vPanel) {
		ArrayList vlArray = getTextMarkerItemInRange(iLineStart, iCharStart, iLineEnd, iCharEnd);
		return deleteMarkers(iLineStart, iLineEnd, vlArray, vPanel);
	}

	// 複数のときは確認ダイアログを表示する
	private boolean deleteMarkers(int iLineStart, int iLineEnd, ArrayList vlList, V2CAbstractThreadPanel vPanel) {
		if (vlList == null) return false;
		if (vlList.size() > 1) {
			boolean bConfirmed = V2CSwingUtil.showOKCancelDialog(
				new StringBuffer().append(vlList.size()).append("個のマーカーを削除します。").toString(),
				"マーカーの削除",
				JOptionPane.WARNING_MESSAGE
			);
			if (! bConfirmed) return false;
		}
		V2CTextMarkerItem vitem;
		int iMostTop = iLineStart, iMostBottom = iLineEnd;
		for (int i = 0; i < vlList.size(); i++) {
			vitem = (V2CTextMarkerItem) vlList.get(i);
			deleteItem(vitem);
			if (iMostTop > vitem.iResStart) iMostTop = vitem.iResStart;
			if (iMostBottom < vitem.iResEnd) iMostBottom = vitem.iResEnd;
		}
		if (vPanel != null) vPanel.clearKeywordHighlight(iMostTop, iMostBottom + 1);
		// 設定情報を保存
		saveItems();
		return true;
	}

	// 指定位置にマーカーがあるかどうか
	boolean anyTextMarkerItemAt(int iLine, int iChar) {
		// 範囲指定にする
		ArrayList vlArray = getTextMarkerItemInRange(iLine, iChar, iLine, iChar + 1);
		// The position is turned into a one-character range [iChar, iChar+1).
		return (vlArray != null);
	}

	private ArrayList getTextMarkerItemAt(int iLine, int iChar) {
		// 範囲指定にする
		return getTextMarkerItemInRange(iLine, iChar, iLine, iChar + 1);
	}

	private ArrayList getTextMarkerItemInRange(int iLineStart, int iCharStart, int iLineEnd, int iCharEnd) {
		if (vlItems == null) return null;
		ArrayList vlCovers = new ArrayList();
		ArrayList vlCoveredOne = new ArrayList();
		int i, iAnswer;
		V2CTextMarkerItem vtempTM;
		for (i = 0; i < vlItems.length; i++) {
			vtempTM = vlItems[i];
			// Only results 1 and 2 are collected. Only one group is returned, and the code-2 group
			// wins when it is non-empty; null means no match.
			iAnswer = vtempTM.checkRange(iLineStart, iCharStart, iLineEnd, iCharEnd);
			if (iAnswer == 1)
				vlCoveredOne.add(vtempTM);
			else if (iAnswer == 2) vlCovers.add(vtempTM);
		}
		// マーカーを囲むだけのほうが1つだけのものに優先する
		if (vlCovers.size() > 0) return vlCovers;
		if (vlCoveredOne.size() > 0) return vlCoveredOne;
		return null;
	}

	/**
	 * Adjusts markers after response resNo is removed; iCharEnd becomes the end character when a
	 * marker ended on resNo.
	 */
	void resDeleted(int resNo, int iCharEnd) {
		if (vlItems == null) return;
		boolean bFound = false;
		int i;
		V2CTextMarkerItem vitem;
		// Scanning from the end means deleteItem shrinking the array cannot shift indices that are
		// still to be visited. Take a marker over 3..6: deleting 1 gives 2..5; deleting 3 gives
		// 3..5 from character 0; deleting 6 gives 3..5 ending at iCharEnd; deleting 4 gives 3..5.
		// Markers ending before resNo are untouched.
		for (i = vlItems.length - 1; i >= 0; i--) {
			vitem = vlItems[i];
			if (resNo <= vitem.iResEnd) {
				bFound = true;
				if (resNo < vitem.iResStart) {
					// 範囲全体を前にずらす
					vitem.iResStart--;
					vitem.iResEnd--;
				} else if (vitem.iResStart == resNo && vitem.iResEnd == resNo)
					deleteItem(vitem); // その1つの1行のみの指定はもう要らないので消す
				else if (vitem.iResStart == resNo) {
					vitem.iCharStart = 0;
					vitem.iResEnd--;
				} else if (vitem.iResEnd == resNo) {
					vitem.iResEnd--;
					vitem.iCharEnd = iCharEnd;
				} else
					vitem.iResEnd--; // 範囲内
			}
		}
		if (bFound) saveItems();
	}

	/**
	 * Shifts markers for a response entering at resNo. For example, a marker over 3..6 becomes
	 * 4..7 for resNo 3, and 3..7 for resNo 5.
	 */
	void resMoved(int resNo) {
		if (vlItems == null) return;
		boolean bFound = false;
		int i;
		V2CTextMarkerItem vitem;
		for (i = vlItems.length - 1; i >= 0; i--) {
			vitem = vlItems[i];
			if (resNo <= vitem.iResEnd) {
				bFound = true;
				if (resNo <= vitem.iResStart) vitem.iResStart++; // 開始位置より前または一致
				if (resNo <= vitem.iResEnd) vitem.iResEnd++; // 終了位置より前または一致
			}
		}
		if (bFound) saveItems();
	}

	/**
	 * Returns the first range match in priority order, newest first.
	 */
	private V2CTextMarkerItem getMatchedTextMarkerItem(V2CTextMarkerItem vitem) {
		if (vlItems == null) return null;
		V2CTextMarkerItem vtemp;
		for (int i = 0; i < vlItems.length; i++) {
			vtemp = vlItems[i];
			if (vtemp.matchRange(vitem)) return vtemp;
		}
		return null;
	}

	/**
	 * Removal is by identity, not by range. For a length of 3 and i of 1, element 0 is copied
	 * first, then element 2 goes into slot 1.
	 */
	private void deleteItem(V2CTextMarkerItem vitemOne) {
		if (vlItems == null) return;
		int iSizeOriginal = vlItems.length;
		for (int i = 0; i < iSizeOriginal; i++) {
			if (vitemOne == vlItems[i]) {
				if (iSizeOriginal <= 1) {
					vlItems = null;
				} else {
					V2CTextMarkerItem[] vitems = new V2CTextMarkerItem[iSizeOriginal - 1];
					if (iSizeOriginal > 0) System.arraycopy(vlItems, 0, vitems, 0, i);
					if (i < iSizeOriginal) System.arraycopy(vlItems, i + 1, vitems, i, iSizeOriginal - i - 1);
					vlItems = vitems;
				}
				break;
			}
		}
	}

	// マーカーのあるレス番号だけを前に詰め、その個数を返す
	int getResNumsWithMarker(int[] iResNums, int iResCount, int iResAll) {
		if (vlItems == null) return 0;
		boolean[] bWithTextMarker = new boolean[iResAll];
		int iMarkerCount = vlItems.length, i, iEnd, j, iResNo, iNewLength = 0;
		V2CTextMarkerItem vitem;
		for (i = 0; i < iMarkerCount; i++) {
			vitem = vlItems[i];
			iEnd = Math.min(vitem.iResEnd, iResAll - 1);
			for (j = vitem.iResStart; j <= iEnd; j++) bWithTextMarker[j] = true;
		}
		for (j = 0; j < iResCount; j++) {
			iResNo = iResNums[j];
			if (bWithTextMarker[iResNo]) iResNums[iNewLength++] = iResNo;
		}
		return iNewLength;
	}

	// マーカーをプロパティに保存し、変更があれば一時ファイルに記録する
	void saveItems() {
		V2CProperty vprop = vThreadItem.getProperty();
		// The serialized value before the edit, with "" when absent, is compared with the value
		// after it.
		String sOrg = (String) vprop.get(sSaveKey, "");
		ArrayList vlData = new ArrayList();
		if (vlItems != null) {
			int i;
			V2CPackedPropValue vp;
			for (i = 0; i < vlItems.length; i++) {
				vp = vlItems[i].getSaveValue();
				// Items whose getSaveValue is null are left out of the stored array.
				if (vp != null) vlData.add(vp);
			}
			vprop.putPackedValueArray(sSaveKey, (V2CPackedPropValue[]) vlData.toArray(new V2CPackedPropValue[vlData.size()]));
		} else {
			vprop.remove(sSaveKey);
		}
		// Only a thread's first real change since it was queued appends its key to the temp file.
		// This lets restoreTempFile requeue the thread if saveMarkerList never runs.
		if ((! ((String) vprop.get(sSaveKey, "")).equals(sOrg)) && (! hsChangedThreads.contains(vThreadItem))) {
			hsChangedThreads.add(vThreadItem);
			File vFile = V2CLocalFileHandler.getListFile(sTmpFile);
			BufferedWriter bwout = null;
			try {
				bwout = V2CLocalFileHandler.getBufferedWriter(vFile, true, "UTF-8");
				if (bwout == null) return;
				bwout.write(vThreadItem.getBoardURLString());
				bwout.write('|');
				bwout.write(vThreadItem.getDatName());
				bwout.newLine();
			} catch (IOException e) {
			} finally {
				V2CLocalFileHandler.closeWriter(bwout);
			}
		}
	}
}
