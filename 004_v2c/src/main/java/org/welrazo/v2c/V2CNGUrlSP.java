/*
 * Provides a Swing panel for editing the list of V2CNGUrl entries. A table shows one row per
 * entry, with an active check box, a pattern and a comment. Arrow buttons move the selected row,
 * and two text fields with a button append a new entry. The table model works on a copy taken from
 * V2CNGUrl.duplicateEntries(). Every add, delete, move or cell edit sets its change flag. Only
 * when the dialog is confirmed and that flag is set does saveChange hand the copied list back
 * through V2CNGUrl.setEntries, after which the display pane is repainted.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

public class V2CNGUrlSP extends JPanel implements ActionListener {
    MyTableModel tmTableModel;
    JTable jTable;

    JButton jbUp;
    JButton jbDown;
    JTextField jtfPattern;
    JTextField jtfComment;
    JButton jbAdd;

    /**
     * Builds a fresh panel on each call, so the model copies the current entries again and
     * discards any unsaved edits from an earlier dialog.
     */
    static void showSettingDialog() {
        new V2CNGUrlSP().showDialog();
    }

    public V2CNGUrlSP() {
        super(new GridBagLayout());

        GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
        gbc.insets = new Insets(1, 1, 1, 1);

        JPanel jpEntry = new JPanel(new GridBagLayout());
        GridBagConstraints gbcI = V2CSwingUtil.createGridBagConstraints();
        gbcI.insets = new Insets(1, 1, 1, 1);

        tmTableModel = new MyTableModel();
        jTable =
            new JTable(tmTableModel);
        TableColumnModel tcm = jTable.getColumnModel();
        tcm.getColumn(0).setPreferredWidth(30);
        tcm.getColumn(1).setPreferredWidth(250);
        tcm.getColumn(2).setPreferredWidth(250);
        // The popup listener gets this panel and the table; deleteSelectedEntry is the removal
        // path available to it.
        jTable.addMouseListener(new V2CTablePopupListener("Entry", this, jTable));
        JScrollPane spEntries = V2CSwingUtil.createScrollPaneForTable(jTable, 200);
        gbcI.weightx = 1;
        gbcI.weighty = 1;
        gbcI.fill = GridBagConstraints.BOTH;
        jpEntry.add(spEntries, gbcI);

        gbcI.weightx = 0;
        gbcI.weighty = 0;
        gbcI.fill = GridBagConstraints.NONE;
        // The button column goes in grid column 1 of the inner panel, beside the scroll pane, and
        // takes no extra space because its weights were reset to 0.
        ++gbcI.gridx;
        Box box = new Box(BoxLayout.Y_AXIS);
        jbUp = new JButton("\u2191");
        jbUp.setFocusable(false);
        jbUp.addActionListener(this);
        box.add(jbUp);
        jbDown = new JButton("\u2193");
        jbDown.setFocusable(false);
        jbDown.addActionListener(this);
        box.add(jbDown);
        jpEntry.add(box, gbcI);

        // REMAINDER with weight 1 lets the table panel span the full width of the outer grid and
        // absorb all resizing.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        add(jpEntry, gbc);

        ++gbc.gridy;
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.NONE;
        add(new JLabel("URL[\u6b63\u898f\u8868\u73fe]: "), gbc);

        ++gbc.gridx;
        jtfPattern = new V2CTextField();
        jtfPattern.addActionListener(this);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // A width of 2 makes the pattern field cover columns 1 and 2. The row below fills those
        // same columns with the comment field and the add button.
        gbc.gridwidth = 2;
        gbc.weightx = 1;
        add(jtfPattern, gbc);

        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        ++gbc.gridy;
        add(new JLabel("\u30b3\u30e1\u30f3\u30c8: "), gbc);

        ++gbc.gridx;
        jtfComment = new V2CTextField();
        jtfComment.addActionListener(this);
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(jtfComment, gbc);

        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        ++gbc.gridx;
        jbAdd = new JButton("\u8ffd\u52a0");
        jbAdd.setFocusable(false);
        jbAdd.addActionListener(this);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(jbAdd, gbc);
    }

    void showDialog() {
        // On cancel, nothing is written back; the edits lived only in the model's copy.
        if (V2CSwingUtil.showOKCancelDialog(this, "NGURL\u306e\u8a2d\u5b9a") == false) return;

        saveChange();
        V2CMain.getDisplayPane().repaint();
    }

    void deleteSelectedEntry() {
        int[] rows = jTable.getSelectedRows();
        // With no selection, getSelectedRows gives an empty array, so delete only sets the change
        // flag and removes nothing.
        if (rows == null) return;

        tmTableModel.delete(rows);
    }

    void saveChange() {
        V2CSwingUtil.checkEditing(jTable);
        // The global entry list is replaced only if some edit happened; otherwise it keeps its
        // current contents.
        if (tmTableModel.bChange) V2CNGUrl.setEntries(tmTableModel.alEntries);
    }

    public void actionPerformed(ActionEvent ae) {
        JTable jt = jTable;
        Object src = ae.getSource();

        if (src == jbAdd) {
            V2CSwingUtil.checkEditing(jt);
            // Both field texts are passed unchanged; if V2CNGUrl.add refuses them, the model beeps
            // and no row is added.
            tmTableModel.add(jtfPattern.getText(), jtfComment.getText());
        }
        else if (src == jbUp) {
            int row = jt.getSelectedRow();
            if (row < 0) return;

            V2CSwingUtil.checkEditing(jt);
            // Selection follows the moved row only when a swap happened. For example, selected row
            // 3 moves to 2 and row 2 becomes selected; at row 0 moveEntry returns false and the
            // selection stays.
            if (tmTableModel.moveEntry(row, true) == true)
                jt.changeSelection(row - 1, 0, false, false);
        }
        else if (src == jbDown) {
            int row = jt.getSelectedRow();
            if (row < 0) return;

            V2CSwingUtil.checkEditing(jt);
            if (tmTableModel.moveEntry(row, false) == true)
                jt.changeSelection(row + 1, 0, false, false);
        }
    }

    private static class MyTableModel extends AbstractTableModel {
        static final int ACTIVE  = 0;
        static final int PATTERN = 1;
        static final int COMMENT = 2;

        static final String[] slColNames = { "Ac", "URL[\u6b63\u898f\u8868\u73fe]", "\u30b3\u30e1\u30f3\u30c8" };

        /**
         * Holds V2CNGUrl objects, as the casts in getValueAt and setValueAt expect.
         */
        ArrayList alEntries;

        /**
         * Set by every mutating method and never cleared, so a single edit is enough for
         * saveChange to write the list back.
         */
        boolean bChange;

        MyTableModel() {
            alEntries = V2CNGUrl.duplicateEntries();
        }

        void add(String sPattern, String sComment) {
            if (V2CNGUrl.add(sPattern, sComment, alEntries) == false) {
                Toolkit.getDefaultToolkit().beep(); return;
            }
            bChange = true;

            // Assumes V2CNGUrl.add appended the entry at the end, so the new row index is size
            // minus 1.
            int row = alEntries.size() - 1;
            fireTableRowsInserted(row, row);
        }

        void delete(int[] rows) {
            bChange = true;
            // Removing in descending order keeps the remaining indices valid. For selected rows
            // {1, 3}, row 3 is removed first, and row 1 is still where it was.
            if (rows.length > 1) Arrays.sort(rows);
            for (int i = rows.length - 1; i >= 0; i--) {
                int nRow = rows[i];
                alEntries.remove(nRow);
                fireTableRowsDeleted(nRow, nRow);
            }
        }

        boolean moveEntry(int row, boolean bUp) {
            // The first row cannot move up and the last cannot move down; the list is then left
            // untouched and unflagged.
            if ((bUp == true && row == 0) ||
                (bUp == false && row == getRowCount() - 1)) return(false);

            bChange = true;

            Object o = alEntries.get(row);
            int r;
            if (bUp == true) r = row - 1;
            else r = row + 1;
            // Swaps the two neighbouring entries in place, then reports both rows as updated.
            alEntries.set(row, alEntries.get(r));
            alEntries.set(r, o);

            if (bUp == true) fireTableRowsUpdated(row - 1, row);
            else fireTableRowsUpdated(row, row + 1);
            return(true);
        }

        public int getRowCount() {
            if (alEntries == null) return(0);
            return(alEntries.size());
        }

        public Class getColumnClass(int col) {
            Class cls;
            if (col == ACTIVE) {
                // A Boolean column class makes JTable draw and edit the active flag as a check
                // box.
                cls = Boolean.class;
            }
            else {
                cls = String.class;
            }

            return(cls);
        }

        public int getColumnCount() {
            return(slColNames.length);
        }

        public String getColumnName(int nCol) {
            return(slColNames[nCol]);
        }

        public boolean isCellEditable(int nRow, int nCol) {
            return(true);
        }

        public void setValueAt(Object o, int nRow, int nCol) {
            // The flag is set before any check, so a rejected value still counts as a change.
            bChange = true;

            V2CNGUrl u;
            u = (V2CNGUrl)alEntries.get(nRow);

            // Boolean values are applied only to the active column and ignored elsewhere.
            if (o instanceof Boolean) {
                if (nCol == ACTIVE) u.setActive(((Boolean)o).booleanValue());
                return;
            }

            if (o instanceof String == false) return;
            String sValue = (String)o;

            if (nCol == PATTERN) {
                // Clearing a pattern cell deletes the whole entry instead of storing an empty
                // pattern.
                if (sValue.length() == 0) {
                    alEntries.remove(nRow);
                    fireTableRowsDeleted(nRow, nRow);
                }
                else {
                    // A tab in the pattern is refused with an error message. A pattern that
                    // setPatternString rejects causes a beep. In both cases the old pattern stays.
                    if (sValue.indexOf('\t') >= 0) {
                        V2CMain.setErrorMessage("\u30bf\u30d6\u30b3\u30fc\u30c9\u304c\u542b\u307e\u308c\u3066\u3044\u307e\u3059\u3002");
                    }
                    else if (u.setPatternString(sValue) == false)
                        Toolkit.getDefaultToolkit().beep();
                }
            }
            else {
                if (nCol == COMMENT) u.setComment(sValue);
            }
        }

        public Object getValueAt(int nRow, int nCol) {
            V2CNGUrl u = (V2CNGUrl)alEntries.get(nRow);
            // A null entry shows as an empty cell in every column.
            if (u == null) return(null);

            switch (nCol) {
            case ACTIVE:
                return(u.isActive());

            case PATTERN:
                return(u.getPatternString());

            case COMMENT:
                return(u.getComment());
            }

            return(null);
        }
    }
}
