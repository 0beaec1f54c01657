/*
 * Keeps one shared combo box of recently viewed threads, along with other entries such as web
 * browser keys, the image panel class and strings. A static block loads display and update
 * settings from user properties into static fields, and the static methods do nothing or return a
 * default while no instance exists, otherwise delegating to it. The constructor restores history
 * from a text file of "boardURL,datName" lines. Each change to the list calls
 * classStateSaver.requestSave, whose doSaveState writes the file back through saveHistory.
 * ListRenderer builds each label from those same static flags.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.plaf.LabelUI;
import javax.swing.plaf.basic.BasicLabelUI;

/**
 * スレ履歴用JComboBoxクラス
 */
public class V2CThreadViewHistory extends V2CHistory {
	/**
	 * Refresh modes used when a thread is opened from the history; persisted as "N" or "A", and
	 * UPDATE_NO by removing the key.
	 */
	private static final int UPDATE_NO = 0;
	static final int UPDATE_WHEN_NEW = 1;
	static final int UPDATE_ALWAYS = 2;

	static final String sHistFile = "thrdhist.txt";

	static final String sKeyPrefix = "ThreadViewHistory.";
	static final String sShowBBSNameKey = sKeyPrefix + "ShowBBSName";
	static final String sShowBoardNameKey = sKeyPrefix + "ShowBoardName";
	static final String sUpdateOnSelectionKey = sKeyPrefix + "UpdateOnSelection";
	static final String sMaxSaveNumberKey = sKeyPrefix + "MaxSaveNumber";
	static final String sWriteSaveNumberKey = sKeyPrefix + "WriteSaveNumber";
	static final String sWidthKey = sKeyPrefix + "Width";
	static final String sNewTabWithSimpleClickKey = sKeyPrefix + "NewTabWithSimpleClick";
	static final String sConfKey = sKeyPrefix + "Conf";

	/**
	 * Its doSaveState resets its timer and then runs saveHistory.
	 */
	static ClassStateSaver classStateSaver = new ClassStateSaver(600);

	private static final int nDefMaxHist   = 100;
	private static final int nDefWriteHist = 20;

	/**
	 * nMaxHist caps how many entries saveHistory writes, while nWriteHist is the number of
	 * posted-to threads it keeps looking for before stopping.
	 */
	static int nMaxHist;
	static int nWriteHist;
	static int nMaxRowCount = 20;

	/**
	 * Set only by createThreadViewHistory; every static helper checks it for null first.
	 */
	static V2CThreadViewHistory vThreadViewHistory;
	static boolean bShowBBSName;
	static boolean bShowBoardName;
	static boolean bNewTabWithSimpleClick;
	static boolean bShowResToGet;
	static int nUpdateOnSelection;

	static Icon iIcon;

	Dimension dMinimum = new Dimension();

	static Class imagePanelClass;
	static Class basicLabelUIClass;

	static {
		V2CProperty vProp = V2CMain.getUserProperty();

		bShowBBSName = vProp.getBoolean(sShowBBSNameKey, true);
		bShowBoardName = vProp.getBoolean(sShowBoardNameKey);

		String sValue = vProp.get(sUpdateOnSelectionKey);

		// A stored "true" is rewritten as "N" so later reads see the letter form. Only a leading
		// 'A' or 'N' changes the mode; any other value, or a missing key, leaves UPDATE_NO.
		if (sValue != null && sValue.length() > 0) {
			if (sValue.equals("true")) {
				sValue = "N";
				vProp.put(sUpdateOnSelectionKey, sValue);
			}

			char cValue = sValue.charAt(0);

			if (cValue == 'A') {
				nUpdateOnSelection = UPDATE_ALWAYS;
			} else if (cValue == 'N') {
				nUpdateOnSelection = UPDATE_WHEN_NEW;
			}
		}

		nMaxHist = vProp.getInt(sMaxSaveNumberKey, nDefMaxHist);
		nWriteHist = vProp.getInt(sWriteSaveNumberKey, nDefWriteHist);
		bNewTabWithSimpleClick = vProp.getBoolean(sNewTabWithSimpleClickKey);
		// On first run the packed Conf value gets its 'n' flag, so the res-to-get prefix starts
		// enabled.
		if (V2CApp.isFirstTime()) vProp.put(sConfKey, "n");

		V2CPackedPropValue pValue = vProp.getPackedValue(sConfKey);

		if (pValue != null) {
			bShowResToGet = pValue.getBoolean('n');
		}

		iIcon = V2CSwingUtil.getItemIcon("History");
	}

	static Icon getDefaultIcon() {
		return iIcon;
	}

	/**
	 * 履歴の設定ダイアログを表示
	 */
	static void configHistory() {
		V2CHistorySP vOption = createHistorySP();

		boolean bOK = vOption.showDialog();

		if (bOK) postConfigHistory(vOption);
	}

	static V2CHistorySP createHistorySP() {
		int nCondUpdate = nUpdateOnSelection;
		// Reports width 0 when no combo has been created yet.
		int nWidth = (vThreadViewHistory != null) ? vThreadViewHistory.getFixedWidth() : 0;

		return new V2CHistorySP(
			bShowBBSName,
			bShowBoardName,
			nCondUpdate == UPDATE_WHEN_NEW,
			nCondUpdate == UPDATE_ALWAYS,
			bNewTabWithSimpleClick,
			nMaxHist,
			nWriteHist,
			nWidth
		);
	}

	/**
	 * Each setter returns early or skips the property write when its value is unchanged.
	 */
	static void postConfigHistory(V2CHistorySP vOption) {
		setShowBBSName(vOption.getShowBBSName());
		setShowBoardName(vOption.getShowBoardName());
		setUpdateOnSelection(vOption.getCondUpdateOnSelection(), vOption.getUpdateOnSelection());
		setNewTabWithSimpleClick(vOption.getNewTabWithSimpleClick());
		setHistoryMaxSaveNumber(vOption.getMaxSaveNum(), vOption.getMaxPostSaveNum());

		boolean bNeedRevalidate = false;
		boolean bConfResToGet = vOption.getShowResToGet();

		// Toggling the res-to-get prefix changes every label's text length, so the combo is
		// revalidated. The flag is stored as "n" or its key is removed.
		if (bConfResToGet != bShowResToGet) {
			bNeedRevalidate = true;
			bShowResToGet = bConfResToGet;

			V2CProperty vProp = V2CApp.getUserProperty();

			if (bConfResToGet) {
				vProp.put(sConfKey, "n");
			} else {
				vProp.remove(sConfKey);
			}
		}

		V2CThreadViewHistory vThreadViewHistory = V2CThreadViewHistory.vThreadViewHistory;

		if (vThreadViewHistory != null) {
			vThreadViewHistory.setComponentSize(sWidthKey, vOption.getFixedWidth());

			if (bNeedRevalidate) {
				vThreadViewHistory.revalidate();
				vThreadViewHistory.repaint();
			}
		}
	}

	static void setNewTabWithSimpleClick(boolean bVal) {
		if (V2CApp.setBooleanUserProperty(sNewTabWithSimpleClickKey, bNewTabWithSimpleClick, bVal, false)) {
			bNewTabWithSimpleClick = bVal;
		}
	}

	static void setShowBBSName(boolean bVal) {
		if (V2CApp.setBooleanUserProperty(sShowBBSNameKey, bShowBBSName, bVal, true)) {
			bShowBBSName = bVal;

			if (vThreadViewHistory != null) {
				vThreadViewHistory.revalidate();
				vThreadViewHistory.repaint();
			}
		}
	}

	static void setShowBoardName(boolean bVal) {
		if (V2CApp.setBooleanUserProperty(sShowBoardNameKey, bShowBoardName, bVal, false)) {
			bShowBoardName = bVal;

			if (vThreadViewHistory != null) {
				vThreadViewHistory.revalidate();
				vThreadViewHistory.repaint();
			}
		}
	}

