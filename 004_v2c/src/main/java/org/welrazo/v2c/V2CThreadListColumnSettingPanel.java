/*
 * Swing panel for choosing which thread-list columns are shown, in what order, and under what
 * labels. Two single-selection lists hold ColumnEntry objects, with hidden columns on the left and
 * displayed columns on the right. Arrow buttons, dispatched through actionPerformed, move the
 * selected entry between the lists or up and down the displayed list. Selecting a displayed entry
 * loads its label into the text field, pressing Enter writes it back, and getResults reads the
 * final order.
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
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class V2CThreadListColumnSettingPanel extends JPanel
        implements ListSelectionListener, ActionListener {

    /**
     * Pairs column index n with its label row sl, which is the caller's own array rather than a
     * copy, so label edits land directly in slColumnLabel. Slot 2 is the text shown in the list
     * and slot 3 is the editable label, reset from slot 0 on construction.
     */
    private static class ColumnEntry {

        int n;
        String[] sl;

        ColumnEntry(int n, String[] sl) {
            this.n = n;
            this.sl = sl;
            // 列ラベルを初期値に戻す
            sl[3] = sl[0];
        }

        String getColumnLabel() {
            return sl[3];
        }

        void setColumnLabel(String columnLabel) {
            // A null label leaves slot 3 unchanged.
            if (columnLabel != null)
                sl[3] = columnLabel;
        }

        @Override
        public String toString() {
            return sl[2];
        }
    }
    DefaultListModel lmDisplayedColumn;
    DefaultListModel lmHiddenColumn;
    JList jlDisplayedColumn;
    JList jlHiddenColumn;
    JButton jbDisp;
    JButton jbHide;
    JButton jbUp;
    JButton jbDown;
    JTextField jtColumnLabel;
    /**
     * Last displayed-list index seen by valueChanged; starting at -1 lets the first real selection
     * pass the duplicate check.
     */
    int nLastSelectedIndex = -1;

    public V2CThreadListColumnSettingPanel(int nDispCol, int[] displayedColumnIndex, String[][] slColumnLabel) {
        super(new GridBagLayout());
        lmDisplayedColumn = new DefaultListModel();
        lmHiddenColumn = new DefaultListModel();
        {
            for (int i = 0; i < nDispCol; i++) {
                int n = displayedColumnIndex[i];
                lmDisplayedColumn.addElement(new ColumnEntry(n, slColumnLabel[n]));
            }
        }
        {
            // Every label index not among the first nDispCol displayed indexes goes to the hidden
            // list, and the inner search ends with n == nDispCol only when nothing matched.
            // Example: five labels with displayedColumnIndex {3, 0} and nDispCol 2 give hidden
            // entries 1, 2, 4.
            for (int i = 0; i < slColumnLabel.length; i++) {
                int n;
                for (n = 0; n < nDispCol; n++) {
                    if (displayedColumnIndex[n] == i)
                        break;
                }
                if (n != nDispCol)
                    continue;
                lmHiddenColumn.addElement(new ColumnEntry(i, slColumnLabel[i]));
            }
        }
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.insets = new Insets(3, 3, 3, 3);
        add(new JLabel("非表示"), gbc);
        gbc.gridx = 2;
        add(new JLabel(" 表示 "), gbc);
        gbc.weightx = 0.0;
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.fill = GridBagConstraints.NONE;
        jlHiddenColumn = new JList(lmHiddenColumn);
        jlHiddenColumn.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jlHiddenColumn.setVisibleRowCount(10);
        jlHiddenColumn.setSelectedIndex(0);
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weighty = 1.0;
        add(new JScrollPane(jlHiddenColumn), gbc);
        gbc.fill = GridBagConstraints.NONE;
        gbc.weighty = 0.0;
        gbc.gridx++;
        Box bob = new Box(BoxLayout.Y_AXIS);
        jbDisp = new JButton("→");
        jbDisp.addActionListener(this);
        bob.add(jbDisp);
        jbHide = new JButton("←");
        jbHide.addActionListener(this);
        bob.add(jbHide);
        add(bob, gbc);
        gbc.gridx++;
        jlDisplayedColumn = new JList(lmDisplayedColumn);
        jlDisplayedColumn.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jlDisplayedColumn.addListSelectionListener(this);
        jlDisplayedColumn.setVisibleRowCount(10);
        gbc.fill = GridBagConstraints.BOTH;
        add(new JScrollPane(jlDisplayedColumn), gbc);
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridx++;
        bob = new Box(BoxLayout.Y_AXIS);
        jbUp = new JButton("↑");
        jbUp.setFocusable(false);
        jbUp.addActionListener(this);
        bob.add(jbUp);
        jbDown = new JButton("↓");
        jbDown.setFocusable(false);
        jbDown.addActionListener(this);
        bob.add(jbDown);
        add(bob, gbc);
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        gbc.gridy++;
        add(new JLabel("ラベル（Enterで決定）："), gbc);
        gbc.gridx = 2;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        jtColumnLabel = new V2CTextField();
        jtColumnLabel.addActionListener(this);
        add(jtColumnLabel, gbc);
        // Done last because it fires valueChanged, which writes to jtColumnLabel and so needs the
        // field to exist; it loads the first displayed label.
        jlDisplayedColumn.setSelectedIndex(0);
    }

    /**
     * Copies displayed column indexes into results in display order and returns the count; results
     * must have room for that many.
     */
    int getResults(int[] results) {
        int n = lmDisplayedColumn.size();
        for (int i = 0; i < n; i++) {
            results[i] = ((ColumnEntry) lmDisplayedColumn.elementAt(i)).n;
        }
        return n;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Repeated events for an unchanged index return early, leaving the field text alone. A
        // null value means the selection was cleared.
        int currentSelectedIndex = jlDisplayedColumn.getSelectedIndex();
        if (currentSelectedIndex == nLastSelectedIndex)
            return;
        nLastSelectedIndex = currentSelectedIndex;
        ColumnEntry columnEntry = (ColumnEntry) jlDisplayedColumn.getSelectedValue();
        if (columnEntry == null)
            return;
        jtColumnLabel.setText(columnEntry.getColumnLabel());
    }

    /**
     * Writes the field text into slot 3 of the selected displayed entry's label array.
     */
    void changeLabel() {
        ((ColumnEntry) jlDisplayedColumn.getSelectedValue()).setColumnLabel((jtColumnLabel.getText()));
    }

    /**
     * Inserts the selected hidden entry before the selected displayed entry, or at the top if
     * nothing is selected there; without a hidden selection it does nothing. The hidden selection
     * keeps its index, clamped to the new end, so removing index 2 of 3 selects index 1.
     */
    void displayColumn() {
        int hiddenIndex = jlHiddenColumn.getSelectedIndex();
        if (hiddenIndex < 0)
            return;
        int dispIndex = jlDisplayedColumn.getSelectedIndex();
        if (dispIndex < 0)
            dispIndex = 0;
        Object obj = lmHiddenColumn.remove(hiddenIndex);
        hiddenIndex = Math.min(hiddenIndex, lmHiddenColumn.size() - 1);
        jlHiddenColumn.setSelectedIndex(hiddenIndex);
        jlHiddenColumn.ensureIndexIsVisible(hiddenIndex);
        lmDisplayedColumn.insertElementAt(obj, dispIndex);
        jlDisplayedColumn.setSelectedIndex(dispIndex);
        jlDisplayedColumn.ensureIndexIsVisible(dispIndex);
    }

    /**
     * Mirror of displayColumn: the entry goes into the hidden list at the hidden selection or at
     * index 0, and the displayed selection is clamped.
     */
    void hideColumn() {
        int hiddenIndex = jlHiddenColumn.getSelectedIndex();
        if (hiddenIndex < 0)
            hiddenIndex = 0;
        int dispIndex = jlDisplayedColumn.getSelectedIndex();
        if (dispIndex < 0)
            return;
        Object obj = lmDisplayedColumn.remove(dispIndex);
        dispIndex = Math.min(dispIndex, lmDisplayedColumn.size() - 1);
        jlDisplayedColumn.setSelectedIndex(dispIndex);
        jlDisplayedColumn.ensureIndexIsVisible(dispIndex);
        lmHiddenColumn.insertElementAt(obj, hiddenIndex);
        jlHiddenColumn.setSelectedIndex(hiddenIndex);
        jlHiddenColumn.ensureIndexIsVisible(hiddenIndex);
    }

    /**
     * Removes the entry and reinserts it one place earlier; index 0 or no selection does nothing.
     */
    void moveUp() {
        int index = jlDisplayedColumn.getSelectedIndex();
        if (index <= 0)
            return;
        Object obj = lmDisplayedColumn.remove(index);
        lmDisplayedColumn.insertElementAt(obj, --index);
        jlDisplayedColumn.setSelectedIndex(index);
        jlDisplayedColumn.ensureIndexIsVisible(index);
    }

    void moveDown() {
        int index = jlDisplayedColumn.getSelectedIndex();
        // The last entry cannot move down: with four entries, index 3 meets 3 >= 3 and returns.
        if (index < 0 || index >= lmDisplayedColumn.size() - 1)
            return;
        Object obj = lmDisplayedColumn.remove(index);
        lmDisplayedColumn.insertElementAt(obj, ++index);
        jlDisplayedColumn.setSelectedIndex(index);
        jlDisplayedColumn.ensureIndexIsVisible(index);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The text field fires this on Enter, which is how label edits are committed.
        Object src = e.getSource();
        if (src == jbDisp) {
            displayColumn();
        } else if (src == jbHide) {
            hideColumn();
        } else if (src == jbUp) {
            moveUp();
        } else if (src == jbDown) {
            moveDown();
        } else if (src == jtColumnLabel) {
            changeLabel();
        }
    }
}
