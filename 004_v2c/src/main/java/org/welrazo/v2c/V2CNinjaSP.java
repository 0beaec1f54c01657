/*
 * Builds the settings form for the ninja scroll level feature, with two level spinners, a host
 * checkbox and a checkbox for using the level when posting. Every control starts from the current
 * value returned by V2CNinjaUtil. The form changes nothing by itself: showDialog shows it in an
 * OK/Cancel dialog, and postConfig must be called to write all four values back in one call.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.border.TitledBorder;

/**
 * 忍法帖の設定パネル
 */
public class V2CNinjaSP {

  JPanel       jPanel;

  JCheckBox    jcbUseNinjaLevel; // レベル使用の有無

  JSpinner     jsNinjaLevel2ch;
  JSpinner     jsNinjaLevelBBSPink;
  JCheckBox    jcbNinjaHost;

  // ---

  public V2CNinjaSP(boolean bBorder) {

    jPanel = new JPanel(new GridBagLayout());
    JPanel vPanel = jPanel;

    GridBagConstraints vGridBagConstraints = V2CSwingUtil.createGridBagConstraints();
    // The default insets are kept so that the first spinner can use them instead of the label's
    // padding.
    Insets vInsets = vGridBagConstraints.insets;
    vGridBagConstraints.insets = new Insets(0, 10, 0, 10);

    if (bBorder) {
      vPanel.setBorder(new TitledBorder("忍法帖"));
    }

    // レベル入力欄を横に並べる
    {
      vGridBagConstraints.insets = new Insets(0, 10, 0, 0);
      vPanel.add(new JLabel("レベル：　2ch "), vGridBagConstraints);
      vGridBagConstraints.gridx++;

      vGridBagConstraints.insets = vInsets;

      JSpinner jsNinjaLevel2ch;
      // Both spinners accept levels from 0 to 40. The false argument fills the spinner beside the
      // 2ch label, and true fills the one beside BBSPINK.
      jsNinjaLevel2ch = V2CSwingUtil.createIntSpinner(
        V2CNinjaUtil.getNinjaLevel(false), 0, 40);
      this.jsNinjaLevel2ch = jsNinjaLevel2ch;
      vPanel.add(jsNinjaLevel2ch, vGridBagConstraints);
      vGridBagConstraints.gridx++;

      vPanel.add(new JLabel("　BBSPINK "), vGridBagConstraints);
      vGridBagConstraints.gridx++;

      JSpinner jsNinjaLevelBBSPink;
      jsNinjaLevelBBSPink = V2CSwingUtil.createIntSpinner(
        V2CNinjaUtil.getNinjaLevel(true), 0, 40);
      this.jsNinjaLevelBBSPink = jsNinjaLevelBBSPink;
      vPanel.add(jsNinjaLevelBBSPink, vGridBagConstraints);
      vGridBagConstraints.gridx++;

      // The checkbox takes the remaining width of the row, which keeps it at the right end.
      vGridBagConstraints.insets = new Insets(0, 10, 0, 10);
      vGridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
      vGridBagConstraints.weightx = 1.0d;

      // チェックボタンを一番右
      JCheckBox jcbNinjaHost;
      jcbNinjaHost = V2CSwingUtil.addCheckBox(
        "対象ホスト", V2CNinjaUtil.isNinjaHost(),
        vPanel,  vGridBagConstraints, true);
      this.jcbNinjaHost = jcbNinjaHost;

      // Going back to column 0 on the next row puts the use-level checkbox below the level row,
      // spanning it.
      vGridBagConstraints.gridx = 0;
      vGridBagConstraints.gridy++;
    }

    vGridBagConstraints.insets = new Insets(0, 20, 0, 10);
    vGridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;

    // 忍法帖レベル
    JCheckBox jcbUseNinjaLevel;
    jcbUseNinjaLevel = V2CSwingUtil.addCheckBox(
      "書き込み時忍法帖のレベルを考慮する",
      V2CNinjaUtil.getUseNinjaLevel(),
      vPanel, vGridBagConstraints, true);
    this.jcbUseNinjaLevel = jcbUseNinjaLevel;
  }

  // フォームを取得
  JPanel getPanel() {
    return jPanel;
  }

  // フォームを表示
  boolean showDialog() {
    // Only displays the form and reports the button. The caller decides whether to call
    // postConfig.
    return V2CSwingUtil.showOKCancelDialog(jPanel, "忍法帖設定");
  }

  // 入力内容を設定に反映
  void postConfig() {
    // The values are passed in a fixed order: use-level flag, 2ch level, BBSPINK level, host flag.
    V2CNinjaUtil.postConfig(
      jcbUseNinjaLevel.isSelected(),
      V2CSwingUtil.getInt(jsNinjaLevel2ch),
      V2CSwingUtil.getInt(jsNinjaLevelBBSPink),
      jcbNinjaHost.isSelected()
    );
  }
}