	/**
	 * bForce wins over bVal: (true, true) gives UPDATE_ALWAYS and (true, false) gives
	 * UPDATE_WHEN_NEW. Removing the key for UPDATE_NO matches the static block, which reads a
	 * missing key as UPDATE_NO.
	 */
	static void setUpdateOnSelection(boolean bVal, boolean bForce) {
		int nCondUpdate;

		if (bForce) {
			nCondUpdate = UPDATE_ALWAYS;
		} else if (bVal) {
			nCondUpdate = UPDATE_WHEN_NEW;
		} else {
			nCondUpdate = UPDATE_NO;
		}

		if (nUpdateOnSelection == nCondUpdate) return;

		nUpdateOnSelection = nCondUpdate;

		V2CProperty vProp = V2CMain.getUserProperty();

		if (nCondUpdate == UPDATE_WHEN_NEW) {
			vProp.put(sUpdateOnSelectionKey, "N");
		} else if (nCondUpdate == UPDATE_ALWAYS) {
			vProp.put(sUpdateOnSelectionKey, "A");
		} else {
			vProp.remove(sUpdateOnSelectionKey);
		}
	}

	/**
	 * bCached is true when the item has responses not yet cached. With bForce, UPDATE_ALWAYS
	 * refreshes unconditionally; without it, both modes need such responses. For example,
	 * UPDATE_ALWAYS with nothing uncached gives true only when bForce is set. UPDATE_NO always
	 * gives false.
	 */
	static boolean getUpdateThread(V2CThreadItem vItem, boolean bForce) {
		boolean bAlways = (nUpdateOnSelection == UPDATE_ALWAYS);
		boolean bWhenNew = (nUpdateOnSelection == UPDATE_WHEN_NEW);
		boolean bCached = (vItem.getNResNotCached(true) > 0);

		if (bForce) {
			return (bAlways || (bWhenNew && bCached));
		}

		return ((bAlways || bWhenNew) && bCached);
	}

	static void setHistoryMaxSaveNumber(int nVal, int nVal2) {
		if ((nVal == nMaxHist) && (nVal2 == nWriteHist)) return;

		// Lowering the save limit requests a save so the file is rewritten with fewer entries. A
		// change to nWriteHist alone does not request one.
		if (nVal < nMaxHist) classStateSaver.requestSave(false);

		nMaxHist = nVal;
		nWriteHist = nVal2;

		V2CProperty vProp = V2CApp.getUserProperty();

		// Values equal to the defaults (100 and 20) are removed instead of stored.
		if (nVal != nDefMaxHist) {
			vProp.putInt(sMaxSaveNumberKey, nVal);
		} else {
			vProp.remove(sMaxSaveNumberKey);
		}

		if (nVal2 != nDefWriteHist) {
			vProp.putInt(sWriteSaveNumberKey, nVal2);
		} else {
			vProp.remove(sWriteSaveNumberKey);
		}
	}

	/**
	 * スレ履歴表示スレコマンド
	 */
	static void openAsThreadList(boolean bNewTab, boolean bUseRange) {
		if (vThreadViewHistory != null) {
			vThreadViewHistory.openAll(bNewTab, bUseRange);
		}
	}

	/**
	 * 書込み履歴表示スレコマンド
	 */
	static void openWriteHistoryAsThreadList(boolean bNewTab, boolean bUseRange) {
		if (vThreadViewHistory != null) {
			vThreadViewHistory.openWriteHistory(bNewTab, bUseRange);
		}
	}

	/**
	 * createHistory may hand back the combo itself or a V2CCoveredComboBox wrapping it, so both
	 * shapes are unwrapped. Any other result gives null.
	 */
	static V2CThreadViewHistory getInstance() {
		if (vThreadViewHistory != null) return vThreadViewHistory;

		Component vComp = createThreadViewHistory();

		if (vComp instanceof V2CThreadViewHistory) {
			return (V2CThreadViewHistory)vComp;
		}

		if (vComp instanceof V2CCoveredComboBox) {
			JComboBox vCombo = ((V2CCoveredComboBox)vComp).jComboBox;

			if (vCombo instanceof V2CThreadViewHistory) {
				return (V2CThreadViewHistory)vCombo;
			}
		}

		return null;
	}

