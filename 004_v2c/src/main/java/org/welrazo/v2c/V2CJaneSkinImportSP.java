/*
 * Shows a small form that asks for a folder, a name and whether to apply the result to popups when
 * importing a Jane skin. The static fields remember the last accepted input, so each new panel is
 * pre-filled with it. showDialog copies the field values back only when the user presses OK.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Janeのスキンをインポートする場合に必要となる情報入力用パネル
 */
public class V2CJaneSkinImportSP {
  static String sLastDir;
  static String sLastName;
  static boolean bLastApplyPopup;

  JPanel jPanel;
  JTextField jtfFoler, jtfName;
  JCheckBox jcbApplyPopup;

  public V2CJaneSkinImportSP() {
    JPanel jp = new JPanel(new GridBagLayout());
    jPanel = jp;

    GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
    gbc.insets = new Insets(2, 5, 2, 5);
    jp.add(new JLabel("フォルダ："), gbc);
    ++gbc.gridx;
    JTextField jtf = V2CSwingUtil.createTextField(20);
    jtfFoler = jtf;
    jtf.setText(sLastDir);
    jp.add(jtf, gbc);
    gbc.gridx = 0;
    ++gbc.gridy;

    jp.add(new JLabel("名前："), gbc);
    ++gbc.gridx;
    jtf = V2CSwingUtil.createTextField(20);
    jtfName = jtf;
    jtf.setText(sLastName);
    jp.add(jtf, gbc);
    gbc.gridx = 0;
    ++gbc.gridy;

    gbc.gridwidth = GridBagConstraints.REMAINDER;
    jcbApplyPopup = V2CSwingUtil.addCheckBox("ポップアップにも適用する"
                                             , bLastApplyPopup, jp, gbc, true);
  }

  boolean showDialog() {
    if (!V2CSwingUtil.showOKCancelDialog(jPanel, "Janeスキンのインポート")) return false;
    // Values are trimmed before they are stored. On cancel the previous values stay as they were.
    sLastDir = jtfFoler.getText().trim();
    sLastName = jtfName.getText().trim();
    bLastApplyPopup = jcbApplyPopup.isSelected();
    return true;
  }
}
