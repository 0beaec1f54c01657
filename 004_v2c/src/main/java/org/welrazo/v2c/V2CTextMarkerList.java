/*
 * Shows every text marker as one row of a tab in the table pane, keeping a single softly
 * referenced instance that the static helpers create or reuse. listTextMarkers gets or builds the
 * list and puts it in a tab, and openList then loads V2CTextMarker.createMarkerList on a worker
 * thread. setUpdating guards the load so only one runs at a time, and the rows reach the model on
 * the Swing event thread. Each model row is an Object array indexed by the column constants, with
 * the marker item and thread item stored after the visible columns. Edits and deletions act only
 * on selected rows whose marker is still valid, and a deleted marker stays in the rows,
 * invalidated and shown in grey.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class V2CTextMarkerList extends V2CListTable {

	/**
	 * Each entry pairs a header text with an identifier, one per visible column; getColumnCount
	 * uses this array's length, so its order must match TIME through BOARD.
	 */
	final static
	String slColumnLabel[][] = {

		{"時刻", "TIME"},
		{"コメント", "COMMENT"},
		{"レス番号", "RESNUM"},
		{"タイトル", "TITLE"},
		{"板", "BOARD"},

	};

	final static int TIME = 0;
	final static int COMMENT = 1;
	final static int RESNUM = 2;
	final static int TITLE = 3;
	final static int BOARD = 4;
	/**
	 * TEXTMARKERITEM and THREADITEM are row-array slots after the visible columns; ARRAYSIZE
	 * counts all seven slots.
	 */
	final static int TEXTMARKERITEM = 5;
	final static int THREADITEM = 6;
	final static int ARRAYSIZE = 7;

	/**
	 * Preferred widths by column index, sized from slColumnLabel, so a new column needs both a
	 * label and a width here.
	 */
	static int
	nlColWidth[] = new int[slColumnLabel.length];
	static {
		nlColWidth[TIME] = 120;
		nlColWidth[COMMENT] = 100;
		nlColWidth[RESNUM] = 50;
		nlColWidth[TITLE] = 400;
		nlColWidth[BOARD] = 100;
	}

	/**
	 * A soft reference lets the list be reclaimed when nothing else holds it; getTextMarkerList
	 * then rebuilds it on demand.
	 */
	static Reference refTextMarkerList;
	static Icon icDefault = V2CSwingUtil.getItemIcon("Marker");
	/**
	 * Used only by identity as this list's history key; a fresh empty array equals no other
	 * object.
	 */
	static final Object
	oHistoryKey = new byte[0];

	/**
	 * Returns the live instance, or null when there is none and bCreate is false; with bCreate
	 * true a missing or reclaimed instance is replaced by a new one.
	 */
	static
	V2CTextMarkerList getTextMarkerList(boolean bCreate) {
		V2CTextMarkerList vTextMarkerList;
		if(refTextMarkerList != null)
			vTextMarkerList = (V2CTextMarkerList)refTextMarkerList.get();
		else
			vTextMarkerList = null;
		// A cleared reference gives null from get(), so it ends up here just like a reference that
		// was never set.
		if(vTextMarkerList == null && bCreate) {
			vTextMarkerList = new V2CTextMarkerList();
			refTextMarkerList = new SoftReference(vTextMarkerList);
		}
		return vTextMarkerList;
	}

	/**
	 * Passes false so a settings change never builds a list that nobody has opened.
	 */
	static
	void fontSizeChanged(Font fFont, int nHeight) {
		V2CTextMarkerList vTextMarkerList = getTextMarkerList(false);
		if(vTextMarkerList != null) {
			vTextMarkerList.setFont(fFont);
			vTextMarkerList.setRowHeight(nHeight);
		}
	}

	static
	void setBGColor() {
		V2CTextMarkerList vTextMarkerList = getTextMarkerList(false);
		if(vTextMarkerList == null)
			return;
		vTextMarkerList.setBackground(cOddBG);
	}

	/**
	 * Unlike the settings hooks, this always builds the list if needed, then shows and reloads it.
	 */
	static
	void listTextMarkers(boolean bActivate) {
		V2CTextMarkerList vTextMarkerList =
			getTextMarkerList(true);
		vTextMarkerList.openTextMarkerList(bActivate);
	}

	TextMarkerTableModel
	icTableModel = new TextMarkerTableModel();

	public
	V2CTextMarkerList() {

		/* set initial state */
		setModel(icTableModel);
		// The renderer must exist before setColumnState, which installs it on every column.
		dTCRenderer = new ListRenderer();
		setColumnState();

		vGestureMap = V2CGestureMap.getGestureMap("Other");

		// Header
		JTableHeader vTableHeader = getTableHeader();
		// Columns keep their model order, so the view indices used by setColumnState and by the
		// header click handler are also model indices.
		vTableHeader.setReorderingAllowed(false);

		TableHeaderListener vTableHeaderListener =
			new TableHeaderListener();
		// Added for both clicks and motion so TableHeaderListener can tell a click apart from a
		// drag.
		vTableHeader.addMouseListener(vTableHeaderListener);
		vTableHeader.addMouseMotionListener(vTableHeaderListener);

		/* Listeners */
		
		// Popups
		PopupListener piPopupListener = new PopupListener();
		addMouseListener(piPopupListener);
		addMouseMotionListener(piPopupListener);

		// Wheel
		addMouseWheelListener(this);

		return;
	}