	static Component createThreadViewHistory() {
		// Gives null if an instance already exists, so the component is built only once.
		if (vThreadViewHistory != null) return null;

		V2CThreadViewHistory vCombo = new V2CThreadViewHistory();

		vThreadViewHistory = vCombo;

		return createHistory(vCombo);
	}

	/**
	 * スレ履歴初期化
	 */
	static Vector restoreHistory() {
		// Splits each line at its first comma, so "a,b,c" becomes board "a" and dat "b,c". Blank
		// lines, '#' lines, lines without a comma and items getThreadItem cannot resolve are
		// skipped. A read error prints its message and keeps the items read so far.
		Vector vVector = new Vector();

		BufferedReader vBRead = V2CLocalFileHandler.getUserSaveFileReader(sHistFile);

		if (vBRead == null) return vVector;

		try {
			String sLine;

			while ((sLine = vBRead.readLine()) != null) {
				if (sLine.length() == 0) continue;
				if (sLine.charAt(0) == '#') continue;

				int nIndex = sLine.indexOf(',');

				if (nIndex < 0) continue;

				V2CThreadItem vThrdItem = V2CThreadItem.getThreadItem(sLine.substring(0, nIndex), sLine.substring(nIndex + 1));

				if (vThrdItem == null) continue;

				vVector.add(vThrdItem);
			}
		} catch (IOException vExp) {
			System.out.println(vExp.getMessage());
		} finally {
			V2CLocalFileHandler.closeReader(vBRead);
		}

		return vVector;
	}

	/**
	 * Writes items in combo order, skipping non-thread entries, threads with no fetched responses
	 * and boards whose history saving is off.
	 */
	static synchronized void saveHistory() {
		if (vThreadViewHistory == null) return;

		V2CSaveFile vSaveFile = new V2CSaveFile(sHistFile);
		BufferedWriter vBWrite = vSaveFile.getWriter();

		if (vBWrite == null) return;

		int nHist = vThreadViewHistory.getItemCount();
		int nCount = 0;
		int nWriteCount = 0;

		try {
			for (int i = 0; i < nHist; i++) {
				Object vObj = vThreadViewHistory.getItemAt(i);

				if (!(vObj instanceof V2CThreadItem)) continue;

				V2CThreadItem vItem = (V2CThreadItem)vObj;

				if (vItem.getNResGet() == 0) continue;
				if (!vItem.getBoardItem().getSaveHistory()) continue;

				boolean bWrite = (vItem.getTLastWrite() > 0L);

				// Posted-to threads (last write time above 0) are written even past nMaxHist, and
				// they count toward nCount too. With nMaxHist 2 and nWriteHist 1, for A, B, posted
				// C, D: A and B are written, C is written, and the loop then breaks before D.
				if ((nCount < nMaxHist) || bWrite) {
					vBWrite.write(vItem.getBoardURLString());
					vBWrite.write(',');
					vBWrite.write(vItem.getDatName());
					vBWrite.newLine();

					nCount++;
					if (bWrite) nWriteCount++;
				}

				if ((nCount >= nMaxHist) && (nWriteCount >= nWriteHist)) break;
			}

			// Reached only if every write succeeded.
			vSaveFile.setOK();
		} catch (IOException vExp) {
			System.out.println(vExp.getMessage());
		} finally {
			V2CLocalFileHandler.closeWriter(vBWrite);
		}

		vSaveFile.replaceTmpFile();
	}

	static void requestSave() {
		classStateSaver.requestSave(false);
	}

	/**
	 * 履歴に追加
	 */
	static synchronized void moveToHistoryTop(Object vObj) {
		if (vThreadViewHistory == null) return;
		// Accepted kinds are thread items, web browser keys, strings, and the V2CImagePanel Class
		// object itself, compared by identity. That Class is looked up once and cached in
		// imagePanelClass.
		if (!(vObj instanceof V2CThreadItem) && (vObj != (imagePanelClass != null ? imagePanelClass : (imagePanelClass = classForName("org.welrazo.v2c.V2CImagePanel")))) && !(vObj instanceof V2CWebBrowserKey) && !(vObj instanceof String)) return;

		vThreadViewHistory.doMoveToHistoryTop(vObj);
	}

