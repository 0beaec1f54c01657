/*
 * Builds the editor for one set of count-based highlight rules: a table of rows with threshold,
 * sample and highlight columns, optional check boxes, and New/Edit/Delete buttons. Rows live in
 * the V2CCountHighlight that CountHighlightTableModel gets from V2CCountHighlight.duplicate for
 * the given index. All edits go through that model, which notifies the JTable. A caller runs
 * showDialog and, only when it returns true, reads getCountHighlight and the check-box getters.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class V2CCountHighlightSP extends JPanel implements ActionListener {

	/**
	 * Column headings in model order; the index constants below (0, 1, 2) select both a heading
	 * here and a column in getValueAt.
	 */
	static private final String[] slLabels = { "しきい値", "サンプル", "ハイライト" };

	static private final int THRESHOLD = 0, SAMPLE = 1, HIGHLIGHT = 2;

	final int iCountHighlightIndex;
	CountHighlightTableModel chTableModel;
	JTable jTable;
	String sSample;
	JButton jbAdd, jbEdit, jbDelete;
	/**
	 * Smallest allowed threshold, read once from the model when the panel is built and handed to
	 * every item dialog opened from it.
	 */
	int nMinimumValue;
	JCheckBox jcbShowCount, jcbHighlightInRes;
	JCheckBox jcbUnderline;

	public V2CCountHighlightSP(
		int iCountHighlightIndex,
		String sSample,
		String sTitle,
		boolean bShowCount,
		String sShowCountLabel,
		boolean bUnderline,
		String sUnderlineLabel,
		boolean bHighlightInRes,
		String sHighlightInResLabel
	) {
		super(new GridBagLayout());

		this.iCountHighlightIndex = iCountHighlightIndex;
		this.sSample = sSample;

		// タイトルがない場合は見出しを付けず、表に本文フォントを使う
		boolean bNumbersMode = (sTitle == null);

		GridBagConstraints gbc;

		gbc = V2CSwingUtil.createGridBagConstraints();
		// The whole-row width makes the title and each check box sit on its own row.
		gbc.insets = new Insets(2, 2, 2, 2); // 上 左 下 右 の余白
		gbc.gridwidth  = GridBagConstraints.REMAINDER;

		if(!bNumbersMode) {
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.insets    = new Insets(3, 3, 3, 3);
			JLabel l = new JLabel(sTitle);
			this.add(l, gbc);
			++gbc.gridy;
			gbc.anchor = GridBagConstraints.WEST;
		}

		if(sShowCountLabel != null) {
			// These insets are set only when the show-count box exists, and gbc is shared, so the
			// later check boxes reuse whatever insets were set last.
			gbc.insets = new Insets(0, 20, 0, 20); // 上 左 下 右 の余白
			jcbShowCount = V2CSwingUtil.addCheckBox(
				sShowCountLabel, bShowCount, this, gbc, true);
		}
		if(sHighlightInResLabel != null) {
			jcbHighlightInRes = V2CSwingUtil.addCheckBox(
				sHighlightInResLabel, bHighlightInRes, this, gbc, true);
		}
		if(sUnderlineLabel != null) {
			jcbUnderline = V2CSwingUtil.addCheckBox(
				sUnderlineLabel, bUnderline, this, gbc, true);
			// Only after the underline box is the table given a small top gap; without that box
			// the table keeps the earlier insets.
			gbc.insets = new Insets(3, 0, 0, 0); // 上 左 下 右 の余白
		}

		chTableModel = new CountHighlightTableModel(iCountHighlightIndex);
		nMinimumValue = chTableModel.vCountHighlight.getMinimumThreshold();

  		JTable table = new JTable(chTableModel);
		jTable = table;

		if(bNumbersMode) {
			V2CFont unnumberedFont = V2CSSFont.getDefaultFont();
			if(unnumberedFont != null) {
				table.setFont(unnumberedFont.getAwtFont());
			}
		}

		// 単一行の選択しか許さない
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// 本文ＣＳＳの文字色と背景色を反映
		V2CFont fcfg = V2CSSFont.getDefaultFont();
		Color fgc = (fcfg != null ? fcfg.getForeground() : null);
		Color bgc = V2CThreadStyle.getDefaultBackground();

		// サンプルのレンダラ
		TableColumnModel tcm = table.getColumnModel();
		TableColumn tccn;
		tccn = tcm.getColumn(SAMPLE);
		tccn.setCellRenderer    (new V2CHighlightTableCellRenderer(table, fgc, bgc, false));

		// Preselecting the first row lets Edit and Delete act at once; an empty table gets no
		// selection, so those buttons do nothing until a row is picked.
		if(chTableModel.getRowCount() > 0) {
			table.setRowSelectionInterval(0, 0);
		}

		// listenerをつける
		table.addMouseListener(new ColorCellMouseListener(
				"EditAndDeleteEntry",
				this, table));

		JScrollPane scrollPane = V2CSwingUtil.createScrollPaneForTable(
			table, 150, 20);

		// The scroll pane takes all extra space in both directions; the next lines reset this so
		// the button row does not stretch.
		gbc.fill    = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;

		// スクロールペインをつける
		add (scrollPane, gbc);

		gbc.fill    = GridBagConstraints.NONE;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		// A width of one cell lets the three buttons share one row, each placed one column further
		// by createButton.
		gbc.gridwidth = 1;

		// ボタン関係をつける
		++gbc.gridy;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		jbAdd = createButton("新規", gbc);
		jbEdit = createButton("編集", gbc);
		jbDelete = createButton("削除", gbc);
	}

	/**
	 * Adds the button at the current cell and then moves gbc one column right, so it mutates the
	 * caller's constraints for the next button.
	 */
	private JButton createButton(String sLabel, GridBagConstraints gbc) {
		JButton jb = new JButton(sLabel);
		jb.setFocusable(false);
		jb.addActionListener(this);
		this.add(jb, gbc);
		++gbc.gridx;
		return jb;
	}

	/**
	 * Modal; true only for OK, so Cancel or closing the window leaves the caller's settings
	 * untouched.
	 */
	boolean showDialog() {
		return (JOptionPane.showOptionDialog(V2CMain.v2cMain,
											 this,
											 "しきい値・ハイライトの設定",
											 JOptionPane.OK_CANCEL_OPTION,
											 JOptionPane.PLAIN_MESSAGE,
											 null, null, null) == JOptionPane.OK_OPTION);
	}

	public void actionPerformed(ActionEvent ae) {
		Object src = ae.getSource();
		if(src == jbAdd) {
			// The item dialog returns the chosen threshold, or a negative value when cancelled, in
			// which case nothing is added.
			V2CCountHighlightItemSP sp = new V2CCountHighlightItemSP(nMinimumValue);
			int next = sp.showDialog();
			if(next >= 0) {
				chTableModel.add(next, sp.getHighlightSelectionPanel());
			}
		}
		else if(src == jbEdit) {
			editOrDeleteSelectedItem(true);
		}
		else if(src == jbDelete) {
			editOrDeleteSelectedItem(false);
		}
	}

	/**
	 * Each getter returns false when its check box was never created because its label argument
	 * was null.
	 */
	boolean getShowCount() {
		return (jcbShowCount != null ? jcbShowCount.isSelected() : false);
	}

	boolean getUnderline() {
		return (jcbUnderline != null ? jcbUnderline.isSelected() : false);
	}

	boolean getHighlightInRes() {
		return (jcbHighlightInRes != null ? jcbHighlightInRes.isSelected() : false);
	}

	int getCountHighlightIndex() {
		return iCountHighlightIndex;
	}

	/**
	 * Holds all changes made in this panel; it is meaningful to the caller only after showDialog
	 * returned true.
	 */
	V2CCountHighlight getCountHighlight() {
		return chTableModel.vCountHighlight;
	}

	private void editOrDeleteSelectedItem(boolean bEdit) {
		// getSelectedRow gives -1 when nothing is selected, and then neither edit nor delete
		// happens.
		int idx = jTable.getSelectedRow();
		if(idx >= 0) {
			if(bEdit) {
				V2CCountHighlightItemSP sp = new V2CCountHighlightItemSP(
					chTableModel.getItem(idx), nMinimumValue);
				int nNext = sp.showDialog();
				if(nNext >= 0) {
					chTableModel.change(idx, nNext, sp.getHighlightSelectionPanel());
				}
			}
			else {
				chTableModel.remove(idx);
			}
		}
	}

	void editSelectedEntry() {
		editOrDeleteSelectedItem(true);
	}
	void deleteSelectedEntry() {
		editOrDeleteSelectedItem(false);
	}

	/**
	 * Maps each entry of vCountHighlight to a row; the V2CHighlightTableModel methods give the
	 * sample renderer its alignment, background and style per cell.
	 */
	private class CountHighlightTableModel
		extends AbstractTableModel
		implements V2CHighlightTableModel
	{
		V2CCountHighlight vCountHighlight;

		CountHighlightTableModel(int iCountHighlightIndex) {
			vCountHighlight = V2CCountHighlight.duplicate(iCountHighlightIndex);
		}

		public int getRowCount() {
			return vCountHighlight.size();
		}

		public int getColumnCount() {
			return slLabels.length;
		}

		public String getColumnName(int iColumn) {
			return slLabels[iColumn];
		}

		public int getHorizontalAlignment(int iColumn) {
			return (iColumn == THRESHOLD ? SwingConstants.RIGHT : SwingConstants.LEFT);
		}

		public Color getDefaultBG(int row, int column) {
			return jTable.getBackground();
		}

		/**
		 * Only the sample column carries a style; other columns get null.
		 */
		public V2CHighlightStyle getHighlightStyle(int r, int c) {
			return (c == SAMPLE ? getItem(r).getStyle() : null);
		}

		/**
		 * vCountHighlight.add reports the row where the entry went, or a negative value when it
		 * was not added, and only a real row is announced to the table.
		 */
		void add(int threshold, V2CHighlightSelectionPanel hlsp) {
			int nRow = vCountHighlight.add(threshold, hlsp);
			if(nRow >= 0) {
				fireTableRowsInserted(nRow, nRow);
			}
		}

		void remove(int idx) {
			if(vCountHighlight.remove(idx)) {
				fireTableRowsDeleted(idx, idx);
			}
		}

		/**
		 * On success every row from 0 to the last is marked updated rather than only idx; with
		 * five rows that is rows 0 to 4.
		 */
		void change(int idx, int threshold, V2CHighlightSelectionPanel hlsp) {
			if(vCountHighlight.change(idx, threshold, hlsp)) {
				int iLastIndex = this.getRowCount() - 1;
				fireTableRowsUpdated(0, iLastIndex);
			}
		}

		V2CCountHighlightItem getItem(int idx) {
			return vCountHighlight.get(idx);
		}

		public Object getValueAt(int iRow, int iColumn) {
			V2CCountHighlightItem item = getItem(iRow);
			switch(iColumn) {
			case THRESHOLD:
				return String.valueOf(item.getThreshold());
			case SAMPLE:
				// Every row shows the same sample text, so rows differ only through the style the
				// renderer applies.
				return sSample;
			case HIGHLIGHT:
				return item.toString();
			default:
				return null;
			}
		}
	}

	/**
	 * Lets a single plain click on a sample cell edit that row's highlight style directly, without
	 * the Edit button.
	 */
	private class ColorCellMouseListener extends V2CTablePopupListener {

		ColorCellMouseListener(String sName, Component parent, JTable jTable) {
			super(sName, parent, jTable);
		}

		// サンプル欄のクリックでハイライトを編集する
		public void mouseClicked(MouseEvent e) {
			if(e.getClickCount() != 1 || !V2CSwingUtil.isSimpleClick(e)) {
				return;
			}
			JTable table  = this.jTable;
			Point ptCell  = e.getPoint        ();
			final int iRow = table.rowAtPoint(ptCell);
			if(iRow < 0) {
				return;
			}
			// Converting to the model index keeps the SAMPLE check right even if the user has
			// moved columns in the view.
			final int iCol = table.convertColumnIndexToModel(
				table.columnAtPoint(ptCell) );
			if(iCol != SAMPLE) {
				return;
			}

				V2CHighlightStyle vHls = chTableModel.getHighlightStyle(iRow, iCol);
				V2CHighlightSelectionPanel vHsp = new V2CHighlightSelectionPanel(
					vHls, false);
				if(!vHsp.showDialog()) {
					return;
				}


			// Unlike the Edit path, which passes the dialog's threshold, this passes -1 together
			// with the new style panel.
			chTableModel.change(iRow, -1, vHsp);

		}
	}
}
