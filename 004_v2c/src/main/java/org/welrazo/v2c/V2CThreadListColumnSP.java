/*
 * Builds a settings panel for the thread list. Two lists let the user move column entries between
 * hidden and shown, reorder the shown ones and edit the label of the selected shown column.
 * Further controls edit speed-column, font, row-height, title-popup and date-format options,
 * seeded from static fields of V2CThreadList, V2CListTable and V2CSwingUtil. The constructor does
 * all layout and fills every control. Buttons and the label field go through actionPerformed to
 * the list-editing methods, and selection in the shown list refills the label field. Nothing is
 * written back here: callers read the results through the getter methods and getResults.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

// スレッド一覧のカラム表示設定用のパネル
public class V2CThreadListColumnSP extends JPanel
implements ListSelectionListener, ActionListener {
	/**
	 * Both models hold ColumnEntry objects, and the move methods remove an entry from one model
	 * before inserting it into the other.
	 */
	DefaultListModel lmDisplayedColumn, lmHiddenColumn;
	JList jlDisplayedColumn, jlHiddenColumn;
	JButton jbDisp, jbHide, jbUp, jbDown;
	JTextField jtColumnLabel;
	/**
	 * Index last handled by valueChanged, so repeated events for an unchanged selection do not
	 * overwrite text being typed in the label field.
	 */
	int nLastSelectedIndex = -1;
	JCheckBox jcbSetFontSize;
	JSpinner jsFontSize;
	JSpinner jsAddRowHeigtSize;
	JCheckBox jcbPopupObscuredTitle,
						jcbFixSpeedUnit,
						jcbIgnore1001Speed,
						jcbZeroSpeedThreshold;
	JSpinner jsZeroSpeedThreshold;
	JComboBox jcbDateFormat;

	/**
	 * Expects the first nDisplayColumn entries of iaDisplayedColumn to be indexes into
	 * slColumnLabel, in display order; each slColumnLabel row is wrapped in a ColumnEntry.
	 */
	public V2CThreadListColumnSP(int nDisplayColumn,
		int[] iaDisplayedColumn, String[][] slColumnLabel) {
		super(new GridBagLayout());
		lmDisplayedColumn = new DefaultListModel();
		lmHiddenColumn = new DefaultListModel();
		for(int i = 0; i < nDisplayColumn; i++) {
			int index = iaDisplayedColumn[i];
			lmDisplayedColumn.addElement(new ColumnEntry(index,
																									 slColumnLabel[index]));
		}
		// 表示されていないカラムは非表示リストへ
		for(int i = 0; i < slColumnLabel.length; i++) {
			int j;
			for(j = 0; j < nDisplayColumn; j++)
				if(iaDisplayedColumn[j] == i) break;
			// j reaches nDisplayColumn only when no shown entry equals i; e.g. with shown {2, 0}
			// and three label rows, only column 1 goes to the hidden list.
			if(j == nDisplayColumn) {
				lmHiddenColumn.addElement(new ColumnEntry(i, slColumnLabel[i]));
			}
		}

		JPanel jpl;
		GridBagConstraints gbc;

		jpl = new JPanel(new GridBagLayout());
		jpl.setBorder(new TitledBorder("表示カラム"));
		gbc = V2CSwingUtil.createGridBagConstraints();
		gbc.weightx = 1.0;
		gbc.insets = new Insets(3, 3, 3, 3);
		jpl.add(new JLabel("非表示"), gbc);
		gbc.gridx = 2;
		jpl.add(new JLabel(" 表示 "), gbc);

		gbc.weightx = 0;
		gbc.gridx = 0;
		gbc.gridy++;
		gbc.fill = GridBagConstraints.NONE;
		jlHiddenColumn = new JList(lmHiddenColumn);
		jlHiddenColumn.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jlHiddenColumn.setVisibleRowCount(6);
		// The hidden list has no selection listener; preselecting its first row lets the → button
		// work without a click.
		jlHiddenColumn.setSelectedIndex(0);
		
		// Only the two lists get weight here, so extra space in the section goes to them.
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weighty = 1.0;
		jpl.add(new JScrollPane(jlHiddenColumn), gbc);
		gbc.fill = GridBagConstraints.NONE;
		gbc.weighty = 0.0;

		gbc.gridx++;
		Box box = new Box(BoxLayout.Y_AXIS);
		jbDisp = new JButton("→");
		jbDisp.addActionListener(this);
		box.add(jbDisp);
		jbHide = new JButton("←");
		jbHide.addActionListener(this);
		box.add(jbHide);
		jpl.add(box, gbc);

		gbc.gridx++;
		jlDisplayedColumn = new JList(lmDisplayedColumn);
		jlDisplayedColumn.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jlDisplayedColumn.addListSelectionListener(this);
		jlDisplayedColumn.setVisibleRowCount(6);

		gbc.fill = GridBagConstraints.BOTH;
		jpl.add(new JScrollPane(jlDisplayedColumn), gbc);
		gbc.fill = GridBagConstraints.NONE;

		gbc.gridx++;
		box = new Box(BoxLayout.Y_AXIS);
		jbUp = new JButton("↑");
		jbUp.setFocusable(false);
		jbUp.addActionListener(this);
		box.add(jbUp);
		jbDown = new JButton("↓");
		jbDown.setFocusable(false);
		jbDown.addActionListener(this);
		box.add(jbDown);
		jpl.add(box, gbc);

		gbc.gridx = 0;
		gbc.gridwidth = 2;
		gbc.gridy++;
		jpl.add(new JLabel("ラベル（Enterで決定）："), gbc);

		gbc.gridx = 2;
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		jtColumnLabel = new V2CTextField();
		jtColumnLabel.addActionListener(this);
		jpl.add(jtColumnLabel, gbc);
		
		// Placed after jtColumnLabel is created because selecting fires valueChanged, which writes
		// the first shown column's label into the field.
		jlDisplayedColumn.setSelectedIndex(0);

		JPanel jplExt;

		jplExt = new JPanel(new GridBagLayout());
		jplExt.setBorder(new TitledBorder("速度カラム"));
		GridBagConstraints gbc2 = V2CSwingUtil.createGridBagConstraints();
		gbc2.gridwidth = GridBagConstraints.REMAINDER;
		gbc2.insets = new Insets(0, 10, 0, 10);
		jcbFixSpeedUnit = V2CSwingUtil.addCheckBox(
			"単位を1日当りレス数に固定", V2CThreadList.bFixSpeedUnit,
			jplExt, gbc2, true);
		
		jcbIgnore1001Speed = V2CSwingUtil.addCheckBox(
			"ソート時レス数が1000を超えたスレは符号を反転（2chのみ）",
			V2CThreadList.bIgnore1001Speed,
			jplExt, gbc2, true);
		
		gbc2.gridwidth = 1;
		// 負の値は無効を表す
		int thr = V2CThreadList.nZeroSpeedThreshold;
		// A stored value of -30 gives an unchecked box with 30 in the spinner, and
		// getZeroSpeedThreshold turns it back into -30; stored values above 100 are shown as 100.
		boolean val = (thr >= 0);
		if(!val) thr = -thr;
		jcbZeroSpeedThreshold = V2CSwingUtil.addCheckBox(
			"ソート時レス数が", val,
			jplExt, gbc2, false);

		{
			gbc2.insets = new Insets(1, 1, 1, 1);
			gbc2.gridx++;
			jplExt.add(jsZeroSpeedThreshold =
		                   V2CSwingUtil.createIntSpinner(
				thr>100?100:thr, 0, 100),
				   gbc2);
			gbc2.gridx++;
			gbc2.weightx = 1;
			jplExt.add(new JLabel("（≦100）以下のスレッドを無視"), gbc2);
		}
		
		JPanel jpl2 = new JPanel(new GridBagLayout());
		jpl2.setBorder(new TitledBorder("その他"));

		gbc2 = V2CSwingUtil.createGridBagConstraints();
		gbc2.insets = new Insets(0, 10, 0, 6);
		// A size of 0 or less means no size is set: the box starts unchecked, the spinner falls
		// back to 12, and getFontSize returns 0 while the box stays unchecked.
		int size = V2CListTable.getFontSize();
		jcbSetFontSize = V2CSwingUtil.addCheckBox(
				"フォントサイズ指定： ", size > 0,
				jpl2, gbc2, false);
		jsFontSize = V2CSwingUtil.createIntSpinner(
				size > 0 ? size : 12, 5, 30);
		gbc2.insets = new Insets(0, 0, 0, 10);
		gbc2.weightx = 1.0;
		jpl2.add(jsFontSize, gbc2);
		gbc2.weightx = 0.0;

		gbc2.gridx = 0; gbc2.gridy++;
        if(size <= 0) size = 12;
        int more = V2CSwingUtil.nAdditionalRowHeight;
        gbc2.insets = new Insets(0, 10, 0, 6);
		gbc2.anchor = GridBagConstraints.EAST;
        jpl2.add(new JLabel("追加行高さ：  "), gbc2);
        gbc2.gridx++;
		gbc2.anchor = GridBagConstraints.WEST;
		// The bounds scale with the font size, or 12 when none is set: for size 12 they are -6 and
		// 24.
		jsAddRowHeigtSize = V2CSwingUtil.createIntSpinner(
			more, -size / 2, size * 2);
		gbc2.insets = new Insets(0, 0, 0, 10);
		gbc2.weightx = 1.0;
		jpl2.add(jsAddRowHeigtSize, gbc2);
		gbc2.weightx = 0.0;
		
		gbc2.gridx = 0; gbc2.gridy++;
		gbc2.insets = new Insets(0, 10, 0, 10);
		jcbPopupObscuredTitle = new JCheckBox("隠れたタイトルをポップアップ",
			V2CListTable.bPopupHiddenTitle);
		jcbPopupObscuredTitle.setFocusable(false);
		gbc2.gridwidth = GridBagConstraints.REMAINDER;
		jpl2.add(jcbPopupObscuredTitle, gbc2);

		gbc2.gridwidth = 1;
		gbc2.gridy++;
		gbc2.insets.left = 20;
		jpl2.add(new JLabel("時間表示形式：  "), gbc2);
		gbc2.gridx++;
		jcbDateFormat =  V2CDateFormatEntry.createComboBox(
			new String[] {
				"yyyy/MM/dd HH:mm",
				"yy/MM/dd HH:mm",
				"MM/dd HH:mm",
				"yyyy/MM/dd HH:mm:ss",
				"yy/MM/dd HH:mm:ss",
				"MM/dd HH:mm:ss"},
				V2CThreadList.sDateFormat);
		gbc2.gridwidth = GridBagConstraints.REMAINDER;
		gbc2.insets.left = 0;
		gbc2.insets.right = 10;
		jpl2.add(jcbDateFormat, gbc2);

		// Only the columns section gets vertical weight, so it alone grows when the panel is
		// taller.
		gbc = V2CSwingUtil.createGridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		add(jpl, gbc);
		gbc.weighty = 0.0;
		gbc.gridy++;
		add(jplExt, gbc);
		gbc.gridy++;
		add(jpl2, gbc);
	}

	String getCommonDateFormat() {
		return ((V2CDateFormatEntry) jcbDateFormat.getSelectedItem()).sDateFormat;
	}

	/**
	 * Negates the spinner value when the box is unchecked, the same sign encoding the constructor
	 * decodes.
	 */
	int getZeroSpeedThreshold() {
		int i = V2CSwingUtil.getInt(jsZeroSpeedThreshold);
		return jcbZeroSpeedThreshold.isSelected() ? i : -i;
	}

	boolean getFixSpeedUnit() {
		return jcbFixSpeedUnit.isSelected();
	}

	boolean getIgnore1001Speed() {
		return jcbIgnore1001Speed.isSelected();
	}

    int getFontSize() {
		return jcbSetFontSize.isSelected() ? V2CSwingUtil.getInt(jsFontSize) : 0;
    }
    
    int getAddRowHeigtSize() {
    	return V2CSwingUtil.getInt(jsAddRowHeigtSize);
    }

	boolean getPopupObscuredTitle() {
		return jcbPopupObscuredTitle.isSelected();
	}

	/**
	 * Copies the column indexes of the shown list, in order, into the caller's array, which must
	 * hold at least as many entries as are shown, and returns that count.
	 */
	int getResults(int[] iaDisplayedColumn) {
		int size = lmDisplayedColumn.size();
		for(int i = 0; i < size; i++)
			iaDisplayedColumn[i] =
			((ColumnEntry) lmDisplayedColumn.elementAt(i)).n;
		return size;
	}

	/**
	 * Registered only on the shown list. When the selection is cleared, getSelectedValue gives
	 * null and the field keeps its old text.
	 */
	public void valueChanged(ListSelectionEvent e) {
		int index = jlDisplayedColumn.getSelectedIndex();
		if(index == nLastSelectedIndex) return;
		nLastSelectedIndex = index;
		ColumnEntry ce = (ColumnEntry) jlDisplayedColumn.getSelectedValue();
		if(ce == null) return;
		jtColumnLabel.setText(ce.getColumnLabel());
	}

	/**
	 * Sets the label of the selected shown entry; Enter in the field triggers this through
	 * actionPerformed.
	 */
	void changeLabel() {
		ColumnEntry ce = (ColumnEntry) jlDisplayedColumn.getSelectedValue();
		if(ce == null) return;
		ce.setColumnLabel(jtColumnLabel.getText());
	}

	/**
	 * Moves the selected hidden entry into the shown list at the shown selection, pushing that row
	 * down, or at the top when nothing is selected. The hidden selection then goes to the same
	 * index or the new last row: with hidden rows A, B, C and C selected, C moves and B becomes
	 * selected.
	 */
	void displayColumn() {
		int index = jlHiddenColumn.getSelectedIndex();
		if(index < 0) return;
		int index2 = jlDisplayedColumn.getSelectedIndex();
		if(index2 < 0) index2 = 0;
		
		Object o = lmHiddenColumn.remove(index);
		index = Math.min(index, lmHiddenColumn.size() - 1);
		jlHiddenColumn.setSelectedIndex(index);
		jlHiddenColumn.ensureIndexIsVisible(index);
		lmDisplayedColumn.insertElementAt(o, index2);
		jlDisplayedColumn.setSelectedIndex(index2);
		jlDisplayedColumn.ensureIndexIsVisible(index2);
	}

	/**
	 * Mirror of displayColumn: the selected shown entry goes to the hidden list at its selected
	 * index, or at the top when nothing is selected there; nothing happens without a shown
	 * selection.
	 */
	void hideColumn() {
		int index = jlHiddenColumn.getSelectedIndex();
		if(index < 0) index = 0;
		int index2 = jlDisplayedColumn.getSelectedIndex();
		if(index2 < 0) return;
		
		Object o = lmDisplayedColumn.remove(index2);
		index2 = Math.min(index2, lmDisplayedColumn.size() - 1);
		jlDisplayedColumn.setSelectedIndex(index2);
		jlDisplayedColumn.ensureIndexIsVisible(index2);
		lmHiddenColumn.insertElementAt(o, index);
		jlHiddenColumn.setSelectedIndex(index);
		jlHiddenColumn.ensureIndexIsVisible(index);
	}

	/**
	 * Reorders by removing the row and reinserting it one higher; index 0 and no selection are
	 * ignored. Reselecting the moved row fires valueChanged with a new index, so the label field
	 * is refilled with the same entry's label.
	 */
	void moveUp() {
		int index = jlDisplayedColumn.getSelectedIndex();
		if(index <= 0) return;
		Object o = lmDisplayedColumn.remove(index);
		index--;
		lmDisplayedColumn.insertElementAt(o, index);
		jlDisplayedColumn.setSelectedIndex(index);
		jlDisplayedColumn.ensureIndexIsVisible(index);
	}

	void moveDown() {
		int index = jlDisplayedColumn.getSelectedIndex();
		// Same as moveUp in the other direction; the last row and no selection are ignored.
		if(index < 0 || index >= lmDisplayedColumn.size() - 1) return;
		Object o = lmDisplayedColumn.remove(index);
		index++;
		lmDisplayedColumn.insertElementAt(o, index);
		jlDisplayedColumn.setSelectedIndex(index);
		jlDisplayedColumn.ensureIndexIsVisible(index);
	}

	public void actionPerformed(ActionEvent ae) {
		Object s = ae.getSource();
		if(s == jbDisp)
			displayColumn();
		else if(s == jbHide)
			hideColumn();
		else if(s == jbUp)
			moveUp();
		else if(s == jbDown)
			moveDown();
		else if(s == jtColumnLabel)
			changeLabel();
	}

	/**
	 * Wraps one row of the label table. The constructor copies slot 0 into slot 3 of the passed
	 * array itself, so label edits land in that shared array and anyone holding it sees them; the
	 * list shows slot 2 and slot 3 holds the editable label.
	 */
	private static class ColumnEntry {
		int n;
		String[] sl;
		ColumnEntry(int i, String[] sa) {
			n = i;
			sl = sa;
			sl[3] = sl[0];
		}
		String getColumnLabel() {
			return sl[3];
		}
		void setColumnLabel(String label) {
			// A null label keeps the old one.
			if(label != null) sl[3] = label;
		}
		public String toString() {
			return sl[2];
		}
	}
}
// vim:set ts=2 sw=2:
