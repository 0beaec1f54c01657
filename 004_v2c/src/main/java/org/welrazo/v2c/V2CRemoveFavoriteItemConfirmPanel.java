/*
 * Builds the confirmation panel shown before removing a favourite: a category caption on the first
 * row and, for a single thread or an array of threads, a checkbox on the second row asking whether
 * the log should be deleted too. showDialog runs a modal OK/Cancel dialog, and getDeleteLog
 * reports the checkbox afterwards.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class V2CRemoveFavoriteItemConfirmPanel
        extends JPanel {

    /**
     * Stays null unless the target is a thread item or an array of them.
     */
    JCheckBox jcbDeleteLog;

    public V2CRemoveFavoriteItemConfirmPanel(Object vTarget, String sCategory) {

        super(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.gridx = 0;
        gbc.gridy = 0;

        add(V2CSwingUtil.wrapStringIntoComponent(sCategory), gbc);
        gbc.gridy ++;

        // Other target types get no checkbox, so the panel holds only the caption.
        if (vTarget instanceof V2CThreadItem || vTarget instanceof V2CThreadItem[]) {
            jcbDeleteLog = new JCheckBox("ログも削除する");
            jcbDeleteLog.setFocusable(false);
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.insets = new Insets(5,20,5,20);
            add(jcbDeleteLog, gbc);
        }
    }

    /**
     * Returns true only when OK is pressed; Cancel or closing the window gives false.
     */
    boolean showDialog() {
        return JOptionPane.showConfirmDialog(
            V2CMain.v2cMain, this, "お気に入りの解除",
            JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
    }

    /**
     * The null check lets callers ask for every target type; without the checkbox the answer is
     * false.
     */
    boolean getDeleteLog() {
        return jcbDeleteLog != null && jcbDeleteLog.isSelected();
    }
}