	static void notifyUpdateThread(V2CThreadItem vItem) {
		notifyUpdate((Object)vItem);
	}

	/**
	 * 履歴表示の更新
	 */
	public static void notifyUpdate(Object vItem) {
		if (vThreadViewHistory == null) return;
		if (vThreadViewHistory.getItemCount() == 0) return;
		// Repaints only for a null argument or for the entry at index 0, which doMoveToHistoryTop
		// also selects.
		if (vItem == null || vItem == vThreadViewHistory.getItemAt(0)) vThreadViewHistory.repaint();
	}

	/**
	 * 履歴の削除
	 */
	static synchronized void deleteFromHistory(V2CThreadItem vItem) {
		if (vThreadViewHistory == null) return;

		vThreadViewHistory.doDeleteFromHistory(vItem);
	}

	/**
	 * 履歴にあるかどうか
	 */
	static boolean contains(V2CThreadItem vItem) {
		if (vThreadViewHistory == null) return false;

		return (vThreadViewHistory.indexOf(vItem) >= 0);
	}

	static V2CThreadItem getTopThreadItem() {
		if (vThreadViewHistory == null) return null;

		return vThreadViewHistory.getTopThread();
	}

	static void openTopItem() {
		// Does nothing without an instance or items; otherwise opens index 0 with new-tab and
		// forced refresh, though openItem still inverts new-tab when bNewTabWithSimpleClick is
		// set.
		if (vThreadViewHistory == null);
		else if (vThreadViewHistory.getItemCount() == 0);
		else vThreadViewHistory.openItem(0, true, true);
	}

	static void resetFont() {
		if (vThreadViewHistory != null) {
			vThreadViewHistory.setFont(null);
		}
	}

