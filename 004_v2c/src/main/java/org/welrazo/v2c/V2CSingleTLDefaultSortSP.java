/*
 * Edits up to five thread-list sort keys, each row pairing a column combo with ascending and
 * descending radio buttons. Rows are filled from the stored V2CThreadListDefaultSort until the
 * first row whose column has no matching label. checkSelection then keeps the chosen rows a
 * prefix: a row is enabled only while every row above it has a column chosen. postConfig reads
 * each row back, passes the three arrays to setColumn and returns its string.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class V2CSingleTLDefaultSortSP implements ActionListener {
	final int NC = 5;
	JPanel jPanel;
	final V2CThreadListDefaultSort vThreadListDefaultSort;
	JComboBox jcblSortColumn[];
	JRadioButton jrblAscending[], jrblDescending[];
	public V2CSingleTLDefaultSortSP(V2CThreadListDefaultSort vThreadListDefaultSort) {
		JPanel jp = jPanel = new JPanel(new GridBagLayout());
		this.vThreadListDefaultSort = vThreadListDefaultSort;
		GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
		gbc.insets = new Insets(5, 5, 5, 5);
		V2CDSLEnt[] slColumnLabels = V2CDSLEnt.createColumnLabelArray(vThreadListDefaultSort.getTargetColumn()); 
		final JComboBox[] jcblSortColumn = this.jcblSortColumn = new JComboBox[NC];
		final JRadioButton[] jrblAscending = this.jrblAscending = new JRadioButton[NC],
							 jrblDescending = this.jrblDescending = new JRadioButton[NC];
		boolean b = true; // 残るものが無いかどうかを判別するのに使う。
		for (int i = 0; i < NC; i++) {
			JPanel jps = new JPanel(new GridBagLayout());
			GridBagConstraints gbcs = V2CSwingUtil.createGridBagConstraints();
			gbcs.insets = new Insets(0, 5, 0, 5);
			jps.add(new JLabel("優先順 " + (i + 1) + "： "), gbcs);
			gbcs.gridx++;
			JComboBox jcb = jcblSortColumn[i] = V2CSwingUtil.createComboBox(slColumnLabels);
			jcb.setFocusable(false);
			jcb.setMaximumRowCount(20);
			jps.add(jcb, gbcs);
			gbcs.gridx++;
			ButtonGroup bg = new ButtonGroup();
			JRadioButton jrb = jrblAscending[i] = new JRadioButton("昇順");
			bg.add(jrb);
			jrb.setFocusable(false);
			jps.add(jrb, gbcs);
			gbcs.gridx++;
			JRadioButton jrb2 = jrblDescending[i] = new JRadioButton("降順");
			bg.add(jrb2);
			jrb2.setFocusable(false);
			jps.add(jrb2, gbcs);
			// 最初の未設定カラムまで保存済みの設定を復元する。
			if (b) {
				int iColumn = vThreadListDefaultSort.getColumn(i);
				byte auxInfo = vThreadListDefaultSort.getAuxInfo(i);
				int k = 0;
				// The search starts at 1, so k stays 0 when no later label matches the stored
				// column and aux info; that row then shows entry 0 and ends restoring.
				for (int j = 1; j < slColumnLabels.length; j++)
					if (slColumnLabels[j].matches(iColumn, auxInfo)) {
						k = j; break;
					}
				if (k == 0) b = false;
				jcb.setSelectedIndex(k);
				(k > 0 && vThreadListDefaultSort.isAscending(i) ? jrb : jrb2).setSelected(true);
			}
			else {
				jcb.setSelectedIndex(0);
				jrb2.setSelected(true);
			}
			// The last row gets no listener because no row follows it to enable or clear.
			if (i < NC - 1) jcb.addActionListener(this);
			jp.add(jps, gbc);
			gbc.gridy++;
		}
		checkSelection();
	}
	void checkSelection() {
		JComboBox[] a = jcblSortColumn;
		boolean b = true;
		// For example, with selections 2, 0, 3, 1, 0 the first two rows stay enabled, while rows 3
		// to 5 are disabled and reset to entry 0.
		for (int i = 0; i < NC; i++) {
			JComboBox jcb = a[i];
			jcb.setEnabled(b);
			if (b) b = jcb.getSelectedIndex() > 0;
			else jcb.setSelectedIndex(0);
		}
	}
	public void actionPerformed(ActionEvent ae) { checkSelection(); }
	JPanel getPanel() { return jPanel; }
	void showDialog() {
		if (V2CSwingUtil.showOKCancelDialog(jPanel, "スレ一覧ソートカラムの設定"))
			postConfig();
	}
	String postConfig() {
		int[] ia1 = new int [NC];
		int[] ia2 = new int [NC];
		boolean[] ba = new boolean[NC];
		for (int i = 0; i < NC; i++) {
			int k; byte auxInfo;
			k = -1; auxInfo = 0;
			V2CDSLEnt entry = (V2CDSLEnt)jcblSortColumn[i].getSelectedItem();
			// A row with no selected item is sent as column -1 with aux info 0.
			if (entry != null) {
				k = entry.iColumn;
				auxInfo = entry.bAuxInfo;
			}
			ia1[i] = k;
			ia2[i] = auxInfo;
			ba[i] = jrblAscending[i].isSelected();
		}
		return vThreadListDefaultSort.setColumn(ia1, ia2, ba);
	}
}
