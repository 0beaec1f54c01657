/*
 * Builds a small credentials form and shows it in an OK/Cancel dialog. Labels sit in column 0 and
 * fields in column 1 of a GridBagLayout panel, with an optional note spanning the row below.
 * Callers construct the panel, call showDialog, then read getID and getPasswordString. The
 * constructor creates exactly one of the two password fields, chosen by useMask, so the password
 * getter and clearer depend on that choice.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class V2CLoginPanel {
  JPanel jPanel;
  JTextField jtfUser;
  JTextField jtfPasswd;
  JPasswordField jpfPasswd;
  String sDialogTitle;
  public V2CLoginPanel(String user,
                String passwd,
                String labelUser,
                String labelPasswd,
                String dialogTitle,
                int columns,
                boolean useMask
                ) {
    // Delegates with a null note, so no note row is added.
    this(user, passwd, labelUser, labelPasswd, null, dialogTitle, columns, useMask);
  }
  public V2CLoginPanel(String user,
                String passwd,
                String labelUser,
                String labelPasswd,
                String labelNote,
                String dialogTitle,
                int columns,
                boolean useMask
                ) {
    super();
    jPanel = new JPanel(new GridBagLayout());
    sDialogTitle = dialogTitle;
    GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
    // Keeps the default insets so the field column can restore them after the labels use a
    // 10-pixel right gap.
    Insets insets = gbc.insets; 
    gbc.insets = new Insets(0, 0, 0, 10);
    jPanel.add(new JLabel(labelUser), gbc);
    gbc.gridy++;
    jPanel.add(new JLabel(labelPasswd), gbc);
    gbc.gridy++;
    gbc.insets = insets;
    gbc.gridx = 1;
    // Returns to row 0 so each field lines up beside the label added above it.
    gbc.gridy = 0;
    jtfUser = new V2CTextField(user, columns);
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1.0;
    jPanel.add(jtfUser, gbc);
    gbc.gridy++;
    // A masked field gets a paste-only popup menu; the plain field is a V2CTextField with no
    // listener added here.
    if (useMask) {
      jpfPasswd = new JPasswordField(passwd, columns);
      jpfPasswd.addMouseListener(new V2CPopupListener("PasteOnly"));
      jPanel.add(jpfPasswd, gbc);
    } else {
      jtfPasswd = new V2CTextField(passwd, columns);
      jPanel.add(jtfPasswd, gbc);
    }
    gbc.gridy++;
    // The note starts at column 0, spans to the end of the row and is not stretched, so it sits
    // left-aligned under both rows.
    if (labelNote != null) {
      gbc.gridx = 0;
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.fill = GridBagConstraints.NONE;
      gbc.weightx = 0.0;
      jPanel.add(new JLabel(labelNote), gbc);
    }
  }
  boolean showDialog() {
    int r = JOptionPane.showConfirmDialog(V2CMain.v2cMain,
                                          jPanel,
                                          sDialogTitle,
                                          JOptionPane.OK_CANCEL_OPTION,
                                          JOptionPane.PLAIN_MESSAGE);
    // True only for OK; Cancel or closing the dialog both give false.
    return (r == JOptionPane.OK_OPTION);
  }
  JPanel getPanel() {
    return jPanel;
  }
  void clearID() {
    jtfUser.setText(null);
  }
  String getID() {
    return jtfUser.getText();
  }
  void setIDEditable(boolean b) {
    jtfUser.setEditable(b);
    // Also removes focusability, so a read-only ID is skipped when tabbing.
    jtfUser.setFocusable(b);
  }
  void clearPW() {
    jpfPasswd.setText(null);
  }
  String getPasswordString() {
    // The masked field is checked first; the final null is not reached after the constructor,
    // which always creates one field.
    if (jpfPasswd != null)
      return new String(jpfPasswd.getPassword());
    if (jtfPasswd != null)
      return jtfPasswd.getText();
    return null;
  }
}
