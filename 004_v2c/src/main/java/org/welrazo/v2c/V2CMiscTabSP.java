/*
 * Builds a settings panel with two titled groups of check box and colour button pairs. One group
 * holds the selected text and background colours for custom tabs, the other the text colour for
 * unfetched and unread response counts. Each check box starts ticked when the matching
 * V2CTabbedPane colour is set, and its button shows that colour or a default. postConfig writes
 * all three choices back in one call and passes null for any unticked colour.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class V2CMiscTabSP {
  JPanel jPanel;
  JCheckBox jcbSelFGColor;
  V2CColorSelectButton csbSelFGColor;
  JCheckBox jcbSelBGColor;
  V2CColorSelectButton csbSelBGColor;
  JCheckBox jcbResToGetColor;
  V2CColorSelectButton csbResToGetColor;

  public V2CMiscTabSP() {
    JPanel vPanel = new JPanel(new GridBagLayout());
    jPanel = vPanel;
    GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();

    JPanel vCTPanel = new JPanel(new GridBagLayout());
    vCTPanel.setBorder(new TitledBorder("カスタム形式タブ"));
    gbc.anchor = GridBagConstraints.WEST;
    gbc.insets = new Insets(4, 10, 4, 4);
    Color c = V2CTabbedPane.cSelectedFG;
    jcbSelFGColor = V2CSwingUtil.addCheckBox("選択文字色", c != null, vCTPanel, gbc, false);
    // The default colour only seeds the button; while the box is unticked, postConfig sends null
    // whatever colour the button shows.
    csbSelFGColor =
      new V2CColorSelectButton((c != null) ? c : Color.BLACK);
    ++gbc.gridx;
    gbc.weightx = 1.0;
    vCTPanel.add(csbSelFGColor, gbc);
    gbc.weightx = 0;
    gbc.gridx = 0;
    ++gbc.gridy;
    c = V2CTabbedPane.cSelectedBG;
    jcbSelBGColor = V2CSwingUtil.addCheckBox("選択背景色", c != null, vCTPanel, gbc, false);
    csbSelBGColor =
      new V2CColorSelectButton((c != null) ? c : Color.WHITE);
    ++gbc.gridx;
    gbc.weightx = 1.0;
    vCTPanel.add(csbSelBGColor, gbc);

    JPanel vResPanel = new JPanel(new GridBagLayout());
    vResPanel.setBorder(new TitledBorder("未取得・未読レス数"));
    gbc.weightx = 1.0;
    c = V2CTabbedPane.vResToGetColor;
    jcbResToGetColor = V2CSwingUtil.addCheckBox("文字色", c != null, vResPanel, gbc, false);
    csbResToGetColor =
      new V2CColorSelectButton((c != null) ? c : Color.RED);
    ++gbc.gridx;
    gbc.weightx = 0;
    vResPanel.add(csbResToGetColor, gbc);

    // A fresh constraints object stacks the two groups in one column, each filled horizontally.
    gbc = V2CSwingUtil.createGridBagConstraints();
    gbc.fill = GridBagConstraints.HORIZONTAL;
    vPanel.add(vCTPanel, gbc);
    ++gbc.gridy;
    vPanel.add(vResPanel, gbc);
  }

  JPanel getPanel() {
    return jPanel;
  }

  void postConfig() {
    V2CTabbedPane.setMiscConf
      (jcbSelFGColor.isSelected() ? csbSelFGColor.getColor() : null,
       jcbSelBGColor.isSelected() ? csbSelBGColor.getColor() : null,
       jcbResToGetColor.isSelected() ? csbResToGetColor.getColor() : null);
  }
}
