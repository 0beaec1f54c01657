/*
 * Before showing the menu, selects the clicked row unless it is already selected, so
 * right-clicking inside a multi-row selection keeps that selection.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

public class V2CTablePopupListener extends V2CPopupListener {
    JTable jTable;

    public V2CTablePopupListener (String name, Component c, JTable table) {
        super(name, c);
        jTable = table;
    }

    void showPopup (MouseEvent e) {
        JTable table = jTable;
        int iRow = table.rowAtPoint(e.getPoint());
        if (iRow >= 0 && !table.isRowSelected(iRow)) {
            table.changeSelection(iRow, 0, false, false);
        }
        V2CSwingUtil.checkEditing(table);
        super.showPopup(e);
    }
}
