/*
 * Builds and runs a Mac preferences dialog. Four spinners set the tabbed-pane trim edges; the
 * options below them take effect after a restart: the brushed-metal look, segmented toolbar
 * buttons, and the Quaqua look and feel with its tab design. Optional controls are created only
 * when their support checks pass at construction, and showDialog writes back only those that
 * exist. Cancel or closing the dialog saves nothing.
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
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

public class V2CMacPreferencesPanel extends JPanel {
  /**
   * Set once in the constructor; showDialog uses it to know whether jcbMacUseSegmentedButton
   * exists.
   */
  boolean bCanMacUseSegmentedButton;
  /**
   * Value read at construction, kept so showDialog writes the setting only when the checkbox
   * differs from it.
   */
  boolean bMacUseSegmentedButton;
  JCheckBox jcbMacUseSegmentedButton;
  /**
   * Spinners in top, left, bottom, right order.
   */
  JSpinner[] jslTabbedPaneMargin;
  JCheckBox jcbBrushMetalLook;
  JCheckBox jcbUseQuaqua;
  JRadioButton jrbQuaquaPanther;
  JRadioButton jrbQuaquaJaguar;
  public V2CMacPreferencesPanel() {
    super(new GridBagLayout());
    int i;
    GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
    gbc.insets = new Insets(5, 5, 0, 5);
    add(new JLabel("標準形式タブの不要境界幅 [0≦N≦20]："), gbc);
    gbc.gridy++;
    JPanel jPanel10 = new JPanel(new GridBagLayout());
    GridBagConstraints gbc10 = V2CSwingUtil.createGridBagConstraints();
    // Trim edges are stored as negative insets and negated for display; a top inset of -3 shows as
    // 3.
    Insets ins10 = V2CTabbedPane.getTrimEdge();
    int[] ilTrimEdge = new int[4];
    ilTrimEdge[0] = -ins10.top;
    ilTrimEdge[1] = -ins10.left;
    ilTrimEdge[2] = -ins10.bottom;
    ilTrimEdge[3] = -ins10.right;
    String[] slTrimEdge = {"上：", "左：", "下：", "右："};
    JSpinner[] jsl = new JSpinner[4];
    for (i = 0; i < 4; i++) {
      // All four label-and-spinner pairs share one row, each advancing gbc10.gridx.
      jsl[i] = createMarginSpinner(slTrimEdge[i], ilTrimEdge[i], jPanel10, gbc10);
    }
    jslTabbedPaneMargin = jsl;
    add(jPanel10, gbc);  
    gbc.insets = new Insets(5, 20, 5, 5);
    gbc.gridy++;
    gbc.insets = new Insets(10, 5, 0, 5);
    add(new JLabel("以下の設定は再起動後に有効になります"), gbc);
    gbc.gridy++;
    JCheckBox jcb = new JCheckBox("BrushMetalLook（Java Web Start では無効）", V2CLocalFileHandler.isBrushMetalLook());
    jcbBrushMetalLook = jcb;
    jcb.setFocusable(false);
    gbc.insets = new Insets(5, 20, 5, 10);
    add(jcb, gbc);
    gbc.gridy++;
    bCanMacUseSegmentedButton = V2CToolBar.canMacUseSegmentedButton();
    if (bCanMacUseSegmentedButton) {
      bMacUseSegmentedButton = V2CToolBar.getMacUseSegmentedButtonSetting();
      jcb = new JCheckBox("ツールバーにFinder風のボタンを使用する", bMacUseSegmentedButton);
      jcbMacUseSegmentedButton = jcb;
      jcb.setFocusable(false);
      gbc.insets = new Insets(0, 20, 5, 10);
      add(jcb, gbc);
      gbc.gridy++;
    }
    // When this is false, jcbUseQuaqua stays null and showDialog skips the Quaqua settings.
    if (V2CMacQuaquaSupport.getShowQuaquaSetting()) {
      JPanel jPanel20 = new JPanel(new GridBagLayout());
      jPanel20.setBorder(new TitledBorder("Quaqua Look And Feel"));
      GridBagConstraints gbc20 = new GridBagConstraints();
      gbc20.gridx = 0;
      gbc20.gridy = 0;
      gbc20.insets = new Insets(5, 10, 5, 5);
      jcb = new JCheckBox("Quaquaを使用する", V2CMacQuaquaSupport.getUseQuaqua());
      jcbUseQuaqua = jcb;
      jcb.setFocusable(false);
      gbc20.gridwidth = GridBagConstraints.REMAINDER;
      gbc20.anchor = GridBagConstraints.WEST;
      gbc20.fill = GridBagConstraints.HORIZONTAL;
      gbc20.weightx = 1.0;
      jPanel20.add(jcb, gbc20);
      gbc20.fill = GridBagConstraints.NONE;
      gbc20.weightx = 0.0;
      gbc20.gridy++;
      gbc20.gridwidth = 1;
      jPanel20.add(new JLabel("TabbedPaneのデザイン："), gbc20);
      gbc20.gridx++;
      ButtonGroup bg20 = new ButtonGroup();
      JRadioButton jrb = new JRadioButton("Panther");
      jrbQuaquaPanther = jrb;
      jrb.setFocusable(false);
      bg20.add(jrb);
      gbc20.insets = new Insets(5,5,5,5);
      jPanel20.add(jrb, gbc20);
      gbc20.gridx++;
      jrb = new JRadioButton("Jaguar");
      jrbQuaquaJaguar = jrb;
      jrb.setFocusable(false);
      bg20.add(jrb);
      jPanel20.add(jrb, gbc20);
      gbc20.gridx++;
      // Both radios share a ButtonGroup, so exactly one is selected, matching the current design.
      if (V2CMacQuaquaSupport.isTabbedPaneDesignJaguar()) {
        jrbQuaquaJaguar.setSelected(true);
      } else {
        jrbQuaquaPanther.setSelected(true);
      }
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.insets = new Insets(5, 0, 10, 0);
      add(jPanel20, gbc);
    }
  }
  static JSpinner createMarginSpinner(String label, int initialValue, JPanel panel, GridBagConstraints gbc) {
    // Edits the caller's Insets object in place: left 10 for the label, then 0 for the spinner,
    // and it stays 0 afterwards.
    Insets ins = gbc.insets;
    ins.left = 10;
    panel.add(new JLabel(label), gbc);
    gbc.gridx++;
    // SpinnerNumberModel throws IllegalArgumentException if the initial value lies outside 0-20,
    // so stored insets must lie between -20 and 0.
    SpinnerNumberModel snm = new SpinnerNumberModel(initialValue, 0, 20, 1);
    JSpinner result = new JSpinner(snm);
    ins.left = 0;
    panel.add(result, gbc);
    gbc.gridx++;
    return result;
  }
  void showDialog() {
    int optionType = JOptionPane.OK_CANCEL_OPTION;
    int messageType = JOptionPane.PLAIN_MESSAGE;
    // Null options give the standard OK and Cancel buttons.
    int r = JOptionPane.showOptionDialog(V2CMain.v2cMain, this, "Preferences", optionType, messageType, null, null, null);
    if (r != JOptionPane.OK_OPTION) {
      return;
    }
    if (bCanMacUseSegmentedButton) {
      boolean selected = jcbMacUseSegmentedButton.isSelected();
      if (selected != bMacUseSegmentedButton) {
        V2CToolBar.setMacUseSegmentedButtonSetting(selected);
      }
    }
    // The brushed-metal setting is written on every OK, changed or not.
    V2CLocalFileHandler.setBrushMetalLook(jcbBrushMetalLook.isSelected());
    if (jcbUseQuaqua != null) {
      V2CMacQuaquaSupport.setParameters(jcbUseQuaqua.isSelected(), jrbQuaquaJaguar.isSelected());
    }
    // changeTrimEdge receives the non-negative displayed values in top, left, bottom, right order.
    int[] is = new int[4];
    for (int i = 0; i < 4; i++) {
      is[i] = V2CSwingUtil.getInt(jslTabbedPaneMargin[i]);
    }
    V2CTabbedPane.changeTrimEdge(is[0], is[1], is[2], is[3]);
  }
}
