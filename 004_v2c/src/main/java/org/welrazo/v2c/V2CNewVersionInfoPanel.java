/*
 * Shows the updater's status line and its comment as read-only scrolling text. When the program
 * was started by the launcher, it also shows a checkbox for using the downloaded version from the
 * next start. showDialog checks the same launcher condition to choose between an OK/Cancel dialog
 * that saves the checkbox and a plain message dialog. It relies on that check giving the same
 * answer as it did in the constructor, because jcbUseDLVerNext exists only in that case.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class V2CNewVersionInfoPanel extends JPanel {
  JTextArea jtaComment;
  JCheckBox jcbUseDLVerNext;

  public V2CNewVersionInfoPanel() {
    super(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets = new Insets(3, 5, 3, 5);
    gbc.anchor = GridBagConstraints.WEST;
    add(new JLabel(V2CUpdater.getStatusString()), gbc);

    gbc.gridy++;
    jtaComment = new JTextArea(V2CUpdater.getComment());
    jtaComment.setEditable(false);
    jtaComment.setMargin(new Insets(10, 10, 10, 10));
    add(V2CSwingUtil.createBoundedScrollPane(jtaComment, 0.7, 0.7), gbc);

    gbc.gridy++;
    if (V2CLauncher.startedByLauncher()) {
      // Starts with the launcher's current setting, so pressing OK without touching the box keeps
      // that setting.
      jcbUseDLVerNext = new JCheckBox("次回起動から新バージョンを使用する",
                                      V2CLauncher.getUseDLVerNext());
      jcbUseDLVerNext.setFocusable(false);
      add(jcbUseDLVerNext, gbc);
      gbc.gridy++;
    }
  }

  void showDialog() {
    if (V2CLauncher.startedByLauncher()) {
      int nRet = JOptionPane.showConfirmDialog(
          V2CMain.v2cMain, this, "V2C 新バージョン", JOptionPane.OK_CANCEL_OPTION,
          JOptionPane.PLAIN_MESSAGE, V2CMain.getV2CIcon(false));

      // Only OK writes the checkbox back; Cancel or closing the dialog leaves the launcher setting
      // unchanged.
      if (nRet == JOptionPane.YES_OPTION) {
        V2CLauncher.setUseDLVerNext(jcbUseDLVerNext.isSelected());
      }
    } else {
      JOptionPane.showMessageDialog(
          V2CMain.v2cMain, this, "V2C 新バージョン", JOptionPane.PLAIN_MESSAGE, V2CMain.getV2CIcon(false)
          );
    }
  }
}
