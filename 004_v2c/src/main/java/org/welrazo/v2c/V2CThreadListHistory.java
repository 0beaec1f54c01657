/*
 * Keeps one shared combo-box history of opened thread-list sources (boards, favorites, RSS feeds,
 * searches and special lists), held in vThreadListHistory and restored from a text file when it is
 * constructed. The static methods hold the user settings, write changes to user properties, and
 * pass work to that instance, doing nothing when it has not been created. Opening an entry moves
 * it to the top, replacing a transient top entry, and each change asks classStateSaver for a save,
 * which ends in saveHistory. The nested renderer draws each entry's label and icon and adds an
 * overlay while the entry's list is updating.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

@SuppressWarnings("serial")
public class V2CThreadListHistory extends V2CHistory {
	/**
	 * Line format shared by restoreHistory and saveHistory: a leading space means a favorite name,
	 * a leading 'R' an RSS URL, a lone "A" or "I" a special list, and anything else a board URL.
	 * Blank lines and lines starting with '#' are skipped on read.
	 */
	static final String sHistFile = "listhist.txt";
	static final String sKeyPrefix = "ThreadListHistory.";
	static final String sShowBBSNameKey = sKeyPrefix + "ShowBBSName";
	static final String sUpdateOnSelectionKey = sKeyPrefix + "UpdateOnSelection";
	static final String sMaxSaveNumberKey = sKeyPrefix + "MaxSaveNumber";
	static final String sWidthKey = sKeyPrefix + "Width";
	static final String sNewTabWithSimpleClickKey = sKeyPrefix + "NewTabWithSimpleClick";
	static final String sConfKey = sKeyPrefix + "Conf";

	/**
	 * Delayed saver whose doSaveState writes the history file; every requestSave(false) call in
	 * this class goes through it.
	 */
	static ClassStateSaver classStateSaver = new ClassStateSaver(600);
	/**
	 * Limits how many leading entries saveHistory writes, not the size of the in-memory list; the
	 * default is 100.
	 */
	static int nMaxHist;
	/**
	 * Lower bound applied to the drop-down's visible row count in the constructor.
	 */
	static int nMaxRowCount = 20;
	static V2CThreadListHistory vThreadListHistory;
	static boolean bUpdateOnSelection;
	static boolean bShowBBSName;
	static boolean bNewTabWithSimpleClick;
	/**
	 * These two flags decide whether the all-logs and image-cache entries are restored, saved and
	 * kept at the top.
	 */
	static boolean bShowAllLogList;
	static boolean bShowImageCacheList;
	/**
	 * The entry equal to this key shows icAutoUpdateCheck in place of its own icon; the pair
	 * changes only through setAutoUpdateCheckIcon.
	 */
	static Object oAutoUpdateCheck;
	static Icon icAutoUpdateCheck;

	static {
		// Settings are read once when the class loads; ShowBBSName defaults to true and
		// MaxSaveNumber to 100.
		V2CProperty prop = V2CMain.getUserProperty();
		bShowBBSName = prop.getBoolean(sShowBBSNameKey, true);
		nMaxHist = prop.getInt(sMaxSaveNumberKey, 100);
		String value = prop.get(sUpdateOnSelectionKey);
		// Only a stored value beginning with 'B' turns this on, matching what setUpdateOnSelection
		// writes; a missing or empty value means off.
		bUpdateOnSelection = (value != null && value.length() > 0 && value.charAt(0) == 'B');
		bNewTabWithSimpleClick = prop.getBoolean(sNewTabWithSimpleClickKey);

		// postConfigHistory removes this key when both flags are false, so an absent key leaves
		// both at false.
		V2CPackedPropValue cfg = prop.getPackedValue(sConfKey);
		if (cfg != null) {
			bShowAllLogList = cfg.getBoolean('A');
			bShowImageCacheList = cfg.getBoolean('I');
		}
	}

	/**
	 * The dialog starts from the current values, and they are applied only when showDialog returns
	 * true.
	 */
	static void configHistory() {
		V2CHistorySP setting = createHistorySP();
		if (setting.showDialog())
			postConfigHistory(setting);
	}

	static V2CHistorySP createHistorySP() {
		// Passes width 0 when no instance exists yet.
		int width = (vThreadListHistory != null) ? vThreadListHistory.getFixedWidth() : 0;
		return new V2CHistorySP(bShowBBSName, bUpdateOnSelection,
				bNewTabWithSimpleClick, nMaxHist, width);
	}

	/**
	 * Each setter called here returns early or persists only when its value differs, so unchanged
	 * settings are not rewritten.
	 */
	static void postConfigHistory(V2CHistorySP setting) {
		setShowBBSName(setting.getShowBBSName());
		setUpdateOnSelection(setting.getUpdateOnSelection());
		setNewTabWithSimpleClick(setting.getNewTabWithSimpleClick());
		setHistoryMaxSaveNumber(setting.getMaxSaveNum());
		if (vThreadListHistory != null)
			vThreadListHistory.setComponentSize(V2CThreadListHistory.sWidthKey, setting.getFixedWidth());

		boolean show_alllogs = setting.getShowAllLogList();
		boolean show_imgcache = setting.getShowImageCacheList();
		// Returning early when neither flag changed skips both the property write and the removal
		// of live entries.
		if (show_alllogs == bShowAllLogList && show_imgcache == bShowImageCacheList)
			return;
		bShowAllLogList = show_alllogs;
		bShowImageCacheList = show_imgcache;

		V2CProperty prop = V2CApp.getUserProperty();
		// The packed value is stored only while at least one flag is true; otherwise the key is
		// removed.
		if (show_alllogs || show_imgcache) {
			V2CPackedPropValue cfg = new V2CPackedPropValue();
			cfg.setBoolean('A', show_alllogs);
			cfg.setBoolean('I', show_imgcache);
			prop.putPackedValue(sConfKey, cfg);
		} else {
			prop.remove(sConfKey);
		}
		// Turning a special list off also removes its live entry, so saveHistory cannot write it
		// and it leaves the drop-down.
		if (vThreadListHistory != null) {
			if (!show_alllogs)
				vThreadListHistory.removeItem(V2CAllLogList.oHistoryKey);
			if (!show_imgcache)
				vThreadListHistory.removeItem(V2CImageCacheList.oHistoryKey);
		}
	}

	static void setNewTabWithSimpleClick(boolean newvalue) {
		// The field is updated only when that call returns true; false is passed as the default
		// value.
		if (V2CApp.setBooleanUserProperty(sNewTabWithSimpleClickKey,
				bNewTabWithSimpleClick, newvalue, false))
			bNewTabWithSimpleClick = newvalue;
	}

	static void setShowBBSName(boolean newvalue) {
		if (newvalue == bShowBBSName)
			return;
		bShowBBSName = newvalue;
		// True is the default, so it is stored by removing the key and only false is written
		// explicitly.
		if (newvalue)
			V2CMain.getUserProperty().remove(sShowBBSNameKey);
		else
			V2CMain.getUserProperty().putBoolean(sShowBBSNameKey, false);

		// Board labels include the BBS name depending on this flag, so sizes and painting are
		// refreshed.
		if (vThreadListHistory != null) {
			vThreadListHistory.revalidate();
			vThreadListHistory.repaint();
		}
	}

	static void setUpdateOnSelection(boolean bUpdate) {
		if (bUpdate == bUpdateOnSelection)
			return;
		bUpdateOnSelection = bUpdate;
		V2CProperty prop = V2CMain.getUserProperty();
		if (bUpdate)
			prop.put(V2CThreadListHistory.sUpdateOnSelectionKey, "B");
		else
			prop.remove(V2CThreadListHistory.sUpdateOnSelectionKey);
	}

	static void setHistoryMaxSaveNumber(int newsize) {
		// Negative or unchanged sizes are ignored.
		if (newsize < 0 || newsize == nMaxHist)
			return;
		// Shrinking asks for a save so the file is rewritten with fewer entries; growing does not
		// request one.
		if (newsize < nMaxHist)
			classStateSaver.requestSave(false);
		nMaxHist = newsize;
		V2CMain.getUserProperty().putInt(sMaxSaveNumberKey, newsize);
	}

	/**
	 * Returns the existing instance, or creates one and unwraps it from whatever createHistory
	 * returns: either the combo itself or a V2CCoveredComboBox holding it. Otherwise returns null.
	 */
	static V2CThreadListHistory getInstance() {
		if (vThreadListHistory != null)
			return vThreadListHistory;
		Component list = createThreadListHistory();
		if (list instanceof V2CThreadListHistory)
			return (V2CThreadListHistory) list;
		if (list instanceof V2CCoveredComboBox) {
			JComboBox jCombo = ((V2CCoveredComboBox) list).jComboBox;
			if (jCombo instanceof V2CThreadListHistory)
				return (V2CThreadListHistory) jCombo;
		}
		return null;
	}

	static Component createThreadListHistory() {
		// Returns null once an instance exists, so the component is built at most once per class;
		// use getInstance to reach it later.
		if (vThreadListHistory != null)
			return null;
		vThreadListHistory = new V2CThreadListHistory();
		return createHistory(vThreadListHistory);
	}

	/**
	 * Builds the initial entries handed to the constructor in file order, top first. A missing
	 * file gives an empty list.
	 */
	static Vector restoreHistory() {
		HashSet checked = new HashSet();
		Vector list = new Vector();
		BufferedReader reader = V2CLocalFileHandler.getUserSaveFileReader(sHistFile);
		if (reader == null)
			return list;
		try {
			Object item;
			String line;
			for (;;) {
				if ((line = reader.readLine()) == null)
					break;
				if (line.length() == 0 || line.charAt(0) == '#')
					continue;
				item = null;
				char fc = line.charAt(0);
				if (fc == ' ') {
					item = V2CFavoritePanel.getFavoritePanel(line.substring(1));
				} else if (fc == 'R') {
					item = V2CRSSTreeModel.getRSSItem(line.substring(1));
				} else if (bShowAllLogList && fc == 'A' && line.length() == 1) {
					item = V2CAllLogList.oHistoryKey;
				} else if (bShowImageCacheList && fc == 'I' && line.length() == 1) {
					item = V2CImageCacheList.oHistoryKey;
				} else {
					V2CBoardItem bitem = V2CBoardItem.getBoardItem(line);
					// Boards that are not active are dropped.
					if (bitem != null && bitem.isActive())
						item = bitem;
				}
				// Duplicates are dropped with the HashSet, so the first occurrence keeps its
				// position.
				if (item != null && !checked.contains(item)) {
					checked.add(item);
					list.add(item);
				}
			}
		} catch (IOException ioe) {
			// On a read error the message is printed and the entries read so far are returned.
			System.out.println(ioe.getMessage());
		} finally {
			V2CLocalFileHandler.closeReader(reader);
		}
		return list;
	}

	/**
	 * Writes the first entries of the live list in order. setOK is reached only when the loop
	 * finishes without an IOException, and replaceTmpFile runs in either case after the writer is
	 * closed.
	 */
	static void saveHistory() {
		if (vThreadListHistory == null)
			return;
		V2CSaveFile out = new V2CSaveFile(sHistFile);
		BufferedWriter writer = out.getWriter();
		if (writer == null)
			return;
		HashSet checked = new HashSet();
		Object item;
		// The cap counts list positions, not written lines. With a cap of 100 and ten search
		// entries among the first 100 items, at most 90 lines are written.
		int max = Math.min(vThreadListHistory.getItemCount(), nMaxHist);
		try {
			for (int i = 0; i < max; i++) {
				item = vThreadListHistory.getItemAt(i);
				if (item instanceof V2CBoardItem) {
					V2CBoardItem bitem = (V2CBoardItem) item;
					// Boards that report getSaveHistory false are left out.
					if (!bitem.getSaveHistory())
						continue;
					String line = bitem.getURLString();
					// Duplicates are detected by the exact line text, so two entries with the same
					// URL are written once.
					if (line == null || line.length() == 0 || checked.contains(line))
						continue;
					writer.write(line);
					checked.add(line);
				} else if (item instanceof V2CFavoritePanel) {
					String name = ((V2CFavoritePanel) item).getFavoriteName();
					if (name == null)
						continue;
					String line = ' ' + name;
					if (checked.contains(line))
						continue;
					writer.write(line);
					checked.add(line);
				} else if (item instanceof V2CRSSItem) {
					String url = ((V2CRSSItem) item).getURLString();
					if (url == null || url.length() == 0)
						continue;
					String line = 'R' + url;
					if (checked.contains(line))
						continue;
					writer.write(line);
					checked.add(line);
				} else if (bShowAllLogList && item == V2CAllLogList.oHistoryKey) {
					String line = "A";
					if (checked.contains(line))
						continue;
					writer.write(line);
					checked.add(line);
				} else if (bShowImageCacheList && item == V2CImageCacheList.oHistoryKey) {
					String line = "I";
					if (checked.contains(line))
						continue;
					writer.write(line);
					checked.add(line);
				}
				// Entry kinds with no branch above, such as searches, still get a newline, giving
				// blank lines that restoreHistory skips. Entries that hit a continue get no
				// newline.
				writer.newLine();
			}
			out.setOK();
		} catch (IOException ioe) {
			System.out.println(ioe.getMessage());
		} finally {
			V2CLocalFileHandler.closeWriter(writer);
		}
		out.replaceTmpFile();
	}

	static void requestSave() {
		classStateSaver.requestSave(false);
	}

	static void resetAutoUpdateCheckIcon() {
		setAutoUpdateCheckIcon(null, null);
	}

	/**
	 * Replaces the marked entry and its icon. The instance repaints when either the old or the new
	 * marked entry is at the top.
	 */
	static void setAutoUpdateCheckIcon(Object key, Icon icon) {
		Object old_key = oAutoUpdateCheck;
		oAutoUpdateCheck = key;
		icAutoUpdateCheck = icon;
		if (vThreadListHistory != null)
			vThreadListHistory.autoUpdateCheckIconUpdated(old_key);
	}

	static void moveToHistoryTop(Object key) {
		if (vThreadListHistory == null)
			return;
		// Only these kinds, the four special-list keys and plain Strings may be moved to the top;
		// anything else is ignored.
		if (!(key instanceof V2CBoardItem) && !(key instanceof V2CFavoritePanel)
				&& !(key instanceof V2CRSSItem)
				&& !(key instanceof V2CLogSearcher)
				&& !(key instanceof V2CThreadViewHistory)
				&& !(key instanceof V2CThreadViewPane)
				&& !(key instanceof V2CWebSearchItem)
				&& !(key instanceof V2CExtCommand)
				&& key != V2CAllLogList.oHistoryKey
				&& key != V2CImageCacheList.oHistoryKey
				&& key != V2CTextMarkerList.oHistoryKey
				&& key != V2CResNoteList.oHistoryKey
				&& !(key instanceof String))
			return;
		vThreadListHistory.doMoveToHistoryTop(key);
	}

	static void entryChanged() {
		if (vThreadListHistory != null)
			vThreadListHistory.repaint();
	}

	/**
	 * Synchronized on the class object, so concurrent calls are serialized.
	 */
	static synchronized void deleteFromHistory(V2CFavoritePanel fpanel) {
		if (vThreadListHistory != null)
			vThreadListHistory.doDeleteFromHistory(fpanel);
	}

	static V2CBoardItem getTopBoardItem() {
		return (vThreadListHistory != null) ? vThreadListHistory.getTopBoard() : null;
	}

	static void openTopItem(ActionEvent evt) {
		// Opens the top entry with manyview set to true.
		if (vThreadListHistory != null && vThreadListHistory.getItemCount() > 0)
			vThreadListHistory.openItem(0, evt, true);
	}

	static V2CThreadListHistory getInstance(boolean reqinst) {
		// With reqinst true the instance is created on demand; otherwise this may return null.
		if (reqinst && vThreadListHistory == null)
			createThreadListHistory();
		return vThreadListHistory;
	}

	static void resetFont() {
		if (vThreadListHistory != null)
			vThreadListHistory.setFont(null);
	}

	/**
	 * Starts at 1 and is 2 after construction. It is also bumped when a board not already listed
	 * is moved in, on a full clear, and by clearHistoryAndRemoveTab.
	 */
	int nChangeCount = 1;

	public V2CThreadListHistory() {
		// The restored list must exist before the superclass is built, hence the static call in
		// the argument list.
		super(restoreHistory(), "ThreadListHistory");
		nFixedWidth = V2CMain.getUserProperty().getInt(sWidthKey);

		setFocusable(false);
		if (getMaximumRowCount() < nMaxRowCount)
			setMaximumRowCount(nMaxRowCount);
		setRenderer(new ListRenderer());

		addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Programmatic changes clear bActionEnabled so that inserting or selecting items
				// does not open them.
				if (!bActionEnabled)
					return;
				int sidx = getRealSelectedIndex();
				if (sidx < 0)
					return;
				// Choosing the entry already at the top, while tabs exist, only moves focus to the
				// panel instead of reopening it.
				if (sidx == 0) {
					V2CTabbedPane tabPane = V2CMain.getTablePane();
					if (tabPane.getPanelCount() > 0) {
						tabPane.requestFocusToPanel(false);
						return;
					}
				}
				openItem(sidx, evt, false);
			}
		});

		nChangeCount++;
	}

	int getChangeCount() {
		return nChangeCount;
	}

	void doMoveToHistoryTop(Object key) {
		if (key == null)
			return;
		Object top = null;
		// Example: items [web search, board A, board B] and key board B. The old top is kept for
		// removal. Removing B leaves 2 items, not 3, so there is no bump. B is inserted at 0, then
		// the web search is removed, leaving [B, A].
		int count = getItemCount();
		if (count > 0) {
			top = getItemAt(0);
			if (key == top)
				return;
			// transient entries at the top are dropped when replaced
			if ((top instanceof V2CWebSearchItem)
					|| (!bShowAllLogList && top == V2CAllLogList.oHistoryKey)
					|| (!bShowImageCacheList && top == V2CImageCacheList.oHistoryKey)
					|| top == V2CTextMarkerList.oHistoryKey
					|| top == V2CResNoteList.oHistoryKey
					|| (top instanceof String))
				/* keep */;
			else
				top = null;
		}
		// Actions are disabled so that the insert and select below do not reopen the item through
		// the listener.
		bActionEnabled = false;
		removeItem(key);
		// An unchanged count means the key was not in the list, so a newly added board bumps the
		// change count.
		if (getItemCount() == count && key instanceof V2CBoardItem)
			nChangeCount++;
		insertItemAt(key, 0);
		setSelectedIndex(0);
		if (top != null)
			removeItem(top);
		bActionEnabled = true;
		classStateSaver.requestSave(false);
	}

	/**
	 * Compares by identity, not equals, so only that exact panel object matches.
	 */
	private int indexOf(V2CFavoritePanel fpanel) {
		if (fpanel == null)
			return -1;
		int count = getItemCount();
		for (int i = 0; i < count; i++) {
			if (getItemAt(i) == fpanel) /* check identity */
				return i;
		}
		return -1;
	}

	void doDeleteFromHistory(V2CFavoritePanel fpanel) {
		int idx = indexOf(fpanel);
		if (idx < 0)
			return;
		// indexOf never returns below 0 here, so this means the top item. Selection is cleared and
		// then reset to the new top with actions disabled, so nothing opens; a lone item is
		// removed directly.
		if (idx <= 0 && getItemCount() != 1) {
			// remove the top item without firing actions
			bActionEnabled = false;
			setSelectedIndex(-1);
			removeItemAt(0);
			setSelectedIndex(0);
			bActionEnabled = true;
		} else {
			removeItemAt(idx);
		}
		classStateSaver.requestSave(false);
	}

	void clearHistory(String type) {
		if (type == null)
			return;
		// "S" removes log searches and web searches, walking backwards so the remaining indices
		// stay valid; this branch requests no save. "A" asks for confirmation and then clears
		// everything. Other values are ignored.
		if (type.equals("S")) {
			int count = getItemCount();
			for (int i = count - 1; i >= 0; i--) {
				Object item = getItemAt(i);
				if ((item instanceof V2CLogSearcher) ||
						(item instanceof V2CWebSearchItem))
					removeItemAt(i);
			}
		} else if (type.equals("A")) {
			if (!askClearHistory("スレ一覧"))
				return;
			removeAllItems();
			classStateSaver.requestSave(false);
			nChangeCount++;
		}
	}

	void clearHistoryAndRemoveTab() {
		super.clearHistoryAndRemoveTab();
		nChangeCount++;
	}

	V2CTabbedPane getTabbedPane() {
		return V2CMain.vtpTablePane;
	}

	/**
	 * Returns the first board scanning from the top, skipping other kinds, or null when none is
	 * listed.
	 */
	V2CBoardItem getTopBoard() {
		Object item;
		for (int i = 0; i < getItemCount(); i++) {
			item = getItemAt(i);
			if (item instanceof V2CBoardItem)
				return (V2CBoardItem) item;
		}
		return null;
	}

	void openItem(int index, ActionEvent evt, boolean manyview) {
		if (index >= getItemCount())
			return;
		Object item = getItemAt(index);
		// Shift or Alt asks for a new tab, and bNewTabWithSimpleClick inverts this. With the
		// option on, a Shift-click gives false and a plain click gives true.
		boolean inNewTab = (evt != null
				&& (evt.getModifiers() & (ActionEvent.SHIFT_MASK | ActionEvent.ALT_MASK)) != 0);
		if (bNewTabWithSimpleClick)
			inNewTab = !inNewTab;
		// With bUpdateOnSelection on, every open is treated as a multi-view open.
		if (!manyview && bUpdateOnSelection)
			manyview = true;
		// Entries with no branch here, such as web searches, marker and note lists, the image
		// cache only via its own branch, and plain Strings, are not opened.
		if (item instanceof V2CBoardItem) {
			V2CBoardItem bitem = (V2CBoardItem) item;
			if (bitem.isActive())
				bitem.open(manyview, inNewTab);
		} else if (item instanceof V2CFavoritePanel) {
			((V2CFavoritePanel) item).open(manyview, inNewTab);
		} else if (item instanceof V2CLogSearcher) {
			((V2CLogSearcher) item).open(inNewTab);
		} else if (item instanceof V2CExtCommand) {
			V2CThreadListByScript.openThreadListByScriptList((V2CExtCommand) item);
		} else if (item instanceof V2CThreadViewHistory) {
			((V2CThreadViewHistory) item).open(inNewTab);
		} else if (item instanceof V2CThreadViewPane) {
			V2CThreadTabList.openThreadTabList(false, inNewTab, false);
		} else if (item instanceof V2CRSSItem) {
			((V2CRSSItem) item).open(manyview, inNewTab, false);
		} else if (item == V2CAllLogList.oHistoryKey) {
			V2CAllLogList.openAllLogs(inNewTab);
		} else if (item == V2CImageCacheList.oHistoryKey) {
			V2CImageCacheList.listImageCache(inNewTab, null, null);
		}
	}

	void autoUpdateCheckIconUpdated(Object old_key) {
		// Only the top entry is checked against the old and new marked keys.
		if (getItemCount() == 0)
			return;
		Object top = getItemAt(0);
		if (top == old_key || top == oAutoUpdateCheck)
			repaint();
	}

	/**
	 * Returns a separate ArrayList holding the current entries in order, top first.
	 */
	ArrayList getItemList() {
		ArrayList list = new ArrayList();
		int count = getItemCount();
		for (int i = 0; i < count; i++)
			list.add(getItemAt(i));
		return list;
	}

	public Dimension getMinimumSize() {
		Dimension d = super.getMinimumSize();
		// With a fixed width the superclass size is used; otherwise the minimum width is 150 and
		// the height is unchanged.
		if (nFixedWidth > 0)
			return d;
		return new Dimension(150, d.height);
	}

	/**
	 * Acts as its own composite icon. setTextAndIcon stores the entry's icon in icOriginal and
	 * hands over this renderer, which paints that icon plus the overlay.
	 */
	private static class ListRenderer extends HistoryRenderer implements Icon {
		Icon icUpdatingOverlay;
		Icon icOriginal;

		public void paintIcon(Component c, Graphics g, int x, int y) {
			icOriginal.paintIcon(c, g, x, y);
			// The overlay is looked up on first paint and cached; if the lookup returns null, only
			// the original icon is drawn and the lookup is repeated next time.
			if (icUpdatingOverlay == null) {
				icUpdatingOverlay = V2CSwingUtil.getItemIcon("Overlay_U");
			}
			if (icUpdatingOverlay != null)
				icUpdatingOverlay.paintIcon(c, g, x, y);
		}

		public int getIconWidth() {
			return icOriginal.getIconWidth();
		}

		public int getIconHeight() {
			return icOriginal.getIconHeight();
		}

		public Component getListCellRendererComponent(
				JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			// Under Synth the default renderer's label is filled and returned; otherwise this
			// renderer fills itself.
			if (V2CSwingUtil.isSynthLaF() && lcDefaultRenderer instanceof JLabel) {
				lcDefaultRenderer.getListCellRendererComponent(list, value,
						index, isSelected, cellHasFocus);
				JLabel jli = (JLabel) lcDefaultRenderer;
				setOpaque(index >= 0);
				setTextAndIcon(jli, list, value, index, isSelected, cellHasFocus);
				if (bSetFont) {
					checkRendererFont();
					jli.setFont(fFont);
				}
				return jli;
			} else {
				super.getListCellRendererComponent(list, value,
						index, isSelected, cellHasFocus);
				setTextAndIcon(this, list, value, index, isSelected, cellHasFocus);
				return this;
			}
		}

		void setTextAndIcon(JLabel lbl, JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			Icon icon;
			V2CListTable itemlist = null;
			// The auto-update-check icon takes precedence, and each branch below falls back to its
			// kind's icon only when this is null.
			icon = (value == oAutoUpdateCheck) ? icAutoUpdateCheck : null;
			if (value instanceof V2CBoardItem) {
				V2CBoardItem bitem = (V2CBoardItem) value;
				String name = bitem.getName();
				if (bShowBBSName) {
					sbTextBuffer.setLength(0);
					sbTextBuffer.append(name);
					sbTextBuffer.append(" [");
					sbTextBuffer.append(bitem.getBBS().getName(bitem));
					sbTextBuffer.append(']');
					name = sbTextBuffer.toString();
				}
				lbl.setText(name);
				if (icon == null)
					icon = V2CBoardItem.getIcon();
				// An index below 0 is the closed combo box's display cell, so the updating overlay
				// can appear only there.
				if (index < 0)
					itemlist = V2CThreadList.getThreadList(value);
			} else if (value instanceof V2CFavoritePanel) {
				lbl.setText(((V2CFavoritePanel) value).getFavoriteName());
				if (icon == null)
					icon = ((V2CFavoritePanel) value).getIcon();
				if (index < 0)
					itemlist = V2CThreadList.getThreadList(value);
			} else if (value instanceof V2CLogSearcher) {
				lbl.setText(((V2CLogSearcher) value).getTitleString());
				if (icon == null)
					icon = V2CLogSearcher.getIcon();
				if (index < 0)
					itemlist = V2CThreadList.getThreadList(value);
			} else if (value instanceof V2CThreadViewHistory) {
				lbl.setText(((V2CThreadViewHistory) value).getTitleString());
				if (icon == null)
					icon = V2CThreadViewHistory.getDefaultIcon();
				if (index < 0)
					itemlist = V2CThreadList.getThreadList(value);
			} else if (value instanceof V2CThreadViewPane) {
				lbl.setText(V2CThreadTabList.getStaticTitleString());
				if (icon == null)
					icon = V2CThreadTabList.getStaticDefaultIcon();
				if (index < 0)
					itemlist = V2CThreadList.getThreadList(value);
			} else if (value instanceof V2CWebSearchItem) {
				lbl.setText(((V2CWebSearchItem) value).getTitleString());
				if (icon == null)
					icon = ((V2CWebSearchItem) value).getIcon();
				if (index < 0)
					itemlist = V2CThreadList.getThreadList(value);
			} else if (value instanceof V2CExtCommand) {
				lbl.setText(((V2CExtCommand) value).getLabel());
				if (icon == null)
					icon = ((V2CExtCommand) value).getIcon();
				if (index < 0)
					itemlist = V2CThreadList.getThreadList(value);
			} else if (value == V2CAllLogList.oHistoryKey) {
				lbl.setText("全既得ログ");
				if (icon == null)
					icon = V2CThreadItem.getDefaultIcon();
				if (index < 0)
					itemlist = V2CThreadList.getThreadList(value);
			} else if (value instanceof V2CRSSItem) {
				lbl.setText(((V2CRSSItem) value).getName());
				if (icon == null)
					icon = V2CRSSItem.getIcon();
				if (index < 0)
					itemlist = V2CRSSEntryList.getRSSEntryList((V2CRSSItem) value);
			} else if (value == V2CImageCacheList.oHistoryKey) {
				lbl.setText("画像キャッシュ");
				if (icon == null)
					icon = V2CImageCacheList.icDefault;
			} else if (value == V2CTextMarkerList.oHistoryKey) {
				lbl.setText("マーカー一覧");
				if (icon == null)
					icon = V2CTextMarkerList.icDefault;
			} else if (value == V2CResNoteList.oHistoryKey) {
				lbl.setText("付箋一覧");
				if (icon == null)
					icon = V2CResNoteList.icDefault;
			} else if (value instanceof String) {
				lbl.setText((String) value);
			}
			// The overlay is used only when an icon exists and the entry's list reports it is
			// updating.
			if (icon != null && itemlist != null && itemlist.isUpdating()) {
				icOriginal = icon;
				icon = this;
			}
			lbl.setIcon(icon);
		}
	}

	static class ClassStateSaver extends V2CClassStateSaver {
		ClassStateSaver(int interval) {
			super(interval);
		}

		/**
		 * The timer is reset before the history file is written.
		 */
		public void doSaveState() {
			resetTime();
			saveHistory();
		}
	}
}