	public V2CThreadViewHistory() {
		super(restoreHistory(), "ThreadViewHistory");

		nFixedWidth = V2CApp.getUserProperty().getInt(sWidthKey);

		setFocusable(false);

		// Only raises the row count, never lowers it.
		if (getMaximumRowCount() < nMaxRowCount) setMaximumRowCount(nMaxRowCount);

		setRenderer(new ListRenderer());

		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent vEvent) {
				// 履歴の内部操作中のイベントは無視
				if (!bActionEnabled) return;

				int nIndex = getRealSelectedIndex();

				if (nIndex < 0) return;

				// Choosing the top entry while panels are open just moves focus to the tabbed
				// pane; with no panels it falls through and opens the item.
				if (nIndex == 0) {
					// 先頭項目の場合は
					// タブペインに移動
					V2CTabbedPane vDispPane = V2CMain.getDisplayPane();

					if (vDispPane.getPanelCount() > 0) {
						vDispPane.requestFocusToPanel(false);
						return;
					}
				}

				openItem(nIndex, vEvent, false);
			}
		});

		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent vEvent) {
				if (!V2CSwingUtil.isSimpleClick(vEvent, 2)) return;

				V2CThreadItem vThrdItem = getTopThread();

				if (vThrdItem == null) return;

				V2CThreadPanel vPanel = V2CThreadPanel.getAttachedPanel(vThrdItem);

				if (vPanel == null) return;

				Point vPoint = vEvent.getPoint();

				// The click point is moved 3 pixels up and left, then converted to screen
				// coordinates for a popup of responses 0 to 4 from the top thread's attached
				// panel.
				vPoint.x -= 3;
				vPoint.y -= 3;
				SwingUtilities.convertPointToScreen(vPoint, V2CThreadViewHistory.this);
				vPanel.popupRes(new int[] {0, 1, 2, 3, 4}, vPoint, -1);
			}
		});
	}

	/**
	 * A thread that was on top stays in the list below the new item, but any other kind of top
	 * entry is dropped. With [W, T1, T2] and T2 moved: T2 is removed and reinserted at 0, giving
	 * [T2, W, T1], and then W is removed, giving [T2, T1].
	 */
	void doMoveToHistoryTop(Object vObj) {
		if (vObj == null) return;

		Object vTop = null;

		if (getItemCount() > 0) {
			vTop = getItemAt(0);

			// 既にTopにある場合
			if (vObj == vTop) return;
			// スレのトップ項目は残し、スレ以外のトップ項目は消す
			if (vTop instanceof V2CThreadItem) vTop = null;
		}

		// Keeps the action listener from opening items while the list is rearranged.
		bActionEnabled = false;

		// Topに移動
		removeItem(vObj);
		insertItemAt(vObj, 0);
		setSelectedIndex(0);

		if (vTop != null) {
			removeItem(vTop);
		}

		bActionEnabled = true;

		classStateSaver.requestSave(false);
	}

	/**
	 * Matches by identity, not equals.
	 */
	private int indexOf(V2CThreadItem vItem) {
		if (vItem == null) return -1;

		int nCount = getItemCount();

		for (int i = 0; i < nCount; i++) {
			Object vObj = getItemAt(i);

			if (vObj == vItem) return i;
		}

		return -1;
	}

	void doDeleteFromHistory(V2CThreadItem vItem) {
		int nIndex = indexOf(vItem);

		if (nIndex < 0) return;

		// When the top entry goes and others remain, selection is cleared first and then set to 0,
		// so the next entry becomes the selected top with the action listener off. A lone entry is
		// simply removed.
		if ((nIndex <= 0) && (getItemCount() != 1)) {
			bActionEnabled = false;
			setSelectedIndex(-1);
			removeItemAt(0);
			setSelectedIndex(0);
			bActionEnabled = true;
		} else {
			removeItemAt(nIndex);
		}

		classStateSaver.requestSave(false);
	}

	void clearHistory() {
		// A false answer from the confirmation leaves the history unchanged.
		if (!askClearHistory("レス表示")) return;

		removeAllItems();

		classStateSaver.requestSave(false);
	}

	/**
	 * Skips non-thread entries at the top; returns null if none are threads.
	 */
	V2CThreadItem getTopThread() {
		int nCount = getItemCount();

		for (int i = 0; i < nCount; i++) {
			Object vObj = getItemAt(i);

			if (vObj instanceof V2CThreadItem) return (V2CThreadItem)vObj;
		}

		return null;
	}

	/**
	 * The third argument chooses the listing: 0 here, 1 for openAll, 2 for openWriteHistory.
	 */
	void open(boolean bNewTab) {
		V2CThreadViewHistoryList.openThreadViewHistory(this, bNewTab, 0, false);
	}

	void openAll(boolean bNewTab, boolean bUseRange) {
		V2CThreadViewHistoryList.openThreadViewHistory(this, bNewTab, 1, bUseRange);
	}

	private void openWriteHistory(boolean bNewTab, boolean bUseRange) {
		V2CThreadViewHistoryList.openThreadViewHistory(this, bNewTab, 2, bUseRange);
	}

	/**
	 * Keeps only thread items, in combo order.
	 */
	ArrayList getThreadItems() {
		ArrayList vResult = new ArrayList();
		int nItems = getItemCount();

		if (nItems == 0) return vResult;

		vResult.ensureCapacity(nItems);

		for (int i = 0; i < nItems; i++) {
			Object vObj = getItemAt(i);

			if (vObj instanceof V2CThreadItem) {
				vResult.add(vObj);
			}
		}

		return vResult;
	}

	void openItem(int nIndex, ActionEvent vEvent, boolean bForce) {
		// Shift or Alt held during the action asks for a new tab.
		openItem(nIndex, (vEvent.getModifiers() & (ActionEvent.SHIFT_MASK | ActionEvent.ALT_MASK)) != 0, bForce);
	}

	void openItem(int nIndex, boolean bNewTab, boolean bForce) {
		if (nIndex >= getItemCount()) return;

		Object vObj = getItemAt(nIndex);

		// With the option on, a plain selection opens a new tab and Shift or Alt reuses the
		// current one.
		if (bNewTabWithSimpleClick) bNewTab = !bNewTab;

		if (vObj instanceof V2CThreadItem) {
			V2CThreadItem vItem = (V2CThreadItem)vObj;

			// A non-forced open still refreshes per getUpdateThread with bForce true:
			// UPDATE_ALWAYS refreshes, while UPDATE_WHEN_NEW refreshes only with uncached
			// responses. Non-thread entries are not opened here.
			if (!bForce) bForce = getUpdateThread(vItem, true);

			((V2CThreadItem)vObj).open(bForce, bNewTab);
		}
	}

	V2CTabbedPane getTabbedPane() {
		return V2CMain.vtpDisplayPane;
	}

	String getTitleString() {
		return "スレ履歴";
	}

	public Dimension getMinimumSize() {
		Dimension vSize = super.getMinimumSize();

		// A fixed width keeps the superclass minimum; otherwise the minimum width is 150.
		if (nFixedWidth > 0) return vSize;

		return new Dimension(150, vSize.height);
	}

	/**
	 * Rethrows a missing class as NoClassDefFoundError, with the ClassNotFoundException as its
	 * cause.
	 */
	static Class classForName(String sName) {
		try {
			return Class.forName(sName);
		} catch (ClassNotFoundException vExp) {
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(vExp);
		}
	}

	private static class ListRenderer extends HistoryRenderer {
		static final Icon iDefIcon = V2CThreadItem.getDefaultIcon();
		static final Icon iNewResIcon = V2CThreadItem.getNewResIcon();
		static final Icon iInactiveIcon = V2CThreadItem.getInactiveIcon();

		/**
		 * Static, and set on every setTextAndIcon call, so paintComponent sees the value from the
		 * most recently configured cell.
		 */
		static Color cTabBGColorWithReply;

		/**
		 * Length of the res-to-get prefix in the current label; reset to 0 for each cell.
		 */
		int nResToGetCharCount;
		Rectangle vTextRect;
		Font vLastFont;
		FontMetrics vLastFontMetrics;

		/**
		 * Reads the Rectangle held in BasicLabelUI's private paintTextR field through reflection,
		 * so paintComponent can place the prefix overlay. Any failure leaves vTextRect null, and
		 * the overlay is skipped.
		 */
		public void updateUI() {
			super.updateUI();

			LabelUI vLabelUI = getUI();
			Rectangle vRect = null;

			if (vLabelUI instanceof BasicLabelUI) {
				try {
					Field vField =
						(basicLabelUIClass != null ? basicLabelUIClass : (basicLabelUIClass = classForName("javax.swing.plaf.basic.BasicLabelUI"))).
						getDeclaredField("paintTextR");
					if (vField != null) {
						vField.setAccessible(true);

						Object vFieldValue = vField.get(vLabelUI);

						if (vFieldValue instanceof Rectangle) vRect = (Rectangle)vFieldValue;
					}
				} catch (Exception vExp) {
				}
			}

			vTextRect = vRect;
		}

		/**
		 * V2CThreadItemのリスト内表示
		 */
		public Component getListCellRendererComponent(JList vList, Object vObj, int nIndex, boolean bSelected, boolean bFocus) {
			nResToGetCharCount = 0;

			// Under Synth the default renderer is configured and returned instead, so this class's
			// paintComponent overlay is not used there.
			if (V2CSwingUtil.isSynthLaF() && (lcDefaultRenderer instanceof JLabel)) {
				lcDefaultRenderer.getListCellRendererComponent(vList, vObj, nIndex, bSelected, bFocus);

				JLabel vRenderer = (JLabel)lcDefaultRenderer;

				setOpaque(nIndex >= 0);
				setTextAndIcon(vRenderer, vList, vObj, nIndex, bSelected, bFocus);

				if (bSetFont) {
					checkRendererFont();
					vRenderer.setFont(fFont);
				}

				return vRenderer;
			}

			super.getListCellRendererComponent(vList, vObj, nIndex, bSelected, bFocus);

			setTextAndIcon(this, vList, vObj, nIndex, bSelected, bFocus);

			return this;
		}

		void setTextAndIcon(JLabel vComp, JList vList, Object vObj, int nIndex, boolean bSelected, boolean bFocus) {
			String sTitle = null;
			Icon vIcon = null;
			Color cColor = null;

			if (vObj instanceof V2CThreadItem) {
				V2CThreadItem vItem = (V2CThreadItem)vObj;

				sTitle = vItem.getTitle();

				if (sTitle == null) sTitle = "";

				// Builds prefix + title + " [" + board + "：" + BBS + "]", adding each part only
				// when its flag is set; with board off and BBS on, title "Foo" gives "Foo [BBS]".
				if (bShowBBSName || bShowBoardName || bShowResToGet) {
					// Shared buffer, cleared before each use.
					StringBuffer vTitle = sbTextBuffer;

					vTitle.setLength(0);

					if (bShowResToGet) {
						String sResNumToGet = vItem.getResNumToGetForLabel();

						if (sResNumToGet != null) {
							nResToGetCharCount = sResNumToGet.length();
							vTitle.append(sResNumToGet);
						}
					}

					vTitle.append(sTitle);
					vTitle.append(" [");

					V2CBoardItem vBoardItem = vItem.getBoardItem();

					if (bShowBoardName) {
						vTitle.append(vBoardItem);
						if (bShowBBSName) vTitle.append("：");
					}

					if (bShowBBSName) {
						vTitle.append(vItem.getBBS().getName(vBoardItem));
					}

					vTitle.append(']');

					sTitle = vTitle.toString();
				}

				vIcon = vItem.getIcon();

				// Index -1 is the combo's own display area; only there does an open panel's reply
				// tab color get shown.
				if (nIndex == -1) {
					V2CThreadPanel vPanel = V2CThreadPanel.getOpenPanel(vItem);

					if (vPanel != null) cColor = vPanel.getTabBGColorWithReply();
				}
			} else if (vObj instanceof V2CWebBrowserKey) {
				V2CWebBrowserPanel vWebBrowserPanel = V2CWebBrowserUtil.getWebBrowser((V2CWebBrowserKey)vObj);

				if (vWebBrowserPanel != null) {
					sTitle = vWebBrowserPanel.getTitleString();
					vIcon = vWebBrowserPanel.getIcon();
				} else {
					sTitle = "名称未設定";
				}
			} else if (vObj == (imagePanelClass != null ? imagePanelClass : (imagePanelClass = classForName("org.welrazo.v2c.V2CImagePanel")))) {
				sTitle = "画像キャッシュ";
				vIcon = V2CAbstractImagePanel.icDefault;
			}

			// A null title or icon leaves whatever the superclass renderer already set.
			if (sTitle != null) vComp.setText(sTitle);
			if (vIcon != null) vComp.setIcon(vIcon);

			cTabBGColorWithReply = cColor;
		}

		public void paintComponent(Graphics g) {
			super.paintComponent(g);

			int nCnt = nResToGetCharCount;

			if (nCnt > 0) {
				Rectangle vRect = vTextRect;

				if ((vRect != null) && (vRect.width > 0) && (vRect.height > 0)) {
					Font vFont = vLastFont;
					FontMetrics vMetrics = vLastFontMetrics;

					// Metrics are taken from the Graphics whenever the label font differs from
					// vLastFont.
					if (vFont != getFont()) {
						vFont = getFont();
						vMetrics = g.getFontMetrics();
						vLastFontMetrics = vMetrics;
					}

					String sText = getText();

					if ((sText != null) && (sText.length() >= nCnt)) {
						// Redraws the first nCnt characters over the painted label, 1 pixel right
						// of the text rectangle and on its ascent baseline, in the Graphics'
						// current color.
						g.drawString(sText.substring(0, nCnt), vRect.x + 1, vRect.y + vMetrics.getAscent());
					}
				}
			}

			if (cTabBGColorWithReply != null) {
				Dimension vSize = getSize();

				g.setColor(cTabBGColorWithReply);
				// An 8-pixel bar, 2 pixels in from the right and inset 2 pixels top and bottom; a
				// 200×20 cell fills (190, 2, 8, 16).
				g.fillRect(vSize.width - 8 - 2, 2, 8, vSize.height - 4);
			}
		}
	}

	static class ClassStateSaver extends V2CClassStateSaver {
		ClassStateSaver(int nInterval) {
			super(nInterval);
		}

		/**
		 * Resets the saver's timer before writing the history file.
		 */
		public void doSaveState() {
			resetTime();
			V2CThreadViewHistory.saveHistory();
		}
	}
}
