/*
 * Lists cached images as a sortable table with one row per link, and opens each image either in a
 * full panel or in a floating popup. A single shared instance is created on demand by the static
 * listImageCache entry points, which place it in the main tab pane. openList builds the link list
 * on a background thread and hands it to the event thread, which fills the model, sorts it by date
 * and sizes rows to their thumbnails. A second background thread then loads cached thumbnails
 * until the list is detached. The popup state (vPopupPanel, iPopupRow, bKeepPopup) is shared by
 * the mouse listener, keyboard navigation and the popup callbacks.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * Table tab for the image cache; it also acts as parent of image popups and listens to its own
 * moves so a stray popup closes when the table scrolls.
 */
public class V2CImageCacheList extends V2CListTable implements V2CImagePopupParent,
		ComponentListener {
	/**
	 * User-property key whose value "P" means clicks always open a popup instead of an image
	 * panel; setAlwaysPopup writes and removes it.
	 */
	static final String sCondKey = "ImageCacheList.Cond";
	static boolean bAlwaysPopup;

	/**
	 * Pairs of display label and key per column; index 0 is what getRealColumnName shows, and the
	 * array length (8) also gives the row-array slot that holds the V2CLink.
	 */
	static final String slColumnLabel[][] = { { "No.", "NUMBER" }, { "M", "M" },
	{ "P", "P" }, { "サムネイル", "THUMBNAIL" }, { "URL", "URL" }, { "サイズ", "SIZE" },
	{ "Date", "DATE" }, { "Access", "ACCESS" } };

	static final int NUMBER = 0;
	static final int MOSAIC = 1;
	static final int PROTECTED = 2;
	static final int THUMBNAIL = 3;
	static final int URL = 4;
	static final int SIZE = 5;
	static final int DATE = 6;
	static final int ACCESS = 7;
	/**
	 * Row arrays carry extra slots past the visible columns; V2CLINK equals slColumnLabel.length,
	 * which is why getLink can read the link at that index.
	 */
	static final int V2CLINK = 8;
	static final int THUBMNAILKEY = 9;

	static {
		// Restores the always-popup mode at class load and syncs the toggle action so the menu
		// check mark matches.
		String s = V2CApp.getUserProperty().get(sCondKey);
		if (s != null && s.equals("P")) {
			bAlwaysPopup = true;
			V2CAction.setSelected("ToggleAlwaysPopupImage", true);
		}
	}

	/**
	 * Preferred widths indexed by column constant; setColumnState reads one entry per model
	 * column, so its length must match slColumnLabel.
	 */
	static int[] nlColWidth = new int[slColumnLabel.length];
	static {
		nlColWidth[NUMBER] = 40;
		nlColWidth[MOSAIC] = 20;
		nlColWidth[PROTECTED] = 20;
		// The thumbnail column is as wide as the widest thumbnail, so images are not clipped
		// horizontally.
		nlColWidth[THUMBNAIL] = V2CLink.getMaxThumbnailWidth();
		nlColWidth[URL] = 470;
		nlColWidth[SIZE] = 70;
		nlColWidth[DATE] = 100;
		nlColWidth[ACCESS] = 100;
	}

	/**
	 * Shared instance used by the static notifiers; close clears it, so the next listImageCache
	 * call builds a new table.
	 */
	static V2CImageCacheList vImageCacheList;
	/**
	 * Thread panel whose images are listed; when null the whole cache (or its new or Twitter
	 * subset) is listed instead.
	 */
	V2CAbstractThreadPanel vAbstractThreadPanel;

	ImageCacheTableModel icTableModel;
	V2CPopupPanel vPopupPanel;
	int iPopupRow = -1;
	boolean bKeepPopup;
	boolean bNewImage;
	boolean bTwitter;
	/**
	 * Volatile because the background thumbnail loader reads it to stop once the tab is detached.
	 */
	volatile boolean bDetouched;

	public V2CImageCacheList() {
		super();
		icTableModel = new ImageCacheTableModel();
		setModel(icTableModel);
		// The renderer must exist before setColumnState, which installs it on every column.
		dTCRenderer = new ListRenderer();
		setColumnState();
		vGestureMap = V2CGestureMap.getGestureMap("ImagePopup");

		JTableHeader th = getTableHeader();
		th.setReorderingAllowed(false);
		TableHeaderListener vTHListener = new TableHeaderListener();
		th.addMouseListener(vTHListener);
		th.addMouseMotionListener(vTHListener);

		PopupListener vListener = new PopupListener();
		addMouseListener(vListener);
		addMouseMotionListener(vListener);
		addMouseWheelListener(this);
		addComponentListener(this);

		// Runs after setColumnState so the thumbnail renderer replaces the list renderer for that
		// one column.
		getColumnModel().getColumn(THUMBNAIL).setCellRenderer(new ThumbnailRenderer());
		V2CInputMap.setKeyBind(this, JComponent.WHEN_FOCUSED,
				"ImageCacheList");
	}

	/**
	 * Returns early when nothing changes, so the property file is only touched on a real toggle.
	 */
	static void setAlwaysPopup(boolean bPopup) {
		if (bPopup == bAlwaysPopup)
			return;

		bAlwaysPopup = bPopup;
		V2CProperty vProp = V2CApp.getUserProperty();
		if (bPopup)
			vProp.put(sCondKey, "P");
		else
			vProp.remove(sCondKey);
	}

	/**
	 * Acts as a lock: a request to start while already updating returns false and leaves state
	 * untouched, so callers such as openList can refuse to run twice; stopping always succeeds and
	 * returns false.
	 */
	synchronized boolean setUpdating(boolean bUpdating) {
		if (bUpdating && this.bUpdating)
			return false;
		this.bUpdating = bUpdating;
		psProgState.setInProgress(this.bUpdating);
		if (this.bUpdating)
			V2CProgressBar.setState(this, psProgState);
		return this.bUpdating;
	}

	public String getSaveTabString() {
		return bTabLocked ? "Il:" : "I:";
	}

	public String getTitleString() {
		return "画像キャッシュ";
	}

	/**
	 * Empty array used only for its identity, giving the history list a key that no other tab can
	 * equal.
	 */
	static final Object oHistoryKey = new byte[] {};

	Object getItem() {
		return oHistoryKey;
	}

	static Icon icDefault;
	static {
		icDefault = V2CSwingUtil.getItemIcon("ImageCache");
	}

	public Icon getIcon() {
		return icDefault;
	}

	public Icon getDefaultIcon() {
		return icDefault;
	}

	public boolean canLock() {
		return true;
	}

	//-------------------------------------------------
	// Abstract method
	//-------------------------------------------------

	String getRowURLString(int iRow) {
		return null;
	}

	String getPanelURLString() {
		return null;
	}

	//-------------------------------------------------

	void setColumnWidths() {
		setColumnState(false);
	}

	void setColumnState() {
		setColumnState(true);
	}

	void setColumnState(boolean bRenderer) {
		TableColumnModel cm = getColumnModel();
		int iMaxColumnCount = cm.getColumnCount();

		for (int i = 0; i < iMaxColumnCount; i++) {
			int nSize = nlColWidth[i];
			cm.getColumn(i).setPreferredWidth(nSize);
			if (bRenderer)
				cm.getColumn(i).setCellRenderer(dTCRenderer);
		}
	}

	/**
	 * The command string selects the subset: "New" lists newly cached images, "Twitter" lists
	 * Twitter images, anything else (or null) lists all. If the table is not yet in a tab, it gets
	 * a new tab when asked or when there are none; otherwise it replaces the selected tab, falling
	 * back to index 0 when getSelectedIndex reports -1.
	 */
	void openImageCacheList(boolean bOpenNewTab, V2CAbstractThreadPanel vSource,
			String sCommand) {
		bNewImage = (sCommand != null) && sCommand.equals("New");
		bTwitter = (sCommand != null) && sCommand.equals("Twitter");
		vAbstractThreadPanel = vSource;

		int nIndex;
		V2CTabbedPane vTabbedPane = V2CMain.getTablePane();
		if ((nIndex = vTabbedPane.indexOfPanel(this)) < 0) {
			if (bOpenNewTab || vTabbedPane.getPanelCount() == 0)
				nIndex = vTabbedPane.addPanel(this);
			else {
				nIndex = Math.max(vTabbedPane.getSelectedIndex(), 0);
				vTabbedPane.setPanelAt(nIndex, this);
			}
		}

		vTabbedPane.setSelectedIndex(nIndex);
		V2CThreadListHistory.moveToHistoryTop(oHistoryKey);

		V2CMain.showTablePane(false);
		openList(false);
	}

	void openList(boolean bUpdate) {
		// Source precedence: a thread panel's images win, then the Twitter subset, then new
		// images, then the full cache.
		ArrayList vImageList = null;
		if (vAbstractThreadPanel != null) {
			vImageList = V2CLink.createLinkList(vAbstractThreadPanel
					.createImageCacheArray(bTwitter), true);
		} else if (bTwitter) {
			vImageList = V2CLink.createLinkListWithImageCache(true);
		} else if (bNewImage) {
			vImageList = V2CLink.createLinkListWithNewImageCache();
		} else
			vImageList = V2CLink.createLinkListWithImageCache(false);

		openList(bUpdate, vImageList);
	}

	static void listImageCache(boolean bOpenNewTab, boolean bLock) {
		listImageCache(bOpenNewTab, null, null, bLock);
	}

	static void listImageCache(boolean bOpenNewTab, V2CAbstractThreadPanel vSource,
			String sType) {
		listImageCache(bOpenNewTab, vSource, sType, false);
	}

	/**
	 * Lazily creates the shared instance; locking is applied before opening so the reused tab
	 * keeps its lock state.
	 */
	private static void listImageCache(boolean bOpenNewTab,
			V2CAbstractThreadPanel vSource, String sType, boolean bLock) {
		V2CImageCacheList vImageCacheList = V2CImageCacheList.vImageCacheList;
		if (vImageCacheList == null) {
			vImageCacheList = new V2CImageCacheList();
			V2CImageCacheList.vImageCacheList = vImageCacheList;
		}
		if (bLock)
			vImageCacheList.setLocked(true);
		vImageCacheList.openImageCacheList(bOpenNewTab, vSource, sType);
	}

	/**
	 * Clears the source and both subset flags first so a later refresh through openList(boolean)
	 * also lists the whole cache.
	 */
	void listAllImageCache() {
		vAbstractThreadPanel = null;
		bNewImage = false;
		bTwitter = false;
		openList(false, V2CLink.createLinkListWithImageCache(false));
	}

	/**
	 * The list is handed to displayList on a worker thread; the finally block releases the
	 * updating flag and progress thread even if displayList throws, so a failure cannot block
	 * later refreshes.
	 */
	void openList(final boolean bUpdate, final ArrayList vList) {
		if (!setUpdating(true)) {
			System.out.println("already updating !");
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				psProgState.setThread();
				try {
					if (displayList(bUpdate, vList)) {
						V2CSwingUtil.armRequestFocus(V2CImageCacheList.this);
					}
				} finally {
					setUpdating(false);
					psProgState.clearThread();
				}
				V2CMemoryGauge.update();
			}
		}).start();
	}

	/**
	 * Model changes must happen on the event thread, so off that thread the same steps are posted
	 * with invokeLater. sort(DATE) flips the order if DATE is already the sort column and
	 * otherwise starts descending, and row heights are recomputed afterwards because sorting moves
	 * rows.
	 */
	boolean displayList(boolean bUpdate, final ArrayList vList) {
		if (SwingUtilities.isEventDispatchThread()) {
			icTableModel.setNewList(vList);
			icTableModel.sort(DATE);
			adjustRowHeight();
			scrollToRow(0);
			indicateSortColumn(-1);
			loadCachedThumbnail();
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					icTableModel.setNewList(vList);
					icTableModel.sort(DATE);
					adjustRowHeight();
					scrollToRow(0);
					indicateSortColumn(-1);
					loadCachedThumbnail();
				}
			});
		}
		return true;
	}

	/**
	 * Runs only when auto display of cached thumbnails is enabled; the loop rereads the row count
	 * each pass and stops early once bDetouched is set.
	 */
	void loadCachedThumbnail() {
		if (!V2CLink.getAutoDisplayCachedThumbnail())
			return;
		Thread vThread = new Thread(new Runnable() {
			public void run() {
				ImageCacheTableModel vTableModel = icTableModel;
				for (int i = 0; i < vTableModel.getRowCount(); i++) {
					if (bDetouched)
						break;
					V2CLink vLink = vTableModel.getLink(i);
					vLink.loadCachedThumbnail(false);
				}
			}
		});
		vThread.setPriority(V2CApp.getImagePriority());
		vThread.start();
	}

	void resetDisplay() {
		super.resetDisplay();
		adjustRowHeight();
	}

	public V2CProgressState getProgressState() {
		return psProgState;
	}

	/**
	 * Applies the new font and base row height, then recomputes per-row heights since thumbnail
	 * rows must stay at least that tall.
	 */
	static void fontSizeChanged(Font vFont, int iRowHeight) {
		if (vImageCacheList == null)
			return;
		vImageCacheList.setFont(vFont);
		vImageCacheList.setRowHeight(iRowHeight);
		vImageCacheList.adjustRowHeight();
	}

	static void setBGColor() {
		if (vImageCacheList == null)
			return;
		vImageCacheList.setBackground(cOddBG);
	}

	/**
	 * Skipped while bSuppressRepaint is set, so bulk flag changes in setMosaic and setProtectCache
	 * trigger one repaint at the end instead of one per link.
	 */
	static void cacheFlagChanged(V2CLink vLink) {
		if (bSuppressRepaint)
			return;
		V2CImageCacheList vImageCacheList = V2CImageCacheList.vImageCacheList;
		if (vImageCacheList == null)
			return;
		vImageCacheList.repaint();
	}

	static boolean bSuppressRepaint;

	/**
	 * Returns false when the thumbnail column lies outside the computed column range; otherwise it
	 * scans the computed rows and repaints only the thumbnail cell of the first link whose
	 * thumbnail is vImageSet, returning true.
	 */
	boolean imageThumbnailUpdated(V2CImageSet vImageSet) {
		Rectangle vRect = getVisibleRect();
		Point p0 = new Point(vRect.x, vRect.y);
		Point p1 = new Point(vRect.x + vRect.width, vRect.y + vRect.height);
		int c0 = Math.max(convertColumnIndexToModel(columnAtPoint(p0)), 0);
		int c1 = Math.max(convertColumnIndexToModel(columnAtPoint(p1)),
				getColumnCount() - 1);
		if (c0 > V2CImageCacheList.THUMBNAIL || c1 < V2CImageCacheList.THUMBNAIL)
			return false;

		int r0 = Math.max(rowAtPoint(p0), 0);
		int r1 = Math.max(rowAtPoint(p1), getRowCount() - 1);
		for (int i = r0; i <= r1; i++) {
			V2CLink vLink = icTableModel.getLink(i);
			if (vLink != null && vLink.getThumbnail() == vImageSet) {
				Rectangle r = getCellRect(i, V2CImageCacheList.THUMBNAIL, false);
				repaint(r);
				return true;
			}
		}
		return false;
	}

	static void notifyImageThumbnailChange(V2CLink vLink) {
		V2CImageCacheList vImageCacheList = V2CImageCacheList.vImageCacheList;
		if (vImageCacheList != null)
			vImageCacheList.imageThumbnailChanged(vLink);
	}

	static void displayNextImage(boolean bNext, boolean bScale) {
		V2CImageCacheList vImageCacheList = V2CImageCacheList.vImageCacheList;
		if (vImageCacheList != null)
			vImageCacheList.displayNext(false, bNext ? 1 : -1, bScale);
	}

	/**
	 * A null link means the change may affect any row, so every row height is recomputed; a link
	 * not in the model is ignored.
	 */
	void imageThumbnailChanged(V2CLink vLink) {
		if (vLink != null) {
			int i = icTableModel.getLinkIndex(vLink);
			if (i >= 0)
				adjustRowHeight(i);
		} else
			adjustRowHeight();
	}

	void adjustRowHeight() {
		int iMax = icTableModel.getRowCount();
		for (int i = 0; i < iMax; i++)
			adjustRowHeight(i);
	}

	/**
	 * Row height is the thumbnail height when a usable thumbnail exists, but never below the
	 * table's base height. For example, with a base of 18, a 90-pixel thumbnail gives 90 and a
	 * 10-pixel one gives 18. setRowHeight is called only on a change, to avoid needless relayout.
	 */
	void adjustRowHeight(int iRow) {
		int iMinHeight = getRowHeight();
		int iHeight = -1;
		V2CLink vLink = icTableModel.getLink(iRow);
		if (vLink != null) {
			V2CImageSet vImageSet = vLink.getThumbnail();
			if (vImageSet != null && vImageSet.isOK())
				iHeight = vImageSet.getHeight();
		}
		if (iHeight < iMinHeight)
			iHeight = iMinHeight;

		if (iHeight != getRowHeight(iRow))
			setRowHeight(iRow, iHeight);
	}

	//-------------------------------------------------

	V2CLink[] getSelectedLinks() {
		// Returns null rather than an empty array when nothing is selected; callers test for null.
		int[] rows = getSelectedRows();
		if (rows == null || rows.length == 0)
			return null;
		ImageCacheTableModel vModel = icTableModel;
		V2CLink[] vLinkArray = new V2CLink[rows.length];
		for (int i = 0; i < vLinkArray.length; i++)
			vLinkArray[i] = vModel.getLink(rows[i]);
		return vLinkArray;
	}

	void copySelectedLinkLocation() {
		V2CLink[] vLinkArray = getSelectedLinks();
		if (vLinkArray == null || vLinkArray.length < 1)
			return;
		String sURL;
		// One link is copied as a bare URL; several are joined with a newline after each,
		// including the last.
		if (vLinkArray.length == 1) {
			sURL = vLinkArray[0].getURLString();
		} else {
			StringBuffer vBuffer = new StringBuffer();
			for (int i = 0; i < vLinkArray.length; i++) {
				vBuffer.append(vLinkArray[i].getURLString()).append('\n');
			}
			sURL = vBuffer.toString();
		}
		V2CMain.setSelectedString(sURL);
		V2CMain.copySelection();
	}

	void createSelectedThumbnail() {
		V2CLink[] vLinkArray = getSelectedLinks();
		if (vLinkArray == null)
			return;

		ArrayList vList = new ArrayList();
		for (int i = 0; i < vLinkArray.length; i++)
			vList.add(vLinkArray[i]);
		V2CLink.createThumbnailsBG((V2CLink[]) vList.toArray(new V2CLink[vList
				.size()]), true);
	}

	void deleteSelectedThumbnail(boolean bToManyImages) {
		V2CLink[] vLinkArray = getSelectedLinks();
		if (vLinkArray == null)
			return;
		ArrayList vList = new ArrayList();
		for (int i = 0; i < vLinkArray.length; i++)
			vList.add(vLinkArray[i]);
		V2CLink.deleteThumbnails((V2CLink[]) vList.toArray(new V2CLink[vList.size()]),
				bToManyImages);
	}

	void addToNGFile() {
		V2CLink[] vLinkArray = getSelectedLinks();
		if (vLinkArray == null)
			return;
		String sComment = V2CNGFileItem.getInputComment();
		if (sComment == null)
			return;
		for (int i = 0; i < vLinkArray.length; i++)
			vLinkArray[i].addToNGFile(sComment);
		repaint();
	}

	/**
	 * Gesture actions first make the row under the mouse part of the selection, so they act on
	 * what the user pointed at.
	 */
	void disableSelectedLink(Point vMouse) {
		checkGestureOrigin(vMouse);

		V2CLink[] vLinkArray = getSelectedLinks();
		if (vLinkArray == null)
			return;
		for (int i = 0; i < vLinkArray.length; i++)
			vLinkArray[i].disable();
		repaint();
	}

	void deleteSelectedLinkCache(Point vMouse) {
		checkGestureOrigin(vMouse);
		V2CLink[] vLinkArray = getSelectedLinks();
		if (vLinkArray == null)
			return;
		for (int i = 0; i < vLinkArray.length; i++)
			vLinkArray[i].deleteHistory();
		repaint();
	}

	/**
	 * A null point (keyboard invocation) or a point below the last row leaves the selection alone;
	 * a row already selected keeps any multi-selection intact.
	 */
	void checkGestureOrigin(Point vMouse) {
		if (vMouse != null) {
			int nRow = rowAtPoint(vMouse);
			if (nRow < 0)
				return;
			if (!isRowSelected(nRow))
				changeSelection(nRow, 0, false, false);
		}
	}

	/**
	 * Repaint suppression is reset in finally so an exception from one link cannot leave
	 * cacheFlagChanged silenced for good.
	 */
	void setMosaic(boolean bMosaic) {
		V2CLink[] vLinkArray = getSelectedLinks();
		if (vLinkArray == null)
			return;
		bSuppressRepaint = true;
		try {
			for (int i = 0; i < vLinkArray.length; i++)
				vLinkArray[i].setMosaic(bMosaic);
		} finally {
			bSuppressRepaint = false;
		}
		repaint();
	}

	void setProtectCache(boolean bProtect) {
		V2CLink[] vLinkArray = getSelectedLinks();
		if (vLinkArray == null)
			return;
		bSuppressRepaint = true;
		try {
			for (int i = 0; i < vLinkArray.length; i++)
				vLinkArray[i].setProtectCache(bProtect);
		} finally {
			bSuppressRepaint = false;
		}
		repaint();
		// Protection flags also appear in thread views, so the active thread panel is repainted
		// too.
		V2CThreadPanel.repaintActivePanel(true);
	}

	void saveSelectedImages(File vDir, boolean bAskDir, Point vMouse) {
		checkGestureOrigin(vMouse);

		V2CLink vLinkArray[] = getSelectedLinks();
		V2CLink.saveImages(vLinkArray, V2CMain.v2cMain, vDir, getThreadItem(), bAskDir);
	}

	void showImageSource() {
		V2CLink vLinkArray[] = getSelectedLinks();
		if (vLinkArray == null || vLinkArray.length != 1)
			return;
		vLinkArray[0].showImageSource();
	}

	//-------------------------------------------------

	boolean displayImage(int nRow, int nCol, boolean bScale) {
		V2CLink vLink = icTableModel.getLink(nRow);
		if (!vLink.hasImageCache())
			return false;

		V2CThreadItem vItem = getThreadItem();
		switch (nCol) {
			case THUMBNAIL :
			case URL :
				if (vLink.getThumbnail() != null)
					V2CImagePanel.open(vLink, vItem, bScale);
				else
					V2CImagePanel.open(vLink, vItem);
				return true;
		}
		return false;
	}

	void displayNext(int nDir, boolean bScale) {
		displayNext(bAlwaysPopup, nDir, bScale);
	}

	/**
	 * Steps from the selected row in direction nDir, skipping rows that cannot be shown, and stops
	 * at the first row that opens. With no selection it starts from the first row going down or
	 * the last going up. Column 4 is the URL column.
	 */
	void displayNext(boolean bPopup, int nDir, boolean bScale) {
		int nCurRow;
		if ((nCurRow = getSelectedRow()) < 0)
			nCurRow = (nDir >= 0) ? 0 : getRowCount() - 1;
		int nCol = 4;

		Rectangle vVisibleRect = getVisibleRect();
		if (vVisibleRect == null)
			return;

		int nRow = nCurRow;
		int nMax = getRowCount();

		for (;;) {
			nRow += nDir;
			if (nRow < 0 || nRow >= nMax)
				break;
			// bKeepPopup lets the scroll below move the table without componentMoved closing the
			// popup just opened.
			if (bPopup) {
				if (!popupImage(nRow, nCol, true))
					continue;
				bKeepPopup = true;
			} else if (!displayImage(nRow, nCol, bScale))
				continue;

			Rectangle vRect = getCellRect(nRow, nCol, true);
			if (vVisibleRect != null && vRect != null) {
				int nY = vRect.y;
				// Moving up aligns the cell with the bottom of the viewport instead of the top;
				// with a 600-pixel viewport and a 90-pixel cell, nY is the cell top minus 510.
				if (nDir < 0)
					nY -= (vVisibleRect.height - vRect.height);

				Rectangle r = new Rectangle(vVisibleRect.x, nY, vVisibleRect.width,
						vVisibleRect.height);
				scrollRectToVisible(r);
			}
			changeSelection(nRow, nCol, false, false);
			break;
		}
	}

	public void popupNextImage(boolean bNext) {
		displayNext(true, bNext ? 1 : -1, false);
	}

	/**
	 * Forgets the popup only when it is the one this table opened, so a stale callback cannot
	 * clear a newer popup.
	 */
	public void imagePopupDetouched(V2CImagePopup vImagePopup) {
		if (vPopupPanel == vImagePopup) {
			vPopupPanel = null;
			iPopupRow = -1;
		}
	}

	public void mouseMoved(V2CImagePopup vImagePopup, Point vPopup) {}

	/**
	 * showErrorText returns the panel that now represents the popup, so it replaces the stored
	 * one.
	 */
	public void imageError(String s) {
		if (vPopupPanel instanceof V2CImagePopup) {
			vPopupPanel = ((V2CImagePopup) vPopupPanel).showErrorText(s);
		}
	}

	/**
	 * Any open popup is closed first, and rows without a cache entry return false. Placement: a
	 * click places the popup beside the cell, offset by a width derived from the thumbnail width;
	 * keyboard stepping pins it to the top of the visible area so it does not follow the scrolled
	 * row; when the table is hidden it is placed at the top-left of whichever tab pane is showing.
	 */
	boolean popupImage(int nRow, int nCol, boolean bScroll) {
		closeChildPopups();
		V2CLink vLink = icTableModel.getLink(nRow);
		if (!vLink.hasImageCache())
			return false;

		Point vPopup;
		boolean bVisible = isShowing();
		int nX = V2CMiscUtil.restrictRange(0, V2CLink.getMaxThumbnailWidth(), 100);
		if (!bScroll && bVisible) {
			vPopup = getCellRect(nRow, nCol, false).getLocation();
			vPopup.x += nX;
			SwingUtilities.convertPointToScreen(vPopup, this);
		} else if (bVisible) {
			Rectangle vCellRect = getCellRect(nRow, nCol, false);
			Rectangle rect = getVisibleRect();
			vPopup = new Point(vCellRect.x + nX, rect.y);
			SwingUtilities.convertPointToScreen(vPopup, this);
		} else {
			vPopup = new Point(0, 0);
			V2CTabbedPane vTablePane = V2CMain.getTablePane();
			if (!vTablePane.isShowing())
				vTablePane = V2CMain.getDisplayPane();
			SwingUtilities.convertPointToScreen(vPopup, vTablePane);
		}

		if (vLink.getThumbnail() != null)
			vPopupPanel = V2CImagePopup.popupImage(this, vLink, vPopup, false);
		else
			vPopupPanel = V2CImagePopup.popupImage(this, vLink, vPopup);

		iPopupRow = nRow;
		return true;
	}

	/**
	 * Clicking an unselected row selects it alone, while a click inside the selection keeps it, so
	 * menu actions apply to all selected links.
	 */
	void showPopup(MouseEvent vEvent, Point vMouse) {
		int nRow = rowAtPoint(vMouse);
		if (nRow < 0)
			return;
		if (vEvent != null)
			vEvent.consume();

		if (!isRowSelected(nRow))
			changeSelection(nRow, 0, false, false);

		JPopupMenu vPopup = V2CMain.getPopupMenu("ImageCacheList");
		if (vPopup == null)
			return;

		V2CAction.setEnabled("DisableLinkM", true);
		V2CAction.setSelected("ToggleScaleByThumbnailClick",
				V2CAbstractImagePanel.bScaleWOShift);

		V2CLink[] vLinkArray = getSelectedLinks();
		// Showing the image source needs exactly one link, matching the check in showImageSource.
		V2CAction.setEnabled("ShowImageSource", vLinkArray != null
				&& vLinkArray.length == 1);

		V2CPopupListener.showPopup(vPopup, vEvent, this, vMouse.x, vMouse.y);
	}

	//-------------------------------------------------

	void sortColumn(int nCol) {
		super.sortColumn(nCol);
		adjustRowHeight();
	}

	void doSortColumn(int nCol) {
		icTableModel.sort(nCol);
	}

	int defaultOrderedColumn() {
		return NUMBER;
	}

	boolean defaultAscending() {
		return true;
	}

	int getTitleColumnIndex() {
		return URL;
	}

	V2CListTableModel getListTableModel() {
		return icTableModel;
	}

	public boolean requestClosePopup(V2CPopupPanel vPopupPanel) {
		if (this.vPopupPanel != null && this.vPopupPanel == vPopupPanel) {
			closeChildPopups(true);
			return true;
		}
		return false;
	}

	/**
	 * The popup is closed whenever one exists, but focus is only restored when its window was
	 * owned by the main frame; with no popup, vParent stays null and the method returns unless the
	 * main frame is also null. Focus is taken back only if it is nowhere, or outside both this
	 * table and the display pane, using requestFocus when the popup itself held focus.
	 */
	public void closeChildPopups(boolean bRequestFocus) {
		boolean bHasFocus = false;
		V2CPopupPanel vChild = vPopupPanel;
		boolean bHasPopup = vChild != null;
		JFrame vParent = null;

		if (bHasPopup) {
			Component vPopupComp = (Component) vChild;
			Window window = SwingUtilities.getWindowAncestor(vPopupComp);
			if (window != null) {
				Window vOwner = window.getOwner();
				if (vOwner instanceof JFrame)
					vParent = (JFrame) vOwner;
			}
			bHasFocus = vPopupComp.isFocusOwner();
			vChild.closePopupWindow();
			vPopupPanel = null;
		}
		if (vParent != V2CMain.v2cMain)
			return;
		if (!bRequestFocus)
			return;
		if (!bHasPopup && V2CApp.isMacintosh() && !V2CMain.hasFocusInApplication())
			return;

		KeyboardFocusManager vKFManager = KeyboardFocusManager
				.getCurrentKeyboardFocusManager();
		Component c = vKFManager.getFocusOwner();

		if (c == null
				|| (c != this && !SwingUtilities.isDescendingFrom(c, V2CMain
						.getDisplayPane()))) {
			if (bHasFocus)
				requestFocus();
			else
				requestFocusInWindow();
		}
	}

	public V2CThreadItem getThreadItem() {
		return vAbstractThreadPanel != null ? vAbstractThreadPanel.getThreadItem()
				: null;
	}

	//-------------------------------------------------
	// 列ヘッダクリック

	private class TableHeaderListener extends MouseInputAdapter {
		/**
		 * Counts drag events since the press so a header drag is not taken as a sort click.
		 */
		int nDragCount;

		public void mouseDragged(MouseEvent e) {
			nDragCount++;
		}

		public void mousePressed(MouseEvent e) {
			nDragCount = 0;
		}

		/**
		 * Sorting needs a single plain left click with fewer than two drag events; popup triggers
		 * and double clicks are ignored.
		 */
		public void mouseReleased(MouseEvent e) {
			if (e.isPopupTrigger())
				return;
			if (e.getClickCount() != 1)
				return;
			if (nDragCount >= 2)
				return;
			if (e.getButton() != MouseEvent.BUTTON1)
				return;

			TableColumnModel cm = getColumnModel();
			int tcid = cm.getColumnIndexAtX(e.getX());
			sortColumn(tcid);
		}
	}

	//-------------------------------------------------
	// リスト表示のセルレンダラ
	private class ListRenderer extends ListItemRenderer {
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
					column);

			// URLs are left-aligned and every other column is right-aligned; unselected rows get
			// alternating background colours.
			setHorizontalAlignment(column == URL ? LEFT : RIGHT);
			if (!isSelected) {
				setForeground(cTextFG);
				setBackground(row % 2 == 0 ? cOddBG : cEvenBG);
			}

			V2CLink vLink = icTableModel.getLink(row);
			// Links without a cache entry are greyed even when selected, matching the rows that
			// displayImage and popupImage refuse.
			if (!vLink.hasImageCache()) {
				setForeground(Color.GRAY);
			}
			return this;
		}
	}

	/**
	 * A single panel is reused as a stamp for every thumbnail cell; getTableCellRendererComponent
	 * stores the row's link and paintComponent draws its thumbnail, leaving the cell blank when
	 * none is usable.
	 */
	private class ThumbnailRenderer extends JPanel implements TableCellRenderer {
		V2CLink vLink;

		public void paintComponent(Graphics g0) {
			super.paintComponent(g0);
			V2CImageSet vImageSet;
			if (vLink == null
					|| (vImageSet = vLink.getThumbnail()) == null || !vImageSet.isOK())
				return;
			Graphics2D g2 = (Graphics2D) g0;
			vImageSet.draw(g2);
		}

		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			vLink = icTableModel.getLink(row);
			setForeground(cTextFG);
			setBackground(row % 2 == 0 ? cOddBG : cEvenBG);
			return this;
		}

		public boolean isOpaque() {
			return true;
		}

		/**
		 * These no-op overrides stop the stamp component from triggering layout, repaint and
		 * property events each time it is configured for a cell.
		 */
		public void validate() {}

		public void revalidate() {}

		public void repaint(long tm, int x, int y, int width, int height) {}

		public void repaint(Rectangle r) {}

		protected void firePropertyChange(String propertyName, Object oldValue,
				Object newValue) {}

		public void firePropertyChange(String propertyName, boolean oldValue,
				boolean newValue) {}
	}

	//-------------------------------------------------
	// リスト部分のマウスリスナ

	private class PopupListener extends TitlePopupListener {
		boolean isActiveColumn(int nCol) {
			return nCol == THUMBNAIL || nCol == URL;
		}

		/**
		 * Shift-click on the URL column, or any click in always-popup mode, opens a popup;
		 * otherwise the image panel opens, scaled when Shift is held.
		 */
		void doClickAction(MouseEvent vEvent, int nRow, int nCol) {
			boolean bShifted = (nModifiersEx & MouseEvent.SHIFT_DOWN_MASK) != 0;
			if (bAlwaysPopup || (bShifted && nCol == URL))
				popupImage(nRow, nCol, false);
			else
				displayImage(nRow, nCol, bShifted);
		}
	}

	//-------------------------------------------------

	private static class ImageCacheTableModel extends V2CListTableModel {
		public int getColumnCount() {
			return slColumnLabel.length;
		}

		String getRealColumnName(int nCol) {
			return slColumnLabel[nCol][0];
		}

		String getTitle(int nRow) {
			return (String) getValueAt(nRow, URL);
		}

		V2CLink getLink(int nRow) {
			return (V2CLink) getValueAt(nRow, slColumnLabel.length);
		}

		/**
		 * Linear scan of the displayed rows by identity; returns -1 for null or for a link not
		 * currently shown.
		 */
		int getLinkIndex(V2CLink vLink) {
			if (vLink != null) {
				int iMax = nRowDisp;
				for (int i = 0; i < iMax; i++)
					if (getLink(i) == vLink)
						return i;
			}
			return -1;
		}

		public Object getValueAt(int nRow, int nCol) {
			if (olTemp == null)
				return null;
			Object[] olRow = (Object[]) olTemp[nRow];
			if (olRow == null)
				return null;
			// Mosaic and protected marks are read live from the link rather than stored in the
			// row, so flag changes show on the next repaint without rebuilding the list.
			if (nCol >= MOSAIC && nCol <= PROTECTED) {
				V2CLink vLink = (V2CLink) olRow[V2CLINK];
				if (nCol == MOSAIC)
					return vLink.isMosaic() ? "M" : null;
				else
					return vLink.isProtected() ? "P" : null;
			}
			return olRow[nCol];
		}

		//-------------------------------------------------	
		// ソート
		//-------------------------------------------------	

		void sort(int nCol) {
			// Choosing the current sort column flips the direction; any other column starts
			// descending. Only the first getRowCount entries of olTemp are sorted.
			bAscending = nCol == nColSort ? !bAscending : false;
			nColSort = nCol;
			Arrays.sort(olTemp, 0, getRowCount(), this);
			fireTableDataChanged();
		}

		private static int hasThumbnail(V2CLink vLink) {
			V2CImageSet vImageSet = vLink.getThumbnail();
			return vImageSet != null && vImageSet.isOK() ? 1 : 0;
		}

		public int compare(Object a, Object b) {
			int result;

			// For example "9" against "10" gives a length difference of -1, so 9 comes first.
			if (nColSort == NUMBER) {
				String sA = (String) ((Object[]) a)[0];
				String sB = (String) ((Object[]) b)[0];
				// shorter strings first, so that numbers sort in numeric order
				result = sA.length() - sB.length();
				if (result == 0)
					result = sA.compareTo(sB);
			} else {
				V2CLink vA = (V2CLink) ((Object[]) a)[V2CLINK];
				V2CLink vB = (V2CLink) ((Object[]) b)[V2CLINK];
				// Flag and thumbnail columns compare as 0 or 1, so unflagged links sort before
				// flagged ones in ascending order.
				if (nColSort == MOSAIC)
					result = (vA.isMosaic() ? 1 : 0) - (vB.isMosaic() ? 1 : 0);
				else if (nColSort == PROTECTED) {
					result = (vA.isProtected() ? 1 : 0) - (vB.isProtected() ? 1 : 0);
				} else if (nColSort == THUMBNAIL) {
					result = hasThumbnail(vA) - hasThumbnail(vB);
				} else if (nColSort == SIZE) {
					result = vA.getContentLength() - vB.getContentLength();
				} else {
					String sA = (String) ((Object[]) a)[nColSort];
					String sB = (String) ((Object[]) b)[nColSort];
					// In ascending order null strings sort before non-null ones, and two nulls are
					// equal.
					if (sA == null)
						result = sB == null ? 0 : -1;
					else if (sB == null)
						result = 1;
					else
						result = sA.compareTo(sB);
				}
			}
			return bAscending ? result : -result;
		}
	}

	//-------------------------------------------------
	// ComponentListenerなど

	public void componentResized(ComponentEvent e) {}

	/**
	 * A move caused by the keyboard stepping in displayNext consumes bKeepPopup once; any other
	 * move, such as a scroll by the user, closes the volatile popup.
	 */
	public void componentMoved(ComponentEvent e) {
		if (bKeepPopup)
			bKeepPopup = false;
		else
			V2CImagePopup.closeVolatilePopup();
	}

	public void componentShown(ComponentEvent e) {}

	public void componentHidden(ComponentEvent e) {}

	/**
	 * Clearing the shared instance makes static notifiers ignore this table from now on.
	 */
	public boolean close() {
		vImageCacheList = null;
		return true;
	}

	/**
	 * Setting the flag before close lets the running thumbnail loader exit at its next row.
	 */
	public void detouch() {
		bDetouched = true;
		close();
	}

	//-------------------------------------------------	

}
