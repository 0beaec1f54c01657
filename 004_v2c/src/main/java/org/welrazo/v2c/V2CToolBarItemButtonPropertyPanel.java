/*
 * Shows a button's properties in a confirm dialog and applies the edits: a read-only original
 * name, an icon checkbox and an editable label. The constructor fills the widgets from the
 * button's current state. After OK, showDialog compares each widget with the button and writes
 * back only what changed.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class V2CToolBarItemButtonPropertyPanel extends JPanel {
        V2CToolBarItemButton vToolBarItemButton;
        JTextField jtfOriginalName;
        JCheckBox jcbIcon;
        JTextField jtfLabel;

        public V2CToolBarItemButtonPropertyPanel(V2CToolBarItemButton
                                                 vToolBarItemButton) {
            super(new GridBagLayout());
            this.vToolBarItemButton = vToolBarItemButton;

            GridBagConstraints gc = new
                GridBagConstraints();
            gc.gridx = 0;
            gc.gridy = 0;
            gc.anchor = GridBagConstraints.WEST;
            gc.insets = new Insets(3, 0, 3, 0);
            add(new JLabel("名前："), gc);
            gc.gridx++;
            jtfOriginalName = new JTextField
                (vToolBarItemButton.getOriginalName(), 30);
            jtfOriginalName.setEditable(false);
            add(jtfOriginalName, gc);
            gc.gridy++;

            // The checkbox sits in column 1 under the name field; gridx goes back to 0 only for
            // the label row.
            jcbIcon = new JCheckBox("アイコンを表示する",
                                    vToolBarItemButton.getShowIcon());
            jcbIcon.setFocusable(false);
            add(jcbIcon, gc);
            gc.gridy++;

            gc.gridx = 0;
            add(new JLabel("ラベル："), gc);
            gc.gridx++;
            jtfLabel = new V2CTextField(vToolBarItemButton.getText(), 15);
            jtfLabel.requestFocusInWindow();
            add(jtfLabel, gc);
            gc.gridy++;
        }

        /**
         * Cancel or closing the dialog returns without touching the button. Each change is applied
         * directly, and a save is requested once if anything differs. For example, unticking the
         * icon on a button that shows one calls setIcon(false) and then requestSave.
         */
        void showDialog() {
            if (JOptionPane.showConfirmDialog
                (V2CMain.v2cMain, this, "Button Property",
                 JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
                return;
            }

            boolean bModified = false;

            boolean b0 = vToolBarItemButton.getShowIcon();
            boolean b1 = jcbIcon.isSelected();
            if (b0 != b1) {
                bModified = true;
                vToolBarItemButton.setIcon(b1);
            }
            String s0 = vToolBarItemButton.getText();
            String s1 = jtfLabel.getText();
            if (!s0.equals(s1)) {
                bModified = true;
                vToolBarItemButton.setText(s1);
            }
            if (bModified) {
                V2CToolBarButtonPanel.requestSave();
            }
        }
    }
