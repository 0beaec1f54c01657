/*
 * Builds the sort-options panel for a folder and shows it in an OK/Cancel dialog. The caller
 * passes the current settings, calls showDialog, and then reads the choices through the getters.
 * Sorting by time shows only the order buttons, and sorting by thread title adds two check boxes.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class V2CSortFolderSP extends JPanel {
    JRadioButton jrbAscending;
    JRadioButton jrbDescending;
    JCheckBox jcbIgnoreCase;
    JCheckBox jcbRemoveSpace;

    public V2CSortFolderSP(boolean bAscending, boolean bIgnoreCase,
                    boolean bRemoveSpace, boolean bSortByTime) {
        super(new GridBagLayout());
        new Insets(0, 20, 0, 0);

        // Row 0 holds a label spanning the full width, row 1 holds the two order buttons side by
        // side, and rows 2 and 3 hold the title-only check boxes.
        GridBagConstraints vConstraints = new GridBagConstraints();
        vConstraints.anchor = GridBagConstraints.LINE_START;
        vConstraints.gridx = 0;
        vConstraints.gridy = 0;
        vConstraints.gridwidth = GridBagConstraints.REMAINDER;
        vConstraints.insets = new Insets(2, 5, 2, 5);

        add(new JLabel((bSortByTime ? "時刻" : "スレタイ") + "のソート順："),
            vConstraints);
        vConstraints.gridwidth = 1;
        vConstraints.gridy++;

        ButtonGroup vBG1 = new ButtonGroup();
        vConstraints.insets = new Insets(2, 20, 2, 5);
        jrbAscending = createRadioButton("昇順", vBG1, vConstraints);

        vConstraints.insets = new Insets(2, 5, 2, 20);
        jrbDescending = createRadioButton("降順", vBG1, vConstraints);
        (bAscending ? jrbAscending : jrbDescending).setSelected(true);

        vConstraints.gridx = 0;
        vConstraints.gridy++;

        // With bSortByTime true the check boxes are never created, so isCaseSensitive and
        // isRemoveSpace may only be called on a panel built with bSortByTime false.
        if (!bSortByTime) {
            jcbIgnoreCase = new JCheckBox("大文字・小文字を区別する",
                                          bIgnoreCase);
            jcbIgnoreCase.setFocusable(false);
            vConstraints.insets = new Insets(2, 5, 2, 5);
            vConstraints.gridwidth = GridBagConstraints.REMAINDER;
            add(jcbIgnoreCase, vConstraints);

            vConstraints.gridy++;
            jcbRemoveSpace = new JCheckBox("空白を無視する", bRemoveSpace);
            jcbRemoveSpace.setFocusable(false);
            add(jcbRemoveSpace, vConstraints);
        }
    }

    /**
     * Advances gridx after adding the button, so the next button lands one column to the right.
     */
    private JRadioButton createRadioButton(String sLabel, ButtonGroup vBG,
                                           GridBagConstraints vConstraints) {
        JRadioButton jrbNewButton = new JRadioButton(sLabel);
        jrbNewButton.setFocusable(false);
        vBG.add(jrbNewButton);
        add(jrbNewButton, vConstraints);
        vConstraints.gridx++;
        return jrbNewButton;
    }

    /**
     * Returns true only when OK is pressed; the dialog is owned by the main window.
     */
    boolean showDialog() {
        return JOptionPane.showConfirmDialog
            (V2CMain.v2cMain, this, "ソート設定",
             JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) ==
            JOptionPane.OK_OPTION;
    }

    boolean isAscending() {
        return jrbAscending.isSelected();
    }

    /**
     * Reports the state of the box that was initialized from bIgnoreCase.
     */
    boolean isCaseSensitive() {
        return jcbIgnoreCase.isSelected();
    }

    boolean isRemoveSpace() {
        return jcbRemoveSpace.isSelected();
    }
}
