/*
 * Shows the registered NG file entries in a six-column table, with the two NG ID settings as
 * checkboxes below it. Table rows come from a display snapshot built once from the items. Edits to
 * the N and label cells are written through to each item, which requests its own save. Deleting
 * rows removes the entries from the shared store. When the dialog closes, the checkbox states are
 * stored through setConf.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class V2CNGFilePanel extends JPanel {
	
	JTable jTable;
	NGFileTableModel tmTableModel;
	
	JCheckBox jcbAddToNGID;
	JCheckBox jcbNGIDTP;
	
	/**
	 * Column indices are chained, so their order must match slColNames and the widths array.
	 */
	private static final int NUM = 0;
	private static final int SHA1 = NUM + 1;
	private static final int REGDATE = SHA1 + 1;
	private static final int APPDATE = REGDATE + 1;
	private static final int SKIP = APPDATE + 1;
	private static final int LABEL = SKIP + 1;
	
	private static final String[] slColNames = {
		"適用数",    // NUM
		"SHA-1",     // SHA1
		"登録",      // REGDATE
		"最終適用",  // APPDATE
		"N",         // SKIP
		"ラベル",   // LABEL
	};
	
	public V2CNGFilePanel(V2CNGFileItem[] items, boolean bAddNGID, final boolean bTransparent) {
		super(new GridBagLayout());
		GridBagConstraints cst = V2CSwingUtil.createGridBagConstraints();
		cst.insets = new Insets(5, 5, 5, 5);
		
		NGFileTableModel tm = tmTableModel = new NGFileTableModel(items);
		JTable table = jTable = new JTable(tm);
		table.setShowGrid(false);
		// The String class is looked up once and cached in stringClass, which getColumnClass also
		// reuses.
		table.setDefaultRenderer(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), new NGFileRenderer());
		// set width
		TableColumnModel tcm = table.getColumnModel();
		int columnCount = tcm.getColumnCount();
		// One width per column; its length must equal the column count, or the loop fails.
		final int[] widths = {
			50, 100, 100, 100, 30, 100
		};
		for (int i = 0; i < columnCount; ++i) {
			TableColumn column = tcm.getColumn(i);
			column.setPreferredWidth(widths[i]);
		}
		// set table cell editors
		tcm.getColumn(SKIP).setCellEditor
			(new DefaultCellEditor(new JCheckBox()));
		// register table popup listener
		table.addMouseListener(new V2CTablePopupListener("Entry", this, table));
		
		JScrollPane sp = new JScrollPane(table);
		sp.setPreferredSize(new Dimension(450, 250));
		cst.gridwidth = GridBagConstraints.REMAINDER;
		cst.weightx = 1.0;
		cst.weighty = 1.0;
		cst.fill = GridBagConstraints.BOTH;
		this.add(sp, cst);
		cst.fill = GridBagConstraints.NONE;
		cst.weightx = 0;
		cst.weighty = 0;
		cst.gridwidth = 1;
		++cst.gridy;
		cst.insets = new Insets(2, 20, 2, 0);
		jcbAddToNGID = V2CSwingUtil.addCheckBox
			("NGIDに自動で追加　　(", bAddNGID, this, cst, false);
		++cst.gridx;
		cst.insets.left = 0;
		cst.weightx = 1.0;
		jcbNGIDTP = V2CSwingUtil.addCheckBox
			("透明非表示 )", bTransparent, this, cst, false);
		cst.gridwidth = GridBagConstraints.REMAINDER;
		cst.gridx = 0; ++cst.gridy;
		cst.insets.left = 50;
		this.add(new JLabel("* 上の'N'カラムをチェックしたエントリには適用されません。"), cst);
	}
	
	void showDialog() {
		// The settings are read after the dialog closes, so checkbox changes take effect only
		// then.
		V2CSwingUtil.showDialogWithClose(this, null, "NGファイル");
		V2CNGFileItem.setConf
			(jcbAddToNGID.isSelected(), jcbNGIDTP.isSelected());
	}
	
	void deleteSelectedItems() {
		int[] indices = jTable.getSelectedRows();
		if (indices == null || indices.length == 0) return;
		// Rows are deleted from the highest index down, so lower indices stay valid; selected rows
		// 1 and 3 delete 3 first, then 1.
		Arrays.sort(indices);
		for (int i = indices.length - 1; 0 <= i; --i) {
			tmTableModel.delete(indices[i]);
		}
	}

	static Class stringClass;
	static Class booleanClass;
	
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		}
		catch (ClassNotFoundException cnf) {
			// A missing core class is turned into an error that keeps the lookup failure as its
			// cause.
			Error error = new NoClassDefFoundError();
			error.initCause(cnf);
			throw error;
		}
	}
	
	// aligns text per column and alternates the row background
	class NGFileRenderer extends DefaultTableCellRenderer {
		public Component getTableCellRendererComponent
			(JTable table, Object value, boolean isSelected, 
			boolean hasFocus, int row, int column)
		{
			super.getTableCellRendererComponent
				(table, value, isSelected, hasFocus, row, column);
			// Hash and label cells are left-aligned, and the other columns are right-aligned.
			int align = (column == V2CNGFilePanel.SHA1 
				|| column == V2CNGFilePanel.LABEL) ? LEFT : RIGHT;
			setHorizontalAlignment(align);
			if (!isSelected) {
				setForeground(V2CThreadStyle.getDefaultForeground());
				// Row 0 takes the odd-row color, so stripes alternate starting with the first row
				// shown.
				setBackground((row % 2 == 0) ? 
					V2CListTable.cOddBG : V2CListTable.cEvenBG);
			}
			return this;
		}
	}
	
	private class NGFileTableModel extends AbstractTableModel {

		/**
		 * Live items, parallel by row to sllModel, the display strings built once here.
		 */
		ArrayList alNGFileItem;
		Object[][] sllModel;

		NGFileTableModel(V2CNGFileItem[] items) {
			super();
			ArrayList list = new ArrayList();
			for (int i = 0; i < items.length; ++i) {
				list.add(items[i]);
			}
			alNGFileItem = list;
			SimpleDateFormat sdf = new SimpleDateFormat
				("yy/MM/dd HH:mm");
			int numItems = items.length;
			Object[][] sll = sllModel = new Object[numItems][];
			for (int i = 0; i < numItems; ++i) {
				Object[] subsll = new Object[slColNames.length];
				sll[i] = subsll;
				V2CNGFileItem item = items[i];
				subsll[NUM] = String.valueOf(item.nMatch);
				subsll[SHA1] = item.getSHA1String();
				subsll[REGDATE] = sdf.format
					(new Date(item.getCreationTime()));
				subsll[APPDATE] = sdf.format
					(new Date(item.getAppliedTime()));
				subsll[SKIP] = new Boolean(item.getSkipAddToNGID());
				String comment = item.getComment();
				subsll[LABEL] = (comment != null) ? comment : "";
			}
		}
		
		public int getRowCount() {
			return alNGFileItem.size();
		}
		
		public int getColumnCount() {
			return slColNames.length;
		}
		
		public Class getColumnClass(int column) {
			return (column == V2CNGFilePanel.SKIP) ?
				(booleanClass != null ? booleanClass : (booleanClass = classForName("java.lang.Boolean"))) :
				(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")));
		}
		
		public String getColumnName(int column) {
			return slColNames[column];
		}
		
		public Object getValueAt(int row, int column) {
			return sllModel[row][column];
		}
		
		public boolean isCellEditable(int row, int column) {
			return column == V2CNGFilePanel.SKIP
				|| column == V2CNGFilePanel.LABEL;
		}
		
		public void setValueAt(Object aValue, int row, int column) {
			V2CNGFileItem item = (V2CNGFileItem)
				alNGFileItem.get(row);
			// After each change the cell is reread from the item, so the table shows what the item
			// holds.
			if (column == SKIP) {
				if (!(aValue instanceof Boolean)) return;
				item.setSkipAddToNGID(((Boolean) aValue).booleanValue());
				sllModel[row][column] = new Boolean(item.getSkipAddToNGID());
			} else if (column == LABEL) {
				if (!(aValue instanceof String)) return;
				item.setComment((String) aValue);
				sllModel[row][column] = item.getComment();
			}
			fireTableCellUpdated(row, column);
		}
			
		void delete(int row) {
			int numItems = getRowCount();
			Object[][] sllModel = this.sllModel;
			if (row < numItems - 1) {
				// Shifts later rows up by one; for 4 rows, deleting row 1 copies rows 2 and 3 into
				// 1 and 2. The array is not shortened, but getRowCount uses the list size, so the
				// leftover last row is not shown.
				System.arraycopy(sllModel, row + 1, sllModel,
					row, numItems - row - 1);
			}
			V2CNGFileItem item = (V2CNGFileItem) 
				alNGFileItem.remove(row);
			V2CNGFileItem.delete(item, null);
			fireTableRowsDeleted(row, row);
		}
	}
}
