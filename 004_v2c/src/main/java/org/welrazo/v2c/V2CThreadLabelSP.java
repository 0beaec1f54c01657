/*
 * Builds a GridBagLayout panel to edit the thread labels, with one row per label: its index, a
 * text field, a color checkbox with a color button, and a protection checkbox. Below the rows is a
 * checkbox and combo box pair that chooses the label to apply automatically. The expected order
 * is: construct the panel with the labels, call showDialog, and on OK read getResult and getACTL.
 * The outer panel and one GridBagConstraints object are shared with every SingleEntry, and each
 * row advances gridy. getResult writes each row back through setValues on the same label objects.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

public class V2CThreadLabelSP {

	private final JPanel jPanel;

	V2CThreadLabel[] vlThreadLabel;
	SingleEntry[] lSingleEntry;
	JCheckBox jcbACT;
	JComboBox jcbACTL;

	public V2CThreadLabelSP(V2CThreadLabel[] vlThreadLabel) {
	  JPanel jPanel = new JPanel(new GridBagLayout());
	  this.jPanel = jPanel;
	  this.vlThreadLabel = vlThreadLabel;
	  GridBagConstraints gridBagConstraints = V2CSwingUtil.createGridBagConstraints();
	  gridBagConstraints.anchor = GridBagConstraints.CENTER;
	  gridBagConstraints.insets = new Insets(4, 4, 4, 4);
	  final String[] lHeader = {
	    "No.", "ラベル", "背景色", "保護設定",
	  };
	  for (int i = 0; i < lHeader.length; i++) {
	    // The third header spans two columns, over both the color checkbox and the color button.
	    // Because gridx advances by gridwidth, the headers fall at columns 0, 1, 2–3 and 4.
	    if (i == 2) {
	      gridBagConstraints.gridwidth = 2;
	    }
	    jPanel.add(new JLabel(lHeader[i]), gridBagConstraints);
	    gridBagConstraints.gridx += gridBagConstraints.gridwidth;
	    if (i == 2) {
	      gridBagConstraints.gridwidth = 1;
	    }
	  }
	  gridBagConstraints.gridx = 0;
	  gridBagConstraints.gridy++;
	  gridBagConstraints.insets = new Insets(2, 4, 2, 4);
	  // The rows start at gridy 1. Each SingleEntry increments gridy, so with n labels the
	  // separator lands at gridy n+1.
	  int nTL = vlThreadLabel.length;
	  SingleEntry[] lSingleEntry = new SingleEntry[nTL];
	  for (int i = 0; i < nTL; i++) {
	    lSingleEntry[i] = new SingleEntry(i, vlThreadLabel[i], gridBagConstraints);
	  }
	  this.lSingleEntry = lSingleEntry;
	  gridBagConstraints.gridx = 0;
	  gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
	  gridBagConstraints.insets = new Insets(3, 10, 3, 10);
	  gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
	  jPanel.add(new JSeparator(), gridBagConstraints);
	  gridBagConstraints.fill = GridBagConstraints.NONE;
	  gridBagConstraints.gridy++;
	  {
	    JPanel jP = new JPanel(new GridBagLayout());
	    GridBagConstraints gBC = V2CSwingUtil.createGridBagConstraints();
	    gBC.insets = new Insets(0, 5, 10, 5);
	    int nACTL = V2CThreadPanel.getAutoCreateThreadLabel();
	    // A stored index that is negative, or not below the label count, leaves the checkbox
	    // unchecked. For example, with 5 labels, either -1 or 5 gives an unchecked box and combo
	    // index 0.
	    boolean nACT = (nACTL < 0 || nACTL >= nTL) ? false : true;
	    jcbACT = V2CSwingUtil.addCheckBox(
	      "スレ立て時自動的にラベルを付ける：", nACT, jP, gBC, false
	    );
	    // The entries are "0" to "nTL-1", so the selected index equals the label index that
	    // getACTL returns.
	    String[] lstr = new String[nTL];
	    for (int i = 0; i < nTL; i++) {
	      lstr[i] = String.valueOf(i);
	    }
	    JComboBox jcb = V2CSwingUtil.createComboBox(lstr);
	    jcbACTL = jcb;

	    jcb.setFocusable(false);
	    jcb.setMaximumRowCount(11);
	    jcb.setSelectedIndex(nACT ? nACTL : 0);
	    jP.add(jcb, gBC);
	    gridBagConstraints.anchor = GridBagConstraints.WEST;
	    jPanel.add(jP, gridBagConstraints);
	  }
	}

	JPanel getPanel() {
	  return jPanel;
	}

	///// 個別ラベルの設定 /////
	private class SingleEntry {
	  JTextField jtfLabel;
	  JCheckBox jcbUseColor;
	  V2CColorSelectButton csbColor;
	  JCheckBox jcbProtected;
	  /**
	   * The constructor mutates the caller's gBC, setting gridx for each column and bumping gridy
	   * at the end. Rows must therefore be created in order.
	   */
	  SingleEntry(int nSng, V2CThreadLabel vThrLbl, GridBagConstraints gBC) {
	    JPanel jP = jPanel;
	    gBC.gridx = 0;
	    jP.add(new JLabel(String.valueOf(nSng)), gBC);
	    gBC.gridx++;
	    JTextField jtfLabel = new V2CTextField(vThrLbl.getLabel(), 20);
	    this.jtfLabel = jtfLabel;
	    jP.add(jtfLabel, gBC);
	    gBC.gridx++;
	    Color color = vThrLbl.getColor();
	    JCheckBox jcbUseColor = new JCheckBox("", color != null);
	    this.jcbUseColor = jcbUseColor;
	    jcbUseColor.setFocusable(false);
	    {
	      // This edits gBC.insets in place. GridBagLayout copies the constraints on add, so each
	      // change affects only later components. With insets (2,4,2,4), the checkbox gets left 8
	      // and right 0, and the button gets left 0 and right 8. The insets are then restored to 4
	      // and 4.
	      Insets insets = gBC.insets;
	      int it = insets.right, il = insets.left;
	      insets.left += it;
	      insets.right = 0;
	      jP.add(jcbUseColor, gBC);
	      gBC.gridx++;
	      // Orange is only a starting value for the button. If the checkbox is unchecked,
	      // getResult ignores the button's color.
	      V2CColorSelectButton csbColor = new V2CColorSelectButton(color != null ? color : Color.ORANGE);
	      this.csbColor = csbColor;
	      insets.left = 0;
	      insets.right = il + it;
	      jP.add(csbColor, gBC);
	      insets.left = il;
	      insets.right = it;
	    }
	    gBC.gridx++;
	    JCheckBox jcbProtected = new JCheckBox("保護", vThrLbl.isProtected());
	    this.jcbProtected = jcbProtected;
	    jcbProtected.setFocusable(false);
	    jP.add(jcbProtected, gBC);
	    gBC.gridy++;
	  }
	}

	boolean showDialog() {
	  // Returns true only for OK; Cancel or closing the dialog gives false.
	  return JOptionPane.showOptionDialog(
	    V2CMain.v2cMain, jPanel,
	    "スレッドラベルの設定",
	    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
	    null, null, null
	  ) == JOptionPane.OK_OPTION;
	}

	int getACTL() {
	  // Returns -1 when the checkbox is unchecked, which the constructor reads back as "off".
	  return jcbACT.isSelected() ? jcbACTL.getSelectedIndex() : -1;
	}

	//ダイアログでの設定をラベルに反映し、変更があればラベルを返す
	V2CThreadLabel[] getResult() {
	  final V2CThreadLabel[] vlThreadLabel = this.vlThreadLabel;
	  final SingleEntry[] lSingleEntry = this.lSingleEntry;
	  int i, nTL = vlThreadLabel.length;
	  boolean isModified = false;
	  for (i = 0; i < nTL; i++) {
	    SingleEntry sE = lSingleEntry[i];
	    String s = sE.jtfLabel.getText();
	    // An unchecked color checkbox gives a null color whatever the button holds.
	    Color c = sE.jcbUseColor.isSelected() ? sE.csbColor.getColor() : null;
	    boolean b = sE.jcbProtected.isSelected();
	    if (vlThreadLabel[i].setValues(s, c, b))
	      isModified = true;
	  }
	  // Returns the same array if any setValues call reports a change, otherwise null.
	  return isModified ? vlThreadLabel : null;
	}

}
