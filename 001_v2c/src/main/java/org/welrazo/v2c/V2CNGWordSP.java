/*
 * Builds the settings panel for hide (NG) rules and keyword highlighting, with one tab per rule
 * list and buttons that apply or clear those rules on thread panels. The constructor chooses its
 * tab set from bTwitter, restores the tab last chosen in that mode, and may switch to the tab that
 * holds a given item. The nested table models wrap the Be ID list, the ID hide list and the NGEx
 * item list, and their panels add click dialogs for recursion depth, highlight style and item
 * details. Button presses go through actionPerformed, which calls checkEditing on the tabs before
 * acting, while showDialog ends with finalizeConfig, which stores defaults and reports whether
 * anything changed. Static fields carry the last selected tab, the checkbox column width and the
 * tooltip language across instances.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Serves as the tab container and also as the listener for its own clear, apply and scroll buttons
 * and for wheel events over the scroll strip.
 */
public class V2CNGWordSP extends JPanel
	implements ActionListener, MouseWheelListener {
	/**
	 * Tab index saved when a dialog closes, kept separately for the regular and Twitter tab sets
	 * because the two sets differ in count and order; the constructor clamps it before use.
	 */
	static int nLastSelectedIndex;
	static int nTwLastSelectedIndex;
	/**
	 * Both are reset by every constructor call before any table panel is built, because the Be, ID
	 * and NGEx tables read nCheckBoxWidth for their checkbox column widths.
	 */
	static JCheckBox jcbRenderer;
	static int nCheckBoxWidth;
	final boolean bTwitter;
	JTabbedPane jTabbedPane;
	V2CKeywordPanel npNGName;
	V2CKeywordPanel npNGMail;
	V2CKeywordPanel npNGMessage;
	V2CKeywordPanel npNameKeyword;
	V2CKeywordPanel npKeyword;
	V2CKeywordPanel npNGTwitterUser;
	V2CKeywordPanel npNGTwitterClient;
	IDPanel ipNGID;
	V2CNGIDExtSP vNGIDExtSP;
	/**
	 * Set when the Apply button saved ID-suffix changes, so postConfigNGIDExt returns true even if
	 * a later saveChanges call returns false.
	 */
	boolean bNGIDExtChanged;
	BePanel bpNGBe;
	NGExPanel npNGEx;
	/**
	 * Set once V2CNGWordMatrix.ApplyTo1 reports a change after a button press; bOrigApplyTo1 keeps
	 * the value passed in so finalizeConfig can also see a checkbox change that was never applied.
	 */
	boolean bApplyTo1Changed;
	boolean bOrigApplyTo1;
	JCheckBox jcbApplyTo1;
	JButton jbApply;
	JButton jbClear;
	JButton jbApplyAll;
	JButton jbClearAll;
	JButton jbPageTop;
	JButton jbPageUp;
	JButton jbLineUp;
	JButton jbLineDown;
	JButton jbPageDown;
	JButton jbPageBottom;
	/**
	 * Set only when the constructor found the given item in a tab and switched to that tab.
	 */
	boolean bItemSelected;

	/**
	 * Formats a maximum recursion depth for the table cells: a negative depth gives null, zero
	 * gives a fixed label, and a positive depth gives its number, e.g. 3 becomes "3".
	 */
	static String getRecursiveString(int nRecursive)
	{
		if (nRecursive < 0) return null;
		if (nRecursive == 0) return "非連鎖";
		return V2CMiscUtil.stringValueOf(nRecursive);
	}

	/**
	 * Table model over the list from V2CBeIDItem.getAllIDs; rows map by index to that list and
	 * cell edits are written straight to the items. The highlight column has no text value of its
	 * own and is drawn from getHighlightStyle by the renderer set up in BePanel.
	 */
	private static class BeTableModel
		extends AbstractTableModel
		implements V2CHighlightTableModel {
		/**
		 * Model column indexes, each one past the previous; a new column needs a constant here and
		 * a name at the same position in slColNames.
		 */
		static final int ACTIVE = 0;
		static final int NGTHREAD = ACTIVE + 1;
		static final int TRANSPARENT = NGTHREAD + 1;
		static final int WEIGHT = TRANSPARENT + 1;
		static final int RECURSIVE = WEIGHT + 1;
		static final int LABEL = RECURSIVE + 1;
		static final int HIGHLIGHT = LABEL + 1;
		static final int ID = HIGHLIGHT + 1;

		static final String[] slColNames = {
			"NG",
			"NGTh",
			"T",
			"ウェイト",
			"連鎖",
			"ラベル",
			"ハイライト",
			"ID",
		};

		/**
		 * Set by any deletion or accepted label change; finalizeConfig reads it through BePanel to
		 * decide whether to call V2CThreadPanel.styleChanged.
		 */
		boolean bLabelChanged;
		ArrayList alBeIDs;

		BeTableModel()
		{
			alBeIDs = V2CBeIDItem.getAllIDs();
		}

		/**
		 * Matches by identity, not equals, so only the very object held in the list is found;
		 * returns -1 when it is absent.
		 */
		int getRow(Object target)
		{
			int nEntries;
			int nIndex;
			nEntries = alBeIDs.size();
			for (nIndex = 0; nIndex < nEntries; nIndex++) {
				Object item = alBeIDs.get(nIndex);
				if (item == target) return nIndex;
			}
			return -1;
		}

		/**
		 * Sorts the selected rows ascending and removes them from the highest index down, so
		 * earlier removals never shift rows still to be removed; e.g. selection {4, 1, 2} becomes
		 * {1, 2, 4} and rows 4, 2, 1 are removed in that order, each with its own deletion event.
		 */
		void delete(int[] row)
		{
			int nRow;
			bLabelChanged = true;
			if (row.length > 1) Arrays.sort(row);
			for (int i = row.length - 1; i >= 0; i--) {
				nRow = row[i];
				V2CBeIDItem item = (V2CBeIDItem)
					alBeIDs.remove(nRow);
				// Each removed item is also passed to V2CBeIDItem.remove, separately from the
				// local list.
				V2CBeIDItem.remove(item);
				fireTableRowsDeleted(nRow, nRow);
			}
		}

		/**
		 * Columns up to TRANSPARENT render as checkboxes (Boolean); from WEIGHT on they are
		 * strings.
		 */
		public Class getColumnClass(int columnIndex)
		{
			return (columnIndex > TRANSPARENT) ? String.class : Boolean.class;
		}

		/**
		 * Recursion depth and highlight change only through the click dialogs in
		 * ColorCellMouseListener, and the ID is display-only, so these three columns refuse
		 * in-place editing.
		 */
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			if (columnIndex == RECURSIVE) return false;
			if (columnIndex == HIGHLIGHT) return false;
			if (columnIndex == ID) return false;
			return true;
		}

		public int getRowCount()
		{
			return alBeIDs.size();
		}

		public int getColumnCount()
		{
			return slColNames.length;
		}

		public String getColumnName(int columnIndex)
		{
			return slColNames[columnIndex];
		}

		/**
		 * Dispatches on the value's runtime type: a Boolean only reaches the three checkbox
		 * columns and a String only the label and weight columns; any other pairing is ignored.
		 */
		public void setValueAt(Object value,
				       int rowIndex, int columnIndex)
		{
			V2CBeIDItem beIDItem = (V2CBeIDItem)
				alBeIDs.get(rowIndex);
			if (value instanceof Boolean) {
				boolean bValue = ((Boolean) value)
					.booleanValue();
				if (columnIndex == ACTIVE) {
					beIDItem.setNG(bValue);
				} else if (columnIndex == NGTHREAD) {
					beIDItem.setNGThread(bValue);
				} else if (columnIndex == TRANSPARENT){
					beIDItem.setTransparent(bValue);
				}
				return;
			}
			if (value instanceof String) {
				String sValue = (String) value;
				if (columnIndex == LABEL) {
					// Only a true result from setLabel sets the flag, so a label edit that
					// setLabel reports as no change does not trigger a style refresh.
					if (beIDItem.setLabel(sValue)) {
						bLabelChanged = true;
					}
				} else if (columnIndex == WEIGHT) {
					beIDItem.setWeight(sValue);
				}
				return;
			}
		}

		/**
		 * Checkbox columns return autoboxed Booleans; weight and recursion are formatted through
		 * V2CKeywordUtil.getWeightString and getRecursiveString, and the ID is turned into a
		 * string.
		 */
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			V2CBeIDItem beIDItem = (V2CBeIDItem)
				alBeIDs.get(rowIndex);
			if (beIDItem == null) return null;
			switch (columnIndex) {
			case ACTIVE:
				return beIDItem.isNG();
			case NGTHREAD:
				return beIDItem.isNGThread();
			case TRANSPARENT:
				return beIDItem.isTransparent();
			case WEIGHT:
				return V2CKeywordUtil.getWeightString(
					beIDItem.getWeight());
			case RECURSIVE:
				return getRecursiveString(
					beIDItem.getMaxRecDepth());
			case LABEL:
				return beIDItem.getLabel();
			case ID:
				return String.valueOf(beIDItem.getID());
			default:
				return null;
			}
		}

		V2CBeIDItem getBeIDItem(int nRowIndex)
		{
			return (V2CBeIDItem) alBeIDs.get(nRowIndex);
		}

		/**
		 * Hands the selection panel itself to the item as its new style source; a null row entry
		 * is skipped.
		 */
		void setHighlightStyle(V2CHighlightSelectionPanel style,
				       int nRowIndex)
		{
			V2CBeIDItem beIDItem = (V2CBeIDItem)
				alBeIDs.get(nRowIndex);
			if (beIDItem == null) return;
			beIDItem.setHighlightStyle(style);
		}

		/**
		 * Only the HIGHLIGHT column yields a style; every other column gets null.
		 */
		public V2CHighlightStyle getHighlightStyle(int rowIndex,
							   int columnIndex)
		{
			if (columnIndex != HIGHLIGHT) return null;
			V2CBeIDItem beIDItem = (V2CBeIDItem)
				alBeIDs.get(rowIndex);
			return (beIDItem == null) ? null :
				beIDItem.getHighlightStyle();
		}

		public Color getDefaultBG(int rowIndex,
					  int columnIndex)
		{
			return null;
		}

		public int getHorizontalAlignment(int columnIndex)
		{
			return SwingConstants.LEFT;
		}

		boolean isLabelChanged()
		{
			return bLabelChanged;
		}
	}

	/**
	 * Tab holding the Be table in a scroll pane that takes all extra space, above a centered note;
	 * deleting, label-change checks and item lookup are forwarded to the model.
	 */
	static class BePanel extends JPanel {
		static final int nLabelWidth = 200;
		static final int nHighlightWidth = 80;
		static final int nIDWidth = 100;

		/**
		 * Handles single plain clicks on the highlight and recursion columns; the view column is
		 * converted to a model index so the right column is found even after the user reorders
		 * columns.
		 */
		private class ColorCellMouseListener
			extends V2CTablePopupListener {
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() != 1) return;
				if (!V2CSwingUtil.isSimpleClick(e)) return;
				JTable table = jTable;
				Point p = e.getPoint();
				int nRow = table.rowAtPoint(p);
				if (nRow < 0) return;
				int nColumn = table.columnAtPoint(p);
				nColumn = table.convertColumnIndexToModel(
					nColumn);
				if (nColumn == BeTableModel.HIGHLIGHT){
					V2CHighlightStyle style =
						beTableModel.getHighlightStyle(
							nRow, nColumn);
					// An item without a style still opens the dialog, seeded with an anonymous
					// style.
					if (style == null) {
						style = new V2CAnonHighlightStyle();
					}
					V2CHighlightSelectionPanel
						fsp = new V2CHighlightSelectionPanel(
							style, false);
					// Cancelling the dialog leaves the item untouched.
					if (!fsp.showDialog()) return;
					beTableModel.setHighlightStyle(
						fsp, nRow);
				} else if (nColumn == BeTableModel.RECURSIVE){
					V2CBeIDItem beIDItem;
					int nRecDepth;
					V2CNGRecursiveSP ngsp;
					beIDItem = beTableModel.getBeIDItem(nRow);
					nRecDepth = beIDItem.getMaxRecDepth();
					ngsp = new V2CNGRecursiveSP(nRecDepth);
					if (!ngsp.showDialog()) return;
					nRecDepth = ngsp.getMaxRecDepth();
					// Only a different depth is written, so confirming the same value makes no
					// change.
					if (nRecDepth == beIDItem.getMaxRecDepth()) return;
					beIDItem.setMaxRecDepth(nRecDepth);
				}
			}

			ColorCellMouseListener(String msg, Component comp,
					       JTable table)
			{
				super(msg, comp, table);
			}
		}

		JTable jTable;
		BeTableModel beTableModel;

		void checkEditing()
		{
			V2CSwingUtil.checkEditing(jTable);
		}

		void deleteSelectedEntry()
		{
			int[] row;
			row = jTable.getSelectedRows();
			if (row == null) return;
			beTableModel.delete(row);
		}

		boolean isLabelChanged()
		{
			return beTableModel.isLabelChanged();
		}

		/**
		 * When found, selects the row in the first column, replacing any earlier selection, so the
		 * constructor can show this tab with the item marked.
		 */
		boolean contains(V2CNGItem ngWord)
		{
			int nRow = beTableModel.getRow(ngWord);
			if (nRow < 0) return false;
			jTable.changeSelection(nRow, 0, false, false);
			return true;
		}

		BePanel()
		{
			super(new GridBagLayout());
			GridBagConstraints gbc =
				V2CSwingUtil.createGridBagConstraints();
			// REMAINDER gives the scroll pane and the note a full row each; gridy is advanced
			// before the note is added.
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			beTableModel = new BeTableModel();
			jTable = new JTable(beTableModel);
			jTable.addMouseListener(
				new ColorCellMouseListener(
					"KeywordEntry", this, jTable));
			TableColumnModel cm = jTable.getColumnModel();
			cm.getColumn(BeTableModel.ACTIVE)
				.setPreferredWidth(nCheckBoxWidth);
			cm.getColumn(BeTableModel.NGTHREAD)
				.setPreferredWidth(nCheckBoxWidth);
			cm.getColumn(BeTableModel.TRANSPARENT)
				.setPreferredWidth(nCheckBoxWidth);
			cm.getColumn(BeTableModel.WEIGHT)
				.setPreferredWidth(50);
			cm.getColumn(BeTableModel.WEIGHT)
				.setCellEditor(V2CKeywordUtil.createWeightCellEditor(true));
			cm.getColumn(BeTableModel.RECURSIVE)
				.setPreferredWidth(50);
			cm.getColumn(BeTableModel.LABEL)
				.setPreferredWidth(nLabelWidth);
			cm.getColumn(BeTableModel.HIGHLIGHT)
				.setPreferredWidth(nHighlightWidth);
			// Highlight cells use the default font's foreground, or null when there is no default
			// font, over the default thread background.
			V2CSSFont cssFont = V2CSSFont.getDefaultFont();
			Color cFG = (cssFont == null) ?
				null : cssFont.getForeground();
			Color cBG = V2CThreadStyle.getDefaultBackground();
			cm.getColumn(BeTableModel.HIGHLIGHT)
				.setCellRenderer(
					new V2CHighlightTableCellRenderer(
						jTable, cFG, cBG, true));
			cm.getColumn(BeTableModel.ID)
				.setPreferredWidth(nIDWidth);
			JScrollPane sp =
				V2CSwingUtil.createScrollPaneForTable(
					jTable, 200);
			// The table takes all extra space; the note row below keeps its natural size.
			gbc.fill = GridBagConstraints.BOTH;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			add(sp, gbc);
			gbc.fill = GridBagConstraints.NONE;
			gbc.weightx = 0;
			gbc.weighty = 0;
			gbc.gridy++;
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.insets = new Insets(3, 3, 3, 3);
			add(new JLabel("＊＊ 登録はBeポップアップメニューから ＊＊"), gbc);
		}
	}

	/**
	 * Wraps the ID hide list passed in, so deletions and edits change that list directly; a null
	 * list shows as zero rows.
	 */
	private static class IDTableModel extends AbstractTableModel {
		static final int ACTIVE = 0;
		static final int TRANSPARENT = 1;
		static final int WEIGHT = 2;
		static final int RECURSIVE = 3;
		static final int DATE = 4;
		static final int LABEL = 5;
		static final int ID = 6;

		static final String[] slColNames = {
			"Ac",
			"T",
			"ウェイト",
			"連鎖",
			"Date",
			"ラベル",
			"ID",
		};

		boolean bLabelChanged;
		V2CResHideList alEntry;

		IDTableModel(V2CResHideList alEntry)
		{
			this.alEntry = alEntry;
		}

		void delete(int row[])
		{
			int nRow;
			bLabelChanged = true;
			if (row.length > 1) Arrays.sort(row);
			for (int i = row.length - 1; i >= 0; i--) {
				nRow = row[i];
				alEntry.remove(nRow);
				fireTableRowsDeleted(nRow, nRow);
			}
		}

		public Class getColumnClass(int columnIndex)
		{
			// With TRANSPARENT at 1, only the first two columns are checkboxes.
			return (columnIndex > TRANSPARENT) ? String.class : Boolean.class;
		}

		/**
		 * Editable cells are the two checkboxes, weight and label; recursion changes through
		 * RecMouseListener, and date and ID are display-only.
		 */
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			if (columnIndex <= WEIGHT) return true;
			if (columnIndex == LABEL) return true;
			return false;
		}

		public int getRowCount()
		{
			return (alEntry == null) ? 0 : alEntry.size();
		}

		public int getColumnCount()
		{
			return slColNames.length;
		}

		public String getColumnName(int columnIndex)
		{
			return slColNames[columnIndex];
		}

		V2CNGIDItem getNGIDItem(int nRow)
		{
			return (V2CNGIDItem) alEntry.get(nRow);
		}

		/**
		 * Booleans reach only the two checkbox columns and Strings only weight and label; anything
		 * else is ignored.
		 */
		public void setValueAt(Object value,
				       int rowIndex, int columnIndex)
		{
			V2CNGIDItem ngIDItem = (V2CNGIDItem)
				alEntry.get(rowIndex);
			if (value instanceof Boolean) {
				boolean bValue = ((Boolean) value)
					.booleanValue();
				if (columnIndex == ACTIVE) {
					ngIDItem.setActive(bValue);
				} else if (columnIndex == TRANSPARENT){
					ngIDItem.setTransparent(bValue);
				}
				return;
			}
			if (value instanceof String) {
				if (columnIndex == WEIGHT) {
					ngIDItem.setWeight((String) value);
				} else {
					if (columnIndex == LABEL) {
						if (ngIDItem.setLabel((String) value)) {
							bLabelChanged = true;
						}
					}
				}
				return;
			}
		}

		public Object getValueAt(int rowIndex, int columnIndex)
		{
			V2CNGIDItem ngIDItem = (V2CNGIDItem)
				alEntry.get(rowIndex);
			if (ngIDItem == null) return null;
			switch (columnIndex) {
			case ACTIVE:
				return ngIDItem.isActive();
			case TRANSPARENT:
				return ngIDItem.isTransparent();
			case WEIGHT:
				return V2CKeywordUtil.getWeightString(
					ngIDItem.getWeight());
			case RECURSIVE:
				return getRecursiveString(
					ngIDItem.getMaxRecDepth());
			case DATE:
				return ngIDItem.getDateString();
			case LABEL:
				return ngIDItem.getLabel();
			case ID:
				return ngIDItem.getOriginalNGID();
			default:
				return null;
			}
		}

		boolean isLabelChanged()
		{
			return bLabelChanged;
		}
	}

	/**
	 * Tab for the ID hide list: the table, an expiry field in days that stays read-only until its
	 * toggle button is pressed, and a note row.
	 */
	static class IDPanel extends JPanel
		implements ActionListener {
		private class RecMouseListener
			extends V2CTablePopupListener {
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() != 1) return;
				if (!V2CSwingUtil.isSimpleClick(e)) return;
				JTable table = jTable;
				Point p = e.getPoint();
				int nRow = table.rowAtPoint(p);
				if (nRow < 0) return;
				int nColumn = table.columnAtPoint(p);
				nColumn = table.convertColumnIndexToModel(
					nColumn);
				// Clicks on any column other than recursion are ignored here.
				if (nColumn != IDTableModel.RECURSIVE) return;
				V2CNGIDItem item = idTableModel.getNGIDItem(nRow);
				int nRecDepth = item.getMaxRecDepth();
				V2CNGRecursiveSP ngsp = new V2CNGRecursiveSP(nRecDepth);
				if (!ngsp.showDialog()) return;
				nRecDepth = ngsp.getMaxRecDepth();
				if (nRecDepth == item.getMaxRecDepth()) return;
				item.setMaxRecDepth(nRecDepth);
			}

			RecMouseListener(String msg, Component comp,
					 JTable table)
			{
				super(msg, comp, table);
			}
		}

		static final int nDateWidth = 100;
		static final int nLabelWidth = 200;
		static final int nIDWidth = 200;

		V2CIDHideList rhlIDList; // ID Hide List
		JTable jTable;
		IDTableModel idTableModel;
		JFormattedTextField jftfIDExpiration;
		JToggleButton jtbChangeEx;

		void checkEditing()
		{
			V2CSwingUtil.checkEditing(jTable);
		}

		void deleteSelectedEntry()
		{
			int[] row;
			row = jTable.getSelectedRows();
			if (row == null) return;
			idTableModel.delete(row);
		}

		boolean isLabelChanged()
		{
			return idTableModel.isLabelChanged();
		}

		/**
		 * Scans rhlIDList by identity instead of asking the model; row numbers still match because
		 * the model wraps this same list.
		 */
		boolean contains(V2CNGItem ngWord)
		{
			V2CIDHideList list = rhlIDList;
			int nEntries = list.size();
			for (int nRow = 0; nRow < nEntries; nRow++) {
				Object item = list.get(nRow);
				if (item != ngWord) continue;
				jTable.changeSelection(nRow, 0, false, false);
				return true;
			}
			return false;
		}

		/**
		 * Reads the field as an integer and stores it with negatives clamped to 0, e.g. -5 is
		 * stored as 0.
		 */
		void setIDExpiration()
		{
			int n = V2CSwingUtil.getInt(jftfIDExpiration);
			V2CNGWordMatrix.setNGIDExpires(Math.max(n, 0));
		}

		/**
		 * The toggle button's selected state decides whether the expiry field can be edited.
		 */
		public void actionPerformed(ActionEvent e)
		{
			jftfIDExpiration.setEditable(jtbChangeEx.isSelected());
		}

		IDPanel(V2CIDHideList rhlIDList)
		{
			super(new GridBagLayout());
			this.rhlIDList = rhlIDList;
			GridBagConstraints gbc =
				V2CSwingUtil.createGridBagConstraints();
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			idTableModel = new IDTableModel(rhlIDList);
			jTable = new JTable(idTableModel);
			jTable.addMouseListener(
				new RecMouseListener(
					"KeywordEntry", this, jTable));
			TableColumnModel cm = jTable.getColumnModel();
			cm.getColumn(IDTableModel.ACTIVE)
				.setPreferredWidth(nCheckBoxWidth);
			cm.getColumn(IDTableModel.TRANSPARENT)
				.setPreferredWidth(nCheckBoxWidth);
			cm.getColumn(IDTableModel.WEIGHT)
				.setPreferredWidth(50);
			cm.getColumn(IDTableModel.WEIGHT)
				.setCellEditor(V2CKeywordUtil.createWeightCellEditor(true));
			cm.getColumn(IDTableModel.RECURSIVE)
				.setPreferredWidth(50);
			cm.getColumn(IDTableModel.DATE)
				.setPreferredWidth(nDateWidth);
			cm.getColumn(IDTableModel.LABEL)
				.setPreferredWidth(nLabelWidth);
			cm.getColumn(IDTableModel.ID)
				.setPreferredWidth(nIDWidth);
			JScrollPane sp =
				V2CSwingUtil.createScrollPaneForTable(
					jTable, 200);
			gbc.fill = GridBagConstraints.BOTH;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			add(sp, gbc);
			gbc.fill = GridBagConstraints.NONE;
			gbc.weightx = 0;
			gbc.weighty = 0;
			gbc.gridy++;
			gbc.gridwidth = 1;
			gbc.insets = new Insets(1, 3, 1, 0);
			add(new JLabel("有効期間（0で無期限）： "), gbc);
			gbc.gridx++;
			// Integer format without grouping, so 1000 is shown and parsed as 1000 rather than
			// with a separator.
			NumberFormat nff =
				NumberFormat.getIntegerInstance();
			nff.setGroupingUsed(false);
			jftfIDExpiration = new JFormattedTextField(nff);
			JFormattedTextField ftf = jftfIDExpiration;
			// Starts from V2CNGWordMatrix.nIDExpires, with a negative value shown as 0.
			ftf.setValue(new Integer(
					     Math.max(V2CNGWordMatrix
						      .nIDExpires, 0)));
			ftf.setColumns(5);
			ftf.setHorizontalAlignment(JTextField.RIGHT);
			ftf.setEditable(false);
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1.0;
			add(ftf, gbc);
			gbc.weightx = 0;
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridx++;
			add(new JLabel("日 "), gbc);
			gbc.gridx++;
			jtbChangeEx = new JToggleButton("変更する");
			jtbChangeEx.setFocusable(false);
			jtbChangeEx.addActionListener(this);
			add(jtbChangeEx, gbc);
			gbc.gridx = 0;
			gbc.gridy++;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.insets = new Insets(3, 3, 3, 3);
			add(new JLabel("＊＊ 登録はIDポップアップメニューから ＊＊"), gbc);
		}
	}

	/**
	 * Model over the list from V2CNGEx.getAllItems; bChanged records any add, delete, cell edit or
	 * dialog edit so finalizeConfig can notify and request a save.
	 */
	private static class NGExTableModel
		extends AbstractTableModel {
		static final int ACTIVE = 0;
		static final int TRANSPARENT = ACTIVE + 1;
		static final int WEIGHT = TRANSPARENT + 1;
		static final int RECURSIVE = WEIGHT + 1;
		static final int LABEL = RECURSIVE + 1;
		static final int EXPIRATION = LABEL + 1;
		static final int SUMMARY = EXPIRATION + 1;

		static final String[] slColNames = {
			"Ac",
			"T",
			"ウェイト",
			"連鎖",
			"ラベル",
			"有効期間",
			"詳細",
		};

		boolean bChanged;
		ArrayList alNGExItems;

		NGExTableModel()
		{
			alNGExItems = V2CNGEx.getAllItems();
		}

		/**
		 * Matches by identity and returns -1 when the item is not in the list.
		 */
		int getRow(Object target)
		{
			int nEntries;
			int nIndex;
			nEntries = alNGExItems.size();
			for (nIndex = 0; nIndex < nEntries; nIndex++) {
				Object item = alNGExItems.get(nIndex);
				if (item == target) return nIndex;
			}
			return -1;
		}

		/**
		 * Builds an item from the typed text and opens the element editor on it; a cancelled
		 * dialog adds nothing, and an item that fails isValid produces an error message and is
		 * dropped.
		 */
		void add(String s)
		{
			V2CNGExItem item = new V2CNGExItem(s);
			V2CNGExElementSP ngexsp = new V2CNGExElementSP(item);
			if (!ngexsp.showDialog()) return;
			if (!item.isValid()) {
				V2CSwingUtil.showErrorMessage("入力が不正です。");
				return;
			}
			bChanged = true;
			int nRows = alNGExItems.size();
			alNGExItems.add(item);
			// The new row's index equals the old size, e.g. with 3 rows the item is inserted at
			// index 3.
			fireTableRowsInserted(nRows, nRows);
		}

		/**
		 * Same highest-index-first removal as the other models, e.g. rows {0, 5} remove 5 then 0.
		 */
		void delete(int[] row)
		{
			int nRow;
			bChanged = true;
			if (row.length > 1) Arrays.sort(row);
			for (int i = row.length - 1; i >= 0; i--) {
				nRow = row[i];
				// No deletion event is fired when the removed element was null.
				if (alNGExItems.remove(nRow) == null) continue;
				fireTableRowsDeleted(nRow, nRow);
			}
		}

		V2CNGExItem getItemAt(int nRow)
		{
			return (V2CNGExItem) alNGExItems.get(nRow);
		}

		public Class getColumnClass(int columnIndex)
		{
			return (columnIndex > TRANSPARENT) ? String.class : Boolean.class;
		}

		/**
		 * Columns ACTIVE through EXPIRATION are editable except RECURSIVE, which uses a dialog;
		 * SUMMARY is changed through the element editor in NGExPopupListener.
		 */
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			if (columnIndex == RECURSIVE) return false;
			if (columnIndex <= EXPIRATION) return true;
			return false;
		}

		public int getRowCount()
		{
			return alNGExItems.size();
		}

		public int getColumnCount()
		{
			return slColNames.length;
		}

		public String getColumnName(int columnIndex)
		{
			return slColNames[columnIndex];
		}

		/**
		 * Checks the value against getColumnClass before fetching the item, so a wrongly typed
		 * value is dropped; the local bChanged only records whether the column was a settable one,
		 * and the field is then set once and never cleared here.
		 */
		public void setValueAt(Object value, int rowIndex, int columnIndex)
		{
			Boolean bValue = null;
			String sValue = null;
			if (getColumnClass(columnIndex) == String.class) {
				if (!(value instanceof String)) return;
				sValue = (String) value;
			} else {
				if (getColumnClass(columnIndex) != Boolean.class) return;
				if (!(value instanceof Boolean)) return;
				bValue = (Boolean) value;
			}
			V2CNGExItem item = (V2CNGExItem)
				alNGExItems.get(rowIndex);
			if (item == null) return;
			boolean bChanged = true;
			switch (columnIndex) {
			case ACTIVE:
				item.setActive(bValue.booleanValue());
				break;
			case TRANSPARENT:
				item.setTransparent(bValue.booleanValue());
				break;
			case WEIGHT:
				item.setWeight(sValue);
				break;
			case LABEL:
				item.setLabel(sValue);
				break;
			case EXPIRATION:
				item.setExpiration(sValue);
				break;
			default:
				bChanged = false;
			}
			if (bChanged && !this.bChanged) this.bChanged = true;
		}

		public Object getValueAt(int rowIndex, int columnIndex)
		{
			V2CNGExItem ngExItem = (V2CNGExItem)
				alNGExItems.get(rowIndex);
			if (ngExItem == null) return null;
			switch (columnIndex) {
			case ACTIVE:
				return ngExItem.isActive();
			case TRANSPARENT:
				return ngExItem.isTransparent();
			case WEIGHT:
				return V2CKeywordUtil.getWeightString(
					ngExItem.getWeight());
			case RECURSIVE:
				return getRecursiveString(
					ngExItem.getMaxRecDepth());
			case LABEL:
				return ngExItem.getLabel();
			case EXPIRATION:
				return ngExItem.getExpirationString();
			case SUMMARY:
				return ngExItem.getSummary();
			default:
				return null;
			}
		}

		boolean isChanged()
		{
			return bChanged;
		}

		void setChanged()
		{
			bChanged = true;
		}
	}

	/**
	 * Right-aligned renderer for the expiry column that draws the text red for items isExpired
	 * reports as expired.
	 */
	private static class ExpirationRenderer
		extends DefaultTableCellRenderer {
		Color cFG;

		public Component getTableCellRendererComponent(
			JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column)
		{
			super.getTableCellRendererComponent(
				table, value, isSelected, hasFocus, row, column);
			// Resets to the foreground captured at construction on every call, because the same
			// renderer component is reused for every cell.
			Color c = cFG;
			NGExTableModel nm = (NGExTableModel) table.getModel();
			V2CNGExItem item = nm.getItemAt(row);
			if (item != null) {
				// Tests expiry against a time 1440 past the current currentTimeMins value,
				// together with the default NGEx expiration, so items that would count as expired
				// by then are already drawn red.
				int nNow = V2CMiscUtil.currentTimeMins() + 1440;
				int nExDays = V2CKeywordSet.getDefaultNGExExpiration();
				if (item.isExpired(nNow, nExDays)) {
					c = Color.RED;
				}
			}
			setForeground(c);
			return this;
		}

		ExpirationRenderer()
		{
			super();
			setHorizontalAlignment(SwingConstants.RIGHT);
			cFG = getForeground();
		}
	}

	/**
	 * Opens the element editor for summary-column clicks and the depth dialog for recursion-column
	 * clicks, then marks the panel changed and repaints after an accepted edit.
	 */
	private static class NGExPopupListener
		extends V2CTablePopupListener {
		NGExPanel ngExPanel;

		public void mouseClicked(MouseEvent e)
		{
			if (e.getClickCount() != 1) return;
			if (!V2CSwingUtil.isSimpleClick(e)) return;
			JTable table = jTable;
			Point p = e.getPoint();
			int nRow = table.rowAtPoint(p);
			if (nRow < 0) return;
			int nColumn = table.columnAtPoint(p);
			nColumn = table.convertColumnIndexToModel(nColumn);
			V2CNGExItem item = ngExPanel.getItemAt(nRow);
			if (item == null) return;
			if (nColumn == NGExTableModel.SUMMARY) {
				V2CNGExElementSP ngexsp = new V2CNGExElementSP(item);
				if (!ngexsp.showDialog()) return;
				ngExPanel.setChanged();
				// The item's summary is cleared after an accepted edit, then the table is
				// repainted.
				item.clearSummary();
				jTable.repaint();
			} else if (nColumn == NGExTableModel.RECURSIVE) {
				int nRecDepth = item.getMaxRecDepth();
				V2CNGRecursiveSP ngsp = new V2CNGRecursiveSP(nRecDepth);
				if (!ngsp.showDialog()) return;
				nRecDepth = ngsp.getMaxRecDepth();
				// A confirmed but unchanged depth returns here without marking the panel changed.
				if (nRecDepth == item.getMaxRecDepth()) return;
				item.setMaxRecDepth(nRecDepth);
				ngExPanel.setChanged();
				jTable.repaint();
			}
		}

		NGExPopupListener(NGExPanel ngExPanel, JTable jTable)
		{
			super("KeywordEntry", ngExPanel, jTable);
			this.ngExPanel = ngExPanel;
		}
	}

	/**
	 * Tab for NGEx items: a tooltip table, a text field with an add button that create an item
	 * from the typed label through the editor dialog, and a default-expiration control bound to
	 * the table.
	 */
	static class NGExPanel extends JPanel
		implements ActionListener {

		JTable jTable;
		NGExTableModel ngExTableModel;
		JTextField jTextField;
		JButton jbAdd;
		V2CKeywordExpirationSP vKeywordExpirationSP;

		void checkEditing()
		{
			V2CSwingUtil.checkEditing(jTable);
		}

		void deleteSelectedEntry()
		{
			int[] row;
			row = jTable.getSelectedRows();
			if (row == null) return;
			ngExTableModel.delete(row);
		}

		V2CNGExItem getItemAt(int nRow)
		{
			return ngExTableModel.getItemAt(nRow);
		}

		/**
		 * Pressing Enter in the text field and clicking the add button do the same: check editing,
		 * add, then select the text so the next label replaces it.
		 */
		public void actionPerformed(ActionEvent e)
		{
			Object s = e.getSource();
			JTable table = jTable;
			if (s == jTextField || s == jbAdd) {
				checkEditing();
				ngExTableModel.add(jTextField.getText());
				jTextField.selectAll();
			}
		}

		void setDefaultExpiration()
		{
			V2CKeywordSet.setDefaultNGExExpiration(
				vKeywordExpirationSP
				.getDefaultExpirationInDays());
		}

		void checkAppliedTimeChange()
		{
			V2CNGEx.checkAppliedTimeChange();
		}

		boolean isChanged()
		{
			return ngExTableModel.isChanged();
		}

		void setChanged()
		{
			ngExTableModel.setChanged();
		}

		boolean contains(V2CNGItem ngWord)
		{
			int nRow = ngExTableModel.getRow(ngWord);
			if (nRow < 0) return false;
			jTable.changeSelection(nRow, 0, false, false);
			return true;
		}

		NGExPanel()
		{
			super(new GridBagLayout());
			GridBagConstraints gbc =
				V2CSwingUtil.createGridBagConstraints();
			// Keeps the default insets so the add button can restore them after the text field's
			// own insets.
			Insets ins = gbc.insets;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			ngExTableModel = new NGExTableModel();
			jTable = new TooltipTable(ngExTableModel);
			jTable.addMouseListener(new NGExPopupListener(this, jTable));
			TableColumnModel cm = jTable.getColumnModel();
			cm.getColumn(NGExTableModel.ACTIVE)
				.setPreferredWidth(nCheckBoxWidth);
			cm.getColumn(NGExTableModel.TRANSPARENT)
				.setPreferredWidth(nCheckBoxWidth);
			cm.getColumn(NGExTableModel.WEIGHT)
				.setPreferredWidth(50);
			cm.getColumn(NGExTableModel.WEIGHT)
				.setCellEditor(V2CKeywordUtil.createWeightCellEditor(true));
			cm.getColumn(NGExTableModel.RECURSIVE)
				.setPreferredWidth(50);
			cm.getColumn(NGExTableModel.LABEL)
				.setPreferredWidth(100);
			cm.getColumn(NGExTableModel.EXPIRATION)
				.setPreferredWidth(50);
			cm.getColumn(NGExTableModel.EXPIRATION)
				.setCellRenderer(new ExpirationRenderer());
			cm.getColumn(NGExTableModel.EXPIRATION)
				.setCellEditor(V2CKeywordUtil.createExpirationEditor());
			cm.getColumn(NGExTableModel.SUMMARY)
				.setPreferredWidth(300);
			JScrollPane sp =
				V2CSwingUtil.createScrollPaneForTable(
					jTable, 200);
			gbc.fill = GridBagConstraints.BOTH;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			add(sp, gbc);
			gbc.fill = GridBagConstraints.NONE;
			gbc.weightx = 0;
			gbc.weighty = 0;
			gbc.gridy++;
			gbc.gridwidth = 1;
			gbc.insets = new Insets(0, 5, 0, 10);
			add(new JLabel("ラベル："), gbc);
			gbc.gridx++;
			jTextField = new V2CTextField();
			JTextField f = jTextField;
			// A minimum width of 100 keeps the field usable when the row is squeezed.
			Dimension d = f.getPreferredSize();
			d.width = 100;
			f.setMinimumSize(d);
			f.addActionListener(this);
			gbc.insets = new Insets(0, 4, 0, 4);
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1.0;
			add(f, gbc);
			gbc.weightx = 0;
			gbc.fill = GridBagConstraints.NONE;
			gbc.insets = ins;
			gbc.gridx++;
			jbAdd = new JButton("追加");
			jbAdd.setFocusable(false);
			jbAdd.addActionListener(this);
			add(jbAdd, gbc);
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.gridx = 0;
			gbc.gridy++;
			// Seeded with the current default NGEx expiration in days; setDefaultExpiration reads
			// it back when the dialog closes.
			vKeywordExpirationSP =
				new V2CKeywordExpirationSP(
					V2CKeywordSet.getDefaultNGExExpirationInDays(),
					jTable);
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.anchor = GridBagConstraints.CENTER;
			add(vKeywordExpirationSP, gbc);
		}
	}

	/**
	 * Gives HTML tooltips with registration, last-apply and expiry times on the expiry column
	 * only; every other cell returns null.
	 */
	private static class TooltipTable extends JTable {
		public String getToolTipText(MouseEvent e)
		{
			String tip=null;
			JTable table = this;
			Point p = e.getPoint();
			int nRow = table.rowAtPoint(p);
			int nColumn = table.columnAtPoint(p);
			nColumn = table.convertColumnIndexToModel(
				nColumn);
			if (nRow < 0 || nColumn != NGExTableModel.EXPIRATION) return tip;
			NGExTableModel ngExTableModel =
				(NGExTableModel) table.getModel();
			V2CNGExItem item = ngExTableModel.getItemAt(nRow);
			if (item == null) return tip;
			// Tooltip text language follows the static bUseEnglish; a new date formatter is made
			// for each call.
			boolean b = V2CNGWordSP.bUseEnglish;
			SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			StringBuffer sb = new StringBuffer();
			sb.append("<html>");
			sb.append(b ? "Register: " : "登録： ");
			sb.append(df.format(new Date(item.getTime())));
			sb.append("<br>");
			sb.append(b ? "Last Apply: " : "最終適用： ");
			sb.append(df.format(new Date(item.getAppliedTime())));
			sb.append("<br>");
			sb.append(b ? "Valid Until: " : "有効期限： ");
			long lEx = item.getExpirationTime(
				V2CKeywordSet.getDefaultNGExExpiration());
			// A non-positive expiry time is shown as no expiration.
			if (lEx > 0) {
				sb.append(df.format(new Date(lEx)));
				sb.append(b ? " (" : " まで （");
				String s = item.getExpirationString();
				// For English, the trailing day character is replaced by a word with a plural only
				// when the number is not exactly "1", e.g. "3" plus that character gives "3 days",
				// while "1" gives "1 day".
				if (b && s.endsWith("日")) {
					s = s.substring(0, s.length() - 1);
					sb.append(s);
					sb.append(" day");
					if (s.length() != 1 || s.charAt(0) != '1') {
						sb.append('s');
					}
				} else {
					sb.append(s);
				}
				sb.append(b ? ')' : '）');
			} else {
				sb.append(b ? "No Expiration" : "無期限");
			}
			sb.append("</html>");
			tip = sb.toString();
			return tip;
		}

		TooltipTable(TableModel tm)
		{
			super(tm);
		}
	}

	static {
		// Runs once when the class loads: English is chosen only on UNIX when V2CInitialUIUtil
		// asks for a Japanese font search and the default base font's type is not 2; otherwise
		// Japanese text is used.
		boolean bJapanese = true;
		if (V2CApp.isUNIX() &&
		    V2CInitialUIUtil.shouldFindJapaneseFont()) {
			V2CBaseFont baseFont = V2CBaseFont.getDefaultBaseFont();
			bJapanese = baseFont.getType() != 2;
		}
		bUseEnglish = !bJapanese;
	}

	/**
	 * Has no initializer, so the value assigned in the static block above is kept.
	 */
	static boolean bUseEnglish;

	/**
	 * Builds nine tabs for the regular set or four for Twitter, restores the last tab for that
	 * mode, adds the button rows, and when ngWord is found in a tab that can hold it, switches to
	 * that tab with the item's row selected.
	 */
	public V2CNGWordSP(V2CNGWordMatrix ngWordMatrix,
			   V2CIDHideList pcIDHideList,
			   V2CNameKeywordHighlightSet
			   nameKeywordHighlightSet,
			   V2CKeywordHighlightSet keywordHighlightSet,
			   V2CNGTwitterUserSet ngTwUserSet,
			   V2CNGTwitterClientSet ngTwClientSet,
			   boolean bApplyTo1,
			   V2CNGItem ngWord, boolean bTwitter)
	{
		super(new GridBagLayout());
		this.bTwitter = bTwitter;
		bOrigApplyTo1 = bApplyTo1;
		// Sets the shared checkbox width before any table panel below is built, since their column
		// setup reads it.
		jcbRenderer = new JCheckBox();
		nCheckBoxWidth = jcbRenderer.getPreferredSize().width;
		GridBagConstraints gbc =
			V2CSwingUtil.createGridBagConstraints();
		JTabbedPane jTabbedPane = new JTabbedPane();
		this.jTabbedPane = jTabbedPane;
		jTabbedPane.setFocusable(false);
		if (!bTwitter) {
			npNGName = new V2CKeywordPanel(ngWordMatrix.getNGName());
			jTabbedPane.addTab("名前", npNGName);
			npNGMail = new V2CKeywordPanel(ngWordMatrix.getNGMail());
			jTabbedPane.addTab("メール", npNGMail);
			if (pcIDHideList != null) {
				ipNGID = new IDPanel(pcIDHideList);
				jTabbedPane.addTab("ID", ipNGID);
			} else {
				// Without an ID list the ID tab stays as a disabled placeholder so the indexes of
				// later tabs do not shift.
				jTabbedPane.addTab("ID", new JPanel());
				jTabbedPane.setEnabledAt(jTabbedPane.getTabCount() - 1, false);
			}
			vNGIDExtSP = V2CNGIDExtSet.createNGIDExtSP();
			jTabbedPane.addTab("ID末尾", vNGIDExtSP);
			bpNGBe = new BePanel();
			jTabbedPane.addTab("Be", bpNGBe);
		}
		npNGMessage = new V2CKeywordPanel(ngWordMatrix.getNGMessage());
		jTabbedPane.addTab("本文", npNGMessage);
		if (!bTwitter) {
			npNGEx = new NGExPanel();
			jTabbedPane.addTab("NGEx", npNGEx);
			npNameKeyword = new V2CKeywordPanel(nameKeywordHighlightSet);
			jTabbedPane.addTab("名前KW", npNameKeyword);
		}
		npKeyword = new V2CKeywordPanel(keywordHighlightSet);
		jTabbedPane.addTab("本文KW", npKeyword);
		if (bTwitter) {
			npNGTwitterUser = new V2CKeywordPanel(ngTwUserSet);
			jTabbedPane.addTab("ユーザ", npNGTwitterUser);
			npNGTwitterClient = new V2CKeywordPanel(ngTwClientSet);
			jTabbedPane.addTab("クライアント", npNGTwitterClient);
		}
		// Clamps and checks the saved index, e.g. with 9 tabs a saved index of 12 becomes 8; if
		// that tab is disabled, the highest-numbered enabled tab is used instead.
		int nIndex = bTwitter ? nTwLastSelectedIndex : nLastSelectedIndex;
		if (nIndex >= jTabbedPane.getTabCount()) {
			nIndex = jTabbedPane.getTabCount() - 1;
		}
		if (!jTabbedPane.isEnabledAt(nIndex)) {
			for (int i = jTabbedPane.getTabCount() - 1; i >= 0; i--) {
				if (!jTabbedPane.isEnabledAt(i)) continue;
				nIndex = i;
				break;
			}
		}
		jTabbedPane.setSelectedIndex(nIndex);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		add(jTabbedPane, gbc);
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.gridy++;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		// Button order matters: index 0 becomes clear, 1 apply, 2 clear all and 3 apply all below.
		String[] bLabels = {
			"クリア", "適用", "クリア（全タブ）", "適用（全タブ）"
		};
		JButton[] buttons = new JButton[bLabels.length];
		int nMaxWidth = 0;
		int nMaxHeight = 0;
		for (int i = 0; i < bLabels.length; i++) {
			JButton b = createJButton(bLabels[i], gbc);
			buttons[i] = b;
			Dimension d = b.getPreferredSize();
			if (d.width > nMaxWidth) nMaxWidth = d.width;
			if (d.height > nMaxHeight) nMaxHeight = d.height;
		}
		// All four buttons get the largest preferred width and height, e.g. widths 60, 40, 110 and
		// 100 all become 110.
		Dimension d = new Dimension(nMaxWidth, nMaxHeight);
		for (int i = 0; i < bLabels.length; i++) {
			buttons[i].setPreferredSize(d);
		}
		jbClear = buttons[0];
		jbApply = buttons[1];
		jbClearAll = buttons[2];
		jbApplyAll = buttons[3];
		gbc.gridy++;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		// Strip of buttons that scroll the active thread panel; wheel events over the strip are
		// forwarded there too.
		JPanel sp = new JPanel(new GridBagLayout());
		sp.addMouseWheelListener(this);
		GridBagConstraints gbc2 =
			new GridBagConstraints();
		gbc2.gridx = 0;
		gbc2.gridy = 0;
		sp.add(new JLabel("レス表示スクロール： "), gbc2);
		gbc2.gridx++;
		jbPageTop = createScrollButton(sp, "|<<", gbc2);
		jbPageUp = createScrollButton(sp, "<<", gbc2);
		jbLineUp = createScrollButton(sp, "<", gbc2);
		jbLineDown = createScrollButton(sp, ">", gbc2);
		jbPageDown = createScrollButton(sp, ">>", gbc2);
		jbPageBottom = createScrollButton(sp, ">>|", gbc2);
		gbc.anchor = GridBagConstraints.EAST;
		gbc.gridx = 0;
		Insets in = gbc.insets;
		gbc.insets = new Insets(3, 3, 3, 3);
		add(sp, gbc);
		gbc.gridy++;
		gbc.insets = in;
		// Only the regular set has the first-post checkbox; getApplyTo1 falls back to the original
		// value for Twitter.
		if (!bTwitter) {
			jcbApplyTo1 =
				new JCheckBox("この非表示設定をスレッドの最初のレスにも適用する",
					      bApplyTo1);
			JCheckBox cb = jcbApplyTo1;
			cb.setFocusable(false);
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.insets = new Insets(5, 10, 5, 10);
			add(cb, gbc);
			gbc.gridy++;
		}
		// Each item type is looked up only in tabs that can hold it; a V2CNGWordItem is tried in
		// the message tab first, then the client tab for Twitter, or the name and mail tabs
		// otherwise.
		Component ngItemSelect = null;
		if (ngWord instanceof V2CNGTwitterUserItem) {
			if (bTwitter && npNGTwitterUser != null) {
				if (npNGTwitterUser.contains(ngWord)) {
					ngItemSelect = npNGTwitterUser;
				}
			}
		} else if (ngWord instanceof V2CNGWordItem) {
			if (npNGMessage.contains(ngWord)) {
				ngItemSelect = npNGMessage;
			} else if (bTwitter) {
				if (npNGTwitterClient.contains(ngWord)) {
					ngItemSelect = npNGTwitterClient;
				}
			} else if (npNGName.contains(ngWord)) {
				ngItemSelect = npNGName;
			} else if (npNGMail.contains(ngWord)) {
				ngItemSelect = npNGMail;
			}
		} else if (ngWord instanceof V2CNGIDItem) {
			// Returns early when the ID, Be or NGEx item is not listed, leaving the restored tab
			// selected and bItemSelected false.
			if (bTwitter || !ipNGID.contains(ngWord)) return;
			ngItemSelect = ipNGID;
		} else if (ngWord instanceof V2CBeIDItem) {
			if (bTwitter || !bpNGBe.contains(ngWord)) return;
			ngItemSelect = bpNGBe;
		} else if (ngWord instanceof V2CNGExItem) {
			if (bTwitter || !npNGEx.contains(ngWord)) return;
			ngItemSelect = npNGEx;
		}
		if (ngItemSelect != null) {
			bItemSelected = true;
			jTabbedPane.setSelectedComponent(ngItemSelect);
		}
	}

	/**
	 * Adds a button to this panel at the current grid cell and moves gbc one column right, so
	 * consecutive calls fill one row left to right.
	 */
	private JButton createJButton(String s, GridBagConstraints gbc)
	{
		JButton b = new JButton(s);
		b.setFocusable(false);
		b.addActionListener(this);
		add(b, gbc);
		gbc.gridx++;
		return b;
	}

	/**
	 * Same as createJButton but places the button in the scroll strip, advancing gbc2 across that
	 * strip's single row.
	 */
	private JButton createScrollButton(JPanel sp, String label,
					   GridBagConstraints gbc2)
	{
		JButton b = new JButton(label);
		b.setFocusable(false);
		b.addActionListener(this);
		sp.add(b, gbc2);
		gbc2.gridx++;
		return b;
	}

	/**
	 * Shows the panel through V2CSwingUtil.showDialogWithClose and then returns finalizeConfig's
	 * result, so settings are stored once that call returns.
	 */
	boolean showDialog()
	{
		String title = "非表示・キーワード設定";
		V2CSwingUtil.showDialogWithClose(this, null, title);
		return finalizeConfig();
	}

	/**
	 * Checks editing in every tab, stores default expirations and the selected tab for the current
	 * mode, notifies and saves NGEx changes, and returns true if any tab, the first-post setting
	 * or its applied state changed.
	 */
	boolean finalizeConfig()
	{
		checkEditing();
		int nSelectedIndex = jTabbedPane.getSelectedIndex();
		boolean bChanged;
		if (bTwitter) {
			npNGTwitterUser.setDefaultExpiration();
			npNGTwitterClient.setDefaultExpiration();
			bChanged = npNGTwitterUser.isChanged() ||
				npNGTwitterClient.isChanged();
			nTwLastSelectedIndex = nSelectedIndex;
		} else {
			// Label changes in the ID or Be tables trigger a single thread style refresh.
			if (ipNGID.isLabelChanged() || bpNGBe.isLabelChanged()) {
				V2CThreadPanel.styleChanged();
			}
			if (npNGEx.isChanged()) {
				V2CNGEx.entryChanged();
				V2CNGEx.requestSave();
			}
			ipNGID.setIDExpiration();
			npNGName.setDefaultExpiration();
			npNGMail.setDefaultExpiration();
			npNGEx.setDefaultExpiration();
			npNameKeyword.setDefaultExpiration();
			nLastSelectedIndex = nSelectedIndex;
			// Also counts a first-post change already applied by a button, or a checkbox state
			// that differs from the value passed in.
			bChanged =
				npNGName.isChanged() ||
				npNGMail.isChanged() ||
				npNGEx.isChanged() ||
				npNameKeyword.isChanged() ||
				bApplyTo1Changed ||
				getApplyTo1() != bOrigApplyTo1;
		}
		npNGMessage.setDefaultExpiration();
		npKeyword.setDefaultExpiration();
		// The message and keyword tabs exist in both modes, so they are stored and checked after
		// either branch.
		return bChanged ||
			npNGMessage.isChanged() ||
			npKeyword.isChanged();
	}

	boolean isItemSelected()
	{
		return bItemSelected;
	}

	boolean isKeywordChanged()
	{
		return npKeyword.isChanged();
	}

	/**
	 * Twitter mode has no name keyword tab, so it reports no change there.
	 */
	boolean isNameKeywordChanged()
	{
		return (bTwitter) ? false : npNameKeyword.isChanged();
	}

	/**
	 * For the regular set, saveChanges runs on every call before bNGIDExtChanged is read, because
	 * || evaluates it first; Twitter has no ID-suffix tab.
	 */
	boolean postConfigNGIDExt()
	{
		if (bTwitter) return false;
		if (vNGIDExtSP.saveChanges() || bNGIDExtChanged) {
			return true;
		}
		return false;
	}

	/**
	 * Twitter mode has no checkbox, so the value passed to the constructor is returned.
	 */
	boolean getApplyTo1()
	{
		return (bTwitter) ? bOrigApplyTo1 : jcbApplyTo1.isSelected();
	}

	/**
	 * Calls checkEditing on each tab present in the current mode; the ID and Be tabs exist only in
	 * the regular set.
	 */
	void checkEditing()
	{
		if (bTwitter) {
			npNGTwitterUser.checkEditing();
			npNGTwitterClient.checkEditing();
		} else {
			npNGName.checkEditing();
			npNGMail.checkEditing();
			npNGEx.checkEditing();
			npNameKeyword.checkEditing();
			ipNGID.checkEditing();
			bpNGBe.checkEditing();
		}
		npNGMessage.checkEditing();
		npKeyword.checkEditing();
	}

	/**
	 * Calls checkEditing on all tabs before any button is handled, then branches on the source
	 * button.
	 */
	public void actionPerformed(ActionEvent e)
	{
		checkEditing();
		Object s = e.getSource();
		if (s == jbClear) {
			V2CThreadPanel.notifyNGWordCleared();
		} else if (s == jbApply) {
			// A true result from ApplyTo1 is recorded for finalizeConfig.
			if (V2CNGWordMatrix.ApplyTo1(getApplyTo1()))
				bApplyTo1Changed = true;
			if (!bTwitter) {
				if (npNGEx.isChanged()) V2CNGEx.entryChanged();
				if (vNGIDExtSP.saveChanges()) {
					bNGIDExtChanged = true;
					V2CNGIDExtSet.updateChangeTime();
				}
			}
			V2CThreadPanel panel = V2CThreadPanel.getActivePanel();
			// Apply works on the active thread panel only, while Apply All uses
			// applyNGKWordToPanels; both then check applied times.
			if (panel != null) panel.applyNGKWord(true, true, true);
			checkAppliedTimeChange();
		} else if (s == jbClearAll) {
			V2CThreadPanel.clearNGWordOfPanels();
		} else if (s == jbApplyAll) {
			if (V2CNGWordMatrix.ApplyTo1(getApplyTo1())) {
				bApplyTo1Changed = true;
			}
			if (!bTwitter) {
				if (npNGEx.isChanged()) V2CNGEx.entryChanged();
				if (vNGIDExtSP.saveChanges()) {
					V2CNGIDExtSet.updateChangeTime();
				}
			}
			V2CThreadPanel.applyNGKWordToPanels();
			checkAppliedTimeChange();
		} else if (s == jbPageTop) {
			// Each scroll button acts on the active thread panel, if there is one, passing false.
			V2CThreadPanel panel = V2CThreadPanel.getActivePanel();
			if (panel != null) panel.goToPageTop(false);
		} else if (s == jbPageUp) {
			V2CThreadPanel panel = V2CThreadPanel.getActivePanel();
			if (panel != null) panel.pageUp(false);
		} else if (s == jbLineUp) {
			V2CThreadPanel panel = V2CThreadPanel.getActivePanel();
			if (panel != null) panel.goToPreviousRes(false);
		} else if (s == jbLineDown) {
			V2CThreadPanel panel = V2CThreadPanel.getActivePanel();
			if (panel != null) panel.goToNextRes(false);
		} else if (s == jbPageDown) {
			V2CThreadPanel panel = V2CThreadPanel.getActivePanel();
			if (panel != null) panel.pageDown(false);
		} else if (s == jbPageBottom) {
			V2CThreadPanel panel = V2CThreadPanel.getActivePanel();
			if (panel != null) panel.goToPageBottom(false);
		}
	}

	/**
	 * Called after each apply so every tab in the current mode checks its applied times.
	 */
	void checkAppliedTimeChange()
	{
		if (bTwitter) {
			npNGTwitterUser.checkAppliedTimeChange();
			npNGTwitterClient.checkAppliedTimeChange();
		} else {
			npNGName.checkAppliedTimeChange();
			npNGMail.checkAppliedTimeChange();
			npNGEx.checkAppliedTimeChange();
			npNameKeyword.checkAppliedTimeChange();
		}
		npNGMessage.checkAppliedTimeChange();
		npKeyword.checkAppliedTimeChange();
	}

	/**
	 * Forwards wheel events from the scroll strip to the active thread panel, when there is one.
	 */
	public void mouseWheelMoved(MouseWheelEvent e)
	{
		V2CThreadPanel panel = V2CThreadPanel.getActivePanel();
		if (panel != null) panel.mouseWheelMoved(e);
	}
}