/* V2CTabbedPane & V2CSingleTabbedPane extended */

	public String getTitleString() {
		return "マーカー一覧";	
	}

	public Icon getIcon() {
		return icDefault;
	}

	public void detouch() {
		close();
	}

	public boolean
	close() {
		return true;
	}

	public V2CProgressState
	getProgressState() { return psProgState; }

	public Icon
	getDefaultIcon() {
		return icDefault;
	}

	Object
	getItem() { return oHistoryKey; }

	/**
	 * Resets only the widths; setColumnState() also reinstalls the shared renderer.
	 */
	void
	setColumnWidths() { setColumnState(false); }

	void
	setColumnState() { setColumnState(true); }

	/**
	 * Applies nlColWidth by column index; the model has slColumnLabel.length columns, the same as
	 * nlColWidth's size.
	 */
	void
	setColumnState(boolean bNewRenderer) {
		TableColumnModel vTableColumnModel =
			getColumnModel();
		int nLength = vTableColumnModel.getColumnCount();
		for(int nIndex = 0; nIndex < nLength; nIndex += 1) {
			TableColumn vTableColumn =
				vTableColumnModel.getColumn(nIndex);
			int nNewWidth = nlColWidth[nIndex];
			vTableColumn.setPreferredWidth(nNewWidth);
			if(bNewRenderer)
				vTableColumn.setCellRenderer(dTCRenderer);
		}
		return;
	}

	/**
	 * True while a load runs; it is written only through setUpdating.
	 */
	volatile boolean
	bUpdating;

	/**
	 * Returns false only when a load is requested while one is already running. Otherwise it
	 * stores the flag, mirrors it in the progress state and returns it, so setUpdating(false) also
	 * returns false. Because it is synchronized, the check and the set happen together, and two
	 * openList calls can't both start a worker.
	 */
	synchronized
	boolean setUpdating(boolean bFlag) {
		if(bFlag && bUpdating)
			return false;
		bUpdating = bFlag;
		psProgState.setInProgress(bUpdating);
		if(bUpdating)
			V2CProgressBar.setState(this, psProgState);
		return bUpdating;
	}

	/**
	 * If the list isn't in a tab yet, it gets a new tab when bActivate is set or the pane is
	 * empty; otherwise it replaces the selected tab, and a negative selection becomes 0. It then
	 * selects that tab, moves the list to the top of the history, shows the pane and reloads the
	 * list.
	 */
	void
	openTextMarkerList(boolean bActivate) {
		V2CTabbedPane vTablePane = V2CMain.getTablePane();
		int nIndex = vTablePane.indexOfPanel(this);
		if(nIndex < 0) {
			if(bActivate ||
			   vTablePane.getPanelCount() == 0) {
				nIndex = vTablePane.addPanel(this);
			} else {
				nIndex = Math.max(vTablePane.getSelectedIndex(), 0);
				vTablePane.setPanelAt(nIndex, this);
			}
		}
		vTablePane.setSelectedIndex(nIndex);

		V2CThreadListHistory.moveToHistoryTop(oHistoryKey);
		V2CMain.showTablePane(false);

		openList(false);
		return;
	}

	void
	openList(final boolean bHookTree) {
		// A second request during a load is dropped with a console note, not queued.
		if(!setUpdating(true)) {
			System.out.println("already updating !");
			return;
		}
		Thread thMove = new Thread() {
			public void run() {
				psProgState.setThread();
				try {
					if(displayList(bHookTree))
						V2CSwingUtil.armRequestFocus(V2CTextMarkerList.this);
				} finally {
					// The finally block clears the flag even when loading throws; otherwise no
					// later openList could start.
					setUpdating(false);
				}
				V2CMemoryGauge.update();
			}
		};
		thMove.start();
		return;
	}

	/**
	 * Builds the marker list on the calling thread, then swaps it into the model, scrolls to the
	 * top and clears the sort indicator on the event thread. It always returns true, so openList
	 * always arms the focus request.
	 */
	boolean
	displayList(final boolean bHookTree) {

		// Declared final so the Runnable below can read it.
		final ArrayList alItems =
			V2CTextMarker.createMarkerList();

		// On the event thread it updates at once; from the worker it posts the same three steps,
		// so it can return before the table changes.
		if(SwingUtilities.isEventDispatchThread()) {
			icTableModel.setNewList(alItems);
			scrollToRow(0);
			indicateSortColumn(-1);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					icTableModel.setNewList(alItems);
					scrollToRow(0);
					indicateSortColumn(-1);
				}
			});
		}
		return true;
	}

	/**
	 * Filters the selection in place, in order, down to rows whose marker is still valid. Example:
	 * the selection is {2,5,7} and row 5 is invalid; 2 stays in slot 0, 7 moves to slot 1,
	 * nValidRows ends at 2, and a new array {2,7} is returned. Returns null when nothing is
	 * selected or nothing valid remains, and the original array when every row is valid.
	 */
	int[]
	getActiveRowIndices() {
		int nlSelectedRows[] = getSelectedRows();
		if(nlSelectedRows == null || nlSelectedRows.length == 0)
			return null;
		int nIndex, nRow, nValidRows;
		for(nIndex = nValidRows = 0;
		    nIndex < nlSelectedRows.length;
		    nIndex += 1) {
			nRow = nlSelectedRows[nIndex];
			if(icTableModel.getTextMarkerItem(nRow).isValid()) {
				// Copying starts only once a gap has opened; before that each row is already in
				// its slot.
				if(nValidRows < nIndex)
					nlSelectedRows[nValidRows] = nRow;
				nValidRows += 1;
			}
		}
		if(nValidRows == 0)
			return null;
		if(nValidRows == nlSelectedRows.length)
			return nlSelectedRows;
		int nl[] = new int[nValidRows];
		System.arraycopy(nlSelectedRows, 0, nl, 0, nValidRows);
		return nl;
	}

	/**
	 * Works on exactly one valid marker; when V2CTextMarker.changeMarker returns true, only that
	 * row's comment cell is refreshed. A selection of several valid rows gets an error message
	 * instead.
	 */
	void
	changeSelectedMarker() {
		int nVlSelectedRows[] = getActiveRowIndices();
		if(nVlSelectedRows == null)
			return;
		if(nVlSelectedRows.length == 1) {
			int nRow = nVlSelectedRows[0];
			V2CThreadItem viThreadItem =
				icTableModel.getThreadItem(nRow);
			V2CTextMarkerItem viTextMarker =
				icTableModel.getTextMarkerItem(nRow);
			if(V2CTextMarker.changeMarker(viThreadItem, viTextMarker))
				icTableModel.textMarkerItemUpdated(nRow);
		} else {
			/* 不正な多重選択 */
			V2CSwingUtil.showErrorMessage
				("一度に複数のマーカーを変更することはできません。");
		}
	}

	/**
	 * Asks for confirmation only when more than one valid marker is selected. Each deleted row
	 * stays in the model with its marker invalidated; the repaint shows it in grey, and
	 * getActiveRowIndices skips it from then on.
	 */
	void
	deleteSelectedMarkers() {
		int nVlSelectedRows[] = getActiveRowIndices();
		if(nVlSelectedRows == null)
			return;
		if(nVlSelectedRows.length > 1) {
			if(!V2CSwingUtil.showOKCancelDialog
			   (""+nVlSelectedRows.length+"個のマーカーを削除します。",
			    "マーカーの削除", 2)
			) {
				return;
			}
		}
		for(int nIndex = 0;
		    nIndex < nVlSelectedRows.length;
		    nIndex += 1) {
			int nRow = nVlSelectedRows[nIndex];
			V2CThreadItem vThreadItem = icTableModel.getThreadItem(nRow);
			V2CTextMarkerItem vTextMarkerItem = icTableModel.getTextMarkerItem(nRow);
			if(V2CTextMarker.deleteMarker(vThreadItem, vTextMarkerItem))
				icTableModel.textMarkerItemDeleted(nRow);
		}
		repaint();
	}

	void
	doSortColumn(int nCol) {
		icTableModel.sort(nCol);
		return;
	}

	String
	getRowURLString(int nRow) {
		return null;
	}

	String
	getPanelURLString() {
		return null;
	}

	/**
	 * Does nothing outside any row. A click on an unselected row first makes that row the only
	 * selection, so menu actions apply to it; a click inside an existing selection keeps that
	 * selection.
	 */
	void
	showPopup(MouseEvent vEvent, Point vPoint) {
		int nRow = rowAtPoint(vPoint);
		if(nRow < 0)
			return;
		// A null event is accepted here and passed on unchanged.
		if(vEvent != null)
			vEvent.consume();
		if(!isRowSelected(nRow))
			changeSelection(nRow, 0, false, false);
		JPopupMenu vPopupMenu =
			V2CMain.getPopupMenu("TextMarkerList");
		if(vPopupMenu == null)
			return;
		V2CPopupListener.showPopup
			(vPopupMenu, vEvent, this, vPoint.x, vPoint.y);
		return;
	}

	/**
	 * The comment column serves as the row title, matching TextMarkerTableModel.getTitle.
	 */
	int
	getTitleColumnIndex() { return COMMENT; }

	/**
	 * Right-aligns the time and res-number columns and stripes unselected rows, with row 0 getting
	 * cOddBG. Invalidated markers are drawn in grey even when selected, because that check runs
	 * after the selection branch.
	 */
	private
	class ListRenderer extends ListItemRenderer {
		public
		Component getTableCellRendererComponent
		(JTable jTable, Object oValue,
		 boolean bSelected, boolean bFocused, int nRow, int nColumn) {
			super.getTableCellRendererComponent
				(jTable, oValue, bSelected, bFocused, nRow, nColumn);
			setHorizontalAlignment
				(nColumn == TIME || nColumn == RESNUM ? RIGHT : LEFT);
			if(!bSelected) {
				setForeground(V2CListTable.cTextFG);
				setBackground(
					nRow%2 == 0 ? V2CListTable.cOddBG : V2CListTable.cEvenBG);
			}
			V2CTextMarkerItem vTextMarkerItem =
				icTableModel.getTextMarkerItem(nRow);
			if(!vTextMarkerItem.isValid()) {
				setForeground(Color.GRAY);
			}
			return this;
		}
	}

	/**
	 * Sorts only on a plain single left click. A press resets the drag count, and two or more drag
	 * events mark the gesture as a drag, which is ignored, as are popup triggers and multi-clicks.
	 */
	private
	class TableHeaderListener extends MouseInputAdapter {
		int nDragCount;
		public void mouseDragged(MouseEvent vEvent) { nDragCount++; }
		public void mousePressed(MouseEvent vEvent) { nDragCount = 0; }
		public void mouseReleased(MouseEvent vEvent) {
			if(vEvent.isPopupTrigger())
				return;
			if(vEvent.getClickCount() != 1 || nDragCount >= 2)
				return;
			if(vEvent.getButton() != MouseEvent.BUTTON1)
				return;
			int nIndex = getColumnModel().getColumnIndexAtX(vEvent.getX());
			sortColumn(nIndex);
		}
	};

	/**
	 * Every column reacts to clicks. V2CMouseClickManager maps the click to a command; if it gives
	 * one, the marker's thread opens at the marker's first res number, and if it gives null
	 * nothing happens.
	 */
	private
	class PopupListener extends V2CListTable.TitlePopupListener {
		boolean isActiveColumn(int nCol) { return true; }
		void
		doClickAction(MouseEvent vEvent, int nRow, int nColumn) {
			V2CThreadItem vThreadItem = icTableModel.getThreadItem(nRow);
			V2CTextMarkerItem vTextMarkerItem =
				icTableModel.getTextMarkerItem(nRow);
			int nResStart = vTextMarkerItem.iResStart;
			V2CThreadOpenRequest vThreadOpenRequest =
				new V2CThreadOpenRequest();
			vThreadOpenRequest.setResNumToGo(nResStart);
			String sCommand = V2CMouseClickManager.checkClickAction
				("G", vEvent);
			if(sCommand != null) {
				vThreadItem.open
					(false, sCommand.equals("ON"),
					 vThreadOpenRequest);
			}
		}
	}

	V2CListTableModel
	getListTableModel() { return icTableModel; }

	/**
	 * Rows live in the inherited olTemp array, and each row is an Object array: display values at
	 * the column indices and the two items at TEXTMARKERITEM and THREADITEM.
	 */
	private static
	class TextMarkerTableModel extends V2CListTableModel {
		String getTitle(int nRow) {
			return (String)getValueAt(nRow, COMMENT);
		}
		public int getColumnCount() { return slColumnLabel.length; }
		String getRealColumnName(int nIndex) {
			return slColumnLabel[nIndex][0];
		}
		/**
		 * Returns null before any list is loaded or for a null row; getTextMarkerItem and
		 * getThreadItem read through here, so they return null in the same cases.
		 */
		public Object getValueAt(int nRow, int nColumn) {
			if(olTemp == null)
				return null;
			Object oValue[] = (Object[])olTemp[nRow];
			if(oValue == null)
				return null;
			return oValue[nColumn];
		}
		/**
		 * Refreshes only the cached comment text from the marker; the other cells keep the values
		 * they had when the list was loaded.
		 */
		void textMarkerItemUpdated(int nRow) {
			Object oRow[] = (Object[])olTemp[nRow];
			V2CTextMarkerItem vTextMarkerItem =
				getTextMarkerItem(nRow);
			oRow[COMMENT] = vTextMarkerItem.getComment();
			fireTableCellUpdated(nRow, COMMENT);
		}
		void textMarkerItemDeleted(int nRow) {
			V2CTextMarkerItem vTextMarkerItem =
				getTextMarkerItem(nRow);
			vTextMarkerItem.invalidate();
		}
		V2CTextMarkerItem getTextMarkerItem(int nRow) {
			return (V2CTextMarkerItem)
				getValueAt(nRow, TEXTMARKERITEM);
		}
		V2CThreadItem getThreadItem(int nRow) {
			return (V2CThreadItem)
				getValueAt(nRow, THREADITEM);
		}
		/**
		 * Clicking the same column again flips the direction, while a new column starts with
		 * bAscending false. Only the first getRowCount entries of olTemp are sorted.
		 */
		void sort(int nCol) {
			bAscending =
				nCol == nColSort ? !bAscending : false;
			nColSort = nCol;
			Arrays.sort(olTemp, 0, getRowCount(), this);
		    fireTableDataChanged();
		}
		/**
		 * TIME and RESNUM compare the marker items; every other column compares the row's cached
		 * strings, with a null ranked below any string. The final sign is flipped unless
		 * bAscending is set.
		 */
		public int compare(Object o1, Object o2) {
			V2CTextMarkerItem item1 =
				(V2CTextMarkerItem)(((Object[])o1)[TEXTMARKERITEM]);
			V2CTextMarkerItem item2 =
				(V2CTextMarkerItem)(((Object[])o2)[TEXTMARKERITEM]);
			int nResult;

			// Example: times 100 and 200 give diff 100 and nResult 1; with bAscending false this
			// becomes -1, so the first click on TIME lists 100 before 200.
			if (nColSort == TIME) {
				long diff =
					item2.getTime() - item1.getTime();
				if (diff < 0) {
					nResult = -1;
				} else if (diff > 0) {
					nResult = 1;
				} else {
					nResult = 0;
				}
			} else if(nColSort == RESNUM) {
				// A positive result means item1 starts at a later res number.
				int iDiff =
					item1.iResStart-item2.iResStart;
				nResult = iDiff;
			} else {
				// The remaining visible columns hold strings, so nColSort indexes the row array
				// directly.
				String s1 = (String)((Object[])o1)[nColSort];
				String s2 = (String)((Object[])o2)[nColSort];
				if (s1 == null) {
					nResult = s2 == null ? 0 : -1;
				} else if (s2 == null) {
					nResult = 1;
				} else {
					nResult = s1.compareTo(s2);
				}
			}
			return bAscending ? nResult : -nResult;
		}
	}
}
