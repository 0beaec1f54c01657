/*
 * Shows a non-modal dialog ranking one thread's responses by how often they are referenced,
 * highest first. createRankingArray turns the thread's per-response reference counts into sorted
 * RefEntry rows for RefRankingTableModel. Selecting or clicking a row makes the thread panel show
 * that response. The filter button asks the thread panel to keep only responses referenced at
 * least as often as the selected row, then closes the dialog. The position is restored from a
 * packed user property when shown and saved when the window closes, which also notifies the thread
 * panel.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class V2CRefRankingPanel
implements 	ActionListener, ListSelectionListener, WindowListener {

	private static final String sCondKey = "ThreadView.RefRankCond";

	/**
	 * Constructs and immediately shows the dialog, returning the open instance to the caller.
	 */
	static V2CRefRankingPanel showPanel(V2CThreadPanel vp) {
		V2CRefRankingPanel son = new V2CRefRankingPanel(vp);
		son.showDialog();
		return son;
		}

	/**
	 * Column titles (reference count, response). getColumnCount uses this length, so the table has
	 * two columns, matching iWidths below.
	 */
	static String[] slColNames = { "被参照数" , "レス" } ;

	V2CThreadPanel vThreadPanel;
	JDialog jDialog;
	JTable jTable;
	RefRankingTableModel tmRefRanking;
	JButton
		jbClose, jbFilter;

	// 各レスの参照数を格納した配列を、参照数の降順に並べた
	// 配列を作成して返す。
	static V2CRefRankingPanel.RefEntry[] createRankingArray(
							V2CThreadPanel vPanel) {
		// Array index i is the response number stored in each RefEntry.
		int[] ia = vPanel.getThreadRes().createRefCountArray();
		int i, c = ia.length;
		ArrayList v = new ArrayList();

		for(i = 0 ; i < c ; i++) {
			// Unreferenced responses are dropped, so a thread with no references yields an empty
			// table.
			if(ia[i] > 0) v.add(new RefEntry(i,ia[i]));
			}

		RefEntry[] re;
		// With nothing collected the sort is skipped and an empty array is returned.
		if((c = v.size()) == 0) re = new RefEntry[0];
		else {
			re = (RefEntry[])v.toArray(new RefEntry[c]);
			// b minus a sorts in descending count order. Both counts are positive, so the
			// difference cannot overflow. Arrays.sort on objects is stable, so ties keep ascending
			// response order. For example, counts {0,3,0,1,3} give (1,3), (4,3), (3,1).
			Arrays.sort(re,new Comparator() {
				public int compare(Object a, Object b) {
					return((V2CRefRankingPanel.RefEntry)b).iRefCount
						-((V2CRefRankingPanel.RefEntry)a).iRefCount;
					}
				});
			}

		return re;
		}

	public V2CRefRankingPanel(V2CThreadPanel vPanel) {
		// The title appends the thread title, and false makes the dialog non-modal.
		// DISPOSE_ON_CLOSE lets windowClosed run for every close path, so the position is always
		// saved.
		JDialog dlg = new JDialog(V2CMain.v2cMain,
			"被参照数ランキング： " + vPanel.getThreadItem().getTitle(),false);
		jDialog = dlg;
		dlg.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		V2CSwingUtil.registerESCToDialog(dlg);
		dlg.addWindowListener(this);
		JPanel mainP = new JPanel(new GridBagLayout());
		dlg.setContentPane(mainP);

		GridBagConstraints gc = V2CSwingUtil.createGridBagConstraints();
		gc.insets = new Insets(10,10,0,10);

		this.vThreadPanel = vPanel;
		tmRefRanking = new RefRankingTableModel(createRankingArray(vPanel));
		JTable table = new JTable(tmRefRanking);
		jTable = table;
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// セルレンダリングの設定
		DefaultTableCellRenderer cr = new DefaultTableCellRenderer() {
			public Component getTableCellRendererComponent(
				JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
				super.getTableCellRendererComponent(table,
					value, isSelected, hasFocus, row, column);
				setHorizontalAlignment(
					column==0 ? SwingConstants.CENTER : SwingConstants.LEFT
					);
				return this;
				}
			};

		// イベントハンドラの追加
		table.getSelectionModel().addListSelectionListener(this);

		// カラムモデルの設定
		TableColumnModel tcm = table.getColumnModel();
		// Indexed by column number, so it needs one entry per model column.
		int[] iWidths = { 50,350 };
		int res, len = tcm.getColumnCount();
		for(res = 0 ; res < len ; res++) {
			TableColumn tc = tcm.getColumn(res);
			tc.setCellRenderer(cr);
			tc.setPreferredWidth(iWidths[res]);
			}

		// A click re-shows the selected response even when the selection is unchanged, which
		// valueChanged alone would not do.
		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) { showResNumber(); }
			});

		V2CSwingUtil.setTableRowHeight(table);
		V2CSwingUtil.ensureTableColumnWidths(table);

		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setPreferredSize(new Dimension(400,200));
		gc.weightx = 2.0;
		gc.weighty = 2.0;
		gc.fill = GridBagConstraints.BOTH;
		gc.gridwidth = GridBagConstraints.REMAINDER;
		mainP.add(scrollPane,gc);

		gc.gridy++;
		gc.weightx = 0.0;
		gc.weighty = 0.0;
		gc.fill = GridBagConstraints.NONE;
		gc.anchor = GridBagConstraints.CENTER;
		gc.insets = new Insets(5,5,5,5);
                // Tells the user the filter extracts responses whose reference count is at least
                // the selected one.
                mainP.add(new JLabel("（選択された被参照数以上のレスを抽出）"),gc);

		gc.gridy++;
                gc.gridwidth = 1;
                JButton jb = new JButton(" 抽出 ");
                jbFilter = jb;
                jb.setFocusable(false);
                jb.addActionListener(this);
		// Both buttons keep weightx 1, with filter anchored east and close anchored west, so they
		// meet at the center of the row.
		gc.anchor = GridBagConstraints.EAST;
		gc.weightx = 1.0;
                mainP.add(jb,gc);

		gc.gridx++;
                jb = new JButton("閉じる");
                jbClose = jb;
                jb.setFocusable(false);
                jb.addActionListener(this);
		gc.anchor = GridBagConstraints.WEST;
                mainP.add(jb,gc);
		}

	void showDialog() {
		JDialog dlg = jDialog;

		Point pt = null;
		// The saved location is the 'P' point. If the key or point is missing, the dialog keeps
		// its default placement.
		V2CPackedPropValue pp = V2CApp.getUserProperty().getPackedValue(sCondKey);
		if(pp != null) pt = pp.getPoint('P');
		if(pt != null) {
			V2CSwingUtil.checkWindowPosition(pt);
			dlg.setLocation(pt);
			}

		// pack runs before setVisible so the dialog appears at its preferred size.
		dlg.pack();
		dlg.setVisible(true);
		}

	void closeDialog() { jDialog.dispose(); }

	// テーブルで選択されたレスをスレッドビューに表示する。
	void showResNumber() {
		// No row sorter is installed, so the view row equals the index into the sorted entry
		// array. -1 means no selection.
		int row = jTable.getSelectedRow();
		if(row >= 0)
			vThreadPanel.showResNumber(tmRefRanking.getResNumber(row));
		}

	public void valueChanged(ListSelectionEvent e) {
		// Intermediate events while the user drags the selection are ignored, so the thread view
		// moves once per final selection.
		if(! e.getValueIsAdjusting()) showResNumber();
		}

	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		if(o == jbFilter) {
			// Without a selected row the filter button just closes the dialog.
			int row = jTable.getSelectedRow();
			if(row >= 0) 
				vThreadPanel.filterResOfRefCountGE(
					tmRefRanking.getRefEntry(row).iRefCount);
			jDialog.dispose();
			}
		else if(o == jbClose) {
			jDialog.dispose();
			}
		}

	// WindowListener 実装
	public void windowOpened(WindowEvent e) { }
	public void windowClosing(WindowEvent e) { }
	/**
	 * Runs after any dispose, whether from a button or the window close. It stores the current
	 * location for the next showDialog and tells the thread panel the dialog is gone.
	 */
	public void windowClosed(WindowEvent e) {
		V2CPackedPropValue pp = new V2CPackedPropValue();
		pp.setPoint('P',jDialog.getLocation());

		V2CApp.getUserProperty().putPackedValue(sCondKey,pp);
		vThreadPanel.refRankingPanelClosed();
		}
	public void windowIconified(WindowEvent e) { }
	public void windowDeiconified(WindowEvent e) { }
	public void windowActivated(WindowEvent e) { }
	public void windowDeactivated(WindowEvent e) { }

	class RefRankingTableModel extends AbstractTableModel {

		/**
		 * Rows in the order produced by createRankingArray, highest reference count first.
		 */
		RefEntry[] lRefEntry;

		RefRankingTableModel(RefEntry[] lre) { lRefEntry = lre; }

		int getResNumber(int row) {
			return lRefEntry[row].iRes;
			}

		public Class getColumnClass(int column) { return String.class; }
		public int getRowCount() { return lRefEntry.length; }
		public int getColumnCount() { return slColNames.length; }

		RefEntry getRefEntry(int row) { return lRefEntry[row]; }

		public String getColumnName(int column) {
			return slColNames[column];
			}

		/**
		 * Both cell strings are built on first request and cached in the entry, so repaints do not
		 * rebuild them.
		 */
		public Object getValueAt(int row, int column) {
			RefEntry re = lRefEntry[row];
			switch(column) {
				case 0: return re.getRefCountString();
				case 1: return re.getMessageHeader(vThreadPanel);
			default: return null;
				}
			}
		}

	/**
	 * One ranked row. sResNum caches the reference-count text and sHeader caches the response
	 * header text, each filled on first use.
	 */
	private static class RefEntry {
		int iRes;      // レス No.
		int iRefCount; // 被参照数
		String sResNum, sHeader;

		RefEntry(int res, int rc) {
			iRes = res;
			iRefCount = rc;
			}

		String getRefCountString() {
			if(sResNum == null) sResNum = String.valueOf(iRefCount);
			return sResNum;
			}

		String getMessageHeader(V2CThreadPanel vTP) {
			if(sHeader == null) sHeader = vTP.getMessageHeaderString(iRes);
			return sHeader;
			}
		}

	}
